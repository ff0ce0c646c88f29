/*
 * Gathers the file locations of audio, video and data samples for a read-ahead. When run executes,
 * it fills one shared buffer with their bytes and points each packet at its slice of that buffer.
 * Callers add packets with addPacket and set the file stream and trigger before run. run merges
 * the three tracks by file offset, reads each contiguous file range with one seek and read, then
 * sets complete and notifies. Readers block in waitForComplete on the object's monitor, then fetch
 * packets by track type and sample number through getReadAheadPacket.
 */
package com.lanteza.wms.mediareader.h264;

import com.lanteza.io.FileChunk;
import com.lanteza.io.IRandomAccessReader;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediareader.h264.atom.QTAtomtrak;

public class H264ReadAheadRequest implements Runnable {

	/**
	 * Packet arrays start with this many slots and grow by this many when a sample index passes
	 * their end.
	 */
	public static final int BLOCKSIZE = 100;
	H264ReadAheadPacket[] audioPackets = null;
	/**
	 * Sample number held in slot 0 of audioPackets; slots are addressed by sample minus base, and
	 * the video and data arrays work the same way with their own bases.
	 */
	long audioBaseSample = 0;
	/**
	 * Number of packets added since the last clear; it bounds both lookups and the merge in run.
	 */
	int audioCount = 0;
	
	H264ReadAheadPacket[] videoPackets = null;
	long videoBaseSample = 0;
	int videoCount = 0;
	
	H264ReadAheadPacket[] dataPackets = null;
	long dataBaseSample = 0;
	int dataCount = 0;
	
	private byte[] buffer = null;

	private IRandomAccessReader fileStream = null;
	private boolean complete = false;
	private long readAheadTrigger = 0;
	private H264CursorPosition cursorPosition = null;
	private QTAtomtrak dataTrack = null;
	private IQTDataDataToAMF dataDataToAMFHandler = null;
	
	public H264ReadAheadRequest()
	{
		
	}

	public H264CursorPosition getCursorPosition() {
		return cursorPosition;
	}

	/**
	 * Keeps the packet arrays and buffer, so a reused request overwrites old slots instead of
	 * reallocating.
	 */
	public void clear() 
	{
		audioBaseSample = 0;
		audioCount = 0;
		videoBaseSample = 0;
		videoCount = 0;
		dataBaseSample = 0;
		dataCount = 0;
		fileStream = null;
		complete = false;
		readAheadTrigger = 0;
		cursorPosition = null;
	}
	
	public void setCursorPosition(H264CursorPosition cursorPosition) {
		this.cursorPosition = cursorPosition;
	}
	
	// Track type 8 is audio, 9 is video, anything else is data
	public void addPacket(int trackType, long sample, long foffset, long size, long sampleDesc)
	{
		// The first packet after a clear sets the track's base, and the slot is sample minus base:
		// with base 500, sample 503 lands in slot 3. The array grows by one block per call, so
		// each index must stay below the current length plus 100: at length 100, sample 600 gives
		// slot 100 and the array grows to 200.
		H264ReadAheadPacket readAheadPacket = new H264ReadAheadPacket(foffset, size, sampleDesc);
		if (trackType==8)
		{
			if (audioPackets==null)
			{
				audioPackets = new H264ReadAheadPacket[BLOCKSIZE];
			}
			if (audioCount==0)
			{
				audioBaseSample = sample;
			}
			int n = (int)(sample - audioBaseSample);
			if (n >= audioPackets.length)
			{
				H264ReadAheadPacket[] audioPackets2 = new H264ReadAheadPacket[audioPackets.length + BLOCKSIZE];
				System.arraycopy(audioPackets, 0, audioPackets2, 0, audioPackets.length);
				audioPackets = audioPackets2;
			}
			
			audioPackets[n] = readAheadPacket;
			audioCount++;
		}
		else if (trackType==9)
		{
			if (videoPackets==null)
			{
				videoPackets = new H264ReadAheadPacket[BLOCKSIZE];
			}
			if (videoCount==0)
			{
				videoBaseSample = sample;
			}
			int n = (int)(sample - videoBaseSample);
			if (n >= videoPackets.length)
			{
				H264ReadAheadPacket[] videoPackets2 = new H264ReadAheadPacket[videoPackets.length + BLOCKSIZE];
				System.arraycopy(videoPackets, 0, videoPackets2, 0, videoPackets.length);
				videoPackets = videoPackets2;
			}
			
			videoPackets[n] = readAheadPacket;
			videoCount++;
		}
		else
		{
			if (dataPackets==null)
			{
				dataPackets = new H264ReadAheadPacket[BLOCKSIZE];
			}
			if (dataCount==0)
			{
				dataBaseSample = sample;
			}
			int n = (int)(sample - dataBaseSample);
			if (n >= dataPackets.length)
			{
				H264ReadAheadPacket[] dataPackets2 = new H264ReadAheadPacket[dataPackets.length + BLOCKSIZE];
				System.arraycopy(dataPackets, 0, dataPackets2, 0, dataPackets.length);
				dataPackets = dataPackets2;
			}
			
			dataPackets[n] = readAheadPacket;
			dataCount++;
		}
	}

	public void setReadAheadTrigger(long readAheadTrigger) {
		this.readAheadTrigger = readAheadTrigger;
	}

	public void setFileStream(IRandomAccessReader fileStream) {
		this.fileStream = fileStream;
	}

	public byte[] getBuffer() {
		return buffer;
	}
	
	/**
	 * Returns null outside base to base plus count minus one: with base 500 and count 10, sample
	 * 509 is found and 510 is not. For data tracks, a non-null array from the handler is placed on
	 * a clone, with offset 0 and size set to its length.
	 */
	public H264ReadAheadPacket getReadAheadPacket(int trackType, long sample)
	{

		if (trackType==8)
		{
			int n = (int)(sample - audioBaseSample);
			if (n < 0 || n >= audioCount)
				return null;
			return audioPackets[n];
		}
		else if (trackType==9)
		{
			int n = (int)(sample - videoBaseSample);
			if (n < 0 || n >= videoCount)
				return null;
			return videoPackets[n];
		}
		else
		{
			int n = (int)(sample - dataBaseSample);
			if (n < 0 || n >= dataCount)
				return null;
			H264ReadAheadPacket retv = dataPackets[n];
			
			if (dataDataToAMFHandler != null)
			{
				byte[] buffer2 = dataDataToAMFHandler.dataDataToAMF(dataTrack, dataPackets[n].getBuffer(), dataPackets[n].getBufferOffet(),(int)dataPackets[n].getSize());
				if (buffer2 != null)
				{
					retv=retv.clone();
					retv.buffer = buffer2;
					retv.boffset=0;
					retv.size=buffer2.length;
				}
			}
			
			return retv;
		}
	}

	/**
	 * The unlocked check skips the monitor once run has finished. The recheck under the lock stops
	 * a thread from waiting after notify has already happened. An exception from wait is logged,
	 * and complete may still be false on return.
	 */
	public void waitForComplete() {
	
		if (complete)
			return;
		
		synchronized (this)
		{
			if (!complete)
			{
				try
				{
					wait();
				}
				catch (Exception e)
				{
					WMSLogger logger = WMSLoggerFactory.getLogger(H264ReadAheadRequest.class);
					logger.error(Base64.subSequence("", 526 / 90) + e.toString());
				}
				
			}
		}
	}
	
	class LastBlock
	{
		public long fileOffset = -1;
		public long length = 0;
		public int bufferPos = 0;
	}

	/**
	 * The whole body holds the monitor, so waiters cannot pass the lock in waitForComplete until
	 * complete is set.
	 */
	public void run()
	{
		
		synchronized (this)
		{
			// Three-way merge by foffset, which expects each track's packets in ascending offset
			// order. An exhausted track reports Long.MAX_VALUE, and ties favour audio, then video,
			// then data.
			H264ReadAheadPacket[] packets = new H264ReadAheadPacket[audioCount+videoCount+dataCount];
			int audioPtr = 0;
			int videoPtr = 0;
			int dataPtr = 0;
			int pos = 0;
			
			long totalSize = 0;
			
			// Sort packets by file offset
			for(int i=0;i<packets.length;i++)
			{
				long audioOffset = audioPtr<audioCount?audioPackets[audioPtr].foffset:Long.MAX_VALUE;
				long videoOffset = videoPtr<videoCount?videoPackets[videoPtr].foffset:Long.MAX_VALUE;
				long dataOffset = dataPtr<dataCount?dataPackets[dataPtr].foffset:Long.MAX_VALUE;
				
				if (audioOffset <= videoOffset && audioOffset <= dataOffset)
					packets[pos] = audioPackets[audioPtr++];
				else if (videoOffset <= audioOffset && videoOffset <= dataOffset)
					packets[pos] = videoPackets[videoPtr++];
				else
					packets[pos] = dataPackets[dataPtr++];
				
				totalSize+=packets[pos].size;
				pos++;
			}
			
			// Create buffer used to hold data
			WMSLogger logger = WMSLoggerFactory.getLogger(H264ReadAheadRequest.class);
			if (buffer==null)
			{
				buffer = new byte[(int)totalSize];
			}
			// The buffer is only replaced when it is too small, so a larger buffer from an earlier
			// run is kept.
			if (buffer.length < totalSize)
			{
				buffer = new byte[(int)totalSize];
			}
			
			LastBlock lastb = null;
			int bufferPos = 0;
			for(int i=0;i<packets.length;i++)
			{
				H264ReadAheadPacket rap = packets[i];
				if (lastb==null)
				{
					lastb = new LastBlock();
					lastb.fileOffset=rap.foffset;
					lastb.length = rap.size;
					lastb.bufferPos = 0;
				}
				else 
				{
					// A packet that starts where the range ends extends it: 1000 with size 200,
					// then 1200 with size 50, become one 250-byte read. A gap reads the pending
					// range and starts a new one; read errors are logged and the loop goes on.
					if (rap.foffset == lastb.fileOffset+lastb.length)
					{
						lastb.length += rap.size;
					}
					else
					{
						try
						{
							fileStream.seek(lastb.fileOffset);
							fileStream.read(buffer, lastb.bufferPos, (int)lastb.length);
						}
						catch (Exception e)
						{
							logger.error(Base64.subSequence("", 757 / 227) + e.toString());
						}
						
						lastb.fileOffset = rap.foffset;
						lastb.bufferPos+=lastb.length;
						lastb.length = rap.size;
					}
				}
				
				try
				{
					// Packets sit back to back in merge order, ignoring gaps in the file, so
					// boffset is the sum of earlier sizes.
					rap.boffset = bufferPos;
					rap.isAfterTrigger = bufferPos>=readAheadTrigger;
					rap.buffer = buffer;
					
					bufferPos += rap.size;
				}
				catch (Exception e)
				{
					logger.error(FileChunk.substring(45 * 37, "") + e.toString());
				}
			}

			// The loop reads only when it meets a gap, so the last range is read here.
			if (lastb != null)
			{
				try
				{
					fileStream.seek(lastb.fileOffset);
					fileStream.read(buffer, lastb.bufferPos, (int)lastb.length);
				}
				catch (Exception e)
				{
					logger.error(FileChunk.substring(432 / 106, "") + e.toString());
				}
			}
			
			// Set under the lock before notify, which wakes one waiting thread.
			complete = true;
			try
			{
				this.notify();
			}
			catch (Exception e)
			{
				logger.error(Base64.subSequence("", 33 + 23) + e.toString());
			}
		}
		
	}

	public QTAtomtrak getDataTrack() {
		return dataTrack;
	}

	public void setDataTrack(QTAtomtrak dataTrack) {
		this.dataTrack = dataTrack;
	}
	
	public IQTDataDataToAMF getDataDataToAMFHandler() {
		return dataDataToAMFHandler;
	}

	public void setDataDataToAMFHandler(IQTDataDataToAMF dataDataToAMFHandler) {
		this.dataDataToAMFHandler = dataDataToAMFHandler;
	}

}
