package com.lanteza.util;

import java.util.List;

import org.apache.mina.common.ByteBuffer;

/**
 * @class IFasterByteArrayDynamicStreaming
 * A body stream that has blocks to send before and after its body.
 */
public interface IFasterByteArrayDynamicStreaming
{
	public List<ByteBuffer> getBeforeBlocks();

	public List<ByteBuffer> getAfterBlocks();
}
