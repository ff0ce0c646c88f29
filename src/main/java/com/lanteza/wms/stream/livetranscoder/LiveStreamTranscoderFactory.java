/*
 * Builds the transcoder of a media stream by loading, through reflection, the class its definition
 * names, then initialising it with the stream's name and application instance. The application
 * instance is notified right after creation and again after init. Any failure on this path is
 * logged and yields null.
 */
package com.lanteza.wms.stream.livetranscoder;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;

/**
 * LiveStreamTranscoderFactory: makes the transcoder of a live stream from its definition
 * (the class named in the LiveStreamTranscoderItem), as LiveStreamDvrRecorderFactory does for recorders.
 */
public class LiveStreamTranscoderFactory
{
	public static ILiveStreamTranscoder createInstance(IMediaStream stream, LiveStreamTranscoderItem liveStreamTranscoderItem)
	{
		ILiveStreamTranscoder liveStreamTranscoder = null;

		try
		{
			String streamName = stream.getName();
			IApplicationInstance appInstance = stream.getStreams().getAppInstance();

			// The class needs a public no-argument constructor and must implement
			// ILiveStreamTranscoder; otherwise the exception lands in the catch below.
			liveStreamTranscoder = (ILiveStreamTranscoder)Class.forName(liveStreamTranscoderItem.getBaseClass()).newInstance();

			appInstance.notifyLiveStreamTranscoderCreate(liveStreamTranscoder, stream);
			liveStreamTranscoder.init(streamName, liveStreamTranscoderItem.getName(), appInstance, liveStreamTranscoderItem);
			appInstance.notifyLiveStreamTranscoderInit(liveStreamTranscoder, stream);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamTranscoderFactory.class).error("LiveStreamTranscoderFactory.createInstance[" + liveStreamTranscoderItem.getName() + "]: " + e.toString());
			liveStreamTranscoder = null;
		}

		return liveStreamTranscoder;
	}
}
