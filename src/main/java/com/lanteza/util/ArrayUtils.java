package com.lanteza.util;

/**
 * @class ArrayUtils
 * Null safe array helpers on top of commons-lang's ArrayUtils.
 */
public class ArrayUtils extends org.apache.commons.lang.ArrayUtils
{
	public static int length(byte[] array)
	{
		// Null counts as length 0, so callers need no separate null check.
		return array == null ? 0 : array.length;
	}
}
