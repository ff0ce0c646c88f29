package com.lanteza.wms.mediacaster.rtp;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.mediacaster.IMediaCaster;
import com.lanteza.wms.mediacaster.MediaCaster;
import com.lanteza.wms.rtp.model.RTPSession;

/**
 * IRTPSessionDescriptionDataProvider: gets the session description (SDP) of an RTP media
 * caster's source (from a file, a URL or an RTSP server) and follows the RTP session it opens.
 */
public interface IRTPSessionDescriptionDataProvider
{
	public void init(MediaCaster caster);
	/**
	 * sessionDescriptionSessionHandler is told when the connection that gave the description
	 * drops.
	 */
	public RTPSessionDescriptionData getSessionDescriptionData(IApplicationInstance appInstance, String sdpSourceUri, int streamId, IRTPSessionDescriptionSessionHandler sessionDescriptionSessionHandler, IMediaCaster caster);
	public boolean doIdle(MediaCaster caster);
	/**
	 * sessionStart and sessionStop bracket the RTP session opened from the description.
	 */
	public void sessionStart(RTPSession rtpSession);
	public void sessionStop(RTPSession rtpSession);
}
