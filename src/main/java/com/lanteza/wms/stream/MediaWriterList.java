package com.lanteza.wms.stream;

import java.util.HashMap;
import java.util.Map;

/**
 * MediaWriterList: the vhost's media writer definitions by name (file extension).
 */
public class MediaWriterList
{
	private Map<String, MediaWriterItem> mediaWriterDefs = new HashMap<String, MediaWriterItem>();

	/**
	 * This is the live map, so definitions put into it are visible to getMediaWriterDef.
	 */
	public Map<String, MediaWriterItem> getMediaWriterDefs()
	{
		return mediaWriterDefs;
	}

	/**
	 * Returns null for an unknown name.
	 */
	public MediaWriterItem getMediaWriterDef(String name)
	{
		return mediaWriterDefs.get(name);
	}
}
