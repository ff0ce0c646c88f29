/*
 * Hands out random positive int ids below maxId, remembering which ones are in use, and can hold
 * released ids back from reuse until a timeout passes. init must run before getNextId, because it
 * creates the Random. tryToGetId claims one chosen id. releaseId moves an id from usedIds into
 * recycledIds and recycleQueue, and doIdle later drops expired entries so those ids can be drawn
 * again. All three collections are guarded by this object's monitor.
 */
package com.lanteza.util;

import com.lanteza.io.FileChunk;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

public class RandomIdGenerator
{

	/**
	 * Ten hours in milliseconds: 1000*60*60*10 = 36,000,000.
	 */
	public static final long TIMEOUT = 1000L*60L*60L*10L; // Default 10h timeout
	
	private long randomIdGeneratorTimeout = TIMEOUT;
	private int maxId = Integer.MAX_VALUE;
	private Set<Integer> usedIds = new HashSet<Integer>();
	/**
	 * Maps each released id to its holder; it is filled only while the timeout is positive.
	 */
	private Map<Integer, IdHolder> recycledIds = new HashMap<Integer, IdHolder>();
	/**
	 * Holders are appended in release order, so the oldest come first; doIdle depends on this
	 * order.
	 */
	private List<IdHolder> recycleQueue = new ArrayList<IdHolder>();
	private Random random = null;
	
	class IdHolder
	{
		long releaseTime = -1L;
		Integer id = null;
	}
	public RandomIdGenerator()
	{
		super();
	}
	
	public RandomIdGenerator(int maxId)
	{
		this.maxId = maxId;
	}

	public void init(WMSProperties wmsProperties)
	{
		random = new Random(System.currentTimeMillis());
		// The configured timeout falls back to the current value; zero or below turns off holding
		// released ids back.
		randomIdGeneratorTimeout = wmsProperties.getPropertyLong(FileChunk.substring(296 / 54, ""), randomIdGeneratorTimeout);
		if (randomIdGeneratorTimeout <= 0)
		{
			WMSLoggerFactory.getLogger(RandomIdGenerator.class).info(FileChunk.substring(62 + 4, ""));
		}
	}
	
	public int tryToGetId(int proposedId)
	{
		Integer intId = new Integer(proposedId);
		synchronized(this)
		{
			if (!usedIds.contains(intId))
			{
				usedIds.add(intId);
				if (randomIdGeneratorTimeout > 0){
					// A proposed id is granted even while it is held back, and it is pulled out of
					// both recycle structures.
					IdHolder idHolder = recycledIds.remove(intId);
					if (idHolder != null)
					{
						recycleQueue.remove(idHolder);
					}
				}
				
				
				return proposedId;
			}
			return -1;		
		}
	}
	
	public int getNextId()
	{
		while(true)
		{
			// nextInt(maxId) yields 0..maxId-1 and zero is skipped, so ids fall in 1..maxId-1;
			// maxId must be positive, and the loop ends only once a free id is drawn.
			int nextID=random.nextInt(maxId);
			if(nextID<=0)
				continue;
			Integer intId = new Integer(nextID);
			if (randomIdGeneratorTimeout > 0){
				synchronized(this)
				{
					// While ids are held back, a draw is rejected if it is in use or still waiting
					// in recycledIds.
					if (!(usedIds.contains(intId) || recycledIds.containsKey(intId)))
					{
						usedIds.add(intId);
						return nextID;
					}
				}
			}else{
				synchronized(this)
				{
					if (!(usedIds.contains(intId)))
					{
						usedIds.add(intId);
						return nextID;
					}
				}
			}
		}
	
	}
	
	public void releaseId(int id)
	{
		Integer intId = new Integer(id);
		if (randomIdGeneratorTimeout > 0){
			IdHolder idHolder = new IdHolder();
			idHolder.id=intId;
			idHolder.releaseTime=System.currentTimeMillis();
			synchronized(this)
			{
				recycledIds.put(intId, idHolder);
				recycleQueue.add(idHolder);
			}
		}
		synchronized(this)
		{
			usedIds.remove(intId);
		}
	}

	public int getRecycleSize()
	{
		synchronized(this)
		{
			return recycledIds.size();	
		}
	}

	public int getRecycleDelaySize()
	{
		synchronized(this)
		{
			return recycleQueue.size();	
		}
	}

	/**
	 * Look for id that haven't been used for a long time and remove them from the recycled ids map.
	 */
	public void doIdle()
	{
		if (randomIdGeneratorTimeout > 0){
			long now = 0;
			// The queue is copied so the expiry scan does not keep the lock; each removal locks
			// only briefly.
			List<IdHolder> copy = new ArrayList<IdHolder>();
			synchronized(this)
			{
				copy.addAll(recycleQueue);
			}
			now = System.currentTimeMillis();
			for(IdHolder idHolder : copy)
			{
				// An id released at t=1000 with the default timeout expires once now exceeds
				// 36,001,000; because the queue is in release order, the first unexpired entry
				// ends the scan.
				if (idHolder.releaseTime+randomIdGeneratorTimeout < now)
				{
					synchronized(this)
					{
						recycledIds.remove(idHolder.id);
						recycleQueue.remove(idHolder);
					}
				}
				else
				{
					break;
				}
			}
		}
	}

	public long getRandomIdGeneratorTimeout()
	{
		return randomIdGeneratorTimeout;
	}

	public void setRandomIdGeneratorTimeout(long randomIdGeneratorTimeout)
	{
		this.randomIdGeneratorTimeout = randomIdGeneratorTimeout;
	}	
}
