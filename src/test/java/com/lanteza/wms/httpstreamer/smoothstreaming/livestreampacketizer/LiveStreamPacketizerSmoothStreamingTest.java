package com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer;

import static org.junit.Assert.*;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.CupertinoTSPacketizerTest;
import com.lanteza.wms.rtp.depacketizer.RTPPacketFragment;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/**
 * The packet handler cuts the live video into fragments on key frames; when a fragment leaves the
 * read ahead window it writes the fragment's moof box, and SmoothStreamingFragmentWriter stops
 * there on the hidden box type names (stopAtom copies an empty name). The test feeds packets
 * through the packetizer up to that point, then begins behind it: it commits the first fragment
 * with a header of its own (setFragmentVideoHeader) and reads the fragment back.
 */
public class LiveStreamPacketizerSmoothStreamingTest
{
	/**
	 * Timecode in milliseconds.
	 */
	static AMFPacket packet(int type, long timecode, byte[] data)
	{
		AMFPacket packet = new AMFPacket(type, 0, data.length);
		packet.setAbsTimecode(timecode);
		packet.addData(data, 0, data.length);
		return packet;
	}

	static byte[] frame(boolean key, int marker)
	{
		// FLV video tag header (codec 7, NALU packet, no composition offset), one 4 byte length prefixed NAL unit
		return new byte[] {(byte)(key ? 0x17 : 0x27), 1, 0, 0, 0, 0, 0, 0, 2, (byte)(key ? 0x65 : 0x41), (byte)marker};
	}

	@Test
	public void liveVideoGivesFragments()
	{
		LiveStreamPacketizerSmoothStreaming packetizer = new LiveStreamPacketizerSmoothStreaming();
		// The handler has to be bound to the packetizer before the first packet.
		packetizer.packetHandler.init(packetizer);

		// A 5 byte FLV video header (key, codec 7, packet type 0 for the configuration) followed
		// by the AVCC.
		byte[] config = new byte[5 + CupertinoTSPacketizerTest.AVCC.length];
		config[0] = 0x17;
		System.arraycopy(CupertinoTSPacketizerTest.AVCC, 0, config, 5, CupertinoTSPacketizerTest.AVCC.length);
		packetizer.internalHandlePacket(null, packet(9, 0, config));

		List<byte[]> firstFragmentFrames = new ArrayList<byte[]>();
		// 40 frames 200 ms apart with a key frame every tenth, so key frames fall at 0, 2000, 4000
		// and 6000 ms.
		for (int i = 0; i < 40; i++)
		{
			byte[] frame = frame(i % 10 == 0, i);
			if (i < 10)
				firstFragmentFrames.add(frame);
			packetizer.internalHandlePacket(null, packet(9, i * 200, frame));
		}

		// key frames every 2 s open fragments at 0, 2, 4 and 6 s (100ns units)
		SmoothStreamingPendingFragment first = packetizer.pendingVideoFragments.get(0L);
		assertNotNull(first);
		// Pending fragments are keyed by start time in 100 ns units; the one at 6 s is still
		// pending as well.
		assertEquals(4, packetizer.pendingVideoFragments.size());
		assertEquals(10, first.frames.size());
		assertEquals(20000000L, first.duration);
		assertEquals(1, first.frames.get(0).getFrameType());
		// Frame 9 is at 1800 ms; times scale by 10000 to 100 ns units.
		assertEquals(1800L * 10000L, first.frames.get(9).getTimecode());

		// behind the writer: the first fragment committed with a header of the test's own
		byte[] header = {0, 0, 0, 8, 1, 2, 3, 4};
		SmoothStreamingFragmentHeader fragmentHeader = new SmoothStreamingFragmentHeader();
		fragmentHeader.setHeaderData(new RTPPacketFragment(header, 0, header.length));
		// Committing moves fragment 0 from the pending map into videoFragments.
		packetizer.setFragmentVideoHeader(0, fragmentHeader, packetizer.packetHandler.mediaInfoVideo);

		assertFalse(packetizer.pendingVideoFragments.containsKey(0L));
		assertEquals(1, packetizer.videoFragments.size());
		assertEquals(20000000L, packetizer.videoFragments.getDuration());
		long[] times = packetizer.videoFragments.getStartStopTimecodes(4);
		assertEquals(0, times[0]);
		assertEquals(20000000L, times[1]);

		// The fragment is the header followed by each frame without its 5 byte FLV header, which
		// leaves the length-prefixed NAL units.
		ByteArrayOutputStream expected = new ByteArrayOutputStream();
		expected.write(header, 0, header.length);
		for (byte[] frame : firstFragmentFrames)
			expected.write(frame, 5, frame.length - 5);
		assertArrayEquals(expected.toByteArray(), packetizer.getVideoPacket(0, false).toByteArray());
		// A start time that no fragment has gives null.
		assertNull(packetizer.getVideoPacket(12345, false));
	}

	@Test
	public void repeaterItemCarriesHeaderAndMediaInfo()
	{
		SmoothStreamingMediaInfoVideo info = new SmoothStreamingMediaInfoVideo();
		info.setVideoWidth(320);
		info.setVideoHeight(240);
		info.setVideoBitrate(500000);
		info.setVideoCodecPrivateData(new byte[] {0, 0, 0, 1, 0x67});

		SmoothStreamingRepeaterHolder item = new SmoothStreamingRepeaterHolder();
		item.setType(9);
		item.setRepeaterType(SmoothStreamingRepeaterHolder.REPEATER_SETFRAGMENTHEADER);
		item.setFragmentId(3);
		item.setStartTime(40000000L);
		item.setMediaInfoVideo(info);
		SmoothStreamingFragmentHeader header = new SmoothStreamingFragmentHeader();
		header.setHeaderData(new RTPPacketFragment(new byte[] {9, 8, 7}, 0, 3));
		item.setFragmentHeader(header);

		SmoothStreamingRepeaterHolderSerialized serialized = item.serialize();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(serialized.getHeader(), serialized.getHoffset(), serialized.getHlen());
		out.write(serialized.getData(), serialized.getDoffset(), serialized.getDlen());
		byte[] bytes = out.toByteArray();

		SmoothStreamingRepeaterHolder copy = SmoothStreamingRepeaterHolder.deserialize(bytes, 0, bytes.length);
		assertEquals(3, copy.getFragmentId());
		assertEquals(40000000L, copy.getStartTime());
		// No audio info was set, and it comes back as null.
		assertNull(copy.getMediaInfoAudio());
		assertEquals(320, copy.getMediaInfoVideo().getVideoWidth());
		assertEquals(240, copy.getMediaInfoVideo().getVideoHeight());
		assertEquals(500000, copy.getMediaInfoVideo().getVideoBitrate());
		assertArrayEquals(info.getVideoCodecPrivateData(), copy.getMediaInfoVideo().getVideoCodecPrivateData());
		RTPPacketFragment data = copy.getFragmentHeader().getHeaderData();
		assertEquals(3, data.getLen());
		// The header data is read at its offset, which need not be 0.
		assertEquals(9, data.getBuffer()[data.getOffset()]);
	}
}
