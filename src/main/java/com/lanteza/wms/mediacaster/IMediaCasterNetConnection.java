package com.lanteza.wms.mediacaster;

import com.lanteza.wms.netconnection.NetConnection;

/**
 * IMediaCasterNetConnection: a media caster that pulls its stream over a NetConnection to another server.
 */
public interface IMediaCasterNetConnection
{
	public NetConnection getNetConnection();
	/**
	 * LiveMediaStreamReceiver returns -2 from both getters when it has no NetConnection.
	 */
	public long getNetConnectionLastValidateTime();
	public long getNetConnectionLastIdlePingTime();
}
