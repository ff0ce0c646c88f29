/*
 * Stops either a whole application or a single application instance on a virtual host. invoke
 * starts from default vhost and application names, then lets query parameters override them and
 * supply an optional instance name. It validates the vhost against the configuration map and
 * against VHostSingleton. Without an instance name it calls shutdownApplication on the vhost; with
 * one it looks up the IApplication and calls shutdownAppInstance. Lookup failures log a warning
 * and answer 404, and a completed stop answers 200.
 */
package com.lanteza.wms.commandinterface;

import java.util.Map;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.CommandInterfaceRequestMessage;
import com.lanteza.wms.server.CommandInterfaceResponseMessage;
import com.lanteza.wms.server.ICommandInterfaceCommand;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostItem;
import com.lanteza.wms.vhost.VHostSingleton;

public class CommandInterfaceCommandApplicationStop implements ICommandInterfaceCommand
{
	static public final String COMMAND = "";

	public boolean canHandle(CommandInterfaceRequestMessage requestMessage)
	{
		return true;
	}

	public void invoke(CommandInterfaceRequestMessage requestMessage, CommandInterfaceResponseMessage responseMessage)
	{
		try
		{
			String vhostName = FileChunk.substring(-61 - 62, "");
			String applicationName = FileChunk.substring(406 / 93, "");
			// Unlike the vhost and application names, this has no default: leaving it null is what
			// selects the whole-application shutdown below.
			String applicationInstanceName = null;
			
			String vhostNameParam = requestMessage.getQueryParam(Base64.subSequence("", 3 * 53));
			if (vhostNameParam != null)
				vhostName = vhostNameParam;
			
			String appNameParam = requestMessage.getQueryParam(FileChunk.substring(41 * 45, ""));
			if (appNameParam != null)
				applicationName = appNameParam;
			
			String appInstParam = requestMessage.getQueryParam(FileChunk.substring(121 - 105, ""));
			if (appInstParam != null)
				applicationInstanceName = appInstParam;

			Map<String, VHostItem> vhostMap = Server.getInstance().getVHostList().getVHostMap();
			if (vhostMap.get(vhostName) == null)
			{
				WMSLoggerFactory.getLogger(CommandInterfaceCommandVHostStart.class).warn(Base64.subSequence("", 99 + 118) + vhostName);
				responseMessage.setResponseCode(404);
				return;
			}

			IVHost vhost = VHostSingleton.getInstance(vhostName);
			if (vhost == null)
			{
				WMSLoggerFactory.getLogger(CommandInterfaceCommandVHostStart.class).warn(FileChunk.substring(23 * 13, "") + vhostName);
				responseMessage.setResponseCode(404);
				return;
			}

			// This path makes no check that the application is loaded; shutdownApplication
			// receives the name as given.
			if (applicationInstanceName == null)
			{
				vhost.shutdownApplication(applicationName);
			}
			else
			{
				IApplication app = vhost.getApplication(applicationName);
				// Stopping a named instance needs a loaded application, so a missing IApplication
				// gives 404 instead of falling back to stopping the whole application.
				if (app == null)
				{
					WMSLoggerFactory.getLogger(CommandInterfaceCommandVHostStart.class).warn(Base64.subSequence("", 50 - 7) + vhostName + "" + applicationName);
					responseMessage.setResponseCode(404);
					return;
				}
				
				app.shutdownAppInstance(applicationInstanceName);
			}

			responseMessage.setResponseCode(200);
			return;
		}
		catch (Exception e)
		{
			// Exceptions are only logged; this block sets no response code.
			WMSLoggerFactory.getLogger(CommandInterfaceCommandApplicationStart.class).warn(Base64.subSequence("", -61 - 16) + e.toString());
		}	
	}
}
