package com.lanteza.wms.application;

/**
 * An inclusive range of UDP ports that an application accepts incoming RTP on.
 */
public class DatagramPortRange
{
	private int startPort = 0;
	private int endPort = 0;

	public DatagramPortRange(int startPort, int endPort)
	{
		// Swapped bounds are accepted: (6000, 5000) becomes 5000..6000.
		this.startPort = Math.min(startPort, endPort);
		this.endPort = Math.max(startPort, endPort);
	}

	public static DatagramPortRange createAllPorts()
	{
		return new DatagramPortRange(0, 65535);
	}

	public boolean isValid(int port)
	{
		// Both ends are inclusive.
		return port >= startPort && port <= endPort;
	}
}
