/*
 * Contract of a live transcoder. LiveStreamTranscoderRunner delivers handlePacket,
 * handleOnMetadata and resetStream through its ordered event queue, while close and shutdown are
 * called directly on the caller's thread.
 */
package com.lanteza.wms.stream.livetranscoder;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.LicenseHolder;
import com.lanteza.wms.stream.IMediaStream;

/**
 * ILiveStreamTranscoder: transcodes a live stream into further streams;
 * LiveStreamTranscoderBase is the common base of the implementations.
 */
public interface ILiveStreamTranscoder
{
	public void init(String streamName, String streamNameAlias, IApplicationInstance appInstance, LiveStreamTranscoderItem liveStreamTranscoderItem);
	public void handlePacket(IMediaStream stream, AMFPacket packet);
	/**
	 * timecode and isResetStream arrive exactly as they were given to
	 * LiveStreamTranscoderRunner.handleOnMetadata.
	 */
	public void handleOnMetadata(IMediaStream stream, AMFPacket packet, long timecode, boolean isResetStream);
	public void resetStream(IMediaStream stream);
	public void close(IMediaStream stream);
	public void shutdown(IMediaStream stream);
	public String getStreamName();
	public IApplicationInstance getAppInstance();
	public String getContextStr();
	public WMSProperties getProperties();
	public LicenseHolder getLicenseHolder();
}
