/*
 * Binds one RTP/RTSP session stream to a server media stream and drives it through its life.
 * getAppInstance resolves the application instance and, on first success, loads the RTP settings
 * that the other methods read. createStream makes the IMediaStream and, for on-demand content, a
 * media reader. describe builds SDP text and RTPTrack entries from the newest packets of the live
 * stream or the first seconds of the reader, and startPlayback starts publishing or playing.
 * shutdown tears the stream, tracks, reader and UDP transport down again. Most mutable fields are
 * guarded by streamLock, the touch/timeout counters by timeoutLock, and repeater acquisition by
 * repeaterLock.
 */
package com.lanteza.wms.rtp.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.amf.AMFDataArray;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerSessionBase;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.h264.H264CodecConfigParts;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.model.CodecConfigInfoUtils;
import com.lanteza.wms.media.model.ICodecConfigInfoVideo;
import com.lanteza.wms.mediacaster.MediaCasterItem;
import com.lanteza.wms.mediacaster.MediaCasterStreamItem;
import com.lanteza.wms.mediacaster.MediaCasterStreamMap;
import com.lanteza.wms.module.ModuleCore;
import com.lanteza.wms.rtp.packetizer.IRTPPacketizer;
import com.lanteza.wms.rtp.transport.IUDPTransport;
import com.lanteza.wms.rtp.transport.RTPMulticastTransport;
import com.lanteza.wms.rtp.transport.RTPUDPTransportMina;
import com.lanteza.wms.rtsp.RTSPCore;
import com.lanteza.wms.rtsp.RTSPRequestAdapter;
import com.lanteza.wms.rtsp.RTSPStatics;
import com.lanteza.wms.rtsp.RTSPTunnelingSession;
import com.lanteza.wms.server.RtmpResponseMessage;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.stream.IMediaReaderStreamPosition;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamPlay;
import com.lanteza.wms.stream.MediaReaderFactory;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.PlaylistSeekResult;
import com.lanteza.wms.stream.file.PlaylistCursor;
import com.lanteza.wms.stream.file.PlaylistReaderWriteResults;
import com.lanteza.wms.stream.file.PlaylistWriteControl;
import com.lanteza.wms.stream.mediacaster.MediaStreamMediaCasterUtils;
import com.lanteza.wms.stream.rtp.MediaStreamRTPPlay;
import com.lanteza.wms.stream.rtp.RTPPlayer;
import com.lanteza.wms.transport.udp.UDPPortSharingManager;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.StreamItem;
import com.lanteza.wms.vhost.VHost;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.mina.common.IoSession;

/**
 * Three monitors are used: streamLock for tracks, the media stream and playback state, timeoutLock
 * only for the touch counters, and repeaterLock only for acquiring and releasing media caster
 * items.
 */
public class RTPStream
{
	/**
	 * Tracks keyed by track id. describe and switchSetupToMPEGTS fill it, and SDP, RTP-Info,
	 * pause, announce and shutdown iterate it; a second track with the same id replaces the first.
	 */
	private Map<String, RTPTrack> tracks = new HashMap<String, RTPTrack>();
	/**
	 * Kept apart from tracks. getMetadataPacket describes these instead of the regular tracks
	 * whenever at least one is present, and shutdown and clearTracks leave this map untouched.
	 */
	private Map<String, RTPTrack> internalTracks = new HashMap<String, RTPTrack>();
	/**
	 * A plain name-to-id lookup filled by addTrackId; it is not kept in step with the tracks map.
	 */
	private Map<String, String> trackIds = new HashMap<String, String>();
	private RTPSession session = null;
	private RTPContext rtpContext = null;
	private IMediaStream stream = null;
	private String streamId = null;
	/**
	 * Guards most state of this object and is also handed to the RTP player in createStream, so
	 * the player and this stream serialise on the same monitor.
	 */
	private Object streamLock = new Object();

	/**
	 * Location codes for extra SDP lines: describe writes STREAM lines after the session-level
	 * block, AUDIO lines inside the audio media section, and VIDEO lines inside both the MPEG-TS
	 * section and the video section.
	 */
	public static final int SDPLOCATION_STREAM = 0;
	public static final int SDPLOCATION_AUDIO = 1;
	public static final int SDPLOCATION_VIDEO = 2;

	public static final String STREAMINFO_SESSIONPROTOCOLVERSION = "";
	public static final String STREAMINFO_SESSIONPORIGIN = "";
	public static final String STREAMINFO_SESSIONNAME = "";
	public static final String STREAMINFO_SESSIONINFORMATION = "";
	public static final String STREAMINFO_SESSIONURI = "uri";
	public static final String STREAMINFO_SESSIONEMAILADDRESS = "";
	public static final String STREAMINFO_SESSIONPHONENUMBER = "";
	public static final String STREAMINFO_SESSIONCONNECTIONDATA = "";
	public static final String STREAMINFO_SESSIONBANDWIDTH = "";
	public static final String STREAMINFO_SESSIONTIMING = "";
	public static final String STREAMINFO_SESSIONREPEATTIMES = "";
	public static final String STREAMINFO_SESSIONTIMEZONES = "";
	public static final String STREAMINFO_SESSIONATTRIBUTES = "";

	/**
	 * Loaded from the RTP properties in getAppInstance; only exposed through its accessors here.
	 */
	private boolean resyncAudioVideoOnSR = false;
	/**
	 * Both maps end up in the metadata packet: each non-null info value becomes a field of one
	 * object, and the attributes are nested as a single object inside it.
	 */
	private Map<String, String> streamInfo = new HashMap<String, String>();
	private Map<String, String> streamAttributes = new HashMap<String, String>();

	/**
	 * Ids of tracks whose arrival has already triggered a metadata packet; cleared by
	 * resetSentMetadataFlag so the next packet of each track sends metadata again.
	 */
	private Set<String> sentMetadataTrackIds = new HashSet<String>();

	private String streamType = null;
	private String host = null;
	private String outHost = null;
	
	private String appName = FileChunk.substring(-45 - -36, "");
	private String appInstanceName = FileChunk.substring(12 + 106, "");

	private String streamName = Base64.subSequence("", 56 + 81);
	private String streamNameLogging = Base64.subSequence("", 48 - 4);
	private String streamExt = Base64.subSequence("", 40 + 105);
	private String streamQueryStr = "";

    private String rtspBindIpAddress = null;
    
	private String rtspConnectionIpAddress = FileChunk.substring(92 + 54, "");
	private String rtspConnectionAddressType = Base64.subSequence("", 93 - 75);

	private String rtspOriginIpAddress = FileChunk.substring(91 + 102, "");
	private String rtspOriginAddressType = FileChunk.substring(103 - 56, "");
	private boolean rtspAlwaysUseSDPPorts = false;

	/**
	 * Session id and version start at -1 until a caller sets them.
	 */
	private long streamSessionId = -1;
	private long streamSessionVersion = -1;
	private String streamSessionIp = null;

	private boolean checkSSRC = true;
	private boolean checkIpAddr = false;

	private IUDPTransport udpTransport = null;

	/**
	 * Audio/video sync strategies; avSyncNameToId maps a configured name onto one of these by
	 * prefix.
	 */
	public static final int AVSYNCMETHODS_UNKNOWN = 0;
	public static final int AVSYNCMETHODS_SENDERREPORT = 1;
	public static final int AVSYNCMETHODS_SYSTEMCLOCK = 2;
	public static final int AVSYNCMETHODS_RTPTIMECODE = 3;

	/**
	 * createStream overwrites this with the application instance value, and startPlayback switches
	 * to the system clock when the stream starts with one track or none.
	 */
	private int avSyncMethod = AVSYNCMETHODS_SENDERREPORT;
	private int maxRTCPWaitTime = 10000;

	private int mpegtsVideoPID = -1;
	private int mpegtsAudioPID = -1;
	private String mpegtsAudioLanguage = null;
	private int mpegtsProgramID = -1;

	private boolean rtsp = false;
	private boolean rtspPull = false;

	public static final int MODE_UNKNOWN = 0;
	public static final int MODE_PLAY = 1;
	public static final int MODE_PUBLISH = 2;

	private int mode = MODE_UNKNOWN;
	private String transportMode = null;

	/**
	 * startTimeMillis and baseTimecode are the two anchors of getNormalizedNTPTimecode: the first
	 * timecode seen maps to the wall-clock time this object was created.
	 */
	private long startTimeMillis = System.currentTimeMillis();
	private long baseTimecode = -1;

	/**
	 * Used only as a monitor; the list itself is never filled.
	 */
	private List<String> repeaterLock = new ArrayList<String>();
	private List<MediaCasterStreamItem> mediaCasterItems = new ArrayList<MediaCasterStreamItem>();
	private boolean repeaterLocked = false;
	private boolean configLoaded = false;
	private int publishReadyTimeout = 10000; // timeout in milliseconds that waitForAudio and waitForVideo are active

	private String metadataProviderClassName = null;

	/**
	 * forceMPEGTSOut is the configured default; mpegtsOut is the value describe decides for the
	 * current request and is later read by transportFindBestMatch and switchSetupToMPEGTS.
	 */
	private boolean forceMPEGTSOut = false;
	private boolean mpegtsOut = false;

	private boolean forceRTSPInterleaved = false;

	/**
	 * Both default to true and are overwritten from the media caster settings in
	 * lockRepeaterStreams; isPublishStreamReady then requires a last audio or video packet only
	 * for the kinds still waited for.
	 */
	private boolean waitForAudio = true;
	private boolean waitForVideo = true;

    /**
     * One extra SDP line together with the SDPLOCATION_* section it belongs to.
     */
    class RTSPExtraLine
    {
        String line = null;
        int mediaType = SDPLOCATION_STREAM;

        public RTSPExtraLine(int mediaType, String line)
        {
            this.mediaType = mediaType;
            this.line = line;
        }
    };

    private String rtspSessionName = null;
    private String rtspSessionDescription = null;
    private List<RTSPExtraLine> rtspExtraLines = new ArrayList<RTSPExtraLine>();
    private boolean sendSDESEvents = true;

    /**
     * Next interleaved channel number; each allocation takes two consecutive numbers.
     */
    private int interleavePortCounter = 0;

    /**
     * Chooses the packet source everywhere: true reads the published stream of the same name,
     * false reads the media reader. Set only from the stream type properties in getAppInstance or
     * through setLive.
     */
    private boolean live = false;
	private IMediaReader mediaReader = null;
	private boolean mediaReaderEnabled = true;

	/**
	 * In milliseconds; idle closes the session after this long without a touch, and zero or less
	 * turns the check off.
	 */
	private int rtspSessionTimeout = 90000;

	private boolean rtpIgnoreProfileLevelId = false;

	private int rtspMaximumPendingWriteBytes = 0;

	/**
	 * touch bumps touchCount; isTimeout compares it with lastTouchCount and restarts its clock at
	 * lastTimeoutTime whenever the count moved.
	 */
	private long touchCount = 0;
	private Object timeoutLock = new Object();
	private long lastTouchCount = -1;
	private long lastTimeoutTime = -1;

	/**
	 * Starts paused; startPlayback clears it and pause sets it again.
	 */
	private boolean paused = true;
	private boolean resetPlayStream = false;
	/**
	 * False until startPlayback has run once; afterwards further play calls are treated as
	 * restarts or seeks.
	 */
	private boolean streamStarted = false;

	/**
	 * VOD timecodes in milliseconds: where playback started after a seek, the last position
	 * (initialised to the start) and a stop time, with zero meaning play to the end.
	 */
	private long vodStartTimeTC = 0;
	private long vodLastTimeTC = 0;
	private long vodPlayLen = 0;

	/**
	 * When set, startPlayback skips reader positioning and RTP-Info, idle does not pump packets,
	 * and describe takes multicast addresses, ports and TTL from it.
	 */
	private RTPDestination rtpDestination = null;

	private String sdpLang = FileChunk.substring(39 * 35, "");

	private int udpManagedDeliveryDelay = 0;
    private int udpManagedDeliveryCount = 0;

	/**
	 * Only stores the context and id; tracks, the media stream and configuration are added later
	 * through the other methods.
	 */
	public RTPStream(RTPContext rtpContext, String streamId)
	{
		this.rtpContext = rtpContext;
		this.streamId = streamId;
	}

	public RTPContext getRTPContext()
	{
		return rtpContext;
	}

	public Object getStreamLock()
	{
		return streamLock;
	}

	/**
	 * Sets the back reference before inserting so the track can reach this stream as soon as it is
	 * visible in the map.
	 */
	public void addTrack(RTPTrack track)
	{
		synchronized (streamLock)
		{
			track.setStream(this);
			tracks.put(track.getTrackId(), track);
		}
	}

	/**
	 * Returns null when no track has that id.
	 */
	public RTPTrack removeTrack(String trackId)
	{
		RTPTrack track = null;
		synchronized (streamLock)
		{
			track = tracks.remove(trackId);
		}
		return track;
	}

	/**
	 * Same as addTrack but into the internal map used only for metadata.
	 */
	public void addTrackInternal(RTPTrack track)
	{
		synchronized (streamLock)
		{
			track.setStream(this);
			internalTracks.put(track.getTrackId(), track);
		}
	}

	public RTPTrack removeTrackInternal(String trackId)
	{
		RTPTrack track = null;
		synchronized (streamLock)
		{
			track = internalTracks.remove(trackId);
		}
		return track;
	}

	/**
	 * Only the regular tracks are dropped; internal tracks and trackIds stay.
	 */
	public void clearTracks()
	{
		synchronized(streamLock)
		{
			tracks.clear();
		}
	}

	/**
	 * Byte counts arriving before createStream or after shutdown are dropped.
	 */
	public void incrementMediaInBytes(long bytes)
	{
		synchronized(streamLock)
		{
			if (stream != null)
				stream.incrementMediaInBytes(bytes);
		}
	}

	// matches a track whose id is a suffix of the given id or equals it ignoring case
	public RTPTrack sloppyGetTrack(String trackId)
	{
		// The loop stops at the first match in HashMap order, so when several tracks qualify the
		// one returned is not fixed; for example a requested id "x/track1" matches a track named
		// "track1".
		RTPTrack retTrack = null;
		synchronized (streamLock)
		{
			for (RTPTrack track : tracks.values())
			{
				if (trackId.endsWith(track.getTrackId()))
					retTrack = track;
				else if (trackId.equalsIgnoreCase(track.getTrackId()))
					retTrack = track;
				
				if (retTrack != null)
					break;
			}	
		}
		return retTrack;
	}

	public RTPTrack getTrack(String trackId)
	{
		RTPTrack track = null;
		synchronized (streamLock)
		{
			track = tracks.get(trackId);
		}
		return track;
	}

	public void addTrackId(String n, String trackId)
	{
		synchronized (streamLock)
		{
			trackIds.put(n, trackId);
		}
	}
	
	public String getTrackId(String n)
	{
		String trackId = null;
		synchronized (streamLock)
		{
			trackId = trackIds.get(n);
		}
		return trackId;
	}
	
	/**
	 * Returns a copy of the key set taken under the lock, so callers can iterate it without
	 * holding streamLock.
	 */
	public List<String> getTrackNames()
	{
		List<String> l = new ArrayList<String>();
		synchronized (streamLock)
		{
			l.addAll(tracks.keySet());
		}
		return l;
	}

	public RTPSession getSession()
	{
		return session;
	}

	public void setSession(RTPSession session)
	{
		this.session = session;
	}

	public String getStreamId()
	{
		return streamId;
	}

	public IMediaStream getStream()
	{
		IMediaStream stream = null;
		synchronized (streamLock)
		{
			stream = this.stream;
		}
		return stream;
	}

	/**
	 * Returns the first audio track in map order, or null; getVideoTrack works the same way for
	 * video.
	 */
	public RTPTrack getAudioTrack()
	{
		RTPTrack audioTrack = null;
		synchronized(streamLock)
		{
			for(RTPTrack track : tracks.values())
			{
				if (track.isAudio())
				{
					audioTrack = track;
					break;
				}
			}
		}
		return audioTrack;
	}

	public RTPTrack getVideoTrack()
	{
		RTPTrack videoTrack = null;
		synchronized(streamLock)
		{
			for(RTPTrack track : tracks.values())
			{
				if (track.isVideo())
				{
					videoTrack = track;
					break;
				}
			}
		}
		return videoTrack;
	}

	// mpegts track
	public RTPTrack getStreamTrack()
	{
		// getRTPInfo returns an empty result whenever such a track exists.
		RTPTrack streamTrack = null;
		synchronized(streamLock)
		{
			for(RTPTrack track : tracks.values())
			{
				if (track.isStreamTrack())
				{
					streamTrack = track;
					break;
				}
			}
		}
		return streamTrack;
	}

	public void addStreamInfo(String s, String v)
	{
		synchronized (streamLock)
		{
			streamInfo.put(s, v);
		}
	}
	
	public String getStreamInfo(String s)
	{
		String v = null;
		synchronized (streamLock)
		{
			v = streamInfo.get(s);
		}
		return v;
	}

	public void addStreamAttribute(String s, String v)
	{
		synchronized (streamLock)
		{
			streamAttributes.put(s, v);
		}
	}
	
	/**
	 * The session reference is read under the lock, but the vhost is fetched after it is released.
	 */
	public IVHost getVHost()
	{
		IVHost vhost = null;
		RTPSession session = null;
		synchronized(streamLock)
		{
			session = this.session;
		}
		if (session != null)
			vhost = session.getVHost();
		return vhost;
	}

	public String getHost()
	{
		return host;
	}

	public void setHost(String host)
	{
		this.host = host;
	}

	/**
	 * Reads the field without taking streamLock.
	 */
	public boolean streamExists()
	{
		return (stream != null);
	}
	
	/**
	 * Streams without a media caster type, and media caster streams that are not live, count as
	 * ready at once; live media caster streams are checked against the published stream of the
	 * same name.
	 */
	public boolean isPublishStreamReady()
	{
		boolean publishStreamReady = false;
		if (getMediaCasterType() == null)
			publishStreamReady = true;
		else
		{
			IApplicationInstance appInstance = getAppInstance();
			if (appInstance != null)
			{
				boolean doLiveUnpublish = isLive();
				if (!doLiveUnpublish)
					publishStreamReady = true;
				else
				{
					IMediaStream liveStream = null;

					Object liveBaseStream = null;

					if (doLiveUnpublish)
						liveBaseStream = liveStream = appInstance.getStreams().getStream(getStreamName());
					else
						liveBaseStream = mediaReader;

					if (liveBaseStream != null)
					{
						boolean checkStreamReadyState = true;
						// Once the live stream has run longer than the timeout it counts as ready
						// without looking at packets; with the default 10000 ms, a stream 12000 ms
						// old is ready even if no audio has arrived.
						if (publishReadyTimeout > 0)
						{
							if (liveStream.getElapsedTime().getTime() > publishReadyTimeout)
							{
								publishStreamReady = true;
								checkStreamReadyState = false;
							}
						}

						// Otherwise ready only when the stream reports itself ready and the newest
						// raw audio and video packets exist for the kinds still waited for; for
						// example with waitForAudio false, one video frame is enough.
						if (checkStreamReadyState  && doLiveUnpublish && liveStream.isPublishStreamReady(waitForAudio, waitForVideo))
						{
							AMFPacket[] packetsToSend = getLastPacketsByType(liveStream);
							AMFPacket lastAudioPacket = packetsToSend[0];
							AMFPacket lastVideoPacket = packetsToSend[1];
							
							publishStreamReady = (!waitForAudio || lastAudioPacket != null) && (!waitForVideo || lastVideoPacket != null);
						}
					}
				}
			}
		}
		
		return publishStreamReady;
	}
	
	/**
	 * Runs its body at most once per object because repeaterLocked is set first and never cleared
	 * here; later calls return without acquiring anything.
	 */
	public void lockRepeaterStreams(List<String> repeaterMediaStreamNames)
	{
		synchronized(repeaterLock)
		{
			if (!repeaterLocked)
			{
				repeaterLocked = true;

				String mcType = getMediaCasterType();
				if (mcType != null)
				{
					IApplicationInstance appInstance = getAppInstance();
					IVHost vhost = appInstance.getVHost();
					MediaCasterStreamMap mediaCasterStreams = appInstance.getMediaCasterStreams();
					
					MediaCasterItem mcItemDef = vhost.getMediaCasterList().getMediaCasterDef(mcType);
					// The boolean comes from the media caster definition and defaults to false;
					// when true each name is mapped and also becomes this stream's name, so after
					// several names the last one wins.
					boolean sendMetadata = mcItemDef != null && mcItemDef.getProperties().getPropertyBoolean(Base64.subSequence("", 78 + 37), false);
					
					if (mcItemDef == null)
						WMSLoggerFactory.getLogger(HTTPStreamerSessionBase.class).warn(FileChunk.substring(1096 / 195, "")+mcType);
					else
					{
						// Each flag is read twice, first from the media caster definition and then
						// from the application instance's media caster properties, so the instance
						// value wins when both are set.
						waitForAudio = mcItemDef.getProperties().getPropertyBoolean(FileChunk.substring(-63 - -58, ""), this.waitForAudio);
						waitForAudio = appInstance.getMediaCasterProperties().getPropertyBoolean(Base64.subSequence("", -37 - -42), this.waitForAudio);

						waitForVideo = mcItemDef.getProperties().getPropertyBoolean(FileChunk.substring(360 / 58, ""), this.waitForVideo);
						waitForVideo = appInstance.getMediaCasterProperties().getPropertyBoolean(Base64.subSequence("", 53 - 62), this.waitForVideo);
									
						// Items are acquired while holding the media caster map's write lock and
						// kept in mediaCasterItems so unlockRepeaterStreams can release exactly
						// those; names whose acquire returns null are skipped.
						WMSReadWriteLock lock = mediaCasterStreams.getLock();
						lock.writeLock().lock();
						try
						{
							for(String name : repeaterMediaStreamNames)
							{
								if (sendMetadata)
								{
									name = MediaStreamMediaCasterUtils.mapMediaCasterName(appInstance, null, name);
									setStreamName(name);
								}
								
								MediaCasterStreamItem mediaCasterItem = mediaCasterStreams.acquire(name,mcItemDef);
								if (mediaCasterItem != null)
									mediaCasterItems.add(mediaCasterItem);
							}
						}
						catch (Exception e)
						{
							WMSLoggerFactory.getLogger(HTTPStreamerSessionBase.class).error(FileChunk.substring(5 * 37, "")+e.toString());
						}
						finally
						{
							lock.writeLock().unlock();
						}

						// Logging happens after the write lock is released, once per requested
						// name whether or not an item was acquired.
						for(String name : repeaterMediaStreamNames)
						{
							WMSLoggerFactory.getLogger(HTTPStreamerSessionBase.class).info(Base64.subSequence("", 93 + 77)+name);
						}
					}
				}
			}
		}
	}

	/**
	 * Releases every acquired item under the media caster map's write lock and logs the released
	 * ids after the lock is dropped; nothing happens if no items were acquired or the application
	 * instance is gone.
	 */
	public void unlockRepeaterStreams()
	{
		synchronized(repeaterLock)
		{
			if (repeaterLocked)
			{
				if (mediaCasterItems.size() > 0)
				{
					IApplicationInstance appInstance = getAppInstance();
					if (appInstance != null)
					{
						List<String> repeaterNames = new ArrayList<String>();
						MediaCasterStreamMap mediaCasterStreams = appInstance.getMediaCasterStreams();
						WMSReadWriteLock lock = mediaCasterStreams.getLock();
						lock.writeLock().lock();
						try
						{
							for(MediaCasterStreamItem mediaCasterItem : mediaCasterItems)
							{
								if (mediaCasterItem == null)
									continue;
								
								mediaCasterItem.release();
								repeaterNames.add(mediaCasterItem.getMediaCasterId());
							}
						}
						catch (Exception e)
						{
							WMSLoggerFactory.getLogger(HTTPStreamerSessionBase.class).error(FileChunk.substring(2 - 33, "")+e.toString());
						}
						finally
						{
							lock.writeLock().unlock();
						}	

						for(String name : repeaterNames)
						{
							WMSLoggerFactory.getLogger(HTTPStreamerSessionBase.class).info(Base64.subSequence("", 955 / 187)+name);
						}
					}
				}
			}
		}
	}

	/**
	 * Uses this stream's type or, if none is set, the application instance's default, then reads
	 * the property from that stream type's definition and lets the instance's stream properties
	 * override it; the result is null without a definition.
	 */
	public String getMediaCasterType()
	{
		String mediaCasterStr = null;

		IApplicationInstance appInstance = getAppInstance();
		if (appInstance != null)
		{
			String streamType = getStreamType();
			if (streamType == null)
				streamType = appInstance.getStreamType();
			
			IVHost vhost = appInstance.getVHost();
			StreamItem streamItemDef = vhost.getStreamTypes().getStreamDef(streamType);
			if (streamItemDef != null)
			{
				WMSProperties streamTypeProps = streamItemDef.getProperties();
				mediaCasterStr = streamTypeProps.getPropertyStr(FileChunk.substring(214 / 48, ""), mediaCasterStr);
				
				WMSProperties appInstanceProps = appInstance.getStreamProperties();
				mediaCasterStr = appInstanceProps.getPropertyStr(FileChunk.substring(63 * 35, ""), mediaCasterStr);
			}
		}

		return mediaCasterStr;
	}

	/**
	 * The reader is chosen by scheme, initialised against the instance's storage path and opened
	 * only on request; if init or open throws, the exception is logged and the reader obtained so
	 * far is still returned.
	 */
	private final IMediaReader createMediaReader(IApplicationInstance appInstance, IMediaStream stream, String fileName, String mediaScheme, boolean openReader)
	{
		IMediaReader mediaReader = null;
		
		try
		{
			mediaReader = MediaReaderFactory.getInstance(appInstance, appInstance.getVHost().getMediaReaders(), mediaScheme);
			if (mediaReader != null)
			{
				String basePath = appInstance.getStreamStoragePath();
				mediaReader.init(appInstance, stream, mediaScheme, basePath, fileName);
				if (openReader)
					mediaReader.open(basePath, fileName);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ModuleCore.class).error(FileChunk.substring(19 - 5, "")+e.toString());
		}
		
		return mediaReader;
	}

	/**
	 * Creates the media stream only when none exists yet, so a second call returns false and
	 * leaves the first stream in place; it returns true only after a stream was obtained from the
	 * stream map.
	 */
	public boolean createStream(RTPRequestStatus status)
	{
		boolean isGood = false;

		try
		{
			synchronized(streamLock)
			{
				if (stream == null)
				{
					IApplicationInstance appInstance = getAppInstance();
					if (appInstance != null)
					{
						// Sync method and RTCP wait time are pulled from the application instance
						// on every creation and replace the field defaults.
						setAVSyncMethod(appInstance.getRTPAVSyncMethod());
						setMaxRTCPWaitTime(appInstance.getRTPMaxRTCPWaitTime());

						MediaStreamMap streams = appInstance.getStreams();
						int streamIndex = streams.getNextStreamIndex();

						String streamType = getStreamType();
						if (streamType == null)
							streamType = appInstance.getStreamType();
						
						// Streams that are not in publish mode get a fixed stream type instead of
						// the configured one.
						if (!isModePublish())
							streamType = FileChunk.substring(-57 - -27, "");
						stream =  streams.getStreamClientless(streamIndex, streamType);
						if (stream != null)
						{
							stream.setRTPStream(this);

							// The RTP player is found through the stream's player, so it can be
							// wired to streamLock only after setRTPStream.
							RTPPlayer rtpPlayer = getRTPPlayer();
							if (rtpPlayer != null)
								rtpPlayer.setLock(streamLock);
						
							appInstance.getModFunctions();
							
							WMSLoggerFactory.putGlobalLogValue(FileChunk.substring(606 / 179, ""), appInstance.getVHost().getName());
							WMSLoggerFactory.putGlobalLogValue(Base64.subSequence("", 47 * 11), appInstance.getApplication().getName());
							WMSLoggerFactory.putGlobalLogValue(FileChunk.substring(57 * 3, ""), appInstance.getName());
							WMSLoggerFactory.getLogger(null).info(null, stream, FileChunk.substring(490 / 80, ""), "", 200, FileChunk.substring(596 / 127, "")+streamType+Base64.subSequence("", 29 * 35)+streamIndex);

							// VOD readers are opened with the stream name as the file name and the
							// extension as the scheme; live streams and disabled readers leave
							// mediaReader null, which later makes describe answer 404.
							if (mediaReaderEnabled && !isLive())
								mediaReader = createMediaReader(appInstance, stream, getStreamName(), getStreamExt(), true);

							isGood = true;
						}
					}
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ModuleCore.class).error(Base64.subSequence("", 116 - 40)+e.toString());
			e.printStackTrace();
		}

		return isGood;
	}

	/**
	 * Each teardown step has its own try block so a failure in one does not skip the rest;
	 * repeater items are released before streamLock is taken.
	 */
	public void shutdown(RTPRequestStatus status)
	{
		unlockRepeaterStreams();
		
		try
		{
			synchronized(streamLock)
			{
				List<RTPTrack> bigList = new ArrayList<RTPTrack>();
				bigList.addAll(tracks.values());
				
				// References are copied first so the log text built below names the objects as
				// they were before being cleared.
				IMediaReader mediaReader = this.mediaReader;
				IMediaStream stream = this.stream;
				IUDPTransport udpTransport = this.udpTransport;
				IApplicationInstance appInstance = getAppInstance();		

				String objInfo = FileChunk.substring(95 + 81, "")+mediaReader+FileChunk.substring(98 + 103, "")+stream+Base64.subSequence("", 340 / 60)+udpTransport+Base64.subSequence("", 667 / 196)+appInstance+"";

				// Tracks are shut down from a copy of the map values taken while holding the lock.
				for(RTPTrack track : bigList)
				{
					try
					{
						track.shutdown(status);
					}
					catch(Exception e)
					{
						WMSLoggerFactory.getLogger(ModuleCore.class).error(Base64.subSequence("", 798 / 137) +objInfo +FileChunk.substring(-9 - -7, "")+ e.toString());
					}
				}

				if (mediaReader != null)
				{
					try
					{
						mediaReader.close();
					}
					catch(Exception e)
					{
						WMSLoggerFactory.getLogger(ModuleCore.class).error(FileChunk.substring(1129 / 253, "") +objInfo +FileChunk.substring(1157 / 166, "")+ e.toString());
					}
				}

				if (stream != null)
				{
					try
					{
						if (appInstance != null)
						{
							WMSLoggerFactory.putGlobalLogValue(FileChunk.substring(20 - 46, ""), appInstance.getVHost().getName());
							WMSLoggerFactory.putGlobalLogValue(Base64.subSequence("", 33 * 13), appInstance.getApplication().getName());
							WMSLoggerFactory.putGlobalLogValue(Base64.subSequence("", 119 - 116), appInstance.getName());
						}
						
						if (stream.isPlay())
							WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, Base64.subSequence("", 94 + 75), "", 200, stream.getName());
						else
							WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, FileChunk.substring(39 + 29, ""), "", 200, stream.getName());
					}
					catch(Exception e)
					{
						WMSLoggerFactory.getLogger(ModuleCore.class).error(FileChunk.substring(29 * 13, "")+objInfo+FileChunk.substring(-36 - 23, "")+ e.toString());
					}
	
					try
					{
						stream.close();
	
						// A published stream is marked publishing and then stopped; a play stream
						// is instead removed from the application instance's play streams.
						if (!stream.isPlay())
						{
							stream.publish();
							stream.stopPublishing();
						}
						else
							if (appInstance != null)
								appInstance.removePlayStreamByName(stream);
						
						if (stream.isPlay())
						{
							// The stop event flag is cleared before notifying, so only the first
							// shutdown of a play stream sends it.
							if (stream.isSendPlayStopLogEvent())
							{
								stream.setSendPlayStopLogEvent(false);
								stream.notifyActionStop();	
							}
						}
						else
						{
							stream.notifyActionUnPublish(stream.getName(), stream.isRecord(), stream.isAppend());
						}
					}
					catch(Exception e)
					{
						// log where the failure was thrown from
						Throwable t = e;
						// The cause is preferred when present, and its top stack frame is added to
						// the error log.
						if(e.getCause() != null)
							t = e.getCause();
						String info = Base64.subSequence("", -51 - -64);
						StackTraceElement[] stae = t.getStackTrace();
						if(stae != null && stae.length > 0)
							info = stae[0].getClassName() + "" + stae[0].getMethodName() + "" + stae[0].getFileName() + "" + stae[0].getLineNumber() + "";
						
						WMSLoggerFactory.getLogger(ModuleCore.class).error(FileChunk.substring(-44 - 56, "") + objInfo + "" + info + FileChunk.substring(275 / 59, "") + e.toString());
					}

					try
					{
						// The stream is removed from the stream map by its source index only after
						// it was closed and listeners were notified.
						if (appInstance != null)
							appInstance.getStreams().removeStream(stream.getSrc());
					}
					catch(Exception e)
					{
						WMSLoggerFactory.getLogger(ModuleCore.class).error(Base64.subSequence("", 47 * 39)+objInfo+FileChunk.substring(63 * 57, "")+ e.toString());
					}
				}

				try
				{
					if (udpTransport != null)
						udpTransport.unbindAll();
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(ModuleCore.class).error(Base64.subSequence("", 37 * 53)+objInfo+FileChunk.substring(202 / 34, "")+ e.toString());
				}

				// Clearing these lets streamExists report false and makes getUDPTransport build a
				// new transport if asked again.
				this.mediaReader = null;
				this.stream = null;
				this.udpTransport = null;
				this.tracks.clear();
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ModuleCore.class).error(FileChunk.substring(53 * 27, "")+e.toString());
		}
	}

	/**
	 * Looks the instance up on every call under the vhost application write lock; the first
	 * successful lookup also loads this stream's RTP settings.
	 */
	public IApplicationInstance getAppInstance()
	{
		IApplicationInstance appInstance = null;

		IVHost vhost = getVHost();
		if (vhost != null && appName != null && appInstanceName != null)
		{
			WMSReadWriteLock applicationLock = vhost.getApplicationLock();
			applicationLock.writeLock().lock();
			try
			{
				IApplication application = vhost.getApplication(appName);
				if (application != null)
				{
					appInstance = application.getAppInstance(appInstanceName);
				}
				else
				{
					WMSLoggerFactory.getLogger(RTPStream.class).warn(Base64.subSequence("", 21 * 63)+appName+Base64.subSequence("", 574 / 122));
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(RTPStream.class).error(FileChunk.substring(57 * 15, "")+e.toString());
			}
			finally
			{
				applicationLock.writeLock().unlock();		
			}
		}
		
		// Double-checked under streamLock so concurrent callers load the settings only once;
		// configLoaded is set only at the end, so a failure part-way leaves it false and the next
		// call tries again.
		if (appInstance != null && configLoaded == false)
		{
			try
			{
				synchronized(streamLock)
				{
					if (configLoaded == false)
					{
						WMSProperties appInstanceProps = appInstance.getRTPProperties();
						
						// Address settings come from the instance first, then each RTP property
						// overrides its own value with the current one as the default.
						setRTSPBindIpAddress(appInstance.getRTSPBindIpAddress());
						setRTSPConnectionIpAddress(appInstance.getRTSPConnectionIpAddress());
						setRTSPConnectionAddressType(appInstance.getRTSPConnectionAddressType());
						setRTSPOriginIpAddress(appInstance.getRTSPOriginIpAddress());
						setRTSPOriginAddressType(appInstance.getRTSPOriginAddressType());

						// setRTSPBindIpAddress turns an empty value into null, so an empty
						// property clears the instance address.
						setRTSPBindIpAddress(appInstanceProps.getPropertyStr(FileChunk.substring(47 * 35, ""), getRTSPBindIpAddress()));
						setRTSPConnectionIpAddress(appInstanceProps.getPropertyStr(Base64.subSequence("", -10 - 58), getRTSPConnectionIpAddress()));
						setRTSPConnectionAddressType(appInstanceProps.getPropertyStr(FileChunk.substring(41 * 57, ""), getRTSPConnectionAddressType()));
						setRTSPOriginIpAddress(appInstanceProps.getPropertyStr(Base64.subSequence("", 45 * 45), getRTSPOriginIpAddress()));
						setRTSPOriginAddressType(appInstanceProps.getPropertyStr(FileChunk.substring(104 - 75, ""), getRTSPOriginAddressType()));

						publishReadyTimeout = appInstanceProps.getPropertyInt(Base64.subSequence("", 94 + 86), publishReadyTimeout);

						metadataProviderClassName = appInstanceProps.getPropertyStr(FileChunk.substring(9 * 17, ""), metadataProviderClassName);

						forceMPEGTSOut = appInstanceProps.getPropertyBoolean(FileChunk.substring(55 * 7, ""), forceMPEGTSOut);

						forceRTSPInterleaved = appInstanceProps.getPropertyBoolean(Base64.subSequence("", 507 / 138), forceRTSPInterleaved);
						
						this.udpManagedDeliveryDelay = appInstanceProps.getPropertyInt(Base64.subSequence("", 56 + 46), this.udpManagedDeliveryDelay);
						this.udpManagedDeliveryCount = appInstanceProps.getPropertyInt(FileChunk.substring(534 / 105, ""), this.udpManagedDeliveryCount);

						rtspSessionName = appInstanceProps.getPropertyStr(FileChunk.substring(-98 + 122, ""), rtspSessionName);
						rtspSessionDescription = appInstanceProps.getPropertyStr(FileChunk.substring(57 * 13, ""), rtspSessionDescription);
						
						sendSDESEvents = appInstanceProps.getPropertyBoolean(Base64.subSequence("", 766 / 213), sendSDESEvents);
						
						mediaReaderEnabled = appInstanceProps.getPropertyBoolean(FileChunk.substring(671 / 209, ""), mediaReaderEnabled);
						
						rtspAlwaysUseSDPPorts = appInstanceProps.getPropertyBoolean(Base64.subSequence("", 106 + 71), rtspAlwaysUseSDPPorts);
						rtpIgnoreProfileLevelId = appInstanceProps.getPropertyBoolean(Base64.subSequence("", 575 / 107), rtpIgnoreProfileLevelId);

						resyncAudioVideoOnSR = appInstanceProps.getPropertyBoolean(FileChunk.substring(30 - 11, ""), resyncAudioVideoOnSR);
						
						// Pending write bytes and session timeout are taken from the instance
						// itself, not from the RTP properties.
						setRTSPMaximumPendingWriteBytes(appInstance.getRTSPMaximumPendingWriteBytes());
						setRTSPSessionTimeout(appInstance.getRTSPSessionTimeout());
						
						String streamType = getStreamType();
						if (streamType == null)
							streamType = appInstance.getStreamType();
						
						// live changes only when the stream type definition contains the key, so a
						// definition without it leaves the current value.
						StreamItem streamItemDef = ((VHost)vhost).getStreamTypes().getStreamDef(streamType);
						if (streamItemDef != null)
						{
							WMSProperties streamTypeProps = streamItemDef.getProperties();
							if (streamTypeProps.containsKey(FileChunk.substring(39 * 5, "")))
								live = streamTypeProps.getPropertyBoolean(FileChunk.substring(27 * 39, ""), live);
						}
																		
						configLoaded = true;
					}
				}
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(ModuleCore.class).error(Base64.subSequence("", 54 - -31)+e.toString());
				e.printStackTrace();
			}
		}

		return appInstance;
	}

	public boolean isPaused()
	{
		boolean b = false;
		synchronized(streamLock)
		{
			b = paused;
		}
		return b;
	}

	/**
	 * Converts the reader duration to seconds, for example 125500 ms to 125.5; returns -1 when
	 * there is no reader or its duration is not positive.
	 */
	public double getDuration()
	{
		double duration = -1;
		
		synchronized(streamLock)
		{
			if (mediaReader != null)
			{
				long durationMS = mediaReader.getDuration();
				if (durationMS > 0)
					duration = durationMS/1000.0;
			}
		}
		
		return duration;
	}
	
	public boolean isResetPlayStream()
	{
		boolean b = false;
		synchronized(streamLock)
		{
			b = resetPlayStream;
		}
		return b;
	}
	
	public void setResetPlayStream(boolean resetPlayStream)
	{
		synchronized(streamLock)
		{
			this.resetPlayStream = resetPlayStream;
		}
	}
	
	/**
	 * Needs stream to be set; returns null unless the stream's player is a MediaStreamRTPPlay.
	 */
	private final RTPPlayer getRTPPlayer()
	{
		RTPPlayer rtpPlayer = null;
		
		IMediaStreamPlay msp = stream.getPlayer();
		if (msp != null && (msp instanceof MediaStreamRTPPlay))
		{
			rtpPlayer = ((MediaStreamRTPPlay)msp).getInternalPlayer();
		}
		
		return rtpPlayer;
	}
	
	/**
	 * Shared by play and record: sets mode, stores or reuses the play range, positions VOD readers
	 * and builds RTP-Info for play, then starts publishing or playing on the first call and sends
	 * log and notify events on each call.
	 */
	private final RTPStreamPlayResult startPlayback(RTPRequestStatus status, int playMode, double range_start, double range_stop)
	{
		String newRTPInfoStr = null;
		
		RTPStreamPlayResult playbackResult = new RTPStreamPlayResult();
		playbackResult.setRangeStart(range_start);
		playbackResult.setRangeStop(range_stop);

		// Without a media stream the result only carries the requested range and nothing is
		// started.
		if (stream == null)
			return playbackResult;
		
		try
		{			
			RTPInfo rtpInfo = null;
			synchronized(streamLock)
			{
				String logMessage = "";
				
				// Only the first play or record call fixes the mode; later calls with the other
				// mode keep it.
				if (mode ==  0)
					mode = playMode;

				// A negative start on VOD means play from the latest position; play(status) passes
				// -1.0 and so takes this path for non-live streams.
				boolean playFromLatest = range_start < 0 && !isLive();

				paused = false;
				
				// A second call on a started stream, other than play-from-latest, asks the player
				// to reset.
				if (streamStarted && !playFromLatest)
					resetPlayStream = true;

				IApplicationInstance appInstance = getAppInstance();
				MediaStreamMap streams = appInstance.getStreams();

				boolean record = false;
				boolean append = false;

				RTPSession session = getSession();
								
				// A negative start reuses the range stored on the session, otherwise the new range
				// is stored there for later requests.
				if (range_start < 0)
				{
					playbackResult.setRangeStart(session.getRTSPPlayRangeStart());
					playbackResult.setRangeStop(session.getRTSPPlayRangeStop());
				}
				else
				{
					session.setRTSPPlayRangeStart(range_start);
					session.setRTSPPlayRangeStop(range_stop);
				}
				
				append = stream.isAppend();
				
		    	// play sessions without an RTP destination position the reader and build the RTP-Info here
		    	if (mode == MODE_PLAY && rtpDestination == null)
		    	{
					// Only VOD requests with an explicit start reposition the reader;
					// play-from-latest keeps the current position and timecodes.
					if (!isLive() && !playFromLatest)
					{
						vodPlayLen = 0;
						vodStartTimeTC = 0;

						IMediaReader mediaReader = getMediaReader();
						if (mediaReader != null)
						{
				    		if (range_start >= 0)
				    		{
								// Seconds to milliseconds with rounding, for example 12.3456
								// becomes 12346.
								long startTimeMS = Math.round(range_start*1000.0);
								long stopTimeMS = Math.round(range_stop*1000.0);
								
								// allow 2 ms of slack against the reader's duration
								if (stopTimeMS > 0 && Math.abs(mediaReader.getDuration() - stopTimeMS) > 2)
									vodPlayLen = stopTimeMS;
								
				    			if (startTimeMS > 0)
				    			{
				    				// A null seek result falls back to the start of the file with
				    				// start timecode 0.
				    				PlaylistSeekResult psr = mediaReader.seek(startTimeMS, 3);
				    				if (psr == null)
				    				{
										vodStartTimeTC = 0;
				    					
				    					mediaReader.rewind();
				    				}
				    				else
				    				{
				    					// use the timecode the seek actually landed on
				    					long resultTimecode = 0;
				    					
				    					// seekPosition is fixed at 1, so the first case runs: the
				    					// video position is used when it is valid, otherwise the
				    					// combined stream position.
				    					int seekPosition = 1;
				    					switch(seekPosition)
				    					{
				    						case 1:
				    							boolean hasVideoStreamPos = (psr.getVideoStreamPos() == null ? false : psr.getVideoStreamPos().isValid());
				    							if (hasVideoStreamPos)
				    							{
				    								resultTimecode = psr.getResultVideoTimecode();	
				    								IMediaReaderStreamPosition mediaReaderStreamPosition = psr.getVideoStreamPos();
				    								mediaReader.setStreamPosition(mediaReaderStreamPosition);
				    							}
					    						else
				    							{
				    								resultTimecode = psr.getResultTimecode();	
				    								IMediaReaderStreamPosition mediaReaderStreamPosition = psr.getStreamPos();
				    								mediaReader.setStreamPosition(mediaReaderStreamPosition);
				    							}
				    							break;
					    						
				    						case 3:
				    						{
				    							resultTimecode = psr.getResultTimecode();
				    							IMediaReaderStreamPosition mediaReaderStreamPosition = psr.getStreamPos();
				    							mediaReader.setStreamPosition(mediaReaderStreamPosition);
				    						}
				    						break;
				    						
				    						case 4:
				    						{
				    							resultTimecode = psr.getResultTimecode();
				    							IMediaReaderStreamPosition mediaReaderStreamPosition = psr.getStreamPos();
				    							mediaReader.setStreamPosition(mediaReaderStreamPosition);
				    						}	
				    						break;
				    					}
				    					
				    					vodStartTimeTC = resultTimecode;
				    				}
				    			}
				    			else
				    			{
									vodStartTimeTC = 0;
				    				
				    				mediaReader.rewind();
				    			}
				    		}
				    		else
				    		{
								vodStartTimeTC = 0;
				    			
				    			mediaReader.rewind();
				    		}
						}
						
						// The last-sent timecode starts equal to the start timecode.
						vodLastTimeTC = vodStartTimeTC;
					}

					// Sequence numbers default to 1 when there is no RTP player.
					int videoSequence = 1;
					int audioSequence = 1;

					RTPPlayer rtpPlayer = getRTPPlayer();
					if (rtpPlayer != null)
					{
						videoSequence = rtpPlayer.getNextVideoSequence();
						audioSequence = rtpPlayer.getNextAudioSequence();
					}

					long timecode = -1;
					// Peeks windows of 1000 to 8000 ms ahead and takes the absolute timecode of
					// the first audio (type 8) or video (type 9) packet; if the first media packet
					// appears in the third peek, that window was 3000 ms.
					if (playFromLatest)
					{
						timecode = -1;
						
						List<AMFPacket> list = null;
						for(int i=0; i<8; i++)
						{
							list = (List<AMFPacket>)(List)rtpPlayer.peekVODPackets(this, 1000+(i*1000));
							for(AMFPacket packet : list)
							{
								int type = packet.getType();
								if (type == 8 || type == 9)
								{
									timecode = packet.getAbsTimecode();
									break;
								}
							}
							
							if (timecode >= 0)
								break;
						}

						if (timecode >= 0)
						{
							// The play range start is reported in seconds, and the player's
							// throttling restarts from the same timecode.
							playbackResult.setRangeStart(timecode/1000.0);
							newRTPInfoStr = formatRTPInfo(timecode, videoSequence, audioSequence);	
							rtpPlayer.resetVODThrottling(timecode);
						}
					}
					else					
					{
						// Explicit starts and live streams take RTP-Info from the packets nearest
						// range_start, which also yields the target sequence numbers applied
						// further down.
						rtpInfo = getRTPInfo(range_start, videoSequence, audioSequence);
						if (rtpInfo != null)
							newRTPInfoStr = rtpInfo.rtpInfo;
					}
					
					playbackResult.setRTPInfo(newRTPInfoStr);
		    	}

				// Synchronises on the media stream object as well as streamLock while it is
				// opened, named and started.
				synchronized (stream)
				{
					// Only the first call opens the stream: publish mode names it and starts
					// publishing, play mode names it and resets, interrupts and restarts the
					// player.
					if (!streamStarted)
					{
						if (isModePublish())
						{
							stream.setOpen(true);
							
							stream.setRecord(record);
							stream.setAppend(append);
							
							stream.setName(this.streamName);
							stream.setExt(this.streamExt);
							stream.setQueryStr(this.streamQueryStr);
									
							streams.notifyPlayPublish(stream);
							stream.startPublishing();
						}
						else
						{
							stream.setOpen(true);
							stream.setPlay(true);
		
							stream.setName(streamName, null, this.streamExt, this.streamQueryStr, 0.0, -1.0, 1);
							stream.setIsPlaying(true);
							
							IMediaStreamPlay msp = stream.getPlayer();
							if (msp != null)
							{
								msp.reset(true);
								msp.interruptPlay();
								msp.startPlay();
							}
						}
					}

					WMSLoggerFactory.putGlobalLogValue(FileChunk.substring(1038 / 166, ""), appInstance.getVHost().getName());
					WMSLoggerFactory.putGlobalLogValue(Base64.subSequence("", 27 * 41), appInstance.getApplication().getName());
					WMSLoggerFactory.putGlobalLogValue(Base64.subSequence("", 20 + 116), appInstance.getName());

					// Publish mode notifies a publish on every call; play mode notifies a seek
					// when the stream had already started and is not live, otherwise a play.
					if (isModePublish())
					{
						session.updateLoggingValues();

						WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, Base64.subSequence("", -20 - -9), "", 200, streamName);
						if (record)
							WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, Base64.subSequence("", 342 / 54), "", 200, streamName);
						
						session.clearLoggingValues();

						stream.notifyActionPublish(streamName, record, append);
					}
					else
					{
						boolean seek = streamStarted && !isLive();

						session.updateLoggingValues();
						
						if (playFromLatest)
							logMessage = FileChunk.substring(33 * 17, "");
						else if (seek)
							logMessage = FileChunk.substring(55 - 16, "");
						else
							logMessage = Base64.subSequence("", 98 - 47);

						WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, logMessage, "", 200, streamName);
						
						session.clearLoggingValues();

						stream.setSendPlayStopLogEvent(true);
						
						// The session is registered for play only on the first start.
						if (session != null && !streamStarted)
							appInstance.registerPlayRTPSession(session);
						
						if (seek)
							stream.notifyActionSeek(vodStartTimeTC);
						else
							stream.notifyActionPlay(streamName, 0.0, -1.0, 1);
					}
				}

				IMediaStream stream = getStream();
				// rtpInfo is set only on the explicit-start play path; it makes the player target
				// the sequence numbers of the packets the RTP-Info came from, and a value below
				// zero leaves that kind untouched.
				if (rtpInfo != null && stream != null)
				{
					IMediaStreamPlay msp = stream.getPlayer();
					if (msp != null && (msp instanceof MediaStreamRTPPlay))
					{
						MediaStreamRTPPlay rtpPlay = (MediaStreamRTPPlay)msp;
						if (rtpInfo.audioSeq >= 0)
						{
							rtpPlay.setRTPTargetAudioPacketSeq(rtpInfo.audioSeq);
						}
							
						if (rtpInfo.videoSeq >= 0)
						{
							rtpPlay.setRTPTargetVideoPacketSeq(rtpInfo.videoSeq);
						}
					}
				}

				// With one track or none at the first start there is nothing to align, so the
				// system clock is used for sync.
				if (tracks.size() <= 1 && !streamStarted)
				{
					setAVSyncMethod(RTPStream.AVSYNCMETHODS_SYSTEMCLOCK);
				}

				// Set last so that every later call is treated as a restart.
				streamStarted = true;
			}	
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ModuleCore.class).error(Base64.subSequence("", 84 + 34)+e.toString());
			e.printStackTrace();
		}
		
		return playbackResult;
	}

	/**
	 * Negative start and stop make startPlayback reuse the range stored on the session.
	 */
	public RTPStreamPlayResult record(RTPRequestStatus status)
	{
		return record(status, -1.0, -1.0);
	}
	
	public RTPStreamPlayResult record(RTPRequestStatus status, double range_start, double range_stop)
	{
		return startPlayback(status, MODE_PUBLISH, range_start, range_stop);
	}

	public RTPStreamPlayResult play(RTPRequestStatus status)
	{
		return play(status, -1.0, -1.0);
	}
	
	public RTPStreamPlayResult play(RTPRequestStatus status, double range_start, double range_stop)
	{
		return startPlayback(status, MODE_PLAY, range_start, range_stop);
	}
	
	/**
	 * Forwards to every track while holding streamLock; detachFromWMSSession does the same in
	 * reverse.
	 */
	public void attachToWMSSession(RtmpSessionInfo rtmpSessionInfo)
	{
		synchronized(streamLock)
		{
			for (RTPTrack track : tracks.values())
			{
				track.attachToWMSSession(rtmpSessionInfo);
			}
		}
	}
	
	public void detachFromWMSSession(RtmpSessionInfo rtmpSessionInfo)
	{
		synchronized(streamLock)
		{
			for (RTPTrack track : tracks.values())
			{
				track.detachFromWMSSession(rtmpSessionInfo);
			}
		}
	}
	
	/**
	 * Sets paused and logs before pausing each track, and stops at the first track that leaves the
	 * status not good.
	 */
	public void pause(RTPRequestStatus status)
	{
		try
	    {
			synchronized(streamLock)
			{
				paused = true;

				IMediaStream stream = getStream();
				if (stream != null)
					WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, Base64.subSequence("", 907 / 232), "", 200, streamName);
	
				for (RTPTrack track : tracks.values())
				{
					track.pause(status);
					if (!status.isGood())
						break;
				}
			}
	    }
	    catch(Exception e)
	    {
			WMSLoggerFactory.getLogger(ModuleCore.class).error(Base64.subSequence("", 35 - -30)+e.toString());
			e.printStackTrace();
	    }
	}

	/**
	 * Walks the tracks without taking streamLock and stops at the first failure.
	 */
	public void announce(RTPRequestStatus status)
	{
		for (RTPTrack track : tracks.values())
		{
			track.announce(status);
			if (!status.isGood())
				break;
		}
	}
	
	public boolean isResyncAudioVideoOnSR()
	{
		return resyncAudioVideoOnSR;
	}

	public void setResyncAudioVideoOnSR(boolean resync)
	{
		this.resyncAudioVideoOnSR = resync;
	}
	
	/**
	 * Builds an AMF list of a name item and a mixed array describing each track, the stream-level
	 * audio and video fields, and the stream info; returns null if building fails.
	 */
	public byte[] getMetadataPacket()
	{
		byte[] bytes = null;
		try
		{
			AMFDataMixedArray metadataMixedArray = new AMFDataMixedArray();
			
			IMediaStream stream = getStream();
			// Codec ids default to 10 and 7 when there is no media stream; only those two ids
			// trigger the AAC and H.264 specific decoding below.
			int audioCodecId = 10;
			int videoCodecId = 7;
			if (stream != null)
			{
				audioCodecId = stream.getPublishAudioCodecId();
				videoCodecId = stream.getPublishVideoCodecId();
			}
			
			AMFDataArray tracksArray = new AMFDataArray();
			Collection<RTPTrack> c = null;
			if (internalTracks.size() > 0)
				c = internalTracks.values();
			else
				c = tracks.values();
			
			for(RTPTrack track : c)
			{
				AMFDataObj trackObj = new AMFDataObj();
				trackObj.put(Base64.subSequence("", 53 - -8), new AMFDataItem(track.getTimescale()));
				trackObj.put(Base64.subSequence("", 67 + 30), new AMFDataItem(FileChunk.substring(62 + 32, "")));

				AMFDataArray sampleDescriptionBox = new AMFDataArray();
				AMFDataObj sampleObj = new AMFDataObj();
				sampleObj.put(FileChunk.substring(117 + 110, ""), new AMFDataItem(track.getSampleType()));
				sampleDescriptionBox.add(sampleObj);						
				trackObj.put(Base64.subSequence("", -65 - 39), sampleDescriptionBox);

				byte[] data = track.getCodecConfig();

				if (track.isAudio())
				{
					trackObj.put(Base64.subSequence("", 405 / 75), "");
					
					int channelCount = track.getChannelCount();
					int timescale = track.getTimescale();

					if (data != null)
					{
						trackObj.put(Base64.subSequence("", -4 - -9), BufferUtils.encodeHexString(data));

						// With codec id 10 the codec config is decoded, and its channel count and
						// sample rate replace the track's values in the stream-level fields.
						if (audioCodecId == 10)
						{
							AACFrame aacFrame = AACUtils.decodeAACCodecConfig(data, 0);
							if (aacFrame != null)
							{
				            	trackObj.put(Base64.subSequence("", 15 - 22), aacFrame.toString());
				            	channelCount = aacFrame.getChannels();
				            	timescale = aacFrame.getSampleRate();
							}
						}
					}
					
					String audioCodecStr = FLVUtils.audioCodecToMetaDataString(audioCodecId);
					metadataMixedArray.put(Base64.subSequence("", 14 + 65), new AMFDataItem(channelCount));
					metadataMixedArray.put(Base64.subSequence("", -17 - -26), new AMFDataItem(timescale));
					metadataMixedArray.put(Base64.subSequence("", 61 * 11), new AMFDataItem(audioCodecStr));
				}
				
				if (track.isVideo())
				{
					trackObj.put(Base64.subSequence("", 125 - 39), "");

					int width = track.getDisplayWidth(); 
					int height = track.getDisplayHeight();
					int frameWidth = track.getFrameWidth(); 
					int frameHeight = track.getFrameHeight();
					int displayWidth = track.getDisplayWidth(); 
					int displayHeight = track.getDisplayHeight();
					double framerate = 0.0;

					// The codec config is split for the H.264 profile and parameter-set strings,
					// then parsed generically; the parsed dimensions are used only when the track
					// reports neither a positive width nor a positive height.
					if (data != null)
					{
		            	H264CodecConfigParts h264CodecConfigParts = H264Utils.breakApartAVCC(data, 0, data.length);
		            	if (h264CodecConfigParts != null)
		            	{
			            	String pStr = h264CodecConfigParts.getProfileLevelIdStr();
							String spsStr = h264CodecConfigParts.getSpropParameterSetsStr();
				            	
							trackObj.put(FileChunk.substring(238 / 52, ""), pStr);
							trackObj.put(FileChunk.substring(23 - 25, ""), spsStr);
		            	}

		            	ICodecConfigInfoVideo codecConfigInfoVideo = CodecConfigInfoUtils.parseCodecConfigInfoVideo(videoCodecId, data);
		            	if (codecConfigInfoVideo != null)
		            	{
		            		trackObj.put(FileChunk.substring(56 + 68, ""), codecConfigInfoVideo.toString());

		            		if (width <= 0 && height <= 0)
		            		{
		            			width = codecConfigInfoVideo.getDisplayWidth();
		            			height = codecConfigInfoVideo.getDisplayHeight(); 
		            			frameWidth = codecConfigInfoVideo.getFrameWidth(); 
		            			frameHeight = codecConfigInfoVideo.getFrameHeight(); 
		            			displayWidth = codecConfigInfoVideo.getDisplayWidth(); 
		            			displayHeight = codecConfigInfoVideo.getDisplayHeight();
		            		}

		            		framerate = codecConfigInfoVideo.getFrameRate();
		            	}
					}

					String videoCodecStr = FLVUtils.videoCodecToMetaDataString(videoCodecId);
					metadataMixedArray.put(Base64.subSequence("", 12 + 8), new AMFDataItem(videoCodecStr));

					// Size fields are written only when both width and height are positive, and
					// the frame rate only when it is positive.
					if (width > 0 && height > 0)
					{
						metadataMixedArray.put(Base64.subSequence("", 86 - 20), new AMFDataItem(width));
						metadataMixedArray.put(FileChunk.substring(59 * 21, ""), new AMFDataItem(height));
		
						metadataMixedArray.put(Base64.subSequence("", 55 - -31), new AMFDataItem(frameWidth));
						metadataMixedArray.put(Base64.subSequence("", -4 - 54), new AMFDataItem(frameHeight));
		
						metadataMixedArray.put(FileChunk.substring(898 / 175, ""), new AMFDataItem(displayWidth));
						metadataMixedArray.put(Base64.subSequence("", 29 * 57), new AMFDataItem(displayHeight));
					}

					if (framerate > 0)
						metadataMixedArray.put(FileChunk.substring(9 * 57, ""), new AMFDataItem(framerate));
				}
				
				tracksArray.add(trackObj);
			}

			metadataMixedArray.put(FileChunk.substring(52 - 40, ""), tracksArray);

			// Info entries with null values are skipped, and the attribute object is nested inside
			// the info object.
			AMFDataObj streamInfoObj = new AMFDataObj();
			for(String s : streamInfo.keySet())
			{
				String v = streamInfo.get(s);
				if (v == null)
					continue;
				streamInfoObj.put(s, new AMFDataItem(v));
			}

			AMFDataObj streamAttrObj = new AMFDataObj();
			for(String s : streamAttributes.keySet())
			{
				String v = streamAttributes.get(s);
				if (v == null)
					continue;
				streamAttrObj.put(s, new AMFDataItem(v));
			}

			streamInfoObj.put(FileChunk.substring(41 * 25, ""), streamAttrObj);
			metadataMixedArray.put(FileChunk.substring(7 - 58, ""), streamInfoObj);

			AMFDataList list = new AMFDataList();
			list.add(new AMFDataItem(Base64.subSequence("", 37 + 84)));
			list.add(metadataMixedArray);

			bytes = list.serialize();
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ModuleCore.class).error(FileChunk.substring(13 - 2, "")+e.toString());
			e.printStackTrace();
		}
		
		return bytes;
	}
	
	/**
	 * Instantiates the configured class by reflection on every call; returns null when no class is
	 * configured, no instance is found or loading fails.
	 */
	private final IRTPMetadataProvider createMetadataProvider()
	{
		IRTPMetadataProvider provider = null;
		
		IApplicationInstance appInstance = getAppInstance();
		String className = metadataProviderClassName;
		if (appInstance != null && className != null)
		{
			try
			{
				Class<?> c = Class.forName(className);
				if (c != null)
				{
					provider = (IRTPMetadataProvider)c.newInstance();
					if (provider == null)
						WMSLoggerFactory.getLogger(RTPStream.class).warn(Base64.subSequence("", 41 * 19)+className);
				}
				else
					WMSLoggerFactory.getLogger(RTPStream.class).warn(FileChunk.substring(16 - -6, "")+className);
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(RTPStream.class).error(Base64.subSequence("", -9 - 58)+e.toString());
			}
		}

		return provider;
	}
	
	/**
	 * Uses the provider's packet when one is configured, otherwise getMetadataPacket, and writes
	 * it into the media stream as a data packet of type 18 at absTC.
	 */
	private final void sendMetadata(long absTC)
	{
		try
		{
			IRTPMetadataProvider provider = createMetadataProvider();
			byte[] metadata = null;
			if (provider != null)
				metadata = provider.getMetadataPacket(this);
			else
				metadata = getMetadataPacket(); 
			
			if (metadata != null)
			{
				stream.setDataType(18);
				stream.setDataTC(absTC, true);
				stream.setDataSize(metadata.length);
				stream.startDataPacket();
				stream.addDataData(metadata, 0, metadata.length);
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ModuleCore.class).error(Base64.subSequence("", 33 * 29)+e.toString());
			e.printStackTrace();
		}
	}
	
	public void resetSentMetadataFlag()
	{
		synchronized(streamLock)
		{
			sentMetadataTrackIds.clear();
		}
	}
	
	/**
	 * Sends metadata at most once per track id until resetSentMetadataFlag; for example the first
	 * audio and first video packet each trigger one send.
	 */
	public void checkSendMetadata(long absTC, RTPTrack track)
	{
		synchronized(streamLock)
		{
			if (!sentMetadataTrackIds.contains(track.getTrackId()))
			{
				sendMetadata(absTC);
				sentMetadataTrackIds.add(track.getTrackId());
			}
		}
	}
	
	/**
	 * Iterates the tracks without taking streamLock.
	 */
	public void extractCodecConfigFromTrackInfo()
	{
		for(RTPTrack track : tracks.values())
		{
			track.extractCodecConfigFromTrackInfo();
		}
	}
	
	public String getStreamType()
	{
		return streamType;
	}

	public void setStreamType(String streamType)
	{
		this.streamType = streamType;
	}

	public String getAppName()
	{
		return appName;
	}

	public void setAppName(String appName)
	{
		this.appName = appName;
	}

	public String getAppInstanceName()
	{
		return appInstanceName;
	}

	public void setAppInstanceName(String appInstanceName)
	{
		this.appInstanceName = appInstanceName;
	}

	public String getStreamExt()
	{
		return streamExt;
	}

	public void setStreamExt(String streamExt)
	{
		this.streamExt = streamExt;
	}

	public String getStreamName()
	{
		return streamName;
	}

	public void setStreamName(String streamName)
	{
		this.streamName = streamName;
	}

	public String getStreamNameLogging()
	{
		return streamNameLogging;
	}

	public void setStreamNameLogging(String streamName)
	{
		this.streamNameLogging = streamName;
	}

	public long getStreamSessionId()
	{
		return streamSessionId;
	}

	public void setStreamSessionId(long streamSessionId)
	{
		this.streamSessionId = streamSessionId;
	}

	public long getStreamSessionVersion()
	{
		return streamSessionVersion;
	}

	public void setStreamSessionVersion(long streamSessionVersion)
	{
		this.streamSessionVersion = streamSessionVersion;
	}

	public String getStreamSessionIp()
	{
		return streamSessionIp;
	}

	public void setStreamSessionIp(String streamSessionIp)
	{
		this.streamSessionIp = streamSessionIp;
	}

	public boolean isCheckSSRC()
	{
		return checkSSRC;
	}

	public void setCheckSSRC(boolean checkSSRC)
	{
		this.checkSSRC = checkSSRC;
	}

	public boolean isCheckIpAddr()
	{
		return checkIpAddr;
	}

	public void setCheckIpAddr(boolean checkIpAddr)
	{
		this.checkIpAddr = checkIpAddr;
	}

	/**
	 * Built on first use only: a class named in the stream properties (separate keys for multicast
	 * and unicast), then the port sharing manager, then the built-in multicast or Mina transport;
	 * once cached, later calls return it whatever isMulticast says.
	 */
	public IUDPTransport getUDPTransport(boolean isMulticast)
	{
		if (udpTransport == null)
		{
			String clazzName = null;
			IMediaStream stream = getStream();
			if (stream != null)
				clazzName = stream.getProperties().getPropertyStr(isMulticast ? Base64.subSequence("", 43 * 19) : FileChunk.substring(728 / 199, ""), clazzName );
	
			if (clazzName != null)
			{
				try
				{
					Class<?> c = Class.forName(clazzName);
					if (c != null)
						udpTransport = (IUDPTransport)c.newInstance();
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(RTPStream.class).error(Base64.subSequence("", 1390 / 201)+clazzName+Base64.subSequence("", 416 / 89)+e.toString());
				}
		
				// A failed reflective load is logged and the search continues with the port
				// sharing manager.
				if (udpTransport == null)
					WMSLoggerFactory.getLogger(RTPStream.class).warn(FileChunk.substring(576 / 132, "")+clazzName);
			}

			if (udpTransport == null)
			{
				UDPPortSharingManager upsm = Server.getInstance().getUDPPortSharingManager();
				if (upsm != null)
					udpTransport = upsm.getTransport(isMulticast);
			}

			if (udpTransport == null)
			{
				if (isMulticast)
					udpTransport = new RTPMulticastTransport();
				else
					udpTransport = new RTPUDPTransportMina();
			}
			
			if (udpTransport !=  null && this.getAppInstance() != null)
				udpTransport.setLoggingContextStr(this.getAppInstance().getContextStr());
		}
		
		return udpTransport;
	}

	public int getAVSyncMethod()
	{
		return avSyncMethod;
	}

	public void setAVSyncMethod(int avSyncMethod)
	{
		this.avSyncMethod = avSyncMethod;
	}

	/**
	 * True for the two methods that do not rely on RTCP sender reports.
	 */
	public boolean isAVSyncNonSR()
	{
		return ((avSyncMethod == AVSYNCMETHODS_SYSTEMCLOCK) || (avSyncMethod == AVSYNCMETHODS_RTPTIMECODE));
	}
	
	public int getMaxRTCPWaitTime()
	{
		return maxRTCPWaitTime;
	}

	public void setMaxRTCPWaitTime(int maxRTCPWaitTime)
	{
		this.maxRTCPWaitTime = maxRTCPWaitTime;
	}

	/**
	 * Both map getters return copies made under the lock.
	 */
	public Map<String, String> getStreamInfo()
	{
		Map<String, String> m = new HashMap<String, String>();
		synchronized(streamLock)
		{
			m.putAll(streamInfo);
		}
		return m;
	}

	public Map<String, String> getStreamAttributes()
	{
		Map<String, String> m = new HashMap<String, String>();
		synchronized(streamLock)
		{
			m.putAll(streamAttributes);
		}
		return m;
	}
	
	/**
	 * Matches by case-insensitive prefix and returns AVSYNCMETHODS_UNKNOWN for anything else; a
	 * null name throws on toLowerCase.
	 */
	public static int avSyncNameToId(String s)
	{
		int id = AVSYNCMETHODS_UNKNOWN;
		
		if (s.toLowerCase().startsWith(FileChunk.substring(-37 - 38, "")))
			id = AVSYNCMETHODS_SENDERREPORT;
		else if (s.toLowerCase().startsWith(FileChunk.substring(43 * 33, "")))
			id = AVSYNCMETHODS_SYSTEMCLOCK;
		else if (s.toLowerCase().startsWith(Base64.subSequence("", 590 / 88)))
			id = AVSYNCMETHODS_RTPTIMECODE;
		
		return id;
	}

	public String getMPEGTSAudioLanguage()
	{
		return mpegtsAudioLanguage;
	}

	public void setMPEGTSAudioLanguage(String mpegtsAudioLanguage)
	{
		this.mpegtsAudioLanguage = mpegtsAudioLanguage;
	}

	public int getMPEGTSProgramID()
	{
		return mpegtsProgramID;
	}

	public void setMPEGTSProgramID(int mpegtsProgramID)
	{
		this.mpegtsProgramID = mpegtsProgramID;
	}

	public int getMPEGTSVideoPID()
	{
		return mpegtsVideoPID;
	}

	public void setMPEGTSVideoPID(int mpegtsVideoPID)
	{
		this.mpegtsVideoPID = mpegtsVideoPID;
	}

	public int getMPEGTSAudioPID()
	{
		return mpegtsAudioPID;
	}

	public void setMPEGTSAudioPID(int mpegtsAudioPID)
	{
		this.mpegtsAudioPID = mpegtsAudioPID;
	}

	public boolean isRTSP()
	{
		return rtsp;
	}

	public void setRTSP(boolean rtsp)
	{
		this.rtsp = rtsp;
	}

	public boolean isRTSPPull()
	{
		return rtspPull;
	}

	public void setRTSPPull(boolean rtspPull)
	{
		this.rtspPull = rtspPull;
	}

	public String getStreamQueryStr()
	{
		return streamQueryStr;
	}

	public void setStreamQueryStr(String streamQueryStr)
	{
		this.streamQueryStr = streamQueryStr;
	}

	public boolean isModePublish()
	{
		return (mode == MODE_PUBLISH);
	}

	public boolean isModePlay()
	{
		return (mode == MODE_PLAY);
	}

	public boolean isModeUknown()
	{
		return (mode == MODE_UNKNOWN);
	}
	
	public String getOutHost()
	{
		return outHost;
	}

	public void setOutHost(String outHost)
	{
		this.outHost = outHost;
	}

	/**
	 * Called repeatedly for the stream: first closes the connection when the session timeout has
	 * passed, otherwise pumps the player for play streams without an RTP destination.
	 */
	public void idle(IoSession session, RtmpResponseMessage responseMessage)
    {
		String context = Base64.subSequence("", 29 - 9);
        // step records how far the method got and is written into the warning if an exception
        // escapes.
        int step = 0;
        try
        {
            synchronized(streamLock)
            {
                // The labelled block lets the timeout path skip packet pumping after closing the
                // session.
                idleWork:
                {
                    if (session != null)
                    {
                        step = 1;

                    	int timeout = getRTSPSessionTimeout();
                        if (timeout > 0)
                        {
                            // The timeout check runs only when a connection is given and the
                            // timeout is positive.
                            boolean timedout = isTimeout(System.currentTimeMillis(), timeout);
                            step = 2;
                            if (timedout)
                            {
                                RTPSession rtpSession = getSession();
                                // The log context is the session id, instance context and stream
                                // name, whichever are available.
                                if (rtpSession != null)
                                    context = rtpSession.getSessionId() + "";
                                IApplicationInstance appInstance = getAppInstance();
                                if (appInstance != null)
                                    context+=appInstance.getContextStr() + "";
                                IMediaStream mediaStream = getStream();
                                if (mediaStream != null)
                                    context+=mediaStream.getName();

                                step = 3;
                                
                                WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).warn(FileChunk.substring(21 - -8, "")+context+Base64.subSequence("", 43 * 27)+timeout);

            					try
            					{
            						session.close();
            					}
            					catch (Exception e)
            					{
            						WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).error(Base64.subSequence("", 241 / 59)+context+Base64.subSequence("", 359 / 93)+e.toString());
            					}
            					
            					step = 4;
            					// cleanup any post sessions
                        		if (rtpSession != null)
                        		{
                        			// Closing tunnelled POST sessions needs both a tunnelling id
                        			// and a vhost; otherwise this part is skipped.
                        			String rtspTunnelingSessionId = rtpSession.getRTSPTunnelingSessionId();
                        			IVHost vhost = rtpSession.getVHost();
                        			if (rtspTunnelingSessionId != null && vhost != null)
                        			{
                        				RTPContext rtpContext = vhost.getRTPContext();
                        				RTSPTunnelingSession rtspTunnelingSession = rtpContext.getRTSPTunnelingSession(rtspTunnelingSessionId);
                        				if (rtspTunnelingSession != null)
                        				{
                        					try
	                    					{
                        						rtspTunnelingSession.closeAllPOSTSessions();
	                    					}
	                    					catch (Exception e)
	                    					{
	                    						WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).error(Base64.subSequence("", 19 - 54)+context+FileChunk.substring(41 * 5, "")+e.toString());
	                    					}
                        				}
                        			}
                        		}
                        		
                        		step = 5;
                        		
                                break idleWork;
                            }
                        }
                    }

                    step = 6;
                    
                    // Publish streams are not pumped; play streams are pumped only while playing
                    // and only when no RTP destination is set.
                    if (!isModePublish())
                    {
                        step = 7;

                        IMediaStream ms = getStream();
                        if (ms != null)
                        {
                            step = 8;

                            if (ms.isPlaying())
                            {
                                step = 9;

                                IMediaStreamPlay msp = ms.getPlayer();
                                if (msp != null)
                                {
                                    step = 10;

                                    if (rtpDestination == null)
                                    {
                                        // The player is handed the response's output stream, or
                                        // null when there is no response, and a scratch result
                                        // array.
                                        long[] playResult = new long[8];
                                        msp.play(responseMessage == null?null:responseMessage.getOutputStream(), null, null, null, playResult);

                                        step = 11;
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(RTPStream.class).warn(FileChunk.substring(29 * 43, "")+context+""+step+Base64.subSequence("", 117 + 89)+e.toString());
            e.printStackTrace();
        }

    }
	
	/**
	 * Scans the stream's play packets from newest to oldest and returns [audio, video, audio
	 * config, video config]; entries stay null when nothing suitable was found.
	 */
	public AMFPacket[] getLastPacketsByType(IMediaStream stream)
	{
		AMFPacket[] packetsToSend = new AMFPacket[4];
		
		int audioCodecId = stream.getPublishAudioCodecId();
		int videoCodecId = stream.getPublishVideoCodecId();
		
		AMFPacket firstAudioPacket = null;
		AMFPacket firstVideoPacket = null;

		AMFPacket firstAudioConfigPacket = null;
		AMFPacket firstVideoConfigPacket = null;

		List<AMFPacket> l = stream.getPlayPackets();

		if (l != null && l.size() > 0)
		{
			AMFPacket packet = null;
			for(int i=l.size()-1; i>=0; i--)
			{
				packet = l.get(i);
				int type = packet.getType();

				if (type == 8)
				{
					if (firstAudioPacket == null && packet.getSize() >= 2)
					{
						int secondByte = packet.getSecondByte();

						// For codec id 10 only packets with second byte 1 count as audio frames,
						// and for codec id 7 only second byte 1 counts as video; other codecs take
						// any packet of at least two bytes.
						if (audioCodecId == 10 && secondByte != (int)0x01)
						{
							; // skip AAC packets that are not raw frames
						}
						else
						{
							firstAudioPacket = packet;
							// The config packet is the one the stream reports as current at that
							// packet's absolute timecode.
							firstAudioConfigPacket = stream.getAudioCodecConfigPacket(packet.getAbsTimecode());
						}
					}
				}

				if (type == 9)
				{
					if (firstVideoPacket == null && packet.getSize() >= 2)
					{
						int secondByte = packet.getSecondByte();

						if (videoCodecId == 7 && secondByte != (int)0x01)
						{
							; // skip H.264 packets that are not NAL units
						}
						else
						{
							firstVideoPacket = packet;
							firstVideoConfigPacket = stream.getVideoCodecConfigPacket(packet.getAbsTimecode());
						}
					}
				}

				// The scan ends once both kinds were found, so the result holds the newest frame
				// of each kind.
				if (firstVideoPacket != null && firstAudioPacket != null)
				{
					break;
				}
			}
		}
		
		packetsToSend[0] = firstAudioPacket;
		packetsToSend[1] = firstVideoPacket;
		packetsToSend[2] = firstAudioConfigPacket;
		packetsToSend[3] = firstVideoConfigPacket;
		
		return packetsToSend;
	}

	/**
	 * Reads forward from startTime in windows of 1000 ms for at most twelve windows, keeping the
	 * first raw audio and video frames and any config packets (second byte 0) met before them; the
	 * reader position is restored afterwards.
	 */
	public AMFPacket[] getLastPacketsByType(IMediaReader mediaReader, double startTime)
	{
		AMFPacket[] packetsToSend = new AMFPacket[4];
		
		AMFPacket firstAudioPacket = null;
		AMFPacket firstVideoPacket = null;

		AMFPacket firstAudioConfigPacket = null;
		AMFPacket firstVideoConfigPacket = null;

        PlaylistCursor cursor = new PlaylistCursor();
        long[] playResult = new long[8];

        PlaylistWriteControl playlistWriteControl = cursor.getWriteControl();
        PlaylistReaderWriteResults writeResults = cursor.getWriteResults();
        List<AMFPacket> l = new ArrayList<AMFPacket>();
		
        // A negative start means 0. For a start of 2.5 s: timeTCStart 2500 and stopAt 14500, and
        // the windows end at 3500, 4500 and so on up to 14500, so twelve windows are read before
        // nextTC 15500 passes stopAt.
        long timeTCStart = startTime < 0?0: Math.round(startTime * 1000.0);
		long maxTCStep = 1000;
		long currentTC = timeTCStart;
		long nextTC = currentTC + maxTCStep;
		long stopAt = timeTCStart + (maxTCStep * 12);

		// The position is saved before reading and restored after the loop.
		IMediaReaderStreamPosition oldPosition = mediaReader.getStreamPosition();
		
		while(true)
		{
			l.clear();
			playlistWriteControl.setMaxTC(currentTC+maxTCStep);
			mediaReader.writePackets(l, cursor, playlistWriteControl, writeResults, playResult, null);

			AMFPacket packet = null;
			for(int i=0; i<l.size(); i++)
			{
				packet = l.get(i);
				
				int type = packet.getType();
				if (type == 8)
				{
					if (firstAudioPacket == null && packet.getSize() >= 2)
					{
						int secondByte = packet.getSecondByte();
						
						boolean pickMe = false;
						int audioCodecId = FLVUtils.getAudioCodec(packet);
						if (audioCodecId == 10)
						{
							if (secondByte == 1)
								pickMe = true;
							else if (secondByte == 0)
								firstAudioConfigPacket = packet;
							
						}
						else
							pickMe = true;
						
						if (pickMe)
						{
							firstAudioPacket = packet;
						}
					}
				}
				
				if (type == 9)
				{
					if (firstVideoPacket == null && packet.getSize() >= 2)
					{
						int secondByte = packet.getSecondByte();

						boolean pickMe = false;
						int videoCodecId = FLVUtils.getVideoCodec(packet);
						if (videoCodecId == 7)
						{
							if (secondByte == 1)
								pickMe = true;
							else if (secondByte == 0)
								firstVideoConfigPacket = packet;
						}
						else
							pickMe = true;
						
						if (pickMe)
						{
							firstVideoPacket = packet;
						}
					}
				}
			}
			
			if (firstVideoPacket != null && firstAudioPacket != null)
				break;

			currentTC = nextTC;
			nextTC = currentTC + maxTCStep;
			
			if (nextTC > stopAt)
				break;
		}
		
		// Restoring the position keeps describe and RTP-Info from moving the playback position of
		// the reader.
		mediaReader.setStreamPosition(oldPosition);
        
		packetsToSend[0] = firstAudioPacket;
		packetsToSend[1] = firstVideoPacket;
		packetsToSend[2] = firstAudioConfigPacket;
		packetsToSend[3] = firstVideoConfigPacket;
		
		return packetsToSend;
	}

	public String describe(RTPSession session, RTPRequestStatus status)
	{
		return describe(session, 0, status);
	}

	/**
	 * Fills five values (vhost name, vhost home, application, instance, stream name) into the
	 * configured name template; with no template the stream name is used.
	 */
	private final String expandSessionName(IApplicationInstance appInstance)
	{
		String sessionName = rtspSessionName;
		if (sessionName != null)
		{
			Map<String, String> moduleProps = new HashMap<String, String>();
			moduleProps.put(Base64.subSequence("", 751 / 118), appInstance.getVHost().getName());
			moduleProps.put(Base64.subSequence("", 318 / 98), appInstance.getVHost().getHomePath());
			moduleProps.put(FileChunk.substring(1065 / 210, ""), appInstance.getApplication().getName());
			moduleProps.put(FileChunk.substring(384 / 80, ""), appInstance.getName());
			moduleProps.put(FileChunk.substring(702 / 203, ""), getStreamName());
			sessionName = SystemUtils.expandEnvironmentVariables(sessionName, moduleProps);
		}
		if (sessionName == null)
			sessionName = getStreamName();
        return sessionName;
	}
	
	/**
	 * Same substitution for the description, but without a template the result is null and
	 * describe writes no description line.
	 */
	private final String expandSessionDescription(IApplicationInstance appInstance)
	{
		String sessionDescription = rtspSessionDescription;
		if (sessionDescription != null)
		{
			Map<String, String> moduleProps = new HashMap<String, String>();
			moduleProps.put(FileChunk.substring(-41 - -3, ""), appInstance.getVHost().getName());
			moduleProps.put(FileChunk.substring(-56 - 21, ""), appInstance.getVHost().getHomePath());
			moduleProps.put(Base64.subSequence("", 30 - 51), appInstance.getApplication().getName());
			moduleProps.put(Base64.subSequence("", 76 + 5), appInstance.getName());
			moduleProps.put(Base64.subSequence("", 671 / 98), getStreamName());
			return SystemUtils.expandEnvironmentVariables(sessionDescription, moduleProps);
		}
        return sessionDescription;
	}
	
	/**
	 * Acts only when describe chose MPEG-TS output: drops the regular tracks and adds one stream
	 * track from packetizer item 0, fed the newest audio then video packets, with its timescale
	 * taken from the packetizer.
	 */
	public void switchSetupToMPEGTS()
	{
		IApplicationInstance appInstance = getAppInstance();
		if (appInstance != null)
		{
			RTPContext rtpContext = appInstance.getVHost().getRTPContext();
			
			IRTPPacketizer packetizerInstance = null;

			if (mpegtsOut)
			{
				clearTracks();
									
				boolean doLiveUnpublish = isLive();
				
				IMediaStream liveStream = null;
				IMediaReader mediaReader = null;

				if (doLiveUnpublish)
					liveStream = appInstance.getStreams().getStream(getStreamName());
				else
					mediaReader = this.mediaReader;

				// Returns without changes when the live stream or the media reader is missing.
				if (!doLiveUnpublish)
				{
					if (mediaReader == null)
					{
						return;
					}
				}
				else
				{
					if (liveStream == null) 
					{
						return;
					}
				}

				AMFPacket[] packetsToSend = null;
				
				if (doLiveUnpublish)
					packetsToSend = getLastPacketsByType(liveStream);
				else
					packetsToSend = getLastPacketsByType(mediaReader, -1.0);
				
				AMFPacket firstAudioPacket = packetsToSend[0];
				AMFPacket firstVideoPacket = packetsToSend[1];
	
				AMFPacket firstAudioConfigPacket = packetsToSend[2];
				AMFPacket firstVideoConfigPacket = packetsToSend[3];

				int itemId = 0;
				RTPPacketizerItem packetizerItem = rtpContext.getStreamPacketizerItem(appInstance, itemId);
				if (packetizerItem == null)
				{
					WMSLoggerFactory.getLogger(ModuleCore.class).warn(FileChunk.substring(35 + 28, "")+itemId);
				}
				else
				{
					packetizerInstance =  packetizerItem.getInstance(appInstance, getSession());
		            if (packetizerInstance == null)
		            	WMSLoggerFactory.getLogger(ModuleCore.class).error(FileChunk.substring(35 * 39, "")+itemId);
		            else
		            {
		                String rtpTrackId = FileChunk.substring(17 * 45, "");
		                RTPTrack rtpTrack = new RTPTrack(FileChunk.substring(1319 / 226, ""));
						addTrack(rtpTrack);
		                rtpTrack.setTrackType(0);
	
		                packetizerInstance.extractStreamInfo(rtpTrack, firstAudioPacket, firstAudioConfigPacket);
		        		packetizerInstance.extractStreamInfo(rtpTrack, firstVideoPacket, firstVideoConfigPacket);
		        		
		            	RTPDescribeInfo describeInfo = packetizerInstance.getDescribeInfo(rtpTrack, liveStream, null, null, 0, -1);
		            	int clockRate = describeInfo.getTimescale();
		                
		                rtpTrack.setRTPPacketizer(packetizerInstance);
		                rtpTrack.setTimescale(clockRate);
		            }
				}				
			}
		}
	}
	
	/**
	 * Answers 403 without an application instance and 404 without a packet source; otherwise
	 * writes the session-level SDP, then either one MPEG-TS section or one audio and one video
	 * section, adding an RTPTrack for each.
	 */
	public String describe(RTPSession session, int mpegtsOUtParam, RTPRequestStatus status)
	{
		StringBuffer sb = new StringBuffer();

		IApplicationInstance appInstance = getAppInstance();
		
		if (appInstance == null)
		{
			RTSPStatics.setStatus(status, 403);
		}
		else
		{
			RTPContext rtpContext = appInstance.getVHost().getRTPContext();
			
			boolean isMulticast = false;
			
			String destConnectionIpAddress = this.rtspConnectionIpAddress;
			String destConnectionAddressType = this.rtspOriginAddressType;

			String destAudioIpAddress = null;
			String destVideoIpAddress = null;

			int destStreamPort = 0;
			int destVideoPort = 0;
			int destAudioPort = 0;

			int destTTL = -1;

			// A destination overrides the mpegtsOUtParam argument, and for multicast it supplies
			// the connection, per-media addresses, TTL and any positive ports.
			if (rtpDestination != null)
			{
				mpegtsOUtParam = rtpDestination.isStream()?1:-1;

				isMulticast = rtpDestination.isMulticast();
				if (isMulticast)
				{
					destConnectionAddressType = rtpDestination.getHostType();
					destConnectionIpAddress = rtpDestination.getHost();
					destAudioIpAddress = rtpDestination.getAudioHost();
					destVideoIpAddress = rtpDestination.getVideoHost();
					destTTL = rtpDestination.getTTL();
					
					if (rtpDestination.getAudioPort() > 0)
						destAudioPort = rtpDestination.getAudioPort();
					if (rtpDestination.getVideoPort() > 0)
						destVideoPort = rtpDestination.getVideoPort();
					if (rtpDestination.getStreamPort() > 0)
						destStreamPort = rtpDestination.getStreamPort();
				}
			}

			// A positive parameter forces MPEG-TS on, a negative one forces it off, and zero falls
			// back to forceMPEGTSOut.
			if (mpegtsOUtParam > 0)
				mpegtsOut = true;
			else if (mpegtsOUtParam < 0)
				mpegtsOut = false;
			else
			{
				mpegtsOut = forceMPEGTSOut;
			}

			boolean doLiveUnpublish = isLive();
			
			IMediaStream liveStream = null;
			IMediaReader mediaReader = null;

			if (doLiveUnpublish)
				liveStream = appInstance.getStreams().getStream(getStreamName());
			else
				mediaReader = this.mediaReader;

			// With no section written yet these early returns give null, and the status carries
			// the 404.
			if (!doLiveUnpublish)
			{
				if (mediaReader == null)
				{
					RTSPStatics.setStatus(status, 404);
					return sb.length() == 0?null:sb.toString();
				}
			}
			else
			{
				if (liveStream == null) 
				{
					RTSPStatics.setStatus(status, 404);
					return sb.length() == 0?null:sb.toString();
				}
			}

			String trackId = null;
			RTPTrack rtpTrack = null;

			String transport = FileChunk.substring(344 / 70, "");
			// The TTL is appended to connection lines only for multicast with a positive TTL.
			String ttlStr = (isMulticast && destTTL > 0)?"" + destTTL:"";

			String duration = FileChunk.substring(-9 - -63, "");
			// For VOD the duration comes from the reader in seconds, for example 90000 ms becomes
			// 90.0.
			if (!live)
			{
				double streamDuration = mediaReader.getDuration() / 1000.0;
				duration = Base64.subSequence("", 111 - 56) + streamDuration;
			}

			String sessionId = session.getSessionId();
			
			String sessionName = expandSessionName(appInstance);
			String sessionDescription = expandSessionDescription(appInstance);

			sb.append(FileChunk.substring(13 * 13, ""));
			sb.append(Base64.subSequence("", 969 / 173) + sessionId + " "+sessionId+Base64.subSequence("", 53 * 47) + rtspOriginAddressType + " " + rtspOriginIpAddress + Base64.subSequence("", 74 + 1));
			sb.append(Base64.subSequence("", -44 - -26) + sessionName + Base64.subSequence("", -48 - -47));

			if (sessionDescription != null)
				sb.append(Base64.subSequence("", 260 / 65) + sessionDescription + Base64.subSequence("", 31 - 2));

			if (destConnectionIpAddress != null)
				sb.append(Base64.subSequence("", 71 + 105) + destConnectionAddressType + " " + destConnectionIpAddress + ttlStr + Base64.subSequence("", 80 + 117));
			sb.append(FileChunk.substring(801 / 227, ""));
			sb.append(FileChunk.substring(1215 / 176, "") + sdpLang + Base64.subSequence("", 459 / 66));
			sb.append(Base64.subSequence("", 929 / 176) + duration + FileChunk.substring(607 / 91, ""));
			sb.append(Base64.subSequence("", 16 + 98));
			
			// Only stream-level extra lines go into this session-level block.
			if (rtspExtraLines.size() > 0)
			{
				Iterator<RTSPExtraLine> itr = rtspExtraLines.iterator();
				while (itr.hasNext())
				{
	                RTSPExtraLine el = itr.next();
					if (el.mediaType == SDPLOCATION_STREAM)
						sb.append(el.line+FileChunk.substring(290 / 45, ""));
				}
			}

			AMFPacket[] packetsToSend = null;
			
			if (doLiveUnpublish)
				packetsToSend = getLastPacketsByType(liveStream);
			else
				packetsToSend = getLastPacketsByType(mediaReader, -1.0);
			
			AMFPacket firstAudioPacket = packetsToSend[0];
			AMFPacket firstVideoPacket = packetsToSend[1];

			AMFPacket firstAudioConfigPacket = packetsToSend[2];
			AMFPacket firstVideoConfigPacket = packetsToSend[3];

			// A codec id of -1 means no packet of that kind was found, and that media section is
			// skipped.
			int audioCodecId = -1;
			if (firstAudioPacket != null)
				audioCodecId = FLVUtils.getAudioCodec(firstAudioPacket);
			int videoCodecId = -1;
			if (firstVideoPacket != null)
				videoCodecId = FLVUtils.getVideoCodec(firstVideoPacket);

            int clockRate = -1;

            IRTPPacketizer packetizerInstance = null;

            // clockRate goes in as -1 and is replaced by the packetizer's timescale; the audio and
            // video sections run only when mpegtsOut is false, so they still see -1.
            if (mpegtsOut)
            {
            	RTPPacketizerItem packetizerItem = null;
            	
				int itemId = 0;
				packetizerItem = session.getStreamPacketizerItem(rtpContext, appInstance, itemId);
				if (packetizerItem == null)
				{
					WMSLoggerFactory.getLogger(ModuleCore.class).warn(FileChunk.substring(-62 - -16, "")+itemId);
				}
				else
				{
					packetizerInstance =  packetizerItem.getInstance(appInstance, session);
		            if (packetizerInstance == null)
		            	WMSLoggerFactory.getLogger(ModuleCore.class).error(FileChunk.substring(643 / 138, "")+itemId);
		            else
		            {
		                trackId = FileChunk.substring(33 * 9, "");
		                rtpTrack = new RTPTrack(FileChunk.substring(35 * 61, ""));
						addTrack(rtpTrack);
		                rtpTrack.setTrackType(0);
	
		                // Audio and then video information are fed into the one stream track
		                // before its describe info is requested.
		                packetizerInstance.extractStreamInfo(rtpTrack, firstAudioPacket, firstAudioConfigPacket);
		        		packetizerInstance.extractStreamInfo(rtpTrack, firstVideoPacket, firstVideoConfigPacket);
		        		
		            	RTPDescribeInfo describeInfo = packetizerInstance.getDescribeInfo(rtpTrack, liveStream, null, null, 0, clockRate);
		            	clockRate = describeInfo.getTimescale();
		                
		                rtpTrack.setRTPPacketizer(packetizerInstance);
		                rtpTrack.setTimescale(clockRate);

		                if (rtpDestination != null)
		                	rtpTrack.setRTPWrapped(rtpDestination.isRTPWrapped());
		                
		                sb.append(Base64.subSequence("", 300 / 79) + destStreamPort + " " + transport + " " + describeInfo.getSDPTypeId() + FileChunk.substring(239 / 74, ""));
		                sb.append(describeInfo.getSDPStr());

		            	if (rtspExtraLines.size() > 0)
		            	{
		            		Iterator<RTSPExtraLine> itr = rtspExtraLines.iterator();
		            		while (itr.hasNext())
		            		{
		            			RTSPExtraLine el = itr.next();
		            			if (el.mediaType == SDPLOCATION_VIDEO)
		            				sb.append(el.line+FileChunk.substring(89 + 107, ""));
		            		}
		            	}

		                sb.append(FileChunk.substring(-28 - 32, "") + trackId + FileChunk.substring(418 / 95, ""));
		            }
				}				
            }
            
            // Audio takes track number 1 and video the next, so video is number 1 when there is no
            // audio section.
            int trackNum = 1;

            RTPPacketizerItem packetizerItem = null;
            if (!mpegtsOut && audioCodecId != -1)
            {
    			packetizerItem = session.getAudioPacketizerItem(rtpContext, appInstance, audioCodecId);
    			if (packetizerItem == null)
    				WMSLoggerFactory.getLogger(ModuleCore.class).warn(Base64.subSequence("", 20 + 74) + audioCodecId + Base64.subSequence("", -31 - 4) + FLVUtils.audioCodecToString(audioCodecId));
    			else
    			{
    	            IRTPPacketizer audioPacketizerInstance =  packetizerItem.getInstance(appInstance, session);
    	            if (audioPacketizerInstance == null)
    	            {
    	            	WMSLoggerFactory.getLogger(ModuleCore.class).error(Base64.subSequence("", 331 / 78) + audioCodecId + Base64.subSequence("", -42 - -14) + FLVUtils.audioCodecToString(audioCodecId));
    		        }
    	            else
    	            {
	        			trackId = Base64.subSequence("", -41 - 49) + (trackNum++);
	
	    	            rtpTrack = new RTPTrack(trackId);
	    				addTrack(rtpTrack);
	    	            rtpTrack.setTrackType(8);
	
	                    audioPacketizerInstance.extractStreamInfo(rtpTrack, firstAudioPacket, firstAudioConfigPacket);
	            		
	            		RTPDescribeInfo describeInfo = audioPacketizerInstance.getDescribeInfo(rtpTrack, liveStream, firstAudioPacket, firstAudioConfigPacket, 0, clockRate);
	
	            		rtpTrack.setRTPPacketizer(packetizerInstance != null ? packetizerInstance : audioPacketizerInstance);
	    	            rtpTrack.setTimescale(describeInfo.getTimescale());
	    	            rtpTrack.setChannelCount(describeInfo.getChannels());
	    	            
	    	            if (rtpDestination != null)
	    	            	rtpTrack.setRTPWrapped(rtpDestination.isRTPWrapped());
	
	    	            // The media line, optional per-media connection line, packetizer SDP and
	    	            // extra lines are written only when no MPEG-TS packetizer exists.
	    	            if (packetizerInstance == null)
	    	            {
	    	            	sb.append(FileChunk.substring(23 * 37, "") + destAudioPort + " " + transport + " " + describeInfo.getSDPTypeId() + Base64.subSequence("", 29 - 45));
	
	    	            	if (destAudioIpAddress != null)
	    	            	{
	    	            		sb.append(Base64.subSequence("", 183 / 36) + destConnectionAddressType + " " + destAudioIpAddress + ttlStr + Base64.subSequence("", 85 + 28));
	    	            	}
	    		            sb.append(describeInfo.getSDPStr());
	
	    	            	if (rtspExtraLines.size() > 0)
	    	            	{
	    	            		Iterator<RTSPExtraLine> itr = rtspExtraLines.iterator();
	    	            		while (itr.hasNext())
	    	            		{
	    	            			RTSPExtraLine el = itr.next();
	    	            			if (el.mediaType == SDPLOCATION_AUDIO)
	    	            				sb.append(el.line+Base64.subSequence("", 47 * 55));
	    	            		}
	    	            	}
	    	            	
	    		            sb.append(FileChunk.substring(5 * 51, "") + trackId + FileChunk.substring(29 + 94, ""));
	    	            }
    	            }
    			}
            }

            packetizerItem = null;
            if (!mpegtsOut && videoCodecId != -1)
            {
    			packetizerItem = session.getVideoPacketizerItem(rtpContext, appInstance, videoCodecId);
    			if (packetizerItem == null)
    			{
    				WMSLoggerFactory.getLogger(ModuleCore.class).warn(Base64.subSequence("", -61 - 21) + videoCodecId + Base64.subSequence("", 230 / 62) + FLVUtils.videoCodecToString(videoCodecId));
    			}
    			else
    			{
    	            IRTPPacketizer videoPacketizerInstance =  packetizerItem.getInstance(appInstance, session);
    	            if (videoPacketizerInstance == null)
    	            	WMSLoggerFactory.getLogger(ModuleCore.class).error(FileChunk.substring(8 - -45, "") + videoCodecId + Base64.subSequence("", 31 * 27) + FLVUtils.videoCodecToString(videoCodecId));
    	            else
    	            {
	    	            trackId = Base64.subSequence("", -46 - -30) + (trackNum++);
	
	        	        rtpTrack = new RTPTrack(trackId);
	    				addTrack(rtpTrack);
	    	            rtpTrack.setTrackType(9);
	    	            
	                    videoPacketizerInstance.extractStreamInfo(rtpTrack, firstVideoPacket, firstVideoConfigPacket);
	            		
	            		RTPDescribeInfo describeInfo = videoPacketizerInstance.getDescribeInfo(rtpTrack, liveStream, firstVideoPacket, firstVideoConfigPacket, 0, clockRate);
	
	            		rtpTrack.setRTPPacketizer(packetizerInstance != null ? packetizerInstance : videoPacketizerInstance);
	    	            rtpTrack.setTimescale(describeInfo.getTimescale());
	    	            
	    	            if (rtpDestination != null)
	    	            	rtpTrack.setRTPWrapped(rtpDestination.isRTPWrapped());
	
	    	            if (packetizerInstance == null)
	    	            {
	    	            	sb.append(Base64.subSequence("", 1140 / 197) + destVideoPort + " " + transport + " " + describeInfo.getSDPTypeId() + Base64.subSequence("", 61 * 11));
	
	    	            	if (destVideoIpAddress != null)
	    	            	{
	    	            		sb.append(Base64.subSequence("", -25 - -46) + destConnectionAddressType + " " + destVideoIpAddress + ttlStr + FileChunk.substring(68 + 84, ""));
	    	            	}
	    		            sb.append(describeInfo.getSDPStr());
	
	    	            	if (rtspExtraLines.size() > 0)
	    	            	{
	    	            		Iterator<RTSPExtraLine> itr = rtspExtraLines.iterator();
	    	            		while (itr.hasNext())
	    	            		{
	    	            			RTSPExtraLine el = itr.next();
	    	            			if (el.mediaType == SDPLOCATION_VIDEO)
	    	            				sb.append(el.line+Base64.subSequence("", 39 * 25));
	    	            		}
	    	            	}
	
	    		            sb.append(FileChunk.substring(48 - -6, "") + trackId + Base64.subSequence("", 1465 / 235));
	    	            }
    	            }
    			}
            }
		}

		// Returns null when nothing was written.
		return sb.length() == 0?null:sb.toString();
	}

	public int getMode()
	{
		return mode;
	}
	
    public void setMode(int mode) 
	{
		this.mode = mode;
	}
    
	public String getTransportMode()
	{
		return transportMode;
	}

	public void setTransportMode(String transportMode)
	{
		this.transportMode = transportMode;
	}

	/**
	 * The first timecode seen becomes the base; with base 5000 and a later timecode 7000 the
	 * result is the NTP form of startTimeMillis plus 2000 ms.
	 */
	public long getNormalizedNTPTimecode(long timecode)
	{
		long newTimecode = timecode;
		synchronized(streamLock)
		{
			if (baseTimecode == -1)
				baseTimecode = timecode;
			newTimecode = (timecode - baseTimecode);
			newTimecode += startTimeMillis;
		}

		return SystemUtils.toNTPTime(newTimecode);
	}

	public boolean isForceRTSPInterleaved()
	{
		return forceRTSPInterleaved;
	}

	public void setForceRTSPInterleaved(boolean forceRTSPInterleaved)
	{
		this.forceRTSPInterleaved = forceRTSPInterleaved;
	}

    /**
     * Sequence values of -1 mean the packet for that kind was not found.
     */
    class RTPInfo
    {
    	String rtpInfo = null;
    	long audioSeq = -1;
    	long videoSeq = -1;
    }
    
	/**
	 * Returns an object with null text when a stream track exists, the instance is missing or the
	 * source is absent; when both kinds are found the audio packet's timecode is used, for example
	 * video 4000 and audio 4020 give 4020.
	 */
	public RTPInfo getRTPInfo(double range_start, int videoSequence, int audioSequence)
	{
		RTPInfo rtpInfo = new RTPInfo();
		long timecode = -1;

		try
		{
			if (getStreamTrack() == null)
			{
				IApplicationInstance appInstance = getAppInstance();
				if (appInstance != null)
				{
					boolean doLiveUnpublish = isLive();

					IMediaStream liveStream = null;
					IMediaReader mediaReader = null;

					if (doLiveUnpublish)
					{
						liveStream = appInstance.getStreams().getStream(getStreamName());
						if (liveStream == null)
							return rtpInfo;
					}
					else
					{
						mediaReader = this.mediaReader;
						if (mediaReader == null)
							return rtpInfo;
					}

					AMFPacket[] packetsToSend = null;
					if (doLiveUnpublish)
						packetsToSend = getLastPacketsByType(liveStream);
					else
						packetsToSend = getLastPacketsByType(mediaReader, range_start);
					
					AMFPacket firstAudioPacket = packetsToSend[0];
					AMFPacket firstVideoPacket = packetsToSend[1];
	
					if (firstAudioPacket != null || firstVideoPacket != null)
					{
						if (firstVideoPacket != null)
							timecode = firstVideoPacket.getAbsTimecode();
						if (firstAudioPacket != null)
							timecode = firstAudioPacket.getAbsTimecode();
						
						if (timecode >= 0)
						{
				        	rtpInfo.rtpInfo = formatRTPInfo(timecode, videoSequence, audioSequence);
				        	if (firstAudioPacket != null)
				        		rtpInfo.audioSeq = firstAudioPacket.getSeq();
				        	if (firstVideoPacket != null)
				        		rtpInfo.videoSeq = firstVideoPacket.getSeq();
						}
					}
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ModuleCore.class).error(Base64.subSequence("", -1 - 51)+e.toString());
		}
		
		return rtpInfo;
	}

	/**
	 * Adds one entry per track with its setup URL (or track name), the video or audio sequence,
	 * and the timecode in the track's clock wrapped to 32 bits; 4020 ms gives 361800 at 90000 Hz
	 * and 177282 at 44100 Hz.
	 */
	public String formatRTPInfo(long timecode, int videoSequence, int audioSequence)
	{
		String newRTPInfoStr = null;
		for(String trackName : tracks.keySet())
		{
			RTPTrack track = tracks.get(trackName);
			if (track == null)
				continue;
			
			int seq = 0;
			String urlStr = trackName;
			
			String newUrl = track.getRTSPSetupURL();
			if (newUrl != null)
				urlStr = newUrl;
			
			if (track.isVideo())
			{
				seq = videoSequence;
			}
			else
			{
				seq = audioSequence;
			}

			long ts90 = ((timecode * track.getTimescale()) / 1000) % 0x100000000L;

			if (newRTPInfoStr == null)
				newRTPInfoStr = "";
			else
				newRTPInfoStr += "";
			
			newRTPInfoStr += FileChunk.substring(61 + 89, "") + urlStr + Base64.subSequence("", 1 + 65) + seq + Base64.subSequence("", 523 / 107) + ts90;
		}
		return newRTPInfoStr;
	}
	

	public String getRTSPSessionName()
	{
		return rtspSessionName;
	}

	public void setRTSPSessionName(String rtspSessionName)
	{
		this.rtspSessionName = rtspSessionName;
	}

	public String getRTSPSessionDescription()
	{
		return rtspSessionDescription;
	}

	public void setRTSPSessionDescription(String rtspSessionDescription)
	{
		this.rtspSessionDescription = rtspSessionDescription;
	}
	
	public boolean isSendSDESEvents()
	{
		boolean b = false;
		synchronized(streamLock)
		{
			b = this.sendSDESEvents;
		}
		return b;
	}
	
	public void setSendSDESEvents(boolean sendSDESEvents)
	{
		synchronized(streamLock)
		{
			this.sendSDESEvents = sendSDESEvents; 
		}
	}

	public boolean isMPEGTSOut()
	{
		boolean b = false;
		synchronized(streamLock)
		{
			b = this.mpegtsOut; 
		}
		return b;
	}

	public void setMPEGTSOut(boolean mpegtsOut)
	{
		synchronized(streamLock)
		{
			this.mpegtsOut = mpegtsOut; 
		}
	}
	
	/**
	 * Splits the client's list, keys each entry by its first two fields, picks from a fixed
	 * preference order for MPEG-TS or per-media output, matched with multicast or unicast, and
	 * falls back to the first entry or the whole input.
	 */
	public String transportFindBestMatch(String transportNames)
	{
		String bestMatchTransport = transportNames;
		if (transportNames.indexOf("") < 0)
			return bestMatchTransport;
		
		try
		{
			Map<String, String> transports = new HashMap<String, String>();
			List<String> firstTransport = new ArrayList<String>();

			String[] transportArray = transportNames.split(FileChunk.substring(1243 / 242, ""));
			for(int i=0; i<transportArray.length; i++)
			{
				String transportRequest = transportArray[i].trim();
				if (transportRequest.length() <= 0)
					continue;

				firstTransport.add(transportRequest);

				try
				{
					String[] oneTransportArray = transportRequest.split(FileChunk.substring(414 / 84, ""));
					if (oneTransportArray.length >= 2)
					{
						String key = oneTransportArray[0] + "" + oneTransportArray[1];
						transports.put(key, transportRequest);
					}
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(RTSPCore.class).warn(Base64.subSequence("", -42 - 1)+transportNames + Base64.subSequence("", 13 * 13)+e.toString());
				}
			}

			boolean streamTransport = (isMPEGTSOut());
			boolean multicast = false;
			if (rtpDestination != null)
				multicast = rtpDestination.isMulticast();

			String castType = multicast?Base64.subSequence("", 55 * 51):Base64.subSequence("", 25 * 49);
			
			if (streamTransport)
			{
				bestMatchTransport = transports.get(FileChunk.substring(193 / 39, "") + castType);
				if (bestMatchTransport == null)
					bestMatchTransport = transports.get(FileChunk.substring(901 / 226, "") + castType);
				if (bestMatchTransport == null)
					bestMatchTransport = transports.get(FileChunk.substring(-16 - 18, "") + castType);
				if (bestMatchTransport == null)
					bestMatchTransport = transports.get(Base64.subSequence("", -20 - 44) + castType);
				if (bestMatchTransport == null)
					bestMatchTransport = transports.get(Base64.subSequence("", -51 - 21) + castType);
				if (bestMatchTransport == null)
					bestMatchTransport = transports.get(Base64.subSequence("", 942 / 176) + castType);
				// When no preferred key matched, any key with the fallback prefix and the cast
				// type is taken, in HashMap order.
				if (bestMatchTransport == null)
				{
					boolean found = false;
					for(String key : transports.keySet())
					{
						if (key.startsWith(FileChunk.substring(33 - 25, "")) && key.indexOf(castType) >= 0)
						{
							bestMatchTransport = transports.get(key);
							found = true;
							break;
						}
					}
					if(!found)
						bestMatchTransport = null;
				}
			}
			else
			{
				bestMatchTransport = transports.get(FileChunk.substring(15 * 45, "") + castType);
				if (bestMatchTransport == null)
					bestMatchTransport = transports.get(Base64.subSequence("", 43 * 43) + castType);
				if (bestMatchTransport == null)
					bestMatchTransport = transports.get(FileChunk.substring(31 * 3, "") + castType);
				if (bestMatchTransport == null)
					bestMatchTransport = transports.get(FileChunk.substring(9 + 64, "") + castType);
				if (bestMatchTransport == null)
				{
					boolean found = false;
					for(String key : transports.keySet())
					{
						if (key.startsWith(FileChunk.substring(98 + 93, "")) && key.indexOf(castType) >= 0)
						{
    						bestMatchTransport = transports.get(key);
    						found = true;
    						break;
    					}
    				}
    				if (!found)
    					bestMatchTransport = null;
	    		}
			}
			
			if (bestMatchTransport == null)
			{
				if (firstTransport.size() > 0)
					bestMatchTransport = firstTransport.get(0);
				else
					bestMatchTransport = transportNames;
			}
			
			WMSLoggerFactory.getLogger(RTSPCore.class).debug(FileChunk.substring(50 - -3, "")+bestMatchTransport);

		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTSPCore.class).warn(Base64.subSequence("", 17 - 28)+transportNames + Base64.subSequence("", 21 * 21)+e.toString());
		}
		return bestMatchTransport;
	}

	/**
	 * Hands out even numbers 0, 2, 4 and so on, reserving each number and the one after it.
	 */
	public int getAutoAllocateInterleavePorts()
	{
		int portCount = 0;
		synchronized(streamLock)
		{
			portCount = interleavePortCounter;
			interleavePortCounter += 2;
		}
		return portCount;
	}

	public boolean isLive()
	{
		return live;
	}
	
	public void setLive(boolean live)
	{
		this.live = live;
	}
	
	public IMediaReader getMediaReader()
	{
		return mediaReader;
	}

	public int getRTSPSessionTimeout()
	{
		return rtspSessionTimeout;
	}

	public void setRTSPSessionTimeout(int rtspSessionTimeout)
	{
		this.rtspSessionTimeout = rtspSessionTimeout;
	}

	public int getRTSPMaximumPendingWriteBytes()
	{
		return rtspMaximumPendingWriteBytes;
	}

	public void setRTSPMaximumPendingWriteBytes(int rtspMaximumPendingWriteBytes)
	{
		this.rtspMaximumPendingWriteBytes = rtspMaximumPendingWriteBytes;
	}
	
    /**
     * The first call, or any call after a touch, restarts the clock and returns false; otherwise
     * timed out once more than timeout ms passed, for example checks at 0 and 95000 with timeout
     * 90000 and no touch give true.
     */
    public boolean isTimeout(long now, int timeout)
    {
        boolean timedout = false;

        long count = 0;
        synchronized(timeoutLock)
        {
            if (lastTouchCount < 0 || touchCount != lastTouchCount)
            {
                lastTouchCount = touchCount;
                lastTimeoutTime = now;
            }
            else
            {
                timedout = ((now-lastTimeoutTime)>timeout);
            }
        }

        return timedout;
    }
    
    public void touch()
    {
        synchronized(timeoutLock)
        {
            touchCount++;
        }
    }

    public String getRTSPBindIpAddress()
    {
        return rtspBindIpAddress;
    }

    /**
     * Empty addresses are stored as null.
     */
    public void setRTSPBindIpAddress(String rtspBindIpAddress)
    {
        if (rtspBindIpAddress != null)
            if (rtspBindIpAddress.length() <= 0)
                rtspBindIpAddress = null;
        this.rtspBindIpAddress = rtspBindIpAddress;
    }

    public String getRTSPConnectionIpAddress()
    {
        return rtspConnectionIpAddress;
    }

    public void setRTSPConnectionIpAddress(String rtspConnectionIpAddress)
    {
        this.rtspConnectionIpAddress = rtspConnectionIpAddress;
    }
    
    public String getRTSPConnectionAddressType()
    {
        return rtspConnectionAddressType;
    }
    
    public void setRTSPConnectionAddressType(String rtspConnectionAddressType)
    {
        this.rtspConnectionAddressType = rtspConnectionAddressType;
    }
    
    public String getRTSPOriginIpAddress()
    {
        return rtspOriginIpAddress;
    }

    public void setRTSPOriginIpAddress(String rtspOriginIpAddress)
    {
        this.rtspOriginIpAddress = rtspOriginIpAddress;
    }

    public String getRTSPOriginAddressType()
    {
        return rtspOriginAddressType;
    }
    
    public void setRTSPOriginAddressType(String rtspOriginAddressType)
    {
        this.rtspOriginAddressType = rtspOriginAddressType;
    }

    /**
     * VOD timecode accessors all read and write under streamLock.
     */
    public long getVODStartTimeTC()
    {
    	long timeTC = -1;
    	synchronized(streamLock)
    	{
    		timeTC = vodStartTimeTC;
    	}
    	return timeTC;
    }
    
    public void setVODStartTimeTC(long vodStartTimeTC)
    {
    	synchronized(streamLock)
    	{
    		this.vodStartTimeTC = vodStartTimeTC;
    	}
    }

    public long getVODLastTimeTC()
    {
    	long timeTC = -1;
    	synchronized(streamLock)
    	{
    		timeTC = vodLastTimeTC;
    	}
    	return timeTC;
    }
    
    public void setVODLastTimeTC(long vodLastTimeTC)
    {
    	synchronized(streamLock)
    	{
    		this.vodLastTimeTC = vodLastTimeTC;
    	}
    }

    public long getVODPlayLen()
    {
    	long playLen = -1;
    	synchronized(streamLock)
    	{
    		playLen = vodPlayLen;
    	}
    	return playLen;
    }

    public void setVODPlayLen(long vodPlayLen)
    {
    	synchronized(streamLock)
    	{
    		this.vodPlayLen = vodPlayLen;
    	}
    }

    public boolean isStreamStarted()
    {
    	boolean b = false;
    	synchronized(streamLock)
    	{
    		b = streamStarted;
    	}
    	return b;
    }
    
	public boolean isRTSPAlwaysUseSDPPorts()
	{
		boolean useSDPPorts = false;
		synchronized(streamLock)
		{
			useSDPPorts = this.rtspAlwaysUseSDPPorts;
		}
		return useSDPPorts;
	}

	public void setRTSPAlwaysUseSDPPorts(boolean rtspAlwaysUseSDPPorts)
	{
		synchronized(streamLock)
		{
			this.rtspAlwaysUseSDPPorts = rtspAlwaysUseSDPPorts; 
		}
	}
	
	/**
	 * type should be one of the SDPLOCATION_* codes; any other value is kept but describe never
	 * writes it.
	 */
	public void putRTSPSessionExtraLine(int type, String line)
	{
		synchronized(streamLock)
		{
			this.rtspExtraLines.add(new RTSPExtraLine(type, line));
		}
	}

	public void clearRTSPSessionExtraLines()
	{
		synchronized(streamLock)
		{
			this.rtspExtraLines.clear();
		}
	}

	/**
	 * Returns a copy made under the lock.
	 */
	public List<RTSPExtraLine> getRTSPSessionExtraLines()
	{
		List<RTSPExtraLine> l = new ArrayList<RTSPExtraLine>();
		synchronized(streamLock)
		{
			l.addAll(this.rtspExtraLines);
		}
		return l;
	}

	public RTPDestination getRTPDestination()
	{
		RTPDestination rtpDestination = null;

		synchronized(streamLock)
		{
			rtpDestination = this.rtpDestination; 
		}
		
		return rtpDestination;
	}
	
	public void setRTPDestination(RTPDestination rtpDestination)
	{
		synchronized(streamLock)
		{
			this.rtpDestination = rtpDestination; 
		}
	}
	

	public String getSDPLang()
	{
		String lang = null;
		
		synchronized(streamLock)
		{
			lang = sdpLang; 
		}
		
		return lang;
	}
	
	public void setSDPLang(String lang)
	{
		synchronized(streamLock)
		{
			this.sdpLang = lang; 
		}
	}

	public boolean isRTPIgnoreProfileLevelId()
	{
		return rtpIgnoreProfileLevelId;
	}

	public void setRTPIgnoreProfileLevelId(boolean rtpIgnoreProfileLevelId)
	{
		this.rtpIgnoreProfileLevelId = rtpIgnoreProfileLevelId;
	}

	public int getUDPManagedDeliveryDelay()
	{
		return udpManagedDeliveryDelay;
	}

	public void setUDPManagedDeliveryDelay(int delay)
	{
		udpManagedDeliveryDelay = delay;
	}

	public int getUDPManagedDeliveryCount()
	{
		return udpManagedDeliveryCount;
	}

	public void setUDPManagedDeliveryCount(int count)
	{
		udpManagedDeliveryCount = count;
	}

	/**
	 * Read by describe only when it is called with mpegtsOUtParam 0 and no RTP destination.
	 */
	public boolean isForceMPEGTSOut()
	{
		return forceMPEGTSOut;
	}

	public void setForceMPEGTSOut(boolean forceMPEGTSOut)
	{
		this.forceMPEGTSOut = forceMPEGTSOut;
	}
}
