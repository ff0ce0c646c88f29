package com.lanteza.wms.rtp.model;

/**
 * Handle of an RTP stream pushed to a destination without RTSP (RTPUtils.startRTPPull/stopRTPPull).
 */
public class RTPPushPublishSession
{
	/**
	 * Session that carries the pushed stream; null until setRTPSession is called.
	 */
	private RTPSession rtpSession = null;
	private String sdpData = null;

	public RTPSession getRTPSession()
	{
		return rtpSession;
	}

	public void setRTPSession(RTPSession rtpSession)
	{
		this.rtpSession = rtpSession;
	}

	public void setSDPData(String sdpData)
	{
		this.sdpData = sdpData;
	}
}
