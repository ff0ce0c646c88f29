package com.lanteza.wms.transcoder.model;

/**
 * A long value that the native transcoder layer hands back by reference.
 */
public class TranscoderLongByReference
{
	/**
	 * Starts at 0 until the native layer writes the result here.
	 */
	public long value = 0;
}
