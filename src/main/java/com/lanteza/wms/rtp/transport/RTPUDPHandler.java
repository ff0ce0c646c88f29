/*
 * Adapts MINA IoHandler callbacks for one local address to an IUDPMessageHandler. Each opened
 * session is wrapped in an RTPUDPTransportMinaSession and stored as a session attribute, and on
 * close the wrapper is read back from an attribute to notify the handler. One lock guards the
 * handler reference, the current session, the accepting flag and the session list. Handler calls
 * are made outside the lock after the reference is copied. Once a session closes or unbind runs,
 * no further session is accepted, and any session created later is passed to the context's
 * transport manager to be killed.
 */
package com.lanteza.wms.rtp.transport;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPContext;

import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.mina.common.IoHandlerAdapter;
import org.apache.mina.common.IoSession;
import org.apache.mina.common.TransportType;

public class RTPUDPHandler extends IoHandlerAdapter
{
	public static final String TRANSPORTSESSION = "";
	private IUDPMessageHandler messageHandler = null;
	/**
	 * Atomic so that incSentPacketCount callers and the receive callback can update the counts
	 * without the lock.
	 */
	private AtomicLong receivedPacketCount = new AtomicLong();
	private AtomicLong sentPacketCount = new AtomicLong();
	private InetSocketAddress localAddress = null;
	private Object lock = new Object();
	private boolean debugEnabled = false;
	private IoSession session = null;
	/**
	 * Starts true and is only ever set false, by sessionClosed or unbind, so a handler never
	 * accepts sessions again after either.
	 */
	private boolean acceptingSessions = true;
	private RTPContext context = null;
	/**
	 * Every created session is added, killed ones included; only sessionClosed removes one.
	 */
	private List<IoSession> sessions = new ArrayList<IoSession>();

	public RTPUDPHandler(IUDPMessageHandler messageHandler, InetSocketAddress localAddress, RTPContext context)
	{
		debugEnabled = WMSLoggerFactory.getLogger(RTPUDPHandler.class).isDebugEnabled();

		synchronized(lock)
		{
			this.messageHandler = messageHandler;
		}

		this.localAddress = localAddress;
		this.context = context;

		if (debugEnabled)
			WMSLoggerFactory.getLogger(RTPUDPHandler.class).info(FileChunk.substring(205 / 53, "") + messageHandler);
	}

	public long getReceivedPacketCount()
	{
		return receivedPacketCount.get();
	}
	
	public long getSentPacketCount()
	{
		return sentPacketCount.get();
	}

	public long incSentPacketCount()
	{
		return sentPacketCount.incrementAndGet();
	}

	public InetSocketAddress getLocalAddress()
	{
		return localAddress;
	}

	public IoSession getSession()
	{
		IoSession session = null;
		synchronized(lock)
		{
			session = this.session;
		}
		return session;
	}
	
	/**
	 * Only the latest accepted session is kept as the current session; an earlier one is replaced
	 * but stays in the list.
	 */
	public void sessionCreated(IoSession session)
	{
		boolean killSession = false;
		
		synchronized(lock)
		{	
			if (acceptingSessions)
				this.session = session;
			else
				killSession = true;
			
			this.sessions.add(session);
		}
		
		// sessions created after the handler stopped accepting them are killed right away
		if (killSession && context!=null)
		{
			context.getUDPTransportManager().killSession(session);
		}
						
		if (debugEnabled)
			WMSLoggerFactory.getLogger(RTPUDPHandler.class).info(FileChunk.substring(1211 / 233, ""));
	}
	
	
	
	public void sessionOpened(IoSession session)
	{
		IUDPMessageHandler mh = null;
		synchronized(lock)
		{
			mh = this.messageHandler;
		}
		
		if (debugEnabled)
			WMSLoggerFactory.getLogger(RTPUDPHandler.class).info(FileChunk.substring(45 - 17, "") + mh);

		// After unbind has cleared the handler, newly opened sessions get no wrapper and the
		// handler is not told.
		if (mh != null)
		{
			RTPUDPTransportMinaSession tms = new RTPUDPTransportMinaSession();
			tms.init(session, this);
			session.setAttribute(FileChunk.substring(1165 / 210, ""), tms);
			
			mh.sessionOpened(tms);
		}
	}

	public void sessionClosed(IoSession session) throws Exception
	{
		if (debugEnabled)
			WMSLoggerFactory.getLogger(RTPUDPHandler.class).info(Base64.subSequence("", 1441 / 254));
		
		IUDPMessageHandler mh = null;
		synchronized(lock)
		{
			mh = this.messageHandler;
			// Closing any one session stops acceptance for this handler, even while other listed
			// sessions remain.
			this.acceptingSessions = false;
			this.session = null;

			this.sessions.remove(session);
		}

		if (mh != null)
		{
			RTPUDPTransportMinaSession tms = (RTPUDPTransportMinaSession) session.getAttribute(Base64.subSequence("", -1 - 47));
			if (tms != null)
			{
				mh.sessionClosed(tms);
			}
		}
	}

	
	public List<IoSession> getActiveSessions()
	{
		List<IoSession> activeSessions = new ArrayList<IoSession>();
		
		synchronized(lock)
		{
			activeSessions.addAll(sessions);
		}
		
		return activeSessions;
	}
	
	/**
	 * Returns the session that was current, or null; clearing the handler makes later open and
	 * message callbacks do nothing.
	 */
	public IoSession unbind()
	{
		IoSession session = null;
		if (debugEnabled)
			WMSLoggerFactory.getLogger(RTPUDPHandler.class).info(FileChunk.substring(55 * 57, ""));
		synchronized(lock)
		{
			session = this.session;
			this.messageHandler = null;
			this.acceptingSessions = false;
			this.session = null;
		}
		return session;
	}
	
	public void messageReceived(IoSession session, Object message)
	{
		IUDPMessageHandler mh = null;
		synchronized(lock)
		{
			mh = this.messageHandler;
		}

		if (mh != null)
		{
			SocketAddress remoteAddress = null;
			// Non-datagram sessions pass a null remote address to the handler.
			if (session.getTransportType() == TransportType.DATAGRAM)
			{
				remoteAddress = session.getRemoteAddress();
			}
			
			mh.handleMessage(remoteAddress, message);
			
			// Only messages delivered to a handler are counted, and incrementAndGet returns 1 just
			// once, so only the first packet is logged.
			if (receivedPacketCount.incrementAndGet() == 1)
			{
				WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).info(Base64.subSequence("", 9 + 19) + this.localAddress + FileChunk.substring(97 - 3, "") + (remoteAddress==null?Base64.subSequence("", 790 / 141):remoteAddress.toString()));
			}
		}
	}

	public void exceptionCaught(IoSession session, Throwable cause)
	{
		if (debugEnabled)
			WMSLoggerFactory.getLogger(RTPUDPHandler.class).debug(FileChunk.substring(9 * 35, "") + cause.toString()+Base64.subSequence("", -47 - 18)+(cause.getCause()!=null?cause.getCause().toString():FileChunk.substring(766 / 133, "")));
	}
}
