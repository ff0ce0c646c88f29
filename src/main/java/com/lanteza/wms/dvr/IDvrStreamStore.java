/*
 * Declares one DVR stream store: its recording and play state, the manifest of stored chunks, and
 * the helpers it works with (time mapper, purge controller, chunker and file system). Chunks
 * arrive through storeChunks and onMetadata packets through storeOnMetadata. Readers look up
 * entries by type and by DVR time or index, and purgeEntries drops a range group of entries, with
 * IDvrStoreChunkListener callbacks around adding and purging.
 */
package com.lanteza.wms.dvr;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.dvr.io.IDvrFileSystem;

import java.util.List;

public interface IDvrStreamStore
{
	public void init();
	public void shutdown();
	public void createManifest();
	public boolean hasVideo();
	public boolean hasAudio();
	public boolean hasData();
	public boolean hasOnMetadata();
	public boolean canRecord();
	public void setCanRecord(boolean canRecord);
	public boolean canPlay();
	public void setCanPlay(boolean canPlay);
	public boolean hasEncryption();
	public void setHasEncryption(boolean hasEncryption);
	public boolean isRecordingPaused();
	public boolean isRecording();
	public boolean startRecording();
	public boolean pauseRecording();
	public boolean resumeRecording();
	public boolean stopRecording();
	public void start();
	public void reset();
	/**
	 * The order is video, audio, data, each given as a duration followed by its holder, unlike
	 * IDvrStreamManager.storeChunks.
	 */
	public long storeChunks(int videoDuration, DvrPacketHolder videoHolder, int audioDuration, DvrPacketHolder audioHolder, int dataDuration, DvrPacketHolder dataHolder);
	public boolean storeOnMetadata(long dvrTime, AMFPacket packet);
	/**
	 * Chunks and recorded entries are fetched by DVR time or by index, each within one type.
	 */
	public DvrChunk getDvrChunkAtTime(int type, long dvrTime);
	public DvrChunk getDvrChunkByIndex(int type, int index);
	public DvrManifestEntry getRecordedEntryByIndex(int type, int index);
	/**
	 * Both list methods take an entry type, a start DVR time and a maximum count; live entries and
	 * recorded entries are requested separately.
	 */
	public List<DvrManifestEntry> getLiveEntriesWithLimit(int type, long fromTime, int limit);
	public List<DvrManifestEntry> getRecordedEntriesWithLimit(int type, long fromTime, int limit);
	public long getClosestStartTime(int type, long fromTime);
	public void purgeEntries(DvrManifestEntryRangeGroup group);
	public void addDvrChunkListener(IDvrStoreChunkListener listener);
	public void removeDvrChunkListener(IDvrStoreChunkListener listener);
	public String getStreamName();
	public String getContextStr();
	public DvrTimeMapper getTimeMapper();
	public IDvrPurgeController getPurgeController();
	public IDvrChunker getChunker();
	public IDvrFileSystem getFileSystem();
	public WMSProperties getProperties();
	public IApplicationInstance getAppInstance();
	public IDvrManifest getManifest();
	public IDvrStreamManager getDvrManager();
	public void addManifestEntries(List<DvrManifestEntry> entries);
}
