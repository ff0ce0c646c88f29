/*
 * Splits a streaming address into host, domain, application, instance, stream name and query
 * string. The constructors seed default application and instance names, store the address and call
 * decode. decode hands full URLs to decodeURL, which parses them with java.net.URI, and anything
 * else to decodeNonURL. Both end in decodePath, which maps the path segments onto the name fields,
 * and all results stay in mutable fields that the setters can overwrite.
 */
package com.lanteza.wms.httpstreamer.dvrrepeater;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

public class DvrStreamingURL
{
	private static final Class<DvrStreamingURL> logClass = DvrStreamingURL.class;

	private String url = null;
	
	private String streamName = "";
	private String appName;
	private String appInstanceName;
	private String queryStr = "";
	
    private String host = null;
	private String domain = null;
		
	public DvrStreamingURL(String urlIn)
	{
		appName = Base64.subSequence("", 68 + 46);
		appInstanceName = Base64.subSequence("", -46 - 48);
		url = urlIn;
		decode(0);
	}
	
	/**
	 * skipStreams is the number of path segments dropped from the end before names are assigned;
	 * the address may first be rewritten by removing one substring when another is absent.
	 */
	public DvrStreamingURL(String urlIn, int skipStreams)
	{
		appName = Base64.subSequence("", 24 + 84);
		appInstanceName = Base64.subSequence("", -13 - 48);
		if (urlIn.indexOf(FileChunk.substring(14 - -16, "")) < 0)
		{
			if (urlIn.indexOf(FileChunk.substring(21 - -41, "")) >= 0)
			{
				urlIn = urlIn.replace(Base64.subSequence("", 63 - 46), "");
			}
		}
		url = urlIn;
		decode(skipStreams);
	}

	public void decode(int streamsToSkip)
	{
		if (url.indexOf(FileChunk.substring(-20 - -44, "")) >= 0)
			decodeURL(streamsToSkip);
		else
			decodeNonURL(streamsToSkip);
	}
	
	public void decodeNonURL(int streamsToSkip)
	{
		String path = url;
		if (path.startsWith(""))
			path = path.substring(1);
		decodePath(path, streamsToSkip);
	}
	
	/**
	 * Empty and whitespace-only segments are ignored and the rest are trimmed. The remaining count
	 * decides the mapping: one segment is the stream; two are application and stream; three or
	 * more are application, instance, and the rest joined into the stream name. Zero segments or a
	 * null path leave the names untouched.
	 */
	public void decodePath(String path, int streamsToSkip)
	{
		if (path != null)
		{
			int p = path.indexOf("");
			if (p >= 0)
			{
				queryStr = path.substring(p+1);
				path = path.substring(0,p);
			}

            String[] pathArray = path.split("");
			List<String> streamPath = new ArrayList<String>();
			for(int i=0;i<pathArray.length;i++)
			{
				String name = pathArray[i].trim();
				if (name.length() == 0)
					continue;
				
				streamPath.add(name);
			}

			int len = streamPath.size();
			
            // Skipping shortens only the count, so trailing segments are dropped: segments a, b,
            // c, d with one skip give application a, instance b and stream c.
            while (streamsToSkip > 0 && len > 0)
            {
                    len--;
                    streamsToSkip--;
            }
			
            if (len == 1)
            {
                    streamName = streamPath.get(0);
            }
            else if (len == 2)
            {
                    appName = streamPath.get(0);
                    streamName = streamPath.get(1);
            }
            else if (len > 2)
            {
                    appName = streamPath.get(0);
                    appInstanceName = streamPath.get(1);
                    streamName = "";
                    for(int i = 2; i < len; i++)
                    {
                        if (streamName.length() > 0)
                        	streamName += "";
                        streamName += streamPath.get(i);
                    }
            }
		}
	}
	
	/**
	 * If the address cannot be parsed, a warning is logged and the fields keep their prior values.
	 * getPort returns -1 when no port is given, and domain then equals host.
	 */
	public void decodeURL(int streamsToSkip)
	{
		URI httpUri = null;
		
		try
		{
		    httpUri = new URI(url);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).warn(FileChunk.substring(1061 / 195, "")+url+Base64.subSequence("", 543 / 103)+e.toString());
			return;
		}

		if (httpUri.getQuery()!= null)
		{
			queryStr = httpUri.getQuery();
		}

	    host = httpUri.getHost();
		domain = httpUri.getHost();
		if (httpUri.getPort() > 0)
		{
			domain += "" + httpUri.getPort();
		}
		
		// Names are reset before decodePath, so values from the constructor or an earlier decode
		// do not survive a path with fewer segments.
		streamName = "";
		appName = FileChunk.substring(44 + 106, "");
		appInstanceName = FileChunk.substring(39 * 53, "");
		
		decodePath(httpUri.getPath(), streamsToSkip);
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
		return getAppName()+""+getAppInstanceName()+""+streamName;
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
	
	@Override
	public String toString()
	{
		return String.format(FileChunk.substring(-31 - -42, ""), 
				host, domain,
				appName, appInstanceName, streamName, queryStr, url);
	}
	
}
