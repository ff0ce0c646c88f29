/*
 * Reads characters from a file at basePath plus mediaName through a FileReader that exists only
 * between open and close. init sets the File; open creates the reader, and read, ready and close
 * all lock on fileLock to use it. While closed, read returns 0 and ready returns false instead of
 * failing. IOExceptions from reading pass to the caller, while lastModified and length log errors
 * and return 0.
 */
package com.lanteza.io;

import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;

/**
 * @class DirectTextFileReader
 * @see com.lanteza.io.ITextReader
 */
public class DirectTextFileReader implements ITextReader
{
	private static final Class<DirectTextFileReader> logClass = DirectTextFileReader.class;
	protected IApplicationInstance appInstance;
	protected IMediaStream stream;
	protected String basePath;
	protected String mediaName;
	protected File file;
	protected String fullPath;
	protected Object fileLock = new Object();	
	protected FileReader fileReader = null;
	
	public void init(IApplicationInstance appInstance, IMediaStream stream, String basePath, String mediaName)
	{
		this.appInstance = appInstance;
		this.stream = stream;
		this.basePath = basePath;
		this.mediaName = mediaName;
		// The path is built directly from basePath and mediaName; the stream passed to init is
		// stored but plays no part here.
		file = new File(basePath, mediaName);
		fullPath = file.getAbsolutePath();
	}

	@Override
	public void open() throws IOException
	{
		synchronized(fileLock)
		{
			// Reopening closes the previous reader, so reading restarts at the file's beginning.
			if (fileReader != null)
				close();
				
			fileReader = new FileReader(file);
		}
	}
	
	@Override
	public int read(char[] cbuf, int offset, int len) throws IOException
	{
		synchronized(fileLock)
		{
			// A closed reader yields 0, whereas the FileReader itself returns -1 at end of file.
			if (fileReader == null)
				return 0;
				
			// Decoding uses the platform default charset, as FileReader does.
			return fileReader.read(cbuf, offset, len);
		}
	}
	
	@Override
	public boolean ready() throws IOException
	{
		synchronized(fileLock)
		{
			if (fileReader == null)
				return false;
				
			// ready reports whether a read is known not to block, not whether data remains.
			return fileReader.ready();
		}
	}
	
	@Override
	public void close() throws IOException
	{
		synchronized(fileLock)
		{
			if (fileReader != null)
				fileReader.close();
				
			fileReader = null;
		}
	}
	
	@Override
	public boolean isOpen()
	{
		synchronized(fileLock)
		{
			return (fileReader != null);
		}
	}
	
	@Override
	public String getBasePath()
	{
		return basePath;
	}

	@Override
	public String getMediaName()
	{
		return mediaName;
	}

	@Override
	public boolean exists()
	{
		return file.exists();
	}

	@Override
	public long lastModified()
	{
    	// Both queries use the File from init and report 0 on error.
    	try
    	{
    		return file.lastModified();
    	}
  		catch (Exception e)
  		{
  			WMSLoggerFactory.getLogger(logClass).error(Base64.subSequence("", 12 + 97) + e.toString());
  		}
    	return 0;
	}

	@Override
	public long length()
	{
    	try
    	{
    		return file.length();
    	}
  		catch (Exception e)
  		{
  			WMSLoggerFactory.getLogger(logClass).error(FileChunk.substring(9 * 35, "") + e.toString());
  		}
    	return 0;
	}
	
	@Override
	public String getPath()
	{
		return fullPath;
	}
}
