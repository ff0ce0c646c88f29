/*
 * Opens outgoing TCP connections for a virtual host through one MINA SocketConnector, which is
 * built on first use and reused after that. Its configuration comes from the host's port settings,
 * and an RTMP codec filter is added last in its filter chain. connect blocks until the attempt
 * finishes and returns the new session, or null when the connection fails.
 */
package com.lanteza.wms.netconnection;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.RtmpServerProtocolCodecFactory;
import com.lanteza.wms.vhost.VHost;

import java.net.InetSocketAddress;

import org.apache.mina.common.ConnectFuture;
import org.apache.mina.common.IoHandlerAdapter;
import org.apache.mina.common.IoSession;
import org.apache.mina.common.RuntimeIOException;
import org.apache.mina.filter.codec.ProtocolCodecFilter;
import org.apache.mina.transport.socket.nio.SocketConnector;
import org.apache.mina.transport.socket.nio.SocketConnectorConfig;

public class NetConnectionConnection
{
	private VHost vhost = null;
	private SocketConnector connector = null;
	private SocketConnectorConfig connectorConfig = null;
	/**
	 * Guards only the lazy creation of connector and connectorConfig.
	 */
	private Object lock = new Object();

	public NetConnectionConnection(VHost vhost)
	{
		this.vhost = vhost;
	}

	/**
	 * On the first call the connector is built with the host's processor count and thread pool
	 * executor; later calls return the same instance and its shared config.
	 */
	private final SocketConnector getConnector()
	{
		synchronized (lock)
		{
			if (connector == null)
			{
				connector = new SocketConnector(vhost.getNetConnectionProcessorCount(), vhost.getThreadPool().getExecutor());
				connectorConfig = new SocketConnectorConfig();
				vhost.getNetConnectionHostPortConfig().configureSocketConnector(connectorConfig);
		
				connectorConfig.getFilterChain().addLast(Base64.subSequence("", 147), 
						new ProtocolCodecFilter(new RtmpServerProtocolCodecFactory()));
			}
		}
		return connector;
	}
	
	public IoSession connect(INetConnection netConnection, String remoteServer, int remotePort, int connectTimeOut)
	{
		return connect(netConnection, remoteServer, remotePort, connectTimeOut, null);
	}
	
	/**
	 * When no handler is given, a NetConnectionSessionHandler wrapping netConnection receives the
	 * session events.
	 */
	public IoSession connect(INetConnection netConnection, String remoteServer, int remotePort, int connectTimeOut, IoHandlerAdapter sessionHandler)
	{
		SocketConnector connector = getConnector();
		IoSession session = null;
		try
		{
			if (sessionHandler == null)
				sessionHandler = new NetConnectionSessionHandler(netConnection);
			// connectTimeOut is in milliseconds and is truncated to whole seconds: 2500 gives 2,
			// and 500 gives 0, which is raised to 1.
			int timeoutSeconds = connectTimeOut / 1000;
			if (timeoutSeconds == 0)
				timeoutSeconds = 1;
			connectorConfig.setConnectTimeout(timeoutSeconds);
			ConnectFuture connectFuture = connector.connect(new InetSocketAddress(remoteServer, remotePort), sessionHandler, connectorConfig );
			// join blocks until the attempt ends; getSession then throws RuntimeIOException if the
			// connection failed, which the catch below handles.
			connectFuture.join();
			session = connectFuture.getSession();
		}
		catch(RuntimeIOException ioe)
		{
			// A failed connection is only logged as a warning, and null is returned to the caller.
			WMSLoggerFactory.getLogger(NetConnectionConnection.class).warn(FileChunk.substring(65, "")+remoteServer+""+remotePort+FileChunk.substring(4, "")+ioe.toString());
		}			
		
		return session;
	}
}
