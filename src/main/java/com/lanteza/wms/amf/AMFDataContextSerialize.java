package com.lanteza.wms.amf;

import java.io.DataOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Map;

/**
 * Writing state of one AMF message: the current encoding (0: AMF0, 3: AMF3),
 * the encoding values switch to (target) and the AMF3 string and object
 * reference tables (started anew with each switch from AMF0 to AMF3).
 */
public class AMFDataContextSerialize
{
	private int objectEncoding = 0;
	private int targetEncoding = 0;
	/**
	 * Keyed by identity; AMFData equals compares contents, so distinct but equal objects get
	 * separate entries.
	 */
	private Map<AMFData, Integer> objects = new IdentityHashMap<AMFData, Integer>();
	/**
	 * Keyed by equality, so equal strings share one reference.
	 */
	private Map<String, Integer> strings = new HashMap<String, Integer>();

	public AMFDataContextSerialize(int objEncoding)
	{
		this.objectEncoding = objEncoding;
		this.targetEncoding = objEncoding;
	}

	public int getObjectEncoding()
	{
		return objectEncoding;
	}

	public void setObjectEncoding(int objectEncoding)
	{
		if (objectEncoding != 0 && this.objectEncoding == 0)
		{
			objects.clear();
			strings.clear();
		}
		this.objectEncoding = objectEncoding;
	}

	public int getTargetEncoding()
	{
		return targetEncoding;
	}

	public void setTargetEncoding(int targetEncoding)
	{
		this.targetEncoding = targetEncoding;
	}

	public boolean isAMF0()
	{
		return objectEncoding == 0;
	}

	/**
	 * AMF3: index of an object already written, or -1 (and the object is entered in the table)
	 */
	public int getObjectReference(AMFData obj)
	{
		Integer index = objects.get(obj);
		if (index != null)
			return index.intValue();
		// A new object gets the next index on its first lookup, so call this once per object,
		// right before writing it.
		objects.put(obj, Integer.valueOf(objects.size()));
		return -1;
	}

	/**
	 * AMF3: write a string as a reference if it was written before, else inline
	 */
	public void writeString(DataOutputStream out, String str) throws IOException
	{
		// Empty strings are never entered, matching the reader.
		if (str.length() == 0)
		{
			AMF3Utils.serializeZeroLengthString(out);
			return;
		}
		Integer index = strings.get(str);
		if (index != null)
		{
			AMF3Utils.serializeInt(out, index.intValue() << 1);
			return;
		}
		strings.put(str, Integer.valueOf(strings.size()));
		AMF3Utils.serializeString(out, str);
	}
}
