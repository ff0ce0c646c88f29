package com.lanteza.wms.stream;

import com.lanteza.wms.amf.AMFPacket;

/**
 * IMediaStreamActionNotify2: adds the metadata and raw pause events.
 */
public interface IMediaStreamActionNotify2 extends IMediaStreamActionNotify
{
	public void onMetaData(IMediaStream stream, AMFPacket metaDataPacket);
	public void onPauseRaw(IMediaStream stream, boolean isPause, double location);
}
