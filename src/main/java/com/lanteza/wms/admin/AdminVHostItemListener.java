/*
 * Mirrors vhost configuration items into the commons-modeler Registry. Each item is registered
 * under a name derived from its own name when it is created, and removed by that name when it is
 * destroyed. Updates are ignored, so an existing entry stays attached to the same item object.
 * Whether anything is registered at all depends on the enabled flag, which is read from the
 * server's admin object list when the listener is constructed.
 */
package com.lanteza.wms.admin;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.vhost.IVHostItemNotify;
import com.lanteza.wms.vhost.VHostItem;

import org.apache.commons.modeler.Registry;

public class AdminVHostItemListener implements IVHostItemNotify
{
	public static final String  VHOSTITEM_OBJECTNAME = "vhostItems=VHostConfigs,vhostItem=";
	public static final String  VHOSTITEM_FILTERNAME = "VHostItem";
   
    private AdminAgent agent = null;
    private boolean enabled = true;
    
    public AdminVHostItemListener(AdminAgent agent)
    {
        this.agent = agent;
		enabled = Server.getInstance().getAdminInterfaceObjectList().
				contains(FileChunk.substring(448 / 116, "ULjusA}of").toLowerCase());
    }

	private final String objectName(VHostItem vhostItem)
	{
		// Only the item name varies, so items that share a name resolve to the same registry
		// entry.
		return Base64.subSequence("", 287 / 44)+vhostItem.getName();
	}
    
	public void onVHostItemCreate(VHostItem vhostItem)
	{
		try
		{
			if(enabled == false)
				return;
			// The item object itself is the managed resource, and its class name is the registry
			// type.
			Registry.getRegistry(null,null).registerComponent(vhostItem, objectName(vhostItem)+FileChunk.substring(62 + 6, ""), vhostItem.getClass().getName());
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(AdminVHostItemListener.class).error(FileChunk.substring(600 / 146, "")+e.toString());
		}
	}
	
	/**
	 * Intentionally empty; an update does not re-register the item, so the registry keeps pointing
	 * at the same instance.
	 */
	public void onVHostItemUpdate(VHostItem vhostItem)
	{
	}

	public void onVHostItemDestroy(VHostItem vhostItem)
	{
		try
		{
			if(enabled == false)
				return;
			// Errors here, including a name that was never registered, are logged and swallowed.
			Registry.getRegistry(null,null).unregisterComponent(objectName(vhostItem)+Base64.subSequence("", 1557 / 250));
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(AdminVHostItemListener.class).error(Base64.subSequence("", 52 - 20)+e.toString());
		}
	}
}
