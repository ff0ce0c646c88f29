/*
 * Checks Base64 encoding in both line modes and decoding back to the same bytes, and that
 * HTTPUtils.HTTPRequestToFile copies a file URL's content into the target file and then closes it.
 */
package com.lanteza.util;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;

import org.junit.Assume;
import org.junit.Test;

public class Base64Test
{
	@Test
	public void encodeAndDecodeRoundTrip()
	{
		byte[] data = new byte[200];
		for (int i = 0; i < data.length; i++)
			data[i] = (byte)(i * 7);
		String lines = Base64.encodeBytes(data);
		// For these 200 bytes the default encoding breaks its output into lines, while
		// DONT_BREAK_LINES keeps the 100-byte slice on one line.
		assertTrue(lines.contains("\n"));
		String oneLine = Base64.encodeBytes(data, 10, 100, Base64.DONT_BREAK_LINES);
		assertFalse(oneLine.contains("\n"));
		assertArrayEquals(data, Base64.decode(lines));
		byte[] part = new byte[100];
		// The expected slice is data[10..109], the same offset and length given to encodeBytes.
		System.arraycopy(data, 10, part, 0, 100);
		assertArrayEquals(part, Base64.decode(oneLine));
		// Three input bytes map to exactly four characters with no padding.
		assertEquals("TWFu", Base64.encodeBytes("Man".getBytes()));
	}

	// HTTPUtils has no test of its own: a download from a file URL must leave the written file closed
	@Test
	public void httpRequestToFileClosesTheFile() throws Exception
	{
		File fds = new File("/proc/self/fd");
		// /proc/self/fd exists only on systems with a Linux-style proc filesystem, so elsewhere
		// the test is skipped rather than failed.
		Assume.assumeTrue(fds.isDirectory());
		File in = File.createTempFile("httputils-in", ".bin");
		File out = File.createTempFile("httputils-out", ".bin");
		try
		{
			Files.write(in.toPath(), "Man".getBytes());
			assertTrue(HTTPUtils.HTTPRequestToFile(out, in.toURI().toString(), null, null, null));
			assertEquals("Man", new String(Files.readAllBytes(out.toPath())));
			// Each entry is a link to a file the process has open, and getCanonicalPath resolves
			// it, so a match with the output file means it was left open.
			for (File fd : fds.listFiles())
				assertNotEquals(out.getCanonicalPath(), fd.getCanonicalPath());
		}
		finally
		{
			in.delete();
			out.delete();
		}
	}
}
