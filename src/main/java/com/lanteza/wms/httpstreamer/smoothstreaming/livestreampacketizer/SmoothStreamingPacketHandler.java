/*
 * Turns live FLV-style audio (AAC or MP3) and H.264 video packets into Smooth Streaming fragments
 * for the owning packetizer. handlePacket may first reorder packets through a sorter, then
 * handlePacketSorted reads codec configuration into the audio and video media info objects and
 * groups frames into a pending fragment per track: audio is cut by a target duration, video on key
 * frames subject to a minimum duration. Each accepted frame is handed to the packetizer at once,
 * and each closed fragment is queued. Once the queue holds more than readAheadSize fragments,
 * buildAudioFragmentHeaders or buildVideoFragmentHeaders writes a moof header for the oldest one,
 * using the start times and durations of the fragments after it. init must run before startStream,
 * because clearState calls into the packetizer.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.drm.playready.PlayReadyEncryptionResult;
import com.lanteza.wms.drm.playready.PlayReadyEncryptor;
import com.lanteza.wms.drm.playready.PlayReadySampleData;
import com.lanteza.wms.drm.playready.PlayReadyUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.h264.H264CodecConfigInfo;
import com.lanteza.wms.media.h264.H264CodecConfigParts;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.mp3.MP3Utils;
import com.lanteza.wms.rtp.depacketizer.RTPPacketFragment;
import com.lanteza.wms.rtp.depacketizer.RTPPacketFragmentList;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.live.LiveReceiverPacketSorter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javazoom.jl.decoder.buffered.MP3BufferedDecoder;
import javazoom.jl.decoder.buffered.MP3HeaderData;

public class SmoothStreamingPacketHandler
{

	/**
	 * AVC configuration split out of a video sequence header, or out of the stream's stored config
	 * packet; video frames are not packetized while this is null.
	 */
	protected H264CodecConfigParts h264CodecConfigPart = null;

	/**
	 * Filled from the AAC config or the first usable MP3 frame header; a non-null WaveFormatEx is
	 * what lets audio frames through, and the object is passed along with every audio fragment
	 * header.
	 */
	protected SmoothStreamingMediaInfoAudio mediaInfoAudio = new SmoothStreamingMediaInfoAudio();

	/**
	 * Filled from the AVC sequence header and from the first computed bitrate; passed along with
	 * every video fragment header.
	 */
	protected SmoothStreamingMediaInfoVideo mediaInfoVideo = new SmoothStreamingMediaInfoVideo();

	/**
	 * Fragment currently collecting video frames; null means the next accepted key or delta frame
	 * opens a new one.
	 */
	protected SmoothStreamingPendingFragment pendingVideoFragment = null;

	protected SmoothStreamingPendingFragment pendingAudioFragment = null;

	/**
	 * Closed fragments waiting for their header; entries stay until more than readAheadSize are
	 * queued, so the oldest can be described together with the fragments that follow it.
	 */
	protected List<SmoothStreamingPendingFragment> pendingVideoFragments = new ArrayList<SmoothStreamingPendingFragment>();

	protected List<SmoothStreamingPendingFragment> pendingAudioFragments = new ArrayList<SmoothStreamingPendingFragment>();

	/**
	 * Set by clearState and cleared by the first key frame; resetStream leaves it alone, so a
	 * reset mid-stream does not wait for another key frame.
	 */
	protected boolean waitingForKeyFrame = true;

	/**
	 * Last accepted timecode per track in 100 ns units; -1 means none yet, so the first packet
	 * after a reset is always accepted as the new baseline.
	 */
	protected long lastAdjAudioTimecode = -1;
	protected long lastAdjVideoTimecode = -1;

	/**
	 * Lets each backwards-timecode warning be logged once until the next reset.
	 */
	protected boolean lastAdjAudioTimecodeWarning = true;
	protected boolean lastAdjVideoTimecodeWarning = true;

	/**
	 * Consecutive packets rejected for going backwards; more than 10 on either track triggers
	 * resetStream.
	 */
	protected int lastAdjAudioTimecodeBackwardsCount = 0;
	protected int lastAdjVideoTimecodeBackwardsCount = 0;

	protected boolean videoExists = false;
	/**
	 * True after a key frame, false after a delta frame, and also cleared whenever an audio
	 * fragment closes.
	 */
	protected boolean videoHitKeyFrame = false;
	/**
	 * Key-frame breaks suppressed in a row because the fragment was still shorter than the
	 * minimum; the fourth one is allowed to break.
	 */
	protected int videoMinDurationSkipBreakCount = 0;

	protected LiveStreamPacketizerSmoothStreaming smoothStreamingPacketizer = null;

	protected PlayReadyEncryptor playReadyEncryptorAudio = null;
	protected PlayReadyEncryptor playReadyEncryptorVideo = null;
	
	/**
	 * Ring of the last three closed video fragment durations, used for a single duration log line
	 * after the third fragment.
	 */
	protected long[] fragmentDurations = new long[3];
	protected int fragmentDurationIndex = 0;
	
	protected LiveReceiverPacketSorter packetSorter = new LiveReceiverPacketSorter();

	/**
	 * Must be called before startStream or any packet handling; clearState and every fragment step
	 * dereference this packetizer.
	 */
	public void init(LiveStreamPacketizerSmoothStreaming smoothStreamingPacketizer)
	{
		this.smoothStreamingPacketizer = smoothStreamingPacketizer;
	}

	/**
	 * Full reset of handler state and of the packetizer's audio and video fragments, then logs the
	 * stream start.
	 */
	public void startStream(IMediaStream stream)
	{
		clearState();
		
		WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).info(FileChunk.substring(57 - 59, "")+smoothStreamingPacketizer.getContextStr()+""); 
	}

	/**
	 * Resets only timecode tracking, the suppression counter and the sorter; pending fragments,
	 * queued fragments, the key-frame wait and the duration ring survive. Any packets still held
	 * by the old sorter are dropped with it.
	 */
	public void resetStream(IMediaStream stream)
	{
		this.lastAdjAudioTimecode = -1;
		this.lastAdjVideoTimecode = -1;
		this.lastAdjAudioTimecodeWarning = true;
		this.lastAdjVideoTimecodeWarning = true;
		this.lastAdjAudioTimecodeBackwardsCount = 0;
		this.lastAdjVideoTimecodeBackwardsCount = 0;
		this.videoMinDurationSkipBreakCount = 0;
		this.packetSorter = new LiveReceiverPacketSorter();
	}

	/**
	 * Returns every per-stream field to its starting value and clears the packetizer's current
	 * audio and video fragments, so after this nothing from the previous stream is queued or
	 * pending.
	 */
	private final void clearState()
	{
		this.waitingForKeyFrame = true;
		this.lastAdjAudioTimecode = -1;
		this.lastAdjVideoTimecode = -1;
		this.lastAdjAudioTimecodeWarning = true;
		this.lastAdjVideoTimecodeWarning = true;
		this.lastAdjAudioTimecodeBackwardsCount = 0;
		this.lastAdjVideoTimecodeBackwardsCount = 0;
		this.videoMinDurationSkipBreakCount = 0;
		this.videoExists = false;
		this.videoHitKeyFrame = false;
		this.fragmentDurations = new long[3];
		this.fragmentDurationIndex = 0;
		this.packetSorter = new LiveReceiverPacketSorter();

		this.pendingAudioFragment = null;
		this.pendingVideoFragment = null;
		this.pendingAudioFragments.clear();
		this.pendingVideoFragments.clear();

		this.smoothStreamingPacketizer.clearFragmentAudio();
		this.smoothStreamingPacketizer.clearFragmentVideo();
	}

	/**
	 * Sums the gaps between consecutive frame timecodes plus the gap from the last frame to
	 * endTime100ns; a negative gap is replaced by the most recent non-negative gap, or 0 if none
	 * was seen. Example: frames at 0, 400000, 300000 with end 700000 give 400000, then -100000
	 * replaced by 400000, then 700000-300000 = 400000, for a total of 1200000. A fragment with no
	 * frames yields 0.
	 */
	public long recalculateDuration(SmoothStreamingPendingFragment pendingFragment,long endTime100ns)
	{
		long out = 0;
		long frameTimecode100ns = -1;
		long durationUse = 0;
		
		for(SmoothStreamingMediaPacket ssMediaPacket : pendingFragment.frames)
		{
			long timecode100ns = ssMediaPacket.getTimecode();
			if (frameTimecode100ns >= 0)
			{
				long duration100ns = timecode100ns - frameTimecode100ns;
				if (duration100ns < 0)
				{
					duration100ns = durationUse;
				}
				else
				{
					durationUse = duration100ns;
				}

				out += duration100ns;
			}
			
			frameTimecode100ns = timecode100ns;
		}

		if (frameTimecode100ns >= 0)
		{
			long duration100ns = endTime100ns-frameTimecode100ns;
			if (duration100ns < 0)
			{
				duration100ns = durationUse;
			}
			
			out += duration100ns;
		}
		
		return out;
	}

	// when a sort time is configured, packets are reordered by timecode before handling
	public void handlePacket(long arrivalTime, IMediaStream stream, AMFPacket packet)
	{
		// A sort time of zero or less bypasses the sorter, and each packet is handled immediately.
		if(smoothStreamingPacketizer.packetSortTime <= 0)
		{
			handlePacketSorted(arrivalTime, stream, packet);
		}
		else
		{
			// Every packet goes into the sorter first; whatever it releases for this arrival time
			// and sort window is handled in the order returned, which may be nothing on this call.
			packetSorter.addPacket(packet, arrivalTime);
		
			List<AMFPacket> list = packetSorter.getPackets(arrivalTime, smoothStreamingPacketizer.packetSortTime);
			if(list.size() > 0)
			{
				for(AMFPacket sortedPacket : list)
				{
					handlePacketSorted(arrivalTime, stream, sortedPacket);					
				}
			}
		}
	}

	/**
	 * Dispatches on the FLV tag type, 8 for audio and 9 for video; other types only reach the
	 * backwards-timecode check at the end.
	 */
	public void handlePacketSorted(long arrivalTime, IMediaStream stream, AMFPacket packet)
	{
		int type = packet.getType();

		int packetSize = packet.getSize();

		long timecode1000ns = packet.getAbsTimecode();
		// Multiplying by 10000 turns milliseconds into 100 ns units, e.g. 2000 becomes 20000000;
		// every fragment time below uses this scale.
		long timecode100ns = timecode1000ns * 10000L;

		// skipped packets still fall through to the backwards timecode check below
		processPacket:
		try
		{
			if (type == 8)
			{
				// Two bytes are the minimum to read the flags byte and the AAC packet type byte.
				if (packetSize >= 2)
				{
					byte[] packetBuf = packet.getData();
					int flags = packetBuf[0] & 0xff;
					int packetType = packetBuf[1] & 0xff;

					// only AAC (10) and MP3 (2) are handled
					int codecId = FLVUtils.getAudioCodec(flags);
					if (codecId != 10 && codecId != 2)
					{
						break processPacket;
					}

					// For AAC, packet type 0 is the sequence header, which only updates media
					// info; other non-raw types are ignored, and only raw frames (type 1) continue
					// to fragmenting.
					if (codecId == 10 && packetType != 1)
					{
						if (packetType == 0)
						{
							AACFrame aacFrame = AACUtils.decodeAACCodecConfig(packetBuf, 2);
							if (aacFrame != null)
							{
								this.mediaInfoAudio.setAudioSamplingRate(aacFrame.getSampleRate());
								this.mediaInfoAudio.setAudioChannels(aacFrame.getChannels());
								this.mediaInfoAudio.setAudioBitsPerSample(16);
								// Packet size is channels times two bytes of 16-bit samples, e.g.
								// 4 for stereo.
								this.mediaInfoAudio.setAudioPacketSize(aacFrame.getChannels() << 1);
							}

							this.mediaInfoAudio.setAudioFourCC(Base64.subSequence("", -40 - -38));
							this.mediaInfoAudio.setAudioTag(FileChunk.substring(33 * 51, ""));

							// The AudioSpecificConfig after the two FLV header bytes is converted
							// into the WaveFormatEx that gates audio output.
							byte[] waveFormatEX = AACUtils.codecConfigToWaveFormatEX(packetBuf, 2, packetSize - 2);
							this.mediaInfoAudio.setAudioWaveFormatEx(waveFormatEX);
						}
					}
					else
					{
						// MP3 media info is derived from the first frame whose header converts
						// successfully; while the conversion keeps returning null, every MP3
						// packet retries it.
						if (codecId == 2 && this.mediaInfoAudio.getAudioWaveFormatEx() == null)
						{
							// Needs the flags byte plus a full four-byte MPEG audio frame header.
							if (packetSize < 5)
							{
								break processPacket;
							}

							byte[] mp3FrameHeader = new byte[4];
							// For MP3 the frame header starts right after the single FLV flags
							// byte.
							System.arraycopy(packetBuf, 1, mp3FrameHeader, 0, mp3FrameHeader.length);

							byte[] waveFormatEX = MP3Utils.mp3FrameToWaveFormatEX(mp3FrameHeader);
							if (waveFormatEX != null)
								this.mediaInfoAudio.setAudioWaveFormatEx(waveFormatEX);

							// split up and read MP3 audio packet header
							MP3HeaderData mp3HeaderData = new MP3HeaderData();
							int frameHeaderBits = MP3BufferedDecoder.syncHeader((byte) 0x00, mp3FrameHeader, mp3HeaderData);
							if (frameHeaderBits != 0)
							{
								MP3BufferedDecoder.decodeHeader(frameHeaderBits, 0, mp3HeaderData);
								int channels = 2;
								int frequency = MP3BufferedDecoder.frequency(mp3HeaderData);
								// In the MPEG audio header, mode 3 is single channel; stereo,
								// joint stereo and dual channel all map to two channels.
								switch (mp3HeaderData.h_mode)
								{
									case 0:
										channels = 2;
										break;
									case 1:
										channels = 2;
										break;
									case 2:
										channels = 2;
										break;
									case 3:
										channels = 1;
										break;
								}

								this.mediaInfoAudio.setAudioSamplingRate(frequency);
								this.mediaInfoAudio.setAudioChannels(channels);
								this.mediaInfoAudio.setAudioBitsPerSample(16);
								this.mediaInfoAudio.setAudioPacketSize(channels << 1);
							}

							this.mediaInfoAudio.setAudioFourCC(FileChunk.substring(45 * 3, ""));
							// Layer decides the audio tag, and layers below 3 are also logged as a
							// warning with the layer's object type.
							this.mediaInfoAudio.setAudioTag(mp3HeaderData.h_layer < 3 ? FileChunk.substring(-5 - 46, "") : Base64.subSequence("", 5 * 11));
							if (mp3HeaderData.h_layer < 3)
							{
								String audioLayerName = FileChunk.substring(748 / 235, "") + MP3Utils.layerToObjectType(mp3HeaderData.h_layer);
								WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).warn(Base64.subSequence("", 63 * 23) + stream.getContextStr() + FileChunk.substring(722 / 108, "") + audioLayerName + FileChunk.substring(1099 / 218, ""));
							}
						}

						// verify we've got what we need.  
						if (this.mediaInfoAudio.getAudioWaveFormatEx() == null)
						{
							// Raw audio is dropped until a WaveFormatEx exists, e.g. AAC frames
							// that arrive before their sequence header.
							break processPacket;
						}

						if (this.pendingAudioFragment != null)
						{
							boolean hasDurationExceeded = false;
							// check end fragment conditions here.
							if (this.pendingAudioFragment.startTime >= 0 && (timecode100ns < this.pendingAudioFragment.startTime || (timecode100ns - this.pendingAudioFragment.startTime) > (smoothStreamingPacketizer.smoothFragmentTargetAudioDuration * 10000)))
							{
								hasDurationExceeded = true;
							}

							if (hasDurationExceeded)
							{
								this.videoHitKeyFrame = false;

								// Duration is measured up to this packet's timecode; the negative
								// case comes from the backwards branch of the test above and falls
								// back to recalculateDuration.
								this.pendingAudioFragment.duration = timecode100ns - this.pendingAudioFragment.startTime;
								if (this.pendingAudioFragment.duration < 0)
								{
									this.pendingAudioFragment.duration = this.recalculateDuration(this.pendingAudioFragment, timecode100ns);
								}
								
								// Queue first, then end the packetizer's fragment, then build
								// headers, so the just-closed fragment can serve as read-ahead for
								// older ones.
								pendingAudioFragments.add(this.pendingAudioFragment);

								this.smoothStreamingPacketizer.endFragmentAudio(this.pendingAudioFragment.startTime, timecode100ns);
								
								Map<Long, SmoothStreamingFragmentHeader> headers = buildAudioFragmentHeaders(pendingAudioFragments);

								Iterator<Long> iterator = headers.keySet().iterator();
								while (iterator.hasNext())
								{
									long key = iterator.next();
									SmoothStreamingFragmentHeader header = headers.get(key);
									// Each header is keyed by the start time of the fragment it
									// describes, the same key used for that fragment's media
									// packets.
									this.smoothStreamingPacketizer.setFragmentAudioHeader(key, header, this.mediaInfoAudio);
								}					
								headers.clear();

								this.pendingAudioFragment = null;
							}
						}

						// start new fragment if no fragment is pending
						if (this.pendingAudioFragment == null)
						{
							// A fresh fragment's start time is taken from the packet that opens
							// it, and the packetizer fragment is started with that same time.
							this.pendingAudioFragment = new SmoothStreamingPendingFragment();
							if (this.pendingAudioFragment.startTime == -1)
								this.pendingAudioFragment.startTime = timecode100ns;

							this.smoothStreamingPacketizer.startFragmentAudio(this.pendingAudioFragment.startTime);

							if (this.smoothStreamingPacketizer.playReadyEncryptorAudio != null)
							{
								// Per-fragment sample data is only kept when the packetizer has an
								// audio encryptor.
								this.pendingAudioFragment.playReadySampleData = new PlayReadySampleData();
							}
						}

						// sanity check data we're about to append
						if (this.lastAdjAudioTimecode >= 0 && timecode100ns < this.lastAdjAudioTimecode)
						{
							if (this.lastAdjAudioTimecodeWarning)
							{
								WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).warn(FileChunk.substring(93 + 126, "") + smoothStreamingPacketizer.getContextStr() + FileChunk.substring(985 / 190, "") + timecode100ns + "" + lastAdjAudioTimecode);
								this.lastAdjAudioTimecodeWarning = false;
							}

							this.lastAdjAudioTimecodeBackwardsCount++;
						}
						else
						{
							this.lastAdjAudioTimecode = timecode100ns;
							this.lastAdjAudioTimecodeBackwardsCount = 0;

							// setup location where audio data begins in the packet
							int audioPacketStart = (codecId == 10) ? 2 : 1;

							SmoothStreamingMediaPacket ssMediaPacket = new SmoothStreamingMediaPacket();
							ssMediaPacket.setType(8);
							ssMediaPacket.setTimecode(timecode100ns);

							if (this.smoothStreamingPacketizer.playReadyEncryptorAudio != null)
							{
								// With encryption, the encryptor's fragments become the packet's
								// data and the result is recorded for the fragment's sample data;
								// otherwise the clear payload is referenced in place from the
								// packet buffer.
								PlayReadyEncryptionResult playReadyEncryptionResult = PlayReadyUtils.encryptAudio(this.smoothStreamingPacketizer.playReadyEncryptorAudio, packetBuf, audioPacketStart, packetSize - audioPacketStart);
								if (playReadyEncryptionResult != null)
								{
									ssMediaPacket.setFragmentList(playReadyEncryptionResult.getFragments());
									this.pendingAudioFragment.playReadySampleData.add(playReadyEncryptionResult);
								}
							}
							else
							{
								ssMediaPacket.getFragmentList().addPacketFragment(new RTPPacketFragment(packetBuf, audioPacketStart, packetSize - audioPacketStart));
							}

							// The packet goes to the packetizer at once, keyed by the fragment
							// start, and is also kept in frames for the later header build and
							// bitrate estimate.
							this.smoothStreamingPacketizer.addFragmentAudioMediaPacket(this.pendingAudioFragment.startTime, ssMediaPacket);

							this.pendingAudioFragment.frames.add(ssMediaPacket);
							this.pendingAudioFragment.size += ssMediaPacket.getSize();
						}
					}

				}
			}
			else if (type == 9)
			{
				// Five bytes cover the flags byte, the AVC packet type and the three-byte
				// composition time offset; the payload starts at offset 5.
				if (packetSize >= 5)
				{
					byte[] packetBuf = packet.getData();
					int flags = packetBuf[0] & 0xff;
					int packetType = packetBuf[1] & 0xff;
					int codecId = FLVUtils.getVideoCodec(flags);

					// only H.264 (7) is handled
					if (codecId != 7)
					{
						break processPacket;
					}

					// AVC packet type 0 is the sequence header; other non-NALU types such as end
					// of sequence are ignored.
					if (codecId == 7 && packetType != 1)
					{
						if (packetType == 0)
						{
							h264CodecConfigPart = H264Utils.breakApartAVCC(packetBuf, 5, packetSize - 5);

							// break apart AVC header to get the video dimensions
							H264CodecConfigInfo h264CodecConfigInfo = H264Utils.decodeAVCC(packetBuf, 5);

							if (h264CodecConfigPart != null)
							{
								// The split configuration is converted to the codec private data
								// advertised for the video track.
								byte[] codecPrivateData = H264Utils.configPartsToSmoothPrivateData(h264CodecConfigPart);
								this.mediaInfoVideo.setVideoCodecPrivateData(codecPrivateData);
							}

							this.mediaInfoVideo.setVideoWidth(h264CodecConfigInfo.width);
							this.mediaInfoVideo.setVideoHeight(h264CodecConfigInfo.height);
							this.mediaInfoVideo.setDisplayWidth(h264CodecConfigInfo.displayWidth);
							this.mediaInfoVideo.setDisplayHeight(h264CodecConfigInfo.displayHeight);
							this.mediaInfoVideo.setVideoFourCC(FileChunk.substring(-10 - 59, ""));
						}

					}
					else
					{
						// Frame type 1 is a key frame; any other value is handled as a delta
						// frame.
						int frameType = FLVUtils.getFrameType(flags);

						int cttsOffset = 0;

						this.videoExists = true;

						if (codecId == 7 && packetSize >= 5)
							cttsOffset = FLVUtils.getVideoTimecodeOffset(packetBuf) * 10000;

						// if waiting for key frame, then skip until we find a key frame
						if (this.waitingForKeyFrame && frameType != 1)
						{
							break processPacket;
						}

						if (frameType == 1)
							this.videoHitKeyFrame = true;
						else
							this.videoHitKeyFrame = false;

						this.waitingForKeyFrame = false;

						// verify we've got the codec config parts
						if (h264CodecConfigPart == null)
						{
							// fall back to the sequence header stored on the stream
							AMFPacket seqHdrPacket = stream.getVideoCodecConfigPacket(timecode1000ns);
							if (seqHdrPacket != null)
							{
								h264CodecConfigPart = H264Utils.breakApartAVCC(seqHdrPacket.getData(), 5, seqHdrPacket.getSize() - 5);
							}
						}

						// If no configuration can be found, frames after the first key frame are
						// dropped, because waitingForKeyFrame is already false.
						if (h264CodecConfigPart != null)
						{
							if (this.pendingVideoFragment != null)
							{
								boolean bBreakFragment = false;

								// start new fragment when we have 1 or more frames and this frame is a key frame
								if (frameType == 1 && this.pendingVideoFragment.frames.size() > 0)
								{
									bBreakFragment = true;
								}

								// end fragment conditions
								if (bBreakFragment && this.smoothStreamingPacketizer.smoothMinimumVideoFragmentDuration > 0)
								{
									// Suppresses the break when the fragment is still shorter than
									// the minimum; e.g. with a 1000 ms minimum (10000000) a key
									// frame 5000000 after the start is skipped. The counter only
									// resets on a real break, so the fourth short key frame in a
									// row breaks anyway, and a duration of zero or less never
									// suppresses.
									long duration = timecode100ns - this.pendingVideoFragment.startTime;
									if (duration > 0 && duration < (this.smoothStreamingPacketizer.smoothMinimumVideoFragmentDuration * 10000))
									{
										this.videoMinDurationSkipBreakCount++;
										if (this.videoMinDurationSkipBreakCount < 4)
											bBreakFragment = false;
									}
								}

								if (bBreakFragment)
								{
									// As with audio, a negative span falls back to summing the
									// frame gaps.
									this.pendingVideoFragment.duration = timecode100ns - this.pendingVideoFragment.startTime;
									if (this.pendingVideoFragment.duration < 0)
									{
										this.pendingVideoFragment.duration = this.recalculateDuration(this.pendingVideoFragment, timecode100ns);
									}

									pendingVideoFragments.add(this.pendingVideoFragment);

									this.smoothStreamingPacketizer.endFragmentVideo(this.pendingVideoFragment.startTime, timecode100ns);
									this.videoMinDurationSkipBreakCount = 0;
									
									// The index keeps growing and is only reset by clearState, so
									// it equals the array length once, after the third closed
									// fragment, and the summary below is logged once per stream
									// start.
									this.fragmentDurations[this.fragmentDurationIndex % this.fragmentDurations.length] = this.pendingVideoFragment.duration;
									this.fragmentDurationIndex++;
									if(this.fragmentDurationIndex == this.fragmentDurations.length)
									{
										String outStr = "";
										
										boolean shortDurations = true;
										for(int x=0; x<this.fragmentDurations.length; x++)
										{
											if(x > 0)
												outStr += "";
											
											// Integer division by 1000000 then division by 10
											// gives seconds truncated to tenths, e.g. 41999999
											// becomes 41 and then 4.1.
											double fragmentSeconds = this.fragmentDurations[x]/1000000L;
											fragmentSeconds /= 10.0;
											
											// Any of the three durations at 4.1 s or more turns
											// the summary from an info into a warning.
											if(fragmentSeconds >= 4.1)
												shortDurations = false;
											
											outStr += fragmentSeconds+"";
										}
										
										if(shortDurations)
											WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).info(FileChunk.substring(-48 - -53, "") + smoothStreamingPacketizer.getContextStr() + FileChunk.substring(3 - -8, "") + outStr+"");
										else
											WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).warn(Base64.subSequence("", 37 + 4) + smoothStreamingPacketizer.getContextStr() + Base64.subSequence("", 13 * 15) + outStr+"");
									}
											
									//Store video header when we hit next fragment
									Map<Long, SmoothStreamingFragmentHeader> headers = buildVideoFragmentHeaders(pendingVideoFragments);
									Iterator<Long> iterator = headers.keySet().iterator();
									while (iterator.hasNext())
									{
										long key = iterator.next();
										SmoothStreamingFragmentHeader header = headers.get(key);
										this.smoothStreamingPacketizer.setFragmentVideoHeader(key, header, mediaInfoVideo);
									}					
									headers.clear();

									this.pendingVideoFragment = null;
								}
							}

							// start new fragment if no fragment is pending
							if (this.pendingVideoFragment == null)
							{
								this.pendingVideoFragment = new SmoothStreamingPendingFragment();
								if (this.pendingVideoFragment.startTime == -1)
									this.pendingVideoFragment.startTime = timecode100ns;

								// Uses the same timecode that became the pending fragment's start
								// time.
								this.smoothStreamingPacketizer.startFragmentVideo(timecode100ns);

								if (this.smoothStreamingPacketizer.playReadyEncryptorVideo != null)
								{
									this.pendingVideoFragment.playReadySampleData = new PlayReadySampleData();
								}
							}

							// sanity check data we're about to append
							if (this.lastAdjVideoTimecode >= 0 && timecode100ns < this.lastAdjVideoTimecode)
							{
								if (this.lastAdjVideoTimecodeWarning)
								{
									WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).warn(FileChunk.substring(-53 - -54, "") + smoothStreamingPacketizer.getContextStr() + FileChunk.substring(23 + 74, "") + timecode100ns + "" + lastAdjVideoTimecode);
									this.lastAdjVideoTimecodeWarning = false;
								}

								this.lastAdjVideoTimecodeBackwardsCount++;
							}
							else
							{
								this.lastAdjVideoTimecode = timecode100ns;
								this.lastAdjVideoTimecodeBackwardsCount = 0;

								RTPPacketFragmentList ssFragmentList = null;

								// media version 2 and up takes the NAL units as they are, older versions need delimited NAL units
								if(this.smoothStreamingPacketizer.smoothStreamingMediaMajorVersion >= 2)
								{
									if (this.smoothStreamingPacketizer.playReadyEncryptorVideo != null)
									{
										PlayReadyEncryptionResult playReadyEncryptionResult = PlayReadyUtils.encryptVideo(this.smoothStreamingPacketizer.playReadyEncryptorVideo, packetBuf, 5,
												packetSize - 5, this.smoothStreamingPacketizer.smoothPlayReadyH264ClearSize);
										if (playReadyEncryptionResult != null)
										{
											ssFragmentList = playReadyEncryptionResult.getFragments();
											this.pendingVideoFragment.playReadySampleData.add(playReadyEncryptionResult);
										}
									}
									else
									{
										ssFragmentList = new RTPPacketFragmentList();
										ssFragmentList.addPacketFragment(new RTPPacketFragment(packetBuf, 5, packetSize - 5));
									}
								}
								else
								{
									// Older media versions get the payload rebuilt as delimited
									// NAL units, with the frame type and configuration parts
									// passed along.
									ssFragmentList = H264Utils.breakH264PacketIntoDelimitedNALUnits(packetBuf, 5, packetSize - 5, frameType, h264CodecConfigPart);									
								}								
								
								// add to the list of frames for the pending fragment
								if (ssFragmentList != null)
								{
									SmoothStreamingMediaPacket ssMediaPacket = new SmoothStreamingMediaPacket();
									ssMediaPacket.setType(9);
									ssMediaPacket.getFragmentList().addPacketFragments(ssFragmentList);
									ssMediaPacket.setTimecode(timecode100ns);
									ssMediaPacket.setCTTS(cttsOffset);
									ssMediaPacket.setFrameType(frameType);

									// Sent to the packetizer keyed by the fragment start, and kept
									// in frames for header building.
									this.smoothStreamingPacketizer.addFragmentVideoMediaPacket(this.pendingVideoFragment.startTime, ssMediaPacket);

									this.pendingVideoFragment.frames.add(ssMediaPacket);
									this.pendingVideoFragment.size += ssFragmentList.size();
								}
							}
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			// Any exception ends handling of this packet, is logged, and still falls through to
			// the backwards-timecode check.
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).error(Base64.subSequence("", 55 - 20) + e.toString());
			e.printStackTrace();
		}

		// On the 11th consecutive rejected packet on either track, the counts are logged and
		// timecode tracking is reset so the next packet sets a new baseline.
		if (this.lastAdjAudioTimecodeBackwardsCount > 10 || this.lastAdjVideoTimecodeBackwardsCount > 10)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).warn(Base64.subSequence("", 912 / 173) + smoothStreamingPacketizer.getContextStr() + FileChunk.substring(959 / 154, "") + lastAdjAudioTimecodeBackwardsCount + "" + lastAdjVideoTimecodeBackwardsCount + Base64.subSequence("", 57 * 25));
			this.lastAdjAudioTimecodeBackwardsCount = 0;
			this.lastAdjVideoTimecodeBackwardsCount = 0;
			this.resetStream(stream);
		}
	}
	
	/**
	 * Returns bits per second over all given fragments; e.g. 500000 bytes over 20000000 units (2
	 * s) gives 500000*8*10000000/20000000 = 2000000. A total duration of zero or less returns 0.
	 */
	private final int calculateBitrate(List<SmoothStreamingPendingFragment> fragments)
	{
		int Bps = 0;

		long duration100ns = 0;
		long bytes = 0;
		for(SmoothStreamingPendingFragment f : fragments)
		{
			duration100ns += f.duration;
			bytes += f.size;
		}

		if (duration100ns > 0)
		{
			Bps = (int)((bytes*8*10000000)/duration100ns);
		}	
		
		return Bps;
	}
	
	/**
	 * Drains the queue down to readAheadSize entries, building one header per removed fragment,
	 * keyed by its start time. Each header uses the next fragment's start as its end time and the
	 * following readAheadSize fragments' start times and durations as look-ahead.
	 */
	private final Map<Long, SmoothStreamingFragmentHeader> buildVideoFragmentHeaders(List<SmoothStreamingPendingFragment> fragments)
	{
		Map<Long, SmoothStreamingFragmentHeader> out = new HashMap<Long, SmoothStreamingFragmentHeader>();
		
		while (fragments.size() > smoothStreamingPacketizer.readAheadSize)
		{
			// The bitrate is estimated over all queued fragments, read-ahead ones included, until
			// a positive value has been stored once.
			if(this.mediaInfoVideo.getVideoBitrate() <= 0)
			{	
				int Bps = calculateBitrate(fragments);
				if (Bps > 0)
				{
					WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).info(Base64.subSequence("", 84 + 123) + smoothStreamingPacketizer.getContextStr() + FileChunk.substring(51 * 19, "")	+ Bps);
					this.mediaInfoVideo.setVideoBitrate(Bps);
				}
			}

			try
			{
				// get fragment
				SmoothStreamingPendingFragment fragment = fragments.remove(0);

				// get fragment end time from the start time of the next fragment in the read ahead cache
				long endTimecode100ns = fragments.get(0).startTime;

				SmoothStreamingFragmentWriterContext context = new SmoothStreamingFragmentWriterContext();

				SmoothStreamingFragmentWriterMedia media = new SmoothStreamingFragmentWriterMedia();
				media.packets = fragment.frames;
				media.lastTimecode = endTimecode100ns;
				media.timescale = 1;
				media.playReadySampleData = fragment.playReadySampleData;
				// Sample data is flushed before the writer sizes and writes the PlayReady atom
				// from it.
				if(media.playReadySampleData != null)
					media.playReadySampleData.flush();
				
				media.startTimecode = fragment.startTime;
				media.duration = fragment.duration;
				
				
				media.readAheadDurations = new long[smoothStreamingPacketizer.readAheadSize];
				media.readAheadStartTimes = new long[smoothStreamingPacketizer.readAheadSize];

				// The loop guard ensured more than readAheadSize entries before removal, so at
				// least readAheadSize remain and these reads stay in range.
				for (int x = 0; x < smoothStreamingPacketizer.readAheadSize; x++)
				{
					media.readAheadStartTimes[x] = fragments.get(x).startTime;
					media.readAheadDurations[x] = fragments.get(x).duration;
				}

				int fragmentSize = SmoothStreamingFragmentWriter.getFragmentSize(media, false);
				int mediaSize = SmoothStreamingFragmentWriter.getMediaSize(media);
				byte fragmentBuffer[] = new byte[fragmentSize];

				// write fragment header
				int destOff = 0;
				// Each writer call returns the next offset; the start and stop calls must pair up
				// so that traf nests inside moof and the optional PlayReady atom sits inside traf.
				destOff = SmoothStreamingFragmentWriter.writeStartMOOF(fragmentBuffer, destOff, context);
				destOff = SmoothStreamingFragmentWriter.writeAtomMFHD(fragmentBuffer, destOff, context, media);
				destOff = SmoothStreamingFragmentWriter.writeStartTRAF(fragmentBuffer, destOff, context);
				destOff = SmoothStreamingFragmentWriter.writeAtomTFHD(fragmentBuffer, destOff, context, media);
				destOff = SmoothStreamingFragmentWriter.writeAtomTRUN(fragmentBuffer, destOff, context, media);
				destOff = SmoothStreamingFragmentWriter.writeAtomSDTP(fragmentBuffer, destOff, context, media);
				if (media.playReadySampleData != null)
					destOff = SmoothStreamingFragmentWriter.writeAtomPlayReadyTrackUUID(fragmentBuffer, destOff, context, media);

				destOff = SmoothStreamingFragmentWriter.writeAtomUUID(fragmentBuffer, destOff, context, media);
				destOff = SmoothStreamingFragmentWriter.writeStopTRAF(fragmentBuffer, destOff, context);
				destOff = SmoothStreamingFragmentWriter.writeStopMOOF(fragmentBuffer, destOff, context);
				destOff = SmoothStreamingFragmentWriter.writeStartMDAT(fragmentBuffer, destOff, context);

				// The mdat header is sized by mediaSize, but no sample bytes are written into this
				// buffer; the samples already went to the packetizer as media packets.
				destOff = SmoothStreamingFragmentWriter.writeStopMDAT(fragmentBuffer, destOff, context, mediaSize);

				SmoothStreamingFragmentHeader header = new SmoothStreamingFragmentHeader();			
				RTPPacketFragment fragmentData = new RTPPacketFragment(fragmentBuffer, 0, fragmentSize);
				header.setHeaderData(fragmentData);

				out.put(new Long(fragment.startTime), header);
			}
			catch (Exception e)
			{
				// The fragment was already removed from the queue, so on failure it gets no header
				// and the loop continues with the rest.
				WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).error(FileChunk.substring(357 / 75, "") + e.toString());
				e.printStackTrace();
			}
		}

		return(out);
	}
	
	/**
	 * Same draining and header layout as the video builder, with the bitrate stored on the audio
	 * media info instead.
	 */
	private final Map<Long, SmoothStreamingFragmentHeader> buildAudioFragmentHeaders(List<SmoothStreamingPendingFragment> fragments)
	{
		Map<Long, SmoothStreamingFragmentHeader> out = new HashMap<Long, SmoothStreamingFragmentHeader>();

		while (fragments.size() > smoothStreamingPacketizer.readAheadSize)
		{
			// Computed over every queued audio fragment until a positive bitrate has been stored
			// once.
			if(this.mediaInfoAudio.getAudioBitrate() <= 0)
			{		
				int Bps = calculateBitrate(fragments);
				if (Bps > 0)
				{
					WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).info(Base64.subSequence("", 381 / 82) + smoothStreamingPacketizer.getContextStr() + FileChunk.substring(35 - -25, "")	+ Bps);
					this.mediaInfoAudio.setAudioBitrate(Bps);
				}
			}

			try
			{
				// get fragment
				SmoothStreamingPendingFragment fragment = fragments.remove(0);

				// get fragment end time from the start time of the next fragment in the read ahead cache
				long endTimecode100ns = fragments.get(0).startTime;

				SmoothStreamingFragmentWriterContext context = new SmoothStreamingFragmentWriterContext();

				SmoothStreamingFragmentWriterMedia media = new SmoothStreamingFragmentWriterMedia();
				media.packets = fragment.frames;
				media.lastTimecode = endTimecode100ns;
				media.timescale = 1;
				media.playReadySampleData = fragment.playReadySampleData;
				if(media.playReadySampleData != null)
					media.playReadySampleData.flush();

				media.startTimecode = fragment.startTime;
				media.duration = fragment.duration;
				media.readAheadDurations = new long[smoothStreamingPacketizer.readAheadSize];
				media.readAheadStartTimes = new long[smoothStreamingPacketizer.readAheadSize];

				for (int x = 0; x < smoothStreamingPacketizer.readAheadSize; x++)
				{
					media.readAheadStartTimes[x] = fragments.get(x).startTime;
					media.readAheadDurations[x] = fragments.get(x).duration;
				}

				int fragmentSize = SmoothStreamingFragmentWriter.getFragmentSize(media, false);
				int mediaSize = SmoothStreamingFragmentWriter.getMediaSize(media);

				byte fragmentBuffer[] = new byte[fragmentSize];

				// write fragment header
				int destOff = 0; 
				destOff = SmoothStreamingFragmentWriter.writeStartMOOF(fragmentBuffer, destOff, context);
				destOff = SmoothStreamingFragmentWriter.writeAtomMFHD(fragmentBuffer, destOff, context, media);
				destOff = SmoothStreamingFragmentWriter.writeStartTRAF(fragmentBuffer, destOff, context);
				destOff = SmoothStreamingFragmentWriter.writeAtomTFHD(fragmentBuffer, destOff, context, media);
				destOff = SmoothStreamingFragmentWriter.writeAtomTRUN(fragmentBuffer, destOff, context, media);
				destOff = SmoothStreamingFragmentWriter.writeAtomSDTP(fragmentBuffer, destOff, context, media);
				if (media.playReadySampleData != null)
					destOff = SmoothStreamingFragmentWriter.writeAtomPlayReadyTrackUUID(fragmentBuffer, destOff, context, media);
				destOff = SmoothStreamingFragmentWriter.writeAtomUUID(fragmentBuffer, destOff, context, media);
				destOff = SmoothStreamingFragmentWriter.writeStopTRAF(fragmentBuffer, destOff, context);
				destOff = SmoothStreamingFragmentWriter.writeStopMOOF(fragmentBuffer, destOff, context);
				destOff = SmoothStreamingFragmentWriter.writeStartMDAT(fragmentBuffer, destOff, context);

				destOff = SmoothStreamingFragmentWriter.writeStopMDAT(fragmentBuffer, destOff, context, mediaSize);

				SmoothStreamingFragmentHeader header = new SmoothStreamingFragmentHeader();			
				RTPPacketFragment fragmentData = new RTPPacketFragment(fragmentBuffer, 0, fragmentSize);
				header.setHeaderData(fragmentData);

				out.put(new Long(fragment.startTime), header);
			}
			catch (Exception e)
			{
				// A failure here leaves the removed audio fragment without a header while the
				// remaining queue is still processed.
				WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).error(FileChunk.substring(39 * 29, "") + e.toString());
				e.printStackTrace();
			}
		}

		return(out);
	}
	

}
