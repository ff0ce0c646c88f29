/*
 * Declares callbacks for a stream store's life: create, init, destroy, storage loaded and storage
 * deleted. The deleted call also receives the file system used and whether the deletion succeeded.
 */
package com.lanteza.wms.dvr;

import com.lanteza.wms.dvr.io.IDvrFileSystem;

public interface IDvrStoreListener
{
	public void dvrStreamStoreCreate(DvrStreamManagerBase manager, IDvrStreamStore store);
	public void dvrStreamStoreInit(DvrStreamManagerBase manager, IDvrStreamStore store);
	public void dvrStreamStoreDestroy(DvrStreamManagerBase manager, IDvrStreamStore store);
	public void dvrStreamStorageLoaded(DvrStreamManagerBase manager, IDvrStreamStore store);
	public void dvrStreamStorageDeleted(DvrStreamManagerBase manager, IDvrStreamStore store, IDvrFileSystem fileSystem, boolean deleteStatus);
}
