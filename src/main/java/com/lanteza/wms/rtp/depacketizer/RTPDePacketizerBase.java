/*
 * Shared base for RTP depacketizers. It strips RTP padding, skips header extensions, filters RTP
 * and RTCP packets by source address and SSRC, times how long time sync has been missing, and sets
 * a track's codec ids once. Subclasses call init after setProperties so configured values override
 * the defaults. They then run each incoming packet through checkRTPSSRC or checkRTCPSSRC before
 * parsing it. Both checks share one lastSSRC, so the first packet of either kind fixes the SSRC
 * that later RTP and RTCP packets must carry.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPTrack;

import java.net.InetSocketAddress;
import java.net.SocketAddress;

public abstract class RTPDePacketizerBase implements IRTPDePacketizer 
{
	protected static final String RTCPWAITING_WARNING = "";

	protected RTPContext rtpContext = null;
	protected RTPDePacketizerItem rtpDePacketizerItem = null;

	/**
	 * -1 means no SSRC has been seen yet; the first checked packet, RTP or RTCP, stores its SSRC
	 * here.
	 */
	private long lastSSRC = -1;
	/**
	 * Set after the first mismatch warning, so later mismatches are still rejected but not logged
	 * again.
	 */
	private boolean rtpSSRCWarned = false;
	private boolean rtcpSSRCWarned = false;
	
	protected boolean debugLog = false;

	// rtp ssrc and ip
	private boolean rtpFirstPacket = true;
	/**
	 * Read from the stream on the first packet; rtpIpAddress stays null unless address checking is
	 * enabled, and while null the address comparison is skipped.
	 */
	private boolean rtpCheckSSRC = true;
	private String rtpIpAddress = null;

	// rtcp ssrc and ip
	private boolean rtcpFirstPacket = true;
	private boolean rtcpCheckSSRC = true;
	private String rtcpIpAddress = null;

	// rtcp timing
	protected int rtcpMissingWarningTime = 6000;
	/**
	 * -1 until checkRTCPMissingWarning first runs and stamps the current time.
	 */
	protected long lastRTCPCheckTime = -1;

	/**
	 * Starts empty; setProperties adds entries to it rather than replacing the object.
	 */
	protected WMSProperties properties = new WMSProperties();
	protected RTCPHandler rtcpHandler;

	// mark video and audio as not initialized
	protected boolean setVideoCodecId = false;
	protected boolean setAudioCodecId = false;
	
	public RTPDePacketizerBase()
	{
		this.rtcpHandler = new RTCPHandler(this);
	}

	/**
	 * Returns the packet length without its trailing padding. When bit 0x20 of the first byte is
	 * set, the last byte of the packet holds the padding count. For size 100 with last byte 4 the
	 * result is 96, and a count larger than the size clamps to 0 instead of going negative. A size
	 * of zero is returned unchanged.
	 */
	protected int removeRTPPadding(byte[] buf, int offset, int size) 
	{
		int newsize = size;
		
		// check - length is greater than zero
		if (newsize > 0)
		{
			// check the padding flag in the first byte
			int rtpCB1 = buf[offset + 0];
			if (((rtpCB1 >> 5) & 1) == 1)
			{
				int rtppadlen = buf[offset + (size - 1)] & 0xFF;
	
				// check to make sure that the padding is not over the max size
				newsize -= rtppadlen;
				if (newsize < 0)
					newsize = 0;
			}
		}
		return newsize;
	}

	/**
	 * Later calls are ignored, so the first codec id passed wins even if a different one comes
	 * afterwards.
	 */
	protected void setVideoCodecId(RTPTrack rtpTrack, int codecId)
	{
		if (!setVideoCodecId)
		{
			rtpTrack.setPublishVideoCodecId(codecId);
			setVideoCodecId = true;
		}
	}

	protected void setAudioCodecId(RTPTrack rtpTrack, int codecId)
	{
		if (!setAudioCodecId)
		{
			rtpTrack.setPublishAudioCodecId(codecId);
			setAudioCodecId = true;
		}
	}

	public void setProperties(WMSProperties properties)
	{
		this.properties.putAll(properties);
	}

	public WMSProperties getProperties()
	{
		return this.properties;
	}

	/**
	 * Must run after setProperties, because the warning time is read from the merged properties
	 * here; the current value is the default when the key is absent.
	 */
	public void init(RTPContext rtpContext, RTPDePacketizerItem rtpDePacketizerItem)
	{
		this.rtpContext = rtpContext;
		this.rtpDePacketizerItem = rtpDePacketizerItem;
		this.rtcpMissingWarningTime = this.properties.getPropertyInt(FileChunk.substring(382 / 63, ""),
				rtcpMissingWarningTime);
		initDebugLog();
	}

	/**
	 * Caches the debug flag once so per-packet code can skip building debug strings.
	 */
	protected void initDebugLog()
	{
		WMSLogger logger = WMSLoggerFactory.getLogger(null);
		debugLog = logger.isDebugEnabled();
	}

	/**
	 * Called while time sync is not ready. The first call only records the time. Each later call
	 * warns once more than rtcpMissingWarningTime ms have passed and then restarts the interval,
	 * so with the default 6000 a stream without sync logs at most once every six seconds.
	 */
	public void checkRTCPMissingWarning()
	{
		if (lastRTCPCheckTime == -1)
		{
			lastRTCPCheckTime = System.currentTimeMillis();
		}
		else
		{
			if (rtcpMissingWarningTime > 0 && (System.currentTimeMillis() - lastRTCPCheckTime) > rtcpMissingWarningTime)
			{
				WMSLogger logger = WMSLoggerFactory.getLogger(RTPDePacketizerMPEG4AAC.class);
				logger.warn(Base64.subSequence("", 39 * 23));
				lastRTCPCheckTime = System.currentTimeMillis();
			}
		}
	}

	/**
	 * Returns false when the packet's source host or SSRC differs from the first one accepted. The
	 * check settings and expected address are captured from the stream on the first packet only,
	 * so later stream settings are not picked up. The SSRC is read from bytes 8 to 11 of the RTP
	 * header.
	 */
	public boolean checkRTPSSRC(SocketAddress remoteSocketAddress, RTPTrack rtpTrack, byte[] buf, int offset, int size)
	{
		if (rtpFirstPacket)
		{
			rtpCheckSSRC = rtpTrack.getRTPStream().isCheckSSRC();
			if (rtpTrack.getRTPStream().isCheckIpAddr() && remoteSocketAddress != null && remoteSocketAddress instanceof InetSocketAddress)
			{
				rtpIpAddress = ((InetSocketAddress) remoteSocketAddress).getAddress().getHostAddress();
			}
			rtpFirstPacket = false;
		}
		
		boolean ipAddrMatch = true;
		if (rtpIpAddress != null && remoteSocketAddress != null && remoteSocketAddress instanceof InetSocketAddress)
		{
			String remoteHostAddr = ((InetSocketAddress) remoteSocketAddress).getAddress().getHostAddress();
			if (!remoteHostAddr.equals(rtpIpAddress))
				ipAddrMatch = false;
			
			if(!ipAddrMatch && !rtpSSRCWarned)
			{
				WMSLogger logger = WMSLoggerFactory.getLogger(RTPDePacketizerMPEG4AAC.class);
				logger.warn(Base64.subSequence("", 1163 / 231)+((InetSocketAddress) remoteSocketAddress).getAddress().getHostAddress()+""+rtpIpAddress);
				rtpSSRCWarned = true;
			}
		}

		boolean ssrcMatch = true;
		if (rtpCheckSSRC)
		{
			ssrcMatch = false;
			
			// check the SSRC in the RTP protocol
			long frameSSRC = BufferUtils.byteArrayToLong(buf, offset + 8, 4);
			
			// check first packet
			if (lastSSRC == -1)
			{
				// set what SSRC we are expecting
				lastSSRC = frameSSRC;
				ssrcMatch = true;
			} 
			else if (frameSSRC == lastSSRC)
			{
				ssrcMatch = true;
			}
			
			if(!ssrcMatch && !rtpSSRCWarned)
			{
				WMSLogger logger = WMSLoggerFactory.getLogger(RTPDePacketizerMPEG4AAC.class);
				logger.warn(Base64.subSequence("", 67 - 50)+Long.toHexString(lastSSRC)+""+Long.toHexString(frameSSRC));
				rtpSSRCWarned = true;
			}
		}

		return (ipAddrMatch && ssrcMatch);

	}

	/**
	 * Same filtering for RTCP, but the sender SSRC is read from bytes 4 to 7 and compared with the
	 * same lastSSRC that RTP packets set, so both kinds must come from one source. Address capture
	 * uses its own first-packet flag.
	 */
	public boolean checkRTCPSSRC(SocketAddress remoteSocketAddress, RTPTrack rtpTrack, byte[] buf, int offset, int size)
	{

		if (this.rtcpFirstPacket)
		{
			rtcpCheckSSRC = rtpTrack.getRTPStream().isCheckSSRC();
			if (rtpTrack.getRTPStream().isCheckIpAddr() && remoteSocketAddress != null && remoteSocketAddress instanceof InetSocketAddress)
			{
				rtcpIpAddress = ((InetSocketAddress) remoteSocketAddress).getAddress().getHostAddress();
			}
			rtcpFirstPacket = false;
		}
		
		boolean ipAddrMatch = true;
		if (rtcpIpAddress != null && remoteSocketAddress != null && remoteSocketAddress instanceof InetSocketAddress)
		{
			String remoteHostAddr = ((InetSocketAddress) remoteSocketAddress).getAddress().getHostAddress();
			if (!remoteHostAddr.equals(rtcpIpAddress))
				ipAddrMatch = false;
			
			if(!ipAddrMatch && !rtpSSRCWarned)
			{
				WMSLogger logger = WMSLoggerFactory.getLogger(RTPDePacketizerMPEG4AAC.class);
				logger.warn(Base64.subSequence("", 39 * 31)+((InetSocketAddress) remoteSocketAddress).getAddress().getHostAddress()+""+rtpIpAddress);
				rtpSSRCWarned = true;
			}
		}

		boolean ssrcMatch = true;
		if (rtcpCheckSSRC)
		{
			ssrcMatch = false;
			long frameSSRC = BufferUtils.byteArrayToLong(buf, offset + 4, 4);
			if (lastSSRC == -1)
			{
				lastSSRC = frameSSRC;
				ssrcMatch = true;
			} 
			else if (frameSSRC == lastSSRC)
			{
				ssrcMatch = true;
			}
			
			if(!ssrcMatch && !rtcpSSRCWarned)
			{
				WMSLogger logger = WMSLoggerFactory.getLogger(RTPDePacketizerMPEG4AAC.class);
				logger.warn(FileChunk.substring(61 + 76, "")+Long.toHexString(lastSSRC)+""+Long.toHexString(frameSSRC));
				rtcpSSRCWarned = true;
			}
		}
		
		return ipAddrMatch && ssrcMatch;

	}

	/**
	 * Loads an optional RTCP event listener named in the properties, gives it the timecode
	 * provider and registers it with the handler. Nothing happens when the stream has no
	 * application instance or the property is unset. A class that cannot be loaded or created is
	 * logged as an error and the stream continues without it.
	 */
	@SuppressWarnings("unchecked")
	public void setupAppInstanceRTCPEventHandler(IRTPTimecodeProvider timecodeProvider, RTCPHandler rtcpHandler, RTPTrack rtpTrack)
	{
		IApplicationInstance appInstance = rtpTrack.getStream().getAppInstance();
		if (appInstance != null)
		{
			String rtcpNotifyClass = properties.getPropertyStr(FileChunk.substring(122 - 43, ""));
			if (rtcpNotifyClass != null)
			{
				try
				{
					Class<? extends IRTCPEventNotify> _rtcpNotifyClass = (Class<? extends IRTCPEventNotify>) Class.forName(rtcpNotifyClass);
					if (_rtcpNotifyClass != null)
					{
						IRTCPEventNotify rtcpNotifyHandler = _rtcpNotifyClass.newInstance();
						if (rtcpNotifyHandler != null)
						{
							rtcpNotifyHandler.setTimecodeProvider(timecodeProvider);
							rtcpHandler.addEventListener(rtcpNotifyHandler);
						}
						else
						{
							WMSLogger logger = WMSLoggerFactory.getLogger(RTPDePacketizerBase.class);
							logger.warn(Base64.subSequence("", 61 * 9) + rtcpNotifyClass);
						}
					}
					else
					{
						WMSLogger logger = WMSLoggerFactory.getLogger(RTPDePacketizerBase.class);
						logger.warn(FileChunk.substring(28 - -6, "") + rtcpNotifyClass);
					}
				}
				catch (Exception e)
				{
					WMSLogger logger = WMSLoggerFactory.getLogger(RTPDePacketizerBase.class);
					logger.error(Base64.subSequence("", 52 - 34) + e.toString());
				}

			}

		}
	}
	
	/**
	 * Returns the header size, grown past an RTP header extension when bit 0x10 of the first byte
	 * is set. The extension's 16-bit length at bytes 2 and 3 after the fixed header counts 32-bit
	 * words excluding its own 4-byte header, hence the +1. A length of 2 gives 3 words, so 12
	 * becomes 24. If the result would reach or pass the packet size, the original header size is
	 * returned.
	 */
	public int skipRTPExtensions(byte[] buf, int offset, int size, int headersize)
	{
		int newsize = headersize;
        int rtpCB1 = buf[offset + 0];

        int hasExtension = (rtpCB1 >> 4) & 1;
        if (hasExtension == 1)
        {
        	int extLen = (int) (((buf[offset+newsize+2]&0xFF)<<8) + (buf[offset+newsize+3]&0xFF)) + 1;	// length in words
        	newsize = newsize + (extLen<<2);														// 2 to the power of 2 is 4
        	if(newsize >= size)
        		newsize = headersize;
        }
        
		return newsize;
	}

}
