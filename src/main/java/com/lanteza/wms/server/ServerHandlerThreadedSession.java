/*
 * Serializes one session's events onto an Executor. addEvent appends to a lock-guarded list and
 * submits this Runnable only when no drain is pending; run drains the list and calls the
 * ServerHandler method that matches each event's type code. The scheduled flag, read and written
 * only under the lock, keeps at most one drain task per session, so queued events reach the
 * handler in arrival order and one at a time. The protocol value, set from outside, decides
 * through isThreaded whether the caller queues events here at all.
 */
package com.lanteza.wms.server;

import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.LinkedList;
import java.util.concurrent.Executor;

import org.apache.mina.common.IdleStatus;
import org.apache.mina.common.IoSession;

public class ServerHandlerThreadedSession implements Runnable {
	
	private IoSession session = null;
	private ServerHandler handler = null;
	private Executor executor = null;
	private boolean scheduled = false;
	private Object lock = new Object();
	/**
	 * 0 means not yet known; it stays 0 until setProtocol is called.
	 */
	private int protocol = 0;
	private LinkedList<ServerHandlerEvent> events = new LinkedList<ServerHandlerEvent>();
	
	public boolean isThreaded()
	{
		// only these protocol types are handled on the executor
		return (protocol == 1 || protocol == 16 || protocol == 17);
	}
	
	public boolean isProtocolUnknown()
	{
		return (protocol == 0);
	}
	
	public void setProtocol(int protocol)
	{
		this.protocol = protocol;
	}
	
	public ServerHandlerThreadedSession(IoSession session, ServerHandler handler, Executor executor)
	{
		this.session = session;
		this.handler = handler;
		this.executor = executor;
	}
		
	public void addEvent(int eventType, Object message, IdleStatus idle, Throwable cause) {
		synchronized(lock) {
			
			// consecutive idle events are collapsed into one
			boolean skipEvent = false;
			
			// Only an idle event directly after another queued idle is dropped. For example, with
			// [4, 5] queued a new 5 is skipped, but with [5, 4] it is added.
			if(eventType == 5 && events.size() > 0)
				skipEvent = (events.getLast().getType() == 5);

			if(!skipEvent)
			{
				ServerHandlerEvent event = new ServerHandlerEvent(eventType, message, idle, cause);
				events.add(event);
				// Submits a drain only when none is pending; otherwise the running drain will pick
				// this event up.
				if (!scheduled) {
					scheduled = true;
					executor.execute(this);
				}
			}
		}
	}
	
	@Override
	public void run() {
		while (true) {
			ServerHandlerEvent next = null;
			synchronized(lock) {
				// Clearing scheduled inside the same lock as the empty poll means a concurrent
				// addEvent either lands before the poll and is drained, or sees scheduled false
				// and submits a new drain.
				next = events.poll();
				if (next == null) {
					scheduled = false;
					break;
				}
			}
			
			// Handler calls run outside the lock, so producers calling addEvent never wait on
			// handler work.
			try {
				switch(next.getType())
				{
					case 6:
						handler.exceptionCaught(session, next.getCause());
						break;
					case 4:
						handler.messageReceived(session, next.getMessage());
						break;
					case 3:
						handler.sessionClosed(session);
						break;
					case 1:
						handler.sessionCreated(session);
						break;
					case 5:
						handler.sessionIdle(session, next.getStatus());
						break;
					case 2:
						handler.sessionOpened(session);
						break;
				}
			} catch (Exception e) {
				// handle queue exception
				WMSLoggerFactory.getLogger(ServerHandlerThreadedSession.class).debug(Base64.subSequence("", 633 / 116) + e.toString());
			}
		}
	}
}
