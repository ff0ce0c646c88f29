package com.lanteza.wms.stream;

import java.io.File;
import java.util.Map;

/**
 * IMediaWriterActionNotify: listener of media writer events (ApplicationInstance.notifyMediaWriter*).
 */
public interface IMediaWriterActionNotify
{
	public void onWriteComplete(IMediaStream stream, File file);
	public void onFLVAddMetadata(IMediaStream stream, Map<String, Object> extraMetadata);
}
