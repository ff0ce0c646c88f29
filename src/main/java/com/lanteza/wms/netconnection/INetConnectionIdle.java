package com.lanteza.wms.netconnection;

import org.apache.mina.common.IoSession;

/**
 * Handler of the session events of an outgoing net connection
 */
public interface INetConnectionIdle
{
	/**
	 * NetConnection calls onIdle at most once per idle frequency, and only with a session.
	 */
	public void onIdle(INetConnection connection, IoSession session);
	public void onSessionOpened(INetConnection connection, IoSession session);
	public void onSessionClosed(INetConnection connection, IoSession session);
}
