package com.lanteza.wms.stream.live;

/**
 * MediaStreamLivePlay: the player of a stream that plays a live stream published on this server,
 * through a LivePlayer.
 */
public class MediaStreamLivePlay extends MediaStreamLivePlayAbstract
{
	public MediaStreamLivePlay()
	{
		// The player is set at construction, so it exists before any other call.
		player = new LivePlayer(this);
	}
}
