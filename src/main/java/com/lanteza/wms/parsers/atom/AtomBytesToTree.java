/*
 * Parses a byte array of atoms, where each atom is a 4-byte length that includes the 8-byte
 * header, a 4-byte id, then either a payload or nested atoms. containsChildren decides which ids
 * hold nested atoms, and those are parsed recursively within the parent's byte range. One offset
 * field is the cursor for the whole recursion; each public entry point resets it, so one instance
 * must not parse two buffers at once.
 */
package com.lanteza.wms.parsers.atom;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;

public class AtomBytesToTree
{
	/**
	 * Shared cursor; it moves forward through recursive calls and is reset by bytesToAtoms and
	 * bytesToAtom.
	 */
	private int offset = 0;
	
	public AtomBytesToTree()
	{
	}

	public IAtom bytesToAtoms(byte[] atomBytes)
	{
		// Top-level atoms become children of a holder with no payload, which is returned as the
		// tree root.
		EmptyAtomHolder root = new EmptyAtomHolder();
		offset = 0;
		parseChildAtoms(root, atomBytes, atomBytes.length);
		return root;
	}
	
	private final void parseChildAtoms(IAtom parentAtom, byte[] atomBytes, int len)
	{
		while(offset < len)
		{
			// Fewer than 8 bytes left cannot hold a length and id, so parsing of this level stops.
			if(len - offset < 8)
				break;
			int startOffset = offset;
			int atomLen1 = BufferUtils.byteArrayToInt(atomBytes, offset, 4);
			// Stops on a length below the header size or one that runs past the limit; for
			// example, limit 100, start 90 and length 16 overrun by 6 bytes.
			if(atomLen1 < 8 || atomLen1 > len - startOffset)
				break;
			offset+=4;
			String atomId1 = BufferUtils.byteArrayToString(atomBytes, offset, 4);
			offset+=4;
			
			Atom nAtom = new Atom(atomId1);
			if(parentAtom != null)
				parentAtom.addAtom(nAtom);
		
			if(containsChildren(atomId1))
			{
				// Children are parsed only up to the end of this atom, not to the end of the
				// buffer.
				parseChildAtoms(nAtom, atomBytes, startOffset + atomLen1);
			}
			else
			{
				// The payload is the rest after the header; a length of 20 copies 12 bytes.
				int dataLen = atomLen1 - 8;
				if(dataLen > 0)
				{
					byte[] atomData = new byte[dataLen];
					System.arraycopy(atomBytes, offset, atomData, 0, dataLen);
					nAtom.setData(atomData);
				}
			}
		
			// Jumps to this atom's end, whatever child parsing consumed, so a malformed child
			// cannot shift its siblings.
			offset = startOffset + atomLen1;
		}
		
	}
	
	/**
	 * Only two specific ids count as containers; every other id is read as a payload atom.
	 */
	public boolean containsChildren(String atomName)
	{
		if(Base64.subSequence("", -16 - -4).equals(atomName))
			return true;
		if(Base64.subSequence("", 85 + 103).equals(atomName))
			return true;
		else
			return false;
	}
	
	/**
	 * Returns the last top-level atom parsed, or null when the buffer holds no complete atom.
	 */
	public IAtom bytesToAtom(byte[] atomBytes)
	{
		offset = 0;
		return parseAtom(atomBytes, atomBytes.length);
	}

	private final IAtom parseAtom(byte[] atomBytes, int len)
	{
		IAtom atom = null;
		while(offset < len)
		{
			if(len - offset < 8)
				break;
			int startOffset = offset;
			int atomLen1 = BufferUtils.byteArrayToInt(atomBytes, offset, 4);
			if(atomLen1 < 8 || atomLen1 > len - startOffset)
				break;
			offset+=4;
			String atomId1 = BufferUtils.byteArrayToString(atomBytes, offset, 4);
			offset+=4;
			
			atom = new Atom(atomId1);		
			if(containsChildren(atomId1))
			{
				parseChildAtoms(atom, atomBytes, startOffset + atomLen1);
			}
			else
			{
				int dataLen = atomLen1 - 8;
				if(dataLen > 0)
				{
					byte[] atomData = new byte[dataLen];
					System.arraycopy(atomBytes, offset, atomData, 0, dataLen);
					atom.setData(atomData);
				}
			}
			
			offset = startOffset + atomLen1;	
		}
		
		return atom;
	}
}
