/*
 * Runs I/O requests on a cached thread pool. init builds the executor with a factory that names
 * each new thread with a running number; execute marks a request with state 1 and hands it to the
 * pool; terminate shuts the pool down and drops it. The count getters return 0 when the executor
 * or queue is absent, so they can be called before init and after terminate.
 */
package com.lanteza.io;

import com.lanteza.util.NoMBean;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.vhost.ThreadPool;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;

/**
 * Enforce some request I/O scheduling policy (multithreaded in this instance)
 */
public class IOScheduler
{

	public static final int DEFAULT_POOLSIZE = 20;
	private ThreadPoolExecutor executor = null;
	private LinkedBlockingQueue queue = null;
	private int threadCount = 0;
	
	@NoMBean
	public void init(int poolSize)
	{
		
		class SimpleThreadFactory implements ThreadFactory
		{
			public Thread newThread(Runnable r)
			{
				Thread th = null;
				try	
				{
					th = new Thread(r);
					th.setPriority(Thread.NORM_PRIORITY);
					// threadCount is raised only here, so threads are numbered 1, 2, 3 in creation
					// order.
					th.setName(FileChunk.substring(-42-(-38),"")+ (++threadCount));
				}
				catch(Exception ex)
				{
					WMSLoggerFactory.getLogger(ThreadPool.class).error(FileChunk.substring(31*21,"")+ex.toString());
				}
				if (th == null)
				{
					WMSLoggerFactory.getLogger(ThreadPool.class).error(FileChunk.substring(72+24,""));
				}
	            return th;
			}
		}
		
		ThreadFactory factory = new SimpleThreadFactory();

		this.queue = new LinkedBlockingQueue();
		// A cached pool creates threads on demand and reuses idle ones.
		this.executor = (ThreadPoolExecutor) Executors.newCachedThreadPool();
		this.executor.setThreadFactory(factory);
        
	}
	
	@NoMBean
	public void terminate()
	{
		if (this.executor!=null)
			this.executor.shutdown();
		this.executor = null;
	}

	@NoMBean
	public void execute(IIORequest request)
	{
		if (this.executor!=null)
		{
			// State 1 marks the request as queued; ScheduledRandomAccessReaderWrapper checks it to
			// retarget a pending read instead of waiting.
			request.setState(1);
			this.executor.execute((Runnable)request);
		}
	}
	
	@NoMBean
	public void executeRaw(Runnable r)
	{
		this.executor.execute(r);
	}

	@NoMBean
	public Executor getExecutor()
	{
		return this.executor;
	}
	
	public int getActiveCount()
	{
		if (this.executor!=null)
			return this.executor.getActiveCount();
		return 0;
	}
	
	public int getPoolSize()
	{
		// Reports the maximum pool size, not the number of live threads.
		if (this.executor!=null)
			return this.executor.getMaximumPoolSize();
		return 0;
	}
	
	public int getQueueSize()
	{
		if (this.queue!=null)
			return this.queue.size();
		return 0;
	}
	
	
	
}
