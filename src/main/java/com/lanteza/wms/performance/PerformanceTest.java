package com.lanteza.wms.performance;

import com.lanteza.wms.application.WMSProperties;

/**
 * A performance test of the config file: its name, the class that runs it and its properties.
 */
public class PerformanceTest
{
	private String name = null;
	private String className = null;
	/**
	 * Each test starts with its own empty property set. getProperties returns this same instance
	 * for callers to fill.
	 */
	private WMSProperties properties = new WMSProperties();

	public PerformanceTest(String name, String className)
	{
		this.name = name;
		this.className = className;
	}

	public String getName()
	{
		return name;
	}

	public String getClassName()
	{
		return className;
	}

	public WMSProperties getProperties()
	{
		return properties;
	}
}
