package com.lanteza.wms.httpstreamer.cupertinostreaming.file;

/**
 * Index entry of an MP4/MP3 file: the chunk runs from its start video key frame up to (not including) its last video sample;
 * -1 = to the end of the file, -2 = to the stop timecode.
 */
public class HTTPStreamerCupertinoIndexItemH264 extends HTTPStreamerCupertinoIndexItemBase
{
	/**
	 * Both fields start at -1, so per the class comment a fresh item runs to the end of the file
	 * until the samples are set.
	 */
	private long startVideoSample = -1;
	private long lastVideoSample = -1;

	public long getStartVideoSample()
	{
		return startVideoSample;
	}

	public void setStartVideoSample(long startVideoSample)
	{
		this.startVideoSample = startVideoSample;
	}

	public long getLastVideoSample()
	{
		return lastVideoSample;
	}

	public void setLastVideoSample(long lastVideoSample)
	{
		this.lastVideoSample = lastVideoSample;
	}
}
