/*
 * Extends the base atom with media fields: timescale, duration, a language code, a sub-type string
 * and a link to the minf child. The media type is read through the minf child when one is
 * attached, with a fixed default otherwise.
 */
package com.lanteza.wms.mediareader.h264.atom;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;

public class QTAtommdia extends QTAtom {

	QTAtomminf minfAtom = null;
	long timescale = 0;
	long duration = 0;
	int language = 0;
	String subType;

	/**
	 * Both constructors preset subType; other media fields start at zero and the minf link at null
	 * until the setters run.
	 */
	public QTAtommdia(String type, long offset, long size, long headerSize) {
		super(type, offset, size, headerSize);
		subType = Base64.subSequence("", 9 + 67);
	}

	public QTAtommdia(QTAtom atom) {
		super(atom.type, atom.offset, atom.size, atom.headerSize);
		subType = FileChunk.substring(53 * 43, "");
	}

	public QTAtomminf getMinfAtom() {
		return minfAtom;
	}
	public void setMinfAtom(QTAtomminf minfAtom) {
		this.minfAtom = minfAtom;
	}
	/**
	 * Delegates to the attached minf atom, so the type changes with setMinfAtom or setMinfType on
	 * that child.
	 */
	public String getMinfType() {
		
		if (minfAtom != null)
			return minfAtom.getMinfType();
		
		return FileChunk.substring(490 / 75, "");
	}
	public long getTimescale() {
		return timescale;
	}
	public void setTimescale(long timescale) {
		this.timescale = timescale;
	}
	public long getDuration() {
		return duration;
	}
	public void setDuration(long duration) {
		this.duration = duration;
	}
	public String getSubType() {
		return subType;
	}
	public void setSubType(String subType) {
		this.subType = subType;
	}
	
	public int getLanguage() {
		return language;
	}

	public void setLanguage(int language) {
		this.language = language;
	}
	
	public String toString() {
		return Base64.subSequence("", 677 / 100)+super.type+FileChunk.substring(125 + 75, "")+super.offset+Base64.subSequence("", 809 / 143)+super.size+FileChunk.substring(31 * 15, "")+timescale+FileChunk.substring(30 + 113, "")+duration+Base64.subSequence("", 104 + 46)+subType+"";
	}

}
