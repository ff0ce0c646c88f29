package com.lanteza.wms.mediareader.h264.atom;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Movie fragment box (moof): its file offset and the track fragment headers of its tracks.
 * Track runs that give no data offset take their data from the start of the media data box
 * (mdat) that follows.
 */
public class QTAtommoof extends QTAtom
{
	private long moofFileOffset = 0;
	/**
	 * Insertion order is kept, so runs without a data offset are laid out in the order their
	 * tracks were first requested.
	 */
	private Map<Integer, QTFragmentMfhdData> fragmentTrakData = new LinkedHashMap<Integer, QTFragmentMfhdData>();

	public QTAtommoof(String type, long offset, long size, long headerSize)
	{
		super(type, offset, size, headerSize);
	}

	public QTAtommoof(QTAtom atom)
	{
		super(atom.type, atom.offset, atom.size, atom.headerSize);
	}

	public long getMoofFileOffset()
	{
		return moofFileOffset;
	}

	public void setMoofFileOffset(long moofFileOffset)
	{
		this.moofFileOffset = moofFileOffset;
	}

	public QTFragmentMfhdData getFragmentTrakData(int trakId)
	{
		// Creates the entry on first request, so callers never get null; that first request fixes
		// the track's place in the order.
		QTFragmentMfhdData data = fragmentTrakData.get(new Integer(trakId));
		if (data == null)
		{
			data = new QTFragmentMfhdData(trakId);
			fragmentTrakData.put(new Integer(trakId), data);
		}
		return data;
	}

	public void setMdatFileOffset(long mdatFileOffset, QTMediaContainer media)
	{
		// the runs without an offset lie one after the other in the order of their tracks
		long fileOffset = mdatFileOffset;
		for (QTFragmentMfhdData data : fragmentTrakData.values())
		{
			// Only runs still waiting for an offset are placed; clearing the flag below keeps a
			// second call from adding the chunk again.
			if (!data.doFileoffset)
				continue;
			QTFragmentTrakData trakData = media.getFragmentTrakData(data.trakId);
			trakData.addChunkFileOffset(fileOffset);
			// Example: mdat data starting at 1000 and a first track whose run holds 300 bytes put
			// the next track's run at 1300.
			fileOffset += trakData.getSampleSizeSum(data.startSampleOffset, data.startSampleOffset + data.trunSampleOffset);
			data.doFileoffset = false;
		}
	}
}
