/*
 * Works on an MP4 track in two passes that share the cursor under one lock. indexEntry walks every
 * sample from time zero. On the first sample of each type it describes the codec. It then starts a
 * new fragment when a video key frame, or any audio sample, comes at least one fragment duration
 * after the open fragment's start, and it closes the previous fragment at that sample. It then
 * estimates bitrates and adds the fragments that overlap the play window to the entry.
 * readFragment seeks to a fragment's start sample and copies that type's samples until the
 * fragment's end. The video config that indexing stores is what lets readFragment split video
 * samples into NAL units.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.file;

import com.lanteza.util.FLVUtils;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingMediaInfoAudio;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingMediaInfoVideo;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingMediaPacket;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.h264.H264CodecConfigParts;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.mediareader.h264.H264Cursor;
import com.lanteza.wms.mediareader.h264.H264ReadAheadPacket;
import com.lanteza.wms.mediareader.h264.H264StreamPosition;
import com.lanteza.wms.mediareader.h264.MediaReaderH264;
import com.lanteza.wms.mediareader.h264.atom.QTAtomstbl;
import com.lanteza.wms.mediareader.h264.atom.QTAtomtrak;
import com.lanteza.wms.rtp.depacketizer.RTPPacketFragment;
import com.lanteza.wms.rtp.depacketizer.RTPPacketFragmentList;

import java.util.ArrayList;
import java.util.List;

/**
 * MP4 reader of the "smooth" fragment format: cuts a track into fragments (video on key frames,
 * audio by time), describes the track for the manifest and reads a fragment's samples.
 * Fragment times are in 100ns units.
 */
public class MediaReaderH264Smooth extends MediaReaderH264
{
	/**
	 * Set by describeVideo during indexing and read by readFragment; while it is null, video
	 * samples are sent as one piece.
	 */
	private H264CodecConfigParts codecConfigParts = null;

	public void indexEntry(HTTPStreamerSmoothStreamerIndexEntry entry)
	{
		synchronized(lock)
		{
			try
			{
				// Without a cursor the entry is left as it was.
				if (cursor == null)
					return;

				// The fragment duration and the play window are in milliseconds; they are scaled
				// by 10000 wherever they are compared with fragment times.
				long fragDuration = entry.getFragmentDuration();
				long playStart = entry.getPlayStart() > 0 ? entry.getPlayStart() : 0;
				// A play duration of zero or less gives -1, which clip reads as "to the end of the
				// track".
				long playEnd = entry.getPlayDuration() > 0 ? playStart + entry.getPlayDuration() : -1;
				long trackDurationMs = this.duration;

				SmoothStreamingMediaInfoVideo infoVideo = entry.getMediaInfoVideo();
				SmoothStreamingMediaInfoAudio infoAudio = entry.getMediaInfoAudio();
				// Milliseconds times 10000 give 100ns units, e.g. 60000 ms becomes 600,000,000.
				infoVideo.setVideoTrackDuration(trackDurationMs * 10000L);
				infoAudio.setAudioTrackDuration(trackDurationMs * 10000L);

				QTAtomtrak videoTrack = container == null ? null : container.getMoovAtom().getVideoTrack(trackIndexVideo);
				QTAtomstbl videoStbl = videoTrack == null ? null : videoTrack.getMdiaAtom().getMinfAtom().getStblAtom();
				if (videoStbl != null)
				{
					infoVideo.setVideoWidth(videoStbl.getFrameWidth());
					infoVideo.setVideoHeight(videoStbl.getFrameHeight());
					infoVideo.setDisplayWidth(videoStbl.getDisplayWidth());
					infoVideo.setDisplayHeight(videoStbl.getDisplayHeight());
				}
				if (container != null && container.getMoovAtom().getPlayReadyInfo() != null)
					entry.setPlayReadyMediaInfo(container.getMoovAtom().getPlayReadyInfo());

				// Rewinds audio, video and data to timecode 0 and clears the end flags, so the
				// loop walks the whole file whatever an earlier read left behind.
				setStreamPosition(new H264StreamPosition(cursor.audioTimecodeToSample(0), cursor.videoTimecodeToSample(0), cursor.dataTimecodeToSample(0)));
				cursor.resetVideoAtEnd();
				cursor.resetAudioAtEnd();

				long videoBytes = 0;
				long audioBytes = 0;
				SmoothStreamerIndexBaseFrag videoFrag = null;
				SmoothStreamerIndexBaseFrag audioFrag = null;
				List<SmoothStreamerIndexBaseFrag> videoFrags = new ArrayList<SmoothStreamerIndexBaseFrag>();
				List<SmoothStreamerIndexBaseFrag> audioFrags = new ArrayList<SmoothStreamerIndexBaseFrag>();
				while (!cursor.isAtEnd())
				{
					int type = cursor.getCurrentType();
					long timecode = cursor.getTimeMillis();
					long sample = cursor.getSample();
					if (type == H264Cursor.TYPE_VIDEO && entry.isVideo())
					{
						// The codec is described while no video bytes have been counted yet, which
						// is at the first video sample unless that sample is empty.
						if (videoBytes == 0)
							describeVideo(infoVideo, getVideoCodecConfig(getSampleDesc(cursor, sample, type)));
						videoBytes += cursor.getSize();
						// With a 2000 ms fragment duration and key frames at 0, 1000, 2000 and
						// 3500 ms, fragments open only at 0 and 2000. The first fragment ends at
						// 2000 ms, with the 2000 ms key frame as its lastSample, a bound that
						// readFragment excludes.
						if (cursor.isKeyFrame() && (videoFrag == null || (timecode * 10000L - videoFrag.timecode) >= fragDuration * 10000L))
						{
							if (videoFrag != null)
							{
								videoFrag.endTimecode = timecode * 10000L;
								videoFrag.lastSample = sample;
							}
							videoFrag = new SmoothStreamerIndexBaseFrag(timecode * 10000L, -1, sample, -1);
							videoFrags.add(videoFrag);
						}
					}
					else if (type == H264Cursor.TYPE_AUDIO && entry.isAudio())
					{
						if (audioBytes == 0)
							describeAudio(infoAudio, getAudioCodecConfig(getSampleDesc(cursor, sample, type)));
						audioBytes += cursor.getSize();
						// Audio has no key-frame condition, so its fragments open at the first
						// sample at or past each fragment duration.
						if (audioFrag == null || (timecode * 10000L - audioFrag.timecode) >= fragDuration * 10000L)
						{
							if (audioFrag != null)
							{
								audioFrag.endTimecode = timecode * 10000L;
								audioFrag.lastSample = sample;
							}
							audioFrag = new SmoothStreamerIndexBaseFrag(timecode * 10000L, -1, sample, -1);
							audioFrags.add(audioFrag);
						}
					}
					cursor.moveNextSample();
				}

				// Bytes × 8 × 1000 / ms gives bits per second, e.g. 1,250,000 bytes over 10,000 ms
				// gives 1,000,000. A zero duration skips this step, which avoids dividing by zero.
				if (trackDurationMs > 0)
				{
					infoVideo.setVideoBitrate((int)(videoBytes * 8 * 1000 / trackDurationMs));
					infoAudio.setAudioBitrate((int)(audioBytes * 8 * 1000 / trackDurationMs));
				}

				for (SmoothStreamerIndexBaseFrag frag : clip(videoFrags, playStart, playEnd))
					entry.addVideoFrag(frag);
				for (SmoothStreamerIndexBaseFrag frag : clip(audioFrags, playStart, playEnd))
					entry.addAudioFrag(frag);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(MediaReaderH264Smooth.class).error("MediaReaderH264Smooth.indexEntry: " + e.toString());
			}
		}
	}

	/**
	 * @return the fragments that overlap the play window (milliseconds; playEnd -1: to the end)
	 */
	public static List<SmoothStreamerIndexBaseFrag> clip(List<SmoothStreamerIndexBaseFrag> frags, long playStart, long playEnd)
	{
		// Fragments come in cursor order, so a fragment starting at or after the play end ends the
		// scan. For a 5000–8000 ms window and 2 s fragments, the fragments at 0 and 2000 are
		// skipped, those at 4000 and 6000 are kept, and the scan stops at 8000. An open last
		// fragment (end -1) is never skipped for the start.
		List<SmoothStreamerIndexBaseFrag> out = new ArrayList<SmoothStreamerIndexBaseFrag>();
		for (SmoothStreamerIndexBaseFrag frag : frags)
		{
			if (frag.endTimecode >= 0 && frag.endTimecode <= playStart * 10000L)
				continue;
			if (playEnd >= 0 && frag.timecode >= playEnd * 10000L)
				break;
			out.add(frag);
		}
		return out;
	}

	private final void describeVideo(SmoothStreamingMediaInfoVideo infoVideo, byte[] config)
	{
		if (config == null)
			return;
		try
		{
			// If this throws, the field keeps its previous value; private data is set only when
			// the config parses.
			codecConfigParts = H264Utils.breakApartAVCC(config, 0, config.length);
			if (codecConfigParts != null)
				infoVideo.setVideoCodecPrivateData(H264Utils.configPartsToSmoothPrivateData(codecConfigParts));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaReaderH264Smooth.class).warn("MediaReaderH264Smooth.describeVideo: " + e.toString());
		}
	}

	private final void describeAudio(SmoothStreamingMediaInfoAudio infoAudio, byte[] config)
	{
		// Audio is described only when the reader's audio codec is 10; for any other codec the
		// info is left as it was.
		if (config == null || audioCodec != 10)
			return;
		try
		{
			AACFrame aacFrame = AACUtils.decodeAACCodecConfig(config, 0);
			if (aacFrame != null)
			{
				infoAudio.setAudioSamplingRate(aacFrame.getSampleRate());
				infoAudio.setAudioChannels(aacFrame.getChannels());
				infoAudio.setAudioBitsPerSample(16);
				// The packet size is two bytes per channel (16 bits), so stereo gives 4.
				infoAudio.setAudioPacketSize(aacFrame.getChannels() << 1);
			}
			// The wave format is set even if the frame decode returned null.
			infoAudio.setAudioWaveFormatEx(AACUtils.codecConfigToWaveFormatEX(config, 0, config.length));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaReaderH264Smooth.class).warn("MediaReaderH264Smooth.describeAudio: " + e.toString());
		}
	}

	/**
	 * Reads the samples of one fragment of the track (8 audio, 9 video).
	 */
	public List<SmoothStreamingMediaPacket> readFragment(HTTPStreamerSmoothStreamerIndexEntry entry, int type, SmoothStreamerIndexBaseFrag frag)
	{
		// On no cursor the list is empty; on an exception the packets read so far are returned.
		List<SmoothStreamingMediaPacket> packets = new ArrayList<SmoothStreamingMediaPacket>();
		synchronized(lock)
		{
			try
			{
				if (cursor == null)
					return packets;

				// A fragment start of 20,000,000 (100ns units) seeks to 2000 ms.
				long startMillis = frag.timecode / 10000L;
				// For video, all three positions move, the video to the fragment's own start
				// sample and audio and data to the matching time; for audio, only the audio sample
				// moves.
				if (type == H264Cursor.TYPE_VIDEO)
					setStreamPosition(new H264StreamPosition(cursor.audioTimecodeToSample(cursor.audioTimeMillisToTimecode(startMillis)), frag.startSample, cursor.dataTimecodeToSample(cursor.dataTimeMillisToTimecode(startMillis))));
				else
					cursor.setAudioSample(frag.startSample);
				cursor.resetVideoAtEnd();
				cursor.resetAudioAtEnd();

				while (!cursor.isAtEnd())
				{
					int curType = cursor.getCurrentType();
					long sample = cursor.getSample();
					long timecode = cursor.getTimeMillis() * 10000L;
					if (curType == type)
					{
						// Both bounds are exclusive: the sample or time that starts the next
						// fragment is not read here.
						if (frag.lastSample >= 0 && sample >= frag.lastSample)
							break;
						if (frag.endTimecode >= 0 && timecode >= frag.endTimecode)
							break;

						H264ReadAheadPacket raPacket = getReadAheadPacket(type, sample);
						int dataLen = raPacket == null ? 0 : (int)raPacket.getSize();
						// Samples with no read-ahead packet or a zero size are skipped, with no
						// packet added.
						if (dataLen > 0)
						{
							// The bytes are copied out of the read-ahead buffer so each packet
							// owns its data.
							byte[] data = new byte[dataLen];
							System.arraycopy(raPacket.getBuffer(), raPacket.boffset, data, 0, dataLen);

							SmoothStreamingMediaPacket packet = new SmoothStreamingMediaPacket();
							packet.setType(type);
							packet.setTimecode(timecode);
							if (type == H264Cursor.TYPE_VIDEO)
							{
								int frameType = cursor.isKeyFrame() ? FLVUtils.FLV_KFRAME : FLVUtils.FLV_PFRAME;
								packet.setFrameType(frameType);
								packet.setCTTS(cursor.getCTTSMillis() * 10000L);
								RTPPacketFragmentList nalUnits = null;
								// Samples are split into delimited NAL units only below major
								// version 2 and only once the config parts are known; otherwise
								// the sample is added as one fragment.
								if (entry.getSmoothStreamingMediaMajorVersion() < 2 && codecConfigParts != null)
									nalUnits = H264Utils.breakH264PacketIntoDelimitedNALUnits(data, 0, dataLen, frameType, codecConfigParts);
								if (nalUnits != null)
									packet.getFragmentList().addPacketFragments(nalUnits);
								else
									packet.getFragmentList().addPacketFragment(new RTPPacketFragment(data, 0, dataLen));
							}
							else
							{
								packet.setFrameType(FLVUtils.FLV_KFRAME);
								packet.getFragmentList().addPacketFragment(new RTPPacketFragment(data, 0, dataLen));
							}
							packets.add(packet);
						}
					}
					cursor.moveNextSample();
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(MediaReaderH264Smooth.class).error("MediaReaderH264Smooth.readFragment: " + e.toString());
			}
		}
		return packets;
	}
}
