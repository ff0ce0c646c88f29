/*
 * Wraps one MINA DatagramConnector together with its own session recycler. newInstance runs the
 * connector on the vhost's transport thread pool when the vhost has one, and otherwise leaves
 * threading to the connector's default constructor.
 */
package com.lanteza.wms.rtp.transport;

import com.lanteza.wms.vhost.IVHost;

import org.apache.mina.common.ExpiringSessionRecycler;
import org.apache.mina.common.IoSessionRecycler;
import org.apache.mina.transport.socket.nio.DatagramConnector;

/**
 * One MINA datagram connector of the vhost's pool for outgoing unicast RTP, with the recycler its sessions share.
 */
public class UDPTransportUnicastConnector
{
	private DatagramConnector connector = null;
	/**
	 * MINA recycler that keeps connectionless sessions per remote address and expires idle ones.
	 */
	private IoSessionRecycler recycler = new ExpiringSessionRecycler();

	public static UDPTransportUnicastConnector newInstance(IVHost vhost)
	{
		UDPTransportUnicastConnector ret = new UDPTransportUnicastConnector();
		// A null vhost or a vhost without a transport pool falls back to the connector's own
		// default executor.
		if (vhost != null && vhost.getTransportThreadPool() != null)
			ret.connector = new DatagramConnector(vhost.getTransportThreadPool().getExecutor());
		else
			ret.connector = new DatagramConnector();
		return ret;
	}

	public DatagramConnector getConnector()
	{
		return connector;
	}

	public IoSessionRecycler getRecycler()
	{
		return recycler;
	}
}
