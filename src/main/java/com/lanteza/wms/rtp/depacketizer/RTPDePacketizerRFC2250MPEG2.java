/*
 * Groups RTP packets into video frames by timestamp. When a packet arrives with a new timestamp,
 * the frame collected so far is closed, formatted by MPEG2Utils and written with an RTCP-converted
 * timecode, so each frame is output one frame late. Codec config is taken from the first frame
 * that yields it and written to the track once. Each packet's payload header is parsed for a frame
 * type and for extension lengths to skip, and its body is kept only while RTCP sync is ready.
 * getAdjTimecode feeds the RTCP listener registered in startup.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.RolloverLong;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.mpeg2.MPEG2CodecConfigInfo;
import com.lanteza.wms.media.mpeg2.MPEG2Utils;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.util.RTPUtils;

import java.io.File;
import java.io.RandomAccessFile;
import java.net.SocketAddress;

public class RTPDePacketizerRFC2250MPEG2 extends RTPDePacketizerVideoBase implements IRTPDePacketizer, IRTPTimecodeProvider 
{
	private RTPSequence sequence = new RTPSequence();
	private RTPPacket packet = null;
	private boolean waitForFirstEnd = false;
	private long adjTimecode = -1;
	private RTCPEventHandlerGeneric rtcpGenericHandler = new RTCPEventHandlerGeneric();

	private RolloverLong timestampRollover = new RolloverLong(32);
	/**
	 * True until the first timestamp change, so the first frame assembled is dropped rather than
	 * written.
	 */
	private boolean awaitingStart = true;

	private byte[] codecConfig = null;
	/**
	 * Cleared after the config is written, so it is sent to the track only once.
	 */
	private boolean codecConfigPending = true;

	/**
	 * File that frames are appended to when dumpEnabled is set; init deletes it first.
	 */
	private String dumpPath = Base64.subSequence("", -33 - 50);
	private boolean dumpEnabled = false;

	@Override
	public void init(RTPContext rtpContext, RTPDePacketizerItem item)
	{
		super.init(rtpContext, item);

		if (debugLog)
			WMSLoggerFactory.getLogger(null).debug(Base64.subSequence("", -17 - -63));

		if (dumpEnabled)
		{
			try
			{
				File testFile = new File(dumpPath);
				if (testFile.exists())
					testFile.delete();
			}
			catch (Exception ee)
			{
			}
		}
	}

	@Override
	public boolean canHandle(RTPTrack rtpTrack)
	{
		if (!rtpTrack.isVideo())
			return false;

		String sampleType = rtpTrack.getSampleType();
		// Accepts video tracks whose lowercased sample type starts with a fixed prefix.
		if (sampleType == null || !sampleType.toLowerCase().startsWith(Base64.subSequence("", 105 - 52)))
			return false;

		return true;
	}

	@Override
	public void handleRTCPPacket(SocketAddress address, RTPTrack rtpTrack, final byte[] buf, int off, int len)
	{
		if (debugLog)
		{
			int debugLen = Math.min(len, 1 * 16);
			WMSLoggerFactory.getLogger(null).debug(Base64.subSequence("", 181 / 35) + rtpTrack.getTrackId() + "" + len + Base64.subSequence("", -34 - -18) + DebugUtils.formatBytesShort(buf, off, debugLen)
					+ "");
		}

		// Packets failing the SSRC check never reach the RTCP handler, whose sync gates frame
		// storage and output timecodes.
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
			packet.setCodec(11);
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
			WMSLoggerFactory.getLogger(null).debug(Base64.subSequence("", 550 / 86) + rtpTrack.getTrackId() + "" + len + Base64.subSequence("", 61 + 88) + DebugUtils.formatBytesShort(buf, off, debugLen)
					+ "");
		}

		if (!checkRTPSSRC(address, rtpTrack, buf, off, len))
			return;

		len = removeRTPPadding(buf, off, len);

		sequence.handleRTPPacket(rtpTrack, buf, off, len);

		long timestamp = BufferUtils.byteArrayToLong(buf, off + 4, 4);
		timestampRollover.set(timestamp);
		timestamp = timestampRollover.get();
		// Stored before any header parsing, so getAdjTimecode sees packets even when their payload
		// is later rejected.
		adjTimecode = timestamp;

		int timescale = rtpTrack.getTimescale();

		setVideoCodecId(rtpTrack, 11);

		long timecode = timestamp;

		if (packet != null && packet.getTimecode() != timecode) // starting a new frame
		{
			if (!awaitingStart)
			{
				// Converts the closed frame's own timestamp, not the new packet's.
				timecode = rtcpHandler.convertTimeSyncTimecode(packet.getTimecode(), timescale);

				if (codecConfig == null)
				{
					// Extraction is retried on each closed frame until it yields bytes.
					codecConfig = MPEG2Utils.extractCodecBytes(packet);

					if (codecConfig != null)
					{
						MPEG2CodecConfigInfo configInfo = MPEG2Utils.decodeConfigBytes(codecConfig, 0, codecConfig.length);
						if (configInfo != null)
							WMSLoggerFactory.getLogger(null).info(Base64.subSequence("", 1161 / 253) + configInfo.toString());
					}
				}

				if (codecConfig != null && codecConfigPending)
				{
					rtpTrack.setCodecConfig(codecConfig);
					rtpTrack.getStream().resetSentMetadataFlag();
					RTPUtils.writeCodecConfig(rtpTrack, 11, timecode, codecConfig);
					codecConfigPending = false;
				}

				// formatPacket runs even without config, but the frame is written only when both
				// the config and formatting succeed.
				boolean isValidMPEG2 = MPEG2Utils.formatPacket(packet, codecConfig);
				if (codecConfig != null && isValidMPEG2)
				{
					packet.write(rtpTrack, timecode);

					if (dumpEnabled)
					{
						try
						{
							File testFile = new File(dumpPath);
							RandomAccessFile raf = new RandomAccessFile(testFile, FileChunk.substring(179 / 53, ""));
							raf.seek(raf.length());

							for (RTPPacketFragment fragment : packet.getFragments())
								raf.write(fragment.getBuffer(), fragment.getOffset(), fragment.getLen());

							raf.close();
						}
						catch (Exception ee)
						{
						}
					}
				}
			}

			// The closed frame is released whether or not it was written.
			awaitingStart = false;
			packet = null;
		}

		if (packet == null)
			packet = createPacket(timestamp);

		try
		{
			int offset = 12;
			offset = skipRTPExtensions(buf, off, len, offset);

			int offInc = 0;

			// Bit 2 of payload byte 0 flags the extension words handled below; byte 1 is skipped
			// unread.
			boolean headerExtensionBit = ((buf[off + offset + offInc] >> 2) & 0x01) == 1 ? true : false;
			offInc++;

			offInc++;
			// offset is relative to off, so these checks compare the payload position with len; a
			// header running to the end returns before any fragment is added.
			if ((offset + offInc) >= len)
				return;

			boolean mpeg2Ext = ((buf[off + offset + offInc] >> 7) & 0x01) == 1 ? true : false;
			boolean dataExt = ((buf[off + offset + offInc] >> 6) & 0x01) == 1 ? true : false;
			boolean scalbaleSyntaxExt = ((buf[off + offset + offInc] >> 5) & 0x01) == 1 ? true : false;
			boolean colorMatrixExt = ((buf[off + offset + offInc] >> 4) & 0x01) == 1 ? true : false;
			boolean scaleExt = ((buf[off + offset + offInc] >> 3) & 0x01) == 1 ? true : false;
			// The low three bits of byte 2 choose the frame type set below.
			int anchoredFramePKTNumber = buf[off + offset + offInc] & 7;
			offInc++;

			if ((offset + offInc) >= len)
				return;

			boolean interlaced = ((buf[off + offset + offInc] >> 7) & 0x01) == 1 ? true : false;
			int numSliceHeaders = (buf[off + offset + offInc] >> 4) & 7;
			boolean repeatedSliceHeader = ((buf[off + offset + offInc] >> 3) & 0x01) == 1 ? true : false;
			int mpeg2PayloadHeader = buf[off + offset + offInc] & 7;
			offInc++;
			if ((offset + offInc) >= len)
				return;

			if (headerExtensionBit)
			{
				boolean sliceStartCodes = ((buf[off + offset + offInc + 0] >> 6) & 0x01) == 1 ? true : false;
				boolean sliceEndCodes = ((buf[off + offset + offInc + 3] >> 6) & 0x01) == 1 ? true : false;

				offInc += 4;
				if ((offset + offInc) >= len)
					return;

				if (sliceEndCodes)
				{
					offInc += 4;
					if ((offset + offInc) >= len)
						return;
				}

				if (sliceStartCodes)
				{
					// The count byte gives the number of 32-bit words to skip, so a count of 3
					// skips 12 bytes, starting at the count byte itself.
					int skipBytes = buf[off + offset + offInc] & 0xff;
					offInc += skipBytes << 2;

					if ((offset + offInc) >= len)
						return;
				}
			}

			if (packet != null)
			{
				// get frame type
				int frameType = 2;
				// A value of 1 gives type 1, 3 or 4 give type 3, and anything else gives type 2;
				// the type is set per packet, so a frame's last packet decides.
				if (anchoredFramePKTNumber == 1)
					frameType = 1;
				else if (anchoredFramePKTNumber == 3 || anchoredFramePKTNumber == 4)
					frameType = 3;
				packet.setFrameType(frameType);

				// Sync is checked against the frame's first timestamp; without it this packet's
				// body is not stored.
				boolean useRTCPSync = rtcpHandler.isTimeSyncReady(rtpTrack, packet.getTimecode());

				if (!useRTCPSync)
				{
					if (!useRTCPSync)
						checkRTCPMissingWarning();
				}
				else
				{
					int bodySize = len - (offset + offInc);
					if (bodySize > 0)
						packet.addFragment(new RTPPacketFragment(buf, off + offset + offInc, bodySize));
				}
			}
		}
		catch (Exception e)
		{
			// Exceptions from short buffers are logged, and the packet then contributes no
			// fragment.
			WMSLoggerFactory.getLogger(null).error(Base64.subSequence("", 1332 / 253) + e.toString());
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
