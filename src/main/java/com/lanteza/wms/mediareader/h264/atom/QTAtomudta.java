package com.lanteza.wms.mediareader.h264.atom;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * User data box (udta): the track name and the hint track information (payload type and
 * the hint statistics records by their id).
 */
public class QTAtomudta extends QTAtom
{
	private String name = null;
	/**
	 * -1 until a payt record sets the payload type.
	 */
	private int paytType = -1;
	private String paytStr = null;
	/**
	 * A LinkedHashMap keeps the records in the order they were added; a repeated id replaces the
	 * earlier data but keeps its first place.
	 */
	private Map<String, byte[]> hinfData = new LinkedHashMap<String, byte[]>();

	public QTAtomudta(String type, long offset, long size, long headerSize)
	{
		super(type, offset, size, headerSize);
	}

	public QTAtomudta(QTAtom atom)
	{
		super(atom.type, atom.offset, atom.size, atom.headerSize);
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}


	public void setPaytType(int paytType)
	{
		this.paytType = paytType;
	}


	public void setPaytStr(String paytStr)
	{
		this.paytStr = paytStr;
	}

	public void addHinfData(String id, byte[] data)
	{
		hinfData.put(id, data);
	}

}
