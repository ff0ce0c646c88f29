/*
 * Checks that RC4 keeps its key stream position between encrypt calls, and that a second instance
 * set up with the same key undoes the encryption in place.
 */
package com.lanteza.wms.request;

import static org.junit.Assert.*;

import org.junit.Test;

public class RC4Test
{
	private static byte[] hex(String s)
	{
		byte[] b = new byte[s.length() / 2];
		for (int i = 0; i < b.length; i++)
			b[i] = (byte)Integer.parseInt(s.substring(i * 2, i * 2 + 2), 16);
		return b;
	}

	@Test
	public void keyStreamGoesOnAcrossCallsAndDecrypts()
	{
		byte[] key = "Secret".getBytes();
		RC4 enc = new RC4();
		enc.setKey(key, 0, key.length);
		byte[] data = "Attack at dawn".getBytes();
		enc.encrypt(data, 0, 6);
		// The expected first 10 bytes only come out if the cipher state carries over from the
		// 6-byte call to this one.
		enc.encrypt(data, 6, data.length - 6);
		assertArrayEquals(hex("45A01F645FC35B383552"), java.util.Arrays.copyOf(data, 10));

		RC4 dec = new RC4();
		dec.setKey(key, 0, key.length);
		dec.encrypt(data, 0, data.length);
		assertEquals("Attack at dawn", new String(data));
	}
}
