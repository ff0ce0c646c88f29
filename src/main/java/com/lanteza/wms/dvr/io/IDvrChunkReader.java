/*
 * Declares a byte reader for one DVR chunk file. open and close may throw IOException, while read
 * and length declare no checked exception.
 */
package com.lanteza.wms.dvr.io;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.stream.IMediaStream;

import java.io.IOException;

public interface IDvrChunkReader
{
	public void init(IApplicationInstance appInstance, IMediaStream stream, IDvrFileSystem dvrFileSystem, String filename);
	public void open() throws IOException;
	public void close() throws IOException;
	public int read(byte[] dst, int offset, int len);
	public long length();
	public String getMediaName();
}
