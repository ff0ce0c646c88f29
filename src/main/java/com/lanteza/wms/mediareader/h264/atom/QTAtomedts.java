package com.lanteza.wms.mediareader.h264.atom;

/**
 * Edit box (edts): its edit list (elst) entries are kept on the track.
 */
public class QTAtomedts extends QTAtom
{
	public QTAtomedts(String type, long offset, long size, long headerSize)
	{
		super(type, offset, size, headerSize);
	}

	public QTAtomedts(QTAtom atom)
	{
		// Copies only the type, offset, size and header size of the given atom.
		super(atom.type, atom.offset, atom.size, atom.headerSize);
	}
}
