/*
 * Base for a track's sample tables: rows of bytesPerRow bytes are gathered in an in-memory block,
 * and each full block is appended to the context's shared temporary file behind an 8-byte header
 * of type and length, then remembered by its data offset and size. getBlock gives saved blocks
 * back from that file by index and then the partly filled current block, and getBlockCount counts
 * both. Subclasses write rows into block, move currRow and count, and override flush.
 */
package com.lanteza.wms.mediawriter.h264.util;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;

public class QTWriterContextTrackAtomBase
{
	protected List<QTWriterTmpItem> savedBlocks = new ArrayList<QTWriterTmpItem>();
	
	protected QTWriterContextTrack track =  null;
	
	protected int rowsPerBlock = 0;
	protected int bytesPerRow = 0;

	protected byte[] block = null;
	/**
	 * Rows filled in the current block; reset to 0 after it is saved.
	 */
	protected int currRow = 0;
	/**
	 * Total rows produced, including those already saved to the temporary file.
	 */
	protected int count = 0;

	protected int appendCount = 0;
	protected int appendBlockCount = 0;

	public QTWriterContextTrackAtomBase(QTWriterContextTrack track, int rowsPerBlock, int bytesPerRow)
	{
		this.track = track;
		this.rowsPerBlock = rowsPerBlock;
		this.bytesPerRow = bytesPerRow; 
		// For example 4096 rows of 8 bytes gives a 32768-byte block.
		this.block = new byte[rowsPerBlock * bytesPerRow];
	}

	public void insertBlock(int pos, String typeStr, long offset, int size)
	{
		// type, offset, size
		QTWriterTmpItem newItem = new QTWriterTmpItem(typeStr, offset, size);
		// Inserting shifts later saved blocks up by one, so block numbers used by getBlock change.
		savedBlocks.add(pos, newItem);
	}
	
	protected void flushBlock(byte[] blockData, String typeStr, int valid)
	{
		try
		{
			byte[] lenStrBuf = new byte[8];
			
			// The type must give at least 4 bytes; otherwise the copy throws, the error is logged
			// and the block is not recorded.
			System.arraycopy(typeStr.getBytes(), 0, lenStrBuf, 0, 4);
			// The length covers only the valid data bytes, not the 8-byte header.
			BufferUtils.intToByteArray(valid, lenStrBuf, 4, 4);
		
			RandomAccessFile tmpOut = track.getContext().getTmpOut();
			
			long fp = 0;
			// All tracks' tables share this file and its single position, so seeking to the end
			// and writing must happen under one lock.
			synchronized(tmpOut)
			{
				tmpOut.seek(tmpOut.length());			
				
				tmpOut.write(lenStrBuf);
				fp = tmpOut.getFilePointer(); // offset of the data not the block
				
				tmpOut.write(blockData, 0, valid);
				
				// The data is forced to disk before the block is recorded.
				tmpOut.getFD().sync();
			}
			
			QTWriterTmpItem tmpItem = new QTWriterTmpItem(typeStr, fp, valid);
			
			// Recorded only after every step above has succeeded.
			savedBlocks.add(tmpItem);			
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterContextTrackAtomBase.class).error(FileChunk.substring(31 * 21, "") + e.toString());
		}
	}

	protected byte[] getSavedBlock(int blockNum)
	{
		byte[] blockData = null;
		// Block numbers past the saved ones give null here.
		if (blockNum < savedBlocks.size())
		{
			QTWriterTmpItem tmpItem = savedBlocks.get(blockNum);
			try
			{
				blockData = new byte[tmpItem.getSize()];
				RandomAccessFile tmpOut = track.getContext().getTmpOut();
				// The same lock as in flushBlock keeps another table from moving the file position
				// between seek and read.
				synchronized(tmpOut)
				{
					tmpOut.seek(tmpItem.getOffset());
					tmpOut.readFully(blockData);
				}
				
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(QTWriterContextTrackAtomBase.class).error(Base64.subSequence("", 33 * 31) + e.toString());
			}

		}
		
		return blockData;
	}
	
	public byte[] getBlock(int blockNum)
	{
		byte[] blockData = null;
		
		// Any number at or past the saved count returns a copy of the current partial block, or
		// null when it is empty.
		if (blockNum < savedBlocks.size())
		{
			blockData = getSavedBlock(blockNum);
		}
		else
		{
			if (currRow > 0)
			{
				blockData = new byte[currRow * bytesPerRow];
				System.arraycopy(block, 0, blockData, 0, currRow * bytesPerRow);
			}
		}
		
		return blockData;
	}
	
	public int getBlockCount()
	{
		int blockCount = 0;
		
		if (currRow > 0)
		{
			blockCount++;
		}
		
		blockCount += savedBlocks.size();
		
		return blockCount;
	}
	
	public int getItemCount()
	{
		return count;
	}
	
	/**
	 * Does nothing here; subclasses that hold a pending row write it out.
	 */
	public void flush()
	{
		
	}

	public int getAppendCount()
	{
		return appendCount;
	}

	public void setAppendCount(int appendCount)
	{
		this.appendCount = appendCount;
	}
	public int getAppendBlockCount()
	{
		return appendBlockCount;
	}

	public void setAppendBlockCount(int appendBlockCount)
	{
		this.appendBlockCount = appendBlockCount;
	}	
	
}
