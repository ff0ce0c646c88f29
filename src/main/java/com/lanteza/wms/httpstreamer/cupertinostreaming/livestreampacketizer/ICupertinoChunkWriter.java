package com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer;

import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;

/**
 * Receives the chunk events of a CupertinoPacketHandler: start/end of a chunk, the packet holders and codec changes.
 */
public interface ICupertinoChunkWriter
{
	/**
	 * Reports whether this writer wants audio packets; the video and data variants below work the
	 * same way.
	 */
	public boolean isPacketizeAudio();

	public boolean isPacketizeVideo();

	public boolean isPacketizeData();

	public void setCodecInfoAudio(MediaCodecInfoAudio codecInfoAudio);

	public void setCodecInfoVideo(MediaCodecInfoVideo codecInfoVideo);

	/**
	 * Opens a chunk; the holders given to addToChunk belong to it until endChunk closes it at its
	 * timecode.
	 */
	public void startChunk(int streamMode, int audioCodec, int videoCodec, long timecode);

	public void endChunk(long timecode);

	public void addToChunk(CupertinoPacketHolder packetHolder);
}
