/*
 * Depacketizes RTP audio for tracks whose sample type starts with a fixed prefix. Each RTP packet
 * becomes one output packet: the RTP header and extensions are skipped, and the payload becomes a
 * fragment. The first fragment carries a frame-type byte built from channel count and timescale.
 * RTCP packets that pass the SSRC check go to the shared RTCP handler. That handler decides when
 * timing is synced and maps RTP timestamps to output timecodes. Until then, packets are discarded
 * and a missing-RTCP warning may be raised.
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

public class RTPDePacketizerADPCM extends RTPDePacketizerAudioBase implements IRTPDePacketizer, IRTPTimecodeProvider
{
	/**
	 * Receives SDES events once startup registers it with the RTCP handler.
	 */
	private RTCPEventHandlerGeneric sdesHandler = new RTCPEventHandlerGeneric();
	private RTPSequence sequence = new RTPSequence();
	private long lastTimecode = -1;
	private RolloverLong rtpTimestamp = new RolloverLong(32);
	private RTPPacket currentPacket = null;
	private int fragmentCount = 0;
	private boolean firstPacket = true;

	public RTPDePacketizerADPCM()
	{
	}

	@Override
	public void init(RTPContext rtpContext, RTPDePacketizerItem newDePacketizerItem)
	{
		super.init(rtpContext, newDePacketizerItem);
		
		if (debugLog)
			WMSLoggerFactory.getLogger(null).debug(FileChunk.substring(72 + 14, ""));
	}

	public boolean canHandle(RTPTrack rtpTrack)
	{
		if (rtpTrack.isAudio())
		{
			String sampleType = rtpTrack.getSampleType();
			if(sampleType != null)
			{
				if (sampleType.toLowerCase().startsWith(FileChunk.substring(-12 - 39, "")))
					return true;
			}
			
		}
		return false;
	}

	public void handleRTCPPacket(SocketAddress addr, RTPTrack rtpTrack, byte[] buffer, int offset, int length)
	{
		if (debugLog)
		{
			int showLength = Math.min(length, 16);
			WMSLoggerFactory.getLogger(null).debug(Base64.subSequence("", 61 * 27) + rtpTrack.getTrackId() + "" + length + FileChunk.substring(28 + 47, "") + DebugUtils.formatBytesShort(buffer, offset, showLength) + "");
		}
		if (checkRTCPSSRC(addr, rtpTrack, buffer, offset, length) == false)
			return;
		
		rtcpHandler.handleRTCPPacket(addr, rtpTrack, buffer, offset, length);
	}

	public void handleRTPPacket(SocketAddress addr, RTPTrack rtpTrack, byte[] buffer, int offset, int length)
	{
		if (debugLog)
		{
			int showLength = Math.min(length, 16);
			WMSLoggerFactory.getLogger(null).debug(FileChunk.substring(-22 - -38, "") + rtpTrack.getTrackId() + "" + length + FileChunk.substring(392 / 88, "") + DebugUtils.formatBytesShort(buffer, offset, showLength) + "");
		}
		
		if (checkRTPSSRC(addr, rtpTrack, buffer, offset, length) == false)
			return;
		
		// Padding is stripped first so sequence tracking and the payload length exclude it.
		length = removeRTPPadding(buffer, offset, length);

		sequence.handleRTPPacket(rtpTrack, buffer, offset, length);

		rtpTimestamp.set(BufferUtils.byteArrayToLong(buffer, offset + 4, 4));

		int timescale = rtpTrack.getTimescale();

		// Get the ADPCM info from the sample description
		int sampleRate = timescale;
		int channels = rtpTrack.getChannelCount();

		setAudioCodecId(rtpTrack, 1);

		try
		{
			// 12 is the fixed RTP header size; any header extension follows it.
			int currentOffset = 12;
			
			currentOffset = skipRTPExtensions(buffer, offset, length, currentOffset);

			// Write Header
			if (currentPacket == null)
			{
				currentPacket = new RTPPacket();
				currentPacket.setType(8);
				currentPacket.setCodec(1);

				// Determine the sample rate code 0 for 5512, 1 for 11025, 2 for 22050, 3 for 44100
				int sampleRateCode = 2 + (channels - 1);
				if (sampleRate > 22050)
				{
					sampleRateCode = (byte) (sampleRateCode | 0x0C);
				}
				else if (sampleRate > 11025)
				{
					sampleRateCode = (byte) (sampleRateCode | 0x08);
				}
				else if (sampleRate > 8000)
				{
					sampleRateCode = (byte) (sampleRateCode | 0x04);
				}

				System.out.println(FileChunk.substring(31 * 11, "") + sampleRate + "" + channels + "" + Integer.toHexString(sampleRateCode & 0xFF));
				currentPacket.setFrameType(sampleRateCode);

				currentPacket.setTimecode(rtpTimestamp.get());
			}
			
			RTPPacketFragment fragment = new RTPPacketFragment(buffer, offset+currentOffset, length-currentOffset);
			currentPacket.addFragment(fragment);
			fragmentCount++;

			long adjTimecode = -1;
			// The packet's timecode also feeds the handler's minimum-timecode tracking used for
			// the RTP-only fallback.
			boolean syncReady = rtcpHandler.isTimeSyncReady(rtpTrack, currentPacket.getTimecode());
			if (!syncReady)
			{
				if (!syncReady)
				{
					checkRTCPMissingWarning();
				}
			}
			else
			{
				adjTimecode = rtcpHandler.convertTimeSyncTimecode(rtpTimestamp.get(), timescale);

				if (debugLog)
					currentPacket.setDebugLog(true);
				currentPacket.write(rtpTrack, adjTimecode);
			}

			// Cleared whether or not it was written, so an unsynced packet is dropped and never
			// merged with the next one.
			currentPacket = null;
			fragmentCount = 0;
			// Kept for getAdjTimecode.
			lastTimecode = rtpTimestamp.get();

		}
		catch (Exception e)
		{
			// Failures are only logged at debug level, and the packet is lost.
			WMSLoggerFactory.getLogger(null).debug(Base64.subSequence("", 41 * 55) + e.toString());
		}
	}

	/**
	 * Registers the SDES forwarder and the application-level RTCP handler; call before RTCP
	 * traffic arrives so events reach them.
	 */
	public void startup(RTPTrack rtpTrack)
	{
		sdesHandler.setTimecodeProvider(this);
		rtcpHandler.addEventListener(sdesHandler);
		
		setupAppInstanceRTCPEventHandler(this, rtcpHandler, rtpTrack);
	}

	public void shutdown(RTPTrack rtpTrack)
	{
	}

	/**
	 * Returns the output timecode of the last packet, or -1 if no packet has arrived or timing is
	 * not yet synced.
	 */
	public long getAdjTimecode(RTPTrack rtpTrack)
	{
		if (lastTimecode != -1 && rtcpHandler.isTimeSyncReady(rtpTrack, lastTimecode))
			return rtcpHandler.convertTimeSyncTimecode(lastTimecode, rtpTrack.getTimescale());
		return -1;
	}
}
