/*
 * A stream store for streams that are played but not recorded by the application, with canRecord
 * false and canPlay true. Storage setup, purge control and artifact removal are empty hooks, so
 * nothing is created in or deleted from storage, and chunk retrieval always returns null.
 * createManifest is the only method that does work: it installs a DvrRepeaterManifest and
 * initializes it.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.io.FileChunk;
import com.lanteza.wms.dvr.DvrChunk;
import com.lanteza.wms.dvr.DvrManifestChunkEntry;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.DvrStreamStoreBase;
import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.dvr.IDvrStreamStore;

import java.util.Collection;

public class DvrRepeaterStreamStore extends DvrStreamStoreBase implements IDvrStreamStore {


	public DvrRepeaterStreamStore(IDvrStreamManager dvrMgr, String streamName)
	{
		super(dvrMgr, streamName);
		
		canRecord = false;	 // not recordable within the application
		canPlay = true;	// by default		
	}

	
	@Override
	public void init()
	{
		super.init();
	}
	
	
	protected void initializeStorageSystem() {
		// do nothing 
	}

	protected void initPurgeController() {
		// do nothing

	}

	protected DvrChunk retrieveChunkFromDvrStore(DvrManifestChunkEntry c) 
	{
		return null;
	}

	public void createManifest() 
	{		
		// The manifest is assigned to the base field before initialize runs on it.
		super.manifest = new DvrRepeaterManifest(this);
		super.manifest.initialize();
	}

	protected void removeArtifacts(Collection<DvrManifestEntry> c) {
		// do nothing		
	}

	@Override
	public String toString()
	{
		return String.format(FileChunk.substring(7 * 29, ""), 
				FileChunk.substring(52 + 74, ""), super.streamName, super.properties);		
	}
}
