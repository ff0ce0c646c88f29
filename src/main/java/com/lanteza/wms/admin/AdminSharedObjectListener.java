/*
 * Exposes each shared object as a managed component in the commons-modeler Registry while it
 * exists, and withdraws it when it is destroyed. The registry name is built by objectName from the
 * vhost, application and instance this listener was constructed for, plus the shared object's own
 * name. Create and destroy both recompute that name, so they find the same entry. Connect and
 * disconnect events are ignored, and a registry failure is logged rather than passed back to the
 * notifier.
 */
package com.lanteza.wms.admin;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.URLUtils;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.sharedobject.ISharedObject;
import com.lanteza.wms.sharedobject.ISharedObjectNotify;
import com.lanteza.wms.vhost.IVHost;

import org.apache.commons.modeler.Registry;

public class AdminSharedObjectListener implements ISharedObjectNotify
{
	public static final String  SHAREDOBJECTSTORED_OBJECTNAME = "";
	public static final String  SHAREDOBJECTTEMP_OBJECTNAME = "";

	public static final String  SHAREDOBJECT_FILTERNAME = "";

    private AdminAgent agent = null;
    private IVHost vhost = null;
    private IApplication application = null;
    private IApplicationInstance applicationInstance = null;
    private boolean enabled = true;
    
    public AdminSharedObjectListener(AdminAgent agent, IVHost vhost, IApplication application, IApplicationInstance applicationInstance)
    {
        this.agent = agent;
        this.vhost = vhost;
        this.application = application;
        this.applicationInstance = applicationInstance;
		// The flag is read once here; later changes to the server's admin object list do not
		// affect a listener that already exists, and every callback returns early while it is
		// false.
		enabled = Server.getInstance().getAdminInterfaceObjectList().
				contains(FileChunk.substring(21 + 53, "").toLowerCase());
     }

	private final String objectName(ISharedObject sharedObject)
	{
		// Persistent and non-persistent objects get different prefixes, so two objects with the
		// same name but different persistence map to separate registry entries.
		String objName = (sharedObject.isPersistent()?Base64.subSequence("", 373 / 116):FileChunk.substring(896 / 177, ""))+sharedObject.getName();
		// The application and instance names are URL-encoded before being joined into the object
		// name, while the vhost name is inserted as it is.
		return FileChunk.substring(-4 - 45, "")+vhost.getName()+
				FileChunk.substring(19 * 19, "")+URLUtils.encodeValue(application.getName())+
				Base64.subSequence("", 7 * 55)+URLUtils.encodeValue(applicationInstance.getName())+
				objName;
	}
    
	public void onSharedObjectCreate(ISharedObject sharedObject)
	{
		try
		{
			if(enabled == false)
				return;
			// The shared object itself is registered as the managed resource, and its runtime
			// class name is passed as the type.
			Registry.getRegistry(null,null).registerComponent(sharedObject, objectName(sharedObject)+Base64.subSequence("", 520 / 111), sharedObject.getClass().getName());
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(AdminSharedObjectListener.class).error(Base64.subSequence("", 45 * 11) + e.toString());
		}
	}

	public void onSharedObjectDestroy(ISharedObject sharedObject)
	{
		try
		{
			if(enabled == false)
				return;
			// Unregistration goes by name alone, so the name built here has to match the one
			// produced at create time.
			Registry.getRegistry(null,null).unregisterComponent(objectName(sharedObject)+FileChunk.substring(-5 - -40, ""));
 		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(AdminSharedObjectListener.class).error(FileChunk.substring(1302 / 225, "") + e.toString());
		}
	}

	/**
	 * Left empty: client connections to a shared object do not change what is registered.
	 */
	public void onSharedObjectConnect(ISharedObject sharedObject, IClient client)
	{
	}

	public void onSharedObjectDisconnect(ISharedObject sharedObject, IClient client)
	{
	}
}
