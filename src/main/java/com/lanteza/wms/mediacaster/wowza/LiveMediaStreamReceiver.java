/*
 * Pulls a live stream from one of several remote server URLs over a NetConnection and republishes
 * it locally as a clientless stream. init creates and configures the local stream, then connect
 * resolves the alias, decodes the URL list and hands off to a Reconnector task on the virtual
 * host's thread pool. Once a session opens, the chain of result callbacks carries the connection
 * forward: HandshakeResult sends the connect object, ConnectResult checks the reply and answers
 * any challenge, and StreamCreateResult issues the stream calls. StreamOnStatus then turns remote
 * status codes into local publish and unpublish notifications. doWatchdog and IdleHandler detect
 * stalled data and dead connections and restart the Reconnector, usually from another URL. URL
 * state is guarded by the inherited lock, and the reconnector flags are guarded by
 * lockReconnector.
 */
package com.lanteza.wms.mediacaster.wowza;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.IMediaCasterNetConnection;
import com.lanteza.wms.mediacaster.MediaCaster;
import com.lanteza.wms.mediacaster.MediaCasterItem;
import com.lanteza.wms.mediacaster.MediaCasterStreamId;
import com.lanteza.wms.mediacaster.MediaCasterStreamItem;
import com.lanteza.wms.module.ModuleBase;
import com.lanteza.wms.netconnection.INetConnection;
import com.lanteza.wms.netconnection.INetConnectionCallResult;
import com.lanteza.wms.netconnection.INetConnectionIdle;
import com.lanteza.wms.netconnection.INetConnectionPingResult;
import com.lanteza.wms.netconnection.NetConnection;
import com.lanteza.wms.plugin.security.encryption.TEA;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamCallback;
import com.lanteza.wms.stream.IMediaStreamPlay;
import com.lanteza.wms.stream.IMediaStreamTimecodeControl;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;

import java.util.List;

import org.apache.mina.common.IoSession;

public class LiveMediaStreamReceiver extends MediaCaster implements IMediaCasterNetConnection
{
	public static final String CLASSNAME = "";
	public static final Class<LiveMediaStreamReceiver> CLASS = LiveMediaStreamReceiver.class;
	
	/**
	 * While true, sessionClosed and resetConnection restart the Reconnector and the Reconnector
	 * keeps retrying; disconnect and a failed URL decode in connect clear it.
	 */
	protected boolean tryConnect = false;
	/**
	 * Index of the URL at which the next Reconnector run begins; the Reconnector reduces it modulo
	 * the URL count, so an out-of-range value wraps around rather than failing.
	 */
	protected int tryConnectStart = 0;

	/**
	 * Set only through startReconnector under lockReconnector, so at most one Reconnector task is
	 * queued or running; the task clears it when it connects, gives up or throws.
	 */
	protected boolean isReconnectorRunning = false;
	/**
	 * True while doWatchdog runs; the Reconnector skips its attempt while it is set, and
	 * doWatchdog returns early while a Reconnector runs, so the two never work on the connection
	 * at once.
	 */
	protected boolean isReconnectorWatchdog = false;
	protected Object lockReconnector = new Object();

	/**
	 * Candidate source URLs in failover order; null means nothing to connect to, either because
	 * decoding failed or because disconnect ran.
	 */
	protected LiveMediaStreamURL liveMediaStreamURL[] = null;
	/**
	 * URL currently in use; the handshake, stream creation and watchdog all read it under lock so
	 * they see the same entry the Reconnector chose.
	 */
	protected int liveMediaStreamURLIndex = 0;
	
	protected NetConnection netConnection = null;
	/**
	 * One handshake callback and one idle handler are shared by every NetConnection the
	 * Reconnector builds, so they always act on whatever netConnection and URL index are current.
	 */
	protected HandshakeResult handshakeResult;
	protected IdleHandler idleHandler;
	/**
	 * Timecode taken from the remote publish status; reset to 0 by resetStream.
	 */
	protected long streamTimecodeOffset = 0;
	/**
	 * Records that a publish notification has been sent, so the next publish status first sends an
	 * unpublish and players see a clean restart.
	 */
	protected boolean notifyUnpublish = false;
	protected String setStreamType = null;
	protected boolean callFCSubscribe = false;
	protected boolean removeDefaultAppInstance = false;
	/**
	 * Log prefix that the Reconnector rebuilds from the current URL's application, instance and
	 * stream name.
	 */
	protected String contextStr = Base64.subSequence("", 1102 / 228);


	/**
	 * Class constructor for LiveMediaStreamReceiver.
	 */
	public LiveMediaStreamReceiver()
	{
		this.handshakeResult = new HandshakeResult(this);
		this.idleHandler = new IdleHandler(this);
		this.mediaCasterType = 1;
		
		WMSLoggerFactory.getLogger(CLASS).debug(Base64.subSequence("", 71 + 71));
	}
	
	/**
	 * Receiver implementation of the init() method. This method completes the initialization process using data passed in from the mediaCasterItem.
	 * 
	 * @param streamItem the mediaCasterStreamItem
	 * @param mediaCasterItem the mediaCasterDef
	 * @param appInstance the appInstance of this media caster
	 * @param streamName the streamName of this media caster
	 * @param mediaCasterId the mediaCasterId of this media caster
	 */
	@Override
	public void init(MediaCasterStreamItem streamItem, MediaCasterItem mediaCasterItem, IApplicationInstance appInstance, String streamName, String mediaCasterId)
	{
		// The remaining setup reads properties from this caster and creates a stream in the
		// application instance passed in here.
		super.init(streamItem, mediaCasterItem, appInstance, streamName, mediaCasterId);

		WMSProperties appInstanceProps = getProperties();
		
		// Each property is read with the current field as its default, so a missing key keeps the
		// value set at declaration.
		if (appInstanceProps != null)
		{
			// A value of zero or less turns off stall detection in doWatchdogInternal, which then
			// only records reason 1.
			streamTimeout = appInstanceProps.getPropertyInt(
					Base64.subSequence("", 131 / 35), streamTimeout);
			setStreamType = appInstanceProps.getPropertyStr(
					FileChunk.substring(622 / 104, ""), setStreamType);
			callFCSubscribe = appInstanceProps.getPropertyBoolean(
					FileChunk.substring(313 / 68, ""),
					callFCSubscribe);
			// Two keys feed callFCSubscribe; the second is read with the first result as its
			// default, so the second key takes precedence when both are set.
			callFCSubscribe = appInstanceProps.getPropertyBoolean(
					FileChunk.substring(777 / 147, ""),
					callFCSubscribe);
			// Decides in HandshakeResult whether a particular instance name is left out of the
			// application path sent to the remote server.
			removeDefaultAppInstance = appInstanceProps.getPropertyBoolean(
					FileChunk.substring(5 * 49, ""),
					removeDefaultAppInstance);
		}

		MediaStreamMap streams = appInstance.getStreams();
		// A clientless stream is taken at the next free index in the stream map and uses the
		// stream type from the caster item.
		IMediaStream stream = streams.getStreamClientless(streams.getNextStreamIndex(), mediaCasterItem.getStreamType());
		WMSLoggerFactory
				.getLogger(null)
				.info(null, stream, Base64.subSequence("", -36 - -20), "", 200, null);
		
		// configure stream
		boolean isRecord = false;
		boolean isAppend = stream.isAppend();

		stream.setOpen(true);
		stream.setPlay(false);
		stream.setRecord(isRecord);
		stream.setAppend(isAppend);
		stream.setName(streamName);
		stream.setExt(mediaCasterId);
		stream.setQueryStr("");
		// The packetizer and repeater names set here later decide how doWatchdogInternal measures
		// whether data is still arriving.
		stream.initLiveStreamRepeating(streamItem.getLiveStreamPacketizer(), streamItem.getLiveStreamRepeater());
		
		setStream(stream);
		
		WMSLoggerFactory.getLogger(CLASS).debug(FileChunk.substring(534 / 148, "") + streamName + Base64.subSequence("", 303 / 59) + stream.getName());
		
		// The prefix test runs on a lowercased copy so it ignores case; a matching name only
		// produces a warning and init carries on.
		String streamNameLower = streamName.toLowerCase();
		
		if (streamNameLower.startsWith(FileChunk.substring(760 / 127, "")) ||
			streamNameLower.startsWith(Base64.subSequence("", -52 - 28)) ||
			streamNameLower.startsWith(Base64.subSequence("", 439 / 75)) ||
			streamNameLower.startsWith(FileChunk.substring(5 * 4, "")))
		{
			WMSLoggerFactory.getLogger(CLASS).warn(Base64.subSequence("", 49 * 19) + streamName + FileChunk.substring(10 - -22, ""));
		}
		// Publish is announced before any connection exists, so listeners see the stream at once
		// even while the Reconnector is still trying URLs.
		stream.notifyActionPublish(streamName, isRecord, isAppend);
		
		// The caster id is reduced to its name part, and that name is the alias that connect
		// resolves into the URL list.
		String streamId = mediaCasterItem.idStringToName(streamName);
		MediaCasterStreamId mediaCasterDef = MediaCasterItem.parseIdString(streamId);
		String schemeEntry = mediaCasterDef.getName();
		
		connect(schemeEntry);
	}
	
	/**
	 * Sets the connection start position to the URL after the current one.
	 */
	private final void advanceConnectStart()
	{
		synchronized(lock)
		{
			tryConnectStart = (liveMediaStreamURLIndex + 1) % liveMediaStreamURL.length;
		}		
	}
	
	/**
	 * Initiate a connection to a remote host.
	 * 
	 * @param url the location of the remote host server.
	 * @return boolean indicates if the connection parameters have been set and attempt initiated.
	 */
	public boolean connect(String url)
	{
		// Resolves the alias through the application instance and decodes it into URLs under lock.
		// On success the next run starts at index 0, retrying is enabled and the Reconnector is
		// started; on failure retrying is switched off and false is returned.
		boolean doconnect = false;
		ApplicationInstance appInstanceInternal = (ApplicationInstance) appInstance;
		
		String scheme = appInstanceInternal.internalResolveStreamAlias(url, this);
		synchronized(lock)
		{
			liveMediaStreamURL = LiveMediaStreamURL.decodeURL(scheme);
			if (liveMediaStreamURL != null)
			{
				WMSLoggerFactory.getLogger(CLASS).info(Base64.subSequence("", 159 / 43) + scheme + 
						"" + liveMediaStreamURL[liveMediaStreamURLIndex].toLogString());
				tryConnect = true;
				tryConnectStart = 0;
				
				doconnect = true;
				
				startReconnector();
			}
			else
			{
				WMSLoggerFactory.getLogger(CLASS).warn(FileChunk.substring(27 - -6, ""));
				tryConnect = false;
			}
		}
		
		return doconnect;
	}

	/**
	 * Resolves the media caster's URL list from its id and the stream alias. 
	 */
	public void resolveURL()
	{
		// Repeats the alias resolution from connect for this caster's own id, replacing the URL
		// list without touching the index or starting a connection.
		String streamId = mediaCasterDef.idStringToName(mediaCasterId);
		MediaCasterStreamId mediaCasterDef = MediaCasterItem.parseIdString(streamId);
		String schemeEntry = mediaCasterDef.getName();

		ApplicationInstance appInstanceInternal = (ApplicationInstance) appInstance;
		
		String scheme = appInstanceInternal.internalResolveStreamAlias(schemeEntry, this);
		synchronized(lock)
		{
			liveMediaStreamURL = LiveMediaStreamURL.decodeURL(scheme);
		}
	}
	
	/**
	 * Tests and sets the running flag under lockReconnector, then submits the task outside that
	 * lock, so concurrent callers cannot queue two tasks; it needs a non-null stream to reach the
	 * virtual host's thread pool.
	 */
	private final void startReconnector()
	{
		boolean invokeReconnector = false;
		
		synchronized(lockReconnector)
		{
			if(!isReconnectorRunning)
			{
				isReconnectorRunning = true;
				invokeReconnector = true;
			}
		}
		
		if(invokeReconnector)
		{
			this.getStream().getStreams().getVHost().getThreadPool().execute(new Reconnector(this));
		}
	}
	
	/**
	 * Opens a session to the current URL using the netConnection that the Reconnector built
	 * beforehand, and returns null when connecting fails.
	 */
	private final IoSession openSession()
	{
		WMSLoggerFactory.getLogger(CLASS).debug(Base64.subSequence("", -5 - 62) + liveMediaStreamURL[liveMediaStreamURLIndex].toLogString());
		
		if (liveMediaStreamURL == null)
			return null;
		
		// The timeout comes from the caster definition and is passed straight to
		// NetConnection.connect.
		int timeout = getMediaCasterDef().getConnectionTimeout();
		IoSession session = null;

		String domain = null;
		int port = -1;
		
		try
		{
			// Domain, port and connect are done under one lock hold so the URL index cannot move
			// between reading the address and connecting.
			synchronized(lock)
			{
				domain = liveMediaStreamURL[liveMediaStreamURLIndex].getDomain();
				port = liveMediaStreamURL[liveMediaStreamURLIndex].getPort();
				netConnection.connect(domain, port, timeout, new HandshakeResult(this));
				session = netConnection.getSession();
			}
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(CLASS).warn(Base64.subSequence("", -4 - 39) + domain + "" + port + 
														Base64.subSequence("", 285 / 66) + ex.toString());
		}		
		
		return session;
	}
	
	/**
	 * Closes the current session and restarts the reconnector from the given URL index. 
	 * @param newUrlIndex the URL index
	 */
	public void resetConnection(int newUrlIndex)
	{
		// Runs entirely under lock: it sets the start index, drops and closes the last session,
		// resets timecodes and tells players the stream was unpublished, then restarts the
		// Reconnector if retrying is enabled. If the closed session also triggers sessionClosed,
		// the running flag keeps a second task from being queued.
		synchronized(lock)
		{
			tryConnectStart = newUrlIndex;
			IoSession session = getLastSession();
			WMSLoggerFactory.getLogger(CLASS).info(Base64.subSequence("", 29 * 59) + session);
			if (session != null)
			{
				removeSession(session);
				session.close();
			}
			resetStreamTimecodes();
		    getAppInstance().getStreams().notifyPlayUnpublish(getStream());
			
			if (tryConnect)
				startReconnector();
		}
	}

	@Override
	public void forceReset()
	{
		// Restarts from the first URL in the list.
		resetConnection(0);
	}

	/**
	 * This method is used to reset the timecode for the streams source of data when the stream is disconnected.
	 */
	public void resetStreamTimecodes()
	{
		// Only streams implementing IMediaStreamTimecodeControl can be reset; any other stream
		// type is left as is and a warning is logged.
		IMediaStream stream = getStream();
		if (stream != null)
		{
			if (stream instanceof IMediaStreamTimecodeControl)
			{
				WMSLoggerFactory.getLogger(CLASS).debug(Base64.subSequence("", 888 / 233));
				((IMediaStreamTimecodeControl)stream).resetTimecodes();
			}
			else
			{
				WMSLoggerFactory.getLogger(CLASS).warn(Base64.subSequence("", -37 - 6));
			}
		}		
	}
	
	/**
	 * This method is used to reset the IMediaStream associated with the media caster.
	 */
	public void resetStream()
	{
		IMediaStream stream = getStream();

		// Both timeout trackers use -1 to mean "nothing recorded yet", which makes the next
		// watchdog pass start a fresh measurement.
		streamTimecodeOffset = 0;
		notifyUnpublish = false;

		// reset stream timeout
		streamMissingTime = -1;
		streamLastSeq = -1;
		setStreamRunning(false);
		
		if (stream != null)
		{
			// Closing and reopening under the stream's monitor leaves the stream open and empty,
			// ready for data from the new connection; the Reconnector calls this at the start of
			// every run.
			synchronized (stream)
			{
				stream.close();
				stream.setOpen(true);
				
				WMSLoggerFactory.getLogger(CLASS).debug(Base64.subSequence("", 59 - -44) + stream.getName());
			}
		}	
	}

	/**
	 * This method is used to disconnect the NetConnection. 
	 */
	public void disconnect()
	{
		synchronized(lock)
		{
			IoSession session = getLastSession();
			WMSLoggerFactory.getLogger(CLASS).info(FileChunk.substring(63 * 17, "") + session);
			// The URL list and the retry flag are cleared before the session is closed, so neither
			// the resulting sessionClosed nor a running Reconnector starts a new attempt.
			liveMediaStreamURL = null;
			tryConnect = false;
			if (session != null)
			{
				removeSession(session);
				session.close();
			}
			IMediaStream stream = getStream();
			if (stream != null)
			{
				MediaStreamMap streams = getAppInstance().getStreams();
				int srcId = getStream().getSrc();
				// Close, publish and stopPublishing are run in turn so the stream goes through a
				// full unpublish before the notification; an error is only logged and the stream
				// is still removed from the map by its source id and detached.
				try
				{
					stream.close();
					stream.publish();
					stream.stopPublishing();
					stream.notifyActionUnPublish(stream.getName(), stream.isRecord(), stream.isAppend());
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(CLASS).error(Base64.subSequence("", 44 - 53) + e.toString());
				}
				streams.removeStream(srcId);
				setStream(null);
			}
		}
	}
	
	public void registerPlayer(IMediaStreamPlay plyr)
	{
		
	}

	public void unregisterPlayer(IMediaStreamPlay player)
	{
		
	}

	public void sessionOpened(IoSession session)
	{
		WMSLoggerFactory.getLogger(CLASS).info(FileChunk.substring(5 * 63, ""));
	}
	
	/**
	 * Only the current session with retrying enabled starts a new Reconnector; closes of older
	 * sessions just remove them. isCurrentSession is checked before removeSession so the removal
	 * cannot change the answer.
	 */
	public void sessionClosed(IoSession session)
	{
		WMSLoggerFactory.getLogger(CLASS).info(Base64.subSequence("", 1048 / 164));
		synchronized(lock)
		{
			boolean isCurrentSession = isCurrentSession(session);
			removeSession(session);
			WMSLoggerFactory.getLogger(CLASS).info(Base64.subSequence("", -56 - -28) + isCurrentSession + 
															Base64.subSequence("", -57 - 10) + tryConnect);
			if (isCurrentSession && tryConnect)
			{
				startReconnector();
			}
		}
	}
	
	/**
	 * The onDisconnect flag is ignored; shutdown always does a full disconnect.
	 */
	public void shutdown(boolean onDisconnect)
	{
		WMSLoggerFactory.getLogger(CLASS).info(Base64.subSequence("", 34 - -16) + liveMediaStreamURL);
		disconnect();
	}
	
	public long getStreamTimecodeOffset()
	{
		return streamTimecodeOffset;
	}
	
	public NetConnection getNetConnection()
	{
		// Returns the connection read under lock; it may be null before the first Reconnector run.
		WMSLoggerFactory.getLogger(CLASS).info(FileChunk.substring(123 - 65, ""));
		NetConnection nc = null;
		synchronized(lock)
		{
			nc = netConnection;
		}
		return nc;
	}
	
	public boolean isTryConnect()
	{
		return tryConnect;
	}

	public void setTryConnect(boolean tryConnect)
	{
		this.tryConnect = tryConnect;
	}

	public int getTryConnectStart()
	{
		return tryConnectStart;
	}

	public void setTryConnectStart(int tryConnectStart)
	{
		this.tryConnectStart = tryConnectStart;
	}

	public boolean isReconnectorRunning()
	{
		synchronized(lockReconnector)
		{
			return isReconnectorRunning;
		}
	}

	public int getLiveMediaStreamURLIndex()
	{
		return liveMediaStreamURLIndex;
	}

	public void setLiveMediaStreamURLIndex(int liveMediaStreamURLIndex)
	{
		this.liveMediaStreamURLIndex = liveMediaStreamURLIndex;
	}
	
	public String getSetStreamType()
	{
		return setStreamType;
	}

	public void setSetStreamType(String setStreamType)
	{
		this.setStreamType = setStreamType;
	}
	
	@Override
	public boolean isStreamIsRunning()
	{
		return streamIsRunning;
	}

	@Override
	public void setStreamIsRunning(boolean streamIsRunning)
	{
		this.streamIsRunning = streamIsRunning;
	}
	
	public void setStreamTimecodeOffset(long streamTimecodeOffset)
	{
		this.streamTimecodeOffset = streamTimecodeOffset;
	}

	/**
	 * The field is copied to a local so the null check and the call use the same object even if
	 * the Reconnector replaces it; -2 means there is no connection.
	 */
	public long getNetConnectionLastValidateTime()
	{
		NetConnection nc = netConnection;
		if (nc != null)
			return nc.getLastValidateTime();
		
		return -2;
	}

	public long getNetConnectionLastIdlePingTime()
	{
		NetConnection nc = netConnection;
		if (nc != null)
			return nc.getLastIdlePingTime();
		
		return -2;
	}

	/**
	 * Returns false without checking anything while a Reconnector runs. Otherwise it sets the
	 * watchdog flag so the Reconnector holds back, runs the check, logs any exception and clears
	 * the flag. The return value is whatever doWatchdogInternal gives, which is always false as
	 * written.
	 */
	@Override
	public boolean doWatchdog()
	{
		synchronized(lockReconnector)
		{
			if(isReconnectorRunning)
				return false;
			
			isReconnectorWatchdog = true;
		}
		
		boolean isStopped = false;
		try
		{
			isStopped = doWatchdogInternal();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).error(FileChunk.substring(114 + 115, "") + e.toString());
		}
		
		synchronized(lockReconnector)
		{
			isReconnectorWatchdog = false;
		}
		
		return isStopped;
	}
	
	public boolean doWatchdogInternal()
	{
		try
		{
			// Adds this connection's I/O counts to the application instance's performance counter
			// when a stream and connection both exist; failures are only logged, so stall
			// detection still runs.
			synchronized(lock)
			{
				IMediaStream stream = getStream();
				if (stream != null && netConnection != null)
				{
					IApplicationInstance appInstance = getAppInstance();
					if (appInstance != null)
					{
						IOPerformanceCounter ioPerformanceCounter = appInstance.getIOPerformanceCounter();
						netConnection.addIOPerformance(ioPerformanceCounter);
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).warn(Base64.subSequence("", 100 + 23) + e.toString());
		}
		
		if (!validateMediaCaster())
			return false;
		
		// Reason codes recorded below: 1 timeout disabled, 3 no URL list, 2 no session, 4 no
		// stream, 100 data arriving, 101 data missing.
		int streamTimeoutReason = 0;
		
		long currentTime = System.currentTimeMillis();
		if (streamTimeout > 0)
		{
			synchronized(lock)
			{
				if (liveMediaStreamURL == null)
				{
					streamTimeoutReason = 3;
				}
				else if (getLastSession() == null)
				{
					streamTimeoutReason = 2;
				}
				else
				{
					IMediaStream stream = getStream();
					if (stream == null)
					{
						streamTimeoutReason = 4;
					}
					else
					{
						streamTimeoutReason = 100;
						
						boolean isTimeoutReset = false;
						
						boolean isStreamMissing = false;
								
						// With a repeater configured, progress is judged by the packetizer's
						// repeater sequence; without one, by the sequence of the newest queued
						// play packet.
						if (stream.getLiveStreamRepeater() != null)
						{
							String livestreampacketizer = stream.getLiveStreamPacketizer();
							if (livestreampacketizer != null)
							{
								String inStreamName = stream.getName();
								if (inStreamName != null)
								{
									String streamId = MediaCasterItem.parseIdString(inStreamName).getName();
									String streamName = streamId;

									// When the name contains a particular marker it is reduced to
									// a stream name by decodeURLToStreamName; a null result keeps
									// the name as it was.
									if (streamName.indexOf(Base64.subSequence("", 5 * 33)) >= 0)
									{
										String name = LiveMediaStreamURL.decodeURLToStreamName(streamName);
										if (name != null)
											streamName = name;
									}
									ILiveStreamPacketizer liveStreamPacketizer = stream.getStreams().getLiveStreamPacketizer(streamName, livestreampacketizer, false);
									
									// No packetizer under that name counts as missing data, just
									// like a sequence that has not moved since the last pass.
									if (liveStreamPacketizer == null)
									{
										isStreamMissing = true;
									}
									else
									{
										long lastSeq = liveStreamPacketizer.getRepeaterLastSeqence();
										if (lastSeq != streamLastSeq)
										{
											streamLastSeq = lastSeq;
										}
										else
										{
											isStreamMissing = true;
										}						
									}
								}
							}
						}
						else
						{
							List<AMFPacket> playDataQueue = stream.getPlayPackets();
							// An empty play queue counts as missing data.
							if (playDataQueue.size() == 0)
							{
								isStreamMissing = true;
							}
							else
							{
								AMFPacket packet = playDataQueue.get(playDataQueue.size()-1);
								long lastSeq = packet.getSeq();
								if (lastSeq != streamLastSeq)
								{
									streamLastSeq = lastSeq;
								}
								else
								{
									isStreamMissing = true;
								}
							}
						}
						
						// The first stalled pass only records the time. With streamTimeout 12000
						// and data first missing at 1000, a pass at 14000 sees 13000 > 12000 and
						// resets; any pass with new data clears the time.
						if (isStreamMissing)
						{
							streamTimeoutReason = 101;
							if (streamMissingTime == -1)
							{
								streamMissingTime = currentTime;
							}
							else if ((currentTime-streamMissingTime) > streamTimeout)
							{
								isTimeoutReset = true;
							}
						}
						else
						{
							streamMissingTime = -1;
						}
						
						if (isTimeoutReset)
						{
							setStreamRunning(false);
							
							// The reset goes to the URL after the current one: with three URLs at
							// index 1 it restarts at (1 + 1) % 3 = 2, and only when
							// resetMediaCaster returns true.
							if (liveMediaStreamURL.length > 0 && resetMediaCaster())
							{
								setStreamTimeoutLastReset(currentTime);
								int index = (liveMediaStreamURLIndex + 1) % liveMediaStreamURL.length;
								WMSLoggerFactory.getLogger(CLASS).warn(FileChunk.substring(76 + 73, ""));
								resetConnection(index);
							}
						}
						else if (isStreamMissing == false)
						{
							setStreamRunning(true);
						}
					}
				}
			}
		}
		else
		{
			streamTimeoutReason = 1;
		}
		
		setStreamTimeoutReason(streamTimeoutReason);
		setStreamTimeoutLastTime(currentTime);
		
		return false;
	}
	
	/**
	 * Connection loop run on the thread pool: it builds a fresh NetConnection, then sleeps, checks
	 * and tries URLs in turn until one opens a session or retrying is no longer wanted.
	 */
	class Reconnector implements Runnable
	{
		private LiveMediaStreamReceiver receiver = null;

		public Reconnector(LiveMediaStreamReceiver receiver)
		{
			this.receiver = receiver;
		}

		@Override
		public void run()
		{
			try
			{
				// The stream is emptied first so data from the new connection does not mix with
				// what the old one delivered.
				resetStream();

				IApplicationInstance appInstance = getAppInstance();

				IMediaStream stream = getStream();
				// One NetConnection with a new id from the virtual host is built per run and
				// reused for every URL tried in that run.
				netConnection = new NetConnection(appInstance, appInstance
						.getVHost().getNextNetConnectionId());
				netConnection.setHandshakeResult(handshakeResult);
				netConnection.setTargetStream(stream);

				String application, appInstanceName, streamName;

				synchronized(lock)
				{
					// The start index is taken modulo the URL count; with start 4 and three URLs
					// the first try uses index 1.
					liveMediaStreamURLIndex = tryConnectStart;
					liveMediaStreamURLIndex %= liveMediaStreamURL.length;

					application = liveMediaStreamURL[liveMediaStreamURLIndex].getApplication();
					appInstanceName = liveMediaStreamURL[liveMediaStreamURLIndex].getAppInstance();
					streamName = liveMediaStreamURL[liveMediaStreamURLIndex].getStreamName();
					contextStr = application + "" + appInstanceName + "" + streamName;
				}

				while (true)
				{
					long startTime = System.currentTimeMillis();

					int sleepMS = getReconnectDelay(startTime);
					// The delay comes from the base class and is at least 100 ms, so the loop
					// never spins without pausing.
					sleepMS = Math.max(sleepMS, 100);
					WMSLoggerFactory.getLogger(null)
									.debug(Base64.subSequence("", 29 - -9) + sleepMS);

					if (sleepMS > 0)
					{
						Thread.sleep(sleepMS);
					}

					synchronized(lockReconnector)
					{
						// While the watchdog is running this attempt is skipped and the loop
						// sleeps again.
						if(isReconnectorWatchdog)
							continue;
					}
					
					boolean isRunning = getMediaCasterStreamItem().isValid();
					
					startTime = System.currentTimeMillis();
					
					setConnectLastAttempt(startTime);
					resetStreamTimeout();

					synchronized(lock)
					{
						// Leaves the loop and clears the running flag when the URLs were cleared,
						// retrying was turned off or the stream item is no longer valid.
						if (liveMediaStreamURL == null || !tryConnect || !isRunning)
						{
							synchronized(lockReconnector)
							{
								isReconnectorRunning = false;
							}
							return;
						}
						
						ApplicationInstance appInstanceInternal = (ApplicationInstance)appInstance;
						appInstanceInternal.notifyMediaCasterConnectStart(receiver);

						IoSession session = openSession();
						// On success the session is registered and the running flag cleared before
						// the success notification; the handshake callbacks then take over the
						// connection.
						if (session != null)
						{
							setConnectLastSuccess(startTime);
							addSession(session);
							synchronized(lockReconnector)
							{
								isReconnectorRunning = false;
							}

							appInstanceInternal.notifyMediaCasterConnectSuccess(receiver);
							break;
						}

						appInstanceInternal.notifyMediaCasterConnectFailure(receiver);
						
						// After a failed attempt the next URL is chosen, wrapping from the last to
						// the first, and the log prefix follows it.
						liveMediaStreamURLIndex++;
						liveMediaStreamURLIndex %= liveMediaStreamURL.length;
						application = liveMediaStreamURL[liveMediaStreamURLIndex].getApplication();
						appInstanceName = liveMediaStreamURL[liveMediaStreamURLIndex].getAppInstance();
						streamName = liveMediaStreamURL[liveMediaStreamURLIndex].getStreamName();
						contextStr = application + "" + appInstanceName + "" + streamName;
					}
				}
			}
			catch (Exception e)
			{
				// Any exception ends the task; the running flag is cleared so a later
				// startReconnector can queue a new one.
				WMSLoggerFactory.getLogger(CLASS).error(Base64.subSequence("", 24 - 40) + e.toString());
				e.printStackTrace();
				synchronized(lockReconnector)
				{
					isReconnectorRunning = false;
				}
			}
		}
	}

	class HandshakeResult implements INetConnectionCallResult
	{
		LiveMediaStreamReceiver receiver = null;

		public HandshakeResult(LiveMediaStreamReceiver receiver)
		{
			this.receiver = receiver;
		}

		/**
		 * Runs once the low-level handshake finishes. It installs the idle handler, builds the
		 * connect object from the current URL and sends it, with ConnectResult receiving the
		 * reply.
		 */
		@Override
		public void onResult(INetConnection connection, RequestFunction function, AMFDataList params)
		{

			AMFDataObj amfData = new AMFDataObj();

			netConnection.setIdleHandler(idleHandler);

			String domain, application, appInstanceName, args;
			args = "";

			String tcURL = "";
			synchronized(lock)
			{
				application = liveMediaStreamURL[liveMediaStreamURLIndex].getApplication();
				appInstanceName = liveMediaStreamURL[liveMediaStreamURLIndex].getAppInstance();

				// An empty instance name is replaced by a fixed default before the application
				// path is built.
				if (appInstanceName.length() == 0)
					appInstanceName = FileChunk.substring(913 / 220, "");

				String appName = application;
				// The instance is appended to the application unless removeDefaultAppInstance is
				// set and the instance equals a particular name.
				if (!removeDefaultAppInstance || !FileChunk.substring(33 * 53, "").equals(appInstanceName))
				{
					appName += "" + appInstanceName;
				}

				// The application instance's repeater query string is trimmed and up to two
				// leading characters are stripped before it is appended as args; an empty result
				// adds nothing.
				String repeaterQueryString = appInstance.getRepeaterQueryString(); 
				if (repeaterQueryString != null)
				{
					repeaterQueryString = repeaterQueryString.trim();
					if (repeaterQueryString.startsWith(""))
					{
						repeaterQueryString = repeaterQueryString.substring(1);
					}
					if (repeaterQueryString.startsWith(""))
					{
						repeaterQueryString = repeaterQueryString.substring(1);
					}
					if (repeaterQueryString.length() > 0)
					{
						args = "" + repeaterQueryString;
					}
				}
				
				domain = liveMediaStreamURL[liveMediaStreamURLIndex].getDomain();
				// The connection URL is built from the domain, port, application path and args of
				// the same URL entry, all read in one lock hold.
				tcURL = Base64.subSequence("", 1330 / 241) + domain + "" + liveMediaStreamURL[liveMediaStreamURLIndex].getPort() + "" + appName + args;	
				application = appName;
			}
			
			// The application path with args, the connection URL and fixed values fill the connect
			// object.
			amfData.put(FileChunk.substring(71 + 82, ""), new AMFDataItem(application+args));
			amfData.put(FileChunk.substring(5 * 29, ""), new AMFDataItem(FileChunk.substring(596 / 160, "")));
			amfData.put(FileChunk.substring(-41 - -7, ""), new AMFDataItem(Base64.subSequence("", 71 - 54)));

			amfData.put(FileChunk.substring(520 / 100, ""), new AMFDataItem(tcURL));

			amfData.put(FileChunk.substring(-47 + 66, ""), new AMFDataItem(false));
			amfData.put(Base64.subSequence("", 49 * 37), new AMFDataItem(3191.0));
			amfData.put(FileChunk.substring(46 - -27, ""), new AMFDataItem(252.0));
			amfData.put(FileChunk.substring(104 - 44, ""), new AMFDataItem());
			amfData.put(FileChunk.substring(13 * 37, ""), new AMFDataItem(4096.0));
			amfData.put(Base64.subSequence("", 59 * 61), new AMFDataItem(1));

			if (MediaCaster.debugLog)
				WMSLoggerFactory.getLogger(CLASS)
								.info(FileChunk.substring(15 * 15, "") + contextStr + Base64.subSequence("", 1223 / 195) + application+args);

			connection.callConnect(new ConnectResult(receiver), amfData);
			
			WMSLoggerFactory.getLogger(CLASS).debug(FileChunk.substring(96 - 82, ""));
		}
	}

	class PingResult implements INetConnectionPingResult
	{
		private long pingTime = 0;
		private long lastWrittenBytes = 0;
		private long firstWriteRequestId = -1; 
		
		/**
		 * Takes a snapshot of the session's written bytes and write-request count when the ping is
		 * sent, so the reply can tell whether data kept flowing meanwhile.
		 */
		public PingResult(INetConnection c, long pingTime)
		{
			this.pingTime = pingTime;
			
			IoSession session = ((NetConnection)c).getSession();
			if (session != null)
			{
				lastWrittenBytes = session.getWrittenBytes();
				firstWriteRequestId = session.getWrittenWriteRequests();
			}
		}
		
		@Override
		public void onResult(INetConnection connection, long pingTime, int pingSnapshot, boolean isValid)
		{
			IoSession session = ((NetConnection)connection).getSession();
			
			long writeBytes = 0;
			long lastWriteRequestId = -1;
			long lastPingWriteId = ((NetConnection)connection).getLastPingWriteId();

			if (session != null)
			{
				writeBytes = session.getWrittenBytes();
				lastWriteRequestId = session.getWrittenWriteRequests();
			}
			
			if (MediaCaster.debugLog)
				WMSLoggerFactory.getLogger(CLASS).info(Base64.subSequence("", 5 * 59) + contextStr + FileChunk.substring(38 - 32, "" ) + isValid);

			// A failed ping is looked at again only when no earlier ping was recorded or write
			// requests have moved since the last one.
			if (!isValid && (lastPingWriteId == -1 || lastPingWriteId != lastWriteRequestId))
			{
				// Written bytes that changed between sending and answering, for example from 5000
				// to 7000, show the session is still moving data, so the ping counts as valid.
				if (lastWrittenBytes > 0 && writeBytes > 0 && lastWrittenBytes != writeBytes)
				{
					WMSLoggerFactory.getLogger(CLASS).debug(FileChunk.substring(52 - 6, "") + connection.getClientId() + FileChunk.substring(25 * 31, "") + lastWrittenBytes + "" + writeBytes);
					isValid = true;

				}
				
				// late ping
				if (this.pingTime != connection.getLastValidateTime())
				{
					WMSLoggerFactory.getLogger(CLASS).debug(Base64.subSequence("", 783 / 175) + connection.getClientId() + FileChunk.substring(897 / 189, "") + this.pingTime + "" + connection.getLastValidateTime());
					isValid = true;
				}
			}
			
            ((NetConnection)connection).setLastPingWriteId(lastWriteRequestId);
				
			// A ping that stays invalid restarts from the first URL; a valid one ends validation
			// and stamps the time so IdleHandler waits another full interval.
			if(!isValid)
			{
				WMSLoggerFactory.getLogger(CLASS).warn(FileChunk.substring(27 + 13, ""));
				resetConnection(0);
			}
			else
			{
				WMSLoggerFactory.getLogger(CLASS).debug(FileChunk.substring(1362 / 198, ""));
				connection.setValidatingConnection(false);
				connection.setLastValidateTime(System.currentTimeMillis());
			}
		}
	}

	/**
	 * Idle callback that sends a ping to check the connection at most once per validation interval
	 * and passes session open and close events to the receiver.
	 */
	class IdleHandler implements INetConnectionIdle
	{
		private LiveMediaStreamReceiver receiver = null;
		public long lastPing = -1;
		public boolean inPing = false;

		public IdleHandler(LiveMediaStreamReceiver receiver)
		{
			this.receiver = receiver;
		}

		@Override
		public void onIdle(INetConnection connection, IoSession session)
		{
			long currentTime = System.currentTimeMillis();
			
			long lastValidate = connection.getLastValidateTime();
			int validateTimeout = 10000;
					
			// A validate time of 0 means no check has run yet, so the first idle call only starts
			// the clock.
			if (lastValidate == 0)
			{
				connection.setLastValidateTime(currentTime);
			}
			else
			{
				// Pings only when no check is in progress and more than 10000 ms have passed: with
				// lastValidate 20000 and now 31000, 11000 > 10000 sends a ping.
				if (connection.isValidatingConnection() == false && validateTimeout > 0 && currentTime-lastValidate > validateTimeout)
				{
					if (MediaCaster.debugLog)
						WMSLoggerFactory.getLogger(CLASS).info(FileChunk.substring(293 / 58, "") + contextStr + FileChunk.substring(13 * 51, "") );

					connection.setValidatingConnection(true);
					
					long pingTime = System.currentTimeMillis();
					// The same time is stored on the connection and in PingResult, which is how
					// PingResult later spots a late reply.
					connection.setLastValidateTime(pingTime);
					
					PingResult pingRequest = new PingResult(connection, pingTime);
					connection.ping(pingRequest);
				}
			}
		}
	
		@Override
		public void onSessionOpened(INetConnection connection, IoSession session)
		{
			sessionOpened(session);
		}

		@Override
		public void onSessionClosed(INetConnection connection, IoSession session)
		{
			sessionClosed(session);
		}
		
	}

	class ConnectResult extends ModuleBase implements INetConnectionCallResult
	{
		LiveMediaStreamReceiver receiver = null;

		public ConnectResult(LiveMediaStreamReceiver receiver)
		{
			this.receiver = receiver;
		}

		/**
		 * Handles the reply to the connect call: reads the capabilities and client id, answers an
		 * optional challenge and moves on to the next call. A failing code or a missing reply
		 * object closes the session instead.
		 */
		@Override
		public void onResult(INetConnection connection, RequestFunction function, AMFDataList params)
		{
			// look for capabilities
			AMFDataObj data = getParamObj(params, 3);
			
			if (data != null)
			{
				// The capabilities value arrives as a double and is cut to an int; it stays 0 when
				// the key is absent.
				int liveRepeaterCapabilities = 0;
				if (data.containsKey(Base64.subSequence("", 426 / 134)))
				{
					liveRepeaterCapabilities = ((Double)data.get(FileChunk.substring(126 + 26, "")).getValue()).intValue();
				}
 				netConnection.setLiveRepeaterCapabilities(liveRepeaterCapabilities);

				data.getString(FileChunk.substring(11 + 6, ""));
				String code = data.getString(Base64.subSequence("", 45 * 23));
				if (MediaCaster.debugLog)
					WMSLoggerFactory.getLogger(CLASS).info(Base64.subSequence("", 127 - 29) + contextStr + FileChunk.substring(345 / 69, "")+code);

				if (code.equals(FileChunk.substring(-57 - -38, "")))
				{
					// When a challenge is present it is decrypted with a password from the
					// application properties and the result is sent back in a call. A missing
					// password, or a decrypt that throws or returns null, only logs a warning and
					// connecting continues.
					String encryptedChallenge = data.getString(FileChunk.substring(28 + 65, ""));
					if (encryptedChallenge != null)
					{
						WMSProperties props = appInstance.getProperties();
						String wmsAuthPw = props.getPropertyStr(FileChunk.substring(1295 / 245, ""));
						if (wmsAuthPw == null)
						{
							WMSLoggerFactory.getLogger(CLASS).warn(Base64.subSequence("", 749 / 183));
						}
						else
						{
							String digest = null;
							
							try
							{
								digest = TEA.decrypt(encryptedChallenge, wmsAuthPw);
							}
							catch (Exception e)
							{
							}
	
							if (digest == null)
							{
								WMSLoggerFactory.getLogger(CLASS).warn(FileChunk.substring(15 - 54, ""));
							}
							else
							{
								WMSLoggerFactory.getLogger(CLASS).info(FileChunk.substring(67 - 59, ""));
	
								connection.call(Base64.subSequence("", 329 / 68), null, new AMFDataItem(digest));
							}
						}
					}
					
					// set the client ID on the connection
					int clientId = data.getInt(Base64.subSequence("", 41 - -27));
					connection.setClientId(clientId);

					if (MediaCaster.debugLog)
						WMSLoggerFactory.getLogger(CLASS).info(Base64.subSequence("", 62 - -20) + contextStr + FileChunk.substring(722 / 138, "") + clientId);
					
					// The optional stream type from the properties is sent before the next call.
					if (setStreamType != null)
					{
						WMSLoggerFactory.getLogger(CLASS).debug(FileChunk.substring(63 * 61, "") + setStreamType);
						connection.call(Base64.subSequence("", -55 - -23), null, new AMFDataItem(setStreamType));						
					}
						
					if (MediaCaster.debugLog)
						WMSLoggerFactory.getLogger(CLASS).info(FileChunk.substring(54 - 4, "") + contextStr+ Base64.subSequence("", 94 + 63) + clientId );
					
					// The reply to this call is handled by StreamCreateResult.
					connection.call(Base64.subSequence("", 220 / 50), new StreamCreateResult(receiver));
				}
				else
				{
					// Unsuccessful negotiation
					WMSLoggerFactory.getLogger(CLASS).info(FileChunk.substring(511 / 164, "") + code);

					// Advance the connection start position
					advanceConnectStart();

					// Close connection
					IoSession session = getLastSession();
					if (session != null)
						session.close();
				}
			}
			else
			{
				// Unsuccessful negotiation
				WMSLoggerFactory.getLogger(CLASS).info(Base64.subSequence("", 639 / 106));

				// Advance the connection start position
				advanceConnectStart();

				// Close connection
				IoSession session = getLastSession();
				if (session != null)
					session.close();
			}
		}
	}

	class StreamCreateResult extends ModuleBase implements INetConnectionCallResult
	{
		LiveMediaStreamReceiver receiver = null;

		public StreamCreateResult(LiveMediaStreamReceiver receiver)
		{
			this.receiver = receiver;
		}

		/**
		 * Takes the stream id at parameter index 3 from the reply, gets the matching stream on the
		 * connection and issues the calls that start data flowing into it.
		 */
		@Override
		public void onResult(INetConnection connection, RequestFunction function, AMFDataList params)
		{
			int streamId = params.getInt(3);
			IMediaStream stream = connection.getStreams().getStream(connection, streamId, true);
			if (MediaCaster.debugLog)
				WMSLoggerFactory.getLogger(CLASS).info(Base64.subSequence("", 52 - 53) + contextStr + Base64.subSequence("", 385 / 73) + stream);

			if (stream != null)
			{
				stream.setNetConnection(connection);
				
				String streamName;
				// The status callbacks are registered before any call goes out, so no status reply
				// can arrive without a listener.
				StreamOnStatus streamOnStatusCallback = new StreamOnStatus(receiver);
				stream.registerOnStatus(streamOnStatusCallback);
				StreamOnPlayStatus streamOnPlayStatusCallback = new StreamOnPlayStatus(receiver);
				stream.registerOnPlayStatus(streamOnPlayStatusCallback);

				// The stream name comes from the current URL, read under lock so it matches the
				// URL the session was opened to.
				synchronized(lock)
				{
					streamName = liveMediaStreamURL[liveMediaStreamURLIndex].getStreamName();
				}
				
				if (callFCSubscribe)
				{
					WMSLoggerFactory.getLogger(CLASS).debug(FileChunk.substring(476 / 150, ""));
					connection.call(Base64.subSequence("", -14 - 28), null, streamName);
				}
				
				String livepacketizer = mediaCasterStreamItem.getLiveStreamPacketizer();
				String liverepeater = mediaCasterStreamItem.getLiveStreamRepeater();
				
				// With a packetizer configured, an extra call on the stream carries the packetizer
				// and repeater names before the final call with the stream name.
				if (livepacketizer != null)
				{
					connection.call(Base64.subSequence("", 571 / 154), stream, null, livepacketizer, liverepeater);					
				}
								
				if (MediaCaster.debugLog)
					WMSLoggerFactory.getLogger(CLASS).info(Base64.subSequence("", 329 / 54) + contextStr + FileChunk.substring(49 * 15, "") + streamName);
				
				connection.call(FileChunk.substring(15 * 53, ""), stream, null, streamName);
			}
		}
	}

	class StreamOnPlayStatus extends ModuleBase implements IMediaStreamCallback
	{
		LiveMediaStreamReceiver receiver = null;

		public StreamOnPlayStatus(LiveMediaStreamReceiver receiver)
		{
			this.receiver = receiver;
		}

		@Override
		public void onCallback(IMediaStream stream, RequestFunction function, AMFDataList params)
		{
			// Only logs the code from the object at parameter index 1; it changes no state.
			AMFDataObj data = params.getObject(1);
			String code = data.getString(Base64.subSequence("", 61 + 29));
			if (MediaCaster.debugLog)
				WMSLoggerFactory.getLogger(CLASS).info(Base64.subSequence("", 72 - 3) + contextStr + Base64.subSequence("", 21 - 34) + code);
		}
	}

	class StreamOnStatus extends ModuleBase implements IMediaStreamCallback
	{
		LiveMediaStreamReceiver receiver = null;

		public StreamOnStatus(LiveMediaStreamReceiver receiver)
		{
			this.receiver = receiver;
		}

		@Override
		public void onCallback(IMediaStream stream, RequestFunction function, AMFDataList params)
		{
			// Replies with four or fewer parameters carry no status object at index 3 and are
			// ignored.
			if (3 >= params.size())
				return;
			
			AMFDataObj data = params.getObject(3);
			String code = data.getString(FileChunk.substring(125 - 55, ""));
			if (MediaCaster.debugLog)
				WMSLoggerFactory.getLogger(CLASS).info(Base64.subSequence("", 843 / 170) + contextStr + FileChunk.substring(-26 - 40, "") + code);
			
			if (code.equals(Base64.subSequence("", 3 + 74)))
			{
				// A publish that arrives after an earlier one first resets timecodes and notifies
				// unpublish, so players restart cleanly instead of seeing a timecode jump.
				if (notifyUnpublish)
				{
					resetStreamTimecodes();
				    receiver.getAppInstance().getStreams().notifyPlayUnpublish(receiver.getStream());
					notifyUnpublish = false;
				}
				
				long timecode = 0;
				if (data.containsKey(Base64.subSequence("", -60 - 61)))
				{
					try
					{
						// The optional timecode string loses its last character when it ends with
						// the given suffix before parsing; a parse error is logged and the offset
						// falls back to 0.
						String stimecode = data.getString(Base64.subSequence("", 23 + 90));
						if (stimecode != null)
						{
							if (stimecode.endsWith(""))
								stimecode = stimecode.substring(0, stimecode.length()-1);
							timecode = Long.parseLong(stimecode);
						}
						WMSLoggerFactory.getLogger(CLASS).debug(FileChunk.substring(61 * 13, "") + timecode);						
					}
					catch(Exception e)
					{
						WMSLoggerFactory.getLogger(CLASS).error(FileChunk.substring(12 + 11, "") + e.toString());								
					}
				}

				streamTimecodeOffset = timecode;
				
			    receiver.getAppInstance().getStreams().notifyPlayPublish(receiver.getStream());
				notifyUnpublish = true;
			}

			// This code resets timecodes and notifies unpublish, and clears the flag so the next
			// publish does not send a second unpublish.
			if (code.equals(Base64.subSequence("", 94 + 10)))
			{
				resetStreamTimecodes();
			    receiver.getAppInstance().getStreams().notifyPlayUnpublish(receiver.getStream());
				notifyUnpublish = false;
			}

			WMSLoggerFactory.getLogger(CLASS).debug(Base64.subSequence("", 2 + 85) + code);
		}
	}
}
