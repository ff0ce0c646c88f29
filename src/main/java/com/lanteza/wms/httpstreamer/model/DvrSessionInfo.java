/*
 * Holds per-session DVR state: the application instance and DVR manager id used to reach a stream
 * store, an optional playlist request, and a map from stream base names to version names. Lookups
 * read the map first. When asked, they fall back to the manager's default streaming store and
 * cache the name it reports.
 */
package com.lanteza.wms.httpstreamer.model;

import com.lanteza.io.FileChunk;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.DvrPlaylistRequest;
import com.lanteza.wms.dvr.DvrStreamManagerUtils;
import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.dvr.IDvrStreamStore;

import java.util.HashMap;
import java.util.Map;

public class DvrSessionInfo
{
	public DvrPlaylistRequest getPlaylistRequest()
	{
		return playlistRequest;
	}

	protected IApplicationInstance appInstance;
	private String dvrManagerId;
	protected DvrPlaylistRequest playlistRequest;
	/**
	 * Keyed by base name with version names as values, so hasStreamVersion has to search the
	 * values rather than use a key lookup.
	 */
	protected Map<String, String> baseToVersionMapping = new HashMap<String, String>();

	public DvrSessionInfo(IApplicationInstance appInstance, String dvrManagerId)
    {
	    this(appInstance, dvrManagerId, null);
    }
	
	public DvrSessionInfo(IApplicationInstance appInstance, String dvrManagerId, Map<String, String> initMapping)
    {
	    this(appInstance, dvrManagerId, initMapping, null);
    }

	/**
	 * The initial mapping is copied entry by entry, so later changes to the caller's map do not
	 * reach this session; a null mapping just leaves it empty.
	 */
	public DvrSessionInfo(IApplicationInstance appInstance, String dvrManagerId, Map<String, String> initMapping, DvrPlaylistRequest playlistRequest)
    {
		this.appInstance = appInstance;
		this.dvrManagerId = dvrManagerId;
		if (initMapping != null)
		{
			this.baseToVersionMapping.putAll(initMapping);
		}
		this.playlistRequest = playlistRequest;
    }

	public IApplicationInstance getAppInstance()
	{
		return appInstance;
	}

	public boolean hasStreamVersion(String streamVersionName)
	{
		return (this.baseToVersionMapping.containsValue(streamVersionName));
	}
	
	public String getDvrManagerId()
	{
		return dvrManagerId;
	}
	
	public void putStreamVersionMapping(String streamBaseName, String streamVersionName)
	{
		this.baseToVersionMapping.put(streamBaseName, streamVersionName);
	}
	public String getStreamVersionName(String streamBaseName, boolean fetchVersionIfNotFound)
	{
		String versionName = this.baseToVersionMapping.get(streamBaseName);
		// Cache-miss path. If no store is found nothing is stored, so the next call with fetching
		// enabled repeats the manager lookup.
		if (fetchVersionIfNotFound && versionName == null)
		{
			IDvrStreamStore streamStore = getStreamStore(streamBaseName);
			if (streamStore != null)
			{
				versionName = streamStore.getStreamName();
				this.putStreamVersionMapping(streamBaseName, versionName); // cache the looked-up version name
			}
		}
		return versionName;
	}
	private final IDvrStreamStore getStreamStore(String streamBaseName)
	{
		// Yields null when no manager exists for this manager id and base name, and the caller
		// then leaves the version name null.
		IDvrStreamManager manager = DvrStreamManagerUtils.getStreamManager(appInstance, dvrManagerId, streamBaseName, false);
		if (manager == null)
			return null;
		return manager.getDefaultStreamingStore();
	}
	@Override
	public String toString()
	{
		// Formats the manager id, the playlist request and the whole mapping, in that order.
		return String.format(FileChunk.substring(35 + 50, ""), dvrManagerId, playlistRequest, baseToVersionMapping);
	}
}
