package com.lanteza.wms.stream.file;

import com.lanteza.util.FLVUtils;

/**
 * PlaylistWriteControl: what a media reader may write in one pass: up to which timecode
 * (0 = a few packets only), in which chunk size, and which frames it drops.
 * The video filter has one bit per frame type: 1 key frames, 2 inter frames, 4 disposable frames.
 */
public class PlaylistWriteControl
{
	private int chunkSize = 128;
	private long maxTC = 0;
	private boolean skipAudio = false;
	private boolean audioFilter = false;
	/**
	 * 7 sets all three bits (1 | 2 | 4), so every video frame type passes until a filter is set.
	 */
	private int videoFilter = 7;

	/** clears the limits of the last pass (the chunk size stays) */
	public void reset()
	{
		maxTC = 0;
		skipAudio = false;
		audioFilter = false;
		videoFilter = 7;
	}

	public int getChunkSize()
	{
		return chunkSize;
	}

	public void setChunkSize(int chunkSize)
	{
		this.chunkSize = chunkSize;
	}

	public long getMaxTC()
	{
		return maxTC;
	}

	public void setMaxTC(long maxTC)
	{
		this.maxTC = maxTC;
	}

	public boolean isSkipAudio()
	{
		return skipAudio;
	}

	public void setSkipAudio(boolean skipAudio)
	{
		this.skipAudio = skipAudio;
	}

	public boolean isAudioFilter()
	{
		return audioFilter;
	}

	public void setAudioFilter(boolean audioFilter)
	{
		this.audioFilter = audioFilter;
	}

	public int getVideoFilter()
	{
		return videoFilter;
	}

	public void setVideoFilter(int videoFilter)
	{
		this.videoFilter = videoFilter;
	}

	/** true when the video frame with this first byte passes the video filter */
	public boolean testVideoFrame(int firstByte)
	{
		switch (FLVUtils.getFrameType(firstByte))
		{
		case FLVUtils.FLV_KFRAME:
			return (videoFilter & 1) != 0;
		case FLVUtils.FLV_PFRAME:
			return (videoFilter & 2) != 0;
		case FLVUtils.FLV_DFRAME:
			return (videoFilter & 4) != 0;
		// Frame types outside key, inter and disposable are never filtered out.
		default:
			return true;
		}
	}
}
