package com.lanteza.wms.media.h264;

import com.lanteza.wms.media.model.ICodecConfigInfoVideo;

/**
 * Values decoded from an H.264 sequence parameter set: profile and level, coded picture size
 * (width/height, whole macroblocks), display size (after frame cropping and sample aspect ratio)
 * and frame rate (from the VUI timing info, 0 when absent).
 */
public class H264CodecConfigInfo implements ICodecConfigInfoVideo
{
	public int profileIDC = 0;
	public int constraintFlags = 0;
	public int levelIDC = 0;
	/**
	 * 1 means 4:2:0, the value kept when the profile's SPS carries no chroma_format_idc.
	 */
	public int chromaFormatIDC = 1;
	/**
	 * decodeAVCC overwrites this from the avcC record; a bare SPS decode keeps 4.
	 */
	public int nalLengthSize = 4;

	public int width = 0;
	public int height = 0;
	public int displayWidth = 0;
	public int displayHeight = 0;

	public int cropLeft = 0;
	public int cropRight = 0;
	public int cropTop = 0;
	public int cropBottom = 0;

	/**
	 * 1:1 means the display width equals the cropped width unless the VUI sets another ratio.
	 */
	public int sarWidth = 1;
	public int sarHeight = 1;

	public boolean frameMbsOnly = true;
	public double frameRate = 0.0;

	public H264CodecConfigInfo()
	{
	}

	public int getCodec()
	{
		// FLV codec id for H.264, the id CodecConfigInfoUtils dispatches on.
		return 7;
	}

	public int getFrameWidth()
	{
		return width;
	}

	public int getFrameHeight()
	{
		return height;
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
		return profileIDC;
	}

	public int getLevel()
	{
		return levelIDC;
	}

	public double getFrameRate()
	{
		return frameRate;
	}

	public String toString()
	{
		return "{H264CodecConfigInfo: profile:" + H264Utils.profileIDCToString(profileIDC) + " level:" + H264Utils.levelIDCToString(levelIDC) + " frameSize:" + width + "x" + height + " displaySize:" + displayWidth + "x" + displayHeight + (sarWidth != sarHeight ? " sar:" + sarWidth + ":" + sarHeight : "") + " frameRate:" + frameRate + "}";
	}
}
