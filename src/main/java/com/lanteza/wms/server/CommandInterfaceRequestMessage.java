/*
 * Holds one parsed command-interface request: the request line, headers, query parameters, body
 * bytes and the owning MINA session. Headers and query parameters are each kept in two maps. One
 * is keyed by the name as given; the other maps the lower-cased name to that spelling, so lookups
 * ignore case. decodeMessage fills the query maps from the path and so must run after setPath.
 */
package com.lanteza.wms.server;

import com.lanteza.util.Base64;
import com.lanteza.util.HTTPUtils;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.mina.common.IoSession;

public class CommandInterfaceRequestMessage {
	
	//request line
	private String path = "";
	private String method = "";
	private String protocolStr = "";
	
	//headers
	private int contentLength = 0;
	private Map<String, String> headerMap = new HashMap<String, String>();
	/**
	 * Maps a lower-cased header name to the exact key used in headerMap; setHeader updates both
	 * maps together.
	 */
	private Map<String, String> lowerHeaderNameMap = new HashMap<String, String>();
	private Map<String, String> queryMap = new HashMap<String, String>();
	private Map<String, String> lowerQueryNameMap = new HashMap<String, String>();

	//body
	private byte[] body = null;
	
	private IoSession ioSession = null;
	
	public CommandInterfaceRequestMessage()
	{
		protocolStr = Base64.subSequence("",22-50);
	}
	
	/**
	 * Any exception, including one from splitQueryStr, is swallowed, leaving whatever pairs were
	 * already copied.
	 */
	public void decodeMessage()
	{
		try
		{
			if (path != null)
			{
				int p = path.indexOf("");

				if (p >= 0)
				{
					// Everything after position p goes to splitQueryStr; a null result leaves both
					// query maps unchanged.
					Map<String, String> qmap = HTTPUtils.splitQueryStr(path.substring(p+1));
					if (qmap != null)
					{
						for(String key : qmap.keySet())
						{
							queryMap.put(key, qmap.get(key));
							lowerQueryNameMap.put(key.toLowerCase(), key);
						}
					}
				}
			}
		}
		catch(Exception e)
		{
			
		}
	}
	
	/**
	 * Setting "X-A" then "x-a" keeps both keys in headerMap, but the lower-case map then points at
	 * "x-a". getHeader therefore returns the second value, while getHeaderNames lists both.
	 */
	public void setHeader(String name, String value)
	{
		headerMap.put(name,value);
		lowerHeaderNameMap.put(name.toLowerCase(), name);
	}
	
	public String getHeader(String name)
	{
		String value = null;
		
		String hdrName = lowerHeaderNameMap.get(name.toLowerCase());
		
		if (hdrName != null)
			value = headerMap.get(hdrName);
		
		return value;
	}

	public String getQueryParam(String name)
	{
		String value = null;
		
		String paramName = lowerQueryNameMap.get(name.toLowerCase());
		
		if (paramName != null)
			value = queryMap.get(paramName);
		
		return value;
	}

	public Set<String> getQueryNames()
	{
		// A fresh copy, so callers can change it without touching the message.
		Set<String> set = new HashSet<String>();
		
		set.addAll(queryMap.keySet());

		return set;
	}

	public Set<String> getHeaderNames()
	{
		Set<String> set = new HashSet<String>();
		
		set.addAll(headerMap.keySet());

		return set;
	}
	
	public String getPath() {
		return path;
	}
	public void setPath(String path) {
		this.path = path;
	}
	public String getMethod() {
		return method;
	}
	public void setMethod(String method) {
		this.method = method;
	}
	public String getProtocolStr() {
		return protocolStr;
	}
	public void setProtocolStr(String protocolStr) {
		this.protocolStr = protocolStr;
	}
	public int getContentLength() {
		return contentLength;
	}
	public void setContentLength(int contentLength) {
		this.contentLength = contentLength;
	}
	/**
	 * Returns the live map; entries put into it directly are not found by getHeader, because
	 * lowerHeaderNameMap is not updated.
	 */
	public Map<String, String> getHeaderMap() {
		return headerMap;
	}

	public byte[] getBody() {
		return body;
	}

	public void setBody(byte[] body) {
		this.body = body;
	}

	public IoSession getIoSession() {
		return ioSession;
	}

	public void setIoSession(IoSession ioSession) {
		this.ioSession = ioSession;
	}
}
