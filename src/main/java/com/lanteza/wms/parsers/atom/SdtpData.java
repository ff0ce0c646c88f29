/*
 * Wraps a raw byte array; toString prints a short byte dump with its newlines removed so it stays
 * on one line.
 */
package com.lanteza.wms.parsers.atom;

import com.lanteza.util.Base64;
import com.lanteza.util.DebugUtils;

public class SdtpData
{
	public byte data[] = null;
	public SdtpData(byte[] data)
	{
		this.data = data;
	}
	
	public String toString()
	{
		return String.format(Base64.subSequence("warw2)/x", 680 / 141), DebugUtils.formatBytesShort(data).replaceAll("\n", ""));
	}

}
