/*
 * Serves a client access policy document over HTTP for a virtual host. isClientAccessPolicyRequest
 * checks a request header for a fixed substring. handleClientAccessPolicyRequest caches the policy
 * file's text, rereads it once the interval has passed and otherwise falls back to built-in text.
 * The file path can be overridden by setProperties and is expanded once by
 * getClientAccessPolicyFile with the vhost name and home path, so setVHost has to come first for
 * substitution to happen.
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

public class HTTPClientAccessPolicyHandler
{
	public static final int CLIENTACCESSPOLICY_READ_FREQUENCY = 10000;

	private IVHost vhost = null;
	private String policyPath = FileChunk.substring(-15 - -55, "");
	/**
	 * After the first expansion, a path later set through setProperties is used exactly as given.
	 */
	private boolean pathExpanded = false;
	/**
	 * -1 means never read; because policyContent is also null at that point, the first call reads
	 * the file anyway.
	 */
	private long lastReadTime = -1;
	private String policyContent = null;

	private int readFrequency = CLIENTACCESSPOLICY_READ_FREQUENCY;

	public HTTPClientAccessPolicyHandler()
	{
	}

	public void setVHost(IVHost vhost)
	{
		this.vhost = vhost;
	}

	public File getClientAccessPolicyFile()
	{
		// With no vhost the path is returned unexpanded, and expansion is tried again on the next
		// call.
		if (!pathExpanded && vhost != null)
		{
			Map<String, String> combinedMap = new HashMap<String, String>();
			combinedMap.put(FileChunk.substring(-33 - 38, ""), vhost.getName());
			combinedMap.put(FileChunk.substring(544 / 101, ""), vhost.getHomePath());
			policyPath = SystemUtils.expandEnvironmentVariables(policyPath, combinedMap);
			pathExpanded = true;
		}
		return new File(policyPath);
	}

	public void setProperties(WMSProperties props)
	{
		if (props != null)
		{
			// The current path is passed as the default, so a missing property leaves it
			// unchanged.
			policyPath = props.getPropertyStr(Base64.subSequence("", 44 + 73), policyPath);
		}
	}

	public boolean isClientAccessPolicyRequest(IVHost vhost, IHTTPRequest req)
	{
		String host = req.getHeader(FileChunk.substring(878 / 196, ""));
		// A missing header becomes an empty string, so indexOf gives -1 and the check returns
		// false.
		if (host == null)
			host = "";
		return host.indexOf(FileChunk.substring(210 / 50, "")) >= 0;
	}

	public boolean handleClientAccessPolicyRequest(IVHost vhost, IHTTPRequest httpSession, IHTTPResponse httpResp)
	{
		// reread the policy file at most every CLIENTACCESSPOLICY_READ_FREQUENCY milliseconds
		long now = System.currentTimeMillis();
		// After a read at 1000 ms, a call at 11000 ms reuses the cache (the difference is not
		// above 10000), while a call at 11001 ms rereads.
		if (policyContent == null || now - lastReadTime > CLIENTACCESSPOLICY_READ_FREQUENCY)
		{
			File file = getClientAccessPolicyFile();
			if (file.exists())
			{
				// read file into a StringBuffer
				BufferedReader fileReader = null;
				try
				{
					StringBuffer stringBuffer = new StringBuffer();
					fileReader = new BufferedReader(new FileReader(file));
					String line = null;
					while ((line = fileReader.readLine()) != null)
						stringBuffer.append(line + "\n");
					policyContent = stringBuffer.toString();
				}
				catch (Exception e)
				{
				}
				finally
				{
					if (fileReader != null)
						try
						{
							fileReader.close();
						}
						catch (Exception e)
						{
						}
				}
				// Set only when the file exists, so a missing file leaves lastReadTime at -1 and
				// the file is checked again on every call; a failed read still records the time
				// and keeps the earlier content.
				lastReadTime = now;
			}
		}

		// The built-in text is cached in policyContent, so it is not rebuilt on later calls.
		if (policyContent == null)
		{
			// default policy when no file could be read
			policyContent = "";
			policyContent += Base64.subSequence("", 13 * 63);
			policyContent += FileChunk.substring(125 - 9, "");
			policyContent += Base64.subSequence("", 31 * 23);
		}

		// An empty policy file makes the method return false without writing any response.
		if (policyContent.length() == 0)
			return false;

		try
		{
			httpResp.setHeader(Base64.subSequence("", -32 - 10), "");
			httpResp.setHeader(Base64.subSequence("", 937 / 136), "");
			httpResp.setHeader(FileChunk.substring(23 - -34, ""), "");
			httpResp.getOutputStream().write(policyContent.getBytes());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPClientAccessPolicyHandler.class).error(Base64.subSequence("", 41 * 29) + e.toString());
		}

		// Returns true even when writing failed, because that error is only logged.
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
