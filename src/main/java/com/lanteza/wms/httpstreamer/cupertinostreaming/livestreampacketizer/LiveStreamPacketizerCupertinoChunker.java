/*
 * Builds one VOD chunk from a list of packet holders. It picks TS or packed audio (MP3 or AAC)
 * mode, writes a header block and any header ID3 frames, then walks the packets in order. Audio
 * goes into groups of audioGroupCount, video frames become TS blocks (TS mode only), and data
 * packets become ID3 blocks. The remaining audio group and any footer ID3 frames close the chunk.
 * One CupertinoTSPacketizer is shared across calls, so continuity counters and codec config carry
 * over between chunks.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer;

import com.lanteza.util.FLVUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.IHTTPStreamerCupertinoIndex;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.IHTTPStreamerCupertinoIndexItem;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerApplicationContextCupertinoStreamer;
import com.lanteza.wms.media.mp3.model.idtags.ID3Frames;

import java.util.List;

/**
 * Fills a VOD chunk from the packets a media reader read for one index item: a TS chunk (PAT/PMT, video PES per frame,
 * audio PES per group of packets) or a packed audio chunk (ID3 timestamp tag, ADTS or MP3 frames).
 */
public class LiveStreamPacketizerCupertinoChunker
{
	/**
	 * Number of audio packets packed into one audio block or PES.
	 */
	private int audioGroupCount = LiveStreamPacketizerCupertino.AUDIOGROUPCOUNT;
	private CupertinoTSPacketizer tsPacketizer = new CupertinoTSPacketizer();

	public LiveStreamPacketizerCupertinoChunker()
	{
	}

	public void setAudioGroupCount(int audioGroupCount)
	{
		// Values below 1 become 1, for example 0 -> 1, which makes each audio packet its own
		// block.
		this.audioGroupCount = audioGroupCount < 1 ? 1 : audioGroupCount;
	}

	public void setForceH264BaselineProfile(boolean forceH264BaselineProfile)
	{
		tsPacketizer.setForceH264BaselineProfile(forceH264BaselineProfile);
	}

	public void fillChunk(HTTPStreamerApplicationContextCupertinoStreamer appContext, IHTTPStreamerCupertinoIndex index, IHTTPStreamerCupertinoIndexItem indexItem, boolean audioOnly,
			LiveStreamPacketizerCupertinoChunk chunk, List<CupertinoPacketHolder> packets, int videoCodec, int audioCodec, ID3Frames id3FramesHeader, ID3Frames id3FramesFooter)
	{
		int streamMode = LiveStreamPacketizerCupertino.STREAMMODE_TS;
		// Audio-only requests or a negative video codec give packed audio; codec 2 selects MP3 and
		// any other codec AAC.
		if (audioOnly || videoCodec < 0)
			streamMode = (audioCodec == 2) ? LiveStreamPacketizerCupertino.STREAMMODE_MP3 : LiveStreamPacketizerCupertino.STREAMMODE_AAC;
		chunk.setStreamMode(streamMode);
		// With no index, the chunk keeps no codec infos, and audio groups get no fallback AAC
		// config.
		if (index != null)
		{
			if (streamMode == LiveStreamPacketizerCupertino.STREAMMODE_TS)
				chunk.setCodecInfoVideo(index.getCodecInfoVideo());
			chunk.setCodecInfoAudio(index.getCodecInfoAudio());
		}

		// Fallback when no packet qualifies: the start in milliseconds times 90 gives 90 kHz
		// ticks, for example 1000 ms -> 90000.
		long startTimecode90 = chunk.getStartTimecode() * 90;
		for (CupertinoPacketHolder holder : packets)
		{
			// Video packets are skipped in packed modes because they are never written there;
			// audio and data packets qualify in every mode.
			if (holder.getPacket() != null && (holder.getPacket().getType() != 9 || streamMode == LiveStreamPacketizerCupertino.STREAMMODE_TS))
			{
				startTimecode90 = holder.getTimecode90();
				break;
			}
		}

		// chunk header
		if (streamMode == LiveStreamPacketizerCupertino.STREAMMODE_TS)
			addBlock(chunk, tsPacketizer.getTSHeader(videoCodec, audioCodec), 0);
		else
			addBlock(chunk, tsPacketizer.getAudioID3TagHeader(startTimecode90), 0);
		// Header ID3 frames go right after the header block, stamped with the chunk start.
		addID3Frames(chunk, streamMode, id3FramesHeader, startTimecode90);

		// Example: with a count of 3 and 7 audio packets, this yields blocks of 3, 3 and 1, with
		// the last one flushed after the loop. Video in between does not flush a group, so an
		// audio block can land after later video frames.
		CupertinoPacketHolder audioGroup = null;
		for (CupertinoPacketHolder holder : packets)
		{
			AMFPacket packet = holder.getPacket();
			if (packet == null)
				continue;
			int type = packet.getType();
			holder.setType(type);
			holder.setTimecode(packet.getAbsTimecode());
			if (type == 8)
			{
				holder.setCodec(FLVUtils.getAudioCodec(packet));
				holder.setCodecConfig(FLVUtils.isAudioCodecConfig(packet));
				if (audioGroup == null)
				{
					// The group takes the codec of its first packet and the index's audio codec
					// info, which the packetizer reads as AAC config when no config packet has
					// been seen.
					audioGroup = new CupertinoPacketHolder();
					audioGroup.setType(8);
					audioGroup.setCodec(holder.getCodec());
					if (index != null)
						audioGroup.setCodecInfo(index.getCodecInfoAudio());
				}
				audioGroup.addHolder(holder);
				if (audioGroup.getPacketCount() >= audioGroupCount)
				{
					addAudio(chunk, streamMode, audioGroup);
					audioGroup = null;
				}
			}
			else if (type == 9)
			{
				if (streamMode != LiveStreamPacketizerCupertino.STREAMMODE_TS)
					continue;
				if (FLVUtils.isVideoCodecConfig(packet))
				{
					// Updates SPS/PPS and NAL length size in the shared packetizer and writes no
					// block; key frames without parameter sets use what was stored here.
					tsPacketizer.videoCodecConfigIngest(packet);
					continue;
				}
				holder.setCodec(FLVUtils.getVideoCodec(packet));
				holder.setKey(FLVUtils.isVideoKeyFrame(packet));
				byte[] block = tsPacketizer.videoPacketToTS(holder);
				// A null block (packet too short or no NAL units) leaves the counts unchanged.
				if (block != null)
				{
					chunk.incVideoCount();
					if (holder.isKey())
						chunk.incVideoKeyCount();
					addBlock(chunk, block, holder.getDataLen());
				}
			}
			else if (type == 18 || type == 15)
			{
				// The listener fills these frames; if it adds none, addID3Frames drops them.
				ID3Frames id3Frames = new ID3Frames();
				if (appContext != null)
					appContext.notifyVODListenerOnFillChunkDataPacket(index, indexItem, chunk, audioOnly, packet, id3Frames);
				addID3Frames(chunk, streamMode, id3Frames, holder.getTimecode90());
			}
		}
		if (audioGroup != null)
			addAudio(chunk, streamMode, audioGroup);

		// Footer frames are also stamped with the start timecode, not the end.
		addID3Frames(chunk, streamMode, id3FramesFooter, startTimecode90);
	}

	private void addAudio(LiveStreamPacketizerCupertinoChunk chunk, int streamMode, CupertinoPacketHolder audioGroup)
	{
		byte[] block = null;
		if (streamMode == LiveStreamPacketizerCupertino.STREAMMODE_MP3)
			block = tsPacketizer.audioPacketsToMP3(audioGroup.getHolders());
		else if (streamMode == LiveStreamPacketizerCupertino.STREAMMODE_AAC)
			block = tsPacketizer.audioPacketsToAAC(audioGroup.getHolders());
		else
			block = tsPacketizer.audioPacketsToTS(audioGroup.getHolders());
		// A group holding only AAC config packets, or nothing writable, gives null, so audioCount
		// is not raised.
		if (block != null)
		{
			chunk.incAudioCount();
			addBlock(chunk, block, audioGroup.getDataLen());
		}
	}

	private void addID3Frames(LiveStreamPacketizerCupertinoChunk chunk, int streamMode, ID3Frames id3Frames, long timecode90)
	{
		if (id3Frames == null || id3Frames.isEmpty())
			return;
		byte[] block = null;
		// Both packed modes, MP3 included, get a bare ID3 tag, and timecode90 is not used there.
		if (streamMode == LiveStreamPacketizerCupertino.STREAMMODE_TS)
			block = tsPacketizer.dataPacketsToTS(id3Frames, timecode90);
		else
			block = tsPacketizer.dataPacketsToAAC(id3Frames);
		addBlock(chunk, block, 0);
	}

	private static void addBlock(LiveStreamPacketizerCupertinoChunk chunk, byte[] block, int dataLen)
	{
		// A null block adds nothing, and its dataLen is not counted either.
		if (block == null)
			return;
		chunk.addBlock(block, 0, block.length);
		chunk.incDataSize(dataLen);
	}
}
