package com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer;

import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerTSHolder;

/**
 * A packetized unit (TS packets, or raw MP3/AAC/ID3 bytes) on its way into a chunk: type 8 audio, 9 video, 18 data/header,
 * with its timecode in the 90 kHz TS clock.
 */
public class CupertinoTSHolder extends LiveStreamPacketizerTSHolder
{
	/**
	 * Kept beside the base timecode and written as-is into PTS, DTS and PCR; one second is 90000
	 * ticks.
	 */
	private long timecode90 = 0;

	public CupertinoTSHolder(int type, int codec, byte[] block, int offset, int len, long timecode, long timecode90)
	{
		super(type, codec, block, offset, len, timecode);
		this.timecode90 = timecode90;
	}

	public long getTimecode90()
	{
		return timecode90;
	}
}
