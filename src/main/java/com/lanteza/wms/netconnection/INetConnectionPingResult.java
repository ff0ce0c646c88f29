package com.lanteza.wms.netconnection;

/**
 * Handler of the answer (or the time out) of a ping sent on an outgoing net connection
 */
public interface INetConnectionPingResult
{
	/**
	 * pingSnapshot is the value that ping returned for this ping.
	 */
	public void onResult(INetConnection connection, long pingTime, int pingSnapshot, boolean isValid);
}
