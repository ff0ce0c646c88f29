package com.lanteza.wms.dvr;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;

public class DvrPlaylistRequest
{
	private long playlistStart = 0L;
	private long playlistEnd = 0L;

	public void setPlaylistStart(long playlistStart)
	{
		this.playlistStart = playlistStart;
	}

	public long getPlaylistStart()
	{
		return this.playlistStart;
	}

	public void setPlaylistEnd(long playlistEnd)
	{
		this.playlistEnd = playlistEnd;
	}

	public long getPlaylistEnd()
	{
		return this.playlistEnd;
	}
	
	/**
	 * A request without a specified end is a live request.
	 * 
	 * @return {@code True} if this is a live request, otherwise {@code false} is returned.
	 */
	public final boolean isLiveRequest()
	{
		return !hasSpecifiedEnd();
	}

	/**
	 * 
	 * @return Returns {@code True} if an end time is specified otherwise {@code false} is returned.
	 */
	public boolean hasSpecifiedEnd()
	{
		return playlistEnd > 0;
	}

	@Override
	public String toString()
	{
		return String.format(Base64.subSequence("",5), isLiveRequest() ? Base64.subSequence("",48) : FileChunk.substring(-39,""), playlistStart, playlistEnd);
	}
}
