/*
 * Renders a tree of IAtom nodes as text, one line per atom, where each child line gets a constant
 * indentation string put in front of its parent's prefix, so indentation grows with depth. The
 * plain variant uses the atom's toString and, for atoms with one particular id, inserts a label
 * picked by matching the first 16 data bytes against known GUID byte arrays. The detailed variant
 * dispatches on the atom id, and then on the GUID prefix, to AtomDetailParser methods. The dump
 * methods print the built string to standard output.
 */
package com.lanteza.wms.dvr;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingFragmentWriter;
import com.lanteza.wms.parsers.atom.AtomDetailParser;
import com.lanteza.wms.parsers.atom.IAtom;

import java.util.List;

public class AtomDebugUtils
{
	public static void dumpAtomTree(IAtom atom)
	{
		System.out.println(formatAtomTree(atom));
	}
	
	public static String formatAtomTree(IAtom atom)
	{
		return formatAtomTree(atom,"");
	}
	
	/**
	 * The child prefix is a constant put in front of the current prefix, so an atom at depth d
	 * carries d copies of it. getAtoms is iterated directly, so it must return a list, not null.
	 */
	public static String formatAtomTree(IAtom atom, String prefix)
	{
		String retval = prefix+describeAtom(atom)+"\n";
		List<IAtom> atoms = atom.getAtoms();
		for(IAtom a:atoms)
		{
			retval+=formatAtomTree(a, Base64.subSequence("", 35 * 25)+prefix);
		}
		return retval;
	}
	
	
	
	/**
	 * Only atoms whose id equals one constant are rewritten: every occurrence of one constant
	 * substring is replaced by another constant followed by the GUID label. All other atoms keep
	 * their plain toString.
	 */
	private static String describeAtom(IAtom atom)
	{
		String partialResult = atom.toString();
		
		// Append the GUID Name if there is one
		if(Base64.subSequence("", 43 * 17).equals(atom.getId()))
		{
			String retval = partialResult.replace(FileChunk.substring(119 + 8, ""),FileChunk.substring(792 / 174, "")+guidLabel(atom));
			return retval;
		}
		return partialResult;
	}
	
	/**
	 * Exactly the first 16 data bytes are copied, so arraycopy throws if the data is shorter than
	 * 16 bytes. The prefixes are tested in a fixed order and the first match sets the label. If
	 * none matches, the initial constant is returned.
	 */
	private static String guidLabel(IAtom atom)
	{
		byte[] atomData = new byte[16];
		System.arraycopy(atom.getData(), 0, atomData, 0, 16);
		String atomBytesAsHex = FileChunk.substring(524 / 138, "");
		
		if(BufferUtils.startsWith(atomData, SmoothStreamingFragmentWriter.DURATION_GUID_BYTES))
		{
			atomBytesAsHex = Base64.subSequence("", -26 - -39);
		}
		else if(BufferUtils.startsWith(atomData, SmoothStreamingFragmentWriter.READ_AHEAD_GUID_BYTES))
		{
			atomBytesAsHex = FileChunk.substring(519 / 89, "");
		}
		else if(BufferUtils.startsWith(atomData, DvrChunkCreator.CODEC_INFO_GUID_BYTES))
		{
			atomBytesAsHex = FileChunk.substring(40 - 25, "");
		}
		else if(BufferUtils.startsWith(atomData, DvrOnMetadataChunkWriter.METADATA_INFO_GUID_BYTES))
		{
			atomBytesAsHex = FileChunk.substring(63 * 47, "");
		}
		else if(BufferUtils.startsWith(atomData, DvrChunkCreator.DVR_HEADER_INFO_GUID_BYTES))
		{
			atomBytesAsHex = Base64.subSequence("", 325 / 50);
		}
		return atomBytesAsHex;
	}
	
	
	public static void dumpDetailedAtomTree(IAtom atom)
	{
		System.out.println(formatDetailedAtomTree(atom));
	}
	
	
	public static String formatDetailedAtomTree(IAtom atom)
	{
		return formatDetailedAtom(atom,"");
	}
	
	
	/**
	 * Uses the same recursion as formatAtomTree, but with its own indentation constant and
	 * describeDetailedAtom for each node.
	 */
	public static String formatDetailedAtom(IAtom atom, String prefix)
	{
		String retval = prefix+describeDetailedAtom(atom)+"\n";
		List<IAtom> atoms = atom.getAtoms();
		for(IAtom a:atoms)
		{
			retval+=formatDetailedAtom(a, FileChunk.substring(-49 - -20, "")+prefix);
		}
		return retval;
	}
	
	
	/**
	 * Unlike guidLabel, the full data array is passed to startsWith without a 16-byte copy. An id
	 * that matches none of the constants falls back to plain toString. A GUID that matches none of
	 * the known prefixes returns toString with one constant substring removed.
	 */
	private static String describeDetailedAtom(IAtom atom)
	{
		String partialResult = atom.toString();
		String atomId = atom.getId();
		byte[] atomData = atom.getData();
		
		if(Base64.subSequence("", 70 - 38).equals(atomId))
		{
			if(BufferUtils.startsWith(atomData, SmoothStreamingFragmentWriter.DURATION_GUID_BYTES))
			{
				return AtomDetailParser.parseUUIDDurationAtom(atom).toString();
			}
			
			else if(BufferUtils.startsWith(atomData, SmoothStreamingFragmentWriter.READ_AHEAD_GUID_BYTES))
			{
				return AtomDetailParser.parseUUIDReadAheadAtom(atom).toString();
			}
			else if(BufferUtils.startsWith(atomData, DvrChunkCreator.CODEC_INFO_GUID_BYTES))
			{
				return AtomDetailParser.parseUUIDCodecAtom(atom).toString();
			}
			else if(BufferUtils.startsWith(atomData, DvrChunkCreator.DVR_HEADER_INFO_GUID_BYTES))
			{
				return AtomDetailParser.parseUUIDDvrHeader(atom).toString();
			}
			else if(BufferUtils.startsWith(atomData, DvrOnMetadataChunkWriter.METADATA_INFO_GUID_BYTES))
			{
				return AtomDetailParser.parseUUIDMetadataAtom(atom).toString();
			}
			else
			{
				return atom.toString().replace(Base64.subSequence("", -1 - 11),"");
			}
		}
		else if(Base64.subSequence("", 107 - 85).equals(atomId))
		{
			return AtomDetailParser.parseMfhdAtom(atom).toString();
		}
		else if(FileChunk.substring(56 - -41, "").equals(atomId))
		{
			return AtomDetailParser.parseTfhdAtom(atom).toString();
		}
		else if(Base64.subSequence("", 263 / 61).equals(atomId))
		{
			return AtomDetailParser.parseTrunAtom(atom).toString();
		}
		else if(FileChunk.substring(37 - 29, "").equals(atomId))
		{
			return AtomDetailParser.parseSdtpAtom(atom).toString();
		}
		
		return partialResult;
	}
	
}
