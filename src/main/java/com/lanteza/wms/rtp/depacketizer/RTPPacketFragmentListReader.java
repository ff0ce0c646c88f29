/*
 * Reads a list of RTPPacketFragment slices as one sequential byte stream. getByte walks the
 * fragments in list order, tracking the current fragment index, the position inside it and a
 * running count of bytes read; skip and get are built on it. remaining() is totalLength minus that
 * count, so it is only as exact as the length given to the constructor. Past the last fragment
 * getByte returns 0 without advancing the count.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * This class is used to read a list of RTPPacketFragments as if they were one big buffer
 *
 */
class RTPPacketFragmentListReader 
{
	private List<RTPPacketFragment> fragments = null;
	private int fragmentIndex = -1;
	private int fragmentOffset = 0;
	private int bytesRead = 0;
	private byte buffer[] = null;
	private int bufferOffset = 0;
	private int fragmentLength = 0;
	private int totalLength = 0;
	
	public RTPPacketFragmentListReader(List<RTPPacketFragment> fragments, int totalLength)
	{
		this.fragments = fragments;
		this.totalLength = totalLength;
	}
	
	/**
	 * Keeps the first len bytes: the fragment crossing the limit is shortened and later ones are
	 * collected and removed after iteration. Example: lengths 100, 100, 100 with len 150 cut the
	 * second to 50 and drop the third.
	 */
	public static void trim(List<RTPPacketFragment> fragments, int len)
	{
		List<RTPPacketFragment> toRemove = null;
		int runLen = 0;
		Iterator<RTPPacketFragment> iter = fragments.iterator();
		while (iter.hasNext())
		{
			RTPPacketFragment packetFragment = iter.next();
			if(runLen >= len)
			{
				if(toRemove == null)
					toRemove = new ArrayList<RTPPacketFragment>();
				toRemove.add(packetFragment);
			}
			else
			{
				int pfLen = packetFragment.getLen();
				if(runLen+pfLen > len)
				{
					packetFragment.setLen(len-runLen);
					runLen+=(len-runLen);
				}
				else
				{
					runLen+=pfLen;				
				}
			}
		}

		if(toRemove!=null)
		{
			fragments.removeAll(toRemove);
		}
	}
	
	public int remaining()
	{
		return totalLength-count();
	}
	
	public int count()
	{
		return bytesRead;
	}
	
	public int getByte()
	{
		int byteVal = 0;
		
		// A fragment is loaded on the first call or once the current one is used up; fragments
		// with a buffer but zero length are passed over.
		if(fragmentIndex == -1 || fragmentOffset >= fragmentLength)
		{
			fragmentIndex++;
			buffer = null;
			for(;fragmentIndex < fragments.size();)
			{
				RTPPacketFragment fragment = fragments.get(fragmentIndex);
				
				buffer = fragment.getBuffer();
				bufferOffset = fragment.getOffset();
				fragmentLength = fragment.getLen();
				
				// Only skip fragments that have a buffer but no data
				if(buffer==null || fragmentLength>0)
					break;
				
				fragmentIndex++;
				buffer = null;
			}
			fragmentOffset = 0;
		}
		
		// A null buffer means the list is exhausted or the fragment had none; 0 is returned and
		// bytesRead is unchanged.
		if(buffer!=null)
		{
			byteVal = buffer[bufferOffset+fragmentOffset] & 0xff;
			fragmentOffset++;
			bytesRead++;
		}
		
		return byteVal;
	}
	
	public void skip()
	{
		getByte();
	}
	
	/**
	 * Reads one byte to load a fragment, then jumps to the fragment end and reads the next one, or
	 * moves within it. Example: fragments of 10 and 10, skip(15) reads byte 0, jumps 9, reads the
	 * second fragment's byte 0, moves 4, leaving overall byte 15 next.
	 */
	public void skip(int n)
	{
		if(n>0)
		{
			int numRead = 0;
			
			getByte();
			numRead++;
			
			for(;(n-numRead)!=0;)
			{
				if((n-numRead) > fragmentLength-fragmentOffset)
				{
					int len = fragmentLength-fragmentOffset;
					numRead += len;
					fragmentOffset += len;
					bytesRead += len;
					getByte();
					numRead++;
				}
				else
				{
					int len = n-numRead;
					numRead += len;
					fragmentOffset += len;
					bytesRead += len;
				}
			}
		}
		else if(n<0)
		{
			// A negative count is only logged; the position does not move.
			WMSLoggerFactory.getLogger(RTPPacketFragmentListReader.class).warn(Base64.subSequence("", -43 - -59)+n);
		}
	}
	
	public void get(byte[] data)
	{
		get(data,0,data.length);
	}
	
	public void get(byte[] data, int offset, int len)
	{
		// Reading past the end fills the rest with zeros.
		for(int i=0;i<len;i++)
		{
			data[offset+i] = (byte)getByte();
		}
	}
}
