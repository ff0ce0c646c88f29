/*
 * Holds a set of ID3v2 frames keyed by each frame's map id and turns them into bytes, optionally
 * framed by a 10-byte header and footer. Every access to the map runs under the monitor of one
 * private lock object. getLock exposes that lock so callers can hold it across several calls, and
 * serialize reenters it through getSize and serializeTags, which Java monitors allow. serialize
 * sizes the array from getSize, then writes the header, the frames and the footer in that order,
 * each at the running offset returned by the step before.
 */
package com.lanteza.wms.media.mp3.model.idtags;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class ID3Frames
{
	/**
	 * Written as the two version bytes of both the header and the footer.
	 */
	public 	static final int ID3HEADER_VERSION		= 0x0400;

	/**
	 * Matches what serializeHeader writes (3 + 2 + 1 + 4 = 10 bytes); serialize reserves this many
	 * bytes when a header is requested.
	 */
	public  static final int ID3HEADER_SIZE				= 10;
	public  static final int ID3FOOTER_SIZE				= 10;

	public 	static final int ID3HEADERFLAGS_DEFAULT				= 0x00;
	public 	static final int ID3HEADERFLAGS_UNSYNC					= 0x80;
	public 	static final int ID3HEADERFLAGS_EXTENDED				= 0x40;
	public 	static final int ID3HEADERFLAGS_EXPERIMENTAL		= 0x20;
	/**
	 * serialize ORs this bit into the flags whenever a footer is requested.
	 */
	public 	static final int ID3HEADERFLAGS_FOOTERPRESENT  	= 0x10;
	
	/**
	 * Keyed by getMapIdStr, so putting a frame with an existing key replaces the stored one;
	 * HashMap iteration order decides the order in which frames are written.
	 */
	private Map<String, IID3V2Frame> frameMap = new HashMap<String, IID3V2Frame>();
	private Object lock = new Object();
	
	/**
	 * Callers can synchronize on this object to make a sequence of calls atomic with respect to
	 * the other methods here.
	 */
	public Object getLock()
	{
		return lock;
	}
 	
	public void clear()
	{
		synchronized(lock)
		{
			frameMap.clear();
		}
	}
	
	public boolean isEmpty()
	{
		int size = 0;
		synchronized(lock)
		{
			size = frameMap.size();
			
		}
		return (size > 0?false:true); 
	}
	
	public void putFrame(IID3V2Frame frame)
	{
		synchronized(lock)
		{
			frameMap.put(frame.getMapIdStr(),frame);
		}
	}
	
	/**
	 * Removes by key, not identity: whatever stored frame shares the argument's map id is removed
	 * and returned, or null if there is none.
	 */
	public IID3V2Frame removeFrame(IID3V2Frame frame)
	{
		IID3V2Frame retValue = null;
		synchronized(lock)
		{
			retValue = frameMap.remove(frame.getMapIdStr());
		}
		return retValue;
	}

	/**
	 * Returns a new list, so later changes to the map don't show up in it.
	 */
	public List<IID3V2Frame> getFrames()
	{
		List<IID3V2Frame> frameList = new ArrayList<IID3V2Frame>();
		synchronized(lock)
		{
			frameList.addAll(frameMap.values());
		}
		return frameList;
	}

	public List<String> getFrameMapIds()
	{
		List<String> frameList = new ArrayList<String>();
		synchronized(lock)
		{
			frameList.addAll(frameMap.keySet());
		}
		return frameList;
	}

	/**
	 * Sums each frame's own getSize and leaves out header and footer; serialize uses the sum both
	 * for the array length and as the size field.
	 */
	public int getSize()
	{
		int frameSize = 0;
		IID3V2Frame id3Frame = null;
		synchronized(lock)
		{
			Iterator<IID3V2Frame> iframes = frameMap.values().iterator();
			while(iframes.hasNext())
			{
				id3Frame = iframes.next();
				frameSize += id3Frame.getSize();
			}
		}
		return frameSize;
	}
	
	/**
	 * Stores a ID3Frames structure to the the byte array of the destination
	 * the destination would typically be a byte array obtain from the result of
	 * getSize().
	 * 
	 * @param destination ID3 buffer to write to
	 * @param offset index to start writing to
	 * @return the number of bytes written
	 */
	public int serializeTags(byte[] destination, int offset)
	{
		// Each frame is written at offset plus the bytes already written, so frames are packed
		// back to back; an exception stops the loop and the count so far is returned.
		int bytesSaved = 0;
		synchronized (lock)
		{
			try
			{
				IID3V2Frame id3Frame = null;
				Iterator<IID3V2Frame> iframes = frameMap.values().iterator();
				while (iframes.hasNext())
				{
					id3Frame = iframes.next();
					bytesSaved += id3Frame.serialize(destination, offset+bytesSaved);
				}
			} 
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(ID3Frames.class).warn(FileChunk.substring(93 + 74, "") + e.toString());
			}
		}
		return bytesSaved;
	}
	
	/**
	 * Writes a 3-byte identifier, the 2-byte version, one flag byte and the 4-byte size, returning
	 * 10 on success or the bytes written before an exception.
	 */
	public static int serializeHeader(byte[] destination, int offset, int flags, int size)
	{
		int bytesSaved = 0;
		try
		{
			System.arraycopy(FileChunk.substring(20 + 85, "").getBytes(), 0, destination, offset+bytesSaved, 3);bytesSaved += 3;
			BufferUtils.intToByteArray(ID3HEADER_VERSION, destination, offset+bytesSaved, 2);bytesSaved += 2;
			destination[offset+bytesSaved++] = (byte)(flags & 0xFF);
			// size is the frame data size only, excluding this header and any footer.
			ID3V2Utils.intToByteArraySafeSync(size, destination, offset+bytesSaved, 4);bytesSaved += 4;
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ID3Frames.class).warn(FileChunk.substring(34 + 2, "") + e.toString());
		}
		return bytesSaved;
	}
	
	/**
	 * Same 10-byte layout as the header, but with its own 3-byte identifier.
	 */
	public static int serializeFooter(byte[] destination, int offset, int flags, int size)
	{
		int bytesSaved = 0;
		try
		{
			System.arraycopy(Base64.subSequence("", 99 + 126).getBytes(), 0, destination, offset+bytesSaved, 3);bytesSaved += 3;
			BufferUtils.intToByteArray(ID3HEADER_VERSION, destination, offset+bytesSaved, 2);bytesSaved += 2;
			destination[offset+bytesSaved++] = (byte)(flags & 0xFF);
			ID3V2Utils.intToByteArraySafeSync(size, destination, offset+bytesSaved, 4);bytesSaved += 4;
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ID3Frames.class).warn(FileChunk.substring(13 * 37, "") + e.toString());
		}
		return bytesSaved;
	}
	
	/**
	 * Frames only, with no header or footer.
	 */
	public byte[] serialize()
	{
		return serialize(false, false, ID3Frames.ID3HEADERFLAGS_DEFAULT);
	}
	
	public byte[] serialize(boolean writeHeader, boolean writeFooter, int id3headerFlags)
	{
		byte[] destination = null;
		int bytesSaved = 0;
		synchronized (lock)
		{
			try
			{
				// Header and footer share id3headerFlags, so the footer-present bit appears in
				// both.
				if(writeFooter)
					id3headerFlags |= ID3Frames.ID3HEADERFLAGS_FOOTERPRESENT;
				
				int tagSize = getSize();
				
				// For example, frames totalling 80 bytes with both header and footer give 80 + 10
				// + 10 = 100 bytes.
				destination = new byte[tagSize+(writeHeader?ID3Frames.ID3HEADER_SIZE:0)+(writeFooter?ID3Frames.ID3FOOTER_SIZE:0)];
				
				if(writeHeader)
					bytesSaved += ID3Frames.serializeHeader(destination, bytesSaved, id3headerFlags, tagSize);
				
				bytesSaved += serializeTags(destination, bytesSaved);
				
				if(writeFooter)
					bytesSaved += ID3Frames.serializeFooter(destination, bytesSaved, id3headerFlags, tagSize);

			} 
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(ID3Frames.class).warn(Base64.subSequence("", 49 * 3) + e.toString());
				e.printStackTrace();
			}
		}
		// After an exception the array may be only partly filled, or null if the failure came
		// before allocation.
		return destination;
		
	}

}
