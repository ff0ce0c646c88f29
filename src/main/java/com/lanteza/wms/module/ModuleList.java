package com.lanteza.wms.module;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * ModuleList: the modules of an application instance by name, in the order they were loaded.
 */
public class ModuleList
{
	/**
	 * LinkedHashMap keeps load order. Putting an existing name again replaces its item but keeps
	 * its first position.
	 */
	private Map<String, ModuleItem> moduleItems = new LinkedHashMap<String, ModuleItem>();

	public Map<String, ModuleItem> getModuleItems()
	{
		return moduleItems;
	}

	public ModuleItem getModuleItem(String name)
	{
		return moduleItems.get(name);
	}

	public boolean exists(String name)
	{
		return moduleItems.containsKey(name);
	}

	public void put(String name, ModuleItem moduleItem)
	{
		moduleItems.put(name, moduleItem);
	}
}
