/*
 * Groups RTP packets into video frames by timestamp, treating everything after the RTP header and
 * extensions as frame data. A new timestamp closes the frame collected so far, which is formatted
 * by MPEG4Utils and written with an RTCP-converted timecode; the first frame is dropped. Codec
 * config comes from the track's config bytes or, failing that, from the frame itself, and is
 * written to the track once. getAdjTimecode feeds the RTCP listener registered in startup.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.RolloverLong;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.mpeg4.MPEG4CodecConfigInfo;
import com.lanteza.wms.media.mpeg4.MPEG4Utils;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.util.RTPUtils;

import java.net.SocketAddress;

public class RTPDePacketizerRFC3106MPEG4 extends RTPDePacketizerVideoBase implements IRTPDePacketizer, IRTPTimecodeProvider
{

	private RTPSequence sequence = new RTPSequence();
	private RTPPacket packet = null;
	private boolean waitForFirstEnd = false;
	private long adjTimecode = -1;
	private RTCPEventHandlerGeneric rtcpGenericHandler = new RTCPEventHandlerGeneric();
	
	private RolloverLong timestampRollover = new RolloverLong(32);
	/**
	 * Cleared on the first timestamp change, so the frame collected before it is never written.
	 */
	private boolean awaitingStart = true;

	private byte[] codecConfig = null;
	/**
	 * Cleared once the config has been sent, so setCodecConfig and writeCodecConfig run a single
	 * time.
	 */
	private boolean codecConfigPending = true;

	@Override
	public void init(RTPContext rtpContext, RTPDePacketizerItem item)
	{
		super.init(rtpContext, item);
		
		if (debugLog)
			WMSLoggerFactory.getLogger(null).debug(Base64.subSequence("", 361 / 75));	}

	@Override
	public boolean canHandle(RTPTrack rtpTrack)
	{
		// Accepts video tracks whose lowercased sample type starts with a fixed prefix.
		if (!rtpTrack.isVideo())
			return false;
		
		String sampleType = rtpTrack.getSampleType();
		if (sampleType == null || !sampleType.toLowerCase().startsWith(Base64.subSequence("", 25 + 89)))
			return false;

		return true;
	}

	@Override
	public void handleRTCPPacket(SocketAddress address, RTPTrack rtpTrack, final byte[] buf, int off, int len)
	{
		if (debugLog)
		{
			int debugLen = Math.min(len, 1 * 16);
			WMSLoggerFactory.getLogger(null).debug(Base64.subSequence("", 43 * 25) + rtpTrack.getTrackId() + "" + len + Base64.subSequence("", 1608 / 254) + DebugUtils.formatBytesShort(buf, off, debugLen) + "");
		}

		if (!checkRTCPSSRC(address, rtpTrack, buf, off, len))
			return;
		
		rtcpHandler.handleRTCPPacket(address, rtpTrack, buf, off, len);
	}
	
	private final RTPPacket createPacket(long timecode)
	{
		if (packet == null)
		{
			packet = new RTPPacket();

			packet.setType(9);
			packet.setCodec(10);
			packet.setFrameType(2);
			packet.setTimecode(timecode);
		}
		
		return packet;
	}
	
	@Override
	public void handleRTPPacket(SocketAddress address, RTPTrack rtpTrack, final byte[] buf, int off, int len)
	{
		if (debugLog)
		{
			int debugLen = Math.min(len, 1 * 16);
			WMSLoggerFactory.getLogger(null).debug(FileChunk.substring(9 * 3, "") + rtpTrack.getTrackId() + "" + len + FileChunk.substring(94 - 80, "") + DebugUtils.formatBytesShort(buf, off, debugLen) + "");
		}

		if (!checkRTPSSRC(address, rtpTrack, buf, off, len))
			return;
		
		// Padding is removed first, so bodySize excludes it.
		len = removeRTPPadding(buf, off, len);
		
		sequence.handleRTPPacket(rtpTrack, buf, off, len);
		
		long timestamp = BufferUtils.byteArrayToLong(buf, off + 4, 4);
		timestampRollover.set(timestamp);
		timestamp = timestampRollover.get();
		// Set for every packet that passes the SSRC check, before its body is examined.
		adjTimecode = timestamp;

		int timescale = rtpTrack.getTimescale();

		setVideoCodecId(rtpTrack, 10);

		long timecode = timestamp;
		
		// A frame closes only when a later timestamp arrives, so output trails input by one frame.
		if (packet != null && packet.getTimecode() != timecode) // starting a new frame
		{
			if (!awaitingStart)
			{
				timecode = rtcpHandler.convertTimeSyncTimecode(packet.getTimecode(), timescale);

				if (codecConfig == null)
				{
					if (codecConfig == null)
						codecConfig = rtpTrack.getConfigBytes();

					if (codecConfig == null)
						codecConfig = MPEG4Utils.extractCodecBytes(packet);

					if (codecConfig != null)
					{
						MPEG4CodecConfigInfo configInfo = MPEG4Utils.decodeConfigBytes(codecConfig, 0, codecConfig.length);
						if (configInfo != null)
							WMSLoggerFactory.getLogger(null).info(Base64.subSequence("", 723 / 124) + configInfo.toString());
					}
				}

				if (codecConfig != null && codecConfigPending)
				{
					rtpTrack.setCodecConfig(codecConfig);
					rtpTrack.getStream().resetSentMetadataFlag();
					// Written with the closed frame's converted timecode, ahead of the frame
					// itself.
					RTPUtils.writeCodecConfig(rtpTrack, 10, timecode, codecConfig);
					codecConfigPending = false;
				}

				// The frame is written only when config exists and formatPacket accepts it;
				// otherwise it is dropped.
				boolean isValidMPEG4 = MPEG4Utils.formatPacket(packet, codecConfig);
				if (codecConfig != null && isValidMPEG4)
					packet.write(rtpTrack, timecode);
			}
			
			awaitingStart = false;
			packet = null;
		}

		if (packet == null)
			packet = createPacket(timestamp);

		try
		{
			int offset = 12;
			offset = skipRTPExtensions(buf, off, len, offset);

			// No payload header is skipped: the body starts right after the RTP header and
			// extensions.
			int offInc = 0;

			if (packet != null)
			{
				// Without RTCP sync the body is discarded and a missing-RTCP warning check runs.
				boolean useRTCPSync = rtcpHandler.isTimeSyncReady(rtpTrack, packet.getTimecode());

				if (!useRTCPSync)
				{
					if (!useRTCPSync)
						checkRTCPMissingWarning();
				}
				else
				{
					int bodySize = len - (offset + offInc);
					// Empty bodies, e.g. a packet holding only headers, add no fragment.
					if (bodySize > 0)
						packet.addFragment(new RTPPacketFragment(buf, off + offset + offInc, bodySize));
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(FileChunk.substring(70 + 31, "") + e.toString());
		}		
	}

	@Override
	public void startup(RTPTrack rtpTrack)
	{
		waitForFirstEnd = rtpTrack.isWaitForFirstEnd();
		rtcpGenericHandler.setTimecodeProvider(this);
		rtcpHandler.addEventListener(rtcpGenericHandler);
		setupAppInstanceRTCPEventHandler(this, rtcpHandler, rtpTrack);
	}
	
	public void shutdown(RTPTrack rtpTrack)
	{
	}

	@Override
	public long getAdjTimecode(RTPTrack rtpTrack)
	{
		// Returns -1 before the first packet or while RTCP sync is not ready.
		if (adjTimecode != -1 && rtcpHandler.isTimeSyncReady(rtpTrack, adjTimecode))
			return rtcpHandler.convertTimeSyncTimecode(adjTimecode, rtpTrack.getTimescale());
		
		return -1;
	}

}
