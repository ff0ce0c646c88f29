package com.lanteza.wms.mediareader.h264.atom;

/**
 * The elementary stream descriptor (esds box, ISO/IEC 14496-1 ES_Descriptor) of an MPEG-4
 * audio or video sample entry: stream id, object type, stream type, buffer size, bitrates and
 * the decoder specific info (for AAC the AudioSpecificConfig).
 */
public class ESDSData
{
	public int esId = 0;
	public int objectTypeIndication = 0;
	public int streamType = 0;
	public int bufferSizeDB = 0;
	/**
	 * A long holds the full unsigned 32-bit range of the descriptor's bitrate fields.
	 */
	public long maxBitrate = 0;
	public long avgBitrate = 0;
	/**
	 * Null when no decoder specific info has been set.
	 */
	public byte[] specData = null;

	public ESDSData()
	{
	}
}
