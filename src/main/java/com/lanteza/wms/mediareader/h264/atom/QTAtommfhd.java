/*
 * Keeps a movie fragment header box's type, offset, size and header size, set directly or copied
 * from another atom.
 */
package com.lanteza.wms.mediareader.h264.atom;

/**
 * Movie fragment header box (mfhd).
 */
public class QTAtommfhd extends QTAtom
{
	public QTAtommfhd(String type, long offset, long size, long headerSize)
	{
		super(type, offset, size, headerSize);
	}

	public QTAtommfhd(QTAtom atom)
	{
		super(atom.type, atom.offset, atom.size, atom.headerSize);
	}
}
