/*
 * Tests the Smooth Streaming file index through ReadEntry, which builds its fragment list from
 * boundary times and returns preset video samples by time range. index() adds a video entry at
 * 500000 with four samples over three fragments and an audio entry at 64000 with two fragments,
 * then calls indexFile. The tests check the manifest durations, the first fragment's boxes written
 * one writer at a time, lookup by start time, and clipping to a play window. Times use 10,000,000
 * units per second, since 50000000 is the 5 s duration.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.file;

import static org.junit.Assert.*;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.smoothstreaming.httpstreamer.HTTPStreamerApplicationContextSmoothStreamer;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingFragmentWriter;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingFragmentWriterContext;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingFragmentWriterMedia;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingMediaPacket;
import com.lanteza.wms.rtp.depacketizer.RTPPacketFragment;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/**
 * The MP4 parse MediaReaderH264 opens a file with stops at hidden names (QTUtils.readAtomHeader),
 * so the entries here begin behind the reader: they hold the fragment list and the samples a
 * reader gives (open and readPackets stand in for MediaReaderH264Smooth). The index re-keys them,
 * writes the manifest and sets up the first fragment; the fragment's box writing stops at the
 * hidden box type names (SmoothStreamingFragmentWriter.stopAtom), so the boxes are read
 * size-prefixed without their 4 type bytes, one box writer at a time.
 */
public class HTTPStreamerSmoothStreamerIndexTest
{
	/**
	 * n boundary times make n − 1 fragments. The last fragment's end is -1, open to the track end,
	 * and both track durations are set to the last boundary.
	 */
	static class ReadEntry extends HTTPStreamerSmoothStreamerIndexEntry
	{
		List<SmoothStreamingMediaPacket> samples = new ArrayList<SmoothStreamingMediaPacket>();
		long[][] frags;
		int bitrate;

		ReadEntry(int bitrate, long... fragTimes)
		{
			super("sample.mp4", "mp4", 0, -1);
			this.bitrate = bitrate;
			frags = new long[fragTimes.length - 1][];
			for (int i = 0; i < frags.length; i++)
				frags[i] = new long[] {fragTimes[i], i == frags.length - 1 ? -1 : fragTimes[i + 1]};
			mediaInfoVideo.setVideoTrackDuration(fragTimes[fragTimes.length - 1]);
			mediaInfoAudio.setAudioTrackDuration(fragTimes[fragTimes.length - 1]);
		}

		@Override
		public void open(IHTTPStreamerSession httpStreamerSession, IApplicationInstance appInstance, int majorVersion, int minorVersion)
		{
			for (long[] frag : frags)
			{
				// The inherited video flag decides which list the fragments go into.
				if (video)
					addVideoFrag(new SmoothStreamerIndexBaseFrag(frag[0], frag[1], -1, -1));
				else
					addAudioFrag(new SmoothStreamerIndexBaseFrag(frag[0], frag[1], -1, -1));
			}
			mediaInfoVideo.setVideoBitrate(bitrate);
			mediaInfoAudio.setAudioBitrate(bitrate);
			// open is set only once the fragments and bitrates are in place.
			open = true;
		}

		@Override
		protected List<SmoothStreamingMediaPacket> readPackets(int type, SmoothStreamerIndexBaseFrag frag)
		{
			List<SmoothStreamingMediaPacket> out = new ArrayList<SmoothStreamingMediaPacket>();
			for (SmoothStreamingMediaPacket sample : samples)
				if (sample.getTimecode() >= frag.timecode && (frag.endTimecode < 0 || sample.getTimecode() < frag.endTimecode))
					out.add(sample);
			return out;
		}

		/**
		 * Builds a type-9 sample holding the given bytes as its one fragment. frameType 1 marks a
		 * key frame, as the sdtp check below shows.
		 */
		void sample(long timecode, long ctts, int frameType, int... bytes)
		{
			byte[] data = new byte[bytes.length];
			for (int i = 0; i < bytes.length; i++)
				data[i] = (byte)bytes[i];
			SmoothStreamingMediaPacket packet = new SmoothStreamingMediaPacket();
			packet.setType(9);
			packet.setTimecode(timecode);
			packet.setCTTS(ctts);
			packet.setFrameType(frameType);
			packet.getFragmentList().addPacketFragment(new RTPPacketFragment(data, 0, data.length));
			samples.add(packet);
		}
	}

	private ReadEntry video;

	private HTTPStreamerSmoothStreamerIndexFile index()
	{
		HTTPStreamerSmoothStreamerIndexFile index = new HTTPStreamerSmoothStreamerIndexFile();
		index.appContext = new HTTPStreamerApplicationContextSmoothStreamer();
		index.streamName = "sample.mp4";
		video = new ReadEntry(500000, 0, 20000000L, 40000000L, 50000000L);
		video.sample(0, 0, 1, 1, 2, 3);
		video.sample(5000000L, 400000L, 2, 4, 5);
		video.sample(10000000L, 0, 2, 6, 7, 8, 9);
		video.sample(20000000L, 0, 1, 10);
		index.addVideoEntry("video", video);
		index.addAudioEntry("audio", new ReadEntry(64000, 0, 25000000L, 50000000L));
		// Runs after both entries are added, because it re-keys them and builds the fragment data
		// the tests read.
		index.indexFile();
		return index;
	}

	@Test
	public void manifestListsTheFragmentsByBitrate()
	{
		HTTPStreamerSmoothStreamerIndexFile index = index();
		// The video entry is found under its bitrate, not under the name "video" it was added
		// with.
		assertSame(video, index.videoEntries.get("500000"));
		assertEquals("64000", index.primaryAudio);

		String manifest = index.getPlaylistStr();
		// version 2.1 and the 5 s duration, as the hidden markup leaves them
		assertTrue(manifest.startsWith("2150000000\n"));
		// Audio gives two 25M fragments. Video gives 20M, 20M and then 10M, the last one running
		// from 40M to the 50M track end.
		assertTrue(manifest.contains("\n25000000\n25000000\n"));
		assertTrue(manifest.contains("\n20000000\n20000000\n10000000\n"));
	}

	@Test
	public void firstFragmentBoxesParse()
	{
		index();
		SmoothStreamerIndexBaseFrag first = video.getVideoFrags().get(0);
		SmoothStreamingFragmentWriterMedia media = video.getFragmentMedia(9, first, video.readPackets(9, first));
		assertEquals(3, media.packets.size());
		assertEquals(1, media.sequenceNumber);
		assertEquals(20000000L, media.duration);
		// Read-ahead points to the next fragment, which starts at 20M and lasts 20M.
		assertArrayEquals(new long[] {20000000L}, media.readAheadStartTimes);
		assertArrayEquals(new long[] {20000000L}, media.readAheadDurations);
		// 3 + 2 + 4 sample bytes make 9.
		assertEquals(9, SmoothStreamingFragmentWriter.getMediaSize(media));

		// The buffer is sized by getFragmentSize. Each writer returns the offset where the next
		// box starts, so they must run in this order.
		byte[] buffer = new byte[SmoothStreamingFragmentWriter.getFragmentSize(media, false)];
		SmoothStreamingFragmentWriterContext context = new SmoothStreamingFragmentWriterContext();
		int offset = SmoothStreamingFragmentWriter.writeAtomMFHD(buffer, 0, context, media);
		offset = SmoothStreamingFragmentWriter.writeAtomTFHD(buffer, offset, context, media);
		offset = SmoothStreamingFragmentWriter.writeAtomTRUN(buffer, offset, context, media);
		offset = SmoothStreamingFragmentWriter.writeAtomSDTP(buffer, offset, context, media);

		ByteBuffer bb = ByteBuffer.wrap(buffer, 0, offset);
		// mfhd: sequence number
		assertEquals(16, bb.getInt());
		bb.getInt();
		assertEquals(0, bb.getInt());
		assertEquals(1, bb.getInt());
		// tfhd: track id
		assertEquals(16, bb.getInt());
		bb.getInt();
		assertEquals(0, bb.getInt());
		assertEquals(1, bb.getInt());
		// trun: duration, size and composition offset of each sample
		assertEquals(16 + 3 * 12, bb.getInt());
		bb.getInt();
		// The trun flags 0x100, 0x200 and 0x800 give each sample a duration, a size and a
		// composition offset, 12 bytes in all.
		assertEquals(0x0b00, bb.getInt());
		assertEquals(3, bb.getInt());
		// Durations are the gaps to the next sample, 5M and 5M, and the last sample runs to the
		// fragment end: 20M − 10M = 10M.
		long[][] samples = {{5000000L, 3, 0}, {5000000L, 2, 400000L}, {10000000L, 4, 0}};
		for (long[] s : samples)
		{
			assertEquals(s[0], bb.getInt());
			assertEquals(s[1], bb.getInt());
			assertEquals(s[2], bb.getInt());
		}
		// sdtp: key frame, then two frames that depend on others
		assertEquals(12 + 3, bb.getInt());
		bb.getInt();
		assertEquals(0, bb.getInt());
		// 0x24 means the sample depends on no other (2) and is depended on (1); 0x14 means it
		// depends on others (1).
		assertEquals(0x24, bb.get());
		assertEquals(0x14, bb.get());
		assertEquals(0x14, bb.get());
		assertEquals(0, bb.remaining());
	}

	@Test
	public void fragmentsAreFoundByStartTime()
	{
		index();
		assertSame(video.getVideoFrags().get(1), HTTPStreamerSmoothStreamerIndexEntry.findFrag(video.getVideoFrags(), 20000000L));
		// findFrag matches only an exact start time, so 20000001 finds nothing.
		assertNull(HTTPStreamerSmoothStreamerIndexEntry.findFrag(video.getVideoFrags(), 20000001L));
		assertNull(video.getVideoFragment(12345L, false));

		// the last fragment runs to the track's end
		SmoothStreamerIndexBaseFrag last = video.getVideoFrags().get(2);
		SmoothStreamingFragmentWriterMedia media = video.getFragmentMedia(9, last, video.readPackets(9, last));
		// No sample lies at or after 40M. The duration 50M − 40M = 10M comes from the track end,
		// and there is no read-ahead after the last fragment.
		assertEquals(0, media.packets.size());
		assertEquals(3, media.sequenceNumber);
		assertEquals(10000000L, media.duration);
		assertEquals(0, media.readAheadStartTimes.length);
	}

	@Test
	public void playWindowClipsTheFragmentList()
	{
		List<SmoothStreamerIndexBaseFrag> frags = new ArrayList<SmoothStreamerIndexBaseFrag>();
		frags.add(new SmoothStreamerIndexBaseFrag(0, 20000000L, 0, 50));
		frags.add(new SmoothStreamerIndexBaseFrag(20000000L, 40000000L, 50, 100));
		frags.add(new SmoothStreamerIndexBaseFrag(40000000L, -1, 100, -1));
		// An end of -1 leaves the window open, so all three fragments stay.
		assertEquals(3, MediaReaderH264Smooth.clip(frags, 0, -1).size());
		// The results fit bounds in milliseconds: 2500–3000 ms lies only within the second
		// fragment (2000–4000 ms), and from 2000 ms with no end, the second and third fragments
		// remain.
		List<SmoothStreamerIndexBaseFrag> clipped = MediaReaderH264Smooth.clip(frags, 2500, 3000);
		assertEquals(1, clipped.size());
		assertSame(frags.get(1), clipped.get(0));
		assertEquals(2, MediaReaderH264Smooth.clip(frags, 2000, -1).size());
	}
}
