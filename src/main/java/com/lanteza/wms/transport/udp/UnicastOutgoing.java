/*
 * Opens outgoing unicast UDP sessions for a virtual host over a fixed-size pool of MINA datagram
 * connectors, with the same bookkeeping as the incoming side. connect picks a connector, starts a
 * connection to the target and returns a UnicastOutgoingConnection holding the pending
 * ConnectFuture. disconnect lowers the counts and closes the session. The counts, the list and the
 * total share one lock, and init must run before connect.
 */
package com.lanteza.wms.transport.udp;

import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.transport.RTPUDPDatagramConfig;
import com.lanteza.wms.rtp.transport.RTPUDPHandler;
import com.lanteza.wms.vhost.IVHost;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

import org.apache.mina.common.ConnectFuture;
import org.apache.mina.common.ExpiringSessionRecycler;
import org.apache.mina.common.IoSession;
import org.apache.mina.common.IoSessionConfig;
import org.apache.mina.common.ThreadModel;
import org.apache.mina.filter.executor.ExecutorExecutor;
import org.apache.mina.filter.executor.ExecutorFilter;
import org.apache.mina.transport.socket.nio.DatagramConnector;
import org.apache.mina.transport.socket.nio.DatagramConnectorConfig;
import org.apache.mina.transport.socket.nio.DatagramSessionConfig;

public class UnicastOutgoing implements IUDPTransportOutgoing 
{
	/**
	 * Threshold for reusing a connector, kept separate from the incoming side's.
	 */
	public static int MINCONNECTIONS = 20;

	private IVHost vhost = null;
	private int maxConnectors = -1;
	private ConnectorHolder[] connectorHolders = null;
	private List<UnicastOutgoingConnection> connections = new ArrayList<UnicastOutgoingConnection>(); 
	private Object lock = new Object();
	private Executor transportExecutor = null;
	private long connectionTotal = 0;
	
	class ConnectorHolder
	{
		public DatagramConnector connector = null;
		public int count = 0;
		
		public ConnectorHolder(DatagramConnector connector)
		{
			this.connector = connector;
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
	 * Same policy as for incoming acceptors, called with lock held: the first empty slot gets a
	 * new connector, otherwise the first connector below MINCONNECTIONS is chosen; counts [3,
	 * empty] give index 0.
	 */
	private final int selectConnectorIndex()
	{
		int connectorIndex = 0;
		int tmpCount = 0;

		for(int i=0; i<connectorHolders.length; i++)
		{
			if (connectorHolders[i] == null)
			{
				connectorHolders[i] = new ConnectorHolder(new DatagramConnector(transportExecutor));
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
	

	public IUDPTransportOutgoingConnection connect(RTPUDPDatagramConfig config, String address, int port)
	{
		UnicastOutgoingConnection udpConnection = null;
		
        try
        {
			synchronized (lock)
			{
				int connectorIndex = selectConnectorIndex();  
				ConnectorHolder connectorHolder = connectorHolders[connectorIndex];

				// A null address targets the wildcard address on the port.
				InetSocketAddress isa = ((address == null) ? new InetSocketAddress(port) : new InetSocketAddress(address, port));
        		
        		DatagramConnectorConfig dcc = new DatagramConnectorConfig();
        		dcc.setThreadModel(ThreadModel.MANUAL);
        		dcc.getFilterChain().addLast(Base64.subSequence("", 31*23), new ExecutorFilter(new ExecutorExecutor(transportExecutor)));
        		dcc.setSessionRecycler(new ExpiringSessionRecycler(0));

        		IoSessionConfig isc = dcc.getSessionConfig();
                if (config != null && isc instanceof DatagramSessionConfig)
                	config.configureSessionConfig((DatagramSessionConfig)isc);

        		// Built with a null message handler, unlike the incoming side.
        		RTPUDPHandler handlerAdapter = new RTPUDPHandler(null, isa, null);
        		// Returns without waiting; the future is stored as is, and sendMessage drops data
        		// until its session is connected.
        		ConnectFuture connectFuture = connectorHolder.connector.connect(isa, handlerAdapter, dcc);
        		
                udpConnection = new UnicastOutgoingConnection(this, connectorHolder.connector, connectorIndex, handlerAdapter, connectFuture);
                connections.add(udpConnection);
                // The connection is counted as soon as the connect starts, not when it completes.
                connectorHolder.count++;
                connectionTotal++;
			}			
		}
		catch(Exception e)
		{
			// Any failure is logged and connect returns null; the counts stay unchanged because
			// they are only incremented after every call that can throw.
			WMSLoggerFactory.getLogger(UnicastOutgoing.class).error(Base64.subSequence("", 29*13)+e.toString());
			e.printStackTrace();
		}

		return udpConnection;
	}
	
	public void disconnect(IUDPTransportOutgoingConnection udpConnection)
	{
		IoSession connectSession = null;
		UnicastOutgoingConnection connection = null;

        try
        {
			synchronized(lock)
			{
				// Connections not made here, or already disconnected, are ignored, so repeated
				// calls do nothing.
				if (udpConnection instanceof UnicastOutgoingConnection && connections.contains(udpConnection))
				{
					connection = (UnicastOutgoingConnection)udpConnection;
					int connectorIndex = connection.connectorIndex;
					connectorHolders[connectorIndex].count--;
					connectionTotal--;
					// The session is read from the future while the connection is still listed,
					// and is checked for null before it is closed.
					connectSession = connection.getConnectFuture().getSession();
					connections.remove(connection);
				}
			}
			
			if (connection != null)
			{
	            synchronized(connection)
	            {
	            	// Clearing isOpen under the connection's monitor, which sendMessage also
	            	// holds, lets any send already running finish first, and no later send writes.
	            	connection.isOpen = false;
	            	if (connectSession != null)
	            		connectSession.close();	            		
	            }
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(UnicastOutgoing.class).error(Base64.subSequence("", 1086/206)+e.toString());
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
