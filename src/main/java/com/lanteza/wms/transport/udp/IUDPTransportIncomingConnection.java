package com.lanteza.wms.transport.udp;

import java.net.SocketAddress;

/**
 * Handle for one bound local UDP address, given back to unbind.
 */
public interface IUDPTransportIncomingConnection
{
	/**
	 * @return the local address the connection is bound to
	 */
	public SocketAddress getAddress();
}
