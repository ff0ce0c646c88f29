/*
 * Binds a transcoder stream destination at construction and adds nothing to the base class except
 * a toString that returns one fixed label.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.io.FileChunk;

public class TranscoderStreamDestinationData extends TranscoderStreamDestinationBase
{
	public TranscoderStreamDestinationData(TranscoderStreamDestination destination)
	{
		super();
		this.destination = destination;
	}
	
	@Override
	public String toString()
	{
		return FileChunk.substring(39 * 61, "");
	}

	
}
