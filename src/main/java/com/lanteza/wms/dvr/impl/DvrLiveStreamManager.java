/*
 * Manages DVR for a live stream on top of the base manager, choosing a store type and whether to
 * load recordings based on the base class's hasStorage flag. With storage, it builds a recordable
 * stream store and has a loader, created from dvrRecordingsLoaderClass, load archived recordings.
 * Without storage, it builds a repeater stream store and loads nothing.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.DvrStreamManagerBase;
import com.lanteza.wms.dvr.IDvrRecordingsLoader;
import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerItem;

public class DvrLiveStreamManager extends DvrStreamManagerBase implements IDvrStreamManager
{
	private final static Class<DvrLiveStreamManager> logClass = DvrLiveStreamManager.class;

	public DvrLiveStreamManager()
	{
	}

	public void init(String streamName, String streamingStorePath, IApplicationInstance appInstance, LiveStreamPacketizerItem liveStreamPacketizerItem)
	{
		// hasStorage is read only after the base init has run.
		super.init(streamName, streamingStorePath, appInstance, liveStreamPacketizerItem);
		if (super.hasStorage)
			this.loadRecordings();
	}

	protected void loadRecordings()
	{
		// The check is repeated here, so a direct call without storage logs a warning with the
		// context string and returns.
		if (!super.hasStorage)
		{
			WMSLoggerFactory.getLogger(DvrLiveStreamManager.logClass).warn(String.format(Base64.subSequence("", 34 - -56), FileChunk.substring(342 / 73, ""), super.getContextStr()));
			return;
		}

		// The factory may return null, in which case no recordings are loaded.
		IDvrRecordingsLoader recordingsLoader = DvrRecordingsLoaderFactory.createInstance(this, this.dvrRecordingsLoaderClass);
		if (recordingsLoader != null)
			recordingsLoader.loadArchivedRecordings();
	}

	protected IDvrStreamStore constructStreamStore(String streamName)
	{
		if (super.hasStorage)
			return new DvrRecordableStreamStore(this, streamName);

		return new DvrRepeaterStreamStore(this, streamName);
	}

	public String toString()
	{
		// Formats a fixed label followed by the base class's stream name, stores, flags, streams
		// and nextVersion.
		return String.format(Base64.subSequence("", 14 - -47), FileChunk.substring(514 / 123, ""), super.streamName, super.streamingStore, super.recordingStore, super.hasStorage,
				super.isRepeater, super.isRecorder, super.streams, super.nextVersion);
	}
}
