/*
 * Tests the UDP transport classes over loopback and a multicast group with real sockets. A Handler
 * records each opened session and a copy of each received datagram in blocking queues. Each test
 * sends with a plain socket and then waits up to five seconds on those queues instead of sleeping.
 * Peer sockets, bound transports and the multicast listener are released in finally blocks, so a
 * failed assertion does not leave ports held.
 */
package com.lanteza.wms.rtp.transport;

import static org.junit.Assert.*;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.SocketAddress;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import com.lanteza.wms.rtp.model.RTPContext;

import org.apache.mina.common.ByteBuffer;
import org.junit.Test;

/**
 * A datagram into a bound RTP port and an answer back through the transport session, on this machine only.
 */
public class RTPUDPTransportTest
{
	/**
	 * Collects the transport's callbacks into queues so the test thread can block until a session
	 * opens or a datagram arrives.
	 */
	static class Handler implements IUDPMessageHandler
	{
		LinkedBlockingQueue<IUDPTransportSession> opened = new LinkedBlockingQueue<IUDPTransportSession>();
		LinkedBlockingQueue<byte[]> received = new LinkedBlockingQueue<byte[]>();

		public void sessionOpened(IUDPTransportSession session)
		{
			opened.add(session);
		}

		public void sessionClosed(IUDPTransportSession session)
		{
		}

		public void handleMessage(SocketAddress remoteAddress, Object message)
		{
			ByteBuffer buffer = (ByteBuffer) message;
			// Copies the first limit() bytes of the backing array, which the assertions compare
			// with the datagram that was sent.
			byte[] bytes = new byte[buffer.limit()];
			System.arraycopy(buffer.array(), 0, bytes, 0, bytes.length);
			received.add(bytes);
		}
	}

	@Test
	public void receiveAndAnswer() throws Exception
	{
		InetAddress localhost = InetAddress.getByName("127.0.0.1");
		int port;
		// Port 0 lets the system pick a free port; the probe is closed so the transport can bind
		// that same port.
		DatagramSocket probe = new DatagramSocket(0, localhost);
		port = probe.getLocalPort();
		probe.close();

		Handler handler = new Handler();
		RTPUDPTransport transport = new RTPUDPTransport();
		// Mode 1 is the incoming acceptor side; the returned address must carry the requested
		// port.
		InetSocketAddress bound = transport.bind(new RTPUDPDatagramConfig(), handler, "127.0.0.1", port, null, 0, 1);
		assertEquals(port, bound.getPort());
		IUDPTransportSession session = handler.opened.poll(5, TimeUnit.SECONDS);
		assertNotNull(session);

		DatagramSocket peer = new DatagramSocket(0, localhost);
		// Without this timeout, a missing answer would block receive forever.
		peer.setSoTimeout(5000);
		try
		{
			byte[] rtp = { (byte) 0x80, 96, 0, 1, 0, 0, 0, 0, 0, 0, 0, 7, 1, 2, 3 };
			peer.send(new DatagramPacket(rtp, rtp.length, bound));
			assertArrayEquals(rtp, handler.received.poll(5, TimeUnit.SECONDS));

			// no destination: the answer goes to the last sender
			byte[] answer = { 9, 8, 7 };
			session.write(answer, 0, answer.length, null);
			DatagramPacket in = new DatagramPacket(new byte[16], 16);
			peer.receive(in);
			assertEquals(3, in.getLength());
			assertEquals(9, in.getData()[0]);
		}
		finally
		{
			peer.close();
			transport.unbindAll();
		}
	}

	@Test
	public void portInUseIsNotBound() throws Exception
	{
		DatagramSocket taken = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"));
		InetSocketAddress address = new InetSocketAddress("127.0.0.1", taken.getLocalPort());
		final UDPTransportManager manager = new UDPTransportManager();
		// The context is subclassed to hand the transport a fresh manager, and the test checks
		// address acquisition through that same context.
		RTPContext context = new RTPContext(null)
		{
			public UDPTransportManager getUDPTransportManager()
			{
				return manager;
			}
		};
		RTPUDPTransportMina transport = new RTPUDPTransportMina();
		transport.setRTPContext(context);
		try
		{
			// 1 incoming (acceptor), 2 outgoing (connector): the failure is reported and the address is free again
			for (int mode = 1; mode <= 2; mode++)
			{
				assertNull(transport.bind(new RTPUDPDatagramConfig(), new Handler(), "127.0.0.1", address.getPort(), "127.0.0.1", 5004, mode));
				// Acquiring succeeds only if the failed bind gave up its claim on the address;
				// releasing it again leaves the address free for the next mode.
				assertTrue(context.acquireSocketAddress(address));
				context.releaseSocketAddress(address);
			}
		}
		finally
		{
			taken.close();
		}
	}

	@Test
	public void multicastGroupReceives() throws Exception
	{
		DatagramSocket probe = new DatagramSocket(0);
		int port = probe.getLocalPort();
		probe.close();

		Handler handler = new Handler();
		RTPMulticastListener2 listener = new RTPMulticastListener2(new RTPUDPDatagramConfig(), port, null);
		// The test expects bind to return 1 for this group.
		assertEquals(1, listener.bind("239.255.27.4", handler));
		// The listener runs as a daemon so that, if left running, it cannot keep the test JVM
		// alive.
		listener.setDaemon(true);
		listener.start();
		MulticastSocket sender = new MulticastSocket();
		try
		{
			byte[] rtp = { (byte) 0x80, 96, 0, 2, 0, 0, 0, 0, 0, 0, 0, 7, 4, 5 };
			sender.send(new DatagramPacket(rtp, rtp.length, InetAddress.getByName("239.255.27.4"), port));
			assertArrayEquals(rtp, handler.received.poll(5, TimeUnit.SECONDS));
		}
		finally
		{
			sender.close();
			// Unbinding and quitting in finally shuts down the listener even when the receive
			// assertion fails.
			listener.unbindAll();
			listener.quit();
		}
	}
}
