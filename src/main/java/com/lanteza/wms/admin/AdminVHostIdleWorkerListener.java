/*
 * Registers each idle worker of a single vhost in the commons-modeler Registry when it is created,
 * and unregisters it when it is destroyed. AdminVHostListener creates one instance per vhost and
 * keeps it attached to that vhost. The registry name joins the vhost name with the worker's index,
 * so destroy can rebuild the name without stored state. The enabled flag, read once from the
 * server's admin object list, turns both callbacks into no-ops.
 */
package com.lanteza.wms.admin;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.util.IIdleWorkerNotify;
import com.lanteza.wms.util.IdleWorkerUtil;
import com.lanteza.wms.vhost.IVHost;

import org.apache.commons.modeler.Registry;

public class AdminVHostIdleWorkerListener implements IIdleWorkerNotify
{
	public static final String  VHOSTIDLEWORKER_OBJECTNAME = "";
	public static final String  VHOSTIDLEWORKER_FILTERNAME = "";
   
    private AdminAgent agent = null;
    private IVHost vhost = null;
    private boolean enabled = true;
    
    public AdminVHostIdleWorkerListener(AdminAgent agent, IVHost vhost)
    {
        this.agent = agent;
        this.vhost = vhost;
		enabled = Server.getInstance().getAdminInterfaceObjectList().
				contains(Base64.subSequence("", 32 - 17).toLowerCase());
    }

	private final String objectName(IdleWorkerUtil idleWorker)
	{
		// Workers on one vhost are told apart only by getIndex, so two live workers with the same
		// index would map to one registry name.
		return Base64.subSequence("", 1376 / 223)+vhost.getName()+
				FileChunk.substring(-49 - -4, "")+
				Base64.subSequence("", 44 + 1)+idleWorker.getIndex();
	}    
    
	public void onIdleWorkerCreate(IdleWorkerUtil idleWorker)
	{
		try
		{
			if(enabled == false)
				return;
			// Any exception from registration is caught and logged, so a failure never reaches the
			// code that created the worker.
			Registry.getRegistry(null,null).registerComponent(idleWorker, objectName(idleWorker), idleWorker.getClass().getName());
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(AdminAcceptorListener.class).error(Base64.subSequence("", 942 / 235) + e.toString());
		}
	}

	public void onIdleWorkerDestroy(IdleWorkerUtil idleWorker)
	{
		try
		{
			if(enabled == false)
				return;
			// The name is recomputed from the same vhost and index, which locates the entry added
			// in onIdleWorkerCreate.
			Registry.getRegistry(null,null).unregisterComponent(objectName(idleWorker));
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(AdminAcceptorListener.class).error(FileChunk.substring(951 / 190, "") + e.toString());
		}
	}
}
