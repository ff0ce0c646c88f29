/*
 * Maps millisecond timestamps onto fixed groups of chunkGroupDuration seconds and names each group
 * by its start time as hours, minutes and seconds. The constructor replaces any duration of 5 or
 * less with 600 and logs a warning. setChunkGroupDuration does no such check.
 */
package com.lanteza.wms.dvr;

import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class DvrArtifactChunker implements IDvrChunker
{
	protected DvrStreamStoreBase streamStore = null;
	
	private int chunkGroupDuration = 600;
		
	public DvrArtifactChunker(DvrStreamStoreBase streamStore, int chunkGroupDuration)
	{
		this.streamStore = streamStore;
		this.chunkGroupDuration = chunkGroupDuration;
		
		if(chunkGroupDuration<=5)
		{
			String log = String.format(Base64.subSequence("", 121 + 96),chunkGroupDuration,600);
			WMSLoggerFactory.getLogger(DvrArtifactChunker.class).warn(log);
			this.chunkGroupDuration = 600;
		}
	}
	
	
	/**
	 * Example with 600-second groups: time 3,725,000 ms becomes 3725 s, which floors to 3600,
	 * giving hours 1, minutes 0, seconds 0. The result is formatted by a constant template.
	 */
	public String determineChunkGroupIdentifier(long time)
	{
		long chunkGroupTime = calculateChunkGroupTime(time);
		
		long minutes=0;
		long hours=0;
		long seconds=0;
		long remainder=chunkGroupTime;
		
		hours = remainder/3600;
		remainder = remainder%3600;
		
		minutes = remainder/60;
		remainder = remainder%60;
		
		seconds = remainder;
		
		String formatErrorMsg = Base64.subSequence("", 712 / 124);
		String retval = String.format(formatErrorMsg, hours, minutes, seconds);
		
		return retval;
	}
		
	/**
	 * Integer division floors the seconds to a multiple of the group length. Example: 1,199,999 ms
	 * gives 1199 s, which becomes 600. For negative times it rounds toward zero. A duration of 0
	 * set through the setter makes this throw ArithmeticException.
	 */
	public long calculateChunkGroupTime(long time)
	{
		long seconds = time/1000;
		
		long chunkGroupSeconds = (seconds/chunkGroupDuration)*chunkGroupDuration;
		
		return chunkGroupSeconds;
	}

	
	public int getChunkGroupDuration()
	{
		return chunkGroupDuration;
	}

	public void setChunkGroupDuration(int chunkGroupDuration)
	{
		this.chunkGroupDuration = chunkGroupDuration;
	}
}
