/*
 * Declares a chunk-by-chunk sink for DVR packets. startChunk takes data, video and audio codec ids
 * and a timecode, addToChunk takes packet holders, and endChunk takes video and audio timecodes.
 * The canRecord methods say which packet kinds it accepts.
 */
package com.lanteza.wms.dvr;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;

public interface IDvrPacketWriter
{
	public boolean canRecordAudio();
	public boolean canRecordVideo();
	public boolean canRecordData();
	public void startChunk(int dataCodec, int videoCodec, int audioCodec, long realTimecode);
	public void endChunk(long videoTimecode, long audioTimecode);
	public void addToChunk(DvrPacketHolder packetHolder);
	public void setCodecInfoAudio(MediaCodecInfoAudio codecInfoAudio);
	public void setCodecInfoVideo(MediaCodecInfoVideo codecInfoVideo);
	public void sendOnMetadata(long timecode, AMFPacket packet);
}
