/*
 * Contract for receiving UDP: after init with a connector count and a vhost, bind returns a handle
 * for a local address and port tied to the given message handler, and unbind releases it.
 */
package com.lanteza.wms.transport.udp;

import com.lanteza.wms.rtp.transport.IUDPMessageHandler;
import com.lanteza.wms.rtp.transport.RTPUDPDatagramConfig;
import com.lanteza.wms.vhost.IVHost;

public interface IUDPTransportIncoming
{
	public void init(int maxConnectors, IVHost vhost);

	public IUDPTransportIncomingConnection bind(RTPUDPDatagramConfig config, IUDPMessageHandler messageHandler, String address, int port);

	public void unbind(IUDPTransportIncomingConnection connection);

	public long getConnectionCount();
}
