package com.lanteza.wms.stream.livedvr;

/**
 * ILiveStreamDvrRecorderActionNotify: listener of DVR recorder life events.
 */
public interface ILiveStreamDvrRecorderActionNotify
{
	/**
	 * Create and init get the stream name; destroy gets only the recorder.
	 */
	public void onLiveStreamDvrRecorderCreate(ILiveStreamDvrRecorder dvrRecorder, String streamName);
	public void onLiveStreamDvrRecorderInit(ILiveStreamDvrRecorder dvrRecorder, String streamName);
	public void onLiveStreamDvrRecorderDestroy(ILiveStreamDvrRecorder dvrRecorder);
}
