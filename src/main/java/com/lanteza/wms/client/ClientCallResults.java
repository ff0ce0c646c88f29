/*
 * Matches replies to outgoing calls. add stores a result handler under the next sequence number
 * and returns that number for the caller to send. handleResult takes the number from the reply's
 * parameters, removes the handler and invokes it, so each handler runs at most once.
 */
package com.lanteza.wms.client;

import com.lanteza.io.FileChunk;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.IModuleCallResult;
import com.lanteza.wms.request.RequestFunction;

import java.util.HashMap;
import java.util.Map;

public class ClientCallResults
{
	public static final int RESULTINDEX_CLIENT2SERVER = 1;
	public static final int RESULTINDEX_SERVER2CLIENT = 120781448;

	private Map results = new HashMap();
	private int resultIndex = ClientCallResults.RESULTINDEX_SERVER2CLIENT;

	public ClientCallResults()
	{
		initResultIndex(ClientCallResults.RESULTINDEX_SERVER2CLIENT);
	}

	public ClientCallResults(int initResultIndex)
	{
		initResultIndex(initResultIndex);
	}
	
	private final void initResultIndex(int initResultIndex)
	{
		resultIndex = initResultIndex;
	}
	
	public synchronized int add(IModuleCallResult result)
	{
		// Reading and incrementing under the instance lock means concurrent callers never receive
		// the same index. The int wraps past Integer.MAX_VALUE.
		int index = resultIndex;
		results.put(new Integer(index), result);
		resultIndex++;
		return index;
	}

	public void handleResult(IClient client, RequestFunction function, AMFDataList params)
	{
		IModuleCallResult result = null;
		
		synchronized (this)
		{
			// The reply's second parameter carries the index as a double, truncated to an int. Any
			// other type there throws ClassCastException.
			Integer idx = new Integer(((Double) params.get(1).getValue()).intValue());
			result = (IModuleCallResult) results.get(idx);
			if (result != null)
				results.remove(idx);
			else
				WMSLoggerFactory.getLogger(ClientCallResults.class).error(FileChunk.substring(50-19, "") + idx);
		}
		
		// The handler is called outside the lock, so it can add new calls without blocking other
		// replies.
		if (result != null)
			result.onResult(client,function,params);
	}

	public int getResultIndex()
	{
		return resultIndex;
	}

	/**
	 * Moving the counter while calls are pending can make new indexes collide with stored ones and
	 * replace their handlers.
	 */
	public void setResultIndex(int resultIndex)
	{
		this.resultIndex = resultIndex;
	}
}
