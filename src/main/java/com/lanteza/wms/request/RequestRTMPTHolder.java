package com.lanteza.wms.request;

/**
 * RequestRTMPTHolder: an RTMPT request that came before its turn, kept until the requests
 * before it in the sequence are in.
 */
public class RequestRTMPTHolder
{
	/**
	 * Order key: a held request is used once every lower sequence is in.
	 */
	public long sequence = 0;
	public int reqType = 0;
	public byte[] buffer = null;
}
