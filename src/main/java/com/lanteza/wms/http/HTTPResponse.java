package com.lanteza.wms.http;

import com.lanteza.wms.server.RtmpResponseMessage;

import java.io.OutputStream;

/**
 * HTTPResponse: the HTTP response of an HTTP provider, written into the server's response
 * message (status code, headers, body), which the response encoder puts on the wire.
 */
public class HTTPResponse implements IHTTPResponse
{
	/**
	 * Every call forwards to this message; this class keeps no state of its own.
	 */
	private RtmpResponseMessage responseMessage = null;

	public HTTPResponse(RtmpResponseMessage responseMessage)
	{
		this.responseMessage = responseMessage;
	}

	public void setHeader(String name, String value)
	{
		responseMessage.setHeader(name, value);
	}

	public void setResponseCode(int responseCode)
	{
		responseMessage.setResponseCode(responseCode);
	}

	public int getResponseCode()
	{
		return responseMessage.getResponseCode();
	}

	public OutputStream getOutputStream()
	{
		return responseMessage.getOutputStream();
	}

	public int getHeaderSize()
	{
		return responseMessage.getHeaderSize();
	}

	/**
	 * Exposes the underlying message for callers that need more than IHTTPResponse offers.
	 */
	public RtmpResponseMessage getResponseMessage()
	{
		return responseMessage;
	}
}
