/*
 * Reads and writes a keyed collection mixing named entries with numeric keys "0", "1" and so on,
 * using the members map and order list inherited from AMFDataObj. context.isAMF0 picks between two
 * layouts. In the non-AMF0 layout a header carries the dense count, then key/value pairs end with
 * an empty key, then the dense values follow in index order. In the AMF0 layout a 32-bit count
 * precedes length-prefixed keys, each followed by its value, until a zero-length key ends the
 * list. In non-AMF0 mode an object the context has already seen is written as a back-reference.
 */
package com.lanteza.wms.amf;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.DataOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class AMFDataMixedArray extends AMFDataObj
{
	public AMFDataMixedArray()
	{
		type = 8;
	}

	public AMFDataMixedArray(byte[] data)
	{
		type = 8;
		deserialize(ByteBuffer.wrap(data));
	}

	public AMFDataMixedArray(byte[] data, int offset, int length)
	{
		type = 8;
		deserialize(ByteBuffer.wrap(data, offset, length));
	}

	public AMFDataMixedArray(ByteBuffer buffer)
	{
		type = 8;
		deserialize(buffer);
	}

	public AMFDataMixedArray(ByteBuffer buffer, AMFDataContextDeserialize context)
	{
		type = 8;
		deserialize(buffer, context);
	}

	public void deserialize(ByteBuffer buffer)
	{
		deserialize(buffer, AMFData.createContextDeserialize());
	}
	
	public void deserialize(ByteBuffer buffer, AMFDataContextDeserialize context)
	{
		try
		{
			if (!context.isAMF0())
			{
				// A value already held in the context is used instead of reading one; the low bit
				// flags inline data, so 7 means inline with count 3.
				int countLShift = context.isIntData() ? context.clearIntData() : AMF3Utils.deserializeInt(buffer);
				if ((countLShift & 0x01) == 0)
					WMSLoggerFactory.getLogger(AMFDataObj.class).error(FileChunk.substring(59 - -15, ""));
				int count = countLShift >> 1;
				
				String key;
				
				// Registered before any child is read so nested references back to this array
				// resolve to it.
				context.addObject(this);
				
				while (true)
				{
					key = AMF3Utils.deserializeString(buffer, context);
					if (key.length() == 0)
						break;
					AMFData data = deserializeInnerObject(buffer, context);
					if (data != null)
					{
						members.put(key, data);
						// Remove then add keeps each key in order once, at its latest position.
						order.remove(key);
						order.add(key);
					}
				}

				for (int i=0; i<count; i++)
				{
					AMFData data = deserializeInnerObject(buffer, context);
					if (data != null)
					{
						key = new String(i+"");
						members.put(key, data);
						order.remove(key);
						// Inserting at index i puts dense keys ahead of named ones, in numeric
						// order.
						order.add(i, key);
					}
				}
			}
			else
			{
				context.addObject(this);
				
				// element count is read but not needed
				buffer.getInt();

				// At least 3 bytes are needed: 2 for the key length and 1 for a value type.
				while (buffer.remaining() >= 3)
				{
					String key;
					int len = (int)BufferUtils.getUnsignedShort(buffer);
					// A zero-length key that is not followed by an end marker is read as the
					// empty-string key.
					if (len == 0 && isObjEnd(buffer, context))
						break;
					if (len > 0)
					{
						byte sb[] = new byte[len];
						buffer.get(sb);
						key = new String(sb, Base64.subSequence("", 59 + 120));
					}
					else
						key = new String();
					AMFData data = deserializeInnerObject(buffer, context);
					if (data != null)
					{
						members.put(key, data);
						// Unlike the other branch, a key seen twice is appended again here while
						// the map keeps only the last value.
						order.add(key);
					}
					else
						WMSLoggerFactory.getLogger(AMFDataMixedArray.class).error(Base64.subSequence("", 367 / 68));
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(AMFDataMixedArray.class).error(FileChunk.substring(-46 - 22, "") + buffer.capacity() + "" + buffer.position() + FileChunk.substring(-55 - 19, "") + e.toString());
			e.printStackTrace();
		}
	}

	public void serialize(DataOutputStream out)
	{
		serialize(out, AMFData.createContextSerialize(0));
	}

	public void serialize(DataOutputStream out, int objEncoding)
	{
		serialize(out, AMFData.createContextSerialize(objEncoding));
	}

	public void serialize(DataOutputStream out, AMFDataContextSerialize context)
	{
		try
		{
			if (!context.isAMF0())
			{
				out.write(9);
				
				int index = context.getObjectReference(this);
				// A negative index means the array has not been written in this context yet;
				// otherwise only index<<1 is written, low bit clear.
				if (index < 0)
				{
					// Counts consecutive keys from "0" on a copy of order, stopping at the first
					// gap; order {"0","1","3","x"} gives count 2 and leaves "3" and "x" to go out
					// as named pairs.
					List keys = new ArrayList(order);
					
					int count = 0;
					int len = keys.size();
					for (int i=0; i<len; i++)
					{
						String key = ""+i;
						if (keys.contains(key))
						{
							keys.remove(key);
							count++;
						}
						else
							break;
					}

					AMF3Utils.serializeInt(out, (count<<1) | 1);
					
					String key;
					
					Iterator itr = keys.iterator();
					while (itr.hasNext())
					{
						key = (String)itr.next();
						context.writeString(out, key);
						AMFData data = (AMFData)members.get(key);
						data.serialize(out, context);
					}
					// The empty string ends the named section, which the read loop treats as its
					// stop.
					AMF3Utils.serializeZeroLengthString(out);
					
					for (int i=0; i<count; i++)
					{
						key = ""+i;
						AMFData data = (AMFData)members.get(key);
						data.serialize(out, context);
					}	
				}
				else
					AMF3Utils.serializeInt(out, index<<1);	
			}
			else
			{
				out.write(8);
								
				boolean hasIndex = false;
				// The header is the largest numeric key plus one, or 0 when none parses; keys "0",
				// "5", "x" give 6.
				int maxIndex = 0;
				
				Iterator itr = order.iterator();
				while (itr.hasNext())
				{
					String key = (String)itr.next();
					try
					{
						int num = Integer.parseInt(key);
						if (num > maxIndex)
							maxIndex = num;
						hasIndex = true;
					}
					catch (Exception e)
					{}
				}
					
				if (hasIndex)
					maxIndex++;
				
				out.writeInt(maxIndex);
				
				itr = order.iterator();
				while (itr.hasNext())
				{
					String key = (String)itr.next();
					// writeUTF adds a 2-byte length and throws for keys over 65535 encoded bytes.
					out.writeUTF(key);
					AMFData data = (AMFData)members.get(key);
					data.serialize(out, context);
				}
		
				// A zero-length key and byte 9 close the entry list.
				out.writeShort(0);
				out.write(9);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(AMFDataMixedArray.class).error(Base64.subSequence("", 7 + 74) + e.toString());
			e.printStackTrace();
		}
	}

	public String toString()
	{
		StringBuffer out = new StringBuffer();
		out.append(FileChunk.substring(125 - 31, ""));
		int i = 0;
		Iterator itr = order.iterator();
		while (itr.hasNext())
		{
			String name = (String)itr.next();
			AMFData r = (AMFData)members.get(name);
			if (i > 0)
				out.append(Base64.subSequence("", -6 - 28));
			// Types 2, 11, 15 and 34 get one separator string and all others another.
			switch (r.getType())
			{
				case 2:
				case 11:
				case 15:
				case 34:
				out.append(name + Base64.subSequence("", -73 + 76) + r.toString() + "");
					break;
				default:
					out.append(name + Base64.subSequence("", 14 + 26) + r.toString());
					break;
			}
			i++;
		}
		out.append("");
		return out.toString();
	}
}
