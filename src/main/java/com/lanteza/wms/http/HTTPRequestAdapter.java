/*
 * Dispatches a request to the first suitable provider registered on the request's host port. One
 * request and one response wrapper are built and shared by every provider tried. IHTTPProvider2
 * providers are skipped unless canHandle accepts the path, and null entries are passed over. If
 * there is no host port or no provider list, nothing is written.
 */
package com.lanteza.wms.http;

import com.lanteza.io.FileChunk;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpResponseMessage;
import com.lanteza.wms.vhost.HostPort;

import java.util.Iterator;
import java.util.List;

public class HTTPRequestAdapter 
{
	public static void service(RtmpRequestMessage requestMessage, RtmpResponseMessage responseMessage)
	{
		HostPort hostPort = requestMessage.getHostPort();
		List<IHTTPProvider> providers = hostPort==null?null:hostPort.getHttpProviders();
		if (providers != null)
		{
			HTTPRequest request = new HTTPRequest(requestMessage);
			HTTPResponse response = new HTTPResponse(responseMessage);
			
			String path = requestMessage.getPath();
			Iterator<IHTTPProvider> pList = providers.iterator();
			while(pList.hasNext())
			{
				try
				{
					IHTTPProvider provider = pList.next();
					
					if (provider != null)
					{
						if (provider instanceof IHTTPProvider2)
						{ 
							IHTTPProvider2 provider2 = (IHTTPProvider2)provider;
							if (!provider2.canHandle(path))
								continue;
						}
						
						provider.onHTTPRequest(requestMessage.getVHost(), request, response);
						// Dispatch stops after the first provider that returns normally; a
						// provider that throws is logged, and the next one is tried with the same,
						// possibly partly written, response.
						break;
					}
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(HTTPRequestAdapter.class).error(FileChunk.substring(11 * 31, "") + e.toString());
					e.printStackTrace();
				}
			}
			
		}
	}
}
