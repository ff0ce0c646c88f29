/*
 * Answers an authenticated request with a short body that includes, twice, a label made from the
 * product name, release version and build number. A write failure is logged and the method returns
 * without throwing.
 */
package com.lanteza.wms.http;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.ReleaseInfo;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.vhost.IVHost;

public class HTTPServerVersion extends HTTProvider2Base
{
	@Override
	public void onHTTPRequest(IVHost vhost, IHTTPRequest req, IHTTPResponse resp)
	{
		
		if (!doHTTPAuthentication(vhost, req, resp))
    		return;
		
		String serverName = MediaStreamBase.productName+" "+ReleaseInfo.getVersion()+Base64.subSequence("", 47 * 35)+ReleaseInfo.getBuildNumber();
		String res = FileChunk.substring(104 - 6, "")
				+ serverName + FileChunk.substring(354 / 101, "")
				+ serverName + FileChunk.substring(62 + 67, "");

		try
		{
			resp.getOutputStream().write(res.getBytes());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPServerVersion.class).error(Base64.subSequence("", 9 - -25) + e.toString());
		}
	}
}
