package com.lanteza.wms.amf;

import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

/**
 * AMF3 variable length integers (U29) and strings
 */
public class AMF3Utils
{
	public static final int MAX_INT = 0x0FFFFFFF;
	public static final int MIN_INT = -0x10000000;

	/**
	 * Read an unsigned U29 (1 to 4 bytes; 7 bits in the first three, 8 in the fourth)
	 */
	public static int deserializeInt(ByteBuffer buffer)
	{
		int value = 0;
		// The first three bytes give 7 bits each, and their high bit says more follows; a fourth
		// byte gives all 8. Example: 0x82 0x2C reads as 300.
		for (int i = 0; i < 3; i++)
		{
			int b = buffer.get() & 0xff;
			value = (value << 7) | (b & 0x7f);
			if ((b & 0x80) == 0)
				return value;
		}
		return (value << 8) | (buffer.get() & 0xff);
	}

	/**
	 * Read a U29 as a signed 29 bit integer
	 */
	public static int deserializeSignedInt(ByteBuffer buffer)
	{
		// Sign extends bit 28, so 0x1FFFFFFF becomes -1.
		return (deserializeInt(buffer) << 3) >> 3;
	}

	public static String deserializeString(ByteBuffer buffer, AMFDataContextDeserialize context)
	{
		int ref = deserializeInt(buffer);
		// Low bit 0 means a string table reference; empty strings are never entered, matching the
		// writer.
		if ((ref & 0x01) == 0)
			return context.getString(ref >> 1);
		int len = ref >> 1;
		if (len == 0)
			return "";
		if (len > buffer.remaining())
			throw new java.nio.BufferUnderflowException();
		byte[] bytes = new byte[len];
		buffer.get(bytes);
		String str = new String(bytes, StandardCharsets.UTF_8);
		context.addString(str);
		return str;
	}

	/**
	 * Write a U29 (the low 29 bits of value)
	 */
	public static void serializeInt(DataOutputStream out, int value) throws IOException
	{
		// Negative values go out as 29 bit two's complement; -1 is written as FF FF FF FF.
		value &= 0x1FFFFFFF;
		if (value < 0x80)
			out.write(value);
		else if (value < 0x4000)
		{
			out.write(((value >> 7) & 0x7f) | 0x80);
			out.write(value & 0x7f);
		}
		else if (value < 0x200000)
		{
			out.write(((value >> 14) & 0x7f) | 0x80);
			out.write(((value >> 7) & 0x7f) | 0x80);
			out.write(value & 0x7f);
		}
		else
		{
			out.write(((value >> 22) & 0x7f) | 0x80);
			out.write(((value >> 15) & 0x7f) | 0x80);
			out.write(((value >> 8) & 0x7f) | 0x80);
			out.write(value & 0xff);
		}
	}

	public static void serializeZeroLengthString(DataOutputStream out) throws IOException
	{
		out.write(0x01);
	}

	/**
	 * Write a string inline (no reference)
	 */
	public static void serializeString(DataOutputStream out, String str) throws IOException
	{
		byte[] bytes = str.getBytes(StandardCharsets.UTF_8);
		serializeInt(out, (bytes.length << 1) | 1);
		out.write(bytes);
	}
}
