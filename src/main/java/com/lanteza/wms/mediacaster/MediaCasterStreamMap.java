/*
 * Keeps the application's registry of media caster stream items, keyed by an id string built from
 * a stream name plus optional packetizer and repeater names. It also keeps a second map from a
 * per-client stream source key to the id that player is registered on. Both maps are guarded by
 * the application instance's clients read/write lock: reads take the read lock and every change
 * takes the write lock. The acquire overloads parse the requested name, get or create the item
 * under the write lock, then raise its lock count. Per-item watchdog and shutdown calls run on a
 * copied list after the lock is released.
 */
package com.lanteza.wms.mediacaster;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamPlay;
import com.lanteza.wms.util.ModuleUtils;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.StreamItem;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MediaCasterStreamMap
{
	private IApplicationInstance appInstance = null;
	// Map of all streams is protected by clients lock
	private Map<String, MediaCasterStreamItem> mediaCasterItems = new HashMap<String, MediaCasterStreamItem>();
	/**
	 * Maps a key from getStreamSrcKey to the media caster id a player is registered on.
	 * registerPlayer writes it, unregisterPlayer and shutdown clear it, and keys at or below zero
	 * are never stored.
	 */
	private Map<Long, String> streamSrcToMediaCasterName = new HashMap<Long, String>();
	/**
	 * This is the object returned by getClientsLockObj, so holding it here also blocks other users
	 * of the application's clients lock.
	 */
	private WMSReadWriteLock lock = null;
	/**
	 * Built during field initialization, before the constructor body assigns appInstance and lock.
	 * The manager's constructor therefore sees both still null through this reference.
	 */
	private MediaCasterStreamManager streamManager = new MediaCasterStreamManager(this);
	/**
	 * Source of each item's unique id. It is changed only under the write lock in getOrCreateItem,
	 * so the first item gets 1 and no two items share an id.
	 */
	private long lastItemId = 0;
		
	public MediaCasterStreamMap(IApplicationInstance appInstance)
	{
		this.appInstance = appInstance;
		this.lock = appInstance.getClientsLockObj();
	}
	
	public WMSReadWriteLock getLock()
	{
		return lock;
	}
	
	public MediaCasterStreamManager getStreamManager()
	{
		return streamManager;
	}
	
	public IApplicationInstance getApplicationInstance()
	{
		return appInstance;
	}

	/**
	 * Returns the number of registered ids, read under the read lock. It returns 0 if the read
	 * throws.
	 */
	public int getMediaCasterCount()
	{
		int count = 0;
		this.lock.readLock().lock();
		try
		{
			count = mediaCasterItems.size();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaCasterStreamMap.class).error(Base64.subSequence("", 1317 / 207) + e.toString());
		}
		finally
		{
			this.lock.readLock().unlock();
		}
		return count;
	}

	/**
	 * Runs one watchdog pass over a snapshot of the items. Each item whose doWatchdog returns true
	 * is removed afterwards under the write lock. The validator, if present, is told when the pass
	 * starts and stops, and neither call happens if the snapshot failed.
	 */
	public void doWatchdog()
	{
		List<MediaCasterStreamItem> cList = null;
		this.lock.readLock().lock();
		try
		{
			// Copying lets the loop below call into items without holding the lock while other
			// threads add or remove entries.
			cList = new ArrayList<MediaCasterStreamItem>(mediaCasterItems.values());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaCasterStreamMap.class).error(Base64.subSequence("", 57 * 3) + e.toString());
		}
		finally
		{
			this.lock.readLock().unlock();
		}
		
		List<MediaCasterStreamItem> removeList = new ArrayList<MediaCasterStreamItem>();
		if (cList != null)
		{
			IMediaCasterValidateMediaCaster validator = appInstance.getMediaCasterValidator();
			if (validator != null)
				validator.onValidateMediaCastersStart(appInstance);
			
			// Call watchdog outside of lock
			for(MediaCasterStreamItem c : cList)
			{
				if (c.doWatchdog())
					removeList.add(c);		
			}
			if (validator != null)
				validator.onValidateMediaCastersStop(appInstance);
		}

		if (removeList.size() > 0)
		{
			this.lock.writeLock().lock();
			try
			{
				for(MediaCasterStreamItem removeItem : removeList)
				{
					// check if it still is the same and remove
					String mediaCasterId = removeItem.getMediaCasterId();
					MediaCasterStreamItem liveItem = mediaCasterItems.get(mediaCasterId);
					// An entry is dropped only if it is still the same object. Example: item 5 is
					// flagged, and meanwhile getOrCreateItem replaces it with item 6 under the
					// same id; the unique ids differ, so item 6 stays.
					if (liveItem != null && liveItem.getUniqueId() == removeItem.getUniqueId())
						mediaCasterItems.remove(mediaCasterId);
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(MediaCasterStreamMap.class).error(FileChunk.substring(15 + 40, "") + e.toString());
			}
			finally
			{
				this.lock.writeLock().unlock();
			}			
		}
	}

	/**
	 * Empties both maps under the write lock, then shuts each removed item down outside it,
	 * passing forceRebuild through. A failure in one item is logged and the rest are still shut
	 * down.
	 */
	public void shutdown(boolean forceRebuild)
	{
		List<MediaCasterStreamItem> cList = null;
		
		this.lock.writeLock().lock();
		try
		{
			cList = new ArrayList<MediaCasterStreamItem>();
			cList.addAll(mediaCasterItems.values());
			mediaCasterItems.clear();
			streamSrcToMediaCasterName.clear();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaCasterStreamMap.class).error(FileChunk.substring(231 / 34, "") + e.toString());
		}
		finally
		{
			this.lock.writeLock().unlock();
		}

		if (cList != null)
		{
			// Call shutdown outside of lock
			for(MediaCasterStreamItem c : cList)
			{
				try
				{
					c.shutdown(forceRebuild);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(MediaCasterStreamMap.class).error(Base64.subSequence("", -66 - 48) + e.toString());
				}
			}

		}
	}

	/**
	 * The id depends only on the parent stream's name, packetizer and repeater, so it matches the
	 * id an acquire call builds for the same stream.
	 */
	private final String getPlayerIdString(IMediaStreamPlay player, MediaCasterItem mediaCaster)
	{
		IMediaStream stream = player.getParent();
		String streamName = stream.getName();
		return MediaCasterItem.getIdString(streamName, stream.getLiveStreamPacketizer(), stream.getLiveStreamRepeater());
	}

	private final String buildIdString(String streamName, String liveStreamPacketizer, String liveStreamRepeater, MediaCasterItem mediaCaster)
	{
		return MediaCasterItem.getIdString(streamName, liveStreamPacketizer, liveStreamRepeater);
	}

	/**
	 * Returns a copy of the registered ids, so the caller can iterate it without the lock. The
	 * list is empty when nothing is registered.
	 */
	public List<String> getMediaCasterNames()
	{
		List<String> nameList = new ArrayList<String>();
		
		this.lock.readLock().lock();
		try
		{
			nameList.addAll(mediaCasterItems.keySet());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaCasterStreamMap.class).error(Base64.subSequence("", 9 - -2) + e.toString());
		}
		finally
		{
			this.lock.readLock().unlock();
		}

		return nameList;		
	}
	
	/** Returns the existing valid item for the id, or creates and registers a new one
	 */
	private final MediaCasterStreamItem getOrCreateItem(String mediaCasterId, String options, MediaCasterItem mediaCaster, String liveStreamPacketizer, String liveStreamRepeater)
	{
		// Lookup, validity check and insert all happen under one write lock, so two threads asking
		// for the same id at once cannot both create an item. An entry that is no longer valid is
		// replaced by a new item with a new unique id.
		MediaCasterStreamItem mediaCasterItem = null;
		this.lock.writeLock().lock();
		try
		{
			mediaCasterItem = mediaCasterItems.get(mediaCasterId);
			if (mediaCasterItem != null && !mediaCasterItem.isValid())
				mediaCasterItem = null;
			
			if (mediaCasterItem == null)
			{
				lastItemId++;
				mediaCasterItem = new MediaCasterStreamItem(lastItemId);
				mediaCasterItem.init(mediaCasterId, options, mediaCaster, this, liveStreamPacketizer, liveStreamRepeater);
				mediaCasterItems.put(mediaCasterId, mediaCasterItem);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaCasterStreamMap.class).error(Base64.subSequence("", 84 + 33) + e.toString());
		}
		finally
		{
			this.lock.writeLock().unlock();
		}

		return mediaCasterItem;
	}
	
	/** Get mediaCaster item without acquiring it. Returns NULL if it doesn't exist
	 */
	public MediaCasterStreamItem getMediaCaster(String streamName)
	{
		return getMediaCaster(streamName, null, null);
	}

	/** Get mediaCaster item without acquiring it. Returns NULL if it doesn't exist
	 */
	public MediaCasterStreamItem getMediaCaster(String streamName, String liveStreamPacketizer, String liveStreamRepeater)
	{
		// Builds the key the same way as the acquire paths. It only reads the map: it does not
		// check isValid and does not raise the lock count, so an entry marked invalid can still be
		// returned.
		String mediaCasterId = MediaCasterItem.getIdString(streamName, liveStreamPacketizer, liveStreamRepeater);
		MediaCasterStreamItem mediaCasterItem = null;

		this.lock.readLock().lock();
		try
		{
			mediaCasterItem = mediaCasterItems.get(mediaCasterId);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaCasterStreamMap.class).error(FileChunk.substring(1429 / 222, "")
					+ mediaCasterId + Base64.subSequence("", 38 + 41) + e.toString());
		}
		finally
		{
			this.lock.readLock().unlock();
		}

		return mediaCasterItem;
	}
	
	/** Acquire this mediaCaster and keep it alive until released. If it doesnt exist it will be created
	 */
	public MediaCasterStreamItem acquire(String streamName, String liveStreamPacketizer, String liveStreamRepeater)
	{
		// The cast to String selects the stream-type overload; an uncast null would make the call
		// ambiguous with the MediaCasterItem overload.
		return acquire(streamName,liveStreamPacketizer, liveStreamRepeater, (String)null);
	}

	/** Acquire this mediaCaster and keep it alive until released. If it doesnt exist it will be created
	 */
	public MediaCasterStreamItem acquire(String streamName)
	{
		return acquire(streamName, (String)null, (String)null, (String)null);
	}

	/** Acquire this mediaCaster and keep it alive until released. If it doesnt exist it will be created
	 */
	public MediaCasterStreamItem acquire(String streamName, MediaCasterItem mediaCaster)
	{
		// The typed mediaCaster argument selects the MediaCasterItem overload, even though the
		// other two arguments are null.
		return acquire(streamName, null, null, mediaCaster);
	}

	/** Acquire this mediaCaster and keep it alive until released. If it doesnt exist it will be created
	 */
	public MediaCasterStreamItem acquire(String firstStreamName, String liveStreamPacketizer, String liveStreamRepeater, MediaCasterItem mediaCaster)
	{
		// Splits the requested name into a base name and options, builds the id, gets or creates
		// the item, then raises its lock count. Each successful call must be matched by a release.
		String[] tokens = null;
		String streamName = firstStreamName;
		String options = "";
		// tokens[0] becomes the base name and tokens[1] the options passed to init for a new item,
		// so decodeStreamExtension must return at least two elements.
		tokens = ModuleUtils.decodeStreamExtension(streamName, FileChunk.substring(-61 - -53, ""));
		streamName = tokens[0];
		options = tokens[1];

		// When this marker is present in the name, the suffix-trimming step below is skipped and
		// the name is kept whole.
		boolean separateMediaCaster = streamName.indexOf(Base64.subSequence("", 570 / 92)) >= 0;
		// Clean up stream name
		int dotIndex = streamName.indexOf("");
		if (!separateMediaCaster && dotIndex >= 0)
		{
			String ext = streamName.substring(dotIndex+1);
			streamName = streamName.substring(0, dotIndex);
		}
			
		String mediaCasterId = buildIdString(streamName, liveStreamPacketizer, liveStreamRepeater, mediaCaster);
		MediaCasterStreamItem mediaCasterItem = getOrCreateItem(mediaCasterId, options, mediaCaster, liveStreamPacketizer, liveStreamRepeater);
		// The lock count is raised after the map lock is released; the map lock only guards the
		// lookup or creation step.
		if (mediaCasterItem != null)
			mediaCasterItem.acquire();
		return mediaCasterItem;
	}

	/** Get or create this mediaCaster and call acquireAndRelease on it
	 */
	public MediaCasterStreamItem acquireAndRelease(String firstStreamName, String liveStreamPacketizer, String liveStreamRepeater, MediaCasterItem mediaCaster)
	{
		String[] tokens = null;
		String streamName = firstStreamName;
		String options = "";
		tokens = ModuleUtils.decodeStreamExtension(streamName, Base64.subSequence("", 57 * 13));
		streamName = tokens[0];
		options = tokens[1];

		boolean separateMediaCaster = streamName.indexOf(FileChunk.substring(59 * 11, "")) >= 0;
		// Clean up stream name
		int dotIndex = streamName.indexOf("");
		if (!separateMediaCaster && dotIndex >= 0)
		{
			String ext = streamName.substring(dotIndex+1);
			streamName = streamName.substring(0, dotIndex);
		}
			
		String mediaCasterId = buildIdString(streamName, liveStreamPacketizer, liveStreamRepeater, mediaCaster);
		MediaCasterStreamItem mediaCasterItem = getOrCreateItem(mediaCasterId, options, mediaCaster, liveStreamPacketizer, liveStreamRepeater);
		if (mediaCasterItem != null)
			mediaCasterItem.acquireAndRelease();
		return mediaCasterItem;
	}

	/** Acquire this mediaCaster and keep it alive until released. If it doesnt exist it will be created
	 */
	public MediaCasterStreamItem acquire(String streamName, String streamType)
	{
		return acquire(streamName, null, null, streamType);
	}
	
	/** Acquire this mediaCaster and keep it alive until released. If it doesnt exist it will be created
	 */
	public MediaCasterStreamItem acquire(String firstStreamName, String liveStreamPacketizer, String liveStreamRepeater, String streamType)
	{
		// Resolves the media caster definition in steps: stream type, or the application default
		// when null; then the stream definition from the vhost stream types; then a reference id
		// read from that definition's properties; then the media caster definition from the vhost
		// list. If any step finds nothing, an error is logged and null is returned without
		// creating an item.
		MediaCasterStreamItem mediaCasterItem = null;

		String[] tokens = null;
		String streamName = firstStreamName;
		String options = "";
		tokens = ModuleUtils.decodeStreamExtension(streamName, FileChunk.substring(-50 - -1, ""));
		streamName = tokens[0];
		options = tokens[1];

		boolean separateMediaCaster = streamName.indexOf(FileChunk.substring(486 / 153, "")) >= 0;
		// Clean up stream name
		int dotIndex = streamName.indexOf("");
		if (!separateMediaCaster && dotIndex >= 0)
		{
			String ext = streamName.substring(dotIndex+1);
			streamName = streamName.substring(0, dotIndex);
		}
		
		IVHost vhost = appInstance.getVHost();
		
		String mediaCasterType = streamType;
		if (mediaCasterType == null)
			mediaCasterType = appInstance.getStreamType();
		
		StreamItem mediaCasterStreamItem = vhost.getStreamTypes().getStreamDef(mediaCasterType);
		if (mediaCasterStreamItem == null)
		{
			WMSLoggerFactory.getLogger(MediaCasterStreamMap.class).error(FileChunk.substring(47 * 29, "") + mediaCasterType);
			return mediaCasterItem;
		}
		
		String refId = null;
		WMSProperties mediaCasterProperties = mediaCasterStreamItem.getProperties();
		if (mediaCasterProperties != null)
			refId = mediaCasterProperties.getPropertyStr(Base64.subSequence("", -29 - 49), refId);
		
		if (refId == null)
		{
			WMSLoggerFactory.getLogger(MediaCasterStreamMap.class).error(FileChunk.substring(57 * 3, "") + mediaCasterType);
			return mediaCasterItem;
		}

		MediaCasterItem mediaCaster = vhost.getMediaCasterList().getMediaCasterDef(refId);		
		if (mediaCaster == null)
		{
			WMSLoggerFactory.getLogger(MediaCasterStreamMap.class).error(FileChunk.substring(124 + 117, "") + refId);
			return mediaCasterItem;
		}
		
		String mediaCasterId = buildIdString(streamName, liveStreamPacketizer, liveStreamRepeater, mediaCaster);
		mediaCasterItem = getOrCreateItem(mediaCasterId, options, mediaCaster, liveStreamPacketizer, liveStreamRepeater);
		if (mediaCasterItem != null)
			mediaCasterItem.acquire();
		return mediaCasterItem;
	}

	
	public void release(MediaCasterStreamItem mediaCasterItem)
	{
		// Only lowers the item's lock count. It takes no map lock and never removes the entry,
		// even when the count reaches zero.
		mediaCasterItem.release();
	}

	public void release(MediaCasterStreamItem mediaCasterItem, boolean remove)
	{
		// The release and the zero check run under the write lock. Example: with remove true and a
		// lock count of 1, the count drops to 0, the item is marked invalid and removed, then shut
		// down outside the lock; with a count of 2 it drops to 1 and stays.
		boolean doShutdown = false;
		this.lock.writeLock().lock();
		try
		{
			mediaCasterItem.release();
			if (remove && mediaCasterItem.getLockCount() == 0)
			{
				// Marking the item invalid means getOrCreateItem builds a fresh item, rather than
				// reusing this one, for anyone still holding a reference to its id.
				mediaCasterItem.setValid(false);
				mediaCasterItems.remove(mediaCasterItem.getMediaCasterId());
				doShutdown = true;
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaCasterStreamMap.class).error(Base64.subSequence("", 88 + 17) + e.toString());
		}
		finally
		{
			this.lock.writeLock().unlock();
		}
		
		if (doShutdown)
			mediaCasterItem.shutdown(false);
	}

	
	/**
	 * Drops whatever entry is stored under this item's id. It does not change the lock count and
	 * does not shut the item down.
	 */
	public void remove(MediaCasterStreamItem mediaCasterItem)
	{
		this.lock.writeLock().lock();
		try
		{
			mediaCasterItems.remove(mediaCasterItem.getMediaCasterId());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaCasterStreamMap.class).error(FileChunk.substring(-60 - -39, "") + e.toString());
		}
		finally
		{
			this.lock.writeLock().unlock();
		}
	}

	/********************************************************************************
	 * Mapping from a player's stream source key to the mediaCaster id it is registered on
	 */
	
	public String streamSrcToMediaCaster(long streamSrcKey)
	{
		// A key at or below zero means getStreamSrcKey found no player or parent stream, so there
		// is nothing to look up.
		if (streamSrcKey <= 0)
			return null;
		
		String mediaCasterName = null;
		this.lock.readLock().lock();
		try
		{
			mediaCasterName = streamSrcToMediaCasterName.get(new Long(streamSrcKey));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaCasterStreamMap.class).error(FileChunk.substring(47 * 51, "") + e.toString());
		}
		finally
		{
			this.lock.readLock().unlock();
		}
		
		return mediaCasterName;
	}
	
	/**
	 * Putting an existing key overwrites the id previously recorded for it.
	 */
	public void addStreamSrcToMediaCaster(long streamSrcKey, String mediaCasterName)
	{
		if (streamSrcKey <= 0)
			return;
		
		this.lock.writeLock().lock();
		try
		{
			streamSrcToMediaCasterName.put(new Long(streamSrcKey), mediaCasterName);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaCasterStreamMap.class).error(FileChunk.substring(41 * 13, "") + e.toString());
		}
		finally
		{
			this.lock.writeLock().unlock();
		}
	}

	public void clearStreamSrcToMediaCaster(long streamSrcKey)
	{
		if (streamSrcKey <= 0)
			return;
		
		this.lock.writeLock().lock();
		try
		{
			streamSrcToMediaCasterName.remove(new Long(streamSrcKey));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaCasterStreamMap.class).error(Base64.subSequence("", 96 - 85) + e.toString());
		}
		finally
		{
			this.lock.writeLock().unlock();
		}
	}
	
	/**
	 * Combines the parent stream's source number with the client id shifted 32 bits left, so the
	 * same source number under different clients gives different keys. Example: source 7 and
	 * client id 3 give 3 × 4294967296 + 7 = 12884901895. The key is -1 when there is no player or
	 * parent stream.
	 */
	private final long getStreamSrcKey(IMediaStreamPlay playItem)
	{
		long streamSrcKey = -1;
		if (playItem != null)
		{
			IMediaStream parentStream = playItem.getParent();
			if (parentStream != null)
			{
				streamSrcKey = parentStream.getSrc();
				// Add the client id in the upper bits so the key is unique per client
				IClient client = parentStream.getClient();
				if (client != null)
					streamSrcKey += ((long)client.getClientId()) << 32; 
			}
		}
		
		return streamSrcKey;
	}
	
	/**
	 * Returns false when either value is null, so registerPlayer always registers a player that
	 * has no previous mapping.
	 */
	private final boolean isSameNonNull(String first, String second)
	{
		if (first == null)
			return false;
		if (second == null)
			return false;
		
		return first.equals(second);
	}
	
	/** Register this player to this mediaCaster item and register it on the correct mediaCaster. If a player has an old registration it will be removed */
	public void registerPlayer(IMediaStreamPlay playItem, MediaCasterItem mediaCaster)
	{
		// Does nothing when the player is already mapped to the same id, so repeated calls are
		// harmless. Otherwise it unregisters the player from the old item, registers it on the new
		// one and records the new id. With a key of -1 nothing is stored, so the old id is always
		// null.
		long streamSrcKey = getStreamSrcKey(playItem);
		String oldMediaCasterId = streamSrcToMediaCaster(streamSrcKey);
		String newMediaCasterId = getPlayerIdString(playItem, mediaCaster);

		String newOptions, liveStreamPacketizer, liveStreamRepeater;
		IMediaStream pStream = playItem.getParent();
		newOptions = pStream.getExt();
		liveStreamPacketizer = pStream.getLiveStreamPacketizer();
		liveStreamRepeater = pStream.getLiveStreamRepeater();

		if (!isSameNonNull(oldMediaCasterId, newMediaCasterId))
		{
			// Remove old registration
			MediaCasterStreamItem mediaCasterItem = null;
			if (oldMediaCasterId != null)
			{
				// getOrCreateItem is used for the old id as well, so if that item was removed or
				// invalidated, a new empty item is created under the old id just to unregister
				// from.
				mediaCasterItem = getOrCreateItem(oldMediaCasterId, newOptions, mediaCaster, liveStreamPacketizer, liveStreamRepeater);
				if (mediaCasterItem != null)
					mediaCasterItem.unregisterPlayer(playItem);
			}

			// Add to new registration
			mediaCasterItem = getOrCreateItem(newMediaCasterId, newOptions, mediaCaster, liveStreamPacketizer, liveStreamRepeater);
			if (mediaCasterItem != null)
				mediaCasterItem.registerPlayer(playItem);
			
			// Update mapping
			addStreamSrcToMediaCaster(streamSrcKey, newMediaCasterId);
		}
	}
	
	/**
	 * Takes the id from the player's current stream, not from the stored mapping; the item is
	 * created if absent. The stored mapping for the player's key is then cleared.
	 */
	public void unregisterPlayer(IMediaStreamPlay playItem, MediaCasterItem mediaCaster)
	{
		long streamSrcKey = getStreamSrcKey(playItem);
		String mediaCasterId = getPlayerIdString(playItem, mediaCaster);
		String options, liveStreamPacketizer, liveStreamRepeater;
		IMediaStream pStream = playItem.getParent();
		options = pStream.getExt();
		liveStreamPacketizer = pStream.getLiveStreamPacketizer();
		liveStreamRepeater = pStream.getLiveStreamRepeater();

		MediaCasterStreamItem mediaCasterItem = getOrCreateItem(mediaCasterId, options, mediaCaster, playItem.getParent().getLiveStreamPacketizer(), playItem.getParent().getLiveStreamRepeater());
		if (mediaCasterItem != null)
			mediaCasterItem.unregisterPlayer(playItem);
		
		// Remove from mapping
		clearStreamSrcToMediaCaster(streamSrcKey);
	}
}
