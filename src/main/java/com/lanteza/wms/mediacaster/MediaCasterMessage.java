package com.lanteza.wms.mediacaster;

/**
 * MediaCasterMessage: the bytes MediaCasterDecoder takes off a media caster session.
 */
public class MediaCasterMessage
{
	private byte[] message = null;

	public byte[] getMessage()
	{
		return message;
	}

	/**
	 * Keeps the array reference as given.
	 */
	public void setMessage(byte[] message)
	{
		this.message = message;
	}
}
