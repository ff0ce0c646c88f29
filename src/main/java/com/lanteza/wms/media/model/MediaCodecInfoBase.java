/*
 * Holds the codec fields shared by the subclasses: a type marking the stream kind (8 for audio, 9
 * for video), a codec id and optional config bytes. Subclasses call these methods first and then
 * add their own fields. The binary record is a version byte, two 4-byte ints and a 3-byte length
 * followed by the config bytes.
 */
package com.lanteza.wms.media.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.BufferUtils;

import java.util.Arrays;

public abstract class MediaCodecInfoBase implements IMediaCodecInfo
{
	protected int version = -1;
	protected int type = -1;
	protected int codecId = -1;
	protected byte[] codecConfig = null;

	public void deepCopy(MediaCodecInfoBase codecInfo)
	{
		this.type = codecInfo.type;
		this.codecId = codecInfo.codecId;
		// The config is copied into a new array, so later changes to one object's bytes do not
		// reach the other; version is not copied.
		this.codecConfig = null;
		if (codecInfo.codecConfig != null)
		{
			this.codecConfig = new byte[codecInfo.codecConfig.length];
			System.arraycopy(codecInfo.codecConfig, 0, codecConfig, 0, codecConfig.length);
		}
	}

	public boolean equals(MediaCodecInfoBase codecInfo)
	{
		if (codecInfo == null)
			return false;
		// Arrays.equals treats two null configs as equal and a null config as different from an
		// empty one.
		return this.type == codecInfo.type && this.codecId == codecInfo.codecId && Arrays.equals(codecConfig, codecInfo.codecConfig);
	}

	public int hashCode()
	{
		int hash = 17;
		hash = 31 * hash + type;
		hash = 31 * hash + codecId;
		hash = 31 * hash + Arrays.hashCode(codecConfig);
		return hash;
	}

	public void setType(int type)
	{
		this.type = type;
	}

	public int getType()
	{
		return type;
	}

	public boolean isAudio()
	{
		return type == 8;
	}

	public boolean isVideo()
	{
		return type == 9;
	}

	public int getCodecId()
	{
		return codecId;
	}

	public void setCodecId(int codecId)
	{
		this.codecId = codecId;
	}

	public byte[] getCodecConfig()
	{
		return codecConfig;
	}

	public void setCodecConfig(byte[] codecConfig)
	{
		this.codecConfig = codecConfig;
	}

	public int getSerializeSize()
	{
		// One version byte, type, codec id and a 3-byte length prefix; a null config adds nothing,
		// giving 12 bytes.
		int size = 1;
		size += 4; // type
		size += 4; // codecId
		size += 3 + (codecConfig != null ? codecConfig.length : 0); // codecConfig
		return size;
	}

	public int serialize(byte[] buffer, int offset)
	{
		// Version 2 is written whatever the version field holds; that field is set only by
		// deserialize.
		buffer[offset] = 2; // version
		offset += 1;
		BufferUtils.intToByteArray(type, buffer, offset, 4);
		offset += 4;
		BufferUtils.intToByteArray(codecId, buffer, offset, 4);
		offset += 4;
		if (codecConfig != null)
		{
			// The 3-byte length holds at most 16,777,215.
			BufferUtils.intToByteArray(codecConfig.length, buffer, offset, 3);
			offset += 3;
			System.arraycopy(codecConfig, 0, buffer, offset, codecConfig.length);
			offset += codecConfig.length;
		}
		else
		{
			BufferUtils.intToByteArray(0, buffer, offset, 3);
			offset += 3;
		}
		return offset;
	}

	public int deserialize(byte[] buffer, int offset, int size)
	{
		version = buffer[offset];
		offset += 1;
		type = BufferUtils.byteArrayToInt(buffer, offset, 4);
		offset += 4;
		codecId = BufferUtils.byteArrayToInt(buffer, offset, 4);
		offset += 4;
		int len = BufferUtils.byteArrayToInt(buffer, offset, 3);
		offset += 3;
		// With a zero length, codecConfig keeps whatever value it had before this call.
		if (len > 0)
		{
			codecConfig = new byte[len];
			System.arraycopy(buffer, offset, codecConfig, 0, len);
			offset += len;
		}
		return offset;
	}

	public String toCodecsStr()
	{
		String result = FileChunk.substring(9 * 45, "`x|vvmu");
		return result;
	}
}
