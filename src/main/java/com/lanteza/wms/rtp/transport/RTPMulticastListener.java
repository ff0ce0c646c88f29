/*
 * Thread that owns one multicast socket for a single group address and port. It either sends
 * queued messages (transportMode 2) or receives datagrams and passes them to the message handler.
 * The expected order is bind to store the settings, start to run the thread, and unbind to leave
 * the group and request a stop. run opens the socket, reports the session as opened and closed to
 * the handler, and closes the socket at the end. The pending-message queue is guarded by its own
 * monitor, while running and stopRequested are guarded by this object.
 */
package com.lanteza.wms.rtp.transport;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.net.SocketAddress;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.mina.common.ByteBuffer;

public class RTPMulticastListener extends Thread {
	 
    /**
     * running is cleared by the thread itself when its receive loop ends. stopRequested is set by
     * unbind and polled after each receive, timeout or error.
     */
    private boolean running = true;
    private boolean stopRequested = false;
    private MulticastSocket socket = null;
    private RTPUDPDatagramConfig config = null;
    private IUDPMessageHandler messageHandler = null;
 
    private String address = null;
    private int port = 0;
    
    /**
     * Atomic because the getters and unbind read these counters from other threads while run
     * updates them.
     */
    private AtomicLong receivedPacketCount = new AtomicLong();
    private AtomicLong sentPacketCount = new AtomicLong();
    
    /**
     * Applied in openSocket, so it has to be set before the thread starts.
     */
    private int timeToLive = 63;
    
    /**
     * Filled by write from any thread and drained by the run thread.
     */
    private List<SendMessage> pendingMessages = new ArrayList<SendMessage>();
    
    private UDPRunner udpRunner = new UDPRunner();
    
    /**
     * Holds a reference to the caller's array, not a copy, so that array must stay unchanged until
     * it is sent.
     */
    class SendMessage
    {
    	public byte[] buffer = null;
    	public int offset = 0;
    	public int len = 0;
    	public SocketAddress destination = null;
    }
    
    // 2 = send only
    private int transportMode = 1;
    
    private InetAddress groupInetAddress = null;
    /**
     * If set before the thread starts, openSocket makes it the outgoing multicast interface.
     */
    private InetAddress interfaceAddress = null;
    
    private String loggingContextStr = "";
 
    public RTPMulticastListener() 
    {
 
    }
    
    public synchronized boolean isRunning()
    {
    	return running;
    }
 
    public long getReceivedPacketCount()
    {
    	return (long)this.receivedPacketCount.get();
    }

    public long getSentPacketCount()
    {
    	return (long)this.sentPacketCount.get();
    }

    /**
     * Leaves the group and logs the packet counts; the socket itself is closed by the run thread
     * once it sees the stop request. The finally block makes sure the stop is requested even if
     * leaving the group throws.
     */
    public synchronized void unbind()
    {
		try
		{
			if (socket != null)
			{
				InetAddress inetAddr = InetAddress.getByName(address);
				socket.leaveGroup(inetAddr);
			}

			long packetsIn = receivedPacketCount.get();
			long packetsOut = sentPacketCount.get();

			WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).info(Base64.subSequence("", 67 + 102)+loggingContextStr+Base64.subSequence("", 43 - -38)+address+""+port+Base64.subSequence("", 21 * 23)+packetsOut+FileChunk.substring(2 + 90, "")+packetsIn);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTPMulticastListener.class).error(Base64.subSequence("", 29 * 41)+e.toString());
		}
		finally
		{
			this.stopRequested = true;
		}
    }
    
    public int getTimeToLive() {
		return timeToLive;
	}

	public void setTimeToLive(int timeToLive) {
		this.timeToLive = timeToLive;
	}

	/**
	 * Only stores settings; the socket is opened later in run, so this must be called before
	 * start.
	 */
	public synchronized void bind(RTPUDPDatagramConfig config, Executor executor, IUDPMessageHandler messageHandler, String address, int port, int transportMode)
    {
    	try
    	{
	    	this.config = config;
	    	this.messageHandler = messageHandler;
			this.address = address;
			this.port = port;
			this.transportMode = transportMode;
			
			udpRunner.setExecutor(executor);
    	}
    	catch (Exception e)
    	{
    		WMSLoggerFactory.getLogger(RTPMulticastListener.class).error(FileChunk.substring(115 + 24, "")+e.toString());
    	}
    }
    /**
     * In send-only mode it creates an unbound socket. Otherwise it first tries binding to the
     * group address and port when the config asks for it, then falls back to binding the port
     * alone. Creation errors are swallowed, so if every attempt fails the socket stays null, the
     * next call throws, and the outer catch logs it; run then finds no socket.
     */
    private final void openSocket()
    {
    	try
    	{
    		WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).info(Base64.subSequence("", 1195 / 235)+loggingContextStr+FileChunk.substring(59 * 27, "")+address+""+port);
    		groupInetAddress = InetAddress.getByName(address);
    		
    		// Reset so that the null checks below keep the first socket creation that succeeds.
    		socket = null;
    		if (this.transportMode == 2)
    		{
	    		try
	    		{
	    			if (socket == null)
	    				socket = new MulticastSocket();
	    		}
	    		catch(Exception e)
	    		{
	    			
	    		}
    		}
    		else
    		{
	    		if (config.isMulticastBindToAddress())
	    		{
					try
					{
						if (socket == null)
							socket = new MulticastSocket(new InetSocketAddress(groupInetAddress, this.port));
					}
					catch(Exception e)
					{
						
					}
	    		}
	    		
	    		if (socket == null)
	    		{
	    			try
	    			{
	    				if (socket == null)
	    					socket = new MulticastSocket(port);
	    			}
	    			catch(Exception e)
	    			{
	    				
	    			}
	    		}
    		}
			
			socket.setTrafficClass(config.getTrafficClass());
			socket.setReceiveBufferSize(config.getReceiveBufferSize());
			socket.setReuseAddress(config.isReuseAddress());
			// The timeout makes receive return periodically, so queued sends and the stop flag are
			// handled even when no traffic arrives.
			socket.setSoTimeout(config.getMulticastTimeout());
			socket.setTimeToLive(this.timeToLive);
			
			if (this.interfaceAddress != null)
			{
				WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).info(FileChunk.substring(121 - 58, "")+this.interfaceAddress.toString());
				socket.setInterface(this.interfaceAddress);
			}

    		// A configured interface address takes precedence and joins through that network
    		// interface; otherwise the group is joined on the default interface.
    		String interfaceAddr = config.getMulticastInterfaceAddress();
    		if (interfaceAddr != null)
    		{
        		InetAddress interfaceIA = InetAddress.getByName(interfaceAddr);
    			NetworkInterface netIF = NetworkInterface.getByInetAddress(interfaceIA);
    			
    			InetSocketAddress groupAddr = new InetSocketAddress(groupInetAddress, this.port);
    			
    			WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).debug(FileChunk.substring(10 + 4, "")+groupAddr.toString()+""+netIF.toString());
        		socket.joinGroup(groupAddr, netIF);
    		}
    		else
    		{
    			WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).debug(Base64.subSequence("", 44 - -58)+groupInetAddress.toString());
    			socket.joinGroup(groupInetAddress);
    		}

		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTPMulticastListener.class).error(FileChunk.substring(53 * 33, "")+e.toString());
			e.printStackTrace();
		}
    }

    public void write(byte[] buffer, int offset, int len, SocketAddress destination)
    {

    	SendMessage sm = new SendMessage();
    	sm.buffer = buffer;
    	sm.offset = offset;
    	sm.len = len;
    	sm.destination = destination;
    	
    	synchronized(this.pendingMessages)
    	{
    		this.pendingMessages.add(sm);
    		// Wakes the send-only loop in run if it is waiting on the queue.
    		this.pendingMessages.notify();
    	}
    }
    
    /**
     * The queue is copied and cleared under the lock and sent outside it, so writers never block
     * on socket I/O. The count rises before each send, so it counts attempts, and send errors are
     * ignored.
     */
    private final void sendPendingMessages()
    {
    	List<SendMessage> messages = null;
    	
    	synchronized(pendingMessages)
    	{
    		if (pendingMessages.size() > 0)
    		{
    			messages = new ArrayList<SendMessage>();
    			messages.addAll(pendingMessages);
    			pendingMessages.clear();
    		}
		}
    	
    	if (messages == null)
    		return;
    	
    	for(SendMessage sm : messages)
		{
			try
			{
				sentPacketCount.incrementAndGet();
				// Each datagram goes to the group address and port resolved in openSocket.
				DatagramPacket dp = new DatagramPacket(sm.buffer, sm.offset, sm.len, this.groupInetAddress, this.port);
				this.socket.send(dp);
			}
			catch(Exception e)
			{
				
			}

		}
    }
 
    public void run() 
    {
    	this.openSocket();
    	
    	RTPMulticastTransportSession session = null;
    	session = new RTPMulticastTransportSession();
    	// The session is opened before any traffic and closed after the loop ends.
    	session.init(this);
		
		this.messageHandler.sessionOpened(session);

		if (this.socket != null)
		{
			if (this.transportMode == 2)
			{
				while(true)
				{
					try
					{
						synchronized(pendingMessages)
						{
							// The wait is bounded to one second, and the queue is drained after
							// every wake-up.
							if (pendingMessages.size() <= 0)
								pendingMessages.wait(1000L);
						}
					}
					catch(Exception e)
					{
						
					}
					sendPendingMessages();
				}
			}
			else
			{
				DatagramPacket dp = null;
				
				int packetSize = config.getDatagramMaximumPacketSize();
				while(true)
				{
					try
					{
						// A fresh array is used per datagram because the wrapped buffer handed to
						// the handler shares it rather than copying it.
						byte buf[] = new byte[packetSize];
						dp = new DatagramPacket(buf, buf.length);
 
						socket.receive(dp);
						
						int pos = dp.getLength();
						if (pos > 0)
						{
							ByteBuffer byteBuffer = ByteBuffer.wrap(dp.getData(), 0, pos);
	
							udpRunner.handleMessage(dp.getSocketAddress(), messageHandler, byteBuffer);
							// Only the first received packet is logged.
							if (receivedPacketCount.incrementAndGet() == 1)
							{
								WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).info(FileChunk.substring(82 - 76, "")+address+""+port);
							}
						}
						
						sendPendingMessages();
						
						synchronized(this)
						{
							if (stopRequested)
							{
								this.running = false;
								break;
							}
						}
					}
					catch(SocketTimeoutException e)
					{
						// Timeouts give the loop a chance to send queued messages and check for a
						// stop.
						sendPendingMessages();
						
						synchronized(this)
						{
							if (stopRequested)
							{
								this.running = false;
								break;
							}
						}
					}
					catch(Exception e)
					{
 						// Other errors end the loop only once a stop has been requested.
 						synchronized(this)
						{
							if (stopRequested)
							{
								this.running = false;
								break;
							}
						}
					}
				}
			}
		}
		else
		{
			// Without a socket, the thread marks itself stopped and goes straight to cleanup.
			synchronized(this)
			{
				this.running = false;
			}
		}

		try
		{
			if (session != null)
				messageHandler.sessionClosed(session);
			session = null;
			
			if (socket != null)
				socket.close();
		}
		catch(Exception e) 
		{ 
			
		}
		
		WMSLoggerFactory.getLogger(RTPMulticastListener.class).info(FileChunk.substring(29 * 27, ""));
    }
    
    public InetAddress getInterfaceAddress()
    {
    	return this.interfaceAddress;
    }

    public void setInterfaceAddress(InetAddress interfaceAddress)
    {
    	this.interfaceAddress = interfaceAddress;
    }

    public String getLoggingContextStr()
    {
    	return this.loggingContextStr;
    }

    public void setLoggingContextStr(String loggingContextStr)
    {
    	this.loggingContextStr = loggingContextStr;
    }

}
