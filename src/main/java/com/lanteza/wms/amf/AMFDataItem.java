/*
 * Holds one plain AMF value with its type code. The set methods keep type and value in step, and a
 * null string or date becomes AMFTYPE_NULL. Reading delegates to deserializeInnerObject and copies
 * the type and value when the result is an item. Writing chooses AMF0 or AMF3 from the context.
 * The numeric and boolean getters convert from whatever is held.
 */
package com.lanteza.wms.amf;

import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.DataOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Date;

/**
 * A plain AMF value: number (held as Double), boolean, string, date, XML, null or undefined
 */
public class AMFDataItem extends AMFData
{
	private Object value = null;

	public AMFDataItem()
	{
		type = AMFTYPE_NULL;
	}

	public AMFDataItem(String value)
	{
		set(value);
	}

	public AMFDataItem(double value)
	{
		set(value);
	}

	/**
	 * No set(int) or set(long) exists, so these widen to set(double) and store a Double. A long
	 * above 2^53 loses precision.
	 */
	public AMFDataItem(int value)
	{
		set(value);
	}

	public AMFDataItem(long value)
	{
		set(value);
	}

	public AMFDataItem(boolean value)
	{
		set(value);
	}

	public AMFDataItem(Date value)
	{
		set(value);
	}

	public AMFDataItem(byte[] data)
	{
		this(ByteBuffer.wrap(data));
	}

	public AMFDataItem(ByteBuffer buffer)
	{
		// The type is null before reading, so a failed read leaves a null item.
		type = AMFTYPE_NULL;
		deserialize(buffer);
	}

	public void deserialize(ByteBuffer buffer)
	{
		deserialize(buffer, createContextDeserialize());
	}

	public void deserialize(ByteBuffer buffer, AMFDataContextDeserialize context)
	{
		try
		{
			AMFData data = deserializeInnerObject(buffer, context);
			// Any other result, such as an object or array, is ignored and the item stays null.
			if (data instanceof AMFDataItem)
			{
				type = data.type;
				value = ((AMFDataItem)data).value;
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(AMFDataItem.class).error("AMFDataItem.deserialize: " + e.toString());
		}
	}

	public void set(String value)
	{
		if (value == null)
		{
			type = AMFTYPE_NULL;
			this.value = null;
		}
		else
		{
			type = AMFTYPE_STRING;
			this.value = value;
		}
	}

	public void set(double value)
	{
		type = AMFTYPE_NUMBER;
		this.value = Double.valueOf(value);
	}

	public void set(boolean value)
	{
		type = AMFTYPE_BOOLEAN;
		this.value = Boolean.valueOf(value);
	}

	public void set(Date value)
	{
		if (value == null)
		{
			type = AMFTYPE_NULL;
			this.value = null;
		}
		else
		{
			type = AMFTYPE_DATE;
			this.value = value;
		}
	}

	public Object getValue()
	{
		return value;
	}

	public boolean isNull()
	{
		return type == AMFTYPE_NULL || type == AMFTYPE_UNDEFINED;
	}

	public double doubleValue()
	{
		if (value instanceof Number)
			return ((Number)value).doubleValue();
		if (value instanceof Boolean)
			return ((Boolean)value).booleanValue() ? 1.0 : 0.0;
		// A date gives its milliseconds since 1970.
		if (value instanceof Date)
			return ((Date)value).getTime();
		if (value instanceof String)
		{
			try
			{
				return Double.parseDouble(((String)value).trim());
			}
			catch (NumberFormatException e)
			{
			}
		}
		// Null, undefined and unparsable strings all give 0.0.
		return 0.0;
	}

	public int intValue()
	{
		// The cast truncates and saturates: 3.9 gives 3, 1e10 gives Integer.MAX_VALUE, and NaN
		// gives 0.
		return (int)doubleValue();
	}

	public long longValue()
	{
		// A date is read directly, so its milliseconds are not rounded through double.
		if (value instanceof Date)
			return ((Date)value).getTime();
		return (long)doubleValue();
	}

	public float floatValue()
	{
		return (float)doubleValue();
	}

	public short shortValue()
	{
		return (short)doubleValue();
	}

	public byte byteValue()
	{
		return (byte)doubleValue();
	}

	public boolean booleanValue()
	{
		if (value instanceof Boolean)
			return ((Boolean)value).booleanValue();
		if (value instanceof Number)
			return ((Number)value).doubleValue() != 0.0;
		if (value instanceof String)
			return Boolean.valueOf(((String)value).trim()).booleanValue();
		return false;
	}

	public void serialize(DataOutputStream out, AMFDataContextSerialize context)
	{
		try
		{
			if (context.isAMF0())
				serializeAMF0(out);
			else
				serializeAMF3(out, context);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(AMFDataItem.class).error("AMFDataItem.serialize: " + e.toString());
		}
	}

	private void serializeAMF0(DataOutputStream out) throws java.io.IOException
	{
		switch (type)
		{
			case AMFTYPE_NUMBER:
				out.write(AMFTYPE_NUMBER);
				out.writeDouble(doubleValue());
				break;
			case AMFTYPE_BOOLEAN:
				out.write(AMFTYPE_BOOLEAN);
				out.write(booleanValue() ? 1 : 0);
				break;
			case AMFTYPE_STRING:
			{
				byte[] bytes = ((String)value).getBytes(StandardCharsets.UTF_8);
				// Length counts UTF-8 bytes, not chars. Above 65535 bytes the value is written
				// with the long string marker 12 and an int length.
				if (bytes.length > 0xffff)
				{
					out.write(AMFTYPE_LONGSTRING);
					out.writeInt(bytes.length);
				}
				else
				{
					out.write(AMFTYPE_STRING);
					out.writeShort(bytes.length);
				}
				out.write(bytes);
				break;
			}
			case AMFTYPE_XML:
			{
				byte[] bytes = ((String)value).getBytes(StandardCharsets.UTF_8);
				out.write(AMFTYPE_XML);
				out.writeInt(bytes.length);
				out.write(bytes);
				break;
			}
			case AMFTYPE_DATE:
				out.write(AMFTYPE_DATE);
				out.writeDouble(((Date)value).getTime());
				// A zero time zone is written; the reader skips this short.
				out.writeShort(0);
				break;
			case AMFTYPE_UNDEFINED:
				out.write(AMFTYPE_UNDEFINED);
				break;
			default:
				out.write(AMFTYPE_NULL);
				break;
		}
	}

	private void serializeAMF3(DataOutputStream out, AMFDataContextSerialize context) throws java.io.IOException
	{
		switch (type)
		{
			case AMFTYPE_NUMBER:
			{
				double d = doubleValue();
				int i = (int)d;
				// The integer marker is used only for a whole number within the signed 29 bit
				// range that is not -0.0. For example, 5.0 is written as 04 05. 2.5, 268435456 and
				// -0.0 are written as doubles; -0.0 needs the extra test because (int)-0.0 == -0.0
				// holds.
				if (i == d && i >= AMF3Utils.MIN_INT && i <= AMF3Utils.MAX_INT && !(d == 0.0 && 1.0 / d < 0))
				{
					out.write(AMF3TYPE_INTEGER);
					AMF3Utils.serializeInt(out, i);
				}
				else
				{
					out.write(AMF3TYPE_DOUBLE);
					out.writeDouble(d);
				}
				break;
			}
			case AMFTYPE_BOOLEAN:
				out.write(booleanValue() ? AMF3TYPE_TRUE : AMF3TYPE_FALSE);
				break;
			case AMFTYPE_STRING:
				out.write(AMF3TYPE_STRING);
				// A string written before in this AMF3 run is sent as a reference to the context's
				// string table.
				context.writeString(out, (String)value);
				break;
			case AMFTYPE_XML:
			{
				out.write(AMF3TYPE_XML);
				// XML and dates use the object reference table, so writing the same instance twice
				// produces a reference.
				int index = context.getObjectReference(this);
				if (index >= 0)
					AMF3Utils.serializeInt(out, index << 1);
				else
					AMF3Utils.serializeString(out, (String)value);
				break;
			}
			case AMFTYPE_DATE:
			{
				out.write(AMF3TYPE_DATE);
				int index = context.getObjectReference(this);
				if (index >= 0)
					AMF3Utils.serializeInt(out, index << 1);
				else
				{
					// Header 1 means inline with no length, and the double follows it.
					AMF3Utils.serializeInt(out, 1);
					out.writeDouble(((Date)value).getTime());
				}
				break;
			}
			case AMFTYPE_UNDEFINED:
				out.write(AMF3TYPE_UNDEFINED);
				break;
			default:
				out.write(AMF3TYPE_NULL);
				break;
		}
	}

	public boolean equals(Object obj)
	{
		if (!(obj instanceof AMFDataItem))
			return false;
		AMFDataItem other = (AMFDataItem)obj;
		// Null and undefined items compare only by type, so the null value is never dereferenced.
		if (isNull() || other.isNull())
			return type == other.type;
		return type == other.type && value.equals(other.value);
	}

	public int hashCode()
	{
		// An item with a null value hashes to its type code, which agrees with equals for null and
		// undefined items.
		return value == null ? type : value.hashCode();
	}

	public String toString()
	{
		if (value == null)
			return type == AMFTYPE_UNDEFINED ? "undefined" : "null";
		return value.toString();
	}
}
