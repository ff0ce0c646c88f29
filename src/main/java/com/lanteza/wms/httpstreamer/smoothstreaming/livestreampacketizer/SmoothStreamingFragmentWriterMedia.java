package com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer;

import com.lanteza.wms.drm.playready.PlayReadySampleData;

import java.util.ArrayList;
import java.util.List;

/**
 * What SmoothStreamingFragmentWriter writes one fragment's boxes from: the samples, the fragment's
 * times (100ns units) and the read ahead entries.
 */
public class SmoothStreamingFragmentWriterMedia
{
	public List<SmoothStreamingMediaPacket> packets = new ArrayList<SmoothStreamingMediaPacket>();
	public long lastTimecode = 0;
	public long timescale = 1;
	public int sequenceNumber = 1;
	public int trackId = 1;
	public long startTimecode = 0;
	public long duration = 0;
	public boolean writeUUID = true;
	/**
	 * Both read ahead arrays start empty rather than null, so their length can be read without a
	 * null check.
	 */
	public long[] readAheadDurations = new long[0];
	public long[] readAheadStartTimes = new long[0];
	public PlayReadySampleData playReadySampleData = null;
}
