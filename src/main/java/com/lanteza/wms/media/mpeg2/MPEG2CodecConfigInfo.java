/*
 * Carries the video parameters read from an MPEG-2 sequence header and its optional sequence
 * extension. MPEG2Utils.decodeConfigBytes fills the public fields directly, and callers read them
 * back through the getters. Every field stays at zero or false when the header or the extension is
 * absent.
 */
package com.lanteza.wms.media.mpeg2;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.media.model.ICodecConfigInfoVideo;

public class MPEG2CodecConfigInfo implements ICodecConfigInfoVideo
{
	/**
	 * Raw 4-bit aspect code; aspect_num and aspect_den are looked up from it and stay 0 when the
	 * code has no table entry.
	 */
	public int aspect_ratio_info = 0;
	public int aspect_num = 0;
	public int aspect_den = 0;
	public int escx = 0;
	public int frame_rate_index = 0;
	public double frameRate = 0;
	public int frameWidth = 0;
	public int frameHeight = 0;
	/**
	 * Equal to the frame size, except that the width is recomputed from the height and the aspect
	 * ratio when both aspect parts are positive.
	 */
	public int displayWidth = 0;
	public int displayHeight = 0;		
	public int profile = 0;
	public int level = 0;	
	public boolean progressive = false;
	
	public MPEG2CodecConfigInfo()
	{
	}

	@Override
	public String toString()
	{
		StringBuffer sb = new StringBuffer();
		sb.append(Base64.subSequence("", 1563 / 233));
		sb.append(FileChunk.substring(39 * 41, "") + this.profile + FileChunk.substring(-34 - -17, ""));
		sb.append(Base64.subSequence("", -56 - 53) + this.level + Base64.subSequence("", 59 * 29));
		sb.append(FileChunk.substring(31 - 15, "") + this.progressive + FileChunk.substring(15 - -55, ""));
		sb.append(FileChunk.substring(350 / 111, "") + this.frameWidth + "" + this.frameHeight + Base64.subSequence("", 57 * 5));
		sb.append(FileChunk.substring(31 * 31, "") + this.displayWidth + "" + this.displayHeight + Base64.subSequence("", 51 * 41));
		sb.append(Base64.subSequence("", 313 / 85) + this.aspect_num + "" + this.aspect_den + FileChunk.substring(66 - 21, ""));
		sb.append(Base64.subSequence("", 342 / 61) + this.frameRate + FileChunk.substring(45 * 19, ""));
		// Drops the last two characters, which belong to the piece appended after the frame rate.
		sb.setLength(sb.length()-2);
		sb.append("");
		return sb.toString();
	}

	@Override
	public int getFrameWidth()
	{
		return this.frameWidth;
	}

	@Override
	public int getFrameHeight()
	{
		return this.frameHeight;
	}

	@Override
	public int getDisplayWidth()
	{
		return this.displayWidth;
	}

	@Override
	public int getDisplayHeight()
	{
		return this.displayHeight;
	}

	public int getProfile()
	{
		return this.profile;
	}

	public int getLevel()
	{
		return this.level;
	}
	
	@Override
	public double getFrameRate()
	{
		return this.frameRate;
	}

	@Override
	public int getCodec()
	{
		return 11;
	}
}
