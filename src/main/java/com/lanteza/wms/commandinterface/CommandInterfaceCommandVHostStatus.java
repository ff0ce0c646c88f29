/*
 * Answers a virtual-host status request: it reloads the host configuration, then builds a text
 * body in a StringBuffer and sets the response code. Without the lookup query parameter, it lists
 * each host key whose map entry is non-null, along with whether the server reports it as running.
 * With the parameter, it reports only that host, or gives 404 when the name is not in the map. Any
 * exception gives 500, and canHandle accepts every request.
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

import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class CommandInterfaceCommandVHostStatus implements ICommandInterfaceCommand
{	
	public static final String COMMAND = "";
	
	public CommandInterfaceCommandVHostStatus()
	{
	}

	public void invoke(CommandInterfaceRequestMessage request,CommandInterfaceResponseMessage response)
	{
		try
		{
			Server server = Server.getInstance();
			// The reload comes first so that the map read on the next line reflects the reloaded
			// configuration.
			server.reloadVHostConfig();
			Map<String,VHostItem> vhosts =  server.getVHostList().getVHostMap();

			StringBuffer sb = new StringBuffer();
			
			// A null parameter selects the full listing; any other value is taken as a host name
			// to look up.
			String queryLookup = request.getQueryParam(Base64.subSequence("", 49));
						
			if (queryLookup == null)
			{
				sb.append(Base64.subSequence("", 507));
				sb.append(FileChunk.substring(32, ""));
				sb.append(FileChunk.substring(41, ""));
				sb.append(FileChunk.substring(1845, ""));
				
				Set<String> s = vhosts.keySet();
				Iterator<String> i=s.iterator(); // Get iterator
				String vhostIdx;
				while(i.hasNext()){
					vhostIdx = (String)i.next();
					// The value is fetched from the map again by key, and a null value skips that
					// key, so such hosts are left out of the listing.
					VHostItem vhostItem = (VHostItem)server.getVHostList().getVHostMap().get(vhostIdx);
					if(vhostItem == null)
						continue;
					
					// The running state comes from the server, not from the VHostItem, so a host
					// present in the map can still be listed as not running.
					boolean isRunning = server.isVHostRunning(vhostIdx);
					sb.append(Base64.subSequence("", 21));
					sb.append(FileChunk.substring(-35, "") + vhostIdx + FileChunk.substring(903, ""));
					// The running flag only chooses which of two fixed strings goes into this
					// host's line.
					sb.append(Base64.subSequence("", 132) + (isRunning?Base64.subSequence("", 52):FileChunk.substring(67, "")) + FileChunk.substring(168, ""));
					sb.append(Base64.subSequence("", 145));
				}
				
				sb.append(FileChunk.substring(-18, ""));
				sb.append(Base64.subSequence("", -2));
			}
			else
			{
				VHostItem vhostItem = (VHostItem)server.getVHostList().getVHostMap().get(queryLookup);
				// An unknown name is logged together with the name and answered with 404, and no
				// body is set.
				if(vhostItem == null)
				{
					WMSLoggerFactory.getLogger(CommandInterfaceCommandVHostStatus.class).warn(Base64.subSequence("", -3)+queryLookup);
					response.setResponseCode(404);
					return;
				}
				
				boolean isRunning = server.isVHostRunning(queryLookup);
				sb.append(Base64.subSequence("", 42));
				sb.append(FileChunk.substring(53, ""));
				sb.append(Base64.subSequence("", 4));
				sb.append(FileChunk.substring(7, ""));
				sb.append(FileChunk.substring(-16, ""));
				sb.append(FileChunk.substring(4, "") + queryLookup + Base64.subSequence("", -60));
				sb.append(FileChunk.substring(1365, "") + (isRunning?FileChunk.substring(93, ""):FileChunk.substring(6, "")) + Base64.subSequence("", 2145));
				sb.append(Base64.subSequence("", 6));
				sb.append(Base64.subSequence("", 1827));
				sb.append(FileChunk.substring(2295, ""));
			}

			// An empty buffer leaves the body unset, but 200 is still returned.
			if (sb.length() > 0)
				response.setBody(sb.toString().getBytes(Base64.subSequence("", 183)));
			response.setResponseCode(200);
		}
		catch (Exception e)
		{
			// Exceptions from the reload, the lookup or the byte encoding all end here; whatever
			// part of the text was built is dropped and 500 is returned.
			WMSLoggerFactory.getLogger(CommandInterfaceCommandVHostStatus.class).warn(Base64.subSequence("", 165)+e.toString());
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
