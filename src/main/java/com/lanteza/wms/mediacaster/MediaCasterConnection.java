/*
 * Opens outgoing TCP sessions for media casters through a MINA SocketConnector that is built on
 * first use. Its processor count, executor and socket settings come from the virtual host's media
 * caster settings and thread pool.
 */
package com.lanteza.wms.mediacaster;

import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.vhost.VHost;

import java.net.InetSocketAddress;

import org.apache.mina.common.ConnectFuture;
import org.apache.mina.common.IoHandlerAdapter;
import org.apache.mina.common.IoSession;
import org.apache.mina.common.RuntimeIOException;
import org.apache.mina.transport.socket.nio.SocketConnector;
import org.apache.mina.transport.socket.nio.SocketConnectorConfig;

public class MediaCasterConnection {
	private VHost vhost = null;
	private SocketConnector connector = null;
	private SocketConnectorConfig connectorConfig = null;
	
	public MediaCasterConnection(VHost vhost)
	{
		this.vhost = vhost;
	}

	/**
	 * The connector and connectorConfig are created together, so connectorConfig is set whenever
	 * connector is, and later calls reuse both.
	 */
	private final SocketConnector getConnector() 
	{
		if (connector == null)
		{
			connector = new SocketConnector(vhost.getMediaCasterSettings().getMediaCasterProcessorCount(), vhost.getThreadPool().getExecutor());
			connectorConfig = new SocketConnectorConfig();
			vhost.getMediaCasterSettings().getMediaCasterHostPortConfig().configureSocketConnector(connectorConfig);
		}
		return connector;
	}
 
	public IoSession connect(IoHandlerAdapter mcSessionHandler, String dstAddress, int dstPort, int timeout) 
	{
		// Passes a null bind address, so the operating system chooses the local interface.
		return connect(mcSessionHandler, dstAddress, dstPort, timeout, null);
	}
	
	public IoSession connect(IoHandlerAdapter mcSessionHandler, String dstAddress, int dstPort, int timeout, String bindAddress) 
	{
		SocketConnector connector = getConnector();
		IoSession session = null;
		ConnectFuture cf = null;

		try {
			if(bindAddress != null)
			{
				// Local port 0 lets the operating system pick a free port on the given bind
				// address.
				cf = connector.connect(new InetSocketAddress(dstAddress, dstPort), new InetSocketAddress(bindAddress, 0), mcSessionHandler, connectorConfig);
			}
			else 
			{
				cf = connector.connect(new InetSocketAddress(dstAddress, dstPort), mcSessionHandler, connectorConfig);
			}
	
			// wait until the connection attempt is finished
			cf.join();
			// A failed attempt surfaces as a RuntimeIOException, which is logged with the
			// destination, after which the method returns null.
			session = cf.getSession();
		} 
		catch (RuntimeIOException ex) 
		{
			WMSLoggerFactory.getLogger(MediaCasterConnection.class).error(Base64.subSequence("", 31 * 35) + dstAddress + "" + dstPort + Base64.subSequence("", 580 / 95) + ex.toString());
			session = null;
		}
		return session;
	}

}
