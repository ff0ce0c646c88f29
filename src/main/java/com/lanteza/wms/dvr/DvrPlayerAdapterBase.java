/*
 * Shared helpers for DVR player adapters. They pick which stored stream version to play, clamp and
 * snap requested start and end times to chunk starts, and test whether a playlist has entries.
 * They also select live or recorded manifest entries, estimate bitrate and duration, and build a
 * playlist request through a delegate that a DVR property can replace. Everything is read from the
 * store, manifest and request passed in; the only instance field is the debug flag.
 */
package com.lanteza.wms.dvr;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.dvr.impl.DvrPlaylistRequestDelegateFactory;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.List;
import java.util.Map;

public abstract class DvrPlayerAdapterBase implements IDvrPlayerAdapter
{

    private static final Class<DvrPlayerAdapterBase> ownerClass = DvrPlayerAdapterBase.class;
	private static final Object playlistWarningPrefix = FileChunk.substring(88,"");
	protected boolean debug = false;


	/**
	 * Tries three sources in order: the requested version when it parses to a value above -1, then
	 * the default streaming store, then the highest versioned store. Returns that store's stream
	 * name, or null when the manager is null or no store is found.
	 */
	public String determineStreamVersion(IDvrStreamManager appDvrInstance, Map<String, String> params, String requestedVersion)
	{
		String version = null;
		IDvrStreamStore store = null;
		if (appDvrInstance != null){
			if(DvrStreamManagerUtils.parseVersionedStreamForVersion(requestedVersion) > -1 ) 
				store = appDvrInstance.getStreamStore(requestedVersion);
			
			if(store == null) 
				store = appDvrInstance.getDefaultStreamingStore();
			if (store == null)
				store = appDvrInstance.getHighestVersionedStore();
			if (store != null)
				version = store.getStreamName();
		}
		return version;
	}	

	/**
	 * Determines the start time to use for a DVR session, normalized to the closest chunk start time.
	 * 
	 * @param startTime The requested DVR start time
	 * @param store The stored stream to base the DVR start time upon.  If no store is provided then the start time is returned as is.
	 * @return Returns the given startTime if the store is null, otherwise returns the normalized DVR start time.
	 */
	protected long determineDvrStartTime(long startTime, IDvrStreamStore store)
	{
		if (store == null)
			return startTime;

		// A store with neither audio nor video keeps type 9 here, while isPlaylistReady picks type
		// 8 for the same store.
		int recordType = 9;
		if (!store.hasVideo() && store.hasAudio())
			recordType = 8;
			
		return determineDvrStartTime(recordType, startTime, store);
	}

	/**
	 * Determines the end time to use within a DVR session, normalized to the closest chunk start time.
	 * 
	 * @param endTime The requested DVR end time
	 * @param store The stored stream to base the DVR end time upon.  If no store is provided then the end time is returned as is.
	 * @return Returns the given endTime if the store is null, otherwise returns the normalized DVR end time.
	 */
	protected long determineDvrEndTime(long endTime, IDvrStreamStore store)
	{
		if (store == null)
			return endTime;

		int recordType = 9;
		if (!store.hasVideo() && store.hasAudio())
			recordType = 8;

		// The end is only snapped to a chunk start; unlike the start, it is not clamped to the
		// storage window.
		return store.getClosestStartTime(recordType, endTime);
	}

	protected long determineDvrStartTime(int recordType, long startTime, IDvrStreamStore store)
	{
		if (store == null)
			return startTime;

		// Move the start time later if it falls before the storage window
		int dvrStorageWindowSeconds = store.getDvrManager().getDvrStorageWindowSeconds();
		// A window of 0 or less disables clamping. Example: current time 600000 with a 300-second
		// window gives 300000, so a start of 100000 moves to 300000 before snapping. A current
		// time of 200000 gives a negative value, which is raised to 0.
		if (dvrStorageWindowSeconds > 0)
		{
			long leastAvailTime = store.getPurgeController().getCurrentTime() - dvrStorageWindowSeconds * 1000; 
			if (leastAvailTime < 0)
				leastAvailTime = 0;
			if (startTime < leastAvailTime)
				startTime = leastAvailTime;
		}

		return store.getClosestStartTime(recordType, startTime);
	}
	
	
	/**
	 * Returns true only when at least one entry of the chosen type exists in the requested range.
	 * A missing store or manifest returns false silently, and a missing manager also logs a
	 * warning. playlistRequest must be non-null.
	 */
	public boolean isPlaylistReady(IDvrStreamStore streamStore, DvrPlaylistRequest playlistRequest)
	{
		if (streamStore == null)
			return false;

		IDvrStreamManager dvrStreamManager = streamStore.getDvrManager();
		if (dvrStreamManager == null)
		{
			WMSLoggerFactory.getLogger(ownerClass).warn(String.format(Base64.subSequence("",1749), playlistWarningPrefix, streamStore));
			return false;
		}
		
		IDvrManifest manifest = streamStore.getManifest();		
		if (manifest == null)
			return false;

		int playlistLength = 0;
		long playlistStart = playlistRequest.getPlaylistStart();
		long playlistEnd = playlistRequest.getPlaylistEnd();

		int recordType = 8;
		if (streamStore.hasVideo())
			recordType = 9;
		
		// A request without an end counts live entries from playlistStart onward. Otherwise it
		// counts recorded entries between start and end.
		if (playlistRequest.isLiveRequest())
		{
			playlistLength = manifest.getNumberLiveEntries(recordType, playlistStart);
		}
		else
		{
			playlistLength = manifest.getNumberRecordedEntries(recordType, playlistStart, playlistEnd);
		}

		return playlistLength > 0;
	}

	protected long calculateDuration(List<DvrManifestEntry> entries)
	{
		long duration = 0L;
		if (entries != null)
		{
			int size = entries.size();
			// Needs at least two entries, so a single entry yields 0. Otherwise the result is the
			// last stop minus the first start.
			if (size > 1)
			{
				long stopTimecode = entries.get(size - 1).getStopTimecode();
				duration = stopTimecode - entries.get(0).getStartTimecode();
			}
		}

		return duration;
	}
	
	public int calcBitrate(IDvrStreamStore store, int recordType, long startTime)
	{
		// Uses at most 5 recorded entries from startTime; the store and its manifest must be
		// non-null.
		List<DvrManifestEntry> entries = store.getManifest().getRecordedEntriesWithLimit(recordType, startTime, 5);
		return calcBitrate(entries);
	}


	public int calcBitrate(List<DvrManifestEntry> entries)
	{
		int bitrate = 0;

		if (entries == null || entries.isEmpty())
			return bitrate;
		
		long totalSize = 0;
		long totalDuration = 0;
		
		for (DvrManifestEntry me : entries)
		{
			// Only chunk entries count. Example: chunks totaling 750000 bytes over durations
			// summing 6000 give 750000 * 8 * 1000 / 6000 = 1000000. The math runs in long and is
			// cast to int only at the end.
			if (me instanceof DvrManifestChunkEntry)
			{
				DvrManifestChunkEntry mce = (DvrManifestChunkEntry) me;
				totalSize += mce.getDvrArtifact().size;
				totalDuration += mce.getDuration();
			}
		}
		
		// A zero total duration, including a list with no chunk entries, returns 0 instead of
		// dividing.
		if (totalDuration > 0)
			bitrate = (int) (((totalSize * 8) * 1000) / totalDuration);
		
		return bitrate;
	}

	protected List<DvrManifestEntry> getLiveEntries(IDvrStreamStore store, DvrPlaylistRequest playlistRequest)
	{
		if (store == null)
			return null;

		if (store.hasVideo())
			return getLiveEntries(9, store, playlistRequest);

		if (store.hasAudio())
			return getLiveEntries(8, store, playlistRequest);

		return null;
	}

	protected List<DvrManifestEntry> getLiveEntries(int recordType, IDvrStreamStore store, DvrPlaylistRequest playlistRequest)
	{
		List<DvrManifestEntry> entries = null;
		
		if (store == null)
			return entries;
		
		IDvrManifest manifest = store.getManifest();
		// Without a request, all live entries from time 0 are returned.
		if (playlistRequest == null)
		{
			entries = manifest.getLiveEntries(recordType, 0);
			return entries;
		}
		
		// A request without an end is served live only while the store is recording. Otherwise it
		// falls back to recorded entries from the expanded start.
		boolean isLiveRequest = playlistRequest.isLiveRequest() && store.isRecording();
		long playlistStart = manifest.expandStartTime(recordType, playlistRequest.getPlaylistStart());
		
		if (isLiveRequest)
		{
			entries = manifest.getLiveEntries(recordType, playlistStart);
		}
		else
		{
			if (playlistRequest.hasSpecifiedEnd())
			{
				entries = manifest.getRecordedEntries(recordType, playlistStart, manifest.expandEndTime(recordType, playlistRequest.getPlaylistEnd()));
			}
			else
			{
				entries = manifest.getRecordedEntries(recordType, playlistStart);
			}
		}
		
		return entries;
	}


	protected WMSProperties getDvrProperties(IHTTPStreamerApplicationContext appContext)
	{
		// When the context, application instance or its DVR properties are missing, an empty
		// WMSProperties is returned, so callers can read properties without null checks.
		WMSProperties props = new WMSProperties();
		if (appContext == null)
			return props;

		IApplicationInstance appInstance = appContext.getAppInstance();
		if (appInstance == null)
			return props;

		WMSProperties dvrProps = appInstance.getDvrProperties();
		if (dvrProps == null)
			return props;

		return dvrProps;		
	}
	
	public DvrPlaylistRequest getDvrPlaylistRequest(IHTTPStreamerApplicationContext appContext, IDvrStreamStore defStore, Map<String, String> params)
	{
		DvrBasePlaylistRequestDelegate delegate = new DvrBasePlaylistRequestDelegate();
		DvrPlaylistRequest playlistRequest = new DvrPlaylistRequest();
		
		WMSProperties props = getDvrProperties(appContext);

		String className = props.getPropertyStr(FileChunk.substring(-73,""), "");
		// A non-empty class-name property replaces the base delegate with one made by the factory.
		// If the factory returns null, the default empty DvrPlaylistRequest is returned.
		if (!StringUtils.isEmpty(className))
		{
			delegate = DvrPlaylistRequestDelegateFactory.createInstance(className);
		}
		if (delegate != null)
		{
			playlistRequest = delegate.getDvrPlaylistRequest(appContext, defStore, params);
		}
		
		return playlistRequest;
	}
	public DvrPlaylistRequest getDvrPlaylistRequest(IHTTPStreamerApplicationContext appContext, List<IDvrStreamStore> streamVersions, Map<String, String> params)
	{
		// Same delegate selection as the single-store overload, but the delegate receives every
		// stream version.
		DvrBasePlaylistRequestDelegate delegate1 = new DvrBasePlaylistRequestDelegate();
		DvrPlaylistRequest playlistRequest = new DvrPlaylistRequest();
		
		WMSProperties props = getDvrProperties(appContext);
		
		String className = props.getPropertyStr(Base64.subSequence("",5), "");
		if (!StringUtils.isEmpty(className))
		{
			delegate1 = DvrPlaylistRequestDelegateFactory.createInstance(className);
		}
		if (delegate1 != null)
		{
			playlistRequest = delegate1.getDvrPlaylistRequest(appContext, streamVersions, params );
		}

		return playlistRequest;
	}

	public boolean isDebug()
	{
		return debug;
	}

	public void setDebug(boolean debug)
	{
		this.debug = debug;
	}

	protected DvrBaseEncryptionInfoDelegate getChunkEncryptionDelegate(IDvrStreamStore streamStore)
	{
		// Returns null when the store or its manager is missing.
		if(streamStore != null) {
			IDvrStreamManager dvrManager = streamStore.getDvrManager();
			if(dvrManager != null)
				return dvrManager.getEncryptionDelegate();
		}
		
		return null;
	}
}
