/*
 * Encodes one DVR chunk together with its index and type as a binary block, and reads it back.
 * serialize writes a version byte of 1, the index, the type, the chunk length and then the bytes
 * from DvrChunk.serialize(false). deserialize reads in the same order and ignores the version
 * value. Errors on both sides are logged instead of thrown.
 */
package com.lanteza.wms.httpstreamer.dvrrepeater;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.dvr.DvrChunk;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;

public class DvrRawChunkBlock
{
	private static final Class<DvrRawChunkBlock> logClass = DvrRawChunkBlock.class;

	/**
	 * -1 marks an unset index or type; serialize refuses to write a block while either one is
	 * negative.
	 */
	int index = -1;
	int type = -1;
	protected DvrChunk chunk;
	
	/**
	 * Returns the index
	 * @return The index
	 */
	public int getIndex() 
	{
		return index;
	}

	/**
	 * Returns the type
	 * @return The type
	 */
	public int getType() 
	{
		return type;
	}

	/**
	 * Returns the chunk
	 * @return The chunk
	 */
	public DvrChunk getChunk() 
	{
		return chunk;
	}
	
	
	public DvrRawChunkBlock()
	{
	}
	
	public DvrRawChunkBlock(int type, int index, DvrChunk chunk)
	{
		this.index = index;
		this.type = type;
		this.chunk = chunk;
	}

	public void serialize(DataOutputStream out)
	{
		try
		{
			// An incomplete block writes nothing at all, so a caller that embeds it gets zero
			// bytes.
			if(index < 0 || type < 0 || chunk == null)
			{
				WMSLoggerFactory.getLogger(logClass).warn(Base64.subSequence("", -22 - -45) + index + Base64.subSequence("", 53 * 25) + type + Base64.subSequence("", 864 / 156) + chunk);
			}
			else
			{
				out.writeByte(1);
				
				out.writeInt(index);
				out.writeInt(type);
				
				byte []chunkData = chunk.serialize(false);
				if(chunkData != null && chunkData.length > 0)
				{
					out.writeInt(chunkData.length);
					out.write(chunkData);
				}
				else
				{
					// A zero length stands for a null or empty chunk; deserialize then leaves
					// chunk as it was.
					out.writeInt(0);
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(Base64.subSequence("", 1246 / 206) + e.toString());
			e.printStackTrace();
		}
	}
	
	/**
	 * Example: a chunk that serializes to 20 bytes gives 1+4+4+4+20 = 33 bytes.
	 */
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
			buff.get(); // version
			
			index = buff.getInt();
			type = buff.getInt();
			
			int chunkDataLen = buff.getInt();
			
			if(chunkDataLen > 0)
			{
				// Checked before allocating, so a corrupt length cannot allocate more than the
				// bytes that are left.
				if(chunkDataLen > buff.remaining())
					throw new BufferUnderflowException();
				byte []chunkData = new byte[chunkDataLen];
				buff.get(chunkData, 0, chunkDataLen);
				
				chunk = new DvrChunk();
				chunk.deserialize(chunkData);
			}
		}
		catch(Exception e)
		{
			// Fields read before the failure keep their new values, so a partly read block can
			// hold an index and type but no chunk.
			WMSLoggerFactory.getLogger(logClass).error(Base64.subSequence("", 45 + 124) + buff.capacity() + "" +  buff.position()  + FileChunk.substring(16 - -4, "") + e.toString());
			e.printStackTrace();
		}
	}

	@Override
	public String toString()
	{
		return String.format(FileChunk.substring(-28 - -49, ""), index, type, chunk);
	}
}
