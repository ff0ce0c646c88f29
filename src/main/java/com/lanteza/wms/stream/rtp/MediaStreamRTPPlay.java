package com.lanteza.wms.stream.rtp;

import com.lanteza.wms.stream.live.MediaStreamLivePlayAbstract;

/**
 * MediaStreamRTPPlay: the player of a stream played over RTP (RTSP sessions): an RTPPlayer
 * sends the live stream (or the VOD packets of the RTP stream) to it.
 */
public class MediaStreamRTPPlay extends MediaStreamLivePlayAbstract
{
	/**
	 * getInternalPlayer casts player to RTPPlayer, so it relies on this assignment.
	 */
	public MediaStreamRTPPlay()
	{
		player = new RTPPlayer(this);
	}

	public RTPPlayer getInternalPlayer()
	{
		return (RTPPlayer)player;
	}

	/**
	 * This and the video setter forward to the RTPPlayer, where -1 means no target sequence.
	 */
	public void setRTPTargetAudioPacketSeq(long rtpTargetSeq)
	{
		getInternalPlayer().setRTPTargetAudioPacketSeq(rtpTargetSeq);
	}

	public void setRTPTargetVideoPacketSeq(long rtpTargetSeq)
	{
		getInternalPlayer().setRTPTargetVideoPacketSeq(rtpTargetSeq);
	}
}
