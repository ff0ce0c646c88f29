/*
 * Holds the type code shared by every AMF value and reads one value from a buffer.
 * deserializeInnerObject picks the AMF0 or AMF3 reader by the context's encoding. Each reader maps
 * a marker byte to an AMFDataItem, AMFDataObj, array or byte array, whose constructors read the
 * body and call deserializeInnerObject again for nested values. The context holds the reference
 * tables, so values must be read in stream order with one context per message. Writing goes
 * through each subclass's serialize with an AMFDataContextSerialize, and the overloads here start
 * a fresh context.
 */
package com.lanteza.wms.amf;

import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Date;

/**
 * Base of every AMF value: the type code (AMF0 markers, see AMFTYPE_*),
 * the AMF0/AMF3 reader of one value and the serialization contexts.
 */
public abstract class AMFData
{
	/**
	 * The AMFTYPE_* codes are the AMF0 marker bytes and also serve as the type of every value,
	 * even one read from AMF3. AMFTYPE_BYTEARRAY is never accepted as a marker by deserializeAMF0
	 * and only tags the type.
	 */
	public static final int AMFTYPE_NUMBER = 0;
	public static final int AMFTYPE_BOOLEAN = 1;
	public static final int AMFTYPE_STRING = 2;
	public static final int AMFTYPE_OBJECT = 3;
	public static final int AMFTYPE_MOVIECLIP = 4;
	public static final int AMFTYPE_NULL = 5;
	public static final int AMFTYPE_UNDEFINED = 6;
	public static final int AMFTYPE_REFERENCE = 7;
	public static final int AMFTYPE_MIXEDARRAY = 8;
	public static final int AMFTYPE_OBJECTEND = 9;
	public static final int AMFTYPE_ARRAY = 10;
	public static final int AMFTYPE_DATE = 11;
	public static final int AMFTYPE_LONGSTRING = 12;
	public static final int AMFTYPE_UNSUPPORTED = 13;
	public static final int AMFTYPE_XML = 15;
	public static final int AMFTYPE_TYPEDOBJECT = 16;
	public static final int AMFTYPE_AMF3_SWITCH = 17;
	public static final int AMFTYPE_BYTEARRAY = 44;

	/**
	 * The AMF3TYPE_* codes appear only on the wire; reading maps them to AMFTYPE_* types.
	 */
	public static final int AMF3TYPE_UNDEFINED = 0;
	public static final int AMF3TYPE_NULL = 1;
	public static final int AMF3TYPE_FALSE = 2;
	public static final int AMF3TYPE_TRUE = 3;
	public static final int AMF3TYPE_INTEGER = 4;
	public static final int AMF3TYPE_DOUBLE = 5;
	public static final int AMF3TYPE_STRING = 6;
	public static final int AMF3TYPE_XMLDOC = 7;
	public static final int AMF3TYPE_DATE = 8;
	public static final int AMF3TYPE_ARRAY = 9;
	public static final int AMF3TYPE_OBJECT = 10;
	public static final int AMF3TYPE_XML = 11;
	public static final int AMF3TYPE_BYTEARRAY = 12;

	/**
	 * Stays undefined until a subclass constructor or setter assigns a type.
	 */
	protected int type = AMFTYPE_UNDEFINED;

	public int getType()
	{
		return type;
	}

	public abstract Object getValue();

	public abstract void serialize(DataOutputStream out, AMFDataContextSerialize context);

	public void serialize(DataOutputStream out)
	{
		serialize(out, createContextSerialize(0));
	}

	public void serialize(DataOutputStream out, int objEncoding)
	{
		serialize(out, createContextSerialize(objEncoding));
	}

	/**
	 * Always writes with encoding 0 (AMF0) in a new context.
	 */
	public byte[] serialize()
	{
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		serialize(new DataOutputStream(os));
		return os.toByteArray();
	}

	public static AMFDataContextSerialize createContextSerialize(int objEncoding)
	{
		return new AMFDataContextSerialize(objEncoding);
	}

	public static AMFDataContextDeserialize createContextDeserialize()
	{
		return new AMFDataContextDeserialize();
	}

	/**
	 * True if this value is worth an AMF3 switch when the target encoding is AMF3:
	 * complex values (objects, arrays, byte arrays); plain values stay AMF0.
	 */
	protected static boolean triggerAMF3Switch(AMFData data)
	{
		if (data == null)
			return false;
		// Example: an AMFDataArray gives true, while a string or number item gives false.
		switch (data.getType())
		{
			case AMFTYPE_OBJECT:
			case AMFTYPE_TYPEDOBJECT:
			case AMFTYPE_MIXEDARRAY:
			case AMFTYPE_ARRAY:
			case AMFTYPE_BYTEARRAY:
				return true;
		}
		return false;
	}

	/**
	 * After a zero length key: true (and the marker consumed) if the AMF0 object end marker follows
	 */
	protected static boolean isObjEnd(ByteBuffer buffer, AMFDataContextDeserialize context)
	{
		// Peeks with an absolute get, so the position moves only when the byte is 9. Any other
		// byte is left for the caller to read as a value.
		if (buffer.hasRemaining() && buffer.get(buffer.position()) == AMFTYPE_OBJECTEND)
		{
			buffer.get();
			return true;
		}
		return false;
	}

	/**
	 * Read one value (type marker and body) in the context's current encoding.
	 * Returns null for an unknown or unsupported marker (the marker is consumed).
	 */
	public static AMFData deserializeInnerObject(ByteBuffer buffer, AMFDataContextDeserialize context)
	{
		if (context.isAMF0())
			return deserializeAMF0(buffer, context);
		return deserializeAMF3(buffer, context);
	}

	private static AMFData deserializeAMF0(ByteBuffer buffer, AMFDataContextDeserialize context)
	{
		// The marker is consumed before the switch, so even an unsupported marker advances the
		// buffer by one byte.
		int marker = buffer.get() & 0xff;
		switch (marker)
		{
			case AMFTYPE_NUMBER:
				return new AMFDataItem(buffer.getDouble());
			case AMFTYPE_BOOLEAN:
				return new AMFDataItem(buffer.get() != 0);
			case AMFTYPE_STRING:
				// The short is masked to unsigned, so a length of 0xFFFF reads as 65535, not -1.
				return new AMFDataItem(readUTF8(buffer, buffer.getShort() & 0xffff));
			case AMFTYPE_LONGSTRING:
				// This length is a signed int; a negative value is rejected by readUTF8.
				return new AMFDataItem(readUTF8(buffer, buffer.getInt()));
			case AMFTYPE_XML:
			{
				AMFDataItem item = new AMFDataItem(readUTF8(buffer, buffer.getInt()));
				item.type = AMFTYPE_XML;
				return item;
			}
			case AMFTYPE_NULL:
				return new AMFDataItem();
			case AMFTYPE_UNDEFINED:
			{
				AMFDataItem item = new AMFDataItem();
				item.type = AMFTYPE_UNDEFINED;
				return item;
			}
			case AMFTYPE_DATE:
			{
				double ms = buffer.getDouble();
				// The zone short must still be read to keep the buffer aligned on the next value.
				// The double milliseconds are truncated by the long cast.
				buffer.getShort(); // time zone, not used
				return new AMFDataItem(new Date((long)ms));
			}
			case AMFTYPE_OBJECT:
				return new AMFDataObj(buffer, context);
			case AMFTYPE_TYPEDOBJECT:
			{
				// In a typed object the class name comes before the body, and it is set once the
				// body has been read.
				String className = readUTF8(buffer, buffer.getShort() & 0xffff);
				AMFDataObj obj = new AMFDataObj(buffer, context);
				obj.setClassName(className);
				return obj;
			}
			case AMFTYPE_MIXEDARRAY:
				return new AMFDataMixedArray(buffer, context);
			case AMFTYPE_ARRAY:
				return new AMFDataArray(buffer, context);
			case AMFTYPE_REFERENCE:
				// The index is an unsigned 16 bit position in the AMF0 objects registered so far.
				// getObject throws when it is out of range.
				return context.getObject(buffer.getShort() & 0xffff);
			case AMFTYPE_AMF3_SWITCH:
			{
				// Switches to AMF3 for this single value and then restores the encoding, so the
				// next value is AMF0 again. setObjectEncoding clears the AMF3 tables on each
				// switch from 0, so every switched value starts with empty string, object and
				// traits tables.
				int encoding = context.getObjectEncoding();
				context.setObjectEncoding(3);
				AMFData data = deserializeAMF3(buffer, context);
				context.setObjectEncoding(encoding);
				return data;
			}
		}
		WMSLoggerFactory.getLogger(AMFData.class).warn("AMF0 type marker not supported: " + marker);
		return null;
	}

	private static AMFData deserializeAMF3(ByteBuffer buffer, AMFDataContextDeserialize context)
	{
		int marker = buffer.get() & 0xff;
		switch (marker)
		{
			case AMF3TYPE_UNDEFINED:
			{
				AMFDataItem item = new AMFDataItem();
				item.type = AMFTYPE_UNDEFINED;
				return item;
			}
			case AMF3TYPE_NULL:
				return new AMFDataItem();
			case AMF3TYPE_FALSE:
				return new AMFDataItem(false);
			case AMF3TYPE_TRUE:
				return new AMFDataItem(true);
			case AMF3TYPE_INTEGER:
				// Example: the bytes FF FF FF FF give 0x1FFFFFFF, which is sign-extended from 29
				// bits to -1.
				return new AMFDataItem(AMF3Utils.deserializeSignedInt(buffer));
			case AMF3TYPE_DOUBLE:
				return new AMFDataItem(buffer.getDouble());
			case AMF3TYPE_STRING:
				return new AMFDataItem(AMF3Utils.deserializeString(buffer, context));
			case AMF3TYPE_XMLDOC:
			case AMF3TYPE_XML:
			{
				// A low bit of 0 marks a reference whose index is in the upper bits. A low bit of
				// 1 marks inline data: 0x0B means 5 bytes follow.
				int ref = AMF3Utils.deserializeInt(buffer);
				if ((ref & 0x01) == 0)
					return context.getObject(ref >> 1);
				// Both XML markers are mapped to AMFTYPE_XML, so writing the item back uses marker
				// 11.
				AMFDataItem item = new AMFDataItem(readUTF8(buffer, ref >> 1));
				item.type = AMFTYPE_XML;
				context.addObject(item);
				return item;
			}
			case AMF3TYPE_DATE:
			{
				int ref = AMF3Utils.deserializeInt(buffer);
				if ((ref & 0x01) == 0)
					return context.getObject(ref >> 1);
				// An inline date header carries no length, so only its low bit is used.
				AMFDataItem item = new AMFDataItem(new Date((long)buffer.getDouble()));
				context.addObject(item);
				return item;
			}
			case AMF3TYPE_ARRAY:
			{
				int ref = AMF3Utils.deserializeInt(buffer);
				if ((ref & 0x01) == 0)
					return context.getObject(ref >> 1);
				// The header is stored in the context so that the array constructor takes it
				// through clearIntData instead of reading it again.
				context.setIntData(ref);
				// no associative part (empty first key): a dense array
				if (buffer.get(buffer.position()) == 0x01)
					return new AMFDataArray(buffer, context);
				// Byte 0x01 is the empty string that ends the associative keys. It is only peeked
				// here, and the constructor reads it. Example: 09 05 01 followed by two values is
				// a dense array with a count of 2.
				return new AMFDataMixedArray(buffer, context);
			}
			case AMF3TYPE_OBJECT:
			case AMF3TYPE_BYTEARRAY:
			{
				int ref = AMF3Utils.deserializeInt(buffer);
				// Objects and byte arrays share the reference check and the stored header.
				if ((ref & 0x01) == 0)
					return context.getObject(ref >> 1);
				context.setIntData(ref);
				if (marker == AMF3TYPE_OBJECT)
					return new AMFDataObj(buffer, context);
				return new AMFDataByteArray(buffer, context);
			}
		}
		// Callers get null; AMFDataArray.add turns it into a null item.
		WMSLoggerFactory.getLogger(AMFData.class).warn("AMF3 type marker not supported: " + marker);
		return null;
	}

	protected static String readUTF8(ByteBuffer buffer, int len)
	{
		// The length is checked before the allocation, so a corrupt length throws instead of
		// allocating a huge array.
		if (len < 0 || len > buffer.remaining())
			throw new java.nio.BufferUnderflowException();
		byte[] bytes = new byte[len];
		buffer.get(bytes);
		return new String(bytes, StandardCharsets.UTF_8);
	}

	public String toString()
	{
		Object value = getValue();
		return value == null ? "null" : value.toString();
	}
}
