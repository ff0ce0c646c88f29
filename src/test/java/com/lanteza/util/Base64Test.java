package com.lanteza.util;

import static org.junit.Assert.*;

import org.junit.Test;

public class Base64Test
{
	@Test
	public void encodeAndDecodeRoundTrip()
	{
		byte[] data = new byte[200];
		for (int i = 0; i < data.length; i++)
			data[i] = (byte)(i * 7);
		// With no options the encoder breaks long output into lines, so 200 bytes must yield at
		// least one newline.
		String lines = Base64.encodeBytes(data);
		assertTrue(lines.contains("\n"));
		String oneLine = Base64.encodeBytes(data, 10, 100, Base64.DONT_BREAK_LINES);
		assertFalse(oneLine.contains("\n"));
		assertArrayEquals(data, Base64.decode(lines));
		byte[] part = new byte[100];
		System.arraycopy(data, 10, part, 0, 100);
		assertArrayEquals(part, Base64.decode(oneLine));
		// Three input bytes give exactly four characters with no padding.
		assertEquals("TWFu", Base64.encodeBytes("Man".getBytes()));
	}
}
