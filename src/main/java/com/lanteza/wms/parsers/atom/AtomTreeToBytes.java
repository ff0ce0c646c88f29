package com.lanteza.wms.parsers.atom;

import com.lanteza.util.BufferUtils;

/**
 * Writes a box tree (as built by AtomBytesToTree) back to bytes: each box as its 32 bit size, its
 * four character id, its payload and then its children. A root holder without an id of its own
 * (EmptyAtomHolder) writes only its children.
 */
public class AtomTreeToBytes
{
	public AtomTreeToBytes()
	{
	}

	public byte[] toBytes(IAtom atom)
	{
		// Sized from the tree's reported length. If fewer bytes are written, the result is trimmed
		// to what was written.
		byte[] buffer = new byte[atom.getAtomLength()];
		int len = write(atom, buffer, 0);
		if (len == buffer.length)
			return buffer;
		byte[] ret = new byte[len];
		System.arraycopy(buffer, 0, ret, 0, len);
		return ret;
	}

	private final int write(IAtom atom, byte[] buffer, int offset)
	{
		if (atom instanceof EmptyAtomHolder)
			return writeChildren(atom, buffer, offset);

		int startOffset = offset;
		offset += Atom.HEADERSIZE;

		byte[] data = atom.getData();
		int dataLen = atom.getDataLen();
		if (data != null && dataLen > 0)
		{
			System.arraycopy(data, 0, buffer, offset, dataLen);
			offset += dataLen;
		}
		offset = writeChildren(atom, buffer, offset);

		// The size and id are filled in last, because the size is only known once the payload and
		// children are written.
		BufferUtils.intToByteArray(offset - startOffset, buffer, startOffset, 4);
		byte[] idBytes = atom.getId().getBytes();
		// Ids shorter than four bytes are padded with spaces, and longer ones are cut to four.
		for (int i = 0; i < 4; i++)
			buffer[startOffset + 4 + i] = i < idBytes.length ? idBytes[i] : (byte)' ';
		return offset;
	}

	private final int writeChildren(IAtom atom, byte[] buffer, int offset)
	{
		for (IAtom child : atom.getAtoms())
			offset = write(child, buffer, offset);
		return offset;
	}
}
