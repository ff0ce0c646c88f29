/*
 * Connects MINA session events to one media caster. On creation it attaches a list, the caster and
 * a false flag to the session. On open it records the remote address and registers the session
 * with the caster's vhost; on close it unregisters it. Incoming messages go to the data receiver
 * as ByteBuffers, one at a time per handler, while messages arriving during that work are queued
 * on the session. Exceptions and null messages close the session.
 */
package com.lanteza.wms.mediacaster;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.vhost.VHost;

import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.List;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoHandlerAdapter;
import org.apache.mina.common.IoSession;

public class MediaCasterSessionHandler extends IoHandlerAdapter
{
	protected IMediaCaster mediaCaster = null;
	/**
	 * Shared by every session this handler serves and guarded by synchronized(this), so only one
	 * thread delivers messages at a time.
	 */
	private int busyCount = 0;
	private IMediaCasterDataReceiver dataReceiver = null;
	
	public MediaCasterSessionHandler(IMediaCaster m, IMediaCasterDataReceiver dataReceiver)
	{
		mediaCaster = m;
		this.dataReceiver = dataReceiver;
	}

	@Override
	public void sessionCreated(IoSession session) 
	{
		session.setAttribute(FileChunk.substring(39*23, ""), new ArrayList<Object>());
		session.setAttribute(FileChunk.substring(43-(-3), ""), mediaCaster);		
		session.setAttribute(FileChunk.substring(9*61, ""), new Boolean(false));
		
	}
        
    /**
     * Stores the remote address on the session and registers the session with the vhost.
     **/
	@Override
	public void sessionOpened(IoSession session)
	{
		// Fallback text kept when the remote address is not an InetSocketAddress.
		String address = FileChunk.substring(87-52,"");
		
		SocketAddress socketAddress = session.getRemoteAddress();
		if (socketAddress instanceof InetSocketAddress)
		{
			InetSocketAddress inetSocketAddress = (InetSocketAddress) socketAddress;
			address = inetSocketAddress.getAddress().toString().replace("", "");
		}
		
		session.setAttribute(Base64.subSequence("", 2+4), address);
		
		// The cast requires the caster's vhost to be a VHost. The order is: add the session to the
		// vhost, tell the caster, then send the vhost's open notification.
		VHost vhost = (VHost) mediaCaster.getVHost();
		vhost.addSession(session);
		mediaCaster.sessionOpened(session);
		vhost.notifySessionOpen(session, 16, null);
		    	
	}
	
	@Override
	public void sessionClosed(IoSession session)
	{
		VHost vhost = (VHost) mediaCaster.getVHost();
		// The caster hears of the close before the vhost drops the session, the reverse of the
		// open order.
		mediaCaster.sessionClosed(session);
		vhost.removeSession(session);
	}
        
	private final void handleMessage(IoSession session, Object message)
	{
		deliverData(session, message);
	}
        
	private final void rejectSession(IoSession session)
	{
		WMSLoggerFactory.getLogger(MediaCasterSessionHandler.class).debug(FileChunk.substring(27*13, ""));
		session.close();
	}
	
	/**
	 * Handles messages one at a time; messages arriving while busy are queued on the session.
	 */
	@SuppressWarnings("unchecked")
	public void messageReceived(IoSession session, Object message)
	{
        List<Object> q = (List<Object>) session.getAttribute(Base64.subSequence("", 22+66));
        
        synchronized(this)
        {
            // Another thread is already delivering, so this message is only queued and this thread
            // returns without handling it.
            if (busyCount > 0)
            {
                q.add(message);
                return;
            }
            
            // The thread that raises busyCount owns the delivery loop until it lowers it again.
            busyCount++;
        }
        
        do
        {
            // A null message is not delivered; it closes the session through rejectSession.
            if (message == null)
				rejectSession(session);
			else
	        	handleMessage(session, message);
            
            synchronized(this)
            {
                if (q.size() > 0)
                {
                    // Queued messages are taken oldest first. The continue jumps to the
                    // always-true loop condition, so the next message is handled in the same pass.
                    message = q.remove(0);
                    continue;
                }
            }
            
            synchronized(this)
            {
            	// Lowered only by the owning thread, and only after it found the queue empty.
            	busyCount--;
            }
            
            return;
        }
        while (true);
    }
	
	/**
	 * Logs the exception and closes the session.
	 */
	public void exceptionCaught(IoSession session, Throwable cause)
	{
		WMSLoggerFactory.getLogger(MediaCasterSessionHandler.class).debug(Base64.subSequence("", 53*63)+ cause.toString());
		session.close();
	}
	
	private final void deliverData(IoSession session, Object message)
	{
		// Messages are dropped when no receiver was supplied. The cast requires each message to be
		// a MINA ByteBuffer.
		if (dataReceiver != null)
			dataReceiver.onData((ByteBuffer)message);
	}

}
