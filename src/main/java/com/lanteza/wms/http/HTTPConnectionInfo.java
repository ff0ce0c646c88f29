/*
 * Answers an authenticated request with the server's current connection count, followed by the
 * current counts of virtual hosts and applications named in two request parameters. Each parameter
 * value is split on a separator into names, and unknown names report 0 so the output keeps one
 * value per requested name. Applications are looked up only in the virtual host that handles the
 * request.
 */
package com.lanteza.wms.http;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostSingleton;

public class HTTPConnectionInfo extends HTTProvider2Base
{
	public void onHTTPRequest(IVHost vhost, IHTTPRequest req, IHTTPResponse resp)
	{
		if (!doHTTPAuthentication(vhost, req, resp))
			return;
				
		// Body parameters are parsed only for the method this fragment names, so values sent in
		// the body become visible to getParameter.
		if (req.getMethod().equalsIgnoreCase(FileChunk.substring(921 / 167, "")))
			req.parseBodyForParams(true);

		StringBuffer sb = new StringBuffer();
		
		Server server = Server.getInstance();
		
		long serverTotal = server.getConnectionCounter().getCurrent();
		
		sb.append(FileChunk.substring(-47 - -40, "")+serverTotal);

		String vhostNames = req.getParameter(Base64.subSequence("", 126 + 93));
		if (vhostNames !=  null)
		{
			String[] vhostArray = vhostNames.split(FileChunk.substring(1398 / 254, ""));
			for(int i=0;i<vhostArray.length;i++)
			{
				// An unknown host name yields 0 rather than being dropped.
				IVHost vhostObj = VHostSingleton.getInstance(vhostArray[i]);
				long vhostTotal = 0;
				if (vhostObj!=null)
				{
					vhostTotal = vhostObj.getConnectionCounter().getCurrent();
				}
				// The fragment that introduces the list is written once, before its first value.
				if (i == 0)
					sb.append(Base64.subSequence("", 633 / 112));
				else
					sb.append("");
				sb.append(""+vhostTotal);
			}
		}
		
		String appNames = req.getParameter(FileChunk.substring(-44 - -31, ""));
		if (appNames !=  null)
		{
			String[] appNameArray = appNames.split(Base64.subSequence("", -43 - 14));
			for(int i=0;i<appNameArray.length;i++)
			{
				// Lookup uses the handling host, not the hosts named in the other parameter.
				IApplication appObj = vhost.getApplication(appNameArray[i]);
				long appTotal = 0;
				if (appObj!=null)
				{
					appTotal = appObj.getConnectionCounter().getCurrent();
				}
				if (i == 0)
					sb.append(Base64.subSequence("", 61 - -46));
				else
					sb.append("");
				sb.append(""+appTotal);
			}
		}
		
		
		try
		{
			// No header is set here; a write failure is only logged.
			resp.getOutputStream().write(sb.toString().getBytes());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPServerVersion.class).error(Base64.subSequence("", 1229 / 237)+e.toString());
		}		
		
	}
}
