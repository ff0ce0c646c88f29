package com.lanteza.wms.mediareader.h264.atom;

import com.lanteza.util.IFastIntBuffer;
import com.lanteza.util.IFastLongBuffer;

/**
 * Walks the samples of one track by its sample table: decode time (stts), composition offset
 * (ctts), size (stsz), file position (stsc and stco/co64), sample description (stsc) and sync
 * samples (stss; every sample is a sync sample when the table is absent).
 */
public class QTMediaCursor
{
	private QTAtomtrak trak = null;
	private long timescale = 1;
	private int sampleCount = 0;

	private long[] decodeTimes = null;
	private int[] compositionOffsets = null;
	private int[] sizes = null;
	private long[] fileLocs = null;
	private int[] sampleDescs = null;
	private long[] syncSamples = null;
	private long totalSize = 0;

	private int sample = 0;
	private long editMediaTime = 0;
	private boolean hasCompositionOffsets = false;

	public QTMediaCursor(QTAtomtrak trak)
	{
		this.trak = trak;
		QTAtomstbl stbl = null;
		if (trak != null && trak.getMdiaAtom() != null)
		{
			// Never below 1, even when the media header holds 0.
			timescale = Math.max(1, trak.getMdiaAtom().getTimescale());
			if (trak.getMdiaAtom().getMinfAtom() != null)
				stbl = trak.getMdiaAtom().getMinfAtom().getStblAtom();
		}
		if (stbl != null)
			buildIndex(stbl);
		if (trak != null)
		{
			// the first edit that is not empty names the media time the presentation starts at
			for (QTEditListEntry entry : trak.getEditListEntries())
			{
				// A media time of -1 marks an empty edit, so the first edit at 0 or later is
				// taken.
				if (entry.getMediaTime() >= 0)
				{
					editMediaTime = entry.getMediaTime();
					break;
				}
			}
		}
		// Without a sample table the arrays are empty and sampleCount is 0, so every getter takes
		// its out-of-range path.
		if (decodeTimes == null)
		{
			decodeTimes = new long[0];
			compositionOffsets = new int[0];
			sizes = new int[0];
			fileLocs = new long[0];
			sampleDescs = new int[0];
		}
	}

	private final void buildIndex(QTAtomstbl stbl)
	{
		IFastIntBuffer sampleSizes = stbl.getSampleSizes();
		IFastIntBuffer timeToSample = stbl.getTimeToSample();
		if (sampleSizes != null)
			sampleCount = sampleSizes.size();
		else
		{
			// constant sample size: the count is the one of the time to sample table
			if (timeToSample != null)
			{
				for (int i = 0; i < timeToSample.size(); i++)
					sampleCount += timeToSample.get(i, QTAtomstbl.TIMETOSAMPLE_COUNT);
			}
		}

		decodeTimes = new long[sampleCount];
		compositionOffsets = new int[sampleCount];
		sizes = new int[sampleCount];
		fileLocs = new long[sampleCount];
		sampleDescs = new int[sampleCount];

		// stts: decode times
		int s = 0;
		long time = 0;
		if (timeToSample != null)
		{
			for (int i = 0; i < timeToSample.size() && s < sampleCount; i++)
			{
				int count = timeToSample.get(i, QTAtomstbl.TIMETOSAMPLE_COUNT);
				// Durations are read as unsigned 32 bits. Entries (3, 1000), (1, 500) give decode
				// times 0, 1000, 2000, 3000.
				long duration = timeToSample.get(i, QTAtomstbl.TIMETOSAMPLE_DURATION) & 0xffffffffL;
				for (int j = 0; j < count && s < sampleCount; j++)
				{
					decodeTimes[s++] = time;
					time += duration;
				}
			}
		}
		// Samples that stts does not cover get the time after the last duration.
		while (s < sampleCount)
			decodeTimes[s++] = time;

		// ctts: composition offsets
		IFastIntBuffer ctts = stbl.getCttsValues();
		if (ctts != null)
		{
			s = 0;
			for (int i = 0; i < ctts.size() && s < sampleCount; i++)
			{
				int count = ctts.get(i, QTAtomstbl.CTTS_COUNT);
				int offset = ctts.get(i, QTAtomstbl.CTTS_DURATION);
				hasCompositionOffsets |= offset != 0;
				for (int j = 0; j < count && s < sampleCount; j++)
					compositionOffsets[s++] = offset;
			}
		}

		// stsz: sizes
		long constantSize = stbl.getSampleSize();
		for (int i = 0; i < sampleCount; i++)
		{
			// A constant size applies to every sample and is cast to int.
			sizes[i] = sampleSizes != null ? sampleSizes.get(i, 0) : (int)constantSize;
			totalSize += sizes[i];
		}

		// stsc + stco: file positions and sample descriptions
		IFastIntBuffer sampleToChunk = stbl.getSampleToChunk();
		IFastLongBuffer chunkOffsets = stbl.getChunkOffsets();
		if (sampleToChunk != null && chunkOffsets != null)
		{
			int chunkCount = chunkOffsets.size();
			int entries = sampleToChunk.size();
			s = 0;
			for (int e = 0; e < entries && s < sampleCount; e++)
			{
				int firstChunk = sampleToChunk.get(e, QTAtomstbl.SAMPLETOCHUNK_FIRSTCHUNK);
				int samplesPerChunk = sampleToChunk.get(e, QTAtomstbl.SAMPLETOCHUNK_SAMPLESPERCHUNK);
				int desc = sampleToChunk.get(e, QTAtomstbl.SAMPLETOCHUNK_SAMPLEDESCRIPTION) - 1;
				// An entry runs to the chunk before the next entry's first chunk, and the last
				// entry runs to the final chunk. With first chunks 1 and 5 and 8 chunks, this
				// gives chunks 1-4 and 5-8.
				int lastChunk = e + 1 < entries ? sampleToChunk.get(e + 1, QTAtomstbl.SAMPLETOCHUNK_FIRSTCHUNK) - 1 : chunkCount;
				for (int chunk = firstChunk; chunk <= lastChunk && chunk <= chunkCount && s < sampleCount; chunk++)
				{
					long loc = chunkOffsets.get(chunk - 1);
					for (int j = 0; j < samplesPerChunk && s < sampleCount; j++)
					{
						fileLocs[s] = loc;
						// Descriptions are stored counting from 0; a table value of 0 or less
						// becomes 0.
						sampleDescs[s] = Math.max(0, desc);
						// The samples of a chunk lie back to back, so each one starts where the
						// previous one ends.
						loc += sizes[s];
						s++;
					}
				}
			}
		}

		// stss: sync samples, numbered from 1
		IFastLongBuffer sync = stbl.getSyncSamples();
		if (sync != null)
		{
			syncSamples = new long[sync.size()];
			for (int i = 0; i < syncSamples.length; i++)
				syncSamples[i] = sync.get(i) - 1;
		}
	}

	public QTAtomtrak getTrak()
	{
		return trak;
	}

	public long getTimescale()
	{
		return timescale;
	}

	public int getSampleCount()
	{
		return sampleCount;
	}

	public long getTotalSize()
	{
		return totalSize;
	}

	public int getSample()
	{
		return sample;
	}

	/** true when the track holds the sample */
	public boolean moveToSample(int sample)
	{
		// The position is kept even when out of range; the getters then return -1 or 0.
		this.sample = sample;
		return isValidSample(sample);
	}

	public boolean isValidSample(long sample)
	{
		return sample >= 0 && sample < sampleCount;
	}

	public long getFileLoc()
	{
		return isValidSample(sample) ? fileLocs[sample] : -1;
	}

	public long getSize()
	{
		return isValidSample(sample) ? sizes[sample] : 0;
	}

	public long getSampleDesc()
	{
		return isValidSample(sample) ? sampleDescs[sample] : 0;
	}

	public long getTimecode()
	{
		return sampleToTimecode(sample);
	}

	public int getCompositionOffset()
	{
		return isValidSample(sample) ? compositionOffsets[sample] : 0;
	}

	/**
	 * The composition offset of the current sample as it is presented: less the start media
	 * time of the edit list when the track has composition offsets (the edit then moves the
	 * presentation times back to 0).
	 */
	public int getPresentationOffset()
	{
		if (!hasCompositionOffsets)
			return 0;
		// An offset of 2000 with an edit media time of 1000 gives 1000.
		return (int)(getCompositionOffset() - editMediaTime);
	}

	public long sampleToTimecode(long sample)
	{
		if (sampleCount <= 0)
			return 0;
		if (sample < 0)
			return 0;
		// A sample past the end gets the decode time of the last sample.
		if (sample >= sampleCount)
			return decodeTimes[sampleCount - 1];
		return decodeTimes[(int)sample];
	}

	/**
	 * The last sample that starts at or before the timecode (the first sample for an earlier
	 * timecode); -1 for a track without samples.
	 */
	public long timecodeToSample(long timecode)
	{
		if (sampleCount <= 0)
			return -1;
		int lo = 0;
		int hi = sampleCount - 1;
		while (lo < hi)
		{
			// Taking the upper middle lets lo = mid always make progress. With times 0, 1000,
			// 2000, timecode 1500 gives 1 and timecode -5 gives 0.
			int mid = (lo + hi + 1) >>> 1;
			if (decodeTimes[mid] <= timecode)
				lo = mid;
			else
				hi = mid - 1;
		}
		return lo;
	}

	public boolean isSyncSample(long sample)
	{
		if (syncSamples == null)
			return true;
		return java.util.Arrays.binarySearch(syncSamples, sample) >= 0;
	}

	public int getSyncSampleCount()
	{
		return syncSamples == null ? sampleCount : syncSamples.length;
	}

	public long getSyncSample(int index)
	{
		if (syncSamples == null)
			return index < sampleCount ? index : -1;
		return index >= 0 && index < syncSamples.length ? syncSamples[index] : -1;
	}

	/**
	 * The sync sample at or before (direction &lt; 0) or at or after (direction &gt; 0) the
	 * sample; -1 when there is none.
	 */
	public long findSyncSample(long sample, int direction)
	{
		if (sampleCount <= 0)
			return -1;
		if (syncSamples == null)
			return Math.max(0, Math.min(sample, sampleCount - 1));
		int idx = java.util.Arrays.binarySearch(syncSamples, sample);
		if (idx >= 0)
			return syncSamples[idx];
		// The insertion point is the index of the first sync sample after the given sample.
		int insert = -idx - 1;
		if (direction < 0)
			return insert > 0 ? syncSamples[insert - 1] : -1;
		return insert < syncSamples.length ? syncSamples[insert] : -1;
	}
}
