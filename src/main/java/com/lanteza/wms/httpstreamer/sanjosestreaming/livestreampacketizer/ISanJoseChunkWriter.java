/*
 * Receives a fragment: startChunk opens it with a stream mode, codec ids and start time,
 * addToChunk appends packets and endChunk closes it at an end time, while codec info and metadata
 * are set apart and the isPacketize flags say which tracks it takes.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer;

import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;

public interface ISanJoseChunkWriter
{
	public void startChunk(int streamMode, int videoCodecId, int audioCodecId, long startTimecode);

	public void endChunk(long endTimecode);

	public void addToChunk(SanJosePacketHolder packetHolder);

	public void setMetaData(SanJosePacketHolder holder);

	public void setCodecInfoAudio(MediaCodecInfoAudio codecInfoAudio);

	public void setCodecInfoVideo(MediaCodecInfoVideo codecInfoVideo);

	public boolean isPacketizeAudio();

	public boolean isPacketizeVideo();

	public boolean isPacketizeData();
}
