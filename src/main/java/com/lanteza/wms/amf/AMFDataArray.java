/*
 * Holds an ordered list of AMF values. Reading takes a count and then that many nested values
 * through deserializeInnerObject with the same context, so nested references resolve. Writing
 * emits the marker, count and items in either encoding. Failures while reading or writing are
 * logged, not thrown, so a partly read array keeps the items read so far.
 */
package com.lanteza.wms.amf;

import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.DataOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * A strict (dense) AMF array: AMF0 strict array, AMF3 array without associative part
 */
public class AMFDataArray extends AMFData
{
	protected List<AMFData> items = new ArrayList<AMFData>();

	public AMFDataArray()
	{
		type = AMFTYPE_ARRAY;
	}

	public AMFDataArray(byte[] data)
	{
		type = AMFTYPE_ARRAY;
		deserialize(ByteBuffer.wrap(data));
	}

	public AMFDataArray(ByteBuffer buffer, AMFDataContextDeserialize context)
	{
		type = AMFTYPE_ARRAY;
		deserialize(buffer, context);
	}

	public int size()
	{
		return items.size();
	}

	public void add(AMFData data)
	{
		// A null value is stored as a null item, so serialize never meets null. A null from an
		// unsupported marker therefore becomes a null element.
		items.add(data == null ? new AMFDataItem() : data);
	}

	public AMFData remove(int index)
	{
		if (index < 0 || index >= items.size())
			return null;
		return items.remove(index);
	}

	public AMFData get(int index)
	{
		if (index < 0 || index >= items.size())
			return null;
		return items.get(index);
	}

	public Object getValue()
	{
		return items;
	}

	public void deserialize(ByteBuffer buffer)
	{
		deserialize(buffer, createContextDeserialize());
	}

	public void deserialize(ByteBuffer buffer, AMFDataContextDeserialize context)
	{
		try
		{
			int count = 0;
			if (context.isAMF0())
			{
				count = buffer.getInt();
				// The array is registered before its items, so a nested reference back to this
				// array resolves.
				context.addObject(this);
			}
			else
			{
				// The header was either read ahead by deserializeAMF3 or is read here. count is
				// header >> 1, so a header of 5 means 2 items.
				int header = context.isIntData() ? context.clearIntData() : AMF3Utils.deserializeInt(buffer);
				count = header >> 1;
				context.addObject(this);
				// associative part is not kept by a strict array
				while (AMF3Utils.deserializeString(buffer, context).length() > 0)
					deserializeInnerObject(buffer, context);
			}
			// Each item takes at least one byte, so a count above the remaining bytes cannot be
			// valid. It is rejected before the loop runs.
			if (count < 0 || count > buffer.remaining())
				throw new IllegalArgumentException("AMF array count out of range: " + count);
			for (int i = 0; i < count; i++)
				add(deserializeInnerObject(buffer, context));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(AMFDataArray.class).error("AMFDataArray.deserialize: " + e.toString());
		}
	}

	public void serialize(DataOutputStream out, AMFDataContextSerialize context)
	{
		try
		{
			if (context.isAMF0())
			{
				out.write(AMFTYPE_ARRAY);
				out.writeInt(items.size());
			}
			else
			{
				out.write(AMF3TYPE_ARRAY);
				// The first write enters this instance in the table. Writing the same instance
				// again emits only its index, for example 0 as byte 00.
				int index = context.getObjectReference(this);
				if (index >= 0)
				{
					AMF3Utils.serializeInt(out, index << 1);
					return;
				}
				AMF3Utils.serializeInt(out, (items.size() << 1) | 1);
				// The empty key ends an associative part that is always empty.
				AMF3Utils.serializeZeroLengthString(out);
			}
			for (AMFData data : items)
				data.serialize(out, context);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(AMFDataArray.class).error("AMFDataArray.serialize: " + e.toString());
		}
	}

	public boolean equals(Object obj)
	{
		if (obj == this)
			return true;
		return (obj instanceof AMFDataArray) && items.equals(((AMFDataArray)obj).items);
	}

	public int hashCode()
	{
		// Hashes by size only. Equal lists have equal sizes, so this agrees with equals.
		return items.size();
	}

	public String toString()
	{
		return items.toString();
	}
}
