package com.lanteza.wms.rtp.depacketizer;

import java.util.ArrayList;
import java.util.List;

/**
 * An ordered list of fragments that together make one block of media data
 * (a frame or a whole fragment file), with its start time and duration.
 */
public class RTPPacketFragmentList
{
	private List<RTPPacketFragment> fragments = new ArrayList<RTPPacketFragment>();
	private int size = 0;
	private long startTime = 0;
	private long duration = 0;

	public void addPacketFragment(RTPPacketFragment fragment)
	{
		fragments.add(fragment);
		size += fragment.getLen();
	}

	public void addPacketFragments(RTPPacketFragmentList fragmentList)
	{
		if (fragmentList == null)
			return;
		for (RTPPacketFragment fragment : fragmentList.getFragments())
			addPacketFragment(fragment);
	}

	public List<RTPPacketFragment> getFragments()
	{
		return fragments;
	}

	/**
	 * @return total number of bytes held by the fragments
	 */
	public int size()
	{
		return size;
	}

	public byte[] toByteArray()
	{
		byte[] ret = new byte[size];
		int pos = 0;
		for (RTPPacketFragment fragment : fragments)
		{
			System.arraycopy(fragment.getBuffer(), fragment.getOffset(), ret, pos, fragment.getLen());
			pos += fragment.getLen();
		}
		return ret;
	}

	public long getStartTime()
	{
		return startTime;
	}

	public void setStartTime(long startTime)
	{
		this.startTime = startTime;
	}

	public long getDuration()
	{
		return duration;
	}

	public void setDuration(long duration)
	{
		this.duration = duration;
	}
}
