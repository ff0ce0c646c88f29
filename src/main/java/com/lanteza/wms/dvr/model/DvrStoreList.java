/*
 * Holds DVR store definitions in a map keyed by name.
 */
package com.lanteza.wms.dvr.model;

import java.util.HashMap;
import java.util.Map;

public class DvrStoreList
{
	// dvr store definitions by name
	private Map<String, DvrStoreItem> dvrStoreDefs = new HashMap<String, DvrStoreItem>();

	public Map<String, DvrStoreItem> getDvrStoreDefs()
	{
		// Returns the map itself, not a copy, so entries put into it are seen by getDvrStoreDef
		// and containsDvrStoreDef.
		return dvrStoreDefs;
	}

	public DvrStoreItem getDvrStoreDef(String dvrStoreName)
	{
		return dvrStoreDefs.get(dvrStoreName);
	}

	public boolean containsDvrStoreDef(String dvrStoreName)
	{
		return dvrStoreDefs.containsKey(dvrStoreName);
	}
}
