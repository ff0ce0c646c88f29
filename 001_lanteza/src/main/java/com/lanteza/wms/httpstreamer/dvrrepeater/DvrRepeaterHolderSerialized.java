package com.lanteza.wms.httpstreamer.dvrrepeater;

/**
 * A repeater message made ready to send: its header block, an optional data block, its time and packet type.
 */
public class DvrRepeaterHolderSerialized
{
	protected long timecode = 0;
	protected int type = 0;
	protected byte[] header = null;
	protected int hoffset = 0;
	protected int hlen = 0;
	protected byte[] data = null;
	protected int doffset = 0;
	protected int dlen = 0;

	public long getTimecode()
	{
		return timecode;
	}

	public int getType()
	{
		return type;
	}

	public byte[] getHeader()
	{
		return header;
	}

	public int getHoffset()
	{
		return hoffset;
	}

	public int getHlen()
	{
		return hlen;
	}

	public byte[] getData()
	{
		return data;
	}

	public int getDoffset()
	{
		return doffset;
	}

	public int getDlen()
	{
		return dlen;
	}
}
