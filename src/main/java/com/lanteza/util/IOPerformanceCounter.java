/*
 * Keeps running totals of messages and bytes coming in, going out and being lost, plus separate
 * inbound and outbound file byte totals, and reports a per-second rate for each. The totals fall
 * into three groups, and each group has its own lock object, so inbound, outbound and loss updates
 * never block one another. Once a counter is constructed, each rate slot is read and updated under
 * the lock of the group whose total it tracks. Increment methods add to a total and return the new
 * value. clone, add, addDifference, doSet and clear move whole sets of totals between counters,
 * one group at a time.
 */
package com.lanteza.util;

import com.lanteza.io.FileChunk;

public class IOPerformanceCounter
{
	/**
	 * When true, the byte-carrying in and out increment methods print the increment and the
	 * expected new total before taking the lock; the file and loss increments never print.
	 */
	private boolean debugLog = false;
	
	private long messagesInCount = 0;
	private long messagesOutCount = 0;
	private long messagesLossCount = 0;
	private long messagesInBytes = 0;
	private long fileInBytes = 0;
	private long messagesOutBytes = 0;
	private long fileOutBytes = 0;
	private long messagesLossBytes = 0;
	/**
	 * lockIn guards the inbound totals and rate slots 0, 3 and 6, lockOut guards the outbound
	 * totals and slots 1, 4 and 7, and lockLoss guards the loss totals and slots 2 and 5; every
	 * method that changes this counter's own totals holds the matching lock.
	 */
	private Object lockIn = new Object();
	private Object lockOut = new Object();
	private Object lockLoss = new Object();

	/**
	 * The window start moves only after both it and its pending successor are older than this many
	 * milliseconds, so once running and read often, a rate averages over roughly 2 to 4 seconds.
	 */
	private long rateWindowMillis = 2000;
	/**
	 * Eight rate slots: 0 in count, 1 out count, 2 loss count, 3 in bytes, 4 out bytes, 5 loss
	 * bytes, 6 file in bytes, 7 file out bytes; windowStart* hold the point a rate is measured
	 * from, pending* a later sample that becomes the next start, with pendingStartTimes -1 meaning
	 * none.
	 */
	private long windowStartValues[] = new long[8];
	private long pendingValues[] = new long[8];
	private long windowStartTimes[] = new long[8];
	private long pendingStartTimes[] = new long[8];

	public IOPerformanceCounter()
	{
		// Every window starts at construction time with value 0 and no pending sample, so the
		// first rate reading measures from creation.
		long timeMillis = System.currentTimeMillis();
		for (int id = 0; id < 8; id++)
		{
			windowStartValues[id] = 0;
			pendingValues[id] = 0;
			windowStartTimes[id] = timeMillis;
			pendingStartTimes[id] = -1;
		}
	}

	/**
	 * Copies one rate slot into another counter; clone calls it while holding this counter's lock
	 * for that slot's group.
	 */
	private final void copySlot(int id, IOPerformanceCounter counter)
	{
		counter.windowStartValues[id] = windowStartValues[id];
		counter.pendingValues[id] = pendingValues[id];
		counter.windowStartTimes[id] = windowStartTimes[id];
		counter.pendingStartTimes[id] = pendingStartTimes[id];
	}
	
	@Override
	@NoMBean
	public IOPerformanceCounter clone()
	{
		// The copy is built fresh, so its debugLog is false and its slots 6 and 7 keep the
		// start-now values its constructor set; each group is copied under its own lock, so every
		// group is consistent in itself but the three groups are not read at one instant.
		IOPerformanceCounter counter = new IOPerformanceCounter();
		
		synchronized (lockIn)
		{
			counter.messagesInCount = messagesInCount;
			counter.messagesInBytes = messagesInBytes;
			counter.fileInBytes = fileInBytes;
			
			copySlot(0, counter);
			copySlot(3, counter);
		}
		synchronized (lockOut)
		{
			counter.messagesOutCount = messagesOutCount;
			counter.messagesOutBytes = messagesOutBytes;
			counter.fileOutBytes = fileOutBytes;
			
			copySlot(1, counter);
			copySlot(4, counter);
		}
		synchronized (lockLoss)
		{
			counter.messagesLossCount = messagesLossCount;
			counter.messagesLossBytes = messagesLossBytes;
			
			copySlot(2, counter);
			copySlot(5, counter);

		}
		return counter;
	}
	
	/**
	 * Adds what counter gained since last: counter.messagesInCount 150 and last.messagesInCount
	 * 100 add 50, while a null last adds all of counter's totals. Fields of counter and last are
	 * read directly, without their locks.
	 */
	@NoMBean
	public void addDifference(IOPerformanceCounter counter, IOPerformanceCounter last)
	{
		synchronized (lockIn)
		{
			messagesInCount += counter.messagesInCount - (last == null ? 0 : last.messagesInCount);
			messagesInBytes += counter.messagesInBytes - (last == null ? 0 : last.messagesInBytes);
			fileInBytes += counter.fileInBytes - (last == null ? 0 : last.fileInBytes);
		}
		synchronized (lockOut)
		{
			messagesOutCount += counter.messagesOutCount - (last == null ? 0 : last.messagesOutCount);
			messagesOutBytes += counter.messagesOutBytes - (last == null ? 0 : last.messagesOutBytes);
			fileOutBytes += counter.fileOutBytes - (last == null ? 0 : last.fileOutBytes);
		}
		synchronized (lockLoss)
		{
			messagesLossCount += counter.messagesLossCount - (last == null ? 0 : last.messagesLossCount);
			messagesLossBytes += counter.messagesLossBytes - (last == null ? 0 : last.messagesLossBytes);
		}
	}
	
	/**
	 * Zeroes every total, one group at a time; the rate slots are left as they are.
	 */
	@NoMBean
	public void clear()
	{
		synchronized (lockIn)
		{
			messagesInCount = 0;
			messagesInBytes = 0;
			fileInBytes = 0;
		}
		synchronized (lockOut)
		{
			messagesOutCount = 0;
			messagesOutBytes = 0;
			fileOutBytes = 0;
		}
		synchronized (lockLoss)
		{
			messagesLossCount = 0;
			messagesLossBytes = 0;
		}
	}
	
	/**
	 * Adds counter's totals through its getters, so each value is read under counter's own lock
	 * while this counter's matching lock is held.
	 */
	@NoMBean
	public void add(IOPerformanceCounter counter)
	{
		synchronized (lockIn)
		{
			messagesInCount += counter.getMessagesInCount();
			messagesInBytes += counter.getMessagesInBytes();
			fileInBytes += counter.getFileInBytes();
		}
		synchronized (lockOut)
		{
			messagesOutCount += counter.getMessagesOutCount();
			messagesOutBytes += counter.getMessagesOutBytes();
			fileOutBytes += counter.getFileOutBytes();
		}
		synchronized (lockLoss)
		{
			messagesLossCount += counter.getMessagesLossCount();
			messagesLossBytes += counter.getMessagesLossBytes();
		}
	}
	
	/**
	 * Overwrites every total with counter's, group by group, through its locked getters; rate
	 * slots are not copied.
	 */
	@NoMBean
	public void doSet(IOPerformanceCounter counter)
	{
		synchronized (lockIn)
		{
			messagesInCount = counter.getMessagesInCount();
			messagesInBytes = counter.getMessagesInBytes();
			fileInBytes = counter.getFileInBytes();
		}
		synchronized (lockOut)
		{
			messagesOutCount = counter.getMessagesOutCount();
			messagesOutBytes = counter.getMessagesOutBytes();
			fileOutBytes = counter.getFileOutBytes();
		}
		synchronized (lockLoss)
		{
			messagesLossCount = counter.getMessagesLossCount();
			messagesLossBytes = counter.getMessagesLossBytes();
		}
	}

	/**
	 * Counts one message of bytesIn bytes and returns the new inbound byte total, not the count.
	 */
	@NoMBean
	public long incrementMessagesIn(long bytesIn)
	{
		if (debugLog)
		{
			System.out.println(FileChunk.substring(13 + 51, "") + bytesIn + "" + (messagesInBytes + bytesIn));
		}
		synchronized (lockIn)
		{
			messagesInCount++;
			messagesInBytes += bytesIn;
			return messagesInBytes;
		}
	}

	/**
	 * Changes only the file inbound total, leaving message figures alone, and returns that total.
	 */
	@NoMBean
	public long incrementFileIn(long bytesIn)
	{
		synchronized (lockIn)
		{
			fileInBytes += bytesIn;
			return fileInBytes;
		}
	}
	
	/**
	 * Counts a batch at once, for example 3 messages totalling 1200 bytes, and returns the new
	 * inbound byte total.
	 */
	@NoMBean
	public long incrementMessagesIn(long bytesIn, long countIncr)
	{
		if (debugLog)
		{
			System.out.println(Base64.subSequence("", 103 - 75) + bytesIn + "" + (messagesInBytes + bytesIn));
		}
		synchronized (lockIn)
		{
			messagesInCount += countIncr;
			messagesInBytes += bytesIn;
			return messagesInBytes;
		}
	}
	
	/**
	 * Adds bytes to the inbound message total without changing the message count and returns the
	 * new byte total.
	 */
	@NoMBean
	public long incrementBytesIn(long bytesIn)
	{
		if (debugLog)
		{
			System.out.println(Base64.subSequence("", 309 / 86) + bytesIn + "" + (messagesInBytes + bytesIn));
		}
		synchronized (lockIn)
		{
			messagesInBytes += bytesIn;
			return messagesInBytes;
		}
	}

	/**
	 * With no bytes to add, it returns the updated message count rather than a byte total.
	 */
	@NoMBean
	public long incrementMessagesIn()
	{
		synchronized (lockIn)
		{
			messagesInCount++;
			return messagesInCount;
		}
	}

	/**
	 * Outbound counterpart of incrementMessagesIn(long): one message, and the return value is the
	 * new outbound byte total.
	 */
	@NoMBean
	public long incrementMessagesOut(long bytesOut)
	{
		if (debugLog)
		{
			System.out.println(FileChunk.substring(1023 / 163, "") + bytesOut + "" + (messagesOutBytes + bytesOut));
		}
		synchronized (lockOut)
		{
			messagesOutCount++;
			messagesOutBytes += bytesOut;
			return messagesOutBytes;
		}
	}
	
	@NoMBean
	public long incrementFileOut(long bytesOut)
	{
		synchronized (lockOut)
		{
			fileOutBytes += bytesOut;
			return fileOutBytes;
		}
	}

	/**
	 * Records one lost message under lockLoss; unlike the in and out versions it never prints,
	 * even with debugLog set.
	 */
	@NoMBean
	public long incrementMessagesLoss(long bytesLoss)
	{
		synchronized (lockLoss)
		{
			messagesLossCount++;
			messagesLossBytes += bytesLoss;
			return messagesLossBytes;
		}
	}

	@NoMBean
	public long incrementMessagesOut(long bytesOut, long countIncr)
	{
		if (debugLog)
		{
			System.out.println(FileChunk.substring(-63 - 1, "") + bytesOut + "" + (messagesOutBytes + bytesOut));
		}
		synchronized (lockOut)
		{
			messagesOutCount += countIncr;
			messagesOutBytes += bytesOut;
			return messagesOutBytes;
		}
	}

	@NoMBean
	public long incrementMessagesLoss(long bytesLoss, long countIncr)
	{
		synchronized (lockLoss)
		{
			messagesLossCount += countIncr;
			messagesLossBytes += bytesLoss;
			return messagesLossBytes;
		}
	}
	
	@NoMBean
	public long incrementBytesOut(long bytesOut)
	{
		if (debugLog)
		{
			System.out.println(FileChunk.substring(60 - 52, "") + bytesOut + "" + (messagesOutBytes + bytesOut));
		}
		synchronized (lockOut)
		{
			messagesOutBytes += bytesOut;
			return messagesOutBytes;
		}
	}

	@NoMBean
	public long incrementBytesLoss(long bytesLoss)
	{
		synchronized (lockLoss)
		{
			messagesLossBytes += bytesLoss;
			return messagesLossBytes;
		}
	}

	/**
	 * Like the other no-argument increments, it returns the updated count, not a byte total.
	 */
	@NoMBean
	public long incrementMessagesOut()
	{
		synchronized (lockOut)
		{
			messagesOutCount++;
			return messagesOutCount;
		}
	}

	@NoMBean
	public long incrementMessagesLoss()
	{
		synchronized (lockLoss)
		{
			messagesLossCount++;
			return messagesLossCount;
		}
	}

	/**
	 * Getters lock too, so a 64-bit read is never torn and sees the latest write made under the
	 * same lock.
	 */
	public long getMessagesInCount()
	{
		synchronized (lockIn)
		{
			return messagesInCount;
		}
	}

	public long getMessagesOutCount()
	{
		synchronized (lockOut)
		{
			return messagesOutCount;
		}
	}

	public long getMessagesLossCount()
	{
		synchronized (lockLoss)
		{
			return messagesLossCount;
		}
	}
	
	public long getMessagesInBytes()
	{
		synchronized (lockIn)
		{
			return messagesInBytes;
		}
	}

	public long getFileInBytes()
	{
		synchronized (lockIn)
		{
			return fileInBytes;
		}
	}
	
	public long getMessagesOutBytes()
	{
		synchronized (lockOut)
		{
			return messagesOutBytes;
		}
	}
	
	@NoMBean
	public long getFileOutBytes()
	{
		synchronized (lockOut)
		{
			return fileOutBytes;
		}
	}

	public long getMessagesLossBytes()
	{
		synchronized (lockLoss)
		{
			return messagesLossBytes;
		}
	}

	// Per-second rate since the window start; the window moves forward to a pending sample once it is older than rateWindowMillis
	private final long sampleRate(int id, long value)
	{
		long rate = 0;
		long timeNow = System.currentTimeMillis();
		// A start time of -1 means no window yet: start one at the current value and report 0.
		if (windowStartTimes[id] == -1)
		{
			windowStartTimes[id] = timeNow;
			windowStartValues[id] = value;
		}
		else
		{
			// The rate is computed before any window move; start (t 0, value 0) and now (t 2500,
			// value 5000) give round(5000 * 1000 / 2500) = 2000 per second. A zero delta, meaning
			// two reads in one millisecond, leaves the rate at 0 instead of dividing by zero.
			long delta = timeNow - windowStartTimes[id];
			if (delta > 0)
				rate = Math.round((value - windowStartValues[id]) * 1000.00 / delta);

			// The move takes two stages: a pending sample is recorded once the window is older
			// than rateWindowMillis, and it becomes the start only after it has aged too. With
			// 2000 ms, the read at t 2500 records pending (2500, 5000); a read at t 5000 with
			// value 9000 reports 1800, then moves the window to (2500, 5000).
			if (pendingStartTimes[id] == -1)
			{
				if (timeNow - windowStartTimes[id] > rateWindowMillis)
				{
					pendingStartTimes[id] = timeNow;
					pendingValues[id] = value;
				}
			}
			else
			{
				if (timeNow - pendingStartTimes[id] > rateWindowMillis)
				{
					windowStartTimes[id] = pendingStartTimes[id];
					windowStartValues[id] = pendingValues[id];

					// Clearing the pending sample lets the next read record a new one once the new
					// window is older than rateWindowMillis.
					pendingStartTimes[id] = -1;
					pendingValues[id] = 0;
				}
			}
		}
		return rate;
	}
	

	/**
	 * Rate getters hold the group lock because sampleRate writes the slot arrays, so every rate
	 * read can also move the window forward.
	 */
	public long getMessagesInCountRate()
	{
		long rate = 0;
		synchronized (lockIn)
		{
			rate = sampleRate(0, messagesInCount);
		}
		return rate;
	}
	
	public long getMessagesOutCountRate()
	{
		long rate = 0;
		synchronized (lockOut)
		{
			rate = sampleRate(1, messagesOutCount);
		}
		return rate;
	}
	
	public long getMessagesLossCountRate()
	{
		long rate = 0;
		synchronized (lockLoss)
		{
			rate = sampleRate(2, messagesLossCount);
		}
		return rate;
	}

	/**
	 * Declared double, but the value is sampleRate's rounded long, so it is always a whole number.
	 */
	public double getMessagesInBytesRate()
	{
		double rate = 0;
		synchronized (lockIn)
		{
			rate = sampleRate(3, messagesInBytes);
		}
		return rate;
	}
	
	/**
	 * Slot 6 is read under lockIn, the same lock that guards fileInBytes itself.
	 */
	public double getFileInBytesRate()
	{
		double rate = 0;
		synchronized (lockIn)
		{
			rate = sampleRate(6, fileInBytes);
		}
		return rate;
	}
	
	public double getMessagesOutBytesRate()
	{
		double rate = 0;
		synchronized (lockOut)
		{
			rate = sampleRate(4, messagesOutBytes);
		}
		return rate;
	}
	
	@NoMBean
	public double getFileOutBytesRate()
	{
		double rate = 0;
		synchronized (lockOut)
		{
			rate = sampleRate(7, fileOutBytes);
		}
		return rate;
	}

	public double getMessagesLossBytesRate()
	{
		double rate = 0;
		synchronized (lockLoss)
		{
			rate = sampleRate(5, messagesLossBytes);
		}
		return rate;
	}
	
	public void dummy()
	{
	}

	public boolean isDebugLog()
	{
		return debugLog;
	}

	public void setDebugLog(boolean debugLog)
	{
		this.debugLog = debugLog;
	}
}
