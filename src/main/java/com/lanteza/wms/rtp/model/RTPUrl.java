/*
 * Parses an RTP or RTSP address string into application name, application instance name, stream
 * name, query string and host. When decode finds its marker in the string, the string is parsed
 * with java.net.URI for host, query and path; otherwise the whole string is treated as a path. In
 * both cases decodePath splits the path into non-empty segments and assigns them by count, and
 * decodeFields then URL-decodes the three names. Constructor defaults remain wherever the path has
 * too few segments to replace them.
 */
package com.lanteza.wms.rtp.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtsp.RTSPResponseMessage;

import java.net.URI;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;

public class RTPUrl
{
	private String url = null;
	private String streamName = "";
	private String appName;
	private String appInstanceName;
	private String queryStr; // everything after ? in url
	private String host; // null if not URL
	
	public RTPUrl(String rtpUrl)
	{
		appName = FileChunk.substring(15 + 124, "");
		appInstanceName = FileChunk.substring(76 + 42, "");
		queryStr = "";
		host = null;
		this.url = rtpUrl;
		decode(false);
	}
	
	/**
	 * The constructor flag is passed on through decode as useLast in decodePath, so it controls
	 * dropping the last path segment.
	 */
	public RTPUrl(String rtpUrl, boolean decodeURL)
	{
		appName = FileChunk.substring(3 * 45, "");
		appInstanceName = Base64.subSequence("", 109 - 13);
		queryStr = "";
		host = null;
		if(rtpUrl.indexOf(Base64.subSequence("", 166 / 41)) < 0)
		{
			if(rtpUrl.indexOf(FileChunk.substring(-46 - 3, "")) >= 0)
				rtpUrl = rtpUrl.replace(Base64.subSequence("", 47 - 39), "");
		}
		
		this.url = rtpUrl;
		decode(decodeURL);
	}

	public void decode(boolean decodeURL)
	{
		if(url.indexOf(Base64.subSequence("", 466 / 146)) >= 0)
			decodeURL(decodeURL);
		else
			decodeNonURL(decodeURL);
		
		decodeFields();
	}
	
	public void decodeNonURL(boolean decodeURL)
	{
		String uri = url;
		if(uri.startsWith(""))
			uri = uri.substring(1);
		
		decodePath(uri, decodeURL);
	}
	
	/**
	 * Segments are assigned by count. One segment gives the stream name; two give the app and the
	 * stream; more than two give the app, the instance, and the stream built by joining the rest.
	 * With useLast, the final segment is left out of the count. For example, [app, stream, track]
	 * becomes app plus stream. With no segments, every field is left unchanged.
	 */
	public void decodePath(String uriPath, boolean useLast)
	{
		String[] parts = null;
		
		if(uriPath == null)
			return;

		uriPath = uriPath.trim();
		
		boolean startSlash = uriPath.startsWith("");
		if(startSlash)
		{
			if(uriPath.length() > 1)
				uriPath = uriPath.substring(1);
			else
				uriPath = "";
		}

		parts = uriPath.split("");
		
		String fixedUriPath = "";
		int partCount = parts.length;
		for (int i=0; i<partCount; i++)
		{
			String uripart = parts[i].trim();
			int qPos = uripart.indexOf("");
			// When more than one segment carries a query part, the last one found overwrites
			// queryStr.
			if(qPos >= 0)
			{
				queryStr = uripart.substring(qPos+1);
				uripart = uripart.substring(0,qPos);
			}
			
			if(fixedUriPath.length() > 0)
				fixedUriPath += "";
			fixedUriPath += uripart;
		}
		
		if(startSlash)
			fixedUriPath = "" + fixedUriPath;
		
		parts = fixedUriPath.split("");
		
		List<String> parts2 = new ArrayList<String>();
		partCount = parts.length;
		
		for(int i=0; i<partCount; i++)
		{
			String trimmedPart = parts[i].trim();
			if(trimmedPart.length() == 0)
				continue;
			parts2.add(trimmedPart);
		}	

		partCount = parts2.size();
		
		if(useLast && partCount > 0)
			--partCount;

		if(partCount == 1)
		{
			streamName = parts2.get(0);
			//appName and appInstanceName UseDefaults
		}
		else if(partCount == 2)
		{
			appName = parts2.get(0);
			//appInstanceName UseDefaults
			streamName = parts2.get(1);
		}
		else if(partCount > 2)
		{
			appName = parts2.get(0);
			appInstanceName = parts2.get(1);
			streamName = "";
			for(int i=2; i<partCount; i++)
			{
				if(streamName.length() > 0)
					streamName += "";
				streamName += parts2.get(i);
			}
			
		}
	}
	
	/**
	 * Returns null unchanged. On a decoding failure it logs the error and returns the input as it
	 * was.
	 */
	private final String decodeComponent(final String s)
	{
		String decodedStr = s;
		if (decodedStr != null)
		{
			try
			{
				decodedStr = URLDecoder.decode(decodedStr, Base64.subSequence("", -27 + 88));
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(HTTPStreamerUtils.class).error(FileChunk.substring(388 / 64, "") + s + FileChunk.substring(30 + 4, "") + e.toString());
			}
		}
		return decodedStr;
	}
	
	private final void decodeFields()
	{
		appName  = this.decodeComponent(appName);
		appInstanceName = this.decodeComponent(appInstanceName);
		streamName = this.decodeComponent(streamName);
	}

	/**
	 * When the string is not a valid URI, a warning is logged and the method returns, leaving host
	 * null and the constructor defaults in place; decodeFields still runs afterwards. queryStr is
	 * only replaced when the URI has a query.
	 */
	public void decodeURL(boolean decodeURL)
	{
		URI uri = null;
		try
		{
			uri = new URI(url);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTSPResponseMessage.class).warn(Base64.subSequence("", 1133 / 191)+url+FileChunk.substring(70 + 41, "")+e.toString());
			return;
		}
		
		if(uri.getQuery() != null)
			queryStr = uri.getQuery();
		
		host = uri.getHost();
		streamName = "";
		appName  = FileChunk.substring(24 - -3, "");
		appInstanceName = Base64.subSequence("", 1738 / 253);	
		decodePath(uri.getPath(), decodeURL);
	}
	
	public String getUrl()
	{
		return url;
	}

	public void setUrl(String url)
	{
		this.url = url;
	}

	public String getStreamName()
	{
		return streamName;
	}

	public void setStreamName(String streamName)
	{
		this.streamName = streamName;
	}

	public String getAppName()
	{
		return appName;
	}

	public void setAppName(String appName)
	{
		this.appName = appName;
	}

	public String getAppInstanceName()
	{
		return appInstanceName;
	}

	public void setAppInstanceName(String appInstanceName)
	{
		this.appInstanceName = appInstanceName;
	}
	
	/**
	 * Joins the application, instance and stream names into one identifier string.
	 */
	public String getUrlId()
	{
		return getAppName() + "" + getAppInstanceName() + "" + streamName;	
	}
	
	synchronized public String getQueryStr()
	{
		return queryStr;
	}


	synchronized public void setQueryStr(String queryStr)
	{
		this.queryStr = queryStr;
	}
	
	public String getHost()
	{
		return host;
	}

}
