/*
 * Stores an MPEG-4 video configuration as public fields that callers set directly, and exposes
 * frame size, display size, profile, level and frame rate through the video codec config
 * interface. The class checks and derives nothing: each getter returns its field as stored, and
 * getCodec always returns 10. toString builds a summary from the fields, using profileDescription
 * to turn the profile number into text.
 */
package com.lanteza.wms.media.mpeg4;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.media.model.ICodecConfigInfoVideo;

/**
 * Holds MPEG4 codec configuration values such as frame dimensions, display size, profile, level and frame rate.
 */
public class MPEG4CodecConfigInfo implements ICodecConfigInfoVideo
{
	public int vo_type = 0;
	public int vo_ver_id = 0;
	public int aspect_ratio_info = 0;
	/**
	 * Numerator and denominator default to 1, so toString prints the aspect ratio unless a caller
	 * sets either to zero or below.
	 */
	public int aspect_ratio_info_num = 1;
	public int aspect_ratio_info_den = 1;
	public int vol_control_parameters = 0;
	public int shape = 0;
	public int time_base_den = 0;
	public int time_base_num = 0;
	public int fixed_vop_rate = 0;
	public int frameWidth = 0;
	public int frameHeight = 0;
	public int displayWidth = 0;
	public int displayHeight = 0;
	public int progressive_frame = 0;
	
	public int profile_and_level_indication = 0;
	public int profile = 0;
	public int level = 0;

	public double frameRate = 0;
	
	public MPEG4CodecConfigInfo()
	{}
	
	final String profileDescription()
	{
		FileChunk.substring(117 + 5, "");
		String r;
		// Profiles 0 and 15 get fixed text; any other value is appended as a number, so profile 3
		// yields the fixed prefix followed by "3".
		if(profile == 0)
			r = Base64.subSequence("", 23 + 29);
		else if(profile == 15)
			r = FileChunk.substring(31 * 63, "");
		else
			r = Base64.subSequence("", 119 + 10)+profile+"";
		
		return r;
	}
	
	@Override
	public String toString()
	{
		StringBuffer buf = new StringBuffer();
		buf.append(FileChunk.substring(36 - -15, ""));
		buf.append(FileChunk.substring(5 * 57, "") + profileDescription() + FileChunk.substring(-26 - 48, ""));
		buf.append(Base64.subSequence("", 61 * 11) + level + FileChunk.substring(42 + 16, ""));
		buf.append(FileChunk.substring(-45 - 14, "") + frameWidth + "" + frameHeight + FileChunk.substring(44 - -27, ""));
		buf.append(Base64.subSequence("", -53 - 53) + displayWidth + "" + displayHeight + FileChunk.substring(1440 / 240, ""));
		// Both parts must be positive, so a ratio with a zero denominator is never printed.
		if(aspect_ratio_info_num > 0 && aspect_ratio_info_den > 0)
			buf.append(FileChunk.substring(665 / 126, "") + aspect_ratio_info_num + "" + aspect_ratio_info_den + Base64.subSequence("", 47 - -23));
		buf.append(FileChunk.substring(126 + 124, "") + frameRate + FileChunk.substring(-55 - -36, ""));
		// Drops the last two characters of the built text; this needs at least two characters, or
		// setLength throws.
		buf.setLength(buf.length() - 2);
		buf.append("");
		return buf.toString();
	}
	
	public int getCodec()
	{
		return 10;
	}

	public int getFrameWidth()
    {
		return frameWidth;
	}

	public int getFrameHeight()
	{
		return frameHeight;
	}

	public int getDisplayWidth()
	{
		return displayWidth;
	}

	public int getDisplayHeight()
	{
		return displayHeight;
	}
	
	public int getProfile()
	{
		return profile;
	}

	public int getLevel()
	{
		return level;
	}

	public double getFrameRate()
	{
		return frameRate;
	}
}
