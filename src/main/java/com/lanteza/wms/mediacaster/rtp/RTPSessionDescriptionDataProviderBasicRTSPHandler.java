/*
 * Forwards MINA events for one connection to a worker: open, close, incoming data and idle each
 * call the matching worker callback. Exceptions are logged at debug level and the session is
 * closed, after which MINA delivers sessionClosed and the worker's onClose runs.
 */
package com.lanteza.wms.mediacaster.rtp;

import com.lanteza.io.FileChunk;
import com.lanteza.wms.logging.WMSLoggerFactory;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IdleStatus;
import org.apache.mina.common.IoHandlerAdapter;
import org.apache.mina.common.IoSession;

public class RTPSessionDescriptionDataProviderBasicRTSPHandler extends IoHandlerAdapter
{
	RTPSessionDescriptionDataProviderBasicRTSPWorker worker = null;
	public RTPSessionDescriptionDataProviderBasicRTSPHandler(RTPSessionDescriptionDataProviderBasicRTSPWorker worker)
	{
		this.worker = worker;
	}

	/**
	 * IoHandler interface implementation
	 */

	public void sessionCreated(IoSession session)
	{
	}

	public void sessionOpened(IoSession session)
	{
		worker.onOpen(session);
	}

	public void sessionClosed(IoSession session)
	{
		worker.onClose(session);
	}

	public void messageReceived(IoSession session, Object msg)
	{
		// The cast assumes the filter chain delivers raw ByteBuffer messages. Any other type
		// throws ClassCastException, which MINA routes to exceptionCaught.
		worker.onMessage(session, (ByteBuffer) msg);
	}

	public void sessionIdle(IoSession session, IdleStatus status)
	{
		worker.onIdle(session);
	}

	@Override
	public void exceptionCaught(IoSession session, Throwable cause)
	{
		WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPHandler.class).debug(FileChunk.substring(-16 - -10, "") + cause.toString()); 
		session.close();
	}

}
