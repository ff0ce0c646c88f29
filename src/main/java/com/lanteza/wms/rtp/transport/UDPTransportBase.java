package com.lanteza.wms.rtp.transport;

import com.lanteza.wms.rtp.model.RTPContext;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.concurrent.Executor;

/**
 * Context shared by the UDP transports: the RTP context (port bookkeeping, thread pools),
 * multicast time to live and interface, and the context string used in log lines.
 */
public abstract class UDPTransportBase
{
	protected RTPContext rtpContext = null;
	/**
	 * Multicast time to live in hops, 63 unless set.
	 */
	protected int timeToLive = 63;
	protected InetAddress multicastInterfaceAddress = null;
	protected String loggingContextStr = "";

	public void setRTPContext(RTPContext rtpContext)
	{
		this.rtpContext = rtpContext;
	}

	public void setTimeToLive(int timeToLive)
	{
		this.timeToLive = timeToLive;
	}

	public void setMulticastInterfaceAddress(InetAddress multicastInterfaceAddress)
	{
		this.multicastInterfaceAddress = multicastInterfaceAddress;
	}

	public String getLoggingContextStr()
	{
		return loggingContextStr;
	}

	public void setLoggingContextStr(String loggingContextStr)
	{
		// Null is stored as empty, so log lines can always concatenate it.
		this.loggingContextStr = loggingContextStr == null ? "" : loggingContextStr;
	}

	/**
	 * Copies references, so both transports then share the same RTP context and interface address.
	 */
	public void copyContext(UDPTransportBase transport)
	{
		this.rtpContext = transport.rtpContext;
		this.timeToLive = transport.timeToLive;
		this.multicastInterfaceAddress = transport.multicastInterfaceAddress;
		this.loggingContextStr = transport.loggingContextStr;
	}

	/**
	 * @return the vhost's handler pool executor that incoming datagrams are handled on, null to handle them on the receiving thread
	 */
	protected Executor getExecutor()
	{
		if (rtpContext == null || rtpContext.getVHost() == null)
			return null;
		return rtpContext.getVHost().getHandlerThreadPool().getExecutor();
	}

	protected Object getSocketLock()
	{
		// Without an RTP context each transport locks on itself, so socket work is serialized per
		// transport only.
		return rtpContext == null ? this : rtpContext.getLock();
	}

	protected boolean acquireSocketAddress(SocketAddress address)
	{
		// Without an RTP context every address counts as acquired and as released.
		return rtpContext == null ? true : rtpContext.acquireSocketAddress(address);
	}

	protected boolean releaseSocketAddress(SocketAddress address)
	{
		return rtpContext == null ? true : rtpContext.releaseSocketAddress(address);
	}

	public long getReceivedPacketCount(InetSocketAddress address)
	{
		return 0;
	}

	public long getSentPacketCount(InetSocketAddress address)
	{
		return 0;
	}
}
