/*
 * Routes a published live stream's incoming bytes and queries to one ILiveReceiver. Publish-side
 * calls feed packet starts and data slices to the receiver, and player-side calls read play
 * packets, key frames, codec config packets and timecodes back from it. init must run first unless
 * a subclass has already set the receiver, because every other method dereferences liveReceiver.
 */
package com.lanteza.wms.stream.live;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.stream.IMediaStreamMetaDataProvider;
import com.lanteza.wms.stream.MediaStream;
import com.lanteza.wms.stream.MediaStreamMap;

import java.util.List;

/**
 * MediaStreamLiveAbstract: a stream that is published live: what is published into it goes
 * to its live receiver (a LiveReceiver unless a subclass set another before init) and its
 * players read the packets from there.
 */
public abstract class MediaStreamLiveAbstract extends MediaStream
{
	/**
	 * A subclass sets this before init to replace the default LiveReceiver; otherwise it stays
	 * null until init.
	 */
	protected ILiveReceiver liveReceiver = null;

	public void init(MediaStreamMap streams, int src, WMSProperties properties)
	{
		super.init(streams, src, properties);
		// A LiveReceiver is made only when a subclass has not already supplied a receiver.
		if (liveReceiver == null)
			liveReceiver = new LiveReceiver();
		liveReceiver.init(this);
		// A receiver that can also supply metadata is registered as the stream's metadata
		// provider; one that cannot leaves the provider as it was.
		if (liveReceiver instanceof IMediaStreamMetaDataProvider)
			setMetaDataProvider((IMediaStreamMetaDataProvider)liveReceiver);
	}

	public void startAudioPacket()
	{
		liveReceiver.startAudioPacket();
	}

	public void startVideoPacket()
	{
		liveReceiver.startVideoPacket();
	}

	public void startDataPacket()
	{
		liveReceiver.startDataPacket();
	}

	/**
	 * The inherited audioSize and audioTC go along with the slice, so the receiver knows the full
	 * size and timecode of the audio packet in progress.
	 */
	public void addAudioData(byte[] audioData, int offset, int size)
	{
		liveReceiver.addAudioData(audioData, offset, size, audioSize, audioTC);
	}

	public void addVideoData(byte[] videoData, int offset, int size)
	{
		liveReceiver.addVideoData(videoData, offset, size, videoSize, videoTC);
	}

	public void addDataData(byte[] dataData, int offset, int size)
	{
		liveReceiver.addDataData(dataData, offset, size, dataSize, dataTC);
	}

	/**
	 * The receiver subtracts what it already has of the packet in progress from audioSize;
	 * NullLiveReceiver, for example, answers 172 for a 300-byte packet after 128 bytes have
	 * arrived.
	 */
	public int getAudioMissing()
	{
		return liveReceiver.getAudioMissing(audioSize);
	}

	public int getVideoMissing()
	{
		return liveReceiver.getVideoMissing(videoSize);
	}

	public int getDataMissing()
	{
		return liveReceiver.getDataMissing(dataSize);
	}

	/** sends what is still pending to the players (at the end of a publish) */
	public void publish()
	{
		liveReceiver.flush();
	}

	public void trim()
	{
		liveReceiver.trim();
	}

	public void flush()
	{
		liveReceiver.flush();
	}

	public void stopPublishing()
	{
		liveReceiver.close();
	}

	/**
	 * The receiver is shut down before the base stream.
	 */
	public void shutdown()
	{
		liveReceiver.shutdown();
		super.shutdown();
	}

	public List<AMFPacket> getPlayPackets()
	{
		return liveReceiver.getPlayPackets();
	}

	public AMFPacket getLastKeyFrame()
	{
		return liveReceiver.getLastKeyFrame();
	}

	public AMFPacket getLastPacket()
	{
		return liveReceiver.getLastPacket();
	}

	public long getMaxTimecode()
	{
		return liveReceiver.getMaxTimecode();
	}

	public AMFPacket getAudioCodecConfigPacket(long targetTC)
	{
		return liveReceiver.getAudioCodecConfigPacket(targetTC);
	}

	public AMFPacket getVideoCodecConfigPacket(long targetTC)
	{
		return liveReceiver.getVideoCodecConfigPacket(targetTC);
	}

	public boolean isPublishStreamReady(boolean noVideo, boolean noAudio)
	{
		return liveReceiver.isPublishStreamReady(noVideo, noAudio);
	}

	public int getPublishVideoCodecId()
	{
		return liveReceiver.getVideoCodecId();
	}

	public int getPublishAudioCodecId()
	{
		return liveReceiver.getAudioCodecId();
	}

	public void setPublishVideoCodecId(int videoCodecId)
	{
		liveReceiver.setVideoCodecId(videoCodecId);
	}

	public void setPublishAudioCodecId(int audioCodecId)
	{
		liveReceiver.setAudioCodecId(audioCodecId);
	}

	/**
	 * Only a publishing stream has its receiver update logging values.
	 */
	public void updateLoggingValues()
	{
		super.updateLoggingValues();
		if (!isPlay())
			liveReceiver.updateLoggingValues();
	}
}
