package com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer;

import com.lanteza.wms.drm.playready.PlayReadySampleData;

import java.util.ArrayList;
import java.util.List;

/**
 * A fragment being collected: its samples until its header is written and it is committed.
 * Times are in 100ns units.
 */
public class SmoothStreamingPendingFragment
{
	public long fragmentId = -1;
	/**
	 * -1 marks a value not yet assigned. fragmentId starts the same way.
	 */
	public long startTime = -1;
	public long duration = 0;
	public int size = 0;
	public List<SmoothStreamingMediaPacket> frames = new ArrayList<SmoothStreamingMediaPacket>();
	public PlayReadySampleData playReadySampleData = null;
	public SmoothStreamingMediaInfoAudio mediaInfoAudio = null;
	public SmoothStreamingMediaInfoVideo mediaInfoVideo = null;
}
