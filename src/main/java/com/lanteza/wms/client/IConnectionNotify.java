package com.lanteza.wms.client;

import java.util.Date;

/**
 * IConnectionNotify: told by a ConnectionCounter of each accepted, rejected and closed connection.
 */
public interface IConnectionNotify
{
	/**
	 * Called once for each connection the counter lets in.
	 */
	public void onAcceptConnection(ConnectionCounter counter, ConnectionHolder connectionHolder, Date time, long stamp);

	/**
	 * Called instead of onAcceptConnection when the connection is refused; reason tells why.
	 */
	public void onRejectConnection(ConnectionCounter counter, ConnectionHolder connectionHolder, int reason, Date time, long stamp);

	public void onDisconnect(ConnectionCounter counter, ConnectionHolder connectionHolder, boolean adjustCurrent, Date time, long stamp);
}
