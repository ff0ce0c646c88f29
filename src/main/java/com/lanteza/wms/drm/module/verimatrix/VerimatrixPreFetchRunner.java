/*
 * Caches Verimatrix key resources by position id and fetches missing ones from the license server,
 * either blocking in getKey or in the background. preFetchKey queues resources that are neither
 * cached nor queued, and runIfNeeded hands this runnable to the thread pool, where run drains the
 * queue one request at a time. The queue, cache and flags are guarded by lock, while network
 * requests run outside it.
 */
package com.lanteza.wms.drm.module.verimatrix;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.vhost.ThreadPool;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class VerimatrixPreFetchRunner implements Runnable
{
	/**
	 * Set by runIfNeeded before submitting and cleared only when run exits, so runIfNeeded never
	 * submits a second copy while one is pending.
	 */
	protected boolean				isRunning = false;
	/**
	 * Cleared by deactivate; after that nothing new is submitted, run stops after its current
	 * request and trim does nothing.
	 */
	protected boolean				active = true;   
	protected	Object 				lock      = new Object();
	protected 	ThreadPool 			threadPool = null;
	protected	ModuleDRMVerimatrix module = null;

	protected List<VerimatrixResource>		fetchQueue = new ArrayList<VerimatrixResource>();
	protected Map<String,VerimatrixResource> 	resourceList = new HashMap<String,VerimatrixResource>();	
	
	protected int							trimTimeout = 10 * 60 * 1000;	// 10 minutes
	
	public void init(ThreadPool threadPool, ModuleDRMVerimatrix module)
	{
		this.threadPool = threadPool;
		this.module = module;
	}
	
	/**
	 * Returns the cached resource, or on a miss makes a blocking license request and caches a good
	 * key. Returns null when the server is unavailable, the key is not good or the request throws.
	 */
	public VerimatrixResource getKey(long position, long index, String name)
	{
		VerimatrixResource verimatrixResource = null;

		String queryResourceId =VerimatrixResource.getPositionId(position, index, name);

		//check if resource id is in the local cache
		if (verimatrixResource == null)
		{
			synchronized(lock)
			{
				// A hit does not refresh lastUsed; only preFetchKey does, so trim can drop entries
				// that are read only through getKey.
				verimatrixResource = resourceList.get(queryResourceId);
			}
			
			if (verimatrixResource != null)
			{
				if (module.debugLog == true)
					WMSLoggerFactory.getLogger(VerimatrixPreFetchRunner.class).info(FileChunk.substring(42 - 30, "") + queryResourceId);
			}
		}

		//if key isn't found, make request to license server
		if (verimatrixResource == null)
		{
			try
			{
				if (module.isServerAvailable() == true)
				{
					VerimatrixKeyResponse response = VerimatrixUtils.vermatrixKeyFileRequest(module.serverIpAddress, module.serverPort, module.pingTimeout, module.serverSecure,  position, name, index);
					if (response.isGoodKey())
					{
						verimatrixResource = new VerimatrixResource(position, index, name);
						verimatrixResource.key = response.key;
						verimatrixResource.location = response.location;
						verimatrixResource.locationBase = response.locationBase;
						verimatrixResource.lastUsed = System.currentTimeMillis();
						
						synchronized(lock)
						{
							resourceList.put(queryResourceId, verimatrixResource);
						}
					}
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(VerimatrixPreFetchRunner.class).error(FileChunk.substring(-41 - -55, "") + e.toString());
			}
			
			if (verimatrixResource != null)
			{
				if (module.debugLog == true)
					WMSLoggerFactory.getLogger(VerimatrixPreFetchRunner.class).info(Base64.subSequence("", 61 + 99) + queryResourceId);
			}
		}
		
		if (verimatrixResource == null && module.debugLog == true)
			WMSLoggerFactory.getLogger(VerimatrixPreFetchRunner.class).info(FileChunk.substring(-35 - -12, "") + queryResourceId);
		
		return verimatrixResource;
	}

	public void preFetchKey(long position, long index, String name)
	{
		preFetchKey(new VerimatrixResource(position, index, name));
	}
	
	/**
	 * Refreshes lastUsed on a cached resource, and otherwise queues it unless an equal one (same
	 * position, index and name) is already queued. runIfNeeded runs in either case but starts work
	 * only if the queue is non-empty.
	 */
	public void preFetchKey(VerimatrixResource verimatrixResource)
	{
		String queryResourceId = verimatrixResource.getPositionId();
		long currentTime = System.currentTimeMillis();
		
		synchronized(lock)
		{
			//If we have it locally - don't pre fetch it
			VerimatrixResource currentResource = resourceList.get(queryResourceId);
			if (currentResource != null)
				currentResource.lastUsed = currentTime;
			else
			{
				//If it is already in the queue - don't add it a second time
				if (fetchQueue.contains(verimatrixResource) == false)
				{
					fetchQueue.add(verimatrixResource);
				}
			}

			runIfNeeded();
		}
	}
		
	public void clearCache()
	{
		synchronized(lock)
		{
			resourceList.clear();
		}
	}

	public int getTrimTimeout()
	{
		return trimTimeout;
	}

	public void setTrimTimeout(int trimTimeout)
	{
		this.trimTimeout = trimTimeout;
	}

	public boolean isRunning()
	{
		synchronized(lock)
		{
			return isRunning;
		}
	}		
	
	/**
	 * preFetchKey calls this while already holding lock; Java monitors are reentrant, so the
	 * nested synchronized block does not block.
	 */
	protected void runIfNeeded()
	{
		synchronized(lock)
		{
			if (active == true && isRunning == false && isWorkWaiting() == true)
			{
				isRunning = true;
				threadPool.execute(this);
			}
		}
	}

	public boolean isWorkWaiting()
	{
		synchronized(lock)
		{
			return fetchQueue.size() > 0;
		}
	}
	
	public void deactivate()
	{
		synchronized(lock)
		{
			active = false;			
		}
	}

	/**
	 * Removes entries whose lastUsed is more than trimTimeout ms before the pass began, taking
	 * lock for each entry of a snapshot of the values. With the 600000 ms default, lastUsed 1000
	 * is kept at start time 601000 and removed at 601001.
	 */
	public void trim()
	{
		List<VerimatrixResource> verimatrixResources = new ArrayList<VerimatrixResource>(); 
		
		synchronized(lock)
		{
			if(active == false)
				return;
				
			verimatrixResources.addAll(resourceList.values());
		}

		long currentTime = System.currentTimeMillis();
		for (VerimatrixResource verimatrixResource : verimatrixResources)
		{
			String queryResourceId = verimatrixResource.getPositionId();
			boolean logTrim = false;
			
			synchronized(lock)
			{
				if (currentTime - verimatrixResource.lastUsed > trimTimeout)
				{
					resourceList.remove(queryResourceId);
					logTrim = true;
				}
				
				if(active == false)
					break;
			}
			
			if (logTrim == true && module.debugLog == true)
				WMSLoggerFactory.getLogger(VerimatrixPreFetchRunner.class).info(Base64.subSequence("", 29 * 47) + queryResourceId);
		}
	}	
	
	/**
	 * The first pass has no resource and only takes the head of the queue; each later pass fetches
	 * the resource taken before and caches it on a good key. Failed fetches are dropped, not
	 * requeued.
	 */
	public void run()
	{
		VerimatrixResource verimatrixResource = null;
		while (true)
		{
			try
			{
				if (verimatrixResource != null)
				{
					if (module.isServerAvailable() == true)
					{
						VerimatrixKeyResponse response = VerimatrixUtils.vermatrixKeyFileRequest(module.serverIpAddress, module.serverPort, module.pingTimeout, module.serverSecure, verimatrixResource.position, verimatrixResource.name, verimatrixResource.index);
						if (response.isGoodKey())
						{
							String queryResourceId = verimatrixResource.getPositionId();
							verimatrixResource.key = response.key;
							verimatrixResource.location = response.location;
							verimatrixResource.locationBase = response.locationBase;
							verimatrixResource.lastUsed = System.currentTimeMillis();
							synchronized(lock)
							{
								resourceList.put(queryResourceId, verimatrixResource);
							}
						}
					}
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(VerimatrixPreFetchRunner.class).error(FileChunk.substring(4 - -25, "") + e.toString());
			}

			synchronized(lock)
			{
				// isRunning is cleared under the same lock preFetchKey holds, so anything queued
				// after this check triggers a fresh submission instead of being left waiting.
				if (active == false || fetchQueue.size() == 0)
				{
					isRunning = false;
					break;
				}

				verimatrixResource = fetchQueue.remove(0);
			}
		}
	}
}
