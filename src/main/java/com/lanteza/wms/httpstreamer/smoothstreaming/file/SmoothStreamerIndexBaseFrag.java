package com.lanteza.wms.httpstreamer.smoothstreaming.file;

/**
 * One VOD fragment of a track: its start and end in 100ns units (endTimecode -1: the track's end)
 * and the track samples it spans (lastSample -1: to the track's end).
 */
public class SmoothStreamerIndexBaseFrag
{
	public long timecode = 0;
	public long endTimecode = -1;
	public long startSample = -1;
	public long lastSample = -1;

	/**
	 * A default fragment starts at 0, runs to the track's end and has no start sample (-1).
	 */
	public SmoothStreamerIndexBaseFrag()
	{
	}

	/**
	 * Values are stored as given; pass -1 for endTimecode or lastSample to run to the track's end.
	 */
	public SmoothStreamerIndexBaseFrag(long timecode, long endTimecode, long startSample, long lastSample)
	{
		this.timecode = timecode;
		this.endTimecode = endTimecode;
		this.startSample = startSample;
		this.lastSample = lastSample;
	}
}
