/*
 * Converts between byte arrays and integers, hex text and byte-per-char strings, and computes the
 * MPEG-2 CRC32 of a section. Every integer read goes through byteArrayToLong and every write
 * through longToByteArray, so byte order and width are handled in one place each; the narrower
 * overloads default to big-endian and cast or mask the result.
 */
package com.lanteza.util;

import java.nio.ByteBuffer;

/**
 * @class BufferUtils
 * Reads and writes integers of 1 to 8 bytes in byte arrays (big-endian unless asked
 * for little-endian), hex strings and the MPEG-2 section CRC.
 */
public class BufferUtils
{
	private static final char[] HEX_DIGITS = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'};
	private static final int[] CRC32_MPEG2_TABLE = new int[256];

	static
	{
		for (int i = 0; i < 256; i++)
		{
			int crc = i << 24;
			for (int j = 0; j < 8; j++)
			{
				// A set top bit means the polynomial is divided in at this step; the shift drops
				// that bit either way.
				if ((crc & 0x80000000) != 0)
					crc = (crc << 1) ^ 0x04C11DB7;
				else
					crc <<= 1;
			}
			CRC32_MPEG2_TABLE[i] = crc;
		}
	}

	public static int byteArrayToInt(byte[] data)
	{
		return byteArrayToInt(data, 0, data.length, false);
	}

	public static int byteArrayToInt(byte[] data, int offset)
	{
		return byteArrayToInt(data, offset, 4, false);
	}

	public static int byteArrayToInt(byte[] data, int offset, int len)
	{
		return byteArrayToInt(data, offset, len, false);
	}

	public static int byteArrayToInt(byte[] data, int offset, int len, boolean littleEndian)
	{
		// Keeps the low 32 bits, so with len above 4 only the last four bytes read count, and a
		// top bit of 1 gives a negative int.
		return (int)byteArrayToLong(data, offset, len, littleEndian);
	}

	public static short byteArrayToShort(byte[] data, int offset, int len)
	{
		return (short)byteArrayToLong(data, offset, len, false);
	}

	public static long byteArrayToLong(byte[] data)
	{
		return byteArrayToLong(data, 0, data.length, false);
	}

	public static long byteArrayToLong(byte[] data, int offset, int len)
	{
		return byteArrayToLong(data, offset, len, false);
	}

	public static long byteArrayToLong(byte[] data, int offset, int len, boolean littleEndian)
	{
		long value = 0;
		// Shifts each byte in from the right; little-endian only walks the bytes back to front.
		// Example: {0x01, 0x02} gives 0x0102 = 258 big-endian and 0x0201 = 513 little-endian. A
		// len above 8 pushes the earliest bytes out the top, and len 0 gives 0.
		for (int i = 0; i < len; i++)
		{
			int b = data[offset + (littleEndian ? len - 1 - i : i)] & 0xff;
			value = (value << 8) | b;
		}
		return value;
	}

	public static byte[] intToByteArray(int value)
	{
		return intToByteArray(value, 4);
	}

	public static byte[] intToByteArray(int value, int len)
	{
		byte[] data = new byte[len];
		intToByteArray(value, data, 0, len, false);
		return data;
	}

	public static void intToByteArray(int value, byte[] data, int offset, int len)
	{
		intToByteArray(value, data, offset, len, false);
	}

	public static void intToByteArray(int value, byte[] data, int offset, int len, boolean littleEndian)
	{
		// Masks to unsigned first so no sign bits spread: -1 written into 8 bytes gives 00 00 00
		// 00 ff ff ff ff.
		longToByteArray(value & 0xffffffffL, data, offset, len, littleEndian);
	}

	public static byte[] longToByteArray(long value)
	{
		return longToByteArray(value, 8);
	}

	public static byte[] longToByteArray(long value, int len)
	{
		byte[] data = new byte[len];
		longToByteArray(value, data, 0, len, false);
		return data;
	}

	public static void longToByteArray(long value, byte[] data, int offset, int len)
	{
		longToByteArray(value, data, offset, len, false);
	}

	public static void longToByteArray(long value, byte[] data, int offset, int len, boolean littleEndian)
	{
		for (int i = 0; i < len; i++)
		{
			int shift = 8 * (littleEndian ? i : len - 1 - i);
			// Java takes long shift counts mod 64, so without the shift < 64 test the bytes past
			// the eighth would repeat the value; they are written as 0 instead.
			data[offset + i] = (byte)(shift < 64 ? (value >>> shift) : 0);
		}
	}

	public static String byteArrayToString(byte[] data)
	{
		return byteArrayToString(data, 0, data.length);
	}

	public static String byteArrayToString(byte[] data, int offset, int len)
	{
		char[] chars = new char[len];
		for (int i = 0; i < len; i++)
			chars[i] = (char)(data[offset + i] & 0xff);
		return new String(chars);
	}

	public static int getUnsignedShort(ByteBuffer buffer)
	{
		return buffer.getShort() & 0xffff;
	}

	public static boolean startsWith(byte[] data, byte[] prefix)
	{
		// A null array, or data shorter than prefix, gives false; an empty prefix matches any
		// non-null data.
		if (data == null || prefix == null || prefix.length > data.length)
			return false;
		for (int i = 0; i < prefix.length; i++)
		{
			if (data[i] != prefix[i])
				return false;
		}
		return true;
	}

	public static String encodeHexString(byte[] data)
	{
		if (data == null)
			return "";
		return encodeHexString(data, 0, data.length);
	}

	public static String encodeHexString(byte[] data, int offset, int len)
	{
		StringBuffer ret = new StringBuffer(len * 2);
		for (int i = 0; i < len; i++)
		{
			int b = data[offset + i] & 0xff;
			ret.append(HEX_DIGITS[b >> 4]);
			ret.append(HEX_DIGITS[b & 0x0f]);
		}
		return ret.toString();
	}

	public static byte[] decodeHexString(String hex)
	{
		if (hex == null)
			return null;
		// Trims whitespace and pads an odd count with a leading zero, so "abc" becomes "0abc" and
		// decodes to 0x0a, 0xbc.
		hex = hex.trim();
		if ((hex.length() % 2) != 0)
			hex = "0" + hex;
		byte[] data = new byte[hex.length() / 2];
		for (int i = 0; i < data.length; i++)
		{
			int hi = Character.digit(hex.charAt(i * 2), 16);
			int lo = Character.digit(hex.charAt(i * 2 + 1), 16);
			if (hi < 0 || lo < 0)
				throw new NumberFormatException(hex);
			data[i] = (byte)((hi << 4) | lo);
		}
		return data;
	}

	/**
	 * MPEG-2 CRC32 (polynomial 0x04C11DB7, no reflection) over data[offset, offset+len).
	 * The start value and the result are given with their bytes swapped, so writing the
	 * result lowest byte first puts the CRC into the section in stream (big-endian) order.
	 */
	public static int doCRC32(int crc, byte[] data, int offset, int len)
	{
		// The loop works on the CRC in plain MSB-first form, mixing its top byte with each data
		// byte, so the swapped start value is turned back first and the result is swapped again on
		// return.
		int value = Integer.reverseBytes(crc);
		for (int i = 0; i < len; i++)
			value = (value << 8) ^ CRC32_MPEG2_TABLE[((value >>> 24) ^ data[offset + i]) & 0xff];
		return Integer.reverseBytes(value);
	}
}
