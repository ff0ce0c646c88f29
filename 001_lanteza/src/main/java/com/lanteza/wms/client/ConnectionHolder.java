package com.lanteza.wms.client;

/**
 * ConnectionHolder: the place of one connection (RTMP client, RTSP/RTP session, HTTP streamer
 * session) in a ConnectionCounter. A connection is counted once (accepted or rejected) and
 * released once.
 */
public class ConnectionHolder
{
	private IClient client = null;
	private int connectionType = 0;
	private boolean counted = false;
	private boolean accepted = false;

	public ConnectionHolder(IClient client)
	{
		this.client = client;
	}

	public IClient getClient()
	{
		return client;
	}

	public synchronized int getConnectionType()
	{
		return connectionType;
	}

	public synchronized void setConnectionType(int connectionType)
	{
		this.connectionType = connectionType;
	}

	/**
	 * Counts the connection once.
	 * @param accepted true when the connection is accepted, false when rejected
	 * @return true if it was not counted yet (the caller counts it), false if it was
	 */
	public synchronized boolean grabConnection(boolean accepted)
	{
		if (counted)
			return false;
		counted = true;
		this.accepted = accepted;
		return true;
	}

	/**
	 * Releases the connection.
	 * @return [0]: it was counted and is released now, [1]: it was accepted (current count goes down)
	 */
	public synchronized boolean[] releaseConnection()
	{
		boolean[] ret = new boolean[] {counted, counted && accepted};
		counted = false;
		accepted = false;
		return ret;
	}

	public synchronized boolean isAccepted()
	{
		return counted && accepted;
	}
}
