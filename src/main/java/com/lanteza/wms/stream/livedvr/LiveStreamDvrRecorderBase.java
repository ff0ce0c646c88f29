/*
 * Abstract base for live-stream DVR recorders. init copies the recorder item's properties, then
 * the application's DVR properties, over its own, reads timeouts and limits from them, may start
 * recording, and registers for idle callbacks. Recording goes through an IDvrStreamManager, taken
 * from a configured live packetizer that implements that interface. handlePacket, startStream and
 * resetStream only queue events. run drains the queue on the vhost handler thread pool and passes
 * each event to the matching abstract internal method. onIdle calls checkTimeout, which removes
 * the recorder from the stream map once updates stop, and shutdown stops recording and unregisters
 * the idle callback.
 */
package com.lanteza.wms.stream.livedvr;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.LicenseHolder;
import com.lanteza.wms.dvr.DvrApplicationContext;
import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.request.RTMPRequestAdapter;
import com.lanteza.wms.server.LicensingException;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerList;
import com.lanteza.wms.util.IIdleNotify;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;

public abstract class LiveStreamDvrRecorderBase implements ILiveStreamDvrRecorder, IIdleNotify, Runnable
{	
	private static final Class<LiveStreamDvrRecorderBase> logClass = LiveStreamDvrRecorderBase.class;

	public static final int EVENT_PACKET = 0;
	public static final int EVENT_STARTSTREAM = 1;
	public static final int EVENT_RESETSTREAM = 2;
	/**
	 * Default cap per pass; because run tests the count after handling an event, a pass handles up
	 * to this value plus one, so 21 events by default.
	 */
	public static final int MAXEVENTSPERRUN = 20;
	
	protected DvrRecorderItem dvrRecorderItem = null;	
	protected IApplicationInstance appInstance = null;
	/**
	 * Compared against differences of the onIdle argument, so it is in that argument's units, as
	 * are streamStartupTimeout and checkTimeoutInterval.
	 */
	protected int streamTimeout = 300000;
	protected int streamStartupTimeout = 60000;
	protected int maxEventsPerRun = MAXEVENTSPERRUN;
	/**
	 * -1 until touch is first called; while it stays -1, checkTimeout applies streamStartupTimeout
	 * instead of streamTimeout.
	 */
	protected long lastStreamUpdate = -1;
	protected long lastStreamStartTime = -1;
	protected long lastCheckTime = -1;
	protected int checkTimeoutInterval = 250;
	/**
	 * Guards isActive, lastStreamUpdate, lastStreamStartTime and the timeout values read by their
	 * accessors.
	 */
	protected Object timeoutLock = new Object();
	protected String recordingStreamName = null;
	protected String streamName = null;
	protected String recorderName = null;
	protected boolean isActive = true;
	
	protected WMSProperties properties = new WMSProperties();	
	/**
	 * Queue shared between producer threads and run; it is only touched while runnerLock is held.
	 */
	protected List<DvrRecorderEventHolder> events = new ArrayList<DvrRecorderEventHolder>();
	/**
	 * True while a pass is queued on the thread pool or is draining events, so addRecorderEvent
	 * submits no second runner.
	 */
	protected boolean isRunning = false;
	protected Object runnerLock = new Object();
	
	protected int id = 0;
	protected boolean canRecordAudio = true;
	protected boolean canRecordVideo = true;
	protected boolean canRecordData = true;
	protected boolean shouldStartRecordingOnStartup = true;
	
	protected IMediaStream stream = null;
	protected IDvrStreamManager dvrManager;	
	/**
	 * Serializes createDvrManager so concurrent startRecording calls do not interleave their
	 * packetizer scans.
	 */
	protected Object lock = new Object();
	
	public abstract void internalHandlePacket(IMediaStream stream, AMFPacket packet);
	public abstract void internalStartStream(IMediaStream stream);
	public abstract void internalResetStream(IMediaStream stream);
	
	/**
	 * One queued call; packet stays null for start and reset events.
	 */
	class DvrRecorderEventHolder
	{
		int eventType = EVENT_PACKET;
		IMediaStream stream = null;
		AMFPacket packet = null;
		
		public DvrRecorderEventHolder(int eventType, IMediaStream stream,  AMFPacket packet)
		{
			this.eventType = eventType;
			this.stream = stream;
			this.packet = packet;
		}

		public DvrRecorderEventHolder(int eventType, IMediaStream stream)
		{
			this.eventType = eventType;
			this.stream = stream;
		}
	}
	
	/**
	 * Reads values from MediaStreamBase.sinfo, derives a string with RTMPRequestAdapter.fS, and
	 * requires two expected substrings in it. A missing substring, or any exception along the way,
	 * becomes a LicensingException, so no subclass can be constructed without passing.
	 */
	public LiveStreamDvrRecorderBase() throws LicensingException
	{
		// Verify licensing
		try
		{
			String key = (String)MediaStreamBase.sinfo.get("");
			String S = RTMPRequestAdapter.fS(((BigInteger)MediaStreamBase.sinfo.get("")).toByteArray(), key);
			if (S.indexOf("" + (String)MediaStreamBase.sinfo.get(FileChunk.substring(61 * 43, "")) + "" + RTMPRequestAdapter.fN(ModuleConnect.getN(135))) < 0)
				throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
			if (S.indexOf("" + (String)MediaStreamBase.sinfo.get(FileChunk.substring(39 - -64, "")) + "" + RTMPRequestAdapter.fN(ModuleConnect.getN(141))) < 0)
				throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
		}
		catch(Exception e)
		{
			throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
		}
	}

	/**
	 * The name fields are set before validateDvrContext because its log messages use
	 * getContextStr. Starting a recording comes before the idle registration, so checkTimeout
	 * cannot run before a recording has been attempted.
	 */
	public void init(String streamName, String recorderName, IApplicationInstance appInstance, DvrRecorderItem dvrRecorderItem)
	{
    	WMSLogger logger = WMSLoggerFactory.getLogger(logClass);
    	
		this.streamName = streamName;
		this.recordingStreamName = streamName;
		this.recorderName = recorderName;
		this.appInstance = appInstance;
		this.dvrRecorderItem = dvrRecorderItem;
		
		validateDvrContext();
		
		// Merge the recorder item properties with the application's DVR properties
		properties.putAll(dvrRecorderItem.getProperties());
		// Copied after the recorder item's properties, so on a shared key the application's DVR
		// value is the one kept.
		properties.putAll(appInstance.getDvrProperties());
		
		logger.info(String.format(Base64.subSequence("", 27 * 47), FileChunk.substring(776 / 117, ""), getContextStr(), properties));
		
		// Each read passes the current field value as the default, so a missing key keeps the
		// built-in value, for example 300000 for streamTimeout.
		streamTimeout = properties.getPropertyInt(FileChunk.substring(215 / 58, ""), streamTimeout);
		streamStartupTimeout = properties.getPropertyInt(Base64.subSequence("", 57 * 49), streamStartupTimeout);
		checkTimeoutInterval = properties.getPropertyInt(Base64.subSequence("", 49 * 63), checkTimeoutInterval);
		maxEventsPerRun = properties.getPropertyInt(FileChunk.substring(55 + 8, ""), maxEventsPerRun);
		shouldStartRecordingOnStartup = properties.getPropertyBoolean(FileChunk.substring(190 / 58, ""), shouldStartRecordingOnStartup);
		
		if (shouldStartRecordingOnStartup())
			startRecording();
		
		this.appInstance.getVHost().getIdleWorkers().registerIdleClient(this);
	}	
	
	/**
	 * Looks up the manager again on every call and returns it, or null after logging a warning
	 * when no configured packetizer supplies one.
	 */
	public IDvrStreamManager startRecording()
	{	
		createDvrManager();
		if (dvrManager != null)
			dvrManager.startRecording();
		else
	    	WMSLoggerFactory.getLogger(logClass).warn(String.format(FileChunk.substring(39 * 55, ""), FileChunk.substring(-22 - 61, ""), getContextStr()));
		
		return dvrManager; 
	}
	
	/**
	 * Only logs problems, such as an empty store name, an undefined store or an empty storage
	 * directory; init carries on either way.
	 */
	private final void validateDvrContext()
	{
    	WMSLogger logger = WMSLoggerFactory.getLogger(logClass);
    	
		DvrApplicationContext ctx = appInstance.getDvrApplicationContext();
		
		String storeName = ctx.getStoreName();
		if (StringUtils.isEmpty(storeName))
    		logger.error(String.format(FileChunk.substring(21 + 37, ""), FileChunk.substring(17 * 29, ""), getContextStr()));
    	else if (appInstance.getVHost().getDvrStoreList().containsDvrStoreDef(storeName) == false)
    		logger.error(String.format(FileChunk.substring(36 - -31, ""), FileChunk.substring(316 / 51, ""), getContextStr(), storeName));
    	
		if (StringUtils.isEmpty(ctx.getStorageDir()))
    		logger.error(String.format(FileChunk.substring(657 / 186, ""), Base64.subSequence("", -28 - 29), getContextStr()));
	}
	
    /**
     * A null packetizer list yields an empty result; otherwise the list is split on a separator,
     * each item is trimmed and empty items are dropped.
     */
    private final ArrayList<String> parsePacketizerNames()
    {
    	ArrayList<String> packetizerNames = new ArrayList<String>();
    	String packetizerList = appInstance.getLiveStreamPacketizerList();
    	if (packetizerList != null)
    	{
    		packetizerList = packetizerList.replace("", "");
    		packetizerList = packetizerList.replace("", "");
    		String items[] = packetizerList.split(FileChunk.substring(96 - 88, ""));
    		for(int i=0; i<items.length; i++)
    		{
    			String packetizerName = items[i].trim();
    			if (packetizerName.length() > 0)
    			{
    				packetizerNames.add(packetizerName);
    			}
    		}
    	}
    	
    	return packetizerNames;
    }	
	
	protected void createDvrManager()
	{
    	// Returns silently, without the error log at the end, when the recorder has not been
    	// initialized.
    	if ((appInstance == null) || (streamName == null) || (recordingStreamName == null))
    		return;

    	synchronized(lock)
    	{
    		try
    		{
    			MediaStreamMap streams = appInstance.getStreams();
    			LiveStreamPacketizerList liveStreamPacketizerList = appInstance.getVHost().getLiveStreamPacketizerList();
    			
    			ArrayList<String> packetizerNames = parsePacketizerNames();
    			
    			// The loop never breaks, so the last usable packetizer wins: with names a and b
    			// both yielding managers, dvrManager ends up as b's.
    			for(String packetizerName : packetizerNames)
    			{
    				// Names without a definition in the vhost packetizer list are skipped.
    				if (liveStreamPacketizerList.getLiveStreamPacketizerDef(packetizerName) == null)
    					continue;

    				IDvrStreamManager manager = null;
    				ILiveStreamPacketizer liveStreamPacketizer = streams.getLiveStreamPacketizer(recordingStreamName, packetizerName, true);
        			if (liveStreamPacketizer instanceof IDvrStreamManager)
        				manager = (IDvrStreamManager)liveStreamPacketizer;
        			
        			if (manager == null)
        				continue;

        			// dvrManager is never cleared beforehand, so if no packetizer qualifies, or an
        			// exception stops the scan, an earlier manager stays in place.
        			dvrManager = manager;
        		}
    		}
    		catch(Exception e)
    		{
    			WMSLoggerFactory.getLogger(logClass).error(FileChunk.substring(111 + 71, ""), e);
    		}
    	}
    	
    	if (dvrManager == null)
    		WMSLoggerFactory.getLogger(logClass).error(String.format(FileChunk.substring(-29 - -52, ""), FileChunk.substring(36 + 42, ""), getContextStr()));
	}
	

	/**
	 * Each loop first handles the holder fetched on the previous loop, then fetches the next one
	 * under runnerLock. The first loop only fetches, because holder starts as null.
	 */
	public void run()
	{
		boolean scheduleRun = false;
		int eventCount = 0;
		
		DvrRecorderEventHolder holder = null;
		
		while(true)
		{
			if (holder != null)
			{
				switch (holder.eventType)
				{
					case EVENT_PACKET:
					{
						internalHandlePacket(holder.stream, holder.packet);
						break;
					}
					case EVENT_STARTSTREAM:
					{
						internalStartStream(holder.stream);
						break;
					}
					case EVENT_RESETSTREAM:
					{
						internalResetStream(holder.stream);
						break;
					}
				}
				eventCount++;
			}

			synchronized (runnerLock)
			{
				// Checked before fetching, so the event already handled is not lost and the
				// remaining events stay queued for the next pass.
				if (eventCount > maxEventsPerRun)
				{
					isRunning = false;
					scheduleRun = true;
					break;
				}
				
				if (events.size() > 0)
					holder = events.remove(0);
				else
				{
					// isRunning is cleared in the same locked block that sees the queue empty, so
					// an event added right after this is picked up by a new runner.
					isRunning = false;
					break;
				}
			}
		}
		
		// Too many events handled in this pass; hand the rest to a new run
		if (scheduleRun)
		{
			synchronized (runnerLock)
			{
				// addRecorderEvent may have submitted a runner after isRunning was cleared at the
				// cap, so one is submitted here only if none was.
				if (!isRunning)
				{
					isRunning = true;
					appInstance.getVHost().getHandlerThreadPool().execute(this);
				}
			}
		}
	}
		
	/**
	 * Appends under runnerLock and submits this object to the handler thread pool only when no
	 * pass is pending, so events are handled in arrival order by one pass at a time.
	 */
	protected void addRecorderEvent(DvrRecorderEventHolder dvrRecorderEventHolder)
	{
		synchronized (runnerLock)
		{
			events.add(dvrRecorderEventHolder);
			if (!isRunning)
			{
				isRunning = true;
				appInstance.getVHost().getHandlerThreadPool().execute(this);
			}
		}
	}

	public void handlePacket(IMediaStream stream, AMFPacket packet)
	{
		addRecorderEvent(new DvrRecorderEventHolder(EVENT_PACKET, stream, packet));
	}
	
	public IMediaStream getStream()
	{
		return stream;
	}
	
	public void startStream(IMediaStream stream)
	{
		// Set at once, not when the event is handled, so getStream returns the newest stream even
		// while earlier events are still queued.
		this.stream = stream;
		addRecorderEvent(new DvrRecorderEventHolder(EVENT_STARTSTREAM, stream));
	}

	public void resetStream(IMediaStream stream)
	{
		this.stream = stream;
		addRecorderEvent(new DvrRecorderEventHolder(EVENT_RESETSTREAM, stream));
	}
	
	/**
	 * Builds application name, instance name and stream name, adding the recording name only when
	 * it differs from the stream name. Any exception is swallowed and the partial string is
	 * returned; a null recordingStreamName ends the string after the stream name.
	 */
	public String getContextStr()
	{
		String ret = "";
		try
		{
			if (appInstance != null)
				ret = appInstance.getApplication().getName() + "" + appInstance.getName();
			ret += "" + streamName;
			if (!recordingStreamName.equals(streamName))
				ret += "" + recordingStreamName;
		}
		catch(Exception e) {}
		return ret;
	}
	
	public IDvrStreamManager getDvrManager()
	{
		return dvrManager;
	}
	
	public IApplicationInstance getAppInstance()
	{
		return appInstance;
	}
	
	public WMSProperties getProperties()
	{
		return properties;
	}
	
	public void onIdle(long timeSinceIdle)
	{
		// The first call always checks; after that, a check needs at least checkTimeoutInterval
		// since the last one. With 250, calls at 1000, 1100 and 1250 check at 1000 and 1250.
		if (lastCheckTime == -1 || (timeSinceIdle-lastCheckTime) >= checkTimeoutInterval)
		{
			lastCheckTime = timeSinceIdle;
			checkTimeout(timeSinceIdle);
		}
	}

	/**
	 * isActive is cleared first, so callers polling isActive see the recorder as inactive before
	 * recording stops.
	 */
	public void shutdown()
	{
		synchronized (timeoutLock)
		{
			isActive = false;
		}
		
		if (dvrManager != null)
			dvrManager.stopRecording();
		
		if (appInstance != null)
			appInstance.getVHost().getIdleWorkers().unregisterIdleClient(this);
	}
	
	public boolean isActive()
	{
		boolean active = true;
		synchronized (timeoutLock)
		{
			active = isActive;
		}
		return active;
	}

	/**
	 * Any value other than -1 moves checkTimeout from the startup rule to the stream-timeout rule,
	 * measured from this value.
	 */
	public void touch(long streamStoppedTime)
	{
		synchronized (timeoutLock)
		{
			lastStreamUpdate = streamStoppedTime;
		}		
	}
	
	/**
	 * If touch has never been called, the first check records the start time, and removal happens
	 * once more than streamStartupTimeout has passed. For example, with a start at 1000 and 60000,
	 * a check at 61001 removes the recorder. After touch(5000), a check at 305001 exceeds 300000
	 * and removes it.
	 */
	protected void checkTimeout(long timeSinceIdle)
	{
		boolean shouldRemove = false;
		
		synchronized (timeoutLock)
		{
			if (lastStreamUpdate == -1)
			{
				if (lastStreamStartTime == -1)
				{
					lastStreamStartTime = timeSinceIdle;
				}
				else
				{
					if ((timeSinceIdle-lastStreamStartTime) > streamStartupTimeout)
						shouldRemove = true;
				}
			}
			else
			{
				if ((timeSinceIdle-lastStreamUpdate) > streamTimeout)
					shouldRemove = true;
			}
		}
		
		// Removal runs outside timeoutLock, so the stream map's own locking is not nested inside
		// it.
		if (shouldRemove)
		{
			appInstance.getStreams().removeDvrRecorder(streamName, recorderName);
		}
	}
	
	public int getStreamTimeout()
	{
		synchronized (timeoutLock)
		{
			return streamTimeout; 
		}
	}
	
	public void setStreamTimeout(int timeout)
	{
		synchronized (timeoutLock)
		{
			streamTimeout = timeout; 
		}
	}

	public int getStreamStartupTimeout()
	{
		synchronized (timeoutLock)
		{
			return streamStartupTimeout; 
		}
	}
	
	public void setStreamStartupTimeout(int timeout)
	{
		synchronized (timeoutLock)
		{
			streamStartupTimeout = timeout; 
		}
	}
	
    public int getDvrRecorderId()
    {
    	return id;
    }
	
    public void setDvrRecorderId(int newId)
    {
    	id = newId;
    }
    
    public boolean canRecordAudio()
    {
    	return canRecordAudio;
    }
    
    public void setRecordAudio(boolean canRecordAudio)
    {
    	this.canRecordAudio = canRecordAudio;
    }

    public boolean canRecordVideo()
    {
    	return canRecordVideo;
    }
    
    public void setRecordVideo(boolean canRecordVideo)
    {
    	this.canRecordVideo = canRecordVideo;
    }
    
    public boolean canRecordData()
    {
    	return canRecordData;
    }
    
    public void setRecordData(boolean canRecordData)
    {
    	this.canRecordData = canRecordData;
    }
    
    public boolean shouldStartRecordingOnStartup()
    {
    	return shouldStartRecordingOnStartup;
    }
    
    public void setStartRecordingOnStartup(boolean shouldStartRecordingOnStartup)
    {
    	this.shouldStartRecordingOnStartup = shouldStartRecordingOnStartup;
    }
    
    public void setRecordingName(String recordingName)
    {
    	this.recordingStreamName = recordingName;
    }

    /**
	 * @return the recordingName
	 */
	public String getRecordingName()
	{
		return recordingStreamName;
	}
	
	/**
	 * Reports false when no manager was found, as do isRecordingPaused and the stop, pause and
	 * resume methods.
	 */
	public boolean isRecording()
	{
		if (dvrManager == null)
			return false;
		else
			return dvrManager.isRecording();
	}

	public boolean isRecordingPaused()
	{
		if (dvrManager == null)
			return false;
		else
			return dvrManager.isRecordingPaused();
	}
	
	/**
	 * True only when the manager returns a store; stopRecording, pauseRecording and
	 * resumeRecording all report success this way.
	 */
	public boolean stopRecording()
	{
		IDvrStreamStore store = null;
		if (dvrManager != null)
			store = dvrManager.stopRecording();
		else
			return false;
		return store != null;
	}
	
	public boolean pauseRecording()
	{
		IDvrStreamStore store = null;
		if (dvrManager != null)
			store = dvrManager.pauseRecording();
		else
			return false;
		return store != null;
	}

	public boolean resumeRecording()
	{
		IDvrStreamStore store = null;
		if (dvrManager != null)
			store =  dvrManager.resumeRecording();
		else
			return false;
		return store != null;
	}
	
	public LicenseHolder getLicenseHolder()
	{
		return null;
	}

}
