package com.lanteza.wms.vhost;

import java.util.ArrayList;

/**
 * The host ports (acceptors) of a VHost.
 */
public class HostPortList extends ArrayList<HostPort>
{
	/**
	 * ArrayList is Serializable, so the subclass fixes its own version id.
	 */
	private static final long serialVersionUID = 1L;
}
