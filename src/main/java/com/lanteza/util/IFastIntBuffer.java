package com.lanteza.util;

import com.lanteza.io.IRandomAccessReader;

/**
 * @class IFastIntBuffer
 * A table of fixed size entries of big-endian int fields (e.g. an MP4 sample table), held
 * in memory (setData) or read in windows from a reader (setRandomAccessReader...).
 */
public interface IFastIntBuffer
{
	/** bytes per entry */
	public void setEntrySize(int entrySize);

	/** bytes per field of an entry */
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

	/**
	 * Holds the table in memory; FastIntBuffer also drops its reader here.
	 */
	public void setData(byte[] data);

	/** count of entries in the table */
	public int size();

	/** field of entry index */
	public int get(int index, int field);
}
