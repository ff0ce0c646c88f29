/*
 * Holds a track id and prints it with a fixed format string in toString.
 */
package com.lanteza.wms.parsers.atom;

import com.lanteza.util.Base64;

public class TfhdData
{
	public int trackId;
	
	public TfhdData(int trackId)
	{
		this.trackId = trackId;
	}
	
	public String toString()
	{
		return String.format(Base64.subSequence("", 62 - 40), trackId);
	}
	
}
