package com.lanteza.util;

import java.nio.ByteBuffer;

/**
 * @class IFLVWriterAdjustTimecode
 * Lets the FLV writer rewrite a data packet for the timecode it is written at.
 */
public interface IFLVWriterAdjustTimecode
{
	/** returns the buffer to write in place of data, or null to write data as it is */
	public ByteBuffer adjustDataTimecode(ByteBuffer data, byte dataType, long timecode);
}
