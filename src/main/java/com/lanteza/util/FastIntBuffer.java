package com.lanteza.util;

import com.lanteza.io.IRandomAccessReader;

/**
 * @class FastIntBuffer
 * An IFastIntBuffer that reads its table from a reader, one window of whole entries at a
 * time, so large tables need not be held in memory. As in every MP4 sample table, the
 * table's entry count is the 32 bit value just before its first entry.
 */
public class FastIntBuffer implements IFastIntBuffer
{
	protected IRandomAccessReader reader = null;
	protected long startPos = 0;
	protected int entrySize = 4;
	protected int dataSize = 4;
	protected int bufferSize = 8192;
	protected byte[] buffer = null;
	protected int firstEntry = -1;		// entry at buffer[0]
	protected int entryCount = 0;		// entries in buffer
	protected int tableSize = -1;		// entries in the table, -1 = not read yet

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
		this.bufferSize = bufferSize;
	}

	public void setRandomAccessReader(IRandomAccessReader reader)
	{
		this.reader = reader;
	}

	public void setRandomAccessReaderStartPos(long startPos)
	{
		this.startPos = startPos;
	}

	public void allocateBuffer()
	{
		// At least one entry, even when bufferSize is below entrySize. Example: bufferSize 8192
		// and entrySize 12 give 682 entries, 8184 bytes.
		int entries = Math.max(1, bufferSize / entrySize);
		buffer = new byte[entries * entrySize];
		firstEntry = -1;
		entryCount = 0;
	}

	public void setData(byte[] data)
	{
		buffer = data;
		firstEntry = 0;
		entryCount = data.length / entrySize;
		tableSize = entryCount;
		// With the reader dropped, a lookup outside the given array throws instead of reloading
		// over it.
		reader = null;
	}

	public synchronized int size()
	{
		if (tableSize < 0)
		{
			// The count is in the 4 bytes before startPos, so a start below 4 has no count.
			if (reader == null || startPos < 4)
				return 0;
			byte[] countBytes = new byte[4];
			int len = 0;
			// Locks the reader so that its seek and read are not interleaved with other users of
			// the same reader.
			synchronized(reader)
			{
				reader.seek(startPos - 4);
				while (len < 4)
				{
					int c = reader.read(countBytes, len, 4 - len);
					if (c <= 0)
						break;
					len += c;
				}
			}
			// A short read gives 0 and is kept, so the count is not read again.
			tableSize = len == 4 ? BufferUtils.byteArrayToInt(countBytes) : 0;
		}
		return tableSize;
	}

	protected synchronized int entryOffset(int index)
	{
		if (firstEntry < 0 || index < firstEntry || index >= firstEntry + entryCount)
			loadWindow(index);
		return (index - firstEntry) * entrySize;
	}

	private void loadWindow(int index)
	{
		if (reader == null)
			throw new ArrayIndexOutOfBoundsException(index);
		if (buffer == null)
			allocateBuffer();
		int entries = buffer.length / entrySize;
		// Windows start at multiples of the window size: with 682 entries, index 1000 loads
		// entries 682 to 1363.
		int first = (index / entries) * entries;
		int len = 0;
		synchronized(reader)
		{
			reader.seek(startPos + (long)first * entrySize);
			while (len < buffer.length)
			{
				int c = reader.read(buffer, len, buffer.length - len);
				if (c <= 0)
					break;
				len += c;
			}
		}
		firstEntry = first;
		entryCount = len / entrySize;
		// The last window of the source may come back short; an index beyond what was read throws.
		if (index >= firstEntry + entryCount)
			throw new ArrayIndexOutOfBoundsException(index);
	}

	public synchronized int get(int index, int field)
	{
		int offset = entryOffset(index);
		return BufferUtils.byteArrayToInt(buffer, offset + field * dataSize, dataSize);
	}
}
