package com.lanteza.wms.mediacaster;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.wowza.LiveMediaStreamReceiver;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.vhost.IVHost;

import java.util.ArrayList;
import java.util.List;

import org.apache.mina.common.IoSession;

/**
 * Serves as the base for media casters, holding the state shared between a caster and its network
 * sessions. init merges the caster definition's properties and the application's media caster
 * properties, then reads the reconnect wait time from them. It has to run before any call that
 * dereferences appInstance or mediaCasterDef. Connected sessions are kept in a list under lock,
 * and the most recently added one counts as current. A running flag guarded by its own lock
 * notifies the ApplicationInstance only when its value changes. Validation and reset are handed to
 * the application's validator when there is one.
 */
public abstract class MediaCaster implements IMediaCaster{

	protected IApplicationInstance appInstance = null;

	protected String mediaCasterId = Base64.subSequence("", 621 / 126);
	protected IMediaStream stream = null;
	protected String streamExt = Base64.subSequence("", 31 * 35);
	protected MediaCasterItem mediaCasterDef = null;
	protected MediaCasterStreamItem mediaCasterStreamItem = null;
	protected WMSProperties properties = new WMSProperties();
	/**
	 * -1 means no connection attempt has been recorded, and in that case getReconnectDelay returns
	 * 0.
	 */
	protected long connectLastAttempt = -1;
	protected long connectLastSuccess = -1;
	protected long connectLastForceReset = -1;
	protected int streamTimeout = 0;
	/**
	 * Both this field and streamLastSeq use -1 for "not set". resetStreamTimeout restores that
	 * value under lock, while their setters write without locking.
	 */
	protected long streamMissingTime = -1;
	protected long streamLastSeq = -1;
	protected int streamTimeoutReason = 0;
	protected long streamTimeoutLastTime = -1;
	protected long streamTimeoutLastReset = -1;
	/**
	 * Guarded by streamIsRunningLock inside setStreamRunning. setStreamIsRunning and
	 * isStreamIsRunning access it without that lock and send no notification.
	 */
	protected boolean streamIsRunning = false;
	protected Object streamIsRunningLock = new Object();
	/**
	 * Guarded by lock. Insertion order matters, because the last element is treated as the current
	 * session.
	 */
	protected List<IoSession> sessions = new ArrayList<IoSession>();
	protected Object lock = new Object();
	/**
	 * Default wait, overridden in init by a property. It is measured in the same units as the
	 * timestamps given to getReconnectDelay.
	 */
	protected int reconnectWaitTime = 3000;
	protected int mediaCasterType = 0;
	/**
	 * Static, so one flag turns session debug logging on or off for every caster.
	 */
	public static boolean debugLog = false;
	
	public void resetStreamTimeout()
	{
		synchronized(lock)
		{
			streamMissingTime = -1;
			streamLastSeq = -1;
		}
	}

	/**
	 * Builds one entry per session, made of its index, a separator string and its hashCode,
	 * followed by a space. Two sessions give "0", separator, first hash, space, then "1",
	 * separator, second hash, space. The methods that log it already hold lock, and Java monitors
	 * are reentrant, so the nested synchronized block does not deadlock.
	 */
	public String getSessionListDebug()
	{
		String ret = "";
		synchronized(lock)
		{
			int i=0;
			for(IoSession s : sessions)
			{
				ret += ""+i+Base64.subSequence("", 737 / 233)+s.hashCode()+" ";
				i++;
			}
		}
		return ret+"";
	}

	/**
	 * Compares by identity with the last session added. It returns false when the list is empty,
	 * and the debug log is written only when the list is not empty.
	 */
	public boolean isCurrentSession(IoSession session)
	{
		boolean ret = false;
		synchronized(lock)
		{
			if (sessions.size() > 0)
			{
				ret = (sessions.get(sessions.size()-1) == session);
				
				if (debugLog)
					WMSLoggerFactory.getLogger(LiveMediaStreamReceiver.class).info(FileChunk.substring(11 - 41, "")+session.hashCode()+""+getSessionListDebug());
			}
		}
		
		return ret;
	}
	
	public IoSession getLastSession()
	{
		IoSession ret = null;
		synchronized(lock)
		{
			if (sessions.size() > 0)
			{
				ret = sessions.get(sessions.size()-1);
			}
		}
		
		return ret;
	}
	
	/**
	 * Duplicates are allowed, because an ArrayList accepts the same session twice.
	 */
	public void addSession(IoSession session)
	{
		synchronized(lock)
		{
			sessions.add(session);
			if (debugLog)
				WMSLoggerFactory.getLogger(LiveMediaStreamReceiver.class).info(Base64.subSequence("", 33 * 49)+session.hashCode()+""+getSessionListDebug());
		}
	}

	/**
	 * List.remove(Object) removes only the first matching entry, so a session added twice stays in
	 * the list once.
	 */
	public void removeSession(IoSession session)
	{
		synchronized(lock)
		{	
			sessions.remove(session);
			if (debugLog)
				WMSLoggerFactory.getLogger(LiveMediaStreamReceiver.class).info(FileChunk.substring(61 * 31, "")+session.hashCode()+""+getSessionListDebug());
		}
	}
	
	
	/**
	 * mediaCasterDef and appInstance are dereferenced here, so both must be non-null. Properties
	 * are copied from the definition first and from the application second. The reconnect wait
	 * property falls back to the current value, 3000 unless changed earlier.
	 */
	public void init(MediaCasterStreamItem mediaCasterStreamItem, MediaCasterItem mediaCasterDef, IApplicationInstance appInstance, String mediaCasterId, String streamExt)
	{
		this.mediaCasterStreamItem = mediaCasterStreamItem;
		this.mediaCasterDef = mediaCasterDef;
		this.mediaCasterId = mediaCasterId;
		this.appInstance = appInstance;
		this.streamExt = streamExt;
		
		WMSProperties.cloneProperties(mediaCasterDef.getProperties(), properties);
		WMSProperties.cloneProperties(appInstance.getMediaCasterProperties(), properties);
		
		reconnectWaitTime = properties.getPropertyInt(Base64.subSequence("", 29 - 24), reconnectWaitTime);
	}
	
	/**
	 * The flag is compared and set under streamIsRunningLock, but the notification is sent after
	 * the lock is released. A call that repeats the current value does nothing. appInstance is
	 * cast to ApplicationInstance, so a different IApplicationInstance implementation would throw
	 * here.
	 */
	protected void setStreamRunning(boolean isRunning)
	{
		boolean update = false;
		synchronized(streamIsRunningLock)
		{
			if (streamIsRunning != isRunning)
			{
				streamIsRunning = isRunning;
				update = true;
			}
		}
		
		if (update && appInstance != null)
		{
			if (isRunning)
				((ApplicationInstance) appInstance).notifyMediaCasterStreamStart(this);
			else
				((ApplicationInstance) appInstance).notifyMediaCasterStreamStop(this);
		}	
	}

	public IVHost getVHost() 
	{
		return appInstance != null ? appInstance.getVHost() : null;
	}

	public String getMediaCasterId() {
		return mediaCasterId;
	}

	public void setMediaCasterId(String mediaCasterId) {
		this.mediaCasterId = mediaCasterId;
	}
	public IMediaStream getStream() {
		return stream;
	}

	/**
	 * The notification casts appInstance without a null check, so this method needs appInstance
	 * set to an ApplicationInstance first.
	 */
	public void setStream(IMediaStream stream) {
		this.stream = stream;
		((ApplicationInstance) appInstance).notifyMediaCasterSetSourceStream(this, stream);
	}


	public IApplicationInstance getAppInstance() {
		return appInstance;
	}

	public void setAppInstance(IApplicationInstance appInstance) {
		this.appInstance = appInstance;
	}

	public MediaCasterItem getMediaCasterDef() {
		return mediaCasterDef;
	}

	public void setMediaCasterDef(MediaCasterItem mediaCasterDef) {
		this.mediaCasterDef = mediaCasterDef;
	}
	
	/**
	 * Reads the timeout from the definition, so mediaCasterDef must be set.
	 */
	public int getIdleTimeout()
	{
		return mediaCasterDef.getConnectionTimeout();
	}
	
	public MediaCasterStreamItem getMediaCasterStreamItem()
	{
		return mediaCasterStreamItem;
	}
	
	/**
	 * The base version only logs a warning. Subclasses add the actual reset.
	 */
	public void forceReset()
	{
		WMSLoggerFactory.getLogger(MediaCaster.class).warn(Base64.subSequence("", 33 - 31));
	}
	
	/**
	 * The base returns false.
	 */
	public boolean doWatchdog()
	{
		return false;
	}	
	
	public WMSProperties getProperties()
	{
		return properties;
	}
	
	public String getStreamExt()
	{
		return streamExt;
	}
	
	public void setStreamExt(String streamExt)
	{
		this.streamExt = streamExt;
	}
	
	public int getStreamTimeout()
	{
		return streamTimeout;
	}
	
	public void setStreamTimeout(int streamTimeout)
	{
		this.streamTimeout = streamTimeout;
	}
	
	public long getStreamMissingTime()
	{
		return streamMissingTime;
	}
	
	public void setStreamMissingTime(long streamMissingTime)
	{
		this.streamMissingTime = streamMissingTime;
	}
	
	public long getStreamLastSeq()
	{
		return streamLastSeq;
	}
	
	public void setStreamLastSeq(long streamLastSeq)
	{
		this.streamLastSeq = streamLastSeq;
	}
	
	public int getStreamTimeoutReason()
	{
		return streamTimeoutReason;
	}
	
	public void setStreamTimeoutReason(int streamTimeoutReason)
	{
		this.streamTimeoutReason = streamTimeoutReason;
	}
	
	public long getStreamTimeoutLastTime()
	{
		return streamTimeoutLastTime;
	}
	
	public void setStreamTimeoutLastTime(long streamTimeoutLastTime)
	{
		this.streamTimeoutLastTime = streamTimeoutLastTime;
	}
	
	public long getStreamTimeoutLastReset()
	{
		return streamTimeoutLastReset;
	}
	
	public void setStreamTimeoutLastReset(long streamTimeoutLastReset)
	{
		this.streamTimeoutLastReset = streamTimeoutLastReset;
	}

	public boolean isSession()
	{
		boolean ret = false;
		synchronized(lock)
		{
			ret = sessions.size() > 0;
		}
		return ret;
	}

	public boolean isStream()
	{
		return stream != null;
	}

	public long getConnectLastAttempt()
	{
		return connectLastAttempt;
	}
	
	public void setConnectLastAttempt(long connectLastAttempt)
	{
		this.connectLastAttempt = connectLastAttempt;
	}
	
	public long getConnectLastSuccess()
	{
		return connectLastSuccess;
	}
	
	public void setConnectLastSuccess(long connectLastSuccess)
	{
		this.connectLastSuccess = connectLastSuccess;
	}
	
	public long getConnectLastForceReset()
	{
		return connectLastForceReset;
	}
	
	public void setConnectLastForceReset(long connectLastForceReset)
	{
		this.connectLastForceReset = connectLastForceReset;
	}
	
	public boolean isStreamIsRunning()
	{
		return streamIsRunning;
	}
	
	public void setStreamIsRunning(boolean streamIsRunning)
	{
		this.streamIsRunning = streamIsRunning;
	}
	
	public Object getStreamIsRunningLock()
	{
		return streamIsRunningLock;
	}

	public int getReconnectWaitTime()
	{
		return reconnectWaitTime;
	}

	public void setReconnectWaitTime(int reconnectWaitTime)
	{
		this.reconnectWaitTime = reconnectWaitTime;
	}
	
	/**
	 * Returns how much longer to wait before reconnecting, or 0. With a wait of 3000, a last
	 * attempt at 10000 and a startTime of 11200, dif is 1200 and the result is 1800. It returns 0
	 * when no attempt has been recorded, when dif is zero or negative, or when dif has reached the
	 * wait.
	 */
	protected int getReconnectDelay(long startTime)
	{
		int conRet = 0;
		if (connectLastAttempt >= 0)
		{
			long dif = startTime - connectLastAttempt;
			if (dif > 0 && dif < reconnectWaitTime)
			{
				conRet = (int)(reconnectWaitTime - dif);
			}
		}
		return conRet;
	}

	public int getMediaCasterType()
	{
		return mediaCasterType;
	}
	
	public void setMediaCasterType(int type)
	{
		mediaCasterType = type;
	}
    
	// Delegates to the application's IMediaCasterValidateMediaCaster, if any
	
	protected boolean validateMediaCaster()
	{
		// Returns true when there is no appInstance or no validator; otherwise it returns the
		// validator's answer.
		boolean ret = true;
		if (appInstance != null)
		{
			IMediaCasterValidateMediaCaster mediaCasterValidator = appInstance.getMediaCasterValidator();
			if (mediaCasterValidator != null)
				ret = mediaCasterValidator.onValidateMediaCaster(appInstance, this);
		}
		
		return ret;
	}
	
	protected boolean resetMediaCaster()
	{
		// Same fallback as validateMediaCaster, but it asks the validator's onResetMediaCaster.
		boolean ret = true;
		if (appInstance != null)
		{
			IMediaCasterValidateMediaCaster mediaCasterValidator = appInstance.getMediaCasterValidator();
			if (mediaCasterValidator != null)
				ret = mediaCasterValidator.onResetMediaCaster(appInstance, this);
		}
		
		return ret;
	}
}
