package com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer;

import com.lanteza.wms.stream.livepacketizer.LiveStreamingBlock;

/**
 * One block of bytes of a chunk (a slice of a buffer), written out in order when the chunk is sent.
 */
public class LiveStreamingCupertinoBlock extends LiveStreamingBlock
{
	/**
	 * Covers buffer[offset] up to buffer[offset + len - 1]. The chunk passes only non-null buffers
	 * with len above 0.
	 */
	public LiveStreamingCupertinoBlock(byte[] buffer, int offset, int len)
	{
		super(buffer, offset, len);
	}
}
