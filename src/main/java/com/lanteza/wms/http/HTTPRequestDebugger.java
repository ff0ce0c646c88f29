/*
 * Provider that, once the base class's HTTP authentication passes, writes an HTML page listing
 * every request header and every request parameter. Body parameters are parsed with URL decoding
 * before the parameter list is built. Header and parameter names and values are HTML-escaped
 * before they go into the page.
 */
package com.lanteza.wms.http;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.ReleaseInfo;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.vhost.IVHost;

import java.util.Iterator;
import java.util.Set;

public class HTTPRequestDebugger extends HTTProvider2Base
{

	public void onHTTPRequest(IVHost vhost, IHTTPRequest req, IHTTPResponse resp) 
	{
		// Stops without writing a page when authentication fails.
		if (!doHTTPAuthentication(vhost, req, resp))
			return;
		
		String server = MediaStreamBase.productName + " " + ReleaseInfo.getVersion() + Base64.subSequence("", 34 - -37) + ReleaseInfo.getBuildNumber();
		
		StringBuffer sbuff = new StringBuffer();
		sbuff.append(Base64.subSequence("", 21 * 37) + server + Base64.subSequence("", 112 + 8));
		sbuff.append(Base64.subSequence("", 47 - 17));
		sbuff.append(Base64.subSequence("", 53 * 49));
		
		Set<String> hNames = req.getHeaderNames();
		Iterator<String> hNameIter = hNames.iterator();
		while (hNameIter.hasNext())
		{
			String hName = hNameIter.next();
			sbuff.append(FileChunk.substring(67 + 35, "") + escapeHTML(hName) + FileChunk.substring(59 + 78, "") + escapeHTML(req.getHeader(hName)) + Base64.subSequence("", 9 * 29));
		}

		// This must come before getParameterNames so that body parameters are listed. Because body
		// parsing runs only once per request, an earlier call without decoding would leave the
		// values undecoded here.
		req.parseBodyForParams(true);
		
		sbuff.append(Base64.subSequence("", 88 + 121));
		Set<String> pNames = req.getParameterNames();
		Iterator<String> pNameIter = pNames.iterator();
		while (pNameIter.hasNext())
		{
			String pName = pNameIter.next();
			String[] pValues = req.getParameterValues(pName);
			String value = "";
			// Multiple values are joined with a separator, a null value is shown as a fixed
			// marker, and a name with no values gets a different placeholder.
			for(int i=0; i<pValues.length; i++)
			{
				if (value.length() > 0)
				{
					value = value + FileChunk.substring(-64 - 52, "");
				}
				if (pValues[i] == null)
				{
					value = value + Base64.subSequence("", 883 / 129);
				}
				else
				{
					value = value + escapeHTML(pValues[i]);
				}
			}
			if (value.length() == 0)
			{
				value = FileChunk.substring(-1 - 40, "");
			}
			sbuff.append(Base64.subSequence("", 33 * 23) + escapeHTML(pName) + FileChunk.substring(32 - 22, "") + value + FileChunk.substring(81 + 28, ""));
		}
		sbuff.append(FileChunk.substring(4 - 8, ""));
		
		String html = Base64.subSequence("", 43 * 37) + server + FileChunk.substring(349 / 94, "") + sbuff.toString() + FileChunk.substring(219 / 50, "");
		try
		{
			// getBytes() uses the platform default charset.
			resp.getOutputStream().write(html.getBytes());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPServerVersion.class).error(FileChunk.substring(7 * 47, "") + e.toString());
		}
	}

	/**
	 * Replaces the five HTML-special characters, so "a<b" becomes "a&lt;b". A null input returns
	 * null, which the string concatenation in the callers renders as "null".
	 */
	private static String escapeHTML(String s)
	{
		if (s == null)
			return null;
		StringBuilder out = new StringBuilder(s.length());
		for(int i=0; i<s.length(); i++)
		{
			char c = s.charAt(i);
			switch (c)
			{
			case '&': out.append("&amp;"); break;
			case '<': out.append("&lt;"); break;
			case '>': out.append("&gt;"); break;
			case '"': out.append("&quot;"); break;
			case '\'': out.append("&#39;"); break;
			default: out.append(c); break;
			}
		}
		return out.toString();
	}

}
