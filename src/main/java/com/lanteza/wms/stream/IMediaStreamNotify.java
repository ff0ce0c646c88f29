package com.lanteza.wms.stream;

/**
 * IMediaStreamNotify: listener of stream creation and destruction in a MediaStreamMap.
 */
public interface IMediaStreamNotify
{
	public void onMediaStreamCreate(IMediaStream stream);
	public void onMediaStreamDestroy(IMediaStream stream);
}
