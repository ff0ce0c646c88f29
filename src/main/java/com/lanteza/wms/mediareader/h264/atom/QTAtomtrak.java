/*
 * Holds one track's parsed child atoms (media, user data and track header) and answers questions
 * about the track from them, such as its handler type, track id and language. It also keeps
 * PlayReady sample-index records keyed by sample number, and reads each sample's IV and subsample
 * layout from the file through an IRandomAccessReader. A small cache of the last position read
 * lets sample-by-sample calls in ascending order continue from where the previous call stopped
 * instead of searching the map and walking the records again. Edit-list entries are collected in
 * the order they are added.
 */
package com.lanteza.wms.mediareader.h264.atom;

import com.lanteza.io.FileChunk;
import com.lanteza.io.IRandomAccessReader;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.drm.playready.PlayReadySampleIndex;
import com.lanteza.wms.drm.playready.PlayReadySampleInfo;
import com.lanteza.wms.drm.playready.PlayReadySubSampleInfo;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.ArrayList;
import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;

public class QTAtomtrak extends QTAtom
{		
	/**
	 * Lookup table used by getLanguageStr for language codes of 138 or less; the position in the
	 * array is the code.
	 */
	static String[] languageCodes = { Base64.subSequence("", 4 + 90), Base64.subSequence("", 843 / 231),
		FileChunk.substring(13 + 13, ""), FileChunk.substring(27 - 16, ""),
		FileChunk.substring(1114 / 206, ""), Base64.subSequence("", 57 + 84),
		Base64.subSequence("", 87 + 61), Base64.subSequence("", 11 * 59), Base64.subSequence("", 59 * 7),
		Base64.subSequence("", 123 + 12), FileChunk.substring(268 / 61, ""),
		FileChunk.substring(21 * 53, ""), Base64.subSequence("", 20 - 53),
		FileChunk.substring(664 / 124, ""), Base64.subSequence("", 12 - 60),
		Base64.subSequence("", 20 + 7), Base64.subSequence("", 900 / 251),
		FileChunk.substring(1223 / 210, ""), FileChunk.substring(1213 / 238, ""),
		Base64.subSequence("", 119 + 125), FileChunk.substring(1415 / 209, ""),
		Base64.subSequence("", 360 / 95), Base64.subSequence("", 488 / 151),
		FileChunk.substring(33 * 57, ""), FileChunk.substring(39 + 79, ""),
		FileChunk.substring(39 * 21, ""), Base64.subSequence("", 96 - 58),
		FileChunk.substring(3 - -16, ""), Base64.subSequence("", 143 / 46), "",
		Base64.subSequence("", 51 * 59), "", Base64.subSequence("", 21 * 23),
		Base64.subSequence("", 37 - -22), "", Base64.subSequence("", 682 / 155),
		Base64.subSequence("", 6 + 72), FileChunk.substring(14 + 124, ""),
		Base64.subSequence("", 1318 / 250), Base64.subSequence("", 56 - 17),
		Base64.subSequence("", 43 * 15), Base64.subSequence("", 119 + 41),
		Base64.subSequence("", 45 * 53), Base64.subSequence("", 48 - 35),
		FileChunk.substring(104 + 91, ""), Base64.subSequence("", 459 / 140),
		FileChunk.substring(10 + 35, ""), Base64.subSequence("", 63 * 3), Base64.subSequence("", 43 * 49),
		Base64.subSequence("", 95 + 78), Base64.subSequence("", 98 + 24),
		Base64.subSequence("", 1458 / 244), Base64.subSequence("", 1 - 2), FileChunk.substring(9 * 21, ""),
		Base64.subSequence("", 112 - 96), Base64.subSequence("", 15 * 13),
		Base64.subSequence("", -48 - 26), FileChunk.substring(22 + 34, ""), "",
		Base64.subSequence("", 39 * 19), FileChunk.substring(458 / 96, "opt"),
		FileChunk.substring(124 + 95, ""), FileChunk.substring(105 + 13, ""),
		Base64.subSequence("", 1148 / 227), Base64.subSequence("", 281 / 59),
		Base64.subSequence("", 107 + 114), Base64.subSequence("", -33 - -32),
		Base64.subSequence("", 5 - 48), Base64.subSequence("", 23 * 23), FileChunk.substring(307 / 56, ""),
		FileChunk.substring(23 * 17, ""), Base64.subSequence("", 42 + 24), FileChunk.substring(35 * 3, ""),
		Base64.subSequence("", 85 + 29), Base64.subSequence("", 43 - 25), Base64.subSequence("", 39 * 57),
		"", FileChunk.substring(85 + 59, ""), Base64.subSequence("", 47 * 9),
		Base64.subSequence("", 379 / 64), FileChunk.substring(33 + 94, ""),
		FileChunk.substring(107 - 51, ""), Base64.subSequence("", 53 * 3), Base64.subSequence("", -43 - 9),
		Base64.subSequence("", 15 * 23), FileChunk.substring(-47 - 31, ""),
		Base64.subSequence("", 415 / 70), Base64.subSequence("", 25 * 31), Base64.subSequence("", 19 * 63),
		FileChunk.substring(5 * 29, ""), "", FileChunk.substring(125 - 21, ""), "",
		FileChunk.substring(10 - 17, ""), FileChunk.substring(4 + 126, ""), "", "", "", "", "", "", "", "",
		"", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "",
		Base64.subSequence("", 27 + 19), Base64.subSequence("", 860 / 183),
		FileChunk.substring(114 - 93, ""), FileChunk.substring(1607 / 233, ""),
		Base64.subSequence("", 11 * 33), Base64.subSequence("", 235 / 42), Base64.subSequence("", 9 * 43),
		Base64.subSequence("", 1127 / 220), FileChunk.substring(38 - -4, ""),
		FileChunk.substring(-54 - 40, ""), Base64.subSequence("", 37 - -17) };
		
	private QTAtommdia mdiaAtom = null;
	private QTAtomudta udtaAtom = null;
	private QTAtomtkhd tkhdAtom = null;
	/**
	 * Keyed by the first sample number each index covers; TreeMap keeps the keys sorted so the
	 * lookup can find the nearest index at or below a sample, and adding the same key twice
	 * replaces the earlier index.
	 */
	private TreeMap<Long, PlayReadySampleIndex> playReadyIndexes = new TreeMap<Long, PlayReadySampleIndex>();
	private int trackId = 0;
	private List<QTEditListEntry> editListEntries = new ArrayList<QTEditListEntry>();
	

	public QTAtomtrak(String atom, long size, long offset, long id)
	{
		super(atom, size, offset, id);
	}

	public QTAtomtrak(QTAtom atom)
	{
		super(atom.type, atom.offset, atom.size, atom.headerSize);
	}

	public QTAtommdia getMdiaAtom()
	{
		return mdiaAtom;
	}

	public void setMdiaAtom(QTAtommdia mdiaAtom)
	{
		this.mdiaAtom = mdiaAtom;
	}
	
	public void addEditListEntry(QTEditListEntry entry)
	{
		editListEntries.add(entry);
	}

	/**
	 * Returns the live list, so changes made by the caller are seen by this track.
	 */
	public List<QTEditListEntry> getEditListEntries()
	{
		return editListEntries;
	}
	
	/**
	 * Delegates to the media atom; the fallback string is returned only while no media atom has
	 * been set.
	 */
	public String getMinfType()
	{
		if (mdiaAtom != null)
			return mdiaAtom.getMinfType();
		return Base64.subSequence("", 29 * 5);
	}

	public QTAtomudta getUdtaAtom()
	{
		return udtaAtom;
	}

	public void setUdtaAtom(QTAtomudta udtaAtom)
	{
		this.udtaAtom = udtaAtom;
	}

	public boolean isVideo()
	{
		return getMinfType().equals(QTAtommoov.MINFTYPES_VIDEO);
	}

	public boolean isAudio()
	{
		return getMinfType().equals(QTAtommoov.MINFTYPES_AUDIO);
	}

	public QTAtomtkhd getTkhdAtom()
	{
		return tkhdAtom;
	}

	public void setTkhdAtom(QTAtomtkhd tkhdAtom)
	{
		this.tkhdAtom = tkhdAtom;
	}

	/**
	 * Takes the id from the track header atom; returns -1 until setTkhdAtom has been called with a
	 * non-null atom.
	 */
	public long getTrackId()
	{
		if (tkhdAtom != null)
			return tkhdAtom.getTrackId();
		return -1;
	}
	
	public void setTrackId(int trackId)
	{
		this.trackId = trackId;
	}
	
	public void addPlayReadyIndex(long sampleNumber, PlayReadySampleIndex index)
	{
		if (playReadyIndexes == null)
			playReadyIndexes = new TreeMap<Long, PlayReadySampleIndex>();
		
		playReadyIndexes.put(new Long(sampleNumber), index);
	}
	
	/**
	 * Together these point at the record of the next sample expected: cachedFilePos is where that
	 * sample's IV starts and cachedIndex is the index it belongs to; -1 and null mean no position
	 * is cached.
	 */
	private long cachedSampleNumber = -1;
	private long cachedFilePos = -1;
	private PlayReadySampleIndex cachedIndex = null;
	
	/**
	 * Clears the position so the next lookup searches the index map again.
	 */
	private final void resetCache()
	{
		cachedSampleNumber = -1;
		cachedFilePos = -1;
		cachedIndex = null;		
	}
	
	/**
	 * True only once at least one index has been added.
	 */
	public boolean isPlayReadySampleInfo()
	{
		if (playReadyIndexes == null)
			return false;
		
		if (playReadyIndexes.size() <= 0)
			return false;
		
		return true;
	}
	
	/**
	 * Returns null when no indexes exist or the sample cannot be found; on an exception it logs
	 * and returns whatever info holds at that point, which is null if the failure came before it
	 * was created.
	 */
	public PlayReadySampleInfo getPlayReadySampleInfo(IRandomAccessReader reader, long sampleNumber)
	{
		if (playReadyIndexes == null)
			return null;
		
		if (playReadyIndexes.size() <= 0)
			return null;
		
		PlayReadySampleInfo info = null;
		try
		{		
			PlayReadySampleIndex index = null;
			byte[] intBuff = new byte[4];
			
			// The map is searched only when the request does not continue the cached sequence;
			// sequential calls for n, n+1, n+2 skip this block.
			if (sampleNumber != cachedSampleNumber)
			{
				long indexSampleNumber = -1;
				index = null;
				SortedMap<Long, PlayReadySampleIndex> newMap = playReadyIndexes.tailMap(sampleNumber);
				// An index starting exactly at the sample wins; otherwise the nearest index
				// starting below it is used, and if none starts below it the first index is used.
				if (newMap.size() > 0 && newMap.firstKey() == sampleNumber)
				{
					indexSampleNumber = newMap.firstKey();
					index = newMap.get(newMap.firstKey());
				}
				else
				{
					newMap = playReadyIndexes.headMap(sampleNumber);
					if (newMap.size() > 0)
					{
						indexSampleNumber = newMap.lastKey();
						index = newMap.get(newMap.lastKey());						
					}	
					else
					{
						indexSampleNumber = playReadyIndexes.firstKey();
						index = playReadyIndexes.get(playReadyIndexes.firstKey());
					}
				}
				
				if (index != null)
				{										
					cachedSampleNumber = indexSampleNumber;
					cachedIndex = index;
					cachedFilePos = cachedIndex.getFilePos();
					
					int flags = cachedIndex.getFlags();
					
					int ivSize = index.getIvSize();
					
					reader.seek(cachedFilePos);
					
					// skip forward over the IV entries of preceding samples
					long ivPos = 0;
					// Each record is ivSize bytes, followed when flag bit 2 is set by a 2-byte
					// subsample count and 6 bytes per subsample. For example, ivSize 8 with 2
					// subsamples gives 8 + 2 + 12 = 22 bytes per record. The walk stops early if
					// it reaches the end of the index's byte range.
					while(cachedSampleNumber != sampleNumber)
					{
						ivPos += ivSize;
						reader.seek(cachedFilePos+ivPos);
						if ((flags & 2) == 2)
						{
							// The count is read at the position just past the IV, so the seek
							// before it must come first.
							reader.read(intBuff,0,2);
							int subSampleDataCount = (int)BufferUtils.byteArrayToInt(intBuff, 0, 2);
							// each subsample entry is 2 bytes clear + 4 bytes encrypted
							ivPos += 2 + (subSampleDataCount * 6); 
						}
						
						reader.seek(cachedFilePos+ivPos);
						if (reader.getFilePointer() >= cachedIndex.getFilePos()+cachedIndex.getSize())
							break;
						cachedSampleNumber++;
					}
					
					cachedFilePos += ivPos;
				}		
			}
					
			// Still unequal here means the walk ran out of records before reaching the sample.
			if (sampleNumber == cachedSampleNumber)
			{
				info = new PlayReadySampleInfo();
				info.algorithmID = cachedIndex.getAlgorithmID();
				info.isLocalKeyId = cachedIndex.isLocalKeyId();
				info.ivSize = cachedIndex.getIvSize();
				info.keyID = cachedIndex.getKeyID();						
				
				info.iv = new byte[info.ivSize];
				// The IV is read fresh from cachedFilePos, and the subsample fields follow it
				// directly in the same record.
				reader.seek(cachedFilePos);
				reader.read(info.iv, 0, info.iv.length);
		
				int flags = cachedIndex.getFlags();
				if ((flags & 2) == 2)
				{
					reader.read(intBuff,0,2);
					int subSampleCount = (int)BufferUtils.byteArrayToInt(intBuff, 0, 2);
					if (subSampleCount > 0)
					{						
						info.subSample = new PlayReadySubSampleInfo[subSampleCount];
						for(int s=0;s<subSampleCount;s++)
						{
							info.subSample[s] = new PlayReadySubSampleInfo();
							reader.read(intBuff,0,2);
							info.subSample[s].bytesClear = BufferUtils.byteArrayToInt(intBuff, 0, 2);
							reader.read(intBuff,0,4);
							info.subSample[s].bytesEncrypted = BufferUtils.byteArrayToInt(intBuff, 0, 4);		
						}
					}
				}
				
				// At the end of the index's range the cache is cleared, so the next sample
				// triggers a new map search; otherwise the cache moves to the next record.
				if (reader.getFilePointer() >= cachedIndex.getFilePos()+cachedIndex.getSize())
					resetCache();
				else
				{
					cachedFilePos = reader.getFilePointer();
					cachedSampleNumber++;
				}
			}
			else
			{
				WMSLoggerFactory.getLogger(QTFragmentTrakData.class).warn(Base64.subSequence("", 59 * 5)+sampleNumber+FileChunk.substring(643 / 195, ""));
				resetCache();
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(QTFragmentTrakData.class).error(FileChunk.substring(-38 - -35, "")+ e.toString());
			e.printStackTrace();
		}
	
		return info;
	}

	public String getLanguageStr()
	{
		String language="";
		
		// Requires the media atom to be set.
		int langCode = getMdiaAtom().getLanguage();
		// Values above 138 are treated as three packed 5-bit letters. For example, 0x15C7 splits
		// into 5, 14 and 7, which give 'e', 'n' and 'g'.
		if(langCode>138)
		{
			// packed code: three 5-bit letters, each offset by 0x60
			byte[] tu = new byte[3];
			// The loop fills from the last letter back, because the lowest 5 bits hold the third
			// letter.
			for(int i=tu.length-1;i>=0;i--) {
				tu[i] = (byte)('`' + (langCode&0x1F));
				langCode>>=5;
			}
			language = new String(tu);
		}
		else
		{
			// Codes that are not packed and fall past the table's end give an empty string.
			if(langCode < languageCodes.length)
				language = languageCodes[langCode];
		}
		
		return language;
	}
	
}
