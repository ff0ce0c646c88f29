/*
 * Registers each loaded module item, plus the module object it holds when one exists, in the
 * Commons Modeler registry, and unregisters them when the module unloads. Names share a prefix of
 * vhost name, URL-encoded application and instance names, and module name. The module name and
 * vhost name are appended without encoding.
 */
package com.lanteza.wms.admin;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.URLUtils;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.IModuleNotify;
import com.lanteza.wms.module.ModuleItem;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.vhost.IVHost;

import org.apache.commons.modeler.Registry;

public class AdminModuleListener implements IModuleNotify
{
	private AdminAgent agent = null;
	private IVHost vhost = null;
	private IApplication application = null;
	private IApplicationInstance appInstance = null;
	
	private boolean enabled = true;

	public static final String MODULE_OBJECTNAME = "";
	public static final String MODULE_FILTERNAME = "";
	
	
	public AdminModuleListener(AdminAgent agent, IVHost vhost, IApplication application, IApplicationInstance appInstance)
	{
		this.agent = agent;
		this.vhost = vhost;
		this.application = application;
		this.appInstance = appInstance;

		// This is evaluated once. If the key is not in the admin interface object list, loads and
		// unloads are ignored.
		enabled = Server.getInstance().getAdminInterfaceObjectList().contains(FileChunk.substring(15 + 91, "").toLowerCase());
	}
	
	private final String getModuleObjectPrefix(ModuleItem moduleItem)
	{
		return FileChunk.substring(-20 - -37, "") + vhost.getName()
		+ "" +
		FileChunk.substring(67 + 92, "") + URLUtils.encodeValue(application.getName())
		+ "" +
		FileChunk.substring(473 / 115, "") + URLUtils.encodeValue(appInstance.getName())
		+ "" +
		FileChunk.substring(59 - 14, "") + moduleItem.getName()
		;
	}
	

	public void onModuleLoad(ModuleItem moduleItem)
	{
		try
		{
			if (!enabled)
				return;
			
			Registry.getRegistry(null, null).registerComponent(moduleItem, getModuleObjectPrefix(moduleItem) + FileChunk.substring(9 * 43, ""),
					moduleItem.getClass().getName());
			// A module item can lack an instance. Only a non-null instance gets its own entry,
			// registered under its runtime class name.
			Object instance = moduleItem.getInstance();
			if (instance != null)
				Registry.getRegistry(null, null).registerComponent(instance, getModuleObjectPrefix(moduleItem) + Base64.subSequence("", 685 / 168),
						instance.getClass().getName());
		}
		catch (Exception e)
		{
			// Any failure, including one in the first registration, is logged with the exception
			// text and not rethrown.
			WMSLoggerFactory.getLogger(AdminModuleListener.class).error(Base64.subSequence("", 106 + 1) + e.toString());
		}

	}

	public void onModuleUnload(ModuleItem moduleItem)
	{
		try
		{
			if (!enabled)
				return;
			
			Registry.getRegistry(null, null).unregisterComponent(getModuleObjectPrefix(moduleItem) + FileChunk.substring(751 / 211, ""));
			// The instance name is unregistered only if the item still holds an instance when it
			// unloads.
			if (moduleItem.getInstance() != null)
				Registry.getRegistry(null, null).unregisterComponent(getModuleObjectPrefix(moduleItem) + Base64.subSequence("", -41 - -5));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(AdminModuleListener.class).error(Base64.subSequence("", -24 + 102) + e.toString());
		}
	
	}


}
