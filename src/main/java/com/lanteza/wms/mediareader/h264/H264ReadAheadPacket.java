package com.lanteza.wms.mediareader.h264;

/**
 * A sample in a read ahead block: its place in the file (foffset, size), its sample description
 * and, once read, the buffer and offset that hold its bytes.
 */
public class H264ReadAheadPacket implements Cloneable
{
	public long foffset = 0;
	public long size = 0;
	public long sampleDesc = 0;
	public byte[] buffer = null;
	public int boffset = 0;
	public boolean isAfterTrigger = false;

	public H264ReadAheadPacket(long foffset, long size, long sampleDesc)
	{
		this.foffset = foffset;
		this.size = size;
		this.sampleDesc = sampleDesc;
	}

	public byte[] getBuffer()
	{
		return buffer;
	}

	public int getBufferOffet()
	{
		return boffset;
	}

	public long getSize()
	{
		return size;
	}

	public long getSampleDesc()
	{
		return sampleDesc;
	}

	/**
	 * Shallow copy: the copy shares the same buffer array. A caller that needs other bytes
	 * replaces buffer, boffset and size on the copy, as the data track lookup does.
	 */
	public H264ReadAheadPacket clone()
	{
		H264ReadAheadPacket ret = new H264ReadAheadPacket(foffset, size, sampleDesc);
		ret.buffer = buffer;
		ret.boffset = boffset;
		ret.isAfterTrigger = isAfterTrigger;
		return ret;
	}
}
