package com.lanteza.wms.rtp.model;

import com.lanteza.wms.util.IIdleNotify;

/**
 * Idle worker client of an RTP session that has no RTSP connection to drive it:
 * on each idle tick it runs the idle work (timeouts, playback) of the session's stream.
 */
public class RTPIdleHandler implements IIdleNotify
{
	private RTPSession rtpSession = null;

	public RTPIdleHandler(RTPSession rtpSession)
	{
		this.rtpSession = rtpSession;
	}

	public void onIdle(long lastCheckTime)
	{
		// idle is given no IoSession, so the RTSP session timeout check is skipped and only
		// playback work runs.
		RTPStream rtpStream = rtpSession.getRTSPStream();
		if (rtpStream != null)
			rtpStream.idle(null, null);
	}
}
