package com.lanteza.wms.stream;

import com.lanteza.wms.application.WMSProperties;

/**
 * ClassDefItem: one class definition of the vhost (name, description, the class to load and
 * its properties), as media readers and live stream transcoders are defined.
 */
public class ClassDefItem
{
	private String name = null;
	/**
	 * Empty, not null, until set.
	 */
	private String description = "";
	private String baseClass = null;
	/**
	 * Made with the item and never replaced; fill it through getProperties.
	 */
	private WMSProperties properties = new WMSProperties();

	public ClassDefItem(String name, String baseClass)
	{
		this.name = name;
		this.baseClass = baseClass;
	}

	public String getName()
	{
		return name;
	}

	public String getBaseClass()
	{
		return baseClass;
	}

	public String getDescription()
	{
		return description;
	}

	public void setDescription(String description)
	{
		this.description = description;
	}

	public WMSProperties getProperties()
	{
		return properties;
	}

	public String toString()
	{
		return name + " " + baseClass + " " + properties;
	}
}
