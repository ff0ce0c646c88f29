package com.lanteza.wms.stream.live;

/**
 * MediaStreamLive: the stream class of the live stream type: a stream published live
 * through a LiveReceiver.
 */
public class MediaStreamLive extends MediaStreamLiveAbstract
{
}
