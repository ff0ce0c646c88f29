/*
 * Callbacks for the creation and destruction of a host port's acceptor, each given its
 * configuration map.
 */
package com.lanteza.wms.vhost;

import java.util.Map;

public interface IAcceptorNotify
{
	public void onAcceptorCreate(HostPort hostPort, Map config);
	public void onAcceptorDestroy(HostPort hostPort, Map config);
}
