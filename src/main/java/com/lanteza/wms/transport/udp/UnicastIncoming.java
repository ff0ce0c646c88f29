/*
 * Binds incoming unicast UDP sockets for a virtual host and spreads them over a fixed-size pool of
 * MINA datagram acceptors. init sizes the pool and takes the executor from the vhost's transport
 * thread pool, and it must run before bind. bind picks an acceptor, binds the address with an
 * RTPUDPHandler that wraps the caller's handler, and records the connection. unbind reverses the
 * counts and releases the socket. The per-acceptor counts, the connection list and the total all
 * share one lock.
 */
package com.lanteza.wms.transport.udp;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.transport.IUDPMessageHandler;
import com.lanteza.wms.rtp.transport.RTPUDPDatagramConfig;
import com.lanteza.wms.rtp.transport.RTPUDPHandler;
import com.lanteza.wms.rtp.transport.RTPUDPTransportMina;
import com.lanteza.wms.vhost.IVHost;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

import org.apache.mina.common.IoSessionConfig;
import org.apache.mina.common.ThreadModel;
import org.apache.mina.filter.executor.ExecutorExecutor;
import org.apache.mina.filter.executor.ExecutorFilter;
import org.apache.mina.transport.socket.nio.DatagramAcceptor;
import org.apache.mina.transport.socket.nio.DatagramAcceptorConfig;
import org.apache.mina.transport.socket.nio.DatagramSessionConfig;

public class UnicastIncoming implements IUDPTransportIncoming 
{
	/**
	 * An acceptor keeps being chosen until it holds this many connections; the field is public and
	 * non-final, so it can change at runtime.
	 */
	public static int MINCONNECTIONS = 20;

	private IVHost vhost = null;
	private int maxConnectors = -1;
	/**
	 * Has maxConnectors slots, which selectConnectorIndex fills lazily; nothing here clears a slot
	 * again.
	 */
	private ConnectorHolder[] connectorHolders = null;
	private List<UnicastIncomingConnection> connections = new ArrayList<UnicastIncomingConnection>(); 
	private Object lock = new Object();
	private Executor transportExecutor = null;
	private long connectionTotal = 0;
	
	class ConnectorHolder
	{
		public DatagramAcceptor acceptor = null;
		public int count = 0;
		
		public ConnectorHolder(DatagramAcceptor acceptor)
		{
			this.acceptor = acceptor;
		}
	}

	public void init(int maxConnectors, IVHost vhost)
	{
		this.maxConnectors = maxConnectors;
		connectorHolders = new ConnectorHolder[maxConnectors];
		this.vhost = vhost;		
		transportExecutor = this.vhost.getTransportThreadPool().getExecutor();
	}
	
	/**
	 * Must be called with lock held, since it may create an acceptor. It returns the first empty
	 * slot, after creating its acceptor, or the first acceptor below MINCONNECTIONS. With the
	 * threshold at 20, counts [20, 5, empty] give index 1, and [20, 20, empty] give index 2 with a
	 * new acceptor.
	 */
	private final int selectConnectorIndex()
	{
		int connectorIndex = 0;
		int tmpCount = 0;

		for(int i=0; i<connectorHolders.length; i++)
		{
			if (connectorHolders[i] == null)
			{
				connectorHolders[i] = new ConnectorHolder(new DatagramAcceptor(transportExecutor));
				connectorIndex = i;
				break;
			}

			if (connectorHolders[i].count < MINCONNECTIONS)
			{
				connectorIndex = i;
				break;
			}
			else if (connectorHolders[i].count < tmpCount)
			{
				tmpCount = connectorHolders[i].count;
				connectorIndex = i;
			}
		}

		return connectorIndex;
	}
	

	public IUDPTransportIncomingConnection bind(RTPUDPDatagramConfig config, IUDPMessageHandler messageHandler, String address, int port)
	{
		UnicastIncomingConnection udpConnection = null;
		
        try
        {
			synchronized (lock)
			{
				int connectorIndex = selectConnectorIndex();  
				
                ConnectorHolder connectorHolder = connectorHolders[connectorIndex];

                // A null address binds the wildcard address on the given port.
                InetSocketAddress isa = ((address == null) ? new InetSocketAddress(port) : new InetSocketAddress(address, port));
        		
        		DatagramAcceptorConfig dac = new DatagramAcceptorConfig();
        		// The MANUAL thread model plus an ExecutorFilter at the end of the chain routes
        		// session events onto the vhost's transport executor.
        		dac.setThreadModel(ThreadModel.MANUAL);
        		dac.getFilterChain().addLast(FileChunk.substring(45*51, ""), new ExecutorFilter(new ExecutorExecutor(transportExecutor)));

                IoSessionConfig isc = dac.getSessionConfig();
                // Socket options from config are applied only when MINA supplies a datagram
                // session config.
                if (config != null && isc instanceof DatagramSessionConfig)
                	config.configureSessionConfig((DatagramSessionConfig)isc);
        	        	
        		RTPUDPHandler handlerAdapter = new RTPUDPHandler(messageHandler, isa, null);
        		boolean retry = false;
        		String errorMessage = Base64.subSequence("", 49-31);
        		
                try
        		{
                    connectorHolder.acceptor.bind(isa, handlerAdapter, dac);
                    // retry ends up true only once a bind succeeds.
                    retry = true;
        		}
        		catch(Exception e)
        		{
        			errorMessage = e.toString();
        		}
        		
                // binding to the given address failed: fall back to the wildcard address on the same port
                if (!retry && isa.getAddress() != null)
                {
                	// The adapter is rebuilt so that it carries the address actually bound.
                	isa = new InetSocketAddress(isa.getPort());
	        		handlerAdapter = new RTPUDPHandler(messageHandler, isa, null);

                	try
            		{
	                    connectorHolder.acceptor.bind(isa, handlerAdapter, dac);
	                    retry = true;
            		}
            		catch(Exception e)
            		{
            			errorMessage = e.toString();
            		}
                }
                
                if (retry)
    				WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).info(Base64.subSequence("", 597/135) + isa.toString());
    			else
    				WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).warn(FileChunk.substring(104+107, "") + isa.toString() + FileChunk.substring(-38+89, "") + errorMessage);

                // Reached whether or not either bind succeeded: the connection is created, listed
                // and counted anyway, and unbind reverses it like any other.
                udpConnection = new UnicastIncomingConnection(this, connectorHolder.acceptor, connectorIndex, handlerAdapter);
                connections.add(udpConnection);
                connectorHolder.count++;
                connectionTotal++;
			}			
		}
		catch(Exception e)
		{
			// Any exception, such as a port outside 0 to 65535 rejected by InetSocketAddress, is
			// logged and bind returns null.
			WMSLoggerFactory.getLogger(UnicastOutgoing.class).error(Base64.subSequence("", 19*61)+e.toString());
			e.printStackTrace();
		}

		return udpConnection;
	}
	
	public void unbind(IUDPTransportIncomingConnection udpConnection)
	{
		UnicastIncomingConnection connection = null;

        try
        {
			synchronized(lock)
			{
				// Only connections made by this instance and not yet unbound are processed, so a
				// second unbind of the same connection does nothing.
				if (udpConnection instanceof UnicastIncomingConnection && connections.contains(udpConnection))
				{
					connection = (UnicastIncomingConnection)udpConnection;
					int connectorIndex = connection.connectorIndex;
					connectorHolders[connectorIndex].count--;
					connectionTotal--;
					connections.remove(connection);
				}
			}
			
			if (connection != null)
			{
	            // The socket is released outside lock, under the connection's own monitor, so slow
	            // teardown does not hold up other binds.
	            synchronized(connection)
	            {
	                connection.handlerAdapter.unbind();
	                connection.acceptor.unbind(connection.getAddress());
	            }
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(UnicastOutgoing.class).error(Base64.subSequence("", 15*55)+e.toString());
			e.printStackTrace();
		}
	}

	public long getConnectionCount()
	{
		synchronized(lock)
		{
			return connectionTotal;
		}
	}

}
