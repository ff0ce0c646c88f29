/*
 * Holds HTTP streamer definitions in a map keyed by name, with lookup and presence checks by that
 * name.
 */
package com.lanteza.wms.httpstreamer.model;

import java.util.HashMap;
import java.util.Map;

public class HTTPStreamerList
{
	// httpStreamer definitions by name
	private Map<String, HTTPStreamerItem> httpStreamerDefs = new HashMap<String, HTTPStreamerItem>();

	/**
	 * Returns the map itself, so callers that add or remove entries change this list.
	 */
	public Map<String, HTTPStreamerItem> getHTTPStreamerDefs()
	{
		return httpStreamerDefs;
	}

	public HTTPStreamerItem getHTTPStreamerDef(String httpStreamerName)
	{
		return httpStreamerDefs.get(httpStreamerName);
	}

	public boolean containsHTTPStreamerDef(String httpStreamerName)
	{
		return httpStreamerDefs.containsKey(httpStreamerName);
	}
}
