/*
 * Wraps one MINA DatagramAcceptor together with its own session recycler. newInstance runs the
 * acceptor on the vhost's transport thread pool when the vhost has one, and otherwise leaves
 * threading to the acceptor's default constructor.
 */
package com.lanteza.wms.rtp.transport;

import com.lanteza.wms.vhost.IVHost;

import org.apache.mina.common.ExpiringSessionRecycler;
import org.apache.mina.common.IoSessionRecycler;
import org.apache.mina.transport.socket.nio.DatagramAcceptor;

/**
 * One MINA datagram acceptor of the vhost's pool for incoming unicast RTP, with the recycler its sessions share.
 */
public class UDPTransportUnicastAcceptor
{
	private DatagramAcceptor acceptor = null;
	/**
	 * MINA recycler that keeps connectionless sessions per remote address and expires idle ones.
	 */
	private IoSessionRecycler recycler = new ExpiringSessionRecycler();

	public static UDPTransportUnicastAcceptor newInstance(IVHost vhost)
	{
		UDPTransportUnicastAcceptor ret = new UDPTransportUnicastAcceptor();
		// A null vhost or a vhost without a transport pool falls back to the acceptor's own
		// default executor.
		if (vhost != null && vhost.getTransportThreadPool() != null)
			ret.acceptor = new DatagramAcceptor(vhost.getTransportThreadPool().getExecutor());
		else
			ret.acceptor = new DatagramAcceptor();
		return ret;
	}

	public DatagramAcceptor getAcceptor()
	{
		return acceptor;
	}

	public IoSessionRecycler getRecycler()
	{
		return recycler;
	}
}
