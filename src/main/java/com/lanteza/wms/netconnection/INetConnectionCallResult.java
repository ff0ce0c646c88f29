package com.lanteza.wms.netconnection;

import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.request.RequestFunction;

/**
 * Handler of the result of a call made on an outgoing net connection
 */
public interface INetConnectionCallResult
{
	/**
	 * Receives the answer to the call this handler was passed with.
	 */
	public void onResult(INetConnection connection, RequestFunction function, AMFDataList params);
}
