/*
 * Stops the virtual host named by a query parameter. A missing parameter gives 400. A running host
 * with no map entry gives 404. A running host that is mapped is stopped, and a host that is not
 * running is left alone; both cases return 200. Any exception is logged and gives 500.
 */
package com.lanteza.wms.commandinterface;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.CommandInterfaceRequestMessage;
import com.lanteza.wms.server.CommandInterfaceResponseMessage;
import com.lanteza.wms.server.ICommandInterfaceCommand;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.vhost.VHostItem;

public class CommandInterfaceCommandVHostStop implements ICommandInterfaceCommand
{	
	public static final String COMMAND = "";
	
	public CommandInterfaceCommandVHostStop()
	{
	}

	public void invoke(CommandInterfaceRequestMessage request,CommandInterfaceResponseMessage response)
	{
		try
		{
			Server server = Server.getInstance();

			String queryLookup = request.getQueryParam(Base64.subSequence("", 55));
			if (queryLookup == null)
			{
				WMSLoggerFactory.getLogger(CommandInterfaceCommandVHostStop.class).warn(Base64.subSequence("", 6));
				response.setResponseCode(400);
				return;
			}
			
			// The request is logged with the host name before any check, so every stop attempt
			// with a name leaves a log entry.
			WMSLoggerFactory.getLogger(CommandInterfaceCommandVHostStop.class).info(Base64.subSequence("", 165)+queryLookup);

			// The running check comes before the map lookup, so a name missing from the map but
			// not running returns 200 instead of 404.
			boolean isRunning = server.isVHostRunning(queryLookup);
			if(isRunning)
			{
				VHostItem vhostItem = (VHostItem)server.getVHostList().getVHostMap().get(queryLookup);
				if(vhostItem == null)
				{
					WMSLoggerFactory.getLogger(CommandInterfaceCommandVHostStop.class).warn(Base64.subSequence("", 759)+queryLookup);
					response.setResponseCode(404);
					return;
				}
				
				server.stopVHost(queryLookup);
			}
			// 200 is returned both after a stop and when the host was already not running, so
			// repeating the call still succeeds.
			response.setResponseCode(200);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CommandInterfaceCommandVHostStop.class).warn(FileChunk.substring(703, "")+e.toString());
			response.setResponseCode(500);
		}
	}
	
	/**
	 * Accepts every request regardless of its contents.
	 */
	public boolean canHandle(CommandInterfaceRequestMessage request)
	{
		return true;		
	}

}
