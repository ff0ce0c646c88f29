package com.lanteza.wms.media.model;

/**
 * Picture size, display size and frame rate decoded from a video codec configuration.
 */
public interface ICodecConfigInfoVideo
{
	/**
	 * Codec id in FLV numbering, e.g. 7 for H.264.
	 */
	public int getCodec();

	public int getFrameWidth();

	public int getFrameHeight();

	public int getDisplayWidth();

	public int getDisplayHeight();

	public double getFrameRate();
}
