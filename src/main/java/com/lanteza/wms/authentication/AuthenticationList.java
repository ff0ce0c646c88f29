/*
 * Named authentication items of a vhost, kept in a LinkedHashMap so getNames lists them in
 * first-put order. Every method synchronizes on the list, and getNames returns a copy.
 */
package com.lanteza.wms.authentication;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * AuthenticationList: the authentication methods of a vhost by name.
 */
public class AuthenticationList
{
	private Map<String, AuthenticationItem> items = new LinkedHashMap<String, AuthenticationItem>();

	public AuthenticationList()
	{
	}

	public synchronized void put(String name, AuthenticationItem item)
	{
		// A repeated name replaces its item but keeps the name's place in the order.
		items.put(name, item);
	}

	public synchronized boolean exists(String name)
	{
		return items.containsKey(name);
	}

	public synchronized AuthenticationItem getAuthenticationItem(String name)
	{
		return items.get(name);
	}

	public synchronized AuthenticationItem remove(String name)
	{
		return items.remove(name);
	}

	public synchronized List<String> getNames()
	{
		return new ArrayList<String>(items.keySet());
	}
}
