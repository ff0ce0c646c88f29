package com.lanteza.wms.stream;

import com.lanteza.wms.medialist.MediaList;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;

/**
 * MediaStreamMapGroup: a named group of stream names that play as one (the renditions of a
 * media list); MediaStreamMap indexes the groups by stream name.
 */
public class MediaStreamMapGroup
{
	private long id = -1;
	private String name = null;
	private ArrayList<String> names = new ArrayList<String>();
	private MediaList mediaList = null;

	public long getId()
	{
		return id;
	}

	public void setId(long id)
	{
		this.id = id;
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public void add(String streamName)
	{
		// Null names are ignored and repeats are skipped, so each stream name appears once, in
		// first-added order.
		if (streamName != null && !names.contains(streamName))
			names.add(streamName);
	}

	/**
	 * This is the live list, so a caller's changes skip the null and duplicate checks in add.
	 */
	public ArrayList<String> getNames()
	{
		return names;
	}

	public void addNamesToSet(HashSet<String> nameSet)
	{
		nameSet.addAll(names);
	}

	public void setMediaList(MediaList mediaList)
	{
		this.mediaList = mediaList;
	}

	/** the same group name and the same stream names (in any order) give the same string */
	public String toHashString()
	{
		// The copy is sorted so that names keeps its add order. Example: name "g" with [b, a]
		// gives "g|a|b".
		ArrayList<String> sorted = new ArrayList<String>(names);
		Collections.sort(sorted);
		StringBuilder sb = new StringBuilder();
		sb.append(name == null ? "" : name);
		for (String streamName : sorted)
		{
			sb.append('|');
			sb.append(streamName);
		}
		return sb.toString();
	}
}
