package com.lanteza.wms.media.model;

/**
 * Codec identity of an audio or video stream that can be written to and read from bytes.
 */
public interface IMediaCodecInfo
{
	public byte[] getCodecConfig();

	/**
	 * Number of bytes serialize writes; the buffer needs this much room from offset.
	 */
	public int getSerializeSize();

	public int serialize(byte[] buffer, int offset);
}
