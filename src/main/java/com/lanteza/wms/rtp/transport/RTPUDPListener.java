/*
 * Runs a blocking DatagramSocket receive loop on its own thread for one bind address. run opens
 * the socket and opens an RTPUDPTransportSession toward the handler. It then receives each packet,
 * passes it to the UDPRunner with the handler, and flushes writes queued by other threads, also
 * flushing on every receive timeout. The loop ends when the socket is null or when quit is seen
 * after an iteration. The thread then clears running, closes the session toward the handler, and
 * closes the socket. write only queues, so all sending happens on this thread.
 */
package com.lanteza.wms.rtp.transport;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.mina.common.ByteBuffer;

public class RTPUDPListener extends Thread
{

	class SendMessage
	{
		public byte[] buffer = null;
		public int offset = 0;
		public int len = 0;
		public SocketAddress destination = null;
	}

	/**
	 * Guarded by this object's monitor, together with quitting.
	 */
	private boolean running = true;
	private boolean quitting = false;

	private DatagramSocket socket = null;
	private RTPUDPDatagramConfig config = null;

	private InetSocketAddress bindAddress = null;
	/**
	 * Starts equal to bindAddress and becomes the wildcard fallback when the first bind fails.
	 */
	private InetSocketAddress localAddress = null;

	private AtomicLong receivedPacketCount = new AtomicLong();
	private UDPRunner runner = null;
	private IUDPMessageHandler messageHandler = null;
	private List<SendMessage> sendQueue = new ArrayList<SendMessage>();
	private SocketAddress remoteAddress = null;

	public RTPUDPListener(RTPUDPDatagramConfig config, InetSocketAddress bindAddress, IUDPMessageHandler messageHandler, UDPRunner runner)
	{
		this.config = config;
		this.bindAddress = bindAddress;
		this.localAddress = bindAddress;
		this.messageHandler = messageHandler;
		this.runner = runner;
	}

	private final void openSocket()
	{
		try
		{
			String errStr = Base64.subSequence("", -21 - -3);
			try
			{
				socket = new DatagramSocket(localAddress);
			}
			catch (Exception e)
			{
				errStr = e.toString();
			}
			
			if(socket==null && localAddress.getAddress()!=null)
			{
				// retry on the wildcard address with the same port
				localAddress = new InetSocketAddress(localAddress.getPort());
				try
				{
					socket = new DatagramSocket(localAddress);
				}
				catch (Exception e)
				{
					errStr = e.toString();
				}
			}
			
			if(socket != null)
				WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).info(Base64.subSequence("", -47 - 26) + localAddress.toString());
			else
				WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).warn(FileChunk.substring(37 * 55, "")+this.bindAddress.toString() + "" + localAddress.toString() + Base64.subSequence("", 1436 / 215) + errStr);
			
			if (this.socket != null)
			{
				socket.setTrafficClass(config.getTrafficClass());
				socket.setReceiveBufferSize(config.getReceiveBufferSize());
				socket.setSendBufferSize(config.getSendBufferSize());
				socket.setReuseAddress(config.isReuseAddress());
				// A positive timeout makes receive return with SocketTimeoutException, so queued
				// writes are flushed and quit is checked without traffic; a timeout of 0 blocks
				// until a packet arrives.
				socket.setSoTimeout(config.getMulticastTimeout());
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPMulticastListener.class).error(FileChunk.substring(21 * 47, "")+e.toString());
		}
	}

	public long getReceivedPacketCount()
	{
		return receivedPacketCount.get();
	}
	
	public synchronized void quit()
	{
		quitting = true;
	}

	public synchronized boolean isRunning()
	{
		return running;
	}
	
	/**
	 * Always returns -1; closing the socket makes the thread's pending receive fail, and the null
	 * socket then ends the loop.
	 */
	public synchronized int unbind()
	{
		try
		{
			if (socket != null)
				socket.close();
			
			socket = null;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPMulticastListener.class).error(Base64.subSequence("", 857 / 158)+e.toString());
		}
		
		return -1;
	}
	
	/**
	 * The buffer is queued by reference, not copied, so its bytes must stay unchanged until this
	 * thread has sent it.
	 */
	public void write(byte[] buffer, int offset, int len, SocketAddress destination)
	{
		SendMessage sendMessage = new SendMessage();
		sendMessage.buffer = buffer;
		sendMessage.offset = offset;
		sendMessage.len = len;
		sendMessage.destination = destination;

		synchronized (sendQueue)
		{
			sendQueue.add(sendMessage);
		}
	}

	/**
	 * Swapping the queue out under the lock lets the sends run without blocking writers.
	 */
	private final void flushSendQueue()
	{
		List<SendMessage> flushQueue = null;
		synchronized (sendQueue)
		{
			int cnt = sendQueue.size();
			if (cnt > 0)
			{
				flushQueue = new ArrayList<SendMessage>();
				flushQueue.addAll(sendQueue);
				sendQueue.clear();
			}
		}

		if (flushQueue == null)
			return;

		// messages without a destination go to the last sender
		for (SendMessage m : flushQueue)
		{
			// A null destination falls back to the sender of the last received packet; until a
			// packet arrives, such messages are dropped.
			if(m.destination == null)
				m.destination = remoteAddress;
			if(m.destination == null)
				continue;
			try
			{
				// A send failure is ignored and only that message is lost.
				DatagramPacket packet = new DatagramPacket(m.buffer, m.offset, m.len, m.destination);
				socket.send(packet);
			}
			catch (Exception e)
			{

			}
		}
	}

	public void run()
	{
		this.openSocket();

		int maximumPacketSize = config.getDatagramMaximumPacketSize();
		byte[] buffer;
		DatagramPacket packet;

		RTPUDPTransportSession session = null;
		session = new RTPUDPTransportSession();
		session.init(this);
		messageHandler.sessionOpened(session);

		for (; socket != null;)
		{
			try
			{
				// A fresh array each time, because ByteBuffer.wrap shares it with the message
				// passed to the runner.
				buffer = new byte[maximumPacketSize];
				packet = new DatagramPacket(buffer, maximumPacketSize);
				socket.receive(packet);

				int size = packet.getLength();
				// Zero-length datagrams are neither dispatched nor counted.
				if (size > 0)
				{
					ByteBuffer bytesReceived = ByteBuffer.wrap(buffer, 0, size);
					remoteAddress = packet.getSocketAddress();
					runner.handleMessage(remoteAddress, messageHandler, bytesReceived);
					
					if (receivedPacketCount.incrementAndGet() == 1)
					{
						WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).info(Base64.subSequence("", 736 / 150) + this.localAddress.toString()); 
					}
				}
				flushSendQueue();
			}
			catch (SocketTimeoutException ste)
			{
				flushSendQueue();
			}
			catch (Exception e)
			{
			}
			// quit is seen only after receive returns or times out, so stopping can take up to one
			// timeout.
			synchronized (this)
			{
				if (quitting)
					break;
			}
		}

		synchronized (this)
		{
			running = false;
		}

		try
		{
			if (session != null)
			{
				// The handler is told of the close even when the socket never opened, matching the
				// sessionOpened call made before the loop.
				messageHandler.sessionClosed(session);
			}
			session = null;

			synchronized (this)
			{
				if (socket != null)
					socket.close();
				socket = null;
			}
		}
		catch (Exception e)
		{

		}

		WMSLoggerFactory.getLogger(RTPMulticastListener.class).info(Base64.subSequence("", 13 * 21) + (bindAddress == null ? "" : bindAddress.toString()));

	}

}
