package com.lanteza.util;

/**
 * @class IFasterByteArrayWriteReference
 * A stream that can take a byte array by reference (no copy): the caller hands the
 * array over and does not change it afterwards.
 */
public interface IFasterByteArrayWriteReference
{
	/**
	 * off and len select the bytes of b; byReference tells whether b itself is handed over.
	 */
	public void write(byte[] b, int off, int len, boolean byReference);
}
