/*
 * Abstract read-only view of a connection or licence counter: current, total, accepted and
 * rejected counts, the times of the last accept, reject and disconnect, and a time and stamp for
 * the last rejection of each reason code.
 */
package com.lanteza.wms.client;

import java.util.Date;

/**
 * ConnectionCounterBase: what every connection or licence counter tells (ConnectionCounter,
 * ConnectionCounterSimple, LicenseCounter).
 */
public abstract class ConnectionCounterBase
{
	public ConnectionCounterBase()
	{
	}

	public abstract long getCurrent();

	public abstract long getTotal();

	public abstract long getTotalAccepted();

	public abstract long getTotalRejected();

	public abstract Date getLastConnectAcceptedTime();

	public abstract Date getLastConnectRejectedTime();

	public abstract Date getLastDisconnectTime();

	public abstract Date getLastConnectRejectedByReasonTime(int reason);

	public abstract long getLastConnectRejectedByReasonStamp(int reason);
}
