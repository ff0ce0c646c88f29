/*
 * Holds RTP datagram socket options as plain mutable fields with defaults. configureSessionConfig
 * copies the reuse, buffer-size and traffic-class options onto a MINA session config. The
 * multicast options and the maximum packet size are not applied there; they are only exposed
 * through their getters.
 */
package com.lanteza.wms.rtp.transport;

import org.apache.mina.transport.socket.nio.DatagramSessionConfig;

/**
 * Socket settings of the vhost's RTP datagram sockets (incoming or outgoing).
 */
public class RTPUDPDatagramConfig
{
	/**
	 * Reuse is on by default, so a socket can bind a port that another socket already holds in a
	 * reusable way.
	 */
	private boolean reuseAddress = true;
	private boolean multicastBindToAddress = false;
	private String multicastInterfaceAddress = null;
	/**
	 * Receive buffer size requested from the OS, in bytes (2048000, about 2 MB); the OS may grant
	 * a different size.
	 */
	private int receiveBufferSize = 2048000;
	/**
	 * Send buffer size requested from the OS, in bytes.
	 */
	private int sendBufferSize = 65000;
	/**
	 * IP traffic class byte passed to the socket; 0 requests no special handling.
	 */
	private int trafficClass = 0;
	private int multicastTimeout = 50;
	private int datagramMaximumPacketSize = 8192;

	/**
	 * Puts these settings on a MINA datagram session config.
	 */
	public void configureSessionConfig(DatagramSessionConfig sessionConfig)
	{
		// Only these four options reach the MINA config; changing any other field has no effect
		// here.
		sessionConfig.setReuseAddress(reuseAddress);
		sessionConfig.setReceiveBufferSize(receiveBufferSize);
		sessionConfig.setSendBufferSize(sendBufferSize);
		sessionConfig.setTrafficClass(trafficClass);
	}

	public boolean isReuseAddress()
	{
		return reuseAddress;
	}

	public void setReuseAddress(boolean reuseAddress)
	{
		this.reuseAddress = reuseAddress;
	}

	public boolean isMulticastBindToAddress()
	{
		return multicastBindToAddress;
	}

	public void setMulticastBindToAddress(boolean multicastBindToAddress)
	{
		this.multicastBindToAddress = multicastBindToAddress;
	}

	public String getMulticastInterfaceAddress()
	{
		return multicastInterfaceAddress;
	}

	public void setMulticastInterfaceAddress(String multicastInterfaceAddress)
	{
		this.multicastInterfaceAddress = multicastInterfaceAddress;
	}

	public int getReceiveBufferSize()
	{
		return receiveBufferSize;
	}

	public void setReceiveBufferSize(int receiveBufferSize)
	{
		this.receiveBufferSize = receiveBufferSize;
	}

	public int getSendBufferSize()
	{
		return sendBufferSize;
	}

	public void setSendBufferSize(int sendBufferSize)
	{
		this.sendBufferSize = sendBufferSize;
	}

	public int getTrafficClass()
	{
		return trafficClass;
	}

	public void setTrafficClass(int trafficClass)
	{
		this.trafficClass = trafficClass;
	}

	/**
	 * @return socket read timeout in milliseconds of the listener threads (they flush their send queues between reads)
	 */
	public int getMulticastTimeout()
	{
		return multicastTimeout;
	}

	public void setMulticastTimeout(int multicastTimeout)
	{
		this.multicastTimeout = multicastTimeout;
	}

	public int getDatagramMaximumPacketSize()
	{
		return datagramMaximumPacketSize;
	}

	public void setDatagramMaximumPacketSize(int datagramMaximumPacketSize)
	{
		this.datagramMaximumPacketSize = datagramMaximumPacketSize;
	}
}
