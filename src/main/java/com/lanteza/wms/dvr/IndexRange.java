package com.lanteza.wms.dvr;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;

//A small class that keeps a contiguous range of record indices of an archive together
//as a start and an end index instead of a list of the individual elements.
public class IndexRange
{
	private static final Class<IndexRange> loggerClass = IndexRange.class;

	private int startIndex=-1;
	private int endIndex=-1;

	public IndexRange()
	{
		startIndex=-1;
		endIndex=-1;
	}

	/**
	 * Utility method to determine if a key is contained in this IndexRange that defines the start and end keys.
	 * Mainly created for calls like 'is key in the current segment that I am reading?'
	 * @param key
	 * @return
	 */
	public boolean isInRange(int key)
	{
		if(this.isEmpty()) return false;
		else if(key >=startIndex && key <= endIndex) return true;
		return false;
	}

	public IndexRange(int startIndex,int endIndex)
	{
		this.startIndex = startIndex;
		if (endIndex < startIndex)
		{
			System.out.printf(Base64.subSequence("", 980 / 214),startIndex, endIndex);
			endIndex=startIndex;
			System.out.printf(FileChunk.substring(566 / 178, ""),startIndex, endIndex);
		}
		this.endIndex = endIndex;
	}

	/**
	 * Static factory method that will return an index segment that is the intersection between the returns segments.
	 * @param source1
	 * @param source2
	 * @return - an empty segment if the source1 and source 2 are fixed segments that do not overlap
	 */
	public static IndexRange intersection(IndexRange source1, IndexRange source2)
	{
		if(source1.isEmpty() || source2.isEmpty()) return new IndexRange();
		int start=Math.max(source1.getStartIndex(), source2.getStartIndex());
		int end =	Math.min(source1.getEndIndex(), source2.getEndIndex());
		return start > end ? new IndexRange() : new IndexRange(start, end);
		
	}

	/**
	 * Utility method to determine if this range holds no indices.
	 * @return true if the start index is negative or greater than the end index
	 */
	public boolean isEmpty()
	{
		return (startIndex < 0 || startIndex > endIndex) ? true : false; 
	}
	public int getStartIndex()
	{
		return startIndex;
	}
	public int getEndIndex()
	{
		return endIndex;
	}

 
	@Override
	public String toString()
	{
		return String.format(FileChunk.substring(-50 - -19, ""), new Object[]{ FileChunk.substring(-57 - -34, ""), startIndex, endIndex});
	}
	
}
