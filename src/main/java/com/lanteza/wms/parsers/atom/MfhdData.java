/*
 * Holds a sequence number and prints it with a fixed format string in toString.
 */
package com.lanteza.wms.parsers.atom;

import com.lanteza.io.FileChunk;

public class MfhdData
{
	public int sequence = 0;
	
	public MfhdData(int sequence)
	{
		this.sequence = sequence;
	}
	
	public String toString()
	{
		return String.format(FileChunk.substring(603 / 173, ""), sequence);
	}

}
