/*
 * Idle check for RTSP sessions. Until a timeout is found, each pass follows a session attribute to
 * the RTSP session id, then to the RTP session in the vhost's RTP context, and caches that
 * session's idle frequency. A positive cached value overrides the vhost-wide RTP idle frequency.
 * The session is then timed from its latest activity and given a BOTH_IDLE event when the limit is
 * reached.
 */
package com.lanteza.wms.vhost;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.util.IIdleNotify;

import org.apache.mina.common.IdleStatus;

public class VHostSessionIdleRTSP extends VHostSessionIdleBase implements IIdleNotify 
{
	
	/**
	 * A value of -1 means the timeout is not yet resolved, and the lookup repeats on each call
	 * until a non-negative timeout is cached. A cached zero stops further lookups but does not
	 * override the vhost default.
	 */
	public long lastIdleTime = -1;
	public long sessionIdleTimeout = -1;
	
	public VHostSessionIdleRTSP(VHostSessionHolder sessionHolder)
	{
		super(sessionHolder);
	}

	public void onIdle(long lastCheckTime) 
	{

		try
		{
			if (sessionHolder.vhost != null)
			{
				// look up the RTSP session's idle timeout until it is known
				if (sessionIdleTimeout < 0)
				{
					// The loop body runs at most once. Each break leaves early when a link in the
					// chain is missing, which leaves the timeout unresolved for the next call.
					while(true)
					{
						RtmpSessionInfo info = (RtmpSessionInfo)sessionHolder.session.getAttribute(Base64.subSequence("", 994 / 213));
						if (info == null)
							break;				
						
						String rtspSessionId = info.getRTSPSessionId();
						if (rtspSessionId == null)
							break;
	
						RTPSession rtpSession = sessionHolder.vhost.getRTPContext().getSessions().getSession(rtspSessionId);
						if (rtpSession == null)
							break;
						
						int idleTimeout = rtpSession.getIdleFrequency();
						if (idleTimeout < 0)
							break;
						
						sessionIdleTimeout = (long)idleTimeout;
						break;
					}
				}
				
				long sessionIdleFrequency = sessionHolder.vhost.getRTPIdleFrequency();
				// Example: a vhost frequency of 60000 and a session timeout of 20000 give a 20000
				// limit, while a cached 0 keeps 60000.
				if (sessionIdleTimeout > 0)
					sessionIdleFrequency = sessionIdleTimeout;
				
				long lastIoTime	= Math.max(sessionHolder.session.getLastIoTime(), sessionHolder.session.getLastIdleTime(IdleStatus.BOTH_IDLE));
				
		        if (sessionIdleFrequency > 0 && lastIoTime != 0 && (lastCheckTime - lastIoTime) >= sessionIdleFrequency) 
		        {
		            sessionHolder.session.increaseIdleCount(IdleStatus.BOTH_IDLE);
		            sessionHolder.session.getFilterChain().fireSessionIdle(sessionHolder.session, IdleStatus.BOTH_IDLE);
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(VHostSessionIdleRTSP.class).error(FileChunk.substring(23 - 21, "") + e.toString());
		}

    }

}
