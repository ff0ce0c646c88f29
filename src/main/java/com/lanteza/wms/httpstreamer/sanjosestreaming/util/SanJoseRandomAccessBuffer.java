/*
 * Keeps a growable array with a write position and a length; writes extend the length, and seek
 * moves back inside it to overwrite.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.util;

import com.lanteza.util.BufferUtils;

// byte buffer written like a file: boxes are written with a size placeholder that writeAtomSize fills in
public class SanJoseRandomAccessBuffer
{
	private byte[] buffer = null;
	private int position = 0;
	private int length = 0;

	public SanJoseRandomAccessBuffer(int initialSize)
	{
		buffer = new byte[Math.max(initialSize, 16)];
	}

	private final void ensureCapacity(int needed)
	{
		if (needed > buffer.length)
		{
			// Grows to the larger of the need and double the size: 16 bytes full, writing 100
			// gives 116.
			byte[] newBuffer = new byte[Math.max(needed, buffer.length * 2)];
			System.arraycopy(buffer, 0, newBuffer, 0, length);
			buffer = newBuffer;
		}
	}

	public long getFilePointer()
	{
		return position;
	}

	public void seek(long pos)
	{
		// Length itself is allowed, so writing resumes at the end without gaps.
		if (pos < 0 || pos > length)
			throw new IllegalArgumentException("seek position " + pos + " outside 0.." + length);
		position = (int)pos;
	}

	public long length()
	{
		return length;
	}

	public void write(int b)
	{
		ensureCapacity(position + 1);
		buffer[position++] = (byte)b;
		if (position > length)
			length = position;
	}

	public void write(byte[] data)
	{
		write(data, 0, data.length);
	}

	public void write(byte[] data, int offset, int len)
	{
		ensureCapacity(position + len);
		System.arraycopy(data, offset, buffer, position, len);
		position += len;
		if (position > length)
			length = position;
	}

	// box size at boxStart: from boxStart to the current position
	public void writeAtomSize(long boxStart)
	{
		// The caller must have written four placeholder bytes at boxStart and call this after the
		// box's content; from boxStart 8 at position 40 it writes 32.
		BufferUtils.intToByteArray((int)(position - boxStart), buffer, (int)boxStart, 4);
	}

	public void close()
	{
	}

	public byte[] toArray()
	{
		byte[] ret = new byte[length];
		System.arraycopy(buffer, 0, ret, 0, length);
		return ret;
	}
}
