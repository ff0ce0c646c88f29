/*
 * Keeps playlist nodes in order. Every access locks the list, so adds, clears and reads from
 * different threads do not interleave.
 */
package com.lanteza.wms.stream.file;

import java.util.ArrayList;
import java.util.List;

/**
 * Playlist: the ordered media nodes a PlaylistPlayer plays one after another.
 */
public class Playlist
{
	private List<PlaylistNode> nodes = new ArrayList<PlaylistNode>();

	public void add(PlaylistNode node)
	{
		synchronized(nodes)
		{
			nodes.add(node);
		}
	}

	public void clear()
	{
		synchronized(nodes)
		{
			nodes.clear();
		}
	}

	public PlaylistNode get(int index)
	{
		synchronized(nodes)
		{
			// An index out of range gives null instead of throwing, so a caller stepping past the
			// last node sees the end.
			if (index < 0 || index >= nodes.size())
				return null;
			return nodes.get(index);
		}
	}

	public int size()
	{
		synchronized(nodes)
		{
			return nodes.size();
		}
	}
}
