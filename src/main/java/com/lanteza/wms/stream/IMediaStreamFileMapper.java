package com.lanteza.wms.stream;

import java.io.File;

/**
 * IMediaStreamFileMapper: maps a stream to the file it reads from or writes to.
 */
public interface IMediaStreamFileMapper
{
	public File streamToFileForRead(IMediaStream stream);
	public File streamToFileForRead(IMediaStream stream, String name, String ext, String streamStorageDir);
	public File streamToFileForWrite(IMediaStream stream);
	public File streamToFileForWrite(IMediaStream stream, String name, String ext, String streamStorageDir);
}
