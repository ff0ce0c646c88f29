package com.lanteza.wms.http;

import java.io.OutputStream;

/**
 * IHTTPResponse: the HTTP response to a request: status code, headers and body.
 */
public interface IHTTPResponse
{
	public void setHeader(String name, String value);

	public void setResponseCode(int responseCode);

	public OutputStream getOutputStream();

	public int getHeaderSize();
}
