/*
 * Reassembles a screen-codec RTP video stream. Each payload starts with a 2-byte header whose
 * first byte holds the key-frame, isMTU, frame-type and codec bits, and the rest is appended to
 * the open RTPPacket. When isMTU is set, the frame is written with an RTCP-synced timecode, or
 * dropped if sync is not ready. Any sequence gap discards data until a packet with the key-frame
 * bit arrives. startup registers this object as the RTCP timecode provider, and getAdjTimecode
 * answers from the last packet's timestamp.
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

public class RTPDePacketizerScreenCodec extends RTPDePacketizerVideoBase implements IRTPDePacketizer, IRTPTimecodeProvider
{
	private RTPSequence rtpSequence = new RTPSequence();
	/**
	 * Extended timestamp of the last packet processed; -1 before any.
	 */
	private long lastSyncTimecode = -1;
	private RTCPEventHandlerGeneric rtcpEventListener = new RTCPEventHandlerGeneric();
	private RolloverLong rolloverTimestamp = new RolloverLong(32);
	private boolean waitForFirstFrame = false;
	private RTPPacket currentPacket = null;
	private long expectedSequence = -1;
	/**
	 * Starts true, so nothing is collected before a key-frame packet.
	 */
	private boolean waitingForKeyFrame = true;

	@Override
	public void init(RTPContext rtpContext, RTPDePacketizerItem depacketizerItem)
	{
		super.init(rtpContext, depacketizerItem);
		if (debugLog)
			WMSLoggerFactory.getLogger(null).debug(FileChunk.substring(11 * 17, ""));
	}

	@Override
	public boolean canHandle(RTPTrack track)
	{
		if (track.isVideo())
		{
			String sampleType = track.getSampleType();
			// Accepts video tracks whose lower-cased sample type starts with a fixed prefix.
			if (sampleType != null && sampleType.toLowerCase().startsWith(FileChunk.substring(-49 - 58, "")))
			{
				return true;
			}
		}
		return false;
	}

	@Override
	public void handleRTCPPacket(SocketAddress socketAddress, RTPTrack track, byte[] buffer, int offset, int length)
	{
		if (debugLog)
		{
			int readLength = Math.min(length, 16);
			WMSLoggerFactory.getLogger(null).debug(Base64.subSequence("", 1142 / 227) + track.getTrackId() + "" + length + FileChunk.substring(-2 + 13, "") + DebugUtils.formatBytesShort(buffer, offset, readLength) + "");
		}

		if (!checkRTCPSSRC(socketAddress, track, buffer, offset, length))
			return;

		rtcpHandler.handleRTCPPacket(socketAddress, track, buffer, offset, length);
	}

	private final void clearPacket()
	{
		currentPacket = null;
	}
	
	/**
	 * Codec and frame type come from the first packet of a frame; codec 0 maps to 3, any other
	 * value to 6.
	 */
	private final RTPPacket getOrCreatePacket(long timecode, int codec, int frameType)
	{
		if (currentPacket == null)
		{
			currentPacket = new RTPPacket();
			currentPacket.setType(9);
			currentPacket.setCodec(codec==0?3:6);
			currentPacket.setFrameType(frameType);
			currentPacket.setTimecode(timecode);
		}
		return currentPacket;
	}
	
	@Override
	public void handleRTPPacket(SocketAddress socketAddress, RTPTrack track, byte[] buffer, int offset, int length)
	{
		if (debugLog)
		{
			int readLength = Math.min(length, 16);
			WMSLoggerFactory.getLogger(null).debug(Base64.subSequence("", -41 - -1) + track.getTrackId() + "" + length + FileChunk.substring(76 - 25, "") + DebugUtils.formatBytesShort(buffer, offset, readLength) + "");
		}

		if (!checkRTPSSRC(socketAddress, track, buffer, offset, length))
			return;

		// Remove any padding from the length
		length=removeRTPPadding(buffer, offset, length);

		rtpSequence.handleRTPPacket(track, buffer, offset, length);
		
		// Calculate the current timestamp
		long timestamp = BufferUtils.byteArrayToLong(buffer, offset + 4, 4);
		rolloverTimestamp.set(timestamp);
		
		int timescale = track.getTimescale();

		try
		{
			int chunkOffset = skipRTPExtensions(buffer, offset, length, 12);
			
			// 2 byte payload header
			int offset0 = 0;
			
			// Example: first byte 0x62 sets both the key-frame and isMTU bits, with frameType
			// (0x62 >> 3) & 3 = 0 and codecType (0x62 >> 1) & 3 = 1.
			boolean isKeyFrame = ((buffer[offset + chunkOffset + offset0] & 0x40) == 0x40) ? true : false;
			boolean isMTU = ((buffer[offset + chunkOffset + offset0] & 0x20) == 0x20) ? true : false;
			int frameType = (buffer[offset + chunkOffset + offset0] >> 3) & 0x03;
			int codecType = (buffer[offset + chunkOffset + offset0] >> 1) & 0x03;
			// Skips both header bytes; the second byte is not read.
			offset0+=2;	
			setVideoCodecId(track, codecType==0?3:6);
			
			RTPPacket packet = null;

			// A gap in the sequence drops data until the next key frame
			if(expectedSequence == -1 || expectedSequence+1 != rtpSequence.longValue())
				waitingForKeyFrame = true;
			
			// The first packet also counts as a gap, since expectedSequence starts at -1. A
			// key-frame bit clears the wait within the same packet, so that packet starts the
			// frame.
			if (waitingForKeyFrame && isKeyFrame)
				waitingForKeyFrame = false;

			if (waitingForKeyFrame)
			{
				clearPacket();
			}
			
			else
			{
				packet = getOrCreatePacket(rolloverTimestamp.get(), codecType, frameType);
				packet.addFragment(new RTPPacketFragment(buffer, offset + chunkOffset + offset0, length - (chunkOffset + offset0)));
			}

			if (packet != null)
			{
				if (isMTU)
				{
					// Sync is checked against the frame's first timecode, but the written timecode
					// comes from the current packet's timestamp.
					if (rtcpHandler.isTimeSyncReady(track, packet.getTimecode()))
					{
						long timecodeScaled = rtcpHandler.convertTimeSyncTimecode(rolloverTimestamp.get(), timescale);
						if (debugLog)
							packet.setDebugLog(true);
						packet.write(track, timecodeScaled);
						clearPacket();
					}
					else
					{
						// Without time sync, the whole frame is discarded.
						clearPacket();
						checkRTCPMissingWarning();
					}
				}
			}
			
			// Updated for dropped packets too, so only real gaps force a new key-frame wait.
			expectedSequence = rtpSequence.longValue();
			lastSyncTimecode = rolloverTimestamp.get();
		}
		catch (Exception e)
		{
			// After an exception, expectedSequence is not updated, so the next packet counts as a
			// gap.
			WMSLoggerFactory.getLogger(null).error(Base64.subSequence("", 21 + 119) + e.toString());
		}
	}

	@Override
	public void startup(RTPTrack track)
	{
		waitForFirstFrame = track.isWaitForFirstEnd();
		
		rtcpEventListener.setTimecodeProvider(this);
		rtcpHandler.addEventListener(rtcpEventListener);
		setupAppInstanceRTCPEventHandler(this, rtcpHandler, track);
	}

	@Override
	public void shutdown(RTPTrack track)
	{
	}

	@Override
	public long getAdjTimecode(RTPTrack track)
	{
		// Returns -1 until a packet has been handled and RTCP sync is ready for it.
		if (lastSyncTimecode != -1 && rtcpHandler.isTimeSyncReady(track, lastSyncTimecode))
			return rtcpHandler.convertTimeSyncTimecode(lastSyncTimecode, track.getTimescale());
		return -1;
	}

}
