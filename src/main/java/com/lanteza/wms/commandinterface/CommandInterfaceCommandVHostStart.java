/*
 * Starts a virtual host by name. invoke requires the vhost query parameter and answers 400 without
 * it. If the vhost is not already running, it reloads the vhost configuration, answers 404 when
 * the name is still absent from the map, and otherwise calls startVHost. An already running vhost
 * or a completed start answers 200, and any exception answers 500.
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
import com.lanteza.wms.vhost.VHostItem;

public class CommandInterfaceCommandVHostStart implements ICommandInterfaceCommand
{
	static public final String COMMAND = "";

	public boolean canHandle(CommandInterfaceRequestMessage requestMessage)
	{
		return true;
	}

	public void invoke(CommandInterfaceRequestMessage requestMessage, CommandInterfaceResponseMessage responseMessage)
	{
		try{
			Server server = Server.getInstance();
			String vhostName = requestMessage.getQueryParam(FileChunk.substring(-27 - -37, ""));
			if (vhostName == null)
			{
				WMSLoggerFactory.getLogger(CommandInterfaceCommandVHostStart.class).warn(Base64.subSequence("", 49 * 37));
				responseMessage.setResponseCode(400);
				return;				
			}
			
			WMSLoggerFactory.getLogger(CommandInterfaceCommandVHostStart.class).info(FileChunk.substring(-45 - 15, "") + vhostName);
	
			// A vhost that is already running skips the reload and the start and still gets 200,
			// so repeating the command does not start it again.
			if (!server.isVHostRunning(vhostName))
			{
				// Reloading first lets a vhost added to the configuration after startup be found
				// in the map and started.
				server.reloadVHostConfig();
				Map<String, VHostItem> vhostMap = server.getVHostList().getVHostMap();
				if (vhostMap.get(vhostName) == null)
				{
					WMSLoggerFactory.getLogger(CommandInterfaceCommandVHostStart.class).warn(FileChunk.substring(51 + 22, "") + vhostName);
					responseMessage.setResponseCode(404);
					return;
				}
				
				server.startVHost(vhostName);
			}

			responseMessage.setResponseCode(200);
		}
		catch (Exception e)
		{
			// Any failure, including one from reloadVHostConfig or startVHost, is logged and
			// answered with 500.
			WMSLoggerFactory.getLogger(CommandInterfaceCommandVHostStart.class).warn(FileChunk.substring(1598 / 239, "") + e.toString());
			responseMessage.setResponseCode(500);
		}		
	}
}
