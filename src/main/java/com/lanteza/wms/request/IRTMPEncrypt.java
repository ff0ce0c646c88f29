package com.lanteza.wms.request;

/**
 * IRTMPEncrypt: a stream cipher over the bytes of an encrypted RTMP session (in place).
 */
public interface IRTMPEncrypt
{
	public void setKey(byte[] key, int offset, int len);

	/**
	 * Transforms len bytes starting at offset in place. The cipher state carries over to the next
	 * call.
	 */
	public void encrypt(byte[] data, int offset, int len);
}
