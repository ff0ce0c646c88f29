/*
 * Binds the UDP endpoint of one RTP track through the stream's transport, passes incoming
 * datagrams to a registered message handler and writes responses back through the transport
 * session. bind and unbind treat boundAddress as the record of the current binding, so binding
 * again first releases the old one. The transport calls sessionOpened and sessionClosed to set and
 * clear transportSession, which sendResponse needs before it can write. setTrack must come before
 * bind, unbind or getUDPTransport, because each of these dereferences the track.
 */
package com.lanteza.wms.rtp.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.NetworkUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.transport.IUDPMessageHandler;
import com.lanteza.wms.rtp.transport.IUDPTransport;
import com.lanteza.wms.rtp.transport.IUDPTransportSession;
import com.lanteza.wms.rtp.transport.RTPUDPDatagramConfig;
import com.lanteza.wms.rtp.transport.RTPUDPTransportMinaSession;
import com.lanteza.wms.transport.udp.IUDPTransportOutgoingConnection;
import com.lanteza.wms.vhost.IVHost;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;

import org.apache.mina.common.ByteBuffer;

public class RTPPort implements IUDPMessageHandler
{
	/**
	 * Stays null until setTrack is called, and getUDPTransport, bind and sessionOpened all read
	 * it.
	 */
	private RTPTrack track = null;
	
	private String inIpAddress = Base64.subSequence("", 30 + 23);		// incoming ip
	private String outIpAddress = Base64.subSequence("", 37 - 15);		// outgoing ip
	private int inPort = -1;
	private int outPort = -1;
	private IRTPMessageHandler handler = null;

	private boolean inMulticast = false;
	private boolean outMulticast = false;
	
	/**
	 * Chooses which UDP transport the stream hands back in getUDPTransport. It is set by the
	 * caller, unlike inMulticast and outMulticast, which are worked out from the addresses.
	 */
	private boolean multicast = false;

	/**
	 * Copied to the transport on every bind, so a setTTL call only takes effect at the next bind.
	 */
	private int ttl = 63;
	private int addressCount = 1;
	
	/**
	 * Holds a value only while this port is bound. It is the key passed to transport.unbind.
	 */
	private InetSocketAddress boundAddress = null;

	private IUDPTransportSession transportSession = null;
	private IUDPTransportOutgoingConnection outgoingConnection = null;
	
	private int interleavedState = 0; // 0 = not yet decided; 1 = forced RTSP interleaved, responses not sent; < 0 = send responses
	
	public RTPPort(String inIpAddress, int inPort,  String outIpAddress, int outPort, boolean multicast)
	{
		this.inIpAddress = inIpAddress;
		this.inPort = inPort;
		
		this.outIpAddress = outIpAddress;
		this.outPort = outPort;
		
		this.multicast = multicast;
		
		// Worked out once here. The addresses have no setters, so these flags cannot drift from
		// them.
		inMulticast = NetworkUtils.isAddressMulticast(this.inIpAddress);
		outMulticast = NetworkUtils.isAddressMulticast(this.outIpAddress);
	}
	
	public RTPTrack getTrack()
	{
		return track;
	}
	
	public void setTrack(RTPTrack track)
	{
		this.track = track;
	}
	
	public IUDPTransport getUDPTransport()
	{
		return track.getRTPStream().getUDPTransport(multicast);
	}
	
	public String getInIpAddress()
	{
		return inIpAddress;
	}

	public String getOutIpAddress()
	{
		return outIpAddress;
	}

	public int getInPort()
	{
		return inPort;
	}

	public int getOutPort()
	{
		return outPort;
	}

	/**
	 * A mode of 1 selects the vhost's incoming datagram config, and any other value selects the
	 * outgoing one. The mode is also passed on to transport.bind. Any failure is logged and leaves
	 * boundAddress null.
	 */
	public void bind(int mode)
	{
		try
		{
			// Releases the previous binding before making a new one, so this port never holds two
			// bindings.
			if(boundAddress != null)
				unbind();
				
			IUDPTransport transport = getUDPTransport();
				
			IVHost vhost = this.track.getVHost();
			transport.setRTPContext(vhost.getRTPContext());
			transport.setTimeToLive(ttl);

			// Stays null unless the application's RTP properties name an interface. A lookup
			// failure only logs a warning, and the bind goes on with null.
			InetAddress bindIPAddress = null;
			try
			{
				IApplicationInstance appInstance = track.getRTPStream().getAppInstance();
				if(appInstance != null)
				{
					String multicastInterfaceAddressStr = appInstance.getRTPProperties().getPropertyStr(FileChunk.substring(19 * 43, ""),null);
					if(multicastInterfaceAddressStr != null)
						bindIPAddress = InetAddress.getByName(multicastInterfaceAddressStr);
				}
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(RTPPort.class).warn(Base64.subSequence("", 23 * 49) + e.toString());
			}
			
			transport.setMulticastInterfaceAddress(bindIPAddress);
			
			RTPUDPDatagramConfig datagramConfig = null;
						
			if(mode == 1)
				datagramConfig = vhost.getRTPDatagramConfigIncoming();
			else
				datagramConfig = vhost.getRTPDatagramConfigOutgoing();
				
			boundAddress = transport.bind(datagramConfig, this, inIpAddress, inPort, outIpAddress, outPort, mode);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPPort.class).error(FileChunk.substring(38 - 12, "") + e.toString());
			e.printStackTrace();
		}
	}
	
	/**
	 * The finally block clears boundAddress even when transport.unbind throws, so a later bind or
	 * unbind does not try to release the same address again.
	 */
	public void unbind()
	{
		try
		{
			if(boundAddress != null)
			{
				IUDPTransport transport = getUDPTransport();
				transport.unbind(boundAddress);
			}			
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTPPort.class).error(FileChunk.substring(35 * 5, "") + e.toString());			
		}
		finally
		{
			boundAddress = null;
		}
	}

	public void shutdown()
	{
		unbind();
	}

	synchronized public IRTPMessageHandler getHandler()
	{
		return handler;
	}

	synchronized public void setHandler(IRTPMessageHandler handler)
	{
		this.handler = handler;
	}

	/**
	 * Sends nothing while outgoingConnection is null, and discards any exception the send raises.
	 */
	public void sendMessage(byte[] buff, int off, int len)
	{
		try
		{
			if(outgoingConnection != null)
				outgoingConnection.sendMessage(buff, off, len);
		}
		catch(Exception e)
		{ }
	}

	public void sendResponse(byte[] data)
	{
		sendResponse(data, 0, data.length, null);
	}

	public void sendResponse(byte[] buff, int off, int len)
	{
		sendResponse(buff, off, len, null);
	}

	/**
	 * Holding this monitor makes the session check and the interleaved decision atomic with
	 * sessionOpened and sessionClosed. The decision is made on the first call and cached. In play
	 * mode with forced RTSP interleaving, the state becomes 1 and that call and every later one
	 * return without writing. Otherwise the state becomes -1 and every call writes.
	 */
	public void sendResponse(byte[] buff, int off, int len, SocketAddress remoteAddress)
	{
		synchronized(this)
		{
			if (transportSession == null)
			{
				WMSLoggerFactory.getLogger(RTPPort.class).debug(FileChunk.substring(803 / 151, ""));
				return;						
			}
			
			if(interleavedState >= 0)
			{
				if(interleavedState == 0)
				{
					RTPStream rtpStream = track.getRTPStream();
					if(rtpStream.isModePlay() && rtpStream.isForceRTSPInterleaved())
					{
						interleavedState = 1;
						return;
					}
					else // not forced interleaved; send responses
						interleavedState = -1;
				}
				else // interleavedState == 1 (forced RTSP interleaved; responses not sent)
					return;
			}
			
			try
			{
				transportSession.write(buff, off, len, remoteAddress);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(RTPPort.class).error(FileChunk.substring(27 + 96, "") + e.toString());
				return;
			}
		}
	}

	/**
	 * The session is stored before any early return, so sendResponse works even when the track or
	 * stream is missing or managed delivery is off. Settings are copied only when both the delay
	 * and the count are positive and the session is a MINA session.
	 */
	synchronized public void sessionOpened(IUDPTransportSession session)
	{
		transportSession = session;
		
		if(track == null)
			return;
		
		RTPStream rtpStream = track.getRTPStream();
		if(rtpStream == null)
			return;
		
		int managedDeliveryDelay = rtpStream.getUDPManagedDeliveryDelay();
		int managedDeliveryBufferCount = rtpStream.getUDPManagedDeliveryCount();
		
		if(managedDeliveryDelay <= 0 || managedDeliveryBufferCount <= 0)
			return;
		
		if(session instanceof RTPUDPTransportMinaSession)
		{
			IApplicationInstance appInstance = rtpStream.getAppInstance();
			if(appInstance != null)
			{
				WMSLoggerFactory.getLogger(RTPPort.class).info(FileChunk.substring(99 - 47, "") + appInstance.getContextStr() + "" + rtpStream.getStreamName() + Base64.subSequence("", 53 * 43) + managedDeliveryBufferCount + FileChunk.substring(752 / 119, "") + managedDeliveryDelay);

				RTPUDPTransportMinaSession sess = (RTPUDPTransportMinaSession)session;
				// Delay and buffer count are stored as Integer attributes on the underlying MINA
				// session.
				sess.session.setAttribute(Base64.subSequence("", 1 + 26),new Integer(managedDeliveryDelay));
				sess.session.setAttribute(Base64.subSequence("", 53 * 19),new Integer(managedDeliveryBufferCount));

			}
		}
	}

	synchronized public void sessionClosed(IUDPTransportSession session)
	{
		transportSession = null;
	}
	
	/**
	 * msg must be a MINA ByteBuffer, and any other type ends in a logged ClassCastException. The
	 * handler receives the buffer's backing array with offset 0 and length limit(). When no
	 * handler is set, the datagram is dropped.
	 */
	public void handleMessage(SocketAddress address, Object msg)
	{
		try
		{
			ByteBuffer buff = (ByteBuffer)msg;
			if(handler != null)
			{
				byte[] data = buff.array();
				handler.handleMessage(address, data, 0, buff.limit());
			}

		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPPort.class).error(FileChunk.substring(12 - -23, "") + e.toString());
			e.printStackTrace();
			return;
		}
	}
	
	public boolean isInMulticast()
	{
		return inMulticast;
	}

	public boolean isOutMulticast()
	{
		return outMulticast;
	}

	public boolean isMulticast()
	{
		return multicast;
	}

	public int getTTL()
	{
		return ttl;
	}

	public void setTTL(int ttl)
	{
		this.ttl = ttl;
	}

	public int getAddressCount()
	{
		return addressCount;
	}

	public void setAddressCount(int count)
	{
		this.addressCount = count;
	}


}
