/*
 * Contract for sending UDP: after init with a connector count and a vhost, connect returns a
 * handle to a remote address and port, and disconnect closes it.
 */
package com.lanteza.wms.transport.udp;

import com.lanteza.wms.rtp.transport.RTPUDPDatagramConfig;
import com.lanteza.wms.vhost.IVHost;

public interface IUDPTransportOutgoing
{
	public void init(int maxConnectors, IVHost vhost);

	public IUDPTransportOutgoingConnection connect(RTPUDPDatagramConfig config, String address, int port);

	public void disconnect(IUDPTransportOutgoingConnection connection);

	public long getConnectionCount();
}
