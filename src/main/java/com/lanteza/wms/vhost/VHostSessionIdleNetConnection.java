/*
 * Idle check for net-connection sessions that delegates to the INetConnection held in a session
 * attribute. It runs the connection's idle handling once its idle frequency has elapsed since the
 * last idle time, and on every call it also runs the ping-timeout and last-idle-ping checks.
 */
package com.lanteza.wms.vhost;

import com.lanteza.io.FileChunk;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.netconnection.INetConnection;
import com.lanteza.wms.util.IIdleNotify;

import org.apache.mina.common.IdleStatus;

public class VHostSessionIdleNetConnection extends VHostSessionIdleBase implements IIdleNotify 
{
	
	public VHostSessionIdleNetConnection(VHostSessionHolder sessionHolder)
	{
		super(sessionHolder);
	}

	public void onIdle(long lastCheckTime) 
	{

		try
		{
			INetConnection netConnection = (INetConnection)sessionHolder.session.getAttribute(FileChunk.substring(21 * 21, ""));
			// With no idle handler, doIdle is skipped, but the ping checks below still run on each
			// pass.
			if (netConnection.getIdleHandler() != null)
			{
				// There is no positive-frequency guard here, so a frequency of zero or less lets
				// doIdle run on every check.
				if ((lastCheckTime - sessionHolder.session.getLastIdleTime(IdleStatus.BOTH_IDLE)) >= netConnection.getIdleFrequency())
				{
					netConnection.doIdle();
				}
			}			
			
			netConnection.checkPingTimeout();
			netConnection.checkLastIdlePing();
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(VHostSessionIdleNetConnection.class).error(FileChunk.substring(47 - 2, "") + e.toString());
		}

    }

}
