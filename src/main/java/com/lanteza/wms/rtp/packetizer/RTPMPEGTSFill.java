package com.lanteza.wms.rtp.packetizer;

import java.util.Arrays;

/**
 * MPEG-TS stuffing: one TS packet length (188 bytes) of 0xFF, copied into adaptation fields
 * and the unused tail of TS packets.
 */
public class RTPMPEGTSFill
{
	/**
	 * One array shared by every user; writing into it changes every later copy.
	 */
	public static final byte[] FILL = new byte[188];

	static
	{
		Arrays.fill(FILL, (byte) 0xFF);
	}
}
