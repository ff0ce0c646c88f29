package com.lanteza.wms.mediareader.h264.atom;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A whole MP4/QuickTime file: its movie box (moov) and, for a fragmented file, the samples of
 * the movie fragments by track, added to the tracks' sample tables by flush().
 */
public class QTMediaContainer extends QTAtom
{
	private QTAtommoov moovAtom = null;
	private boolean fragmented = false;
	private Map<Integer, QTFragmentTrakData> fragmentTrakData = new LinkedHashMap<Integer, QTFragmentTrakData>();

	public QTMediaContainer(String type, long offset, long size, long headerSize)
	{
		super(type, offset, size, headerSize);
	}

	public QTMediaContainer(QTAtom atom)
	{
		super(atom.type, atom.offset, atom.size, atom.headerSize);
	}

	public QTAtommoov getMoovAtom()
	{
		return moovAtom;
	}

	public void setMoovAtom(QTAtommoov moovAtom)
	{
		this.moovAtom = moovAtom;
	}


	public void setFragmented(boolean fragmented)
	{
		this.fragmented = fragmented;
	}

	public QTFragmentTrakData getFragmentTrakData(int trakId)
	{
		// There is one object per track id, made on first request and kept in the order the ids
		// were first asked for.
		QTFragmentTrakData data = fragmentTrakData.get(new Integer(trakId));
		if (data == null)
		{
			data = new QTFragmentTrakData(trakId);
			fragmentTrakData.put(new Integer(trakId), data);
		}
		return data;
	}

	/**
	 * Moves the fragment samples into the sample tables of their tracks (tracks that hold
	 * samples of their own in the movie box keep them).
	 */
	public void flush()
	{
		// Without a movie box there are no tracks to attach the samples to.
		if (moovAtom == null)
			return;
		for (QTFragmentTrakData data : fragmentTrakData.values())
		{
			QTAtomtrak trak = moovAtom.getTrackById(data.getTrakId());
			// Fragment samples of a track id that the movie box does not hold are dropped.
			if (trak == null || trak.getMdiaAtom() == null || trak.getMdiaAtom().getMinfAtom() == null)
				continue;
			QTAtomstbl stbl = trak.getMdiaAtom().getMinfAtom().getStblAtom();
			// A track that already has a sample size table or a constant sample size keeps it;
			// fragment samples are not added to it.
			if (stbl == null || stbl.getSampleSizes() != null || stbl.getSampleSize() > 0)
				continue;
			data.toSampleTable(stbl);
		}
	}
}
