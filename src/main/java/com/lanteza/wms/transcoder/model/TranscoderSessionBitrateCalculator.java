/*
 * Measures source audio and video bitrates over one window of media time. Each audio or video
 * packet stretches the span from the first timecode seen to the highest one, and the bytes of
 * non-config packets are summed. Once the span reaches the window, both rates are fixed and later
 * packets are ignored until init starts over.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.util.FLVUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.stream.IMediaStream;

/**
 * Measures the source audio and video bitrates (bits per second) of the stream being transcoded over the first
 * seconds of its media (by packet timecode); codec config packets are not counted.
 */
public class TranscoderSessionBitrateCalculator
{
	public static final long DEFAULT_WINDOW_MS = 3000;

	private long windowMs = DEFAULT_WINDOW_MS;
	private boolean calculating = true;
	private long firstTimecode = -1;
	private long lastTimecode = -1;
	private long videoBytes = 0;
	private long audioBytes = 0;
	private long videoBitrate = -1;
	private long audioBitrate = -1;

	/**
	 * Both arguments go unused, and earlier bitrates stay in place until a new window completes.
	 */
	public void init(LiveStreamTranscoder liveStreamTranscoder, TranscoderStream transcoderStream)
	{
		calculating = true;
		firstTimecode = -1;
		lastTimecode = -1;
		videoBytes = 0;
		audioBytes = 0;
	}

	public boolean isCalculating()
	{
		return calculating;
	}

	public void handlePacket(IMediaStream stream, AMFPacket packet)
	{
		if (!calculating)
			return;

		int type = packet.getType();
		if (type != 8 && type != 9)
			return;

		long timecode = packet.getAbsTimecode();
		if (firstTimecode < 0)
			firstTimecode = timecode;
		if (timecode > lastTimecode)
			lastTimecode = timecode;

		if (type == 8 && !FLVUtils.isAudioCodecConfig(packet))
			audioBytes += packet.getSize();
		else if (type == 9 && !FLVUtils.isVideoCodecConfig(packet))
			videoBytes += packet.getSize();

		long duration = lastTimecode - firstTimecode;
		if (duration >= windowMs)
		{
			// For example, 375000 video bytes over a 3000 ms span give 375000 * 8 * 1000 / 3000 =
			// 1000000 bits per second.
			videoBitrate = (videoBytes * 8 * 1000) / duration;
			audioBitrate = (audioBytes * 8 * 1000) / duration;
			calculating = false;
		}
	}

	public long getVideoBitrate()
	{
		return videoBitrate;
	}

	public long getAudioBitrate()
	{
		return audioBitrate;
	}

}
