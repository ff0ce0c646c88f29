/*
 * Holds an ordered sequence of AMFData values and converts it to and from a byte stream of encoded
 * values placed back to back, with no count or terminator. Deserializing decodes values until the
 * buffer is empty and appends each one. Serializing writes each element in order, and first writes
 * byte 17 and raises the context's encoding whenever the context's current encoding is below its
 * target and triggerAMF3Switch accepts the element. Both directions reset the context's object
 * encoding to 0 after every element. The typed add and set overloads wrap plain values in
 * AMFDataItem, and the typed getters cast back and return defaults past the end.
 */
package com.lanteza.wms.amf;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.DebugUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

public class AMFDataList extends AMFData
{
	/**
	 * Elements in list order; getValue hands out this same list, so changes made through it change
	 * this object.
	 */
	private List items = new ArrayList();

	public AMFDataList()
	{
		// Every constructor sets type to 10 before deserializing, so the tag is in place even when
		// parsing stops partway.
		type = 10;
	}

	public AMFDataList(byte[] data)
	{
		type = 10;
		// Decodes from the wrapped array's start to its end, appending to the list created by the
		// field initializer.
		deserialize(ByteBuffer.wrap(data));
	}

	public AMFDataList(byte[] data, int offset, int length)
	{
		type = 10;
		// The wrapped view stops at offset + length, so bytes after that are never read.
		deserialize(ByteBuffer.wrap(data, offset, length));
	}

	public AMFDataList(ByteBuffer buffer)
	{
		type = 10;
		deserialize(buffer);
	}

	public AMFDataList(ByteBuffer buffer, AMFDataContextDeserialize context)
	{
		type = 10;
		deserialize(buffer, context);
	}

	public AMFData remove(int index)
	{
		// Only the upper bound is tested here; a negative index goes on to the ArrayList bounds
		// check.
		if (index < items.size())
		{
			return (AMFData)items.remove(index);
		}
		return null;
	}
	
	public int size()
	{
		return items.size();
	}

	public void add(AMFData obj)
	{
		items.add(obj);
	}

	public void add(String obj)
	{
		items.add(new AMFDataItem(obj));
	}

	public void add(double obj)
	{
		items.add(new AMFDataItem(obj));
	}

	public void add(int obj)
	{
		items.add(new AMFDataItem(obj));
	}

	public void add(long obj)
	{
		items.add(new AMFDataItem(obj));
	}

	public void add(Date obj)
	{
		items.add(new AMFDataItem(obj));
	}

	public void add(boolean obj)
	{
		items.add(new AMFDataItem(obj));
	}

	/**
	 * pos must lie in 0..size(); later elements shift up by one.
	 */
	public void add(int pos, AMFData obj)
	{
		items.add(pos, obj);
	}

	public void add(int pos, String obj)
	{
		items.add(pos, new AMFDataItem(obj));
	}

	public void add(int pos, double obj)
	{
		items.add(pos, new AMFDataItem(obj));
	}

	public void add(int pos, int obj)
	{
		items.add(pos, new AMFDataItem(obj));
	}

	public void add(int pos, long obj)
	{
		items.add(pos, new AMFDataItem(obj));
	}

	public void add(int pos, Date obj)
	{
		items.add(pos, new AMFDataItem(obj));
	}

	public void add(int pos, boolean obj)
	{
		items.add(pos, new AMFDataItem(obj));
	}

	/**
	 * Replaces in place; pos must be below size().
	 */
	public void set(int pos, AMFData obj)
	{
		items.set(pos, obj);
	}

	public void set(int pos, String obj)
	{
		items.set(pos, new AMFDataItem(obj));
	}

	public void set(int pos, double obj)
	{
		items.set(pos, new AMFDataItem(obj));
	}

	public void set(int pos, int obj)
	{
		items.set(pos, new AMFDataItem(obj));
	}

	public void set(int pos, long obj)
	{
		items.set(pos, new AMFDataItem(obj));
	}

	public void set(int pos, Date obj)
	{
		items.set(pos, new AMFDataItem(obj));
	}

	public void set(int pos, boolean obj)
	{
		items.set(pos, new AMFDataItem(obj));
	}

	public int getType(int index)
	{
		try
		{
			// Out of range or a null slot both give -1; any exception below, such as from a
			// negative index, is logged and also gives -1.
			if (index >= items.size())
				return -1;
			AMFData obj = (AMFData)items.get(index);
			if (obj == null)
				return -1;
			return obj.getType();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(AMFDataList.class).error(Base64.subSequence("", 25 + 48) + e.toString());
			e.printStackTrace();
		}
		return -1;
	}

	public AMFData get(int index)
	{
		try
		{
			// Past the end returns null without logging; a negative index raises inside the list
			// and reaches the catch, which logs it and returns null.
			if (index >= items.size())
				return null;
			return (AMFData)items.get(index);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(AMFDataList.class).error(FileChunk.substring(56 - -61, "") + e.toString());
			e.printStackTrace();
		}
		return null;
	}

	public String getString(int index)
	{
		// The cast is outside get's try, so an element that is not an AMFDataItem, such as an
		// AMFDataObj, throws ClassCastException to the caller.
		AMFDataItem obj = (AMFDataItem)get(index);
		if (obj != null)
			return obj.toString();
		return null;
	}

	public int getInt(int index)
	{
		AMFDataItem obj = (AMFDataItem)get(index);
		if (obj != null)
			return obj.intValue();
		// A missing index yields 0, which looks the same as a stored 0.
		return 0;
	}

	public long getLong(int index)
	{
		AMFDataItem obj = (AMFDataItem)get(index);
		if (obj != null)
			return obj.longValue();
		return 0L;
	}

	public double getDouble(int index)
	{
		AMFDataItem obj = (AMFDataItem)get(index);
		if (obj != null)
			return obj.doubleValue();
		return 0.0;
	}

	public float getFloat(int index)
	{
		AMFDataItem obj = (AMFDataItem)get(index);
		if (obj != null)
			return obj.floatValue();
		return 0.0f;
	}

	public short getShort(int index)
	{
		AMFDataItem obj = (AMFDataItem)get(index);
		if (obj != null)
			return obj.shortValue();
		return 0;
	}

	public byte getByte(int index)
	{
		AMFDataItem obj = (AMFDataItem)get(index);
		if (obj != null)
			return obj.byteValue();
		return 0;
	}

	public boolean getBoolean(int index)
	{
		AMFDataItem obj = (AMFDataItem)get(index);
		if (obj != null)
			return obj.booleanValue();
		return false;
	}

	public Date getDate(int index)
	{
		AMFDataItem obj = (AMFDataItem)get(index);
		// Only an item whose type is 11 is returned; any other item gives null rather than being
		// converted.
		if (obj != null)
			if (obj.getType() == 11)
				return (Date)obj.getValue();
		return null;
	}

	public AMFDataObj getObject(int index)
	{
		AMFDataObj obj = (AMFDataObj)get(index);
		return obj;
	}

	public void deserialize(ByteBuffer buffer)
	{
		// A fresh context per call, so object references never carry over between separate
		// buffers.
		deserialize(buffer, AMFData.createContextDeserialize());
	}
	
	public void deserialize(ByteBuffer buffer, AMFDataContextDeserialize context)
	{
		try
		{
			while (buffer.hasRemaining())
			{
				// Each pass decodes one value; the loop ends only when the buffer is empty or an
				// exception is thrown.
				AMFData data = deserializeInnerObject(buffer, context);
				if (data != null)
					items.add(data);
				else
					WMSLoggerFactory.getLogger(AMFDataList.class).error(Base64.subSequence("", 1282 / 223));
				// Reset after each value so an encoding switch read inside one value does not
				// carry over to the next.
				context.setObjectEncoding(0);
			}
		}
		catch (Exception e)
		{
			// Parsing stops on the first exception; values already appended stay in the list.
			WMSLoggerFactory.getLogger(AMFDataItem.class).error(FileChunk.substring(919 / 238, "") + buffer.position() + "" + buffer.limit() + Base64.subSequence("", 1504 / 241) + e.toString());
			if (WMSLoggerFactory.getLogger(AMFDataItem.class).isDebugEnabled())
			{
				// Dumps the whole backing array, not only the bytes between position and limit.
				WMSLoggerFactory.getLogger(AMFDataItem.class).error(FileChunk.substring(756 / 123, "") + DebugUtils.formatBytes(buffer.array()) + Base64.subSequence("", -61 - -7));
				e.printStackTrace();
			}
		}
	}

	public void serialize(DataOutputStream out)
	{
		serialize(out, AMFData.createContextSerialize(0), null);
	}

	public void serialize(DataOutputStream out, int objEncoding)
	{
		serialize(out, AMFData.createContextSerialize(objEncoding), null);
	}

	public void serialize(DataOutputStream out, AMFDataContextSerialize context)
	{
		serialize(out, context, null);
	}

	public void serialize(DataOutputStream out, AMFDataContextSerialize context, byte[] prependData)
	{
		try
		{
			if (prependData != null)
			{
				// Written verbatim before the first element.
				out.write(prependData);
			}
			int targetObjEncoding = context.getTargetEncoding();
			Iterator itr = items.iterator();
			while (itr.hasNext())
			{
				AMFData data = (AMFData)itr.next();
				
				if (context.getObjectEncoding() < targetObjEncoding && triggerAMF3Switch(data))
				{
					out.write(17);
					context.setObjectEncoding(targetObjEncoding);
				}
				
				data.serialize(out, context);
				context.setObjectEncoding(0);
			}
		}
		catch (Exception e)
		{
			// Writing stops at the first exception; bytes already written stay in the stream.
			WMSLoggerFactory.getLogger(AMFDataList.class).error(Base64.subSequence("", 55 * 9) + e.toString());
			e.printStackTrace();
		}
	}

	public byte[] serialize()
	{
		return serialize(AMFData.createContextSerialize(0));
	}

	public byte[] serialize(int objEncoding)
	{
		return serialize(AMFData.createContextSerialize(objEncoding));
	}
	
	public byte[] serialize(AMFDataContextSerialize context)
	{
		return serialize(context, null);
	}
	
	public byte[] serialize(AMFDataContextSerialize context, byte[] prependData)
	{
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(os);
		// On an error the returned array holds only what was written before the failure.
		serialize(out, context, prependData);
		return os.toByteArray();
	}

	public Object getValue()
	{
		return items;
	}

	public String toString()
	{
		StringBuffer out = new StringBuffer();
		out.append(FileChunk.substring(12 + 99, ""));
		int i = 0;
		Iterator itr = items.iterator();
		while (itr.hasNext())
		{
			AMFData data = (AMFData)itr.next();
			// Elements of type 3 get a different separator string than all other types.
			if (data.getType() == 3)
				out.append("" + i + FileChunk.substring(590 / 122, "") + data.toString() + "\n");
			else
				out.append("" + i + Base64.subSequence("", 7 - 39) + data.toString() + "\n");
			i++;
		}
		return out.toString();
	}
}
