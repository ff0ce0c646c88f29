package com.lanteza.wms.rtp.model;

import com.lanteza.wms.client.ClientResponseTracker;

/**
 * Follows the bytes of one RTSP response (interleaved RTP) through the session's write queue,
 * as ClientResponseTracker does for an RTMP response.
 */
public class RTPResponseTracker extends ClientResponseTracker
{
}
