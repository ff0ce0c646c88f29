/*
 * Holds the video renditions of a live playlist keyed by bitrate text, in the order they were
 * first put, along with the shared audio stream's name and bitrate and some entry-level totals.
 * put numbers each new bitrate by its arrival order, and get(int) finds an entry by that position.
 * remapBitrates renames the keys in place and keeps that order. getStreamNames lists each distinct
 * video stream once and then the audio stream. The map methods are synchronized on the playlist;
 * the plain field accessors are not.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A live multi-bitrate playlist: the video renditions keyed by bitrate in playlist order,
 * and the audio stream they share.
 */
public class SmoothStreamingLivePlaylist
{
	/**
	 * Insertion order is what makes the positions in get(int) and getBitrates stable.
	 */
	private Map<String, SmoothStreamingLivePlaylistEntry> entries = new LinkedHashMap<String, SmoothStreamingLivePlaylistEntry>();
	private String audioStreamName = null;
	private String audioBitrate = null;
	private int entryBitrateTotal = 0;
	private int entryBitrateAudio = 0;
	private int entryBitrateVideo = 0;
	private int entryType = 0;

	public synchronized boolean contains(String bitrate)
	{
		return entries.containsKey(bitrate);
	}

	public synchronized void put(String bitrate, SmoothStreamingLivePlaylistEntry entry)
	{
		// Only a new bitrate gets an index, equal to the count before it (0, 1, 2, ...);
		// re-putting an existing bitrate keeps its map position but leaves the new entry's index
		// unset here.
		if (!entries.containsKey(bitrate))
			entry.setIndex(entries.size());
		entries.put(bitrate, entry);
	}

	public synchronized SmoothStreamingLivePlaylistEntry get(String bitrate)
	{
		return entries.get(bitrate);
	}

	/** @return the entry at the playlist position, or null */
	public synchronized SmoothStreamingLivePlaylistEntry get(int index)
	{
		if (index < 0 || index >= entries.size())
			return null;
		// The values are copied into a list on each call, so this is linear in the playlist size.
		return new ArrayList<SmoothStreamingLivePlaylistEntry>(entries.values()).get(index);
	}

	public synchronized List<String> getBitrates()
	{
		return new ArrayList<String>(entries.keySet());
	}

	public synchronized int size()
	{
		return entries.size();
	}

	/**
	 * Re-keys the entries: each bitrate found in the map is replaced by its mapped value (order kept).
	 */
	public synchronized void remapBitrates(Map<String, String> remapBitrateMap)
	{
		Map<String, SmoothStreamingLivePlaylistEntry> newEntries = new LinkedHashMap<String, SmoothStreamingLivePlaylistEntry>();
		for (Map.Entry<String, SmoothStreamingLivePlaylistEntry> entry : entries.entrySet())
		{
			// Unmapped bitrates keep their key. If two bitrates map to the same new key, the later
			// entry replaces the earlier one in the new map. Indices are not renumbered.
			String newKey = remapBitrateMap.get(entry.getKey());
			if (newKey == null)
				newKey = entry.getKey();
			entry.getValue().setBitrate(newKey);
			newEntries.put(newKey, entry.getValue());
		}
		entries = newEntries;
	}

	/** @return the video stream names, then the audio stream name if it is another stream */
	public synchronized List<String> getStreamNames()
	{
		List<String> names = new ArrayList<String>();
		for (SmoothStreamingLivePlaylistEntry entry : entries.values())
		{
			// Several bitrates can share a stream; each name is listed once, in first-seen order,
			// and entries without a name are skipped.
			if (entry.getStreamName() != null && !names.contains(entry.getStreamName()))
				names.add(entry.getStreamName());
		}
		if (audioStreamName != null && !names.contains(audioStreamName))
			names.add(audioStreamName);
		return names;
	}

	public String getAudioStreamName()
	{
		return audioStreamName;
	}

	public void setAudioStreamName(String audioStreamName)
	{
		this.audioStreamName = audioStreamName;
	}

	public String getAudioBitrate()
	{
		return audioBitrate;
	}

	public void setAudioBitrate(String audioBitrate)
	{
		this.audioBitrate = audioBitrate;
	}

	public int getEntryBitrateTotal()
	{
		return entryBitrateTotal;
	}

	public void setEntryBitrateTotal(int entryBitrateTotal)
	{
		this.entryBitrateTotal = entryBitrateTotal;
	}

	public int getEntryBitrateAudio()
	{
		return entryBitrateAudio;
	}

	public void setEntryBitrateAudio(int entryBitrateAudio)
	{
		this.entryBitrateAudio = entryBitrateAudio;
	}

	public int getEntryBitrateVideo()
	{
		return entryBitrateVideo;
	}

	public void setEntryBitrateVideo(int entryBitrateVideo)
	{
		this.entryBitrateVideo = entryBitrateVideo;
	}

	public int getEntryType()
	{
		return entryType;
	}

	public void setEntryType(int entryType)
	{
		this.entryType = entryType;
	}
}
