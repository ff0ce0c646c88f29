/*
 * Contract for a DVR store's manifest: entries added and purged by record type, lookups of live
 * and recorded entries by time, index, range or time key, the next free index of each kind, and
 * conversion to and from bytes.
 */
package com.lanteza.wms.dvr;

import java.util.List;

public interface IDvrManifest
{
	public void initialize();
	public void refreshManifest();
	public void importManifest(IDvrManifest manifest, boolean mergeManifest);

	public void addToManifest(List<DvrManifestEntry> entries);
	/**
	 * In DvrManifestBase this returns the entries removed, and an empty list rather than null when
	 * nothing matches.
	 */
	public List<DvrManifestEntry> purgeEntries(DvrManifestEntryRangeGroup group);
	public DvrManifestEntryRangeGroup getEntriesToPurge(int maxWindowSeconds);

	public DvrChannelManifest getManifestChannel(int type);
	public boolean hasVideo();
	public boolean hasAudio();
	public boolean hasData();
	public boolean hasOnMetadata();
	public long getDvrTime(int type);

	/**
	 * In DvrManifestBase the chunk index is the highest next index over audio, video and data, so
	 * these three share one index sequence.
	 */
	public int getNextChunkIndex();
	public int getNextCodecIndex();
	public int getNextMetadataIndex();
	public int getNextTimeMapIndex();

	public DvrManifestCodecEntry getCodecEntryForTime(long dvrTime);
	public DvrManifestOnMetadataEntry getMetadataEntryForTime(long dvrTime);
	public long getClosestStartTime(int type, long fromTime);
	public long expandStartTime(int type, long startTime);
	public long expandEndTime(int type, long endTime);

	public List<DvrManifestEntry> getLiveEntries(int type, long fromTime);
	public List<DvrManifestEntry> getLiveEntriesWithLimit(int type, long fromTime, int limit);
	public int getNumberLiveEntries(int type, long fromTime);
	public int getNumberRecordedEntries(int type, long fromTime, long toTime);
	public List<DvrManifestEntry> getRecordedEntries(int type);
	public List<DvrManifestEntry> getRecordedEntries(int type, long fromTime);
	public List<DvrManifestEntry> getRecordedEntries(int type, long fromTime, long toTime);
	public List<DvrManifestEntry> getRecordedEntriesWithLimit(int type, long fromTime, int limit);
	public List<DvrManifestEntry> getRecordedEntriesInRange(DvrManifestEntryRange range);
	public DvrManifestEntry getRecordedEntryByIndex(int type, int index);
	public DvrManifestEntry getRecordedEntryByTimeKey(int type, long timeKey);

	public byte[] serialize(boolean skipEntries);
	public void deserialize(byte[] bytes);
}
