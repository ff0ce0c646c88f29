/*
 * Holds an AMF object as a map from key to value plus a list of keys in first-put order, and reads
 * and writes it in AMF0 or AMF3 form. put and remove keep the map and the list in step, and the
 * typed getters read through the map. deserialize and serialize choose the encoding from the
 * context and walk members in list order. Both log failures instead of throwing, so a bad buffer
 * leaves a partly filled object.
 */
package com.lanteza.wms.amf;

import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.DataOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * An AMF object: named members in the order they were put.
 * AMF0: object (or typed object when it has a class name), AMF3: object with dynamic members.
 */
public class AMFDataObj extends AMFData implements IAMFDataObj
{
	/**
	 * Values by key; put and remove keep every key here also in order, exactly once.
	 */
	protected Map<String, AMFData> members = new HashMap<String, AMFData>();
	/**
	 * Keys in first-put order; serialize and toString follow it.
	 */
	protected List<String> order = new ArrayList<String>();
	/**
	 * Null or empty means a plain object; otherwise AMF0 writes a typed object under this name.
	 */
	protected String className = null;

	public AMFDataObj()
	{
		type = AMFTYPE_OBJECT;
	}

	public AMFDataObj(byte[] data)
	{
		type = AMFTYPE_OBJECT;
		// Parsing happens here at once; errors are logged, not thrown.
		deserialize(ByteBuffer.wrap(data));
	}

	public AMFDataObj(ByteBuffer buffer)
	{
		type = AMFTYPE_OBJECT;
		deserialize(buffer);
	}

	public AMFDataObj(ByteBuffer buffer, AMFDataContextDeserialize context)
	{
		type = AMFTYPE_OBJECT;
		deserialize(buffer, context);
	}

	public String getClassName()
	{
		return className;
	}

	public void setClassName(String className)
	{
		this.className = className;
	}

	public int size()
	{
		return order.size();
	}

	public List<String> getKeys()
	{
		return new ArrayList<String>(order);
	}

	public String getKey(int index)
	{
		if (index < 0 || index >= order.size())
			return null;
		return order.get(index);
	}

	public boolean containsKey(String key)
	{
		return members.containsKey(key);
	}

	public void put(String key, AMFData data)
	{
		// A null value is replaced by new AMFDataItem(), so get never returns null for a key that
		// is present.
		if (data == null)
			data = new AMFDataItem();
		// Only a new key is appended, so a replaced key keeps its first place: put a, b, then a
		// again leaves order [a, b].
		if (members.put(key, data) == null)
			order.add(key);
	}

	public void put(String key, String value)
	{
		put(key, new AMFDataItem(value));
	}

	public void put(String key, double value)
	{
		put(key, new AMFDataItem(value));
	}

	public void put(String key, boolean value)
	{
		put(key, new AMFDataItem(value));
	}

	public AMFData remove(String key)
	{
		order.remove(key);
		return members.remove(key);
	}

	public AMFData get(String key)
	{
		return members.get(key);
	}

	public AMFData get(int index)
	{
		String key = getKey(index);
		return key == null ? null : members.get(key);
	}

	private AMFDataItem getItem(String key)
	{
		AMFData data = members.get(key);
		if (data instanceof AMFDataItem)
			return (AMFDataItem)data;
		return null;
	}

	public String getString(String key)
	{
		AMFDataItem item = getItem(key);
		// A missing key, a value that is not an AMFDataItem and a null item all give null.
		if (item == null || item.isNull())
			return null;
		return item.toString();
	}

	public int getInt(String key)
	{
		AMFDataItem item = getItem(key);
		// 0 when the key is missing or does not hold an AMFDataItem.
		return item == null ? 0 : item.intValue();
	}

	public double getDouble(String key)
	{
		AMFDataItem item = getItem(key);
		return item == null ? 0.0 : item.doubleValue();
	}

	public AMFDataObj getObject(String key)
	{
		AMFData data = members.get(key);
		return (data instanceof AMFDataObj) ? (AMFDataObj)data : null;
	}

	public Object getValue()
	{
		// The live member map itself, not a copy.
		return members;
	}

	public void deserialize(ByteBuffer buffer)
	{
		deserialize(buffer, createContextDeserialize());
	}

	public void deserialize(ByteBuffer buffer, AMFDataContextDeserialize context)
	{
		try
		{
			if (context.isAMF0())
			{
				// Registered before its members are read, so a member that refers back to this
				// object can find it.
				context.addObject(this);
				// Each member is a 2-byte key length, the UTF-8 key and a value; a zero length
				// that isObjEnd accepts ends the object, as does having fewer than 3 bytes left.
				while (buffer.remaining() >= 3)
				{
					int len = buffer.getShort() & 0xffff;
					if (len == 0 && isObjEnd(buffer, context))
						break;
					String key = readUTF8(buffer, len);
					AMFData data = deserializeInnerObject(buffer, context);
					// Members whose value came back null are left out.
					if (data != null)
						put(key, data);
				}
			}
			else
			{
				// The header comes from the context when isIntData is set, else it is read here as
				// a U29.
				int header = context.isIntData() ? context.clearIntData() : AMF3Utils.deserializeInt(buffer);
				AMF3Traits traits = null;
				// With bit 0x02 clear, the traits are a reference, at index header >> 2, to traits
				// read earlier.
				if ((header & 0x02) == 0)
					traits = context.getTraits(header >> 2);
				else
				{
					// For inline traits, bits 0x08 and 0x04 become the traits flags and header >>
					// 4 the sealed member count. For example, 0x0B, as serialize writes it, gives
					// inline traits with 0x08 set and 0 sealed members.
					traits = new AMF3Traits("", (header & 0x08) != 0, (header & 0x04) != 0);
					int sealedCount = header >> 4;
					traits.className = AMF3Utils.deserializeString(buffer, context);
					for (int i = 0; i < sealedCount; i++)
						traits.members.add(AMF3Utils.deserializeString(buffer, context));
					// Stored so later objects can refer to these traits by index.
					context.addTraits(traits);
				}
				if (traits.externalizable)
					throw new UnsupportedOperationException("AMF3 externalizable object: " + traits.className);
				if (traits.className.length() > 0)
					className = traits.className;

				context.addObject(this);

				// Sealed values come first, in the traits' key order, then dynamic key/value pairs
				// up to an empty key.
				for (String key : traits.members)
					put(key, deserializeInnerObject(buffer, context));

				if (traits.dynamic)
				{
					while (true)
					{
						String key = AMF3Utils.deserializeString(buffer, context);
						if (key.length() == 0)
							break;
						put(key, deserializeInnerObject(buffer, context));
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(AMFDataObj.class).error("AMFDataObj.deserialize: " + e.toString());
		}
	}

	public void serialize(DataOutputStream out)
	{
		serialize(out, createContextSerialize(0));
	}

	public void serialize(DataOutputStream out, int objEncoding)
	{
		serialize(out, createContextSerialize(objEncoding));
	}

	public void serialize(DataOutputStream out, AMFDataContextSerialize context)
	{
		try
		{
			if (context.isAMF0())
			{
				if (className != null && className.length() > 0)
				{
					out.write(AMFTYPE_TYPEDOBJECT);
					writeKey(out, className);
				}
				else
					out.write(AMFTYPE_OBJECT);
				// Each member is written in put order as a 2-byte UTF-8 length, the key and the
				// value.
				Iterator<String> itr = order.iterator();
				while (itr.hasNext())
				{
					String key = itr.next();
					writeKey(out, key);
					members.get(key).serialize(out, context);
				}
				// A zero-length key plus the end marker close the object.
				out.writeShort(0);
				out.write(AMFTYPE_OBJECTEND);
			}
			else
			{
				out.write(AMF3TYPE_OBJECT);
				int index = context.getObjectReference(this);
				// If the object is already known to this context, only its index is written,
				// shifted left so a low bit of 0 marks a reference.
				if (index >= 0)
				{
					AMF3Utils.serializeInt(out, index << 1);
					return;
				}
				// inline traits, dynamic, no sealed members
				AMF3Utils.serializeInt(out, 0x0B);
				context.writeString(out, className == null ? "" : className);
				Iterator<String> itr = order.iterator();
				while (itr.hasNext())
				{
					String key = itr.next();
					// An empty key would end the dynamic members early, so such a member is not
					// written.
					if (key.length() == 0)
						continue;
					context.writeString(out, key);
					members.get(key).serialize(out, context);
				}
				// An empty string ends the dynamic members.
				AMF3Utils.serializeZeroLengthString(out);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(AMFDataObj.class).error("AMFDataObj.serialize: " + e.toString());
		}
	}

	protected static void writeKey(DataOutputStream out, String key) throws java.io.IOException
	{
		// The length prefix counts UTF-8 bytes, not chars: "é" gives 2.
		byte[] bytes = key.getBytes(StandardCharsets.UTF_8);
		out.writeShort(bytes.length);
		out.write(bytes);
	}

	public boolean equals(Object obj)
	{
		if (obj == this)
			return true;
		// Equal only when the type and the key/value maps match; key order and className are not
		// compared.
		if (!(obj instanceof AMFDataObj) || ((AMFDataObj)obj).type != type)
			return false;
		return members.equals(((AMFDataObj)obj).members);
	}

	public int hashCode()
	{
		// Hashes only the key set, which stays consistent with equals: equal maps have equal key
		// sets.
		return members.keySet().hashCode();
	}

	public String toString()
	{
		StringBuffer out = new StringBuffer();
		out.append("{");
		int i = 0;
		Iterator<String> itr = order.iterator();
		while (itr.hasNext())
		{
			String key = itr.next();
			if (i++ > 0)
				out.append(", ");
			out.append(key + ": " + members.get(key));
		}
		out.append("}");
		return out.toString();
	}
}
