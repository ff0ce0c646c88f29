/*
 * Implements ILiveReceiver without keeping packets. Each add*Data call only adds the slice length
 * to a per-type fill level, and get*Missing reports how much of the packet in progress is still to
 * come. Player-side queries answer empty, null or -1, and isPublishStreamReady always answers
 * true.
 */
package com.lanteza.wms.stream.live;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.stream.IMediaStream;

import java.util.ArrayList;
import java.util.List;

/**
 * NullLiveReceiver: a receiver that keeps nothing for players: it only counts how much of
 * the packet in progress it has got (audioLevel, videoLevel, dataLevel), so the stream can
 * ask what is missing. The live repeater receivers build on it.
 */
public class NullLiveReceiver implements ILiveReceiver
{
	protected IMediaStream stream = null;
	/**
	 * Counts the bytes of the audio packet in progress seen so far. It goes back to 0 once the
	 * packet's full size is reached, and also on resetTimecodes or close.
	 */
	protected int audioLevel = 0;
	protected int videoLevel = 0;
	protected int dataLevel = 0;
	/**
	 * -1 until setVideoCodecId is called.
	 */
	private int videoCodecId = -1;
	private int audioCodecId = -1;

	public NullLiveReceiver()
	{
	}

	public void init(IMediaStream stream)
	{
		this.stream = stream;
	}

	public void startAudioPacket()
	{
	}

	public void startVideoPacket()
	{
	}

	public void startDataPacket()
	{
	}

	/**
	 * For a 300-byte packet sent in slices of 128, 128 and 44 bytes, the level goes to 128, then
	 * 256, then 300, which reaches bytes and drops it to 0. The data bytes themselves are ignored.
	 */
	public void addAudioData(byte[] inputBuffer, int offset, int length, int bytes, long tc)
	{
		audioLevel += length;
		if (audioLevel >= bytes)
			audioLevel = 0;
	}

	public void addVideoData(byte[] inputBuffer, int offset, int length, int bytes, long tc)
	{
		videoLevel += length;
		if (videoLevel >= bytes)
			videoLevel = 0;
	}

	public void addDataData(byte[] inputBuffer, int offset, int length, int bytes, long tc)
	{
		dataLevel += length;
		if (dataLevel >= bytes)
			dataLevel = 0;
	}

	/**
	 * defVal is the full packet size, so after 128 of 300 bytes this returns 172; with nothing
	 * pending it returns defVal.
	 */
	public int getAudioMissing(int defVal)
	{
		return defVal - audioLevel;
	}

	public int getVideoMissing(int defVal)
	{
		return defVal - videoLevel;
	}

	public int getDataMissing(int defVal)
	{
		return defVal - dataLevel;
	}

	public void resetTimecodes()
	{
		audioLevel = 0;
		videoLevel = 0;
		dataLevel = 0;
	}

	public void flush()
	{
	}

	public void trim()
	{
	}

	public void close()
	{
		audioLevel = 0;
		videoLevel = 0;
		dataLevel = 0;
	}

	public void shutdown()
	{
	}

	public List<AMFPacket> getPlayPackets()
	{
		return new ArrayList<AMFPacket>();
	}

	public AMFPacket getLastKeyFrame()
	{
		return null;
	}

	public AMFPacket getLastPacket()
	{
		return null;
	}

	public long getMaxTimecode()
	{
		return -1;
	}

	public AMFPacket getAudioCodecConfigPacket(long tc)
	{
		return null;
	}

	public AMFPacket getVideoCodecConfigPacket(long tc)
	{
		return null;
	}

	public boolean isPublishStreamReady(boolean checkAudio, boolean checkVideo)
	{
		return true;
	}

	public int getVideoCodecId()
	{
		return videoCodecId;
	}

	public int getAudioCodecId()
	{
		return audioCodecId;
	}

	public void setVideoCodecId(int codecId)
	{
		this.videoCodecId = codecId;
	}

	public void setAudioCodecId(int codecId)
	{
		this.audioCodecId = codecId;
	}

	public void updateLoggingValues()
	{
	}
}
