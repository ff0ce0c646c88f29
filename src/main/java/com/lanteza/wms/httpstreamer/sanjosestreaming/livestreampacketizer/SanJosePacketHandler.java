/*
 * Takes a live stream's audio (type 8), video (type 9) and data (type 18) packets, optionally
 * reorders them by arrival time, and pulls codec configuration and metadata out of them. It drops
 * frames that go back in time and wraps the rest in SanJosePacketHolder objects. handlePacket
 * feeds handlePacketSorted, which builds holders and passes them to handleHolder.
 * handleHolderInternal then decides for each holder whether to write it to the current chunk,
 * queue it, or replay the queue. Chunk breaks are decided on video key frames, or by elapsed time
 * when there is no video codec, and the previous chunk is ended lazily on the next holder after a
 * break.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertino;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.LiveStreamPacketizerSmoothStreaming;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.h264.H264CodecConfigInfo;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.media.mp3.MP3Utils;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamMetaDataProvider;
import com.lanteza.wms.stream.live.LiveReceiverPacketSorter;

import java.util.ArrayList;
import java.util.List;

import javazoom.jl.decoder.buffered.MP3BufferedDecoder;
import javazoom.jl.decoder.buffered.MP3HeaderData;

public class SanJosePacketHandler
{
	/**
	 * Set by resetStream. It forces a chunk break at the next qualifying key frame, or at the next
	 * holder when there is no video codec, and is cleared once used.
	 */
	private boolean awaitingReset = false;
	/**
	 * While true, non-key video packets are not saved. The first key frame clears it, so each
	 * chunk sequence starts on a decodable frame.
	 */
	private boolean awaitingVideoKey = true;
	
	/**
	 * Last accepted timecode per packet type. -1 means none yet, so the first packet of a type is
	 * always accepted. A later packet with a smaller timecode is dropped, and equal timecodes
	 * pass.
	 */
	private long lastAudioTimecode = -1;
	private long lastVideoTimecode = -1;
	private long lastDataTimecode = -1;

	private boolean needVideoConfig = true;
	private boolean needAudioConfig = true;
	/**
	 * Most recently decoded AAC configuration. It enables the sample-count timestamp tracking for
	 * AAC audio frames.
	 */
	private AACFrame aacFrame = null;
	
	/**
	 * Running audio position counted in samples at sampleRate. -1 until the first AAC frame sets
	 * both values.
	 */
	private int sampleRate = -1;
	private long audioSampleTimecode = -1;
	
	private SanJosePacketHolder pendingHolder = null;
	
	/**
	 * Codec ids taken from the stream's publish info. They stay -1 until known and are fixed once
	 * set, and startup waits until both are known or a limit is hit.
	 */
	private int videoCodecId = -1;
	private int audioCodecId = -1;
	private boolean startupComplete = false;
	/**
	 * Timecode of the first holder seen during startup, used to measure how long codec detection
	 * has waited.
	 */
	private long startTimecode = -1;
	
	private int chunkIndex = 1;
	
	/**
	 * Holders waiting to be written, either until startup completes or until a pending chunk break
	 * is flushed.
	 */
	private List<SanJosePacketHolder> pendingHolders = new ArrayList<SanJosePacketHolder>();
	
	/**
	 * Timing limits, compared against packet timecodes in the same unit, which is milliseconds
	 * given the 90x scaling to a 90 kHz PTS below.
	 */
	private int waitForCodecTime = 9000;
	private int chunkDurationTarget = 10000;
	private int chunkDurationTolerance = 500;
	private int maxSaveHolderSize = 500;
	private int maxChunkKeyCount = 50;
	private boolean chunkBreakOnPTS = true;
	/**
	 * Zero or negative disables reordering, and packets go straight to handlePacketSorted.
	 */
	private int packetSortTime = 0;

	private boolean debugAACTimecodes = false;

	/**
	 * Per-chunk break state. It is reset as a group when the deferred chunk end runs in
	 * handleHolderInternal.
	 */
	private long lastAudioEndTimecode = -1;
	private long chunkBreakTimecode = -1;
	private boolean breakPending = false;
	private long chunkStartTimecode = -1;
	private long chunkFirstPts = -1;
	private long chunkPtsLimit = -1;
	private long chunkKeyCount = 0;
	private boolean chunkStarted = false;
	
	
	/**
	 * Set when a break is decided. The chunk is actually ended by the next holder handled, using
	 * that holder's timecode as the end.
	 */
	private boolean needEndChunk = false;
	
	private ISanJoseChunkWriter chunkWriter = null;
	private int chunkAudioCount = 0;
	private int chunkVideoCount = 0;
	private int chunkDataCount = 0;
	@SuppressWarnings("unused")
	private boolean unusedFlag = true;
	
	/**
	 * Latest decoded codec info, attached to every new holder so each holder carries the config
	 * that was current when it arrived.
	 */
	private MediaCodecInfoAudio audioCodecInfo = null;
	private MediaCodecInfoVideo videoCodecInfo = null;
	
	/**
	 * Codec info and metadata for the current chunk. Each is sent to the writer at most once per
	 * chunk, before that chunk's first written packet.
	 */
	private MediaCodecInfoAudio pendingAudioCodecInfo = null;
	private boolean audioCodecInfoSent = false;
	private MediaCodecInfoVideo pendingVideoCodecInfo = null;
	private boolean videoCodecInfoSent = false;
	private AMFPacket metaDataPacket = null;
	private boolean metaDataSent = false;
	
	/**
	 * Consecutive drop counts per type, zeroed by any accepted packet of that type. More than 10
	 * triggers resetStream.
	 */
	private int droppedAudioCount = 0;
	private int droppedVideoCount = 0;
	private boolean audioOrderWarnPending = true;
    private boolean videoOrderWarnPending = true;

	private LiveReceiverPacketSorter packetSorter = new LiveReceiverPacketSorter();
	
	/**
	 * Clears the drop and order state and logs the stream key. Unlike resetStream it leaves
	 * awaitingReset unchanged, so it forces no chunk break.
	 */
	public void startStream(IMediaStream stream)
	{
		resetCounters();
		WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).info(FileChunk.substring(-65 - 8, "") + getStreamKey(stream) + "");
	}

	/**
	 * Recovery after out-of-order input: clears drop and order state, restarts key-frame gating,
	 * and sets awaitingReset so the next key frame starts a new chunk. Codec, chunk and queue
	 * state, and lastDataTimecode, are kept.
	 */
	public void resetStream(IMediaStream stream)
	{
		droppedAudioCount = 0;
		droppedVideoCount = 0;
		audioOrderWarnPending = true;
	    videoOrderWarnPending = true;
	    lastAudioTimecode = -1;
	    lastVideoTimecode = -1;
	    awaitingVideoKey = true;
	    awaitingReset = true;
	    packetSorter = new LiveReceiverPacketSorter();
	}
	
	private final void resetCounters()
	{
		droppedAudioCount = 0;
		droppedVideoCount = 0;
		audioOrderWarnPending = true;
	    videoOrderWarnPending = true;
	    lastAudioTimecode = -1;
	    lastVideoTimecode = -1;
	    awaitingVideoKey = true;
	    packetSorter = new LiveReceiverPacketSorter();
	}

	/**
	 * Joins application name, application instance name and stream name for log lines.
	 */
	private final String getStreamKey(IMediaStream stream)
	{
		return stream.getStreams().getAppInstance().getApplication().getName()+ "" + stream.getStreams().getAppInstance().getName()+ "" + stream.getName();
	}

	public void handlePacket(IMediaStream stream, AMFPacket amfPacket)
	{
		handlePacket(stream, amfPacket, false);
	}
	
	/**
	 * With sorting on, each packet is stored with its wall-clock arrival time. Whatever the sorter
	 * releases for the current time and packetSortTime window is processed in the returned order,
	 * so one call may process none or several packets.
	 */
	public void handlePacket(IMediaStream stream, AMFPacket amfPacket, boolean isBackwards)
	{
		if (packetSortTime <= 0)
		{
			handlePacketSorted(stream, amfPacket, isBackwards);
		}
		else
		{
			long nowTime = System.currentTimeMillis();
		    packetSorter.addPacket(amfPacket, nowTime);
		    List<AMFPacket> sortedPackets = packetSorter.getPackets(nowTime, packetSortTime);
		    
		    if (sortedPackets.size() > 0)
		    	for(AMFPacket sPacket : sortedPackets)
		    		handlePacketSorted(stream, sPacket, isBackwards);		    		
		}
	}

	public void handlePacketSorted(IMediaStream stream, AMFPacket amfPacket, boolean isBackwards)
	{
		try
		{			
			// Zero-size packets are skipped entirely, but the drop-count check at the end still
			// runs.
			long timecode = amfPacket.getAbsTimecode();
			int type = amfPacket.getType();
			if (amfPacket.getSize() > 0)
			{
				boolean savePacket = true;
				boolean isKey = false;
				boolean isCodecConfig = false;
				int videoCodec = -1;
				int audioCodec = -1;
				
				// 18 = data, 9 = video, 8 = audio
				if (type == 18)
				{
					try
					{
						byte data[] = amfPacket.getData();
						if (data != null && data.length > 0)
						{
							int start = 0;
							// A single leading zero byte is skipped before the AMF values are
							// parsed.
							if (data[0] == 0)
							{
								start = 1;
							}

							// When the first AMF string matches one name it is removed. If the
							// next string then matches another name, ignoring case, this whole
							// packet becomes the metadata packet. A parse error is only logged,
							// and the packet continues as a data packet.
							AMFDataList amfData = new AMFDataList(data, start, data.length - start);
							if (amfData.size() > 1)
							{
								// 2 = AMF string
								if (amfData.get(0).getType() == 2)
								{
									String firstStr = amfData.getString(0);
									if (firstStr.equals(FileChunk.substring(15 * 29, "")))
									{
										amfData.remove(0);
									}
									if (amfData.size() > 1)
									{
										if (amfData.get(0).getType() == 2)
										{
											firstStr = amfData.getString(0);
											if (firstStr.equalsIgnoreCase(FileChunk.substring(370 / 82, "")))
											{
												metaDataPacket = amfPacket;
											}
										}
									}
								}
							}
						}
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(SanJosePacketHandler.class).error(Base64.subSequence("", 5 * 43) + e.toString());
					}
				}
				
				// Until a metadata packet is found, the stream's metadata provider is asked on
				// every packet. The first non-null packet it adds to the list is used.
				if (metaDataPacket == null)
				{
					IMediaStreamMetaDataProvider metaDataProvider = stream.getMetaDataProvider();
					if (metaDataProvider != null)
					{
						List<AMFPacket> metaList = new ArrayList<AMFPacket>();
						metaDataProvider.onStreamStart(metaList, timecode);
						if (metaList.size() > 0)
						{
							AMFPacket tempPacket = metaList.get(0);
							if (tempPacket != null)
								metaDataPacket = tempPacket;
						}
					}
				}
				// Codec ids are polled from the stream on every packet until startup completes.
				// Each id is logged once, when it first becomes known.
				if (!startupComplete)
				{
					if (videoCodecId == -1)
					{
						int tempCodec = stream.getPublishVideoCodecId();
						if (tempCodec != -1)
						{
							videoCodecId = tempCodec;
							WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).info(FileChunk.substring(81 - 27, "") + getStreamKey(stream) + Base64.subSequence("", 879 / 132) + FLVUtils.videoCodecToString(tempCodec));
						}
					}
					if (audioCodecId == -1)
					{
						int tempCodec = stream.getPublishAudioCodecId();
						if (tempCodec != -1)
						{
							audioCodecId = tempCodec;
							WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).info(FileChunk.substring(981 / 171, "") + getStreamKey(stream) + Base64.subSequence("", 21 - -10) + FLVUtils.audioCodecToString(tempCodec));
						}
					}
				}
				
				
				
				
				if (type == 9)
				{
					isCodecConfig = FLVUtils.isVideoCodecConfig(amfPacket);
					isKey = FLVUtils.isVideoKeyFrame(amfPacket);
					videoCodec = FLVUtils.getVideoCodec(amfPacket.getFirstByte());
					
					if (isCodecConfig)
					{
						switch(videoCodecId)
						{
						case 7: // H.264
							// Only when the published codec id is 7. The AVCC record starts at
							// byte 5, after the FLV video tag header: the frame/codec byte, the
							// AVC packet type and three composition-time bytes. Bytes 5 to the end
							// are kept as the codec config.
							H264CodecConfigInfo ccInfo = amfPacket.getSize() > 5 ? H264Utils.decodeAVCC(amfPacket.getData(), 5) : null;
							if (ccInfo != null)
							{
								byte[] codecConfig = new byte[amfPacket.getSize()-5];
								System.arraycopy(amfPacket.getData(), 5, codecConfig, 0, codecConfig.length);
								videoCodecInfo = new MediaCodecInfoVideo();
								videoCodecInfo.setCodecId(7);
								videoCodecInfo.setVideoLevel(ccInfo.levelIDC);
								videoCodecInfo.setVideoProfile(ccInfo.profileIDC);
								videoCodecInfo.setVideoWidth(ccInfo.width);
								videoCodecInfo.setVideoHeight(ccInfo.height);
								videoCodecInfo.setDisplayWidth(ccInfo.displayWidth);
								videoCodecInfo.setDisplayHeight(ccInfo.displayHeight);
								videoCodecInfo.setFrameRate(ccInfo.frameRate);
								videoCodecInfo.setCodecConfig(codecConfig);
								if (needVideoConfig)
								{
									needVideoConfig = false;
								}
							}
							break;
						}
					}
				
					// This also applies to codec-config packets, which are saved only if they are
					// key frames or arrive after one.
					if (awaitingVideoKey)
					{
						if (isKey)
							awaitingVideoKey = false;
						else
							savePacket = false;
					}
					
				}
				else if (type == 8)
				{
					isCodecConfig = FLVUtils.isAudioCodecConfig(amfPacket);
					audioCodec = FLVUtils.getAudioCodec(amfPacket.getFirstByte());

					// 10 = AAC
					if (isCodecConfig && audioCodec == 10)
					{
						// The AAC config starts at byte 2, after the sound-format byte and the AAC
						// packet type, and at least 4 bytes are required. On decode failure
						// aacFrame becomes null, which also turns off timestamp tracking.
						aacFrame = amfPacket.getSize() >= 4 ? AACUtils.decodeAACCodecConfig(amfPacket.getData(), 2) : null;
						if (aacFrame != null)
						{
							byte[] codecConfig = new byte[amfPacket.getSize()-2];
							System.arraycopy(amfPacket.getData(), 2, codecConfig, 0, codecConfig.length);
							audioCodecInfo = new MediaCodecInfoAudio();
							audioCodecInfo.setCodecId(10);
							audioCodecInfo.setAudioObjectType(aacFrame.getProfileObjectType());
							audioCodecInfo.setAudioSamplesPerFrame(aacFrame.getSampleCount());
							audioCodecInfo.setAudioChannels(aacFrame.getChannels());
							audioCodecInfo.setAudioSampleFrequency(aacFrame.getSampleRate());
							audioCodecInfo.setCodecConfig(codecConfig);
							if (needAudioConfig)
							{
								needAudioConfig = false;
							}
						}
					}
					
					// 2 = MP3
					if (audioCodec == 2 && audioCodecInfo == null)
					{
						// MP3 codec info is built once, from the frame header at bytes 1 to 4, and
						// only while no audio codec info exists. Channel mode 3 gives 1 channel
						// and every other mode gives 2. A warning is logged once when the object
						// type is not 34.
						if (amfPacket.getSize() >= 5)
						{
							byte header[] = new byte[4];
							MP3HeaderData h = new MP3HeaderData();
							System.arraycopy(amfPacket.getData(), 1, header, 0, 4);
							int synchWord = MP3BufferedDecoder.syncHeader((byte)0, header, h);
							if (synchWord != 0)
							{
								MP3BufferedDecoder.decodeHeader(synchWord, 0, h);
								int channels = 2;
								switch(h.h_mode)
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
								
								audioCodecInfo = new MediaCodecInfoAudio();
								audioCodecInfo.setCodecId(2);
								audioCodecInfo.setAudioObjectType(MP3Utils.layerToObjectType(h.h_layer));
								audioCodecInfo.setAudioSamplesPerFrame(MP3BufferedDecoder.samples_per_frame(h));
								audioCodecInfo.setAudioChannels(channels);
								audioCodecInfo.setAudioSampleFrequency(MP3BufferedDecoder.frequency(h));
							
								if (needAudioConfig)
								{
									String codecStr = audioCodecInfo.toCodecsStr();
									if (audioCodecInfo.getAudioObjectType() != 34)
									{							
										WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).warn(FileChunk.substring(-38 - 27, "") + getStreamKey(stream) + FileChunk.substring(39 * 53, "") + codecStr + Base64.subSequence("", 73 + 82));
									}
									
									needAudioConfig = false;
								}
							}
						}
					}
				}
				else if (type != 18)
				{
					// Packet types other than 8, 9 and 18 are never saved.
					savePacket = false;
				}


				if (savePacket)
				{
					if (type == 9)
					{
						// we're going backwards in time so ignore all video frames.
						if (lastVideoTimecode >= 0 && timecode < lastVideoTimecode)
						{
							if (videoOrderWarnPending)
							{
								WMSLoggerFactory.getLogger(SanJosePacketHandler.class).warn(Base64.subSequence("", -11 - 9) + getStreamKey(stream) + FileChunk.substring(95 - 40, "") + timecode + "" + lastVideoTimecode);
								videoOrderWarnPending = false;
							}
							droppedVideoCount++;
						}
						else
						{
							lastVideoTimecode = timecode;
							droppedVideoCount = 0;
							if (savePacket)
							{
								SanJosePacketHolder newHolder = new SanJosePacketHolder(amfPacket, 9, videoCodec, isCodecConfig, timecode);
								newHolder.setKey(isKey);
								newHolder.setCodecInfo(videoCodecInfo);
								newHolder.setMetaDataPacket(metaDataPacket);
								handleHolder(newHolder);
							}
						}
					}
					else if (type == 8)
					{
						// we're going backwards in time so ignore all audio frames.
						if (lastAudioTimecode >= 0 && timecode < lastAudioTimecode)
						{
							if (audioOrderWarnPending)
							{
								WMSLoggerFactory.getLogger(SanJosePacketHandler.class).warn(Base64.subSequence("", 2 + 12) + getStreamKey(stream) + Base64.subSequence("", 4 - -35) + timecode + "" + lastAudioTimecode);
								audioOrderWarnPending = false;
							}
							droppedAudioCount++;
						}
						else
						{
							lastAudioTimecode = timecode;
							droppedAudioCount = 0;

							// The default PTS is the millisecond timecode scaled to a 90 kHz
							// clock, so 1000 ms becomes 90000.
							long ptsTimecode = timecode * 90;
							
							if (!isCodecConfig)
							{
								if (audioCodec == 10 && aacFrame != null)
								{
									// AAC position tracking. At 44100 Hz with 1024 samples per
									// frame and a position of 44100 (1000 ms), the expected
									// position is 45124 samples, which is round(45124000/44100) =
									// 1023 ms. A packet timecode of 1022 to 1024 keeps the sample
									// count, giving PTS round(45124*90000/44100) = 92090. Any
									// other timecode resyncs the position from the timecode.
									if (sampleRate != -1 && sampleRate == aacFrame.getSampleRate())
									{
										long expectedAudioTimecode = audioSampleTimecode + aacFrame.getSampleCount();
										
										long expectedPTSTime = Math.round((expectedAudioTimecode * 1000.0) / (sampleRate));
										
										int diffTime = (int)Math.abs(expectedPTSTime - timecode);

										if (debugAACTimecodes)
											System.out.println(Base64.subSequence("", 97 + 120) + diffTime + FileChunk.substring(51 - 21, "") + expectedPTSTime + "" + timecode + "" + sampleRate);
										
										
										if (diffTime <= 1)
										{
											audioSampleTimecode = expectedAudioTimecode;
											ptsTimecode = Math.round((double)(audioSampleTimecode * 90000L) / (sampleRate));											
										}
										else
										{
											audioSampleTimecode = Math.round((timecode * sampleRate) / 1000.0);
											if (debugAACTimecodes)
												System.out.println(FileChunk.substring(51 * 61, "") + audioSampleTimecode);
										}
									}
									else
									{
										// First AAC frame, or the sample rate changed: the
										// position is seeded from the packet's own timecode.
										sampleRate = aacFrame.getSampleRate();
										audioSampleTimecode = Math.round((timecode * sampleRate) / 1000.0);
									}
								}
							}
									
							if (savePacket)
							{
								SanJosePacketHolder newHolder = new SanJosePacketHolder(amfPacket, 8, audioCodec, isCodecConfig, timecode);
								newHolder.setCodecInfo(audioCodecInfo);
								newHolder.setMetaDataPacket(metaDataPacket);
								handleHolder(newHolder);
							}
						}
					}
					else if (type == 18)
					{
						// Data packets older than the last one are skipped silently and not
						// counted as drops.
						if (lastDataTimecode >= 0 && timecode < lastDataTimecode)
						{
						}
						else
						{
							lastDataTimecode = timecode;
							if (savePacket)
							{
								SanJosePacketHolder newHolder = new SanJosePacketHolder(amfPacket, 18, -1, false, timecode);
								newHolder.setMetaDataPacket(metaDataPacket);
								handleHolder(newHolder);
							}
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).error(FileChunk.substring(115 + 117, "") + e.toString());
			e.printStackTrace();
		}
		
		// More than 10 consecutive rejected audio or video frames means the input has moved back
		// in time, so the order state is reset and the next frame is accepted.
		if (droppedAudioCount > 10 || droppedVideoCount > 10)
		{
			WMSLoggerFactory.getLogger(SanJosePacketHandler.class).warn(Base64.subSequence("", 61 - 15) + getStreamKey(stream) + FileChunk.substring(9 * 33, "") + droppedAudioCount + "" + droppedVideoCount + FileChunk.substring(785 / 162, ""));
			droppedAudioCount = 0;
			droppedVideoCount = 0;
			resetStream(stream);
		}
	}
	
	
	
	
	
	/**
	 * The holder is first judged with the current queue size. If a flush is requested, every
	 * queued holder, including the one just added, is replayed in order with size 0. Those that
	 * ask to be queued again form the new queue, and the size 0 keeps the maxSaveHolderSize test
	 * from firing during replay.
	 */
	public void handleHolder(SanJosePacketHolder holder)
	{
		try
		{
			//save current holder to the list of pending packets if 'queueHolder' is true
			HandlerHolderResult result = handleHolderInternal(holder, false, pendingHolders.size());
			if (result.queueHolder)
				pendingHolders.add(holder);
			
			//process all pending packets if 'flushQueue' is true
			if (result.flushQueue)
			{
				List<SanJosePacketHolder> newPendingList = new ArrayList<SanJosePacketHolder>();
				for(SanJosePacketHolder pHolder : pendingHolders)
				{
					HandlerHolderResult qResult = handleHolderInternal(pHolder, true, 0);
					if (qResult.queueHolder)
						newPendingList.add(pHolder);
				}
				pendingHolders.clear();
				pendingHolders = newPendingList;
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).error(FileChunk.substring(1274 / 224, "") + e.toString());
			e.printStackTrace();
		}
	}
	
	/**
	 * queueHolder means the holder was not written now and must be kept. flushQueue means the
	 * queue must be replayed.
	 */
	class HandlerHolderResult
	{
		boolean queueHolder = false;
		boolean flushQueue = false;
	}
		
		
	/**
	 * Returns the write, queue and flush decision and updates chunk state. Here endTimecode holds
	 * the holder's timecode and startTimecode holds the timecode plus its duration.
	 */
	public HandlerHolderResult handleHolderInternal(SanJosePacketHolder oneHolder, boolean inBufferFlush, int pendingHolderListSize)
	{
		HandlerHolderResult retResult = new HandlerHolderResult();
		
		long endTimecode = oneHolder.getTimecode();
		long startTimecode = endTimecode + oneHolder.getDuration();
		
		int packetType = oneHolder.getType();
		@SuppressWarnings("unused")
		int codec = oneHolder.getCodec();
		// When chunkBreakOnPTS is set, the video composition offset is added, so break limits
		// compare presentation times rather than decode times.
		long breakTimecode = oneHolder.getTimecode();
		long timeOffset = 0L;
		if (packetType == 9)
			if (oneHolder.getPacket() != null)
				timeOffset = FLVUtils.getVideoTimecodeOffset(oneHolder.getPacket());
		
		if(chunkBreakOnPTS)
			breakTimecode += timeOffset;

		
		// During startup every holder is queued. Startup ends when both codec ids are known, when
		// the queue exceeds maxSaveHolderSize, or when more than waitForCodecTime has passed since
		// the first holder. The triggering holder is queued too, so the replay handles it in order
		// after the earlier ones.
		if (!startupComplete)
		{
			boolean processedHolder = false;
			if (this.startTimecode == -1)
				this.startTimecode = endTimecode;
			
			if (videoCodecId != -1 && audioCodecId != -1)
			{
				startupComplete = true;
				retResult.queueHolder	= true;
				retResult.flushQueue	= true;
				processedHolder = true;
			}
			else
			{
				if (pendingHolderListSize > maxSaveHolderSize || endTimecode - this.startTimecode > waitForCodecTime)
				{
					startupComplete = true;
					retResult.queueHolder	= true;
					retResult.flushQueue	= true;
					processedHolder = true;
				}
				else
				{
					// queue and wait for audio and video codec, or timeout
					retResult.queueHolder = true;
					processedHolder = true;
				}
			}
			
			if (processedHolder)
				return retResult;
		}
		
		// Deferred end of the previous chunk, ended at this holder's timecode, followed by a reset
		// of all per-chunk state. On a replay after a break, the queued key frame lands here and
		// then opens the next chunk.
		if (needEndChunk)
		{
			endChunk(endTimecode);
			lastAudioEndTimecode = -1;
			chunkBreakTimecode = -1;
			chunkStartTimecode = -1;
			chunkFirstPts = -1;
			chunkPtsLimit = -1;
			breakPending = false;
			pendingAudioCodecInfo = null;
			audioCodecInfoSent = false;
			pendingVideoCodecInfo = null;
			videoCodecInfoSent = false;
			metaDataSent = false;
			chunkKeyCount = 0;
			needEndChunk = false;
		}
		
		if (chunkStartTimecode == -1)
			chunkStartTimecode = endTimecode;
		
		boolean canBreakChunk = false;
		
		// Audio plus video. While a break is pending, every video holder is queued, and a key
		// frame forces the break. Otherwise a key frame sets a break when its codec info differs
		// from the chunk's, after a reset, past maxChunkKeyCount keys, when the timecode is before
		// the chunk start, or when the PTS reaches the limit.
		if (videoCodecId != -1 && audioCodecId != -1)
		{
			boolean needBreakNow = false;
		
			if (packetType == 9)
			{
				if (breakPending)
				{
					retResult.queueHolder = true;
					needBreakNow = oneHolder.isKey();
				}
				else
				{
					if (oneHolder.isKey())
					{
						boolean needBreakVideo = false;
						MediaCodecInfoVideo keyCodecInfo = (MediaCodecInfoVideo)oneHolder.getCodecInfo();
						if (keyCodecInfo != null)
						{
							if (pendingVideoCodecInfo != null)
							{
								if (!pendingVideoCodecInfo.equals(keyCodecInfo))
									needBreakVideo = true;
							}
							if (pendingVideoCodecInfo == null)
								pendingVideoCodecInfo = keyCodecInfo;
						}
						
						if (awaitingReset)
						{
							needBreakVideo = true;
							awaitingReset = false;
						}
						
						chunkKeyCount++;
					
						if (chunkFirstPts < 0)
						{
							chunkFirstPts = breakTimecode;
							// The limit is the next multiple of the target above the chunk's first
							// key PTS, so boundaries line up on multiples of the target. With a
							// target of 10000 and a first PTS of 23456, the limit is (2+1)*10000 =
							// 30000.
							chunkPtsLimit = ((breakTimecode/chunkDurationTarget)+1L)*chunkDurationTarget;
						}
					
						if ( needBreakVideo || chunkKeyCount > maxChunkKeyCount || endTimecode < chunkStartTimecode || (breakTimecode) >= chunkPtsLimit)
						{
							// The key frame that triggers the break is queued, so after the flush
							// it becomes the first frame of the next chunk.
							chunkBreakTimecode = endTimecode;
							breakPending = true;
							retResult.queueHolder = true;
						}
					}
					
				}
			}
			else if (packetType == 8)
			{
				// Records the end time, timecode plus duration, of the latest audio holder.
				if (pendingAudioCodecInfo == null)
					pendingAudioCodecInfo = (MediaCodecInfoAudio)oneHolder.getCodecInfo();
				lastAudioEndTimecode = startTimecode;
			}
		
			// Audio that has not yet reached the break timecode is still written to the current
			// chunk, so audio covers the video up to the break. The audio holder that reaches it
			// is queued and, with the queued video, goes to the next chunk.
			if (breakPending)
			{
				if (pendingHolderListSize > maxSaveHolderSize || needBreakNow || lastAudioEndTimecode >= chunkBreakTimecode)
				{
					
					canBreakChunk = true;
					if (packetType == 8)
					{
						retResult.queueHolder = true;
					}					
				}				
			}
		}
		else if (videoCodecId != -1)
		{
			// video only
			if (oneHolder.isKey())
			{
				boolean needBreakVideo = false;
				MediaCodecInfoVideo keyCodecInfo = (MediaCodecInfoVideo)oneHolder.getCodecInfo();
				if (keyCodecInfo != null)
				{
					if (pendingVideoCodecInfo != null)
					{
						if (!pendingVideoCodecInfo.equals(keyCodecInfo))
							needBreakVideo = true;
					}
					if (pendingVideoCodecInfo == null)
						pendingVideoCodecInfo = keyCodecInfo;
				}
				
				if (awaitingReset)
				{
					needBreakVideo = true;
					awaitingReset = false;
				}
				
				chunkKeyCount++;
				
				if (chunkFirstPts < 0)
				{
					chunkFirstPts = breakTimecode;
					chunkPtsLimit = ((breakTimecode/chunkDurationTarget)+1L)*chunkDurationTarget;
				}
				
				if ( needBreakVideo || chunkKeyCount > maxChunkKeyCount || endTimecode < chunkStartTimecode || (breakTimecode) >= chunkPtsLimit)
				{
					chunkBreakTimecode = endTimecode;
					breakPending = true;
					canBreakChunk = true;
					retResult.queueHolder = true;
				}
				
			}
		}
		else
		{
			// no video codec
			boolean needBreakVideo = false;
			if (awaitingReset)
			{
				needBreakVideo = true;
				awaitingReset = false;
			}
			
			if (!needBreakVideo)
			{
				if (pendingHolderListSize > maxSaveHolderSize || (startTimecode < chunkStartTimecode || (startTimecode - chunkStartTimecode) >= chunkDurationTarget ) )
					needBreakVideo = true;				
			}
			
			if (needBreakVideo)
			{
				canBreakChunk = true;
			}
		}
		
		// The chunk is begun lazily, at the first written holder, using chunkStartTimecode, which
		// was set after the last state reset.
		if (!retResult.queueHolder)
		{
			if (!chunkStarted)
			{
				beginChunk(chunkStartTimecode);
				chunkStarted = true;
			}
			
			if (!metaDataSent)
			{
				AMFPacket startMetaPacket = oneHolder.getMetaDataPacket();
				if (startMetaPacket != null)
				{
					SanJosePacketHolder newHolder = new SanJosePacketHolder(startMetaPacket, 18, -1, false, oneHolder.getTimecode());
					chunkWriter.setMetaData(newHolder);
					metaDataSent = true;
				}
			}
			
			if (oneHolder.getType() == 8 && pendingAudioCodecInfo == null)
			{
				pendingAudioCodecInfo = (MediaCodecInfoAudio)oneHolder.getCodecInfo();
			}
			
			if (pendingAudioCodecInfo != null && !audioCodecInfoSent)
			{
				chunkWriter.setCodecInfoAudio(pendingAudioCodecInfo);
				audioCodecInfoSent = true;
			}
			
			if (pendingVideoCodecInfo != null && !videoCodecInfoSent)
			{
				chunkWriter.setCodecInfoVideo(pendingVideoCodecInfo);
				videoCodecInfoSent = true;
			}
			
			
			// The writer may decline whole packet types. Declined holders are consumed without
			// being written.
			boolean allowPacket = true;
			switch (oneHolder.getType())
			{
			case 18:
				if (!chunkWriter.isPacketizeData())
					allowPacket = false;
				break;
			case 8:
				if (!chunkWriter.isPacketizeAudio())
					allowPacket = false;
				break;
			case 9:
				if (!chunkWriter.isPacketizeVideo())
					allowPacket = false;
				break;
			
			}
			
			if (allowPacket)
				addHolderToChunk(oneHolder);
		}
		
		
		// The chunk is marked to end on the next holder, and chunkStarted is cleared so that
		// holder begins a new chunk.
		if (canBreakChunk)
		{
			if (!chunkStarted)
				System.out.println(Base64.subSequence("", 180 / 57));
			if (chunkStarted)
			{
				needEndChunk = true;
				chunkStarted = false;
			}
			
			retResult.flushQueue = true;
		}
		
		
		return retResult;
	}
	
	
	/**
	 * Zeroing the counts makes addHolderToChunk prepend decoder config before the chunk's first
	 * audio and first video packet.
	 */
	private final void beginChunk(long chunkStartTimecode)
	{
		chunkWriter.startChunk(chunkIndex, videoCodecId, audioCodecId, chunkStartTimecode);
		chunkAudioCount = 0;
		chunkVideoCount = 0;
		chunkDataCount = 0;
	}
	
	private final void endChunk(long chunkEndTimecode)
	{
		chunkWriter.endChunk(chunkEndTimecode);
		chunkAudioCount = 0;
		chunkVideoCount = 0;
		chunkDataCount = 0;
	}
	
	/**
	 * Before a chunk's first H.264 video packet, an FLV AVC sequence header is built: 0x17 for a
	 * key frame with codec 7, 0x00 for a sequence header, three zero composition-time bytes, then
	 * the stored AVCC. Audio gets 0xAF, AAC with the FLV rate, size and type flags, followed by
	 * 0x00 for a sequence header and the config.
	 */
	private final void addHolderToChunk(SanJosePacketHolder oneHolder)
	{
		int packetType = oneHolder.getType();
		
		if (chunkWriter != null)
		{
			long timecode = oneHolder.getTimecode();
			
			// first video packet of the chunk: prepend the H.264 decoder configuration
			if (packetType == 9 && chunkVideoCount == 0)
			{
				if (oneHolder.getCodec() == 7)
				{
					MediaCodecInfoVideo codecInfo = (MediaCodecInfoVideo)oneHolder.getCodecInfo();
					if (codecInfo != null)
					{
						byte[] header = codecInfo.getCodecConfig();
						if (header != null)
						{
							
							byte[] pbuff = new byte[5 + header.length];
							pbuff[0] = 0x17;
							pbuff[1] = 0x00;
							System.arraycopy(header, 0, pbuff, 5, header.length);
			
							AMFPacket newPacket = new AMFPacket(9, 0, pbuff.length);
							newPacket.setAbsTimecode(timecode);
							newPacket.addData(pbuff, 0, pbuff.length);
						
							SanJosePacketHolder avccHolder = new SanJosePacketHolder(newPacket, 9, 7, false, timecode);
							chunkWriter.addToChunk(avccHolder);
						}
					}
				}
			}
			
			// first audio packet of the chunk: prepend the AAC decoder configuration
			if (packetType == 8 && chunkAudioCount == 0)
			{
				if (oneHolder.getCodec() == 10)
				{
					MediaCodecInfoAudio codecInfo = (MediaCodecInfoAudio)oneHolder.getCodecInfo();
					if (codecInfo != null)
					{
						byte[] header = codecInfo.getCodecConfig();
						if (header != null)
						{
							byte[] pbuff = new byte[2 + header.length]; 
							pbuff[0] = (byte)0xAF;
							pbuff[1] = (byte)0x00;
							System.arraycopy(header, 0, pbuff, 2, header.length);
							
							AMFPacket newPacket = new AMFPacket(8, 0, pbuff.length);
							newPacket.setAbsTimecode(timecode);
							newPacket.addData(pbuff, 0, pbuff.length);
							
							SanJosePacketHolder avccHolder = new SanJosePacketHolder(newPacket, 8, 10, false, timecode);
							chunkWriter.addToChunk(avccHolder);
						}
					}
				}
			}
			
			chunkWriter.addToChunk(oneHolder);
		}
		
		// Counts are incremented even without a writer.
		if (packetType == 9)
			chunkVideoCount++;
		else if (packetType == 8)
			chunkAudioCount++;
		else
			chunkDataCount++;
	}
	

	public int getWaitForCodecTime()
	{
		return waitForCodecTime;
	}

	/**
	 * Compared against the difference between holder timecodes during startup.
	 */
	public void setWaitForCodecTime(int waitForCodecTime)
	{
		this.waitForCodecTime = waitForCodecTime;
	}

	public int getChunkDurationTarget()
	{
		return chunkDurationTarget;
	}

	/**
	 * Also sets the alignment step for PTS break limits and the duration limit for streams without
	 * video.
	 */
	public void setChunkDurationTarget(int chunkDurationTarget)
	{
		this.chunkDurationTarget = chunkDurationTarget;
	}
	
	public int getChunkDurationTolerance()
	{
		return chunkDurationTolerance;
	}

	public void setChunkDurationTolerance(int chunkDurationTolerance)
	{
		this.chunkDurationTolerance = chunkDurationTolerance;
	}

	/**
	 * handleHolderInternal calls the writer directly once startup completes, so it must be set
	 * before then.
	 */
	public void setChunkWriter(ISanJoseChunkWriter chunkWriter)
	{
		this.chunkWriter = chunkWriter;
	}
	
	public boolean isDebugAACTimecodes()
	{
		return debugAACTimecodes;
	}


	public void setDebugAACTimecodes(boolean debugAACTimecodes)
	{
		this.debugAACTimecodes = debugAACTimecodes;
	}


	public int getMaxSaveHolderSize()
	{
		return maxSaveHolderSize;
	}


	/**
	 * Queue length above which startup ends or a pending break is forced.
	 */
	public void setMaxSaveHolderSize(int maxSaveHolderSize)
	{
		this.maxSaveHolderSize = maxSaveHolderSize;
	}
	
	public int getMaxChunkKeyCount()
	{
		return maxChunkKeyCount;
	}


	/**
	 * A key frame that makes the chunk's key count exceed this value breaks the chunk.
	 */
	public void setMaxChunkKeyCount(int maxChunkKeyCount)
	{
		this.maxChunkKeyCount = maxChunkKeyCount;
	}


	public int getPacketSortTime()
	{
		return packetSortTime;
	}


	/**
	 * A value of zero or less bypasses the packet sorter.
	 */
	public void setPacketSortTime(int packetSortTime)
	{
		this.packetSortTime = packetSortTime;
	}


	public boolean isChunkBreakOnPTS()
	{
		return chunkBreakOnPTS;
	}


	/**
	 * When true, breaks use the decode timecode plus the video composition offset.
	 */
	public void setChunkBreakOnPTS(boolean chunkBreakOnPTS)
	{
		this.chunkBreakOnPTS = chunkBreakOnPTS;
	}
	
	
	

}
