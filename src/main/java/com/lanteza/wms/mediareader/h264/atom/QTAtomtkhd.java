/*
 * Holds the parsed fields of a track header atom (id, times, duration, layer, group, volume,
 * width, height and a flag word), filled in through setters and read through getters. Setting the
 * creation or modification time also rebuilds the matching Date, so the raw value and the Date
 * stay in step; the flag word is read by four single-bit tests.
 */
package com.lanteza.wms.mediareader.h264.atom;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;

import java.util.Date;

/**
Represents the content of the "tkhd" (track header) atom in the QT movie file.
*/
public class QTAtomtkhd extends QTAtom
{
	
	/**
	 * Starts at -1 so a track whose id was never set can be told apart from a real id.
	 */
	private long trackId = -1;
	private long creationTime = 0;
	private long modificationTime = 0;
	private long duration = 0;
	private int layer = 0;
	private int alternateGroup = 0;
	private int volume = 0;
	private long trackWidth = 0;
	private long trackHeight = 0;
	private int flags = 0;
	/**
	 * Both Dates start as the moment this object was built, so their getters return that until the
	 * matching time setter runs.
	 */
	private Date creationTimeDate = new Date();
	private Date modificationTimeDate = new Date();
	
	public QTAtomtkhd(String name, long size, long position, long dataSize)
	{
		super(name, size, position, dataSize);
	}
	
	public QTAtomtkhd(QTAtom atom)
    {
        super(atom.type, atom.offset, atom.size, atom.headerSize);
    }

	@Override
	public String toString() {
		// Joins type, offset, size, trackId, duration, both Dates, trackWidth and trackHeight with
		// label strings into one line.
		return Base64.subSequence("",33-48) + type + FileChunk.substring(69-31,"") + offset + FileChunk.substring(39*29,"") + size + Base64.subSequence("",841/160) + trackId + FileChunk.substring(35-32,"") + duration + FileChunk.substring(72+24,"") + creationTimeDate + FileChunk.substring(108+58,"") + modificationTimeDate + Base64.subSequence("",50-32) + trackWidth + FileChunk.substring(423/127,"") + trackHeight;
	}
	
	public long getTrackId() {
		return trackId;
	}
	public void setTrackId(long trackId) {
		this.trackId = trackId;
	}
	public long getCreationTime() {
		return creationTime;
	}
	public Date getCreationTimeDate() {
		return creationTimeDate;
	}
	/**
	 * Example: a creationTime of 2082844800 becomes 0 ms, the Java epoch; a value of 0 gives a
	 * negative millisecond count, a Date before that epoch.
	 */
	public void setCreationTime(long creationTime) {
		this.creationTime = creationTime;
		// seconds since 1904-01-01 converted to milliseconds since 1970-01-01
		this.creationTimeDate = new Date((creationTime - 2082844800) * 1000L);
	}
	public long getModificationTime() {
		return modificationTime;
	}
	public Date getModificationTimeDate() {
		return modificationTimeDate;
	}
	public void setModificationTime(long modificationTime) {
		this.modificationTime = modificationTime;
		// seconds since 1904-01-01 converted to milliseconds since 1970-01-01
		this.modificationTimeDate = new Date((modificationTime - 2082844800) * 1000L);
	}
	public long getDuration() {
		return duration;
	}
	public void setDuration(long duration) {
		this.duration = duration;
	}
	public int getLayer() {
		return layer;
	}
	public void setLayer(int layer) {
		this.layer = layer;
	}
	public int getAlternateGroup() {
		return alternateGroup;
	}
	public void setAlternateGroup(int alternateGroup) {
		this.alternateGroup = alternateGroup;
	}
	public int getVolume() {
		return volume;
	}
	public void setVolume(int volume) {
		this.volume = volume;
	}
	public long getTrackWidth() {
		return trackWidth;
	}
	public void setTrackWidth(long trackWidth) {
		this.trackWidth = trackWidth;
	}
	public long getTrackHeight() {
		return trackHeight;
	}
	public void setTrackHeight(long trackHeight) {
		this.trackHeight = trackHeight;
	}
	public int getFlags() {
		return flags;
	}
	public void setFlags(int flags) {
		this.flags = flags;
	}
	
	public boolean isTrackEnabled()
	{
		// Each test masks one bit: flags 0x0003 makes enabled and in-movie true, preview and
		// poster false.
		return (flags & 0x0001) == 0x0001;
	}
	
	public boolean isTrackInMovie()
	{
		return (flags & 0x0002) == 0x0002;
	}
	
	public boolean isTrackInPreview()
	{
		return (flags & 0x0004) == 0x0004;
	}
	
	public boolean isTrackInPoster()
	{
		return (flags & 0x0008) == 0x0008;
	}
	
}
