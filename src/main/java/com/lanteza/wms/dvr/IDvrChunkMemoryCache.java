/*
 * Contract for an in-memory cache of raw DVR chunks, read and filled by chunk manifest entry.
 */
package com.lanteza.wms.dvr;

public interface IDvrChunkMemoryCache
{
	public void init(IDvrStreamStore streamStore);
	public DvrChunk retrieveRawChunk(DvrManifestChunkEntry entry);
	public void addToCache(DvrManifestChunkEntry chunkEntry, DvrChunk chunk);
}
