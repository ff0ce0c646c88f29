package com.lanteza.wms.transport.udp;

import static org.junit.Assert.*;

import java.net.InetSocketAddress;

import org.junit.Test;

public class UDPPortManagerTest
{
	@Test
	public void autoAssignedPairsAreEvenAndDistinct()
	{
		UDPPortManager manager = new UDPPortManager();
		// Pairs start on an even port, so the odd start 47001 gives a first pair at 47002 or
		// above.
		manager.setDatagramStaringPort(47001);
		int first = manager.acquireUDPPortPair();
		int second = manager.acquireUDPPortPair();
		assertTrue(first >= 47002);
		assertEquals(0, first % 2);
		assertEquals(0, second % 2);
		assertNotEquals(first, second);
		assertTrue(manager.isPortAutoAssigned(first));
		// The odd second port of a pair is marked as well.
		assertTrue(manager.isPortAutoAssigned(first + 1));

		manager.releaseUDPPortPair(first);
		assertFalse(manager.isPortAutoAssigned(first));
	}

	@Test
	public void explicitPairConflicts()
	{
		UDPPortManager manager = new UDPPortManager();
		assertEquals(47100, manager.acquireUDPPortPair(47100));
		assertEquals(-1, manager.acquireUDPPortPair(47101));
		assertEquals(-1, manager.acquireUDPPortPair(47099));
		// A pair asked for by port number does not count as auto-assigned.
		assertFalse(manager.isPortAutoAssigned(47100));
		// releasing by the second port of the pair frees the pair
		manager.releaseUDPPortPair(47101);
		// An explicit request returns the port asked for, even an odd one, while the pair still
		// starts at 47100.
		assertEquals(47101, manager.acquireUDPPortPair(47101));
		assertArrayEquals(new int[] { 47100, 47101 }, manager.expandToPortPair(47101));
	}

	@Test
	public void socketAddressTakenOnce()
	{
		UDPPortManager manager = new UDPPortManager();
		InetSocketAddress address = new InetSocketAddress("127.0.0.1", 47200);
		assertTrue(manager.acquireSocketAddress(address));
		assertFalse(manager.acquireSocketAddress(new InetSocketAddress("127.0.0.1", 47200)));
		assertTrue(manager.releaseSocketAddress(address));
		assertTrue(manager.acquireSocketAddress(address));
	}
}
