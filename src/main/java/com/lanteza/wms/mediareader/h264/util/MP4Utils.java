package com.lanteza.wms.mediareader.h264.util;

import com.lanteza.io.IRandomAccessReader;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.mediareader.h264.atom.ESDSData;

/**
 * MPEG-4 systems descriptors (ISO/IEC 14496-1 7.2.6) as they are held in an esds box.
 */
public class MP4Utils
{
	public static final int TAG_ES_DESCRIPTOR = 0x03;
	public static final int TAG_DECODERCONFIG_DESCRIPTOR = 0x04;
	public static final int TAG_DECODERSPECIFICINFO = 0x05;

	/**
	 * Reads the payload of an esds box (the reader stands behind the box header).
	 */
	public static ESDSData readESDSData(IRandomAccessReader ra) throws Exception
	{
		byte[] bytes = new byte[4];
		// The version and flags are skipped.
		ra.read(bytes, 0, 4); // version and flags

		ESDSData esds = new ESDSData();
		int tag = readByte(ra, bytes);
		// Without an ES descriptor, an ESDSData with default values is returned.
		if (tag != TAG_ES_DESCRIPTOR)
			return esds;
		readDescriptorLength(ra, bytes);
		ra.read(bytes, 0, 2);
		esds.esId = BufferUtils.byteArrayToInt(bytes, 0, 2);
		int flags = readByte(ra, bytes);
		// The optional fields named by the flags are skipped in order: a 2-byte dependsOn id, a
		// URL after its 1-byte length, and a 2-byte OCR id.
		if ((flags & 0x80) != 0) // streamDependenceFlag
			ra.read(bytes, 0, 2);
		if ((flags & 0x40) != 0) // URL_Flag
		{
			int urlLen = readByte(ra, bytes);
			skip(ra, urlLen);
		}
		if ((flags & 0x20) != 0) // OCRstreamFlag
			ra.read(bytes, 0, 2);

		tag = readByte(ra, bytes);
		if (tag != TAG_DECODERCONFIG_DESCRIPTOR)
			return esds;
		int configLen = readDescriptorLength(ra, bytes);
		esds.objectTypeIndication = readByte(ra, bytes);
		// streamType is the upper 6 bits; the upStream bit and the reserved bit are dropped.
		esds.streamType = readByte(ra, bytes) >> 2;
		ra.read(bytes, 0, 3);
		esds.bufferSizeDB = BufferUtils.byteArrayToInt(bytes, 0, 3);
		ra.read(bytes, 0, 4);
		esds.maxBitrate = BufferUtils.byteArrayToLong(bytes, 0, 4);
		ra.read(bytes, 0, 4);
		esds.avgBitrate = BufferUtils.byteArrayToLong(bytes, 0, 4);

		// The fixed part is 13 bytes (1 + 1 + 3 + 4 + 4), so a longer descriptor holds a
		// DecoderSpecificInfo.
		if (configLen > 13)
		{
			tag = readByte(ra, bytes);
			if (tag == TAG_DECODERSPECIFICINFO)
			{
				int specLen = readDescriptorLength(ra, bytes);
				if (specLen > 0)
				{
					esds.specData = new byte[specLen];
					ra.read(esds.specData, 0, specLen);
				}
			}
		}
		return esds;
	}

	private static int readByte(IRandomAccessReader ra, byte[] bytes) throws Exception
	{
		ra.read(bytes, 0, 1);
		return bytes[0] & 0xff;
	}

	/** the expandable size of a descriptor: 7 bits a byte, high bit set on all but the last */
	private static int readDescriptorLength(IRandomAccessReader ra, byte[] bytes) throws Exception
	{
		int len = 0;
		// At most 4 bytes, so at most 28 bits. Bytes 0x81 0x22 give 162.
		for (int i = 0; i < 4; i++)
		{
			int b = readByte(ra, bytes);
			len = (len << 7) | (b & 0x7f);
			if ((b & 0x80) == 0)
				break;
		}
		return len;
	}

	private static void skip(IRandomAccessReader ra, long count) throws Exception
	{
		ra.seek(ra.getFilePointer() + count);
	}
}
