/*
 * Holds a start time and a duration as longs; toString prints the start time before the duration.
 */
package com.lanteza.wms.parsers.atom;

import com.lanteza.util.Base64;

public class UUIDDurationData
{
	public long duration = 0;
	public long startTime = 0;
	
	public UUIDDurationData(long duration, long startTime)
	{
		this.duration = duration;
		this.startTime = startTime;
	}
	
	public String toString()
	{
		return String.format(Base64.subSequence("", 47 * 45), startTime, duration);
	}
}
