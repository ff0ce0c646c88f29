/*
 * Holds the outcome of one media reader seek: the timecode searched for, where all tracks landed
 * with its packet types and result code, and, set apart, the video key frame position and
 * timecode. The result timecode starts equal to the search timecode. A seek that never calls
 * setResults therefore reads as having landed exactly where it was asked.
 */
package com.lanteza.wms.stream;

/**
 * PlaylistSeekResult: where a media reader's seek landed: the stream position and timecode
 * for all tracks and, apart, the video key frame position and timecode.
 */
public class PlaylistSeekResult
{
	private long searchTimecode = 0;
	private long resultTimecode = 0;
	/**
	 * -1 until a video timecode is set, unlike the all-track result, which starts at the search
	 * timecode.
	 */
	private long resultVideoTimecode = -1;
	private IMediaReaderStreamPosition streamPos = null;
	private IMediaReaderStreamPosition videoStreamPos = null;
	private int packetTypes = 0;
	private int resultCode = 0;

	public PlaylistSeekResult(long searchTimecode)
	{
		this.searchTimecode = searchTimecode;
		this.resultTimecode = searchTimecode;
	}

	/**
	 * Sets the all-track result in one call; the video position and video timecode stay as they
	 * were and are set on their own.
	 */
	public void setResults(IMediaReaderStreamPosition streamPos, long resultTimecode, int packetTypes, int resultCode)
	{
		this.streamPos = streamPos;
		this.resultTimecode = resultTimecode;
		this.packetTypes = packetTypes;
		this.resultCode = resultCode;
	}

	/**
	 * Changes only the search timecode; the result keeps whatever was set before.
	 */
	public void setSearchTimecode(long searchTimecode)
	{
		this.searchTimecode = searchTimecode;
	}

	public long getResultTimecode()
	{
		return resultTimecode;
	}

	public void setResultTimecode(long resultTimecode)
	{
		this.resultTimecode = resultTimecode;
	}

	public long getResultVideoTimecode()
	{
		return resultVideoTimecode;
	}

	public void setResultVideoTimecode(long resultVideoTimecode)
	{
		this.resultVideoTimecode = resultVideoTimecode;
	}

	public IMediaReaderStreamPosition getStreamPos()
	{
		return streamPos;
	}

	public IMediaReaderStreamPosition getVideoStreamPos()
	{
		return videoStreamPos;
	}

	public void setVideoStreamPos(IMediaReaderStreamPosition videoStreamPos)
	{
		this.videoStreamPos = videoStreamPos;
	}
}
