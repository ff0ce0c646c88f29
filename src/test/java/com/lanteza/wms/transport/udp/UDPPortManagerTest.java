/*
 * Checks UDPPortManager's bookkeeping of port pairs and socket addresses. Automatic pairs start on
 * even ports and are marked as auto-assigned; explicit pairs refuse overlaps and can be released
 * by either port; an address is taken only once until released. Also checks that
 * UDPPortSharingManager keeps nothing from a failed bind: binding a loopback port held by another
 * socket throws and opens no session, and once that socket closes, the same bind succeeds and
 * opens one.
 */
package com.lanteza.wms.transport.udp;

import static org.junit.Assert.*;

import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.transport.IUDPMessageHandler;
import com.lanteza.wms.rtp.transport.IUDPTransportSession;
import com.lanteza.wms.rtp.transport.RTPUDPDatagramConfig;
import com.lanteza.wms.rtp.transport.UDPTransportManager;
import com.lanteza.wms.rtp.transport.UDPTransportShared;

import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class UDPPortManagerTest
{
	@Test
	public void autoAssignedPairsAreEvenAndDistinct()
	{
		UDPPortManager manager = new UDPPortManager();
		// The starting port 47001 is odd, and the first automatic pair is expected at 47002 or
		// above, on an even port.
		manager.setDatagramStaringPort(47001);
		int first = manager.acquireUDPPortPair();
		int second = manager.acquireUDPPortPair();
		assertTrue(first >= 47002);
		assertEquals(0, first % 2);
		assertEquals(0, second % 2);
		assertNotEquals(first, second);
		// Both ports of an automatic pair are marked, and releasing the pair clears the mark.
		assertTrue(manager.isPortAutoAssigned(first));
		assertTrue(manager.isPortAutoAssigned(first + 1));

		manager.releaseUDPPortPair(first);
		assertFalse(manager.isPortAutoAssigned(first));
	}

	@Test
	public void explicitPairConflicts()
	{
		UDPPortManager manager = new UDPPortManager();
		// An explicit request for 47100 gets 47100; 47101 and 47099 are both refused with -1 while
		// it is held.
		assertEquals(47100, manager.acquireUDPPortPair(47100));
		assertEquals(-1, manager.acquireUDPPortPair(47101));
		assertEquals(-1, manager.acquireUDPPortPair(47099));
		// A port acquired explicitly is not marked as auto-assigned.
		assertFalse(manager.isPortAutoAssigned(47100));
		// releasing by the second port of the pair frees the pair
		manager.releaseUDPPortPair(47101);
		// Asking for 47101 returns 47101 itself, although expandToPortPair maps it to the pair
		// 47100 and 47101.
		assertEquals(47101, manager.acquireUDPPortPair(47101));
		assertArrayEquals(new int[] { 47100, 47101 }, manager.expandToPortPair(47101));
	}

	@Test
	public void socketAddressTakenOnce()
	{
		UDPPortManager manager = new UDPPortManager();
		InetSocketAddress address = new InetSocketAddress("127.0.0.1", 47200);
		assertTrue(manager.acquireSocketAddress(address));
		// A separate but equal address is refused, so addresses are compared by value.
		assertFalse(manager.acquireSocketAddress(new InetSocketAddress("127.0.0.1", 47200)));
		assertTrue(manager.releaseSocketAddress(address));
		assertTrue(manager.acquireSocketAddress(address));
	}

	@Test
	public void sharedPortInUseIsNotOpened() throws Exception
	{
		// Port 0 lets the system choose a free port; holding this socket open is what makes the
		// first bind fail.
		DatagramSocket taken = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"));
		InetSocketAddress address = new InetSocketAddress("127.0.0.1", taken.getLocalPort());
		final UDPTransportManager transports = new UDPTransportManager();
		UDPTransportShared shared = new UDPTransportShared();
		// The overridden context hands the shared transport its own UDPTransportManager.
		shared.setRTPContext(new RTPContext(null)
		{
			public UDPTransportManager getUDPTransportManager()
			{
				return transports;
			}
		});
		UDPPortSharingManager sharing = new UDPPortSharingManager();
		shared.init(sharing, false);
		final List<IUDPTransportSession> opened = new ArrayList<IUDPTransportSession>();
		IUDPMessageHandler handler = new IUDPMessageHandler()
		{
			public void sessionOpened(IUDPTransportSession session)
			{
				opened.add(session);
			}

			public void sessionClosed(IUDPTransportSession session)
			{
			}

			public void handleMessage(SocketAddress address, Object message)
			{
			}
		};
		try
		{
			// The bind must throw a RuntimeException, and no session may be opened.
			sharing.bind(shared, address, handler, null, new RTPUDPDatagramConfig());
			fail("bound a port in use");
		}
		catch (RuntimeException expected)
		{
		}
		assertTrue(opened.isEmpty());

		// the failed port is not kept: once free, it binds and opens
		taken.close();
		sharing.bind(shared, address, handler, null, new RTPUDPDatagramConfig());
		assertEquals(1, opened.size());
		// Unbinding releases the port taken by the second bind.
		sharing.unbind(shared, address);
	}
}
