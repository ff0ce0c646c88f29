/*
 * Holds the state every random access reader shares. init stores the application, the stream and
 * the name parts, seek and getFilePointer only set and return pos, and the direction is just
 * stored; subclasses open, read and close the source from pos.
 */
package com.lanteza.io;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.stream.IMediaStream;

/**
 * @class RandomAccessReaderBase
 * Keeps what every reader keeps: its names, the read position and the read direction.
 * Subclasses open, read and close the source.
 */
public abstract class RandomAccessReaderBase implements IRandomAccessReader
{
	protected IApplicationInstance appInstance = null;
	protected IMediaStream stream = null;
	protected String basePath = "";
	protected String mediaName = "";
	protected String mediaExtension = "";
	/**
	 * The position the next read starts from; seek stores any value without checking it.
	 */
	protected long pos = 0;
	protected int direction = 1;

	public void init(IApplicationInstance appInstance, IMediaStream stream, String basePath, String mediaName, String mediaExtension)
	{
		this.appInstance = appInstance;
		this.stream = stream;
		this.basePath = basePath;
		this.mediaName = mediaName;
		this.mediaExtension = mediaExtension;
	}

	public long getFilePointer()
	{
		return pos;
	}

	public void seek(long pos)
	{
		this.pos = pos;
	}

	public int getDirecton()
	{
		return direction;
	}

	public void setDirecton(int direction)
	{
		this.direction = direction;
	}

	public String getBasePath()
	{
		return basePath;
	}

	public String getMediaName()
	{
		return mediaName;
	}

	public String getMediaExtension()
	{
		return mediaExtension;
	}

	/**
	 * Returns mediaName alone; basePath and mediaExtension are not joined in.
	 */
	public String getPath()
	{
		return mediaName;
	}
}
