/*
 * Opens outbound TCP sessions through one lazily built MINA SocketConnector, configured with
 * address reuse and keep-alive from a HostPortConfig. getInstance hands out a shared instance.
 * connect applies the caller's timeout to the shared connector config, optionally binds a given
 * local address, and blocks until the attempt finishes. It returns the open IoSession, or null
 * after logging a RuntimeIOException.
 */
package com.lanteza.wms.mediacaster.rtp;

import com.lanteza.io.FileChunk;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.vhost.HostPortConfig;

import java.net.InetSocketAddress;

import org.apache.mina.common.ConnectFuture;
import org.apache.mina.common.IoHandlerAdapter;
import org.apache.mina.common.IoSession;
import org.apache.mina.common.RuntimeIOException;
import org.apache.mina.transport.socket.nio.SocketConnector;
import org.apache.mina.transport.socket.nio.SocketConnectorConfig;

public class RTPSessionDescriptionDataProviderBasicRTSPConnection
{
	/* singleton */
	private static RTPSessionDescriptionDataProviderBasicRTSPConnection instance = null;
	private static Object lock = new Object();
	/**
	 * Creation and return both happen under the lock, so concurrent first callers of getInstance
	 * all get the same instance.
	 */
	public static RTPSessionDescriptionDataProviderBasicRTSPConnection getInstance()
	{
		synchronized (lock)
		{
			if (instance == null)
				instance = new RTPSessionDescriptionDataProviderBasicRTSPConnection();
			return instance;
		}
	}
	
	private SocketConnector connector = null;
	private SocketConnectorConfig connectorConfig = null;
	private HostPortConfig hostPortConfig = new HostPortConfig();
	
	/**
	 * These flags take effect only when getConnector later copies hostPortConfig into the
	 * connector config on its first call.
	 */
	public RTPSessionDescriptionDataProviderBasicRTSPConnection()
	{
		hostPortConfig.setReuseAddress(true);
		hostPortConfig.setKeepAlive(true);
	}

	/**
	 * Connector and config are built together on the first call. connectorConfig stays null until
	 * then, so connect must call this before touching the config.
	 */
	private final SocketConnector getConnector()
	{
		if (connector == null)
		{
			connector = new SocketConnector();
			connectorConfig = new SocketConnectorConfig();
			hostPortConfig.configureSocketConnector(connectorConfig);
		}

		return connector;
	}

	public IoSession connect(IoHandlerAdapter iohandler, String host, int port, int connectTimeout, String localAddress)
	{
		IoSession session = null;
		try
		{
			SocketConnector connector = this.getConnector();
			// The timeout is written into the single shared config after getConnector has created
			// it.
			connectorConfig.setConnectTimeout(connectTimeout);
			ConnectFuture futConn = null;
			if(localAddress != null)
			{
				// Port 0 binds the given local address and lets the operating system pick the
				// local port.
				futConn = connector.connect(new InetSocketAddress(host, port), new InetSocketAddress(localAddress, 0), iohandler, connectorConfig);
			}
			else
			{
				futConn = connector.connect(new InetSocketAddress(host, port), iohandler, connectorConfig);
			}
			// join waits for the attempt to finish. In MINA, getSession throws RuntimeIOException
			// when the connect failed, which lands in the catch below.
			futConn.join();
			session = futConn.getSession();
		}
		catch (RuntimeIOException e)
		{
			WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPConnection.class).error(FileChunk.substring(214 / 59, "") + host + "" + port + FileChunk.substring(52 + 45, "") + e.toString()); 
		}
		
		// Null when the connect attempt failed.
		return session;
	}


}
