/*
 * Runs the VOD playlist and TS chunk path of HTTPStreamerCupertinoIndexBase on a hand-built index.
 * FileIndex holds the packets of a 14 s file and two index items; asking for a chunk by name goes
 * to fillChunk, which collects the item's packets and passes them to the chunker, and the test
 * then reads the chunk bytes back as TS packets or as packed AAC.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.file;

import static org.junit.Assert.*;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.CupertinoPacketHolder;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.CupertinoTSPacketizer;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.CupertinoTSPacketizerTest;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoChunk;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoChunker;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamingCupertinoBlock;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerRequest;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.media.mp3.model.idtags.ID3Frames;
import com.lanteza.wms.server.RtmpRequestMessage;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.mina.common.ByteBuffer;
import org.junit.Test;

/**
 * VOD index of the playlist+TS format: playlist from the index items, chunks filled through the chunker and TS packetizer.
 * The MP4 read of MediaReaderH264 stops at a hidden charset name (QTUtils) and its track choice at hidden handler names,
 * so the test begins past the reader: the index holds the packets MediaReaderH264Cupertino.fillChunk builds from a
 * 14 second H.264/AAC file (codec configs first, then the samples in time order) and the items its indexFile makes.
 */
public class HTTPStreamerCupertinoIndexTest
{
	static class FileIndex extends HTTPStreamerCupertinoIndexBase
	{
		List<AMFPacket> samples = new ArrayList<AMFPacket>();
		LiveStreamPacketizerCupertinoChunker chunker = new LiveStreamPacketizerCupertinoChunker();

		FileIndex()
		{
			init = false;
			streamName = "sample.mp4";
			// Every 100 ms an audio packet, every 500 ms a video frame, and every 2000 ms that
			// frame is a key frame: 140 audio and 28 video packets in all.
			for (long t = 0; t < 14000; t += 100)
			{
				if (t % 500 == 0)
					samples.add(CupertinoTSPacketizerTest.videoFramePacket(t, t % 2000 == 0, 80, 300));
				samples.add(CupertinoTSPacketizerTest.audioFramePacket(t));
			}
		}

		public void indexFile(IHTTPStreamerSession httpStreamerSession)
		{
			// Item 1 covers 0 to 10 s and item 2 covers 10 to 14 s.
			addItem(1, 0, 10000);
			addItem(2, 10000, 14000);
		}

		private void addItem(int index, long start, long stop)
		{
			HTTPStreamerCupertinoIndexItemH264 item = new HTTPStreamerCupertinoIndexItemH264();
			item.setIndex(index);
			item.setStartTimecode(start);
			item.setStopTimecode(stop);
			addIndexItem(item);
		}

		public void fillChunk(IHTTPStreamerCupertinoIndexItem item, LiveStreamPacketizerCupertinoChunk chunk, boolean audioOnly)
		{
			chunk.setStartTimecode(item.getStartTimecode());
			chunk.setDuration(item.getStopTimecode() - item.getStartTimecode());
			List<CupertinoPacketHolder> packets = new ArrayList<CupertinoPacketHolder>();
			// The codec config packets come first, at the item's start, and then the samples with
			// start <= time < stop, each with its time times 90.
			packets.add(new CupertinoPacketHolder(CupertinoTSPacketizerTest.videoConfigPacket(item.getStartTimecode()), item.getStartTimecode() * 90));
			packets.add(new CupertinoPacketHolder(CupertinoTSPacketizerTest.audioConfigPacket(item.getStartTimecode()), item.getStartTimecode() * 90));
			for (AMFPacket sample : samples)
				if (sample.getAbsTimecode() >= item.getStartTimecode() && sample.getAbsTimecode() < item.getStopTimecode())
					packets.add(new CupertinoPacketHolder(sample, sample.getAbsTimecode() * 90));
			// An audio-only chunk gets -1 as the video codec, otherwise 7.
			chunker.fillChunk(null, this, item, audioOnly, chunk, packets, audioOnly ? -1 : 7, 10, new ID3Frames(), new ID3Frames());
		}
	}

	private static byte[] bytes(LiveStreamPacketizerCupertinoChunk chunk)
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (LiveStreamingCupertinoBlock block : chunk.getBlockList())
			out.write(block.getBuffer(), block.getOffset(), block.getLen());
		// The blocks joined must add up to the chunk's size.
		assertEquals(chunk.getSize(), out.size());
		return out.toByteArray();
	}

	@Test
	public void indexGivesPlaylistAndTSChunks()
	{
		FileIndex index = new FileIndex();
		index.indexFile(null);

		// the playlist tags are hidden strings; the durations and chunk numbers come through
		List<Integer> numbers = new ArrayList<Integer>();
		// Collects every number in the playlist text.
		Matcher m = Pattern.compile("\\d+").matcher(index.getPlaylistStr(false));
		while (m.find())
			numbers.add(Integer.valueOf(m.group()));
		assertTrue(numbers.toString(), numbers.size() >= 4);
		// Durations and chunk numbers of the two items: 10000 ms gives 10 and chunk 1, 4000 ms
		// gives 4 and chunk 2.
		assertEquals("[10, 1, 4, 2]", numbers.subList(numbers.size() - 4, numbers.size()).toString());

		LiveStreamPacketizerCupertinoChunk chunk = index.getChunk("media_1.ts", false);
		assertEquals(1, chunk.getChunkIndex());
		assertEquals(1, chunk.getStreamMode());
		// Video frames at 0 to 9500 in 500 ms steps make 20, of which those at 0, 2000, 4000, 6000
		// and 8000 are key frames.
		assertEquals(20, chunk.getVideoCount());
		assertEquals(5, chunk.getVideoKeyCount());
		assertEquals(34, chunk.getAudioCount());

		CupertinoTSPacketizerTest.TSInfo ts = CupertinoTSPacketizerTest.parseTS(bytes(chunk));
		assertEquals(CupertinoTSPacketizer.PID_PMT, ts.pmtPID);
		// 0x1b and 0x0f are the MPEG-TS stream types for H.264 video and ADTS AAC audio.
		assertEquals(Integer.valueOf(0x1b), ts.streamTypes.get(CupertinoTSPacketizer.PID_VIDEO));
		assertEquals(Integer.valueOf(0x0f), ts.streamTypes.get(CupertinoTSPacketizer.PID_AUDIO));
		assertEquals(20, ts.pesUnits.get(CupertinoTSPacketizer.PID_VIDEO).size());
		assertEquals(34, ts.pesUnits.get(CupertinoTSPacketizer.PID_AUDIO).size());
		byte[] lastVideo = ts.pesUnits.get(CupertinoTSPacketizer.PID_VIDEO).get(19);
		// The last of the 20 frames is at 9500 ms; its timestamp is in 90 kHz units.
		assertEquals(9500 * 90, CupertinoTSPacketizerTest.readTimestamp(lastVideo, 14));

		// the second chunk starts at 10 s; chunks past the index do not exist
		chunk = index.getChunk("media_2.ts", false);
		byte[] firstVideo = CupertinoTSPacketizerTest.parseTS(bytes(chunk)).pesUnits.get(CupertinoTSPacketizer.PID_VIDEO).get(0);
		// The second chunk begins with the frame at 10000 ms.
		assertEquals(10000 * 90, CupertinoTSPacketizerTest.readTimestamp(firstVideo, 14));
		// Only items 1 and 2 exist, so chunk 3 and chunk 0 give null.
		assertNull(index.getChunk("media_3.ts", false));
		assertNull(index.getChunk("media_0.ts", false));
	}

	@Test
	public void audioOnlyChunkIsPackedAAC()
	{
		FileIndex index = new FileIndex();
		index.indexFile(null);

		LiveStreamPacketizerCupertinoChunk chunk = index.getChunk("media_2.aac", true);
		// Audio-only mode: the chunk holds no video.
		assertEquals(3, chunk.getStreamMode());
		assertEquals(0, chunk.getVideoCount());
		byte[] data = bytes(chunk);
		// The data starts with an ID3 tag.
		assertEquals('I', data[0]);
		// timestamp tag of 10 s, then 40 ADTS frames of 11 bytes
		int tagSize = 10 + (data[9] & 0x7f) + ((data[8] & 0x7f) << 7);
		// The tag size is the 10-byte header plus the syncsafe size in bytes 8 and 9, seven bits
		// each, and the timestamp is its last 8 bytes.
		long timestamp = 0;
		for (int i = tagSize - 8; i < tagSize; i++)
			timestamp = (timestamp << 8) | (data[i] & 0xff);
		// 10000 ms times 90 gives 900000.
		assertEquals(900000, timestamp);
		// Audio from 10000 to 13900 ms in 100 ms steps makes 40 frames.
		assertEquals(tagSize + 40 * 11, data.length);
		// Every frame starts with 0xfff1: the ADTS sync word, MPEG-4, no CRC.
		for (int pos = tagSize; pos < data.length; pos += 11)
			assertEquals(0xfff1, ((data[pos] & 0xff) << 8) | (data[pos + 1] & 0xff));
	}

	@Test
	public void requestGivesThePathOfItsMessage()
	{
		byte[] head = "GET /vod/sample.mp4/playlist.m3u8 HTTP/1.1\r\n\r\n".getBytes();
		RtmpRequestMessage msg = new RtmpRequestMessage();
		msg.setBody(ByteBuffer.wrap(head));
		msg.setHeaderLength(head.length);
		msg.setPath("vod/sample.mp4/playlist.m3u8");
		// The request takes its path from the message's path, not from the request line in the
		// body.
		assertEquals("vod/sample.mp4/playlist.m3u8", new HTTPStreamerRequest(msg).getPath());
	}
}
