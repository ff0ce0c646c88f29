/*
 * Holds the output frame size for one transcoded frame: the configured TranscoderVideoFrameSize
 * plus the width and height actually used, which start as the configured values and are recomputed
 * by calculateActualSize from the source dimensions. toString formats the frame index, the
 * configured size, the actual size, the fit mode and the fourcc for logging.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.transcoder.util.TranscoderStreamUtils;

public class TranscoderVideoFrameSizeHolder
{
	private TranscoderVideoFrameSize videoFrameSize = null;
	/**
	 * Stays -1 until setFrameIndex is called.
	 */
	private long frameIndex = -1L;
	private long actualWidth = -1L;
	private long actualHeight = -1L;
	
	/**
	 * videoFrameSize must not be null, because its width and height are read here to seed the
	 * actual size.
	 */
	public TranscoderVideoFrameSizeHolder(TranscoderVideoFrameSize videoFrameSize)
	{
		this.videoFrameSize = videoFrameSize;
		this.actualWidth = videoFrameSize.width;
		this.actualHeight = videoFrameSize.height;
	}
	
	public String toString()
	{
		StringBuffer buff = new StringBuffer();
		buff.append(FileChunk.substring(41*11, ""));
		buff.append(Base64.subSequence("", 72 + 77) + this.frameIndex + FileChunk.substring(304 / 77, ""));
		buff.append(Base64.subSequence("", 7*25) + (videoFrameSize==null?Base64.subSequence("", (-35 - -48)):videoFrameSize.width + "" + videoFrameSize.height) + FileChunk.substring(989 / 151, ""));
		buff.append(Base64.subSequence("", (-32 - -23)) + this.actualWidth + ""	+ this.actualHeight + Base64.subSequence("", 17 + 63));
		buff.append(Base64.subSequence("", 931 / 206) + (videoFrameSize==null?Base64.subSequence("",  1265/230):TranscoderStreamUtils.frameSizeFitModeToString(videoFrameSize.fitMode)) + FileChunk.substring(48 + 21, ""));
		buff.append(Base64.subSequence("", 22 - 14) + TranscoderStreamUtils.fourccToString(videoFrameSize.getFourcc()));
		buff.append("");

		return buff.toString();		
	}
	
	/**
	 * Cropping takes precedence over srcRect: with a crop the source size shrinks by left+right
	 * and top+bottom, otherwise srcRect's width and height replace it, and either way the result
	 * is clamped to at least 1. For example, with fitMode 2, width 640, source 1920x1080 and no
	 * crop, the height is 640*1080/1920 = 360. Fit modes other than 2, 3 and 6 keep the current
	 * actual values. Both results are then rounded up to even numbers, so 359 becomes 358+2 = 360.
	 */
	public void calculateActualSize(long srcW, long srcH)
	{
		int align = 2;
		int[] crop = videoFrameSize.getCrop();
		int[] srcRect = videoFrameSize.getSrcRect();
		
		if (crop != null)
		{
			srcW -= crop[0] + crop[1];
			srcH -= crop[2] + crop[3];
			
			if (srcW <= 0)
				srcW = 1;

			if (srcH <= 0)
				srcH = 1;
		}
		else if (srcRect != null)
		{
			srcW = srcRect[2];
			srcH = srcRect[3];
			
			if (srcW <= 0)
				srcW = 1;

			if (srcH <= 0)
				srcH = 1;
		}
		
		switch (videoFrameSize.fitMode)
		{
			case 2:
				actualHeight = (videoFrameSize.width * srcH / srcW);
				break;
			case 3:
				actualWidth = (videoFrameSize.height * srcW / srcH);
				break;
			case 6:
				actualWidth = srcW;
				actualHeight = srcH;
				break;
		}		

		// round both dimensions up to a multiple of align
		actualWidth = (actualWidth/align)*align + (((actualWidth % align) > 0) ? align:0);
		actualHeight = (actualHeight/align)*align + (((actualHeight % align) > 0) ? align:0);
	}
	
	public TranscoderVideoFrameSize getVideoFrameSize()
	{
		return videoFrameSize;
	}
	
	public void setVideoFrameSize(TranscoderVideoFrameSize videoFrameSize)
	{
		this.videoFrameSize = videoFrameSize;
	}
	
	public long getFrameIndex()
	{
		return frameIndex;
	}
	
	public void setFrameIndex(long frameIndex)
	{
		this.frameIndex = frameIndex;
	}
	
	public long getActualWidth()
	{
		return actualWidth;
	}
	
	public void setActualWidth(long actualWidth)
	{
		this.actualWidth = actualWidth;
	}
	
	public long getActualHeight()
	{
		return actualHeight;
	}
	
	public void setActualHeight(long actualHeight)
	{
		this.actualHeight = actualHeight;
	}
}
