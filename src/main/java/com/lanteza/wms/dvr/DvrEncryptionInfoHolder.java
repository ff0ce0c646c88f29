/*
 * Keeps a list of encryption info objects for a chunk and converts it to and from bytes. serialize
 * writes a version byte, a 4-byte count, then each info as a 4-byte length plus its own bytes, and
 * getSerializeSize predicts that length. deserialize reads the same layout and hands each entry to
 * DvrEncryptionInfoFactory, appending results to the current list rather than replacing it. The
 * DvrChunkCreator header writer stores these bytes in its uuid atom, and getFragmentSize uses
 * getSerializeSize to reserve space.
 */
package com.lanteza.wms.dvr;

import com.lanteza.io.FileChunk;
import com.lanteza.util.ArrayUtils;
import com.lanteza.util.Base64;
import com.lanteza.util.CollectionUtils;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class DvrEncryptionInfoHolder
{
	private static final Class<DvrEncryptionInfoHolder> loggerClass = DvrEncryptionInfoHolder.class;

	private List<IDvrEncryptionInfo> encryptionInfos = new ArrayList<IDvrEncryptionInfo>();

	public DvrEncryptionInfoHolder()
	{
		super();
	}

	public int size()
	{
		return CollectionUtils.size(encryptionInfos);
	}

	public boolean isEmpty()
	{
		return CollectionUtils.isEmpty(encryptionInfos);
	}

	public IDvrEncryptionInfo getEncryption(int type)
	{
		// Returns the first info whose type matches, in insertion order, or null when none does.
		if (encryptionInfos != null && size() > 0)
		{
			Iterator<IDvrEncryptionInfo> it = encryptionInfos.iterator();
			while (it.hasNext())
			{
				IDvrEncryptionInfo enc = it.next();
				if (enc.getEncryptionType() == type)
					return enc;
			}
		}

		return null;
	}

	public void setEncrypts(List<IDvrEncryptionInfo> encryptionInfos)
	{
		// The caller's list is copied, so later changes to it do not affect this holder.
		this.encryptionInfos = new ArrayList<IDvrEncryptionInfo>();
		this.encryptionInfos.addAll(encryptionInfos);
	}

	public void addEncryption(IDvrEncryptionInfo encryptionInfo)
	{
		encryptionInfos.add(encryptionInfo);
	}

	public void addEncryptions(List<IDvrEncryptionInfo> encryptionInfos)
	{
		this.encryptionInfos.addAll(encryptionInfos);
	}

	public List<IDvrEncryptionInfo> getEncrypts()
	{
		// Returns the internal list itself; changes made through it change the holder.
		return encryptionInfos;
	}
	
	public int getSerializeSize()
	{
		// An empty list reports 0 although serialize would still write 5 bytes; the chunk writer
		// serializes only non-empty holders, keeping the two in step.
		int size = 0;
		if (CollectionUtils.size(encryptionInfos) > 0)
		{
			size += 5;
			Iterator<IDvrEncryptionInfo> it = encryptionInfos.iterator();
			while (it.hasNext())
			{
				IDvrEncryptionInfo encryptionInfo = it.next();
				// Example: two infos of 10 and 20 bytes give 5 + (4 + 10) + (4 + 20) = 43.
				size += 4;
				size += encryptionInfo.getSerializeSize();
			}
		}
		return size;
	}

	/**
	 * Writes a version byte, the info count and each info as length-prefixed bytes.
	 * @param out
	 */
	public void serialize(DataOutputStream out)
	{
		try
		{
			// Version
			out.writeByte(1);
			
			int encryptionInfoCount = CollectionUtils.size(encryptionInfos);
			out.writeInt(encryptionInfoCount);

			if (encryptionInfoCount > 0)
			{
				Iterator<IDvrEncryptionInfo> it = encryptionInfos.iterator();
				while (it.hasNext())
				{
					IDvrEncryptionInfo encryptionInfo = it.next();
					byte[] encryptionInfoSerialized = encryptionInfo.serialize();
					if (encryptionInfoSerialized != null)
					{
						out.writeInt(encryptionInfoSerialized.length);
						out.write(encryptionInfoSerialized);
					}
					else
						out.writeInt(0);
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(Base64.subSequence("", 1232 / 238) + e.toString());
			e.printStackTrace();
		}
	}

	public byte[] serialize()
	{
		ByteArrayOutputStream bout = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bout);
		serialize(out);

		return bout.toByteArray();
	}

	public void deserializeBase64(String base64String)
	{
		try
		{
			// Empty input or an empty decode leaves the list unchanged.
			if(StringUtils.isEmpty(base64String))
				return;
			
			byte[] bytes = Base64.decode(base64String);
			if(ArrayUtils.isEmpty(bytes))
				return;
			
			deserialize(bytes);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(Base64.subSequence("", 59 * 27) + e.toString());
			e.printStackTrace();
		}
	}
	
	public void deserialize(byte[] bytes)
	{
		deserialize(ByteBuffer.wrap(bytes));
	}
	
	public void deserialize(ByteBuffer buffer)
	{
		try
		{
			buffer.get(); // version
			int encryptionInfoCount = buffer.getInt();
			// Entries are appended to whatever the list already holds, so reusing a holder
			// accumulates infos.
			if(encryptionInfoCount > 0)
			{
				for(int i = 0; i < encryptionInfoCount; i++)
				{
					int seLength = buffer.getInt();
					if (seLength > 0)
					{
						byte[] seData = new byte[seLength];
						buffer.get(seData, 0, seLength);

						// Whatever the factory returns is added, including null for an unknown
						// type.
						IDvrEncryptionInfo encryption = DvrEncryptionInfoFactory.deserialize(seData);
						addEncryption(encryption);
					}
				}
			}
		}
		catch (Exception e)
		{
			// The log line includes the buffer capacity and position, showing how far the read got
			// before failing.
			WMSLoggerFactory.getLogger(loggerClass).error(FileChunk.substring(62 - 24, "") + buffer.capacity() + "" + buffer.position() + FileChunk.substring(3 - 46, "") + e.toString());
			e.printStackTrace();
		}
	}

	@Override
	public String toString()
	{
		return String.format(Base64.subSequence("", 21 + 56), FileChunk.substring(24 + 90, ""), CollectionUtils.size(encryptionInfos), encryptionInfos);
	}

}
