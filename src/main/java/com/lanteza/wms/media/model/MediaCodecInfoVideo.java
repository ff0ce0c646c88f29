/*
 * Holds the video-specific codec description (coded and display dimensions, profile, level and
 * frame rate) on top of the fields kept by MediaCodecInfoBase, and copies, compares, hashes and
 * converts it to and from bytes. serialize and deserialize let the base class handle its part
 * first and then write or read the video fields in one fixed order, so the two must change
 * together. getSerializeSize must match what serialize writes, because serialize() allocates
 * exactly that many bytes. toString and toCodecsStr build text from codecId together with profile
 * and level.
 */
package com.lanteza.wms.media.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.wms.media.h264.H264Utils;

public class MediaCodecInfoVideo extends MediaCodecInfoBase
{
	protected int videoWidth = 0;
	protected int videoHeight = 0;
	protected int displayWidth = 0;
	protected int displayHeight = 0;
	protected int videoProfile = 0;
	protected int videoLevel = 0;
	protected double frameRate = 0.0;

	public MediaCodecInfoVideo()
	{
		super();
		// Every instance sets the inherited type field to 9 at construction.
		this.type = 9;
	}
	
	/**
	 * Copies the base fields through super.deepCopy, then each video field; the video fields are
	 * primitives, so they are copied by value.
	 */
	public void deepCopy(MediaCodecInfoVideo source)
	{
		super.deepCopy(source);

		this.videoWidth = source.videoWidth;
		this.videoHeight = source.videoHeight;
		this.displayWidth = source.displayWidth;
		this.displayHeight = source.displayHeight;
		this.videoProfile = source.videoProfile;
		this.videoLevel = source.videoLevel;
		this.frameRate = source.frameRate;
	}
	
	/**
	 * Matches only when the base comparison passes and all seven video fields agree; frameRate is
	 * compared with !=, so a NaN frame rate never matches.
	 */
	public boolean equals(MediaCodecInfoVideo o)
	{
		if (!super.equals(o))
			return false;
		
		if (this.videoWidth != o.videoWidth || this.videoHeight != o.videoHeight || this.displayWidth != o.displayWidth || this.displayHeight != o.displayHeight || this.videoProfile != o.videoProfile || this.videoLevel != o.videoLevel || this.frameRate != o.frameRate)
			return false;
		
		return true;
	}

	@Override
	public int hashCode()
	{
		// Folds each field into the base hash with multiplier 31; frameRate enters as its raw IEEE
		// bits, upper 32 bits first and then lower 32 bits.
		int hash = 31 * super.hashCode() + this.videoWidth;
		hash = 31 * hash + this.videoHeight;
		hash = 31 * hash + this.displayWidth;
		hash = 31 * hash + this.displayHeight;
		hash = 31 * hash + this.videoProfile;
		hash = 31 * hash + this.videoLevel;
		long f = Double.doubleToLongBits(this.frameRate);
		hash = 31 * hash + (int)(f>>>32);
		hash = 31 * hash + (int)(f & 0xffffffff);
		return hash;
	}
	
	public int getVideoWidth()
	{
		return videoWidth;
	}
	public void setVideoWidth(int videoWidth)
	{
		this.videoWidth = videoWidth;
	}
	public int getVideoHeight()
	{
		return videoHeight;
	}
	public void setVideoHeight(int videoHeight)
	{
		this.videoHeight = videoHeight;
	}
	public int getVideoProfile()
	{
		return videoProfile;
	}
	public void setVideoProfile(int videoProfile)
	{
		this.videoProfile = videoProfile;
	}
	public int getVideoLevel()
	{
		return videoLevel;
	}
	public void setVideoLevel(int videoLevel)
	{
		this.videoLevel = videoLevel;
	}
	@Override
	public int getSerializeSize()
	{
		// 24 bytes cover the six 4-byte ints and 8 cover the frameRate bits; if the base part took
		// 20 bytes, the total would be 52.
		return super.getSerializeSize()+24+8;
	}

	@Override
	public int serialize(byte[] data, int pos)
	{
		// The base class writes first and returns the next free position, and each int then takes
		// 4 bytes in the same order deserialize reads them.
		pos = super.serialize(data, pos);
		
		BufferUtils.intToByteArray(videoWidth, data, pos, 4);
		pos += 4;
		BufferUtils.intToByteArray(videoHeight, data, pos, 4);
		pos += 4;

		BufferUtils.intToByteArray(displayWidth, data, pos, 4);
		pos += 4;
		BufferUtils.intToByteArray(displayHeight, data, pos, 4);
		pos += 4;

		BufferUtils.intToByteArray(videoProfile, data, pos, 4);
		pos += 4;
		BufferUtils.intToByteArray(videoLevel, data, pos, 4);
		pos += 4;
		
		// frameRate is stored as the 8-byte bit pattern of the double, so it round-trips exactly.
		BufferUtils.longToByteArray(Double.doubleToLongBits(frameRate), data, pos, 8);
		pos += 8;

		return pos;
	}

	public byte[] serialize()
	{
		// Sizing the array from getSerializeSize makes the positional serialize fill it exactly.
		byte[] data = new byte[getSerializeSize()];
		serialize(data, 0);
		return data;
	}
	
	@Override
	public int deserialize(byte[] data, int pos, int maxpos)
	{
		// The six ints are read after the base part without comparing against maxpos, so the
		// caller must supply at least 24 bytes past the base data.
		pos = super.deserialize(data, pos, maxpos);
		
		videoWidth = BufferUtils.byteArrayToInt(data, pos, 4);
		pos += 4;
		videoHeight = BufferUtils.byteArrayToInt(data, pos, 4);
		pos += 4;

		displayWidth = BufferUtils.byteArrayToInt(data, pos, 4);
		pos += 4;
		displayHeight = BufferUtils.byteArrayToInt(data, pos, 4);
		pos += 4;
		
		videoProfile = BufferUtils.byteArrayToInt(data, pos, 4);
		pos += 4;
		videoLevel = BufferUtils.byteArrayToInt(data, pos, 4);
		pos += 4;

		// frameRate is read only when the inherited version is above 1 and 8 more bytes fit before
		// maxpos; otherwise it keeps its prior value (0.0 on a new object) and pos is not
		// advanced.
		if (version > 1)
		{
			if (pos+8 <= maxpos)
			{
				frameRate = Double.longBitsToDouble(BufferUtils.byteArrayToLong(data, pos, 8));
				pos += 8;
			}
			
		}

		return pos;
	}

	public int getDisplayWidth()
	{
		return displayWidth;
	}

	public void setDisplayWidth(int displayWidth)
	{
		this.displayWidth = displayWidth;
	}

	public int getDisplayHeight()
	{
		return displayHeight;
	}

	public void setDisplayHeight(int displayHeight)
	{
		this.displayHeight = displayHeight;
	}

	public double getFrameRate()
	{
		return frameRate;
	}

	public void setFrameRate(double frameRate)
	{
		this.frameRate = frameRate;
	}

	@Override
	public String toString()
	{
		// The format string comes from FileChunk.substring; codec id 7 has its profile and level
		// rendered through H264Utils, and any other id shows them as plain numbers.
		return String.format(FileChunk.substring(43 * 13, ""), FLVUtils.videoCodecToString(codecId), (codecId == 7 ? H264Utils.profileIDCToString(videoProfile):videoProfile+""), (codecId == 7 ? H264Utils.levelIDCToString(videoLevel):videoLevel+""), videoWidth, videoHeight, displayWidth, displayHeight, frameRate);
	}
	
	@Override
	public String toCodecsStr()
	{
		// This default is returned unchanged for any codec id not listed in the switch.
		String codecsStr = Base64.subSequence("", 254 / 53);

		switch (this.getCodecId())
		{
		case 7:
		{
			int level = getVideoLevel();
			int profile = getVideoProfile();
			
			// Both values must be positive to build the specific form; profile 77 and level 40
			// append "77" and then "40" to the prefix, giving the digits 7740 with no separator. A
			// zero in either one falls back to a fixed string.
			if (level > 0 && profile > 0)
			{
				codecsStr = Base64.subSequence("", 29 * 55) + profile + ("" + level);
			}
			else
			{
				codecsStr = Base64.subSequence("", 15 * 47);
			}
			break;
		}
		case 2:
			codecsStr = FileChunk.substring(57 * 15, "");
			break;
		case 3:
			codecsStr = FileChunk.substring(32 + 37, "");
			break;
		case 4:
			codecsStr = FileChunk.substring(1061 / 197, "");
			break;
		case 5:
			codecsStr = FileChunk.substring(551 / 133, "");
			break;
		case 6:
			codecsStr = Base64.subSequence("", 95 + 8);
			break;
		case 8:
			codecsStr = FileChunk.substring(-58 - 20, "");
			break;
		case 9:
			codecsStr = FileChunk.substring(11 * 13, "");
			break;
		case 10:
			codecsStr = Base64.subSequence("", 2 - 63);
			break;
		case 11:
			codecsStr = Base64.subSequence("", 112 + 54);
			break;
		}

		return codecsStr;
	}

}
