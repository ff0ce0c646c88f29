/*
 * Runs a virtual host's tasks on a fixed-size worker pool. init must be called before execute;
 * until then execute ignores tasks, and getActiveCount and getQueueSize throw
 * NullPointerException. Each worker is a VHostWorkerThread at maximum priority, named with the
 * prefix followed by a running number. Tasks wait in an unbounded LinkedBlockingQueue when all
 * workers are busy. terminate calls shutdown on the executor.
 */
package com.lanteza.wms.vhost;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.NoMBean;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class ThreadPool
{
	private ThreadPoolExecutor executor = null;
	private LinkedBlockingQueue queue = null;
	private IVHost vHost = null;
	private String threadNamePrefix = FileChunk.substring(63 * '\023',"");
	/**
	 * Running count of created threads; pre-incremented, so the first thread is numbered 1.
	 */
	private int threadCount = 0;
	
	public ThreadPool(IVHost vHost, String threadNamePrefix)
	{
		this.vHost = vHost;
		this.threadNamePrefix = threadNamePrefix;
	}
	
	@NoMBean
	public void init(int poolSize)
	{						
	    ThreadFactory factory = new ThreadFactory()
		{
			public Thread newThread(Runnable r)
			{
				// If creating the thread fails, the error is logged and null is returned to the
				// executor in place of a thread.
				Thread nt = null;
				try
				{
					nt = new VHostWorkerThread(r, vHost);
					nt.setPriority(Thread.MAX_PRIORITY);
					// A prefix of "work-" gives the names "work-1", "work-2" and so on.
					nt.setName(threadNamePrefix + "" + ++threadCount);
				}
				catch(Exception ex)
				{
					WMSLoggerFactory.getLogger(ThreadPool.class).error(FileChunk.substring('X' - '\031',"") + ex.toString());
				}
				if (nt == null)
					WMSLoggerFactory.getLogger(ThreadPool.class).error(FileChunk.substring('\004' - '\030',""));
				return nt;
			}

		};
	    
		// Core and maximum size are both poolSize, so the pool never grows above the core size
		// that this keep-alive would trim.
		long keepAliveTime = 5000;
		queue = new LinkedBlockingQueue();
	    executor = new ThreadPoolExecutorReinit(poolSize, poolSize, keepAliveTime, TimeUnit.MILLISECONDS, queue);
	    // The factory is set before any task is submitted, so every worker comes from it.
	    executor.setThreadFactory(factory);
	}
	
	@NoMBean
	public void terminate()
	{
		if (executor != null)
		{
			try
			{
			    executor.shutdown();
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(ThreadPool.class).error(Base64.subSequence("",-55 - -4) + e.toString());
			}
		}
	}
	
	@NoMBean
	public void execute(Runnable command)
	{
		if (executor != null)
		{
			try
			{
				// A rejected or failing submission, for example after terminate, is logged and the
				// command is dropped.
				executor.execute(command);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(ThreadPool.class).error(FileChunk.substring('\031' * '\r',"") + e.toString());
			}			
		}
	}
	
	@NoMBean
	public Executor getExecutor()
	{
		return executor;
	}
	
	public int getActiveCount()
	{
		return executor.getActiveCount();
	}
	
	public int getQueueSize()
	{
		return queue.size();
	}
}
