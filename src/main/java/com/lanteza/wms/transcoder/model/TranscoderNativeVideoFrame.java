package com.lanteza.wms.transcoder.model;

/**
 * A video frame exchanged with the native transcoder layer: width, height and 4 bytes per pixel in B, G, R, A order.
 */
public class TranscoderNativeVideoFrame
{
	public int width = 0;
	public int height = 0;
	public byte[] bytes = null;
	/**
	 * -1 until a timecode is set.
	 */
	public long timecode = -1;

	public void setWidth(int width)
	{
		this.width = width;
	}

	public void setHeight(int height)
	{
		this.height = height;
	}

	public long getTimecode()
	{
		return timecode;
	}

	/**
	 * @return true if the frame has a size and holds the bytes of all its pixels
	 */
	public boolean isValid()
	{
		// Extra bytes beyond width*height*4 are allowed. For example, 640x360 needs at least
		// 921600 bytes.
		return width > 0 && height > 0 && bytes != null && bytes.length >= (width * height) * 4;
	}
}
