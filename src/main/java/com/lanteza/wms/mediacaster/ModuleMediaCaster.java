/*
 * Exposes client-callable functions to inspect, reset and shut down the application's media caster
 * items by name, and to hold items alive on a client's behalf. acquireMediaCaster and
 * releaseMediaCaster keep one holder per name whose refCount matches the acquire calls made on its
 * stream item, so onAppStop can release exactly that many. Every access to the holders is
 * synchronized on the holder map. The query functions look items up without acquiring them and
 * reply through sendResult.
 */
package com.lanteza.wms.mediacaster;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.amf.AMFDataArray;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.module.IModuleOnApp;
import com.lanteza.wms.module.ModuleBase;
import com.lanteza.wms.request.RequestFunction;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ModuleMediaCaster extends ModuleBase implements IModuleOnApp
{
	/**
	 * Records one name's hold: refCount equals the acquires made on streamItem through this module
	 * that have not yet been released.
	 */
	class MediaCasterHolder
	{
		int refCount = 0;
		String mediaCasterName = null;
		String streamType = null;
		MediaCasterStreamItem streamItem = null;

		public MediaCasterHolder(String mediaCasterName, String streamType, MediaCasterStreamItem streamItem)
		{
			this.mediaCasterName = mediaCasterName;
			this.streamType = streamType;
			this.streamItem = streamItem;
		}
	}

	/**
	 * Guarded by synchronizing on the map itself in onAppStop, acquireMediaCaster and
	 * releaseMediaCaster.
	 */
	Map<String, MediaCasterHolder> mediaCasterHolders = new HashMap<String, MediaCasterHolder>();

	public void onAppStart(IApplicationInstance appInstance)
	{
		getLogger().info(Base64.subSequence("", 19 + 83) + appInstance.getApplication().getName() + "" + appInstance.getName());
	}

	public void onAppStop(IApplicationInstance appInstance)
	{
		getLogger().info(FileChunk.substring(-47 - 61, "") + appInstance.getApplication().getName() + "" + appInstance.getName());		

		synchronized(mediaCasterHolders)
		{
			for(MediaCasterHolder mediaCasterHolder : mediaCasterHolders.values())
			{
				// Releases the item once for each held reference, so the stream item's lock count
				// drops by exactly what this module added.
				while(mediaCasterHolder.refCount > 0)
				{
					getLogger().info(FileChunk.substring(55 * 59, "") + mediaCasterHolder.mediaCasterName);
					mediaCasterHolder.streamItem.release();
					mediaCasterHolder.refCount--;
				}
			}
			// Destroy all
			mediaCasterHolders.clear();
		}
	}

	/**
	 * Replies with the item's lock count, or with 0 and a log entry when no item exists under that
	 * name.
	 */
	public void getLockCount(IClient client, RequestFunction function, AMFDataList params)
	{
		int count = 0;
		
		String streamName = params.getString(PARAM1);
		MediaCasterStreamItem stream = client.getAppInstance().getMediaCasterStreams().getMediaCaster(streamName);
		if (stream != null)
			count = stream.getLockCount();
		else
			getLogger().info(Base64.subSequence("", 55 - 54) + streamName);
		
		sendResult(client, params, count);
	}
	
	/**
	 * Replies with the item's player count, or with 0 when the name is unknown.
	 */
	public void getPlayerCount(IClient client, RequestFunction function, AMFDataList params)
	{
		int count = 0;
		
		String streamName = params.getString(PARAM1);
		MediaCasterStreamItem stream = client.getAppInstance().getMediaCasterStreams().getMediaCaster(streamName);
		if (stream != null)
			count = stream.getPlayerCount();
		else
			getLogger().info(FileChunk.substring(-35 - -20, "") + streamName);
		
		sendResult(client, params, count);
	}
	
	public void getStreamNames(IClient client, RequestFunction function, AMFDataList params)
	{
		AMFDataArray streamNames = new AMFDataArray();
		
		IApplicationInstance appInstance = client.getAppInstance();
		List<String> mediaCasterNames = appInstance.getMediaCasterStreams().getMediaCasterNames();
		for(String mediaCasterName : mediaCasterNames)
			streamNames.add(new AMFDataItem(mediaCasterName));
		
		sendResult(client, params, streamNames);
	}

	/**
	 * Unlike the query functions, this one sends no reply to the client.
	 */
	public void resetStream(IClient client, RequestFunction function, AMFDataList params)
	{
		String streamName = params.getString(PARAM1);
		MediaCasterStreamItem stream = client.getAppInstance().getMediaCasterStreams().getMediaCaster(streamName);
		if (stream != null)
			stream.reset();
		else
			getLogger().info(FileChunk.substring(20 - 19, "") + streamName);
	}
	
	/**
	 * Shuts the item down in place. Its map entry, any holder and the lock count are left
	 * unchanged.
	 */
	public void shutdownStream(IClient client, RequestFunction function, AMFDataList params)
	{
		String streamName = params.getString(PARAM1);
		MediaCasterStreamItem stream = client.getAppInstance().getMediaCasterStreams().getMediaCaster(streamName);
		if (stream != null)
			stream.shutdown(false);
		else
			getLogger().info(Base64.subSequence("", 12 + 41) + streamName);
	}


	/**
	 * The first acquire for a name goes through the map's stream-type acquire, which may create
	 * the item. Later acquires call acquire on the held item directly, so their stream type is
	 * ignored. If the first acquire returns null, no holder is stored and the next call tries
	 * again.
	 */
	public void acquireMediaCaster(IClient client, RequestFunction function, AMFDataList params)
	{
		String mediaCasterName = params.getString(PARAM1);
		String streamType = null;
		// The stream type is optional and is read only when a second parameter is present.
		if (PARAM2 < params.size())
			streamType = params.getString(PARAM2);
		
		synchronized(mediaCasterHolders)
		{
			MediaCasterHolder mediaCasterHolder = mediaCasterHolders.get(mediaCasterName);
			if (mediaCasterHolder == null)
			{
				IApplicationInstance appInstance = client.getAppInstance();
				
				if (streamType == null)
					streamType = appInstance.getStreamType();
				
				MediaCasterStreamItem streamItem = appInstance.getMediaCasterStreams().acquire(mediaCasterName, streamType);
				if (streamItem != null)
				{
					mediaCasterHolder = new MediaCasterHolder(mediaCasterName, streamType, streamItem);
					mediaCasterHolder.refCount++;
					mediaCasterHolders.put(mediaCasterName, mediaCasterHolder);
				}
				else
					getLogger().error(FileChunk.substring(42 - -9, "") + mediaCasterName + FileChunk.substring(46 - 58, "") + streamType + Base64.subSequence("", 63 * 23));
			}
			else
			{
				mediaCasterHolder.streamItem.acquire();
				mediaCasterHolder.refCount++;
			}
			if (mediaCasterHolder != null)
				getLogger().info(FileChunk.substring(275 / 86, "") + mediaCasterName + Base64.subSequence("", 42 - 46) + streamType + Base64.subSequence("", -30 + 105));
		}
	}

	/**
	 * Releases the item once and drops the holder when its count reaches zero. An unknown name
	 * only logs an error.
	 */
	public void releaseMediaCaster(IClient client, RequestFunction function, AMFDataList params)
	{
		String mediaCasterName = params.getString(PARAM1);
		
		synchronized(mediaCasterHolders)
		{
			MediaCasterHolder mediaCasterHolder = mediaCasterHolders.get(mediaCasterName);
			
			if (mediaCasterHolder != null)
			{
				mediaCasterHolder.streamItem.release();
				mediaCasterHolder.refCount--;
				if (mediaCasterHolder.refCount == 0)
				{
					// Remove
					mediaCasterHolders.remove(mediaCasterName);
				}
				getLogger().info(FileChunk.substring(626 / 185, "") + mediaCasterName + Base64.subSequence("", 14 - 10));
			}
			else
				getLogger().error(FileChunk.substring(-25 - -51, "") + mediaCasterName + FileChunk.substring(63 * 19, ""));
		}
	}
}
