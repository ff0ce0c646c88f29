package com.lanteza.wms.stream;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.medialist.MediaList;

/**
 * IMediaListProvider: builds the media list (renditions of a stream group) of a stream name
 * in place of a list file (ApplicationInstance.setMediaListProvider).
 */
public interface IMediaListProvider
{
	public MediaList resolveMediaList(IApplicationInstance appInstance, IMediaStream stream, String streamName);
}
