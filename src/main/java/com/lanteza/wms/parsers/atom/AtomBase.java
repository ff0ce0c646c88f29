/*
 * Serves as the base tree node for parsed atoms: an id, an optional payload and an ordered list of
 * child atoms. Lookups and removals scan the children in insertion order and act on the first
 * match, either by id alone or by id plus a leading payload prefix. Subclasses supply
 * getAtomLength.
 */
package com.lanteza.wms.parsers.atom;

import com.lanteza.io.FileChunk;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.DebugUtils;

import java.util.ArrayList;
import java.util.List;

public abstract class AtomBase implements IAtom
{

	/**
	 * Null means no payload; getDataLen then reports 0.
	 */
	private byte[] data = null;
	/**
	 * Kept in insertion order; getAtoms hands out this list itself, not a copy.
	 */
	private List<IAtom> children = new ArrayList<IAtom>();
	private String atomId;
	
	public AtomBase(String atomId)
	{
		this.atomId = atomId;
	}
	
	public String getId()
    {
    	return atomId;
    }
    
    public byte[] getData()
    {
    	return data;
    }
    
    public int getDataLen()
    {
    	return data == null ? 0 : data.length;
    }
   
    public void setData(byte[] data)
    {
    	this.data = data;
    }
    
    /**
     * Sums getAtomLength of the direct children only; for example, children of 16 and 24 bytes
     * give 40.
     */
    public int getChildrenAtomLength()
    {
    	int atomLength = 0;
    	for(int i=0; i<children.size();i++)
    	{
    		IAtom atom = children.get(i);
    		atomLength+=atom.getAtomLength();
    	}
    	return atomLength;
    }
    
	public List<IAtom> getAtoms()	
	{
		return children;
	}
    
	public void addAtom(IAtom atom)
	{
		children.add(atom);
	}
	
    /**
     * Returns the first child with an equal id, or null when none matches.
     */
    public IAtom getAtom(String atomId)
    {
    	for(int i=0; i<children.size();i++)
    	{
    		IAtom atom = children.get(i);
    		if(atomId.equals(atom.getId()))
    			return atom;
    	}
    	return null;
    }
    
    /**
     * A null prefix matches nothing, and an empty prefix falls back to a lookup by id alone.
     */
    public IAtom getAtom(String atomId, byte[] prefix)
    {
    	if(prefix == null)
    		return null;
    	
    	int prefixLen = prefix.length;
    	if(prefixLen == 0)
    		return getAtom(atomId);
    	
    	for(int i=0; i<children.size();i++)
    	{
    		IAtom atom = children.get(i);
    		// The length check runs before startsWith, so payloads shorter than the prefix are
    		// rejected early.
    		if(atomId.equals(atom.getId()) && prefixLen <= atom.getDataLen() && BufferUtils.startsWith(atom.getData(), prefix))
    			return atom;
    	}
    	return null;
    }

    /**
     * Removes only the first child with the id; later duplicates stay.
     */
    public void removeAtom(String atomId)
    {
    	int index = -1;
    	for(int i=0; i<children.size();i++)
    	{
    		if(atomId.equals(children.get(i).getId())) 
    		{
    			index = i;
    			break;
    		}
    	}
    	if(index != -1)
    		children.remove(index);
    }

    /**
     * Same matching rules as getAtom(String, byte[]), but the first match is removed.
     */
    public void removeAtom(String atomId, byte[] prefix)
    {
    	if(prefix == null)
    		return;
    	
    	int prefixLen = prefix.length;
    	if(prefixLen == 0)
    	{
    		removeAtom(atomId);
    		return;
    	}
    	
    	int index = -1;
    	for(int i=0; i<children.size();i++)
    	{
    		IAtom atom = children.get(i);
    		if(atomId.equals(atom.getId()) && prefixLen <= atom.getDataLen() && BufferUtils.startsWith(atom.getData(), prefix)) 
    		{
    			index = i;
    			break;
    		}
    	}
    	if(index != -1)
    		children.remove(index);
    }
    
    public String toString()
    {
    	int dataLen = getDataLen();
   		return String.format(FileChunk.substring(1 - -53, ""), getId(), dataLen, getDebugAtomBytes(data));
    }
    
    protected String getDebugAtomBytes(byte[] data)
    {
    	if(data == null)
    		return "";
    	
    	int dumpLen = data.length;
    	// Caps the dump at 16 bytes; a 40-byte payload shows only its first 16.
    	int maxDumpLen = 16;
    	dumpLen = Math.min(dumpLen, maxDumpLen);
    	// Newlines are stripped so the dump fits on one toString line.
    	return DebugUtils.formatBytes(data, 0, dumpLen).replaceAll("\n", "");
    }
    
}
