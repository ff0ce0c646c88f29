package com.lanteza.wms.media.mp3.model.idtags;

/**
 * ID3v2 synchsafe integers: 7 bits per byte, the high bit of each byte always 0.
 */
public class ID3V2Utils
{
	public static int byteArrayToIntSafeSync(byte[] data, int offset, int len)
	{
		int value = 0;
		for (int i = 0; i < len; i++)
			value = (value << 7) | (data[offset + i] & 0x7f);
		return value;
	}

	public static void intToByteArraySafeSync(int value, byte[] data, int offset, int len)
	{
		// Bits above 7 * len are dropped, so 4 bytes hold 28 bits.
		for (int i = len - 1; i >= 0; i--)
		{
			data[offset + i] = (byte)(value & 0x7f);
			value >>= 7;
		}
	}
}
