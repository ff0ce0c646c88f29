package com.lanteza.wms.client;

import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.request.RequestData;
import com.lanteza.wms.request.RequestProcessData;
import com.lanteza.wms.request.RequestProcessFunctions;
import com.lanteza.wms.vhost.IVHost;

import java.util.ArrayList;
import java.util.List;

import org.apache.mina.common.ByteBuffer;

/**
 * ClientWorker: turns the RTMP bytes a client sent into request functions and runs them.
 * As a Runnable it works off the client's queued request data on a vhost thread.
 */
public class ClientWorker implements Runnable
{
	private IVHost vhost = null;
	private Client client = null;
	private boolean running = false;
	private Thread thread = null;

	public ClientWorker(IVHost vhost, Client client)
	{
		this.vhost = vhost;
		this.client = client;
	}

	/**
	 * Parses len bytes of buffer at offset into request functions (partial ones stay with the
	 * client until their rest comes) and processes the complete ones.
	 */
	public static void processNextReq(IVHost vhost, Client client, ByteBuffer buffer, int offset, int len)
	{
		List<Object> functions = new ArrayList<Object>();
		RequestProcessData.processNextRequest(vhost, client, buffer, offset, len, functions);
		client.touch();
		RequestProcessFunctions.processFunctions(vhost, client, functions);
		client.touch();
	}

	public void run()
	{
		synchronized (this)
		{
			thread = Thread.currentThread();
		}
		try
		{
			while (true)
			{
				RequestData rd;
				// the client queues under this worker's lock: an empty queue stops the worker at once, so a request added after it is not left waiting
				synchronized (this)
				{
					rd = client.getNextRequestData();
					if (rd == null)
					{
						thread = null;
						running = false;
						return;
					}
				}

				if (rd.getOverrideFunctions() != null)
					RequestProcessFunctions.processFunctions(vhost, client, rd.getOverrideFunctions());
				else
					processNextReq(vhost, client, rd.getRequestBytes(), rd.getRequestSrc(), rd.getRequestLength());
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ClientWorker.class).error("ClientWorker.run: " + e.toString());
		}
		finally
		{
			synchronized (this)
			{
				if (thread == Thread.currentThread())
				{
					thread = null;
					running = false;
				}
			}
		}
	}

	public synchronized boolean isRunning()
	{
		return running;
	}

	public synchronized void setRunning(boolean running)
	{
		this.running = running;
	}

	public synchronized Thread getThread()
	{
		return thread;
	}
}
