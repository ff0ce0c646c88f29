/*
 * Keeps a live stream pulled from RTP session description data. init loads a provider class by
 * name, then calls connect, which enables connecting and queues a Reconnector on the host thread
 * pool. The Reconnector waits, asks the provider for description data, and openRTPSession decodes
 * it into an RTPStream, checks ports, registers a session and starts its tracks recording. A
 * periodic watchdog compares the last play packet's sequence between checks and forces a reset
 * when it stays unchanged past the stream timeout; the reset closes the session and schedules a
 * new Reconnector. The inherited lock guards session state, while stateLock guards only the
 * reconnect-pending and watchdog-running flags.
 */
package com.lanteza.wms.mediacaster.rtp;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.MediaCaster;
import com.lanteza.wms.mediacaster.MediaCasterItem;
import com.lanteza.wms.mediacaster.MediaCasterStreamItem;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPRequestStatus;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.model.RTPSessions;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamPlay;
import com.lanteza.wms.stream.IMediaStreamTimecodeControl;
import com.lanteza.wms.util.ModuleUtils;
import com.lanteza.wms.util.RTPUtils;

import java.util.List;

import org.apache.mina.common.IoSession;

/**
 * Media caster that pulls a stream described by RTP session description data.
 */

public class RTPMediaCaster extends MediaCaster
{		
	/**
	 * Set while a Reconnector is queued or running. scheduleReconnect starts a new one only when
	 * this is clear, and doWatchdog skips its check while it is set.
	 */
	private boolean reconnectPending = false;
	/**
	 * True while doWatchdog runs its check; a Reconnector then sleeps again instead of attempting,
	 * so the two don't act on the session at the same time.
	 */
	private boolean watchdogRunning = false;
	/**
	 * Guards only reconnectPending and watchdogRunning. In this class it is taken inside lock, but
	 * lock is never acquired while stateLock is held.
	 */
	private Object stateLock = new Object();

	private String streamName = null;
	/**
	 * Cleared by disconnect, so a running Reconnector exits at its next attempt and a provider
	 * disconnect no longer forces a reset.
	 */
	private boolean connectEnabled = false;
	private RTPSession rtpSession = null;
	private IRTPSessionDescriptionDataProvider dataProvider = null;
	private IRTPSessionDescriptionSessionHandler sessionHandler = new RTPSessionDescriptionSessionHandler();

	private String dataProviderClassName = Base64.subSequence("", 536 / 115);
	
	private boolean logPortWarnings = true;	// limits repeated port warnings until the next successful connect

	/**
	 * Counts Reconnector runs; each run takes the next value under lock for its log lines.
	 */
	private int reconnectCount = 0;

	/**
	 * Passed to the provider with each description request. When the provider reports a
	 * disconnect, the caster resets and reconnects only if connecting is still enabled.
	 */
	class RTPSessionDescriptionSessionHandler implements IRTPSessionDescriptionSessionHandler
	{
		public void onDisconnect()
		{
			synchronized(lock)
			{
				if (connectEnabled)
					forceReset();
			}
		}
	}

	public RTPMediaCaster()
	{
		mediaCasterType = 3;
		WMSLoggerFactory.getLogger(RTPMediaCaster.class).info(FileChunk.substring(51 * 57, "") + this.hashCode() + "");
	}

	@Override
	public void init(MediaCasterStreamItem mediaCasterStream, MediaCasterItem mediaCaster, IApplicationInstance appInstance, String streamName, String recordingWillStartScript)
	{
		super.init(mediaCasterStream, mediaCaster, appInstance, streamName, recordingWillStartScript);
		WMSLoggerFactory.getLogger(RTPMediaCaster.class).info(FileChunk.substring(-62 - 38, "") + this.hashCode() + "");
		// Properties override the default timeout and provider class. The provider is created
		// before connect so that the first Reconnector attempt can use it.
		streamTimeout = getProperties().getPropertyInt(FileChunk.substring(90 - 69, ""), streamTimeout);
		dataProviderClassName = getProperties().getPropertyStr(Base64.subSequence("", 17 * 41), dataProviderClassName);
		createDataProvider();
		this.streamName = streamName;
		connect();
	}
	
	private final void createDataProvider()
	{
		Class<?> cls = null;	
		try
		{
			// A failing lookup or instantiation is only logged and leaves dataProvider null, so
			// every later getStreamInfo returns null and reconnect attempts keep failing.
			cls = Class.forName(dataProviderClassName);
			if(cls!=null)
			{
				synchronized (lock)
				{
					dataProvider = (IRTPSessionDescriptionDataProvider)cls.newInstance();
					dataProvider.init(this);
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPMediaCaster.class).error(Base64.subSequence("", 56 + 56)+dataProviderClassName+Base64.subSequence("", 112 + 74)+e.toString());
		}		
	}
	
	/**
	 * Returns null when no provider exists. connectAttemptSeq is the per-run attempt index that
	 * the Reconnector passes, starting at 0.
	 */
	public RTPSessionDescriptionData getStreamInfo(String streamName, int connectAttemptSeq)
	{
		if (dataProvider != null)
		{
			return dataProvider.getSessionDescriptionData(getAppInstance(), streamName, connectAttemptSeq, sessionHandler, this);
		}
		return null;
	}
	
	public void onSessionStart(RTPSession rtpSession)
	{
		if (dataProvider != null)
		{
			dataProvider.sessionStart(rtpSession);
		}
	}

	/**
	 * Runs under lock. Any current session is closed first, so on return rtpSession is non-null
	 * only if this call built a new one.
	 */
	public void openRTPSession(RTPSessionDescriptionData data)
	{
		synchronized (lock)
		{
			if (rtpSession != null)
				closeRTPSession();
			
			String sdp = data.getSessionDescriptionData();

			IApplicationInstance appInstance = getAppInstance();

			RTPContext rtpContext = appInstance.getVHost().getRTPContext();
			RTPSessions rtpSessions = rtpContext.getSessions();
			String sessionId = rtpSessions.getNextSessionId();
			// The application, instance and stream names, joined with an empty separator, give the
			// name used for decoding and for port warnings.
			String sdpName = appInstance.getApplication().getName() + "" + appInstance.getName() + "" + streamName;
			
			RTPStream rtpStream = RTPUtils.decodeStreamInfo(rtpContext, sdpName, sdp);
			rtpStream.setRTSPPull(data.isPortsNegotiated());

			boolean portsValid = true;

			// check for port conflicts if ports not previously negotiated
			if (!data.isPortsNegotiated())
			{
				List<String> trackNames = rtpStream.getTrackNames();
				for (String trackName : trackNames)
				{
					RTPTrack rtpTrack = rtpStream.getTrack(trackName);
					if (rtpTrack == null)
						continue;
					
					int rtpInPortNum = rtpTrack.getRTPInPortNum();
					int rtcpInPortNum = rtpTrack.getRTCPInPortNum();


					boolean rtpInPortValid = true;
					boolean rtcpInPortValid = true;
					
					// A port number of zero or below is not checked and counts as valid, and RTCP
					// ports are checked only for RTCP tracks. For example, an RTCP track with RTP
					// port 5000 and RTCP port 0 checks only 5000.
					if (rtpInPortNum > 0)
						rtpInPortValid = appInstance.isRTPIncomingDatagramPortValid(rtpInPortNum);
					
					if (rtpTrack.isRTCP() && (rtcpInPortNum > 0))
						rtcpInPortValid = appInstance.isRTPIncomingDatagramPortValid(rtcpInPortNum);
					
					if (!rtpInPortValid)
					{
						if (logPortWarnings)
							WMSLoggerFactory.getLogger(RTPMediaCaster.class).warn(FileChunk.substring(73 + 108, "")+sdpName+FileChunk.substring(17 * 17, "")+rtpInPortNum);
						portsValid = false;
					}

					if (!rtcpInPortValid)
					{
						if (logPortWarnings)
							WMSLoggerFactory.getLogger(RTPMediaCaster.class).warn(FileChunk.substring(93 - 80, "")+sdpName+FileChunk.substring(99 + 113, "")+rtcpInPortNum);
						portsValid = false;
					}
				}

				// One bad port on any track rejects the whole stream. Ports are acquired only
				// after every track passes, so a failed check acquires none.
				if (!portsValid)
				{
					logPortWarnings = false;	// suppress further logging about port issues
				}
				else
				{
					for (String trackName : trackNames)
					{
						RTPTrack rtpTrack = rtpStream.getTrack(trackName);
						if (rtpTrack == null)
							continue;

						int rtpInPortNum = rtpTrack.getRTPInPortNum();
						
						// acquireUDPPortPair is given only each track's RTP port number.
						if (rtpInPortNum > 0)
							rtpContext.acquireUDPPortPair(rtpInPortNum);
					}
				}
			}

			if (portsValid)
			{
				RTPSession rtpSessionNew = new RTPSession(sessionId);

				rtpSessions.addSession(rtpSessionNew);
				
				rtpStream.setMode(2);
				rtpSessionNew.addRTSPStream(rtpStream);
				rtpSessionNew.setAppInstance(appInstance);
	
				rtpStream.setAppName(appInstance.getApplication().getName());
				rtpStream.setAppInstanceName(appInstance.getName());
				// The stream extension setting splits the name: element 0 becomes the stream name,
				// shadowing the field, and element 1 becomes its extension.
				String[] streamParts = ModuleUtils.decodeStreamExtension(streamName, mediaCasterStreamItem.getStreamExt());
				String streamName = streamParts[0];
				String streamExtension = streamParts[1];
				rtpStream.setStreamName(streamName);
				rtpStream.setStreamNameLogging(streamName);
				rtpStream.setStreamExt(streamExtension);
				rtpStream.setStreamType(mediaCasterDef.getStreamType());
				rtpStream.setCheckSSRC(false);
				rtpStream.setCheckIpAddr(true);
				
				rtpSessions.notifySessionCreate(appInstance, rtpSessionNew);
				
				RTPRequestStatus status = new RTPRequestStatus();
				
				rtpStream.announce(status);
	        
		        if (!rtpStream.streamExists())	// create the stream if it doesn't exist
		        	rtpStream.createStream(status);

		        // If the stream still doesn't exist, rtpSession stays null and the session is
		        // removed below.
		        if (rtpStream.streamExists())
		        {
					setStream(rtpStream.getStream());

					List<String> trackNames = rtpStream.getTrackNames();
					for (String trackName : trackNames)
					{
						RTPTrack rtpTrack = rtpStream.getTrack(trackName);
						if (rtpTrack == null)
							continue;
			
						// Each track is set up and played before the stream records. Then the
						// session is published and reported to the provider.
						rtpTrack.setup(status, null);
						rtpTrack.play(status, false);
					}
			
					rtpStream.record(status);
			
					rtpStream.getMetadataPacket();

					rtpSession = rtpSessionNew;
					
					onSessionStart(rtpSession);
		        }
			}

			// Also reached when the port check failed; in that case the id was taken but the
			// session was never added.
			if (rtpSession == null)
			{
				rtpSessions.removeSession(sessionId);
			}
		}
	}
	
	/**
	 * Tells the provider the session stopped, passing rtpSession even when it is null, then shuts
	 * the session down and drops the live packetizer for its stream. Resetting streamMissingTime
	 * and streamLastSeq makes the next watchdog check start a fresh timeout window.
	 */
	public void closeRTPSession()
	{
		WMSLoggerFactory.getLogger(RTPMediaCaster.class).info(FileChunk.substring(15 * 3, "")+this.hashCode()+""+appInstance.getContextStr()+""+streamName+"");
		synchronized (lock)
		{
			if (dataProvider != null)
				dataProvider.sessionStop(rtpSession);
			
			RTPSession rtpSessionLocal = rtpSession;
			
			if (rtpSessionLocal != null)
			{
				IApplicationInstance appInstance = getAppInstance();
				RTPContext rtpContext = appInstance.getVHost().getRTPContext();
				rtpContext.shutdownRTPSession(rtpSessionLocal);

				IMediaStream stream = getStream();
				if (stream != null)
					appInstance.getStreams().removeLiveStreamPacketizer(stream.getName());
				
				setStream(null);
			}
			rtpSession = null;
			streamMissingTime = -1;
			streamLastSeq = -1;
		}
	}

	/**
	 * Retries until a session opens, connecting is disabled, the stream item becomes invalid, or
	 * an exception occurs. Each of these exits clears reconnectPending, so a later
	 * scheduleReconnect can start a new run.
	 */
	class Reconnector implements Runnable
	{
		private RTPMediaCaster owner = null;
		
		public Reconnector(RTPMediaCaster owner)
		{
			this.owner = owner;
		}
	
		public void run()
		{
			int connectAttemptSeq = 0;
			synchronized (lock)
			{
				connectAttemptSeq = ++reconnectCount;
			}
							
			WMSLoggerFactory.getLogger(RTPMediaCaster.class).info(Base64.subSequence("", 45 * 27)+owner.hashCode()+""+appInstance.getContextStr()+""+streamName+Base64.subSequence("", 487 / 135)+connectAttemptSeq);
			try
			{
				// Counts attempts within this run and is passed to the provider as its attempt
				// sequence.
				int seq = 0;
				
				// Timecodes are reset and the stream is marked not running before retrying.
				resetStreamTimecodes();
				
				setStreamRunning(false);

				while(true)
				{
					// get the delay
					long curTime = System.currentTimeMillis();
					int delay = getReconnectDelay(curTime);
					// The delay comes from the base class and is raised to at least 100 ms.
					delay = Math.max(delay,100);

					WMSLoggerFactory.getLogger(null).debug(Base64.subSequence("", 69 + 64) + delay);

					if (delay > 0)
						Thread.sleep(delay);
					
					// While the watchdog runs, this attempt is skipped and the loop sleeps again.
					synchronized (stateLock)
					{
						if (watchdogRunning)
							continue;
					}
					
					boolean validMediaCasterStreamItem=getMediaCasterStreamItem().isValid();					

					long lastMsTime = System.currentTimeMillis();
					// The attempt time is recorded before connecting and is reused as the success
					// time if a session opens.
					setConnectLastAttempt(lastMsTime);
					resetStreamTimeout();
					
					synchronized (lock)
					{					
						// Checked under lock, so disconnect, which clears connectEnabled under the
						// same lock, can't interleave with an attempt.
						if (owner == null || !connectEnabled || !validMediaCasterStreamItem)
						{
							synchronized (stateLock)
							{
								// don't leave a pending reconnect hanging around later when someone wants to enable it again
								reconnectPending = false;	
							}
							break;
						}
						
						((ApplicationInstance) appInstance).notifyMediaCasterConnectStart(owner);
						
						RTPSessionDescriptionData data = getStreamInfo(streamName, seq++);

						if (data != null && data.isValid())
						{
							openRTPSession(data);
						}
											
						// Success is judged by rtpSession being set, which openRTPSession does
						// only when its stream exists.
						if (rtpSession != null)
						{
							setConnectLastSuccess(lastMsTime);
							synchronized (stateLock)
							{
								reconnectPending = false;	// clear the pending flag
							}
							((ApplicationInstance) appInstance).notifyMediaCasterConnectSuccess(owner);
							
							logPortWarnings = true;		// reenable port warnings for next series of reconnect attempts
							break;
						}
						else
						{
							((ApplicationInstance) appInstance).notifyMediaCasterConnectFailure(owner);
						}
					}
				}
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(RTPMediaCaster.class).error(FileChunk.substring(17 * 19, "")+e.toString());
				e.printStackTrace();
				synchronized (stateLock)
				{
					reconnectPending = false;
				}
			}
			WMSLoggerFactory.getLogger(RTPMediaCaster.class).info(FileChunk.substring(19 * 25, "")+owner.hashCode()+""+appInstance.getContextStr()+""+streamName+FileChunk.substring(38 - 22, "")+connectAttemptSeq);
		}
	}

	/**
	 * Starts at most one Reconnector at a time: reconnectPending is tested and set together under
	 * stateLock, and the pool task is submitted outside that lock.
	 */
	private final void scheduleReconnect()
	{
		boolean startThread = false;
		synchronized (stateLock)
		{
			if (!reconnectPending)
			{
				startThread = true;
				reconnectPending = true;
			}
		}

		if (startThread)
		{
			IApplicationInstance appInstance = getAppInstance();
			appInstance.getVHost().getThreadPool().execute(new Reconnector(this));
		}
	}
	
	/**
	 * Returns true in every case; the connection itself is made later by the pooled Reconnector.
	 */
	public boolean connect()
	{
		synchronized (lock)
		{
			connectEnabled = true;	// allow reconnect attempts if disconnected
			scheduleReconnect();
		}
		return true;
	}

	public void registerPlayer(IMediaStreamPlay session)
	{
	}
	
	public void unregisterPlayer(IMediaStreamPlay session)
	{
	}
	
	public void sessionOpened(IoSession session)
	{
		WMSLoggerFactory.getLogger(RTPMediaCaster.class).info(Base64.subSequence("", 316 / 89));
	}

	
	public void sessionClosed(IoSession session)
	{
		WMSLoggerFactory.getLogger(RTPMediaCaster.class).info(FileChunk.substring(148 / 47, ""));
	}
	

	public void disconnect()
	{
		synchronized (lock)
		{
			WMSLoggerFactory.getLogger(RTPMediaCaster.class).info(FileChunk.substring(39 - 46, "")+this.hashCode()+""+appInstance.getContextStr()+""+streamName+"");
			connectEnabled = false;	// disable any reconnect attempts that start after this
			closeRTPSession();
		}
	}

	/**
	 * Closes the session and schedules a reconnect. If a Reconnector is already pending, only the
	 * close happens here, and that run keeps retrying until a session opens.
	 */
	@Override
	public void forceReset()
	{
		synchronized (lock)
		{
			WMSLoggerFactory.getLogger(RTPMediaCaster.class).info(FileChunk.substring(33 * 19, "")+this.hashCode()+""+appInstance.getContextStr()+""+streamName+FileChunk.substring(-55 - -32, ""));
			closeRTPSession();
			scheduleReconnect();
		}
	}

	/**
	 * A stream without IMediaStreamTimecodeControl only logs a warning.
	 */
	public void resetStreamTimecodes()
	{
		IMediaStream stream = getStream();
		if (stream != null)
		{
			if (stream instanceof IMediaStreamTimecodeControl)
			{
				WMSLoggerFactory.getLogger(RTPMediaCaster.class).debug(Base64.subSequence("", 33 - -9));
				((IMediaStreamTimecodeControl)stream).resetTimecodes();					
			}
			else
			{
				WMSLoggerFactory.getLogger(RTPMediaCaster.class).warn(Base64.subSequence("", 42 - 52));			
			}
		}
	}

	public void shutdown(boolean clearKeys)
	{
		WMSLoggerFactory.getLogger(RTPMediaCaster.class).info(FileChunk.substring(-13 - 58, "")+this.hashCode()+""+appInstance.getContextStr()+""+streamName+Base64.subSequence("", 53 - -52)+streamName);
		disconnect();
	}
	
	/**
	 * @see com.lanteza.wms.mediacaster.MediaCaster#doWatchdog()
	 */
	@Override
	public boolean doWatchdog() 
	{
		boolean ret = false;
		synchronized (stateLock)
		{
			if (reconnectPending)
				return ret;
			watchdogRunning = true;
		}
		try
		{
			ret = doWatchdogInternal();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaCaster.class).error(Base64.subSequence("", 53 * 17)+e.toString());
		}
		synchronized (stateLock)
		{
			watchdogRunning = false;
		}
		return ret;
	}
	
	
	/**
	 * Returns false in every case. When the provider's doIdle returns true, the timeout check is
	 * skipped, but the reason and time are still recorded.
	 */
	public boolean doWatchdogInternal()
	{
		boolean shouldDoIdle = false;
		synchronized (lock)
		{
			if(dataProvider!=null)
			{
				shouldDoIdle=dataProvider.doIdle(this);
			}
		}
		
		if (validateMediaCaster())
		{
			boolean shouldReset = false;
			// Reason codes set below: 1 when the timeout is zero or negative, 6 with no session, 4
			// with no stream, 100 when packets advanced and 101 when they did not.
			int streamTimeoutReason = 0;
			long streamMissingDelta=0;
			long curTime = System.currentTimeMillis();

			if(!shouldDoIdle)
			{				
				if (streamTimeout <= 0)
				{
					streamTimeoutReason = 1;
				}
				else
				{
					synchronized (lock)
					{
						if (rtpSession == null)
						{
							streamTimeoutReason=6;
						}
						else
						{
							IMediaStream stream = getStream();
							if (stream == null)
							{
								streamTimeoutReason=4;						
							}
							else
							{
								boolean nochange = true;
								streamTimeoutReason=100;
								List<AMFPacket> packets = stream.getPlayPackets();
								// An empty play packet list counts as no change.
								if (packets.size() == 0)
								{
									nochange = true;
								}
								else
								{
									AMFPacket lastPacket = packets.get(packets.size()-1);
									long lastPktSeq = lastPacket.getSeq(); 
									// Progress means the newest packet's sequence differs from the
									// one seen at the previous check.
									if (lastPktSeq != streamLastSeq)
									{
										nochange = false;
										streamLastSeq = lastPktSeq;
									}
									else
									{
										nochange = true;
									}
								}
		
								if (nochange)
								{
									streamTimeoutReason=101;
									// The first stalled check starts the window, and a reset needs
									// a delta strictly above streamTimeout. Example: with
									// streamTimeout 12000 and a stall first seen at t=1000, a
									// check at 13000 gives a delta of 12000 and waits, while one
									// at 13001 resets.
									if (streamMissingTime == -1)
									{
										streamMissingTime = curTime;
									}
									else
									{
										streamMissingDelta = curTime - streamMissingTime;
										if (streamMissingDelta > streamTimeout)
											shouldReset = true;
									}
								}
								else
								{
									streamMissingTime = -1;
								}
		
								if (shouldReset)
								{
									// Resetting also depends on resetMediaCaster from the base
									// class. forceReset runs while lock is held and re-enters it.
									if(resetMediaCaster())
									{
										WMSLoggerFactory.getLogger(RTPMediaCaster.class).info(Base64.subSequence("", 1049 / 232)+this.hashCode()+""+appInstance.getContextStr()+""+streamName+FileChunk.substring(677 / 214, "")+streamTimeout+FileChunk.substring(25 - -55, "")+streamMissingDelta+FileChunk.substring(912 / 190, "")+streamTimeoutReason);
										setStreamRunning(false);
										setStreamTimeoutLastReset(curTime);
										forceReset();
									}
								}
								else if (!nochange)
								{		
									// Marks the stream running only when fresh packets arrive,
									// never on a stalled check.
									setStreamRunning(true);
								}
							}
						}
					}
				}	
			}
			setStreamTimeoutReason(streamTimeoutReason);
			setStreamTimeoutLastTime(curTime);
		}

		return false;
	}

}
