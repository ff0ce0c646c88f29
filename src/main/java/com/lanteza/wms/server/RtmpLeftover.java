package com.lanteza.wms.server;

/**
 * Bytes of a session's input that were left over after the last complete message: they are put
 * in front of the next bytes that come in.
 */
public class RtmpLeftover
{
	public byte[] buffer = null;
	/**
	 * offset and len mark the leftover part of buffer.
	 */
	public int offset = 0;
	public int len = 0;
}
