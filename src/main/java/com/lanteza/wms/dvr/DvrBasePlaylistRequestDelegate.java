package com.lanteza.wms.dvr;

import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;

import java.util.List;
import java.util.Map;

/**
 * Default delegate that builds the playlist request of a DVR session: a store that
 * is still recording is played live (no end), an archived store up to its last recorded time.
 */
public class DvrBasePlaylistRequestDelegate
{
	public DvrPlaylistRequest getDvrPlaylistRequest(IHTTPStreamerApplicationContext appContext, IDvrStreamStore store, Map<String, String> params)
	{
		return getDefaultPlaylistRequest(store);
	}

	public DvrPlaylistRequest getDvrPlaylistRequest(IHTTPStreamerApplicationContext appContext, List<IDvrStreamStore> stores, Map<String, String> params)
	{
		return getDefaultPlaylistRequest(stores);
	}

	protected DvrPlaylistRequest getDefaultPlaylistRequest(IDvrStreamStore store)
	{
		DvrPlaylistRequest request = new DvrPlaylistRequest();
		// A null store, or one still recording, gets a request with no end set.
		if (store == null || store.isRecording())
			return request;

		IDvrManifest manifest = store.getManifest();
		if (manifest != null)
		{
			// An audio-only store ends at the audio channel's time (8). Any other store, including
			// one with neither track, ends at the video channel's time (9).
			int recordType = (!store.hasVideo() && store.hasAudio()) ? 8 : 9;
			request.setPlaylistEnd(manifest.getDvrTime(recordType));
		}
		return request;
	}

	protected DvrPlaylistRequest getDefaultPlaylistRequest(List<IDvrStreamStore> stores)
	{
		if (stores == null || stores.isEmpty())
			return new DvrPlaylistRequest();

		// With several stores, only the last one in the list decides the request.
		return getDefaultPlaylistRequest(stores.get(stores.size() - 1));
	}
}
