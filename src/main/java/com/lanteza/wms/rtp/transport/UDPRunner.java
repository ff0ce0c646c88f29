package com.lanteza.wms.rtp.transport;

import com.lanteza.wms.logging.WMSLoggerFactory;

import java.net.SocketAddress;
import java.util.LinkedList;
import java.util.concurrent.Executor;

/**
 * Hands the datagrams of one socket to their message handler on an executor while keeping
 * their order: messages are queued and drained by at most one executor task at a time.
 * Without an executor they are handled on the calling thread.
 */
public class UDPRunner
{
	class Message
	{
		SocketAddress address;
		IUDPMessageHandler handler;
		Object message;

		Message(SocketAddress address, IUDPMessageHandler handler, Object message)
		{
			this.address = address;
			this.handler = handler;
			this.message = message;
		}
	}

	private Executor executor = null;
	private LinkedList<Message> queue = new LinkedList<Message>();
	/**
	 * True while a drain task is scheduled or running; read and written only under the queue lock.
	 */
	private boolean draining = false;

	private Runnable drainTask = new Runnable()
	{
		public void run()
		{
			drain();
		}
	};

	public void setExecutor(Executor executor)
	{
		this.executor = executor;
	}

	public void handleMessage(SocketAddress address, IUDPMessageHandler handler, Object message)
	{
		if (handler == null)
			return;
		if (executor == null)
		{
			handle(new Message(address, handler, message));
			return;
		}
		boolean start = false;
		synchronized (queue)
		{
			queue.add(new Message(address, handler, message));
			// Only the caller that sets draining starts a task, so at most one task drains and
			// order is kept.
			if (!draining)
			{
				draining = true;
				start = true;
			}
		}
		if (start)
			executor.execute(drainTask);
	}

	private void drain()
	{
		while (true)
		{
			Message message = null;
			synchronized (queue)
			{
				message = queue.poll();
				// draining is cleared under the same lock as the empty check, so a message added
				// meanwhile starts a new task rather than waiting unhandled.
				if (message == null)
				{
					draining = false;
					return;
				}
			}
			handle(message);
		}
	}

	private void handle(Message message)
	{
		try
		{
			message.handler.handleMessage(message.address, message.message);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(UDPRunner.class).error("UDPRunner.handleMessage: " + e.toString());
		}
	}
}
