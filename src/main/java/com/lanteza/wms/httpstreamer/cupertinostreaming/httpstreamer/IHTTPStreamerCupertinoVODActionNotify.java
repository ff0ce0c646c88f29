/*
 * Declares a listener for the life of one VOD index. It is notified after the index is created,
 * initialized, opened and indexed, around the filling of each chunk from an index item, and on
 * destroy. HTTPStreamerSessionCupertino reaches these through the notify methods of
 * HTTPStreamerApplicationContextCupertinoStreamer.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer;

import com.lanteza.wms.httpstreamer.cupertinostreaming.file.IHTTPStreamerCupertinoIndex;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.IHTTPStreamerCupertinoIndexItem;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoChunk;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;

/**
 * Listener for the life of a VOD index: create, init, open, index, chunk fill and destroy.
 */
public interface IHTTPStreamerCupertinoVODActionNotify
{
	/**
	 * In the session's getIndex, the context notify calls receive the stream name, the resolved
	 * name and the index key "streamName|playStart|playDuration" in these three positions.
	 */
	public void onCreate(IHTTPStreamerCupertinoIndex vodIndex, IHTTPStreamerApplicationContext appContext, IHTTPStreamerSession httpSession, String externalFilePath, String localFilePath, String fileKey);

	/**
	 * In getIndex, the matching notice follows index.init; onOpen follows open, and onIndex
	 * follows indexFile.
	 */
	public void onInit(IHTTPStreamerCupertinoIndex vodIndex, IHTTPStreamerApplicationContext appContext, IHTTPStreamerSession httpSession, String externalFilePath, String localFilePath, String fileKey);

	public void onOpen(IHTTPStreamerCupertinoIndex vodIndex, IHTTPStreamerApplicationContext appContext, IHTTPStreamerSession httpSession, String externalFilePath, String localFilePath, String fileKey);

	public void onIndex(IHTTPStreamerCupertinoIndex vodIndex, IHTTPStreamerApplicationContext appContext, IHTTPStreamerSession httpSession, String externalFilePath, String localFilePath, String fileKey);

	/**
	 * The start and end calls bracket the filling of one chunk from one index item, with the same
	 * audioOnly flag passed to both.
	 */
	public void onFillChunkStart(IHTTPStreamerCupertinoIndex vodIndex, IHTTPStreamerCupertinoIndexItem indexItem, LiveStreamPacketizerCupertinoChunk chunk, boolean audioOnly);

	public void onFillChunkEnd(IHTTPStreamerCupertinoIndex vodIndex, IHTTPStreamerCupertinoIndexItem indexItem, LiveStreamPacketizerCupertinoChunk chunk, boolean audioOnly);

	/**
	 * The session asks its context for this notice only after the index has been closed in
	 * closeAllIndexes.
	 */
	public void onDestroy(IHTTPStreamerCupertinoIndex vodIndex);
}
