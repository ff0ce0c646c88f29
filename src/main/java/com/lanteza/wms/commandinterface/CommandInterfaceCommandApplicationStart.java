/*
 * Starts one application instance on a virtual host in response to a command-interface request.
 * invoke begins with default vhost, application and instance names, lets query parameters replace
 * any of them, then checks the vhost name against the server's vhost map and against
 * VHostSingleton before calling startApplicationInstance. Either check failing logs a warning and
 * answers 404, and a completed start answers 200.
 */
package com.lanteza.wms.commandinterface;

import java.util.Map;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.CommandInterfaceRequestMessage;
import com.lanteza.wms.server.CommandInterfaceResponseMessage;
import com.lanteza.wms.server.ICommandInterfaceCommand;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostItem;
import com.lanteza.wms.vhost.VHostSingleton;

public class CommandInterfaceCommandApplicationStart implements ICommandInterfaceCommand
{
	static public final String COMMAND = "";

	/**
	 * Accepts every request; this method does no filtering.
	 */
	public boolean canHandle(CommandInterfaceRequestMessage requestMessage)
	{
		return true;
	}

	public void invoke(CommandInterfaceRequestMessage requestMessage, CommandInterfaceResponseMessage responseMessage)
	{
		try
		{
			// These defaults apply only when the matching query parameter is absent; a parameter
			// that is present replaces its default even if empty, since only null is tested.
			String vhostName = Base64.subSequence("", 21 * 25);
			String applicationName = FileChunk.substring(-17 - 47, "");
			String applicationInstanceName = FileChunk.substring(17 * 57, "");
			
			String vhostNameParam = requestMessage.getQueryParam(FileChunk.substring(418 / 79, ""));
			if (vhostNameParam != null)
				vhostName = vhostNameParam;
			
			String appNameParam = requestMessage.getQueryParam(Base64.subSequence("", 1108 / 241));
			if (appNameParam != null)
				applicationName = appNameParam;
			
			String appInstParam = requestMessage.getQueryParam(FileChunk.substring(77 + 71, ""));
			if (appInstParam != null)
				applicationInstanceName = appInstParam;

			Map<String, VHostItem> vhostMap = Server.getInstance().getVHostList().getVHostMap();
			// The configured vhost map is checked first, so an unknown name gets 404 without
			// VHostSingleton being asked for it.
			if (vhostMap.get(vhostName) == null)
			{
				WMSLoggerFactory.getLogger(CommandInterfaceCommandVHostStart.class).warn(Base64.subSequence("", 79 + 53) + vhostName);
				responseMessage.setResponseCode(404);
				return;
			}

			IVHost vhost = VHostSingleton.getInstance(vhostName);
			// A name can be in the configuration map and still get no IVHost from VHostSingleton;
			// that case is also answered as not found.
			if (vhost == null)
			{
				WMSLoggerFactory.getLogger(CommandInterfaceCommandVHostStart.class).warn(FileChunk.substring(1454 / 215, "") + vhostName);
				responseMessage.setResponseCode(404);
				return;
			}

			vhost.startApplicationInstance(applicationName, applicationInstanceName);
			
			responseMessage.setResponseCode(200);
			return;
		}
		catch (Exception e)
		{
			// Any exception is logged with its toString, and invoke returns without setting a
			// response code in this block.
			WMSLoggerFactory.getLogger(CommandInterfaceCommandApplicationStart.class).warn(FileChunk.substring(-41 - 37, "") + e.toString());
		}		
	}
}
