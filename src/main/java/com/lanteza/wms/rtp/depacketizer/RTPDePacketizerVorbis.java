/*
 * Rebuilds Vorbis audio packets from RTP payloads and decides which packets to drop after sequence
 * gaps. Each RTP packet passes the SSRC check and has its padding stripped. Its sequence number is
 * then compared with the last one accepted. The payload after a one-byte flags field is collected
 * as a fragment until a marked packet sends the whole packet. The RTP timestamp of the newest
 * accepted packet is kept in keyTimestamp, which getAdjTimecode converts through the RTCP handler.
 * startup registers this object as that handler's timecode provider.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.RolloverLong;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.logging.WMSLoggingThrottle;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPTrack;

import java.net.SocketAddress;
import java.util.Date;

import org.apache.commons.lang.time.FastDateFormat;

public class RTPDePacketizerVorbis extends RTPDePacketizerAudioBase implements IRTPDePacketizer, IRTPTimecodeProvider
{
	public static final int FLAGS_ISFIRST = 0x80;
	public static final int FLAGS_ISLAST = 0x40;
	public static final int FLAGS_ISKEY = 0x01;
	
	private RTPSequence sequence = new RTPSequence();
	private RTPPacket currentPacket = null;
	private byte[] identHeader = null;
	private byte[] commentHeader = null;
	private Object lock = new Object();
	/**
	 * RTP timestamp, widened past 32 bits, of the latest in-order packet; -1 until one is
	 * accepted, which makes getAdjTimecode return -1.
	 */
	private long keyTimestamp = -1L;
	/**
	 * Holds the last accepted RTP sequence number (not a timestamp); -1 means no packet yet, so
	 * the first packet is always treated as in order.
	 */
	private long lastTimestamp = -1L;
	/**
	 * While true, every incoming packet is discarded until one with the RTP marker bit arrives.
	 */
	private boolean waitForFirstEnd = false;
	private int frameCount = 0;
	private boolean disabled = false;
	private int packetCount = 0;
	private byte[] setupHeader = null;
	private RTCPEventHandlerGeneric rtcpEventListener = new RTCPEventHandlerGeneric();
	/**
	 * Extends the 32-bit RTP timestamp so values keep increasing after the field wraps.
	 */
	private RolloverLong rolloverTimestamp = new RolloverLong(32);
	private boolean started = false;
	private long startTimestamp = -1;
	private long endTimestamp = -1;
	private RTPPacket pendingPacket = null;
	private int lostPacketCount = 0;
	private WMSLoggingThrottle logThrottle = new WMSLoggingThrottle();
	
	public RTPDePacketizerVorbis()
	{
		super();
	}

	@Override
	public void init(RTPContext rtpContext, RTPDePacketizerItem dePacketizerItem)
	{
		super.init(rtpContext, dePacketizerItem);
		
		if(debugLog)
			WMSLoggerFactory.getLogger(null).debug(Base64.subSequence("", 742 / 132));
	}
	
	/**
	 * Accepts audio tracks whose lower-cased sample type starts with a fixed prefix; a null sample
	 * type is rejected.
	 */
	public boolean canHandle(RTPTrack trackInfo)
	{
		
		if(trackInfo.isAudio())
		{
			String  sampleType = trackInfo.getSampleType();
			
			if(sampleType!=null && sampleType.toLowerCase().startsWith(FileChunk.substring(26 + 45, "")))
				return true;
		}
		
		return false;
	}

	public void handleRTCPPacket(SocketAddress address, RTPTrack trackInfo, byte[] buffer, int rtcpOffset, int rtcpLength)
	{
		if(debugLog)
		{
			int dlen = Math.min(rtcpLength, 16);
			WMSLoggerFactory.getLogger(null).debug(Base64.subSequence("", 1131 / 245)+trackInfo.getTrackId()+""+rtcpLength+Base64.subSequence("", 813 / 182)+DebugUtils.formatBytesShort(buffer, rtcpOffset, dlen)+"");
		}
		
		if(!checkRTCPSSRC(address, trackInfo, buffer, rtcpOffset, rtcpLength))
			return;

		rtcpHandler.handleRTCPPacket(address, trackInfo, buffer, rtcpOffset, rtcpLength);
	}

	/**
	 * Creates a packet only when none is open, so later fragments join the existing packet and
	 * keep the first fragment's timecode.
	 */
	private final void startNewPacket(long timecode)
	{
		if(currentPacket==null)
		{
			currentPacket = new RTPPacket();
			currentPacket.setType(8);
			currentPacket.setCodec(9);
			currentPacket.setTimecode(timecode);
		}
	}
	
	/**
	 * Builds a log prefix from the stream name (a fixed text when trackInfo is null) and the
	 * current time in the system default zone and locale.
	 */
	public static String logTimeContext(RTPTrack trackInfo)
	{
		String debugTimeStr = "";
		Date date = new Date();
		FastDateFormat fastDateFormat = FastDateFormat.getInstance(FileChunk.substring(13 * 29, ""),SystemUtils.defaultTimeZone, SystemUtils.defaultLocale);
		
		String streamName = trackInfo==null?FileChunk.substring(53 - 33, ""):trackInfo.getStream().getStreamName();
		debugTimeStr = streamName+Base64.subSequence("", 457 / 78)+fastDateFormat.format(date)+FileChunk.substring(25 + 36, "");
		return debugTimeStr;
	}

	public void handleRTPPacket(SocketAddress address, RTPTrack trackInfo, byte[] buffer, int rtpOffset, int rtpLength)
	{
		if(debugLog)
		{
			int dlen = Math.min(rtpLength, 16);
			WMSLoggerFactory.getLogger(null).debug(FileChunk.substring(50 - -21, "")+trackInfo.getTrackId()+""+rtpLength+Base64.subSequence("", 4 + 42)+DebugUtils.formatBytesShort(buffer, rtpOffset, dlen)+"");
		}
		
        if(!checkRTPSSRC(address, trackInfo, buffer, rtpOffset, rtpLength))
        	return;

		rtpLength = removeRTPPadding(buffer, rtpOffset, rtpLength);

		// Updates the sequence tracker first, because sequence.longValue() below must reflect this
		// packet.
		sequence.handleRTPPacket(trackInfo, buffer, rtpOffset, rtpLength);
		
		// The RTP timestamp is the 4 bytes at offset 4 of the fixed header.
		long timestamp = BufferUtils.byteArrayToLong(buffer, rtpOffset + 4,4);
		rolloverTimestamp.set(timestamp);
		
		setVideoCodecId(trackInfo, 8);
	
		try
		{
			// Offset of the payload relative to rtpOffset, after the 12-byte fixed header and any
			// extensions.
			int offset = skipRTPExtensions(buffer, rtpOffset, rtpLength, 12);
			// Marker bit, the top bit of the second header byte; here it ends a packet.
			boolean isMarked = (((buffer[rtpOffset+1]>>7)&0x1)==1)?true:false;

			if(waitForFirstEnd)
			{
				// The marked packet ends the wait and resynchronises the sequence, but its own
				// payload is still dropped by the return below.
				if(isMarked)
				{
					keyTimestamp = rolloverTimestamp.get();
					lastTimestamp = sequence.longValue();
					waitForFirstEnd = false;
				}

				frameCount++;
				
				currentPacket = null;


				if(debugLog)
					WMSLoggerFactory.getLogger(null).debug(logTimeContext(trackInfo)+FileChunk.substring(81 - 35, "")+frameCount);
				
				return;
			}
			
			long sequenceNumber = sequence.longValue();
			
			// For example, if lastTimestamp is 100, only sequence 101 counts as in order; that
			// resets the loss counter.
			if(lastTimestamp==-1L || lastTimestamp+1==sequenceNumber)
			{
				keyTimestamp = rolloverTimestamp.get();
				lastTimestamp = sequence.longValue();
				lostPacketCount = 0;
			}
			else 
			{

				lostPacketCount++;
				
				// lostPacketCount is reset only by an in-order packet, so more than 30
				// out-of-order packets in a row force a resync. Otherwise a number at or below the
				// last is an old or repeated packet and is ignored without moving lastTimestamp.
				if(lostPacketCount > 30)
				{
					waitForFirstEnd = true;
					frameCount = 0;

					if(debugLog)
						WMSLoggerFactory.getLogger(null).debug(logTimeContext(trackInfo)+FileChunk.substring(73 + 35, "")+sequenceNumber+FileChunk.substring(13 * 59, "")+lastTimestamp+Base64.subSequence("", 761 / 121)+lostPacketCount);
				}
				else if (sequenceNumber<=lastTimestamp)
				{
					if(debugLog)
						WMSLoggerFactory.getLogger(null).debug(logTimeContext(trackInfo)+FileChunk.substring(15 * 41, "")+sequenceNumber+Base64.subSequence("", 19 + 115)+lastTimestamp+Base64.subSequence("", -43 - 23)+lostPacketCount);

					return;
				}
				else
				{
					// A forward gap, e.g. 100 then 103, drops any partly built packet, because its
					// missing fragments cannot be recovered.
					waitForFirstEnd = true;
					frameCount = 0;

					if(debugLog)
						WMSLoggerFactory.getLogger(null).debug(logTimeContext(trackInfo)+FileChunk.substring(60 - -50, "")+sequenceNumber+FileChunk.substring(29 + 81, "")+lastTimestamp+FileChunk.substring(61 + 82, "")+lostPacketCount);
				}
				
				if(waitForFirstEnd)
				{
					currentPacket = null;
					// Records the gap's sequence so that, after resync, the next packet is checked
					// against it.
					lastTimestamp = sequence.longValue();
					return;
				}
			}
	
			if (offset<rtpLength)
			{
				// The payload starts with one flags byte, which is read but not otherwise used;
				// the rest of the payload becomes the fragment.
				byte flags = buffer[rtpOffset+offset];                                  // parse vorbis flags
	
				offset++;
	
				// A payload holding only the flags byte adds no fragment.
				if(offset<rtpLength)
				{
					startNewPacket(rolloverTimestamp.get());
		
					RTPPacketFragment fragment = new RTPPacketFragment(buffer, rtpOffset + offset, rtpLength - offset);
					
					currentPacket.addFragment(fragment);
	
					// The marker closes the packet: it is sent and cleared so the next fragment
					// starts a new one.
					if (isMarked)
					{
						if(currentPacket!=null)
							sendPacket(trackInfo, currentPacket, false);
						
						currentPacket = null;
					}
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTPDePacketizerQuicktimeH264.class).error(FileChunk.substring(17 * 37, "")+e.toString());
			e.printStackTrace();
		}
	
	}

	public void startup(RTPTrack trackInfo)
	{
		// The track chooses whether data is dropped until the first marked packet.
		waitForFirstEnd = trackInfo.isWaitForFirstEnd();
		rtcpEventListener.setTimecodeProvider(this);
		rtcpHandler.addEventListener(rtcpEventListener);
		setupAppInstanceRTCPEventHandler(this, rtcpHandler, trackInfo);
	}

	public void shutdown(RTPTrack trackInfo)
	{
	}

	/**
	 * Returns -1 until a timestamp is known and the RTCP handler reports time sync ready for it;
	 * otherwise it returns that timestamp converted with the track's timescale.
	 */
	public long getAdjTimecode(RTPTrack trackInfo)
	{
		if(keyTimestamp!=-1L && rtcpHandler.isTimeSyncReady(trackInfo, keyTimestamp))
		{
			long timecode = rtcpHandler.convertTimeSyncTimecode(keyTimestamp, trackInfo.getTimescale());
			return timecode;
		}
		
		return -1L;
	}
}
