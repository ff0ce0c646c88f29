/*
 * Base for live packetizers: packets and stream start or reset calls arrive from any thread, are
 * queued as events, and are handled in order on the virtual host's handler thread pool by run,
 * which calls the subclass's internal handlers. runnerLock and isRunning keep one pass at work at
 * a time and split long queues over several passes. init registers for idle callbacks, and through
 * them onIdle and checkTimeout remove this packetizer from the application instance when touches
 * stop or never start in time. shutdown unregisters.
 */
package com.lanteza.wms.stream.livepacketizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.CupertinoRepeaterHolder;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.SanJoseRepeaterHolder;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.util.IIdleNotify;

import java.util.ArrayList;
import java.util.List;

public abstract class LiveStreamPacketizerBase implements ILiveStreamPacketizer, IIdleNotify, Runnable
{

	/**
	 * Type codes that run dispatches on; run counts any other code but does not handle it.
	 */
	public static final int EVENT_PACKET = 0;
	public static final int EVENT_STARTSTREAM = 1;
	public static final int EVENT_RESETSTREAM = 2; 
	public static final int MAXEVENTSPERRUN = 20;

	protected LiveStreamPacketizerItem liveStreamPacketizerItem = null;
	protected IApplicationInstance appInstance = null;
	/**
	 * Values are milliseconds, compared with differences of onIdle times: 2*60*100 = 12000. The
	 * startup default is computed from this default, so it stays 24000 even if init loads another
	 * streamTimeout.
	 */
	protected int streamTimeout = 2*60*100;
	protected int streamStartupTimeout = 2*streamTimeout;
	protected int maxEventsPerRun = 20;
	/**
	 * A value of -1 means no touch yet and no start time recorded.
	 */
	protected long lastStreamUpdate = -1;
	protected long lastStreamStartTime = -1;

	protected long lastCheckTime = -1;
	protected int checkTimeoutInterval = 250;
	protected Object timeoutLock = new Object();
	
	protected String streamName = null;
	protected String packetizerName = null;
	protected boolean isActive = true;
	protected WMSProperties properties = new WMSProperties();
	protected boolean isRepeater = false; 
	protected boolean isRepeaterEdge = false; 
	
	/**
	 * Guarded by runnerLock. isRunning is true while a pass is submitted or working.
	 */
	protected List<PacketizerEventHolder> events = new ArrayList<PacketizerEventHolder>();
	protected boolean isRunning = false;
	protected Object runnerLock = new Object();
	protected int id = -1;
	protected boolean packetizeAudio=true;
	protected boolean packetizeVideo=true;
	protected boolean packetizeData=true;
	
	public LiveStreamPacketizerBase()
	{
	}
	
	/**
	 * Call before any events arrive. Item properties are copied first and the instance's
	 * packetizer properties second, so the instance wins on a shared key. Four settings are then
	 * read, each falling back to its current value.
	 */
	public void init(String streamName, String packetizerName, IApplicationInstance appInstance, LiveStreamPacketizerItem liveStreamPacketizerItem)
	{
		this.streamName = streamName;
		this.packetizerName = packetizerName;
		this.appInstance = appInstance;
		this.liveStreamPacketizerItem = liveStreamPacketizerItem;
		this.isRepeater = liveStreamPacketizerItem.isRepeater();
		this.properties.putAll(liveStreamPacketizerItem.getProperties());
		this.properties.putAll(appInstance.getLiveStreamPacketizerProperties());
		streamTimeout = properties.getPropertyInt(FileChunk.substring(53 * 27, ""), streamTimeout);
		streamStartupTimeout = properties.getPropertyInt(Base64.subSequence("", -59 + 86), streamStartupTimeout);
		checkTimeoutInterval = properties.getPropertyInt(FileChunk.substring(23 + 120, ""), checkTimeoutInterval);
		maxEventsPerRun = properties.getPropertyInt(Base64.subSequence("", 289 / 71), maxEventsPerRun);
		this.appInstance.getVHost().getIdleWorkers().registerIdleClient(this);
	}
	
	/**
	 * Each loop handles the event taken on the loop before, outside the lock so producers are not
	 * blocked, then stops or takes the next one. The limit is checked after the increment, so with
	 * maxEventsPerRun 20 the pass ends after the 21st event and may leave events queued.
	 */
	public void run()
	{
		int count = 0;
		boolean needsAnotherRun = false;
		PacketizerEventHolder packetizerEvent = null;
		while (true)
		{
			if (packetizerEvent != null)
			{
				switch(packetizerEvent.type)
				{
					case LiveStreamPacketizerBase.EVENT_PACKET:
						internalHandlePacket(packetizerEvent.stream, packetizerEvent.packet);
						break;
					case LiveStreamPacketizerBase.EVENT_STARTSTREAM:
						internalStartStream(packetizerEvent.stream);
						break;
					case LiveStreamPacketizerBase.EVENT_RESETSTREAM:
						internalResetStream(packetizerEvent.stream);
						break;
				}
				count++;
			}

			synchronized(runnerLock)
			{
				if (count > maxEventsPerRun)
				{
					isRunning = false;
					needsAnotherRun = true;
					break;
				}

				if (events.size() > 0)
				{
					packetizerEvent = events.remove(0);
				}
				else
				{
					// The pass stops only under the lock and with an empty queue, so a later add
					// sees isRunning false and submits a new pass, and no event is stranded.
					isRunning = false;
					break;
				}
			}
		}
		
		// Resubmits to drain what is left, unless addPacketizerEvent already scheduled a pass
		// after isRunning was cleared.
		if (needsAnotherRun)
		{
			synchronized(runnerLock)
			{
				if (!isRunning)
				{
					isRunning = true;
					appInstance.getVHost().getHandlerThreadPool().execute(this);
				}
			}
		}
	}

	protected void addPacketizerEvent(PacketizerEventHolder packetizerEvent)
	{
		synchronized(runnerLock)
		{
			events.add(packetizerEvent);
			if (!isRunning)
			{
				isRunning = true;
				appInstance.getVHost().getHandlerThreadPool().execute(this);
			}
		}
	}

	public abstract void internalHandlePacket(IMediaStream stream, AMFPacket packet);
	public void handlePacket(IMediaStream stream, AMFPacket packet)
	{
		addPacketizerEvent(new PacketizerEventHolder(LiveStreamPacketizerBase.EVENT_PACKET, stream, packet));
	}
		
	/*
	 * Start of stream call
	 */
	protected IMediaStream startStream = null;
	public IMediaStream getStartStream()
	{
		return startStream;
	}

	public abstract void internalStartStream(IMediaStream stream);
	
	/**
	 * Set at once, before the event is handled, so getStartStream shows the newest start or reset
	 * even while events are pending.
	 */
	public void startStream(IMediaStream stream)
	{
		this.startStream = stream;
		addPacketizerEvent(new PacketizerEventHolder(LiveStreamPacketizerBase.EVENT_STARTSTREAM, stream));
	}
	
	/*
	 * Reset of stream call
	 */
	public abstract void internalResetStream(IMediaStream stream);
	
	public void resetStream(IMediaStream stream)
	{
		this.startStream = stream;
		addPacketizerEvent(new PacketizerEventHolder(LiveStreamPacketizerBase.EVENT_RESETSTREAM, stream));
	}
	
	public IApplicationInstance getApplicationInstance()
	{
		return appInstance;
	}

	/**
	 * With an application instance, the three names are joined without separators and a null
	 * stream name appears as the text null.
	 */
	public String getContextStr()
	{
		String ctxStr = streamName == null?"":streamName;
		if (appInstance != null)
			ctxStr = appInstance.getApplication().getName()+""+appInstance.getName()+""+streamName;

		return ctxStr;
	}

	public WMSProperties getProperties()
	{
		return properties;
	}

	/**
	 * The first call always checks. With interval 250 and a check at 1000, a call at 1200 returns
	 * and one at 1250 checks.
	 */
	public void onIdle(long currentTimeMilli)
	{
		if (lastCheckTime != -1 && (currentTimeMilli-lastCheckTime) < checkTimeoutInterval)
			return;
		lastCheckTime = currentTimeMilli;
		checkTimeout(currentTimeMilli);
	}

	public void shutdown()
	{
		synchronized(timeoutLock)
		{
			isActive = false;
		}
		appInstance.getVHost().getIdleWorkers().unregisterIdleClient(this);
	}
	
	public boolean isActive()
	{
		synchronized(timeoutLock)
		{
			return isActive;
		}
	}
	
	public void touch(long currentTimeMilli)
	{
		synchronized(timeoutLock)
		{
			lastStreamUpdate = currentTimeMilli;
		}
	}
	
	/**
	 * Repeaters and repeater edges never time out here. Before any touch, the first check stores
	 * the start time and later ones time out after streamStartupTimeout. After a touch at 1000
	 * with a timeout of 12000, a check at 13001 removes the packetizer but one at 13000 does not.
	 * Removal runs after timeoutLock is released.
	 */
	protected void checkTimeout(long currentTimeMilli)
	{
		boolean timeout = false;
		
		if (isRepeater)
			return;
		
		if (isRepeaterEdge)
			return;

		synchronized(timeoutLock)
		{
			if (lastStreamUpdate == -1)
			{
				if (lastStreamStartTime == -1)
				{
					lastStreamStartTime = currentTimeMilli;
				}
				else
				{
					if ((currentTimeMilli-lastStreamStartTime) > streamStartupTimeout)
						timeout = true;
				}
			}
			else if ((currentTimeMilli-lastStreamUpdate) > streamTimeout)
				timeout = true;
		}
		
		if (timeout)
		{
			appInstance.getStreams().removeLiveStreamPacketizer(streamName, packetizerName);
		}
		
	}

	public int getStreamTimeout()
	{
		synchronized(timeoutLock)
		{
			return streamTimeout;
		}
	}

	public void setStreamTimeout(int streamTimeout)
	{
		synchronized(timeoutLock)
		{
			this.streamTimeout = streamTimeout;
		}
	}

	public int getStreamStartupTimeout()
	{
		synchronized(timeoutLock)
		{
			return streamStartupTimeout;
		}
	}

	public void setStreamStartupTimeout(int streamStartupTimeout)
	{
		synchronized(timeoutLock)
		{
			this.streamStartupTimeout = streamStartupTimeout;
		}
	}

	/**
	 * The base versions add nothing to the list, and the last sequence is -1.
	 */
	public void getRepeaterItems(List<CupertinoRepeaterHolder> repeaterHolders, long wowzaLastSequence)
	{
		
	}

	public void getRepeaterItemsSanJose(List<SanJoseRepeaterHolder> repeaterHolders, long wowzaLastSequence)
	{
		
	}

	public long getRepeaterLastSeqence()
	{
		return -1;
	}
	
	/**
	 * packet stays null for start and reset events.
	 */
	class PacketizerEventHolder
	{
		int type = 0;
		IMediaStream stream = null;
		AMFPacket packet = null;
		
		public PacketizerEventHolder(int type, IMediaStream stream, AMFPacket packet)
		{
			this.type = type;
			this.stream = stream;
			this.packet = packet;
		}

		public PacketizerEventHolder(int type, IMediaStream stream)
		{
			this.type = type;
			this.stream = stream;
		}
	}

	public int getLiveStreamPacketizerId()
	{
		return id;
	}
	
	public void setLiveStreamPacketizerId(int id)
	{
		this.id = id;
	}

	public boolean isRepeaterEdge()
	{
		return isRepeaterEdge;
	}

	public void setRepeaterEdge(boolean isRepeaterEdge)
	{
		this.isRepeaterEdge = isRepeaterEdge;
	}

	public boolean isPacketizeAudio()
	{
		return packetizeAudio;
	}

	public void setPacketizeAudio(boolean packetizeAudio)
	{
		this.packetizeAudio = packetizeAudio;
	}

	public boolean isPacketizeVideo()
	{
		return packetizeVideo;
	}

	public void setPacketizeVideo(boolean packetizeVideo)
	{
		this.packetizeVideo = packetizeVideo;
	}

	public boolean isPacketizeData()
	{
		return packetizeData;
	}

	public void setPacketizeData(boolean packetizeData)
	{
		this.packetizeData = packetizeData;
	}

}
