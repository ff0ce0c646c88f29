package com.lanteza.wms.mediareader.h264.atom;

/**
 * Track fragment box (traf): its samples are added to the fragment data of its track.
 */
public class QTAtomtraf extends QTAtom
{
	public QTAtomtraf(String type, long offset, long size, long headerSize)
	{
		super(type, offset, size, headerSize);
	}

	public QTAtomtraf(QTAtom atom)
	{
		super(atom.type, atom.offset, atom.size, atom.headerSize);
	}
}
