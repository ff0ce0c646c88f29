/*
 * Serves random reads of a wrapped reader from a local buffer that is filled on the IOScheduler's
 * threads. The single FileChunk readChunk is the target of background reads: executeIORequest
 * reads at its position and publishes it as readyChunk, and loadChunk waits for that, checks that
 * the wanted position lies inside, and swaps the chunk's array with chunkBuffer. prefetch queues
 * the neighbouring chunk in the current direction once the position passes readAheadTrigger inside
 * the current chunk. ioRequest is both the lock and the wait object; seekOrWait waits on it while
 * its state is nonzero, and state 1 means queued.
 */
package com.lanteza.io;

import com.lanteza.util.Base64;
import com.lanteza.util.IFasterByteArrayOutputStream;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;

import java.io.IOException;

/**
 * 
 * A wrapper class for having read / write IO access scheduled
 *
 * Sits in front of a concrete random access reader; chunks of the underlying media are read
 * on the I/O scheduler's pool and served from a local buffer
 *
 */
public class ScheduledRandomAccessReaderWrapper implements IIOTarget,IRandomAccessReader,IRandomAccessWriter
{

	/**
	 * 32 * 2048 = 65536 bytes per chunk.
	 */
	public static final int DEFAULT_BUFFERSIZE		= 32 * 2048;
	public static final int DEFAULT_READAHEADTRIGGER= 32 * 1024;
	
	public static final int BUFFERPADDING = 0;

	private long position = 0;
	
	private int bufferSize =  DEFAULT_BUFFERSIZE;
	private int readAheadTrigger = DEFAULT_READAHEADTRIGGER;
	/**
	 * 1 reads forward; any other value makes prefetch load the chunk before the current one.
	 */
	private int direction = 1;
	
	private IRandomAccessReader reader = null;
	private IMediaStream stream = null;
	private long mediaLength = 0;
	
	private IORequest ioRequest = null;
	
	/**
	 * The only chunk handed to background reads; its array trades places with chunkBuffer after
	 * each load.
	 */
	private FileChunk readChunk = null;
	
	/**
	 * chunkBuffer holds the bytes from chunkStart to chunkStart+chunkLength-1 that reads are
	 * served from; chunkStart -1 means nothing is loaded yet.
	 */
	private byte[] chunkBuffer = null;
	private int chunkLength = 0;
	private long chunkStart = -1;
	
	/**
	 * Set once a prefetch has been triggered for the loaded chunk and cleared by loadChunk, so
	 * read and write trigger at most one prefetch per chunk except after a direction change.
	 */
	private boolean needsReposition = false;
	
	private FileChunk currentChunk = null;
	/**
	 * Written by the pool thread when a read returned data, then taken and cleared by loadChunk.
	 */
	private FileChunk readyChunk = null;
	
	private IOScheduler scheduler = null;
	
	private boolean opened = false;
	
	/**
	 * mediaLength is read from the wrapped reader here, so that reader must already know its
	 * length.
	 */
	public ScheduledRandomAccessReaderWrapper(IMediaStream stream,IRandomAccessReader reader,int bufferSize, int readAheadTrigger)
	{
		this.reader = reader;
		this.stream = stream;
		this.mediaLength = reader.length();
		
		this.ioRequest = new IORequest(this);
		
		if (stream!=null)
			scheduler = stream.getStreams().getVHost().getIOScheduler();
						
		this.bufferSize = bufferSize;
		this.readAheadTrigger = readAheadTrigger;
				
		this.readChunk = new FileChunk(0,this.bufferSize);
		this.readChunk.allocate();
				
		this.chunkBuffer = new byte[this.bufferSize];
		
	}
	
	/**
	 * Waits out any pending request, points readChunk at position 0 and queues the first load; the
	 * first read or write then waits for it.
	 */
	public void open() throws IOException
	{
				
		opened = true;
		
		seekOrWait(-1);
		
		readChunk.setPos(0);
		
		currentChunk = readChunk;
		
		scheduler.execute(ioRequest);
		
	}

	/**
	 * If no read is executing, opened is cleared at once so a queued request returns without
	 * reading; otherwise the executing read is waited for first.
	 */
	public void close()
	{
		
		boolean closed = false;
		synchronized(ioRequest)
		{
			if (ioRequest.getState()!=2)
			{
				opened = false;
				closed = true;
			}
		}
		
		// request is executing: wait for it before closing
		if (!closed)
		{
			seekOrWait(-1);
			synchronized(ioRequest)
			{
				opened = false;
			}
		}

	}
	
	/**
	 * Runs on a pool thread: seeks the wrapped reader to the chunk's position and fills the
	 * chunk's whole array.
	 */
	public void executeIORequest()
	{

		if (!opened)
			return;
		
		if (reader==null)
			return;

		FileChunk fc 		= currentChunk;
		byte[] buffer 		= null;
		
		int c = 0;
		if (fc!=null)
		{
			buffer = fc.getBuffer();
			int bufferLength = buffer.length;

			try
			{
				long xpos = fc.getPos();
				reader.seek(xpos);

				c = reader.read(buffer,0,bufferLength);
				fc.setLength(c);
			}
			catch(Exception ex)
			{
				WMSLoggerFactory.getLogger(ScheduledRandomAccessReaderWrapper.class).error(FileChunk.substring(61*17,"")+ex.toString());
				ex.printStackTrace();
			}
			
			// Only a read that returned bytes is published, so a failed or empty read leaves
			// readyChunk null and loadChunk retries or gives up.
			if (c > 0)
				readyChunk = fc;
			
		}
	}
	
	/**
	 * With xpos of 0 or more, a request still queued is retargeted to xpos and true is returned,
	 * which saves a second request. Otherwise, and always for -1, it waits while a request is
	 * queued or executing, counting the client as waiting for I/O, and returns false.
	 */
	private final boolean seekOrWait(long xpos)
	{
		if (xpos>=0)
		{
			synchronized(ioRequest)	// cheapest : operation in queue
			{
				if (ioRequest.getState() == 1 && currentChunk!=null)
				{
					currentChunk.setPos(xpos);
					return true;
				}
			}
		}
		
		try				// more expensive :- operation executing
		{
			synchronized(ioRequest)
			{
				if (ioRequest.getState() != 0)
				{
					Client client = null;
					if (stream!=null)
						client = (Client)stream.getClient();
					if (client!=null)
					{
						client.touch();
						client.incWaitingForIOCount();
					}
					
					ioRequest.wait();
					
					if (client!=null)
					{
						client.touch();
						client.decWaitingForIOCount();
					}
				}
			}
		}
		catch(Exception ex)
		{
			WMSLoggerFactory.getLogger(ScheduledRandomAccessReaderWrapper.class).error(Base64.subSequence("",15*51)+ex.toString());
		}
		
		return false;
		
	}
	
	/**
	 * Takes the ready chunk if it covers xpos; if not, it queues one new load and checks once
	 * more, logging and returning false if that also misses.
	 */
	private final boolean loadChunk(long xpos,int length)
	{
		
		boolean tried = false;
		
		FileChunk sfc;
		
		do
		{
				
			// wait for operation in queue to complete
			// or falsely free'd from wait (interruption)
			seekOrWait(-1);
			
			sfc = readyChunk;					// get chunk
			if (sfc!=null)
			{
				long cpos 	= sfc.getPos();
				long clen	= sfc.getLength();
				
				if (!(xpos>=cpos && xpos<(cpos+clen)))
					sfc = null;
				readyChunk = null;			// reset chunk
			}
			
			if (sfc!=null)
				break;							// all ok
			
			// or retry
			
			if (tried)
			{
				WMSLoggerFactory.getLogger(ScheduledRandomAccessReaderWrapper.class).error(Base64.subSequence("",23*59)+reader.getMediaName()+FileChunk.substring(29-(-58),"")+xpos+""+length);
				return false;
			}
			else
			{
				
				// calc new start
				
				long newStart = xpos;
				
				// Backward: one buffer before chunkStart unless xpos is further back. Forward: one
				// buffer after unless xpos is two or more buffers past chunkStart, e.g. bufferSize
				// 65536 and chunkStart 0 give 65536 for xpos 70000 but 200000 for xpos 200000.
				if (xpos<chunkStart)
				{
					newStart = chunkStart-bufferSize;
					if (xpos < newStart)		// bigger jump
						newStart = xpos;
				}
				else
				{
					newStart = chunkStart+bufferSize;
					if (xpos >= newStart+bufferSize) 
						newStart = xpos;
				}
				
				// clamp start
				if (newStart<0)
					newStart = 0;
				if (newStart+bufferSize>mediaLength)
					newStart = mediaLength-bufferSize;
				
				readChunk.setPos(newStart);
				
				currentChunk = readChunk;
								
				scheduler.execute(ioRequest);
				
				tried = true;
								
			}
		}
		while(true);
		
		// update chunk info
		chunkLength = sfc.getLength();
		chunkStart	= sfc.getPos();
		
		// Swapping instead of copying: chunkBuffer gets the freshly read bytes and the old array
		// goes back into the chunk for the next background read.
		byte[] swap = chunkBuffer;
		chunkBuffer = sfc.getBuffer();
		sfc.setBuffer(swap);
		
		needsReposition = false;
				
		return true;
	
	}
	
	public long getFilePointer()
	{
		return position;
	}

	/**
	 * E.g. moving forward with chunkStart 0, trigger 32768 and bufferSize 65536, a position of
	 * 40000 requests the chunk at 65536. The start is clamped to the media, and to 0 when the
	 * media is shorter than a buffer. A queued request is retargeted; otherwise readChunk is
	 * queued once any executing request has finished.
	 */
	private final void prefetch(long xpos)
	{
		long newStart = -1;
		if (direction == 1)
		{
			if (xpos > chunkStart+readAheadTrigger)
				newStart = chunkStart+bufferSize-BUFFERPADDING;
		}
		else
		{
			if (xpos < chunkStart+readAheadTrigger)
				newStart = chunkStart-bufferSize+BUFFERPADDING;
		}
		
		if (newStart!=-1)
		{
			
			if (newStart<0)
				newStart = 0;
			if (newStart+bufferSize>mediaLength)
				newStart = mediaLength-bufferSize;
			if (newStart<0)
				newStart = 0; // in case media is smaller than cache
			
			if (newStart!=chunkStart && !seekOrWait(newStart))
			{
			
				readChunk.setPos(newStart);					// only once thanks to locking
				
				currentChunk = readChunk;
				
				scheduler.execute(ioRequest);
				
			}
			
			needsReposition = true;

		}
	}
	
	public int getDirecton()
	{
		return direction;
	}

	/**
	 * A direction change clears the prefetch flag so the chunk on the new side is requested at
	 * once from the current position.
	 */
	public void setDirecton(int direction)
	{
		
		boolean reposition = (this.direction!=direction);
		
		this.direction = direction;
		
		if (reposition)
			needsReposition = false;
		if (!needsReposition)
			prefetch(position);
		
	}
	
	public void seek(long xpos)
	{
		position = xpos;
	}
	
	/**
	 * Same walk as read, but bytes go to dstStream with chunkSize and totalChunkSize passed
	 * through; returns the sum of dstStream.write results, or -1 if a load fails before anything
	 * was written.
	 */
	public int write(IFasterByteArrayOutputStream dstStream,int dstOffset,int length,int chunkSize,int totalChunkSize)
	{
		
		if (reader==null || mediaLength<=0)
			return -1;
				
		if (position>=mediaLength)
			return -1;
		
		if (length==0)
			return 0;
		
		// smallest
		if (position+length>mediaLength)
		{
			length = (int)(mediaLength-position);
		}
		
		int offset = length;
				
		int wc = 0;
		
		if (chunkStart<0)	
			seekOrWait(-1);
		
		do
		{
			
			if (chunkStart>=0 && (position>=chunkStart && (position+length)<=(chunkStart+chunkLength)))
			{
				wc += dstStream.write(chunkBuffer,(int)(position-chunkStart), length, dstOffset, chunkSize, totalChunkSize);
				position += length;
				offset = dstOffset+length;
				break;
			}						
			else if (position>=chunkStart && (position+1)<=(chunkStart+chunkLength))
			{
				int len = (chunkLength-(int)(position-chunkStart));
				wc += dstStream.write(chunkBuffer,(int)(position-chunkStart), len, dstOffset, chunkSize, totalChunkSize);
				position += len;
				length -= len;
				dstOffset += len;
			}	
			else
			{
				if (!loadChunk(position, length))
				{
					if (wc==0)
						wc = -1;
					break;
				}
			}
			
		}
		while(true);	// exact match or jump start = done
			
		// Prefetch (may clear flags)
		if (!needsReposition)
			prefetch(position);
		
		return wc;
		
	}
	
	/**
	 * The request is first cut to end at mediaLength. E.g. chunkStart 0, chunkLength 65536,
	 * position 65000, len 1000: 536 bytes come from this chunk, the next chunk is loaded, and the
	 * last 464 finish the copy. Returns bytes copied, or -1 if a load fails before any byte;
	 * prefetch afterwards uses the new position.
	 */
	public int read(byte[] b, int off, int len)
	{
		
		if (reader==null || mediaLength<=0)
			return -1;
				
		if (position>=mediaLength)
			return -1;
		
		if (len==0)
			return 0;
		
		// smallest
		if (position+len>mediaLength)
		{
			len = (int)(mediaLength-position);
		}
		
		int rlen = len;
		
		int rc = 0;
		
		// Before the first chunk is in, wait for the load that open queued.
		if (chunkStart<0)	
			seekOrWait(-1);
		
		do
		{
			
			if (chunkStart>=0 && (position>=chunkStart && (position+len)<=(chunkStart+chunkLength)))
			{
				System.arraycopy(chunkBuffer,(int)(position-chunkStart), b, off, len);
				position += len;
				rc += len;
				break;
			}						
			else if (position>=chunkStart && (position+1)<=(chunkStart+chunkLength))
			{
				// Partial overlap: copy up to the chunk's end and loop for the rest.
				int cplen = (chunkLength-(int)(position-chunkStart));
				System.arraycopy(chunkBuffer,(int)(position-chunkStart), b, off, cplen);
				position += cplen;
				len -= cplen;
				off += cplen;
				rc += cplen;
			}	
			else
			{
				if (!loadChunk(position, len))
				{
					if (rc==0)
						rc = -1;
					break;
				}
			}
			
		}
		while(true);	// exact match or jump start = done
			
		// Prefetch (may clear flags)
		if (!needsReposition)
			prefetch(position);
		
		return rc;
		
	}

	/**
	 * Does nothing; all state comes from the constructor.
	 */
	public void init(IApplicationInstance appInstance, IMediaStream stream, String mediaName, String readChunkSize, String rootDir)
	{
		
	}
	

	public boolean exists()
	{
		return reader.exists();
	}

	public String getBasePath()
	{
		return reader.getBasePath();
	}

	public String getMediaExtension()
	{
		return reader.getMediaExtension();
	}

	public String getMediaName()
	{
		return reader.getMediaName();
	}

	public String getPath()
	{
		return reader.getPath();
	}

	public boolean isOpen()
	{
		return reader.isOpen();
	}

	public long length()
	{
		// Asks the wrapped reader again rather than returning the mediaLength cached at
		// construction.
		return reader.length();
	}

	public long lastModified()
	{
		return reader.lastModified();
	}

}
