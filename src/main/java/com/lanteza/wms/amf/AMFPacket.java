package com.lanteza.wms.amf;

import java.nio.ByteBuffer;

/**
 * One media or data message of a stream (audio 8, video 9, data 18/15, ...):
 * type, stream id (src), size, body bytes, timecodes and the sequence number in the stream.
 * The body is filled with addData until it holds size bytes.
 */
public class AMFPacket implements Cloneable
{
	private int type = 0;
	private int src = 0;
	private int size = 0;
	private byte[] data = null;
	private int level = 0;
	private long timecode = 0;
	private long absTimecode = 0;
	/**
	 * -1 until a sequence number is set.
	 */
	private long seq = -1;

	public AMFPacket()
	{
	}

	public AMFPacket(int type, int src, int size)
	{
		this.type = type;
		this.src = src;
		setSize(size);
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

	public int getSize()
	{
		return size;
	}

	/**
	 * Set the body size: a new body of that many bytes, nothing added yet
	 */
	public void setSize(int size)
	{
		// A negative size becomes 0. The old body is dropped even when the size is unchanged.
		this.size = size < 0 ? 0 : size;
		this.data = new byte[this.size];
		this.level = 0;
	}

	public byte[] getData()
	{
		return data;
	}

	public ByteBuffer getDataBuffer()
	{
		// Wraps the body array without copying, so writes through the buffer change the packet.
		return data == null ? null : ByteBuffer.wrap(data, 0, size);
	}

	/**
	 * Take the given bytes as the whole body
	 */
	public void setDataBuffer(byte[] data)
	{
		this.data = data == null ? new byte[0] : data;
		this.size = this.data.length;
		// The body counts as complete at once: getMissing returns 0.
		this.level = this.size;
	}

	/**
	 * Take the bytes from 0 to limit of the buffer as the whole body
	 */
	public void setDataBuffer(ByteBuffer buffer)
	{
		if (buffer == null)
		{
			setDataBuffer((byte[])null);
			return;
		}
		int len = buffer.limit();
		// The array is taken as is only when it holds exactly the buffer's content. Otherwise
		// bytes 0..limit are copied through a duplicate, so the caller's position is left
		// unchanged.
		if (buffer.hasArray() && buffer.arrayOffset() == 0 && buffer.array().length == len)
			setDataBuffer(buffer.array());
		else
		{
			byte[] bytes = new byte[len];
			ByteBuffer dup = buffer.duplicate();
			dup.position(0);
			dup.get(bytes, 0, len);
			setDataBuffer(bytes);
		}
	}

	/**
	 * Append len bytes to the body (never past its size); returns the bytes still missing
	 */
	public int addData(byte[] buffer, int offset, int len)
	{
		if (data == null)
			setSize(len);
		// Never writes past the size. For example, size 100, level 90 and len 20 copy 10 bytes and
		// return 0; the other 10 input bytes are ignored.
		int count = Math.min(len, size - level);
		if (count > 0)
		{
			System.arraycopy(buffer, offset, data, level, count);
			level += count;
		}
		return size - level;
	}

	public int addData(byte[] buffer)
	{
		return addData(buffer, 0, buffer.length);
	}

	public int addData(ByteBuffer buffer)
	{
		// Without a size set, nothing is taken from the buffer.
		int len = Math.min(buffer.remaining(), size - level);
		if (len > 0)
		{
			buffer.get(data, level, len);
			level += len;
		}
		return size - level;
	}

	/**
	 * Copy len bytes of buffer at offset to the body at position pos
	 */
	public void addDataEx(byte[] buffer, int offset, int pos, int len)
	{
		// The level only moves forward, so a gap before pos counts as received. For example, pos
		// 50 and len 10 at level 0 give level 60.
		int count = Math.min(len, size - pos);
		if (count <= 0)
			return;
		System.arraycopy(buffer, offset, data, pos, count);
		if (pos + count > level)
			level = pos + count;
	}

	/**
	 * Bytes still missing before the body is complete
	 */
	public int getMissing()
	{
		return size - level;
	}

	/**
	 * Cut the body down to len bytes
	 */
	public void truncatePacket(int len)
	{
		// Only shrinks. A negative len, or one not below the size, leaves the packet as it is.
		if (len < 0 || len >= size)
			return;
		byte[] newData = new byte[len];
		System.arraycopy(data, 0, newData, 0, len);
		data = newData;
		size = len;
		if (level > len)
			level = len;
	}

	/**
	 * First body byte (FLV audio/video tag header: codec and frame type), -1 if empty
	 */
	public int getFirstByte()
	{
		// Masked to 0..255 so the byte is not sign-extended.
		return (data == null || size < 1) ? -1 : data[0] & 0xff;
	}

	/**
	 * Second body byte (AAC/H.264 packet type), -1 if missing
	 */
	public int getSecondByte()
	{
		return (data == null || size < 2) ? -1 : data[1] & 0xff;
	}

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

	public void setAbsTimecode(long absTimecode)
	{
		this.absTimecode = absTimecode;
	}

	/**
	 * Set the relative (time since the previous packet) and the absolute timecode
	 */
	public void setTimecodes(long timecode, long absTimecode)
	{
		this.timecode = timecode;
		this.absTimecode = absTimecode;
	}

	public long getSeq()
	{
		return seq;
	}

	public void setSeq(long seq)
	{
		this.seq = seq;
	}

	public AMFPacket clone()
	{
		AMFPacket packet = new AMFPacket();
		packet.type = type;
		packet.src = src;
		packet.size = size;
		// Deep copy of the body, so the clone can be changed on its own.
		packet.data = data == null ? null : data.clone();
		packet.level = level;
		packet.timecode = timecode;
		packet.absTimecode = absTimecode;
		packet.seq = seq;
		return packet;
	}

	public String toString()
	{
		return "AMFPacket[type:" + type + " src:" + src + " size:" + size + " timecode:" + timecode + " absTimecode:" + absTimecode + " seq:" + seq + "]";
	}
}
