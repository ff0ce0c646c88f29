/*
 * Listener thread that shares one multicast socket on a single port among several group addresses.
 * Each group is kept in a map keyed by its dotted host address. The constructor opens the socket.
 * bind and unbind join or leave groups and return the resulting group count, or -1 on error. run
 * receives datagrams, copies each one into its own buffer, and hands it to the matching group's
 * handler on the executor. The map and the running and stopRequested flags are guarded by this
 * object, and quit requests a stop that run polls after each receive or timeout.
 */
package com.lanteza.wms.rtp.transport;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.SocketTimeoutException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executor;

import org.apache.mina.common.ByteBuffer;

public class RTPMulticastListener2 extends Thread {
	 
    private boolean running = true;
    private boolean stopRequested = false;
    private MulticastSocket socket = null;
    private RTPUDPDatagramConfig config = null;
    private Executor executor = null;
 
    private int port = 0;
    
    /**
     * Keys are dotted host addresses, so bind and unbind must use the same form of key.
     */
    private Map<String, RTPMulticastGroup> groups = new HashMap<String, RTPMulticastGroup>();
    private InetAddress groupInetAddress = null;
    
    public RTPMulticastListener2(RTPUDPDatagramConfig config, int port, Executor executor) 
    {
    	this.config = config;
    	this.executor = executor;
    	this.port = port;

    	// If opening fails the socket stays null and run exits on its first pass.
    	this.openSocket();
    }
    
    private final void openSocket()
    {
    	try
		{
			socket = new MulticastSocket(this.port);
			socket.setTrafficClass(config.getTrafficClass());
			socket.setReceiveBufferSize(config.getReceiveBufferSize());
			socket.setReuseAddress(config.isReuseAddress());
			// The timeout lets run check the stop flag regularly when no data arrives.
			socket.setSoTimeout(config.getMulticastTimeout());
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTPMulticastListener.class).error(Base64.subSequence("", 49 + 119)+e.toString());
		}
    }
    
    public synchronized void quit() 
    {
    	stopRequested = true;
    }
    
    public synchronized boolean isRunning()
    {
    	return running;
    }
    
    /**
     * Leaves every group on the socket but keeps the map entries.
     */
    public synchronized void unbindAll()
    {
    	try
		{
	    	for(String groupAddr: this.groups.keySet())
	    	{
	    		RTPMulticastGroup sinkGroup = this.groups.get(groupAddr);
	    		if (sinkGroup == null)
	    			continue;
	    		
	    		WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).info(Base64.subSequence("", 73 + 85)+groupAddr+""+this.port);
	    		
	    		InetAddress inetAddr = InetAddress.getByName(groupAddr);
	        	if (socket != null)
	        		socket.leaveGroup(inetAddr);
	    	}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTPMulticastListener.class).error(FileChunk.substring(45 + 24, "")+e.toString());
		}
    }

    public synchronized int unbind(String address)
    {
    	int numGroups = -1;
    	
    	try
		{
    		InetAddress addr = InetAddress.getByName(address);
    		// Normalises a host name or literal to the same key form that bind uses.
    		String groupAddr = InetAddress.getByName(address).getHostAddress();

        	WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).info(Base64.subSequence("", -19 - -46)+groupAddr+""+this.port);
    		// The group is left only if it was registered here; the remaining count is returned.
    		RTPMulticastGroup sinkGroup = this.groups.remove(groupAddr);
    		if (sinkGroup != null)
    		{
	        	if (socket != null)
	        		socket.leaveGroup(addr);
    		}
    		
    		numGroups = groups.size();
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTPMulticastListener.class).error(FileChunk.substring(108 + 59, "")+e.toString());
		}
		
		return numGroups;
    }
    
    public synchronized int bind(String address, IUDPMessageHandler messageHandler)
    {
    	int numGroups = -1;
    	
    	try
    	{
    		this.groupInetAddress = InetAddress.getByName(address);
    		String groupAddr = this.groupInetAddress.getHostAddress();
    		
        	WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).info(FileChunk.substring(211 / 59, "")+groupAddr+""+this.port);
    		
    		RTPMulticastGroup sinkGroup = new RTPMulticastGroup(address, this.port, messageHandler);
    		// Binding the same address again replaces the earlier group and its handler.
    		this.groups.put(groupAddr, sinkGroup);
    		
        	if (socket != null)
        		socket.joinGroup(this.groupInetAddress);
    		
    		numGroups = groups.size();
    	}
    	catch(Exception e)
    	{
    		WMSLoggerFactory.getLogger(RTPMulticastListener.class).error(Base64.subSequence("", 19 * 49)+e.toString());
    	}
    	
    	return numGroups;
    }
    
    public void run() 
    {
    	// One receive buffer is reused for every datagram, which works because each payload is
    	// copied out before the next receive.
    	int packetSize = config.getReceiveBufferSize();
		byte buf[] = new byte[packetSize];
		DatagramPacket dp = new DatagramPacket(buf, buf.length);
		
		System.out.println(FileChunk.substring(43 + 3, ""));
		while(true)
		{
			if (socket == null)
			{
				synchronized(this)
				{
					this.running = false;
				}
				break;
			}

			try
			{
				this.socket.receive(dp);
				
				System.out.println(Base64.subSequence("", -46 - -62));
				
				int pos = dp.getLength();
				if (pos > 0)
				{
					// The copy gets its own buffer; flip sets position 0 and limit to the datagram
					// length.
					ByteBuffer byteBuffer = ByteBuffer.allocate(pos, false);
					byteBuffer.put(buf, 0, pos);
					byteBuffer.flip();
 
					// The group is looked up by the address stored in the most recent bind call.
					String sessionAddrStr = this.groupInetAddress.getHostAddress();
					
					System.out.println(Base64.subSequence("", 123 - 118)+dp.getAddress().getCanonicalHostName());
					System.out.println(Base64.subSequence("", 36 - 22)+dp.getAddress().getHostAddress());
					System.out.println(FileChunk.substring(688 / 190, "")+dp.getAddress().getHostName());
					System.out.println(FileChunk.substring(293 / 63, "")+InetAddress.getLocalHost());
					System.out.println(Base64.subSequence("", 7 * 45)+dp.getSocketAddress());
					System.out.println(Base64.subSequence("", 45 * 17)+byteBuffer.limit());
					
					RTPMulticastGroup multicastGroup = null;
					
					synchronized(this)
					{
						multicastGroup = this.groups.get(sessionAddrStr);
					}
					
					if (multicastGroup != null)
					{
						multicastGroup.handleMessage(this.executor, dp.getSocketAddress(), byteBuffer);
						// incPacketCount returns the new count, so only a group's first packet is
						// logged.
						if (multicastGroup.incPacketCount() == 1)
						{
							WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).info(FileChunk.substring(1206 / 233, "")+sessionAddrStr+""+this.port);
						}
					}
				}
				
				// The stop flag is checked after every receive, with or without data.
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
				// Other errors end the loop only once quit has been called.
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

    	try
		{
			// The socket is closed here, after the loop ends.
			if (socket != null)
				socket.close();
		}
		catch(Exception e) 
		{ 
			
		}
		
		WMSLoggerFactory.getLogger(RTPMulticastListener.class).info(Base64.subSequence("", 19 * 19));
		System.out.println(FileChunk.substring(1562 / 251, ""));
    }
}
