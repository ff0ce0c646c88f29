package com.lanteza.util;

/**
 * @class BitWriter
 * Writes bit fields, most significant bit first, into a byte array.
 */
public class BitWriter
{
	private byte[] data = null;
	private long bitPos = 0;
	private long startBit = 0;

	public BitWriter(byte[] data)
	{
		this(data, 0);
	}

	public BitWriter(byte[] data, int offset)
	{
		this.data = data;
		this.startBit = ((long)offset) << 3;
		this.bitPos = this.startBit;
	}

	/** writes the low bits of value */
	public void putInt(int bits, int value)
	{
		putLong(bits, value);
	}

	public void putLong(int bits, long value)
	{
		if (bits < 0 || bits > 64)
			throw new IllegalArgumentException("bits: " + bits);
		while (bits > 0)
		{
			int bitInByte = (int)(bitPos & 7);
			int take = Math.min(8 - bitInByte, bits);
			// Takes the top take bits of those still to write; bits of value above the low bits
			// are ignored.
			int part = (int)((value >>> (bits - take)) & ((1 << take) - 1));
			int shift = 8 - bitInByte - take;
			int index = (int)(bitPos >> 3);
			// Clears only the target bits, so bits already written on either side in the same byte
			// are kept.
			int keepMask = ~(((1 << take) - 1) << shift) & 0xff;
			data[index] = (byte)((data[index] & keepMask) | (part << shift));
			bits -= take;
			bitPos += take;
		}
	}

	/** bits written so far */
	public int count()
	{
		return (int)(bitPos - startBit);
	}
}
