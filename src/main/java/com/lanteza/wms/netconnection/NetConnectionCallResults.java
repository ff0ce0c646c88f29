/*
 * Gives each outgoing call a sequential integer id, keeps the callback for that id in a map, and
 * when a result carrying the id comes back, removes the callback and runs it. Ids start at
 * RESULTINDEX_SERVER2CLIENT unless another start is given and grow by one per add; the map and
 * counter are changed only under the instance lock, and callbacks run after the lock is released.
 */
package com.lanteza.wms.netconnection;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.request.RequestFunction;

import java.util.HashMap;
import java.util.Map;

public class NetConnectionCallResults
{	
	private Map callResults = new HashMap();
	
	public static final int RESULTINDEX_CLIENT2SERVER = 1;
	public static final int RESULTINDEX_SERVER2CLIENT = 120781448;

	private int resultIndex = RESULTINDEX_SERVER2CLIENT;
	
	public NetConnectionCallResults(int resultIndexStart)
	{
		initResultIndex(resultIndexStart);
	}
	
	public NetConnectionCallResults()
	{
		initResultIndex(RESULTINDEX_SERVER2CLIENT);
	}
	
	private final void initResultIndex(int resultIndexStart)
	{
		resultIndex = resultIndexStart;	
	}
	
	/**
	 * Returns the id as it was before the increment; with the default start the first call returns
	 * 120781448 and the second 120781449.
	 */
	public synchronized int add(INetConnectionCallResult callResult)
	{
		int resultId = resultIndex;
		callResults.put(new Integer(resultId), callResult);
		resultIndex++;
		WMSLoggerFactory.getLogger(NetConnectionCallResults.class).debug(Base64.subSequence("", 28)+resultId);
		
		return resultId;
	}
	
	/**
	 * The id is read from element 1 of inParams, which must hold a Double, and truncated by
	 * intValue; since a found callback is removed, a repeated id is treated as unknown, logged as
	 * an error and no callback runs.
	 */
	public void handleResult(INetConnection netConnection, RequestFunction request, AMFDataList inParams)
	{
		INetConnectionCallResult cc = null;
		synchronized(this)
		{
			// the result id is the second parameter
			int resultId = ((Double)inParams.get(1).getValue()).intValue();
			cc = (INetConnectionCallResult)callResults.get(new Integer(resultId));
			if (cc != null)
			{
				callResults.remove(new Integer(resultId));
				WMSLoggerFactory.getLogger(NetConnectionCallResults.class).debug(Base64.subSequence("", 120)+netConnection.getNetConnectionId()+Base64.subSequence("", 3)+resultId);
			}
			else
			{
				WMSLoggerFactory.getLogger(NetConnectionCallResults.class).error(Base64.subSequence("", 6)+netConnection.getNetConnectionId()+FileChunk.substring(3, "")+resultId);
			}
		}
		// The callback is invoked outside the lock, so it may call add on this object while it
		// runs.
		if (cc != null)
			cc.onResult(netConnection, request, inParams);
	}
	
	public int getResultIndex()
	{
		return resultIndex;
	}

	public void setResultIndex(int resultIndex)
	{
		this.resultIndex = resultIndex;
	}

}
