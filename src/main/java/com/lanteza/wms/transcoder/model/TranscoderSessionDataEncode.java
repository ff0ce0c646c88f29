package com.lanteza.wms.transcoder.model;

/**
 * The state of one data encode of a transcoder session (one destination).
 */
public class TranscoderSessionDataEncode extends TranscoderSessionEncodeBase
{
	/**
	 * Has only the name and lock kept by the base class.
	 */
	public TranscoderSessionDataEncode(String name)
	{
		super(name);
	}
}
