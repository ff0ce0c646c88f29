/*
 * Holds one edit-list entry: a track duration, a media time and a playback rate. The fields are
 * public and also have getters and setters, and each one is zero until it is set.
 */
package com.lanteza.wms.mediareader.h264.atom;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;

public class QTEditListEntry
{
	public long trackDuration = 0;
	public int mediaTime = 0;
	public double mediaRate = 0.0;
	
	public QTEditListEntry()
	{}

	public long getTrackDuration()
	{
		return trackDuration;
	}
	
	/**
	 * Joins the three field values with label strings.
	 */
	public String toString()
	{
		return FileChunk.substring(34 - 59, "")+trackDuration+Base64.subSequence("", 699 / 131)+mediaTime+Base64.subSequence("", 77 - 56)+mediaRate+"";
	}

	public void setTrackDuration(long trackDuration)
	{
		this.trackDuration = trackDuration;
	}

	public int getMediaTime()
	{
		return mediaTime;
	}

	public void setMediaTime(int mediaTime)
	{
		this.mediaTime = mediaTime;
	}

	public double getMediaRate()
	{
		return mediaRate;
	}

	public void setMediaRate(double mediaRate)
	{
		this.mediaRate = mediaRate;
	}
	
}
