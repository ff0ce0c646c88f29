package com.lanteza.wms.stream;

/**
 * IMediaReaderStreamPosition: a reader's position in its media (samples, file offset), to return to later.
 */
public interface IMediaReaderStreamPosition
{
	public boolean isValid();
}
