/*
 * Sends chunk cache lookups and inserts to one of two single-type caches, chosen by the entry's
 * type (8 or 9), each bounded by the same size. init must run before use: it reads the size from
 * the stream store's properties, defaulting to 10, and then creates both caches. Before init, or
 * for any other type, retrieval returns null and adds are silently dropped. Retrieval is
 * synchronized on this object, while addToCache relies on the single-type cache's own synchronized
 * method.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.io.FileChunk;
import com.lanteza.wms.dvr.DvrChunk;
import com.lanteza.wms.dvr.DvrManifestChunkEntry;
import com.lanteza.wms.dvr.IDvrChunkMemoryCache;
import com.lanteza.wms.dvr.IDvrStreamStore;

import java.util.HashMap;
import java.util.Map;

public class DvrDefaultChunkMemoryCache implements IDvrChunkMemoryCache
{
	/**
	 * This is used only as the first value in toString.
	 */
	private final static Object            label   = FileChunk.substring(23 * 29, "");

	Map<Integer, DvrDefaultSingleTypeMemoryCache> caches = new HashMap<Integer, DvrDefaultSingleTypeMemoryCache>();
	protected int                          size    = 10;

	public DvrDefaultChunkMemoryCache()
	{
	}

	public void init(IDvrStreamStore streamStore)
	{
		// The current size (10 unless already changed) is passed as the default when the property
		// is absent.
		this.size = streamStore.getProperties().getPropertyInt(FileChunk.substring(625 / 103, ""), this.size);
		// Calling init again replaces both caches and drops everything they held.
		this.caches.put(8, new DvrDefaultSingleTypeMemoryCache(8, this.size));
		this.caches.put(9, new DvrDefaultSingleTypeMemoryCache(9, this.size));
	}

	public synchronized DvrChunk retrieveRawChunk(DvrManifestChunkEntry entry)
	{
		DvrChunk chunk = null;
		
		int type = entry.getType();
		// The map lookup auto-boxes the type, so an unknown type just gives a null cache.
		DvrDefaultSingleTypeMemoryCache cache = caches.get(type);
		if (cache != null)
		{
			chunk = cache.retrieveRawChunk(entry.getIndex());
		}

		return chunk;
	}

	public void addToCache(DvrManifestChunkEntry chunkEntry, DvrChunk chunk)
	{
		int type = chunkEntry.getType();
		DvrDefaultSingleTypeMemoryCache cache = caches.get(type);
		if (cache != null)
		{
			cache.addToCache(chunkEntry.getIndex(), chunk);
		}
	}
	
	public String toString()
	{
		return String.format(FileChunk.substring(1239 / 232, ""), label, this.size);
	}
}
