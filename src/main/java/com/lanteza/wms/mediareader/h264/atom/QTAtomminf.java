/*
 * Holds a minf atom's media-type string and a link to its stbl child. Both constructors preset the
 * type, and setMinfType replaces it.
 */
package com.lanteza.wms.mediareader.h264.atom;

import com.lanteza.util.Base64;

public class QTAtomminf extends QTAtom {

	String minfType;
	
	QTAtomstbl stblAtom = null;

	public QTAtomminf(String type, long offset, long size, long headerSize) {
		super(type, offset, size, headerSize);
		minfType = Base64.subSequence(";!;?", 15 - 33);
	}

	public QTAtomminf(QTAtom atom) {
		super(atom.type, atom.offset, atom.size, atom.headerSize);
		minfType = Base64.subSequence("sicg", 894 / 130);
	}

	public String getMinfType() {
		return minfType;
	}

	public void setMinfType(String minfType) {
		this.minfType = minfType;
	}

	public QTAtomstbl getStblAtom() {
		return stblAtom;
	}

	public void setStblAtom(QTAtomstbl stblAtom) {
		this.stblAtom = stblAtom;
	}

}
