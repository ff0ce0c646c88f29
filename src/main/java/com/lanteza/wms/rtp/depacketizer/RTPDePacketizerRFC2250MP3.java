/*
 * Rebuilds audio frames from RTP packets whose payload opens with a four-byte header carrying a
 * fragment offset. An offset of zero starts a frame, sized from its decoded frame header. Packets
 * with a nonzero offset and the next sequence number are appended to that frame. When the
 * collected bytes reach that size and RTCP sync is ready, the frame is written with an
 * RTCP-converted timecode. getAdjTimecode gives the latest timestamp to the RTCP listener
 * registered in startup.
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

import javazoom.jl.decoder.buffered.MP3BufferedDecoder;
import javazoom.jl.decoder.buffered.MP3HeaderData;

public class RTPDePacketizerRFC2250MP3 extends RTPDePacketizerAudioBase implements IRTPDePacketizer, IRTPTimecodeProvider 
{
	private RTCPEventHandlerGeneric rtcpGenericHandler = new RTCPEventHandlerGeneric();

	private RTPSequence sequence = new RTPSequence();
	private long adjTimecode = -1;
	private RolloverLong timestampRollover = new RolloverLong(32);
	/**
	 * Frame under assembly, null between frames; createPacket reuses it, so the first fragment's
	 * timecode sticks.
	 */
	private RTPPacket packet = null;
	/**
	 * A continuation is accepted only when the current sequence is exactly this plus one, e.g. 41
	 * after 40.
	 */
	private long lastSequence = -1;
	/**
	 * Set until a start fragment arrives, and set again after a sequence gap; continuations are
	 * dropped while it is set.
	 */
	private boolean awaitingStart = true;
	/**
	 * Expected frame length, or -1 when no frame is open; writing needs a value other than -1.
	 */
	private int frameSize = -1;

	@Override
	public void init(RTPContext rtpContext, RTPDePacketizerItem item)
	{
		super.init(rtpContext, item);

		if (debugLog)
			WMSLoggerFactory.getLogger(null).debug(Base64.subSequence("", 20 - 1));
	}

	@Override
	public boolean canHandle(RTPTrack rtpTrack)
	{
		// Accepts audio tracks whose lowercased sample type starts with a fixed prefix and whose
		// RTP map type is 14.
		if (!rtpTrack.isAudio())
			return false;

		String sampleType = rtpTrack.getSampleType();
		if (sampleType == null || !sampleType.toLowerCase().startsWith(Base64.subSequence("", 56 - 50)))
			return false;

		if (rtpTrack.getRTPMapType() != 14)
			return false;

		return true;
	}

	@Override
	public void handleRTCPPacket(SocketAddress address, RTPTrack rtpTrack, final byte[] buf, int off, int len)
	{
		if (debugLog)
		{
			int debugLen = Math.min(len, 1 * 16);
			WMSLoggerFactory.getLogger(null).debug(FileChunk.substring(2 + 77, "") + rtpTrack.getTrackId() + "" + len + FileChunk.substring(47 * 51, "")
					+ DebugUtils.formatBytesShort(buf, off, debugLen) + "");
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

			packet.setType(8);
			packet.setCodec(2);
			packet.setFrameType(15);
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
			WMSLoggerFactory.getLogger(null).info(FileChunk.substring(99 - 24, "") + rtpTrack.getTrackId() + "" + len + Base64.subSequence("", 916 / 236)
					+ DebugUtils.formatBytesShort(buf, off, debugLen) + "");
		}

		if (!checkRTPSSRC(address, rtpTrack, buf, off, len))
			return;

		len = removeRTPPadding(buf, off, len);

		sequence.handleRTPPacket(rtpTrack, buf, off, len);

		// The RTP timestamp is bytes 4 to 7 of the fixed header.
		long timestamp = BufferUtils.byteArrayToLong(buf, off + 4, 4);
		timestampRollover.set(timestamp);
		long timecode = timestampRollover.get();

		int timescale = rtpTrack.getTimescale();

		setAudioCodecId(rtpTrack, 2);

		try
		{
			int offset = 12;
			offset = skipRTPExtensions(buf, off, len, offset);

			int offInc = 0;

			// skip the MBZ field
			offInc += 2;

			// The mask undoes the sign of the short cast, so 0x8000 gives 32768, not -32768.
			short mbz_frag_offset = (short) (BufferUtils.byteArrayToInt(buf, off + offset + offInc, 2));
			offInc += 2;

			int frag_offset = (mbz_frag_offset & 65535);

			RTPPacket fillPacket = null;

			if (frag_offset > 0)
			{
				if (!awaitingStart)
				{
					if (sequence.longValue() != (lastSequence + 1))
						awaitingStart = true;
					else
					{
						fillPacket = createPacket(timestampRollover.get());
						fillPacket.addFragment(new RTPPacketFragment(buf, off + offset + offInc, len - (offset + offInc)));
					}
				}
			}
			else
			{
				awaitingStart = false;
				frameSize = -1;

				this.packet = null;

				byte[] sync = new byte[4];
				System.arraycopy(buf, off + offset + offInc, sync, 0, sync.length);

				MP3HeaderData header = new MP3HeaderData();
				// When no frame header is found, frameSize stays -1 and nothing is written until a
				// later start fragment decodes.
				int syncHeader = MP3BufferedDecoder.syncHeader((byte) 0, sync, header);
				if (syncHeader != 0)
				{
					MP3BufferedDecoder.decodeHeader(syncHeader, 0, header);
					int mp3FrameSize = MP3BufferedDecoder.calculateFrameSize(header);
					// E.g. a decoded size of 417 gives 421, which is reached by payloads of 300
					// then 121 bytes.
					frameSize = 4 + mp3FrameSize;
					fillPacket = createPacket(timestampRollover.get());
					fillPacket.addFragment(new RTPPacketFragment(buf, off + offset + offInc, len - (offset + offInc)));
				}
			}

			if (fillPacket != null && frameSize != -1)
			{
				boolean useRTCPSync = rtcpHandler.isTimeSyncReady(rtpTrack, packet.getTimecode());

				if (!useRTCPSync)
				{
					// Without sync the partial frame is discarded, not kept for later.
					packet = null;
					frameSize = -1;

					if (!useRTCPSync)
						checkRTCPMissingWarning();
				}
				else
				{
					if (fillPacket.getSize() >= frameSize)
					{
						// The written timecode is the current packet's timestamp, which for a
						// multi-packet frame is the last fragment's.
						timecode = timestampRollover.get();
						timecode = rtcpHandler.convertTimeSyncTimecode(timecode, timescale);

						if (debugLog)
							fillPacket.setDebugLog(true);

						fillPacket.write(rtpTrack, timecode);

						packet = null;
						frameSize = -1;
					}
				}
			}

			// Updated for dropped packets too, so gap checks compare with the last packet parsed
			// without error.
			lastSequence = sequence.longValue();
			adjTimecode = timestampRollover.get();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(Base64.subSequence("", 285 / 60) + e.toString());
		}
	}

	@Override
	public void startup(RTPTrack rtpTrack)
	{
		rtcpGenericHandler.setTimecodeProvider(this);
		rtcpHandler.addEventListener(rtcpGenericHandler);
		setupAppInstanceRTCPEventHandler(this, rtcpHandler, rtpTrack);
	}

	@Override
	public void shutdown(RTPTrack rtpTrack)
	{
	}

	@Override
	public long getAdjTimecode(RTPTrack rtpTrack)
	{
		// Returns -1 before the first parsed packet or while RTCP sync is not ready.
		if (adjTimecode != -1 && rtcpHandler.isTimeSyncReady(rtpTrack, adjTimecode))
			return rtcpHandler.convertTimeSyncTimecode(adjTimecode, rtpTrack.getTimescale());

		return -1;
	}

}
