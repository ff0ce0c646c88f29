package com.lanteza.wms.amf;

import java.util.ArrayList;
import java.util.List;

/**
 * Reading state of one AMF message: the current encoding (0: AMF0, 3: AMF3),
 * the AMF0 object reference table and the AMF3 string, object and traits tables
 * (AMF3 tables start anew with each switch from AMF0 to AMF3).
 */
public class AMFDataContextDeserialize
{
	private int objectEncoding = 0;
	private List<AMFData> objects0 = new ArrayList<AMFData>();
	private List<AMFData> objects3 = new ArrayList<AMFData>();
	private List<String> strings = new ArrayList<String>();
	private List<AMF3Traits> traits = new ArrayList<AMF3Traits>();
	private boolean hasIntData = false;
	private int intData = 0;

	public AMFDataContextDeserialize()
	{
	}

	public int getObjectEncoding()
	{
		return objectEncoding;
	}

	public void setObjectEncoding(int objectEncoding)
	{
		// Only a step from AMF0 into AMF3 starts new AMF3 tables; staying in AMF3 keeps them, and
		// the AMF0 table is never cleared here.
		if (objectEncoding != 0 && this.objectEncoding == 0)
		{
			objects3.clear();
			strings.clear();
			traits.clear();
		}
		this.objectEncoding = objectEncoding;
	}

	public boolean isAMF0()
	{
		return objectEncoding == 0;
	}

	public void addObject(AMFData obj)
	{
		// Objects go to the table of the current encoding, and getObject looks in that same table.
		if (isAMF0())
			objects0.add(obj);
		else
			objects3.add(obj);
	}

	public AMFData getObject(int index)
	{
		List<AMFData> objects = isAMF0() ? objects0 : objects3;
		if (index < 0 || index >= objects.size())
			throw new IllegalArgumentException("AMF object reference out of range: " + index);
		return objects.get(index);
	}

	public void addString(String str)
	{
		// deserializeString adds only non-empty inline strings, which keeps indices in step with
		// the writer.
		strings.add(str);
	}

	public String getString(int index)
	{
		if (index < 0 || index >= strings.size())
			throw new IllegalArgumentException("AMF3 string reference out of range: " + index);
		return strings.get(index);
	}

	public void addTraits(AMF3Traits objTraits)
	{
		traits.add(objTraits);
	}

	public AMF3Traits getTraits(int index)
	{
		if (index < 0 || index >= traits.size())
			throw new IllegalArgumentException("AMF3 traits reference out of range: " + index);
		return traits.get(index);
	}

	/**
	 * An AMF3 array header that was read ahead of the array body
	 */
	public void setIntData(int value)
	{
		intData = value;
		hasIntData = true;
	}

	public boolean isIntData()
	{
		return hasIntData;
	}

	public int clearIntData()
	{
		// Taken once: the flag is dropped so the next array reads its own header.
		hasIntData = false;
		return intData;
	}
}
