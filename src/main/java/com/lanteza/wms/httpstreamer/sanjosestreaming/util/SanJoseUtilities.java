package com.lanteza.wms.httpstreamer.sanjosestreaming.util;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.SanJosePacketHolder;

public class SanJoseUtilities
{
	// bootstrap strings are written null terminated
	public static int getABSTStringLength(String str)
	{
		// The +1 counts the terminator, so null or "" takes 1 byte. The length uses the platform
		// default charset.
		return (str == null ? 0 : str.getBytes().length) + 1;
	}

	// one FLV tag: 11-byte header (type, 24-bit size, 24-bit timecode plus extended byte, 24-bit stream id), payload, 4-byte previous tag size
	public static byte[] holderToRTMPBlock(SanJosePacketHolder holder)
	{
		// Returns null when either the holder or its packet is null.
		AMFPacket packet = holder == null ? null : holder.getPacket();
		if (packet == null)
			return null;

		int size = packet.getSize();
		long timecode = holder.getTimecode();
		// For a 100-byte payload this is 11 + 100 + 4 = 115 bytes. Bytes 8-10, the stream id, stay
		// 0.
		byte[] block = new byte[11 + size + 4];

		block[0] = (byte)holder.getType();
		block[1] = (byte)(0xFF & size >> 16);
		block[2] = (byte)(0xFF & size >> 8);
		block[3] = (byte)(0xFF & size);
		block[4] = (byte)(0xFF & timecode >> 16);
		block[5] = (byte)(0xFF & timecode >> 8);
		block[6] = (byte)(0xFF & timecode);
		// Timecode bits 24-31 go in the extended byte after the low 24 bits.
		block[7] = (byte)(0xFF & timecode >> 24);
		if (size > 0)
			System.arraycopy(packet.getData(), 0, block, 11, size);

		// The trailing size covers header and payload but not itself: 100 + 11 = 111.
		int tagSize = size + 11;
		int pos = 11 + size;
		block[pos] = (byte)(0xFF & tagSize >> 24);
		block[pos + 1] = (byte)(0xFF & tagSize >> 16);
		block[pos + 2] = (byte)(0xFF & tagSize >> 8);
		block[pos + 3] = (byte)(0xFF & tagSize);
		return block;
	}
}
