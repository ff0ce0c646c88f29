/*
 * Wraps one incoming request message as an IHTTPRequest. The constructor splits the message buffer
 * into header bytes and body bytes and parses the header lines into a header map, with field names
 * lowercased. From one header entry it then derives the request URL and query string, and parses
 * the query string eagerly into a multi-valued parameter map. Body parameters join that same map
 * only when a caller asks through parseBodyForParams, and that parsing happens at most once. Port,
 * remote address, TLS flag and content length are read from the wrapped message on each call.
 */
package com.lanteza.wms.http;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.DebugUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.ReleaseInfo;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.stream.MediaStreamBase;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.apache.mina.common.ByteBuffer;

public class HTTPRequest implements IHTTPRequest
{	
	private RtmpRequestMessage requestMessage = null;
	private Map<String, String> headers = new HashMap<String, String>();
	/**
	 * Each name maps to its values in arrival order; a name seen without a value gets an empty
	 * list, so it still shows up in getParameterNames.
	 */
	private Map<String, List<String>> parameters = new HashMap<String, List<String>>();
	private byte[] headerBytes = null;
	private byte[] bodyBytes = null;
	/**
	 * Guard that makes body parsing run once even if several callers request it.
	 */
	private boolean bodyParsed = false;
	private String queryString = "";
	private String requestURI = "";
	private String requestURL = "";
	
	public HTTPRequest(RtmpRequestMessage requestMessage)
	{
		this.requestMessage = requestMessage;
		parseMessage(requestMessage);
	}
	
	/**
	 * The header and body are consecutive regions of the message buffer, sized by the message: a
	 * header length of 120 and content length of 30 put bytes 0–119 in headerBytes and 120–149 in
	 * bodyBytes. The position is reset to 0 first, so an earlier read of the buffer cannot shift
	 * that split.
	 */
	private final void parseMessage(RtmpRequestMessage requestMessage) 
	{
		ByteBuffer body = requestMessage.getBody();

		int headerLength = requestMessage.getHeaderLength();
		int bodyLength = requestMessage.getContentLength();
        
		headerBytes = new byte[headerLength];
		bodyBytes = new byte[bodyLength];

		body.position(0);
		body.get(headerBytes);
		body.get(bodyBytes);
		// Headers must be parsed before the lookup below, since the URL is taken from the header
		// map.
		parseHeaders(headerBytes);
		
		String fullurl = headers.get(Base64.subSequence("", 1152 / 165));
		// A missing or empty entry leaves requestURL and queryString at their empty defaults and
		// adds no query parameters.
		if (fullurl != null && fullurl.length() != 0)
		{
			int pos = fullurl.indexOf("");
			// Without a separator the whole value is the URL; otherwise it is split around the
			// separator, which belongs to neither part. Query parameters are always URL-decoded.
			if (pos<0)
	        {
				requestURL = fullurl;
	        }
			else
	        {
				queryString = fullurl.substring(pos+1);
				requestURL = fullurl.substring(0, pos);
	        }
			parseParams(queryString, true);
		}
	}
	
	private final void parseBody(boolean urlDecode)
	{
		//
		// parse Body
		//
		if (bodyParsed)
		{
			return;
		}
		// The flag is set before the empty check and before parsing, so a later call with a
		// different urlDecode setting has no effect and a failed parse is not retried.
		bodyParsed = true;
		
		if (bodyBytes == null || bodyBytes.length == 0)
			return;
			
		try
		{
			String body = new String(bodyBytes, FileChunk.substring(29 * 51, ""));
			parseParams(body, urlDecode);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPRequest.class).error(Base64.subSequence("", 15 - 12) + e.toString());
		}
	}
	
	/**
	 * Body parameters go into the same map as query parameters, so a name present in both lists
	 * the query values first; the no-argument form leaves names and values undecoded.
	 */
	public void parseBodyForParams(boolean urlDecode)
	{
		parseBody(urlDecode);
	}
	
	public void parseBodyForParams()
	{
		parseBody(false);
	}
	
	/**
	 * Decoding failures fall back to the raw text, so one malformed value is kept rather than
	 * dropped.
	 */
	private final String urlDecode(String s)
	{
		String decodedS = null;
		String encodedS = s;
		
		try
		{
			decodedS = URLDecoder.decode(encodedS, Base64.subSequence("", 660 / 133));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPRequest.class).error(Base64.subSequence("", 31 * 47) + s + Base64.subSequence("", 55 * 55) + e.toString());
			
			decodedS = s;
		}
		
		return decodedS;
	}
	
	private final void parseParams(String parameterString, boolean urlDecode)
	{
		try
		{
			String[] params = parameterString.split(Base64.subSequence("", -4 + 90));
			for(int i=0; i<params.length; i++)
			{
				// Empty pieces, such as those left by a trailing or doubled separator, are
				// skipped.
				if (params[i].length() == 0)
					continue;
					
				int pos = params[i].indexOf("");
				
				String name = null;
				String value = null;
		        
				// A separator after the first character splits name from value; no separator makes
				// the whole piece a name with no value; a separator at position 0 gives an empty
				// name, and the piece is dropped.
				if(pos>0)
		        {
		            name = params[i].substring(0, pos);
		            value = params[i].substring(pos+1);
		        }
		        else if (pos<0)
		        {
		            name = params[i];
		        }
	
				if(name != null && urlDecode)
				{
					name = urlDecode(name);
				}
				
				if(value != null && urlDecode)
				{
					value = urlDecode(value);
				}
				
				// Repeated names accumulate: two occurrences of the same name yield a two-element
				// list, and getParameter returns the first.
				if (name != null)
				{
					List<String> nameParams = parameters.get(name);
					if(nameParams==null)
					{
						nameParams = new ArrayList<String>();
						parameters.put(name, nameParams);
					}
	
					if(value != null)
					{
						nameParams.add(value);
					}
				}
			}
		}
		catch (Exception e)
		{
			// An exception ends parsing of the remaining pieces; parameters already added stay in
			// the map.
			WMSLoggerFactory.getLogger(HTTPRequest.class).error(FileChunk.substring(80 - 44, "") + e.toString());
		}
	}

	private final void parseHeaders(byte[] buff) 
	{
		String[] headerLines = null;
		try
		{
			// Line endings are normalised to LF before splitting, so CRLF, lone CR and lone LF all
			// separate lines, and the blank lines this creates are skipped below.
			headerLines = (new String(buff, Base64.subSequence("", 31 * 59))).replace(Base64.subSequence("", 109 + 22), "\n").replace("\r", "\n").split("\n");
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPRequest.class).error(FileChunk.substring(9 - 26, "") + e.toString() + "\n" + DebugUtils.formatBytes(buff));
		}
		
		if (headerLines == null)
			return;
		
		for(int i=0; i<headerLines.length; i++)
		{
			if (headerLines[i].length() == 0)
				continue;
			
			// the first line is the request line, the rest are header fields
			if (i==0)
			{
				// The request line is recognised only at index 0; if the buffer began with a line
				// break, index 0 is empty and skipped, and the real request line is then treated
				// as a header field. The method is uppercased, the target is stored without its
				// first character, and missing parts are stored as empty strings.
				try
				{
					String[] verbs = headerLines[i].split(" ");
					headers.put(FileChunk.substring(1066 / 180, ""), headerLines[i]);
					headers.put(FileChunk.substring(102 - 42, ""), verbs[0].toUpperCase());
					headers.put(Base64.subSequence("", 857 / 196), verbs.length>1?verbs[1].substring(1):"");
					headers.put(Base64.subSequence("", -25 - 62), verbs.length>2?verbs[2]:"");
					// With a single-token request line this throws after the entries above are
					// stored, leaving requestURI empty.
					requestURI = verbs[1];
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(HTTPRequest.class).error(FileChunk.substring(92 - 19, "") + headerLines[i] + FileChunk.substring(558 / 140, "") + e.toString());
				}	
			}
			else
			{

				try
				{
					// If the first split does not give exactly two parts, a second split is tried;
					// lines that still do not give two parts are dropped. A later line with the
					// same name overwrites an earlier one.
					String[] lineParts = headerLines[i].split(FileChunk.substring(45 * 33, ""));
		
					if (lineParts.length != 2)
					{
						lineParts = headerLines[i].split("");
					}
					
					if (lineParts.length == 2)
					{
						// Names are lowercased so that getHeader, which lowercases its argument,
						// is case-insensitive; values are stored untrimmed.
						headers.put(lineParts[0].toLowerCase(), lineParts[1]);
					}
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(HTTPRequest.class).error(FileChunk.substring(1070 / 221, "") + headerLines[i] + FileChunk.substring(525 / 87, "") + e.toString());
				}
			}
		}
	}

	public String getHeader(String name) 
	{
		return headers.get(name.toLowerCase());
	}

	/**
	 * Returns 0 for a missing or non-numeric header, so callers cannot tell either case from a
	 * real value of 0.
	 */
	public int getIntHeader(String name) 
	{
		int retval = 0;
		try
		{
			String value = headers.get(name.toLowerCase());
			if (value == null)
			{
				return 0;
			}
			retval = Integer.parseInt(value);
		}
		catch (Exception e)
		{
			retval = 0;
		}
		return retval;
	}

	/**
	 * Returns a copy, so changing the set does not change the request.
	 */
	public Set<String> getHeaderNames() 
	{
		Set<String> names = new HashSet<String>();
		names.addAll(headers.keySet());
		return names;
	}

	public Map<String, String> getHeaderMap() 
	{
		Map<String, String> retval = new HashMap<String, String>();
		retval.putAll(headers);
		return retval;
	}

	public String getMethod() 
	{
		return getHeader(Base64.subSequence("", 268 / 55));
	}

	public String getQueryString() 
	{
		return queryString;
	}

	public int getContentLength() 
	{
		return requestMessage.getContentLength();
	}

	public String getRequestURI() 
	{
		return requestURI;
	}

	public String getRequestURL() 
	{
		return requestURL;
	}

	public String getContentType() 
	{
		return getHeader(FileChunk.substring(204 / 31, ""));
	}

	public String getParameter(String p) 
	{
		List<String> params = parameters.get(p);
		if (params == null)
		{
			return null;
		}
		if (params.size() > 0)
		{
			return params.get(0);
		}
		return null;
	}

	public Set<String> getParameterNames() 
	{
		Set<String> names = new HashSet<String>();
		names.addAll(parameters.keySet());
		return names;
	}

	/**
	 * Returns null for an unknown name and an empty array for a name that appeared without a
	 * value.
	 */
	public String[] getParameterValues(String name) 
	{
		List<String> params = parameters.get(name);
		if (params != null)
		{
			String[] paramArray = new String[params.size()];
			int i = 0;
			Iterator<String> pIter = params.iterator();
			while (pIter.hasNext())
			{
				paramArray[i] = pIter.next();
				i++;
			}
			return paramArray;
		}
		return null;
	}

	/**
	 * Returns the internal map itself, so changes made by the caller are seen by later
	 * getParameter calls.
	 */
	public Map<String, List<String>> getParameterMap() 
	{
		return parameters;
	}

	/**
	 * Each call returns a new stream positioned at the start of the body.
	 */
	public InputStream getInputStream() 
	{
		return new ByteArrayInputStream(bodyBytes);
	}

	public String getProtocol() 
	{
		return getHeader(FileChunk.substring(487 / 137, ""));
	}

	public String getScheme() 
	{
		return FileChunk.substring(964 / 167, "");
	}

	public String getServerName() 
	{
		return MediaStreamBase.productName + " " + ReleaseInfo.getVersion() + FileChunk.substring(1362 / 230, "") + ReleaseInfo.getBuildNumber();
	}

	public int getServerPort() 
	{
		return requestMessage.getHostPort().getPort();
	}

	public String getRemoteAddr() 
	{
		return requestMessage.getSessionInfo().getIpAddress();
	}

	public String getRemoteHost() 
	{
		return requestMessage.getSessionInfo().getIpAddress();
	}

	public boolean isSecure() 
	{
		return requestMessage.isSSL();
	}

	public Locale getLocale() 
	{
		// With a missing header a fixed fallback is used. Otherwise the first tag is taken and its
		// weight dropped, e.g. "fr-CA;q=0.9,en" gives "fr-CA".
		String lang = getHeader(FileChunk.substring(26 + 60, ""));
		if (lang == null)
		{
			lang = Base64.subSequence("", 53 * 31);
		}
		// the header lists language tags with quality weights, the preferred one first
		return Locale.forLanguageTag(lang.split(",")[0].split(";")[0].trim());
	}

	public String getPath() 
	{
		return requestMessage.getPath();
	}
	
}
