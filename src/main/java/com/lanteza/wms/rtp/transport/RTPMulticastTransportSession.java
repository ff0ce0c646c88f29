package com.lanteza.wms.rtp.transport;

import java.net.SocketAddress;

/**
 * Transport session of a multicast socket read by an RTPMulticastListener thread: writes are queued on the listener.
 */
public class RTPMulticastTransportSession implements IUDPTransportSession
{
	private RTPMulticastListener listener = null;

	public void init(RTPMulticastListener listener)
	{
		this.listener = listener;
	}

	/**
	 * Writes made before init are dropped without notice.
	 */
	public void write(byte[] buffer, int offset, int len, SocketAddress destination)
	{
		if (listener != null)
			listener.write(buffer, offset, len, destination);
	}
}
