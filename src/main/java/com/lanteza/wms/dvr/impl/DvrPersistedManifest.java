/*
 * Keeps the base manifest's in-memory behaviour and mirrors its changes to storage through an
 * IDvrManifestPersister: initialize, refresh and purge rewrite the master manifest, while added
 * entries are appended to their container manifests. Each persist call runs after the base method
 * returns, and a null persister turns persistence off.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.wms.dvr.DvrManifestBase;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.DvrManifestEntryRangeGroup;
import com.lanteza.wms.dvr.DvrStreamStoreBase;
import com.lanteza.wms.dvr.io.IDvrManifestPersister;

import java.util.List;

public class DvrPersistedManifest
extends DvrManifestBase
{
	protected IDvrManifestPersister manifestWriter = null;
	
	public DvrPersistedManifest(DvrStreamStoreBase streamStore,  IDvrManifestPersister manifestWriter)
	{
		super(streamStore);
		this.manifestWriter = manifestWriter;
	}
	
	public void initialize()
	{
		super.initialize();

		if (manifestWriter != null)
		    manifestWriter.persistMainManifest();
	}
	
	public void refreshManifest()
	{
		super.refreshManifest();

		if (manifestWriter != null)
		    manifestWriter.persistMainManifest();
	}
	
	public void addToManifest(List<DvrManifestEntry> manifestEntries)
	{
		super.addToManifest(manifestEntries);
		
		if (manifestWriter != null)
        	manifestWriter.persistManifestRecord(manifestEntries);
	}
	
	public List<DvrManifestEntry> purgeEntries(DvrManifestEntryRangeGroup purgeRangeGroup)
	{
		// Here purging rewrites only the master manifest, and the base class's list of purged
		// entries is returned as is.
		List<DvrManifestEntry> purgedEntries = super.purgeEntries(purgeRangeGroup);
		
		if (manifestWriter != null)
        	manifestWriter.persistMainManifest();
		
		return purgedEntries;
	}

}
