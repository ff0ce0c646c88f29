package com.lanteza.wms.stream.livepacketizer;

/**
 * One block of bytes of a live chunk or fragment (a slice of a buffer), written out in order when it is sent.
 */
public class LiveStreamingBlock
{
	private byte[] buffer = null;
	private int offset = 0;
	private int len = 0;

	/**
	 * Keeps the caller's array, not a copy. Offset 10 with len 4 means bytes 10 to 13.
	 */
	public LiveStreamingBlock(byte[] buffer, int offset, int len)
	{
		this.buffer = buffer;
		this.offset = offset;
		this.len = len;
	}

	public byte[] getBuffer()
	{
		return buffer;
	}

	public int getOffset()
	{
		return offset;
	}

	public int getLen()
	{
		return len;
	}
}
