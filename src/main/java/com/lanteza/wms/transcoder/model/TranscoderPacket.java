package com.lanteza.wms.transcoder.model;

/**
 * An encoded frame (or codec header) handed back by the native transcoder layer.
 */
public class TranscoderPacket
{
	public byte[] buffer = null;
	/**
	 * Kept apart from buffer.length, so read only len bytes of buffer.
	 */
	public long len = 0;
	public long timecode = 0;
	public int frameType = 0;

	public TranscoderPacket()
	{
	}

	public TranscoderPacket(byte[] buffer, long len, long timecode, int frameType)
	{
		this.buffer = buffer;
		this.len = len;
		this.timecode = timecode;
		this.frameType = frameType;
	}
}
