package com.lanteza.wms.transcoder.model;

/**
 * What the audio, video and data parts of a transcoder destination share: the destination they belong to, the codec
 * (TranscoderStream.TRANSCODING_PASSTHROUGH passes the source through, TRANSCODING_DISABLE drops the track), the
 * encoder implementation, the bitrate (or a bitrate expression from the template), the GPU and the stop logging flag.
 */
public abstract class TranscoderStreamDestinationBase
{
	protected TranscoderStreamDestination destination = null;
	protected int codec = TranscoderStream.TRANSCODING_PASSTHROUGH;
	protected int implementation = TranscoderStream.ENCODING_IMPLEMENTATION_DEFAULT;
	/**
	 * Zero until set. bitrateStr, when set, keeps the template's bitrate expression next to this
	 * value.
	 */
	protected int bitrate = 0;
	protected String bitrateStr = null;
	/**
	 * -1 until a GPU is chosen.
	 */
	protected int gpuId = -1;
	protected boolean logStop = false;

	public void init(TranscoderStreamDestination destination)
	{
		this.destination = destination;
	}

	public TranscoderStreamDestination getDestination()
	{
		return destination;
	}

	public int getCodec()
	{
		return codec;
	}

	public void setCodec(int codec)
	{
		this.codec = codec;
	}

	/**
	 * True only for TRANSCODING_PASSTHROUGH. TRANSCODING_DISABLE also leaves the decoder out, but
	 * it is not a pass-through.
	 */
	public boolean isPassTrough()
	{
		return codec == TranscoderStream.TRANSCODING_PASSTHROUGH;
	}

	public int getImplementation()
	{
		return implementation;
	}

	public void setImplementation(int implementation)
	{
		this.implementation = implementation;
	}

	public int getBitrate()
	{
		return bitrate;
	}

	public void setBitrate(int bitrate)
	{
		this.bitrate = bitrate;
	}


	public void setBitrateStr(String bitrateStr)
	{
		this.bitrateStr = bitrateStr;
	}

	public int getGPUID()
	{
		return gpuId;
	}

	public void setGPUID(int gpuId)
	{
		this.gpuId = gpuId;
	}

	public synchronized boolean isLogStop()
	{
		return logStop;
	}

	public synchronized void setLogStop(boolean logStop)
	{
		this.logStop = logStop;
	}

	/**
	 * Sets the stop logging flag.
	 *
	 * @return the flag before it was set (false the first time, when the start of the encode is logged)
	 */
	public synchronized boolean getAndSetLogStop()
	{
		// Reading and setting happen under one lock, so only the first caller sees false.
		boolean wasSet = logStop;
		logStop = true;
		return wasSet;
	}
}
