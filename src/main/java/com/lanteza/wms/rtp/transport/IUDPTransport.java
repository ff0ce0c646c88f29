package com.lanteza.wms.rtp.transport;

import com.lanteza.wms.rtp.model.RTPContext;

import java.net.InetAddress;
import java.net.InetSocketAddress;

/**
 * Binds UDP sockets for RTP. The address returned by bind is the key for unbind and for the
 * per-address counters.
 */
public interface IUDPTransport
{
	/**
	 * Binds a local UDP address and delivers its datagrams to messageHandler.
	 * @param udpMode 1 incoming (publish), 2 outgoing (play)
	 * @return the address bound, the key for unbind
	 */
	public InetSocketAddress bind(RTPUDPDatagramConfig udpConfig, IUDPMessageHandler messageHandler, String localHost, int localPort, String remoteHost, int remotePort, int udpMode);

	public void unbind(InetSocketAddress address);

	public void unbindAll();

	public void setRTPContext(RTPContext rtpContext);

	public void setTimeToLive(int timeToLive);

	public void setMulticastInterfaceAddress(InetAddress multicastInterfaceAddress);

	public String getLoggingContextStr();

	public void setLoggingContextStr(String loggingContextStr);

	/**
	 * Takes the context (RTP context, TTL, multicast interface, logging context) of another transport.
	 */
	public void copyContext(UDPTransportBase transport);

	/**
	 * Both counts are 0 in UDPTransportBase unless a transport overrides them.
	 */
	public long getReceivedPacketCount(InetSocketAddress address);

	public long getSentPacketCount(InetSocketAddress address);
}
