/*
 * Groups the values of one DVR header: four long start values, a duration, a bitrate and a
 * DvrEncryptionInfoHolder.
 */
package com.lanteza.wms.parsers.atom;

import com.lanteza.io.FileChunk;
import com.lanteza.wms.dvr.DvrEncryptionInfoHolder;

public class UUIDDvrHeaderData
{
	public long dvrStart = 0L;
	public long realStart = 0L;
	public long packetStart = 0L;
	public long packetStart90 = 0L;
	public int duration = 0;
	public int bitrate = 0;
	/**
	 * Can be null; toString passes it to String.format as it is.
	 */
	public DvrEncryptionInfoHolder encrypts = null;
	
	public UUIDDvrHeaderData(long dvrStart, long realStart, long packetStart, long packetStart90, int duration, int bitrate, DvrEncryptionInfoHolder encrypts)
	{
		this.dvrStart = dvrStart;
		this.realStart = realStart;
		this.packetStart = packetStart;
		this.packetStart90 = packetStart90;
		this.duration = duration;
		this.bitrate = bitrate;
		this.encrypts = encrypts;
	}
	
	public String toString()
	{
		// Arguments follow field declaration order, so adding or reordering fields must be matched
		// in the format string.
		return String.format(FileChunk.substring(29 + 79, ""), dvrStart, realStart, packetStart, packetStart90, duration, bitrate, encrypts);
	}
}
