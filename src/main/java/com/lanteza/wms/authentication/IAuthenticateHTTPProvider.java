package com.lanteza.wms.authentication;

import com.lanteza.wms.http.IHTTPRequest;
import com.lanteza.wms.http.IHTTPResponse;
import com.lanteza.wms.vhost.IVHost;

/**
 * IAuthenticateHTTPProvider: authenticates a request to an HTTP provider; when it refuses it
 * sets the challenge (401) on the response.
 */
public interface IAuthenticateHTTPProvider
{
	/**
	 * True lets the request through. On false the response already carries the challenge.
	 */
	public boolean authenticateHTTPProvider(IVHost vhost, IHTTPRequest httpRequest, IHTTPResponse httpResponse);
}
