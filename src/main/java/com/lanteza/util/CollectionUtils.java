/*
 * Treats a null collection as empty, so isEmpty gives true and size gives 0 instead of throwing.
 */
package com.lanteza.util;

import java.util.Collection;

/**
 * @class CollectionUtils
 * Null safe collection helpers.
 */
public class CollectionUtils
{
	public static boolean isEmpty(Collection<?> collection)
	{
		return collection == null || collection.isEmpty();
	}

	public static int size(Collection<?> collection)
	{
		return collection == null ? 0 : collection.size();
	}
}
