package com.lanteza.wms.request;

import com.lanteza.wms.amf.AMFDataList;

import java.io.ByteArrayOutputStream;

/**
 * RequestFunction: one RTMP message that a client sent (command, data or shared object
 * message), put together from its chunks. The message is partial until all of its size is in.
 */
public class RequestFunction
{
	private int size = 0;
	private int src = 0;
	private int type = 0;
	private long timecode = 0;
	private int wmsNumber = 0;
	private int headerSize = 0;
	private ByteArrayOutputStream data = new ByteArrayOutputStream();
	private AMFDataList message = null;

	public RequestFunction()
	{
	}

	public synchronized void addData(byte[] buffer, int offset, int len)
	{
		data.write(buffer, offset, len);
		// Drops the parsed values so the next getMessage reads the new bytes too.
		message = null;
	}

	public synchronized byte[] getData()
	{
		return data.toByteArray();
	}

	public synchronized int getDataSize()
	{
		return data.size();
	}

	/**
	 * True while fewer bytes than the message size are in
	 */
	public synchronized boolean isPartial()
	{
		// With size 0 a function is never partial, even with no data.
		return data.size() < size;
	}

	/**
	 * The message's AMF values (method name, transaction id, arguments). Commands and data
	 * sent in AMF3 mode (types 17 and 15) start with one format byte, which is skipped.
	 */
	public synchronized AMFDataList getMessage()
	{
		// Parsed once and kept until addData. The first byte is skipped only when it is 0, so an
		// AMF3 type message without a format byte is read from byte 0.
		if (message == null)
		{
			byte[] bytes = data.toByteArray();
			int offset = 0;
			if ((type == 0x11 || type == 0x0f) && bytes.length > 0 && bytes[0] == 0)
				offset = 1;
			message = new AMFDataList(bytes, offset, bytes.length - offset);
		}
		return message;
	}

	public int getSize()
	{
		return size;
	}

	public void setSize(int size)
	{
		this.size = size;
	}

	public int getSrc()
	{
		return src;
	}

	public void setSrc(int src)
	{
		this.src = src;
	}

	public int getType()
	{
		return type;
	}

	public void setType(int type)
	{
		this.type = type;
	}

	public long getTimecode()
	{
		return timecode;
	}

	public void setTimecode(long timecode)
	{
		this.timecode = timecode;
	}

	public int getWmsNumber()
	{
		return wmsNumber;
	}

	public void setWmsNumber(int wmsNumber)
	{
		this.wmsNumber = wmsNumber;
	}

	public int getHeaderSize()
	{
		return headerSize;
	}

	public void setHeaderSize(int headerSize)
	{
		this.headerSize = headerSize;
	}
}
