package com.lanteza.wms.client;

/**
 * ConnectionHolder: the place of one connection (RTMP client, RTSP/RTP session, HTTP streamer
 * session) in a ConnectionCounter. A connection is counted once (accepted or rejected) and
 * released once, as a LicenseHolder is in a LicenseCounter.
 */
public class ConnectionHolder extends LicenseHolder
{
	/**
	 * The client is fixed at construction.
	 */
	private IClient client = null;
	/**
	 * The type stays 0 until it is set; both accessors are synchronized, so a type set on one
	 * thread is seen on others.
	 */
	private int connectionType = 0;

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

}
