package com.lanteza.wms.transcoder.model;

import com.lanteza.wms.application.IApplicationInstance;

/**
 * The base of the transcoder session workers. A worker runs on the vhost's thread pool while work is waiting: the
 * callers add work under the worker's lock and call runIfNeeded(); run() handles at most maxCycleCount items, then
 * clears isRunning and calls runIfNeeded() again so that the pool is shared between the workers.
 */
public abstract class TranscoderWorkerBase implements ITranscoderWorker, Runnable
{
	protected LiveStreamTranscoder liveStreamTranscoder = null;
	protected TranscoderSession transcodingSession = null;
	protected TranscoderSessionNative nativeSession = null;
	protected long nativeObj = 0;
	/**
	 * Subclasses may replace this with a lock shared with their session. Callers and worker then
	 * serialize on one object.
	 */
	protected Object lock = new Object();
	protected volatile boolean active = false;
	protected volatile boolean isRunning = false;
	/**
	 * run() gives up its thread after about this many items, so one worker cannot hold a pool
	 * thread.
	 */
	protected int maxCycleCount = 10;

	public void init(LiveStreamTranscoder liveStreamTranscoder)
	{
		this.liveStreamTranscoder = liveStreamTranscoder;
		this.transcodingSession = liveStreamTranscoder.getTranscodingSession();
		this.nativeSession = transcodingSession.getNativeSession();
		this.nativeObj = transcodingSession.getNativeObj();
		this.active = true;
	}

	/**
	 * @return true when there is work for this worker; called with the lock held
	 */
	protected abstract boolean isWorkWaiting();

	/**
	 * Starts the worker on the thread pool if it is not running and work is waiting; called with the lock held.
	 */
	protected void runIfNeeded()
	{
		// isRunning is tested and set under the lock, so only one caller starts a run. The thread
		// itself is started outside the lock.
		synchronized(lock)
		{
			if (isRunning || !isWorkWaiting())
				return;
			isRunning = true;
		}

		IApplicationInstance appInstance = liveStreamTranscoder.getAppInstance();
		if (appInstance != null && appInstance.getVHost() != null && appInstance.getVHost().getThreadPool() != null)
			appInstance.getVHost().getThreadPool().execute(this);
		else
		{
			// Without a vhost thread pool the worker gets its own daemon thread, which does not
			// keep the JVM alive.
			Thread thread = new Thread(this);
			thread.setDaemon(true);
			thread.start();
		}
	}

	protected void doNativeLogging()
	{
		transcodingSession.doNativeLogging();
	}

	public boolean isActive()
	{
		return active;
	}

	public boolean isRunning()
	{
		return isRunning;
	}

	/**
	 * Stops the worker taking new work.
	 *
	 * @return true if the worker is still running and the caller has to wait for it
	 */
	public boolean deactivate()
	{
		synchronized(lock)
		{
			// Set under the same lock the worker checks. The returned isRunning tells the caller
			// whether a run is still going.
			active = false;
			return isRunning;
		}
	}

	public Object getLock()
	{
		return lock;
	}
}
