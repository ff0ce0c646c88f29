package com.lanteza.wms.authentication;

import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtsp.RTSPRequestMessage;
import com.lanteza.wms.rtsp.RTSPResponseMessages;

/**
 * IAuthenticateRTSP: authenticates an RTSP request; when it refuses it adds the challenge
 * response to the response messages.
 */
public interface IAuthenticateRTSP
{
	/**
	 * True lets the request through. On false the challenge has been added to the response
	 * messages.
	 */
	public boolean authenticateRTSP(RTPSession rtpSession, RTSPRequestMessage requestMessage, RTSPResponseMessages responseMessages);
}
