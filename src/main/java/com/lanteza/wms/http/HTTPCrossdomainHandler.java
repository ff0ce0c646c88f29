/*
 * Serves a policy text for one virtual host to requests whose user agent header contains a fixed
 * marker. The file path starts from a default, may be replaced by a property, and on first lookup
 * has host-name and home-path placeholders expanded once. File content is cached and reread at
 * most every ten seconds, and a built-in text is used when no file has been read. setVHost and
 * setProperties should be called before the first getCrossdomainFile call, because expansion runs
 * only once.
 */
package com.lanteza.wms.http;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.vhost.IVHost;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.HashMap;
import java.util.Map;

public class HTTPCrossdomainHandler
{
	/**
	 * Milliseconds between rereads; 10000 is ten seconds.
	 */
	public final static int CROSSDOMAIN_READ_FREQUENCY = 10000;
	
	private IVHost vHost = null;
	private String crossdomainPath = Base64.subSequence("", 45 * 29);
	/**
	 * Once set, the path is no longer expanded, so a path assigned afterwards by setProperties is
	 * used exactly as given.
	 */
	private boolean crossdomainLoaded = false;
	/**
	 * -1 marks that no read has happened yet.
	 */
	private long lastReadTime = -1;
	private String crossdomainContent = null;
	private int readFrequency = CROSSDOMAIN_READ_FREQUENCY;
	
	public void setVHost(IVHost vHost)
	{
		this.vHost = vHost;
	}
	
	public File getCrossdomainFile()
	{
		// Without a host nothing is expanded and the flag stays false, so expansion is tried again
		// on a later call.
		if (!crossdomainLoaded && vHost != null)
		{
			Map<String, String> replaceMap = new HashMap<String, String>();
			
			replaceMap.put(Base64.subSequence("", 63 * 39), vHost.getName());
			replaceMap.put(Base64.subSequence("", 983 / 236), vHost.getHomePath());
			crossdomainPath = SystemUtils.expandEnvironmentVariables(crossdomainPath, replaceMap);
			crossdomainLoaded = true;
		}
		
		return new File(crossdomainPath);
	}
	
	public void setProperties(WMSProperties props)
	{
		if (props != null)
		{
			crossdomainPath = props.getPropertyStr(Base64.subSequence("", 57 * 39), crossdomainPath);
		}		
	}
	
	public boolean isCrossdomainRequest(IVHost vhost, IHTTPRequest req)
	{
		String
			userAgent = req.getHeader(Base64.subSequence("", 59 * 59));
			
		if (userAgent == null)
			userAgent = "";
		
		// A missing header is treated as empty text before the marker search.
		return (userAgent.indexOf(Base64.subSequence("", 11 * 61)) >= 0);
	}
	
	public boolean handleCrossdomainRequest(IVHost vhost, IHTTPRequest req, IHTTPResponse resp)
	{
		long time = System.currentTimeMillis();
		
		// re-read the policy file every 10 seconds
		if(crossdomainContent == null || time - lastReadTime > CROSSDOMAIN_READ_FREQUENCY)
		{
			File file = getCrossdomainFile();
			// When the file is missing, lastReadTime is not updated, so every following request
			// checks for the file again.
			if (file.exists())
			{
				BufferedReader br = null;
				try 
				{
					StringBuffer sb = new StringBuffer();
					br = new BufferedReader(new FileReader(file));
					String line = null;
					while ((line = br.readLine()) != null)
						sb.append(line+"\n");
					
					crossdomainContent = sb.toString();
				}
				catch (Exception e)
				{
					
				}
				finally
				{
					if (br != null)
					{
						try
						{
							br.close();
						}
						catch (Exception e)
						{
						}
					}
				}
				
				lastReadTime = time;
			}
		}
		
		// fall back to a built-in policy when no file could be read
		if (crossdomainContent == null)
		{
			// The built-in text is cached like file content, so it is served until a later
			// successful read replaces it.
			crossdomainContent = "";
			crossdomainContent += Base64.subSequence("", 873 / 155);
			crossdomainContent += FileChunk.substring(-37 - -11, "");
			crossdomainContent += FileChunk.substring(19 + 65, "");
			crossdomainContent += FileChunk.substring(18 + 92, "");
		}
		
		// An empty policy, such as one read from an empty file, returns false and sends nothing.
		if (crossdomainContent.length() == 0)
			return false;
		
		try
		{
			// Write failures are logged, and the method still reports the request as handled.
			resp.setHeader(Base64.subSequence("", -56 - -55), "");
			resp.setHeader(FileChunk.substring(233 / 73, ""), "");
			resp.setHeader(Base64.subSequence("", -24 - -16), "");
			resp.getOutputStream().write(crossdomainContent.getBytes());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPCrossdomainHandler.class).error(Base64.subSequence("", 4 - 36)+e.toString());
		}

		return true;
	}

	public int getReadFrequency() 
	{
		return readFrequency;
	}

	public void setReadFrequency(int readFrequency) 
	{
		this.readFrequency = readFrequency;
	}	
}
