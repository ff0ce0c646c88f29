/*
 * Notifies the listeners stored on a session when a write request passes this filter, and again
 * when the request's future completes. addWriteListener and clearWriteListeners change the
 * per-session list while holding the session's monitor. filterWrite takes a snapshot under that
 * same monitor, so a listener added later does not see requests already under way. The request is
 * passed on to the next filter whether or not the session has listeners.
 */
package com.lanteza.wms.server;

import java.util.ArrayList;
import java.util.List;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoFilterAdapter;
import org.apache.mina.common.IoFuture;
import org.apache.mina.common.IoFutureListener;
import org.apache.mina.common.IoSession;
import org.apache.mina.common.support.IWriteListener;

/**
 * Tells a session's write listeners (kept as a session attribute) of each write request: when it is
 * queued and when it has been written. Stands first in the filter chain of the server's
 * acceptors, so the listeners see the encoded bytes.
 */
public class WriteListenerFilter extends IoFilterAdapter
{
	public static final String WRITELISTENERS = WriteListenerFilter.class.getName()+".writeListeners";

	public static void addWriteListener(IoSession session, IWriteListener writeListener)
	{
		synchronized(session)
		{
			getListeners(session, true).add(writeListener);
		}
	}

	public static void clearWriteListeners(IoSession session)
	{
		synchronized(session)
		{
			session.removeAttribute(WRITELISTENERS);
		}
	}

	/**
	 * Callers hold the session's monitor. When create is false, this returns null if no listener
	 * was ever added, not an empty list.
	 */
	@SuppressWarnings("unchecked")
	private static List<IWriteListener> getListeners(IoSession session, boolean create)
	{
		List<IWriteListener> listeners = (List<IWriteListener>)session.getAttribute(WRITELISTENERS);
		if (listeners == null && create)
		{
			listeners = new ArrayList<IWriteListener>();
			session.setAttribute(WRITELISTENERS, listeners);
		}
		return listeners;
	}

	private static List<IWriteListener> copyListeners(IoSession session)
	{
		synchronized(session)
		{
			List<IWriteListener> listeners = getListeners(session, false);
			// The copy lets filterWrite and the completion callback loop without the lock while
			// addWriteListener changes the stored list.
			return listeners == null ? null : new ArrayList<IWriteListener>(listeners);
		}
	}

	@Override
	public void filterWrite(NextFilter nextFilter, final IoSession session, final WriteRequest writeRequest) throws Exception
	{
		final List<IWriteListener> listeners = copyListeners(session);
		if (listeners != null)
		{
			for(IWriteListener listener : listeners)
				listener.onQueWriteRequest(writeRequest);

			final Object message = writeRequest.getMessage();
			// The byte count is taken here, before the request goes further down the chain.
			// Messages that are not a ByteBuffer report 0.
			final long size = (message instanceof ByteBuffer) ? ((ByteBuffer)message).remaining() : 0;
			// Once the future completes, each listener in the snapshot gets the written callback
			// and then the complete callback, in that order.
			writeRequest.getFuture().addListener(new IoFutureListener()
			{
				public void operationComplete(IoFuture future)
				{
					for(IWriteListener listener : listeners)
					{
						listener.onWriteWriteRequest(writeRequest, size);
						listener.onCompleteWriteRequest(writeRequest);
					}
				}
			});
		}
		nextFilter.filterWrite(session, writeRequest);
	}
}
