/*
 * Keeps the same accept, reject and disconnect counters and last-event times as the listener-based
 * counters, but with no listeners, validator or byte-array key handling. Callers supply the Date
 * and stamp directly to incrementAccept, incrementReject and decrement. Each of these updates its
 * fields inside one synchronized block, and the synchronized getters read them or format them as
 * text.
 */
package com.lanteza.wms.client;

import com.lanteza.io.FileChunk;
import com.lanteza.util.NoMBean;
import com.lanteza.util.StringUtils;
import com.lanteza.util.SystemUtils;

import java.util.Date;

import org.apache.commons.lang.time.FastDateFormat;

public class ConnectionCounterSimple extends ConnectionCounterBase
{
	private long total = 0;
	private long totalAccepted = 0;
	private long totalRejected = 0;
	/**
	 * Indexed directly by the reject reason, so only reasons 0 and 1 fit; any other value throws
	 * ArrayIndexOutOfBoundsException.
	 */
	private long[] rejectsByReason = new long[2];
	
	/**
	 * Goes up with each accept and down only when decrement is called with adjustCurrent true.
	 */
	private long current = 0;
	private Date lastConnectAcceptedTime = null;
	private long lastConnectAcceptedStamp = 0;
	private Date lastConnectRejectedTime = null;
	private long lastConnectRejectedStamp = 0;
	private Date lastDisconnectTime = null;
	private long lastDisconnectStamp = 0;

	private Date[] lastRejectedTimeByReason = new Date[2];
	private long[] lastRejectedStampByReason = new long[2];

	public ConnectionCounterSimple()
	{
		super();
		resetCounters();
	}
	
	private final void resetCounters()
	{
		// The loop uses rejectsByReason.length for all three arrays, so they must stay the same
		// size.
		for(int i=0; i<rejectsByReason.length; i++)
		{
			rejectsByReason[i] = 0;
			lastRejectedTimeByReason[i] = null;
			lastRejectedStampByReason[i] = 0;
		}
	}		
	
	@NoMBean
	public void incrementAccept(ConnectionHolder holder, Date e, long s)
	{
		// Updating all the accept fields under this object's monitor keeps total, totalAccepted
		// and current consistent with one another for the synchronized getters.
		synchronized (this)
		{
			lastConnectAcceptedTime = e;
			lastConnectAcceptedStamp = s;
			total++;
			totalAccepted++;
			current++;
		}
	}
	
	@NoMBean
	public void incrementReject(ConnectionHolder holder, int reason, Date e, long s)
	{
		synchronized (this)
		{
			lastConnectRejectedTime = e;
			lastConnectRejectedStamp = s;
			// The per-reason slot gets the same time and stamp as the overall last-reject fields.
			lastRejectedTimeByReason[reason] = e;
			lastRejectedStampByReason[reason] = s;
			rejectsByReason[reason]++;
			total++;
			totalRejected++;
		}
	}
	
	@NoMBean
	public void decrement(ConnectionHolder holder, boolean adjustCurrent, Date e, long s)
	{
		synchronized (this)
		{
			lastDisconnectTime = e;
			lastDisconnectStamp = s;
			// The last-disconnect time and stamp are always updated, but current is lowered only
			// when the caller says so.
			if (adjustCurrent == true)
				current--;
		}
	}


	public synchronized long getCurrent()
	{
		return current;
	}
	
	public synchronized long getLastConnectAcceptedStamp()
	{
		return lastConnectAcceptedStamp;
	}
	
	public synchronized String getLastConnectAcceptedStampString()
	{
		return formatStamp(lastConnectAcceptedStamp);
	}
	
	public synchronized Date getLastConnectAcceptedTime()
	{
		return lastConnectAcceptedTime;
	}
	
	public synchronized String getLastConnectAcceptedTimeString()
	{
		return formatDate(lastConnectAcceptedTime);
	}
	
	public synchronized long getLastConnectRejectedStamp()
	{
		return lastConnectRejectedStamp;
	}
	
	public synchronized String getLastConnectRejectedStampString()
	{
		return formatStamp(lastConnectRejectedStamp);
	}
	
	public synchronized Date getLastConnectRejectedTime()
	{
		return lastConnectRejectedTime;
	}

	public synchronized String getLastConnectRejectedTimeString()
	{
		return formatDate(lastConnectRejectedTime);
	}


	public synchronized String getLastConnectRejectedByReasonStampString(int reason)
	{
		// reason must be 0 or 1, matching the per-reason array size.
		return formatStamp(lastRejectedStampByReason[reason]);
	}
	
	public synchronized long getLastConnectRejectedByReasonStamp(int reason)
	{
		return lastRejectedStampByReason[reason];
	}
	
	public synchronized Date getLastConnectRejectedByReasonTime(int reason)
	{
		return lastRejectedTimeByReason[reason];
	}

	public synchronized String getLastConnectRejectedByReasonTimeString(int reason)
	{
		return formatDate(lastRejectedTimeByReason[reason]);
	}
	
	public synchronized String getLastDisconnectStampString()
	{
		return formatStamp(lastDisconnectStamp);
	}
	
	public synchronized long getLastDisconnectStamp()
	{
		return lastDisconnectStamp;
	}

	public synchronized Date getLastDisconnectTime()
	{
		return lastDisconnectTime;
	}
	
	public synchronized String getLastDisconnectTimeString()
	{
		return formatDate(lastDisconnectTime);
	}
	
	public synchronized long getTotal()
	{
		return total;
	}
	
	public synchronized long getTotalAccepted()
	{
		return totalAccepted;
	}
	
	public synchronized long getTotalRejected()
	{
		return totalRejected;
	}

	private final String formatDate(Date date)
	{
		String RD = FileChunk.substring(-16 - -55, "");
		
		String d = RD;
		// A null date means no such event yet and yields the fixed placeholder text; otherwise the
		// date is formatted in the system default zone and locale.
		if(date != null)
		{
			String FF = FileChunk.substring(-13 - 38, "");
			
			FastDateFormat fdf = FastDateFormat.getInstance(FF, SystemUtils.defaultTimeZone, SystemUtils.defaultLocale);
			d = fdf.format(date);
		}
		return d;
	}
	
	private final String formatStamp(long stamp)
	{
		String RD = FileChunk.substring(21 * 19, "");

		String s = RD;
		// A stamp of 0 means the event never happened. Otherwise the text is the elapsed time: a
		// stamp 2000 ms in the past gives stampToString(2000).
		if(stamp != 0)
		{
			s = StringUtils.stampToString(System.currentTimeMillis() - stamp);
		}
		return s;
	}

	
}
