/*
 * Runs a background thread that repeatedly gives each registered IIdleNotify client a turn through
 * onIdle, then sleeps so that passes start about pollFreq milliseconds apart. Clients are added
 * and removed under this object's lock, and run copies the list under the same lock before each
 * pass. run also records each pass's duration, the longest pass, and how many passes had less
 * slack than the minimum wait. halt clears the running flag, which run checks after each client
 * and around the sleep.
 */
package com.lanteza.wms.util;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.NoMBean;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.ArrayList;
import java.util.List;

public class IdleWorkerUtil extends Thread
{
	private int pollFreq = 100;
	private int minimumWaitTime = 5;
	
	private boolean running = true;
	private List<IIdleNotify> idleClients = new ArrayList<IIdleNotify>();
	
	private int lastProcessingTime = 0;
	private int maxProcessingTime = 0;
	private int fellBehindCount = 0;
	private int index = 0;

	public IdleWorkerUtil(int index, int pollFreq, int priority) 
	{
	   // The worker index is appended to a fixed prefix, so workers with different indexes get
	   // different thread names.
	   super(FileChunk.substring(19 * 31, "")+index);
	   
	   this.index = index;
	   this.pollFreq = pollFreq;
	}

	public synchronized void halt()
	{
		running = false;
	}

	@NoMBean
	public synchronized void registerIdleClient(IIdleNotify client)
	{
		idleClients.add(client);
	}

	@NoMBean
	public synchronized void unregisterIdleClient(IIdleNotify client)
	{
		idleClients.remove(client);
	}

	public int getMinimumWaitTime()
	{
		return minimumWaitTime;
	}

	public void setMinimumWaitTime(int minimumWaitTime)
	{
		this.minimumWaitTime = minimumWaitTime;
	}

	public int getIndex()
	{
		return index;
	}

	public int getLastProcessingTime()
	{
		return lastProcessingTime;
	}

	public boolean isRunning()
	{
		return running;
	}

	public int getFellBehindCount()
	{
		return fellBehindCount;
	}

	public int getMaxProcessingTime()
	{
		return maxProcessingTime;
	}

	public int getPollFreq()
	{
		return pollFreq;
	}

	public void setPollFreq(int pollFreq)
	{
		this.pollFreq = pollFreq;
	}

	@Override
	@NoMBean
	public void run()
	{
		while (true)
		{
			// make a hard copy of the list so we can loop through it without the ConcurrentModificationException
			List<IIdleNotify> l = new ArrayList<IIdleNotify>();
			
			try
            {
				l.clear();
		        // Because the list is copied under the lock, clients can register or unregister
		        // during a pass. A client added mid-pass is first called on the next pass, and one
		        // removed mid-pass can still be called in this one.
		        synchronized (this) {
	                l.addAll(idleClients);
                }
						
		        // Every client in a pass receives this same start time, not the time of its own
		        // call.
		        long tStart = System.currentTimeMillis();
				for(IIdleNotify idleNotify : l)
				{
					if(idleNotify == null)
						continue;
					
					// keep one client's error from interrupting this loop
					try
					{
						idleNotify.onIdle(tStart);
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(IdleWorkerUtil.class).error(FileChunk.substring(941 / 241, "") + e.toString());
					}
					
					// A halt skips the remaining clients, but the pass's timing is still recorded
					// before run returns.
					if(!running)
						break;
				}

				lastProcessingTime = (int)(System.currentTimeMillis()-tStart);
				if(lastProcessingTime > maxProcessingTime)
					maxProcessingTime = lastProcessingTime;

				int delta = pollFreq - lastProcessingTime;
				
				int mwt = getMinimumWaitTime();
				
				// With pollFreq 100 and minimum wait 5, a 30 ms pass sleeps 70 ms. A 98 ms pass
				// gives delta 2, which is raised to 5 and counted as falling behind.
				if(delta < mwt)
	            {
		            delta = mwt;
		            fellBehindCount++;
	            }
				
	            if(!running)
		            return;
				else
					l.clear();

	            // With a minimum wait of zero or less, delta can stay at or below zero, and then
	            // the sleep is skipped.
	            if(delta > 0)
	            	sleep(delta);
	            
	            if(!running)
		            break;
            }
            catch (InterruptedException e)
            {
            	// An interrupt only cuts the sleep short: it is logged, the running flag is
            	// unchanged, and the next pass begins.
            	WMSLoggerFactory.getLogger(IdleWorkerUtil.class).error(Base64.subSequence("", 59 + 49) + e.toString());
            }
		}
	}
}
