package com.lanteza.wms.transport.udp;

import java.net.DatagramSocket;
import java.net.SocketAddress;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Server wide bookkeeping of UDP ports: hands out RTP/RTCP port pairs (an even port and the
 * next one) from the datagram starting port, and records which socket addresses are bound.
 */
public class UDPPortManager
{
	public static final int MAXPORT = 65535;

	private Object lock = new Object();
	/**
	 * Pairs start at this port; an odd value is rounded up to the next even port, so 6971 starts
	 * at 6972.
	 */
	private int datagramStartingPort = 6970;
	private boolean datagramPortSharing = false;
	private int nextPort = -1;
	// first port of each acquired pair -> acquired by acquireUDPPortPair() (auto assigned)
	private Map<Integer, Boolean> portPairs = new HashMap<Integer, Boolean>();
	private Set<SocketAddress> socketAddresses = new HashSet<SocketAddress>();

	public Object getLock()
	{
		return lock;
	}

	public int getDatagramStartingPort()
	{
		return datagramStartingPort;
	}

	/**
	 * Resetting nextPort makes the next automatic acquire restart its scan at the new start.
	 */
	public void setDatagramStaringPort(int datagramStartingPort)
	{
		synchronized (lock)
		{
			this.datagramStartingPort = datagramStartingPort;
			this.nextPort = -1;
		}
	}

	public boolean isDatagramPortSharing()
	{
		return datagramPortSharing;
	}

	public void setDatagramPortSharing(boolean datagramPortSharing)
	{
		this.datagramPortSharing = datagramPortSharing;
	}

	/**
	 * @return false if the address is already bound by this server
	 */
	public boolean acquireSocketAddress(SocketAddress socketAddress)
	{
		synchronized (lock)
		{
			return socketAddresses.add(socketAddress);
		}
	}

	public boolean releaseSocketAddress(SocketAddress socketAddress)
	{
		synchronized (lock)
		{
			return socketAddresses.remove(socketAddress);
		}
	}

	/**
	 * Takes the next free pair (even port, port+1) at or after the datagram starting port.
	 * @return the first port of the pair, -1 if none is free
	 */
	public int acquireUDPPortPair()
	{
		synchronized (lock)
		{
			int first = datagramStartingPort + (datagramStartingPort % 2);
			// The cursor restarts at the first pair when it is unset, below a new start, or too
			// close to MAXPORT to leave room for the odd port.
			if (nextPort < first || nextPort + 1 > MAXPORT)
				nextPort = first;
			// Each even port in range is tried at most once per call; from 6970 that is (65535 -
			// 6970 + 1) / 2 = 29283 pairs.
			int count = (MAXPORT - first + 1) / 2;
			for (int i = 0; i < count; i++)
			{
				int port = nextPort;
				nextPort += 2;
				// The cursor moves past the port before it is tested. The next call goes on after
				// it, round robin, instead of retrying from the start.
				if (nextPort + 1 > MAXPORT)
					nextPort = first;
				if (isPairFree(port))
				{
					// TRUE marks an automatically assigned pair; pairs taken with an explicit port
					// store FALSE.
					portPairs.put(port, Boolean.TRUE);
					return port;
				}
			}
			return -1;
		}
	}

	/**
	 * Takes the pair (port, port+1).
	 * @return port, or -1 if one of the two is already taken
	 */
	public int acquireUDPPortPair(int port)
	{
		synchronized (lock)
		{
			// An explicit pair need not start on an even port and is not test bound. It is refused
			// only when the port is 0 or less, runs past MAXPORT, or overlaps a pair already
			// recorded.
			if (port <= 0 || port + 1 > MAXPORT || isTaken(port) || isTaken(port + 1))
				return -1;
			portPairs.put(port, Boolean.FALSE);
			return port;
		}
	}

	/**
	 * Releases the pair that port belongs to.
	 */
	public void releaseUDPPortPair(int port)
	{
		synchronized (lock)
		{
			// Accepts either port of a pair: the key itself, or the odd port whose pair is keyed
			// at port - 1.
			if (portPairs.remove(port) == null)
				portPairs.remove(port - 1);
		}
	}

	/**
	 * @return the RTP/RTCP pair (even, odd) that port belongs to
	 */
	public int[] expandToPortPair(int port)
	{
		int first = port - (port % 2);
		return new int[] { first, first + 1 };
	}

	public boolean isPortAutoAssigned(int port)
	{
		synchronized (lock)
		{
			Boolean auto = portPairs.get(port);
			if (auto == null)
				auto = portPairs.get(port - 1);
			return auto != null && auto.booleanValue();
		}
	}

	private boolean isTaken(int port)
	{
		// A port is taken when it starts a recorded pair or is the second port of one.
		return portPairs.containsKey(port) || portPairs.containsKey(port - 1);
	}

	private boolean isPairFree(int port)
	{
		if (isTaken(port) || isTaken(port + 1))
			return false;
		return isBindable(port) && isBindable(port + 1);
	}

	/**
	 * Binds and closes at once, so another process may take the port right after this returns
	 * true.
	 */
	private static boolean isBindable(int port)
	{
		DatagramSocket socket = null;
		try
		{
			socket = new DatagramSocket(port);
			return true;
		}
		catch (Exception e)
		{
			return false;
		}
		finally
		{
			if (socket != null)
				socket.close();
		}
	}
}
