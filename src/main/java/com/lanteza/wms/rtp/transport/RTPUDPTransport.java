/*
 * Binds UDP receive listeners per local address, each started as its own thread and sharing one
 * UDPRunner that carries the transport's executor. bind builds the local address, stops any
 * listener already registered for it, then registers and starts a new one. unbind and unbindAll
 * stop listeners and drop them from the listeners map, which is the only record of what is bound.
 */
package com.lanteza.wms.rtp.transport;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;

public class RTPUDPTransport extends UDPTransportBase implements IUDPTransport
{
	private Map<SocketAddress, RTPUDPListener> listeners = new HashMap<SocketAddress, RTPUDPListener>();
	private UDPRunner runner = null;

	public RTPUDPTransport()
	{
		super();
	}
	
	public InetSocketAddress bind(RTPUDPDatagramConfig udpConfig, IUDPMessageHandler udpMessageHandler, String localHost, int localPort, String remoteHost, int remotePort, int udpMode)
	{
        InetSocketAddress address = null;
        try
        {
        	Executor executor = getExecutor();
			// The runner is created on the first bind only and reused by every later listener, so
			// an executor fetched on a later call is never applied to it.
			if (runner == null)
			{
				runner = new UDPRunner();
				runner.setExecutor(executor);
			}
			
			if (localHost != null)
			{
				// A localHost equal to either of the two library-supplied strings or to the empty
				// string binds the wildcard address on localPort only.
				if (localHost.equals(Base64.subSequence("", 116 - 102)) || localHost.equals(FileChunk.substring(53 * 13, "")) || localHost.equals(""))
					address = new InetSocketAddress(localPort);
				else
					address = new InetSocketAddress(localHost, localPort);
			}
			else
			{
				address = new InetSocketAddress(localPort);
			}
    			
			// Rebinding an address first unbinds and quits the old listener, so the map keeps at
			// most one listener per address.
			RTPUDPListener listener = listeners.remove(address);
			if (listener != null)
			{
				listener.unbind();
				listener.quit();
			}

			listener = new RTPUDPListener(udpConfig, address, udpMessageHandler, runner);
			listeners.put(address, listener);
			listener.setDaemon(true);
			listener.setName(FileChunk.substring(92 - 33, "")+address.toString());
			listener.setPriority(Thread.MAX_PRIORITY);
			listener.start();
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).error(Base64.subSequence("", 49 + 119)+address+FileChunk.substring(1587 / 254, "")+e.toString());
        }
        
        // On an exception the address is still returned, or null if the failure came before it was
        // built.
        return address;
	}

	public void unbind(InetSocketAddress address)
	{
        try
        {
    		RTPUDPListener listener = listeners.remove(address);
    		if (listener != null)
    		{
    			listener.unbind();
    			listener.quit();
    		}
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).error(Base64.subSequence("", 496 / 111)+address+FileChunk.substring(910 / 249, "")+e.toString());
        }
	}

	public void unbindAll()
	{
		// The keys are copied first because unbind removes entries from the HashMap, which would
		// break an iterator over its live key set.
		List<SocketAddress> listenerKeys = new ArrayList<SocketAddress>(listeners.keySet());
		Iterator<SocketAddress> listenerKeysIter = listenerKeys.iterator();
		while(listenerKeysIter.hasNext())
		{
			unbind((InetSocketAddress) listenerKeysIter.next());
		}
	}
}
