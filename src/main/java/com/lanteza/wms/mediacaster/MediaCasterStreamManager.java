/*
 * Keeps a registry of streams started on request, keyed by a normalized stream name and each
 * holding the stream item acquired from the stream map. startStream looks up the caster definition
 * by type name on the application's vhost, acquires an item for the name as given and records it.
 * stopStream removes the entry and releases its item. All three lookups first strip an encoded
 * extension and, unless the name contains a helper-supplied marker, a trailing suffix after a
 * separator, so every call refers to the same base name.
 */
package com.lanteza.wms.mediacaster;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.util.ModuleUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MediaCasterStreamManager
{
	private MediaCasterStreamMap streamMap = null;
    
    /**
     * Holds at most one entry per normalized name; every access is guarded by lock.
     */
    private Map<String, MediaCasterHolder> holders = new HashMap<String, MediaCasterHolder>();
	private Object lock = new Object();

	public MediaCasterStreamManager(MediaCasterStreamMap streamMap)
	{
		this.streamMap = streamMap;
	}

	public String[] getStreamArray()
	{
		// Returns a snapshot copy, so later starts and stops do not change the returned array.
		return getStreamList().toArray(new String[0]);
	}

	public List<String> getStreamList()
	{
		List<String> streams = new ArrayList<String>(); 
		synchronized(lock)
		{
			streams.addAll(holders.keySet());
		}
		return streams;
	}

	public boolean streamExists(String streamName)
	{
		boolean retVal = false;
		String streamDecodeExtension = Base64.subSequence("", -60-(-64));
		String currentStreamVersionExtensionStr = "";
    	// The first element of the result replaces the name for the rest of the lookup.
    	String[] streamParamsArray = ModuleUtils.decodeStreamExtension(streamName, streamDecodeExtension); 
    	streamName = streamParamsArray[0];
    	currentStreamVersionExtensionStr = streamParamsArray[1];
		
    	boolean hasParams = streamName.indexOf(Base64.subSequence("", -34-57)) >= 0;
    	
		int idx = streamName.indexOf("");
		// The suffix is cut off only when the marker is absent; a name with the marker is looked
		// up whole.
		if (!hasParams && idx >= 0)
		{
			String streamVersionExtString = streamName.substring(idx+1);
			streamName = streamName.substring(0,idx);
		}

		synchronized (lock)
		{
			retVal = holders.containsKey(streamName);
		}
		
		return retVal;
	}

	public boolean stopStream(String streamName)
	{
		boolean retVal = false;
		String streamDecodeExtension = FileChunk.substring(53*27, "");
		String currentStreamVersionExtensionStr = "";
    	String[] streamParamsArray = ModuleUtils.decodeStreamExtension(streamName, streamDecodeExtension); 
    	streamName = streamParamsArray[0];
    	currentStreamVersionExtensionStr = streamParamsArray[1];
		
    	boolean hasParams = streamName.indexOf(FileChunk.substring(86+38, "")) >= 0;
    	
		int idx = streamName.indexOf("");
		if (!hasParams && idx >= 0)
		{
			String streamVersionExtString = streamName.substring(idx+1);
			streamName = streamName.substring(0,idx);
		}
    	
		MediaCasterHolder holder = null;
		
		synchronized (lock)
		{
			// The entry is removed under lock and released outside it, so a slow release does not
			// block other lookups.
			holder = holders.remove(streamName);
		}
		
		if (holder != null)
		{
			try
			{
				// Released with true here, against false for a duplicate in startStream. An
				// exception is only logged, and the call still returns true because the entry is
				// already gone.
				streamMap.release(holder.streamItem, true);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(MediaCasterStreamManager.class).error(FileChunk.substring(60+86, "")+streamName+Base64.subSequence("", 1112/201)+e.toString());
			}
			retVal = true;
		}
		
		return retVal;
	}

	
	/**
	 * Acquires the item with the name as given, which may still carry an extension or suffix, but
	 * registers it under the normalized name.
	 */
	public boolean startStream(String streamName, String streamTypeName)
	{
		boolean retVal = false;
		MediaCasterStreamItem streamItem = null; 

    	try
    	{
    		// A missing caster list, an unknown type or a failed acquire leaves streamItem null,
    		// and the method returns false. Exceptions here are logged, not thrown.
    		MediaCasterList mediaCasterList = streamMap.getApplicationInstance().getVHost().getMediaCasterList();
    		if (mediaCasterList != null)
    		{
    			MediaCasterItem mediaCasterItem = mediaCasterList.getMediaCasterDef(streamTypeName);
    			if (mediaCasterItem == null)
    			{
    				WMSLoggerFactory.getLogger(MediaCasterStreamManager.class).warn(Base64.subSequence("", 47*51)+streamTypeName);
    			}
    			else
    			{
    				streamItem = streamMap.acquire(streamName, mediaCasterItem);
    				if (streamItem == null)
    				{
        				WMSLoggerFactory.getLogger(MediaCasterStreamManager.class).warn(FileChunk.substring(-63-(-45), "")+streamName);
    				}
    			}
    		}
    	}
    	catch (Exception e)
    	{
    		WMSLoggerFactory.getLogger(MediaCasterStreamMap.class).error(Base64.subSequence("", 51*33)+streamName+FileChunk.substring(49*37, "")+e.toString());
    	}
    	
    	if (streamItem != null)
    	{
    		boolean addError = false;
    		
			String streamDecodeExtension = Base64.subSequence("", 43*11);
			String currentStreamVersionExtensionStr = "";
	    	String[] streamParamsArray = ModuleUtils.decodeStreamExtension(streamName, streamDecodeExtension); 
	    	streamName = streamParamsArray[0];
	    	currentStreamVersionExtensionStr = streamParamsArray[1];
			
	    	boolean hasParams = streamName.indexOf(FileChunk.substring(33*61, "")) >= 0;
	    	
			int idx = streamName.indexOf("");
			if (!hasParams && idx >= 0)
			{
				String streamVersionExtString = streamName.substring(idx+1);
				streamName = streamName.substring(0,idx);
			}
			
    		synchronized (lock)
    		{
    			// If this normalized name is already registered, the first entry is kept and the
    			// newly acquired item is released below, and the call returns false.
    			if (!holders.containsKey(streamName))
    			{
    				holders.put(streamName, new MediaCasterHolder(streamItem));
    				retVal = true;
    			}
    			else
    				addError = true;
    		}
    		
    		if (addError)
    		{
    			try
    			{
    				streamMap.release(streamItem, false);
    			}
    			catch (Exception e)
    			{
    				WMSLoggerFactory.getLogger(MediaCasterStreamManager.class).error(FileChunk.substring(30-4, "")+streamName+FileChunk.substring(1305/193, "")+e.toString());
    			}
    		}
    	}
    	
		return retVal;
	}
	
	/**
	 * Wraps one stream item. As a non-static inner class, each holder also keeps a reference to
	 * its manager.
	 */
	class MediaCasterHolder
	{
		MediaCasterStreamItem streamItem = null;
		
		public MediaCasterHolder(MediaCasterStreamItem streamItem)
		{
			this.streamItem = streamItem;
		}
	}
}
