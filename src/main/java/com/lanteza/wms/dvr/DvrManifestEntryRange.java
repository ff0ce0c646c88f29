/*
 * Names a span of entry indexes for one manifest entry type. It is backed by an IndexRange, which
 * the bounds checks delegate to. serialize and deserialize use a fixed thirteen-byte record: a
 * version byte, the type, then the start and end index. DvrManifestEntryRangeGroup embeds each
 * such record with a length prefix.
 */
package com.lanteza.wms.dvr;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.nio.ByteBuffer;

public class DvrManifestEntryRange
{
	private static final Class<DvrManifestEntryRange> logClass = DvrManifestEntryRange.class;
	
	/**
	 * Stays -1 until set by a constructor or by deserialize.
	 */
	private int type = -1;
	private IndexRange range = new IndexRange();
	
	/**
	 * Package-private no-arg constructor, used by DvrManifestEntryRangeGroup before deserialize
	 * fills the fields.
	 */
	DvrManifestEntryRange()	{}
	
	DvrManifestEntryRange(int type)	
	{
		// Both bounds default to -1.
		this(type, -1, -1);
	}
	
	DvrManifestEntryRange(int type, int iStart, int iStop)
	{
		this.type = type;
		// Clamps an inverted pair: for example, start 5 and stop 3 become the range 5 to 5.
		if (iStop < iStart) iStop = iStart;
		range = new IndexRange(iStart, iStop);
	}
	
	public int getType()
	{
		return type;
	}
	
	public IndexRange getRange()
	{
		return range;
	}
	
	public void setRange(IndexRange range)
	{
		// Stores the given range as is, without the clamp the constructor applies.
		this.range = range;
	}
	
	public int getStartIndex()
	{
		return range.getStartIndex();
	}
	
	public int getEndIndex()
	{
		return range.getEndIndex();
	}
	
	public boolean isInRange(int index)
	{
		return range.isInRange(index);		
	}
	
	private final void serializeTo(DataOutputStream data)
	{
		try
		{
			data.writeByte(1);
			data.writeInt(type);
			data.writeInt(range.getStartIndex());
			data.writeInt(range.getEndIndex());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(FileChunk.substring(45 - 23, "") + e.toString());
			e.printStackTrace();
		}
	}
	
	public byte[] serialize()
	{
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		serializeTo(new DataOutputStream(baos));
		return baos.toByteArray();		
	}

	public void deserialize(byte[] data)
	{
		deserializeFrom(ByteBuffer.wrap(data));
	}
	
	private final void deserializeFrom(ByteBuffer data)
	{
		try
		{
			data.get(); //byte serialVersion
			type = data.getInt();
			int iStart = data.getInt();
			int iStop = data.getInt();
			// The bounds read here are stored as read, also without the constructor's clamp.
			range = new IndexRange(iStart, iStop);
		}
		catch (Exception e)
		{
			// On failure, type may already be overwritten while range keeps its prior value. The
			// log line includes the buffer capacity and position.
			WMSLoggerFactory.getLogger(logClass).error(Base64.subSequence("", 37 * 21) + data.capacity() + "" + data.position() + Base64.subSequence("", 293 / 90) + e.toString());
			e.printStackTrace();
		}		
	}
	
	public boolean isEmpty()
	{
		return range.isEmpty();
	}
	
	@Override
	public String toString()
	{
		return String.format(Base64.subSequence("", 344 / 52), Base64.subSequence("", 39 * 15), type, range.getStartIndex(), range.getEndIndex());
	}

}
