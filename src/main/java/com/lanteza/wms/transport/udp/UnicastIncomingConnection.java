/*
 * Handle for one bound local UDP address. It records the transport that created it, the MINA
 * datagram acceptor and connector index it was bound on, and the handler adapter. It reports its
 * address by asking that adapter.
 */
package com.lanteza.wms.transport.udp;

import com.lanteza.wms.rtp.transport.RTPUDPHandler;

import java.net.SocketAddress;

import org.apache.mina.transport.socket.nio.DatagramAcceptor;

/**
 * A local UDP address bound by UnicastIncoming on one of its acceptors.
 */
public class UnicastIncomingConnection implements IUDPTransportIncomingConnection
{
	IUDPTransportIncoming parent = null;
	DatagramAcceptor acceptor = null;
	int connectorIndex = -1;
	RTPUDPHandler handlerAdapter = null;

	public UnicastIncomingConnection(IUDPTransportIncoming parent, DatagramAcceptor acceptor, int connectorIndex, RTPUDPHandler handlerAdapter)
	{
		this.parent = parent;
		this.acceptor = acceptor;
		this.connectorIndex = connectorIndex;
		this.handlerAdapter = handlerAdapter;
	}

	public SocketAddress getAddress()
	{
		return handlerAdapter.getLocalAddress();
	}
}
