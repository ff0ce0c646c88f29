/*
 * Turns a live stream's packets (type 8 audio, 9 video, 18 data) into chunks written through an
 * IDvrPacketWriter. handlePacket can first reorder packets through a LiveReceiverPacketSorter.
 * handlePacketSorted then filters packets, reads codec info from config packets, drops packets
 * whose timecode goes backwards, smooths AAC and MP3 audio onto a 90 kHz PTS, and wraps packets in
 * DvrPacketHolder objects, grouping several audio packets into one holder. handleHolder queues
 * holders in pendingHolders and replays them through handleHolderInternal, which chooses chunk
 * boundaries from key frames, durations and counts and drives startChunk, addToChunk and endChunk
 * on the writer. All of this state lives in instance fields, and setChunkWriter must be called
 * before holders reach the chunking step.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.dvr.DvrPacketHolder;
import com.lanteza.wms.dvr.IDvrPacketWriter;
import com.lanteza.wms.logging.WMSLogger;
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

import org.apache.log4j.Level;

public class DvrPacketHandler
{

	private static final Class<DvrPacketHandler> ownClass = DvrPacketHandler.class;
	/**
	 * Static, so one switch covers every instance; it gates the info logs for stream start and
	 * chunk boundaries.
	 */
	private static boolean debugLogging = false;
	
	/**
	 * Set by resetStream and cleared at the next chunking decision (a video key frame, or any
	 * holder in audio-only mode), which then counts as a codec change and forces a break.
	 */
	private boolean resetRequested = false;

	/**
	 * While true, video packets are discarded until a key frame arrives; initCapabilities and
	 * resetState arm it only when video recording is enabled.
	 */
	private boolean awaitingVideoKeyFrame = true;
	/**
	 * Timecodes of the last accepted packet of each type, with -1 meaning none yet; a later packet
	 * with a strictly smaller timecode is dropped.
	 */
	private long lastAudioTimecode = -1;
	private long lastVideoTimecode = -1;
	private long lastDataTimecode = -1;
	
	/**
	 * Like the fields above, but updated only by non-config packets.
	 */
	private long lastAudioFrameTimecode = -1;
	private long lastVideoFrameTimecode = -1;

	/*
	 * Codec parsing variables
	 */
	private AACFrame aacCodecConfig = null;
	/**
	 * AAC sample clock: the sample rate from the parsed config and a running count of samples,
	 * used to derive smooth PTS values; -1 means not seeded.
	 */
	private int audioSampleRate = -1;
	private long audioSampleCount = -1;
	
	/**
	 * The same sample clock for MP3, with the rate taken from each frame header.
	 */
	private int mp3SampleRate = -1;
	private long mp3SampleCount = -1;
	
	/**
	 * Collects consecutive audio holders until audioGroupCount is reached; null between groups,
	 * and resetState leaves it as it is.
	 */
	private DvrPacketHolder audioHolderGroup = null;

	/*
	 * State variables
	 */
	private int videoCodecId = -1;
	/**
	 * Filled from the stream's publish codec id, at most once, while codecs are unresolved; -1
	 * means unknown.
	 */
	private int audioCodecId = -1;
	/**
	 * Once true it stays true, because resetState leaves it unchanged; until then, holders are
	 * only queued.
	 */
	private boolean codecsResolved = false;
	
	/**
	 * Timecode of the first audio or video holder seen before resolution; waitForCodecTime is
	 * measured from it.
	 */
	private long firstTimecode = -1;
	/**
	 * Passed to startChunk. It stays 1 unless resolution finds no recordable video and audio codec
	 * 2 (giving 2) or 10 (giving 3).
	 */
	private int chunkType = 1;

	/*
	 * Holder variables
	 */
	private List<DvrPacketHolder> pendingHolders = new ArrayList<DvrPacketHolder>();

	
	/*
	 * Configurable variables
	 */
	private int audioGroupCount = 3;
	/**
	 * Milliseconds of stream time to keep buffering while codec ids are missing; for example, a
	 * first holder at 1000 and a holder at 9001 give 8001 > 8000, so resolution is forced.
	 */
	private int waitForCodecTime = 8000;
	/**
	 * A video key frame must lie more than this many milliseconds past the chunk start to end the
	 * chunk.
	 */
	private int chunkDurationMinimum = 1500;
	/**
	 * Break threshold used only in audio-only chunking.
	 */
	private int chunkTargetDuration = 2000;
	/**
	 * Once the queue holds more than this many holders, codec resolution or a chunk break is
	 * forced.
	 */
	private int maxSaveHolderSize = 500;
	/**
	 * Upper bound on key frames per chunk; exceeding it forces a break even before the minimum
	 * duration.
	 */
	private int maxChunkKeyCount = 50;
	private boolean chunkBreakOnPTS = true;	// when true we look at the PTS (relative Presentation Time Stamp for Video) time stamp to determine chunking points for video 
	private boolean debugAACTimecodes = false;
	private boolean debugMP3Timecodes = false;

	/*
	 * MP3 parsing variables
	 */
	private byte[] mp3HeaderBytes = null;
	private MP3HeaderData mp3HeaderData = null;


	/*
	 * Chunking variables
	 */
	private MediaCodecInfoAudio chunkAudioCodecInfo = null;
	/**
	 * Ensures setCodecInfoAudio is sent once per chunk; cleared when the chunk ends.
	 */
	private boolean audioCodecInfoSent = false;
	private MediaCodecInfoVideo chunkVideoCodecInfo = null;
	private boolean videoCodecInfoSent = false;
	
	/**
	 * Start and end (start plus duration) of the latest audio holder in AV mode; the end is handed
	 * to endChunk.
	 */
	private long audioPendingTimecode = -1;
	private long audioPendingEnd = -1;
	
	/**
	 * Timecode of the key frame that armed the pending break; audio ending past it closes the
	 * chunk.
	 */
	private long keyFrameTimecode = -1;
	/**
	 * While true in AV mode, every video holder is queued for the next chunk until the break
	 * fires.
	 */
	private boolean chunkBreakPending = false;
	/**
	 * -1 means the next holder to reach chunking sets the start.
	 */
	private long chunkStartTimecode = -1;
	private long keyFrameCount = 0;
	/**
	 * True between the writer's startChunk and the point where an end is scheduled.
	 */
	private boolean chunkStarted = false;
	/**
	 * Ending is deferred until the next holder is processed, so that endChunk receives that
	 * holder's timecode.
	 */
	private boolean chunkEndPending = false;

	/*
	 * Output variables
	 */
	private IDvrPacketWriter chunkWriter = null;
	private String streamName = null;

	/*
	 *  Border case handling variables
	 */
	private int droppedAudioCount = 0;
	private int droppedVideoCount = 0;
	/**
	 * Each warning is logged only once until resetState re-arms it.
	 */
	private boolean warnAudioOutOfOrder = true;
	private boolean warnVideoOutOfOrder = true;

	/*
	 * Codec data variables
	 */
	private MediaCodecInfoAudio streamAudioCodecInfo = null;
	private MediaCodecInfoVideo streamVideoCodecInfo = null;
	/**
	 * Holds the last video config packet seen while waiting for the first key frame.
	 */
	private AMFPacket videoConfigPacket = null;

	private boolean metadataSent = false;

	/*
	 * Functionality enable options
	 */
	private boolean recordAudioEnabled = true;
	private boolean recordVideoEnabled = true;
	private boolean recordDataEnabled = true;

	/*
	 * Debug options
	 */
	private boolean debugRawPackets = false;
	/**
	 * A limit of 0 removes the cap on logged packets.
	 */
	private int debugRawPacketLimit = 200;
	private int debugRawPacketCount = 0;
	private boolean debugTossedHolders = false;
	
	/*
	 * Packet sorting options
	 */
	private int packetSortTime = 0;	
	private LiveReceiverPacketSorter packetSorter = new LiveReceiverPacketSorter();


	/**
	 * The key-frame wait is armed only when video is recorded, so audio-only recording is not
	 * blocked by it.
	 */
	public void initCapabilities(boolean recordAudioEnabled, boolean recordVideoEnabled, boolean recordDataEnabled)
	{
		this.recordAudioEnabled = recordAudioEnabled;
		this.recordVideoEnabled = recordVideoEnabled;
		this.recordDataEnabled = recordDataEnabled;
		
		awaitingVideoKeyFrame = canRecordVideo();
	}

	public void startStream(IMediaStream stream)
	{
		// Clears per-stream ordering and queue state; codec resolution and chunk state carry over.
		resetState();

		if (debugLogging)
			WMSLoggerFactory.getLogger(ownClass).info(Base64.subSequence("", -45 - -12)+getStreamName(stream)+"");
	}

	public void resetStream(IMediaStream stream)
	{
		resetState();
		
		// Set after resetState so the next chunking decision forces a new chunk.
		resetRequested = true;
	}
	
	private final void resetState()
	{
		droppedAudioCount = 0;
		droppedVideoCount = 0;
		warnAudioOutOfOrder = true;
		warnVideoOutOfOrder = true;
		lastAudioTimecode = -1;
		lastVideoTimecode = -1;
		lastDataTimecode = -1;
		lastAudioFrameTimecode = -1;
		lastVideoFrameTimecode = -1;
		awaitingVideoKeyFrame = canRecordVideo();
		metadataSent = false;
		// Any holders still queued are discarded, and the new sorter drops any packets the old one
		// held.
		pendingHolders.clear();
		packetSorter = new LiveReceiverPacketSorter();
	}

	/**
	 * Writes one info line per packet, with the stream name, absolute timecode and per-type flags
	 * such as key frame and codec config.
	 */
	private final void logPacket(IMediaStream stream, AMFPacket packet)
	{
		String logString = String.format(FileChunk.substring(11 - 40, ""), getStreamName(stream));
		int type = packet.getType();
		if (type == 9)
		{
			boolean keyFrame = FLVUtils.isVideoKeyFrame(packet);
			boolean codecConfig = FLVUtils.isVideoCodecConfig(packet);
			int codecId = FLVUtils.getVideoCodec(packet.getFirstByte());
			WMSLoggerFactory.getLogger(ownClass).info(String.format(Base64.subSequence("", 1190 / 196), logString, packet.getAbsTimecode(), keyFrame?Base64.subSequence("", 87 + 31):FileChunk.substring(258 / 37, ""), codecConfig?FileChunk.substring(744 / 197, ""):FileChunk.substring(20 - -45, "abcde"), codecId, packet));
		}
		else if (type == 8)
		{
			boolean codecConfig = FLVUtils.isAudioCodecConfig(packet);
			int codecId = FLVUtils.getAudioCodec(packet.getFirstByte());
			WMSLoggerFactory.getLogger(ownClass).info(String.format(FileChunk.substring(963 / 161, ""), logString, packet.getAbsTimecode(), codecConfig?FileChunk.substring(-43 + 113, ""):FileChunk.substring(36 + 100, "()*+,"), codecId, packet));
		}
		else if (type == 18)
		{
			WMSLoggerFactory.getLogger(ownClass).info(String.format(FileChunk.substring(56 + 9, ""), logString, packet.getAbsTimecode(), packet));
		}
		else
		{
			WMSLoggerFactory.getLogger(ownClass).info(String.format(FileChunk.substring(61 + 12, ""), packet.getAbsTimecode(), logString, packet.getAbsTimecode(), packet));
		}
	}

	private final String getStreamName(IMediaStream stream)
	{
		// Concatenates the application name, application instance name and stream name.
		return stream.getStreams().getAppInstance().getApplication().getName()+""+stream.getStreams().getAppInstance().getName()+""+stream.getName();
	}
	
	public void handlePacket(IMediaStream stream, AMFPacket packet)
	{
		if (debugRawPackets)
		{
			if (debugRawPacketLimit == 0 || debugRawPacketCount < debugRawPacketLimit)
			{
				debugRawPacketCount++;
				logPacket(stream, packet);
			}
		}
		
		if (packetSortTime <= 0)
		{
			handlePacketSorted(stream, packet);
		}
		else
		{
			// The sorter is fed wall-clock time and releases whichever packets it is ready to give
			// up for this time and packetSortTime; a call can release none.
			long timestamp = System.currentTimeMillis();
			packetSorter.addPacket(packet, timestamp);
			List<AMFPacket> packetList = packetSorter.getPackets(timestamp,packetSortTime);
			if (packetList.size() > 0)
			{
				for (AMFPacket tempPacket : packetList)
					handlePacketSorted(stream, tempPacket);
			}
		}

	}

	/**
	 * Runs a packet through type filtering, metadata capture, codec extraction, the key-frame
	 * wait, ordering checks and audio PTS smoothing, then builds holders. Exceptions are logged,
	 * and the drop check at the end still runs.
	 */
	public void handlePacketSorted(IMediaStream stream, AMFPacket packet)
	{
		try
		{		
			int type = packet.getType();
			if (shouldIgnorePacket(packet, type))
				return;

			
			boolean canSave = true;

			long timecode = packet.getAbsTimecode();
			// Timecodes are in milliseconds, so multiplying by 90 gives 90 kHz ticks; for example,
			// 2000 ms gives 180000. Audio smoothing may replace this value.
			long pts = timecode * 90;
			
			int packetSize = packet.getSize();
			
			// Empty packets are dropped before any state changes.
			if (packetSize <= 0)
				return;
			
			if (type == 18)
			{
				try
				{
					byte[] data = packet.getData();
					if (data != null && data.length > 0)
					{
						// A leading zero byte is skipped before the AMF list is parsed.
						int startIndex = 0;
						if (data[0] == 0)
							startIndex++;

						AMFDataList list = new AMFDataList(data, startIndex, data.length-startIndex);
						
						// When the first string matches the first marker it is removed; if the
						// next string then matches the second marker (case-insensitive), the
						// packet is kept as the metadata sent at chunk start. A parse error is
						// logged and the packet still proceeds.
						if (list.size() > 1 && list.get(0).getType() == 2)
						{
							if (list.getString(0).equals(Base64.subSequence("", -48 - 37)))
								list.remove(0);

							if (list.size() > 1 && list.get(0).getType() == 2)
							{
								if (list.getString(0).equalsIgnoreCase(Base64.subSequence("", 45 - -63)))
									this.metaDataPacket =  packet;
							}
						}							
					}
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(ownClass).error(Base64.subSequence("", 25 * 17)+e.toString());					
				}
			}
			
			
			boolean codecConfig = false;
			boolean videoKey = false;
			int videoCodecConfigId = -1;
			int audioCodecConfigId = -1;

			// Codec ids come from the publish info only, and each is filled once, because later
			// passes see it as no longer -1.
			if (!codecsResolved)
			{
				if (videoCodecId == -1 && canRecordVideo())
				{
					int publishVideoCodecId = stream.getPublishVideoCodecId();
					if (publishVideoCodecId != -1)
					{
						videoCodecId = publishVideoCodecId;
						WMSLoggerFactory.getLogger(ownClass).info(Base64.subSequence("", 7 + 83)+getStreamName(stream)+FileChunk.substring(-63 - 4, "")+FLVUtils.videoCodecToString(videoCodecId)+FileChunk.substring(797 / 167, "")+isValidVideoCodec(publishVideoCodecId));
					}
				}

				if (audioCodecId == -1 && canRecordAudio())
				{
					int publishAudioCodecId = stream.getPublishAudioCodecId();
					if (publishAudioCodecId != -1)
					{
						audioCodecId = publishAudioCodecId;
						WMSLoggerFactory.getLogger(ownClass).info(Base64.subSequence("", -1 - 37)+getStreamName(stream)+Base64.subSequence("", 979 / 244)+FLVUtils.audioCodecToString(audioCodecId)+Base64.subSequence("", 693 / 125)+isValidAudioCodec(publishAudioCodecId));
					}
				}
			}

			if (type == 9)
			{
				codecConfig = FLVUtils.isVideoCodecConfig(packet);
				videoKey = FLVUtils.isVideoKeyFrame(packet);
				videoCodecConfigId = FLVUtils.getVideoCodec(packet.getFirstByte());
				// For codec 7 the decoder config starts at byte 5; those bytes are also copied as
				// the codec config, and the size check guards the offset.
				if (codecConfig && videoCodecConfigId == 7)
				{
					H264CodecConfigInfo codecConfigInfo = packet.getSize() > 5 ? H264Utils.decodeAVCC(packet.getData(), 5) : null;
					if (codecConfigInfo != null)
					{
						byte[] codecConfigData = new byte[packet.getSize()-5];
						System.arraycopy(packet.getData(), 5, codecConfigData, 0, codecConfigData.length);
						
						streamVideoCodecInfo = new MediaCodecInfoVideo();
						streamVideoCodecInfo.setCodecId(7);
						streamVideoCodecInfo.setVideoLevel(codecConfigInfo.levelIDC);
						streamVideoCodecInfo.setVideoProfile(codecConfigInfo.profileIDC);
						streamVideoCodecInfo.setVideoWidth(codecConfigInfo.width);
						streamVideoCodecInfo.setVideoHeight(codecConfigInfo.height);
						streamVideoCodecInfo.setDisplayWidth(codecConfigInfo.displayWidth);
						streamVideoCodecInfo.setDisplayHeight(codecConfigInfo.displayHeight);
						streamVideoCodecInfo.setFrameRate(codecConfigInfo.frameRate);
						streamVideoCodecInfo.setCodecConfig(codecConfigData);
						
					}

				}

				// Packets before the first key frame are not saved, not even the config packet; it
				// is only remembered in videoConfigPacket.
				if (awaitingVideoKeyFrame)
				{
					if (videoKey)
						awaitingVideoKeyFrame = false;
					else
					{
						if (codecConfig)
							videoConfigPacket = packet;
						canSave = false;
					}
				}
			}
			else if (type == 8)
			{
				codecConfig = FLVUtils.isAudioCodecConfig(packet);
				audioCodecConfigId = FLVUtils.getAudioCodec(packet.getFirstByte());
				if (codecConfig)
				{
					if (audioCodecConfigId == 10)
					{
						// The AAC config starts at byte 2, and at least 4 bytes are required
						// before decoding.
						aacCodecConfig = packet.getSize() >= 4 ? AACUtils.decodeAACCodecConfig(packet.getData(), 2) : null;
						if (aacCodecConfig != null)
						{
							byte[] codecConfigData = new byte[packet.getSize()-2];
							System.arraycopy(packet.getData(), 2, codecConfigData, 0, codecConfigData.length);
							
							streamAudioCodecInfo = new MediaCodecInfoAudio();
							streamAudioCodecInfo.setCodecId(10);
							streamAudioCodecInfo.setAudioObjectType(aacCodecConfig.getProfileObjectType());
							streamAudioCodecInfo.setAudioSamplesPerFrame(aacCodecConfig.getSampleCount());
							streamAudioCodecInfo.setAudioChannels(aacCodecConfig.getChannels());
							streamAudioCodecInfo.setAudioSampleFrequency(aacCodecConfig.getSampleRate());
							streamAudioCodecInfo.setCodecConfig(codecConfigData);
						}
					}
				}
				else
				{
					// MP3 info is taken from the first frame header only while no stream audio
					// info exists; bytes 1 to 4 are read as the header, and h_mode 3 gives 1
					// channel, any other mode 2.
					if (audioCodecConfigId == 2 && streamAudioCodecInfo == null)
					{
						if (packet.getSize() >= 5)
						{
							byte[] headerBytes = new byte[4];
							MP3HeaderData mp3HeaderData = new MP3HeaderData();
							
							System.arraycopy(packet.getData(), 1, headerBytes, 0, 4);
							int headerData = MP3BufferedDecoder.syncHeader((byte)0, headerBytes, mp3HeaderData);
							if (headerData != 0)
							{
								MP3BufferedDecoder.decodeHeader(headerData, 0, mp3HeaderData);
								int channels = 2;
								switch (mp3HeaderData.h_mode)
								{
									case 0:		// stereo
										channels = 2; 
										break;
									case 1:		// join_stereo
										channels = 2; 
										break;
									case 2:		// dual_channel
										channels = 2; 
										break;
									case 3:		// single_channel
										channels = 1; 
										break;
								} 

								streamAudioCodecInfo = new MediaCodecInfoAudio();
								streamAudioCodecInfo.setCodecId(2);
								streamAudioCodecInfo.setAudioObjectType(MP3Utils.layerToObjectType(mp3HeaderData.h_layer));
								streamAudioCodecInfo.setAudioSamplesPerFrame(MP3BufferedDecoder.samples_per_frame(mp3HeaderData));
								streamAudioCodecInfo.setAudioChannels(channels);
								streamAudioCodecInfo.setAudioSampleFrequency(MP3BufferedDecoder.frequency(mp3HeaderData));
								streamAudioCodecInfo.setCodecConfig(headerBytes);
							}
						}
					}
				}
			}
			else if (type == 18)
			{

			}
			else
			{
				canSave = false;
			}

			if (canSave)
			{
				if (type == 9)
				{
					// Equal timecodes are accepted; only a strictly earlier timecode is dropped
					// and counted.
					if (lastVideoTimecode >= 0 && timecode < lastVideoTimecode)
					{
						if (warnVideoOutOfOrder)
						{
							WMSLoggerFactory.getLogger(ownClass).warn(FileChunk.substring(-57 - 21, "")+getStreamName(stream)+FileChunk.substring(-44 + 89, "")+timecode+""+lastVideoTimecode);
							warnVideoOutOfOrder = false;
						}

						droppedVideoCount++;						
						canSave = false;
					}
					else
					{
						/*
						 * Reject non-config packets with a large relative timecode
						 */
						if (!codecConfig && packet.getTimecode() > 3000)
						{
							System.out.println(Base64.subSequence("", 43 + 65)+packet);
							canSave = false;
						}
						else
						{
							lastVideoTimecode = timecode;
							
							if (!codecConfig)
								lastVideoFrameTimecode = timecode;
							
							droppedVideoCount = 0;
						}
					}
				}
				else if (type == 8)
				{
					if (lastAudioTimecode >= 0 && timecode < lastAudioTimecode)
					{
						if (warnAudioOutOfOrder)
						{
							WMSLoggerFactory.getLogger(ownClass).warn(FileChunk.substring(61 * 61, "")+getStreamName(stream)+Base64.subSequence("", 205 / 46)+timecode+Base64.subSequence("", 114 + 107)+lastAudioTimecode);
							warnAudioOutOfOrder = false;
						}
						
						droppedAudioCount++;
						canSave = false;
					}
					else
					{
						/*
						 * Reject non-config packets with a large relative timecode
						 */
						if (!codecConfig && packet.getTimecode() > 3000)
						{
							System.out.println(FileChunk.substring(756 / 188, "")+packet);
							canSave = false;
						}
						else
						{
							lastAudioTimecode = timecode;
							
							if (!codecConfig)
								lastAudioFrameTimecode = timecode;
							
							droppedAudioCount = 0;
							

							/*
							 * Fixup MP3 and AAC timecodes
							 */
							if (packetSize >= 5 && audioCodecConfigId == 2)
							{
								if (mp3HeaderBytes == null)
								{
									mp3HeaderBytes = new byte[4];
									mp3HeaderData = new MP3HeaderData();
								}
								
								System.arraycopy(packet.getData(), 1, mp3HeaderBytes, 0, 4);
								int headerData = MP3BufferedDecoder.syncHeader((byte)0, mp3HeaderBytes, mp3HeaderData);
								if (headerData != 0)
								{
									MP3BufferedDecoder.decodeHeader(headerData, 0, mp3HeaderData);
									int samplesPerFrame = MP3BufferedDecoder.samples_per_frame(mp3HeaderData);
									int sampleRate = MP3BufferedDecoder.frequency(mp3HeaderData);
									if (mp3SampleRate != -1 && mp3SampleRate == sampleRate)
									{
										// If the computed time differs from the packet by more
										// than 1 ms, the count is re-seeded from the packet
										// timecode and pts stays timecode*90.
										mp3SampleCount += samplesPerFrame;
										long calcTimecode = Math.round((mp3SampleCount*1000.0)/mp3SampleRate);
										int timecodeOffset = (int) Math.abs(calcTimecode-timecode);
										if (debugMP3Timecodes)
											System.out.println(FileChunk.substring(8 - 55, "")+timecodeOffset+FileChunk.substring(57 * 31, "")+calcTimecode+""+timecode+""+mp3SampleRate);

										if (timecodeOffset <= 1)
										{
											pts = Math.round((double)(mp3SampleCount*90000L) / mp3SampleRate);
										}
										else
										{
											/*
											 * Fix up last mp3SampleCount based on timecode input and move on
											 */
											mp3SampleCount = Math.round((timecode * mp3SampleRate)/1000.0);
											if (debugMP3Timecodes)
												System.out.println(FileChunk.substring(-23 - 53, "")+mp3SampleCount);
										}
									}
									else
									{
										// A first frame or a change of sample rate re-seeds the
										// clock; that frame keeps timecode*90.
										mp3SampleRate = sampleRate;
										mp3SampleCount = Math.round((timecode * mp3SampleRate)/1000.0);
									}
								}
							}
							else if (!codecConfig && audioCodecConfigId == 10 && aacCodecConfig != null)
							{
								if (audioSampleRate != -1 && audioSampleRate==aacCodecConfig.getSampleRate())
								{
									audioSampleCount += aacCodecConfig.getSampleCount();
									
									long calcTimecode = Math.round((audioSampleCount*1000.0)/audioSampleRate);
									
									int timecodeOffset = (int) Math.abs(calcTimecode-timecode);
									if (debugAACTimecodes)
										System.out.println(FileChunk.substring(45 + 110, "")+timecodeOffset+FileChunk.substring(967 / 148, "")+calcTimecode+""+timecode+""+audioSampleRate);
									
									if (timecodeOffset <= 1)
									{
										pts = Math.round((double)(audioSampleCount*90000L) / audioSampleRate);
									}
									else
									{
										audioSampleCount = Math.round((timecode * audioSampleRate)/1000.0);
										if (debugAACTimecodes)
											System.out.println(Base64.subSequence("", -82 + 120)+audioSampleCount);
									}
								}
								else
								{
									audioSampleRate = aacCodecConfig.getSampleRate();
									audioSampleCount = Math.round((timecode * audioSampleRate)/1000.0);
								}
							}
						}
					}
				}
				else if (type == 18)
				{
					// Out-of-order data packets are dropped silently and are not counted toward
					// the reset threshold.
					if (lastDataTimecode >= 0 && timecode < lastDataTimecode)
					{
						canSave = false;
					}
					else
					{
						lastDataTimecode = timecode;
					}
				}
			}			

			if (canSave)
			{
				// Ensures the metadata goes to the writer before the first saved packet after a
				// start or reset.
				sendStartMetadataOnce(stream, timecode);
				
				if (type == 9)
				{
					DvrPacketHolder holder = new DvrPacketHolder(packet, 9, videoCodecConfigId, codecConfig, timecode, pts);
					holder.setKey(videoKey);
					holder.setCodecInfo(streamVideoCodecInfo);
					handleHolder(holder);
				}
				else if (type == 8)
				{
					// The group holder carries no packet, takes its timecode, pts and codec info
					// from its first audio packet, and is handed on once it holds audioGroupCount
					// packets; with 3, packets 1 to 3 form one holder.
					if (audioHolderGroup == null)
					{
						audioHolderGroup = new DvrPacketHolder(null, 8, audioCodecConfigId, false, timecode, pts);
						audioHolderGroup.setCodecInfo(streamAudioCodecInfo);
					}
					
					DvrPacketHolder holder = new DvrPacketHolder(packet, 8, audioCodecConfigId, codecConfig, timecode, pts);
					holder.setCodecInfo(streamAudioCodecInfo);
					audioHolderGroup.addHolder(holder);
					
					if (audioHolderGroup.getPacketCount() >= audioGroupCount)
					{
						handleHolder(audioHolderGroup);
						audioHolderGroup = null;
					}
				}
				else if (type == 18)
				{
					DvrPacketHolder holder = new DvrPacketHolder(packet, 18, -1, codecConfig, timecode, pts);
					holder.setKey(videoKey);
					handleHolder(holder);
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ownClass).error(Base64.subSequence("", 20 - -63)+e.toString());
			e.printStackTrace();
		}
		
		/*
		 * Deal with out of order items and throw out data
		 */
		if (droppedAudioCount > 10 || droppedVideoCount > 10)
		{
			WMSLoggerFactory.getLogger(ownClass).warn(Base64.subSequence("", 20 + 40)+getStreamName(stream)+Base64.subSequence("", 45 * 19)+droppedAudioCount+""+droppedVideoCount+FileChunk.substring(5 * 55, ""));
			droppedAudioCount = 0;
			droppedVideoCount = 0;
			resetStream(stream);
		}
	
		
	}

	/**
	 * Protected, so a subclass can widen the filter; by default only the record flags set in
	 * initCapabilities are checked.
	 */
	protected boolean shouldIgnorePacket(AMFPacket packet, int type)
	{
		if (type == 8 && !canRecordAudio())
			return true;
		else if (type == 9 && !canRecordVideo())
			return true;
		else if (type == 18 && !canRecordData())
			return true;
		return false;
	}
	
	/**
	 * Marks metadata as sent even when none is found, so the provider is consulted only once per
	 * start or reset; a captured metaDataPacket takes precedence over it.
	 */
	private final void sendStartMetadataOnce(IMediaStream stream, long timecode)
	{
		if (!metadataSent)
		{
			AMFPacket metaData = null;
			if (this.metaDataPacket != null)
			{
				metaData = this.metaDataPacket;
			}
			else
			{
				metaData = findStartMetadata(stream, timecode);
			}
			
			if (metaData != null)
				sendOnMetadata(timecode, metaData);
			metadataSent = true;
		}
	}

	/**
	 * Last data packet recognized as metadata in handlePacketSorted; resetState leaves it in
	 * place, so it is used again after a reset.
	 */
	private AMFPacket metaDataPacket = null;
	
	/**
	 * Asks the stream's metadata provider to fill a list for a stream starting at this timecode
	 * and uses only the first entry.
	 */
	private final AMFPacket findStartMetadata(IMediaStream stream, long timecode)
	{
		if (stream == null)
			return null;
		
		IMediaStreamMetaDataProvider metaDataProvider = stream.getMetaDataProvider();
		if (metaDataProvider == null)
			return null;
		
		List<AMFPacket> metaDataList = new ArrayList<AMFPacket>();
		metaDataProvider.onStreamStart(metaDataList, timecode);
		if (metaDataList.size() <= 0)
			return null;
		
		return metaDataList.get(0);
	}
	
	/**
	 * The holder is tried once with the current queue size. On a flush, queued holders are
	 * replayed from the front with pendingCount 0; a holder asking to stay is put back at the
	 * front, and if the same holder asks twice in a row it is discarded with a warning, so the
	 * loop always ends.
	 */
	public void handleHolder(DvrPacketHolder holder)
	{
		try
		{
			HandlerHolderResult result = handleHolderInternal(holder, pendingHolders.size());
			
			if (result.addHolder)
				pendingHolders.add(holder);

			DvrPacketHolder lastHolder = null;

			if (result.flushPending)
			{
				while (!pendingHolders.isEmpty())
				{
					DvrPacketHolder holderItem = pendingHolders.remove(0);
			
					result = handleHolderInternal(holderItem, 0);
					if (result.addHolder)
					{
						if (holderItem != lastHolder)
						{
							pendingHolders.add(0, holderItem);
						}
						else
						{
							WMSLoggerFactory.getLogger(ownClass).warn(FileChunk.substring(55 * 43, "")+holderItem);
							if (debugTossedHolders)
							{
								WMSLogger logger = WMSLoggerFactory.getLogger(ownClass);
								logger.warn(FileChunk.substring(278 / 63, ""));
								DvrDebugUtils.logPacketHolder(logger, Level.WARN, "", holderItem);
								logger.warn(Base64.subSequence("", -24 - 10));
								for(DvrPacketHolder item : pendingHolders)
									DvrDebugUtils.logPacketHolder(logger, Level.WARN, "", item);
							}
						}
					}
					lastHolder = holderItem;
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ownClass).error(Base64.subSequence("", 57 * 13)+e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Only video codec 7 passes; other video holders are dropped at chunking.
	 */
	public boolean isValidVideoCodec(int videoCodecId)
	{
		if (videoCodecId == 7)
			return true;
		return false;
	}
	
	/**
	 * Audio codecs 10 and 2 pass; other audio holders are dropped at chunking.
	 */
	public boolean isValidAudioCodec(int audioCodecId)
	{
		if (audioCodecId == 10 || audioCodecId == 2)
			return true;
		return false;
	}

	/**
	 * addHolder means the caller keeps the holder queued, and flushPending means the queue should
	 * be replayed; when neither flag applies, the holder has already been written or discarded.
	 */
	public HandlerHolderResult handleHolderInternal(DvrPacketHolder holder, int pendingCount)
	{
		HandlerHolderResult result = new HandlerHolderResult();
		
		WMSLogger logger = WMSLoggerFactory.getLogger(ownClass);
		
		long timecode = holder.getPacketTimecode();
		long vptsTimecode = holder.getPacketTimecode();
		int holderType = holder.getType();
		int holderCodecId = holder.getCodec();
		
		/*
		 * When chunkBreakOnPTS is true we use the Presentation Time Stamp to
		 * determine when to break chunks of video. The relative timecode based off the packet times 
		 * the PTS (Presentation Time Stamp) times will do this. For AAC/MP3 audio the PTS would be the same
		 * as the packet times.
		 */
		long timecodeOffset = 0;
		// For video with a packet, the composition offset moves the break timecode; for example,
		// timecode 5000 with offset 80 gives vptsTimecode 5080.
		if (holderType == 9 && holder.getPacket() !=null)
			timecodeOffset = FLVUtils.getVideoTimecodeOffset(holder.getPacket());
		if (chunkBreakOnPTS)
			vptsTimecode += timecodeOffset; 

		/*
		 * This calculates the end timecode of a holder based off the duration. 
		 */
		long duration = holder.getDuration();
		long timecodeEnd = timecode + duration;
		
		
		// Before resolution, data holders are only queued; audio and video holders are queued
		// until the needed codec ids are known, the queue exceeds maxSaveHolderSize or
		// waitForCodecTime has passed, at which point the whole queue is flushed in arrival order.
		if (!codecsResolved)
		{
			boolean handled = false;
			if (holderType == 18)
			{
				result.addHolder = true;
				handled = true;
			}
			else
			{
				if (firstTimecode == -1)
					firstTimecode = timecode;

				/*
				 * canRecordAudio() && canRecordVideo() && (videoCodecId != -1 && audioCodecId != -1)
				 * canRecordAudio() && !canRecordVideo() && audioCodecId != -1
				 * !canRecordAudio() && canRecordVideo() && videoCodecId != -1
				 */
				if (   (canRecordAudio() && canRecordVideo() && (videoCodecId != -1 && audioCodecId != -1))
					|| (canRecordAudio() && !canRecordVideo() && audioCodecId != -1) 
					|| (!canRecordAudio() && canRecordVideo() && videoCodecId != -1)
				)
				{
					codecsResolved = true;
					result.addHolder = true;
					result.flushPending = true;
					handled = true;
				}
				else if (pendingCount > maxSaveHolderSize || (timecode - firstTimecode) > waitForCodecTime)
				{
					codecsResolved = true;
					result.addHolder = true;
					result.flushPending = true;
					handled = true;
				}
				else
				{
					result.addHolder = true;
					handled = true;
				}
			}
			
			if (handled)
			{
				if (codecsResolved)
				{
					// chunkWriter must already be set here, because this check calls it whenever a
					// video codec id is known.
					if (audioCodecId == 2 && (videoCodecId == -1 || !chunkWriter.canRecordVideo()))
						chunkType = 2;
					else if (audioCodecId == 10 && (videoCodecId == -1 || !chunkWriter.canRecordVideo()))
						chunkType = 3;
				}
				return result;
			}
		}

		
		if (holderType == 8)
		{
			// Returning an empty result drops the holder: it is neither queued nor written.
			if (!isValidAudioCodec(holderCodecId))
			{
				return result;
			}
		}
		else if (holderType == 9)
		{
			if (!isValidVideoCodec(holderCodecId))
			{
				return result;
			}
			else
			{
				// Video is dropped once the chunk type has been fixed at 2.
				if (chunkType == 2)
				{
					logger.warn(FileChunk.substring(-9 - 32, ""));
					return result;
				}
			}
		}

		// Ends the previous chunk using this holder's timecode and the last audio end, then clears
		// all per-chunk fields so this holder opens the next chunk.
		if (chunkEndPending)
		{
			if (debugLogging)
				logger.info(String.format(FileChunk.substring(723 / 224, ""), timecode, audioPendingTimecode));				
			
			endChunk(timecode, audioPendingEnd);

			audioPendingTimecode = -1;
			audioPendingEnd = -1;
			
			keyFrameTimecode = -1;
			chunkStartTimecode = -1;
			chunkBreakPending = false;			
			
			chunkAudioCodecInfo = null;
			audioCodecInfoSent = false;
			
			chunkVideoCodecInfo = null;
			videoCodecInfoSent = false;
			
			keyFrameCount = 0;
			
			chunkEndPending = false;		
		}

		/*
		 * Update chunk start timecode
		 */
		if (chunkStartTimecode == -1)
			chunkStartTimecode = timecode;

		
		boolean breakChunk = false;
		/*
		 * Video/Audio chunking
		 */
		if (isValidVideoCodec(videoCodecId) && isValidAudioCodec(audioCodecId))
		{
			boolean videoBreakChunk = false;
			if (holderType == 9)
			{
				/*
				 * Video chunk ending logic.
				 * 
				 * We start the switch when we receive another key frame and we use the
				 * previously received audio data end time to determine when to end this chunk.
				 */
				if (chunkBreakPending)
				{
					result.addHolder = true;
					videoBreakChunk = holder.isKey();
				}
				else if (holder.isKey())
				{
					boolean codecChanged = false;
					MediaCodecInfoVideo holderCodecInfo = (MediaCodecInfoVideo)holder.getCodecInfo();
					if (holderCodecInfo != null)
					{
						if (chunkVideoCodecInfo != null && !chunkVideoCodecInfo.equals(holderCodecInfo))
							codecChanged = true;
						
						if (chunkVideoCodecInfo == null)
							chunkVideoCodecInfo = holderCodecInfo;
					}
					
					/*
					 * Codec changed we will break chunk for new codec, we save info in chunk start
					 */
					if (resetRequested)
					{
						codecChanged = true;
						resetRequested = false;
					}
					
					keyFrameCount++;
					
					// The first key frame of a chunk never breaks it. For example, with a chunk
					// start of 10000 and a key frame at 11400 with offset 120, vpts is 11520 and
					// 1520 > 1500 arms a pending break.
					if (keyFrameCount > 1)
					{
						if (   codecChanged
							|| (keyFrameCount > maxChunkKeyCount || timecode < chunkStartTimecode)
							|| ((vptsTimecode - chunkStartTimecode) > chunkDurationMinimum)
						)
						{
							keyFrameTimecode = timecode;
							chunkBreakPending = true;					
							result.addHolder = true;
						}
					}
				}
				
			}
			else if (holderType == 8)
			{
				// Audio is written normally and records its end, which decides when a pending
				// video break can close.
				if (chunkAudioCodecInfo == null)
					chunkAudioCodecInfo = (MediaCodecInfoAudio)holder.getCodecInfo();
				
				audioPendingEnd = timecodeEnd;
				audioPendingTimecode = timecode;
			}

			// For example, with a break pending at key frame 12000, an audio holder at 11990
			// lasting 64 ends at 12054 > 12000, so the chunk breaks and that audio holder is
			// queued for the next chunk.
			if (chunkBreakPending && ((audioPendingEnd > keyFrameTimecode) || pendingCount > maxSaveHolderSize || videoBreakChunk))
			{
				breakChunk = true;
				
				/*
				 * When we break accurately on audio we need to save this holder for the next 
				 * chunk and end this chunk at the incoming timecode.
				 * 
				 * In AV mode we treat video holders differentially based on updating timecodes
				 */
				if (holderType == 8)
					result.addHolder = true;
			}
		}		
		/*
		 * Video only chunking
		 */
		else if (isValidVideoCodec(videoCodecId))
		{
			// Video-only chunks break at the qualifying key frame itself, which is queued to start
			// the next chunk; there is no wait for audio.
			if (holder.isKey())
			{
				boolean codecChanged = false;
				MediaCodecInfoVideo holderCodecInfo = (MediaCodecInfoVideo)holder.getCodecInfo();
				if (holderCodecInfo != null)
				{
					if (chunkVideoCodecInfo != null && !chunkVideoCodecInfo.equals(holderCodecInfo))
						codecChanged = true;
					
					if (chunkVideoCodecInfo == null)
						chunkVideoCodecInfo = holderCodecInfo;
				}
				
				/*
				 * Codec changed we will break chunk for new codec, we save info in chunk start
				 */
				if (resetRequested)
				{
					codecChanged = true;
					resetRequested = false;
				}

				keyFrameCount++;
				
				if (   codecChanged
					|| (pendingCount > maxSaveHolderSize || keyFrameCount > maxChunkKeyCount || timecode < chunkStartTimecode)
					|| isPastMinimumDuration(vptsTimecode)
				)
				{
					keyFrameTimecode = timecode;
					chunkBreakPending = true;
					breakChunk = true;
					result.addHolder = true;
				}
			}

		}
		/*
		 * Audio only chunking
		 */
		else 
		{
			// Any holder can break an audio-only chunk; for example, with a start of 0 and a
			// target of 2000, a holder at 2021 breaks it and is queued.
			boolean codecChanged = false;
			
			if (resetRequested)
			{
				codecChanged = true;
				resetRequested = false;
			}
			
			if (   codecChanged
				|| (pendingCount > maxSaveHolderSize || timecode < chunkStartTimecode)
				|| isPastTargetDuration(timecode)
				)
			{
				breakChunk = true;
				result.addHolder = true;
			}
		}		
		
		
		if (!result.addHolder)
		{
			// The chunk opens lazily on its first written holder, at chunkStartTimecode.
			if (!chunkStarted)
			{
				if (debugLogging)
					logger.info(FileChunk.substring(-52 - 34, "")+streamName+FileChunk.substring(47 * 17, "")+chunkStartTimecode);
	
				startChunk(chunkStartTimecode);
				chunkStarted = true;
			}

			if (holder.getType() == 8 && chunkAudioCodecInfo == null)
				chunkAudioCodecInfo = (MediaCodecInfoAudio)holder.getCodecInfo();

			// Codec info reaches the writer once per chunk, before the first packet written after
			// the info becomes known.
			if (chunkAudioCodecInfo != null && !audioCodecInfoSent)
			{
				chunkWriter.setCodecInfoAudio(chunkAudioCodecInfo);
				audioCodecInfoSent = true;
			}
			
			if (chunkVideoCodecInfo != null && !videoCodecInfoSent)
			{
				chunkWriter.setCodecInfoVideo(chunkVideoCodecInfo);
				videoCodecInfoSent = true;
			}

			// The writer can refuse a type; such holders are skipped but still count as handled,
			// and other types pass.
			boolean canRecordPacket = true;
			switch (holder.getType())
			{
			case 8:
				canRecordPacket = chunkWriter.canRecordAudio();
				break;
			case 9:
				canRecordPacket = chunkWriter.canRecordVideo();
				break;
			case 18:
				canRecordPacket = chunkWriter.canRecordData();
				break;
			}
			
			if (canRecordPacket)
				addToChunk(holder);
		}
		
		if (breakChunk)
		{
			// The end is only scheduled here; the next holder to reach chunking, normally the
			// first one replayed by the flush, closes the chunk.
			if (chunkStarted)
			{
				chunkEndPending = true;
				chunkStarted = false;
			}
			
			result.flushPending = true;
		}
		
		return result;			
	}

	private final boolean isPastMinimumDuration(long timecode)
	{
		// Strictly greater, so exactly chunkDurationMinimum past the start does not qualify.
		return (timecode - chunkStartTimecode) > chunkDurationMinimum;	
	}

	private final boolean isPastTargetDuration(long timecode)
	{
		return (timecode - chunkStartTimecode) > chunkTargetDuration;	
	}

	
	/**
	 * Also sets metadataSent, so a later sendStartMetadataOnce does nothing.
	 */
	private final void sendOnMetadata(long timecode, AMFPacket packet)
	{
		if (packet != null)
		{
			metadataSent = true;
			chunkWriter.sendOnMetadata(timecode, packet);
		}
	}

	private final void startChunk(long chunkStartTimecode)
	{
		// Passes the chunk type and both codec ids as they stand at the time the chunk opens.
		chunkWriter.startChunk(chunkType, videoCodecId, audioCodecId, chunkStartTimecode);
	}

	private final void endChunk(long timecode, long timecodeEnd)
	{
		chunkWriter.endChunk(timecode, timecodeEnd);
	}


	private final void addToChunk(DvrPacketHolder holder)
	{
		chunkWriter.addToChunk(holder);
	}
	
	/*
	 * Getters and Setters for configuration items
	 */

	public int getAudioGroupCount()
	{
		return audioGroupCount;
	}

	/**
	 * The group is handed on when its count reaches this value, so 1 or less makes each audio
	 * packet its own holder.
	 */
	public void setAudioGroupCount(int audioGroupCount)
	{
		this.audioGroupCount = audioGroupCount;
	}

	public int getWaitForCodecTime()
	{
		return waitForCodecTime;
	}

	/**
	 * Compared strictly against stream-time milliseconds since firstTimecode.
	 */
	public void setWaitForCodecTime(int waitForCodecTime)
	{
		this.waitForCodecTime = waitForCodecTime;
	}

	public int getChunkDurationMinimum()
	{
		return chunkDurationMinimum;
	}

	public void setChunkDurationMinimum(int chunkDurationMinimum)
	{
		this.chunkDurationMinimum = chunkDurationMinimum;
	}

	public int getChunkTargetDuration()
	{
		return chunkTargetDuration;
	}

	public void setChunkTargetDuration(int chunkTargetDuration)
	{
		this.chunkTargetDuration = chunkTargetDuration;
	}

	public void setChunkWriter(IDvrPacketWriter chunkWriter)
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

	public boolean isDebugRawPackets()
	{
		return debugRawPackets;
	}

	/**
	 * A limit of 0 means no cap; the running count is not reset here.
	 */
	public void setDebugRawPackets(boolean debugRawPackets, int limit)
	{
		this.debugRawPackets = debugRawPackets;
		this.debugRawPacketLimit = limit;
	}

	public boolean isDebugTossedHolders()
	{
		return debugTossedHolders;
	}

	public void setDebugTossedHolders(boolean debugTossedHolders)
	{
		this.debugTossedHolders = debugTossedHolders;
	}

	public int getMaxSaveHolderSize()
	{
		return maxSaveHolderSize;
	}

	/**
	 * Also forces chunk breaks in AV and video-only modes when the queue grows past it.
	 */
	public void setMaxSaveHolderSize(int maxSaveHolderSize)
	{
		this.maxSaveHolderSize = maxSaveHolderSize;
	}

	public boolean isDebugMP3Timecodes()
	{
		return debugMP3Timecodes;
	}

	public void setDebugMP3Timecodes(boolean debugMP3Timecodes)
	{
		this.debugMP3Timecodes = debugMP3Timecodes;
	}

	public int getMaxChunkKeyCount()
	{
		return maxChunkKeyCount;
	}

	public void setMaxChunkKeyCount(int maxChunkKeyCount)
	{
		this.maxChunkKeyCount = maxChunkKeyCount;
	}

	/**
	 * These report the handler's own record flags from initCapabilities, which are separate from
	 * the writer's canRecord checks.
	 */
	public boolean canRecordAudio()
	{
		return recordAudioEnabled;
	}

	public boolean canRecordVideo()
	{
		return recordVideoEnabled;
	}
	
	public boolean canRecordData()
	{
		return recordDataEnabled;
	}

	public int getPacketSortTime()
	{
		return packetSortTime;
	}

	/**
	 * Packets already held by the sorter are released only by later calls made while the value is
	 * positive, or discarded by resetState.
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
	 * When false, video breaks compare raw packet timecodes and ignore the composition offset.
	 */
	public void setChunkBreakOnPTS(boolean chunkBreakOnPTS)
	{
		this.chunkBreakOnPTS = chunkBreakOnPTS;
	}
	
	/**
	 * Return pair for handleHolderInternal: addHolder keeps the holder queued, and flushPending
	 * asks handleHolder to replay the queue.
	 */
	class HandlerHolderResult
	{
		boolean addHolder = false;
		boolean flushPending = false;
		
		@Override
		public String toString()
		{
			return FileChunk.substring(32 + 92, "")+addHolder+FileChunk.substring(269 / 40, "")+flushPending;
		}	
	}
	

}
