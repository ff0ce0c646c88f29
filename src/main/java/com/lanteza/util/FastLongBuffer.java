package com.lanteza.util;

/**
 * @class FastLongBuffer
 * An IFastLongBuffer that reads its table from a reader, one window of whole entries at a
 * time, so large tables need not be held in memory.
 */
public class FastLongBuffer extends FastIntBuffer implements IFastLongBuffer
{
	public void generateIndex()
	{
		// Loads the window that holds entry 0; throws if the table has no entries.
		if (reader != null)
			get(0);
	}

	public synchronized long get(int index)
	{
		int offset = entryOffset(index);
		return BufferUtils.byteArrayToLong(buffer, offset, dataSize);
	}
}
