/*
 * Declares the step that turns buffered DVR packets into DvrChunk objects. There is one method
 * each for audio, video and data packets within a fragment, and one for a single onMetadata AMF
 * packet, which is placed by its own start timecode against the DVR start timecode.
 */
package com.lanteza.wms.dvr;

import com.lanteza.wms.amf.AMFPacket;

public interface IDvrPacketConverter
{
	public DvrChunk createDvrAudioChunk(long dvrStartTimecode, int currentFragmentId, int fragmentDuration, DvrPacketHolder holder);
	public DvrChunk createDvrVideoChunk(long dvrStartTimecode, int currentFragmentId, int fragmentDuration, DvrPacketHolder holder);
	public DvrChunk createDvrDataChunk(long dvrStartTimecode, int currentFragmentId, int fragmentDuration, DvrPacketHolder holder);
	public DvrChunk createDvrOnMetadataChunk(long dvrStartTimecode, long packetStartTimecode, AMFPacket packet);
}
