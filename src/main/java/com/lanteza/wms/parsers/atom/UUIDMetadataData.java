/*
 * Wraps a metadata byte array; toString prints its length, 0 when null, and a short byte dump.
 */
package com.lanteza.wms.parsers.atom;

import com.lanteza.io.FileChunk;
import com.lanteza.util.DebugUtils;

public class UUIDMetadataData
{
	public byte[] data = null;
	public UUIDMetadataData(byte[] data)
	{
		this.data = data;
	}

	public String toString()
	{
		
		return String.format(FileChunk.substring(45 + 97, ""), data == null ? 0 : data.length, DebugUtils.formatBytesShort(data));
	}
}
