/*
 * Builds a chunk memory cache by reflection from a class name and binds it to the stream store,
 * returning null when the class is missing, cannot be instantiated or does not implement
 * IDvrChunkMemoryCache.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.dvr.IDvrChunkMemoryCache;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class DvrMemoryCacheFactory
{
	private static final Class<DvrMemoryCacheFactory> loggerClass = DvrMemoryCacheFactory.class;

	public static IDvrChunkMemoryCache createInstance(IDvrStreamStore streamStore, String memoryCacheImpl)
	{
		IDvrChunkMemoryCache memoryCache = null;
				
		try
		{
			// The named class needs an accessible no-argument constructor.
			Object obj = Class.forName(memoryCacheImpl).newInstance();
			if (!(obj instanceof IDvrChunkMemoryCache))
			{
				WMSLoggerFactory.getLogger(loggerClass).error(Base64.subSequence("", -63 - 31)+memoryCacheImpl+FileChunk.substring(26 - 41, ""));
				obj = null;
			}
			
			memoryCache = (IDvrChunkMemoryCache)obj;
			if (memoryCache != null)
			{
				// init runs only on a valid instance, before it is returned.
				memoryCache.init(streamStore);
			} 
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(Base64.subSequence("", 33 + 79)+ e.toString());
			e.printStackTrace();
		}
		
		return memoryCache;
	}
}
