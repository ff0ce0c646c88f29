/*
 * Encrypts a string into hex text and decrypts it back with TEA under a key built from a password.
 * encrypt pads the UTF-8 text with zero bytes to whole 8 byte blocks and runs each block through
 * 32 rounds. decrypt reverses the rounds block by block and strips the trailing zero bytes. Both
 * directions build the key the same way, so the same password must be given to each.
 */
package com.lanteza.wms.plugin.security.encryption;

import java.nio.charset.StandardCharsets;

/**
 * Tiny Encryption Algorithm (64 bit blocks, 128 bit key, 32 cycles). The key is the password's
 * UTF-8 bytes (cut or filled with zeros to 16 bytes); the cipher text is hex, the plain text UTF-8
 * filled with zeros to whole blocks.
 */
public class TEA
{
	private static final int DELTA = 0x9E3779B9;

	/**
	 * Only the first 16 UTF-8 bytes of the password count, and a shorter one leaves the rest zero:
	 * "abc" gives key words 0x61626300, 0, 0, 0.
	 */
	private static int[] toKey(String password)
	{
		byte[] keyBytes = new byte[16];
		byte[] pwBytes = password.getBytes(StandardCharsets.UTF_8);
		System.arraycopy(pwBytes, 0, keyBytes, 0, Math.min(pwBytes.length, keyBytes.length));
		int[] key = new int[4];
		for(int i=0;i<4;i++)
			key[i] = toInt(keyBytes, i*4);
		return key;
	}

	private static int toInt(byte[] b, int off)
	{
		return ((b[off]&0xff)<<24) | ((b[off+1]&0xff)<<16) | ((b[off+2]&0xff)<<8) | (b[off+3]&0xff);
	}

	private static void putInt(byte[] b, int off, int v)
	{
		b[off] = (byte)(v>>>24);
		b[off+1] = (byte)(v>>>16);
		b[off+2] = (byte)(v>>>8);
		b[off+3] = (byte)v;
	}

	public static String encrypt(String text, String password)
	{
		int[] k = toKey(password);
		byte[] plain = text.getBytes(StandardCharsets.UTF_8);
		// Rounds the length up to a multiple of 8: 10 bytes give 16, and empty text gives 0 blocks
		// and an empty hex string.
		byte[] data = new byte[((plain.length+7)/8)*8];
		System.arraycopy(plain, 0, data, 0, plain.length);
		StringBuilder hex = new StringBuilder();
		for(int off=0;off<data.length;off+=8)
		{
			int v0 = toInt(data, off);
			int v1 = toInt(data, off+4);
			int sum = 0;
			for(int i=0;i<32;i++)
			{
				sum += DELTA;
				v0 += ((v1<<4)+k[0]) ^ (v1+sum) ^ ((v1>>>5)+k[1]);
				v1 += ((v0<<4)+k[2]) ^ (v0+sum) ^ ((v0>>>5)+k[3]);
			}
			// %08x prints a negative int as its unsigned value, so each block is exactly 16 hex
			// digits.
			hex.append(String.format("%08x%08x", v0, v1));
		}
		return hex.toString();
	}

	public static String decrypt(String hexText, String password)
	{
		int[] k = toKey(password);
		if (hexText.length() % 16 != 0)
			throw new IllegalArgumentException("TEA.decrypt: cipher text is not whole blocks");
		byte[] data = new byte[hexText.length()/2];
		for(int i=0;i<data.length;i++)
			data[i] = (byte)Integer.parseInt(hexText.substring(i*2, i*2+2), 16);
		for(int off=0;off<data.length;off+=8)
		{
			int v0 = toInt(data, off);
			int v1 = toInt(data, off+4);
			// Starts from the sum that encrypt ends with, wrapped by int overflow just as encrypt
			// wraps it.
			int sum = DELTA*32;
			for(int i=0;i<32;i++)
			{
				v1 -= ((v0<<4)+k[2]) ^ (v0+sum) ^ ((v0>>>5)+k[3]);
				v0 -= ((v1<<4)+k[0]) ^ (v1+sum) ^ ((v1>>>5)+k[1]);
				sum -= DELTA;
			}
			putInt(data, off, v0);
			putInt(data, off+4, v1);
		}
		int len = data.length;
		while(len > 0 && data[len-1] == 0)
			len--;
		return new String(data, 0, len, StandardCharsets.UTF_8);
	}
}
