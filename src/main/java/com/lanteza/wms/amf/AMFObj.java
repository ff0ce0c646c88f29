package com.lanteza.wms.amf;

import java.util.ArrayList;
import java.util.List;

/**
 * State of one RTMP chunk stream: the header values last read or written
 * (message size, type, stream id, timecodes) and the chunks of the message
 * being put together.
 */
public class AMFObj
{
	private int id = 0;
	/**
	 * 0 means AMF0, as Client treats it.
	 */
	private int objectEncoding = 0;
	private int size = 0;
	private int type = 0;
	private int src = 0;
	private long timecode = 0;
	private long absTimecode = 0;
	private boolean longTimecode = false;
	private boolean isNew = true;
	private boolean lastSentAbsTimecode = false;
	private long chunkCounter = 0;
	private int byteContainerLevel = 0;
	private List<AMFObjChunk> chunks = new ArrayList<AMFObjChunk>();

	public AMFObj(int id)
	{
		this.id = id;
	}

	public AMFObj(int id, int objectEncoding)
	{
		this.id = id;
		this.objectEncoding = objectEncoding;
	}

	public int getId()
	{
		return id;
	}

	public int getObjectEncoding()
	{
		return objectEncoding;
	}

	public void setObjectEncoding(int objectEncoding)
	{
		this.objectEncoding = objectEncoding;
	}

	public int getSize()
	{
		return size;
	}

	public void setSize(int size)
	{
		this.size = size;
	}

	public int getType()
	{
		return type;
	}

	public void setType(int type)
	{
		this.type = type;
	}

	public int getSrc()
	{
		return src;
	}

	public void setSrc(int src)
	{
		this.src = src;
	}

	/**
	 * Timecode of the last header (absolute for a full header, else the delta)
	 */
	public long getTimecode()
	{
		return timecode;
	}

	public void setTimecode(long timecode)
	{
		this.timecode = timecode;
	}

	public long getAbsTimecode()
	{
		return absTimecode;
	}

	/**
	 * Set the absolute timecode as a whole
	 */
	public void setAbsTimecodeLong(long absTimecode)
	{
		this.absTimecode = absTimecode;
	}

	/**
	 * Set the low 24 bits of the absolute timecode (a full header's timecode); the higher bits (rollovers) stay
	 */
	public void setAbsTimecodeShort(long timecode)
	{
		// Keeps bits 24 and up and takes the low 24 bits from the header value. For example,
		// 0x01000010 with timecode 0x20 gives 0x01000020. A timecode over 0xFFFFFF is cut to its
		// low 24 bits.
		this.absTimecode = (this.absTimecode & 0xFFFFFFFFFF000000L) | (timecode & 0xFFFFFFL);
	}

	public void incAbsTimecode(long delta)
	{
		this.absTimecode += delta;
	}

	public boolean isLongTimecode()
	{
		return longTimecode;
	}

	public void setLongTimecode(boolean longTimecode)
	{
		this.longTimecode = longTimecode;
	}

	/**
	 * True until the first header went out on this chunk stream (the next one must be a full header)
	 */
	public boolean isNew()
	{
		return isNew;
	}

	public void setNew(boolean isNew)
	{
		this.isNew = isNew;
	}

	public boolean isLastSentAbsTimecode()
	{
		return lastSentAbsTimecode;
	}

	public void setLastSentAbsTimecode(boolean lastSentAbsTimecode)
	{
		this.lastSentAbsTimecode = lastSentAbsTimecode;
	}

	public long getChunkCounter()
	{
		return chunkCounter;
	}

	public void setChunkCounter(long chunkCounter)
	{
		this.chunkCounter = chunkCounter;
	}

	/**
	 * Add a copy of len bytes of buffer at offset to the message being put together
	 */
	public void addChunk(byte[] buffer, int offset, int len)
	{
		byte[] copy = new byte[len];
		// Copied so the caller can reuse its read buffer for the next chunk.
		System.arraycopy(buffer, offset, copy, 0, len);
		chunks.add(new AMFObjChunk(copy, 0, len));
	}

	public List<AMFObjChunk> getChunks()
	{
		return chunks;
	}

	/**
	 * Start a new message: the chunk list handed out by getChunks stays as it is
	 */
	public void clearByteContainer()
	{
		byteContainerLevel = 0;
		if (chunks.size() > 0)
			chunks = new ArrayList<AMFObjChunk>();
	}

	public int getByteContainerLevel()
	{
		return byteContainerLevel;
	}

	public void incByteContainerLevel(int count)
	{
		// Counts the body bytes received so far for the current message.
		byteContainerLevel += count;
	}

	public boolean isByteContainerEmpty()
	{
		return byteContainerLevel == 0;
	}

	public boolean isByteContainerFull()
	{
		// With size 0 an empty container already counts as full.
		return byteContainerLevel >= size;
	}

	public String toString()
	{
		return "AMFObj[id:" + id + " type:" + type + " size:" + size + " src:" + src + " timecode:" + timecode + " absTimecode:" + absTimecode + " level:" + byteContainerLevel + "]";
	}
}
