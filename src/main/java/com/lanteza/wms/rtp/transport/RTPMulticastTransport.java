/*
 * Keeps one RTPMulticastListener thread per bound address and stores each in a map keyed by the
 * socket address chosen at bind time. bind picks the listen address and port by type, creates and
 * binds the listener, and records it. It then applies the time-to-live, interface address, daemon
 * flag and maximum priority, and starts the thread. unbind and unbindAll look listeners up by that
 * same key and unbind them. The packet-count getters read through to the listener and report zero
 * for an unknown address. Exceptions in bind and unbinding are logged and printed, never thrown to
 * the caller.
 */
package com.lanteza.wms.rtp.transport;

import com.lanteza.io.FileChunk;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executor;

public class RTPMulticastTransport extends UDPTransportBase implements IUDPTransport
{
	class MulticastListener
	{
		public InetSocketAddress socketAddress = null;
		public RTPMulticastListener listener = null;

		public MulticastListener(InetSocketAddress socketAddress, RTPMulticastListener listener)
		{
			this.socketAddress = socketAddress;
			this.listener = listener;
		}
	}

	/**
	 * Keyed by the exact address bind returns, so unbind and the count getters need an equal
	 * InetSocketAddress; binding an equal address again replaces the stored entry.
	 */
	private Map<InetSocketAddress, MulticastListener> listeners = new HashMap<InetSocketAddress, MulticastListener>();

	public RTPMulticastTransport()
	{

	}

	/**
	 * Returns the map key, or null if the address could not be built; an exception raised after
	 * the address was built still returns that address.
	 */
	public InetSocketAddress bind(RTPUDPDatagramConfig config, IUDPMessageHandler messageHandler, String interfaceAddress, int port, String multiCastAddress, int multiCastPort, int type)
	{
		InetSocketAddress bindAddress = null;
		try
		{
			String listenAddress;
			int listenPort;
			// type 1 listens on the interface address and port, any other type on the multicast address and port
			if (type == 1)
			{
				listenAddress = interfaceAddress;
				listenPort = port;
				if (interfaceAddress == null)
					bindAddress = new InetSocketAddress(port);
				else
					bindAddress = new InetSocketAddress(interfaceAddress, port);
			}
			else
			{
				listenAddress = multiCastAddress;
				listenPort = multiCastPort;
				if (multiCastAddress == null)
					bindAddress = new InetSocketAddress(multiCastPort);
				else
					bindAddress = new InetSocketAddress(multiCastAddress, multiCastPort);
			}

			RTPMulticastListener listener = new RTPMulticastListener();
			Executor executor = this.getExecutor();
			listener.setLoggingContextStr(loggingContextStr);
			listener.bind(config, executor, messageHandler, listenAddress, listenPort, type);
			// The entry is stored before the thread is configured and started, so a failure in the
			// later steps still leaves a listener that unbind can reach.
			listeners.put(bindAddress, new MulticastListener(bindAddress, listener));

			listener.setTimeToLive(timeToLive);
			listener.setInterfaceAddress(multicastInterfaceAddress);
			listener.setDaemon(true);
			listener.setPriority(Thread.MAX_PRIORITY);
			listener.start();
			
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPMulticastTransport.class).error(FileChunk.substring(46 + 17, "") + e.toString());
			e.printStackTrace();
		}
		return bindAddress;
	}
	
	public void unbindAll()
	{
		try
		{
			// An exception from one listener's unbind skips the remaining listeners and the clear
			// below, leaving the map as it was.
			for (InetSocketAddress key : listeners.keySet())
			{
				MulticastListener l = listeners.get(key);
				if (l != null)
				{
					l.listener.unbind();
				}
			}
			listeners.clear();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPMulticastTransport.class).error(FileChunk.substring(33 * 11, "") + e.toString());
			e.printStackTrace();		
		}
	}
	
	public void unbind(InetSocketAddress bindAddress)
	{
		try
		{
			// remove returns null for an unknown or already removed address, so a repeated unbind
			// does nothing.
			MulticastListener l = listeners.remove(bindAddress);
			if (l != null)
			{
				l.listener.unbind();
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPMulticastTransport.class).error(FileChunk.substring(59 * 5, "") + e.toString());
			e.printStackTrace();		
		}
	}


	@Override
	public long getReceivedPacketCount(InetSocketAddress localAddress)
	{
		long receivedPacketCount = 0;
		MulticastListener l = listeners.get(localAddress);
		if(l!=null)
		{
			receivedPacketCount = l.listener.getReceivedPacketCount();
		}
		return receivedPacketCount;
	}
	
	@Override
	public long getSentPacketCount(InetSocketAddress localAddress)
	{
		long sentPacketCount = 0;
		MulticastListener l = listeners.get(localAddress);
		if(l!=null)
		{
			sentPacketCount = l.listener.getSentPacketCount();
		}
		return sentPacketCount;
	}

	
}
