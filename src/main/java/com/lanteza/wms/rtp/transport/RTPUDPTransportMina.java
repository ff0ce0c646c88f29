/*
 * Binds RTP UDP endpoints through MINA, in connector mode when udpMode is 2 and in acceptor mode
 * otherwise, taking the connector or acceptor from the context's UDPTransportManager in
 * round-robin order. Each bind first reserves the address under the base class's socket lock and
 * releases it again if binding fails. Successful binds are kept in acceptorHolders keyed by the
 * requested address. unbind, unbindAll and the packet-count getters use that map to find the
 * handler and, in acceptor mode, the acceptor. The map is touched under its own monitor, while
 * network work runs outside it.
 */
package com.lanteza.wms.rtp.transport;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executor;

import org.apache.mina.common.ConnectFuture;
import org.apache.mina.common.IoSession;
import org.apache.mina.common.IoSessionConfig;
import org.apache.mina.common.ThreadModel;
import org.apache.mina.filter.executor.ExecutorExecutor;
import org.apache.mina.filter.executor.ExecutorFilter;
import org.apache.mina.transport.socket.nio.DatagramAcceptor;
import org.apache.mina.transport.socket.nio.DatagramAcceptorConfig;
import org.apache.mina.transport.socket.nio.DatagramConnector;
import org.apache.mina.transport.socket.nio.DatagramConnectorConfig;
import org.apache.mina.transport.socket.nio.DatagramSessionConfig;

public class RTPUDPTransportMina extends UDPTransportBase implements IUDPTransport
{
	/**
	 * Holds what unbind needs for one bound address. acceptor is null for connector-mode binds,
	 * and direction holds the udpMode passed to bind.
	 */
	class AcceptorHolder
	{
		public RTPUDPHandler handlerAdapter = null;
		public DatagramAcceptor acceptor = null;
		public int direction = 0;
		public InetSocketAddress bindAddress = null;
		
		public AcceptorHolder(RTPUDPHandler handlerAdapter, DatagramAcceptor acceptor, int direction, InetSocketAddress bindAddress)
		{
			this.acceptor = acceptor;
			this.handlerAdapter = handlerAdapter;
			this.direction = direction;
			this.bindAddress = bindAddress;
		}
	}
	
	/**
	 * Keyed by the address requested in bind, which can differ from the stored bindAddress when
	 * bind fell back to the wildcard address.
	 */
	Map<InetSocketAddress, AcceptorHolder> acceptorHolders = new HashMap<InetSocketAddress, AcceptorHolder>();
	
	public RTPUDPTransportMina()
	{
		super();
	}

    // Tries to open a datagram socket on the address to see whether it can be bound
    private final boolean isAddressAvailable(InetSocketAddress address)
    {
        boolean ret = false;
        DatagramSocket sock = null;
        try
        {
            // Constructing the socket binds it, so success means the address could be bound at
            // that moment; any failure leaves ret false.
            sock = new DatagramSocket(address);        
            ret = true;
        }
        catch (Exception e)
        {
        }
        // The probe socket is closed whenever it was opened, so the real bind below can take the
        // same address.
        try
        {
            if (sock != null)
                sock.close();
            sock = null;
        }
        catch (Exception e)
        {
        }
        return ret;
    }	
	
	public InetSocketAddress bind(RTPUDPDatagramConfig udpConfig, IUDPMessageHandler udpMessageHandler, String localHost, int localPort, String remoteHost, int remotePort, int udpMode)
	{
		InetSocketAddress address = localHost == null ? new InetSocketAddress(localPort) : new InetSocketAddress(localHost, localPort);
        InetSocketAddress bindAddress = address;
        boolean acquired = false;
        
        // Reservation happens under the shared socket lock; a false return means the address is
        // already held, and bind then returns null without touching the network.
        synchronized(getSocketLock())
        {
            if (!acquireSocketAddress(address))
            {
                WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).warn(FileChunk.substring(19 * 19, "")+loggingContextStr+Base64.subSequence("", -3 - -57) + address.toString());
            }
            else
            {
                if (localHost != null)
                {
                    // If the given host cannot be bound, binding falls back to the wildcard
                    // address on the same port, while the requested address stays the map key and
                    // the return value.
                    if (!isAddressAvailable(bindAddress))
                        bindAddress = new InetSocketAddress(localPort);
                }
                acquired = true;
            }
        }
        
            if (!acquired)
                return null;

		Executor executor = getExecutor(); 
            
            boolean bindSuccess = false;
            
        try
        {
        	// Mode 2 connects a datagram session from bindAddress to the remote endpoint; every
        	// other mode binds a listening acceptor on bindAddress.
        	if (udpMode == 2)
        	{
                InetSocketAddress remoteAddress = null;
                // A remotePort of zero or less leaves remoteAddress null; that null is passed to
                // connect, and the log shows fixed text in its place.
                if (remotePort > 0)
                    remoteAddress = remoteHost == null ? new InetSocketAddress(remotePort) : new InetSocketAddress(remoteHost, remotePort);
                
                DatagramConnectorConfig dcfg = new DatagramConnectorConfig();
                UDPTransportUnicastConnector udpConnector = rtpContext.getUDPTransportManager().getNextConnector();
            			
                // MANUAL stops MINA from adding its own executor filter, so the ExecutorFilter
                // added next is what hands session events to this transport's executor.
                dcfg.setThreadModel(ThreadModel.MANUAL);
                dcfg.getFilterChain().addLast(FileChunk.substring(234 / 75, ""), new ExecutorFilter(new ExecutorExecutor(executor)));
                dcfg.setSessionRecycler(udpConnector.getRecycler());

                IoSessionConfig sessionConfig = dcfg.getSessionConfig();
                // udpConfig tunes the session only when it is supplied and the session config is a
                // DatagramSessionConfig.
                if ((udpConfig != null) && sessionConfig instanceof DatagramSessionConfig)
                    udpConfig.configureSessionConfig((DatagramSessionConfig)sessionConfig);
        	
                RTPUDPHandler udpHandler = new RTPUDPHandler(udpMessageHandler, bindAddress, rtpContext);
                
                DatagramConnector connector = udpConnector.getConnector();
                boolean bound = false;
                String errMsg = FileChunk.substring(23 - 19, "");
                try
                {
                    ConnectFuture connectFuture = connector.connect(remoteAddress, bindAddress, udpHandler, dcfg);
                    // join blocks until the connect attempt ends, so bound reflects its real
                    // outcome; an exception leaves bound false and stores its text in errMsg.
                    connectFuture.join();
                    bound = connectFuture.isConnected();
                }
                catch (Exception e)
                {
                    errMsg = e.toString();
                }
            
                if (bound)
                {
                    WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).info(FileChunk.substring(1092 / 228, "")+loggingContextStr+FileChunk.substring(700 / 118, "")+bindAddress.toString()+FileChunk.substring(7 * 57, "")+(remoteAddress == null ? Base64.subSequence("", -47 - 29) : remoteAddress.toString()));
                }
                else
                {
                        WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).warn(Base64.subSequence("", 21 * 17)+loggingContextStr+Base64.subSequence("", 61 - 34)+bindAddress.toString() + FileChunk.substring(43 * 9, "") + errMsg);
                }
            
                bindSuccess = bound;
                
                // A null acceptor is stored here, which is why unbind checks for null before
                // calling acceptor.unbind.
                if (bound)
                {
                    synchronized(acceptorHolders)
                    {
                        acceptorHolders.put(address, new AcceptorHolder(udpHandler, null, udpMode, bindAddress));
                    }
                }
        	}
        	else
        	{
                DatagramAcceptorConfig acfg = new DatagramAcceptorConfig();
            
                UDPTransportUnicastAcceptor udpAcceptor = rtpContext.getUDPTransportManager().getNextAcceptor();
            	
                acfg.setThreadModel(ThreadModel.MANUAL);
                acfg.getFilterChain().addLast(FileChunk.substring(788 / 239, ""), new ExecutorFilter(new ExecutorExecutor(executor)));
                // Disconnect-on-unbind is off, so unbinding the acceptor leaves its sessions open;
                // unbind closes the handler's active sessions itself.
                acfg.setDisconnectOnUnbind(false);
                acfg.setSessionRecycler(udpAcceptor.getRecycler());

                IoSessionConfig sessionConfig = acfg.getSessionConfig();
                if ((udpConfig != null) && sessionConfig instanceof DatagramSessionConfig)
                    udpConfig.configureSessionConfig((DatagramSessionConfig)sessionConfig);
                
                RTPUDPHandler udpHandler = new RTPUDPHandler(udpMessageHandler, bindAddress, rtpContext);
                
                DatagramAcceptor acceptor = udpAcceptor.getAcceptor();
                
                boolean bound = false;
                String errMsg = FileChunk.substring(-7 - -6, "");
                try
                {
                	// A thrown exception is the only failure signal; reaching the next line means
                	// the acceptor is listening on bindAddress.
                	acceptor.bind(bindAddress, udpHandler, acfg);
            	
                	bound = true;
                }
                catch (Exception e)
                {
                	errMsg = e.toString();
                }
            
                if (bound)
                {
                    WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).info(Base64.subSequence("", 168 / 36)+loggingContextStr+FileChunk.substring(63 * 5, "")+bindAddress.toString());
                }
                else
                {
                    WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).warn(FileChunk.substring(52 - -11, "")+loggingContextStr+FileChunk.substring(116 + 112, "")+bindAddress.toString() + Base64.subSequence("", 1179 / 223) + errMsg);
                }
                
                bindSuccess = bound;

                if (bound)
                {
                    synchronized(acceptorHolders)
                    {
                        acceptorHolders.put(address, new AcceptorHolder(udpHandler, acceptor, udpMode, bindAddress));
                    }
                }
                
        	}

        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).error(Base64.subSequence("", 1040 / 206)+loggingContextStr+FileChunk.substring(47 + 118, "")+e.toString());
            e.printStackTrace();
        }
        
            // Every failure after reservation, including an exception from the setup above, gives
            // the address back so a later bind can reserve it again.
            if (!bindSuccess && address != null)
            {
                WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).info(FileChunk.substring(949 / 193, "") + loggingContextStr + Base64.subSequence("", 63 - 39) + address.toString());
                releaseSocketAddress(address);
            }
            
        // Callers get the requested address, not the possibly wildcard bindAddress, or null on
        // failure.
        return bindSuccess ? address : null;
	}

	public void unbindAll()
	{
        Map<InetSocketAddress, AcceptorHolder> holders = null;
        Set<InetSocketAddress> keys = null;
        
		try
		{
            holders = new HashMap<InetSocketAddress, AcceptorHolder>();

			// The map is copied and emptied in one locked step, so new binds are not blocked while
			// each address is torn down.
			synchronized(acceptorHolders)
			{
				holders.putAll(acceptorHolders);
				acceptorHolders.clear();
			}
            
			keys = holders.keySet();
			for(InetSocketAddress key : keys)
			{
				AcceptorHolder udpAcceptor = holders.get(key);
				if (udpAcceptor != null)
                {
					WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).info(Base64.subSequence("", 921 / 208)+loggingContextStr+FileChunk.substring(-61 - 21, "")+key.toString());
                    // The address is released before the network unbind, so it can be reserved
                    // again even if that unbind then fails.
                    releaseSocketAddress(key);
					// Errors for one holder are swallowed, so the loop still tears down the
					// remaining addresses.
					try
					{
						if (udpAcceptor.acceptor != null)
							udpAcceptor.acceptor.unbind(udpAcceptor.bindAddress);
						udpAcceptor.handlerAdapter.unbind();
						
						Collection<IoSession> sessions = udpAcceptor.handlerAdapter.getActiveSessions();
						for(IoSession session : sessions)
						{
							session.close();
						}
					}
					catch (Exception e)
					{
					}
                }
            }
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).error(Base64.subSequence("", 1085 / 166)+loggingContextStr+Base64.subSequence("", 68 + 24)+e.toString());
            e.printStackTrace();
        }
	}
	
	@Override
	public long getReceivedPacketCount(InetSocketAddress address)
	{
		long count = 0;
		// Returns 0 when the address has no holder.
		AcceptorHolder udpAcceptor = acceptorHolders.get(address);
		if (udpAcceptor != null)
		{
			count = udpAcceptor.handlerAdapter.getReceivedPacketCount();
		}
		return count;
	}

	@Override
	public long getSentPacketCount(InetSocketAddress address)
	{
		long count = 0;
		AcceptorHolder udpAcceptor = acceptorHolders.get(address);
		if (udpAcceptor != null)
		{
			count = udpAcceptor.handlerAdapter.getSentPacketCount();
		}
		return count;
	}

	public void unbind(InetSocketAddress address)
	{
		AcceptorHolder udpAcceptor = null;
		
		try
		{
			synchronized(acceptorHolders)
			{
				udpAcceptor = acceptorHolders.remove(address);
			}

			if (udpAcceptor != null)
			{
                // The counts are read before teardown, so the log line carries the final totals
                // for this address.
                long receivedCount = udpAcceptor.handlerAdapter.getReceivedPacketCount();
                long sentCount = udpAcceptor.handlerAdapter.getSentPacketCount();
                
			    WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).info(Base64.subSequence("", 57 * 47)+loggingContextStr+Base64.subSequence("", 933 / 175)+address.toString()+FileChunk.substring(25 * 49, "")+sentCount+FileChunk.substring(71 + 74, "")+receivedCount);
                releaseSocketAddress(address);
				try
				{
					// Connector-mode holders have no acceptor, so for them only the handler is
					// unbound and its sessions closed.
					if (udpAcceptor.acceptor != null)
						udpAcceptor.acceptor.unbind(udpAcceptor.bindAddress);
					udpAcceptor.handlerAdapter.unbind();
					
					Collection<IoSession> sessions = udpAcceptor.handlerAdapter.getActiveSessions();
					for(IoSession session : sessions)
					{
						session.close();
					}
				}
				catch (Exception e)
				{
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).error(FileChunk.substring(-62 - 63, "")+loggingContextStr+Base64.subSequence("", 1535 / 224)+e.toString());
			e.printStackTrace();
		}
	}
}
