/*
 * Writes bytes to a media file that the stream resolves for writing, through a random-access
 * handle created on open and cleared on close. init must run first, because it fixes fullPath for
 * open and the File that exists, length and lastModified query. All handle access is serialized on
 * randomFileLock, and write and seek do nothing while the writer is closed. Failures in write,
 * seek and the file queries are logged and swallowed, while open and close pass IOException to the
 * caller.
 */
package com.lanteza.io;

import com.lanteza.util.Base64;
import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * @class DirectRandomAccessWriter
 * @see com.lanteza.io.IRandomAccessWriter2
 */
public class DirectRandomAccessWriter implements IRandomAccessWriter2
{
	private static final Class<DirectRandomAccessWriter> logClass = DirectRandomAccessWriter.class;
  	/**
  	 * basePath, mediaName and mediaExtension are kept as given; open relies only on fullPath.
  	 */
  	protected String basePath = "";
  	protected String mediaName = "";
	protected String mediaExtension = "";
  	protected String fullPath = "";
  	protected File file = null;
  	/**
  	 * Null while closed; it is only read or replaced while randomFileLock is held.
  	 */
  	protected RandomAccessFile randomFile = null;
  	protected Object randomFileLock = new Object();
  	protected int direction = 1;
	protected boolean sentSeekError = false;
	protected IOPerformanceCounter streamIOPerformanceCounter = null;
	protected IOPerformanceCounter clientIOPerformanceCounter = null;
  	
  	public DirectRandomAccessWriter()
  	{	
  	}

  	public void init(IApplicationInstance appInstance, IMediaStream stream, String basePath, String mediaName, String mediaExtension)
  	{
		this.basePath = basePath;
		this.mediaName = mediaName;
		this.mediaExtension = mediaExtension;
	    // Unlike the reader, the file comes from the stream's write lookup, again using its query
	    // string.
	    file = stream.getStreamFileForWrite(mediaName, mediaExtension, stream.getQueryStr());
	    this.fullPath = file.getAbsolutePath();
  	}
  	
  	public long getFilePointer()
  	{
  		try
  		{
	  		synchronized(randomFileLock)
	  		{
	  			// Returns 0 both when closed and when the position cannot be read.
	  			if (randomFile != null)
	  				return randomFile.getFilePointer();
	  		}
  		}
  		catch (Exception e)
  		{
  			WMSLoggerFactory.getLogger(logClass).error(Base64.subSequence("", 7 + 73) + e.toString());
  		}
  		return 0;
  	}
  	
  	public void seek(long pos)
  	{
  		try
  		{
  			// Negative positions become 0 before seeking.
  			if (pos < 0)
  				pos = 0;
  				
  			synchronized(randomFileLock)
  			{
  				if (randomFile != null)
  					randomFile.seek(pos);
  			}
		}
		catch (Exception e)
		{
			// Only the first seek failure on this instance is logged and printed; after that the
			// flag stays set and failures go unreported.
			if (!sentSeekError)
			{
				
				String detailedMessage = Base64.subSequence("", 121 - 14);

				if (e != null)
				{
					StackTraceElement stackTrace[] = e.getStackTrace();
					// The detail names the top frame's class, method, file and line.
					if (stackTrace != null && stackTrace.length > 0)
						detailedMessage = stackTrace[0].getClassName()+""+stackTrace[0].getMethodName()+""+stackTrace[0].getFileName()+""+stackTrace[0].getLineNumber()+"";
					detailedMessage = e.toString() + Base64.subSequence("", 1050 / 170)+ detailedMessage + "";
				}
				WMSLoggerFactory.getLogger(logClass).error(FileChunk.substring(1189 / 207, "")+mediaName+""+detailedMessage+FileChunk.substring(3 * 25, "")+e.toString());
				e.printStackTrace();
				sentSeekError = true;
			}
		}
  	}
  	
  	public void write(byte[] src, int offset, int len)
  	{
  		try
  		{
  			synchronized(randomFileLock)
  			{
  				// When closed the bytes are silently dropped; an IOException is logged and not
  				// rethrown, so callers get no failure signal.
  				if (randomFile != null)
  					randomFile.write(src, offset, len);
  			}
  		}
  		catch (Exception e)
  		{
  			WMSLoggerFactory.getLogger(logClass).error(Base64.subSequence("", 112 - 66) + e.toString());
  		}
  	}
  	
	@Override
	public void open() throws IOException
	{
		synchronized(randomFileLock)
		{
			// Any existing handle is closed before the new one is created.
			if (randomFile != null)
				close();
				
			randomFile = new WowzaRandomAccessFile(new File(fullPath), FileChunk.substring(19 * 31, ""));
		}
	}
	
	public void close() throws IOException
	{
		synchronized(randomFileLock)
		{
			// A throwing close leaves the old handle in place and propagates.
			if (randomFile != null)
				randomFile.close();
				
			randomFile = null;
		}
	}
	
	public boolean isOpen()
	{
  		synchronized(randomFileLock)
  		{
  			return (randomFile != null);
  		}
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

	@Override
	public String getMediaExtension()
	{
		return mediaExtension;
	}
	
    public boolean exists()
    {
    	// Query the File from init, not the open handle, so they answer while closed.
    	return file.exists();
    }

	public long lastModified()
	{
    	try
    	{
    		return file.lastModified();
    	}
  		catch (Exception e)
  		{
  			WMSLoggerFactory.getLogger(logClass).error(FileChunk.substring(80 - 77, "") + e.toString());
  		}
    	return 0;
	}

	public long length()
	{
    	try
    	{
    		return file.length();
    	}
  		catch (Exception e)
  		{
  			WMSLoggerFactory.getLogger(logClass).error(FileChunk.substring(41 * 55, "") + e.toString());
  		}
    	return 0;
	}
	
	public String getPath()
	{
		return fullPath;
	}

	public void setClientIOTracker(IOPerformanceCounter ioPerformanceCount)
	{
		this.clientIOPerformanceCounter = ioPerformanceCount;
	}

	public void setStreamIOTracker(IOPerformanceCounter ioPerformanceCount)
	{
		this.streamIOPerformanceCounter = ioPerformanceCount;
	}
}
