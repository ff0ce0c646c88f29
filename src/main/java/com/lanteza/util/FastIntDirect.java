/*
 * Reads entries straight from the array given to setData; the reader, buffer and allocation calls
 * do nothing, since nothing is loaded later.
 */
package com.lanteza.util;

import com.lanteza.io.IRandomAccessReader;

/**
 * @class FastIntDirect
 * An IFastIntBuffer over a table held in memory.
 */
public class FastIntDirect implements IFastIntBuffer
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

	public void setData(byte[] data)
	{
		this.data = data;
	}

	public int size()
	{
		return data == null ? 0 : data.length / entrySize;
	}

	public int get(int index, int field)
	{
		// The entry starts at index * entrySize and the field at field * dataSize within it:
		// entrySize 8, dataSize 4, index 3, field 1 reads bytes 28 to 31.
		return BufferUtils.byteArrayToInt(data, index * entrySize + field * dataSize, dataSize);
	}
}
