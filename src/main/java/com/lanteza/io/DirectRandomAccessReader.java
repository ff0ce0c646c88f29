/*
 * Reads bytes from a media file resolved by the stream, through a random-access handle that is
 * created on open and dropped on close. Call init before anything else, because it fixes the path
 * that open uses and the File that exists, length and lastModified query. Every use of the handle
 * is guarded by randomFileLock, so open, close, seek and read can come from different threads.
 * Failures are logged and turned into 0 or no-op results rather than thrown, except from open and
 * close. Each read adds its byte count to whichever IO counters were set.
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
 * @class DirectRandomAccessReader
 * @see com.lanteza.io.IRandomAccessReader
 */
public class DirectRandomAccessReader implements IRandomAccessReader, ITrackRandomAccessReaderPerformance
{
	/**
	 * basePath, mediaName and mediaExtension are kept exactly as passed to init; only fullPath is
	 * used to open the handle.
	 */
	protected String basePath = "";
	protected String mediaName = "";
	protected String mediaExtension = "";
	protected String fullPath = "";
	protected File file = null;
	/**
	 * Null whenever the reader is closed; the null check and every call on it happen inside
	 * randomFileLock.
	 */
	protected RandomAccessFile randomFile = null;
	protected Object randomFileLock = new Object();
	protected int direction = 1;
	/**
	 * Per-instance flag: only the first failed seek is logged and printed, and later seek failures
	 * are swallowed silently.
	 */
	protected boolean sentSeekError = false;
	protected IOPerformanceCounter streamIOPerformanceCounter = null;
	protected IOPerformanceCounter clientIOPerformanceCounter = null;
	
	public DirectRandomAccessReader()
	{	
	}

	public void init(IApplicationInstance appInstance, IMediaStream stream, String basePath, String mediaName, String mediaExtension)
	{
		this.basePath = basePath;
		this.mediaName = mediaName;
		this.mediaExtension = mediaExtension;
        // The stream picks the real file from name, extension and its query string, so fullPath
        // need not equal basePath joined with mediaName.
        file = stream.getStreamFileForRead(mediaName, mediaExtension, stream.getQueryStr());
        this.fullPath = file.getAbsolutePath();
	}
	
	public long getFilePointer()
	{
		try
		{
			synchronized(randomFileLock)
			{
				// A closed reader and a failure both yield 0, which callers cannot tell apart from
				// a real position of 0.
				if (randomFile != null)
					return randomFile.getFilePointer();
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(DirectRandomAccessReader.class).error(Base64.subSequence("", 61 - -33) + e.toString());
		}
		return 0;
	}
	
	public void seek(long pos)
	{
		try
		{
			// Negative targets are clamped, so seek(-5) moves to the start of the file.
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
			if (!sentSeekError)
			{
				
				String detailedMessage = Base64.subSequence("", 50 + 58);

				if (e != null)
				{
					StackTraceElement stackTrace[] = e.getStackTrace();
					// The top stack frame gives class, method, file and line for the one-time
					// error message.
					if (stackTrace != null && stackTrace.length > 0)
						detailedMessage = stackTrace[0].getClassName()+""+stackTrace[0].getMethodName()+""+stackTrace[0].getFileName()+""+stackTrace[0].getLineNumber()+"";
					detailedMessage = e.toString() + Base64.subSequence("", 581 / 113)+ detailedMessage + "";
				}
				WMSLoggerFactory.getLogger(DirectRandomAccessReader.class).error(Base64.subSequence("", 15 * 35)+mediaName+""+detailedMessage+Base64.subSequence("", 55 * 47)+e.toString());
				e.printStackTrace();
				sentSeekError = true;
			}
		}
	}
	
	public int read(byte[] dst, int offset, int len)
	{
		try
		{			
			int readlen = 0;
			// Position and length are read once under the lock; if the handle is null, total stays
			// 0 and the method returns 0 without reading.
			long remaining = len, filepos = 0, total = 0;
			synchronized(randomFileLock)
			{
				if (randomFile != null)
				{
					filepos = randomFile.getFilePointer();
					total = randomFile.length();
				}
			}
			
			if (total <= 0)
				return 0;
			
			// Example: length 1000, pointer at 900, len 256; the first read returns 100, so
			// 900+100 is not below 1000 and the loop stops, returning 100.
			do
			{
				int availsz = 0;
				synchronized(randomFileLock)
				{
					if (randomFile != null)
						availsz = randomFile.read(dst, offset + readlen, (int)remaining);
				}	
				// A result of -1 at end of file, or 0, ends the loop with whatever was already
				// read.
				if(availsz <= 0)
				{
					break;
				}
				readlen += availsz;
				remaining -= availsz;
			}
			while (remaining > 0 && ((filepos + readlen) < total));
			
			// The counters receive the final total, which may be 0 when nothing was read.
			if (streamIOPerformanceCounter != null)
				streamIOPerformanceCounter.incrementFileIn(readlen);
			if (clientIOPerformanceCounter != null)
				clientIOPerformanceCounter.incrementFileIn(readlen);				
			
			return readlen;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(DirectRandomAccessReader.class).error(FileChunk.substring(48 - -24, "") + e.toString());
		}
		
		return 0;
	}
	
	public void open() throws IOException
	{
		synchronized(randomFileLock)
		{
			// Opening again closes the current handle first, so at most one handle is held.
			if (randomFile != null)
				close();
				
			randomFile = new WowzaRandomAccessFile(new File(fullPath), "");
		}
	}
	
	public void close() throws IOException
	{
		synchronized(randomFileLock)
		{
			// If close throws, the field keeps the old handle and the exception reaches the
			// caller.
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
		// These use the File from init, so they work while closed; exists throws if init was never
		// called, while length and lastModified log and return 0.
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
			WMSLoggerFactory.getLogger(DirectRandomAccessReader.class).error(Base64.subSequence("", 759 / 249) + e.toString());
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
			WMSLoggerFactory.getLogger(DirectRandomAccessReader.class).error(FileChunk.substring(454 / 79, "") + e.toString());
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
