/*
 * Holds the tracks of a movie atom plus user-data and PlayReady info. Tracks are kept in an
 * ordered list and, separately, in a map by id. Lookups by kind match each track's minf type
 * against fixed type groups and pick the n-th match. The audio, video and data getters then drop a
 * match whose sample table rejects its format.
 */
package com.lanteza.wms.mediareader.h264.atom;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.drm.playready.PlayReadyMediaInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class QTAtommoov extends QTAtom {

	public static final String[] MINFTYPES_AUDIO = new String[] {Base64.subSequence("<=96", 60 + 19)};
	public static final String[] MINFTYPES_VIDEO = new String[] {Base64.subSequence("", 9 - -35)};
	/**
	 * The data group has two accepted types; audio and video have one each.
	 */
	public static final String[] MINFTYPES_DATA = new String[] {FileChunk.substring(52 - -42, "02(%"), FileChunk.substring(88 + 28, "38>3")};
	
	/**
	 * List order gives the index used by getTrak and getTrackByMinf; null entries are skipped by
	 * the type scans.
	 */
	List<QTAtomtrak> tracks = new ArrayList<QTAtomtrak>();
	/**
	 * Filled only by putTrack; addTrak and removeTrak leave this map unchanged, and the reverse is
	 * also true.
	 */
	Map<Integer, QTAtomtrak> tracksById = new HashMap<Integer, QTAtomtrak>();
	
	QTAtomudta udtaAtom = null;
	
	PlayReadyMediaInfo playReadyInfo = null;
	
	public QTAtommoov(String type, long offset, long size, long headerSize) {
		super(type, offset, size, headerSize);
	}
	
	public QTAtommoov(QTAtom atom){
		super(atom.type, atom.offset, atom.size, atom.headerSize);
	}
	
	public void putTrack(int id, QTAtomtrak track)
	{
		tracksById.put(new Integer(id), track);
	}
	
	public QTAtomtrak getTrackById(int id)
	{
		return tracksById.get(new Integer(id));
	}
	
	public void addTrak(QTAtomtrak trak)
	{
		tracks.add(trak);
	}
	
	public QTAtomtrak removeTrak(int i)
	{
		return tracks.remove(i);
	}
	
	/**
	 * An index at or past the size gives null; a negative index throws from List.get.
	 */
	public QTAtomtrak getTrak(int i)
	{
		if (i<tracks.size())
			return tracks.get(i);
		return null;
	}

	public int getTrakCount()
	{
		return tracks.size();
	}

	public QTAtomudta getUdtaAtom() {
		return udtaAtom;
	}

	public void setUdtaAtom(QTAtomudta udtaAtom) {
		this.udtaAtom = udtaAtom;
	}
	
	/**
	 * If n is past the last match, the last match is returned instead of null. With two matches A
	 * and B and n=5, A is picked with pos 0, then B with pos 1, and the loop ends with B. Null is
	 * returned only when no track matches.
	 */
	public QTAtomtrak getTrackByMinf(String[] mimfTypes, int n) {
		Set<String> minfTypes = new HashSet<String>();
		for(int i=0;i<mimfTypes.length;i++)
		{
			minfTypes.add(mimfTypes[i]);
		}
		QTAtomtrak selectedAtomTrak = null;
		int pos = 0;
		for(QTAtomtrak atomTrak: tracks)
		{
			if (atomTrak == null)
				continue;
			
			if (minfTypes.contains(atomTrak.getMinfType()))
			{
				selectedAtomTrak = atomTrak;
				if (n == pos)
					break;
				pos++;
			}
		}
		return selectedAtomTrak;
	}
	
	public int getTrackCountByMinf(String[] mimfTypes)
	{
		Set<String> minfTypes = new HashSet<String>();
		for(int i=0;i<mimfTypes.length;i++)
		{
			minfTypes.add(mimfTypes[i]);
		}
		int trackCount = 0;
		for(QTAtomtrak atomTrak: tracks)
		{
			if (atomTrak == null)
				continue;
			
			if (minfTypes.contains(atomTrak.getMinfType()))
			{
				trackCount++;
			}
		}
		return trackCount;
	}
	
	public int getVideoTrackCount()
	{
		return getTrackCountByMinf(MINFTYPES_VIDEO);
	}
	
	public int getAudioTrackCount()
	{
		return getTrackCountByMinf(MINFTYPES_AUDIO);
	}
	
	public int getDataTrackCount()
	{
		return getTrackCountByMinf(MINFTYPES_DATA);
	}
	
	/**
	 * A null anywhere in the mdia, minf, stbl chain throws inside the try and is swallowed, so the
	 * track is kept unchecked. Only a false from the format check discards it. With no track, the
	 * null stblAtom throws, and the empty string is returned.
	 */
	public String getAudioTrackLanguage(int audioTrackIdx)
	{
		QTAtomtrak track = getTrackByMinf(MINFTYPES_AUDIO, audioTrackIdx);
		try
		{
			QTAtomstbl stblAtom = track == null?null:track.getMdiaAtom().getMinfAtom().getStblAtom();
			if (!stblAtom.isValidAudioFormat())
				track = null;
		}
		catch (Exception e)
		{
			// a track whose format can't be checked is kept
		}
		return track == null?"":track.getLanguageStr();
	}
	
	public String getDataTrackLanguage(int dataTrackIdx)
	{
		QTAtomtrak track = getTrackByMinf(MINFTYPES_DATA, dataTrackIdx);
		try
		{
			QTAtomstbl stblAtom = track == null?null:track.getMdiaAtom().getMinfAtom().getStblAtom();
			if (!stblAtom.isValidDataFormat())
				track = null;
		}
		catch (Exception e)
		{
			// a track whose format can't be checked is kept
		}
		return track == null?"":track.getLanguageStr();
	}
	
	/**
	 * Same check as the audio lookup, but it returns the track itself, or null when none matches
	 * or the video format check returns false.
	 */
	public QTAtomtrak getVideoTrack(int videoTrackIdx)
	{
		QTAtomtrak track = getTrackByMinf(MINFTYPES_VIDEO, videoTrackIdx);
		
		try
		{
			QTAtomstbl stblAtom = track == null?null:track.getMdiaAtom().getMinfAtom().getStblAtom();
			if (!stblAtom.isValidVideoFormat())
				track = null;
		}
		catch (Exception e)
		{
			// a track whose format can't be checked is kept
		}
		return track;
	}
	/**
	 * Returns null when no audio track matches or its format check returns false.
	 */
	public QTAtomtrak getAudioTrack(int audioTrackIdx)
	{
		QTAtomtrak track = getTrackByMinf(MINFTYPES_AUDIO, audioTrackIdx);
		
		try
		{
			QTAtomstbl stblAtom = track == null?null:track.getMdiaAtom().getMinfAtom().getStblAtom();
			if (!stblAtom.isValidAudioFormat())
				track = null;
		}
		catch (Exception e)
		{
			// a track whose format can't be checked is kept
		}
		return track;
	}
	
	/**
	 * Data tracks are accepted from either data type and checked with the data-format test.
	 */
	public QTAtomtrak getDataTrack(int dataTrackIdx)
	{
		QTAtomtrak track = getTrackByMinf(MINFTYPES_DATA, dataTrackIdx);
		
		try
		{
			QTAtomstbl stblAtom = track == null?null:track.getMdiaAtom().getMinfAtom().getStblAtom();
			if (!stblAtom.isValidDataFormat())
				track = null;
		}
		catch (Exception e)
		{
			// a track whose format can't be checked is kept
		}
		return track;
	}

	public PlayReadyMediaInfo getPlayReadyInfo() {
		return playReadyInfo;
	}

	public void setPlayReadyInfo(PlayReadyMediaInfo playReadyInfo) {
		this.playReadyInfo = playReadyInfo;
	}

}
