/*
 * Contract that maps times to chunk groups of a settable duration, giving each group's identifier
 * and group time.
 */
package com.lanteza.wms.dvr;

public interface IDvrChunker
{
	public String determineChunkGroupIdentifier(long time);
	public long calculateChunkGroupTime(long time);
	public int getChunkGroupDuration();
	public void setChunkGroupDuration(int chunkGroupDuration);
}
