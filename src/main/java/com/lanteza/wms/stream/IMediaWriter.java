package com.lanteza.wms.stream;

import com.lanteza.wms.amf.AMFData;

import java.util.List;

/**
 * IMediaWriter: writes a recorded stream to a media file; made by MediaWriterFactory
 * from the vhost's media writer list.
 */
public interface IMediaWriter
{
	public void setMediaWriterItem(MediaWriterItem mediaWriterItem);
	public void setParent(IMediaStream stream);
	public void writePackets(List audioBuffers, List videoBuffers, List dataBuffers, List audioTimecodes, List videoTimecodes, List dataTimecodes, List amfPackets, boolean newFile, boolean complete);
	public void putMetaData(String key, AMFData value);
	public void setVersionFile(boolean versionFile);
	public void setWaitForVideoKeyFrame(boolean waitForVideoKeyFrame);
	public long getDuration();
}
