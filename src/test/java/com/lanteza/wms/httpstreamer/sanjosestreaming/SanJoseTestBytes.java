package com.lanteza.wms.httpstreamer.sanjosestreaming;

import static org.junit.Assert.assertEquals;

import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPacketizerSanJoseChunk;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamingSanJoseBlock;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads back what the sanjose tests get: the bytes of a fragment, its FLV tags, the strings and the fragment run
 * table of a bootstrap box.
 */
public class SanJoseTestBytes
{
	public static byte[] fragmentBytes(LiveStreamPacketizerSanJoseChunk chunk)
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (LiveStreamingSanJoseBlock block : chunk.getBlockList())
			out.write(block.getBuffer(), block.getOffset(), block.getLen());
		return out.toByteArray();
	}

	/** FLV tags of a fragment: {type, timecode, size} each; checks each tag's trailing size */
	public static List<long[]> parseTags(byte[] data)
	{
		List<long[]> tags = new ArrayList<long[]>();
		ByteBuffer bb = ByteBuffer.wrap(data);
		while (bb.remaining() > 0)
		{
			// The 11-byte tag header: type, 24-bit size, 24-bit timestamp, an extended byte
			// holding timestamp bits 24-31, and 3 stream id bytes that are skipped.
			int type = bb.get() & 0xff;
			int size = ((bb.get() & 0xff) << 16) | ((bb.get() & 0xff) << 8) | (bb.get() & 0xff);
			long timecode = ((bb.get() & 0xff) << 16) | ((bb.get() & 0xff) << 8) | (bb.get() & 0xff) | ((bb.get() & 0xffL) << 24);
			bb.position(bb.position() + 3 + size);
			// The trailing 4 bytes must equal the data size + 11.
			assertEquals(size + 11, bb.getInt());
			tags.add(new long[] {type, timecode, size});
		}
		return tags;
	}

	/** a zero-terminated string of a bootstrap box */
	public static String readString(ByteBuffer bb)
	{
		StringBuilder sb = new StringBuilder();
		byte b;
		// Reads up to a zero byte and maps each byte straight to a char. A missing terminator
		// throws BufferUnderflowException.
		while ((b = bb.get()) != 0)
			sb.append((char)b);
		return sb.toString();
	}

	/**
	 * Checks the one fragment run table (timescale 1000, one empty quality entry) that ends a bootstrap box.
	 * @param bb the bootstrap box, at the fragment run table count
	 * @param runs {first fragment, start time, duration} each
	 */
	public static void assertFragmentRuns(ByteBuffer bb, long[][] runs)
	{
		assertEquals(1, bb.get());
		int afrtStart = bb.position();
		// The size must reach the end of the buffer, so this table has to be the last thing in the
		// box.
		assertEquals(bb.limit() - afrtStart, bb.getInt());
		// Skips the 4 version and flag bytes.
		bb.position(bb.position() + 4);
		assertEquals(1000, bb.getInt());
		assertEquals(1, bb.get());
		assertEquals("", readString(bb));
		// Each run takes 16 bytes: a 4-byte fragment number, an 8-byte start time and a 4-byte
		// duration.
		assertEquals(runs.length, bb.getInt());
		for (long[] run : runs)
		{
			assertEquals(run[0], bb.getInt());
			assertEquals(run[1], bb.getLong());
			assertEquals(run[2], bb.getInt());
		}
		assertEquals(0, bb.remaining());
	}
}
