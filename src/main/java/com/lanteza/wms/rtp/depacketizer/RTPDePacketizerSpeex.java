/*
 * Turns each incoming Speex RTP audio packet into one RTPPacket of type 8 and codec 11 and writes
 * it to the track. Every RTP packet is handled on its own: its payload, minus trailing 0xFF/0x7F
 * fill bytes, becomes a single fragment. The packet is written with an RTCP-synchronized timecode
 * only when the RTCP handler is time-synced; otherwise it is discarded after a missing-RTCP
 * warning check. The last RTP timestamp handled feeds getAdjTimecode, which startup exposes to the
 * RTCP event handler.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.RolloverLong;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPTrack;

import java.net.SocketAddress;

public class RTPDePacketizerSpeex extends RTPDePacketizerAudioBase implements IRTPDePacketizer, IRTPTimecodeProvider
{
	private RTCPEventHandlerGeneric rtcpEventHandler = new RTCPEventHandlerGeneric();
	private RTPSequence sequence = new RTPSequence();
	private long timecodeValue = -1;
	private RolloverLong timestamp = new RolloverLong(32);
	/**
	 * Built fresh for each RTP packet and cleared to null at the end of handleRTPPacket, so
	 * nothing is carried between packets.
	 */
	private RTPPacket currentPacket = null;
	/**
	 * Goes to 1 for each packet and is reset to 0 right after.
	 */
	private int fragmentCount = 0;
	/**
	 * Makes the timescale warning appear at most once per instance.
	 */
	private boolean timescaleWarningPending = true;
	
	public RTPDePacketizerSpeex()
	{
	}

	@Override
	public void init(RTPContext rtpContext, RTPDePacketizerItem rtpDePacketizerItem)
	{
		super.init(rtpContext, rtpDePacketizerItem);
		if (debugLog)
			WMSLoggerFactory.getLogger(null).debug(Base64.subSequence("", 306 / 44));
	}

	@Override
	public boolean canHandle(RTPTrack rtpTrack)
	{
		if (rtpTrack.isAudio())
		{
			String sampleType = rtpTrack.getSampleType();
			// Only audio tracks whose lowercased sample type starts with the expected prefix are
			// accepted; a null sample type is rejected.
			if (sampleType != null && sampleType.toLowerCase().startsWith(Base64.subSequence("", 856 / 160)))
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
			WMSLoggerFactory.getLogger(null).debug(Base64.subSequence("", 52 + 118)+rtpTrack.getTrackId()+"" + size + Base64.subSequence("", 7 + 38)+DebugUtils.formatBytesShort(packetBytes, offset, logSize)+"");
		}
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
			WMSLoggerFactory.getLogger(null).debug(FileChunk.substring(481 / 76, "")+rtpTrack.getTrackId()+"" + size + Base64.subSequence("", 803 / 166)+DebugUtils.formatBytesShort(packetBytes, offset, logSize)+"");
		}
		if (!checkRTPSSRC(socketAddress, rtpTrack, packetBytes, offset, size))
			return;
		
		// Padding is removed before sequence tracking, so the trailing-byte scan below looks at
		// real payload bytes.
		size = removeRTPPadding(packetBytes, offset, size);

		sequence.handleRTPPacket(rtpTrack, packetBytes, offset, size);
		
		long rtpTimestamp = BufferUtils.byteArrayToLong(packetBytes, offset + 4, 4);
		
		timestamp.set(rtpTimestamp);
		int timescale = rtpTrack.getTimescale();
		int channelCount = rtpTrack.getChannelCount();
		
		// Speex
		int audioCodecId = 11;
		setAudioCodecId(rtpTrack,audioCodecId);
        
        try
        {
			int headerSize = 12;
        	// After this, headerSize is the payload's start relative to offset, including any
        	// header extension.
        	headerSize = skipRTPExtensions(packetBytes, offset, size, headerSize);
	        	
        	int audioLen = size - headerSize;

        	int skipLen = 0;

			if (currentPacket == null)
			{
				currentPacket = new RTPPacket();
				currentPacket.setType(8);
				currentPacket.setCodec(11);
				// Works out to channelCount + 1, so mono gives 2 and stereo gives 3.
				int frameType = ((channelCount - 1) + 2);
				// Any timescale other than 16000 triggers the warning once, but the packet is
				// still processed with that timescale.
				if (timescale != 16000 && timescaleWarningPending)
				{
					WMSLoggerFactory.getLogger(null).warn(FileChunk.substring(47 * 37, ""));
					timescaleWarningPending = false;
				}
				currentPacket.setFrameType(frameType);
				currentPacket.setTimecode(timestamp.get());	
			}

            // ignore trailing 0xFF / 0x7F padding bytes
            for (int i = 1; i < 3; i++)
            {
            	// Scans at most the last two bytes. A 0xFF is counted and the scan goes on, and a
            	// 0x7F is counted and ends it. For example, a payload ending 0x7F 0xFF gives
            	// skipLen 2, one ending 0x00 0x7F gives 1, and one ending 0xFF 0x00 gives 0.
            	if ((packetBytes[offset + size - i] == (byte) 0xff) || (packetBytes[offset + size - i] == 0x7f))
            	{
            		skipLen++;
            		if (packetBytes[offset + size - i] == 0x7f)
            			break;
            	}
            	else
            		break;
            }			
            
			// The fragment points into packetBytes at the payload start with length audioLen -
			// skipLen.
			RTPPacketFragment fragment = new RTPPacketFragment(packetBytes, offset + headerSize, audioLen - skipLen);
			currentPacket.addFragment(fragment);
			
			fragmentCount++;
			
			// Sync is checked with the packet's timecode, which was set from this same timestamp,
			// and the conversion uses the track timescale.
			if (rtcpHandler.isTimeSyncReady(rtpTrack, currentPacket.getTimecode()))
			{
				long timecode = rtcpHandler.convertTimeSyncTimecode(timestamp.get(), timescale);
				if (debugLog)
					currentPacket.setDebugLog(true);
				currentPacket.write(rtpTrack, timecode);
			}
			else
				checkRTCPMissingWarning();
			// The reset happens whether or not the packet was written, so an unsynced packet is
			// dropped rather than held.
			currentPacket = null;
			fragmentCount = 0;
			// Updated only when handling reaches this point; an exception above leaves the
			// previous value in place.
			timecodeValue = timestamp.get();
        }
        catch (Exception e)
        {
        	WMSLoggerFactory.getLogger(null).debug(Base64.subSequence("", 61 * 11)+e.toString());
        }
	}

	@Override
	public void startup(RTPTrack rtpTrack)
	{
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
		// Returns -1 until a packet has been handled and RTCP sync is ready; otherwise gives the
		// synced timecode of the last RTP timestamp.
		if (timecodeValue != -1 && rtcpHandler.isTimeSyncReady(rtpTrack, timecodeValue))
			return rtcpHandler.convertTimeSyncTimecode(timecodeValue, rtpTrack.getTimescale());
		return -1;
	}

}
