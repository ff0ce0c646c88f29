/*
 * Idle check for RTMP sessions that takes its idle frequency from the session's client. When the
 * time since the later of the last I/O and the last idle event reaches that frequency, it calls
 * the client's doIdle instead of firing a filter-chain event.
 */
package com.lanteza.wms.vhost;

import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.util.IIdleNotify;

import org.apache.mina.common.IdleStatus;

public class VHostSessionIdleRTMP extends VHostSessionIdleBase implements IIdleNotify 
{
	
	public VHostSessionIdleRTMP(VHostSessionHolder sessionHolder)
	{
		super(sessionHolder);
	}

	public void onIdle(long lastCheckTime) 
	{

		try
		{
			// The client is set on the holder by notifySessionOpen. If it is absent, the resulting
			// exception is caught and logged.
			long sessionIdleFrequency = sessionHolder.client.getIdleFrequency();
			long lastIoTime	= Math.max(sessionHolder.session.getLastIoTime(), sessionHolder.session.getLastIdleTime(IdleStatus.BOTH_IDLE));
			
	        if (sessionIdleFrequency > 0 && lastIoTime != 0 && (lastCheckTime - lastIoTime) >= sessionIdleFrequency) 
	        {
	        	sessionHolder.client.doIdle();
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(VHostSessionIdleRTMP.class).error(Base64.subSequence("", 232 / 56) + e.toString());
		}

    }

}
