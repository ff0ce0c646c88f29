/*
 * Holds per-virtual-host RTP state: sessions, cached streams by id, the depacketizer list, default
 * packetizer tables for audio, video and stream codecs, and RTSP tunneling sessions. The
 * constructor fills the default tables, and each get*PacketizerItem lookup lets the application's
 * RTP properties override a default per codec. UDP port and socket address bookkeeping goes to the
 * UDPPortManager taken from the Server instance. The stream and tunneling maps are guarded by
 * synchronizing on the maps themselves, and doWatchdog shuts down tunneling sessions closed more
 * than 10 seconds earlier.
 */
package com.lanteza.wms.rtp.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.depacketizer.IRTPDePacketizer;
import com.lanteza.wms.rtp.depacketizer.RTPDePacketizerItem;
import com.lanteza.wms.rtp.depacketizer.RTPDePacketizerList;
import com.lanteza.wms.rtp.transport.UDPTransportManager;
import com.lanteza.wms.rtsp.RTSPTunnelingSession;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.transport.udp.UDPPortManager;
import com.lanteza.wms.vhost.IVHost;

import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class RTPContext 
{
	private RTPSessions sessions = null;
	private IVHost vhost = null;
	private Map<String, RTPStream> rtpStreams = new HashMap<String, RTPStream>();
	private RTPDePacketizerList dePacketizerList = new RTPDePacketizerList();
	
	private UDPPortManager udpPortManager = null;
	
	private Map<Integer, RTPPacketizerItem> audioPacketizerItems = new HashMap<Integer, RTPPacketizerItem>();
	private Map<Integer, RTPPacketizerItem> videoPacketizerItems = new HashMap<Integer, RTPPacketizerItem>();
	private Map<Integer, RTPPacketizerItem> streamPacketizerItems = new HashMap<Integer, RTPPacketizerItem>();

	private Map<String, RTSPTunnelingSession> rtspTunnelingSessions = new HashMap<String, RTSPTunnelingSession>();
	
	public RTPContext(IVHost vhost)
	{
		this.vhost = vhost;
		sessions = new RTPSessions(this.vhost);
		// Port bookkeeping comes from the Server instance, not from the vhost.
		udpPortManager = Server.getInstance().getUDPPortManager();
		
		// Audio
		putAudioPacketizerItem(10, 
				new RTPPacketizerItem(FileChunk.substring(21 - 8, "")));
		putAudioPacketizerItem(2, 
				new RTPPacketizerItem(FileChunk.substring(608 / 99, "")));
		putAudioPacketizerItem(11, 
				new RTPPacketizerItem(Base64.subSequence("", 9 * 59)));
		
		// Video
		putVideoPacketizerItem(7, 
				new RTPPacketizerItem(FileChunk.substring(17 - 24, "")));
		putVideoPacketizerItem(2, 
				new RTPPacketizerItem(Base64.subSequence("", 47 - 59)));
		
		// Stream
		putStreamPacketizerItem(0, 
				new RTPPacketizerItem(Base64.subSequence("", 23 * 39)));
	}
	
	/**
	 * A snapshot of the sessions is copied under the lock so shutdown() runs outside it. A
	 * negative closeTime means still open; a session closed at time T is removed on the first pass
	 * after T+10000 ms, retaking the lock only for the removal.
	 */
	public void doWatchdog()
	{
		List<RTSPTunnelingSession> rtspTunnelingSessionsList = null;
		
		synchronized(rtspTunnelingSessions)
		{
			if(rtspTunnelingSessions.size()>0)
			{
				rtspTunnelingSessionsList = new ArrayList<RTSPTunnelingSession>();
				rtspTunnelingSessionsList.addAll(rtspTunnelingSessions.values());
			}
		}
		
		if(rtspTunnelingSessionsList!=null)
		{
			long t = System.currentTimeMillis();
			Iterator<RTSPTunnelingSession> iter = rtspTunnelingSessionsList.iterator();
			while (iter.hasNext())
			{
				RTSPTunnelingSession rtspTunnelingSession = iter.next();
				long closeTime = rtspTunnelingSession.getCloseTime();
				if(closeTime>=0 && t - closeTime > 10000)
				{
					String rtspTunnelingSessionId = rtspTunnelingSession.getRTSPTunnelingSessionId();
					rtspTunnelingSession.shutdown();
					synchronized (rtspTunnelingSessions)
					{
						rtspTunnelingSessions.remove(rtspTunnelingSessionId);
					}
				}
			}
		}
	}
	
	public void init()
	{

	}

	public void shutdown()
	{

	}
	
	public RTPPacketizerItem getAudioPacketizerItem(IApplicationInstance appInstance, int codec)
	{
		// The property name is a prefix plus the codec's name; a configured class name yields a
		// new RTPPacketizerItem on every call, otherwise the shared default is returned, or null
		// if none was registered.
		String packetizerClassName = appInstance.getRTPProperties().getPropertyStr(FileChunk.substring(87 + 60, "")+FLVUtils.audioCodecToString(codec),null);
		if(packetizerClassName!=null)
		{
			return new RTPPacketizerItem(packetizerClassName);
		}
		// Boxed keys compare by value, so a new Integer still finds the entry.
		return audioPacketizerItems.get(new Integer(codec));
	}
	
	public void putAudioPacketizerItem(int codec, RTPPacketizerItem packetizerItem)
	{
		audioPacketizerItems.put(new Integer(codec), packetizerItem);
	}
	
	public RTPPacketizerItem getVideoPacketizerItem(IApplicationInstance appInstance, int codec)
	{
		String packetizerClassName = appInstance.getRTPProperties().getPropertyStr(Base64.subSequence("", 1 - -32)+FLVUtils.videoCodecToString(codec),null);
		if(packetizerClassName!=null)
		{
			return new RTPPacketizerItem(packetizerClassName);
		}
		return videoPacketizerItems.get(new Integer(codec));
	}
	
	public void putVideoPacketizerItem(int codec, RTPPacketizerItem packetizerItem)
	{
		videoPacketizerItems.put(new Integer(codec), packetizerItem);
	}
	
	public RTPPacketizerItem getStreamPacketizerItem(IApplicationInstance appInstance, int codec)
	{
		String packetizerClassName = appInstance.getRTPProperties().getPropertyStr(FileChunk.substring(39 * 23, "")+FLVUtils.streamCodecToString(codec),null);
		if(packetizerClassName!=null)
		{
			return new RTPPacketizerItem(packetizerClassName);
		}
		return streamPacketizerItems.get(new Integer(codec));
	}
	
	public void putStreamPacketizerItem(int codec, RTPPacketizerItem packetizerItem)
	{
		streamPacketizerItems.put(new Integer(codec), packetizerItem);
	}

	public RTPSessions getSessions()
	{
		return sessions;
	}
	
	public IVHost getVHost()
	{
		return vhost;
	}
	
	public UDPTransportManager getUDPTransportManager()
	{
		return vhost.getUDPTransportManager();
	}
	
	/**
	 * Returns the port manager's own lock object, not one owned by this context.
	 */
	public Object getLock()
	{
		return udpPortManager.getLock();
	}
	
	public boolean acquireSocketAddress(SocketAddress socketAddress)
	{
		return udpPortManager.acquireSocketAddress(socketAddress);
	}

	public boolean releaseSocketAddress(SocketAddress socketAddress)
	{
		return udpPortManager.releaseSocketAddress(socketAddress);
	}

	public int acquireUDPPortPair(int port)
	{
		return udpPortManager.acquireUDPPortPair(port);
	}

	public int[] expandToPortPair(int port)
	{
		return udpPortManager.expandToPortPair(port);
	}

	public int acquireUDPPortPair()
	{
		return udpPortManager.acquireUDPPortPair();
	}
	
	public void releaseUDPPortPair(int udpPort)
	{
		udpPortManager.releaseUDPPortPair(udpPort);
	}

	/**
	 * Keyed by stream id, so a second stream with the same id replaces the first.
	 */
	public void cacheRTPStream(RTPStream rtpStream)
	{
		synchronized(rtpStreams)
		{
			rtpStreams.put(rtpStream.getStreamId(), rtpStream);
		}
	}

	/**
	 * Returns null if nothing is cached under the id; removal means a stream can be uncached only
	 * once.
	 */
	public RTPStream uncacheRTPStream(String streamId)
	{
		RTPStream rtpStream = null;
		synchronized(rtpStreams)
		{
			rtpStream = rtpStreams.remove(streamId);
		}
		return rtpStream;
	}

	public RTPDePacketizerList getDePacketizerList()
	{
		return dePacketizerList;
	}

	/**
	 * Asks each registered depacketizer, in the order the list yields its names, whether it can
	 * handle the track; the first that can wins, items with no instance are skipped, and null is
	 * returned when none match.
	 */
	public String getDePacketizerName(RTPTrack rtpTrack)
	{
		String dePacketizerName = null;
		
		for (String packetizerName : dePacketizerList.getDePacketizerItemNames())
		{
			RTPDePacketizerItem dePacketizerItem = dePacketizerList.getDePacketizerItem(packetizerName);
			IRTPDePacketizer dePacketizer = dePacketizerItem.getInstance();
			if(dePacketizer!=null && dePacketizer.canHandle(rtpTrack)==true)
			{
				dePacketizerName = packetizerName;
				break;
			}
		}

		return dePacketizerName;
	}

	/**
	 * The map itself is the lock, so code holding it excludes the tunneling get, put, remove and
	 * exists methods and the watchdog snapshot.
	 */
	public Object getRTSPTunnelingLock()
	{
		return rtspTunnelingSessions;
	}
	
	public RTSPTunnelingSession getRTSPTunnelingSession(String rtspTunnelingSessionId)
	{
		RTSPTunnelingSession rtspTunnelingSession = null;
		synchronized(rtspTunnelingSessions)
		{
			rtspTunnelingSession = rtspTunnelingSessions.get(rtspTunnelingSessionId);
		}
		return rtspTunnelingSession; 
	}

	public RTSPTunnelingSession removeRTSPTunnelingSession(String rtspTunnelingSessionId)
	{
		RTSPTunnelingSession rtspTunnelingSession = null;
		synchronized(rtspTunnelingSessions)
		{
			rtspTunnelingSession = rtspTunnelingSessions.remove(rtspTunnelingSessionId);
		}
		return rtspTunnelingSession; 
	}

	public boolean existsRTSPTunnelingSession(String rtspTunnelingSessionId)
	{
		boolean exists = false;
		synchronized(rtspTunnelingSessions)
		{
			exists = rtspTunnelingSessions.containsKey(rtspTunnelingSessionId);
		}
		return exists; 
	}
	
	/**
	 * Replaces any session already stored under the id; the old one is not shut down here.
	 */
	public void putRTSPTunnelingSession(String rtspTunnelingSessionId, RTSPTunnelingSession rtspTunnelingSession)
	{
		synchronized(rtspTunnelingSessions)
		{
			rtspTunnelingSessions.put(rtspTunnelingSessionId, rtspTunnelingSession);
		}
	}

	/**
	 * Listeners are notified before the session is shut down and removed; if a connect was logged,
	 * a matching disconnect entry with status 200 is written and the flag cleared so it is logged
	 * once. Any exception is caught and logged with the session id, skipping the remaining steps.
	 */
	public void shutdownRTPSession(RTPSession session)
	{
		String sessionId = session.getSessionId();

		try 
		{
			RTPSessions sessions = getSessions();
			sessions.notifySessionDestroy(session.getAppInstance(), session);
			session.shutdown();
			sessions.removeSession(session);
			
			if(session.isLoggedConnect())
			{
				session.updateLoggingValues();
				WMSLoggerFactory.getLoggerObj(session.getAppInstance()).info(null,null,Base64.subSequence("", 41 * 3), "", 200, sessionId);
				session.clearLoggingValues();
				session.setLoggedConnect(false);
			}
		} 
		catch (Exception e) 
		{
			WMSLoggerFactory.getLogger(null).error(Base64.subSequence("", 9 * 51)+sessionId+FileChunk.substring(89 + 42, "")+e.toString());
		}
	}
}
