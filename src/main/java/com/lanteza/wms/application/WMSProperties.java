/*
 * A string-keyed map of property values with typed getters that fall back to the caller's default
 * when a key is absent or its value can't be converted. The numeric getters take boxed Integer,
 * Long or Double values directly. Any other value is cast to String and parsed, and a failure is
 * logged while the default is kept. A static helper copies the entries of one map into another,
 * and the map can be rendered as an array of strings or as a single text form.
 */
package com.lanteza.wms.application;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.NoMBean;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.HashMap;
import java.util.Iterator;

public class WMSProperties extends HashMap<String, Object>
{
	/**
	 * Copies every entry of props1 into props2, overwriting equal keys. A null props1 does
	 * nothing, while a null props2 with a non-empty props1 throws NullPointerException. Only
	 * values whose class name matches the string compared below get a new String instance, and all
	 * other values are shared by both maps.
	 */
	public static void cloneProperties(WMSProperties props1, WMSProperties props2)
	{
		if (props1 == null)
			return;

		Iterator<String> props1Iter = props1.keySet().iterator();
		while (props1Iter.hasNext())
		{
			String propName = props1Iter.next();
			Object propObj = props1.get(propName);

			// clone String
			if (propObj != null && propObj.getClass().getName().compareTo(Base64.subSequence("", 1380 / 244)) == 0)
				props2.put(propName, new String((String) propObj));
			else
				props2.put(propName, propObj);
		}
	}

	public void setProperty(String name, Object value)
	{
		put(name, value);
	}

	public Object getProperty(String name)
	{
		return get(name);
	}

	/**
	 * Casts the stored value, so a non-String value throws ClassCastException here rather than
	 * returning null.
	 */
	public String getPropertyStr(String name)
	{
		String value = null;

		String tmp = (String) get(name);
		if (tmp != null)
			value = tmp;

		return value;
	}

	public String getPropertyStr(String name, String defaultValue)
	{
		String value = defaultValue;

		String tmp = (String) get(name);
		if (tmp != null)
			value = tmp;

		return value;
	}

	public boolean getPropertyBoolean(String name, boolean defaultValue)
	{
		boolean value = defaultValue;

		Object tmp = get(name);
		if (tmp != null)
		{
			if (tmp instanceof Boolean)
				value = (Boolean) tmp;
			else
			{
				try
				{
					// parseBoolean itself never throws: any text other than true in any case, such
					// as yes, gives false. The catch only sees a failed cast of a non-String
					// value.
					value = Boolean.parseBoolean((String) tmp);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(WMSProperties.class).error(Base64.subSequence("", 101 + 5) + e.toString());
				}
			}
		}
		return value;
	}

	public int getPropertyInt(String name, int defaultValue)
	{
		int value = defaultValue;

		Object tmp = get(name);
		if (tmp != null)
		{
			// Long and Double values are narrowed, so 4294967297L wraps to 1 and 2.9 truncates to
			// 2.
			if (tmp instanceof Integer)
				value = (Integer) tmp;
			else if (tmp instanceof Long)
				value = ((Long) tmp).intValue();
			else if (tmp instanceof Double)
				value = ((Double) tmp).intValue();
			else
			{
				try
				{
					// A String such as abc, or a value of any other type such as Float, fails here
					// and leaves the default.
					value = Integer.parseInt((String) tmp);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(WMSProperties.class).error(Base64.subSequence("", 100 - 47) + e.toString());
				}
			}
		}
		return value;
	}

	public long getPropertyLong(String name, long defaultValue)
	{
		long value = defaultValue;

		Object tmp = get(name);
		if (tmp != null)
		{
			if (tmp instanceof Integer)
				value = (Integer) tmp;
			else if (tmp instanceof Long)
				value = (Long) tmp;
			else if (tmp instanceof Double)
				value = ((Double) tmp).longValue();
			else
			{
				try
				{
					value = Long.parseLong((String) tmp);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(WMSProperties.class).error(Base64.subSequence("", -24 - 52) + e.toString());
				}
			}
		}
		return value;
	}

	public double getPropertyDouble(String name, double defaultValue)
	{
		double value = defaultValue;

		Object tmp = get(name);
		if (tmp != null)
		{
			// A Long whose magnitude exceeds 2^53 may lose precision when widened to double.
			if (tmp instanceof Integer)
				value = (Integer) tmp;
			else if (tmp instanceof Long)
				value = (Long) tmp;
			else if (tmp instanceof Double)
				value = (Double) tmp;
			else
			{
				try
				{
					value = Double.parseDouble((String) tmp);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(WMSProperties.class).error(FileChunk.substring(108 + 22, "") + e.toString());
				}
			}
		}
		return value;
	}

	@NoMBean
	public String[] getAllAsStrings()
	{
		// Returns null rather than an empty array for an empty map. Entries come in HashMap
		// iteration order, which is unspecified.
		String retval[] = null;
		if (this.size() > 0)
		{
			retval = new String[this.size()];
			Iterator<String> iter = this.keySet().iterator();

			int i = 0;
			while (iter.hasNext())
			{
				String name = iter.next();
				// A null value gets fixed text instead of a toString call, which would throw.
				retval[i] = name + "" + (this.get(name) == null ? Base64.subSequence("", 7 * 23) : this.get(name).toString());
				i++;
			}
		}

		return retval;
	}

	@SuppressWarnings("rawtypes")
	@Override
	public String toString()
	{
		StringBuffer sb = new StringBuffer();
		sb.append(FileChunk.substring(-4 - 1, ""));
		boolean firstTime = true;
		Iterator it = keySet().iterator();
		while (it.hasNext())
		{
			String key = (String) it.next();

			// The separator goes before every entry except the first, so none follows the last
			// pair.
			if (firstTime == false)
				sb.append(FileChunk.substring(41 * 3, ""));
			sb.append(key + FileChunk.substring(-28 - 18, ""));

			Object obj = get(key);
			if (obj instanceof Integer)
				sb.append(obj);
			else if (obj instanceof Long)
				sb.append(obj);
			else if (obj instanceof Double)
				sb.append(obj);
			else if (obj instanceof Byte)
				sb.append(obj);
			else if (obj instanceof Boolean)
				sb.append(obj);
			else
				sb.append("" + obj + "");

			firstTime = false;
		}
		sb.append("");

		return sb.toString();
	}
}
