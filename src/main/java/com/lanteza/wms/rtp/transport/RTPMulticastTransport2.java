/*
 * Shares one RTPMulticastListener2 thread per local port across every group address bound on that
 * port. bind builds the address from the interface and port, then finds or creates the port's
 * listener under the map's lock. It registers the group host string with the message handler, and
 * starts the thread only when the listener was just created. unbind drops one group and quits the
 * listener once the count it returns reaches zero. unbindAll snapshots and clears the map, then
 * unbinds and quits each listener outside the lock.
 */
package com.lanteza.wms.rtp.transport;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;

public class RTPMulticastTransport2 extends UDPTransportBase implements IUDPTransport
{
	class MulticastListener
	{
		public InetSocketAddress socketAddress = null;
		public RTPMulticastListener2 listener = null;

		public MulticastListener(InetSocketAddress socketAddress, RTPMulticastListener2 listener)
		{
			this.socketAddress = socketAddress;
			this.listener = listener;
		}
	}

	private Map<Integer, MulticastListener> listeners = new HashMap<Integer, MulticastListener>();

	public RTPMulticastTransport2()
	{

	}

	public InetSocketAddress bind(RTPUDPDatagramConfig config, IUDPMessageHandler messageHandler, String interfaceAddress, int port, String multiCastAddress, int multiCastPort, int type)
	{
		InetSocketAddress bindAddress = null;
		try
		{
			Executor executor = this.getExecutor();
			
			if (interfaceAddress == null)
				bindAddress = new InetSocketAddress(port);
			else
				bindAddress = new InetSocketAddress(interfaceAddress, port);
			
			// Taken from the bound address, so a null interfaceAddress gives the wildcard host
			// string as the group key.
			String groupAddressStr = bindAddress.getAddress().getHostAddress();

			MulticastListener l = null;
			boolean newListener = false;
			Integer pKey = new Integer(port);

			// one listener per port, shared by all group addresses bound on it
			synchronized (listeners)
			{
				l = listeners.get(pKey);
				if (l == null)
				{
					l = new MulticastListener(bindAddress, new RTPMulticastListener2(config, port, executor));
					listeners.put(pKey, l);
					newListener = true;
				}
			}
			
			// Runs for new and shared listeners alike; only a fresh listener is started, so later
			// binds on the same port join the running thread.
			l.listener.bind(groupAddressStr, messageHandler);
			if (newListener)
			{
				l.listener.setDaemon(true);
				l.listener.start();
			}
			
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPMulticastTransport2.class).error(Base64.subSequence("", 937 / 187) + e.toString());
			e.printStackTrace();
		}
		return bindAddress;
	}
	
	public void unbindAll()
	{
		try
		{
			// Copying and clearing under the lock lets the slow unbind and quit calls run without
			// holding it, and a bind arriving meanwhile creates a new listener.
			List<MulticastListener> listenerList = new ArrayList<MulticastListener>();
			synchronized (listeners)
			{
				listenerList.addAll(listeners.values());
				listeners.clear();
			}
			
			for(MulticastListener l:listenerList)
			{
				l.listener.unbindAll();
				l.listener.quit();
			}
			
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPMulticastTransport2.class).error(Base64.subSequence("", 45 * 63) + e.toString());
			e.printStackTrace();		
		}
	}
	
	public void unbind(InetSocketAddress bindAddress)
	{
		try
		{
			int port = bindAddress.getPort();
			Integer pKey = new Integer(port);

			synchronized (listeners)
			{
				MulticastListener l = listeners.get(pKey);
				if (l != null)
				{
					// When the returned count is 0, the listener is quit and the port key freed,
					// so a later bind on that port creates a new listener.
					int sessCnt = l.listener.unbind(bindAddress.getAddress().getHostAddress());
					if (sessCnt == 0)
					{
						l.listener.quit();
						listeners.remove(pKey);
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPMulticastTransport2.class).error(FileChunk.substring(44 + 118, "") + e.toString());
			e.printStackTrace();		
		}
	}

}
