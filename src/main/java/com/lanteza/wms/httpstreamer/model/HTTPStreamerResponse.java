/*
 * Adapts the server's response message to the HTTP response interface: each method passes its call
 * straight to the wrapped message, so headers, response code and body all end up there.
 */
package com.lanteza.wms.httpstreamer.model;

import com.lanteza.wms.http.IHTTPResponse;
import com.lanteza.wms.server.RtmpResponseMessage;

import java.io.OutputStream;

/**
 * The HTTP response of an HTTP streaming request, written into the server's response message.
 */
public class HTTPStreamerResponse implements IHTTPResponse
{
	/**
	 * Set once at construction; a null here makes every method throw.
	 */
	private RtmpResponseMessage responseMessage = null;

	public HTTPStreamerResponse(RtmpResponseMessage responseMessage)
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

	public OutputStream getOutputStream()
	{
		return responseMessage.getOutputStream();
	}

	public int getHeaderSize()
	{
		return responseMessage.getHeaderSize();
	}
}
