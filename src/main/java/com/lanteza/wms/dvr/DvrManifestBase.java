/*
 * Keeps one channel manifest per record type and routes every query to the channel of its type,
 * answering with an empty list, null, 0 or the caller's own time when no channel exists. Entries
 * arrive through addToManifest, importManifest or deserialize, and each path also raises that
 * type's next index to one past the highest index seen. getEntriesToPurge picks the ranges that
 * end before the storage window, and purgeEntries then cuts those ranges from their channels. The
 * object's monitor guards both maps; channel lookups take it, but work on a returned channel runs
 * outside it.
 */
package com.lanteza.wms.dvr;

import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * The manifest of a DVR store: one channel manifest per record type (0 onMetadata,
 * 8 audio, 9 video, 18 data, 998 time map, 999 codec), the next index of each type,
 * and the purge of entries that fall out of the storage window.
 */
public class DvrManifestBase implements IDvrManifest
{
	private static final Class<DvrManifestBase> logClass = DvrManifestBase.class;

	/**
	 * Each of these types has a channel after construction, after importManifest without merge,
	 * and after a deserialize that completes.
	 */
	public static final int[] RECORD_TYPES = {0, 8, 9, 18, 998, 999};
	/**
	 * These types set the purge reference time, and their next indexes are combined into one value
	 * in getNextChunkIndex.
	 */
	public static final int[] CHUNK_TYPES = {8, 9, 18};

	protected DvrStreamStoreBase streamStore = null;

	/**
	 * These three values are passed to each new DvrChannelManifest. The constructor's channels get
	 * the initializer values (false, 10, 2) because field initializers run before the constructor
	 * body, so a later change affects only channels created afterwards.
	 */
	protected boolean supportsPlaylistShorter = false;
	protected int retainCount = 10;
	protected int shorterCount = 2;

	/**
	 * The TreeMap keeps types in ascending order, and that fixes the channel order that serialize
	 * writes.
	 */
	protected Map<Integer, DvrChannelManifest> channels = new TreeMap<Integer, DvrChannelManifest>();
	/**
	 * Holds, per type, one past the highest entry index seen; a type never seen reads as 0.
	 */
	protected Map<Integer, Integer> nextIndexes = new TreeMap<Integer, Integer>();

	public DvrManifestBase(DvrStreamStoreBase streamStore)
	{
		this.streamStore = streamStore;
		for (int type : RECORD_TYPES)
			channels.put(type, new DvrChannelManifest(type, supportsPlaylistShorter, retainCount, shorterCount));
	}

	public void initialize()
	{
		// Read before taking the lock; a null store gives every channel an empty context string.
		String contextStr = streamStore == null ? "" : streamStore.getContextStr();
		synchronized (this)
		{
			for (DvrChannelManifest channel : channels.values())
				channel.setContextStr(contextStr);
		}
	}

	public void refreshManifest()
	{
		// the entries are kept up to date as they come; subclasses persist the main manifest here
	}

	public void importManifest(IDvrManifest manifest, boolean mergeManifest)
	{
		if (manifest == null)
			return;

		synchronized (this)
		{
			if (!mergeManifest)
			{
				// take the other manifest as it stands, with its purge state
				for (int type : RECORD_TYPES)
				{
					DvrChannelManifest other = manifest.getManifestChannel(type);
					// The copy goes through serialize(false), which includes entries, and then
					// deserialize, so this manifest never shares the other manifest's channel
					// object.
					DvrChannelManifest channel = new DvrChannelManifest(type, supportsPlaylistShorter, retainCount, shorterCount);
					if (other != null)
						channel.deserialize(other.serialize(false));
					channel.setContextStr(streamStore == null ? "" : streamStore.getContextStr());
					channels.put(type, channel);
				}
				// Cleared so that the next indexes come only from the imported entries in the loop
				// below; channels of types outside RECORD_TYPES are left in place.
				nextIndexes.clear();
			}

			for (int type : RECORD_TYPES)
			{
				DvrChannelManifest other = manifest.getManifestChannel(type);
				if (other == null)
					continue;
				List<DvrManifestEntry> entries = other.getRecordedEntries();
				// Merging adds the entries, which also raises the next indexes; a replace only
				// needs the indexes, because its entries are already in the copies.
				if (mergeManifest)
					addToManifest(entries);
				else
					updateNextIndexes(entries);
			}
		}
	}

	public void addToManifest(List<DvrManifestEntry> entries)
	{
		if (entries == null)
			return;

		synchronized (this)
		{
			for (DvrManifestEntry entry : entries)
			{
				// Null entries are skipped, and an entry of a type with no channel gets a new
				// channel.
				if (entry == null)
					continue;
				DvrChannelManifest channel = getOrCreateChannel(entry.getType());
				channel.addToManifest(entry);
			}
			updateNextIndexes(entries);
		}
	}

	private final void updateNextIndexes(List<DvrManifestEntry> entries)
	{
		for (DvrManifestEntry entry : entries)
		{
			if (entry == null)
				continue;
			Integer next = nextIndexes.get(entry.getType());
			// The index is only ever raised: entries with indexes 4, 7 and 5 leave next at 8, and
			// an older entry never lowers it.
			if (next == null || next.intValue() <= entry.getIndex())
				nextIndexes.put(entry.getType(), entry.getIndex() + 1);
		}
	}

	private final DvrChannelManifest getOrCreateChannel(int type)
	{
		DvrChannelManifest channel = channels.get(type);
		if (channel == null)
		{
			channel = new DvrChannelManifest(type, supportsPlaylistShorter, retainCount, shorterCount);
			channel.setContextStr(streamStore == null ? "" : streamStore.getContextStr());
			channels.put(type, channel);
		}
		return channel;
	}

	public List<DvrManifestEntry> purgeEntries(DvrManifestEntryRangeGroup group)
	{
		// Never returns null; a null group or only empty ranges give an empty list.
		List<DvrManifestEntry> purged = new ArrayList<DvrManifestEntry>();
		if (group == null)
			return purged;

		synchronized (this)
		{
			// the live list of each channel starts after its range; the last retainCount
			// entries before it stay in the manifest for players still reading them
			for (DvrManifestEntryRange range : group.ranges)
			{
				DvrChannelManifest channel = channels.get(range.getType());
				// Ranges of types with no channel, and empty ranges, are skipped.
				if (channel != null && !range.isEmpty())
					purged.addAll(channel.purge(range.getEndIndex()));
			}
		}
		return purged;
	}

	/**
	 * The ranges of chunk and onMetadata entries that end before the storage window
	 * (maxWindowSeconds back from the latest recorded time).
	 */
	public DvrManifestEntryRangeGroup getEntriesToPurge(int maxWindowSeconds)
	{
		DvrManifestEntryRangeGroup group = new DvrManifestEntryRangeGroup();
		if (maxWindowSeconds <= 0)
			return group;

		synchronized (this)
		{
			// Latest DVR time over the audio, video and data channels.
			long latest = 0;
			for (int type : CHUNK_TYPES)
				latest = Math.max(latest, getDvrTime(type));

			// The 1000L keeps the product in long. Example: latest 125000 ms and a 60 s window
			// give beforeTime 65000; a 200 s window gives -75000, so nothing is purged while the
			// recording is shorter than the window.
			long beforeTime = latest - (maxWindowSeconds * 1000L);
			if (beforeTime <= 0)
				return group;

			// onMetadata is purged together with the chunk types; time map (998) and codec (999)
			// entries are never picked here.
			for (int type : new int[]{8, 9, 18, 0})
			{
				DvrChannelManifest channel = channels.get(type);
				if (channel == null || channel.isEmpty())
					continue;

				DvrManifestEntryRange range = channel.getLiveRangeEndingBeforeTime(beforeTime);
				if (!range.isEmpty())
					group.addRange(range);
			}
		}
		return group;
	}

	public DvrChannelManifest getManifestChannel(int type)
	{
		synchronized (this)
		{
			// The lock covers only the lookup; callers use the returned channel outside it.
			return channels.get(type);
		}
	}

	private final boolean hasEntries(int type)
	{
		DvrChannelManifest channel = getManifestChannel(type);
		return channel != null && !channel.isEmpty();
	}

	public boolean hasVideo()
	{
		// Video means the type 9 channel holds entries, not merely that the channel exists.
		return hasEntries(9);
	}

	public boolean hasAudio()
	{
		return hasEntries(8);
	}

	public boolean hasData()
	{
		return hasEntries(18);
	}

	public boolean hasOnMetadata()
	{
		return hasEntries(0);
	}

	public long getDvrTime(int type)
	{
		DvrChannelManifest channel = getManifestChannel(type);
		return channel == null ? 0 : channel.getDvrTime();
	}

	private final int getNextIndex(int type)
	{
		synchronized (this)
		{
			Integer next = nextIndexes.get(type);
			return next == null ? 0 : next.intValue();
		}
	}

	public int getNextChunkIndex()
	{
		int next = 0;
		// Each type is read under its own lock, so the maximum is not taken atomically across
		// types. Example: audio next 12, video 15 and data 0 give 15.
		for (int type : CHUNK_TYPES)
			next = Math.max(next, getNextIndex(type));
		return next;
	}

	public int getNextCodecIndex()
	{
		return getNextIndex(999);
	}

	public int getNextMetadataIndex()
	{
		return getNextIndex(0);
	}

	public int getNextTimeMapIndex()
	{
		return getNextIndex(998);
	}

	public DvrManifestCodecEntry getCodecEntryForTime(long dvrTime)
	{
		DvrChannelManifest channel = getManifestChannel(999);
		if (channel == null)
			return null;
		DvrManifestEntry entry = channel.getRecordedEntryStartingBeforeTime(dvrTime, true);
		// Returns null when the channel finds nothing or the entry found is not a codec entry.
		return (entry instanceof DvrManifestCodecEntry) ? (DvrManifestCodecEntry)entry : null;
	}

	public DvrManifestOnMetadataEntry getMetadataEntryForTime(long dvrTime)
	{
		DvrChannelManifest channel = getManifestChannel(0);
		if (channel == null)
			return null;
		DvrManifestEntry entry = channel.getRecordedEntryStartingBeforeTime(dvrTime, true);
		return (entry instanceof DvrManifestOnMetadataEntry) ? (DvrManifestOnMetadataEntry)entry : null;
	}

	public long getClosestStartTime(int type, long fromTime)
	{
		DvrChannelManifest channel = getManifestChannel(type);
		// With no channel the caller's time comes back unchanged, as it also does in the two
		// expand methods.
		return channel == null ? fromTime : channel.getClosestStartTime(fromTime);
	}

	public long expandStartTime(int type, long startTime)
	{
		DvrChannelManifest channel = getManifestChannel(type);
		return channel == null ? startTime : channel.expandStartTime(startTime);
	}

	public long expandEndTime(int type, long endTime)
	{
		DvrChannelManifest channel = getManifestChannel(type);
		return channel == null ? endTime : channel.expandEndTime(endTime);
	}

	public List<DvrManifestEntry> getLiveEntries(int type, long fromTime)
	{
		DvrChannelManifest channel = getManifestChannel(type);
		// A missing channel gives a fresh empty list, never null; the other list queries do the
		// same.
		return channel == null ? new ArrayList<DvrManifestEntry>() : channel.getLiveEntries(fromTime);
	}

	public List<DvrManifestEntry> getLiveEntriesWithLimit(int type, long fromTime, int limit)
	{
		DvrChannelManifest channel = getManifestChannel(type);
		return channel == null ? new ArrayList<DvrManifestEntry>() : channel.getLiveEntriesWithLimit(fromTime, limit);
	}

	public int getNumberLiveEntries(int type, long fromTime)
	{
		DvrChannelManifest channel = getManifestChannel(type);
		return channel == null ? 0 : channel.getNumberLiveEntries(fromTime);
	}

	public int getNumberRecordedEntries(int type, long fromTime, long toTime)
	{
		DvrChannelManifest channel = getManifestChannel(type);
		return channel == null ? 0 : channel.getNumberRecordedEntries(fromTime, toTime);
	}

	public List<DvrManifestEntry> getRecordedEntries(int type)
	{
		DvrChannelManifest channel = getManifestChannel(type);
		return channel == null ? new ArrayList<DvrManifestEntry>() : channel.getRecordedEntries();
	}

	public List<DvrManifestEntry> getRecordedEntries(int type, long fromTime)
	{
		DvrChannelManifest channel = getManifestChannel(type);
		return channel == null ? new ArrayList<DvrManifestEntry>() : channel.getRecordedEntries(fromTime);
	}

	public List<DvrManifestEntry> getRecordedEntries(int type, long fromTime, long toTime)
	{
		DvrChannelManifest channel = getManifestChannel(type);
		return channel == null ? new ArrayList<DvrManifestEntry>() : channel.getRecordedEntries(fromTime, toTime);
	}

	public List<DvrManifestEntry> getRecordedEntriesWithLimit(int type, long fromTime, int limit)
	{
		DvrChannelManifest channel = getManifestChannel(type);
		return channel == null ? new ArrayList<DvrManifestEntry>() : channel.getRecordedEntriesWithLimit(fromTime, limit);
	}

	public List<DvrManifestEntry> getRecordedEntriesInRange(DvrManifestEntryRange range)
	{
		DvrChannelManifest channel = range == null ? null : getManifestChannel(range.getType());
		// The null check on range comes first: a null range leaves channel null, so range.isEmpty
		// is never reached.
		if (channel == null || range.isEmpty())
			return new ArrayList<DvrManifestEntry>();
		return channel.getRecordedEntriesInRange(range.getStartIndex(), range.getEndIndex());
	}

	public DvrManifestEntry getRecordedEntryByIndex(int type, int index)
	{
		DvrChannelManifest channel = getManifestChannel(type);
		return channel == null ? null : channel.getRecordedEntryByIndex(index);
	}

	public DvrManifestEntry getRecordedEntryByTimeKey(int type, long timeKey)
	{
		DvrChannelManifest channel = getManifestChannel(type);
		return channel == null ? null : channel.getRecordedEntryByTimeKey(timeKey);
	}

	/**
	 * Version byte, channel count, then each channel as a length and its bytes.
	 */
	public byte[] serialize(boolean skipEntries)
	{
		ByteArrayOutputStream arrayOut = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(arrayOut);
		try
		{
			synchronized (this)
			{
				// Version byte 1; deserialize skips this byte without checking it.
				out.writeByte(1);
				out.writeInt(channels.size());
				for (DvrChannelManifest channel : channels.values())
				{
					byte[] bytes = channel.serialize(skipEntries);
					// The length prefix lets deserialize cut out each channel's bytes without
					// knowing their format; DataOutputStream writes big-endian, which ByteBuffer
					// reads by default.
					out.writeInt(bytes.length);
					out.write(bytes);
				}
			}
			out.flush();
		}
		catch (Exception e)
		{
			// On an exception the error is logged and the bytes written so far are returned.
			WMSLoggerFactory.getLogger(logClass).error("serialize: " + e.toString(), e);
		}
		return arrayOut.toByteArray();
	}

	public void deserialize(byte[] bytes)
	{
		try
		{
			// A null array throws here and ends in the catch.
			ByteBuffer bb = ByteBuffer.wrap(bytes);
			bb.get();
			int count = bb.getInt();
			synchronized (this)
			{
				// Both maps are emptied before reading, so an exception part way through leaves
				// only the channels read up to that point.
				channels.clear();
				nextIndexes.clear();
				for (int i = 0; i < count; i++)
				{
					int len = bb.getInt();
					byte[] channelBytes = new byte[len];
					bb.get(channelBytes, 0, len);

					// Created as type 0, then stored under the type that getType() reports after
					// deserialize.
					DvrChannelManifest channel = new DvrChannelManifest(0, supportsPlaylistShorter, retainCount, shorterCount);
					channel.deserialize(channelBytes);
					channel.setContextStr(streamStore == null ? "" : streamStore.getContextStr());
					channels.put(channel.getType(), channel);
					// Next indexes are rebuilt from the entries, because serialize does not write
					// them.
					updateNextIndexes(channel.getRecordedEntries());
				}
				// Adds any record type the bytes lacked, so all six standard channels exist again.
				for (int type : RECORD_TYPES)
					getOrCreateChannel(type);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error("deserialize: " + e.toString(), e);
		}
	}
}
