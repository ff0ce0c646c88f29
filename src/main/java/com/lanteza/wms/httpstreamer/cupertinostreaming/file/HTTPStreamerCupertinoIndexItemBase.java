/*
 * Base for index items: holds the start and stop timecodes, the item's position and the encryption
 * info set during indexing and read by fillChunk.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.file;

import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncInfo;

public abstract class HTTPStreamerCupertinoIndexItemBase implements IHTTPStreamerCupertinoIndexItem
{
	protected long startTimecode = 0;
	protected long stopTimecode = 0;
	protected int index = 0;
	/**
	 * Null means fillChunk leaves this item's chunk unencrypted.
	 */
	protected CupertinoEncInfo encInfo = null;
	
	public CupertinoEncInfo getEncInfo()
	{
		return encInfo;
	}

	public void setEncInfo(CupertinoEncInfo encInfo)
	{
		this.encInfo = encInfo;
	}
	
	public long getStartTimecode()
	{
		return startTimecode;
	}

	public void setStartTimecode(long startTimecode)
	{
		this.startTimecode = startTimecode;
	}

	public long getStopTimecode()
	{
		return stopTimecode;
	}

	public void setStopTimecode(long stopTimecode)
	{
		this.stopTimecode = stopTimecode;
	}

	public int getIndex()
	{
		return index;
	}

	public void setIndex(int index)
	{
		this.index = index;
	}
}
