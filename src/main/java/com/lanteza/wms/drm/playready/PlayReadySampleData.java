package com.lanteza.wms.drm.playready;

import com.lanteza.util.BufferUtils;
import com.lanteza.wms.rtp.depacketizer.RTPPacketFragment;

import java.util.ArrayList;
import java.util.List;

/**
 * The sample encryption data of one fragment: for each encrypted sample its IV and, when the
 * samples have subsamples, their count and (clear 16 bit, encrypted 32 bit) byte counts.
 * The samples use the track's key (no key id of their own).
 */
public class PlayReadySampleData
{
	private List<PlayReadyEncryptionResult> samples = new ArrayList<PlayReadyEncryptionResult>();
	private List<RTPPacketFragment> fragments = null;
	private int size = 0;

	private byte[] keyId = null;
	private int algorithmId = PlayReadyKeyInfo.ALGORITHMID_CTR;
	/**
	 * Follows the length of the last non-null IV added; samples without an IV get zeros of this
	 * length.
	 */
	private int ivLen = PlayReadyEncryptor.CTR_IVSIZESMALL;

	public synchronized void add(PlayReadyEncryptionResult result)
	{
		samples.add(result);
		if (result.getIv() != null)
			ivLen = result.getIv().length;
		// Drops the laid-out entries so that the next getFragments or getSize rebuilds them with
		// this sample.
		fragments = null;
	}

	/**
	 * Lay out the sample entries of all samples added so far.
	 */
	public synchronized void flush()
	{
		// If any sample has segments, every entry gets subsample data so all entries share one
		// layout; a sample without segments then gets a count of 0.
		boolean subSamples = isSubSamples();
		List<RTPPacketFragment> entries = new ArrayList<RTPPacketFragment>();
		int entriesSize = 0;

		for (PlayReadyEncryptionResult sample : samples)
		{
			byte[] iv = sample.getIv() == null ? new byte[ivLen] : sample.getIv();
			List<PlayReadySubSampleInfo> segments = sample.getSegments();
			// Example: an 8-byte IV with 2 segments gives 8 + 2 + 2 * 6 = 22 bytes.
			byte[] entry = new byte[iv.length + (subSamples ? 2 + segments.size() * 6 : 0)];

			int offset = 0;
			System.arraycopy(iv, 0, entry, offset, iv.length);
			offset += iv.length;
			if (subSamples)
			{
				BufferUtils.intToByteArray(segments.size(), entry, offset, 2);
				offset += 2;
				for (PlayReadySubSampleInfo segment : segments)
				{
					BufferUtils.intToByteArray(segment.bytesClear, entry, offset, 2);
					offset += 2;
					BufferUtils.intToByteArray(segment.bytesEncrypted, entry, offset, 4);
					offset += 4;
				}
			}
			entries.add(new RTPPacketFragment(entry, 0, entry.length));
			entriesSize += entry.length;
		}

		fragments = entries;
		size = entriesSize;
	}

	public synchronized List<RTPPacketFragment> getFragments()
	{
		// Built lazily and kept until the next add.
		if (fragments == null)
			flush();
		return fragments;
	}

	/**
	 * Bytes of all sample entries.
	 */
	public synchronized int getSize()
	{
		if (fragments == null)
			flush();
		return size;
	}

	public synchronized int getCount()
	{
		return samples.size();
	}

	public synchronized boolean isSubSamples()
	{
		for (PlayReadyEncryptionResult sample : samples)
		{
			if (!sample.getSegments().isEmpty())
				return true;
		}
		return false;
	}

	public byte[] getKeyId()
	{
		return keyId;
	}

	public int getAlgorithmId()
	{
		return algorithmId;
	}

	public int getIvLen()
	{
		return ivLen;
	}
}
