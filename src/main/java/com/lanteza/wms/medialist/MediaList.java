/*
 * Models a media playlist as an ordered list of segments, where each segment holds renditions (see
 * MediaListSegment and MediaListRendition), plus an optional name and property set. Adding a
 * segment hands it this list's lock object and a back-reference, so a whole tree can synchronize
 * on one monitor. Mutators and getters take that lock. toString and toSMILString walk the tree and
 * concatenate each child's own output in list order.
 */
package com.lanteza.wms.medialist;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.WMSProperties;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class MediaList {
	
	protected String name = null;
	protected List<MediaListSegment> segments = new ArrayList<MediaListSegment>();
	protected WMSProperties properties = null;
	/**
	 * Monitor for segments, name and properties. addSegment passes this same object to each
	 * segment, and the segment passes it on to renditions added after that.
	 */
	protected Object lock = new Object();
	
	/**
	 * Builds debug text from the name, then each property key and value (a null value prints its
	 * own fixed text), then every segment's toString in list order. It reads segments and
	 * properties without taking lock.
	 */
	public String toString() 
	{
		StringBuffer sb = new StringBuffer();

		sb.append(FileChunk.substring(22 + 78, ""));
		sb.append(FileChunk.substring(27 * 43, "") + name + Base64.subSequence("", 651 / 150));

		if (properties != null)
		{
			sb.append(Base64.subSequence("", 15 - -25));
			for(String key: (Set<String>)properties.keySet())
			{
				Object o = properties.get(key);
				sb.append(key + FileChunk.substring(390 / 68, "") + (o == null ? FileChunk.substring(82 - 10, "") : ""+o.toString()+"") + "");
			}
			sb.append(Base64.subSequence("", -6 - 41));
		}		
		
		sb.append(Base64.subSequence("", 43 + 9));
		
		for (int i = 0; i < segments.size(); i++) 
		{
			MediaListSegment segment =  segments.get(i);
			sb.append(segment.toString()+ "");
		}

		sb.append("");		
		sb.append("");		
		
		return sb.toString();
	}
	
	/**
	 * Concatenates each segment's SMIL output in list order between fixed opening and closing
	 * text. Like toString, it does not hold lock.
	 */
	public String toSMILString() 
	{
		StringBuffer sb = new StringBuffer();

		sb.append(Base64.subSequence("", 886 / 195));
		
		for (int i = 0; i < segments.size(); i++) 
		{
			MediaListSegment segment =  segments.get(i);
			sb.append(segment.toSMILString());
		}
		
		sb.append(FileChunk.substring(37 * 21, ""));		
		
		return sb.toString();
	}
	
	/**
	 * Drops all segments and the property set under one lock. The name is kept.
	 */
	public void reset() 
	{		
		synchronized(lock)
		{
			segments.clear();
			properties = null;
		}
	}
	
	/**
	 * Returns a new ArrayList filled under lock, so callers can iterate or change it without
	 * touching this list. The segment objects themselves are shared, not copied.
	 */
	public List<MediaListSegment> getSegment() {
		List<MediaListSegment> s = new ArrayList<MediaListSegment>();
		synchronized(lock)
		{
			s.addAll(segments);
		}
		return s;
	}
	
	public void addSegment(MediaListSegment segment) {
		synchronized(lock)
		{
			segments.add(segment);
			// The segment's accessors synchronize on this list's monitor from now on. The
			// back-reference is set next so getMediaList returns this list.
			segment.setLock(lock);
			segment.setMediaList(this);
		}
	}

	public void addSegment(int index, MediaListSegment segment) {
		synchronized(lock)
		{
			// An index at or past the end appends: index 7 on 3 segments lands at position 3. A
			// negative index reaches ArrayList.add and throws IndexOutOfBoundsException.
			if (index < segments.size())
				segments.add(index, segment);
			else
				segments.add(segment);
			segment.setLock(lock);
			segment.setMediaList(this);
		}
	}
	
	public void removeSegment(MediaListSegment segment) {
		synchronized(lock)
		{
			segments.remove(segment);
		}
	}

	/**
	 * Returns null when index >= size rather than throwing. A negative index still throws from
	 * ArrayList.remove.
	 */
	public MediaListSegment removeSegment(int index) {
		MediaListSegment s = null;
		synchronized(lock)
		{
			if (segments.size() > index)
				s = segments.remove(index);
		}
		return s;
	}
	
	public void clearSegments() {
		synchronized(lock)
		{
			segments.clear();
		}
	}

	/**
	 * Returns null on an empty list.
	 */
	public MediaListSegment getFirstSegment() {
		MediaListSegment renditions = null;
		synchronized(lock)
		{
			if (segments.size() > 0)
				renditions = segments.get(0);
		}
		return renditions;
	}
	
	/**
	 * Returns null for an index past the end, and throws for a negative one.
	 */
	public MediaListSegment getSegment(int index) {
		MediaListSegment s = null;
		synchronized(lock)
		{
			if (segments.size() > index)
				s = segments.get(index);
		}
		return s;
	}
	
	/**
	 * Callers can hold this monitor across several calls, because the accessors use the same
	 * object.
	 */
	public Object getLock()
	{
		return lock;
	}
	
	public WMSProperties getProperties() 
	{	
		synchronized(lock)
		{
			return properties;
		}
	}
	
	/**
	 * With allocate true, this creates an empty WMSProperties on first use and returns that same
	 * instance afterwards. With false, it returns null until something has allocated one.
	 */
	public WMSProperties getProperties(boolean allocate) 
	{	
		synchronized(lock)
		{
			if (allocate && properties == null)
				properties  = new WMSProperties();
			return properties;
		}
	}	
	
	public String getName() {
		synchronized(lock)
		{
			return name;
		}
	}

	public void setName(String name) {
		synchronized(lock)
		{
			this.name = name;
		}
	}
}
