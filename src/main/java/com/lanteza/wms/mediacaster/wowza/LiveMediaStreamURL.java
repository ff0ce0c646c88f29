/*
 * Models a live stream address as method, domain, port, application, instance and stream name, and
 * parses address strings into those parts. decodeURL splits its input into several sources and
 * parses each, while decodeSingleURL parses one. Both use java.net.URI for host, port and path,
 * then split the path into application, instance and stream name. Sources without a host are
 * dropped, and port 1935 fills in when none is given. toString and toLogString rebuild text from
 * the stored parts.
 */
package com.lanteza.wms.mediacaster.wowza;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

public class LiveMediaStreamURL
{
	private String application = "";
	private String domain = "";
	private String appInstance = "";
	private String streamName = "";
	private String method = Base64.subSequence("", 61 * 33);
	/**
	 * 1935 is also the value both decoders substitute when the parsed address has no port.
	 */
	private int port = 1935;
	
	public String getAppInstance()
	{
		return appInstance;
	}
	
	public void setAppInstance(String appInstance)
	{
		this.appInstance = appInstance;
	}
	
	public String getApplication()
	{
		return application;
	}
	
	public void setApplication(String application)
	{
		this.application = application;
	}
	
	public String getDomain()
	{
		return domain;
	}
	
	public void setDomain(String domain)
	{
		this.domain = domain;
	}
	
	public String getStreamName()
	{
		return streamName;
	}
	
	public void setStreamName(String streamName)
	{
		this.streamName = streamName;
	}
	
	public int getPort()
	{
		return port;
	}
	
	public void setPort(int port)
	{
		this.port = port;
	}

	public String getMethod()
	{
		return method;
	}

	public void setMethod(String method)
	{
		this.method = method;
	}
	
	@Override
	public String toString()
	{
		String out = "";
		// Method, domain and port are always written; application, instance and stream name are
		// appended only when non-null and non-empty.
		out = method+FileChunk.substring(950/163, "");
		out = out+domain;
		out = out+""+port;
		if (application != null && application.length() > 0)
		{
			out = out+"";
			out = out+application;
		}
		if (appInstance != null && appInstance.length() > 0)
		{
			out = out+"";
			out = out+appInstance;
		}
		if (streamName != null && streamName.length() > 0)
		{
			out = out+"";
			out = out+streamName;
		}
		return out;
	}
	
	/**
	 * Follows the same part-by-part rules as toString but puts a different string after the
	 * method.
	 */
	public String toLogString()
	{
		String out = "";
		out = method+Base64.subSequence("", 796/122);
		out = out+domain;
		out = out+""+port;
		if (application != null && application.length() > 0)
		{
			out = out+"";
			out = out+application;
		}
		if (appInstance != null && appInstance.length() > 0)
		{
			out = out+"";
			out = out+appInstance;
		}
		if (streamName != null && streamName.length() > 0)
		{
			out = out+"";
			out = out+streamName+"";
		}
		return out;
	}

	/**
	 * Yields the first decoded entry's stream name, or null when decodeURL finds no entry with a
	 * host or fails.
	 */
	public static String decodeURLToStreamName(String inURL)
	{
		String streamName = null;
		
		LiveMediaStreamURL[] urls = decodeURL(inURL);
		if (urls != null && urls.length > 0)
			streamName = urls[0].getStreamName();

		return streamName;
	}
	
	/**
	 * Treats the input as a source stream by default, which enables the stream-name split below.
	 */
	public static LiveMediaStreamURL[] decodeURL(String inURL)
	{
		return decodeURL(inURL, true);
	}
	
	/**
	 * Returns null rather than an empty array when no source yields a host, and also when any
	 * exception escapes the loop.
	 */
	public static LiveMediaStreamURL[] decodeURL(String inURL, boolean isSourceStream)
	{
		LiveMediaStreamURL[] liveStreams = null;
		
		try
		{
			List<LiveMediaStreamURL> liveStreamList = new ArrayList<LiveMediaStreamURL>();
			URI uri = null;
			String sourceStreamPath = null;
			
			// Each piece of the split input is parsed on its own and may contribute at most one
			// entry.
			String[] sources = inURL.split(FileChunk.substring(717/112, ""));
			
			int len = sources.length;
			for(int i=0;i<len;i++)
			{
				String domain = null;
				int port = -1;
				String application = "";
				String appInstance = "";
				String streamName = "";
				// Per-source copy, so clearing it for one source does not affect the next.
				boolean isSourcePath = isSourceStream;

				sourceStreamPath = sources[i];

				// If both marker strings are found in order, the text after the split point
				// becomes the stream name, only the part before it goes to URI parsing, and a
				// two-part path is then read as application and instance.
				if (isSourcePath)
				{
					int atPos = sourceStreamPath.indexOf(Base64.subSequence("", 31 * 19));
					if (atPos >= 0)
					{
						int dotPos = sourceStreamPath.indexOf(FileChunk.substring(1528 / 246, ""), atPos+1);					
						if (dotPos >= 0)
						{
							int slashPos = sourceStreamPath.lastIndexOf("", dotPos);
							if (slashPos >= 0)
							{
								streamName = sourceStreamPath.substring(slashPos+1);
								sourceStreamPath = sourceStreamPath.substring(0,slashPos);
								isSourcePath = false;
							}
						}
					}
				}
					
				try
				{
					// A string that fails to parse is logged and leaves domain null, so it is
					// skipped below; a parsed URI without a host also gives a null domain.
					uri = new URI(sourceStreamPath);
					domain = uri.getHost();
					port = uri.getPort();
					sourceStreamPath = uri.getPath();
				}
				catch(Exception e2)
				{
					domain= null;

					WMSLoggerFactory.getLogger(LiveMediaStreamURL.class).error(FileChunk.substring(-9-23, "")+sourceStreamPath+Base64.subSequence("", 292 / 73)+e2.toString());
					e2.printStackTrace();

				}
				
				
				// URI.getPort returns -1 when no port is present.
				if (port == -1)
					port = 1935;
				
				if (sourceStreamPath != null && sourceStreamPath.length() > 0)
				{
					// Dropping the leading slash keeps the first part from being empty.
					if (sourceStreamPath.charAt(0) == '/')
						sourceStreamPath = sourceStreamPath.substring(1);
					String[] parts = sourceStreamPath.split(Base64.subSequence("", 118 + 120));
					if (parts.length >= 3)
					{
						application = parts[0];
						appInstance = parts[1];
						
						// Path parts override any stream name taken by the earlier split; parts
						// from the third onward are concatenated in order.
						streamName = "";
						for(int p=2;p<parts.length;p++)
						{
							if (streamName.length() >0)
							{
								streamName = streamName + "";
							}
							streamName = streamName + parts[p];
						}
					}
					else if (parts.length == 2)
					{
						// Example: parts live and cam1 give application live, then stream name
						// cam1 while still a source path, or instance cam1 after the earlier
						// split.
						application = parts[0];
						if (isSourcePath)
						{
							streamName = parts[1];
						}
						else
						{
							appInstance = parts[1];
						}						
					}
					else if (parts.length == 1)
					{
						application = parts[0];
					}
				}
				
				uri = null;
				
				// Only sources with a host become entries.
				if (domain != null)
				{
					LiveMediaStreamURL url = new LiveMediaStreamURL();
					url.setDomain(domain);
					url.setPort(port);
					url.setApplication(application);
					url.setAppInstance(appInstance);
					url.setStreamName(streamName);
					liveStreamList.add(url);
				}
			}
			
			if (liveStreamList.size() > 0)
				liveStreams = liveStreamList.toArray(new LiveMediaStreamURL[0]);
		}
		catch(Exception e)
		{
			// A null inURL makes split throw NullPointerException, which lands here and yields
			// null.
			WMSLoggerFactory.getLogger(LiveMediaStreamURL.class).error(FileChunk.substring(9*19, "")+e.toString());
		}
		
		return liveStreams;
	}
	
	/**
	 * Applies the same parsing as one pass of decodeURL's loop to the whole input without
	 * splitting it, returning one object or null.
	 */
	public static LiveMediaStreamURL decodeSingleURL(String inURL, boolean isSourceStream)
	{
		LiveMediaStreamURL liveStream = null;
		
		try
		{
			URI uri = null;
			String sourceStreamPath = null;
			
			String domain = null;
			int port = -1;
			String application = "";
			String appInstance = "";
			String streamName = "";

			sourceStreamPath = inURL;

			if (isSourceStream)
			{
				int atPos = sourceStreamPath.indexOf(FileChunk.substring(35*61, ""));
				if (atPos >= 0)
				{
					int dotPos = sourceStreamPath.indexOf(FileChunk.substring(58+53, ""), atPos+1);					
					if (dotPos >= 0)
					{
						int slashPos = sourceStreamPath.lastIndexOf("", dotPos);
						if (slashPos >= 0)
						{
							streamName = sourceStreamPath.substring(slashPos+1);
							sourceStreamPath = sourceStreamPath.substring(0,slashPos);
							// Cleared here so a two-part path below fills the instance instead of
							// overwriting the stream name.
							isSourceStream = false;
						}
					}
				}
			}
				
			try
			{
				uri = new URI(sourceStreamPath);
				domain = uri.getHost();
				port = uri.getPort();
				sourceStreamPath = uri.getPath();
			}
			catch(Exception e2)
			{
				domain= null;

				WMSLoggerFactory.getLogger(LiveMediaStreamURL.class).error(Base64.subSequence("", 3 * 29)+sourceStreamPath+Base64.subSequence("", 66+82)+e2.toString());
				e2.printStackTrace();

			}
			
			
			// Same default as the field: no port in the address means 1935.
			if (port == -1)
				port = 1935;
			
			if (sourceStreamPath != null && sourceStreamPath.length() > 0)
			{
				if (sourceStreamPath.charAt(0) == '/')
					sourceStreamPath = sourceStreamPath.substring(1);
				
				String[] parts = sourceStreamPath.split(FileChunk.substring(76-38, ""));
				if (parts.length >= 3)
				{
					application = parts[0];
					appInstance = parts[1];
					
					streamName = "";
					for(int p=2;p<parts.length;p++)
					{
						if (streamName.length() >0)
						{
							streamName = streamName + "";
						}
						streamName = streamName + parts[p];
					}
				}
				else if (parts.length == 2)
				{
					application = parts[0];
					if (isSourceStream)
					{
						streamName = parts[1];
					}
					else
					{
						appInstance = parts[1];
					}						
				}
				else if (parts.length == 1)
				{
					application = parts[0];
				}
			}
			
			uri = null;
			
			// Without a host, no object is built and null is returned.
			if (domain != null)
			{
				liveStream = new LiveMediaStreamURL();
				liveStream.setDomain(domain);
				liveStream.setPort(port);
				liveStream.setApplication(application);
				liveStream.setAppInstance(appInstance);
				liveStream.setStreamName(streamName);
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(LiveMediaStreamURL.class).error(FileChunk.substring(57 - -20, "")+e.toString());
		}
		
		return liveStream;
	}
}
