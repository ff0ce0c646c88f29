/*
 * Represents one hint packet: its header fields and a table of QTHintDataEntry items describing
 * the payload. fillPacket writes a 12-byte big-endian header and then lets each data entry append
 * its bytes in table order, so the payload is the entries' bytes joined together. getPacketSize
 * gives the 12 header bytes plus each entry's share, matching what fillPacket writes when every
 * entry succeeds.
 */
package com.lanteza.wms.mediareader.h264.hint;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.DebugUtils;
import com.lanteza.wms.mediareader.h264.atom.QTMediaCursor;

import java.io.RandomAccessFile;

public class QTHintEntry
{
	/**
	 * dataSource values that select how a QTHintDataEntry supplies its bytes.
	 */
	static public final byte DATAMODE_NOOP = 0;
	static public final byte DATAMODE_IMMEDIATE = 1;
	static public final byte DATAMODE_SAMPLE = 2;
	static public final byte DATAMODE_SAMPLEDESCRIPTION = 3;

	public QTHintDataEntry[] dataEntries = null;
	/**
	 * Count of valid slots in dataEntries; the array is only grown, never shrunk.
	 */
	public int dataCount = 0;

	public int relativeTransmissionTime = 0;
	public int timecodeOffset = 0;
	/**
	 * First two header bytes, copied as parsed except for the high bit set by
	 * QTHintEntries.parseEntry.
	 */
	public byte[] headerInfo = new byte[2];
	public int seqNum = 0;
	public byte[] flags = new byte[2];
	public boolean hasTLV = false;
	public boolean isBFrame = false;
	public boolean isRFrame = false;

	public QTHintEntry()
	{
		dataEntries = new QTHintDataEntry[8];

		for (int i = 0; i < dataEntries.length; i++)
			dataEntries[i] = new QTHintDataEntry();
	}

	private final void growDataEntries()
	{
		if (dataCount > dataEntries.length)
		{
			QTHintDataEntry[] newEntries = new QTHintDataEntry[dataCount];

			for (int i = 0; i < newEntries.length; i++)
			{
				if (i < dataEntries.length)
					newEntries[i] = dataEntries[i];
				else
					newEntries[i] = new QTHintDataEntry();
			}

			dataEntries = newEntries;
		}
	}

	/**
	 * Call this before filling dataEntries so that slots up to newCount exist; e.g. a count of 12
	 * grows the default 8 slots to 12.
	 */
	public void setDataCount(int newCount)
	{
		dataCount = newCount;
		growDataEntries();
	}

	public int getPacketSize()
	{
		int packetSize = 12;

		for (int i = 0; i < this.dataCount; i++)
			packetSize += this.dataEntries[i].getPacketSize();

		return packetSize;
	}

	/**
	 * Returns the first positive entry offset, or 0 when no entry has one.
	 */
	public int getPacketOffset()
	{
		int packetOffset = 0;

		for (int i = 0; i < this.dataCount; i++)
		{
			int entryOffset = this.dataEntries[i].getPacketOffset();

			if (entryOffset > 0)
			{
				packetOffset = entryOffset;
				break;
			}
		}

		return packetOffset;
	}

	/**
	 * The packet must have room from offset for 12 header bytes plus the payload. The timestamp
	 * keeps only its low 32 bits and is written big-endian, like the 16-bit sequence number and
	 * ssrc.
	 */
	public void fillPacket(byte[] packet, byte[] sampleData, int offset, long timeStamp, int ssrc, RandomAccessFile mediaFile, QTMediaCursor mediaCursor)
	{
		int index = offset;

		// packet header
		System.arraycopy(this.headerInfo, 0, packet, index, this.headerInfo.length); index += this.headerInfo.length;
		packet[index + 0] = (byte)(0xff & this.seqNum >> 8);
		packet[index + 1] = (byte)(0xff & this.seqNum);
		index += 2;

		packet[index + 0] = (byte)((timeStamp >> 24) & 0xff);
		packet[index + 1] = (byte)((timeStamp >> 16) & 0xff);
		packet[index + 2] = (byte)((timeStamp >> 8) & 0xff);
		packet[index + 3] = (byte)(timeStamp & 0xff);
		index += 4;

		packet[index + 0] = (byte)(0xff & ssrc >> 24);
		packet[index + 1] = (byte)(0xff & ssrc >> 16);
		packet[index + 2] = (byte)(0xff & ssrc >> 8);
		packet[index + 3] = (byte)(0xff & ssrc);
		index += 4;

		// packet payload
		for (int i = 0; i < this.dataCount; i++)
		{
			try
			{
				// Each entry returns how many bytes it wrote, so index stays just past the last
				// payload byte; an entry that throws is printed and skipped, adding nothing.
				index += this.dataEntries[i].fillPacket(packet, sampleData, index, mediaFile, mediaCursor);
			}
			catch (Exception e)
			{
				System.out.println(FileChunk.substring(5 * 9, "") + e.toString());
			}
		}
	}

	/**
	 * Prints every header field, then each current data entry with its index.
	 */
	@Override
	public String toString()
	{
		StringBuffer buffer = new StringBuffer();
		buffer.append(FileChunk.substring(17 + 117, "")); buffer.append(relativeTransmissionTime); buffer.append("\n");
		buffer.append(FileChunk.substring(-4 - 36, "")); buffer.append(DebugUtils.formatBytesShort(headerInfo)); buffer.append("\n");
		buffer.append(Base64.subSequence("", 553 / 105)); buffer.append(seqNum); buffer.append("\n");
		buffer.append(Base64.subSequence("", 55 - 48)); buffer.append(DebugUtils.formatBytesShort(flags)); buffer.append("\n");
		buffer.append(FileChunk.substring(96 + 69, "")); buffer.append(hasTLV); buffer.append("\n");
		buffer.append(FileChunk.substring(9 * 33, "")); buffer.append(isBFrame); buffer.append("\n");
		buffer.append(Base64.subSequence("", 55 + 105)); buffer.append(isRFrame); buffer.append("\n");
		buffer.append(FileChunk.substring(35 * 47, "")); buffer.append(timecodeOffset); buffer.append("\n");
		buffer.append(FileChunk.substring(-39 - -14, "")); buffer.append(dataCount); buffer.append("\n");

		for (int i = 0; i < dataCount; i++)
		{
			buffer.append(Base64.subSequence("", 40 - -35)); buffer.append(i); buffer.append("\n");
			buffer.append(dataEntries[i].toString());
		}

		return buffer.toString();
	}
}
