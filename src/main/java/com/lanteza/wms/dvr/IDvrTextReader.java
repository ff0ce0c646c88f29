/*
 * Declares a text reader over one file in a DVR file system, bound to an application and stream by
 * init, then checked for existence, opened, read into a char buffer and closed.
 */
package com.lanteza.wms.dvr;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.io.IDvrFileSystem;
import com.lanteza.wms.stream.IMediaStream;

import java.io.IOException;

public interface IDvrTextReader
{
	public void init(IApplicationInstance appInstance, IMediaStream stream, IDvrFileSystem dvrFileSystem, String filename);
	public boolean exists();
	public void open() throws IOException;
	public int read(char[] cbuf, int offset, int len) throws IOException;
	public long length();
	public void close() throws IOException;
}
