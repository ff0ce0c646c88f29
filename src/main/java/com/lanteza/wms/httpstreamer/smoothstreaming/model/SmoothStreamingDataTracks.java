/*
 * Keeps the data tracks of a stream in a map keyed by name, with every access guarded by a lock
 * the caller supplies. Passing the same lock object to each SmoothStreamingDataTrack makes changes
 * to a track and changes to the collection mutually exclusive. Putting a name that already exists
 * replaces the old track.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.model;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SmoothStreamingDataTracks
{
	private Object lock = new Object();
	private Map<String, SmoothStreamingDataTrack> dataTracks = new HashMap<String, SmoothStreamingDataTrack>();

	public SmoothStreamingDataTracks(Object lock)
	{
		this.lock = lock;
	}

	public void putDataTrack(String name, SmoothStreamingDataTrack dataTrack)
	{
		synchronized (lock)
		{
			dataTracks.put(name, dataTrack);
		}
	}

	public SmoothStreamingDataTrack getDataTrack(String name)
	{
		synchronized (lock)
		{
			return dataTracks.get(name);
		}
	}

	public List<SmoothStreamingDataTrack> getDataTracks()
	{
		List<SmoothStreamingDataTrack> list = new ArrayList<SmoothStreamingDataTrack>();
		synchronized (lock)
		{
			// Copied under the lock so callers can iterate without holding it; HashMap order is
			// unspecified, so the order of tracks in the output is not fixed.
			list.addAll(dataTracks.values());
		}
		return list;
	}

	public SmoothStreamingDataTrack removeDataTrack(String name)
	{
		synchronized (lock)
		{
			return dataTracks.remove(name);
		}
	}

	public int getDataTrackCount()
	{
		synchronized (lock)
		{
			return dataTracks.size();
		}
	}

}
