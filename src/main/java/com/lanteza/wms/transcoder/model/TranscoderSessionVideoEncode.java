/*
 * Holds the video settings of one destination encode: target width, height and frame rate, codec
 * info and a setup flag, plus frame skipping counters. Codec info, the skip count and the
 * key-frames-only flag are read and written under the encode's lock, which the base class lets an
 * owner replace through setLock. The remaining fields are plain and unsynchronized.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.wms.media.model.MediaCodecInfoVideo;

/**
 * The state of one video encode of a transcoder session (one destination): its encoded size and frame rate, its codec
 * info and the frame skipping that the behind filter asks for.
 */
public class TranscoderSessionVideoEncode extends TranscoderSessionEncodeBase
{
	private MediaCodecInfoVideo codecInfo = null;
	private int encoderWidth = 0;
	private int encoderHeight = 0;
	private double encoderFrameRate = 0;
	private boolean setup = false;
	private int skipFrameCount = 0;
	private int framesSkipped = 0;
	/**
	 * This class has no setter for this field, so isKeyFramesOnly always returns false.
	 */
	private boolean keyFramesOnly = false;

	public TranscoderSessionVideoEncode(String name)
	{
		super(name);
	}

	public MediaCodecInfoVideo getCodecInfo()
	{
		// Synchronizes on the current lock object, which after setLock may be a lock shared with
		// other objects.
		synchronized(lock)
		{
			return codecInfo;
		}
	}

	public void setCodecInfo(MediaCodecInfoVideo codecInfo)
	{
		synchronized(lock)
		{
			this.codecInfo = codecInfo;
		}
	}


	public void setEncoderWidth(int encoderWidth)
	{
		this.encoderWidth = encoderWidth;
	}


	public void setEncoderHeight(int encoderHeight)
	{
		this.encoderHeight = encoderHeight;
	}


	public void setEncoderFrameRate(double encoderFrameRate)
	{
		this.encoderFrameRate = encoderFrameRate;
	}

	public boolean isSetup()
	{
		return setup;
	}

	public void setSetup(boolean setup)
	{
		this.setup = setup;
	}

	public int getSkipFrameCount()
	{
		synchronized(lock)
		{
			return skipFrameCount;
		}
	}

	public void setSkipFrameCount(int skipFrameCount)
	{
		synchronized(lock)
		{
			this.skipFrameCount = skipFrameCount;
		}
	}

	public int getFramesSkipped()
	{
		return framesSkipped;
	}

	public void setFramesSkipped(int framesSkipped)
	{
		this.framesSkipped = framesSkipped;
	}

	public boolean isKeyFramesOnly()
	{
		synchronized(lock)
		{
			return keyFramesOnly;
		}
	}

}
