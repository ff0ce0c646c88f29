/*
 * Handles an RTP video track by tracking the RTP sequence and the 32-bit timestamp of each packet
 * and marking the track's video codec id as 2. handleRTPPacket prints the start of the payload and
 * its fixed header values, then reads the first payload-header bits into locals. startup registers
 * a generic RTCP event handler that uses this object as its timecode provider. getAdjTimecode then
 * turns the last timestamp seen into a time-synchronized timecode once the RTCP handler reports
 * sync.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BitReader;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.RolloverLong;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPTrack;

import java.net.SocketAddress;

public class RTPDePacketizerSorensonVideo3 extends RTPDePacketizerVideoBase implements IRTPDePacketizer, IRTPTimecodeProvider
{
	private RTPSequence sequence = new RTPSequence();
	/**
	 * Stays -1 until the first RTP packet passes the SSRC check, and getAdjTimecode returns -1
	 * while it is -1.
	 */
	private long timecodeValue = -1;
	private RTCPEventHandlerGeneric rtcpEventHandler = new RTCPEventHandlerGeneric();
	/**
	 * RolloverLong is built with 32, matching the 32-bit RTP timestamp field; its get() value is
	 * what becomes timecodeValue.
	 */
	private RolloverLong timestamp = new RolloverLong(32);
	/**
	 * Copied from the track in startup.
	 */
	private boolean waitForFirstEnd = false;

	public RTPDePacketizerSorensonVideo3()
	{
	}

	@Override
	public void init(RTPContext rtpContext, RTPDePacketizerItem rtpDePacketizerItem)
	{
		super.init(rtpContext, rtpDePacketizerItem);
		if (debugLog)
			WMSLoggerFactory.getLogger(null).debug(Base64.subSequence("", 19 * 27));
	}

	@Override
	public boolean canHandle(RTPTrack rtpTrack)
	{
		// Only video tracks qualify, and only when the lowercased sample type starts with the
		// expected prefix; a null sample type is rejected.
		if (rtpTrack.isVideo())
		{
			String sampleType = rtpTrack.getSampleType();
			if (sampleType != null && sampleType.toLowerCase().startsWith(FileChunk.substring(38 - 53, "")))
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
			WMSLoggerFactory.getLogger(null).debug(FileChunk.substring(1127 / 195, "")+rtpTrack.getTrackId()+"" + size + FileChunk.substring(-53 + 58, "")+DebugUtils.formatBytesShort(packetBytes, offset, logSize)+"");
		}
		// RTCP packets whose SSRC check fails are dropped before they reach rtcpHandler.
		if (!checkRTCPSSRC(socketAddress, rtpTrack, packetBytes, offset, size))
			return;
		rtcpHandler.handleRTCPPacket(socketAddress, rtpTrack, packetBytes, offset, size);
	}

	@Override
	public void handleRTPPacket(SocketAddress socketAddress, RTPTrack rtpTrack, byte[] packetBytes, int offset, int size)
	{
		if (debugLog)
		{
			int logSize = Math.min(size, 16);
			WMSLoggerFactory.getLogger(null).debug(FileChunk.substring(55 * 59, "")+rtpTrack.getTrackId()+"" + size + FileChunk.substring(1093 / 225, "")+DebugUtils.formatBytesShort(packetBytes, offset, logSize)+"");
		}
		if (!checkRTPSSRC(socketAddress, rtpTrack, packetBytes, offset, size))
			return;
		
		// Padding is stripped first, so the sequence tracker and the bit reader below both see the
		// unpadded size.
		size = removeRTPPadding(packetBytes, offset, size);

		int headerSize = 12;

		sequence.handleRTPPacket(rtpTrack, packetBytes, offset, size);
		
		// Bytes 4 to 7 of the fixed 12-byte RTP header hold the timestamp.
		long rtpTimestamp = BufferUtils.byteArrayToLong(packetBytes, offset + 4, 4);
		
		timestamp.set(rtpTimestamp);
		// The timecode is recorded before the payload is parsed, so getAdjTimecode reflects this
		// packet even if parsing throws.
		timecodeValue = timestamp.get();
		rtpTrack.getTimescale();

		// Sorenson H.263
		int videoCodecId = 2;
		setVideoCodecId(rtpTrack, videoCodecId);
		
        try
        {
    		System.out.println(DebugUtils.formatBytes(packetBytes, offset, Math.min(size, 128)));
    		
        	System.out.println(FileChunk.substring(27 + 7, "")+timestamp.get()+Base64.subSequence("", 4 + 105)+size+FileChunk.substring(-21 - 48, "")+sequence.longValue());
        	
        	// skipRTPExtensions returns the header length relative to offset, counting any header
        	// extension, so it is where the payload begins.
        	int dataOffset = skipRTPExtensions(packetBytes, offset, size, headerSize);
 
        	int bytesRead = 0;
        	
			// The reader is bounded at offset + size. The skip converts bytes to bits: with offset
			// 0 and a 12-byte header it skips 96 bits, then one more bit before the three one-bit
			// flags.
			BitReader bitReader = new BitReader(packetBytes, size + offset);
			bitReader.skip((offset + dataOffset + bytesRead) << 3);
			
			int dataOffsetBits = 1;
			
			bitReader.skip(dataOffsetBits);
			
			// payload header flags are read but not used further
			int dataPresentFlag = bitReader.getInt(1);
			int subStreamNumber = bitReader.getInt(1);
			int extensionPresentFlag = bitReader.getInt(1);
        }
        catch (Exception e)
        {
        	// Any parse failure is logged as an error and the packet is otherwise ignored.
        	WMSLoggerFactory.getLogger(null).error(FileChunk.substring(31 * 55, "")+e.toString());
        }
	}

	@Override
	public void startup(RTPTrack rtpTrack)
	{
		waitForFirstEnd = rtpTrack.isWaitForFirstEnd();
		rtcpEventHandler.setTimecodeProvider(this);
		// The listener is added before setupAppInstanceRTCPEventHandler so RTCP events reach
		// rtcpEventHandler from the start.
		rtcpHandler.addEventListener(rtcpEventHandler);
		setupAppInstanceRTCPEventHandler(this, rtcpHandler, rtpTrack);
	}

	@Override
	public void shutdown(RTPTrack rtpTrack)
	{
	}

	public long getAdjTimecode(RTPTrack rtpTrack)
	{
		// Returns -1 if no packet has been seen or the RTCP handler is not yet time-synced for
		// this timecode; otherwise converts it using the track's timescale.
		if (timecodeValue != -1 && rtcpHandler.isTimeSyncReady(rtpTrack, timecodeValue))
			return rtcpHandler.convertTimeSyncTimecode(timecodeValue, rtpTrack.getTimescale());
		return -1;
	}
}
