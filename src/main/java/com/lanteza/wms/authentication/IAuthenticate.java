package com.lanteza.wms.authentication;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.vhost.IVHost;

/**
 * IAuthenticate: an authentication method, set up from its AuthenticationItem for an
 * application instance or a vhost.
 */
public interface IAuthenticate
{
	/**
	 * One init per scope. The item carries the method's settings.
	 */
	public void init(IApplicationInstance applicationInstance, AuthenticationItem authenticationItem);

	public void init(IVHost vhost, AuthenticationItem authenticationItem);
}
