/*
 * Builds segment indexes and fills segments for HTTP chunked streaming from a QuickTime-style
 * (moov, trak, stbl) file, using the inherited reader's cursor, container and read-ahead sample
 * access. indexFile reads track metadata into the index's codec info and bitrates. It then cuts
 * the timeline into index items: at video key frames when there are any, or at fixed time steps
 * otherwise. fillChunk later takes one item, walks the cursor sample by sample, wraps each sample
 * in an AMFPacket with a small header and a 90 kHz timestamp, and hands the list to a lazily
 * created chunker. Both public methods hold the inherited lock, and they share state that lasts
 * across calls: tuning settings, configuration flags and running audio timestamp counters.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.file;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerApplicationContextCupertinoStreamer;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.CupertinoPacketHolder;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertino;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoChunk;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoChunker;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerFileInfo;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.media.mp3.MP3Utils;
import com.lanteza.wms.media.mp3.model.idtags.ID3Frames;
import com.lanteza.wms.mediareader.h264.H264ReadAheadPacket;
import com.lanteza.wms.mediareader.h264.H264StreamPosition;
import com.lanteza.wms.mediareader.h264.MediaReaderH264;
import com.lanteza.wms.mediareader.h264.atom.AVCCData;
import com.lanteza.wms.mediareader.h264.atom.QTAtommoov;
import com.lanteza.wms.mediareader.h264.atom.QTAtomstbl;
import com.lanteza.wms.mediareader.h264.atom.QTAtomtrak;

import java.util.ArrayList;
import java.util.List;

import javazoom.jl.decoder.buffered.MP3BufferedDecoder;
import javazoom.jl.decoder.buffered.MP3HeaderData;

/**
 * The tuning values below start at built-in defaults and are replaced once by loadProperties. All
 * durations are in milliseconds.
 */
public class MediaReaderH264Cupertino extends MediaReaderH264 implements IMediaReaderCupertino
{

	/**
	 * Slack taken off the target. A key-frame item is closed once it reaches
	 * targetChunkDurationMillis minus this margin, so with the defaults any key frame 9500 ms or
	 * more past the item start ends it.
	 */
	private int chunkDurationMarginMillis = 500;
	private int targetChunkDurationMillis = 10000;
	/**
	 * A key frame within this distance of the requested play start, on either side, becomes the
	 * start. Otherwise the last key frame before the play start is used.
	 */
	private int keyFrameToleranceMillis = 500;
	/**
	 * Passed to the chunker only when getChunker first creates it.
	 */
	private int audioGroupCount = 3;
	
	/**
	 * Created lazily by getChunker and reused for every later chunk from this reader.
	 */
	private LiveStreamPacketizerCupertinoChunker chunker = null;
	
    /**
     * Cleared after the first loadProperties call, even when no application context exists, so
     * properties are read at most once per reader.
     */
    private boolean propertiesPending = true;
    /**
     * Cleared when fillChunk builds the first video configuration packet, so that configuration is
     * decoded only once.
     */
    private boolean videoConfigPending = true;
    /**
     * Cleared on the first audio configuration packet or the first MP3 data packet, so the
     * configuration decode and its log line run once.
     */
    private boolean audioConfigPending = true;
    
	/**
	 * Copied into the chunker when it is created; it also adds an info log at that point.
	 */
	private boolean forceBaselineProfile = false;
	
	/**
	 * Each setting is read first from the application properties and then from the app instance's
	 * HTTP streamer properties. Every getter receives the current value as its default, so a key
	 * that is present overrides what came before and an absent key leaves the value unchanged.
	 * Some settings are looked up under several keys in turn, with the same rule.
	 */
	private final void loadProperties(IHTTPStreamerCupertinoIndex index)
	{
		if (propertiesPending)
		{
			IHTTPStreamerApplicationContext appContext = index.getApplicationContext();
			// Without an application context the defaults stay in place, and the pending flag is
			// still cleared below.
			if (appContext != null)
			{
				WMSProperties props = appContext.getProperties();
				WMSProperties indexProps = appContext.getAppInstance().getHTTPStreamerProperties();
				
				chunkDurationMarginMillis = props.getPropertyInt(FileChunk.substring(47 - -27, ""), chunkDurationMarginMillis);
				chunkDurationMarginMillis = indexProps.getPropertyInt(FileChunk.substring(35 * 43, ""), chunkDurationMarginMillis);

				chunkDurationMarginMillis = props.getPropertyInt(FileChunk.substring(96 + 95, ""), chunkDurationMarginMillis);
				chunkDurationMarginMillis = indexProps.getPropertyInt(FileChunk.substring(-32 - 51, ""), chunkDurationMarginMillis);

				keyFrameToleranceMillis = props.getPropertyInt(Base64.subSequence("", 112 - 77), keyFrameToleranceMillis);
				keyFrameToleranceMillis = indexProps.getPropertyInt(Base64.subSequence("", 13 * 7), keyFrameToleranceMillis);
				
				targetChunkDurationMillis = props.getPropertyInt(FileChunk.substring(978 / 154, ""), targetChunkDurationMillis);
				targetChunkDurationMillis = indexProps.getPropertyInt(Base64.subSequence("", 802 / 197), targetChunkDurationMillis);
				
				targetChunkDurationMillis = props.getPropertyInt(FileChunk.substring(45 * 3, ""), targetChunkDurationMillis);
				targetChunkDurationMillis = indexProps.getPropertyInt(FileChunk.substring(816 / 249, ""), targetChunkDurationMillis);
				
				audioGroupCount = props.getPropertyInt(Base64.subSequence("", 3 * 15), audioGroupCount);
				audioGroupCount = indexProps.getPropertyInt(Base64.subSequence("", 26 + 74), audioGroupCount);
				audioGroupCount = props.getPropertyInt(FileChunk.substring(122 + 47, ""), audioGroupCount);
				audioGroupCount = indexProps.getPropertyInt(FileChunk.substring(25 * 5, ""), audioGroupCount);
				
				forceBaselineProfile = props.getPropertyBoolean(Base64.subSequence("", 55 * 59), forceBaselineProfile);
				
				forceBaselineProfile = props.getPropertyBoolean(Base64.subSequence("", 466 / 83), forceBaselineProfile);
				forceBaselineProfile = indexProps.getPropertyBoolean(FileChunk.substring(43 * 7, ""), forceBaselineProfile);
				forceBaselineProfile = indexProps.getPropertyBoolean(Base64.subSequence("", 57 * 45), forceBaselineProfile);
				
				audioTimingDebug = props.getPropertyBoolean(Base64.subSequence("", 17 * 35), audioTimingDebug);
				audioTimingDebug = indexProps.getPropertyBoolean(FileChunk.substring(15 * 9, ""), audioTimingDebug);
				
				mp3TimingDebug = props.getPropertyBoolean(FileChunk.substring(27 * 41, ""), mp3TimingDebug);
				mp3TimingDebug = indexProps.getPropertyBoolean(FileChunk.substring(7 - -24, ""), mp3TimingDebug);
			}
			propertiesPending = false;
		}
	}

	/**
	 * Index the file
	 */
	public void indexFile(IHTTPStreamerCupertinoIndex index)
	{
		// Settings must be loaded before the key frame scan below, which uses the target, the
		// margin and the tolerance.
		loadProperties(index);

		// lock the reader while generating an index
		synchronized (lock)
		{
			// Any exception during indexing is logged and swallowed. The index then keeps only
			// what was set before the failure.
			try
			{
				index.setAudioCodec(audioCodec);//audio codec of selected track
		
				// get the moov atom
				QTAtommoov moov = container.getMoovAtom();

				double audioDuration = 0;
				double videoDuration = 0;

				QTAtomtrak audioTrack = moov.getAudioTrack(trackIndexAudio);
				if (audioTrack != null)
				{
					// get the track duration scale
					long audioTimeScale = audioTrack.getMdiaAtom().getTimescale();
	
					// get the duration
					double trackDuration = ((double) audioTrack.getMdiaAtom().getDuration()) / ((double) audioTimeScale);
					
					long audioSize = cursor.audioGetTotalTrackSize();
	
					//set the audio bitrate
					if (trackDuration >= 0)
					{
						// Bitrate in bits per second, from the total sample bytes over the track
						// duration in seconds. For example, 1,000,000 bytes over 100 s gives
						// 80,000.
						index.setAudioBitrate((int)Math.round((((double)audioSize*8)/trackDuration)));
						audioDuration = trackDuration;
					}
				}
				
				// The sample table supplies channels and codec configuration. With no audio track,
				// the audio codec info is left untouched.
				QTAtomstbl audioStbl = audioTrack==null?null:audioTrack.getMdiaAtom().getMinfAtom().getStblAtom();
				
				if(audioStbl != null)
				{
					MediaCodecInfoAudio codecInfoAudio = index.getCodecInfoAudio();
					codecInfoAudio.setCodecId(audioCodec);
					codecInfoAudio.setAudioChannels(audioStbl.getAudioChannels());
					codecInfoAudio.setAudioSampleFrequency((int)audioTrack.getMdiaAtom().getTimescale());
					// These are default frame size and object type values. For codec id 10 they
					// are replaced below by values decoded from the stored configuration.
					codecInfoAudio.setAudioSamplesPerFrame(1024);
					if (audioCodec == 2)
						codecInfoAudio.setAudioObjectType(34);
					else
						codecInfoAudio.setAudioObjectType(2);

					AVCCData avcCData = audioStbl.getAVCCData();
					
					if(avcCData != null)
					{
						byte[] avccBytes = avcCData.getAvccBytes();
						if (avccBytes != null)
						{
							codecInfoAudio.setCodecConfig(avccBytes);
							if (audioCodec == 10) {
								// Only codec id 10 configuration is parsed with the AAC decoder. A
								// null result keeps the defaults set above.
								AACFrame frame = AACUtils.decodeAACCodecConfig(avccBytes, 0);
								if (frame != null) {
									codecInfoAudio.setAudioObjectType(frame.getProfileObjectType());
									codecInfoAudio.setAudioSamplesPerFrame(frame.getSampleCount());
									codecInfoAudio.setAudioChannels(frame.getChannels());
									codecInfoAudio.setAudioSampleFrequency(frame.getSampleRate());
								}
							}
						}
					}
					
					// Picks one of two log messages depending on whether the audio has at most two
					// channels and a rate of at most 48000 Hz. Nothing is changed.
					if(codecInfoAudio.getAudioChannels() <= 2 && codecInfoAudio.getAudioSampleFrequency() <= 48000)
						WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(FileChunk.substring(1575 / 228, "") + stream.getContextStr() + FileChunk.substring(225 / 45, "") + codecInfoAudio.toCodecsStr() + FileChunk.substring(-34 - 15, "") + FLVUtils.audioCodecToString(codecInfoAudio.getCodecId()) + Base64.subSequence("", 375 / 63) + codecInfoAudio.toString());
					else
						WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(Base64.subSequence("", 7 * 27) + stream.getContextStr() + Base64.subSequence("", 92 - 70) + codecInfoAudio.toCodecsStr() + Base64.subSequence("", 21 * 63) + FLVUtils.audioCodecToString(codecInfoAudio.getCodecId()) + Base64.subSequence("", 62 - 4) + codecInfoAudio.toString());
				}
				
				QTAtomtrak videoTrack = moov.getVideoTrack(trackIndexVideo);
				if (videoTrack != null)
				{
					long videoTimeScale = videoTrack.getMdiaAtom().getTimescale();
					double trackDuration = ((double) videoTrack.getMdiaAtom().getDuration()) / ((double) videoTimeScale);
	
					// get the track size
					long videoSize = cursor.videoGetTotalTrackSize();
	
					//set the video bitrate
					if (trackDuration >= 0)
					{
						index.setVideoBitrate((int)Math.round((((double)videoSize*8)/trackDuration)));
						videoDuration = trackDuration;
					}
				}
				
				QTAtomstbl videoStbl = videoTrack==null?null:videoTrack.getMdiaAtom().getMinfAtom().getStblAtom();
				
				if(videoStbl != null)
				{
					AVCCData avcCData = videoStbl.getAVCCData();
					
					if(avcCData != null)
					{
						MediaCodecInfoVideo codecInfoVideo = index.getCodecInfoVideo();
						// Video codec id is fixed at 7 whenever a configuration record is present.
						// Without one, no video codec info is set.
						codecInfoVideo.setCodecId(7);
						codecInfoVideo.setVideoLevel(avcCData.getAvcLevel());
						codecInfoVideo.setVideoProfile(avcCData.getAvcProfile());
						codecInfoVideo.setVideoWidth(videoStbl.getFrameWidth());
						codecInfoVideo.setVideoHeight(videoStbl.getFrameHeight());
						codecInfoVideo.setDisplayWidth(videoStbl.getDisplayWidth());
						codecInfoVideo.setDisplayHeight(videoStbl.getDisplayHeight());
						codecInfoVideo.setFrameRate(videoStbl.getFrameRate());

						byte[] avccBytes = avcCData.getAvccBytes();
						if (avccBytes != null)
							codecInfoVideo.setCodecConfig(avccBytes);

						// Picks one of two log messages by profile and level only. The stored
						// values are not changed.
						if (codecInfoVideo.getVideoProfile() == 66 && codecInfoVideo.getVideoLevel() <= 30)
							WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(Base64.subSequence("", -8 - -47) + stream.getContextStr() + FileChunk.substring(-34 - 23, "") + codecInfoVideo.toCodecsStr() + Base64.subSequence("", -5 - 33) + codecInfoVideo.toString());
						else
							WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(FileChunk.substring(51 * 41, "") + stream.getContextStr() + FileChunk.substring(1422 / 246, "") + codecInfoVideo.toCodecsStr() + FileChunk.substring(-42 - 5, "") + codecInfoVideo.toString());
					}
				}
				// Index duration is the longer of the two track durations, in seconds. A track
				// that is missing or has a negative duration counts as 0.
				index.setDuration(Math.max(audioDuration, videoDuration));
				
				long startTimecode = 0;
				long startVideoSample = 0;

				// Play start and play duration are in milliseconds and are compared with key frame
				// times. Zero or less means no limit.
				long playStart = index.getPlayStart();
				long playDuration = index.getPlayDuration();
				
				// With key frames, every item starts on a key frame sample. Otherwise the
				// fixed-interval branch further down is used.
				int videoKeyFrameCount = cursor.getVideoKeyFrameCount();
				
				if (videoKeyFrameCount > 0)
				{
					boolean endOfFile = true;
					boolean foundStart = false;
					int idx = 0;
					long lastVideoKeyFrame = 0;
					long lastVideoKeyFrameTime =0;
					for (int i = 0; i < videoKeyFrameCount; i++)
					{
						// Negative sample numbers are skipped without affecting item boundaries.
						long videoKeyFrame = cursor.getVideoKeyFrameSample(i);
						if (videoKeyFrame < 0)
							continue;
							
						long videoKeyFrameTC = cursor.videoSampleToTimecode(videoKeyFrame);
						long curVideoKeyFrameTime = cursor.videoTimecodeToTimeMillis(videoKeyFrameTC);
						
						// find the key frame to start from when a play start is given
						if (!foundStart && playStart > 0)
						{
							// Example: play start 5000, tolerance 500, key frames at 0, 4000 and
							// 8000. The first two are remembered; 8000 is too far away, so the
							// start becomes 4000. A key frame at 5200 would have been taken
							// itself.
							if (curVideoKeyFrameTime < playStart)
							{
								lastVideoKeyFrame = videoKeyFrame;
								lastVideoKeyFrameTime = curVideoKeyFrameTime;
								continue;
							}
							else if (Math.abs(curVideoKeyFrameTime - playStart) < keyFrameToleranceMillis)
							{
								lastVideoKeyFrame = videoKeyFrame;
								lastVideoKeyFrameTime = curVideoKeyFrameTime;
							}
							// Reached only once, at the first key frame at or past the play start,
							// because foundStart is set right after.
							startTimecode = lastVideoKeyFrameTime;
							startVideoSample = lastVideoKeyFrame;
						}
										
						// Without a play start, the first usable key frame marks the start as
						// found at once, with the start time and sample left at 0.
						foundStart = true;
						
						// When a key frame reaches the end of the requested range, one closing
						// item runs from the current start to that end, capped at the file
						// duration. The value -2 marks it as bounded by time rather than by a
						// sample, and it suppresses the final item below.
						if (playDuration > 0 && curVideoKeyFrameTime >= (playStart+playDuration))
						{
							HTTPStreamerCupertinoIndexItemH264 indexItem = new HTTPStreamerCupertinoIndexItemH264();
							indexItem.setIndex(++idx);
							indexItem.setStartTimecode(startTimecode);
							indexItem.setStopTimecode(Math.min(playStart+playDuration, duration));
							indexItem.setStartVideoSample(startVideoSample);
							indexItem.setLastVideoSample(-2L);
							index.addIndexItem(indexItem);
							endOfFile = false;
							break;							
						}
						
						// Example with defaults: start 0 and key frames at 4000 and 9600. 4000 is
						// under 9500 and is skipped; 9600 closes an item from 0 to 9600.
						if ((curVideoKeyFrameTime - startTimecode) < (targetChunkDurationMillis-chunkDurationMarginMillis))
							continue;

						// add index item
						HTTPStreamerCupertinoIndexItemH264 indexItem = new HTTPStreamerCupertinoIndexItemH264();
						indexItem.setIndex(++idx);
						indexItem.setStartTimecode(startTimecode);
						indexItem.setStopTimecode(curVideoKeyFrameTime);
						indexItem.setStartVideoSample(startVideoSample);
						// The stop sample is also the next item's start sample. fillChunk stops as
						// soon as the cursor's video sample reaches it, so that sample is not read
						// twice.
						indexItem.setLastVideoSample(videoKeyFrame);
						index.addIndexItem(indexItem);
						
						// move timecode ahead
						startTimecode = curVideoKeyFrameTime;
						startVideoSample = videoKeyFrame;
					}
					
					// Covers what remains after the last cut. The value -1 means no stop sample,
					// so fillChunk reads until the cursor reaches its end.
					if (endOfFile && videoKeyFrameCount > 0)
					{
						HTTPStreamerCupertinoIndexItemH264 indexItem = new HTTPStreamerCupertinoIndexItemH264();
						indexItem.setIndex(++idx);
						indexItem.setStartTimecode(startTimecode);
						if (playDuration > 0)
							indexItem.setStopTimecode(Math.min(playStart+playDuration, duration));
						else
							indexItem.setStopTimecode(duration);
						indexItem.setStartVideoSample(startVideoSample);
						indexItem.setLastVideoSample(-1L);
						index.addIndexItem(indexItem);
					}
				}
				else
				{
					// With no key frames the file is indexed by time alone. The mode value depends
					// only on whether the audio codec id is 2.
					index.setStreamMode(audioCodec==2?2:3);
					
					startTimecode = 0;
					if (playStart > 0)
						startTimecode = playStart;
					int idx = 0;
					// Example: duration 25000 with no play range gives items 0–10000, 10000–20000
					// and 20000–25000. If the start is already at or past the end, no item is
					// added.
					long endTimecode = duration;
					if (playDuration > 0)
						endTimecode = Math.min(duration, playStart+playDuration);
					
					while(true)
					{
						long itemDur = targetChunkDurationMillis;
						
						if ((startTimecode+itemDur) > endTimecode)
							itemDur = endTimecode-startTimecode;
						
						if (itemDur <= 0)
							break;
						
						// add index item
						HTTPStreamerCupertinoIndexItemH264 indexItem = new HTTPStreamerCupertinoIndexItemH264();
						indexItem.setIndex(++idx);
						indexItem.setStartTimecode(startTimecode);
						indexItem.setStopTimecode(startTimecode + itemDur);
						// A negative start sample sends fillChunk into its time-based audio path.
						indexItem.setStartVideoSample(-1);
						indexItem.setLastVideoSample(-1);
						index.addIndexItem(indexItem);
						
						// move timecode ahead
						startTimecode += itemDur;
						if (startTimecode >= endTimecode)
							break;
					}
				}
		
				IHTTPStreamerSession httpSession = index.getHttpStreamerSession();
				if (httpSession != null)
				{
					// Stores the file length and the duration in seconds under the stream name in
					// the session.
					HTTPStreamerFileInfo file = new HTTPStreamerFileInfo(index.getStreamName(), length, duration/1000.0);
					httpSession.putFileInfo(index.getStreamName(), file);
				}
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(MediaReaderH264Cupertino.class).error(FileChunk.substring(31 * 55, "") + e.toString());
			}
		
		}
	}

	/**
	 * Built on first use with the current audio group count and baseline setting. fillChunk never
	 * calls loadProperties, so those values come from an earlier indexFile call or from the
	 * defaults.
	 */
	private final LiveStreamPacketizerCupertinoChunker getChunker()
	{
		if (chunker == null)
		{
			chunker = new LiveStreamPacketizerCupertinoChunker();
			chunker.setAudioGroupCount(audioGroupCount);
			chunker.setForceH264BaselineProfile(forceBaselineProfile);
			
			if (forceBaselineProfile)
				WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(FileChunk.substring(27 * 45, "") + appInstance.getContextStr() + "" + mediaName + Base64.subSequence("", 55 * 37));
		}
		return chunker;
	}

	private boolean audioTimingDebug = false;
	/**
	 * Rate and frame size decoded from the first audio configuration in fillChunk. They stay at -1
	 * until then, which keeps audio timestamp smoothing off.
	 */
	private int audioSampleRate = -1;
	private int audioSamplesPerFrame = -1;
	
	/**
	 * Fills one chunk for the given index item. Video items walk every sample from the item's
	 * start key frame up to its stop sample or stop time. Items without a start sample, and every
	 * seek request, take a path that emits only audio and data types 18 and 15. All collected
	 * packets go to the chunker in a single call.
	 */
	public void fillChunk(HTTPStreamerApplicationContextCupertinoStreamer appContext, IHTTPStreamerCupertinoIndex index,
			IHTTPStreamerCupertinoIndexItem currentIndex, LiveStreamPacketizerCupertinoChunk chunk, boolean isSeekRequest, ID3Frames audioID3Frames, ID3Frames videoID3Frames)
	{
		synchronized (lock)
		{
			try
			{
				LiveStreamPacketizerCupertinoChunker chunker = getChunker();
				
				// Chunk start and duration come from the index item, not from the samples actually
				// read.
				long StartTimecode = currentIndex.getStartTimecode();
				long stopTimecode = currentIndex.getStopTimecode();
				long startVideoSample = ((HTTPStreamerCupertinoIndexItemH264) currentIndex).getStartVideoSample();
				long lastVideoSample = ((HTTPStreamerCupertinoIndexItemH264) currentIndex).getLastVideoSample();
				
				chunk.setStartTimecode(StartTimecode);
				chunk.setDuration(stopTimecode - StartTimecode);

				if (!isSeekRequest && startVideoSample >= 0)
				{
					// reposition the cursor on the chunk's first video key frame
					if (cursor.getVideoSample() != startVideoSample)
					{
						// Audio and data positions are derived from the key frame's time in
						// milliseconds, so all three tracks resume from the same point.
						long videoTimecode = cursor.videoSampleToTimecode(startVideoSample);
						long videoTime = cursor.videoTimecodeToTimeMillis(videoTimecode);
						long audioTimecode = cursor.audioTimeMillisToTimecode(videoTime);
						long audioSample = cursor.audioTimecodeToSample(audioTimecode);
						long dataTimecode = cursor.dataTimeMillisToTimecode(videoTime);
						long dataSample = cursor.dataTimecodeToSample(dataTimecode);
						
						// The data sample found may lie before the video time. Up to ten steps
						// forward look for the first one at or after it; if the next sample is not
						// valid, -1 is used.
						if (dataSample >= 0)
						{
							for (int i = 0; i < 10; i++)
							{
								long dataSampleTimecode = cursor.dataSampleToTimecode(dataSample);
								if (cursor.dataTimecodeToTimeMillis(dataSampleTimecode) >= videoTime)
									break;
								if (!cursor.getDataSampleValid(dataSample + 1))
								{
									dataSample = -1;
									break;
								}
								dataSample++;
							}
						}
						
						// Audio moves at most one sample forward, and only when a next sample
						// exists, so it does not start before the key frame.
						long audioSampleTimecode = cursor.audioSampleToTimecode(audioSample);
						if (cursor.audioTimecodeToTimeMillis(audioSampleTimecode) < videoTime && cursor.getAudioSampleValid(audioSample + 1))
						{
							audioSample++;
							cursor.audioSampleToTimecode(audioSample);
						}
						
						setStreamPosition(new H264StreamPosition(audioSample, startVideoSample, dataSample));
						cursor.resetVideoAtEnd();
						cursor.resetAudioAtEnd();
					}
										
					List<CupertinoPacketHolder> packets = new ArrayList<CupertinoPacketHolder>();
					
					// Tracks the last sample description seen. A configuration packet is emitted
					// whenever it changes, including at the first sample of every call.
					long lastAudioSDId = -1;
					long lastVideoSDId = -1;
					// Compared with the decoded sample rate to decide whether audio timestamps
					// need smoothing.
					long audioTimescale = cursor.getAudioTimescale();
					long videoSample;
					
					do 
					{
						int type = cursor.getCurrentType();
						
						long absTimestamp = cursor.getTimeMillis();
						// Timestamp in 1/90000 second units. For audio it may be replaced below by
						// a smoothed value.
						long timescaleInd = cursor.getTimeScaled(90000);
						long sample = cursor.getSample();
						long sampleDescId = getSampleDesc(cursor, sample, type);
						
						AMFPacket packet = null;
						// Header size depends on the sample: 1 byte as a base, 2 for codec id 10
						// audio, and 5 for video with its composition offset.
						int headerSize = 1;
						int ctts = 0;
						
				    	switch(type)
				    	{
				    		case 8:
				    		{
			    				if(lastAudioSDId != sampleDescId)
			    				{
			    					byte[] configData = getAudioCodecConfig(sampleDescId);
			    					
			    					if(configData != null)
				    				{
				    					// The configuration packet has two header bytes before the
				    					// configuration data. It is queued ahead of the sample
				    					// that triggered it.
				    					packet = new AMFPacket(8, 0, configData.length+2);
				    					packet.setAbsTimecode(absTimestamp);
				    					packets.add(new CupertinoPacketHolder(packet, timescaleInd));	
				    					
				    					byte[] packetBuffer = packet.getData();
										packetBuffer[0] = (byte) 0xaf;
										System.arraycopy(configData, 0, packetBuffer, 2, configData.length);
				    					// Only the first configuration sets the rate and frame
				    					// size that the smoothing below relies on.
				    					if (audioConfigPending) {
											AACFrame frame = AACUtils.decodeAACCodecConfig(configData, 0);
											if (frame != null) {
												audioSampleRate = frame.getSampleRate();
												audioSamplesPerFrame = frame.getSampleCount();
											}
					    					audioConfigPending = false;
				    					}
				    				}
			    					lastAudioSDId = sampleDescId;
			    				}
			    				
			    				// keep audio timestamps continuous when the track timescale differs from the sample rate
			    				if (audioSampleRate > 0 && audioTimescale != audioSampleRate) {
			    					// When the stored rate matches, the expected time is one frame
			    					// after the last counted sample. Example at 44100 Hz with 1024
			    					// samples per frame: counter 44100 becomes 45124, about 1023
			    					// ms. If the sample's own time is within 1 ms of that, its 90
			    					// kHz stamp becomes 92090, taken from the counter. Otherwise
			    					// the counter is reset to the sample's time.
			    					if (audioTrackRate != -1 && audioTrackRate == audioSampleRate) {
				    					long nextTimestamp = audioNextTimestamp+audioSamplesPerFrame;
				    					long calcTimestamp = Math.round(((nextTimestamp * 1000.0) / (double)audioTrackRate));
				    					int deltaTime = (int)Math.abs(calcTimestamp - absTimestamp);
				    					
				    					if (audioTimingDebug)
				    						System.out.println(FileChunk.substring(124 + 78, "") + deltaTime + FileChunk.substring(1118 / 195, "") + calcTimestamp + "" + absTimestamp + "" + audioTrackRate);
				    					
				    					if (deltaTime <= 1) {
					    					timescaleInd = Math.round((double)(nextTimestamp*90000L)/(double)audioTrackRate);
					    					audioNextTimestamp = nextTimestamp;
				    					}
				    					else {
					    					audioNextTimestamp = Math.round(((double)absTimestamp * (double)audioTrackRate)/1000.0);
					    					if (audioTimingDebug)
					    						System.out.println(FileChunk.substring(111 - 7, "") + audioNextTimestamp);	    						
				    					}
			    					}
			    					else {
				    					// On the first audio sample, or after a rate change, the
				    					// counter starts from the sample's time converted to
				    					// sample units.
				    					audioTrackRate = audioSampleRate;
				    					audioNextTimestamp = Math.round(((double)absTimestamp * (double)audioTrackRate)/1000.0);	    						
			    					}
			    				}
			    				
			    				if(audioCodec == 10)
			    					headerSize++;
				    			
				    			break;
				    		}
				    		case 9:
				    		{
				    			if (lastVideoSDId != sampleDescId)
				    			{
			    					byte[] configData = getVideoCodecConfig(sampleDescId);
				    				
				    				if(configData != null)
				    				{
				    					packet = new AMFPacket(9, 0, configData.length+5);
				    					packet.setAbsTimecode(absTimestamp);
				    					packets.add(new CupertinoPacketHolder(packet, timescaleInd));

				    					byte[] packetBuffer = packet.getData();
										packetBuffer[0] = 0x17;
										System.arraycopy(configData, 0, packetBuffer, 5, configData.length);
				    					
										if (videoConfigPending) {
											try {
												H264Utils.decodeAVCC(packet.getData(), 5);
											}
											catch (Exception e) {}
											videoConfigPending = false;
										}
				    				}
				    				lastVideoSDId = sampleDescId;
				    			}
				    			
				    			// Four extra header bytes for video: one fixed byte and a 24-bit
				    			// composition time offset.
				    			headerSize += 4;
				    			
				    			ctts = cursor.getCTTSMillis();
				    			break;
				    		}
				    		default:
				    			break;
				        }
				    	
						int dataLen = 0;
				        
		            	// Sample bytes come from the read-ahead buffer. A missing or empty buffer
		            	// emits no packet for this sample, but the cursor still advances.
		            	H264ReadAheadPacket raPacket = getReadAheadPacket(type, sample);
		            	if (raPacket != null)
		            		dataLen = (int)raPacket.getSize();
		            	
			            if(dataLen > 0)
			            {
			            	packet = new AMFPacket(type, 0, dataLen+headerSize);
			            	packet.setAbsTimecode(absTimestamp);
			            	byte[] packetBuffer = packet.getData();
        					packetBuffer[0] = getFirstByte(cursor);
							if(headerSize > 1)
								packetBuffer[1] = 0x01;
							if(headerSize > 2)
							{
								// The composition offset is written big-endian in three bytes; 67
								// ms gives 0x00, 0x00, 0x43.
								packetBuffer[2] = (byte)((ctts >> 16) & 0xff);
								packetBuffer[3] = (byte)((ctts >> 8) & 0xff);
								packetBuffer[4] = (byte)(ctts & 0xff);
							}
			            	System.arraycopy(raPacket.getBuffer(), raPacket.boffset, packetBuffer, headerSize, dataLen);
			            	
			            	// MP3 handling applies to audio with codec id 2 and needs at least
			            	// four bytes after the one-byte header.
			            	if (dataLen >= 5 && (type == 8 && audioCodec == 2))
			            	{
			            		// read the MP3 frame header once to get sample rate and frame size
			            		if (mp3SampleRate < 0)
			            		{
			            			if (mp3HeaderBuffer == null)
			            			{
			            				mp3HeaderBuffer = new byte[4];
			            				mp3HeaderData = new MP3HeaderData();
			            			}
			            			// Copies the four bytes right after the header byte. A zero
			            			// sync result leaves the rate at -1, so the next frame is
			            			// tried.
			            			System.arraycopy(packet.getData(), 1, mp3HeaderBuffer, 0, 4);
			            			int syncHeader = MP3BufferedDecoder.syncHeader((byte) 0, mp3HeaderBuffer, mp3HeaderData);
			            			if (syncHeader != 0)
			            			{
			            				MP3BufferedDecoder.decodeHeader(syncHeader, 0, mp3HeaderData);
			            				mp3SampleRate = MP3BufferedDecoder.frequency(mp3HeaderData);
			            				mp3SamplesPerFrame = MP3BufferedDecoder.samples_per_frame(mp3HeaderData);
			            				mp3ObjectType = MP3Utils.layerToObjectType(mp3HeaderData.h_layer);
			            			}
			            		}
			            		
			            		if (audioConfigPending)
			            			audioConfigPending = false;
			            		
			            		// keep MP3 timestamps continuous when the track timescale differs from the sample rate
			            		if (mp3SampleRate > 0 && audioTimescale != mp3SampleRate) {
			            			// Same one-frame prediction as for configured audio above,
			            			// using the frame size read from the MP3 header.
			            			if (mp3TrackRate != -1 && mp3TrackRate == mp3SampleRate) {
			            				long nextTimestamp = mp3NextTimestamp+mp3SamplesPerFrame;
			            				long calcTimestamp = Math.round(((nextTimestamp * 1000.0) / (double)mp3TrackRate));
			            				int deltaTime = (int)Math.abs(calcTimestamp - absTimestamp);
			            				
			            				if (mp3TimingDebug)
			            					System.out.println(Base64.subSequence("", 459 / 123) + deltaTime + Base64.subSequence("", -49 - -26) + calcTimestamp + "" + absTimestamp + "" + mp3TrackRate + "" + audioTimescale);
			            				
			            				if (deltaTime <= 1) {
			            					timescaleInd = Math.round((double)(nextTimestamp*90000L)/(double)mp3TrackRate);
			            					mp3NextTimestamp = nextTimestamp;
			            				}
			            				else {
			            					mp3NextTimestamp = Math.round(((double)absTimestamp * (double)mp3TrackRate)/1000.0);
			            					if (mp3TimingDebug)
			            						System.out.println(Base64.subSequence("", 557 / 111) + mp3NextTimestamp);
			            				}
			            			}
			            			else {
			            				mp3TrackRate = mp3SampleRate;
			            				mp3NextTimestamp = Math.round(((double)absTimestamp * (double)mp3TrackRate)/1000.0);
			            			}
			            		}
			            	}
			            	
        					packets.add(new CupertinoPacketHolder(packet, timescaleInd));					        					
			            }
		            	
		            	cursor.moveNextSample();
		            	
		            	if (cursor.isAtEnd())
		            		break;
		            	
		            	videoSample = cursor.getVideoSample();
					} while((lastVideoSample != -2 || cursor.getTimeMillis() <= stopTimecode) 
							&& (lastVideoSample < 0 || videoSample < lastVideoSample));
					
					// This path passes the reader's video codec; the audio path below passes -1.
					chunker.fillChunk(appContext, index, currentIndex, isSeekRequest, chunk, packets, videoCodec, audioCodec, audioID3Frames, videoID3Frames);
				}
				else
				{
					// Reached on any seek request, or when the item has no start sample.
					chunk.setStreamMode(this.audioCodec==2?2:3);
					
					// Get VOD seek starting point
					long resetTime = cursor.isAtEnd()?0:cursor.getTimeMillis();
					long resetTimeScaled = cursor.isAtEnd()?0:cursor.getTimeScaled(90000);
					// Audio is repositioned only when the cursor is before the chunk start or at
					// least half a target duration past it. Example: start 20000 with a 10000
					// target keeps any position from 20000 to 24999.
					if (resetTime < StartTimecode || resetTime >= (StartTimecode+(targetChunkDurationMillis/2)))
					{
						long audioTimecode = cursor.audioTimeMillisToTimecode(StartTimecode);
						long audioSample = cursor.audioTimecodeToSample(audioTimecode);
						cursor.setAudioSample(audioSample);
					}
										
					List<CupertinoPacketHolder> packets = new ArrayList<CupertinoPacketHolder>();
					
					long lastAudioSDId = -1;
					
					do 
					{
						int type = cursor.getCurrentType();
						long absTimestamp = cursor.getTimeMillis();
						long timescaleInd = cursor.getTimeScaled(90000);
						long sample = cursor.getSample();
						long sampleDescId = getSampleDesc(cursor, sample, type);
						
						AMFPacket packet = null;
						int headerSize = 1;
						int ctts = 0;
						boolean processPacket = true;
						
				    	// Audio gets the same configuration packet handling as in the video path,
				    	// but no timestamp smoothing.
				    	if(type == 8)
				    	{
		    				if(lastAudioSDId != sampleDescId)
		    				{
		    					byte[] configData = getAudioCodecConfig(sampleDescId);
		    					
		    					if(configData != null)
			    				{
			    					packet = new AMFPacket(8, 0, configData.length+2);
			    					packet.setAbsTimecode(absTimestamp);
			    					packets.add(new CupertinoPacketHolder(packet, timescaleInd));
			    					
			    					byte[] packetBuffer = packet.getData();
									packetBuffer[0] = (byte) 0xaf;
									System.arraycopy(configData, 0, packetBuffer, 2, configData.length);
			    					if (audioConfigPending) {
										AACFrame frame = AACUtils.decodeAACCodecConfig(configData, 0);
										if (frame != null) {
											if (frame.getChannels() <= 2 && frame.getSampleRate() <= 48000)
												WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(FileChunk.substring(115 + 35, "") + stream.getContextStr() + FileChunk.substring(112 - 51, "") + frame.toString());
											else
												WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(FileChunk.substring(33 - 7, "") + stream.getContextStr() + Base64.subSequence("", 57 + 46) + frame.toString());
										}
				    					audioConfigPending = false;
			    					}
			    				}
		    					lastAudioSDId = sampleDescId;
		    				}
		    				
		    				if(audioCodec == 10)
		    					headerSize++;
				    	}
				    	else if(type != 18 && type != 15)
				    		processPacket = false;
				    	else if (onMetadataSample >= 0 && sample == onMetadataSample)
				    		processPacket = false;
				        
				        if (processPacket) {
							int dataLen = 0;
			            	H264ReadAheadPacket raPacket = getReadAheadPacket(type, sample);
			            	if (raPacket != null)
			            		dataLen = (int)raPacket.getSize();
			            	
				            if(dataLen > 0)
				            {
				            	packet = new AMFPacket(type, 0, dataLen+headerSize);
				            	packet.setAbsTimecode(absTimestamp);
	        					packets.add(new CupertinoPacketHolder(packet, timescaleInd));					        					
				            	byte[] packetBuffer = packet.getData();
								packetBuffer[0] = getFirstByte(cursor);
								if(headerSize > 1)
									packetBuffer[1] = 0x01;
								if(headerSize > 2)
								{
									packetBuffer[2] = (byte)((ctts >> 16) & 0xff);
									packetBuffer[3] = (byte)((ctts >> 8) & 0xff);
									packetBuffer[4] = (byte)(ctts & 0xff);
								}
				            	System.arraycopy(raPacket.getBuffer(), raPacket.boffset, packetBuffer, headerSize, dataLen);
				            }
				        }
				        
				        cursor.moveNextSample();
					} while(!cursor.isAtEnd() && cursor.getTimeMillis() < stopTimecode);
					chunker.fillChunk(appContext, index, currentIndex, isSeekRequest, chunk, packets, -1, audioCodec, audioID3Frames, videoID3Frames);
				}
			}
			catch(Exception e)
			{
				// Errors are logged with a stack trace and swallowed. If one happens before the
				// chunker call, the chunk keeps only its start and duration.
				WMSLoggerFactory.getLogger(MediaReaderH264Cupertino.class).error(FileChunk.substring(-45 - -27, "") + e.toString());
				e.printStackTrace();
			}
		}
	}

	private boolean mp3TimingDebug = false;
	/**
	 * MP3 frame details, read once from the first frame header that parses in fillChunk.
	 */
	private int mp3SampleRate = -1;
	private int mp3SamplesPerFrame = -1;
	private int mp3ObjectType = -1;
	private byte[] mp3HeaderBuffer = null;
	private MP3HeaderData mp3HeaderData = null;
	/**
	 * Running sample counters and the rates they were started with, one pair for configured audio
	 * and one for MP3. All are -1 until the first audio sample.
	 */
	private long audioTrackRate = -1;
	private long audioNextTimestamp = -1;
	private long mp3TrackRate = -1;
	private long mp3NextTimestamp = -1;
	
}
