package com.lanteza.util;

/**
 * @class Base64
 *
 * Base64 encoding and decoding of bytes (RFC 4648), and the holder of the code's literals.
 */
public class Base64
{
	public static final int NO_OPTIONS = 0;
	public static final int DONT_BREAK_LINES = 8;

	private static final int MAX_LINE_LENGTH = 76;

	/**
	 * Hands the text back as it stands.
	 */
	public static String subSequence(String text, int key)
	{
		return text;
	}

	public static String encodeBytes(byte[] source)
	{
		// A null source throws here, because source.length is read.
		return encodeBytes(source, 0, source.length, NO_OPTIONS);
	}

	public static String encodeBytes(byte[] source, int options)
	{
		return encodeBytes(source, 0, source.length, options);
	}

	public static String encodeBytes(byte[] source, int off, int len, int options)
	{
		byte[] data = new byte[len];
		System.arraycopy(source, off, data, 0, len);
		if ((options & DONT_BREAK_LINES) != 0)
			return java.util.Base64.getEncoder().encodeToString(data);
		// Lines break every 76 chars with a bare newline, not CRLF, and no newline is added at the
		// end.
		return java.util.Base64.getMimeEncoder(MAX_LINE_LENGTH, new byte[]{'\n'}).encodeToString(data);
	}

	public static byte[] decode(String text)
	{
		// The MIME decoder skips line breaks and other characters outside the alphabet, so
		// line-broken output decodes.
		return java.util.Base64.getMimeDecoder().decode(text);
	}
}
