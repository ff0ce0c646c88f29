/*
 * Carries one unit's type, codec and timecode, plus a slice of a byte array held by reference.
 * block, offset, len, dataLen and key can be changed after construction, while type, codec and
 * timecode are fixed by the constructor.
 */
package com.lanteza.wms.stream.livepacketizer;

/**
 * A packetized unit of a live packetizer on its way into a chunk or fragment (type 8 audio, 9 video, 18 data/header),
 * with its place in a buffer.
 */
public class LiveStreamPacketizerTSHolder
{
	private int type = 0;
	private int codec = -1;
	/**
	 * Stored by reference, not copied, so later changes to the array show through the holder.
	 */
	private byte[] block = null;
	private int offset = 0;
	private int len = 0;
	private long timecode = 0;
	/**
	 * Not set by the constructor, so it is 0 until setDataLen is called; key is likewise false
	 * until setKey.
	 */
	private int dataLen = 0;
	private boolean key = false;

	public LiveStreamPacketizerTSHolder(int type, int codec, byte[] block, int offset, int len, long timecode)
	{
		this.type = type;
		this.codec = codec;
		this.block = block;
		this.offset = offset;
		this.len = len;
		this.timecode = timecode;
	}

	public int getType()
	{
		return type;
	}

	public int getCodec()
	{
		return codec;
	}

	public byte[] getBlock()
	{
		return block;
	}

	public void setBlock(byte[] block)
	{
		this.block = block;
	}

	public int getOffset()
	{
		return offset;
	}

	public void setOffset(int offset)
	{
		this.offset = offset;
	}

	public int getLen()
	{
		return len;
	}

	public void setLen(int len)
	{
		this.len = len;
	}

	public long getTimecode()
	{
		return timecode;
	}

	public int getDataLen()
	{
		return dataLen;
	}

	public void setDataLen(int dataLen)
	{
		this.dataLen = dataLen;
	}

	public boolean isKey()
	{
		return key;
	}

	public void setKey(boolean key)
	{
		this.key = key;
	}
}
