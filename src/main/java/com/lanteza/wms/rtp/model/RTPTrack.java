/*
 * Holds the per-track state of an RTP stream (codec parameters, transport options, UDP port pairs
 * or interleaved channel numbers) and moves packets between the network and the stream. A call
 * order drives it: announce picks a depacketizer name, and setup parses the client transport. For
 * publishing, setup creates the depacketizer; for playing, it chooses a destination, wrapping and
 * interleaving. Then record or play calls bind to open the RTP and RTCP ports. Incoming packets
 * reach the two inner handlers, which pass them to the depacketizer under the owning stream's
 * lock; outgoing packets leave through sendRTPMessage and sendRCTPMessage, either framed onto an
 * output stream or sent by UDP. unbind and shutdown release the ports and the depacketizer.
 */
package com.lanteza.wms.rtp.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.NetworkUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.h264.H264CodecConfigParts;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.model.CodecConfigInfoUtils;
import com.lanteza.wms.media.model.ICodecConfigInfoVideo;
import com.lanteza.wms.rtp.depacketizer.IRTPDePacketizer;
import com.lanteza.wms.rtp.depacketizer.RTPDePacketizerFactory;
import com.lanteza.wms.rtp.depacketizer.RTPDePacketizerItem;
import com.lanteza.wms.rtp.packetizer.IRTPPacketizer;
import com.lanteza.wms.rtsp.RTSPCore;
import com.lanteza.wms.rtsp.RTSPStatics;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStream;
import com.lanteza.wms.util.RTPUtils;
import com.lanteza.wms.vhost.IVHost;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RTPTrack
{

	/**
	 * Attribute names that callers can use as keys for addTrackInfo and getTrackInfo.
	 */
	static public final String STREAMINFO_SAMPLETYPE = "sample-type";
	static public final String STREAMINFO_TIMESCALE = "timescale";
	static public final String STREAMINFO_CHANNELCOUNT = "channel-count";
	static public final String STREAMINFO_PARAMETERSETS = "sprop-parameter-sets";
	static public final String STREAMINFO_CLIPRECT = "cliprect";
	static public final String STREAMINFO_CONFIG = "config";
	
	static public final String STREAMINFO_CONFIGURATION = "configuration";
	static public final String STREAMINFO_PROFILELEVELID = "profile-level-id";
	
	static public final String STREAMINFO_SESSIONCONNECTIONDATA = "connectiondata";
	static public final String STREAMINFO_AUXILIARYDATASIZELENGTH = "auxiliarydatasizelength";
	static public final String STREAMINFO_CONSTANTSIZE = "constantsize";
	static public final String STREAMINFO_CONSTANTDURATION = "constantduration";
	static public final String STREAMINFO_MAXDISPLACEMENT = "maxdisplacement";
	static public final String STREAMINFO_DEINTERLEAVEBUFFERSIZE = "de-interleavebuffersize";
	static public final String STREAMINFO_SIZELENGTH = "sizelength";
	static public final String STREAMINFO_INDEXLENGTH = "indexlength";
	static public final String STREAMINFO_INDEXDELTALENGTH = "indexdeltalength";
	static public final String STREAMINFO_CTSDELTALENGTH = "ctsdeltalength";
	static public final String STREAMINFO_DTSDELTALENGTH = "dtsdeltalength";
	static public final String STREAMINFO_RANDOMACCESSINDICATION = "randomaccessindication";
	static public final String STREAMINFO_STREAMSTATEINDICATION = "streamstateindication";
	
	/**
	 * Starting value of samplesPerFrame until setSamplesPerFrame changes it.
	 */
	public static final int SAMPLES_PERFRAME = 1024;
	
	/**
	 * 14 is a static RTP payload type, while 96 and 97 lie in the dynamic range, so those two only
	 * carry their meaning when the session maps them that way.
	 */
	public static final int RTPMAPTYPE_MP3 = 14;
	public static final int RTPMAPTYPE_H264 = 96;
	public static final int RTPMAPTYPE_AAC = 97;

	/**
	 * Replaced by the constructor, which always assigns the given id.
	 */
	private String trackId = Base64.subSequence("", 43 * 23);
	private RTPStream stream = null;
	/**
	 * Named attributes of this track; every read and write goes through the stream lock.
	 */
	private Map<String, String> trackInfoMap = new HashMap<String, String>();
	/**
	 * Type code tested by isStreamTrack, isAudio and isVideo (0, 8 and 9); any other value makes
	 * all three false.
	 */
	private int trackType = 0;
	
	/**
	 * Decoded frame size; 0 or less means unknown and makes the getters parse codecConfig lazily.
	 */
	private int frameWidth = 0;
	private int frameHeight = 0;
	
	/**
	 * Display size; when unset, the display getters fall back to the frame size.
	 */
	private int displayWidth = 0;
	private int displayHeight = 0;
	
	// message handlers
	private HandleRTPMessage rtpMessageHandler = new HandleRTPMessage(this);
	/**
	 * Built once per track and reused across bind calls, so the same handler objects are
	 * registered on UDP ports and on the session's interleaved channels.
	 */
	private HandleRTCPMessage rtcpMessageHandler = new HandleRTCPMessage(this);

	//stream state data
	private IRTPDePacketizer dePacketizer = null;
	/**
	 * Chosen in announce and looked up in setup to create the dePacketizer; only publishing
	 * streams create one.
	 */
	private String dePacketizerName = null;
	
	private int timescale = 0;
	private int channelCount = 0;
	private String sampleType = "";
	private String announceData = "";
	private boolean interleaved = false;
	/**
	 * Set only by setup when the stream assigns the channel numbers itself; it changes how
	 * getTransportStr reports channels.
	 */
	private boolean autoAllocateInterleave = false;
	/**
	 * Codec configuration bytes; setCodecConfig also keeps the SPS and PPS split out of them.
	 */
	private byte[] codecConfig = null;
	private byte[] sps = null;
	private List<byte[]> ppsList = null;
	private int samplesPerFrame = SAMPLES_PERFRAME;
	/**
	 * Defaults to true; setup recomputes it when an RTSP stream publishes.
	 */
	private boolean waitForFirstEnd = true;
	
	/**
	 * Track-level overrides; null means the stream's value is used.
	 */
	private String host = null;
	private String outHost = null;
	/**
	 * Taken from the shared SSRC generator in the constructor and reported by getTransportStr for
	 * mode 1 streams.
	 */
	private long ssrc = 0;

	private int maxPacketSize = 1438;
	private int rtpMapType = -1;
	private int bitrate = -1;
	
	/**
	 * Logging gates: a failed interleaved send logs once and clears its flag, and bind sets both
	 * back to true.
	 */
	private boolean rtpErrorLogged = true;
	private boolean rtcpErrorLogged = true;

	//outbound RTP out
	private IRTPPacketizer rtpPacketizer = null;
	private RTPPort rtpPort = null;
	private RTPPort rtcpPort = null;
	/**
	 * Remote RTP/RTCP port numbers, or channel numbers when interleaved; -1 until setup parses
	 * them.
	 */
	private int rtpOutPortNum = -1;
	private int rtcpOutPortNum = -1;

	/**
	 * Local UDP port pair; 0 or less means none is held, which makes addPorts and bind acquire
	 * one.
	 */
	private int rtpInPortNum = -1;
	private int rtcpInPortNum = -1;
	
	/**
	 * Passed to the ports in bind; setup and extractCodecConfigFromTrackInfo can override them.
	 */
	private int rtpTTL = 63;
	private int rtcpTTL = 63;

	private int rtpAddressCount = 1;
	private int rtcpAddressCount = 1;

	/**
	 * When false, bind opens no RTCP port and transport strings report one port or channel; setup
	 * clears it when a client gives a single port.
	 */
	private boolean rtcpEnabled = true;
	
	/**
	 * Copied onto the packetizer in bind; setup may change it for MPEG-TS output depending on the
	 * transport profile.
	 */
	private boolean rtpWrapped = true;
	
	/**
	 * Set in setup when the stream's RTPDestination matches the requested multicast mode; it then
	 * skips local port handling in bind and setup.
	 */
	private boolean usesRTPDestination = false;
	
	private String rtspSetupURL = null;
	
	/**
	 * Built lazily from the stream's out host and the out port, then kept.
	 */
	private InetSocketAddress rtpOutAddress = null;
	private InetSocketAddress rtcpOutAddress = null;

	/**
	 * The stream is not set here, so setStream must run before any method that takes the stream
	 * lock or reads stream values.
	 */
	public RTPTrack(String trackId)
	{
		this.trackId = trackId;
		ssrc = RTPSSRCGeneratorSingleton.getInstance().getNextSSRC();
	}
	
	public String getTrackId()
	{
		return trackId;
	}
	
	public void setTrackId(String trackId)
	{
		this.trackId = trackId;
	}
		
	public RTPStream getStream()
	{
		return stream;
	}

	public void setStream(RTPStream stream)
	{
		this.stream = stream;
	}

	public String getOutHost()
	{
		// Falls back to the stream's value when no track-level host was set.
		return outHost == null ? stream.getOutHost() : outHost;
	}

	public void setOutHost(String outHost)
	{
		this.outHost = outHost;
	}

	public String getHost()
	{
		return host == null ? stream.getHost() : host;
	}

	public void setHost(String host)
	{
		this.host = host;
	}
	
	public boolean isStreamTrack()
	{
		// trackType is guarded by the stream's lock, the same monitor the packet handlers hold
		// while dispatching.
		synchronized(stream.getStreamLock())
		{
			return trackType == 0;
		}
	}
	
	public boolean isAudio()
	{
		synchronized(stream.getStreamLock())
		{
			return trackType == 8;
		}
	}

	public boolean isVideo()
	{
		synchronized(stream.getStreamLock())
		{
			return trackType == 9;
		}
	}

	public int getTrackType()
	{
		synchronized(stream.getStreamLock())
		{
			return trackType;
		}
	}

	public void setTrackType(int trackType)
	{
		synchronized(stream.getStreamLock())
		{
			this.trackType = trackType;
		}
	}
	
	public List<String> getTrackInfoKeys()
	{
		// Copies the keys under the lock so callers can iterate the returned list without holding
		// it.
		List<String> keys = new ArrayList<String>();
		synchronized(stream.getStreamLock())
		{
			keys.addAll(trackInfoMap.keySet());
		}
		return keys;
	}

	public void addTrackInfo(String key, String value)
	{
		synchronized(stream.getStreamLock())
		{
			trackInfoMap.put(key, value);
		}
	}

	public String getTrackInfo(String key)
	{
		String track = null;
		synchronized(stream.getStreamLock())
		{
			track = trackInfoMap.get(key);
		}
		
		return track;
	}
	
	public int getVideoCodecId()
	{
		// Returns -1 while the stream has no media stream; the same holds for getAudioCodecId.
		int id = -1;
		IMediaStream mediaStream = stream.getStream();
		if(mediaStream != null)
			id = mediaStream.getPublishVideoCodecId();
		
		return id;
	}
	
	public int getAudioCodecId()
	{
		int id = -1;
		IMediaStream mediaStream = stream.getStream();
		if(mediaStream != null)
			id = mediaStream.getPublishAudioCodecId();
		
		return id;
	}
		
	/**
	 * Fills all four dimensions from codecConfig, parsed with the published video codec id.
	 * Nothing changes for non-video tracks, when no config is held, or when parsing yields null.
	 * The stream lock is reentrant, so the getters that already hold it can call this.
	 */
	private final void updateCodecDimensions()
	{
		if(isVideo() && codecConfig != null)
		{
			ICodecConfigInfoVideo codecConfigInfo = CodecConfigInfoUtils.parseCodecConfigInfoVideo(getVideoCodecId(), codecConfig);
			if(codecConfigInfo != null)
			{
				synchronized(stream.getStreamLock())
				{
					frameWidth = codecConfigInfo.getFrameWidth();
					frameHeight = codecConfigInfo.getFrameHeight();
					displayWidth = codecConfigInfo.getDisplayWidth();
					displayHeight = codecConfigInfo.getDisplayHeight();
				}
			}
		}
	}
	
	public int getDisplayWidth() 
	{
		synchronized(stream.getStreamLock())
		{
			// Parses lazily on first use; if parsing gives frameWidth 1920 and displayWidth 0,
			// this returns 1920 from frameWidth.
			if(this.displayWidth <= 0)
				updateCodecDimensions();
			
			return this.displayWidth > 0 ? this.displayWidth : this.frameWidth;
		}
	}
	
	public int getFrameWidth() 
	{
		synchronized(stream.getStreamLock())
		{
			// A width still at 0 after parsing causes a new parse on each call.
			if(this.frameWidth <= 0)
				updateCodecDimensions();

			return this.frameWidth;
		}
	}

	public void setFrameWidth(int frameWidth)
	{
		synchronized(stream.getStreamLock())
		{
			this.frameWidth = frameWidth;
		}
	}
	
	public void setDisplayWidth(int displayWidth)
	{
		synchronized(stream.getStreamLock())
		{
			this.displayWidth = displayWidth;
		}
	}

	public int getDisplayHeight() 
	{
		synchronized(stream.getStreamLock())
		{
			if(this.displayHeight <= 0)
				updateCodecDimensions();

			return this.displayHeight > 0 ? this.displayHeight : this.frameHeight;
		}
	}

	public int getFrameHeight() 
	{
		synchronized(stream.getStreamLock())
		{
			if(this.frameHeight <= 0)
				updateCodecDimensions();

			return this.frameHeight;
		}
	}

	public void setDisplayHeight(int displayHeight)
	{
		synchronized(stream.getStreamLock())
		{
			this.displayHeight = displayHeight;
		}
	}
	
	public void setFrameHeight(int frameHeight)
	{
		synchronized(stream.getStreamLock())
		{
			this.frameHeight = frameHeight;
		}
	}
	
	public boolean isCodecConfig()
	{
		synchronized(stream.getStreamLock())
		{
			return codecConfig != null;
		}
	}
	
	/**
	 * Returns the stored array itself, not a copy, so changes by callers reach the track; getPPS
	 * and getCodecConfig behave the same.
	 */
	public byte[] getSPS()
	{
		byte[] codecSPS = null;

		synchronized(stream.getStreamLock())
		{
			codecSPS = sps;
		}
		return codecSPS;
	}

	public List<byte[]> getPPS()
	{
		List<byte[]> codecPPS = null;
		synchronized(stream.getStreamLock())
		{
			codecPPS = ppsList;
		}
		return codecPPS;
	}

	public byte[] getCodecConfig()
	{
		byte[] config = null;
		synchronized(stream.getStreamLock())
		{
			config = codecConfig;
		}
		return config;
	}

	/**
	 * SPS and PPS are cleared first so values from an earlier config cannot outlive it; they are
	 * set again only when breakApartAVCC returns parts for the new bytes. Passing null clears all
	 * three.
	 */
	public void setCodecConfig(byte[] codecConfig)
	{
		synchronized(stream.getStreamLock())
		{
			this.codecConfig = codecConfig;

			ppsList = null;
			sps = null;
			
			if(this.codecConfig != null)
			{
				H264CodecConfigParts h264CodecConfigParts = H264Utils.breakApartAVCC(this.codecConfig, 0, this.codecConfig.length);
				if(h264CodecConfigParts != null)
				{
					ppsList = h264CodecConfigParts.ppss;
					sps = h264CodecConfigParts.sps;
				}
			}
		}
	}
	
	/**
	 * Reads a hex-encoded attribute from track info; returns null when the attribute is absent.
	 */
	public byte[] getConfigBytes()
	{
		byte[] configBytes = null;
		String configStr = getTrackInfo(Base64.subSequence("", 3 * 3));
		if(configStr != null)
		{
			configBytes = BufferUtils.decodeHexString(configStr);
		}
		return configBytes;
	}
	

	/**
	 * Returns null when the stream asks for the profile level id to be ignored, when the attribute
	 * is absent, or when hex decoding throws; the result feeds formatH264CodecConfig.
	 */
	public byte[] getProfileLevelIdBytes()
	{
		byte[] profileLevelIdBytes = null;
		String profileLevelId = getTrackInfo(Base64.subSequence("", 55 * 13));
		RTPStream rtpStream = getStream();
		boolean isRTPIgnoreProfileLevelId = false;
		if(rtpStream != null)
		{
			isRTPIgnoreProfileLevelId = rtpStream.isRTPIgnoreProfileLevelId();				
		}
		if(!isRTPIgnoreProfileLevelId && profileLevelId != null)
		{
			try
			{
				profileLevelIdBytes = BufferUtils.decodeHexString(profileLevelId.replace("", "").replace("", ""));
			}
			catch(Exception e)
			{
				profileLevelIdBytes = null;
			}			
		}
		return profileLevelIdBytes;
	}
	
	
	/**
	 * Rebuilds codec state from track attributes: video tracks get SPS, PPS and a config built
	 * from them, and audio tracks get their config from encoded attributes. Any track may also
	 * take its host, TTL and address count from the value read into cliprect. trackType and the
	 * attributes must be set first.
	 */
	public void extractCodecConfigFromTrackInfo()
	{
		byte[] codecConfigBytes = null;
		byte[] spsBytes = null;
		List<byte[]> ppsListBytes = null;
		
		if(isVideo())
		{
			if(codecConfigBytes == null)
			{
				String sprops = getTrackInfo(FileChunk.substring(65 + 82, ""));
				if(sprops != null)
				{
					// Each non-blank entry is Base64-decoded and classified by its H.264 NAL unit
					// type. A later SPS replaces an earlier one, while every PPS is kept in order.
					String[] spropAry = sprops.split(FileChunk.substring(119 + 108, ""));
					int ppsCount = 0;
					for(int i=0; i<spropAry.length;i++)
					{
						if(spropAry[i].trim().length()>0)
						{
							byte[] nalBytes = Base64.decode(spropAry[i].trim());
							if(nalBytes != null)
							{
								// The type is the low five bits of the first byte: 0x67 & 0x1F = 7
								// marks an SPS, and 0x68 gives 8, a PPS.
								int nalType = nalBytes[0] & 0x1F;
								if(nalType == 7)
								{
									spsBytes = nalBytes;
								}
								else if(nalType == 8)
								{
									if(ppsListBytes == null)
										ppsListBytes = new ArrayList<byte[]>();

									ppsListBytes.add(nalBytes);
									ppsCount++;
								}	
							}
						}

					}
								
					// A config needs at least one SPS and one PPS; without both, warnings are
					// logged and codecConfigBytes stays null.
					if(spsBytes != null && ppsCount > 0)
					{
						try
						{
							// Profile level id bytes, possibly null, go to the formatter; an
							// exception while formatting only logs a warning.
							codecConfigBytes = RTPUtils.formatH264CodecConfig(spsBytes, ppsListBytes, getProfileLevelIdBytes());
						}
						catch(Exception e)
						{
							WMSLoggerFactory.getLogger(RTPTrack.class).warn(Base64.subSequence("", 86 + 13)+e.toString());
						}
					}
					else
					{
						if(spsBytes == null)
							WMSLoggerFactory.getLogger(RTPTrack.class).warn(Base64.subSequence("", 1410 / 224));
						if(ppsListBytes == null)
							WMSLoggerFactory.getLogger(RTPTrack.class).warn(Base64.subSequence("", 767 / 111));
						else if(ppsListBytes.size() == 0)
							WMSLoggerFactory.getLogger(RTPTrack.class).warn(FileChunk.substring(95 + 7, ""));
					}
				}
			}
		}
		else if(isAudio())
		{
			String encodingName = getTrackInfo(Base64.subSequence("", 1208 / 217));
			// When the encoding name matches, the config comes from a Base64 attribute; a hex
			// config attribute read afterwards takes precedence when both exist.
			if(encodingName != null && encodingName.equalsIgnoreCase(FileChunk.substring(54 + 78, "")))
			{
				String configHex = getTrackInfo(FileChunk.substring(32 + 106, ""));
				if(configHex != null)
				{
					codecConfigBytes = Base64.decode(configHex);
				}
			}
			String config = getTrackInfo(Base64.subSequence("", 9 - -52));
			if(config != null)
			{
				codecConfigBytes = BufferUtils.decodeHexString(config);
			}
		}

		// A null result keeps the previous codecConfig. The field is written directly, so unlike
		// setCodecConfig no SPS or PPS are derived from it and the stream lock is not taken.
		if(codecConfigBytes != null)
			codecConfig = codecConfigBytes;
		
		// For video, SPS and PPS are always replaced, with null when the parameter sets were
		// missing.
		if(isVideo())
		{
			sps = spsBytes;
			ppsList = ppsListBytes;
		}
		
		String cliprect = getTrackInfo(FileChunk.substring(49 - -60, ""));
		// The track attribute wins; the stream-level value is the fallback.
		if(cliprect == null)
			cliprect = getStream().getStreamInfo(Base64.subSequence("", -26 - -52));
		
		if(cliprect != null)
		{
			String[] vals = cliprect.split(Base64.subSequence("", -28 - -6));
			// Only the third field is used; fewer than three fields leave host, TTL and address
			// counts untouched.
			if(vals.length >= 3)
			{
				String val = vals[2];
				String hostVal = null;
				if(val.indexOf("")>=0)
				{
					// Parts are host, TTL and address count in that order; a missing or unparsable
					// TTL or count keeps the current value, since the -1 default fails the >= 0
					// check.
					String[] args = val.split("");
					if(args.length > 0)
						host = args[0];

					if(args.length > 1)
					{
						int ttl = -1;
						try
						{
							ttl = Integer.parseInt(args[1]);
						}
						catch(Exception e)
						{
						}
						if(ttl >= 0)
						{
							rtpTTL = ttl;
							rtcpTTL = ttl;	
						}
					}
					
					if(args.length > 2)
					{
						int acount = -1;
						try
						{
							acount = Integer.parseInt(args[2]);
						}
						catch(Exception e)
						{
						}
						if(acount >= 0)
						{
							rtpAddressCount = acount;
							rtcpAddressCount = acount;	
						}
					}
					
				}
				else
				{
					// Otherwise the whole field becomes the host.
					host = val;
				}
				
			}
		}
				
	}

	
	
	/**
	 * Port number accessors synchronize on this object, not on the stream lock used by most other
	 * state.
	 */
	public synchronized int getRTPOutPortNum()
	{
		return rtpOutPortNum;
	}

	public synchronized void setRTPOutPortNum(int rtpPortNum)
	{
		this.rtpOutPortNum = rtpPortNum;
	}

	public synchronized int getRTCPOutPortNum()
	{
		return rtcpOutPortNum;
	}

	public synchronized void setRTCPOutPortNum(int rtcpPortNum)
	{
		this.rtcpOutPortNum = rtcpPortNum;
	}

	public IVHost getVHost()
	{
		return stream.getVHost();
	}
	
	/**
	 * Returns null when the stream has no virtual host.
	 */
	public RTPContext getRTPContext()
	{
		IVHost vhost = stream.getVHost();
		if(vhost != null)
			return vhost.getRTPContext();

		return null;
	}
	
	/**
	 * Interleaved tracks and tracks using an RTPDestination only get the packetizer setting, since
	 * their data does not use these ports. Ports are created once and reused, while their handler,
	 * TTL and address count are refreshed on every call.
	 */
	public void bind()
	{
		IRTPPacketizer packetizer = getRTPPacketizer();
		if(packetizer != null)
		{
			packetizer.setRTPWrapped(rtpWrapped);
		}
		
		if(!usesRTPDestination && !interleaved)
		{
			String nextBindHost = resolveBindHost();
			String nextHost = getOutHost();
			if(nextHost == null)
				nextHost = getRTPStream().getOutHost();

			boolean multicast = false;
			// A publishing stream's multicast state depends on the address it binds to; a playing
			// stream's depends on the host it sends to.
			if(getRTPStream().isModePublish())
				multicast = NetworkUtils.isAddressMulticast(nextBindHost);
			else
				multicast = NetworkUtils.isAddressMulticast(nextHost);
			
			// Multicast ports keep whatever in port numbers are held, while unicast ones get a
			// fresh pair when none is held; RTCP takes the next port, e.g. 6970 and 6971.
			if(!multicast && rtpInPortNum < 0)
			{			
				rtpInPortNum = getRTPContext().acquireUDPPortPair();
				rtcpInPortNum = rtpInPortNum + 1;
			}
						
			// Mode 1 is passed for publishing and 2 otherwise, following the same stream mode test
			// as above.
			int mode = getRTPStream().isModePublish() ? 1 : 2;
			if(rtpPort == null)
			{
				rtpPort = new RTPPort(nextBindHost, rtpInPortNum, nextHost, rtpOutPortNum, multicast);
				rtpPort.setTrack(this);
			}
			if(rtpPort != null)
			{
				rtpPort.setHandler(rtpMessageHandler);
				rtpPort.setTTL(rtpTTL);
				rtpPort.setAddressCount(rtpAddressCount);
				rtpPort.bind(mode);
			}
			
			if(isRTCP())
			{
				if(rtcpPort == null)
				{
					rtcpPort = new RTPPort(nextBindHost, rtcpInPortNum, nextHost, rtcpOutPortNum, multicast);
					rtcpPort.setTrack(this);
				}
				if(rtcpPort != null)
				{
					rtcpPort.setHandler(rtcpMessageHandler);
					rtcpPort.setTTL(rtcpTTL);
					rtcpPort.setAddressCount(rtcpAddressCount);
					rtcpPort.bind(mode);
				}
			}
		}

		// A new binding may log its first send failure again.
		rtpErrorLogged = true;
		rtcpErrorLogged = true;
	}
	
	/**
	 * Shuts down both ports and returns the local ports to the context; all fields are reset, so a
	 * second call does nothing more.
	 */
	public void unbind()
	{
		if(rtpPort != null)
			rtpPort.shutdown();
		
		rtpPort = null;

		if(rtcpPort != null)
			rtcpPort.shutdown();
		
		rtcpPort = null;

		if(rtpInPortNum > 0)
		{
			RTPContext context = getRTPContext();
			// A pair acquired together (even RTP port, RTCP one higher) is released with one call;
			// otherwise each number is released on its own, e.g. 6970/6971 in one call but
			// 6971/6980 in two.
			if(rtpInPortNum%2==0 && (rtpInPortNum+1 == rtcpInPortNum))
			{
				context.releaseUDPPortPair(rtpInPortNum);
			}
			else
			{
				context.releaseUDPPortPair(rtpInPortNum);
				context.releaseUDPPortPair(rtcpInPortNum);
			}
		}
		rtpInPortNum = -1;
		rtcpInPortNum = -1;
	}
	
	/**
	 * Unbinds first, then shuts down and drops the depacketizer, so packets that still reach the
	 * handlers are only counted.
	 */
	public void shutdown(RTPRequestStatus requestStatus)
	{
		unbind();
		
		if(dePacketizer != null)
			dePacketizer.shutdown(this);
		
		dePacketizer = null;
	}

	/**
	 * A multicast track or stream host is used as is; otherwise RTSP streams bind to their RTSP
	 * bind address and other streams to the host, which may be null.
	 */
	private final String resolveBindHost()
	{
		String nextBindHost = null;
		boolean multiCastSocket = false;
		
		String nextBindIp = getHost();
		if(nextBindIp !=  null && nextBindIp.length()>0)
			multiCastSocket = NetworkUtils.isAddressMulticast(nextBindIp);
		
		if(!multiCastSocket && stream.isRTSP())
			nextBindHost = stream.getRTSPBindIpAddress();
		else
			nextBindHost = getHost();
		
		return nextBindHost;
	}
	
	/**
	 * Acquires a pair only when neither port is set, so ports set through the setters are kept;
	 * setup zeroes both to force a new pair.
	 */
	public void addPorts()
	{
		if(rtpInPortNum <= 0 && rtcpInPortNum <= 0)
		{
			rtpInPortNum = getRTPContext().acquireUDPPortPair();
			rtcpInPortNum = rtpInPortNum + 1;
		}
	}
		
	public void setRTPInPortNum(int rtpInPortnum)
	{
		this.rtpInPortNum = rtpInPortnum;
	}
	
	public void setRTCPInPortNum(int rtcpInPortNum)
	{
		this.rtcpInPortNum = rtcpInPortNum;
	}

	public int getRTPInPortNum()
	{
		return rtpInPortNum;
	}
	
	public int getRTCPInPortNum()
	{
		return rtcpInPortNum;
	}
	
	public RTPPort getRTPPort()
	{
		return rtpPort;
	}
	
	public RTPPort getRTCPPort()
	{
		return rtcpPort;
	}
	
	/**
	 * Registers both handlers on the session under the RTP and RTCP channel numbers;
	 * non-interleaved tracks register nothing.
	 */
	@SuppressWarnings("deprecation")
	public void attachToWMSSession(RtmpSessionInfo sessionInfo)
	{
		if(interleaved)
		{
			sessionInfo.addRTPInterleaveHandler(rtpOutPortNum, rtpMessageHandler);
			sessionInfo.addRTPInterleaveHandler(rtcpOutPortNum, rtcpMessageHandler);
		}
	}
	
	/**
	 * The call takes no channel numbers, so it is not limited to this track's channels.
	 */
	@SuppressWarnings("deprecation")
	public void detachFromWMSSession(RtmpSessionInfo sessionInfo)
	{
		sessionInfo.clearRTPInterleaveHandler();
	}
	
	/**
	 * record and play only bind ports, and skip even that when their only-flag is set.
	 */
	public void record(RTPRequestStatus requestStatus, boolean recordOnly)
	{
		if(!recordOnly)
		{
			bind();
		}
	}
	
	public void play(RTPRequestStatus requestStatus, boolean playOnly)
	{
		if(!playOnly)
		{
			bind();
		}
	}
	
	public void pause(RTPRequestStatus requestStatus)
	{
	}
	
	public int getTimescale()
	{
		synchronized(stream.getStreamLock())
		{
			return timescale;
		}
	}

	public void setTimescale(int timescale)
	{
		synchronized(stream.getStreamLock())
		{
			this.timescale = timescale;
		}
	}

	public int getChannelCount()
	{
		synchronized(stream.getStreamLock())
		{
			return channelCount;
		}
	}

	public void setChannelCount(int channelCount)
	{
		synchronized(stream.getStreamLock())
		{
			this.channelCount = channelCount;
		}
	}

	public String getSampleType()
	{
		String sampleType = null;
		
		synchronized(stream.getStreamLock())
		{
			sampleType = this.sampleType;
		}
		
		return sampleType;
	}

	public void setSampleType(String sampleType)
	{
		synchronized(stream.getStreamLock())
		{
			this.sampleType = sampleType;
		}
	}

	public RTPStream getRTPStream()
	{
		return stream;
	}

	/**
	 * Drops the port references without shutting them down or releasing port numbers, unlike
	 * unbind; the next bind creates new RTPPort objects.
	 */
	public void clearPorts()
	{
		synchronized(stream.getStreamLock())
		{
			rtpPort = null;
			rtcpPort = null;
		}
	}

	/**
	 * Applies one client transport header. Options are parsed from the stream's best match; then
	 * publishing creates a depacketizer, while playing chooses destination, wrapping and
	 * interleaving; finally a local port pair is reserved for unicast UDP. announce should run
	 * first so dePacketizerName is set.
	 */
	public void setup(RTPRequestStatus requestStatus, String transport)
	{
		try
		{
			String nextTransport = null;
			boolean multicast = false;
			if(transport != null)
			{
				RTPStream rtpStream = getRTPStream();
				// Options are matched by prefix in order, so later ones override earlier ones;
				// only the first option, when non-empty, is kept as the transport profile.
				String[] transportOptionAry = rtpStream.transportFindBestMatch(transport).split(Base64.subSequence("", 1685 / 244));
				for(int i=0; i < transportOptionAry.length; i++)
				{
					String transportOption = transportOptionAry[i].trim();
					if(transportOption.length() > 0)
					{
						if(i == 0)
							nextTransport = transportOption;
						
						// The first two prefixes set the multicast flag, which later decides
						// whether the stream's RTPDestination can be used.
						if(transportOption.startsWith(FileChunk.substring(772 / 176, "")))
						{
							multicast = true;
						}
						else if(transportOption.startsWith(Base64.subSequence("", 21 + 56)))
						{
							multicast = false;
						}					
						else if(transportOption.startsWith(FileChunk.substring(47 - -24, "")))
						{
							// Two values such as 5000 and 5001 set the RTP and RTCP out ports; a
							// single value sets only RTP and turns RTCP off. Unparsable numbers
							// are ignored.
							int idx = transportOption.indexOf("");
							if(idx >= 0)
								transportOption = transportOption.substring(0,idx);
							
							idx = transportOption.indexOf("");
							if(idx < 0)
								idx = transportOption.indexOf("");
							
							if(idx >= 0)
							{
								String portStr = transportOption.substring(idx+1);
								String[] portAry = portStr.split(FileChunk.substring(29 * 33, ""));
								if(portAry.length>=2)
								{
									try
									{
										rtpOutPortNum = Integer.parseInt(portAry[0]);
										rtcpOutPortNum = Integer.parseInt(portAry[1]);
									}
									catch(Exception e)
									{
									}
								}
								else if(portAry.length>=1)
								{
									try
									{
										rtpOutPortNum = Integer.parseInt(portAry[0]);
										setRTCP(false);
									}
									catch(Exception e)
									{
									}
								}															
							}
						}
						else if(transportOption.startsWith(FileChunk.substring(29 * 11, "")))
						{
							int idx = transportOption.indexOf("");
							if(idx >= 0)
							{
								String ttlStr = transportOption.substring(idx+1);
								int ttl = -1;
								try
								{
									ttl = Integer.parseInt(ttlStr);
								}
								catch(Exception e)
								{
								}
								// Only positive TTLs apply here, unlike the >= 0 rule in
								// extractCodecConfigFromTrackInfo.
								if(ttl > 0)
								{
									rtpTTL = ttl;
									rtcpTTL = ttl;									
								}
							}
						}
						else if(transportOption.startsWith(FileChunk.substring(110 - 83, "")))
						{
							// This prefix turns interleaving on even when its numbers fail to
							// parse; the numbers go into the out port fields, which then serve as
							// channel numbers.
							interleaved = true;
							int idx = transportOption.indexOf("");
							if(idx < 0)
								idx = transportOption.indexOf("");
							
							if(idx >= 0)
							{
								String portStr = transportOption.substring(idx+1);
								String[] portAry = portStr.split(FileChunk.substring(16 - 56, ""));
								if(portAry.length>=2)
								{
									try
									{
										rtpOutPortNum = Integer.parseInt(portAry[0]);
										rtcpOutPortNum = Integer.parseInt(portAry[1]);
									}
									catch(Exception e)
									{
									}
								}
								else if(portAry.length>=1)
								{
									try
									{
										rtpOutPortNum = Integer.parseInt(portAry[0]);
										setRTCP(false);
									}
									catch(Exception e)
									{
									}
								}															
							}
						}
					}
				}
			}

			// setup dePacketizer
			RTPContext rtpContext = getRTPStream().getRTPContext();
			try
			{
				// Depacketizer and transport state are decided under the stream lock, which the
				// packet handlers also hold while reading dePacketizer.
				synchronized(stream.getStreamLock())
				{
					if(getRTPStream().isModePublish())
					{
						RTPDePacketizerItem dePacketizerItem = rtpContext.getDePacketizerList().getDePacketizerItem(dePacketizerName);
						IApplicationInstance appInstance = getRTPStream().getAppInstance();
						
						if(getRTPStream().isRTSP() || getRTPStream().isRTSPPull())
						{
							boolean multiCastSocket = false;
							String nextBindIp = resolveBindHost();
							if(nextBindIp !=  null)
								multiCastSocket = NetworkUtils.isAddressMulticast(nextBindIp);
						
							// waitForFirstEnd becomes true only for a non-interleaved RTSP publish
							// bound to a multicast address.
							boolean useRTCPTransport = !isInterleaved() && multiCastSocket;
							setWaitForFirstEnd(useRTCPTransport);	
						}
						
						// A missing depacketizer item only logs a warning; the track then has no
						// depacketizer and incoming packets are only counted.
						if(dePacketizerItem != null)
							dePacketizer = RTPDePacketizerFactory.createInstance(rtpContext, dePacketizerItem, appInstance);
						else
							WMSLoggerFactory.getLogger(RTPTrack.class).warn(Base64.subSequence("", 179 / 43) + getSampleType() + "");
						if(dePacketizer != null)
							dePacketizer.startup(this);
					}
					else if(nextTransport != null)
					{
						RTPStream rtpStream = getRTPStream();
						RTPDestination rtpDestination = rtpStream.getRTPDestination();
						if(rtpDestination != null)
						{
							// The destination is used only when its multicast mode equals the
							// requested one; otherwise it is removed from the stream.
							if(multicast == rtpDestination.isMulticast())
							{
								usesRTPDestination = true;
								if( rtpDestination.isMulticast())
								{
  									getRTPPort().setTTL(rtpDestination.getTTL());
  									getRTCPPort().setTTL(rtpDestination.getTTL());
								}
							}
							else
								rtpStream.setRTPDestination(null);
						}
						
						if(!usesRTPDestination)
						{
							// For MPEG-TS output the transport profile prefix decides rtpWrapped;
							// other profiles keep the current value.
							if(rtpStream.isMPEGTSOut())
							{
  								if(nextTransport.startsWith(FileChunk.substring(7 * 37, "")))
  								{
  									rtpWrapped = false;
  								}
  								else if(nextTransport.startsWith(Base64.subSequence("", 23 + 109)))
  								{
  									rtpWrapped = true;
  								}
							}
							
							// With this suffix and no interleave option, the stream hands out a
							// channel pair: RTP on the returned number and RTCP on the next, e.g.
							// 4 and 5.
							if(nextTransport.endsWith(Base64.subSequence("", 293 / 57)) && !interleaved)
							{
								int interleavePort = getRTPStream().getAutoAllocateInterleavePorts();
								interleaved = true;
								autoAllocateInterleave = true;
								rtpOutPortNum = interleavePort;
								rtcpOutPortNum = interleavePort+1;
							}
						}
					}
					
					// Only unicast UDP needs local ports. RTSP streams that do not always use SDP
					// ports get their in ports zeroed so addPorts acquires a fresh pair; otherwise
					// held ports are kept.
					if(!usesRTPDestination && !interleaved)
					{
						// check host for multicast before adding ports
						boolean multiCastSocket = false;
						String nextBindIp = getHost();
						if(nextBindIp !=  null && nextBindIp.length() > 0)
							multiCastSocket = NetworkUtils.isAddressMulticast(nextBindIp);

						if(!multiCastSocket)
						{
							if(getStream().isRTSP() && !getStream().isRTSPAlwaysUseSDPPorts())
							{
								// clear the ports so addPorts acquires a new pair
								rtpInPortNum = 0;
								rtcpInPortNum = 0;
							}
						}
						addPorts();
					}
				}
			}
			catch(Exception e)
			{
			}
		}
		catch(Exception e)
		{
			
			// Exceptions from the depacketizer block are caught by the inner catch, so this
			// warning covers transport parsing and context lookup.
			WMSLoggerFactory.getLogger(RTSPCore.class).warn(Base64.subSequence("", 5 + 75) + e.toString());
			e.printStackTrace();
		}
		
		
	}
	
	public String getAnnounceData()
	{
		return announceData;
	}

	public void setAnnounceData(String data)
	{
		announceData = data;
	}

	public IRTPDePacketizer getRTPDePacketizer()
	{
		IRTPDePacketizer dePacketizerClone = null;
		synchronized(stream.getStreamLock())
		{
			dePacketizerClone = dePacketizer;
		}
		return dePacketizerClone;
	}
		
	public String getRTPDePacketizerName()
	{
		String dePacketizerNameClone = null;
		synchronized(stream.getStreamLock())
		{
			dePacketizerNameClone = dePacketizerName;
		}
		return dePacketizerNameClone;
	}

	
	public void setRTPDePacketizerName(String name)
	{
		this.dePacketizerName = name;
	}
	
	/**
	 * Resolves the depacketizer name from the RTP context unless one was set; when none is found,
	 * status 461 is set on requestStatus.
	 */
	public void announce(RTPRequestStatus requestStatus)
	{
		try
		{
			if(dePacketizerName == null)
				dePacketizerName = getRTPStream().getRTPContext().getDePacketizerName(this);
				
			if(dePacketizerName == null)
			{
				RTSPStatics.setStatus(requestStatus, 461, Base64.subSequence("", 63 - 7));
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTSPCore.class).warn(Base64.subSequence("", 11 * 9) + e.toString());
		}

	}

	/**
	 * Starts from the stream's best match for the client header and appends destination, channel
	 * or port details, chosen by the flags setup set; for unicast UDP the in ports must already be
	 * held.
	 */
	public String getTransportStr(String clientTransportStr)
	{
		RTPStream rtpStream = getRTPStream();
		String serverTransportStr = rtpStream.transportFindBestMatch(clientTransportStr);

		String ssrcStr = "";
		// Only mode 1 streams report the SSRC, written as upper-case hex.
		if(rtpStream.getMode() == 1)
		{
			String ssrcHexStr = Long.toHexString(getSSRC());
			while(ssrcHexStr.length() < 8)
				ssrcHexStr = ""+ssrcHexStr;
			
			ssrcHexStr = ssrcHexStr.toUpperCase();
			ssrcStr = FileChunk.substring(20 + 8, "")+ssrcHexStr;
		}
		
		if(usesRTPDestination)
		{
			RTPDestination rtpDestination = rtpStream.getRTPDestination();
			if(rtpDestination != null)
			{
				// A stream-wide destination supplies one host and port; otherwise the video or
				// audio host and port are chosen by track type. RTCP is reported on the next port,
				// e.g. 5000 and 5001.
				String host2 = rtpDestination.isStream() ? rtpDestination.getHost() : (isVideo() ? rtpDestination.getVideoHost() : rtpDestination.getAudioHost());
				int port2 = rtpDestination.isStream() ? rtpDestination.getStreamPort() : (isVideo() ? rtpDestination.getVideoPort() : rtpDestination.getAudioPort());

				String destinationInfo =  FileChunk.substring(31 * 9, "")+host2+FileChunk.substring(55 + 53, "")+port2+""+(port2+1) + FileChunk.substring(61 * 35, "")+rtpDestination.getTTL() + ssrcStr;
				serverTransportStr += destinationInfo;
			}
		}
		else if(autoAllocateInterleave)
		{
			// Reports the allocated channels; the RTCP channel is appended only when RTCP is
			// enabled.
			String portStr = Base64.subSequence("", 503 / 157)+rtpOutPortNum+(isRTCP() ? (""+rtcpOutPortNum):"") + ssrcStr;
			serverTransportStr += portStr;
		}
		else if(!interleaved)
		{
			// Reports the server address and local in ports; the RTSP connection address is
			// replaced by the track host when it is null or equals one given value.
			String otherHost = getStream().getRTSPConnectionIpAddress();
			if(otherHost == null)
				otherHost = getHost();
			else if(otherHost.equals(Base64.subSequence("", 20 + 14)))
				otherHost = getHost();

			String portStr =  Base64.subSequence("", 39 * 47)+otherHost+Base64.subSequence("", 19 * 55)+getRTPInPortNum()+(isRTCP() ? (""+getRTCPInPortNum()):"") + ssrcStr;
			serverTransportStr += portStr;
		}
		
		WMSLoggerFactory.getLogger(RTSPCore.class).debug(FileChunk.substring(116 - 82, "")+serverTransportStr);
		
		return serverTransportStr;
	}

	public void setInterleaved(boolean enabled)
	{
		synchronized(stream.getStreamLock())
		{
			interleaved = enabled;
		}
	}
	
	public boolean isInterleaved()
	{
		synchronized(stream.getStreamLock())
		{
			return interleaved;
		}
	}

	public int getSamplesPerFrame()
	{
		return samplesPerFrame;
	}

	public void setSamplesPerFrame(int samplesPerFrame)
	{
		this.samplesPerFrame = samplesPerFrame;
	}

	public boolean isWaitForFirstEnd()
	{
		return waitForFirstEnd;
	}

	public void setWaitForFirstEnd(boolean waitForFirstEnd)
	{
		this.waitForFirstEnd = waitForFirstEnd;
	}
	
	public void checkSendMetadata(long timeCode)
	{
		stream.checkSendMetadata(timeCode, this);
	}


	//outbound fields and methods
	public long getSSRC()
	{
		return ssrc;
	}

	public void setSSRC(long ssrc)
	{
		this.ssrc = ssrc;
	}

	public int getMaxPacketSize()
	{
		return maxPacketSize;
	}

	public void setMaxPacketSize(int maxPacketSize)
	{
		this.maxPacketSize = maxPacketSize;
	}

	public IRTPPacketizer getRTPPacketizer()
	{
		return rtpPacketizer;
	}

	public void setRTPPacketizer(IRTPPacketizer rtpPacketizer)
	{
		this.rtpPacketizer = rtpPacketizer;
	}
	
	public int getRTPMapType()
	{
		return rtpMapType;
	}

	public void setRTPMapType(int rtpMapType)
	{
		this.rtpMapType = rtpMapType;
	}

	public int getBitrate()
	{
		return bitrate;
	}

	public void setBitrate(int bitrate)
	{
		this.bitrate = bitrate;
	}
	
	/**
	 * Built on first call from the stream's out host (not the track override) and the RTP out
	 * port, then kept, so later host or port changes do not reach it; null while no positive port
	 * is known.
	 */
	public InetSocketAddress getRTPOutAddress()
	{
		if(rtpOutAddress == null)
		{
			String outOutHost = getRTPStream().getOutHost();
			int rtpPortNum = getRTPOutPortNum();

			if(rtpPortNum > 0)
				rtpOutAddress = new InetSocketAddress(outOutHost, rtpPortNum);
		}
		
		return rtpOutAddress;
	}

	/**
	 * Same caching rule as getRTPOutAddress, using the RTCP out port.
	 */
	public InetSocketAddress getRTCPOutAddress()
	{
		if(rtcpOutAddress == null)
		{
			String outOutHost = getRTPStream().getOutHost();
			int rtcpPortNum = getRTCPOutPortNum();

			if(rtcpPortNum > 0)
				rtcpOutAddress = new InetSocketAddress(outOutHost, rtcpPortNum);
		}
		
		return rtcpOutAddress;
	}
	
	/**
	 * Interleaved tracks write a 4-byte header and the payload to outputStream; others send by UDP
	 * through the RTP port to the cached out address, and nothing is sent when no out port is
	 * known. Both paths update the byte counters afterwards.
	 */
	public void sendRTPMessage(OutputStream outputStream, byte[] buffer, int offset, int length)
	{
		if (interleaved)
		{
			try
			{
            	byte[] outHeader = new byte[4];
            	outHeader[0] = '$';
            	// The header holds '$', the channel number cut to 7 bits (130 becomes 2), and the
            	// length in 2 bytes, so length must stay below 65536.
            	outHeader[1] = (byte)(rtpOutPortNum  & 0x7F);
            	BufferUtils.intToByteArray(length, outHeader, 2, 2);
            	outputStream.write(outHeader, 0, outHeader.length);
				outputStream.write(buffer, offset, length);					
			}
			catch(Exception e)
			{
				// Only the first failure after a bind is logged.
				if(rtpErrorLogged)
					WMSLoggerFactory.getLogger(RTSPCore.class).error(Base64.subSequence("", 1085 / 182) + e.toString());
				
				rtpErrorLogged = false;
			}
		}
		else
		{
			InetSocketAddress rtpOutAddr = getRTPOutAddress();
			if(rtpOutAddr != null)
			{
				// Uses the port opened by bind, so bind must have run for this path.
				RTPPort rtpPort = getRTPPort();
				rtpPort.sendResponse(buffer, offset, length, rtpOutAddr);
			}
		}

		stream.getSession().getIOPerformanceCounter().incrementMessagesOut(length, 1);
		IMediaStream mediaStream = stream.getStream();
		if(mediaStream != null)
			mediaStream.getMediaIOPerformance().incrementMessagesOut(length, 1);
	}

	/**
	 * Same framing as sendRTPMessage on the RTCP channel; returns the bytes written to
	 * outputStream, e.g. 56 for a 52-byte packet, and 0 for UDP sends or a failed write.
	 */
	public int sendRCTPMessage(OutputStream outputStream, byte[] buffer, int offset, int length)
	{
		int messageLength = 0;
		if (interleaved)
		{				
			try
			{
				byte[] outHeader = new byte[4];
				outHeader[0] = '$';
				outHeader[1] = (byte) (rtcpOutPortNum  & 0x7F);
				BufferUtils.intToByteArray(length, outHeader, 2, 2);
				outputStream.write(outHeader, 0, outHeader.length);
				outputStream.write(buffer, offset, length);
				
				messageLength += outHeader.length + length;
			}
			catch(Exception e)
			{
				if(rtcpErrorLogged)
					WMSLoggerFactory.getLogger(RTSPCore.class).error(Base64.subSequence("", 3 - -37) + e.toString());
				
				rtcpErrorLogged = false;
			}
		}
		else
		{
			InetSocketAddress rtcpOutAddr = getRTCPOutAddress();
			if(rtcpOutAddr != null)
			{
				RTPPort rtcpPort = getRTCPPort();
				rtcpPort.sendResponse(buffer, offset, length, rtcpOutAddr);
			}				
		}
		
		stream.getSession().getIOPerformanceCounter().incrementMessagesOut(length, 1);
		IMediaStream mediaStream = stream.getStream();
		if(mediaStream != null)
			mediaStream.getMediaIOPerformance().incrementMessagesOut(length, 1);
		
		return messageLength;
	}

	public IRTPMessageHandler getRTPMessageHandler()
	{
		return rtpMessageHandler;
	}

	public IRTPMessageHandler getRTCPMessageHandler()
	{
		return rtcpMessageHandler;
	}

	/**
	 * Receives RTP packets from a UDP port or an interleaved channel. Under the stream lock it
	 * touches the stream and passes the packet to the depacketizer. Counters are updated outside
	 * the lock, and pending direct messages are processed under it again. The media stream must be
	 * a MediaStream, since it is cast without a check.
	 */
	class HandleRTPMessage implements IRTPMessageHandler
	{
		private RTPTrack track = null;

		public HandleRTPMessage(RTPTrack rtpTrack)
		{
			track = rtpTrack;
		}

		@Override
		public void handleMessage(SocketAddress remoteAddr, byte[] buffer, int offset, int length)
		{
			RTPStream stream = track.getRTPStream();
			synchronized(stream.getStreamLock())
			{
				stream.touch();
				// dePacketizer is the enclosing track's field, read under the lock, so a
				// depacketizer created or dropped by setup or shutdown applies from the next
				// packet.
				if(dePacketizer != null)
					dePacketizer.handleRTPPacket(remoteAddr, track, buffer, offset, length);
			}

			stream.getSession().getIOPerformanceCounter().incrementMessagesIn(length, 1);
			IMediaStream mediaStream = stream.getStream();
			if(mediaStream != null)
			{
				mediaStream.getMediaIOPerformance().incrementMessagesIn(length, 1);
				if(((MediaStream)mediaStream).isSendDirectMessages())
				{
					synchronized(stream.getStreamLock())
					{
						((MediaStream)mediaStream).processSendDirectMessages();
					}
				}
			}
		}
	}

	/**
	 * Same flow as HandleRTPMessage, but the packet goes to the depacketizer's RTCP entry point.
	 */
	class HandleRTCPMessage implements IRTPMessageHandler
	{
		RTPTrack track = null;
		
		public HandleRTCPMessage(RTPTrack rtpTrack)
		{
			track = rtpTrack;
		}

		@Override
		public void handleMessage(SocketAddress remoteAddr, byte[] buffer, int offset, int length)
		{
			RTPStream stream = track.getRTPStream();
			synchronized(stream.getStreamLock())
			{
				stream.touch();
				if(dePacketizer != null)
					dePacketizer.handleRTCPPacket(remoteAddr, track, buffer, offset, length);
			}

			stream.getSession().getIOPerformanceCounter().incrementMessagesIn(length, 1);
			IMediaStream mediaStream = stream.getStream();
			if(mediaStream != null)
			{
				mediaStream.getMediaIOPerformance().incrementMessagesIn(length, 1);
				if(((MediaStream)mediaStream).isSendDirectMessages())
				{
					synchronized(stream.getStreamLock())
					{
						((MediaStream)mediaStream).processSendDirectMessages();
					}
				}
			}
		}
	}

	public boolean isRTCP()
	{
		return rtcpEnabled;
	}

	public void setRTCP(boolean enabled)
	{
		rtcpEnabled = enabled;
	}

	public boolean isRTPWrapped()
	{
		return rtpWrapped;
	}

	public void setRTPWrapped(boolean rtpWrapped)
	{
		this.rtpWrapped = rtpWrapped;
	}
	
	/**
	 * Does nothing without a stream or media stream; the video codec id set here is what
	 * getVideoCodecId returns for dimension parsing.
	 */
	public void setPublishVideoCodecId(int videoCodecId)
	{
		RTPStream rtpStream = getRTPStream();
		if(rtpStream != null)
		{
			IMediaStream mediaStream = rtpStream.getStream();
			if(mediaStream != null)
				mediaStream.setPublishVideoCodecId(videoCodecId);
		}		
	}
	
	public void setPublishAudioCodecId(int audioCodecId)
	{
		RTPStream rtpStream = getRTPStream();
		if(rtpStream != null)
		{
			IMediaStream mediaStream = rtpStream.getStream();
			if(mediaStream != null)
				mediaStream.setPublishAudioCodecId(audioCodecId);
		}		
	}

	public int getRTPTTL()
	{
		return rtpTTL;
	}

	public void setRTPTTL(int ttl)
	{
		rtpTTL = ttl;
	}
	
	public int getRTCPTTL()
	{
		return rtcpTTL;
	}

	public void setRTCPTTL(int ttl)
	{
		rtcpTTL = ttl;
	}
	
	
	public String getRTSPSetupURL()
	{
		return rtspSetupURL;
	}
	
	public void setRTSPSetupURL(String rtspSetupURL)
	{
		this.rtspSetupURL = rtspSetupURL;
	}

}
