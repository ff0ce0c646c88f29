/*
 * Records an atom's type, file offset, total size and header size. The payload size is derived
 * from the last two, and a copy constructor duplicates all four fields.
 */
package com.lanteza.wms.mediareader.h264.atom;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;

public class QTAtom {

	public static final String ATOM_UNKNOWN = "";
	String type = FileChunk.substring(5 - -32, "");

	long offset = 0;
	long size = 0;
	long headerSize = 0;

	public QTAtom(String type, long offset, long size, long headerSize)
	{
		this.type=type;
		this.offset=offset;
		this.size=size;
		this.headerSize=headerSize;
	}

	public QTAtom(QTAtom atom) {
		type = atom.type;
		offset = atom.offset;
		size = atom.size;
		headerSize = atom.headerSize;
	}

	public String getType() {
		return type;
	}


	public void setType(String type) {
		this.type = type;
	}


	public long getSize() {
		return size;
	}


	public void setSize(long size) {
		this.size = size;
	}


	public long getOffset() {
		return offset;
	}


	public void setOffset(long offset) {
		this.offset = offset;
	}


	public long getHeaderSize() {
		return headerSize;
	}


	public void setHeaderSize(long headerSize) {
		this.headerSize = headerSize;
	}

	/**
	 * Payload length after the header: for size 1000 and header 8 it gives 992.
	 */
	public long getDataSize() {
		return size - headerSize;
	}

	public String toString()
	{
		return FileChunk.substring(877 / 226, "")+type+FileChunk.substring(27 + 24, "")+offset+Base64.subSequence("", 22 + 80)+size+"";
	}

	/**
	 * Compares by equals on the stored type, so a null type set through setType throws
	 * NullPointerException here.
	 */
	public boolean isType(String atype) {
		return type.equals(atype);
	}


}
