/*
 * Holds the shared state for writing one movie file: brand strings, the movie timescale and
 * creation time, the tracks, and the offsets used when appending to an existing file. Tracks are
 * created on demand by type through getTrack and kept in both a type map and an ordered list.
 * Every addPacket call from a track checks whether packet time has moved a full flush interval
 * past the last flush and, if so, partly flushes every track; flush(out) finishes them all.
 * pushStartLoc and popStartLoc keep a last-in-first-out stack of file positions that callers must
 * pair up.
 */
package com.lanteza.wms.mediawriter.h264.util;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediareader.h264.atom.QTAtom;

import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;

public class QTWriterContext
{
	/**
	 * 2^32 (4294967296), one more than the largest value an unsigned 32-bit field can hold.
	 */
	public static final long MAXVERSIONZERO_VALUE = 0x100000000L;
	
	/**
	 * getWorkBuffer hands out this same array, so every caller shares one 64-byte scratch space
	 * and must not use it from two places at once.
	 */
	private byte[] workBuffer = new byte[64];

	private String majorBrand = Base64.subSequence("", 1148 / 212);
	private int majorBrandVersion = 0;
	private String[] compatibleBrands = new String[] {Base64.subSequence("", 30 + 9), FileChunk.substring(35 * 45, ""), FileChunk.substring(13 * 27, "")};

	/**
	 * At most one track per type; flush and getDuration walk this map's values, not the tracks
	 * list.
	 */
	private Map<Integer, QTWriterContextTrack> tracksByType = new HashMap<Integer, QTWriterContextTrack>();
	/**
	 * Keeps insertion order for getTracks, which copies it.
	 */
	private List<QTWriterContextTrack> tracks = new ArrayList<QTWriterContextTrack>();
	
	private Stack<Long> startLocs = new Stack<Long>();
		
	/**
	 * Movie ticks per second; track timestamps are rescaled to this before they reach addPacket.
	 */
	private long timescale = 90000L;
	private long time = 0;
	
	private long mdatLocation = -1;
	/**
	 * -1 until the first packet arrives, which then becomes the baseline for the flush interval.
	 */
	private long flushTimestamp = -1;
	/**
	 * Taken from timescale once, at construction, so it is one second at the default 90000; a
	 * later setTimescale does not change it.
	 */
	private long flushIntervalTicks = timescale;
	
	private RandomAccessFile tmpOut = null;
	private boolean append = false;
	private QTWriterTmpItem moovAtomTmpItem = null;
	/**
	 * Both append offsets stay -1 until set; isAppendLoaded and isMoovAboveMDat need both to be
	 * set.
	 */
	private long mdatAppendOffset = -1;
	private QTAtom mdatAppendAtom = null;
	private long moovAppendOffset = -1;
	private long appendDuration = 0;
	
	private boolean debugLog = false;
	private String outPath = "";
	
	/**
	 * Only ever raised, by updateHighestAtomVersion.
	 */
	private int highestAtomVersion = 0;
	
	public QTWriterContext()
	{
		// The debug flag is read once here, so a later change to the log level is not seen.
		debugLog = WMSLoggerFactory.getLogger(QTWriterContext.class).isDebugEnabled();
		// Starts as wall-clock milliseconds and is turned into seconds and rebased on the next
		// line.
		time = new Date().getTime();
		time = (int)(time / 1000L) + 0x7C25B080L; // add seconds in 66 years
	}
	
	public void updateHighestAtomVersion(int version)
	{
		if (version > this.highestAtomVersion)
			this.highestAtomVersion = version;
	}

	public void setIsAppend(boolean append)
	{
		this.append = append;
	}
	
	public boolean isAppend()
	{
		return append;
	}

	public void setTmpOut(RandomAccessFile tmpOut)
	{
		this.tmpOut = tmpOut;
	}

	public RandomAccessFile getTmpOut()
	{
		return tmpOut;
	}

	public long getTime()
	{
		return time;
	}

	public byte[] getWorkBuffer()
	{
		return workBuffer;
	}

	public String[] getCompatibleBrands()
	{
		// Returns the internal array itself, so a caller's changes to it show up here.
		return compatibleBrands;
	}

	public String getMajorBrand()
	{
		return majorBrand;
	}

	public int getMajorBrandVersion()
	{
		return majorBrandVersion;
	}

	public QTWriterContextTrack getVideoTrack()
	{
		return getTrack(QTWriterContextTrack.TRACK_VIDEO);
	}

	public QTWriterContextTrack getAudioTrack()
	{
		return getTrack(QTWriterContextTrack.TRACK_AUDIO);
	}

	public QTWriterContextTrack getDataTrack()
	{
		return getTrack(QTWriterContextTrack.TRACK_DATA);
	}

	/**
	 * Returns a copy of the internal list of media tracks
	 * 
	 * @return list of QTWriterContextTrack
	 */
	public List<QTWriterContextTrack> getTracks()
	{
		List<QTWriterContextTrack> returnTracks = new ArrayList<QTWriterContextTrack>(tracks);
		return returnTracks;
	}

	public void addTrack(QTWriterContextTrack track)
	{
		// A second track of a type already present replaces the map entry, while the list keeps
		// both, so getTracks can list more tracks than flush reaches.
		Integer trackType = new Integer(track.getTrackType());
		tracksByType.put(trackType, track);
		tracks.add(track);
	}

	public QTWriterContextTrack getTrack(int trackType)
	{
		Integer trackTypeInt = new Integer(trackType);
		
		// Missing types are created, registered in both the map and the list, and returned, so
		// this never returns null.
		QTWriterContextTrack track = tracksByType.get(trackTypeInt);
		if (track == null)
		{
			track = new QTWriterContextTrack(this, trackType);
			tracksByType.put(trackTypeInt, track);
			tracks.add(track);
		}
		
		return track;
	}
	
	public void addPacket(RandomAccessFile out, long packetSize, long timestamp)
	{
		// For example, first timestamp 1000 with interval 90000: a packet at 91000 gives a gap of
		// 90000, triggers a partial flush and moves the baseline to 91000.
		if (this.flushTimestamp < 0)
			this.flushTimestamp = timestamp;

		if (timestamp - this.flushTimestamp >= this.flushIntervalTicks)
		{
			this.flush(out, false);
			this.flushTimestamp = timestamp;
		}
	}

	public void flush(RandomAccessFile out)
	{
		flush(out, true);
	}

	/**
	 * Passes complete to every track in the map; HashMap order decides which track's chunk lands
	 * first in the output.
	 */
	public void flush(RandomAccessFile out, boolean complete)
	{
		for(QTWriterContextTrack track : tracksByType.values())
		{
			track.flush(out, complete);
		}
	}

	public void pushStartLoc(long value)
	{
		startLocs.push(value);
	}
	
	public long popStartLoc()
	{
		// Throws EmptyStackException when there are more pops than pushes.
		return startLocs.pop().longValue();
	}
	
	public long getTimescale()
	{
		return timescale;
	}

	public void setTimescale(long timescale)
	{
		this.timescale = timescale;
	}
	
	public long getDuration()
	{
		long duration = 0;
		// Result is the longest track, converted to the movie timescale; for example an audio
		// track at 44100 with 88200 ticks gives 88200*90000/44100 = 180000.
		for(QTWriterContextTrack track : tracksByType.values())
		{
			long trackDuration = track.getDuration(timescale);
			if (trackDuration > duration)
				duration = trackDuration;
		}
		return duration;
	}

	public int getNextTrackId()
	{
		// Numbered from the map size, so with video and audio tracks present the next id is 3.
		return tracksByType.size() + 1;
	}

	public long getMdatLocation()
	{
		return mdatLocation;
	}

	public void setMdatLocation(long mdatLocation)
	{
		this.mdatLocation = mdatLocation;
	}

	public QTWriterTmpItem getMoovAtomTmpItem()
	{
		return moovAtomTmpItem;
	}

	public void setMoovAtomTmpItem(QTWriterTmpItem moovAtomTmpItem)
	{
		this.moovAtomTmpItem = moovAtomTmpItem;
	}

	public long getMdatAppendOffset()
	{
		return mdatAppendOffset;
	}

	public void setMdatAppendOffset(long mdatAppendOffset)
	{
		this.mdatAppendOffset = mdatAppendOffset;
	}
	
	public long getMoovAppendOffset()
	{
		return moovAppendOffset;
	}

	public void setMoovAppendOffset(long moovAppendOffset)
	{
		this.moovAppendOffset = moovAppendOffset;
	}

	public boolean isAppendLoaded()
	{
		return (moovAppendOffset != -1 && mdatAppendOffset != -1);
	}
	
	public boolean isMoovAboveMDat()
	{
		// True only when both offsets are known and the moov offset comes first in the file.
		if (moovAppendOffset != -1 && mdatAppendOffset != -1 && moovAppendOffset < mdatAppendOffset)
			return true;
		return false;
	}
	
	public long getAppendDuration()
	{
		return appendDuration;
	}
	
	public long getAppendDurationMillis()
	{
		// For example an appendDuration of 180000 at 90000 gives 2000 ms; a zero timescale returns
		// 0 instead of dividing by zero.
		if (timescale != 0)
			return (appendDuration * 1000L)/timescale;
		return 0;
	}

	public void setAppendDuration(long appendDuration)
	{
		this.appendDuration = appendDuration;
	}

	public QTAtom getMdatAppendAtom()
	{
		return mdatAppendAtom;
	}

	public void setMdatAppendAtom(QTAtom mdatAppendAtom)
	{
		this.mdatAppendAtom = mdatAppendAtom;
	}
	
	public boolean isDebugLog()
	{
		return debugLog;
	}

	public String getOutPath()
	{
		return outPath;
	}

	public void setOutPath(String outPath)
	{
		this.outPath = outPath;
	}

	public int getHighestAtomVersion()
	{
		return highestAtomVersion;
	}

}
