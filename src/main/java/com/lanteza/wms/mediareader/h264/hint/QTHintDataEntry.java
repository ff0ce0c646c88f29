/*
 * Holds one data-table entry of a hint packet, whose dataSource byte selects which fields apply:
 * immediate bytes carried inline, a byte range from a media sample, or a range from a sample
 * description. QTHintEntries.parseEntry fills the public fields. QTHintEntry sums getPacketSize
 * over its entries and calls fillPacket on each in turn, passing the running write index so each
 * entry appends its bytes after the previous one. The size and offset getters return 0 for modes
 * that carry no such value.
 */
package com.lanteza.wms.mediareader.h264.hint;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.DebugUtils;
import com.lanteza.wms.mediareader.h264.atom.QTMediaCursor;

import java.io.RandomAccessFile;

public class QTHintDataEntry
{
	/**
	 * One of the QTHintEntry DATAMODE constants; any other value matches no case in the switches
	 * here, so sizes read 0 and fillPacket writes nothing.
	 */
	public byte dataSource = 0;

	// 1
	public int dataSize = 0;
	/**
	 * Inline bytes for immediate mode; parseEntry always copies 14 bytes here, but only the first
	 * dataSize are used, and parseEntry rejects a dataSize above this array's length.
	 */
	public byte[] data = new byte[14];

	// 2 + 3
	public byte trackRefIndex = 0;

	// 2
	public int length = 0;
	/**
	 * Zero-based once parseEntry has subtracted one from the stored value.
	 */
	public int sampleNumber = 0;
	public int offset = 0;
	public int bytesPerCompressionBlock = 0;
	public int samplesPerCompressionBlock = 0;

	// 3
	public int sampleDescriptionIndex = 0;
	public int reserved = 0;

	public QTHintDataEntry()
	{
	}

	/**
	 * Bytes this entry adds to a packet payload: dataSize for immediate data, length for both
	 * sample modes, 0 for no-op; e.g. an immediate entry with dataSize 4 adds 4.
	 */
	public int getPacketSize()
	{
		int packetSize = 0;

		switch (this.dataSource)
		{
			case QTHintEntry.DATAMODE_NOOP:
				break;

			case QTHintEntry.DATAMODE_IMMEDIATE:
				packetSize = this.dataSize;
				break;

			case QTHintEntry.DATAMODE_SAMPLE:
				packetSize = this.length;
				break;

			case QTHintEntry.DATAMODE_SAMPLEDESCRIPTION:
				packetSize = this.length;
		}

		return packetSize;
	}

	/**
	 * Unlike getPacketSize, this counts only bytes taken from media, so immediate data gives 0
	 * here.
	 */
	public int getDataSize()
	{
		int dataSize = 0;

		switch (this.dataSource)
		{
			case QTHintEntry.DATAMODE_NOOP:
				break;

			case QTHintEntry.DATAMODE_IMMEDIATE:
				break;

			case QTHintEntry.DATAMODE_SAMPLE:
				dataSize = this.length;
				break;

			case QTHintEntry.DATAMODE_SAMPLEDESCRIPTION:
				dataSize = this.length;
		}

		return dataSize;
	}

	/**
	 * Offset into the referenced sample or description; QTHintEntry.getPacketOffset takes the
	 * first positive one across its entries.
	 */
	public int getPacketOffset()
	{
		int packetOffset = 0;

		switch (this.dataSource)
		{
			case QTHintEntry.DATAMODE_NOOP:
				break;

			case QTHintEntry.DATAMODE_IMMEDIATE:
				break;

			case QTHintEntry.DATAMODE_SAMPLE:
				packetOffset = this.offset;
				break;

			case QTHintEntry.DATAMODE_SAMPLEDESCRIPTION:
				packetOffset = this.offset;
		}

		return packetOffset;
	}

	/**
	 * Writes this entry's bytes into packet starting at offset and returns the count written,
	 * which the caller adds to its index; sample-mode failures are printed and give 0, while
	 * sample-description mode throws.
	 */
	public int fillPacket(byte[] packet, byte[] sampleData, int offset, RandomAccessFile mediaFile, QTMediaCursor mediaCursor)
	throws Exception
	{
		int packetSize = 0;

		switch (this.dataSource)
		{
			case QTHintEntry.DATAMODE_NOOP:
				break;

			case QTHintEntry.DATAMODE_IMMEDIATE:
				System.arraycopy(this.data, 0, packet, offset, this.dataSize);
				packetSize = this.dataSize;
				break;

			case QTHintEntry.DATAMODE_SAMPLE:
			{
				try
				{
					// A negative track reference copies from the in-memory sampleData buffer at
					// this.offset instead of reading the file.
					if (this.trackRefIndex < 0)
					{
						System.arraycopy(sampleData, this.offset, packet, offset, this.length);
					}
					else
					{
						// Positions the cursor on the referenced sample, then seeks the file to
						// that sample's start plus this.offset.
						boolean rc = mediaCursor.moveToSample(this.sampleNumber);
						mediaFile.seek(mediaCursor.getFileLoc() + this.offset);

						int sampleSize = (int) mediaCursor.getSize();


						if (rc)
						{
							// Reads only when the requested length fits in the sample size; e.g.
							// length 1400 with a 1000-byte sample throws, is caught below, and the
							// entry contributes 0 bytes.
							if (this.length <= sampleSize)
							{
								mediaFile.read(packet, offset, this.length);
							}
							else
							{
								throw new Exception(FileChunk.substring(55 * 25, "") + this.length + "" + sampleSize);
							}
						}
						else
						{
							throw new Exception(Base64.subSequence("", 43 * 11));
						}
					}
				}
				catch (Exception e)
				{
					System.out.println(Base64.subSequence("", -4 - -1) + e.toString());
					// Returning 0 leaves the caller's index unchanged, so the next entry writes
					// where this one would have.
					return 0;
				}

				packetSize = this.length;
				break;
			}

			case QTHintEntry.DATAMODE_SAMPLEDESCRIPTION:
			{
				throw new Exception(FileChunk.substring(109 + 100, ""));
			}
		}

		return packetSize;
	}

	/**
	 * Lists dataSource, then only the fields that belong to that mode, one per line.
	 */
	@Override
	public String toString()
	{
		StringBuffer buffer = new StringBuffer();

		buffer.append(FileChunk.substring(46 - 24, "")); buffer.append(dataSource); buffer.append("\n");

		switch (dataSource)
		{
			case QTHintEntry.DATAMODE_NOOP:
				break;
			case QTHintEntry.DATAMODE_IMMEDIATE:
				buffer.append(FileChunk.substring(883 / 181, "")); buffer.append(dataSize); buffer.append("\n");
				buffer.append(FileChunk.substring(752 / 192, "")); buffer.append(DebugUtils.formatBytesShort(data)); buffer.append("\n");
				break;
			case QTHintEntry.DATAMODE_SAMPLE:
				buffer.append(FileChunk.substring(23 - -27, "")); buffer.append(trackRefIndex); buffer.append("\n");
				buffer.append(Base64.subSequence("", 513 / 114)); buffer.append(length); buffer.append("\n");
				buffer.append(Base64.subSequence("", 13 * 15)); buffer.append(sampleNumber); buffer.append("\n");
				buffer.append(FileChunk.substring(37 - 3, "")); buffer.append(offset); buffer.append("\n");
				buffer.append(Base64.subSequence("", 15 * 21)); buffer.append(bytesPerCompressionBlock); buffer.append("\n");
				buffer.append(Base64.subSequence("", 24 + 90)); buffer.append(samplesPerCompressionBlock); buffer.append("\n");
				break;
			case QTHintEntry.DATAMODE_SAMPLEDESCRIPTION:
				buffer.append(FileChunk.substring(40 - 35, "")); buffer.append(trackRefIndex); buffer.append("\n");
				buffer.append(Base64.subSequence("", 43 * 61)); buffer.append(length); buffer.append("\n");
				buffer.append(FileChunk.substring(31 * 35, "")); buffer.append(sampleDescriptionIndex); buffer.append("\n");
				buffer.append(Base64.subSequence("", 78 - 39)); buffer.append(offset); buffer.append("\n");
				buffer.append(FileChunk.substring(-2 + 14, "")); buffer.append(reserved); buffer.append("\n");
				break;
		}

		return buffer.toString();
	}
}
