package com.lanteza.io;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.stream.IMediaStream;

import java.io.IOException;

/**
 * @class IRandomAccessReader
 * Random access (seek and read) over a media source: a file, a URL, a DVR chunk.
 */
public interface IRandomAccessReader
{
	public void init(IApplicationInstance appInstance, IMediaStream stream, String basePath, String mediaName, String mediaExtension);
	public void open() throws IOException;
	public void close() throws IOException;
	public boolean isOpen();
	public long getFilePointer();
	public void seek(long pos);
	/**
	 * Returns the count read. Callers such as FastIntBuffer call again until the buffer is full
	 * and stop on 0 or less.
	 */
	public int read(byte[] dst, int offset, int len);
	public int getDirecton();
	public void setDirecton(int direction);
	public String getBasePath();
	public String getMediaName();
	public String getMediaExtension();
	public String getPath();
	public boolean exists();
	public long lastModified();
	public long length();
}
