/*
 * Identifies a key resource by position, index and name, and holds the fetched key, its location
 * and its last-use time; equality and the position id use only the first three.
 */
package com.lanteza.wms.drm.module.verimatrix;

public class VerimatrixResource
{
	long   		position = -1;
	long		index = 0;
	String		name = null;
	byte[]		key = null;
	String		location = null;
	String      locationBase = null;
	long 		lastUsed = -1;
	
	public VerimatrixResource()
	{
		
	}
	
	public VerimatrixResource(long position, long index, String name)
	{
		 this.position = position;
		 this.index = index;
		 this.name = name;
	}
	
	public boolean equals(Object o)
	{
		if (o instanceof VerimatrixResource == false)
			return false;
		
		VerimatrixResource comp = (VerimatrixResource)o;
		
		return this.position == comp.position && this.index == comp.index && (this.name == comp.name || (this.name != null && this.name.equals(comp.name))); 
	}
	
	public static String getPositionId(long position, long index, String name)
	{
		// Cache key; for example name "live", position 5 and index 2 give "live:5:2", and a null
		// name becomes "null". The instance form builds the same string.
		return name + ":" + position + ":" + index;
	}

	public String getPositionId()
	{
		return name + ":" + position + ":" + index;
	}
}
