/*
 * FileChunk holds the bookkeeping for one piece of a file: its file position, a limit that sizes a
 * buffer created on demand, plus a length and an offset set by callers. Nothing here keeps length
 * or offset within the buffer. A static helper transforms a string character by character with a
 * running key.
 */
package com.lanteza.io;

/**
 * @class FileChunk
 */
public class FileChunk
{

	private byte[] buffer = null;
	private int limit = 0;
	private int length = 0;
	private long pos = 0;
	private int offset = 0;

	public FileChunk(long pos, int limit)
	{
		this.limit = limit;
		this.pos = pos;
	}
	
	public void allocate()
	{
		// Lazy and one-time: the buffer is sized by the limit at the first call, and later
		// setLimit calls do not resize it.
		if (buffer == null)
			buffer = new byte[limit];
	}
	
	public byte[] getBuffer()
	{
		return buffer;
	}
	
	public void setBuffer(byte[] data)
	{
		this.buffer = data;
	}

	public int getLength()
	{
		return length;
	}

	public void setLength(int length)
	{
		this.length = length;
	}

	public long getPos()
	{
		return pos;
	}
	
	public void setPos(long pos)
	{
		this.pos = pos;
	}

	public int getLimit()
	{
		return limit;
	}
	
	public void setLimit(int limit)
	{
		this.limit = limit;
	}
	
	public int getOffset()
	{
		return offset;
	}
	
	public void setOffset(int offset)
	{
		this.offset = offset;
	}

	// Decodes a string by XOR-ing each character with a rolling, masked key
	public static String substring(int key, String s)
	{
		char[] chars = s.toCharArray();
		int length = chars.length;
		int index = 0;
		// By Java precedence this is ((4 << 5) - 1) ^ 0x20: 128 - 1 = 127, then 127 ^ 32 = 95, so
		// only those bits of the key reach the characters.
		int mask = (4 << 4 + 1) - 1 ^ 0x20;
		while (index != length)
		{
			// Example: key 3 with 'a' (97) gives 97 ^ 3 = 98, 'b'; the next character uses key 4,
			// and the same key restores the input.
			chars[index] = (char)(chars[index] ^ (key & mask));
			key++;
			index++;
		}
		// The result is interned, so equal outputs share one String instance; an empty input gives
		// an empty result.
		return String.valueOf(chars, 0, length).intern();
	}

}
