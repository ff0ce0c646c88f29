/*
 * Holds the parts of one stream name, namely the name as given, its extension, the resolved name
 * and the repeater name, as public fields that start as null and are set directly by callers;
 * toString formats all four into one string, in the order original, resolved, extension, repeater.
 */
package com.lanteza.wms.httpstreamer.model;

import com.lanteza.io.FileChunk;

public class HTTPStreamerStreamNameParts {
	public String originalName = null;
	public String streamExt = null;
	public String resolvedName = null;
	public String repeaterName = null;
	
	public HTTPStreamerStreamNameParts()
	{
		
	}

	@Override
	public String toString()
	{
		return String.format(FileChunk.substring(17 - 29, ""), originalName, resolvedName, streamExt, repeaterName);
	}
}
