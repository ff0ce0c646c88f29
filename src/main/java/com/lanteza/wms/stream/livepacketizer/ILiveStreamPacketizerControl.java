package com.lanteza.wms.stream.livepacketizer;

import com.lanteza.wms.stream.IMediaStream;

/**
 * ILiveStreamPacketizerControl: decides whether a published stream is packetized by a packetizer.
 */
public interface ILiveStreamPacketizerControl
{
	/**
	 * Asked per packetizer name and stream; the answer concerns that one packetizer only.
	 */
	public boolean isLiveStreamPacketize(String packetizer, IMediaStream stream);
}
