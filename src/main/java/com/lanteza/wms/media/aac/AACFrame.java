package com.lanteza.wms.media.aac;

/**
 * The values of an AAC ADTS frame header or AudioSpecificConfig: audio object type, sampling
 * frequency index and rate, channel configuration and count, frame length (size) and the
 * number of raw data blocks less one (rdb).
 */
public class AACFrame
{
	public static final int SAMPLES_PER_BLOCK = 1024;

	private int profileObjectType = 0;
	private int rateIndex = 0;
	private int sampleRate = 0;
	private int channelIndex = 0;
	private int channels = 0;
	private int size = 0;
	/**
	 * Stored as the block count less one, so 0 means one block.
	 */
	private int rdb = 0;
	private boolean errorBitsAbsent = true;

	public AACFrame()
	{
	}

	public int getProfileObjectType()
	{
		return profileObjectType;
	}

	public void setProfileObjectType(int profileObjectType)
	{
		this.profileObjectType = profileObjectType;
	}

	public int getRateIndex()
	{
		return rateIndex;
	}

	public void setRateIndex(int rateIndex)
	{
		this.rateIndex = rateIndex;
	}

	public int getSampleRate()
	{
		return sampleRate;
	}

	public void setSampleRate(int sampleRate)
	{
		this.sampleRate = sampleRate;
	}

	public int getChannelIndex()
	{
		return channelIndex;
	}

	public void setChannelIndex(int channelIndex)
	{
		this.channelIndex = channelIndex;
	}

	public int getChannels()
	{
		return channels;
	}

	public void setChannels(int channels)
	{
		this.channels = channels;
	}

	public int getSize()
	{
		return size;
	}

	public void setSize(int size)
	{
		this.size = size;
	}

	public int getRdb()
	{
		return rdb;
	}

	public void setRdb(int rdb)
	{
		this.rdb = rdb;
	}

	public boolean isErrorBitsAbsent()
	{
		return errorBitsAbsent;
	}

	public void setErrorBitsAbsent(boolean errorBitsAbsent)
	{
		this.errorBitsAbsent = errorBitsAbsent;
	}

	/**
	 * PCM samples the frame decodes to: 1024 per raw data block.
	 */
	public int getSampleCount()
	{
		// Example: rdb 0 gives 1024 samples, and rdb 3 gives 4 * 1024 = 4096.
		return (rdb + 1) * SAMPLES_PER_BLOCK;
	}

	public String toString()
	{
		// Shows rdb + 1 as the block count.
		return "{AACFrame: objectType:" + profileObjectType + " sampleRate:" + sampleRate + " channels:" + channels + " size:" + size + " blocks:" + (rdb + 1) + "}";
	}
}
