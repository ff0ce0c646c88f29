/*
 * Drives MediaStreamFilePlay through a StreamTestHost. writeItem writes .tst files of alternating
 * video (type 9) and audio (type 8) packets 40 ms apart, and the host's reader list maps "tst" to
 * TextMediaReader. Each player test names items on a PlayStream, resets and starts the player,
 * then calls play with an output stream and checks the shared sent list. The last two tests check
 * PlaylistWriteControl's video filter and PlaylistCursor's bookkeeping on their own. The static
 * sent list outlives each test, so every player test clears it first.
 */
package com.lanteza.wms.stream.file;

import static org.junit.Assert.*;

import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.stream.FastPlaySettings;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.stream.IMediaReaderStreamPosition;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaReaderItem;
import com.lanteza.wms.stream.MediaStream;
import com.lanteza.wms.stream.PlaylistSeekResult;
import com.lanteza.wms.stream.live.StreamTestHost;
import com.lanteza.wms.util.StreamUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * A VOD playlist of two items played through MediaStreamFilePlay and its PlaylistPlayer.
 * The MP4 and MP3 readers stop at hidden strings when they open a file, so the items are
 * read by a reader of a small text format made here ("type timecode" a line), registered in
 * the vhost's media reader list as the readers are.
 */
public class PlaylistPlayerTest
{
	/**
	 * A fresh folder for each test holds the .tst items and serves as the host's storage root.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** what the readers wrote: item name @ timecode as sent (the item's offset in the playlist added) */
	static final List<String> sent = Collections.synchronizedList(new ArrayList<String>());

	/**
	 * Reads name.tst from the base path, one packet per line, and writes packets in order from
	 * pos. It has no real media, and it answers null for metadata and stream position.
	 */
	public static class TextMediaReader implements IMediaReader
	{
		/**
		 * Set in init and used to tag every entry in sent.
		 */
		private String name = null;
		/**
		 * Null means closed; isOpen and the length and duration methods all go by it.
		 */
		private List<long[]> packets = null;
		/**
		 * Index of the next packet to write; seek and rewind move it.
		 */
		private int pos = 0;

		public void setMediaReaderItem(MediaReaderItem mediaReaderItem)
		{
		}

		public void setProperties(WMSProperties properties)
		{
		}

		public void init(IApplicationInstance appInstance, IMediaStream stream, String mediaReaderType, String basePath, String mediaName)
		{
			this.name = mediaName;
		}

		public void open(String basePath, String mediaName)
		{
			try
			{
				List<long[]> list = new ArrayList<long[]>();
				// Each line is trimmed and split on single spaces. A missing or non-numeric field
				// throws, and the catch then leaves the reader closed.
				for (String line : Files.readAllLines(new File(basePath, mediaName + ".tst").toPath()))
				{
					String[] parts = line.trim().split(" ");
					list.add(new long[] {Long.parseLong(parts[0]), Long.parseLong(parts[1])});
				}
				packets = list;
				// Reopening starts again from the first packet.
				pos = 0;
			}
			catch (Exception e)
			{
				// Any read or parse failure makes isOpen answer false instead of throwing.
				packets = null;
			}
		}

		public boolean isOpen()
		{
			return packets != null;
		}

		public void close()
		{
			packets = null;
		}

		public long getDuration()
		{
			// The duration is the last timecode plus one 40 ms spacing. Four packets at 0 to 120
			// give 160, the offset at which the second item starts in playsTwoItemsInOrder.
			return packets == null || packets.isEmpty() ? 0 : packets.get(packets.size() - 1)[1] + 40;
		}

		public long getLength()
		{
			// The length is counted in packets, not bytes.
			return packets == null ? 0 : packets.size();
		}

		public String getPath()
		{
			return name;
		}

		public String getMediaExtension()
		{
			return "tst";
		}

		public List getMetadata()
		{
			return null;
		}

		public void rewind()
		{
			pos = 0;
		}

		public void startPlayback()
		{
		}

		public PlaylistSeekResult seek(long timecode, int seekMode)
		{
			// lands on the first packet at or after the timecode
			pos = 0;
			// The scan stops at the last packet even if every timecode is below the target, so pos
			// stays in range. Seeking 10000 in the 300-packet item (0 to 11960) stops at pos 250,
			// whose timecode is exactly 10000.
			while (pos < packets.size() - 1 && packets.get(pos)[1] < timecode)
				pos++;
			PlaylistSeekResult result = new PlaylistSeekResult(timecode);
			// The result reports the timecode actually reached, which can be later than the one
			// asked for.
			result.setResultTimecode(packets.get(pos)[1]);
			return result;
		}

		public IMediaReaderStreamPosition getStreamPosition()
		{
			return null;
		}

		public void setStreamPosition(IMediaReaderStreamPosition position)
		{
		}

		public int writePackets(IMediaStream stream, OutputStream outStream, AMFObj audioChunkObj, AMFObj videoChunkObj, AMFObj dataChunkObj, PlaylistCursor cursor, PlaylistWriteControl writeControl, PlaylistReaderWriteResults writeResults, long[] stats, FastPlaySettings fastPlaySettings, boolean dropFrames)
		{
			int size = 0;
			// A maxTC above zero stops the loop before any packet at or past it; a maxTC of zero
			// makes each call write a single packet.
			long maxTC = writeControl.getMaxTC();
			int chunkSize = writeControl.getChunkSize();
			// One buffer per call, a chunk plus 32 spare bytes, is passed to directOutput for
			// every packet.
			byte[] chunkBuffer = new byte[chunkSize + 32];
			while (!cursor.isBreakLoop())
			{
				// Running past the last packet reports hit-end and ends this call.
				if (pos >= packets.size())
				{
					writeResults.setHitEnd(true);
					break;
				}
				long[] packet = packets.get(pos);
				int type = (int)packet[0];
				long tc = packet[1];
				// A packet at or past the cap stays at pos for a later call.
				if (maxTC > 0 && tc >= maxTC)
					break;
				// The video body starts with 0x12, the value that video filter 1 accepts in
				// writeControlFiltersVideoFramesByType.
				byte[] body = new byte[] {(byte)(type == 9 ? 0x12 : 0x2f), 1, 2, 3};
				// The sent timecode is the packet's own plus the item's start offset: the second
				// item's packet at 40 goes out as 200.
				int[] header = new int[] {type, body.length, (int)(tc + cursor.getStartTCOffset())};
				// Video packets go out on the video chunk object and all others on the audio one.
				size += StreamUtils.directOutput(body, header, true, stream.getSrc(), outStream, type == 9 ? videoChunkObj : audioChunkObj, chunkBuffer, chunkSize);
				sent.add(name + "@" + (tc + cursor.getStartTCOffset()));
				if (type == 9)
				{
					// The cursor keeps the raw timecode, without the offset, for each kind.
					cursor.setLastVideoTC(tc);
					writeResults.incVideoPackets();
				}
				else
				{
					cursor.setLastAudioTC(tc);
					writeResults.incAudioPackets();
				}
				writeResults.setLastTC(tc);
				pos++;
				if (maxTC == 0)
					break;
			}
			// The total is set once, after the loop, and covers every packet written in this call.
			writeResults.setTotalSize(size);
			return size;
		}

		public int writePackets(List<AMFPacket> packets, PlaylistCursor cursor, PlaylistWriteControl writeControl, PlaylistReaderWriteResults writeResults, long[] stats, FastPlaySettings fastPlaySettings)
		{
			// The list-based write is not used here, so it writes nothing.
			return 0;
		}

		public int writeGeneratedKeyFrame(IMediaStream stream, OutputStream outStream, AMFObj audioChunkObj, AMFObj videoChunkObj, AMFObj dataChunkObj, PlaylistCursor cursor, PlaylistWriteControl writeControl, PlaylistReaderWriteResults writeResults, long[] stats, FastPlaySettings fastPlaySettings, boolean dropFrames)
		{
			return 0;
		}

		public int sendZeroLengthPacket(int type, int timecode, boolean sendAbsTC, IMediaStream stream, OutputStream outStream, AMFObj chunkObj, PlaylistCursor cursor, PlaylistWriteControl writeControl, PlaylistReaderWriteResults writeResults, long[] stats, boolean dropFrames)
		{
			return 0;
		}
	}

	public static class PlayStream extends MediaStream
	{
		public void publish()
		{
		}

		public void trim()
		{
		}
	}

	private void writeItem(String name, int packets) throws Exception
	{
		// Even lines are video (9) and odd lines audio (8), at i*40 ms: four packets give 9 0, 8
		// 40, 9 80, 8 120.
		FileWriter writer = new FileWriter(new File(tmp.getRoot(), name + ".tst"));
		for (int i = 0; i < packets; i++)
			writer.write((i % 2 == 0 ? 9 : 8) + " " + (i * 40) + "\n");
		writer.close();
	}

	@Test
	public void playsTwoItemsInOrder() throws Exception
	{
		sent.clear();
		writeItem("first", 4);
		writeItem("second", 3);
		StreamTestHost host = new StreamTestHost(tmp.getRoot());
		// Registering "tst" lets items named with that extension be read by TextMediaReader.
		host.mediaReaders.getMediaReaderDefs().put("tst", new MediaReaderItem("tst", TextMediaReader.class.getName()));

		Client client = host.client(3);
		MediaStreamFilePlay player = new MediaStreamFilePlay();
		MediaStream stream = host.playStream(new PlayStream(), player, client, 1);
		// The first call's final 1 and the second call's 0 leave both items in the playlist, as
		// the size check shows.
		stream.setName("first", null, "tst", "", 0, -1, 1);
		stream.setName("second", null, "tst", "", 0, -1, 0);
		assertEquals(2, player.getPlaylist().size());
		// reset, startPlay and the argument-less play come before any writing call, and play must
		// answer true.
		player.reset(true);
		player.startPlay();
		assertTrue(player.play());

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Up to ten passes, stopping once all seven packets (four plus three) are seen, so a
		// stalled player fails the equals check instead of looping forever.
		for (int i = 0; i < 10 && sent.size() < 7; i++)
			player.play(out, client.getRespAMFAudioObj(stream), client.getRespAMFVideoObj(stream), client.getRespAMFDataObj(stream), new long[8]);

		// the second item follows the first, its timecodes going on after the first's duration (160 ms)
		assertEquals("[first@0, first@40, first@80, first@120, second@160, second@200, second@240]", sent.toString());
		assertTrue(out.size() > 0);
	}

	@Test
	public void startsPastTheMaximumTimecodeWithAFilledBuffer() throws Exception
	{
		sent.clear();
		// 300 packets span 0 to 11960 ms, which reaches past the 10 s start.
		writeItem("late", 300);
		StreamTestHost host = new StreamTestHost(tmp.getRoot());
		host.mediaReaders.getMediaReaderDefs().put("tst", new MediaReaderItem("tst", TextMediaReader.class.getName()));

		Client client = host.client(3);
		MediaStreamFilePlay player = new MediaStreamFilePlay();
		MediaStream stream = host.playStream(new PlayStream(), player, client, 1);
		// The start is given in milliseconds: 10000 is 10 s into the item.
		stream.setName("late", null, "tst", "", 10000, -1, 1);
		player.reset(true);
		player.startPlay();
		assertTrue(player.play());

		// starting at 10 s, past the default maximum timecode (8 s): the first pass fills the buffer from
		// 10 s on (sent from 0, the start being the item's offset)
		player.play(new ByteArrayOutputStream(), client.getRespAMFAudioObj(stream), client.getRespAMFVideoObj(stream), client.getRespAMFDataObj(stream), new long[8]);
		assertTrue(sent.size() > 1);
		// late@0 comes from the packet at 10000 plus the start offset, so the offset here is
		// -10000.
		assertEquals("late@0", sent.get(0));
	}

	@Test
	public void writeControlFiltersVideoFramesByType()
	{
		PlaylistWriteControl control = new PlaylistWriteControl();
		// Filter 1 accepts 0x12 and rejects 0x22; filter 3 accepts 0x22 and rejects 0x32; after
		// reset, 0x32 passes again.
		control.setVideoFilter(1);
		assertTrue(control.testVideoFrame(0x12));
		assertFalse(control.testVideoFrame(0x22));
		control.setVideoFilter(3);
		assertTrue(control.testVideoFrame(0x22));
		assertFalse(control.testVideoFrame(0x32));
		control.reset();
		assertTrue(control.testVideoFrame(0x32));
	}

	@Test
	public void cursorSendsACodecConfigurationOnceUntilReset()
	{
		PlaylistCursor cursor = new PlaylistCursor();
		byte[] config = new byte[] {1, 2, 3};
		// The first call stores the config and answers false. An equal but separate array then
		// answers true, so the comparison is by content. resetSampleDesc forgets the stored
		// config.
		assertFalse(cursor.compareAndSetVideoCodecConfig(config));
		assertTrue(cursor.compareAndSetVideoCodecConfig(new byte[] {1, 2, 3}));
		cursor.resetSampleDesc();
		assertFalse(cursor.compareAndSetVideoCodecConfig(config));

		// fast play: the distance from the start timecode is divided by the multiplier
		FastPlaySettings fast = new FastPlaySettings(4, 25, 1);
		fast.setStartTC(1000);
		cursor.setFastPlaySettings(fast);
		cursor.setLastVideoTC(3000);
		// With a start of 1000 and a multiplier of 4, the last timecode 3000 adjusts to 1000 +
		// (3000 - 1000) / 4 = 1500.
		assertEquals(1500, cursor.getLastTCAdj());
	}
}
