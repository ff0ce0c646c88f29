package com.lanteza.wms.mediareader.h264;

/**
 * A saved state of an H264Cursor: the sample of each track and whether the track is at its end.
 */
public class H264CursorPosition
{
	/**
	 * Package-private so other code in this package can read the at-end flags, which have no
	 * getters. The constructor sets every field, so the defaults never survive.
	 */
	long audioSample = 0;
	long videoSample = 0;
	long dataSample = 0;
	boolean audioAtEnd = true;
	boolean videoAtEnd = true;
	boolean dataAtEnd = true;

	public H264CursorPosition(long audioSample, long videoSample, long dataSample, boolean audioAtEnd, boolean videoAtEnd, boolean dataAtEnd)
	{
		this.audioSample = audioSample;
		this.videoSample = videoSample;
		this.dataSample = dataSample;
		this.audioAtEnd = audioAtEnd;
		this.videoAtEnd = videoAtEnd;
		this.dataAtEnd = dataAtEnd;
	}

	public long getAudioSample()
	{
		return audioSample;
	}

	public long getVideoSample()
	{
		return videoSample;
	}

	public long getDataSample()
	{
		return dataSample;
	}
}
