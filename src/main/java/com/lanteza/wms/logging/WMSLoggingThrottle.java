package com.lanteza.wms.logging;

/**
 * @class WMSLoggingThrottle
 * Lets a repeated log message through at most once per interval.
 */
public class WMSLoggingThrottle
{
	/**
	 * Milliseconds, compared against System.currentTimeMillis.
	 */
	public static final long DEFAULT_INTERVAL = 10000;

	private long interval = DEFAULT_INTERVAL;
	private long lastLogTime = -1;
	private Object lock = new Object();

	public WMSLoggingThrottle()
	{
	}

	/** true when the last message let through is at least one interval old */
	public boolean doLog()
	{
		// The time is read before taking the lock, so concurrent callers may pass times slightly
		// out of order.
		long now = System.currentTimeMillis();
		synchronized(lock)
		{
			// The first call always passes (lastLogTime -1). With the 10000 ms interval, a message
			// passed at t=0 blocks calls at 9999 and lets through the one at 10000.
			if (lastLogTime >= 0 && (now - lastLogTime) < interval)
				return false;
			lastLogTime = now;
			return true;
		}
	}
}
