package com.lanteza.wms.transport.udp;

/**
 * State common to outgoing UDP connections: the transport that made them, whether they are still open and multicast.
 */
public abstract class UDPTransportOutgoingConnectionBase implements IUDPTransportOutgoingConnection
{
	/**
	 * A connection starts open, unicast and without a parent until these are set.
	 */
	protected IUDPTransportOutgoing parent = null;
	protected boolean isOpen = true;
	protected boolean isMulticast = false;

	public abstract void sendMessage(byte[] buffer, int offset, int length);
}
