package com.lanteza.wms.stream.livedvr;

import com.lanteza.wms.stream.IMediaStream;

/**
 * ILiveStreamDvrRecorderControl: decides whether a published stream is recorded to DVR.
 */
public interface ILiveStreamDvrRecorderControl
{
	/**
	 * Asked per recorder name and stream; false means that recorder does not record it.
	 */
	public boolean shouldDvrRecord(String recorderName, IMediaStream stream);
}
