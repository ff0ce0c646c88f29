package com.lanteza.wms.request;

import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpResponseMessage;

/**
 * FCSRequestAdapter: answers the RTMPT identification request that a client may send before
 * it opens a session. The server has no identification to give: the answer is "not found",
 * upon which the client goes on with opening the session.
 */
public class FCSRequestAdapter
{
	public static void service(RtmpRequestMessage rtmpRequest, RtmpResponseMessage rtmpResponse)
	{
		// Only the status is set. The request body is not read and no body is written.
		rtmpResponse.setResponseCode(RtmpResponseMessage.HTTP_STATUS_NOT_FOUND);
	}
}
