package com.lanteza.wms.transcoder.model;

/**
 * A frame that the decoder finished: its timecode, its frame type and the decoder and encoder buffer frames it sits in.
 */
public class TranscoderDecodedFrame
{
	public long timecode = 0;
	public long frameType = 0;
	/**
	 * -1 means no buffer frame has been given yet.
	 */
	public long decoderNextFrame = -1;
	public long encoderNextFrame = -1;
}
