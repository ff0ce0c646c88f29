package com.lanteza.io;

import com.lanteza.util.IFasterByteArrayOutputStream;

/**
 * @class IRandomAccessWriter
 * A source that writes its bytes from the current position straight into an output stream.
 */
public interface IRandomAccessWriter
{
	/**
	 * Writes length bytes from the current position into dstStream; returns the count
	 * written or -1 at the end of the media.
	 */
	public int write(IFasterByteArrayOutputStream dstStream, int dstOffset, int length, int chunkSize, int totalChunkSize);
}
