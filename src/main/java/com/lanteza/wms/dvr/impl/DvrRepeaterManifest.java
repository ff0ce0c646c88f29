/*
 * A manifest used by repeater stream stores. Each override only calls the DvrManifestBase method
 * of the same name, so its behavior is exactly the base class's.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.wms.dvr.DvrManifestBase;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.DvrManifestEntryRangeGroup;
import com.lanteza.wms.dvr.DvrStreamStoreBase;

import java.util.List;

public class DvrRepeaterManifest extends DvrManifestBase {

	/**
	 * DvrRepeaterStreamStore.createManifest passes itself as the store here.
	 */
	public DvrRepeaterManifest(DvrStreamStoreBase dvrStore)
	{
		super(dvrStore);
	}

	@Override
	public void initialize() 
	{
		super.initialize();
	}
	
	@Override
	public void refreshManifest() 
	{
		super.refreshManifest();
	}

	@Override
	public void addToManifest(List<DvrManifestEntry> m)
	{
		super.addToManifest(m);
	}

	@Override
	public List<DvrManifestEntry> purgeEntries(DvrManifestEntryRangeGroup vod) 
	{
		return super.purgeEntries(vod);
	}
}
