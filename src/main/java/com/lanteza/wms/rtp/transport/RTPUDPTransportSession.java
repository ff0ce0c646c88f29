package com.lanteza.wms.rtp.transport;

import java.net.SocketAddress;

/**
 * Transport session of a socket read by an RTPUDPListener thread: writes are queued on the listener.
 */
public class RTPUDPTransportSession implements IUDPTransportSession
{
	private RTPUDPListener listener = null;

	public void init(RTPUDPListener listener)
	{
		this.listener = listener;
	}

	/**
	 * Writes made before init are dropped without notice; afterwards they are queued on the
	 * listener.
	 */
	public void write(byte[] buffer, int offset, int len, SocketAddress destination)
	{
		if (listener != null)
			listener.write(buffer, offset, len, destination);
	}
}
