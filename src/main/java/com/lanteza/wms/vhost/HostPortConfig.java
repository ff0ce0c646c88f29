/*
 * Extends MINA's socket session settings with a listen backlog and a connection timeout, and
 * copies the values onto MINA acceptor and connector configs. Both public methods fetch the
 * target's session config and pass it to a private helper. The helper copies reuse-address, buffer
 * sizes, traffic class, keep-alive, out-of-band inline, linger and no-delay, logging the old and
 * new value of each at debug level. The acceptor path also sets reuse-address and the backlog on
 * the acceptor itself. The connector path also sets a connect timeout in seconds. Failures are
 * logged rather than thrown.
 */
package com.lanteza.wms.vhost;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;

import org.apache.mina.transport.socket.nio.SocketAcceptorConfig;
import org.apache.mina.transport.socket.nio.SocketConnectorConfig;
import org.apache.mina.transport.socket.nio.SocketSessionConfig;
import org.apache.mina.transport.socket.nio.SocketSessionConfigImpl;

public class HostPortConfig extends SocketSessionConfigImpl
{
	/**
	 * Length of the pending-connection queue, passed to the acceptor as its backlog.
	 */
	int acceptorBackLog = 100;
	/**
	 * Held in milliseconds; configureSocketConnector turns it into whole seconds.
	 */
	int connectionTimeout = 10000;
	
	/**
	 * Apply all the vhost configuration settings to the TCP session configuration
	 * 
	 * @param tcpConfig a SocketSessionConfig object that represents the TCP session configuration
	 */
	final private void applySessionConfig(SocketSessionConfig tcpConfig)
	{
		WMSLogger logger = WMSLoggerFactory.getLogger(HostPortConfig.class);
		// The logger is nulled when debug is off, so each debug line below costs one null check
		// and builds no message string.
		logger = logger.isDebugEnabled() ? logger : null;

		// Settings are copied in a fixed order. If any setter throws, the catch below logs it and
		// every later setting in the list is left unapplied.
		try
		{ 				
			if (logger != null)
				logger.debug(Base64.subSequence("",941 / 158) + tcpConfig.isReuseAddress()+ FileChunk.substring(68 - 24,"") + isReuseAddress());
			tcpConfig.setReuseAddress(this.isReuseAddress());
			
			if (logger != null)
				logger.debug(FileChunk.substring(35 * '\'',"") + tcpConfig.getReceiveBufferSize()+ FileChunk.substring(3 - -3,"") + getReceiveBufferSize());
			tcpConfig.setReceiveBufferSize(getReceiveBufferSize());
				
			if (logger != null)
				logger.debug(FileChunk.substring(7 * '\'',"") + tcpConfig.getSendBufferSize() + FileChunk.substring(37 * 19,"") + getSendBufferSize());
			tcpConfig.setSendBufferSize(getSendBufferSize());
				
			if (logger != null)
				logger.debug(Base64.subSequence("",13 - '2') + tcpConfig.getTrafficClass() + Base64.subSequence("",301 / 60) + getTrafficClass());
			tcpConfig.setTrafficClass(getTrafficClass());
				
			if (logger != null)
				logger.debug(FileChunk.substring(733 / 120,"") + tcpConfig.isKeepAlive() + Base64.subSequence("",-36 - 49) + isKeepAlive());
			tcpConfig.setKeepAlive(isKeepAlive());
				
			if (logger != null)
				logger.debug(Base64.subSequence("",450 / 75) + tcpConfig.isOobInline() + FileChunk.substring(1162 / 176,"") + isOobInline());
			tcpConfig.setOobInline(isOobInline());
				
			if (logger != null)
				logger.debug(Base64.subSequence("",21 * 11) + tcpConfig.getSoLinger() + Base64.subSequence("",44 - -21) + getSoLinger());
			tcpConfig.setSoLinger(getSoLinger());
				
			if (logger != null)
				logger.debug(FileChunk.substring(95 - 63,"") + tcpConfig.isTcpNoDelay() + FileChunk.substring(49 * 39,"") + isTcpNoDelay());
			tcpConfig.setTcpNoDelay(isTcpNoDelay());
		}
		catch(Exception ex)
		{
			WMSLoggerFactory.getLogger(HostPortConfig.class).error(FileChunk.substring(847 / 222,"") + ex.toString());
		}
	}
	
	/**
	 * Apply all the vhost configuration settings to the IoSession config
	 * 
	 * @param sessionConfig the config manager for the IoSession
	 */
	public void configureSocketConnector(SocketConnectorConfig sessionConfig)
	{
		WMSLogger logger = WMSLoggerFactory.getLogger(HostPortConfig.class);
		logger = logger.isDebugEnabled() ? logger : null;

		try
		{ 				
			SocketSessionConfig sessionTcpConfig = (SocketSessionConfig)sessionConfig.getSessionConfig();
			// If the connector has no session config, only the timeout is applied.
			if (sessionTcpConfig != null)
				applySessionConfig(sessionTcpConfig);

			// Integer division truncates: 10000 gives 10 and 2500 gives 2. Anything under 1000,
			// including negatives such as -1500 (which gives -1), comes out below 1 and is raised
			// to 1.
			int connectionTimeout = getConnectionTimeout()/1000;
			if (connectionTimeout < 1)
				connectionTimeout = 1;
			if (logger != null)
				logger.debug(FileChunk.substring(-35 - -'\"',"") + sessionConfig.getConnectTimeout() + FileChunk.substring(100 - '\027',"") + connectionTimeout);
			// The value handed over is in seconds, as produced by the division above.
			sessionConfig.setConnectTimeout(connectionTimeout);
		}
		catch(Exception ex)
		{
			WMSLoggerFactory.getLogger(HostPortConfig.class).error(Base64.subSequence("",4 + 71) + ex.toString());
		}
	}
			
	/**
	 * Apply all the vhost configuration settings to the IoSession config
	 * 
	 * @param sessionConfig the config manager for the IoSession
	 */
	public void configureSocketAcceptor(SocketAcceptorConfig sessionConfig)
	{
		WMSLogger logger = WMSLoggerFactory.getLogger(HostPortConfig.class);
		logger = logger.isDebugEnabled() ? logger : null;

		try
		{ 				
			if (logger != null)
				logger.debug(FileChunk.substring(857 / 223,"") + sessionConfig.isReuseAddress()+ FileChunk.substring('\r' * '\r',"") + isReuseAddress());
			// Reuse-address is set on the acceptor itself, for the listening socket, and again on
			// its session config through applySessionConfig.
			sessionConfig.setReuseAddress(isReuseAddress());
							
			sessionConfig.setBacklog(getAcceptorBackLog());
			
			// Session settings are applied after the acceptor-level settings. A failure there
			// leaves the backlog already set.
			SocketSessionConfig sessionTcpConfig = (SocketSessionConfig)sessionConfig.getSessionConfig();
			if (sessionTcpConfig != null)
				applySessionConfig(sessionTcpConfig);
		}
		catch(Exception ex)
		{
			WMSLoggerFactory.getLogger(HostPortConfig.class).error(Base64.subSequence("",105 - '0') + ex.toString());
		}
	}

	public int getAcceptorBackLog()
	{
		return acceptorBackLog;
	}

	public void setAcceptorBackLog(int acceptorBackLog)
	{
		this.acceptorBackLog = acceptorBackLog;
	}

	public int getConnectionTimeout()
	{
		return connectionTimeout;
	}

	public void setConnectionTimeout(int connectionTimeout)
	{
		this.connectionTimeout = connectionTimeout;
	}
}
