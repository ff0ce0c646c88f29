package com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer;

import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerTSHolder;

// one tag of a fragment as written (type 8 audio, 9 video, 18 data), with its place in a buffer and its duration
public class SanJoseTSHolder extends LiveStreamPacketizerTSHolder
{
	/**
	 * Stays 0 until setDuration is called, because the constructor never sets it.
	 */
	private int duration = 0;

	public SanJoseTSHolder(int type, int codec, byte[] block, int offset, int len, long timecode)
	{
		super(type, codec, block, offset, len, timecode);
	}

	public int getDuration()
	{
		return duration;
	}

	public void setDuration(int duration)
	{
		this.duration = duration;
	}
}
