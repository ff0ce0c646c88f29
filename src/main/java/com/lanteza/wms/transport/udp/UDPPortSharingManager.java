/*
 * Lets several logical UDP transports share one bound socket per address. bind finds or creates a
 * SharedPort for the address under the manager lock. For a new SharedPort it binds a real
 * multicast or unicast transport with the SharedPort as its message handler, and in either case it
 * adds the caller's handler. Each datagram the socket receives is then passed to every registered
 * handler. unbind removes one handler and closes the socket only when the last handler leaves.
 */
package com.lanteza.wms.transport.udp;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.transport.IUDPMessageHandler;
import com.lanteza.wms.rtp.transport.IUDPTransport;
import com.lanteza.wms.rtp.transport.IUDPTransportSession;
import com.lanteza.wms.rtp.transport.RTPMulticastTransport;
import com.lanteza.wms.rtp.transport.RTPUDPDatagramConfig;
import com.lanteza.wms.rtp.transport.RTPUDPTransportMina;
import com.lanteza.wms.rtp.transport.UDPRunner;
import com.lanteza.wms.rtp.transport.UDPTransportShared;
import com.lanteza.wms.server.IServer;

import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicReference;

public class UDPPortSharingManager 
{
	private UDPPortManager portManager = null;
    /**
     * One entry per bound address, guarded by lock; because keys compare by InetSocketAddress
     * equality, the same host and port resolve to one shared socket.
     */
    private Map<InetSocketAddress, SharedPort> sharedPorts = new HashMap<InetSocketAddress, SharedPort>();
	private Object lock = new Object();

	public void init(IServer server)
	{
		this.portManager = server.getUDPPortManager();
	}
	
	public void shutdown()
	{
	}

	/**
	 * Delegates to the port manager stored by init, so init must run before this is called.
	 */
	public boolean isPortAutoAssigned(int port)
	{
		return portManager.isPortAutoAssigned(port);
	}
	
	/**
	 * Each call yields a new UDPTransportShared tied to this manager and the multicast flag; bind
	 * and unbind use that instance as the key for its handler.
	 */
	public IUDPTransport getTransport(boolean isMulticast)
	{
		UDPTransportShared shared = new UDPTransportShared();
		shared.init(this, isMulticast);
		return shared;
	}
	
	/**
	 * The lookup, the socket bind and the put all run under lock, so two callers binding the same
	 * address get one socket and the second only adds its handler.
	 */
	public void bind(UDPTransportShared shared, InetSocketAddress address, IUDPMessageHandler messageHandler, Executor executor, RTPUDPDatagramConfig config)
	{
		SharedPort sharedPort = null;
        synchronized(lock)
        {
        	sharedPort = sharedPorts.get(address);
        	if (sharedPort == null)
        	{
        		sharedPort = new SharedPort();
        		
        		try
        		{
            		// The first binder's flag decides the transport kind for the address; later
            		// binders reuse that transport whatever their own flag.
            		if (shared.isMulticast())
            			sharedPort.transport = new RTPMulticastTransport();
            		else
            			sharedPort.transport = new RTPUDPTransportMina();
        			
        			sharedPort.transport.copyContext(shared);
        			// The SharedPort is passed as the handler, so received datagrams reach its
        			// handleMessage; a null result from bind is treated as failure and raised as
        			// BindException.
        			if (sharedPort.transport.bind(config, sharedPort, address.getHostName(), address.getPort(), null, -1, 1) == null)
        				throw new BindException(address.toString());
        		}
           		catch(Exception e)
        		{
           			WMSLoggerFactory.getLogger(UDPPortSharingManager.class).error(Base64.subSequence("", 797/250) + shared.getLoggingContextStr() + "" + (sharedPort != null) + FileChunk.substring(12-40, "") + address.toString()+Base64.subSequence("", 66+12)+e.toString());
           			// On failure the map is left untouched, so a later bind to the same address
           			// starts again from scratch; the caller gets an unchecked exception.
           			throw new RuntimeException(e);
        		}
        		
        		sharedPorts.put(address, sharedPort);
        	}
        	
        	// Keyed by the shared transport, so binding the same one twice replaces its earlier
        	// handler rather than adding a second.
        	sharedPort.addHandler(shared, messageHandler, executor);
        }
        // Runs outside the lock so handler code cannot hold up other binds; the SharedPort itself
        // is handed over as the session.
        messageHandler.sessionOpened(sharedPort);
    	WMSLoggerFactory.getLogger(UDPPortSharingManager.class).info(Base64.subSequence("", 598/130) + shared.getLoggingContextStr() + "" + (sharedPort != null) + Base64.subSequence("", -41-61) + address.toString());
	}
    
	public void unbind(UDPTransportShared shared, InetSocketAddress address)
	{
		SharedPort sharedPort = null;
    	SharedHandler sharedHandler = null;
        synchronized(lock)
        {
        	sharedPort = sharedPorts.get(address);

        	if (sharedPort != null)
        	{
            	sharedHandler = sharedPort.removeHandler(shared);
        		
	        	// The entry leaves the map before the socket is closed, so a bind waiting on lock
	        	// for this address afterwards creates a fresh socket.
	        	if (sharedPort.isEmpty())
	        	{
	        		sharedPorts.remove(address);
	        		
	           		try
            		{
	           			// A failing unbind is logged, not rethrown; the entry is already gone from
	           			// the map.
	           			sharedPort.transport.unbind(address);
            		}
            		catch(Exception e)
            		{
	    	           	WMSLoggerFactory.getLogger(UDPPortSharingManager.class).error(FileChunk.substring(33*59, "") + shared.getLoggingContextStr() + "" + (sharedPort != null) + FileChunk.substring(7-6, "") + address.toString()+Base64.subSequence("", 15*23)+e.toString());
            		}
	        	}
        	}
        }

    	// Runs outside the lock, and only if this shared transport really had a handler registered
    	// on the port.
    	if (sharedHandler != null)
    	{
    		sharedHandler.messageHandler.sessionClosed(sharedPort);
    	}
        	
    	WMSLoggerFactory.getLogger(UDPPortSharingManager.class).info(Base64.subSequence("", 1056/186) + shared.getLoggingContextStr() + "" + (sharedPort != null) + Base64.subSequence("", -17+64) + address.toString());
	}

    /**
     * Serves both as the handler the real transport calls and as the session given to each
     * registered handler; changes to the handler map happen under its own lock and publish a new
     * array, so handleMessage reads a snapshot without locking.
     */
    class SharedPort implements IUDPMessageHandler, IUDPTransportSession
    {
    	private IUDPTransport transport = null;
    	private Map<UDPTransportShared, SharedHandler> handlersByTransport = new HashMap<UDPTransportShared, SharedHandler>();
    	private AtomicReference<SharedHandler[]> handlerArray = new AtomicReference<SharedHandler[]>(new SharedHandler[0]);
    	private Object lock = new Object();
    	
    	public SharedPort()
    	{
    	}
    	
    	public void sessionOpened(IUDPTransportSession session)
    	{
    	}

    	public void sessionClosed(IUDPTransportSession session)
    	{
    	}
    	
    	public void write(byte[] packetData, int startPos, int packetLength, SocketAddress receiver)
		{
    	}
    	
    	/**
    	 * Each handler in the current snapshot gets the message through its own runner, in HashMap
    	 * value order.
    	 */
    	public void handleMessage(SocketAddress receiver, Object message)
		{
    		SharedHandler[] returnHandlerArray = handlerArray.get();
    		if (returnHandlerArray != null)
    		{
	    		for(int i=0; i<returnHandlerArray.length; i++)
	    		{
	    			returnHandlerArray[i].runner.handleMessage(receiver, returnHandlerArray[i].messageHandler, message);
	    		}
    		}
		}
    	
    	/**
    	 * Called with lock held after every map change, so the snapshot never lags the map.
    	 */
    	private final void updateHandlerArray()
    	{
    		SharedHandler[] returnHandlerArray = handlersByTransport.values().toArray(new SharedHandler[0]);
    		handlerArray.set(returnHandlerArray);
    	}
    	
    	public void addHandler(UDPTransportShared transport, IUDPMessageHandler messageHandler, Executor executor)
    	{    		
    		synchronized(lock)
    		{
    			handlersByTransport.put(transport, new SharedHandler(transport, messageHandler, executor));
    			updateHandlerArray();
    		}
    	}
    	
    	public boolean isEmpty()
    	{
    		boolean ret = false;
    		
    		synchronized(lock)
    		{
    			ret = handlersByTransport.isEmpty();
    		}
    		
    		return ret;
    	}
    	
    	/**
    	 * Returns null when the transport had no handler; the snapshot is rebuilt either way.
    	 */
    	public SharedHandler removeHandler(UDPTransportShared transport)
    	{
    		SharedHandler sharedHandler = null;
    		
    		synchronized(lock)
    		{
    			sharedHandler = handlersByTransport.remove(transport);
    			updateHandlerArray();
    		}
    		
    		return sharedHandler;
    	}
    	
    }

    /**
     * Pairs a caller's handler with its own UDPRunner, set up with the executor given at bind,
     * which handleMessage uses for delivery.
     */
    class SharedHandler
    {
    	UDPTransportShared transport = null;
    	IUDPMessageHandler messageHandler = null;
    	UDPRunner runner = new UDPRunner();

    	public SharedHandler(UDPTransportShared transport, IUDPMessageHandler messageHandler, Executor executor)
    	{
    		this.transport = transport;
    		this.messageHandler = messageHandler;
    		runner.setExecutor(executor);
    	}
    }
    
}
