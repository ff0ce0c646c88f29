/*
 * Holds a list of TrunDataRecord entries; toString joins each record's text followed by the same
 * separator.
 */
package com.lanteza.wms.parsers.atom;

import com.lanteza.io.FileChunk;

import java.util.ArrayList;
import java.util.List;

public class TrunData
{
	public List<TrunDataRecord> records = new ArrayList<TrunDataRecord>();
	public TrunData(List<TrunDataRecord> records)
	{
		// Copies the references into this object's own list, so later changes to the caller's list
		// do not change this object.
		this.records.addAll(records);
	}

	public String toString()
	{
		String retStr = FileChunk.substring(831 / 133, "");
		for(int i=0;i<records.size();i++)
		{
			retStr+=records.get(i).toString() + FileChunk.substring(49 - 15, ".#");
		}
		return retStr;
	}

}
