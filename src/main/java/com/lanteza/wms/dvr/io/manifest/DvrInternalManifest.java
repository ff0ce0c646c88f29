package com.lanteza.wms.dvr.io.manifest;

import com.lanteza.wms.dvr.DvrManifestBase;

/**
 * A manifest held in memory only, not tied to a store: the one read back from the
 * file system, or received from a repeater origin.
 */
public class DvrInternalManifest extends DvrManifestBase
{
	public DvrInternalManifest()
	{
		// No store owns this manifest, so the base class gets null.
		super(null);
	}
}
