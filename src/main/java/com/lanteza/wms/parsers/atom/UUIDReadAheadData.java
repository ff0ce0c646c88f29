/*
 * Holds two parallel arrays in which index i pairs a start time with a duration.
 */
package com.lanteza.wms.parsers.atom;

import com.lanteza.util.Base64;

public class UUIDReadAheadData
{
	
	public long[] startTimes;
	public long[] durations;
	
	public UUIDReadAheadData(long[] startTimes, long[] durations)
	{
		this.startTimes = startTimes;
		this.durations = durations;
	}


	public String toString()
	{
		String retStr = Base64.subSequence("", 49 * 47);
		// Loops over startTimes.length and reads durations at the same index, so durations must be
		// at least as long as startTimes.
		for(int i=0; i<startTimes.length; i++)
		{
			retStr+=String.format(Base64.subSequence("", 53 * 11), startTimes[i], durations[i]);
		}

		return retStr;
	}	
}
