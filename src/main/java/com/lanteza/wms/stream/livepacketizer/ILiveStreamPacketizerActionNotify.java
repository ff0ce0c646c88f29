/*
 * Callbacks for a packetizer's create and init, each given the stream name, and for its destroy,
 * given only the packetizer.
 */
package com.lanteza.wms.stream.livepacketizer;

/**
 * ILiveStreamPacketizerActionNotify: listener of live stream packetizer life events.
 */
public interface ILiveStreamPacketizerActionNotify
{
	public void onLiveStreamPacketizerCreate(ILiveStreamPacketizer liveStreamPacketizer, String streamName);
	public void onLiveStreamPacketizerInit(ILiveStreamPacketizer liveStreamPacketizer, String streamName);
	public void onLiveStreamPacketizerDestroy(ILiveStreamPacketizer liveStreamPacketizer);
}
