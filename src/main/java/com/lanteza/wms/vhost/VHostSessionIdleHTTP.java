/*
 * Idle check for HTTP sessions, called with the time of the current check, using the vhost
 * keep-alive timeout as the limit. Idle time is measured from the later of the last I/O and the
 * last idle event, and reaching the limit fires MINA's BOTH_IDLE event on the session filter
 * chain.
 */
package com.lanteza.wms.vhost;

import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.util.IIdleNotify;

import org.apache.mina.common.IdleStatus;

public class VHostSessionIdleHTTP extends VHostSessionIdleBase implements
		IIdleNotify {

	public VHostSessionIdleHTTP(VHostSessionHolder sessionHolder) {
		super(sessionHolder);
	}

	public void onIdle(long lastCheckTime) {

		try {
			long sessionIdleFrequency = sessionHolder.vhost
					.getKeepAliveTimeout();
			long lastIoTime = Math.max(sessionHolder.session.getLastIoTime(),
					sessionHolder.session.getLastIdleTime(IdleStatus.BOTH_IDLE));
			
			// Example: timeout 30000, last activity at 100000, check at 130000 gives 30000 >=
			// 30000, so the event fires. A timeout of zero or less, or a session with no recorded
			// time, never fires.
			if (sessionIdleFrequency > 0
					&& lastIoTime != 0
					&& (lastCheckTime - lastIoTime) >= sessionIdleFrequency) {

				// The idle count is raised before firing so filter handlers see the updated count.
				sessionHolder.session.increaseIdleCount(IdleStatus.BOTH_IDLE);
				sessionHolder.session.getFilterChain().fireSessionIdle(
						sessionHolder.session, IdleStatus.BOTH_IDLE);
			}
		} catch (Exception e) {
			// Any exception is logged and swallowed, so it never reaches the caller.
			WMSLoggerFactory.getLogger(VHostSessionIdleHTTP.class).error(
					Base64.subSequence("", 33 * 15) + e.toString());
		}

	}

}
