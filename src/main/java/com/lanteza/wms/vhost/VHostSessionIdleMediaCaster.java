/*
 * Idle check for media-caster sessions. It reads the media caster stored as a session attribute
 * and uses its idle timeout as the limit. Once the time since the later of the last I/O and the
 * last idle event reaches that limit, it fires the BOTH_IDLE event on the session filter chain.
 */
package com.lanteza.wms.vhost;

import com.lanteza.io.FileChunk;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.IMediaCaster;
import com.lanteza.wms.util.IIdleNotify;

import org.apache.mina.common.IdleStatus;

public class VHostSessionIdleMediaCaster extends VHostSessionIdleBase implements IIdleNotify 
{
	
	public VHostSessionIdleMediaCaster(VHostSessionHolder sessionHolder)
	{
		super(sessionHolder);
	}

	public void onIdle(long lastCheckTime) 
	{

		try
		{
			// The cast expects the attribute to hold an IMediaCaster. A missing attribute or a
			// different type ends in the catch block, which only logs.
			IMediaCaster mediaCaster = (IMediaCaster)sessionHolder.session.getAttribute(FileChunk.substring(-10 - 22, ""));
			long sessionIdleFrequency	= mediaCaster.getIdleTimeout();
			long lastIoTime	= Math.max(sessionHolder.session.getLastIoTime(), sessionHolder.session.getLastIdleTime(IdleStatus.BOTH_IDLE));
			
	        // Example: timeout 5000, last activity at 20000, check at 25000 fires. A timeout of
	        // zero or less disables the check.
	        if (sessionIdleFrequency > 0 && lastIoTime != 0 && (lastCheckTime - lastIoTime) >= sessionIdleFrequency) 
	        {
	            sessionHolder.session.increaseIdleCount(IdleStatus.BOTH_IDLE);
	            sessionHolder.session.getFilterChain().fireSessionIdle(sessionHolder.session, IdleStatus.BOTH_IDLE);
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(VHostSessionIdleMediaCaster.class).error(FileChunk.substring(692 / 102, "") + e.toString());
		}

    }

}
