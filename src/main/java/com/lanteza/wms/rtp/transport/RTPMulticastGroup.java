package com.lanteza.wms.rtp.transport;

import java.net.SocketAddress;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.mina.common.ByteBuffer;

/**
 * A multicast group joined on an RTPMulticastListener2 port: its datagrams go, in order, to its message handler.
 */
public class RTPMulticastGroup
{
	private String address = null;
	private int port = 0;
	private IUDPMessageHandler messageHandler = null;
	/**
	 * One runner per group keeps this group's datagrams in arrival order, even when the executor
	 * is shared.
	 */
	private UDPRunner runner = new UDPRunner();
	private AtomicLong packetCount = new AtomicLong();

	public RTPMulticastGroup(String address, int port, IUDPMessageHandler messageHandler)
	{
		this.address = address;
		this.port = port;
		this.messageHandler = messageHandler;
	}

	public void handleMessage(Executor executor, SocketAddress remoteAddress, ByteBuffer message)
	{
		// The executor is set again on every message, so a null executor switches the group to
		// handling on the calling thread.
		runner.setExecutor(executor);
		runner.handleMessage(remoteAddress, messageHandler, message);
	}

	/**
	 * @return the number of datagrams received so far, this one included
	 */
	public long incPacketCount()
	{
		return packetCount.incrementAndGet();
	}

	@Override
	public String toString()
	{
		return address + ":" + port;
	}
}
