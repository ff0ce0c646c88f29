/*
 * Keeps an ordered, shared backlog of repeater holders and groups them into fragments so that old
 * ones can be dropped. addRepeaterItem stamps each holder with the next sequence number and
 * follows the start, packet and end events to measure a fragment's duration. An ended fragment
 * waits in a pending map until a fragment-header holder with the same start time arrives, and only
 * then counts toward the total duration. trim drops the oldest counted fragments together with
 * every holder up to their last sequence, while getRepeaterItems gives readers the holders from a
 * given sequence on. Every method synchronizes on the lock given to the constructor.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SmoothStreamingRepeaterList 
{
	/**
	 * Monitor supplied by the caller; every method synchronizes on it rather than on this list.
	 */
	private Object lock = null;
	private int window = 0;
	
	private List<SmoothStreamingRepeaterHolder> repeaterItems = new ArrayList<SmoothStreamingRepeaterHolder>();
	/**
	 * Never reset, not even by a clear, so the holders in repeaterItems always carry consecutive,
	 * growing sequence numbers.
	 */
	private long nextSequence = 0;
	
	private FragmentHolder currentFragment = null;
	private List<FragmentHolder> fragments = new ArrayList<FragmentHolder>();
	private long totalDuration = 0;
	/**
	 * Ended fragments keyed by their start time, waiting for the matching fragment header.
	 */
	private Map<Long, FragmentHolder> pendingFragments = new HashMap<Long, FragmentHolder>();
	private int pendingCount = 0;
	
	public SmoothStreamingRepeaterList(Object lock, int window)
	{
		this.lock = lock;
		this.window = window;
	}
	
	/**
	 * Returns -1 when no holder is queued.
	 */
	public long getRepeaterLastSeqence()
	{
		long lastSequence = -1;
		synchronized(lock)
		{
			int repeaterItemCount = repeaterItems.size();
			if (repeaterItemCount > 0)
				lastSequence = repeaterItems.get(repeaterItemCount-1).getSequence();
		}
		return lastSequence;
	}
	
	public void getRepeaterItems(List<SmoothStreamingRepeaterHolder> outBuffer, long sequence)
	{
		synchronized(lock)
		{
			if (sequence < 0)
				outBuffer.addAll(repeaterItems);
			else
			{
				int repeaterItemCount = repeaterItems.size();
				if (repeaterItemCount > 0)
				{
					// The index arithmetic relies on consecutive sequences; e.g. if the first held
					// sequence is 100, a request for 103 starts at index 3, a request for 99 adds
					// nothing, and one past the last sequence adds nothing.
					int pos = (int)(sequence - repeaterItems.get(0).getSequence());
					if (pos >= 0)
					{
						for(int i=pos; i<repeaterItemCount; i++)
							outBuffer.add(repeaterItems.get(i));
					}
				}
			}
		}
	}
	
	// drop the oldest fragments beyond maxFragments as long as the remaining duration still exceeds the window
	public void trim(int maxFragments, int windowSeconds, long window)
	{
		synchronized(lock)
		{
			if (fragments.size() > maxFragments)
			{
				@SuppressWarnings("unused")
				long lastTime = this.fragments.get(this.fragments.size()-1).endTime;
				@SuppressWarnings("unused")
				long maxTrackOffset = windowSeconds*3/2;
				
				// remove fragments
				int trimCount = this.fragments.size()-maxFragments;
				long endSequence = -1;
				for(int i=0; i<trimCount; i++)
				{
					FragmentHolder fragment = this.fragments.get(0);
					// Example: with windowSeconds 60, a fragment is removed only while the
					// remaining duration would still exceed 600000.
					if ((totalDuration-fragment.duration) > windowSeconds*10000)
					{
						totalDuration -= fragment.duration;
						this.fragments.remove(0);
						endSequence = Math.max(endSequence, fragment.endSequence);
					}
					else
						break;
				}
				
				// trim sequences
				if (endSequence >= 0)
				{
					// remove trimmed packets
					SmoothStreamingRepeaterHolder repeaterItem = null;
					int i = 0;
					// Removes holders through endSequence and puts back the first one past it;
					// e.g. endSequence 49 with holders 40..60 removes 40..50 and reinserts 50.
					do {
						repeaterItem = this.repeaterItems.remove(0);
						i++;
					}  while (repeaterItem.getSequence() <= endSequence);
					this.repeaterItems.add(0, repeaterItem);
					i--;
				}
			}
		}
	}
	
	public void addRepeaterItem(SmoothStreamingRepeaterHolder repeaterItem)
	{
		synchronized(lock)
		{
			int repeaterType = repeaterItem.getRepeaterType();
			// Clearing first makes the clear holder itself the first item readers receive, while
			// nextSequence keeps counting.
			if (repeaterType == SmoothStreamingRepeaterHolder.REPEATER_CLEARFRAGMENT)
			{
				this.repeaterItems.clear();
				this.fragments.clear();
				this.totalDuration = 0;
				this.currentFragment = null;
				this.pendingFragments.clear();
			}
			
			repeaterItem.setSequence(this.nextSequence++);
			this.repeaterItems.add(repeaterItem);
			
			long startTime = repeaterItem.getStartTime();
			switch (repeaterType)
			{
				case SmoothStreamingRepeaterHolder.REPEATER_STARTFRAGMENT:
					
					if (this.currentFragment != null)
						WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).warn(FileChunk.substring(880 / 158, "")+startTime);

					this.currentFragment = new FragmentHolder();
					this.currentFragment.startTime = startTime;
					this.currentFragment.lastTime = startTime;
					// nextSequence has already been incremented, so this is the start holder's own
					// sequence.
					this.currentFragment.startSequence = this.nextSequence-1;
					break;
				case SmoothStreamingRepeaterHolder.REPEATER_SETFRAGMENTHEADER:
					
					// The lookup uses the start time; a header with no pending entry, such as one
					// arriving before its fragment ended, changes no fragment state.
					FragmentHolder playFragment = this.pendingFragments.remove(new Long(startTime));
					if (playFragment != null)
					{
						this.fragments.add(playFragment);						
						this.totalDuration += playFragment.duration;
					}
					break;
				case SmoothStreamingRepeaterHolder.REPEATER_ADDFRAGMENTMEDIAPACKET:

					if (this.currentFragment == null)
					{
						WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).warn(FileChunk.substring(2 - -3, "")+startTime);
						break;
					}
					else
					{
						if (this.currentFragment.startTime != startTime)
							WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).warn(FileChunk.substring(19 * 59, "")+this.currentFragment.startTime+""+startTime);
					}
					
					startTime = repeaterItem.getStartTime();
					// Adds the gap since the previous holder, with negative gaps clamped to 0;
					// packet holders carrying the fragment's own start time add 0.
					if (this.currentFragment.lastTime >= 0)
					{
						long d = startTime-this.currentFragment.lastTime;
						if (d < 0)
							d = 0;
						this.currentFragment.duration += d;
					}
					this.currentFragment.lastTime = startTime;
					break;
				case SmoothStreamingRepeaterHolder.REPEATER_ENDFRAGMENT:

					if (this.currentFragment == null)
					{
						WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).warn(FileChunk.substring(602 / 101, "")+startTime);
						break;
					}
					else
					{
						if (this.currentFragment.startTime != startTime)
							WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).warn(Base64.subSequence("", 1093 / 227)+this.currentFragment.startTime+""+startTime);
					}
					
					startTime = repeaterItem.getStartTime();
					if (this.currentFragment.lastTime >= 0)
					{
						// add durations for previous packets
						long d = startTime-this.currentFragment.lastTime;
						if (d < 0)
							d = 0;
						this.currentFragment.duration += d;
						
						// add duration for final packet
						long endTime = repeaterItem.getEndTime();
						d = endTime - startTime;
						if (d < 0)
							d = 0;
						this.currentFragment.duration += d;
					}
					
					// never keep a negative duration
					if (this.currentFragment.duration < 0)
						this.currentFragment.duration = 0;
					
					this.currentFragment.endTime = repeaterItem.getEndTime();
					this.currentFragment.endSequence = this.nextSequence-1;
					
					// pending fragment must still wait for set header tag
					this.pendingFragments.put(new Long(this.currentFragment.startTime), this.currentFragment);
					// Once cleared, a packet or end holder that arrives before the next start is
					// only logged.
					this.currentFragment = null;
					break;
				case SmoothStreamingRepeaterHolder.REPEATER_CLEARFRAGMENT:
					break;
				default:
					break;
			}
		}
	}
	
	/**
	 * Times are in the units of the holders' start and end times; the two sequences bound the
	 * holders that trim removes along with this fragment.
	 */
	class FragmentHolder
	{
		long startTime = -1;
		long lastTime = -1;
		long endTime = -1;
		long duration = 0;
		long startSequence = -1;
		long endSequence = -1;
	}
}
