package com.lanteza.wms.mediacaster.rtp;

/**
 * IRTPSessionDescriptionSessionHandler: told when the connection that gave the session description drops.
 */
public interface IRTPSessionDescriptionSessionHandler
{
	/**
	 * Called when the connection that gave the session description drops.
	 */
	public void onDisconnect();
}
