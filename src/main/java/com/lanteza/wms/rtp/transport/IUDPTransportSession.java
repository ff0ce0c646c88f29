package com.lanteza.wms.rtp.transport;

import java.net.SocketAddress;

/**
 * Sending side of a bound UDP socket, handed to the message handler when the session opens.
 */
public interface IUDPTransportSession
{
	/**
	 * Sends len bytes of buffer from offset to destination (null: the session's remote address).
	 */
	public void write(byte[] buffer, int offset, int len, SocketAddress destination);
}
