package com.lanteza.wms.http;

/**
 * IHTTPProvider2: an HTTP provider that takes only the request paths its filters match,
 * with an authentication method of its own.
 */
public interface IHTTPProvider2 extends IHTTPProvider
{
	public void init();

	/**
	 * Says from a request path alone whether this provider takes the request.
	 */
	public boolean canHandle(String path);

	public String getRequestFilters();

	public void setRequestFilters(String requestFilters);

	public String getAuthenticationMethod();

	public void setAuthenticationMethod(String authenticationMethod);
}
