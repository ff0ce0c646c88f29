package com.lanteza.wms.request;

import java.util.List;

import org.apache.mina.common.ByteBuffer;

/**
 * RequestData: one block of RTMP bytes that a client sent (or a list of request functions
 * that replaces them), queued for the client's worker.
 */
public class RequestData
{
	private ByteBuffer requestBytes = null;
	private int requestLength = 0;
	private int requestSrc = 0;
	private List overrideFunctions = null;

	public RequestData(ByteBuffer requestBytes, int requestLength, int requestSrc, List overrideFunctions)
	{
		// The buffer and the list are kept as given, with no copy, so later changes to them show
		// here.
		this.requestBytes = requestBytes;
		this.requestLength = requestLength;
		this.requestSrc = requestSrc;
		this.overrideFunctions = overrideFunctions;
	}

	public ByteBuffer getRequestBytes()
	{
		return requestBytes;
	}

	public int getRequestLength()
	{
		return requestLength;
	}

	/**
	 * Offset of the request bytes in the buffer
	 */
	public int getRequestSrc()
	{
		return requestSrc;
	}

	public List getOverrideFunctions()
	{
		return overrideFunctions;
	}
}
