package com.lanteza.wms.rtp.model;

/**
 * Outcome of starting playback of an RTP stream: the range actually played and the RTP-Info header value.
 */
public class RTPStreamPlayResult
{
	/**
	 * Both range bounds stay at -1 until set, so -1 means no value rather than a position.
	 */
	private double rangeStart = -1;
	private double rangeStop = -1;
	private String rtpInfo = null;

	public double getRangeStart()
	{
		return rangeStart;
	}

	public void setRangeStart(double rangeStart)
	{
		this.rangeStart = rangeStart;
	}

	public double getRangeStop()
	{
		return rangeStop;
	}

	public void setRangeStop(double rangeStop)
	{
		this.rangeStop = rangeStop;
	}

	public String getRTPInfo()
	{
		return rtpInfo;
	}

	public void setRTPInfo(String rtpInfo)
	{
		this.rtpInfo = rtpInfo;
	}
}
