package com.lanteza.wms.parsers.atom;

/**
 * A box with an 8 byte header (32 bit size and four character id) followed by its payload and
 * its child boxes.
 */
public class Atom extends AtomBase
{
	public static final int HEADERSIZE = 8;

	public Atom(String atomId)
	{
		super(atomId);
	}

	/**
	 * Full box size: the 8 byte header, the payload, and the full length of every child box.
	 */
	public int getAtomLength()
	{
		return HEADERSIZE + getDataLen() + getChildrenAtomLength();
	}
}
