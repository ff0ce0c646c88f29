package com.lanteza.wms.dvr;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

/**
 * <b>DvrChannelManifest</b>
 * <p>
 * 
 * This class keeps the DVR manifest entries for a channel, indexed both by start time and by entry index.
 * 
 */
public class DvrChannelManifest
{
	private final static Class<DvrChannelManifest> logClass=DvrChannelManifest.class;

	private int retainCount=10;
	private int shorterCount=2;
	
	// timecode of the last recorded
	protected long dvrTime=0;

	// the type for this 
	protected int type;
	
	protected boolean supportsPlaylistShorter = false;
	
	// the last time we purged
	private long purgeTime=0;
	
	// first index in the manifest
	private int firstIndex=0;

	// console output context str
	private String contextStr="";
	
	private final TreeMap<Long, DvrManifestEntry> entriesByTime = new TreeMap<Long, DvrManifestEntry>();
	private final TreeMap<Integer, DvrManifestEntry> entriesByIndex = new TreeMap<Integer, DvrManifestEntry>();


	public DvrChannelManifest(int type, boolean supportsPlaylistShorter, int retainCount, int shorterCount) {
		
		this.type=type;
		
		this.retainCount=retainCount;
		this.shorterCount=shorterCount;
		
		this.supportsPlaylistShorter=supportsPlaylistShorter;
		if (!this.supportsPlaylistShorter)
			shorterCount=0;
	}

	public void setContextStr(String contextStr) {
		this.contextStr=contextStr;
	}
	
	/**
	 * Add a DVR range associated to a run of time on this manifest.
	 */
	public void addToManifest(DvrManifestEntry range)
	{
		// create a unique time key
		long key=range.getStartTimecode();
		
		// store the range
		storeEntry(range.getIndex(), key, range);
	}

	/**
	 * Add the entry onto the specific data structures.
	 */
	private final void storeEntry(Integer index, Long key, DvrManifestEntry entry) {

		synchronized (this) {
			entriesByIndex.put(index, entry);
			entriesByTime.put(key, entry);
			
			// save latest time
			dvrTime=entry.getStopTimecode();
		}
	}


	/**
	 * Remove all but the last 'retain' entries from this manifest at or below the fromIndex to the end (retain stored here for convenience only)
	 */
	public synchronized List<DvrManifestEntry> purge(int fromIndex) {
		List<DvrManifestEntry> purgedSet=new ArrayList<DvrManifestEntry>();
		
		// remove the manifest ranges for this track
		DvrManifestEntryRange range=new DvrManifestEntryRange(type);

		try {
			// remove all but last second from the manifest
			int firstManifestIndex=entriesByIndex.firstKey();
			
			// start of the list after this chunk
			firstIndex=fromIndex+1;
			
			// keep track of the lowest time value
			DvrManifestEntry first=entriesByIndex.get(firstIndex);
			
			if (first==null)
				return purgedSet;
			
			// save the lowest time possible to expect in the manifest 
			purgeTime=first.start;
			
			// we should only allows this many entries at the end of the manifest, calculate the highest index we can remove
			int lastIndex=firstIndex-retainCount-1;
			
			if (lastIndex<firstManifestIndex)
				return purgedSet;
			
			// don't go beneath the manifest we have
			lastIndex=Math.max(lastIndex, firstManifestIndex);
			range=new DvrManifestEntryRange(type, firstManifestIndex, lastIndex);
			
			purgedSet = remove(range);
		} catch (Exception e){
			WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.subSequence("", 1343 / 228), Base64.subSequence("", 549 / 124), 
					contextStr, type, fromIndex, e.getMessage()), e);
			e.printStackTrace();
		}
		return purgedSet;
	}
	
	/**
	 * Remove the specified range from the manifest.
	 * @param range
	 * @return
	 */
	public List<DvrManifestEntry> remove(DvrManifestEntryRange range){
		// records any entries removed
		List<DvrManifestEntry> purged=new ArrayList<DvrManifestEntry>();
		
		boolean missing=false;
		int firstMissingIndex=-1;
		
		try {
			
			if (range==null || range.isEmpty())
				return purged;
			
			synchronized (this) {

				int startIndex=range.getStartIndex();
				int endIndex=range.getEndIndex();
				
				DvrManifestEntry entry=null;
				for(int curIndex=startIndex;curIndex<=endIndex;curIndex++){
					entry=entriesByIndex.get(curIndex);
					if (entry!=null){
						purged.add(entry);
						removeEntry(entry);
					} else {
						if (!missing){
							missing=true;
							firstMissingIndex=curIndex;
						}
					}
				}
				
				// identify the gap
				if (missing){
					WMSLoggerFactory.getLogger(logClass).warn(String.format(FileChunk.substring(7 * 3, ""), FileChunk.substring(27 - 33, ""), contextStr, firstMissingIndex, startIndex, endIndex));
				}
			}

		} catch (Exception e){
			WMSLoggerFactory.getLogger(logClass).error(String.format(FileChunk.substring(17 * 49, ""), Base64.subSequence("", 3 * 9), contextStr, e.getMessage()), e);
		}
		
		return purged;
	}

	/**
	 * Remove the entry from the manifest.
	 */
	private final void removeEntry(DvrManifestEntry entry){
		try {
			if (entry==null)
				return;

			synchronized (this) {
				// remove the specified range
				int index=entry.getIndex();
				long key=entry.getStartTimecode();
				entriesByIndex.remove(index);
				entriesByTime.remove(key);
			}
		} catch (Exception e){
			WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.subSequence("", 94 + 79), FileChunk.substring(92 + 15, ""), contextStr, entry, e.getMessage()), e);
		}		
	}

	/**
	 * Is the list of entries empty?
	 */
	public boolean isEmpty() {
		return entriesByTime.isEmpty();
	}
	
	/**
	 * Timecode of the last recorded entry
	 */
	public long getDvrTime() {
		return dvrTime;
	}

	public int getType(){
		return type;
	}
	
	/**
	 * Set the 'last recorded dvr time' value. 
	 */
	public void setDvrTime(long dvrTime) {
		this.dvrTime = dvrTime;
	}
	
	/**
	 * Returns the last index recorded on the data structure
	 */
	public int getLastRecordedIndex() {
		if (entriesByIndex.isEmpty()){
			return 0;
		}
		return entriesByIndex.lastKey();
	}

	/**
	 * Returns a copy of all entries on this manifest.
	 */
	public List<DvrManifestEntry> getRecordedEntries(){

		// create a list
		List<DvrManifestEntry> allEntries = new ArrayList<DvrManifestEntry>();

		synchronized (this) {
			try {
				allEntries.addAll(getIndexEntries().values());
			}
			catch( Exception e ) {
				WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.subSequence("", 19 * 3), FileChunk.substring(13 + 51, ""), contextStr, type, e.getMessage()), e);
				e.printStackTrace();
			}
		}

		return allEntries;
	}
	
	/**
	 * Return the set of entries in the specified range, inclusive of the fromIndex and toIndex.
	 * @param fromIndex
	 * @param toIndex
	 * @return
	 */
	public List<DvrManifestEntry> getRecordedEntriesInRange(int fromIndex, int toIndex) {

		// create a list
		List<DvrManifestEntry> allEntries = new ArrayList<DvrManifestEntry>();

		synchronized (this) {
			try {
				allEntries.addAll(getEntriesInIndexRange(fromIndex, toIndex).values());
			} catch( Exception e ) {
				WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.subSequence("", 43 * 25), Base64.subSequence("", 1391 / 243), contextStr, type, fromIndex, toIndex, e.getMessage()), e);
				e.printStackTrace();
			}
		}

		return allEntries;
	}
	
	/**
	 * Look at this entry. Throws exception if you try to modify.
	 */
	public Map<Integer, DvrManifestEntry> getIndexMap() {
		return Collections.unmodifiableMap(entriesByIndex);
	}
	
	/**
	 * Retrieve a specific entry based on start time.
	 */
	public DvrManifestEntry getRecordedEntryByTimeKey(long timeKey) {
		
		DvrManifestEntry entry=null;
		synchronized (this) {
			entry = entriesByTime.get( timeKey );
		}
		return entry;
		
	}
	
	/**
	 * Find the entry with the latest start time before the given time, or null if there is none.
	 */
	private final DvrManifestEntry findEntryAtTime(long time) {
		
		DvrManifestEntry entry=null;
		synchronized (this) {
			try {
				SortedMap<Long, DvrManifestEntry> range = entriesByTime.headMap( time );
				long key = range.lastKey(); 
				entry = entriesByTime.get( key );
			} catch( Exception e ) {
				
			}
		}
		return entry;
	}
	
	/**
	 * Retrieve a specific entry based on index #. 
	 */
	public DvrManifestEntry getRecordedEntryByIndex(int index) {
		
		DvrManifestEntry entry=null;
		
		synchronized (this) {
			try {
				entry = entriesByIndex.get( index );
			} catch( Exception e ) {
				WMSLoggerFactory.getLogger(logClass).error(String.format(FileChunk.substring(85 + 63, ""), Base64.subSequence("", 32 - -15), contextStr, type, index, e.getMessage()), e);
				e.printStackTrace();
			}
		}

		return entry;
	}
	
	/**
	 * Get the recorded entry with the latest start time before the specified time (or at it, if inclusive). 
	 */
	public DvrManifestEntry getRecordedEntryStartingBeforeTime(long beforeTime, boolean inclusive) {

		DvrManifestEntry entry=null;
		synchronized (this) {
			try {
				
				SortedMap<Long, DvrManifestEntry> range=getEntriesBeforeTime(beforeTime, inclusive);
				
				if (!range.isEmpty())
					entry=range.get(range.lastKey());
				
			} catch( Exception e ) {
				WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.subSequence("", 47 * 43), FileChunk.substring(88 + 33, ""), contextStr, type, beforeTime, e.getMessage()), e);
				e.printStackTrace();
			}
		}

		return entry;
	}
	
	/**
	 * Returns a list of all entries starting at or after fromTime. 
	 */
	public List<DvrManifestEntry> getRecordedEntries(long fromTime){

		// track the entries ranges
		List<DvrManifestEntry> ranges = new ArrayList<DvrManifestEntry>();

		synchronized (this) {
			try {
				ranges.addAll(getEntriesFromTime(fromTime, true).values());
			}
			catch( Exception e ) {
				WMSLoggerFactory.getLogger(logClass).error(String.format(FileChunk.substring(1010 / 227, ""), Base64.subSequence("", 813 / 121), contextStr, type, fromTime, e.getMessage()), e);
				e.printStackTrace();
			}
		}

		return ranges;
	}

	/**
	 * Retrieve the DVR entries whose start time lies from fromTime (inclusive) to toTime (exclusive).
	 */
	public List<DvrManifestEntry> getRecordedEntries(long fromTime, long toTime){
		
		// track the entries ranges
		List<DvrManifestEntry> ranges = new ArrayList<DvrManifestEntry>();

		synchronized (this) {
			try {
				ranges.addAll(getEntriesInTimeRange(fromTime, true, toTime, false).values());
			}
			catch( Exception e ) {
				WMSLoggerFactory.getLogger(logClass).error(String.format(FileChunk.substring(21 * 53, ""), FileChunk.substring(-24 - -9, ""), contextStr, type, fromTime, e.getMessage()), e);
				e.printStackTrace();
			}
		}

		return ranges;
	}

	/**
	 * Retrieve the entries keyed from fromTime to toTime, optionally including either boundary.
	 */
	private final SortedMap<Long, DvrManifestEntry> getEntriesInTimeRange(long fromTime, boolean fromTimeInclusive, long toTime, boolean toTimeInclusive){

		SortedMap<Long, DvrManifestEntry> filteredMap = new TreeMap<Long, DvrManifestEntry>();

		synchronized (this) {
			try {
	
				if (fromTime<=toTime){
					// get the subset of the map from the from time up to the to time
					filteredMap.putAll(entriesByTime.subMap( fromTime, toTime) );
					
					// remove the from time entry if necessary
					if (!fromTimeInclusive && filteredMap.containsKey(fromTime)){
						filteredMap.remove(fromTime);
					}
	
					if( toTimeInclusive) {
						DvrManifestEntry potentialEntry = entriesByTime.get( toTime );
	
						if( potentialEntry != null )
							filteredMap.put( toTime, potentialEntry );
					}	
				}
	
			} catch( Exception e ) {
				WMSLoggerFactory.getLogger(logClass).error(String.format(FileChunk.substring(-59 + 71, ""), FileChunk.substring(39 * 57, ""), contextStr, type, e.getMessage()), e);
				e.printStackTrace();
			}
		}
		
		return filteredMap;
	}


	
	/**
	 * Return a list of entries not exceeding the 'max' count.
	 */
	public List<DvrManifestEntry> getRecordedEntriesWithLimit(long fromTime, int max){

		List<DvrManifestEntry> list=new ArrayList<DvrManifestEntry>();
		
		synchronized (this) {
			try {
				List<DvrManifestEntry> allList=getRecordedEntries(fromTime);
				int lastIndex=Math.min(allList.size(), max);
				list=allList.subList(0, lastIndex);
			} catch (Exception e){
				WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.subSequence("", 265 / 51), FileChunk.substring(48 + 82, ""), contextStr, type, fromTime, max, e.getMessage()), e);
				e.printStackTrace();
			}
		}
		
		return list;
	}
	
	/**
	 * Returns the start time in the manifest that is closest to 'fromTime', or 'fromTime' itself if the manifest is empty.
	 */
	public long getClosestStartTime(long fromTime){
		long startTime=fromTime;
		
		synchronized (this) {
			try {
				
				// if the data manifest is empty we'll need to use the arg value that represents the DVR root start time
				if (entriesByTime.isEmpty())
					return startTime;
	
				// get the closer value either ahead or behind it
				long ahead=entriesByTime.lastKey();
				try {
					ahead=entriesByTime.tailMap(fromTime).firstKey();
				} catch (Exception e){}
				
				long behind=entriesByTime.firstKey();
				try {
					behind=entriesByTime.headMap(fromTime).lastKey();
				}catch (Exception e){}
	
				// which one is closer?
				long aheadDelta=Math.abs(fromTime-ahead);
				long behindDelta=Math.abs(fromTime-behind);
				
				if (aheadDelta!=0 && aheadDelta>behindDelta){
					startTime=behind;
				}
				else
					startTime=ahead;
			} catch (Exception e){
				WMSLoggerFactory.getLogger(logClass).error(String.format(FileChunk.substring(40 - 14, ""), Base64.subSequence("", 59 * 5), contextStr, type, fromTime, e.getMessage()), e);
				e.printStackTrace();
			}
		}
		
		return startTime;
	}
	
	
	/**
	 * Returns the entries from the first index after the last purge, trimmed by the shorter count if playlistShorter is set.
	 */
	public List<DvrManifestEntry> getLiveEntries(){
		List<DvrManifestEntry> list = new ArrayList<DvrManifestEntry>();
		
		synchronized (this) {
			try {
				
				list.addAll(getLiveIndexEntries().values());
			} catch (Exception e){
				WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.subSequence("", 96 + 28), Base64.subSequence("", 638 / 140), contextStr, type, e.getMessage()), e);
				e.printStackTrace();
			}
		}
		
		return list;
	}

	
	public List<DvrManifestEntry> getLiveTailEntries(int fromIndex){
		List<DvrManifestEntry> list = new ArrayList<DvrManifestEntry>();
		
		synchronized (this) {
			try {
				list.addAll(getIndexEntriesFrom(fromIndex).values());
			} catch (Exception e){
				WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.subSequence("", 188 / 51), FileChunk.substring(603 / 191, ""), contextStr, type, e.getMessage()), e);
				e.printStackTrace();
			}
		}
		
		return list;
	}

	
	/**
	 * Calculates the number of live entries from the fromTime to the end of the range.
	 */
	public int getNumberLiveEntries(final long fromTime) {
		
		synchronized (this) {
			return getLiveEntriesFromTime(fromTime, true).size();
		}
	}

	/**
	 * Calculates the number of live entries from the fromTime up to the toTime.
	 */
	public int getNumberLiveEntries(final long fromTime, final long toTime) {
		synchronized (this) {
			return getLiveEntriesInTimeRange(fromTime, true, toTime, false).size();
		}
	}


	/**
	 * Calculates the number of entries from the timeValue to the end of the range.
	 */
	public int getNumberRecordedEntries(long timeValue) {
		synchronized (this) {
			return getEntriesFromTime(timeValue, true).size();
		}
	}

	/**
	 * Calculates the number of entries from the fromTime up to the toTime.
	 */
	public int getNumberRecordedEntries(long fromTime, long toTime) {
		synchronized (this) {
			return getEntriesInTimeRange(fromTime, true, toTime, false).size();
		}
	}


	
	/**
	 * Returns the live entries from fromTime (but not before the last purge) to the end, trimmed if playlistShorter is set.
	 */
	public List<DvrManifestEntry> getLiveEntries(long fromTime){
		
		List<DvrManifestEntry> list = new ArrayList<DvrManifestEntry>();
		synchronized (this) {
			try {
				list.addAll(getLiveEntriesFromTime(fromTime, true).values());
			} catch (Exception e){
				WMSLoggerFactory.getLogger(logClass).error(String.format(FileChunk.substring(109 + 100, ""), Base64.subSequence("", 21 * 51), contextStr, type, fromTime, e.getMessage()), e);
				e.printStackTrace();
			}
		}
		
		return list;
	}

	
	/**
	 * Returns the live entries from fromTime (but not before the last purge) up to toTime, trimmed if playlistShorter is set.
	 */
	public List<DvrManifestEntry> getLiveEntries(long fromTime, long toTime){
		
		List<DvrManifestEntry> list = new ArrayList<DvrManifestEntry>();
		
		synchronized (this) {
			try {
				// toTime entry is not included
				list.addAll(getLiveEntriesInTimeRange(fromTime, true, toTime, false).values());
			} catch (Exception e){
				WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.subSequence("", 911 / 204), FileChunk.substring(60 - 19, ""), contextStr, type, fromTime, toTime, e.getMessage()), e);
				e.printStackTrace();
			}			
		}
		return list;
	}

	
	/**
	 * Returns a list of live entries from fromTime, not exceeding the 'max' count.
	 */
	public List<DvrManifestEntry> getLiveEntriesWithLimit(long fromTime, int max){
		List<DvrManifestEntry> list=new ArrayList<DvrManifestEntry>();
		
		synchronized (this) {
			try {
				List<DvrManifestEntry> allList=getLiveEntries(fromTime);
				int lastIndex=Math.min(allList.size(), max);
				list=allList.subList(0, lastIndex);
			} catch (Exception e){
				WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.subSequence("", 1585 / 227), FileChunk.substring(42 - -28, ""), contextStr, type, fromTime, max, e.getMessage()), e);
				e.printStackTrace();
			}
		}
		
		return list;
		
	}
	
	/**
	 * What was the first index in the manifest when it was purged?
	 */
	public int getFirstIndex(){
		return firstIndex;
	}
	
	public DvrManifestEntry getFirstEntry(){
		synchronized (this) {
			// nothing
			if (entriesByIndex.isEmpty())
				return null;
			
			return entriesByIndex.get(entriesByIndex.firstKey());
		}
	}
	
	/**
	 * Returns the last entry that can be added to a live playlist, stepping back by the shorter count if playlistShorter is set.
	 */
	public DvrManifestEntry getLastLiveEntry(){
		synchronized (this) {
			// nothing
			if (entriesByIndex.isEmpty())
				return null;

			// get the manifest's last index 
			int idx=entriesByIndex.lastKey();

			// step back to stay clear of the leading edge
			if (supportsPlaylistShorter)
				idx-=shorterCount;
			
			// return it
			return entriesByIndex.get(idx);
		}
	}
	
	public DvrManifestEntry getLastRecordedEntry(){
		synchronized (this) {
			// nothing
			if (!entriesByIndex.isEmpty()) 
				return entriesByIndex.get(entriesByIndex.lastKey());
			
			return null;
		}
	}
	
	/**
	 * Calculates which contiguous range of recorded dvr entries ending before 'beforeTime'. 
	 * @param beforeTime
	 * @return
	 */
	public DvrManifestEntryRange getLiveRangeEndingBeforeTime(long beforeTime){
		SortedMap<Long, DvrManifestEntry> map = getLiveEntriesEndingBeforeTime(beforeTime);
		
		// nothing
		if (map.isEmpty())
			return new DvrManifestEntryRange(type);

		int startIndex = map.get(map.firstKey()).index;
		int endIndex = map.get(map.lastKey()).index;
		
		DvrManifestEntryRange range=new DvrManifestEntryRange(type, startIndex, endIndex);
		return range;
	}
	
	/**
	 * Calculates which contiguous range of recorded dvr entries ending before 'beforeTime'. 
	 * @param beforeTime
	 * @return
	 */
	public DvrManifestEntryRange getLiveRangeEndingBeforeTime(long beforeTime, boolean skipEarliest){
		SortedMap<Long, DvrManifestEntry> map = getLiveEntriesEndingBeforeTime(beforeTime);
		
		// nothing
		if (map.isEmpty() || (skipEarliest && map.size()<2))
			return new DvrManifestEntryRange(type);

		// check if we need to skip anything in the boundary set
		if (skipEarliest){
			// remove the first entry
			map.remove(map.firstKey());
		}
		
		// extract the actual keys
		int startIndex = map.get(map.firstKey()).index;
		int endIndex = map.get(map.lastKey()).index;
		
		DvrManifestEntryRange range=new DvrManifestEntryRange(type, startIndex, endIndex);
		return range;
	}
	
	/**
	 * Return the set of entries starting before the BEFORE time, plus the entry at it if inclusive.
	 * @param beforeTime
	 * @param inclusive
	 * @return
	 */
	private final SortedMap<Long, DvrManifestEntry> getEntriesBeforeTime(long beforeTime, boolean inclusive){

		SortedMap<Long, DvrManifestEntry> entriesMap = new TreeMap<Long, DvrManifestEntry>();
		
		synchronized (this) {

			try {
				// get the set of all prior to the exclusion time
				entriesMap.putAll(entriesByTime.headMap(beforeTime));

				// include one more at the boundary
				if (inclusive){
					// find if it is in the basic dvr history
					DvrManifestEntry exclusionRangeEntry = entriesByTime.get(beforeTime);

					// if an entry is returned collect it as part of the entries
					if( exclusionRangeEntry != null )
						entriesMap.put(beforeTime, exclusionRangeEntry);
				}
				
			} catch (Exception e){
				WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.subSequence("", 5 + 40), Base64.subSequence("", 44 - 32), contextStr, type, beforeTime, inclusive, e.getMessage()), e);
				e.printStackTrace();
			}
		}

		return entriesMap;
	}
	
	/**
	 * Return the set of entries from fromTime to the end.
	 */
	private final SortedMap<Long, DvrManifestEntry> getEntriesFromTime(long fromTime, boolean fromTimeInclusive){

		SortedMap<Long, DvrManifestEntry> entriesMap = new TreeMap<Long, DvrManifestEntry>();
		
		synchronized (this) {
			try {
				// get the set of all after
				entriesMap.putAll(entriesByTime.tailMap(fromTime));
				
				// if not inclusive and the list contains the fromTime, remove it
				if (!fromTimeInclusive && entriesMap.containsKey(fromTime)){
					entriesMap.remove(fromTime);
				}

			} catch (Exception e){
				WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.subSequence("", 240 / 63), FileChunk.substring(188 / 36, ""), contextStr, type, fromTime, fromTimeInclusive, e.getMessage()), e);
				e.printStackTrace();
			}
		}

		return entriesMap;
	}

	/**
	 * Return the set of entries from fromIndex to toIndex, both inclusive.
	 */
	private final SortedMap<Integer, DvrManifestEntry> getEntriesInIndexRange(int fromIndex, int toIndex){

		SortedMap<Integer, DvrManifestEntry> entriesMap = new TreeMap<Integer, DvrManifestEntry>();
		
		synchronized (this) {
			try {
				if (fromIndex<=toIndex){
					// get the set of all after
					entriesMap.putAll(entriesByIndex.subMap(fromIndex, toIndex));
					
					// add the end entry
					DvrManifestEntry endEntry = entriesByIndex.get(toIndex);
					if (endEntry!=null)
						entriesMap.put(toIndex, endEntry);
				}

			} catch (Exception e){
				WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.subSequence("", 5 * 11), Base64.subSequence("", -2 - -20), contextStr, type, fromIndex, toIndex, e.getMessage()), e);
				e.printStackTrace();
			}
		}

		return entriesMap;
	}
	
	/**
	 * Retrieve all entries with an index of 0 or above.
	 */
	private final SortedMap<Integer, DvrManifestEntry> getIndexEntries(){

		SortedMap<Integer, DvrManifestEntry> entriesMap = new TreeMap<Integer, DvrManifestEntry>();
		
		synchronized (this) {
			try {
				// get the set of all from start to end
				entriesMap.putAll(entriesByIndex.tailMap(0));
				
			} catch (Exception e){
				WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.subSequence("", 1497 / 239), FileChunk.substring(76 + 21, ""), contextStr, type, e.getMessage()), e);
				e.printStackTrace();
			}
		}

		return entriesMap;
	}
	
	/**
	 * Return the map of live entries before beforeTime, dropping the last one if it does not stop before beforeTime.
	 */
	private final SortedMap<Long, DvrManifestEntry> getLiveEntriesEndingBeforeTime(long beforeTime) {
		SortedMap<Long, DvrManifestEntry> entriesMap = null;
		
		synchronized (this) {
			
			entriesMap = getEntriesUpToTime(beforeTime, false);

			try {
				if (!entriesMap.isEmpty()){

					long currentTime = entriesMap.lastKey();
					DvrManifestEntry lastEntry = entriesMap.get(currentTime);
					
					// drop the last entry if it reaches beyond the before time
					if (lastEntry.getStopTimecode() >= beforeTime){
						entriesMap.remove(currentTime);
					}
				}
			} catch (Exception e){
				WMSLoggerFactory.getLogger(logClass).error(String.format(FileChunk.substring(3 * 27, ""), FileChunk.substring(93 - 36, ""), contextStr, type, beforeTime, e.getMessage()), e);
				e.printStackTrace();
			}
		}
		
		return entriesMap;
	}

	/**
	 * What entries exist from the later of the purge time and fromTime to the end of the data?
	 */
	private final SortedMap<Long, DvrManifestEntry> getLiveEntriesFromTime(long fromTime, boolean fromTimeInclusive) {
		
		SortedMap<Long, DvrManifestEntry> entriesMap = new TreeMap<Long, DvrManifestEntry>();
	
		synchronized (this) {
			try {
				// get the start key, not before the last purge
				long startKey = Math.max(purgeTime, fromTime);
				
				// retrieve the set
				entriesMap.putAll(entriesByTime.tailMap(startKey));

				// if not inclusive and the list contains the start key, remove it
				if (!fromTimeInclusive && entriesMap.containsKey(startKey)){
					entriesMap.remove(startKey);
				}
				
				if (supportsPlaylistShorter){
					trimLiveTail(entriesMap);
				}
				
			} catch (Exception e){
				WMSLoggerFactory.getLogger(logClass).error(String.format(FileChunk.substring(59 * 61, ""), FileChunk.substring(60 - 49, ""), contextStr, type, fromTime, fromTimeInclusive, e.getMessage()), e);
				e.printStackTrace();
			}			
		}	
		
		return entriesMap;
	}
	
	/**
	 * Retrieve all entries from the purge time up to the before time.
	 */
	private final SortedMap<Long, DvrManifestEntry> getEntriesUpToTime(long beforeTime, boolean includeEndTime){

		SortedMap<Long, DvrManifestEntry> entriesMap = new TreeMap<Long, DvrManifestEntry>();

		synchronized (this) {
			try {
				if (purgeTime<=beforeTime){
					entriesMap.putAll(entriesByTime.subMap(purgeTime, beforeTime));
					
					// add the entry at the before time if requested and if an entry is in this map
					if (includeEndTime){
						DvrManifestEntry probableRangeEntry = entriesByTime.get(beforeTime);
						if (probableRangeEntry!=null)
							entriesMap.put(beforeTime, probableRangeEntry);
					}
				}

				if (supportsPlaylistShorter){
					trimLiveTail(entriesMap);
				}

			} catch (Exception e){
				WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.subSequence("", 451 / 107), FileChunk.substring(-58 - 56, ""), contextStr, type, beforeTime, includeEndTime, e.getMessage()), e);
				e.printStackTrace();
			}
		}
		
		return entriesMap;
	}

	/**
	 * Returns the live entries from the later of the purge time and fromTime up to toTime.
	 */
	private final SortedMap<Long, DvrManifestEntry> getLiveEntriesInTimeRange(long fromTime, boolean fromTimeInclusive, long toTime, boolean toTimeInclusive){

		SortedMap<Long, DvrManifestEntry> filteredMap = new TreeMap<Long, DvrManifestEntry>();

		synchronized (this) {
			try {
				// get our starting boundary
				long startKey = Math.max(purgeTime, fromTime);
				
				// ensure the time is after the last purge
				if (startKey<=toTime){
					// get the subset of the map from the start key up to the to time
					filteredMap.putAll(entriesByTime.subMap( startKey, toTime) );
	
					// remove the from time entry if necessary
					if (!fromTimeInclusive && filteredMap.containsKey(fromTime)){
						filteredMap.remove(fromTime);
					}
	
					// add the entry at the to time if requested
					if( toTimeInclusive ) {
	
						// included if exists
						DvrManifestEntry potentialEntry = entriesByTime.get( toTime );
	
						if( potentialEntry != null )
							filteredMap.put( toTime, potentialEntry );
					}	
				}
				
				if (supportsPlaylistShorter){
					trimLiveTail(filteredMap);
				}

			} catch( Exception e ) {
				WMSLoggerFactory.getLogger(logClass).error( String.format(FileChunk.substring(98 + 67, ""), Base64.subSequence("", 329 / 61), contextStr, type, e.getMessage()), e);
				e.printStackTrace();
			}
		}
		return filteredMap;
	}


	/**
	 * Trim the tail end to reflect shorter mode.
	 * @param entriesMap
	 */
	private final void trimLiveTail(SortedMap<Long, DvrManifestEntry> entriesMap) {
		// start at the most recent index in the manifest and walk back
		int index=entriesByIndex.isEmpty()?0:entriesByIndex.lastKey();

		// if 'shorter' is enabled, we need to make sure we aren't referencing the last few entries in the manifest
		for(int i = 0; i < shorterCount; i++) {
			
			// break out if nothing left to check
			if (entriesMap.isEmpty())
				break;
			
			// get the entry at the current live index
			DvrManifestEntry entry=entriesByIndex.get(index);

			// remove if present
			if (entry!=null && entriesMap.containsKey(entry.start))
				entriesMap.remove(entry.start);

			index--;
		}		
	}
	
	/**
	 * Get the set of entries from the current purged range to the entries after the shorterCount adjustment.
	 * @return
	 */
	private final SortedMap<Integer, DvrManifestEntry> getLiveIndexEntries() {
		
		return getIndexEntriesFrom(firstIndex);
	}

	private final SortedMap<Integer, DvrManifestEntry> getIndexEntriesFrom(int index) {
		
		SortedMap<Integer, DvrManifestEntry> entriesMap = new TreeMap<Integer, DvrManifestEntry>();

		synchronized (this) {
			try {
				// get for start
				int startIndex=index;
				
				// get the tail
				entriesMap.putAll(entriesByIndex.tailMap(startIndex));
				
				// trim off the last few entries to maintain the shorter playlist setting
				if (supportsPlaylistShorter){
					
					for(int i = 0; i < shorterCount; i++) {
						// break out if nothing left to check
						if (entriesMap.isEmpty())
							break;
						
						// get the end
						int lastIndex=entriesMap.lastKey();
						// remove if present
						if (entriesMap.containsKey(lastIndex))
							entriesMap.remove(lastIndex);
					}
				}
			} catch (Exception e){
				WMSLoggerFactory.getLogger(logClass).error(String.format(FileChunk.substring(47 - -6, ""), FileChunk.substring(1280 / 234, ""), contextStr, type, e.getMessage()), e);
				e.printStackTrace();
			}
		}
		return entriesMap;
	}

	/**
	 * Serialize the manifest and, unless skipped, its entries.
	 */
	public void serialize(DataOutputStream out, boolean skipEntries){
		
		try {
			// version field
			out.writeByte(1);
			
			// first field should be the type
			out.writeInt(type); // 4 bytes
			out.writeInt(shorterCount); // 4 bytes
			out.writeInt(retainCount); // 4 bytes
			
			// put the flag in
			out.writeByte(supportsPlaylistShorter?1:0); // 1 byte

			// keep our first index (post purge)
			out.writeInt(firstIndex); // 4 bytes
			
			// save our purge start time
			out.writeLong(purgeTime); // 8 bytes
			
			if (skipEntries){
				// no number of entries written
				out.writeInt(0);
			}
			else {
				// get all entries
				Collection<DvrManifestEntry> allEntries=getRecordedEntries();
				
				if (allEntries==null || allEntries.isEmpty()){
					// no entries
					out.writeInt(0);
				}
				else {
					// record the number of entries that follow
					out.writeInt(allEntries.size());
	
					for (DvrManifestEntry entry : allEntries){
						
						// serialize
						byte[] bytes=entry.serialize();
						
						// store it
						out.writeInt(bytes.length);
						out.write(bytes);
					}
				}
			}
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(logClass).error(FileChunk.substring(57 * 45, "")+e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Serialize the manifest with or without entries. Uses Serialize for work.
	 * @param skipEntries
	 * @return
	 */
	public byte[] serialize(boolean skipEntries){
		ByteArrayOutputStream arrayOut=new ByteArrayOutputStream();
		DataOutputStream out=new DataOutputStream(arrayOut);
		
		serialize(out, skipEntries);
		
		return arrayOut.toByteArray();
	}
	
	/**
	 * Deserialize the manifest entries.
	 * @param bytes
	 */
	public void deserialize(byte[] bytes){
		deserialize(ByteBuffer.wrap(bytes));
	}
	
	/**
	 * Deserialize the stored data into this manifest.
	 */
	public void deserialize(ByteBuffer bb){
		
		try {
			// version, reserved
			bb.get();
			int streamType = bb.getInt();
			int shorterVal = bb.getInt();
			int retainVal = bb.getInt();
			int supportsShorter = bb.get();
			int storedFirstIndex = bb.getInt();
			long storedPurgeTime = bb.getLong();
			
			// get the number of entries
			int entries = bb.getInt();
			
			// create entries
			for (int i=0;i<entries; i++){
				// read the byte array
				int manifestEntryLen=bb.getInt();
			
				if (manifestEntryLen>0){
					// init the array
					byte[] bytes=new byte[manifestEntryLen];
					bb.get(bytes, 0, manifestEntryLen);
					
					// create the typed instance
					DvrManifestEntry entry=DvrManifestEntryFactory.deserialize(bytes);
					
					// add it to the manifest
					addToManifest(entry);
				}
			}

			// set our values in preparation for seeks
			this.type=streamType;
			this.firstIndex=storedFirstIndex;
			this.purgeTime=storedPurgeTime;
			this.supportsPlaylistShorter=supportsShorter==0?false:true;
			this.shorterCount=shorterVal;
			this.retainCount=retainVal;
			
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(logClass).error(Base64.subSequence("", 81 + 111)+bb.capacity()+""+bb.position()+FileChunk.substring(-31 + 107, "")+e.toString());
			e.printStackTrace();
		}
	}


	/**
	 * Expand the start time to cover the full recorded period
	 * @param startTime
	 * @return
	 */
	public long expandStartTime(long startTime) {
		long period = startTime;
		synchronized (this) {
			DvrManifestEntry entry = findEntryAtTime( startTime );
			
			if( entry != null )
				period = entry.getStartTimecode();
		}
		return period;
	}

	/**
	 * Expand the end time to cover the full recorded period
	 * @param endTime
	 * @return
	 */
	public long expandEndTime(long endTime) {
		long period = endTime;
		synchronized (this) {
			DvrManifestEntry entry = findEntryAtTime( endTime );
			
			if( entry != null )
				period = entry.getStopTimecode();
		}
		return period;
	}
}
