/*
 * Holds raw bytes as an AMF3 byte array. Reading takes the header from the context or from the
 * buffer and then copies the bytes out. Writing in an AMF0 context first emits the AMF3 switch
 * marker and restores the encoding afterwards, so the values that follow stay AMF0.
 */
package com.lanteza.wms.amf;

import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.DataOutputStream;
import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * An AMF3 byte array (written behind an AMF3 switch when the context is AMF0)
 */
public class AMFDataByteArray extends AMFData
{
	private byte[] data = new byte[0];

	public AMFDataByteArray()
	{
		type = AMFTYPE_BYTEARRAY;
	}

	public AMFDataByteArray(byte[] data)
	{
		type = AMFTYPE_BYTEARRAY;
		setData(data);
	}

	public AMFDataByteArray(ByteBuffer buffer, AMFDataContextDeserialize context)
	{
		type = AMFTYPE_BYTEARRAY;
		deserialize(buffer, context);
	}

	public byte[] getData()
	{
		return data;
	}

	public void setData(byte[] data)
	{
		// The array is stored as given, not copied; null becomes an empty array.
		this.data = data == null ? new byte[0] : data;
	}

	public Object getValue()
	{
		return data;
	}

	public void deserialize(ByteBuffer buffer, AMFDataContextDeserialize context)
	{
		try
		{
			int header = context.isIntData() ? context.clearIntData() : AMF3Utils.deserializeInt(buffer);
			// Example: a header of 0x07 means 3 bytes follow.
			int len = header >> 1;
			if (len > buffer.remaining())
				throw new java.nio.BufferUnderflowException();
			data = new byte[len];
			buffer.get(data);
			// The byte array is registered only after its bytes have been read successfully.
			context.addObject(this);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(AMFDataByteArray.class).error("AMFDataByteArray.deserialize: " + e.toString());
		}
	}

	public void serialize(DataOutputStream out, AMFDataContextSerialize context)
	{
		try
		{
			int encoding = context.getObjectEncoding();
			if (context.isAMF0())
			{
				out.write(AMFTYPE_AMF3_SWITCH);
				// Switching from 0 clears the AMF3 object table. So in an AMF0 context
				// getObjectReference below always returns -1 and the bytes are always written
				// inline.
				context.setObjectEncoding(3);
			}
			out.write(AMF3TYPE_BYTEARRAY);
			int index = context.getObjectReference(this);
			if (index >= 0)
				AMF3Utils.serializeInt(out, index << 1);
			else
			{
				AMF3Utils.serializeInt(out, (data.length << 1) | 1);
				out.write(data);
			}
			context.setObjectEncoding(encoding);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(AMFDataByteArray.class).error("AMFDataByteArray.serialize: " + e.toString());
		}
	}

	public boolean equals(Object obj)
	{
		// Compares content, not identity. Equal contents give the same Arrays.hashCode.
		return (obj instanceof AMFDataByteArray) && Arrays.equals(data, ((AMFDataByteArray)obj).data);
	}

	public int hashCode()
	{
		return Arrays.hashCode(data);
	}

	public String toString()
	{
		return "ByteArray[" + data.length + "]";
	}
}
