/*
 * HTTP streamer application context that adds one boolean setting, read from the application's
 * properties during init and exposed through a getter and setter.
 */
package com.lanteza.wms.httpstreamer.dvrrepeater;

import com.lanteza.io.FileChunk;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerApplicationContextBase;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerItem;

public class HTTPStreamerApplicationContextDvrChunkStreamer extends HTTPStreamerApplicationContextBase
{	
	private boolean dvrChunkDebugFragmentRequestErrors = false;
	
	public HTTPStreamerApplicationContextDvrChunkStreamer()
	{
	}
	
	@Override
	public void init(IApplicationInstance appInstance, HTTPStreamerItem httpStreamerItem)
	{
		super.init(appInstance, httpStreamerItem);
		
		// The field's current value, false unless it was set beforehand, is the default when the
		// property is absent.
		dvrChunkDebugFragmentRequestErrors = getProperties().getPropertyBoolean(FileChunk.substring(111 - 83, ""), dvrChunkDebugFragmentRequestErrors);
	}
	
	public boolean isDvrChunkDebugFragmentRequestErrors()
	{
		return dvrChunkDebugFragmentRequestErrors;
	}

	public void setDvrChunkDebugFragmentRequestErrors(boolean dvrChunkDebugFragmentRequestErrors)
	{
		this.dvrChunkDebugFragmentRequestErrors = dvrChunkDebugFragmentRequestErrors;
	}
}
