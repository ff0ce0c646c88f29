package com.lanteza.wms.mediareader.h264;

import com.lanteza.wms.mediareader.h264.atom.QTAtomtrak;

/**
 * Turns the bytes of a sample of a data track into AMF data (null when they stay as they are).
 */
public interface IQTDataDataToAMF
{
	/**
	 * Reads length bytes of data from offset. A returned array replaces them, starting at offset
	 * 0.
	 */
	public byte[] dataDataToAMF(QTAtomtrak dataTrak, byte[] data, int offset, int length);
}
