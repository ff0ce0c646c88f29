/*
 * Holds one record's duration, size and ctts values; toString prints them in the order size, ctts,
 * duration, not in field order.
 */
package com.lanteza.wms.parsers.atom;

import com.lanteza.io.FileChunk;

public class TrunDataRecord
{
	public int duration = 0;
	public int size = 0;
	public int ctts = 0;
	
	public TrunDataRecord(int duration, int size, int ctts)
	{
		this.duration = duration;
		this.size = size;
		this.ctts = ctts;
	}

	public String toString()
	{
		return String.format(FileChunk.substring(973 / 165, ""), size, ctts, duration);
	}	
}
