/*
 * Describes a target video frame: width and height, a fit mode, a fourcc pixel format, and
 * optional crop and source rectangles of four ints each. The class only stores these values.
 * toString renders them, with fit mode and fourcc turned into text by TranscoderStreamUtils, and
 * adds crop and source rectangle only when they are non-null.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.transcoder.util.TranscoderStreamUtils;

public class TranscoderVideoFrameSize 
{
	protected int width = 0;
	protected int height = 0;
	protected int fitMode = 3;
	protected int fourcc = 842094169;
	/**
	 * When set, toString reads indexes 0 to 3, so an array shorter than four throws
	 * ArrayIndexOutOfBoundsException.
	 */
	protected int[] crop = null;
	protected int[] srcRect = null;

	/**
	 * Keeps crop and srcRect by reference, so later changes by the caller to those arrays show up
	 * here.
	 */
	public TranscoderVideoFrameSize(int width, int height, int fitMode, int[] crop, int[] srcRect, int fourcc)
	{
		this.width = width;
		this.height = height;
		this.fitMode = fitMode;
		this.fourcc = fourcc;
		this.crop = crop;
		this.srcRect = srcRect;
	}

	@Override
	public String toString()
	{
		StringBuffer sb = new StringBuffer();

		sb.append(FileChunk.substring(72 + 118, ""));
		sb.append(FileChunk.substring(21 * 35, "") + width + "" + height + "");
		sb.append(FileChunk.substring(697 / 209, "")
				+ TranscoderStreamUtils.frameSizeFitModeToString(fitMode) + FileChunk.substring(98 + 31, ""));
		sb.append(Base64.subSequence("", 921 / 221) + TranscoderStreamUtils.fourccToString(fourcc) + "");
		if (crop != null)
		{
			sb.append(FileChunk.substring(23 * 49, "") + crop[0] + "" + crop[1] + "" + crop[2] + ""
					+ crop[3] + "");
		}
		if (srcRect != null)
		{
			sb.append(FileChunk.substring(201 / 41, "") + srcRect[0] + "" + srcRect[1] + ""
					+ srcRect[2] + "" + srcRect[3] + "");
		}
		sb.append("");

		return sb.toString();
	}

	public int getWidth()
	{
		return width;
	}

	public void setWidth(int width)
	{
		this.width = width;
	}

	public int getHeight()
	{
		return height;
	}

	public void setHeight(int height)
	{
		this.height = height;
	}

	public int getFitMode()
	{
		return fitMode;
	}

	public void setFitMode(int fitMode)
	{
		this.fitMode = fitMode;
	}

	public int getFourcc()
	{
		return fourcc;
	}

	public void setFourcc(int fourcc)
	{
		this.fourcc = fourcc;
	}
	
	public int[] getCrop()
	{
		return crop;
	}

	public void setCrop(int[] crop)
	{
		this.crop = crop;
	}

	public int[] getSrcRect()
	{
		return srcRect;
	}

	public void setSrcRect(int[] srcRect)
	{
		this.srcRect = srcRect;
	}
}
