package com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer;

import com.lanteza.wms.rtp.depacketizer.RTPPacketFragmentList;

/**
 * One media sample of a fragment: its type (8 audio, 9 video, 18 data), timecode and
 * composition offset in 100ns units, frame type and the sample bytes.
 */
public class SmoothStreamingMediaPacket
{
	private int type = 0;
	private long timecode = 0;
	private long ctts = 0;
	private int frameType = 0;
	private RTPPacketFragmentList fragmentList = new RTPPacketFragmentList();

	public int getType()
	{
		return type;
	}

	public void setType(int type)
	{
		this.type = type;
	}

	public long getTimecode()
	{
		return timecode;
	}

	public void setTimecode(long timecode)
	{
		this.timecode = timecode;
	}

	public long getCTTS()
	{
		return ctts;
	}

	public void setCTTS(long ctts)
	{
		this.ctts = ctts;
	}

	public int getFrameType()
	{
		return frameType;
	}

	public void setFrameType(int frameType)
	{
		this.frameType = frameType;
	}

	public RTPPacketFragmentList getFragmentList()
	{
		return fragmentList;
	}

	/**
	 * May be set to null, in which case getSize returns 0.
	 */
	public void setFragmentList(RTPPacketFragmentList fragmentList)
	{
		this.fragmentList = fragmentList;
	}

	/** @return the sample size in bytes */
	public int getSize()
	{
		return fragmentList == null ? 0 : fragmentList.size();
	}
}
