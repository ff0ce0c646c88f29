package com.lanteza.util;

/**
 * @class BitReader
 * Reads bit fields, most significant bit first, from a byte array.
 */
public class BitReader
{
	private byte[] data = null;
	private long bitPos = 0;
	private long startBit = 0;
	private long endBit = 0;

	public BitReader(byte[] data)
	{
		this(data, 0, data.length);
	}

	public BitReader(byte[] data, int len)
	{
		this(data, 0, len);
	}

	public BitReader(byte[] data, int offset, int len)
	{
		this.data = data;
		// Positions are bit indexes: offset 3 starts at bit 24.
		this.startBit = ((long)offset) << 3;
		this.bitPos = this.startBit;
		this.endBit = ((long)(offset + len)) << 3;
	}

	/** bits still to be read */
	public int remaining()
	{
		return (int)(endBit - bitPos);
	}

	/** bits read (or skipped) so far */
	public int count()
	{
		return (int)(bitPos - startBit);
	}

	public void skip(int bits)
	{
		bitPos += bits;
	}

	public int getBit()
	{
		return getInt(1);
	}

	public int getInt(int bits)
	{
		// More than 32 bits keeps only the low 32 bits of the field.
		return (int)getLong(bits);
	}

	public long getLong(int bits)
	{
		if (bits < 0 || bits > 64)
			throw new IllegalArgumentException("bits: " + bits);
		// Checked before any bit is read, so a failed read leaves bitPos unchanged.
		if (bits > remaining())
			throw new ArrayIndexOutOfBoundsException("BitReader: " + bits + " bits asked, " + remaining() + " left");

		long value = 0;
		while (bits > 0)
		{
			int bitInByte = (int)(bitPos & 7);
			int take = Math.min(8 - bitInByte, bits);
			int b = data[(int)(bitPos >> 3)] & 0xff;
			// Example: bitInByte 3, take 5, byte 0xB5 (10110101): shift 0, mask 0x1f, part 0x15.
			int part = (b >> (8 - bitInByte - take)) & ((1 << take) - 1);
			value = (value << take) | part;
			bits -= take;
			bitPos += take;
		}
		return value;
	}

	/** reads a two's complement field of the given width */
	public int getIntSigned(int bits)
	{
		int value = getInt(bits);
		// Sign extends: the 4 bit field 1110 reads 14 and becomes -2. Widths 0 and 32 come back as
		// read.
		if (bits > 0 && bits < 32 && (value & (1 << (bits - 1))) != 0)
			value |= -1 << bits;
		return value;
	}
}
