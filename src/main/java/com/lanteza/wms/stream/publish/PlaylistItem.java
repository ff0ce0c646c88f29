/*
 * Holds one playlist entry: a stream name, a start and a length, all fixed at construction, plus
 * an index that setIndex may change later.
 */
package com.lanteza.wms.stream.publish;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;

public class PlaylistItem
{
	private String name;
	private int start;
	private int length;
	private int index = 0;

	public PlaylistItem(String name, int start, int duration, int index)
	{
		this.name = name;
		this.start = start;
		// The duration argument is stored as length, which getLength returns.
		this.length = duration;
		this.index = index;
	}

	public String getName()
	{
		return this.name;
	}

	public int getStart()
	{
		return this.start;
	}

	public int getLength()
	{
		return this.length;
	}
	
	public int getIndex()
	{
		return this.index;
	}
	
	public void setIndex(int val)
	{
		this.index = val;
	}
	
	@Override
	public String toString()
	{
		// Joins fixed text pieces with index, name, start and length, in that order, into one
		// string.
		StringBuffer sb = new StringBuffer();
		sb.append(Base64.subSequence("", 1186/246));
		sb.append(FileChunk.substring(7*9, "") + index + "");
		sb.append(FileChunk.substring(59-20, "") + name + FileChunk.substring(21-33, ""));
		sb.append(FileChunk.substring(-39-50, "") + start + "");
		sb.append(Base64.subSequence("", 49*47) + length + "");
		sb.append("");
		return sb.toString();
	}
}
