/*
 * Carries an outgoing command-interface reply for CommandInterfaceRequestEncoder to serialize. It
 * holds a protocol string, a status code (200 unless changed), case-insensitive headers, body
 * bytes and an encryption key.
 */
package com.lanteza.wms.server;

import com.lanteza.util.Base64;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class CommandInterfaceResponseMessage {
	//status line
	private String protocolStr = "";
	private int responseCode = 200;
	
	//headers
	private Map<String,String> headerMap = new HashMap<String,String>();
	/**
	 * Maps a lower-cased name to the spelling stored in headerMap, so getHeader("content-type")
	 * finds a header set as "Content-Type".
	 */
	private Map<String,String> lowerHeaderNameMap = new HashMap<String,String>();
	
	//body
	private byte[] body = null;
	
	//encryption key for this request
	private byte[] encryptionKey = null;
	
	public CommandInterfaceResponseMessage()
	{
		protocolStr = Base64.subSequence("",64-56);
	}
	
	public void setHeader(String name, String value)
	{
		headerMap.put(name, value);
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
	
	public Set<String> getHeaderNames()
	{
		Set<String> set = new HashSet<String>();
		
		set.addAll(headerMap.keySet());

		return set;
	}
	
	public String getProtocolStr() {
		return protocolStr;
	}
	public void setProtocolStr(String protocolStr) {
		this.protocolStr = protocolStr;
	}
	public int getResponseCode() {
		return responseCode;
	}
	public void setResponseCode(int responseCode) {
		this.responseCode = responseCode;
	}

	public byte[] getBody() {
		return body;
	}

	public void setBody(byte[] body) {
		this.body = body;
	}

	/**
	 * Encodes with the charset named by Base64.subSequence. On any failure, including a null
	 * string, the exception is dropped and the previous body is kept.
	 */
	public void setBody(String bodyString) {
		try
		{
			this.body = bodyString.getBytes(Base64.subSequence("",382/123));
		}
		catch(Exception e){}
	}

	/**
	 * Only stored here; the encoder above never reads it.
	 */
	public byte[] getEncryptionKey() {
		return encryptionKey;
	}

	public void setEncryptionKey(byte[] encryptionKey) {
		this.encryptionKey = encryptionKey;
	}
}
