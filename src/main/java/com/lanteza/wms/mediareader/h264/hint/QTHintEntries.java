/*
 * Parses one hint sample from a byte buffer into a reusable array of QTHintEntry packets, each
 * with its own QTHintDataEntry table. parseEntry reads a packet count, then for each packet a
 * 12-byte fixed part, an optional TLV block and the data-table entries. Before every read it
 * checks that enough bytes remain and throws IllegalArgumentException otherwise. The entry arrays
 * only grow, so one instance can be reused across samples; entryCount, not the array length, says
 * how many entries are current.
 */
package com.lanteza.wms.mediareader.h264.hint;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;

public class QTHintEntries
{
	/**
	 * Bit masks tested against the second flags byte of each packet.
	 */
	public static final int FLAG_ISRFRAME = 0x0001;
	public static final int FLAG_ISBFRAME = 0x0002;
	public static final int FLAG_HASTLV = 0x0004;

	/**
	 * Number of valid entries in hintEntries; slots past it may hold data from an earlier parse.
	 */
	public int entryCount = 0;
	public QTHintEntry[] hintEntries = null;

	public QTHintEntries()
	{
		hintEntries = new QTHintEntry[8];

		for (int i = 0; i < hintEntries.length; i++)
			hintEntries[i] = new QTHintEntry();
	}

	/**
	 * Grows the array to exactly entryCount, keeping existing objects and creating new ones for
	 * the added slots; it never shrinks, so a count of 3 after 10 keeps all 10.
	 */
	private final void growEntries()
	{
		if (entryCount > hintEntries.length)
		{
			QTHintEntry[] newEntries = new QTHintEntry[entryCount];

			for (int i = 0; i < newEntries.length; i++)
			{
				if (i < hintEntries.length)
					newEntries[i] = hintEntries[i];
				else
					newEntries[i] = new QTHintEntry();
			}

			hintEntries = newEntries;
		}
	}

	public void setEntryCount(int newCount)
	{
		entryCount = newCount;
		growEntries();
	}

	/**
	 * Throws unless count bytes starting at index lie inside data; comparing count with length
	 * minus index avoids the int overflow that index plus count could hit.
	 */
	private static void checkRemaining(byte[] data, int index, int count)
	{
		if (index < 0 || count < 0 || count > data.length - index)
			throw new IllegalArgumentException("hint entry truncated");
	}

	// TODO: no check for size of hint entry to correctly parse data
	public void parseEntry(byte[] data, int offset, int size)
	{
		// A single index walks data from offset and is advanced past every field read.
		int index = offset;

		// skip past packet count & reserved
		checkRemaining(data, index, 4);
		int packetCount = BufferUtils.byteArrayToInt(data, index, 2);
		index += 4;

		// Each packet needs at least 12 bytes, so a count too large for the remaining data is
		// rejected before setEntryCount allocates; e.g. 1000 packets with 200 bytes left fails
		// here.
		checkRemaining(data, index, packetCount * 12);
		setEntryCount(packetCount);

		for (int i = 0; i < packetCount; i++)
		{
			QTHintEntry hintEntry = hintEntries[i];

			checkRemaining(data, index, 12);
			hintEntry.relativeTransmissionTime = BufferUtils.byteArrayToInt(data, index, 4); index += 4;
			System.arraycopy(data, index, hintEntry.headerInfo, 0, 2); index += 2;
			// Sets the top bit of the first header byte, which in the RTP header layout makes the
			// version field 2.
			hintEntry.headerInfo[0] |= 0x80;
			hintEntry.seqNum = BufferUtils.byteArrayToInt(data, index, 2); index += 2;
			System.arraycopy(data, index, hintEntry.flags, 0, 2); index += 2;
			int packetDataCount = BufferUtils.byteArrayToInt(data, index, 2); index += 2;
			// Each data-table entry takes at least one byte, so this rejects counts larger than
			// the bytes left before setDataCount allocates.
			checkRemaining(data, index, packetDataCount);
			hintEntry.setDataCount(packetDataCount);

			hintEntry.hasTLV = (hintEntry.flags[1] & QTHintEntries.FLAG_HASTLV) == QTHintEntries.FLAG_HASTLV;
			hintEntry.isBFrame = (hintEntry.flags[1] & QTHintEntries.FLAG_ISBFRAME) == QTHintEntries.FLAG_ISBFRAME;
			hintEntry.isRFrame = (hintEntry.flags[1] & QTHintEntries.FLAG_ISRFRAME) == QTHintEntries.FLAG_ISRFRAME;

			// Reset so a packet without a TLV block does not keep a value from an earlier parse.
			hintEntry.timecodeOffset = 0;
			if (hintEntry.hasTLV)
			{
				checkRemaining(data, index, 4);
				// tlvCount is the total byte size of the TLV block including this 4-byte field,
				// hence tlvRead starts at 4; each record is a 4-byte size and a 4-byte code, and
				// its size covers those 8 bytes.
				int tlvCount = BufferUtils.byteArrayToInt(data, index, 4); index += 4;
				int tlvRead = 4;
				byte[] tlvCode = new byte[4];

				do
				{
					checkRemaining(data, index, 8);
					int tlvSize = BufferUtils.byteArrayToInt(data, index, 4); index += 4; tlvRead += 4;
					System.arraycopy(data, index, tlvCode, 0, 4); index += 4; tlvRead += 4;

					// Rejects records shorter than their own header or running past the block
					// total, and the long cast keeps the sum from overflowing. E.g. a block size
					// of 16 holds one 12-byte record: tlvRead goes 4, 12, then 16, and the loop
					// ends.
					if (tlvSize < 8 || (long)tlvRead + tlvSize - 8 > tlvCount)
						throw new IllegalArgumentException("hint entry TLV size invalid");
					checkRemaining(data, index, tlvSize - 8);

					String code = new String(tlvCode);

					// For the matching code, the first four payload bytes become the timecode
					// offset; other records are skipped whole.
					if (code.equals(Base64.subSequence("", 373 / 86)))
					{
						checkRemaining(data, index, 4);
						hintEntry.timecodeOffset = BufferUtils.byteArrayToInt(data, index, 4);
					}

					index += tlvSize - 8;
					tlvRead += tlvSize - 8;
				} while (tlvRead != tlvCount);
			}

			for (int p = 0; p < packetDataCount; p++)
			{
				QTHintDataEntry dataEntry = hintEntry.dataEntries[p];

				checkRemaining(data, index, 1);
				dataEntry.dataSource = data[index]; index++;

				// An unrecognized source value consumes only its one byte, so the next entry is
				// read from the following byte.
				switch (dataEntry.dataSource)
				{
					case QTHintEntry.DATAMODE_NOOP:
						break;

					case QTHintEntry.DATAMODE_IMMEDIATE:
						// Immediate entries take 15 bytes after the source byte: one length byte,
						// then 14 data bytes, all 14 copied whatever the length.
						checkRemaining(data, index, 15);
						dataEntry.dataSize = (int)BufferUtils.byteArrayToShort(data, index, 1); index++;
						if (dataEntry.dataSize < 0 || dataEntry.dataSize > dataEntry.data.length)
							throw new IllegalArgumentException("hint entry immediate size invalid");
						System.arraycopy(data, index, dataEntry.data, 0, 14);
						index += 14;
						break;

					case QTHintEntry.DATAMODE_SAMPLE:
						// Sample entries also take 15 bytes after the source byte: 1 + 2 + 4 + 4 +
						// 2 + 2.
						checkRemaining(data, index, 15);
						dataEntry.trackRefIndex = data[index]; index++;
						dataEntry.length = BufferUtils.byteArrayToInt(data, index, 2); index += 2;
						dataEntry.sampleNumber = BufferUtils.byteArrayToInt(data, index, 4); index += 4;

						// adjust sample number since it starts at 1 in the hint file
						if (dataEntry.sampleNumber > 0)
							dataEntry.sampleNumber--;
						dataEntry.offset = BufferUtils.byteArrayToInt(data, index, 4); index += 4;
						dataEntry.bytesPerCompressionBlock = BufferUtils.byteArrayToInt(data, index, 2); index += 2;
						dataEntry.samplesPerCompressionBlock = BufferUtils.byteArrayToInt(data, index, 2); index += 2;
						break;

					case QTHintEntry.DATAMODE_SAMPLEDESCRIPTION:
						// Same 15-byte span as sample mode, but the last 8 bytes are an offset and
						// a reserved word.
						checkRemaining(data, index, 15);
						dataEntry.trackRefIndex = data[index]; index++;
						dataEntry.length = BufferUtils.byteArrayToInt(data, index, 2); index += 2;
						dataEntry.sampleDescriptionIndex = BufferUtils.byteArrayToInt(data, index, 4); index += 4;
						dataEntry.offset = BufferUtils.byteArrayToInt(data, index, 4); index += 4;
						dataEntry.reserved = BufferUtils.byteArrayToInt(data, index, 4); index += 4;
						break;
				}
			}
		}
	}

	@Override
	public String toString()
	{
		StringBuffer buffer = new StringBuffer();
		// Prints the entry count, then each current entry with its index.
		buffer.append(FileChunk.substring(768 / 239, "")); buffer.append(entryCount); buffer.append("\n");

		for (int i = 0; i < entryCount; i++)
		{
			buffer.append(FileChunk.substring(15 * 53, "~rilf:!")); buffer.append(i); buffer.append("\n");
			buffer.append(hintEntries[i].toString());
		}

		return buffer.toString();
	}
}
