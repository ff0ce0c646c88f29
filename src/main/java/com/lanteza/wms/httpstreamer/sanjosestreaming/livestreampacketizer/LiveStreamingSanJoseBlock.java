package com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer;

import com.lanteza.wms.stream.livepacketizer.LiveStreamingBlock;

// a range of bytes of a fragment
public class LiveStreamingSanJoseBlock extends LiveStreamingBlock
{
	/**
	 * offset and len select the range inside buffer, passed unchanged to LiveStreamingBlock.
	 */
	public LiveStreamingSanJoseBlock(byte[] buffer, int offset, int len)
	{
		super(buffer, offset, len);
	}
}
