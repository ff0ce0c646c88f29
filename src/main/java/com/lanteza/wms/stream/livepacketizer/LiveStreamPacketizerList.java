/*
 * Keeps packetizer definitions keyed by name in a HashMap, so a lookup of an unknown name returns
 * null and name order is not fixed.
 */
package com.lanteza.wms.stream.livepacketizer;

import com.lanteza.io.FileChunk;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LiveStreamPacketizerList
{
	// liveStreamPacketizer definitions
	private Map<String, LiveStreamPacketizerItem> liveStreamPacketizerDefs = new HashMap<String, LiveStreamPacketizerItem>();
	
	/**
	 * Returns the live map, so callers add or remove definitions through it.
	 */
	public Map<String, LiveStreamPacketizerItem> getLiveStreamPacketizerDefs()
	{
		return liveStreamPacketizerDefs;
	}
	
	/**
	 * Returns a new list on each call, so changing it leaves the map untouched.
	 */
	public List<String> getLiveStreamPacketizerNames()
	{
		return new ArrayList<String>(liveStreamPacketizerDefs.keySet());
	}

	public LiveStreamPacketizerItem getLiveStreamPacketizerDef(String liveStreamPacketizerName)
	{
		return liveStreamPacketizerDefs.get(liveStreamPacketizerName);
	}
	
	public boolean containsLiveStreamPacketizerDef(String liveStreamPacketizerName)
	{
		return liveStreamPacketizerDefs.containsKey(liveStreamPacketizerName);
	}

	@Override
	public String toString()
	{
		return String.format(FileChunk.substring(648 / 153, ""), liveStreamPacketizerDefs);
	}

}
