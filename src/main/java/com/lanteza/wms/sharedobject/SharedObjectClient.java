package com.lanteza.wms.sharedobject;

import com.lanteza.wms.client.Client;

import java.io.ByteArrayOutputStream;

/**
 * A client connected to a shared object: the shared object version it was
 * last brought up to and the events waiting to be sent to it alone.
 */
public class SharedObjectClient
{
	private Client client = null;
	/**
	 * -1 until the first getClientUpdates, which sets the shared object version.
	 */
	private int version = -1;
	/**
	 * version and connected are changed only under the shared object's lock.
	 */
	private boolean connected = false;
	private ByteArrayOutputStream pendingEvents = new ByteArrayOutputStream();

	public SharedObjectClient(Client client)
	{
		this.client = client;
	}

	public Client getClient()
	{
		return client;
	}

	/**
	 * Shared object version this client has been sent (-1: nothing yet)
	 */
	public int getVersion()
	{
		return version;
	}

	public void setVersion(int version)
	{
		this.version = version;
	}

	/**
	 * True once the connect (use success) event went out to the client
	 */
	public boolean isConnected()
	{
		return connected;
	}

	public void setConnected(boolean connected)
	{
		this.connected = connected;
	}

	/**
	 * Synchronized on this object, apart from the shared object's lock.
	 */
	public synchronized void addEvent(byte[] event)
	{
		pendingEvents.write(event, 0, event.length);
	}

	/**
	 * The events waiting for this client; the queue is emptied
	 */
	public synchronized byte[] takeEvents()
	{
		// Read and reset under one lock, so an event added meanwhile lands in this batch or the
		// next, never lost.
		byte[] events = pendingEvents.toByteArray();
		pendingEvents.reset();
		return events;
	}
}
