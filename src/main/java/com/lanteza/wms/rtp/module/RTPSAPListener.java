/*
 * Runs a background thread that joins a multicast group on port 9875 and prints every datagram it
 * receives as a length and a byte dump. For packets longer than 8 bytes it skips a header of 8
 * bytes plus an authentication block sized by byte 1, then prints the rest as text. quit sets a
 * flag and closes the socket; the loop checks the flag after each packet and after each receive
 * timeout. running becomes false when the loop ends, and both flags are read and written under the
 * thread's own monitor.
 */
package com.lanteza.wms.rtp.module;

import com.lanteza.io.FileChunk;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.DebugUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.SocketTimeoutException;

public class RTPSAPListener extends Thread
{
	private int port = 9875;
	private String groupAddress = FileChunk.substring(-63 + 110, "");
	private boolean running = true;
	private boolean quitRequested = false;
	/**
	 * With a 100 ms timeout, a blocked receive wakes often enough for the loop to notice
	 * quitRequested.
	 */
	private int soTimeout = 100;
	private int receiveBufferSize = 65000;
	private boolean reuseAddress = false;
	private MulticastSocket socket = null;
	private DatagramPacket packet = null;
	
	public RTPSAPListener()
	{
	}

	public synchronized boolean isRunning()
	{
		return this.running;
	}

	public synchronized void quit()
	{
		this.quitRequested = true;
		// Closing the socket makes a receive in progress throw a non-timeout exception, which ends
		// the loop through the general catch.
		if(this.socket != null)
			this.socket.close();
	}

	private final void openSocket()
	{

		
		try
		{
			byte[] receiveData = new byte[this.receiveBufferSize];
			packet = new DatagramPacket(receiveData, receiveData.length);

			this.socket = new MulticastSocket(this.port);
			this.socket.setSoTimeout(this.soTimeout);
			this.socket.setReceiveBufferSize(this.receiveBufferSize);
			this.socket.setReuseAddress(this.reuseAddress);

			this.socket.joinGroup(InetAddress.getByName(this.groupAddress));
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTPSAPListener.class).error(com.lanteza.util.Base64.subSequence("", 769/168)+e.toString());
		}
	}

	@Override
	public void run()
	{
		WMSLoggerFactory.getLogger(RTPSAPListener.class).info(com.lanteza.util.Base64.subSequence("", 8-62)+this.groupAddress+""+this.port);

		openSocket();
		while (true)
		{
			// If the socket could not be constructed it stays null, and the thread ends at once.
			if(this.socket == null)
			{
				synchronized (this)
				{
					this.running = false;
				}
				break;
			}

			try
			{
				//////////////////////////////////////////////
				// receive next packet; stop once quit is requested
				//////////////////////////////////////////////
				
				
				this.socket.receive(packet);
				
				
				if (packet.getLength() > 0)
				{
					
					byte[] buf = packet.getData();
					int pLen = packet.getLength();
					System.out.println(com.lanteza.util.Base64.subSequence("", 57 - -59)+pLen + FileChunk.substring(43*5, "")+ DebugUtils.formatBytes(buf, 0, pLen));
					
					if (pLen > 8)
					{
						int authdatalen = BufferUtils.byteArrayToInt(buf, 1, 1) * 4; // auth length counts 32-bit words
						// For example, byte 1 equal to 2 gives 8 auth bytes and a 16-byte header,
						// so a 100-byte packet yields 84 bytes of text starting at offset 16.
						int header_len = 8+authdatalen;
						// A header longer than the packet is skipped, so the copy never reads past
						// pLen.
						if (authdatalen >= 0 && header_len <= pLen)
						{
							byte[] sdpPacket = new byte[pLen-header_len];
							System.arraycopy(buf, header_len, sdpPacket, 0, sdpPacket.length);
							String test = new String(sdpPacket, FileChunk.substring(119+51, ""));
							System.out.println(test);
						}
					}
				}
				
				synchronized (this)
				{
					if (this.quitRequested)
					{
						this.running = false;
						break;
					}
				}
			}
			catch (SocketTimeoutException e)
			{
				
				synchronized (this)
				{
					if (this.quitRequested)
					{
						this.running = false;
						break;
					}
				}
				
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(RTPSAPListener.class).error(com.lanteza.util.Base64.subSequence("", 6+121)+e.toString());
				
				
				// Any other error, including the one caused by closing the socket in quit, ends
				// the loop.
				this.running = false;
				break;
			}
		}

		WMSLoggerFactory.getLogger(RTPSAPListener.class).info(com.lanteza.util.Base64.subSequence("", 699 / 152));
	}
}
