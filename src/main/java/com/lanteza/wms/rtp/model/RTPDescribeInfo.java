package com.lanteza.wms.rtp.model;

/**
 * What a packetizer tells the SDP of a track: its media description lines, clock rate,
 * RTP payload type and (audio) channel count.
 */
public class RTPDescribeInfo
{
	private String sdpStr = null;
	/**
	 * RTP clock rate of the track; describe copies it into the track's timescale.
	 */
	private int timescale = 0;
	private int sdpTypeId = 0;
	/**
	 * Stays 0 unless the packetizer sets it; describe copies it into the audio track's channel
	 * count.
	 */
	private int channels = 0;

	public String getSDPStr()
	{
		return sdpStr;
	}

	public void setSDPStr(String sdpStr)
	{
		this.sdpStr = sdpStr;
	}

	public int getTimescale()
	{
		return timescale;
	}

	public void setTimescale(int timescale)
	{
		this.timescale = timescale;
	}

	public int getSDPTypeId()
	{
		return sdpTypeId;
	}

	public void setSDPTypeId(int sdpTypeId)
	{
		this.sdpTypeId = sdpTypeId;
	}

	public int getChannels()
	{
		return channels;
	}

	public void setChannels(int channels)
	{
		this.channels = channels;
	}
}
