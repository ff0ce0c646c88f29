/*
 * Holds one mapping point between DVR time, the two packet timecodes and UTC time, with an
 * optional name, and writes it to or reads it from a byte array. serialize and deserialize share
 * one layout: a version byte, four 8-byte longs in field order, a 4-byte name length, then the
 * name bytes. Both return the position after the record, so records can be chained in one buffer.
 * getSerializeSize gives the space this layout needs.
 */
package com.lanteza.wms.dvr;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;

/**
 * Basic data structure for holding information about the time mapping of packet timestamp, dvr time
 */
public class TimeMapRecord
{
	protected long dvrTime =0;
	protected long utcTimecode = 0;
	protected long packetTimecode = 0;
	protected long packetTimecode90 = 0;
	/**
	 * May be null; serialize writes a null name as a zero-length name.
	 */
	protected String name = null;
	
	public TimeMapRecord() {}
	
	public TimeMapRecord(long dvrTime, long packetTime, long packetTime90, long utcTime)
	{
		this.dvrTime = dvrTime;
		this.packetTimecode = packetTime;
		this.packetTimecode90 = packetTime90;
		this.utcTimecode = utcTime;
	}
	
	public TimeMapRecord(long dvrTime, long packetTime, long packetTime90, long utcTime, String name)
	{
		this(dvrTime, packetTime, packetTime90, utcTime);
		this.name = name;
	}
	
	//Note: this overloads rather than overrides Object.equals, so collections and
	//calls through an Object reference still use the version from Object.
	public boolean equals(TimeMapRecord o)
	{
		return (this.dvrTime == o.dvrTime &&
				this.packetTimecode == o.packetTimecode &&
				this.packetTimecode90 == o.packetTimecode90 &&
				this.utcTimecode == o.utcTimecode);		
	}
	
	@Override
	public int hashCode()
	{
		// Each timecode is cast to int, keeping its low 32 bits, before entering the
		// multiply-by-31 combination.
		int result = super.hashCode();	
		result =31*result + (int)dvrTime;
		result =31*result + (int)packetTimecode;
		result =31*result + (int)packetTimecode90;
		result =31*result + (int)utcTimecode;
		result =31*result + (name==null ? 0 :name.hashCode());
		return result;
	}
	
	/**
	 * Time relative to start of dvr recording
	 * @return
	 */
	public long getDvrTime()
	{
		return dvrTime;
	}
	public long getPacketTimecode()
	{
		return packetTimecode;
	}
	public long getPacketTimecode90()
	{
		return packetTimecode90;
	}
	public long getUtcTimecode()
	{
		return utcTimecode;
	}
	public String getName()
	{
		return name;
	}
	public int getSerializeSize()
	{
		String tmpName = this.name!=null ? this.name : "";
		// The version byte, four 8-byte longs and the 4-byte length take 37 bytes before the name,
		// so a 5-character name gives 42.
		return 1+8+8+8+8+4+tmpName.length();
	}
	public int serialize(byte[] out, int startPos)
	{
		String tmpName = this.name!=null ? this.name : "";
		
		// The leading byte is 1 for this layout.
		out[startPos++] = 1; //version
		BufferUtils.longToByteArray(this.dvrTime, out, startPos, 8);
		startPos +=8;
		BufferUtils.longToByteArray(this.packetTimecode, out, startPos, 8);
		startPos +=8;
		BufferUtils.longToByteArray(this.packetTimecode90, out, startPos, 8);
		startPos +=8;
		BufferUtils.longToByteArray(this.utcTimecode, out, startPos, 8);
		startPos +=8;
		BufferUtils.intToByteArray(tmpName.length(), out, startPos, 4);
		startPos +=4;
		if(tmpName!=null)
		{
			System.arraycopy(tmpName.getBytes(), 0, out, startPos, tmpName.length());
			startPos +=tmpName.length();
		}
		// Returns the index just past the written bytes, where the next record can start.
		return startPos;
	}
	/**
	 * Reads fields in the same order serialize writes them, starting at startPos, and returns the
	 * index after the record for reading the next one from the same buffer.
	 */
	public int deserialize(byte[] in, int startPos, int length)
	{
		int version = in[startPos++]; //version
		this.dvrTime = BufferUtils.byteArrayToLong(in, startPos, 8);
		startPos +=8;
		this.packetTimecode = BufferUtils.byteArrayToLong(in, startPos, 8);
		startPos +=8;
		this.packetTimecode90 = BufferUtils.byteArrayToLong(in, startPos, 8);
		startPos +=8;
		this.utcTimecode = BufferUtils.byteArrayToLong(in, startPos, 8);
		startPos +=8;
		int nameLen = BufferUtils.byteArrayToInt(in, startPos, 4);
		startPos +=4;
		// name is assigned only for a positive stored length, so a zero length leaves the current
		// value in place.
		if(nameLen > 0)
		{
			byte tmpName[] = new byte[nameLen];
			System.arraycopy(in, startPos, tmpName, 0, nameLen);
			this.name = new String(tmpName);
			startPos +=nameLen;
		}
		return startPos;
	}
	
	@Override
	public String toString()
	{
		return String.format(Base64.subSequence("", -25 - -8), new Object[]{dvrTime, utcTimecode, packetTimecode, packetTimecode90, name});
	}
}
