/*
 * Keyed access to AMF values: members are read, added, removed and listed by string key, and the
 * put overloads wrap plain strings, numbers and booleans.
 */
package com.lanteza.wms.amf;

import java.util.List;

/**
 * Keyed AMF values (objects and ECMA arrays)
 */
public interface IAMFDataObj
{
	public AMFData get(String key);
	public void put(String key, AMFData data);
	public void put(String key, String value);
	public void put(String key, double value);
	public void put(String key, boolean value);
	public AMFData remove(String key);
	public boolean containsKey(String key);
	public List<String> getKeys();
	public int size();
}
