/*
 * Declares callbacks fired around a store adding a chunk and around purging a range group of
 * chunks. The post-purge call also receives the manifest entries that were removed.
 */
package com.lanteza.wms.dvr;

import java.util.List;

public interface IDvrStoreChunkListener
{
	public void preChunkAdded(IDvrStreamManager manager, DvrStreamStoreBase store);
	public void postChunkAdded(IDvrStreamManager manager, DvrStreamStoreBase store);
	public void preChunksPurged(IDvrStreamManager manager, DvrStreamStoreBase store, DvrManifestEntryRangeGroup group);
	public void postChunksPurged(IDvrStreamManager manager, DvrStreamStoreBase store, DvrManifestEntryRangeGroup group, List<DvrManifestEntry> purgedEntries);
}
