package com.lanteza.wms.stream.file;

/**
 * PlaylistNode: one media item of a playlist: its name and extension, the part to play
 * (start and length in milliseconds, length -1 = to the end, 0 = a single frame) and the
 * start and stop timecodes found in the media once it has been opened (-1 = not known yet).
 */
public class PlaylistNode
{
	private String name = null;
	private String streamExt = null;
	/**
	 * Never null: a null argument leaves the empty string, so callers can call length() on it
	 * directly.
	 */
	private String queryStr = "";
	private double playStart = 0;
	private double playLen = -1;
	/**
	 * The player treats a value above 1 as an enhanced reset; 1 and 3 also clear the playlist when
	 * the node is added.
	 */
	private int playReset = 1;
	/**
	 * -1 means not yet known; filled in from reader seeks by the player once the node is measured
	 * or played.
	 */
	private long startTC = -1;
	private long stopTC = -1;
	private boolean sentStreamNotFound = false;

	public PlaylistNode()
	{
	}

	public PlaylistNode(String name, String streamExt, String queryStr, double playStart, double playLen, int playReset)
	{
		this.name = name;
		this.streamExt = streamExt;
		if (queryStr != null)
			this.queryStr = queryStr;
		this.playStart = playStart;
		this.playLen = playLen;
		this.playReset = playReset;
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public String getStreamExt()
	{
		return streamExt;
	}

	public void setStreamExt(String streamExt)
	{
		this.streamExt = streamExt;
	}

	public String getQueryStr()
	{
		return queryStr;
	}

	public double getPlayStart()
	{
		return playStart;
	}

	public double getPlayLen()
	{
		return playLen;
	}

	/** the requested play length: -1 = to the end, 0 = one frame */
	public double getDuration()
	{
		return playLen;
	}

	public int getPlayReset()
	{
		return playReset;
	}

	public long getStartTC()
	{
		return startTC;
	}

	public void setStartTC(long startTC)
	{
		this.startTC = startTC;
	}

	public boolean isStartTCValid()
	{
		// A start timecode of 0 counts as known.
		return startTC >= 0;
	}

	public long getStopTC()
	{
		return stopTC;
	}

	public void setStopTC(long stopTC)
	{
		this.stopTC = stopTC;
	}

	public boolean isStopTCValid()
	{
		return stopTC >= 0;
	}

	public boolean isSentStreamNotFound()
	{
		return sentStreamNotFound;
	}

	public void setSentStreamNotFound(boolean sentStreamNotFound)
	{
		this.sentStreamNotFound = sentStreamNotFound;
	}

	@Override
	public String toString()
	{
		return "PlaylistNode[" + name + "." + streamExt + " start:" + playStart + " len:" + playLen + "]";
	}
}
