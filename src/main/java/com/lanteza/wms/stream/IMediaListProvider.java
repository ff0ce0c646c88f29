package com.lanteza.wms.stream;

/**
 * IMediaListProvider: builds the media list (renditions of a stream group) of a stream name
 * in place of a list file (ApplicationInstance.setMediaListProvider).
 */
public interface IMediaListProvider
{
}
