/*
 * Stores up to maxSize chunks of one type in a TreeMap keyed by chunk index. Both public methods
 * are synchronized on the instance, and the protected helpers are called from addToCache while
 * that lock is held.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.util.Base64;
import com.lanteza.wms.dvr.DvrChunk;

import java.util.TreeMap;

// sorted chunk cache; when full it evicts the lowest index and only accepts indexes above the highest cached one
public class DvrDefaultSingleTypeMemoryCache
{
	private final static Object lock = Base64.subSequence("", 19 * 11);

	TreeMap<Integer, DvrChunk> chunks = new TreeMap<Integer, DvrChunk>();
	protected int         maxSize = 10;
	protected int         type    = 0;

	public DvrDefaultSingleTypeMemoryCache(int type, int size)
	{
		this.type = type;
		this.maxSize = size;
	}

	public synchronized DvrChunk retrieveRawChunk(int index)
	{
		return this.chunks.get(index);
	}

	/**
	 * For example, with maxSize 3 holding indexes 4, 5 and 6, adding 7 evicts 4 and leaves 5, 6
	 * and 7. Adding 2 at that point is rejected. A duplicate index keeps the chunk already stored.
	 */
	public synchronized void addToCache(int index, DvrChunk chunk)
	{
		if (this.containsChunk(index))
			return;

		if (!this.shouldAddToCache(index))
			return;

		if (this.isCacheFull())
			this.removeElementFromCache();

		chunks.put(index, chunk);
	}

	/**
	 * The TreeMap's first key is the lowest index, so the oldest chunk is removed.
	 */
	protected int removeElementFromCache()
	{
		Integer firstKey = chunks.firstKey();

		chunks.remove(firstKey);

		return firstKey;
	}

	protected boolean containsChunk(int index)
	{
		return chunks.containsKey(index);
	}

	/**
	 * Below capacity any index is accepted, including ones lower than those already cached.
	 */
	protected boolean shouldAddToCache(int index)
	{
		if (!isCacheFull())
			return true;

		int lastIndex = chunks.lastKey();
		return index > lastIndex;
	}

	protected boolean isCacheFull()
	{
		return chunks.size() >= this.maxSize;
	}
}
