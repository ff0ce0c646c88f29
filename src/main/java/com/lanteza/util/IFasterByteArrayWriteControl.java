package com.lanteza.util;

/**
 * @class IFasterByteArrayWriteControl
 * A stream that is told where the packets of a stream start and stop in its output.
 */
public interface IFasterByteArrayWriteControl
{
	/**
	 * @param src stream id the packet belongs to
	 * @param start true before the packet is written, false after
	 * @param type 1 = first packet of the stream, 2 = a following packet
	 * @param info more data of the writer, may be null
	 */
	public void writeControl(int src, boolean start, int type, Object info);
}
