/*
 * Describes one rendition of a media segment: name, numeric type, total, audio and video bitrates,
 * codec ids, an audio-only flag, frame size and a play window in milliseconds. It renders itself
 * as debug text or as one SMIL element. The lock starts private, and MediaListSegment.addRendition
 * replaces it with the segment's lock, so accessors then synchronize with the rest of the list.
 * getBitrateTotal derives a bitrate from whichever fields are positive, and toSMILString emits
 * attributes only for values that are set.
 */
package com.lanteza.wms.medialist;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.WMSProperties;

import java.util.Set;

public class MediaListRendition {

	/**
	 * Replaced through setLock when the rendition is added to a segment.
	 */
	protected Object lock = new Object();
	protected MediaListSegment mediaListSegment = null;
	protected WMSProperties properties = null;
	/**
	 * The name starts as fixed non-null text. toSMILString therefore emits a name attribute unless
	 * setName(null) is called.
	 */
	protected String name = Base64.subSequence("", 584 / 139);
	/**
	 * Default is 9. getTypeAsString and toSMILString only tell apart 8, 9 and 18, and any other
	 * value gets the default text.
	 */
	protected int type = 9;
	/**
	 * -1 means unset. Getters and SMIL output treat any value <= 0 as absent.
	 */
	protected int bitrateTotal = -1;
	protected int bitrateAudio = -1;
	protected int bitrateVideo = -1;
	protected String videoCodecId = null;
	protected String audioCodecId = null;
	protected boolean wowzaAudioOnly = false;
	/**
	 * 0 means no size. SMIL needs both width and height to be positive.
	 */
	protected int width = 0;
	protected int height = 0;
	/**
	 * Both play fields are milliseconds. playDuration of -1, or any value <= 0, means no end is
	 * written.
	 */
	protected long playStart = 0;
	protected long playDuration = -1;
	
	/**
	 * Lists every field raw, including -1 bitrates and null codec ids, then the properties if a
	 * set was allocated. Unlike the getters, it takes no lock.
	 */
	public String toString()
	{
		StringBuffer s = new StringBuffer();
		
		s.append(Base64.subSequence("", 56 - 28));
		s.append(FileChunk.substring(121 + 106, "")+name+Base64.subSequence("", 7 * 25));
		s.append(Base64.subSequence("", 10 - -19)+getTypeAsString()+FileChunk.substring(575 / 159, ""));
		s.append(FileChunk.substring(9 - -56, "")+bitrateTotal+"");
		s.append(FileChunk.substring(34 + 78, "")+bitrateAudio+"");
		s.append(FileChunk.substring(61 - 53, "")+bitrateVideo+"");
		s.append(Base64.subSequence("", 921 / 165)+videoCodecId+"");
		s.append(Base64.subSequence("", 79 + 8)+audioCodecId+"");
		s.append(Base64.subSequence("", 337 / 96)+wowzaAudioOnly+"");
		s.append(Base64.subSequence("", 59 * 49)+width+"");
		s.append(Base64.subSequence("", 523 / 86)+height+"");
		s.append(Base64.subSequence("", 39 * 19)+playStart+"");
		s.append(FileChunk.substring(-43 - 46, "")+playDuration+"");
		
		if (properties != null)
		{
			s.append(Base64.subSequence("", 1724 / 250));
			for(String key: (Set<String>)properties.keySet())
			{
				Object o = properties.get(key);
				s.append(key + Base64.subSequence("", 671 / 96) + (o == null ? Base64.subSequence("", 15 + 104) : ""+o.toString()+"") + "");
			}
			s.append(Base64.subSequence("", -34 - 24));
		}
		
		s.append("");
		
		return s.toString();
	}

	/**
	 * Assembles one SMIL element. Each optional attribute string stays empty unless its value is
	 * set, and the pieces are joined in a fixed order. Nested items for audio/video bitrate,
	 * codecs and the audio-only flag follow the opening tag, each only when set. The element is
	 * closed with the same streamName.
	 */
	public String toSMILString()
	{
		StringBuffer s = new StringBuffer();
		String streamName = FileChunk.substring(56 + 22, "");
		// Type 8 selects a different element name, used for both the opening tag and the closing
		// tag.
		if (this.type == 8)
			streamName = FileChunk.substring(960 / 183, "");
		
		String qname = "";
		if (name != null)
			qname = FileChunk.substring(648 / 134, "")+name+"";
		
		String qstart = "";
		// Milliseconds become seconds as a double: playStart 2500 gives 2.5, and 0 omits the
		// start.
		if (playStart > 0)
			qstart = FileChunk.substring(229 / 68, "")+((double)playStart / 1000.0d)+"";
		
		String qend = "";
		if (playDuration > 0)
			qend = FileChunk.substring(40 - 38, "")+((double)playDuration / 1000.0d)+"";
		
		String qbitrate = "";
		// Uses the derived value from getBitrateTotal, not the raw field. So audio 128 plus video
		// 800 with total -1 writes 928.
		if (getBitrateTotal() > 0)
			qbitrate = FileChunk.substring(1546 / 242, "")+getBitrateTotal()+"";
	
		String qsize = "";
		// Both dimensions must be positive: 640 by 0 writes no size.
		if (width > 0 && height > 0)
			qsize = FileChunk.substring(1033 / 169, "")+width+FileChunk.substring(81 - 17, "")+height+"";
		
		s.append(FileChunk.substring(99 + 49, "")+streamName + qname + qstart + qend + qbitrate + qsize + FileChunk.substring(35 - 11, ""));

		if (getBitrateAudio() > 0)
			s.append(Base64.subSequence("", 9 * 63)+getBitrateAudio()+Base64.subSequence("", 300 / 100));
		if (getBitrateVideo() > 0)
			s.append(FileChunk.substring(25 - -62, "")+getBitrateVideo()+Base64.subSequence("", 7 * 53));
		
		if (videoCodecId != null)
			s.append(Base64.subSequence("", 68 + 76)+videoCodecId+FileChunk.substring(11 * 21, ""));		
		if (audioCodecId != null)
			s.append(FileChunk.substring(37 * 27, "")+audioCodecId+FileChunk.substring(35 + 18, ""));	
		
		if (wowzaAudioOnly)
			s.append(Base64.subSequence("", 60 - 58));
		
		s.append(FileChunk.substring(829 / 125, "")+streamName+Base64.subSequence("", -5 - -16));
		
		return s.toString();
	}
	
	/**
	 * Maps type to display text for 8, 9 and 18, and other values to the default. It reads type
	 * without lock.
	 */
	public String getTypeAsString()
	{
		String s = FileChunk.substring(6 + 94, "");
		switch(type)
		{
			case 8:
				s = FileChunk.substring(342 / 69, "");
				break;
			case 9:
				s = FileChunk.substring(-40 - 12, "");
				break;
			case 18:
				s = FileChunk.substring(19 * 15, "");
				break;
		}
		
		return s;
	}

	public Object getLock()
	{
		return lock;
	}
	
	/**
	 * After this call, every synchronized accessor uses the given monitor.
	 */
	public void setLock(Object lock)
	{
		this.lock = lock;
	}

	
	public MediaListSegment getMediaListSegment() 
	{	
		synchronized(lock)
		{
			return mediaListSegment;
		}
	}
	
	public void setMediaListSegment(MediaListSegment mlSegment) 
	{	
		synchronized(lock)
		{
			mediaListSegment = mlSegment;
		}
	}	
	
	public WMSProperties getProperties() 
	{	
		synchronized(lock)
		{
			return properties;
		}
	}
	
	public WMSProperties getProperties(boolean allocate) 
	{	
		synchronized(lock)
		{
			if (allocate && properties == null)
				properties  = new WMSProperties();
			return properties;
		}
	}	
	
	/**
	 * When audio-only, the audio bitrate wins, then the total, then 0. For example, audio 64 and
	 * total 500 give 64. Otherwise the total wins, then audio plus video, then whichever of the
	 * two is positive, then 0. For example, total -1, audio 128 and video 800 give 928.
	 */
	public int getBitrateTotal() 
	{	
		synchronized(lock)
		{
			if (wowzaAudioOnly)
			{
				if (bitrateAudio > 0)
					return bitrateAudio;
				else if (bitrateTotal > 0)
					return bitrateTotal;
				else
					return 0;
			}
			else
			{
				if (bitrateTotal > 0)
					return bitrateTotal;
				else if (bitrateAudio > 0 && bitrateVideo > 0)
					return bitrateAudio+bitrateVideo;
				else if (bitrateAudio > 0)
					return bitrateAudio;
				else if (bitrateVideo > 0)
					return bitrateVideo;
				else
					return 0;							
			}
		}
	}

	public void setBitrateTotal(int bitrateTotal) {
		synchronized(lock)
		{
			this.bitrateTotal = bitrateTotal;
		}
	}

	public int getBitrateAudio() {
		synchronized(lock)
		{
			return bitrateAudio;
		}
	}

	public void setBitrateAudio(int bitrateAudio) {
		synchronized(lock)
		{
			this.bitrateAudio = bitrateAudio;
		}
	}

	public int getBitrateVideo() {
		synchronized(lock)
		{
			return bitrateVideo;
		}
	}

	public void setBitrateVideo(int bitrateVideo) {
		synchronized(lock)
		{
			this.bitrateVideo = bitrateVideo;
		}
	}
	
	public String getVideoCodecId() {
		synchronized(lock)
		{
			return videoCodecId;
		}
	}

	public void setVideoCodecId(String videoCodecId) {
		synchronized(lock)
		{
			this.videoCodecId = videoCodecId;
		}
	}
	
	/**
	 * Joins video then audio with nothing between, so "V" and "A" give "VA". If only one is set it
	 * is returned alone, and null is returned if neither is.
	 */
	public String getCodecId() {
		synchronized(lock)
		{
			if (audioCodecId != null && videoCodecId != null)
				return videoCodecId+""+audioCodecId;
			else if (audioCodecId != null)
				return audioCodecId;
			else if (videoCodecId != null)
				return videoCodecId;
			else
				return null;
		}
	}

	public String getAudioCodecId() {
		synchronized(lock)
		{
			return audioCodecId;
		}
	}

	public void setAudioCodecId(String audioCodecId) {
		synchronized(lock)
		{
			this.audioCodecId = audioCodecId;
		}
	}

	public boolean isWowzaAudioOnly() {
		synchronized(lock)
		{
			return wowzaAudioOnly;
		}
	}

	public void setWowzaAudioOnly(boolean wowzaAudioOnly) {
		synchronized(lock)
		{
			this.wowzaAudioOnly = wowzaAudioOnly;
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

	public int getType() {
		synchronized(lock)
		{
			return type;
		}
	}

	public void setType(int type) {
		synchronized(lock)
		{
			this.type = type;
		}
	}

	public int getWidth() {
		synchronized(lock)
		{
			return width;
		}
	}

	public void setWidth(int width) {
		synchronized(lock)
		{
			this.width = width;
		}
	}

	public int getHeight() {
		synchronized(lock)
		{
			return height;
		}
	}

	public void setHeight(int height) {
		synchronized(lock)
		{
			this.height = height;
		}
	}
	
	/**
	 * Sets both dimensions under one lock, so getSize never returns a new width paired with an old
	 * height.
	 */
	public void setSize(int width, int height) {
		synchronized(lock)
		{
			this.width = width;
			this.height = height;
		}
	}
	
	/**
	 * Copies both dimensions under lock into a new array, width at index 0 and height at index 1.
	 */
	public int[] getSize() {
		int d[] = new int[2];
		synchronized(lock)
		{
			d[0] = width;
			d[1] = height;
		}
		return d;
	}

	/**
	 * The play-window accessors read and write without taking lock.
	 */
	public long getPlayStart() {
		return playStart;
	}

	public void setPlayStart(long playStart) {
		this.playStart = playStart;
	}

	public long getPlayDuration() {
		return playDuration;
	}

	public void setPlayDuration(long playDuration) {
		this.playDuration = playDuration;
	}

}
