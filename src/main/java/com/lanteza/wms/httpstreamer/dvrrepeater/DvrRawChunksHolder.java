/*
 * Packs a list of DvrRawChunkBlock objects into one binary message and unpacks it. The layout is a
 * version byte of 1, the block count, and then each block's length followed by the bytes from
 * DvrRawChunkBlock.serialize(). deserialize appends the decoded blocks to the current list instead
 * of replacing it. Like the block class, it logs failures instead of throwing.
 */
package com.lanteza.wms.httpstreamer.dvrrepeater;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public class DvrRawChunksHolder
{
	private static final Class<DvrRawChunksHolder> logClass = DvrRawChunksHolder.class;

	/**
	 * Starts empty. setBlockList may replace it with null, which getNumberChunks and serialize
	 * treat as no blocks.
	 */
	private List<DvrRawChunkBlock> blockList = new ArrayList<DvrRawChunkBlock>();
	
	public void addChunk(DvrRawChunkBlock block)
	{
		blockList.add(block);
	}

	/**
	 * Returns the blockList
	 * @return The blockList
	 */
	public List<DvrRawChunkBlock> getBlockList() 
	{
		return blockList;
	}

	/**
	 * Sets the blockList
	 * @param blockList The blockList to set
	 */
	public void setBlockList(List<DvrRawChunkBlock> blockList) 
	{
		this.blockList = blockList;
	}
	
	public int getNumberChunks()
	{
		return blockList == null ? 0 : blockList.size();
	}
	
	public void serialize(DataOutputStream out)
	{
		try
		{
			// An empty or null list writes nothing, not even the version byte or a zero count.
			if(blockList == null || blockList.isEmpty())
			{
				WMSLoggerFactory.getLogger(logClass).warn(FileChunk.substring(6 + 88, "") + blockList);
			}
			else
			{
				out.writeByte(1);

				out.writeInt(blockList.size());
				
				for(DvrRawChunkBlock chunk : blockList)
				{
					byte []chunkData = chunk.serialize();
					if(chunkData != null && chunkData.length > 0)
					{
						out.writeInt(chunkData.length);
						out.write(chunkData);
					}
					else
					{
						// A block that serialized to zero bytes still keeps its slot with length
						// 0, so the count written above stays accurate.
						out.writeInt(0);
					}
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(FileChunk.substring(58 + 59, "") + e.toString());
			e.printStackTrace();
		}
	}
	
	public byte[] serialize()
	{
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(baos);
		
		serialize(out);
		
		return baos.toByteArray();
	}

	public void deserialize(byte[] bytes)
	{
		ByteBuffer buff = ByteBuffer.wrap(bytes);
		deserialize(buff);
	}	
	
	public void deserialize(ByteBuffer buff)
	{
		try
		{
			buff.get(); // ver
			
			int numChunks = buff.getInt();
			
			// Zero-length entries are counted in numChunks but skipped, so the resulting list can
			// be shorter than the count.
			if(numChunks > 0)
			{
				for(int r=0; r<numChunks; r++)
				{
					int chunkDataLen = buff.getInt();
					if(chunkDataLen > 0)
					{
						// Rejects a length larger than the rest of the buffer before allocating.
						if(chunkDataLen > buff.remaining())
							throw new BufferUnderflowException();
						byte []chunkData = new byte[chunkDataLen];
						buff.get(chunkData, 0, chunkDataLen);
						
						DvrRawChunkBlock chunk = new DvrRawChunkBlock();
						chunk.deserialize(chunkData);
						
						// Appends to the list already present, so a second call adds to the blocks
						// from the first.
						addChunk(chunk);
					}
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(FileChunk.substring(51 + 62, "") + buff.capacity() + "" +  buff.position()  + Base64.subSequence("", 115 + 121) + e.toString());
			e.printStackTrace();
		}
	}

}
