/*
 * Tracks the lifetime of one cast stream. It creates its media caster through MediaCasterFactory
 * the first time it is acquired or a player registers, then counts explicit locks and registered
 * players and records the last activity time. doWatchdog uses these values to shut the caster down
 * once no locks or players remain and the keep-alive time has passed. Mutable state is guarded by
 * the lock object, while calls into the caster and application notifications happen outside it.
 * init must run before anything creates the caster, because creation reads the definition and the
 * stream map.
 */
package com.lanteza.wms.mediacaster;

import com.lanteza.io.FileChunk;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.stream.IMediaStreamPlay;

import java.util.ArrayList;
import java.util.List;

public class MediaCasterStreamItem
{
	private String mediaCasterId = "";
	private String streamExt = FileChunk.substring(107+91, " +>");
	private String liveStreamPacketizer = null;
	private String liveStreamRepeater = null;
	
	private MediaCasterItem mediaCasterItem = null;
	private MediaCasterStreamMap streamMap = null;
	private IMediaCaster mediaCaster = null;
	
	private boolean shutdownOnRelease = false;
	private boolean valid = true;
	private List<IMediaStreamPlay> players = new ArrayList<IMediaStreamPlay>();
	/**
	 * Raised by acquire and lowered by release. Any nonzero value stops doWatchdog from timing the
	 * item out.
	 */
	private int lockCount = 0;
	/**
	 * Stays zero until release, unregisterPlayer or acquireAndRelease records a time, and
	 * doWatchdog never times out while it is zero.
	 */
	private long lastActivity = 0;
	private Object lock = new Object();
	private long uniqueId = -1;
	
	public MediaCasterStreamItem(long uniqueId)
	{
		this.uniqueId = uniqueId;
	}
	
	public Object getLock()
	{
		return lock;
	}
	
	public long getUniqueId()
	{
		return uniqueId;
	}
	
	public boolean isValid()
	{
		synchronized(lock)
		{
			return valid;
		}
	}
	
	public void setValid(boolean valid)
	{
		synchronized(lock)
		{
			this.valid = valid;
		}
	}

	public void init(String mediaCasterId, String streamExt, MediaCasterItem mediaCasterItem, MediaCasterStreamMap streamMap, String liveStreamPacketizer, String liveStreamRepeater)
	{
		this.mediaCasterId = mediaCasterId;
		this.streamExt = streamExt;
		this.mediaCasterItem = mediaCasterItem;
		this.streamMap = streamMap;
		this.liveStreamPacketizer = liveStreamPacketizer;
		this.liveStreamRepeater = liveStreamRepeater;
	}
	
	public String getMediaCasterId()
	{
		return mediaCasterId;
	}

	public IMediaCaster getMediaCaster()
	{
		IMediaCaster currentMediaCaster = null;
		synchronized(lock)
		{
			currentMediaCaster = mediaCaster;
		}
		return currentMediaCaster;
	}

	/**
	 * With checkOrCreate true and no caster yet, it builds one and notifies the application
	 * instance, all under lock, so concurrent callers share one caster. With false it only returns
	 * the current caster, which may be null. A null result from the factory leaves the field null,
	 * so a later creating call tries again.
	 */
	private IMediaCaster obtainMediaCaster(boolean checkOrCreate)
	{
		IMediaCaster currentMediaCaster = null;
		synchronized(lock)
		{
			if (mediaCaster == null && checkOrCreate)
			{
				mediaCaster = MediaCasterFactory.createMediaCaster(this, mediaCasterItem, streamMap.getApplicationInstance(), this.mediaCasterId, this.streamExt);
				
				ApplicationInstance appInstance = (ApplicationInstance) streamMap.getApplicationInstance();
				appInstance.notifyMediaCasterCreate(mediaCaster);
			}
	
			currentMediaCaster = mediaCaster;
		}
		return currentMediaCaster;
	}
	
	public void registerPlayer(IMediaStreamPlay player)
	{
		// Registration creates the caster on demand. If creation failed, the player is not
		// registered anywhere.
		IMediaCaster currentMediaCaster = obtainMediaCaster(true);
		if (currentMediaCaster == null)
			return;

		synchronized(lock)
		{
			// The local list ignores duplicates, but the caster and the application are still told
			// on every call.
			if (!players.contains(player))
				players.add(player);
		}
		currentMediaCaster.registerPlayer(player);
		
		ApplicationInstance appInstance = (ApplicationInstance) streamMap.getApplicationInstance();
		appInstance.notifyMediaCasterRegisterPlayer(currentMediaCaster, player);
	}
	
	public void unregisterPlayer(IMediaStreamPlay player)
	{
		IMediaCaster currentMediaCaster = obtainMediaCaster(false);
		if (currentMediaCaster == null)
			return;

		synchronized(lock)
		{
			if (players.contains(player))
				players.remove(player);
			
			// Once the last player leaves, this timestamp starts the keep-alive countdown checked
			// by doWatchdog.
			lastActivity = System.currentTimeMillis();
		}
		currentMediaCaster.unregisterPlayer(player);
		
		ApplicationInstance appInstance = (ApplicationInstance) streamMap.getApplicationInstance();
		appInstance.notifyMediaCasterUnRegisterPlayer(currentMediaCaster, player);
	}
	
	/**
	 * Returns true when this item shut itself down or when the caster's own watchdog reports
	 * shutdown. Returns false when no caster exists yet.
	 */
	public boolean doWatchdog()
	{
		boolean doShutdown = false;
		
		IMediaCaster currentMediaCaster = obtainMediaCaster(false);
		if (currentMediaCaster == null)
			return doShutdown;
		
		long t = System.currentTimeMillis();
		int keepAliveTime = mediaCasterItem.getKeepAliveTime();
		
		synchronized(lock)
		{
			if (lockCount == 0 && players.size() == 0 && keepAliveTime > 0)
			{
				// Example with keepAliveTime 2000 and last activity at 10000: a check at 12001
				// shuts down, while one at 12000 does not, because the gap must exceed the
				// keep-alive.
				if (lastActivity > 0 && t - lastActivity > keepAliveTime)
				{
					doShutdown = true;
					// The item is marked invalid under the lock, while the shutdown itself runs
					// outside it.
					valid = false;
				}
			}
		}
		
		if (doShutdown)
		{
			shutdown(false);
		}
		else
		{
			doShutdown = currentMediaCaster.doWatchdog();
		}

		return doShutdown;
	}

	public void reset()
	{
		IMediaCaster currentMediaCaster = obtainMediaCaster(false);
		if (currentMediaCaster == null)
			return;

		currentMediaCaster.forceReset();
	}

	public void shutdown(boolean onApplicationShutdown)
	{
		// No caster was ever created, so there is nothing to shut down and the item stays valid.
		IMediaCaster currentMediaCaster = obtainMediaCaster(false);
		if (currentMediaCaster == null)
			return;
		
		synchronized(lock)
		{
			valid = false;
			players.clear();
		}
		
		// Each step swallows its own exception, so the destroy notification still runs if the
		// caster's shutdown throws. The caster field is kept afterwards.
		try
		{
			currentMediaCaster.shutdown(onApplicationShutdown);
		}
		catch(Exception e)	{}
		
		try
		{
			ApplicationInstance appInstance = (ApplicationInstance) streamMap.getApplicationInstance();
			appInstance.notifyMediaCasterDestroy(currentMediaCaster);
		}
		catch(Exception e)	{}
	}

	public int getPlayerCount()
	{
		synchronized(lock)
		{
			return players.size();
		}
	}

	public int getLockCount()
	{
		synchronized(lock)
		{
			return lockCount;
		}
	}
	
	/**
	 * Refreshes the activity time and ensures the caster exists without taking a lock, so any idle
	 * timeout counts from now.
	 */
	public void acquireAndRelease()
	{
		synchronized(lock)
		{
			lastActivity = System.currentTimeMillis();
		}

		obtainMediaCaster(true);
	}

	/**
	 * Pair every call with one release(). While the count is above zero, doWatchdog does not time
	 * the item out.
	 */
	public void acquire()
	{
		synchronized(lock)
		{
			lockCount++;
		}

		obtainMediaCaster(true);
	}

	public void release()
	{
		synchronized(lock)
		{
			// Nothing is shut down here; doWatchdog does that later, once the keep-alive time has
			// passed with no locks or players.
			lockCount--;
			lastActivity = System.currentTimeMillis();
		}
	}
	
	public String getStreamExt()
	{
		return streamExt;
	}

	public void setStreamExt(String streamExt)
	{
		this.streamExt = streamExt;
	}

	public boolean isShutdownOnRelease()
	{
		return shutdownOnRelease;
	}

	public void setShutdownOnRelease(boolean shutdownOnRelease)
	{
		this.shutdownOnRelease = shutdownOnRelease;
	}

	public String getLiveStreamPacketizer()
	{
		return liveStreamPacketizer;
	}

	public void setLiveStreamPacketizer(String liveStreamPacketizer)
	{
		this.liveStreamPacketizer = liveStreamPacketizer;
	}

	public String getLiveStreamRepeater()
	{
		return liveStreamRepeater;
	}

	public void setLiveStreamRepeater(String liveStreamRepeater)
	{
		this.liveStreamRepeater = liveStreamRepeater;
	}
}
