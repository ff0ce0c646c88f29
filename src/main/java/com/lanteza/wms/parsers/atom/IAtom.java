package com.lanteza.wms.parsers.atom;

import java.util.List;

/**
 * A box of an ISO base media (MP4) tree: four character id, payload bytes and child boxes.
 */
public interface IAtom
{
	public String getId();

	public byte[] getData();

	public int getDataLen();

	public void setData(byte[] data);

	/**
	 * Full box length including its 8 byte header and all children, as AtomTreeToBytes writes it.
	 */
	public int getAtomLength();

	public List<IAtom> getAtoms();

	public void addAtom(IAtom atom);

	public IAtom getAtom(String atomId);

	public IAtom getAtom(String atomId, byte[] prefix);

	public void removeAtom(String atomId, byte[] prefix);
}
