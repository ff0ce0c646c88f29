/*
 * Keeps the live window of finished fragments for one track, indexed both by start timecode in a
 * sorted map and by arrival order in a list, with a running total of their durations. addFragment
 * feeds both indexes, trim drops the oldest arrivals once the total passes a target, and readers
 * look up fragment bytes by timecode or list start and stop times. Access to the shared
 * collections and the total goes through one lock object, which getLock exposes so callers can
 * hold it across several calls; fragment bytes and timeline trimming are worked on after releasing
 * it.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer;

import com.lanteza.wms.rtp.depacketizer.RTPPacketFragment;
import com.lanteza.wms.rtp.depacketizer.RTPPacketFragmentList;

import java.util.ArrayList;
import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;

public class SmoothStreamingFragments
{
    /**
     * Pairs each fragment with its map key so trim, which walks the arrival list, can also remove
     * the map entry.
     */
    class FragmentOrderHolder { Long timecode = null; SmoothStreamingFragment fragment = null; public FragmentOrderHolder(Long timecode, SmoothStreamingFragment fragment) { this.timecode = timecode; this.fragment = fragment; } }
    
    private SortedMap<Long, SmoothStreamingFragment> fragmentsByTimecode = new TreeMap<Long, SmoothStreamingFragment>();
    private List<FragmentOrderHolder> fragmentOrder = new ArrayList<FragmentOrderHolder>();
    /**
     * Sum of getDuration() over the fragments currently held, kept in step by addFragment, trim
     * and clear.
     */
    private long duration = 0;
    private int counter = 0;
    private Object lock = new Object();
    
    /**
     * Trim keeps more than this much buffered; it is multiplied by 10000 before comparing with
     * fragment durations, so the default 30000 becomes 300000000.
     */
    private int smoothBufferTargetDuration = 30 * 1000;
    private int smoothManifestTargetDuration = 20 * 1000;
    /**
     * trim never cuts the arrival list below this count.
     */
    private int smoothBufferMinFragmentCount = 3;
    private int smoothManifestMinFragmentCount = 3;
    
    private int index = 0;
    private String contextStr = "";
    
    public SmoothStreamingFragments(int index)
    {
    	this.index = index;
    }
    
    public Object getLock()
    {
    	return lock;
    }

    public void clear()
    {
    	synchronized(lock)
    	{
            fragmentsByTimecode.clear();
        	fragmentOrder.clear();
        	duration = 0;
    	}    	
    }
   
    public long getDuration()
    {
    	synchronized(lock)
    	{
    		return duration;
    	}    	
    }

    /**
     * Media info comes from the earliest fragment by timecode; null when none is held.
     */
    public SmoothStreamingMediaInfoAudio getMediaInfoAudio()
    {
    	synchronized(lock)
    	{
    		if (fragmentsByTimecode.size() > 0)
    			return fragmentsByTimecode.get(fragmentsByTimecode.firstKey()).getMediaInfoAudio();
    	}    	
    	return null;
    }

    public SmoothStreamingMediaInfoVideo getMediaInfoVideo()
    {
    	synchronized(lock)
    	{
    		if (fragmentsByTimecode.size() > 0)
    			return fragmentsByTimecode.get(fragmentsByTimecode.firstKey()).getMediaInfoVideo();
    	}    	
    	return null;
    }

    /**
     * -1 marks an empty store, here and in getLastStartTimecode.
     */
    public long getLastStopTimecode()
    {
    	synchronized(lock)
    	{
    		if (fragmentsByTimecode.size() > 0)
    			return fragmentsByTimecode.get(fragmentsByTimecode.lastKey()).getStopTimecode();
    	}    	
    	return -1;
    }
    
    public long getLastStartTimecode()
    {
    	synchronized(lock)
    	{
    		if (fragmentsByTimecode.size() > 0)
    			return fragmentsByTimecode.get(fragmentsByTimecode.lastKey()).getStartTimecode();
    	}    	
    	return -1;
    }
    
    /**
     * Returns null when empty, else {first start, last stop, span from the start of the
     * maxCount-th newest fragment to the last stop}. Example: fragments starting at 0, 2, 4, 6, 8
     * and ending at 10 with maxCount 3 give startIndex 2 and {0, 10, 6}; with maxCount 5 or more
     * the span covers everything.
     */
    public long[] getStartStopTimecodes(int maxCount)
    {
    	long[] startStopTimecodes = null;
    	
    	synchronized(lock)
    	{
    		int trimStart = 0;
    		int trimStop = fragmentsByTimecode.size();
    		int startIndex = trimStop - maxCount;
    		if (startIndex < 0)
    			startIndex = trimStart;
    		
    		if (trimStop > 0)
    		{
    			SmoothStreamingFragment [] fragArray = fragmentsByTimecode.values().toArray(new SmoothStreamingFragment[0]);
				startStopTimecodes = new long[3];
    			startStopTimecodes[0] = fragmentsByTimecode.get(fragmentsByTimecode.firstKey()).getStartTimecode();
    			startStopTimecodes[1] = fragmentsByTimecode.get(fragmentsByTimecode.lastKey()).getStopTimecode(); 
				startStopTimecodes[2] = startStopTimecodes[1] - fragArray[startIndex].getStartTimecode();
    		}
    	}
    	    	
    	return startStopTimecodes;
    }
    
    /**
     * Removes from the front of the arrival list only while the remaining total would still exceed
     * the target and the count stays at or above the minimum, stopping at the first fragment it
     * cannot drop. Example: minimum 3, target 30000, six fragments of 100000000 each: two go and
     * four stay, since dropping a third would leave exactly 300000000, which is not more than the
     * target.
     */
    public void trim(long duration)
    {
    	synchronized(lock)
    	{
        	int numFragments = fragmentOrder.size();
        	if (numFragments > smoothBufferMinFragmentCount)
        	{
        		int overageCount = numFragments - smoothBufferMinFragmentCount;
        		for(int i=0; i<overageCount; i++)
        		{
            		FragmentOrderHolder fragOrder = fragmentOrder.get(0);
            		if ((this.duration - fragOrder.fragment.getDuration()) > (smoothBufferTargetDuration*10000L))
            		{
                		this.duration -= fragOrder.fragment.getDuration();
                		fragmentOrder.remove(0);
                		fragmentsByTimecode.remove(fragOrder.timecode);
            		}
            		else
            		{
            			break;
            		}
        		}	
        	}
    	}    	
    }
    
    /**
     * The timecode is both the map key and stored in the holder, so trim can later remove the same
     * key.
     */
    public void addFragment(long timecode, SmoothStreamingFragment fragment)
    {
    	synchronized(lock)
    	{
    		Long timecodeObj = new Long(timecode);
    		
    		fragmentsByTimecode.put(timecodeObj, fragment);
        	fragmentOrder.add(new FragmentOrderHolder(timecodeObj, fragment));
    		
    		duration += fragment.getDuration();    		    		
    	}
    }

    public int size()
    {
    	synchronized(lock)
    	{
    		return fragmentsByTimecode.size();
    	}    	
    }
    
    /**
     * No window, so only an exact timecode match is returned.
     */
    public RTPPacketFragmentList getFragmentBytes(long timecode, boolean stripMoofBox)
    {
    	return getFragmentBytes(timecode, stripMoofBox, 0);
    }
   
    /**
     * Returns null when no fragment matches; window is compared with the timecode distance divided
     * by 10000 using integer division.
     */
    public RTPPacketFragmentList getFragmentBytes(long timecode, boolean stripMoofBox, int window)
    {    
    	SmoothStreamingFragment fragment = null;
    	RTPPacketFragmentList moofAndMdat = null;
    	
		Long timecodeObj = null;
		synchronized(lock)
		{
			timecodeObj = new Long(timecode);
			fragment = fragmentsByTimecode.get(timecodeObj);
			
			// With a window, the nearest key on either side is chosen, a tie going to the lower
			// key because the test is strict. Example: request 1000000 with keys 980000 and
			// 1025000: distances 20000 and 25000, so 980000 wins, and 20000 / 10000 = 2 passes
			// when window is at least 2.
			if (fragment == null && window>0 )
			{
				Long timecodeLow = null;
				Long timecodeHigh = null;
				SortedMap<Long,SmoothStreamingFragment> tail = fragmentsByTimecode.tailMap(timecodeObj);
				SortedMap<Long,SmoothStreamingFragment> head = fragmentsByTimecode.headMap(timecodeObj);
				
				if ((head.size()>0)||(tail.size()>0))
				{				
					// pick the nearest timecode on either side
					if (head.size()<=0)
					{
						timecodeObj = tail.firstKey();
					}					
					else if (tail.size()<=0)
					{
						timecodeObj = head.lastKey();
					}					
					else
					{
						timecodeHigh = tail.firstKey();
						timecodeLow = head.lastKey();
						if (Math.abs(timecode - timecodeHigh) < Math.abs(timecode - timecodeLow))
							timecodeObj = timecodeHigh;
						else
							timecodeObj = timecodeLow;
					}

					if (timecodeObj != null)
					{
						long diff = (Math.abs(timecode - timecodeObj));
						if (diff/10000 <= window)
							fragment = fragmentsByTimecode.get(timecodeObj); 					
					}
				}
			}
		}

		// The fragment's bytes are fetched after the lock is released.
		if (fragment != null)
		{
			moofAndMdat = fragment.getFragmentList();
			
			// The stripped result holds only the first piece of the list, shortened by its last 8
			// bytes; an empty list or a first piece of 8 bytes or fewer gives an empty list.
			if (stripMoofBox == true)
			{
				RTPPacketFragmentList mdatOnly = new RTPPacketFragmentList();
				List<RTPPacketFragment> moofAndMdatFragments = moofAndMdat.getFragments();
				
				if (moofAndMdatFragments.size()>0) 
				{					
					RTPPacketFragment firstFragment = moofAndMdatFragments.get(0);
					if (firstFragment.getLen()>8)
					{
						// NOTE: buffer passed in, not cloned
						mdatOnly.addPacketFragment(new RTPPacketFragment(firstFragment.getBuffer(), firstFragment.getOffset(), firstFragment.getLen()-8));					}
				}
				moofAndMdat = mdatOnly; 
			}			
		}
		return moofAndMdat;
    }

    /**
     * Works on a copy taken under the lock, so trimming here never touches the stored fragments. A
     * negative trimStart or trimStop skips that side, and neither side trims below maxCount
     * entries.
     */
    public List<long[]> getTimeInfo(long trimStart, long trimStop, int maxCount)
    {    
    	List<long[]> timecodeList = new ArrayList<long []>();
    	List<SmoothStreamingFragment> trimmedList = new ArrayList<SmoothStreamingFragment>();
    	
    	synchronized(lock)
    	{
    		trimmedList.addAll(fragmentsByTimecode.values());
    	}
    	
   		int trimmedListSize = trimmedList.size();

   		if (trimStart >= 0)
   		{
   			while(true)
   			{
        		// Drops the earliest fragment while it ends at or before trimStart; the first one
        		// ending after trimStart is put back and ends the loop. Example: [0,10), [10,20),
        		// [20,30), [30,40) with maxCount 2 and trimStart 15: the first goes, the second is
        		// restored, three remain.
        		if (trimmedListSize > 0)
        		{
        			if(trimmedListSize > maxCount)
        			{
        				SmoothStreamingFragment fragment = trimmedList.remove(0);
        				trimmedListSize--;
            			if(fragment.getStopTimecode() > trimStart)
            			{
            				trimmedList.add(0, fragment);
            				trimmedListSize++;
            				break;
            			}  		
        			}
        			else
        			{
        				break;
        			}
        		}
        		else
        		{
        			break;
        		}
   			}
   		}		
   		
   		if (trimStop >= 0)
   		{
   			while(true)
   			{
        		// Same from the end: the latest fragment is dropped while it starts at or after
        		// trimStop.
        		if (trimmedListSize > 0)
        		{
        			if(trimmedListSize > maxCount)
        			{
            			SmoothStreamingFragment fragment = trimmedList.remove(trimmedListSize-1);
        				trimmedListSize--;
            			if(fragment.getStartTimecode() < trimStop)
            			{
            				trimmedList.add(fragment);
            				trimmedListSize++;
            				break;
            			}  		
        			}
        			else
        			{
        				break;
        			}
        		}
        		else
        		{
        			break;
        		}
   			}
   		}

   		// Each remaining fragment becomes a {start, stop} pair, in timecode order.
   		for(SmoothStreamingFragment fragment:trimmedList)
   		{
   			long startStopTimecodes[] = new long [2];
   			startStopTimecodes[0] = fragment.getStartTimecode();
   			startStopTimecodes[1] = fragment.getStopTimecode(); 
   			timecodeList.add(startStopTimecodes);
    	}    	

	    return timecodeList;
    }


    public int getSmoothBufferTargetDuration()
    {
    	return smoothBufferTargetDuration;
    }

    /**
     * Read by trim on its next call.
     */
    public void setSmoothBufferTargetDuration(int smoothBufferTargetDuration)
    {
    	this.smoothBufferTargetDuration = smoothBufferTargetDuration;
    }

    public int getSmoothBufferMinFragmentCount()
    {
    	return smoothBufferMinFragmentCount;
    }

    /**
     * Read by trim on its next call as the floor for the arrival list.
     */
    public void setSmoothBufferMinFragmentCount(int smoothBufferMinFragmentCount)
    {
    	this.smoothBufferMinFragmentCount = smoothBufferMinFragmentCount;
    }
    
    public int getSmoothManifestTargetDuration()
    {
    	return smoothManifestTargetDuration;
    }
    
    public void setSmoothManifestTargetDuration(int smoothManifestTargetDuration)
    {
    	this.smoothManifestTargetDuration = smoothManifestTargetDuration;
    }
    
    public int getSmoothManifestMinFragmentCount()
    {
    	return smoothManifestMinFragmentCount;
    }
    
    public void setSmoothManifestMinFragmentCount(int smoothManifestMinFragmentCount)
    {
    	this.smoothManifestMinFragmentCount = smoothManifestMinFragmentCount;
    }
    
    public String getContextStr()
    {
    	return contextStr;
    }
     
    public void setContextStr(String contextStr)
    {
    	this.contextStr = contextStr;
    }

    private long lastTimecode = -1;
}
