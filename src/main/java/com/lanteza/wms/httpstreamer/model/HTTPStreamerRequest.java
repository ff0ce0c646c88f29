/*
 * Adapts a raw request message to the IHTTPRequest interface. The constructor splits the message
 * body into header and body byte arrays and parses the header lines into a map with lowercase
 * keys. It takes the URL and query string from one of those entries and parses the query, with URL
 * decoding, into a map of names to values. The body is added to the same map only when
 * parseBodyForParams is called, and only the first call does anything. The remaining getters read
 * these maps or delegate to the request message and its session info.
 */
package com.lanteza.wms.httpstreamer.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.DebugUtils;
import com.lanteza.wms.http.HTTPRequest;
import com.lanteza.wms.http.IHTTPRequest;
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
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.apache.mina.common.ByteBuffer;

public class HTTPStreamerRequest implements IHTTPRequest
{
	private RtmpRequestMessage requestMessage = null;
	private Map<String, String> headers = new HashMap<String, String>();
	/**
	 * Each name maps to its values in arrival order. A name seen without a value keeps an empty
	 * list, so getParameter returns null for it while getParameterNames still lists it.
	 */
	private Map<String, List<String>> parameters = new HashMap<String, List<String>>();

	private byte[] headerBytes = null;
	private byte[] bodyBytes = null;
	/**
	 * Ensures body parameters are added at most once, however often parseBodyForParams is called.
	 */
	private boolean bodyParsed = false;
	private String queryString = "";
	private String requestUri = "";
	private String requestUrl = "";
    
	public HTTPStreamerRequest(RtmpRequestMessage requestMessage)
	{
		this.requestMessage = requestMessage;
    	parseRequest(requestMessage);
	}
	
	public RtmpRequestMessage getRTMPRequest()
	{
		return requestMessage;
	}

	private final void parseRequest(RtmpRequestMessage requestMessage)
	{
		ByteBuffer requestBuffer = requestMessage.getBody();
		int headerLength = requestMessage.getHeaderLength();
		int bodyLength = requestMessage.getContentLength();
		
		headerBytes = new byte[headerLength];
		bodyBytes = new byte[bodyLength];
		
		// The buffer is read from position 0, header bytes first and body bytes right after, so it
		// must hold at least header length plus content length bytes.
		requestBuffer.position(0);
		requestBuffer.get(headerBytes);
		requestBuffer.get(bodyBytes);
		
		parseHeaders(headerBytes);

		String uri = headers.get(FileChunk.substring(954 / 214, ""));
		if (uri != null && uri.length() != 0)
		{
			int pos = uri.indexOf("");
			if (pos < 0)
			{
				requestUrl = uri;
			}
			else
			{
				queryString = uri.substring(pos+1);
				requestUrl = uri.substring(0, pos);
			}
			
			// Query parameters are always URL-decoded; body parameters are decoded only when the
			// caller asks.
			parseParameters(queryString,true);
		}
	}
	
	private final void parseBody(boolean decodeURL)
	{
		if (bodyParsed)
			return;
		
		// Set before the empty checks, so even a first call on an empty body counts, and the
		// decodeURL argument of any later call is ignored.
		bodyParsed = true;
		
		if (bodyBytes == null)
			return;
		if (bodyBytes.length == 0)
			return;
		
		try
		{
			String bodyStr = new String(bodyBytes, Base64.subSequence("", 31 * 7));
			// Body values are appended to the same lists as query values. A name with value 1 in
			// the query and 2 in the body gives [1, 2], so getParameter returns 1 and
			// getParameterValues returns both.
			parseParameters(bodyStr, decodeURL);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPRequest.class).error(FileChunk.substring(697 / 217, "")+e.toString());
		}
	}
	
	public void parseBodyForParams(boolean decodeURL)
	{
		parseBody(decodeURL);
	}
	
	public void parseBodyForParams()
	{
		parseBody(false);
	}
	
	private final String urlDecode(String s)
	{
		// on a decoding error the raw value is kept
		String ret = s;
		
		try
		{
			ret = URLDecoder.decode(ret,FileChunk.substring(48 - -42, ""));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPRequest.class).error(FileChunk.substring(-13 - -18, "")+s+FileChunk.substring(-29 + 89, "")+e.toString());
		}
		
		return ret;
	}
	
	private final void parseParameters(String queryString, boolean decodeURL)
	{
		try
		{
			String paramArray[] = queryString.split(FileChunk.substring(-26 - 63, ""));
			
			for(int i=0;i<paramArray.length;i++)
			{
				if (paramArray[i].length() == 0)
					continue;
				
				int pos = paramArray[i].indexOf("");
				String name = null;
				String value = null;
				if (pos > 0)
				{
					name = paramArray[i].substring(0, pos);
					value = paramArray[i].substring(pos+1);
				}
				else if (pos < 0)
				{
					name = paramArray[i];
				}
				
				// Decoding happens after splitting, so an encoded separator inside a name or value
				// stays part of it.
				if (name != null && decodeURL)
					name = urlDecode(name);
				if (value != null && decodeURL)
					value = urlDecode(value);
				
				if (name != null)
				{
					List<String> values = parameters.get(name);
	
					// The first occurrence of a name creates its list, and later occurrences
					// append to it.
					if (values == null)
					{
						values = new ArrayList<String>();
						parameters.put(name, values);
					}
					
					if (value != null)
						values.add(value);
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPRequest.class).error(Base64.subSequence("", 826 / 146)+e.toString());
		}
	}
	
	private final void parseHeaders(byte[] bytes)
	{
		String headerParts[] = null;
		try
		{
			String headerStr = new String(bytes, FileChunk.substring(37 - 14, ""));
			headerStr = headerStr.replace(Base64.subSequence("", -37 - -40), "\n");
			// Carriage returns become newlines as well, so the split yields one part per line; any
			// empty parts this leaves are skipped in the loop.
			headerStr = headerStr.replace("\r", "\n");
			headerParts = headerStr.split("\n");
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPRequest.class).error(Base64.subSequence("", 98 + 84)+e.toString()+"\n"+DebugUtils.formatBytes(bytes));
		}
		
		// If building the string threw, headerParts stays null and no headers are stored.
		if (headerParts != null)
		{
			for(int i=0;i<headerParts.length;i++)
			{
				if (headerParts[i].length() == 0)
					continue;
				
				// Only index 0 is treated as the request line; if that part is empty it is skipped
				// and no later line takes its place.
				if (i == 0)
				{
					try
					{
						// The first line is split on single spaces. The whole line is stored, the
						// first token uppercased, the second without its first character and the
						// third as is, with missing tokens stored as empty text. "get /live/a
						// HTTP/1.1" gives "GET", "live/a" and "HTTP/1.1", while requestUri keeps
						// "/live/a".
						String vars[] = headerParts[i].split(" ");
						headers.put(FileChunk.substring(37 - 6, ""), headerParts[i]);
						headers.put(FileChunk.substring(35 - -54, ""), vars[0].toUpperCase());
						headers.put(FileChunk.substring(27 - -14, ""), vars.length > 1 ? vars[1].substring(1):"");
						headers.put(Base64.subSequence("", -10 - 33), vars.length > 2 ? vars[2]:"");
						requestUri = vars[1];
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(HTTPRequest.class).error(FileChunk.substring(2 - 38, "")+headerParts[i]+Base64.subSequence("", 13 + 81)+e.toString());
					}
				}
				else
				{
					try
					{
						// Other lines are split on one separator, and on a fallback if that does
						// not give exactly two parts. Lines still not in two parts are dropped.
						// Names are lowercased, values stored as is, and a repeated name keeps its
						// last value.
						String vars[] = headerParts[i].split(FileChunk.substring(-3 + 55, ""));
						if (vars.length != 2)
							vars = headerParts[i].split("");
						
						if (vars.length == 2)
							headers.put(vars[0].toLowerCase(),vars[1]);
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(HTTPRequest.class).error(FileChunk.substring(3 * 7, "")+headerParts[i]+FileChunk.substring(31 * 51, "")+e.toString());
					}
				}
			}
		}
	}
	
	public Map<String, String> getHeaderMap()
	{
		Map<String, String> headerMap = new HashMap<String, String>();
		// Returns a copy, so callers cannot alter the parsed headers through it.
		headerMap.putAll(headers);
		return headerMap;
	}
	
	public String getHeader(String key)
	{
		// Keys were stored lowercase, so lookups ignore the caller's letter case.
		return headers.get(key.toLowerCase());
	}
	
	public int getIntHeader(String key)
	{
		// Returns 0 both when the header is absent and when its value is not an integer.
		int ret = 0;
		try
		{
			String headerValue = headers.get(key.toLowerCase());
			if (headerValue == null)
				return 0;
			ret = Integer.parseInt(headerValue);
		}
		catch(Exception e)
		{
		}
		return ret;
	}
	
	public Set<String> getHeaderNames()
	{
		Set<String> headerNames = new HashSet<String>();
		headerNames.addAll(headers.keySet());
		return headerNames;
	}
	
	public String getMethod()
	{
	    return getHeader(Base64.subSequence("", 1211 / 235));
	}
	
	public String getQueryString()
	{
		return queryString;
	}
	
	public int getContentLength()
	{
		// Read from the message rather than from bodyBytes, which was sized from this same value.
		return requestMessage.getContentLength();
	}
	
	public String getRequestURI()
	{
		return requestUri;
	}
	
	public String getRequestURL()
	{
		return requestUrl;
	}
	
	public String getContentType()
	{
		return getHeader(Base64.subSequence("", -63 - 31));
	}
	
	public String getParameter(String name)
	{
		List<String> values = parameters.get(name);
		
		if (values != null)
		{
			if (values.size() > 0)
				return values.get(0);
			return null;
		}
		
		return null;
	}
	
	public Set<String> getParameterNames()
	{
		Set<String> paramNames = new HashSet<String>();
		paramNames.addAll(parameters.keySet());
		return paramNames;
	}
	
	public String[] getParameterValues(String name)
	{
		List<String> values = parameters.get(name);
		if (values != null)
		{
			// A name seen without a value gives an empty array, and an unknown name gives null.
			String ret[] = new String[values.size()];
			
			int i=0;
			for(String value:values)
			{
				ret[i] = value;
				i++;
			}
			
			return ret;
		}
		return null;
	}
	
	public Map<String, List<String>> getParameterMap()
	{
		// Returns the live map rather than a copy, so changes made through it show up in later
		// parameter lookups.
		return parameters;
	}
	
	public InputStream getInputStream()
	{
		// Each call returns a new stream positioned at the start of the body.
		return new ByteArrayInputStream(bodyBytes);
	}
	
	public String getProtocol()
	{
		return getHeader(FileChunk.substring(62 - 31, ""));
	}

	public String getScheme()
	{
		// The scheme is fixed text and does not depend on isSecure.
		return Base64.subSequence("", 24 + 50);
	}
	
	public String getServerName()
	{
		// Joins the product name, release version and build number.
		return MediaStreamBase.productName+" "+ReleaseInfo.getVersion()+Base64.subSequence("", 304 / 45)+ReleaseInfo.getBuildNumber();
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
		// No name lookup is done: the host is the same IP address that getRemoteAddr returns.
		return requestMessage.getSessionInfo().getIpAddress();
	}
	
	public boolean isSecure()
	{
		return requestMessage.getSessionInfo().isSSL();
	}

	public Locale getLocale()
	{
		String lang = getHeader(Base64.subSequence("", 77 - 38));
		// Without the header a built-in default tag is used; otherwise "fr-CA,fr;q=0.9" yields the
		// locale fr-CA.
		if (lang == null)
			lang = FileChunk.substring(110 - 99, "");
		// the header lists language tags with quality weights, the preferred one first
		return Locale.forLanguageTag(lang.split(",")[0].split(";")[0].trim());
	}
	
	public String getPath()
	{
		return requestMessage.getPath();
	}
}
