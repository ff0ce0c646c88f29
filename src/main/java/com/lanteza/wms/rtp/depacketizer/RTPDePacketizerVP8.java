/*
 * Reassembles VP8 frames from RTP packets and hands each complete frame to sendPacket. For each
 * packet the RTP sequence is checked against the previous one. A forward gap, or more than 30
 * consecutive out-of-order packets, starts a resync that discards packets until a marker-bit
 * packet closes a frame, while late or duplicate packets are simply dropped. In-order packets have
 * their VP8 payload descriptor skipped, and the rest is added as a fragment to the current
 * RTPPacket. The packet is marked as a key frame when the partition start shows a key frame, and
 * it is sent and cleared when the RTP marker bit is set.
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

public class RTPDePacketizerVP8 extends RTPDePacketizerVideoBase implements IRTPDePacketizer, IRTPTimecodeProvider
{
	/**
	 * Public flag constants for first, last and key packets.
	 */
	public final static int FLAGS_ISFIRST = 0x80;
	public final static int FLAGS_ISLAST = 0x40;
	public final static int FLAGS_ISKEY = 0x01;

	private RTPSequence sequence = new RTPSequence();

	private RTPPacket currentPacket = null;
	private byte[] codecConfigBytes = null;
	private byte[] previousPayload = null;
	private Object lock = new Object();	
    /**
     * Timestamp of the last accepted packet, or of the marker packet that ended a resync;
     * getAdjTimecode reads it, with -1 meaning none yet.
     */
    private long lastTimecode = -1;
    /**
     * Sequence value of the last accepted packet, or -1 before the first; -1 turns off the gap
     * check for the first packet.
     */
    private long lastSequence = -1;
    /**
     * While true, every packet is discarded until one with the marker bit set arrives.
     */
    private boolean resyncPending = false;
    /**
     * Counts packets discarded during a resync, for the debug log.
     */
    private int frameCount = 0;
    private boolean frameStarted = false;

    private int fragmentOffset = 0;
    private byte[] frameBuffer = null;

    private RTCPEventHandlerGeneric rtcpEventHandler = new RTCPEventHandlerGeneric();
	private RolloverLong timestamp = new RolloverLong(32);
	private boolean gapDetected = false;
	private long firstTimecode = -1;
	private long lastSentTimecode = -1;
	private RTPPacket pendingPacket = null;
	/**
	 * Grows on each out-of-order packet and resets to 0 on the next in-order one; above 30 it
	 * forces a resync.
	 */
	private int consecutiveDrops = 0;

	private WMSLoggingThrottle loggingThrottle = new WMSLoggingThrottle();
	
	@Override
	public void init(RTPContext rtpContext, RTPDePacketizerItem rtpDePacketizerItem)
	{
		super.init(rtpContext, rtpDePacketizerItem);
		if (debugLog)
			WMSLoggerFactory.getLogger(null).debug(FileChunk.substring(11 * 63, ""));
	}

	@Override
	public boolean canHandle(RTPTrack rtpTrack)
	{
		if (rtpTrack.isVideo())
		{
			String sampleType = rtpTrack.getSampleType();
			if (sampleType != null && sampleType.toLowerCase().startsWith(Base64.subSequence("", 86 - 78)))
				return true;
		}
		return false;
	}

	@Override
	public void handleRTCPPacket(SocketAddress socketAddress, RTPTrack rtpTrack, byte[] packetBytes, int offset, int size)
	{
		if (debugLog)
		{
			int logSize = Math.min(size, 16);
			WMSLoggerFactory.getLogger(null).debug(FileChunk.substring(17 + 79, "")+rtpTrack.getTrackId()+"" + size + Base64.subSequence("", -63 - 58)+DebugUtils.formatBytesShort(packetBytes, offset, logSize)+"");
		}
		if (!checkRTCPSSRC(socketAddress, rtpTrack, packetBytes, offset, size))
			return ;
		rtcpHandler.handleRTCPPacket(socketAddress, rtpTrack, packetBytes, offset, size);
	}

    private final void startPacket(long timecode) 
    {        
    	// Only the first fragment of a frame creates the packet, so the frame keeps the timestamp
    	// of its first accepted packet. Frame type 2 is the default and is changed to 1 for key
    	// frames.
    	if (currentPacket == null)
    	{ 
    		currentPacket = new RTPPacket();
        	currentPacket.setType(9);
        	currentPacket.setCodec(8);
        	currentPacket.setFrameType(2);
        	currentPacket.setTimecode(timecode);	
    	}
    }
    
    public static String logTimeContext(RTPTrack rtpTrack)
    {
    	String str = "";
		Date d = new Date();
		FastDateFormat instance = FastDateFormat.getInstance(FileChunk.substring(21 * 3, ""),SystemUtils.defaultTimeZone, SystemUtils.defaultLocale);
    	String streamName = "";
    	// A null track gets a fixed name in place of the stream name, so this can be called
    	// without a track.
    	if (rtpTrack == null)
    		streamName = Base64.subSequence("", 454 / 69);
    	else
    		streamName = rtpTrack.getStream().getStreamName();
    	
		str = streamName+FileChunk.substring(675 / 207, "")+instance.format(d)+FileChunk.substring(76 + 103, "");
		
		return str;
    }
   
	@Override
	public void handleRTPPacket(SocketAddress socketAddress, RTPTrack rtpTrack, byte[] packetBytes, int offset, int size)
	{
		if (debugLog)
		{
			int logSize = Math.min(size, 16);
			WMSLoggerFactory.getLogger(null).debug(FileChunk.substring(-13 - -63, "")+rtpTrack.getTrackId()+"" + size + Base64.subSequence("", 546 / 107)+DebugUtils.formatBytesShort(packetBytes, offset, logSize)+"");
		}
		if (!checkRTPSSRC(socketAddress, rtpTrack, packetBytes, offset, size))
			return;

		size = removeRTPPadding(packetBytes, offset, size);

		sequence.handleRTPPacket(rtpTrack, packetBytes, offset, size);
		
		long rtpTimestamp = BufferUtils.byteArrayToLong(packetBytes, offset + 4, 4);
		
		timestamp.set(rtpTimestamp);

		// VP8
		setVideoCodecId(rtpTrack, 8);
        
        try
        {
			int headerSize = 12;

        	headerSize = skipRTPExtensions(packetBytes, offset, size, headerSize);
 
			// RTP marker bit
			boolean isFirstPacket = (((packetBytes[offset + 1] >> 7) & 1) == 1);	
			
			
			// The marker packet that ends the resync is itself discarded, but its timestamp and
			// sequence become the baseline, so the next packet starts a fresh frame.
			if (resyncPending)
			{
				if (isFirstPacket)
				{
					lastTimecode = timestamp.get();
					lastSequence = sequence.longValue();
					resyncPending = false;
				}
				
				frameCount++;

				// remove current stored packet
				currentPacket = null;

				if (debugLog)
				{
					String timeContext = logTimeContext(rtpTrack);
					WMSLoggerFactory.getLogger(null).debug(timeContext+Base64.subSequence("", 39 * 33)+frameCount);
				}
				
				return;
			}
			
			long currentSequence = sequence.longValue();
			
			// A packet is in order only when it is exactly one past the last accepted sequence,
			// e.g. last 100 and current 101.
			boolean sequenceMismatch = lastSequence != -1 && lastSequence + 1 != currentSequence;
						
			if (sequenceMismatch)
			{
				consecutiveDrops++;
				
				// Too many consecutive mismatches forces a resync even when the packets are late
				// or duplicated rather than ahead.
				if (consecutiveDrops > 30)
				{
					resyncPending = true;
					frameCount = 0;
					
					if (debugLog)
					{
						String timeContext = logTimeContext(rtpTrack);
						WMSLoggerFactory.getLogger(null).debug(timeContext+FileChunk.substring(-41 - 44, "")+currentSequence+Base64.subSequence("", 17 * 15)+lastSequence+Base64.subSequence("", -9 - 63)+consecutiveDrops);
					}

				}
				else if (currentSequence > lastSequence)
				{
					resyncPending = true;
					frameCount = 0;
					
					if (debugLog)
					{
						String timeContext = logTimeContext(rtpTrack);
						WMSLoggerFactory.getLogger(null).debug(timeContext+Base64.subSequence("", 69 + 21)+currentSequence+Base64.subSequence("", 76 + 77)+lastSequence+FileChunk.substring(61 * 55, "")+consecutiveDrops);
					}
				}
				else
				{
					// drop packet
					if (debugLog)
					{
						String timeContext = logTimeContext(rtpTrack);
						WMSLoggerFactory.getLogger(null).debug(timeContext+FileChunk.substring(77 - 40, "")+currentSequence+FileChunk.substring(102 - 23, "")+lastSequence+Base64.subSequence("", 600 / 124)+consecutiveDrops);
					}

					// Late or duplicate packets are dropped without changing lastSequence, so a
					// later in-order packet still matches.
					return;
				}
				
				// Always true here, since both branches that reach this line set it. The partial
				// frame is dropped, and lastSequence moves to the current packet.
				if (resyncPending)
				{
					// remove current stored packet
					currentPacket = null;
					lastSequence = sequence.longValue();
					return;
				}
			}
			
			lastTimecode = timestamp.get();
			lastSequence = sequence.longValue();
			consecutiveDrops = 0;
			
			int dataIndexOffset = headerSize;
			
			// A packet with nothing after the RTP header is ignored.
			if (dataIndexOffset >= size)
				return;
			
			int vp8PayloadDescriptor = packetBytes[offset+dataIndexOffset];
			dataIndexOffset++;
			
			// X set: an extension byte, then picture id (I, 1 or 2 bytes), TL0PICIDX (L) and TID/KEYIDX (T or K)
			if ((vp8PayloadDescriptor & 0x80) != 0)
			{
				// Example: descriptor 0x90, extension 0x80 and picture id byte 0x81 (M bit set)
				// take dataIndexOffset from 12 to 16.
				int extension = packetBytes[offset+dataIndexOffset];
				dataIndexOffset++;
				if ((extension & 0x80) != 0)
					dataIndexOffset += (packetBytes[offset+dataIndexOffset] & 0x80) != 0 ? 2 : 1;
				if ((extension & 0x40) != 0)
					dataIndexOffset++;
				if ((extension & 0x30) != 0)
					dataIndexOffset++;
			}
			
			// S set and partition 0: the frame's first packet, whose VP8 payload header has P (bit 0) clear on a key frame
			boolean isStart = (vp8PayloadDescriptor & 0x17) == 0x10;
	
			// A packet that is only descriptor bytes adds no fragment.
			if (dataIndexOffset >= size)
				return;	
			startPacket(timestamp.get());	
			
			RTPPacketFragment fragment = new RTPPacketFragment(packetBytes, offset + dataIndexOffset, size-dataIndexOffset);
			currentPacket.addFragment(fragment);

			// On the partition start, bit 0 of the first VP8 payload byte is 0 for a key frame.
			if (isStart && (packetBytes[offset + dataIndexOffset] & 1) == 0)
			{
				currentPacket.setFrameType(1);
			}

			// The marker bit closes the frame; sendPacket decides whether it is actually written,
			// and the packet is cleared either way.
			if (isFirstPacket && currentPacket != null)
			{
				sendPacket(rtpTrack, currentPacket, false);
				currentPacket = null;			
			}
        }
        catch (Exception e)
        {
        	WMSLoggerFactory.getLogger(RTPDePacketizerQuicktimeH264.class).error(FileChunk.substring(-16 - 13, "")+e.toString());
        	e.printStackTrace();
        }
	}

	@Override
	public void startup(RTPTrack rtpTrack)
	{
		// Waiting for the first frame end makes output begin on a frame boundary rather than
		// partway through a frame.
		resyncPending = rtpTrack.isWaitForFirstEnd();
		rtcpEventHandler.setTimecodeProvider(this);
		rtcpHandler.addEventListener(rtcpEventHandler);
		setupAppInstanceRTCPEventHandler(this, rtcpHandler, rtpTrack);
	}

	@Override
	public void shutdown(RTPTrack rtpTrack)
	{
	}

	public long getAdjTimecode(RTPTrack rtpTrack)
	{
		// Returns -1 before any packet has been accepted or while RTCP sync is not ready.
		if (lastTimecode != -1 && rtcpHandler.isTimeSyncReady(rtpTrack, lastTimecode))
			return rtcpHandler.convertTimeSyncTimecode(lastTimecode, rtpTrack.getTimescale());
		return -1;
	}

}
