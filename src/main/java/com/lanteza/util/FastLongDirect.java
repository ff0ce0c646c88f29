/*
 * Reads big-endian values straight from the array given to setData; the reader, buffer and index
 * calls do nothing, since the whole table is already in memory.
 */
package com.lanteza.util;

import com.lanteza.io.IRandomAccessReader;

/**
 * @class FastLongDirect
 * An IFastLongBuffer over a table held in memory.
 */
public class FastLongDirect implements IFastLongBuffer
{
	protected byte[] data = null;
	protected int entrySize = 4;
	protected int dataSize = 4;

	public void setEntrySize(int entrySize)
	{
		this.entrySize = entrySize;
	}

	public void setDataSize(int dataSize)
	{
		this.dataSize = dataSize;
	}

	public void setBufferSize(int bufferSize)
	{
	}

	public void setRandomAccessReader(IRandomAccessReader reader)
	{
	}

	public void setRandomAccessReaderStartPos(long startPos)
	{
	}

	public void allocateBuffer()
	{
	}

	public void generateIndex()
	{
	}

	public void setData(byte[] data)
	{
		this.data = data;
	}

	public int size()
	{
		return data == null ? 0 : data.length / entrySize;
	}

	public long get(int index)
	{
		// Each value is the first dataSize bytes of its entry: entrySize 8, dataSize 8, index 2
		// reads bytes 16 to 23.
		return BufferUtils.byteArrayToLong(data, index * entrySize, dataSize);
	}
}
