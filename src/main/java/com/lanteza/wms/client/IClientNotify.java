package com.lanteza.wms.client;

/**
 * IClientNotify: told when an RTMP client connects, is accepted or rejected, and disconnects.
 */
public interface IClientNotify
{
	public void onClientConnect(IClient client);

	/**
	 * Accept or reject reports the outcome of a connect.
	 */
	public void onClientAccept(IClient client);

	public void onClientReject(IClient client);

	public void onClientDisconnect(IClient client);
}
