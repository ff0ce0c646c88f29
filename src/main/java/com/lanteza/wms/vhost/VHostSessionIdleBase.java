package com.lanteza.wms.vhost;

/**
 * Base of the idle handlers of a VHost's sessions: keeps the holder of the session it watches.
 */
public class VHostSessionIdleBase
{
	protected VHostSessionHolder sessionHolder = null;

	/**
	 * Keeps a reference to the holder the session map also stores.
	 */
	public VHostSessionIdleBase(VHostSessionHolder sessionHolder)
	{
		this.sessionHolder = sessionHolder;
	}
}
