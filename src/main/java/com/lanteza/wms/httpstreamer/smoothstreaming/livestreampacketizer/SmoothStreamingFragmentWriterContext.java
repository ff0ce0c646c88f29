/*
 * Holds the per-write state for the fragment writer: a stack of box body offsets, pushed by each
 * writeStart call and popped by the matching writeStop, plus a 64-byte work buffer.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer;

import java.util.Stack;

public class SmoothStreamingFragmentWriterContext
{
	private Stack<Integer> startLocs = new Stack<Integer>();
	private byte[] workBuffer = new byte[64];

	public void pushStartLoc(int startLoc)
	{
		startLocs.push(startLoc);
	}
	
	public int popStartLoc()
	{
		return startLocs.pop();
	}
	
	public byte[] getWorkBuffer()
	{
		return workBuffer;
	}
}
