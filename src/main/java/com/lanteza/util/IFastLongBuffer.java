package com.lanteza.util;

import com.lanteza.io.IRandomAccessReader;

/**
 * @class IFastLongBuffer
 * A table of unsigned big-endian values of 4 or 8 bytes (e.g. MP4 chunk offsets), held in
 * memory (setData) or read in windows from a reader (setRandomAccessReader...).
 */
public interface IFastLongBuffer
{
	/** bytes per entry */
	public void setEntrySize(int entrySize);

	/** bytes of the value of an entry */
	public void setDataSize(int dataSize);

	/** bytes held in memory at a time when reading from a reader */
	public void setBufferSize(int bufferSize);

	/**
	 * Reader-backed tables lock this reader while reading; set the start position as well.
	 */
	public void setRandomAccessReader(IRandomAccessReader reader);

	/** position of the first entry in the reader */
	public void setRandomAccessReaderStartPos(long startPos);

	public void allocateBuffer();

	/** loads the first window so that lookups start from memory */
	public void generateIndex();

	/**
	 * Holds the table in memory, so no reader is needed for lookups.
	 */
	public void setData(byte[] data);

	/** count of entries in the table */
	public int size();

	/** value of entry index */
	public long get(int index);
}
