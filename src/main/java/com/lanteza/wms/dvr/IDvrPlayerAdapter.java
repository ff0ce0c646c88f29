/*
 * Declares what the DVR player side needs to answer a playlist request. It picks a stream version
 * from the request parameters, builds a DvrPlaylistRequest from one default store or from a list
 * of versioned stores, checks that the playlist is ready, and computes a bitrate for a record type
 * from a start time.
 */
package com.lanteza.wms.dvr;

import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;

import java.util.List;
import java.util.Map;

public interface IDvrPlayerAdapter
{
	public String determineStreamVersion(IDvrStreamManager appDvrInstance, Map<String, String> params, String requestedVersion);
	public boolean isPlaylistReady(IDvrStreamStore streamStore, DvrPlaylistRequest playlistRequest);
	public int calcBitrate(IDvrStreamStore store, int recordType, long startTime);
	public DvrPlaylistRequest getDvrPlaylistRequest(IHTTPStreamerApplicationContext appContext, IDvrStreamStore defStore, Map<String, String> params);
	public DvrPlaylistRequest getDvrPlaylistRequest(IHTTPStreamerApplicationContext appContext, List<IDvrStreamStore> streamVersions, Map<String, String> params);
	public boolean isDebug();
	public void setDebug(boolean debug);
}
