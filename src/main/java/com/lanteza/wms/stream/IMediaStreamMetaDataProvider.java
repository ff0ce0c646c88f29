package com.lanteza.wms.stream;

import java.util.List;

/**
 * IMediaStreamMetaDataProvider: adds the metadata packets a player needs when it starts at a timecode.
 */
public interface IMediaStreamMetaDataProvider
{
	public void onStreamStart(List metaDataPackets, long timecode);
}
