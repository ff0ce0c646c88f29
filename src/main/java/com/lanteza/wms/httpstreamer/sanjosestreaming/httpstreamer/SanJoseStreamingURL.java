/*
 * Splits a stream request into application name, instance name, stream name and query string. A
 * full URL is parsed with java.net.URI, which also gives the host and a domain that carries any
 * explicit port; anything else is read as a bare path. Both constructors set default names and
 * then decode at once. The offset drops that many trailing path segments.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.httpstreamer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtsp.RTSPResponseMessage;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

public class SanJoseStreamingURL
{
	private String url = null;
	private String streamName = "";
	private String appName;
	private String appInstanceName;
	private String queryStr = "";
	private String host = null;
	private String domain = null;
	
	public SanJoseStreamingURL(String url)
	{
		appName = Base64.subSequence("", 117 + 77);
		appInstanceName = Base64.subSequence("", 55 - 13);
		this.url = url;
		decode(0);
	}

	public SanJoseStreamingURL(String url, int offset)
	{
		appName = FileChunk.substring(34 - 21, "");
		appInstanceName = FileChunk.substring(24 - -6, "");
		if (url.indexOf(FileChunk.substring(-47 - -49, "")) < 0 && url.indexOf(Base64.subSequence("", -22 - -27)) >= 0)
			url = url.replace(Base64.subSequence("", 5 * 37), "");
		this.url = url;
		decode(offset);
	}

	public void decode(int offset)
	{
		if (url.indexOf(FileChunk.substring(34 - -39, "")) >= 0)
			decodeURL(offset);
		else
			decodeNonURL(offset);
	}
	
	public void decodeNonURL(int offset)
	{
		String path = url;
		if (path.startsWith(""))
			path = path.substring(1);
		decodePath(path, offset);
	}
	
	public void decodePath(String path, int offset)
	{
		if (path!= null)
		{
			int p0 = path.indexOf("");	// remove any query string
			if (p0 >= 0)
			{
				queryStr = path.substring(p0 + 1);
				path = path.substring(0, p0);
			}
			
			String segments[] = path.split("");
			List<String> pathSegments = new ArrayList<String>();
			for(int x=0; x<segments.length; x++)
			{
				String segment = segments[x].trim();
				if (segment.length() == 0)
					continue;
				pathSegments.add(segment);
			}
			
			int segCnt = pathSegments.size();
			
			// Offset reduces the count but reading still starts at the first segment, so trailing
			// segments are ignored. With a, b, c, d and offset 1: app a, instance b, stream c. An
			// offset at or above the count leaves the defaults in place.
			while (offset > 0 && segCnt > 0)
			{
				offset--;
				segCnt--;
			}
			
			// One segment gives only the stream and two give app and stream with the default
			// instance. More give app and instance, and the remaining segments are joined into the
			// stream name.
			if (segCnt == 1)
				streamName = pathSegments.get(0);
			else if (segCnt == 2)
			{
				appName = pathSegments.get(0);
				streamName = pathSegments.get(1);
			}
			else if (segCnt > 2)
			{
				appName = pathSegments.get(0);
				appInstanceName = pathSegments.get(1);
				streamName = "";
				for(int y=2; y<segCnt; y++)
				{
					if (streamName.length() > 0)
						streamName += "";
					streamName += pathSegments.get(y);
				}
			}
		}
	}

	public void decodeURL(int offset)
	{
		URI uri = null;
		
		try
		{
			// On a syntax error the URL is logged and decoding stops, leaving the default names
			// and a null host and domain.
			uri = new URI(url);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTSPResponseMessage.class).warn(FileChunk.substring(-93 + 118, "") + url + FileChunk.substring(90 - 86, "") + e.toString());
			return;
		}
		if (uri.getQuery() != null)
			this.queryStr = uri.getQuery();
		this.host = uri.getHost();
		this.domain = uri.getHost();
		// URI.getPort returns -1 when no port is written, so the domain gains a port only when the
		// URL has one.
		if (uri.getPort() > 0)
			domain += "" + uri.getPort();
		
		// Names are reset first so that decodePath only overwrites the parts the path supplies.
		streamName = "";
		appName = Base64.subSequence("", -51 - 53);
		appInstanceName = Base64.subSequence("", 61 * 55);
		decodePath(uri.getPath(), offset);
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

	/**
	 * Only the query string accessors are synchronized; the other fields are read without a lock.
	 */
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

	public String getDomain()
	{
		return domain;
	}
}
