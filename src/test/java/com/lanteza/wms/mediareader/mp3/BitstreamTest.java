/*
 * Builds a small MP3 in memory, made of an ID3v2 tag, five junk bytes, three frames and an ID3v1
 * tag, and reads it two ways. Bitstream reads it over BytesReader to check where the first frame
 * is found, its header fields and where the frames end. MediaReaderMP3 reads a copy in a temporary
 * folder to check the duration and the first packet written. The last two tests parse SYLT and
 * comment frame bodies given as bytes.
 */
package com.lanteza.wms.mediareader.mp3;

import static org.junit.Assert.*;

import com.lanteza.io.DirectRandomAccessReader;
import com.lanteza.io.IRandomAccessReader;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.media.mp3.model.idtags.ID3V2FrameComment;
import com.lanteza.wms.media.mp3.model.idtags.ID3V2FrameSynchronizedText;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaReaderItem;
import com.lanteza.wms.stream.MediaStream;
import com.lanteza.wms.stream.MediaStreamDisconnected;
import com.lanteza.wms.stream.file.PlaylistCursor;
import com.lanteza.wms.stream.file.PlaylistReaderWriteResults;
import com.lanteza.wms.stream.file.PlaylistWriteControl;
import com.lanteza.wms.stream.live.StreamTestHost;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * MediaReaderMP3 opens its file through RandomAccessReaderFactory with a hidden reader class
 * name, so the test begins behind it: it reads an MP3 made here through the frame reader
 * MediaReaderMP3 plays with, and through the reader on the project's file reader.
 */
public class BitstreamTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Serves a byte array as a random access reader: seek, getFilePointer, read and length act on
	 * the data, and the other members do nothing or return fixed values.
	 */
	static class BytesReader implements IRandomAccessReader
	{
		private byte[] data;
		private long pos = 0;

		BytesReader(byte[] data)
		{
			this.data = data;
		}

		public void init(IApplicationInstance appInstance, IMediaStream stream, String basePath, String mediaName, String mediaExtension)
		{
		}

		public void open()
		{
		}

		public void close()
		{
		}

		public boolean isOpen()
		{
			return true;
		}

		public long getFilePointer()
		{
			return pos;
		}

		public void seek(long pos)
		{
			this.pos = pos;
		}

		public int read(byte[] dst, int offset, int len)
		{
			// Reads at most what is left after pos; at or past the end it returns -1, as a stream
			// does at end of file.
			int n = (int)Math.min(len, data.length - pos);
			if (n <= 0)
				return -1;
			System.arraycopy(data, (int)pos, dst, offset, n);
			pos += n;
			return n;
		}

		public int getDirecton()
		{
			return 1;
		}

		public void setDirecton(int direction)
		{
		}

		public String getBasePath()
		{
			return "";
		}

		public String getMediaName()
		{
			return "";
		}

		public String getMediaExtension()
		{
			return "";
		}

		public String getPath()
		{
			return "";
		}

		public boolean exists()
		{
			return true;
		}

		public long lastModified()
		{
			return 0;
		}

		public long length()
		{
			return data.length;
		}
	}

	/** ID3v2.3 tag with a title, 5 bytes of junk, three MPEG-1 Layer III 128 kbit/s 44.1 kHz frames, ID3v1 tag */
	static byte[] makeMP3()
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] title = "Test Title".getBytes();
		// 10 byte frame header, 1 encoding byte and 10 title bytes make 21; 10 padding bytes make
		// the tag 31, small enough for the last size byte alone.
		int frameSize = 10 + 1 + title.length;
		int tagSize = frameSize + 10;
		out.write(new byte[] {'I', 'D', '3', 3, 0, 0, 0, 0, 0, (byte)tagSize}, 0, 10);
		// Frame id, a 4 byte size of 11 (encoding byte plus title), 2 flag bytes, then encoding
		// byte 0.
		out.write(new byte[] {'T', 'I', 'T', '2', 0, 0, 0, (byte)(1 + title.length), 0, 0, 0}, 0, 11);
		out.write(title, 0, title.length);
		out.write(new byte[10], 0, 10); // padding
		// Junk between tag and first frame, with a lone 0xff the frame search has to pass over.
		out.write(new byte[] {0, 0x11, (byte)0xff, 0, 0x22}, 0, 5);
		for (int i = 0; i < 3; i++)
		{
			// 144 × 128000 / 44100 is 417.96, so an unpadded frame is 417 bytes; the four header
			// bytes select MPEG-1 Layer III, 128 kbit/s, 44.1 kHz.
			byte[] frame = new byte[417];
			frame[0] = (byte)0xff;
			frame[1] = (byte)0xfb;
			frame[2] = (byte)0x90;
			frame[3] = (byte)0x00;
			out.write(frame, 0, frame.length);
		}
		byte[] v1 = new byte[128];
		v1[0] = 'T';
		v1[1] = 'A';
		v1[2] = 'G';
		out.write(v1, 0, v1.length);
		return out.toByteArray();
	}

	@Test
	public void readsFramesBehindTheTag() throws Exception
	{
		byte[] mp3 = makeMP3();
		BytesReader reader = new BytesReader(mp3);
		Bitstream bitstream = new Bitstream(reader);

		Header h = bitstream.readFrame();
		assertNotNull(h);
		// 10 tag header bytes, the 31 byte tag body and 5 junk bytes put the first frame at 46.
		// framesize, 413, excludes the frame's 4 header bytes.
		assertEquals(10 + 31 + 5, bitstream.header_pos());
		assertEquals(413, bitstream.framesize);
		assertEquals(44100, h.frequency());
		assertEquals(128000, h.bitrate());
		assertEquals(1152, h.samples_per_frame());
		assertEquals(3, h.layer());
		assertEquals(0, h.mode());
		assertFalse(h.vbr());
		assertEquals(128, bitstream.tail_size());
		// 1425 bytes less the 46 ahead and the 128 byte ID3v1 tail leaves 1251, three frames of
		// 417.
		long streamSize = mp3.length - bitstream.header_pos() - bitstream.tail_size();
		assertEquals(3, h.max_number_of_frames((int)streamSize));
		byte[] sync = new byte[4];
		h.getSyncHeader(sync);
		assertArrayEquals(new byte[] {(byte)0xff, (byte)0xfb, (byte)0x90, 0}, sync);

		assertNotNull(bitstream.readFrame());
		assertNotNull(bitstream.readFrame());
		// After the third frame the reader stands on the ID3v1 tag, so the next read finds no
		// frame.
		assertEquals(bitstream.header_pos() + 417, reader.getFilePointer());
		assertNull(bitstream.readFrame());

		// Rewinding finds the first frame again at 46, past tag and junk.
		bitstream.rewind();
		assertNotNull(bitstream.readFrame());
		assertEquals(46, bitstream.header_pos());
	}

	@Test
	public void mp3InTheStorageFolderIsReadThroughTheStream() throws Exception
	{
		Files.write(new File(tmp.getRoot(), "song.mp3").toPath(), makeMP3());
		StreamTestHost host = new StreamTestHost(tmp.getRoot());
		MediaStream stream = new MediaStreamDisconnected();
		stream.init(host.streams, 1, new WMSProperties());
		// a plain play: no query string
		stream.setName("song", null, "mp3", "", 0, -1, 1);

		MediaReaderMP3 reader = new MediaReaderMP3();
		reader.randomAccessReaderClass = DirectRandomAccessReader.class.getName();
		MediaReaderItem item = new MediaReaderItem("mp3", MediaReaderMP3.class.getName());
		item.setFileExtension("mp3");
		reader.setMediaReaderItem(item);
		reader.init(host.appInstance, stream, "mp3", tmp.getRoot().getPath(), "song");
		reader.open("song", "mp3");
		// Three frames of 1152 samples at 44.1 kHz last 78.37 ms, rounded to 78.
		assertEquals(Math.round(1000.0 * 1152 * 3 / 44100), reader.getDuration());

		// the player seeks to the start before it writes
		reader.setStreamPosition(reader.seek(0, 1).getStreamPos());
		List<AMFPacket> packets = new ArrayList<AMFPacket>();
		long[] stats = new long[2];
		reader.writePackets(packets, new PlaylistCursor(), new PlaylistWriteControl(), new PlaylistReaderWriteResults(), stats, null);
		assertEquals(1, packets.size());
		// 418 bytes: one leading byte, the 4 header bytes and the 413 byte body, so data[1] is the
		// header's 0xff.
		assertEquals(1 + 413 + 4, packets.get(0).getSize());
		// bytes and packets written, each counted once
		assertArrayEquals(new long[] {1 + 413 + 4, 1}, stats);
		assertEquals((byte)0xff, packets.get(0).getData()[1]);
		reader.close();
	}

	@Test
	public void synchronizedTextKeepsItsLastLine()
	{
		// SYLT body: encoding, language, time stamp format, content type, then each line's text, 0 and 4 byte time
		byte[] body = {3, 'e', 'n', 'g', 2, 1, 'a', 0, 0, 0, 0, 10, 'b', 0, 0, 0, 0, 20};
		// Body traced: encoding 3, language eng, format 2, type 1, then "a" at 10 and "b" at 20.
		// The second line ends the body, so the last entry must be kept.
		ID3V2FrameSynchronizedText frame = new ID3V2FrameSynchronizedText("SYLT", 0);
		frame.deserializeBody(body, 0, body.length);
		assertEquals(2, frame.getContentDescriptors().size());
		assertEquals("b", frame.getContentDescriptors().get(1).getValue());
		assertEquals(20, frame.getContentDescriptors().get(1).getTimecode());
	}

	@Test
	public void utf16CommentEndsItsDescriptionAtTheDoubleZero()
	{
		// body: encoding UTF-16 with BOM, description "d" ending with 0 0, then the value "v"
		byte[] body = {1, (byte)0xFF, (byte)0xFE, 'd', 0, 0, 0, (byte)0xFF, (byte)0xFE, 'v', 0};
		// With BOM the description bytes are 0xFF 0xFE 'd' 0, so the zero pair at indexes 4 and 5
		// straddles a character. The terminator is the pair at 5 and 6, found by stepping two
		// bytes from the text start.
		ID3V2FrameComment frame = new ID3V2FrameComment("TXXX", 0);
		frame.deserializeBody(body, 0, body.length);
		assertEquals("d", frame.getDescription());
		assertEquals("v", frame.getValue());

		// UTF-16BE, no BOM
		body = new byte[] {2, 0, 'd', 0, 0, 0, 'v'};
		// The same frame is reused: UTF-16BE 0 'd', terminator 0 0, then 0 'v'.
		frame.deserializeBody(body, 0, body.length);
		assertEquals("d", frame.getDescription());
		assertEquals("v", frame.getValue());
	}
}
