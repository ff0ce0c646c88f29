/*
 * Collects the samples of one track while movie fragments are parsed, then turns them into that
 * track's run-length sample tables. Durations, sizes, composition offsets, sync indexes and each
 * chunk's sample count, description and file offset grow in their own lists, in the order they are
 * added. QTAtommoof adds chunk offsets and reads size sums from here. QTMediaContainer.flush()
 * calls toSampleTable() for a track whose sample table has no sizes of its own.
 */
package com.lanteza.wms.mediareader.h264.atom;

import com.lanteza.util.BufferUtils;
import com.lanteza.util.FastIntDirect;
import com.lanteza.util.FastLongDirect;
import com.lanteza.util.IFastIntBuffer;
import com.lanteza.util.IFastLongBuffer;

/**
 * The samples of one track gathered from all the movie fragments (track runs) of a fragmented
 * file, turned into the sample tables of the track (stts, stsz, stsc, stco, stss, ctts) when
 * the whole file is read.
 */
public class QTFragmentTrakData
{
	private int trakId = 0;
	private int currentSample = 0;

	private IntList durations = new IntList();
	private IntList sampleSizes = new IntList();
	private IntList ctts = new IntList();
	private IntList syncSamples = new IntList();
	private IntList chunkSampleCounts = new IntList();
	private IntList chunkDescriptions = new IntList();
	/**
	 * Chunk offsets arrive apart from addChunk(), so they keep their own count, and
	 * toSampleTable() uses only as many chunks as both lists hold.
	 */
	private long[] chunkOffsets = new long[16];
	private int chunkOffsetCount = 0;
	private boolean hasCTTS = false;

	static class IntList
	{
		int[] values = new int[64];
		int size = 0;

		void add(int value)
		{
			// When full, the list doubles: the 65th add copies the 64 values into a 128-slot
			// array, and only the first size slots hold values.
			if (size >= values.length)
			{
				int[] values2 = new int[values.length * 2];
				System.arraycopy(values, 0, values2, 0, size);
				values = values2;
			}
			values[size++] = value;
		}
	}

	public QTFragmentTrakData(int trakId)
	{
		this.trakId = trakId;
	}

	public int getTrakId()
	{
		return trakId;
	}

	public int getCurrentSample()
	{
		return currentSample;
	}

	public void incCurrentSample(int count)
	{
		currentSample += count;
	}

	public void addTimeToSample(int duration)
	{
		durations.add(duration);
	}

	public void addSampleSize(int size)
	{
		sampleSizes.add(size);
	}

	public void addCTTS(int offset)
	{
		if (offset != 0)
			hasCTTS = true;
		ctts.add(offset);
	}

	/** sampleIndex counts from 0 */
	public void addSyncSample(int sampleIndex)
	{
		// Keeps the list strictly rising: an index at or below the last one, such as a repeat, is
		// dropped.
		if (syncSamples.size > 0 && syncSamples.values[syncSamples.size - 1] >= sampleIndex)
			return;
		syncSamples.add(sampleIndex);
	}

	/** a chunk of sampleCount samples; descriptionIndex counts from 1 (0 for the first) */
	public void addChunk(int sampleCount, int descriptionIndex)
	{
		chunkSampleCounts.add(sampleCount);
		// An index of 0 is stored as 1, so no chunk names description 0.
		chunkDescriptions.add(Math.max(1, descriptionIndex));
	}

	public void addChunkFileOffset(long fileOffset)
	{
		if (chunkOffsetCount >= chunkOffsets.length)
		{
			long[] chunkOffsets2 = new long[chunkOffsets.length * 2];
			System.arraycopy(chunkOffsets, 0, chunkOffsets2, 0, chunkOffsetCount);
			chunkOffsets = chunkOffsets2;
		}
		chunkOffsets[chunkOffsetCount++] = fileOffset;
	}

	public int getSampleCount()
	{
		return sampleSizes.size;
	}

	public long getSampleSizeSum(int fromSample, int toSample)
	{
		long sum = 0;
		// The range is clamped to the samples held, so sizes 100, 200 and 300 with range -1 to 5
		// sum to 600.
		for (int i = Math.max(0, fromSample); i < Math.min(toSample, sampleSizes.size); i++)
			sum += sampleSizes.values[i];
		return sum;
	}

	private static IFastIntBuffer toIntBuffer(int[][] entries, int count, int fields)
	{
		// Entries are packed one after another, each field a 4-byte int at byte (i*fields+f)*4, so
		// two three-field entries fill 24 bytes.
		byte[] data = new byte[count * fields * 4];
		for (int i = 0; i < count; i++)
		{
			for (int f = 0; f < fields; f++)
				BufferUtils.intToByteArray(entries[f][i], data, (i * fields + f) * 4, 4);
		}
		FastIntDirect buffer = new FastIntDirect();
		buffer.setEntrySize(fields * 4);
		buffer.setDataSize(4);
		buffer.setData(data);
		return buffer;
	}

	private static IFastLongBuffer toLongBuffer(long[] values, int count, int size)
	{
		byte[] data = new byte[count * size];
		for (int i = 0; i < count; i++)
			BufferUtils.longToByteArray(values[i], data, i * size, size);
		FastLongDirect buffer = new FastLongDirect();
		buffer.setEntrySize(size);
		buffer.setDataSize(size);
		buffer.setData(data);
		return buffer;
	}

	/**
	 * Writes the gathered samples into the sample table of the track as run length coded
	 * tables the way a sample table box holds them.
	 */
	public void toSampleTable(QTAtomstbl stbl)
	{
		int count = sampleSizes.size;
		if (count <= 0)
			return;

		// Runs of equal durations merge into (count, duration) pairs, so durations 1000, 1000,
		// 1001 give (2, 1000) and (1, 1001).
		int[][] stts = new int[2][count];
		int sttsCount = 0;
		for (int i = 0; i < durations.size; i++)
		{
			int duration = durations.values[i];
			if (sttsCount > 0 && stts[1][sttsCount - 1] == duration)
				stts[0][sttsCount - 1]++;
			else
			{
				stts[0][sttsCount] = 1;
				stts[1][sttsCount] = duration;
				sttsCount++;
			}
		}
		stbl.setTimeToSample(toIntBuffer(stts, sttsCount, 2));

		int[][] stsz = new int[][] {sampleSizes.values};
		stbl.setSampleSizes(toIntBuffer(stsz, count, 1));

		int chunkCount = Math.min(chunkSampleCounts.size, chunkOffsetCount);
		int[][] stsc = new int[3][Math.max(1, chunkCount)];
		int stscCount = 0;
		for (int i = 0; i < chunkCount; i++)
		{
			int samples = chunkSampleCounts.values[i];
			int desc = chunkDescriptions.values[i];
			// A new entry starts only where samples per chunk or description change, so chunks of
			// 5, 5 and 3 samples, all with description 1, give (1, 5, 1) and (3, 3, 1), with the
			// first chunk counted from 1.
			if (stscCount > 0 && stsc[1][stscCount - 1] == samples && stsc[2][stscCount - 1] == desc)
				continue;
			stsc[0][stscCount] = i + 1;
			stsc[1][stscCount] = samples;
			stsc[2][stscCount] = desc;
			stscCount++;
		}
		stbl.setSampleToChunk(toIntBuffer(stsc, stscCount, 3));

		boolean needs64 = false;
		// Every offset is written in four bytes unless one exceeds 0xffffffff, and then every
		// offset takes eight.
		for (int i = 0; i < chunkCount; i++)
			needs64 |= chunkOffsets[i] > 0xffffffffL;
		stbl.setChunkOffsets(toLongBuffer(chunkOffsets, chunkCount, needs64 ? 8 : 4));

		// A sync table is written only when some samples are not sync samples, and without one
		// every sample counts as sync. The indexes are stored counting from 1.
		if (syncSamples.size > 0 && syncSamples.size < count)
		{
			long[] sync = new long[syncSamples.size];
			for (int i = 0; i < syncSamples.size; i++)
				sync[i] = syncSamples.values[i] + 1;
			stbl.setSyncSamples(toLongBuffer(sync, sync.length, 4));
		}

		// Composition offsets are written only when at least one is nonzero, merged into runs like
		// the durations.
		if (hasCTTS)
		{
			int[][] cttsTable = new int[2][count];
			int cttsCount = 0;
			for (int i = 0; i < ctts.size; i++)
			{
				int offset = ctts.values[i];
				if (cttsCount > 0 && cttsTable[1][cttsCount - 1] == offset)
					cttsTable[0][cttsCount - 1]++;
				else
				{
					cttsTable[0][cttsCount] = 1;
					cttsTable[1][cttsCount] = offset;
					cttsCount++;
				}
			}
			stbl.setCttsValues(toIntBuffer(cttsTable, cttsCount, 2));
		}
	}
}
