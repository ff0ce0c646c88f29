package com.lanteza.wms.debugger;

import com.lanteza.wms.application.WMSProperties;

/**
 * The request debugger's settings (DebuggerUtils reads them from its config file).
 */
public class DebugServer
{
	/**
	 * Created here and never replaced, so the getter never returns null.
	 */
	private WMSProperties properties = new WMSProperties();

	public WMSProperties getProperties()
	{
		return properties;
	}
}
