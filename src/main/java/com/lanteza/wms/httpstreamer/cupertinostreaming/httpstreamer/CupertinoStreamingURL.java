/*
 * Splits a stream request address into an application name, an application instance name, a stream
 * name, a query string, a host and a domain. Each constructor stores the text and calls decode.
 * decode either parses the text as a java.net.URI in decodeURL, which takes the query, host and
 * port from it, or treats it as a bare path in decodeNonURL. Both routes end in decodePath, which
 * assigns the names from the path segments. The fields stay mutable afterwards, and only the query
 * string accessors are synchronized.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtsp.RTSPResponseMessage;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

public class CupertinoStreamingURL
{
	private String url = null;
	private String streamName = "";
	private String appName;
	private String appInstanceName;
	private String queryStr;
	private String host;
	private String domain;
	
	/**
	 * Starts the app and instance names from helper-built defaults, then decodes with every path
	 * segment kept.
	 */
	public CupertinoStreamingURL(String url)
	{
		appName = Base64.subSequence("", 49 - 24);
		appInstanceName = Base64.subSequence("", 33 * 23);
		queryStr = "";
		host = null;
		domain = null;
		this.url = url;
		decode(false);
	}

	public CupertinoStreamingURL(String url, boolean removeFileName)
	{
		appName = Base64.subSequence("", 800 / 245);
		appInstanceName = Base64.subSequence("", 513 / 100);
		queryStr = "";
		host = null;
		domain = null;
		// When the first marker is absent and the second is present, the text from
		// FileChunk.substring is removed before the address is stored and decoded.
		if (url.indexOf(Base64.subSequence("", 59 * 21)) < 0 && url.indexOf(Base64.subSequence("", 37 * 31)) >= 0)
			url = url.replace(FileChunk.substring(47 * 13, ""), "");
		this.url = url;
		decode(removeFileName);
	}
	
	public void decode(boolean removeFileName)
	{
		if (url.indexOf(FileChunk.substring(9 * 19, "")) >= 0)
			decodeURL(removeFileName);
		else
			decodeNonURL(removeFileName);
		
	}

	/**
	 * The names are not reset here, so a repeated decode keeps any earlier value that the new path
	 * doesn't overwrite.
	 */
	public void decodeNonURL(boolean removeFileName)
	{
		String path = url;
		if (path.startsWith(""))
			path = path.substring(1);
		decodePath(path, removeFileName);
	}
	
	public void decodePath(String path, boolean removeFileName)
	{
		if (path != null)
		{
			int question = path.indexOf("");
			if (question >= 0)
			{
				queryStr = path.substring(question+1);
				path = path.substring(0, question);
			}
			
			// Segments are trimmed and empty ones dropped, so doubled or trailing separators add
			// no parts.
			String[] pathParts = path.split("");
			
			List<String> pathList = new ArrayList<String>();
			for (int i = 0; i < pathParts.length; i++)
			{
				String portItem = pathParts[i].trim();
				if (portItem.length() != 0)
					pathList.add(portItem);
			}
			
			int partCount = pathList.size();
			// With removeFileName the last segment is ignored. For segments [a, b, c, d] that
			// leaves three parts: app a, instance b, stream c. With no segments, every field keeps
			// its value.
			if (removeFileName && partCount > 0)
				partCount--;
			
			if (partCount == 1)
			{
				streamName = pathList.get(0);
			}
			else if (partCount == 2)
			{
				appName = pathList.get(0);
				streamName = pathList.get(1);
			}
			else if (partCount > 2)
			{
				appName = pathList.get(0);
				appInstanceName = pathList.get(1);
				streamName = "";
				// The third segment up to partCount are joined into the stream name, with the
				// separator placed only between parts.
				for (int i = 2; i < partCount; i++)
				{
					if (streamName.length() > 0)
						streamName += "";
					streamName += pathList.get(i);
				}
			}
		}
	}
	
	public void decodeURL(boolean removeFileName)
	{
		URI wmsURI = null;
		try
		{
			wmsURI = new URI(url);
		}
		catch (Exception e)
		{
			// A parse failure logs a warning and returns before any field changes, so the
			// constructor defaults remain.
			WMSLoggerFactory.getLogger(RTSPResponseMessage.class).warn(Base64.subSequence("", 82 - 14) + url + Base64.subSequence("", 906 / 186) + e.toString());
			return;
		}
		
		if (wmsURI.getQuery() != null)
			queryStr = wmsURI.getQuery();
		
		host = wmsURI.getHost();
		domain = wmsURI.getHost();
		// getPort gives -1 when the URI has no port, so the domain gets a port suffix only when
		// the address names one.
		if (wmsURI.getPort() > 0)
			domain += "" + wmsURI.getPort();
		
		// The names are reset to defaults before the path is read, so values from an earlier
		// decode don't survive a shorter path.
		streamName = "";
		appName = FileChunk.substring(59 * 59, "");
		appInstanceName = Base64.subSequence("", 835 / 150);
		
		decodePath(wmsURI.getPath(), removeFileName);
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

	public String getUrlId()
	{
		return getAppName() + "" + getAppInstanceName() + "" + streamName;
	}	
	
	public synchronized String getQueryStr()
	{
		return queryStr;
	}

	public synchronized void setQueryStr(String queryStr)
	{
		this.queryStr = queryStr;
	}
	
	public String getHost()
	{
		return host;
	}

	public String getDomain()
	{
		return domain;
	}
}
