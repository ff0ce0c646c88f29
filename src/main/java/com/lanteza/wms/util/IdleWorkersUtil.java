/*
 * Spreads idle clients over a fixed set of IdleWorkerUtil threads, giving each new client to the
 * worker with the lowest recorded load. The worker count, poll frequency and minimum wait take
 * effect only at the next start(). Clients registered before start are queued and assigned once
 * the workers exist. halt() drops every assignment, so clients have to register again after a
 * restart. Worker state is guarded by this object's monitor, while listeners have their own lock
 * and are called outside the monitor.
 */
package com.lanteza.wms.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The idle workers of a VHost: a set of IdleWorkerUtil threads over which the idle clients are
 * spread (each new client goes to the worker that holds the fewest).
 */
public class IdleWorkersUtil
{
	/**
	 * Kept at 1 or more by setWorkerCount.
	 */
	private int workerCount = 1;
	private int pollFreq = 100;
	private int minimumWaitTime = 5;

	private List<IdleWorkerUtil> workers = new ArrayList<IdleWorkerUtil>();
	private Map<IIdleNotify, IdleWorkerUtil> clientWorkers = new HashMap<IIdleNotify, IdleWorkerUtil>();
	/**
	 * Number of clients assigned to each worker, kept in step with clientWorkers by
	 * registerIdleClient and unregisterIdleClient.
	 */
	private Map<IdleWorkerUtil, Integer> workerLoads = new HashMap<IdleWorkerUtil, Integer>();
	/**
	 * Clients registered while no workers exist; start() assigns them.
	 */
	private List<IIdleNotify> pendingClients = new ArrayList<IIdleNotify>();
	private List<IIdleWorkerNotify> listeners = new ArrayList<IIdleWorkerNotify>();

	public synchronized void setWorkerCount(int workerCount)
	{
		this.workerCount = Math.max(1, workerCount);
	}

	public synchronized void setPollFreq(int pollFreq)
	{
		this.pollFreq = pollFreq;
	}

	public synchronized void setMinimumWaitTime(int minimumWaitTime)
	{
		this.minimumWaitTime = minimumWaitTime;
	}

	public void start()
	{
		List<IdleWorkerUtil> created = new ArrayList<IdleWorkerUtil>();
		synchronized(this)
		{
			// A second start while workers exist does nothing, so settings changed since then are
			// ignored until halt.
			if (workers.size() > 0)
				return;
			for(int i=0;i<workerCount;i++)
			{
				IdleWorkerUtil worker = new IdleWorkerUtil(i, pollFreq, Thread.NORM_PRIORITY);
				worker.setMinimumWaitTime(minimumWaitTime);
				worker.setDaemon(true);
				workers.add(worker);
				workerLoads.put(worker, 0);
				created.add(worker);
			}
			// Pending clients are spread with the same least-loaded rule. The threads are started
			// only later, so a client can be registered on a worker before that worker runs.
			List<IIdleNotify> pending = new ArrayList<IIdleNotify>(pendingClients);
			pendingClients.clear();
			for(IIdleNotify client : pending)
				registerIdleClient(client);
		}
		// Threads are started and listeners notified outside the monitor, so a listener that calls
		// back into this object does not run while that lock is held.
		for(IdleWorkerUtil worker : created)
		{
			worker.start();
			for(IIdleWorkerNotify listener : getListeners())
				listener.onIdleWorkerCreate(worker);
		}
	}

	public void halt()
	{
		List<IdleWorkerUtil> stopped = null;
		synchronized(this)
		{
			// The list is copied and all maps are cleared under the lock, and the halting happens
			// afterwards; registrations that arrive in between are queued as pending.
			stopped = new ArrayList<IdleWorkerUtil>(workers);
			workers.clear();
			workerLoads.clear();
			clientWorkers.clear();
			pendingClients.clear();
		}
		for(IdleWorkerUtil worker : stopped)
		{
			worker.halt();
			for(IIdleWorkerNotify listener : getListeners())
				listener.onIdleWorkerDestroy(worker);
		}
	}

	public synchronized void registerIdleClient(IIdleNotify client)
	{
		if (workers.size() == 0)
		{
			pendingClients.add(client);
			return;
		}
		IdleWorkerUtil worker = null;
		for(IdleWorkerUtil w : workers)
		{
			// Least-loaded pick where ties keep the earlier worker: with loads 2, 1, 1 the second
			// worker is chosen.
			if (worker == null || workerLoads.get(w) < workerLoads.get(worker))
				worker = w;
		}
		worker.registerIdleClient(client);
		// Registering the same client twice counts it twice, and clientWorkers keeps only the last
		// worker it went to.
		workerLoads.put(worker, workerLoads.get(worker)+1);
		clientWorkers.put(client, worker);
	}

	public synchronized void unregisterIdleClient(IIdleNotify client)
	{
		// Handles a client that is still pending as well as one already assigned; a client that is
		// unknown changes nothing.
		pendingClients.remove(client);
		IdleWorkerUtil worker = clientWorkers.remove(client);
		if (worker != null)
		{
			worker.unregisterIdleClient(client);
			Integer load = workerLoads.get(worker);
			if (load != null)
				workerLoads.put(worker, load-1);
		}
	}

	public void addIdleWorkerListener(IIdleWorkerNotify listener)
	{
		synchronized(listeners)
		{
			listeners.add(listener);
		}
	}

	public void removeIdleWorkerListener(IIdleWorkerNotify listener)
	{
		synchronized(listeners)
		{
			listeners.remove(listener);
		}
	}

	private List<IIdleWorkerNotify> getListeners()
	{
		synchronized(listeners)
		{
			// Returns a copy, so notifications run without holding the listeners lock, and
			// listeners added or removed during a notification do not change the loop in progress.
			return new ArrayList<IIdleWorkerNotify>(listeners);
		}
	}
}
