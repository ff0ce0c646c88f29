/*
 * Records a live stream into a QuickTime-style file by taking batches of audio, video and data
 * buffers with their timecodes and interleaving them into packets. Each packet's payload, minus
 * its codec header bytes, goes to a per-track writer from a shared QTWriterContext. The first
 * non-empty batch of each kind sets up its track from the codec bits of the first byte. Output
 * goes to the stream's file plus a temporary side file; a batch marked complete calls flush and
 * writeMOOVAtom, deletes the side file and notifies the application. Timing and first-packet state
 * persist across calls, so one instance serves one recording.
 */
package com.lanteza.wms.mediawriter.h264;

import com.lanteza.io.FileChunk;
import com.lanteza.io.WowzaRandomAccessFile;
import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.FileUtils;
import com.lanteza.util.MediaUtils;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediawriter.h264.util.QTWriterContext;
import com.lanteza.wms.mediawriter.h264.util.QTWriterContextTrack;
import com.lanteza.wms.mediawriter.h264.util.QTWriterContextTrackCodecConfig;
import com.lanteza.wms.mediawriter.h264.util.QTWriterUtils;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaWriter;
import com.lanteza.wms.stream.MediaWriterItem;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class MediaWriterH264 implements IMediaWriter
{
	 private IMediaStream stream = null;
	
	private MediaWriterItem writerItem = null;
	/**
	 * Filled by putMetaData. setExtraMetadata swaps in a new map, so later puts go to the caller's
	 * map.
	 */
	private Map extraMetadata = new HashMap();
	 /**
	  * When true and a new file starts over an existing one, the old file is versioned through
	  * FileUtils.versionFile instead of deleted.
	  */
	 private boolean versionFile = false;
	 
	 /**
	  * Each of these flags is cleared once its track has been configured. Audio and video stay set
	  * while the first buffer is empty (limit 0). Data stays set while the context returns no data
	  * track.
	  */
	 private boolean needAudioConfig = true;
	 private boolean needVideoConfig = true;
	 private boolean needDataConfig = true;
	 
	 /**
	  * The audio and video flags force the first written packet of that track to timecode 0. The
	  * data flag triggers the initial coordinate packet.
	  */
	 private boolean firstAudioPacket = true;
	 private boolean firstVideoPacket = true;
	 private boolean firstDataPacket = true;
	 
	 /**
	  * Codec ids read from the first buffer during setup: audio 10 and 2 (AAC and MP3 per the
	  * code's own comment) and video 7 are the only ones configured.
	  */
	 private int audioCodecType = -1;
	 private int videoCodecType = -1;
	 
	 /**
	  * Bytes skipped at the start of each payload before it reaches the track. For example, with
	  * video at 5, a 1000-byte packet writes 995 bytes starting at offset 5.
	  */
	 private int videoHeaderLength = 1;
	 private int audioHeaderLength = 1; // AAC = 2
	 
	 private int spareCounter = 1;
	 
	 private QTWriterContext writerContext = new QTWriterContext();
	 private QTWriterContextTrack audioTrack = null;
	 private QTWriterContextTrack videoTrack = null;
	 private QTWriterContextTrack dataTrack = null;
	 
	 /**
	  * Passed to FLVUtils.interleavePackets on every call, so it carries interleaving state from
	  * one batch to the next.
	  */
	 private long[] interleaveTimes = new long[3];
	 
	 /**
	  * These start true. The first packet with an unsupported codec logs a warning and clears its
	  * flag, so each warning appears once per instance.
	  */
	 private boolean audioCodecWarned = true;
	 private boolean videoCodecWarned = true;
	 
	 private boolean waitForVideoKeyFrame = false;
	 
	 /**
	  * Set on a new file when waiting for a keyframe and more than two video buffers arrived. It
	  * is cleared when the first keyframe is written.
	  */
	 private boolean skipAudio = false;
	 private boolean keyFrameSeen = false;
	 
	 /**
	  * Absolute timecode of the first written packet of any kind, subtracted from every later
	  * packet. Example: first packet at 5000 becomes 0, and the next at 5040 becomes 40.
	  */
	 private long baseTimecode = 0;
	 private boolean timecodeBaseSet = false;

	private double spareRate = 0.000000;
	 
	/**
	 * Largest relative timecode written, in milliseconds before track scaling. In this class it is
	 * only ever raised.
	 */
	private long duration = 0;
	
	private boolean debugLogging = false;

	/**
	 * Length of the existing file's content, taken from loadForAppend. It is added only to
	 * cue-point timecodes in data packets.
	 */
	private long appendDuration = 0;
	/**
	 * Reset to true on each new file and cleared after the one notification, so listeners hear
	 * once per file.
	 */
	protected boolean notifyWriteComplete = true;
	
	public MediaWriterH264()
	{
		if(debugLogging)
		{
			WMSLoggerFactory.getLogger(null).info(Base64.subSequence("", 50 - 38));
		}
	}
	
	public void setMediaWriterItem(MediaWriterItem writerItem)
	{
		if(debugLogging)
			WMSLoggerFactory.getLogger(null).info(FileChunk.substring(-26 - 61, "") + getLogClientId() + FileChunk.substring(12 + 15, "") + writerItem);
		
		this.writerItem = writerItem;
	}

	public void setParent(IMediaStream stream)
	{
		this.stream = stream;
		if(debugLogging)
			WMSLoggerFactory.getLogger(null).info(Base64.subSequence("", 1018 / 158) + getLogClientId() + FileChunk.substring(42 + 2, "") + stream);
	}

	 /**
	  * Delegates, then empties every list the caller passed so the caller can refill them for the
	  * next batch. amfPackets may be null.
	  */
	 public void writePackets(List audioBuffers,
			 	List videoBuffers,
			 	List dataBuffers,
				List audioTimecodes,
				List videoTimecodes,
				List dataTimecodes,
				List amfPackets,
				boolean newFile,
				boolean complete)
	{
		if(debugLogging)
			WMSLoggerFactory.getLogger(null).info(Base64.subSequence("", 114 + 52) + getLogClientId() + Base64.subSequence("", 768 / 244) + newFile + Base64.subSequence("", 270 / 59) + newFile);
		writePacketsInternal(audioBuffers, videoBuffers, dataBuffers, audioTimecodes, videoTimecodes, dataTimecodes, amfPackets, newFile, complete);
		audioBuffers.clear();
		videoBuffers.clear();
		dataBuffers.clear();
		audioTimecodes.clear();
		videoTimecodes.clear();
		dataTimecodes.clear();
		if(amfPackets != null)	
			amfPackets.clear();
	}
	
	 /**
	  * Falls back to a fixed string when there is no stream or no client.
	  */
	 private final String getLogClientId()
	{
		String clientId = FileChunk.substring(-7 - 15, "");
		if(stream != null)
		{
			IClient client = stream.getClient();
			if(client != null)
				clientId = client.getClientId()+"";
		}
		return clientId;
	}
	 
	/**
	 * Works in three phases: prepare the files when newFile is set, configure tracks from the
	 * first buffers, then write the interleaved packets. Only a complete batch finalizes the file
	 * and triggers notification.
	 */
	@SuppressWarnings("rawtypes")
	public void writePacketsInternal(List<ByteBuffer> audioBuffers,
				List<ByteBuffer> videoBuffers,
				List<ByteBuffer> dataBuffers,
				List<Long> audioTimecodes,
				List<Long> videoTimecodes,
				List<Long> dataTimecodes,
				List amfPackets,
				boolean newFile,
				boolean complete)
	{
		if(debugLogging)
			WMSLoggerFactory.getLogger(null).info(Base64.subSequence("", 116 - 31) + getLogClientId() + FileChunk.substring(9 - 28, "") + newFile + Base64.subSequence("", 518 / 111) + newFile + Base64.subSequence("", 103 - 26) + stream.isAppend());
		WMSLoggerFactory.getLogger(MediaWriterH264.class).debug(FileChunk.substring(1630 / 245, "")+newFile + FileChunk.substring(68 + 46, "")+complete + FileChunk.substring(-1 - 59, "")+audioBuffers.size() + FileChunk.substring(112 + 3, "")+videoBuffers.size() + FileChunk.substring(-9 - 15, "")+dataBuffers.size());
		// Stays false for continuing batches, which never write a header anyway because newFile is
		// false.
		boolean isAppend = false;
		
		File streamFile = stream.getStreamFileForWrite(); 
		// Side file next to the output, handed to the context as its temporary output and deleted
		// on completion.
		File streamFileTmp = new File(streamFile.getAbsolutePath()+Base64.subSequence("", 63 * 37));

		if (newFile)
		{
			WMSLoggerFactory.getLogger(MediaWriterH264.class).debug(Base64.subSequence("", 435 / 130)+streamFile.getAbsolutePath() + Base64.subSequence("", 35 - 23) + streamFileTmp.getAbsolutePath());
			
			// Starts from the versionFile setting; a failed append forces it to true so the
			// existing recording is kept.
			boolean needsExistingFileVersion = versionFile;
			isAppend = stream.isAppend();
			notifyWriteComplete = true;
			writerContext.setOutPath(streamFile.getAbsolutePath());
			
			if (streamFileTmp.exists()) 
			{
				if(debugLogging)
					WMSLoggerFactory.getLogger(null).info(FileChunk.substring(-18 - 36, "") + getLogClientId() + Base64.subSequence("", 24 + 40));
				
				// Removes a leftover side file so its contents cannot mix with the new recording.
				try { streamFileTmp.delete(); } catch (Exception eDelete) {}
			}
			
			if (streamFile.exists())
			{
				if (isAppend)
				{
					// check for valid source
					RandomAccessFile streamRAF = null;
					RandomAccessFile streamTmpRAF = null;
					try {
						
						// If either open fails, loadForAppend is skipped and isAppend keeps the
						// value read from the stream.
						streamRAF = new WowzaRandomAccessFile(streamFile,Base64.subSequence("", 37 * 5));
						
					} catch (Exception es) {}
					
					if (streamRAF != null)
					{
						try {
							streamTmpRAF = new WowzaRandomAccessFile(streamFileTmp,FileChunk.substring(1327 / 218, ""));
						} catch (Exception est) {}
						if (streamTmpRAF != null)
						{
							// Loads the existing file into writerContext. On failure the writer
							// starts a fresh file and versions the old one.
							boolean success = QTWriterUtils.loadForAppend(streamRAF, streamTmpRAF, writerContext);
							if (!success)
							{
								isAppend = false;
								needsExistingFileVersion = true;
							}
							appendDuration = writerContext.getAppendDurationMillis();
						}
					}
					
					// Both handles are closed here because the files are reopened below for
					// writing.
					if (streamTmpRAF != null)
					{
						try { streamTmpRAF.close(); } catch(Exception eStmpRaf) {}
						streamTmpRAF = null;
					}
					
					if (streamRAF != null)
					{
						try { streamRAF.close(); } catch(Exception eSraf) {}
						streamRAF = null;
					}

				}
				
				// Without append, the old file must be moved aside or deleted before a new header
				// is written at offset 0.
				if (!isAppend)
				{
					if (needsExistingFileVersion)
					{
						FileUtils.versionFile(streamFile);
					}
					else
					{
						try { streamFile.delete(); } catch (Exception e) {}
					}
				}
			}
			else
			{
				// file to append does not exist, this is a new file
				isAppend = false;
			}
		}

		if (needAudioConfig)
		{
			if(audioBuffers.size() > 0)
			{
				long firstAudioTimecode = (audioTimecodes.get(0)).longValue();
				
				ByteBuffer firstAudioBuffer = audioBuffers.get(0);
				if (firstAudioBuffer.limit() > 0)
				{
					// Codec id is the high nibble of the first byte; the mask undoes sign
					// extension. Example: byte 0xAF reads as -81, shifting by 4 gives 0xFFFFFFFA,
					// and the mask yields 10.
					audioCodecType = ( ( firstAudioBuffer.get(0) >> 4 ) & 0x0f);
					String audioCodecTypeStr = MediaUtils.audioCodecTypeToString(audioCodecType);
					WMSLoggerFactory.getLogger(MediaWriterH264.class).debug(FileChunk.substring(223 / 50, "") + firstAudioTimecode + FileChunk.substring(13 + 120, "") + Integer.toHexString(audioCodecType) + FileChunk.substring(24 - 14, "") + audioCodecTypeStr + Base64.subSequence("", 81 + 117)+audioHeaderLength);
					
					if (audioCodecType == 10)
					{
						audioHeaderLength = 2;
						if(audioTrack == null)
							audioTrack = writerContext.getAudioTrack();
						QTWriterUtils.extractAACCodecInfoFromStream(stream,audioTrack,firstAudioTimecode);
					}
					else if (audioCodecType == 2)	// mp3
					{
						// Passes the whole backing array of the first buffer to the MP3 parser.
						byte[] audioBuffer = audioBuffers.get(0).array();
						if(audioTrack == null)
							audioTrack = writerContext.getAudioTrack();
						QTWriterUtils.extractMP3CodecInfoFromPacket(audioBuffer,audioTrack);
					}
					else
					{
						// add other supported codecs here
						WMSLoggerFactory.getLogger(MediaWriterH264.class).warn(FileChunk.substring(116 + 8, "")+audioCodecTypeStr);
					}

					needAudioConfig = false;
				} 
			}
		}
		
		if (needVideoConfig)
		{
			if(videoBuffers.size() > 0)
			{
				long firstVideoTimecode = (videoTimecodes.get(0)).longValue();
				ByteBuffer firstVideoBuffer = videoBuffers.get(0);
				if (firstVideoBuffer.limit() > 0)
				{
					// Codec id is the low nibble, so a first byte of 0x17 gives 7.
					videoCodecType = ( firstVideoBuffer.get(0) & 0x0f);
					String videoCodecTypeStr = MediaUtils.videoCodecTypeToString(videoCodecType);
					WMSLoggerFactory.getLogger(MediaWriterH264.class).debug(FileChunk.substring(83 + 25, "") + firstVideoTimecode + FileChunk.substring(27 - 23, "") + Integer.toHexString(videoCodecType) + Base64.subSequence("", 872 / 232)+videoCodecTypeStr + FileChunk.substring(5 - 9, "")+videoHeaderLength);
					if (videoCodecType == 7)
					{
						videoHeaderLength = 5;
						if(videoTrack == null)
							videoTrack = writerContext.getVideoTrack();
						QTWriterUtils.extractH264CodecInfoFromStream(stream,videoTrack,firstVideoTimecode);
					}
					else
					{
						// add other supported codecs here
						WMSLoggerFactory.getLogger(MediaWriterH264.class).warn(FileChunk.substring(340 / 90, "")+videoCodecTypeStr);
					}
					needVideoConfig = false;
				}
			}
		}
		
		if (needDataConfig) 
		{
			if(dataBuffers.size() > 0)
			{
				if(this.dataTrack == null)
					this.dataTrack = writerContext.getDataTrack();
				
				if (this.dataTrack != null)
				{
					// Data track gets two data types, sample type 3 and a timescale of 1000, so
					// its timecodes are plain milliseconds.
					QTWriterContextTrackCodecConfig dwConfig = new QTWriterContextTrackCodecConfig();
					dwConfig.addDataType(FileChunk.substring(20 + 50, ""));
					dwConfig.addDataType(FileChunk.substring(875 / 143, ""));
					this.dataTrack.addCodecConfig(dwConfig);
					this.dataTrack.setSampleType(3);
					this.dataTrack.setTimescale(1000L);
					needDataConfig = false;
				}
			}
		}
		
		// Decided only on new files. With two or fewer queued video buffers, audio is written from
		// the start.
		if (newFile && waitForVideoKeyFrame) {
			if(videoBuffers.size() > 2)
				skipAudio = true;
			else
				skipAudio = false;
		}
		
		RandomAccessFile outInputRAF = null;
		RandomAccessFile outTmpRAF = null;
		
		try {
	
			outInputRAF = new WowzaRandomAccessFile(streamFile, FileChunk.substring(104 - 76, ""));
			outInputRAF.seek(outInputRAF.length());
			outTmpRAF = new WowzaRandomAccessFile(streamFileTmp,Base64.subSequence("", -8 - 59));
			outTmpRAF.seek(outTmpRAF.length());
			writerContext.setTmpOut(outTmpRAF);
	
			// Appended files already have a header, so one is written only for a fresh file.
			if (newFile && !isAppend)
				QTWriterUtils.writeNewFileHeader(outInputRAF, writerContext);
			
			List packets = FLVUtils.interleavePackets(audioBuffers, videoBuffers, dataBuffers, audioTimecodes, videoTimecodes, dataTimecodes, amfPackets, interleaveTimes);
			
			for (Iterator i = packets.iterator();i.hasNext();)
			{
				AMFPacket packet = (AMFPacket)i.next();
				
				// Negative results, such as packets older than the base, are clamped to 0.
				long timecode = packet.getAbsTimecode() - baseTimecode;
				if (timecode < 0)
					timecode = 0;
				
				int type = packet.getType();
				byte[] data = packet.getData();
				int size = packet.getSize();
				
				if (size <= 0)
					continue;
				
				int firstByte = packet.getFirstByte();
				
				// The dispatch follows the code's own comments: types 18 and 15 are data, 8 is
				// audio and 9 is video.
				if (type == 18 || type == 15)
				{
					// data
					if (!timecodeBaseSet)
					{
						baseTimecode = timecode;
						timecode = 0;
						timecodeBaseSet = true;
					}
					
					if (firstDataPacket)
					{
						// A coordinate packet at time 0 goes before the first data packet whenever
						// the track supplies one.
						byte[] bbox = this.dataTrack.getOnTimeCoordInfoPacket(0.0);
						if (bbox != null)
						{
							this.dataTrack.addPacket(outInputRAF,bbox,0,bbox.length,false,this.dataTrack.millisToTimecode(0L));
						}
						firstDataPacket = false;
					}
					
					AMFPacket amfPacket = packet;
					
					// Cue-point timecodes are shifted by the appended length, while the sample
					// itself uses the relative timecode. Example: appendDuration 60000 plus
					// timecode 1500 gives 61500.
					long timecodeOffsetInMs = timecode+appendDuration;
					AMFPacket updatedPacket = FLVUtils.updateOnCuePointTimecode(amfPacket, timecodeOffsetInMs);
					if(updatedPacket != null)
					{
						amfPacket = updatedPacket;
						data = amfPacket.getData();
						size = amfPacket.getSize();
					}

					this.dataTrack.addPacket(outInputRAF,data,0,size,false,this.dataTrack.millisToTimecode(timecode));
					if(timecode > duration)
						duration = timecode;
				}
				else if (type == 8)
				{
					// audio
					int audioCodecType = FLVUtils.getAudioCodec(firstByte);

					if (audioCodecType == 10 || audioCodecType == 2)		// 10=AAC, 2=MP3
					{
						if (size >= 2)
						{
							int secondByte = packet.getSecondByte();
							// Only AAC packets whose second byte is 1 are written; others, such as
							// the config packet taken during setup, are dropped.
							if ((audioCodecType == 10) && (secondByte != 0x01))
								continue;
						}
		
						if (skipAudio)
							continue;
		
						
						if (!timecodeBaseSet)
						{
							// if audio is skipped waiting for a keyframe, the base timecode is set to video
							baseTimecode = timecode;
							timecode = 0;
							timecodeBaseSet = true;
						}
						
						// Forces audio to start at 0 even if video set the base earlier. Example:
						// base 1000 and first audio at 1020 gives 20, which becomes 0.
						if (firstAudioPacket)
						{
							timecode = 0;
							firstAudioPacket = false;
						}
						
						audioTrack.addPacket(outInputRAF,data,audioHeaderLength,size-audioHeaderLength,false,audioTrack.millisToTimecode(timecode));
						if(timecode > duration)
							duration = timecode;
					}
					else if (audioCodecWarned)
					{
						String audioCodecTypeStr = MediaUtils.audioCodecTypeToString(audioCodecType);
						WMSLoggerFactory.getLogger(MediaWriterH264.class).warn(Base64.subSequence("", 21 + 102)+audioCodecTypeStr);
						audioCodecWarned = false;
					}
				}
				else if (type == 9)
				{
					// video
					int videoCodecType = FLVUtils.getVideoCodec(firstByte);
					if (videoCodecType == 7)
					{
						if (size >= 2)
						{
							int secondByte = packet.getSecondByte();
							// Two-byte packets with both 0x50 bits set in the first byte and a
							// second byte of 0 or 1 are dropped. The next check then keeps only
							// packets whose second byte is 1.
							if ( ( size == 2 && (firstByte & 0x50) == 0x50 ) && (secondByte == 0x00 || secondByte == 0x01) )
								continue;
							if (videoCodecType == 7 && secondByte != 0x01)
								continue;
						}
	
						// process video
						boolean isKeyFrame = (FLVUtils.getFrameType(firstByte) == 1);
						
						// Until the first keyframe, non-key video is dropped. That keyframe also
						// releases audio.
						if (waitForVideoKeyFrame && !keyFrameSeen)
						{
							if (isKeyFrame)
							{
								keyFrameSeen = true;
								skipAudio = false;
							}
							else
							{
								continue;
							}
						}
						
						if (!timecodeBaseSet)
						{
							baseTimecode = timecode;
							timecode = 0;
							timecodeBaseSet = true;
						}
						
						if (firstVideoPacket)
						{
							timecode = 0;
							firstVideoPacket = false;
						}
						
	
						long compositionTimeOffset = 0;
						// The offset is converted as the difference of two track conversions, so
						// it rounds the same way as the sample times. Example: timecode 1000 with
						// an 80 ms offset gives millisToTimecode(1080) minus
						// millisToTimecode(1000).
						if (videoCodecType == 7 && size > 5)
						{
							long compositionTimeOffsetMs = FLVUtils.getVideoTimecodeOffset(data);
							if (compositionTimeOffsetMs != 0)
								compositionTimeOffset = (videoTrack.millisToTimecode(timecode+compositionTimeOffsetMs) - videoTrack.millisToTimecode(timecode));
						}

						videoTrack.addPacket(outInputRAF,data,videoHeaderLength,size-videoHeaderLength,isKeyFrame,videoTrack.millisToTimecode(timecode),compositionTimeOffset);
						if(timecode > duration)
							duration = timecode;
					}
					else if (videoCodecWarned)
					{
						String videoCodecTypeStr = MediaUtils.videoCodecTypeToString(videoCodecType);
						WMSLoggerFactory.getLogger(MediaWriterH264.class).warn(Base64.subSequence("", 1129 / 172)+videoCodecTypeStr);
						videoCodecWarned = false;
					}
				}
			}
			
			if (complete)
			{
				// Flushes the side-file data into the output, then writes the MOOV atom that
				// finalizes the file.
				QTWriterUtils.flush(outInputRAF, outTmpRAF, writerContext);
				QTWriterUtils.writeMOOVAtom(outInputRAF, writerContext);
			}
		}
		catch (Exception e)
		{
			// The error is logged, and the files below are still closed and complete-batch cleanup
			// still runs.
			WMSLoggerFactory.getLogger(MediaWriterH264.class).error(FileChunk.substring(25 - 12, "")+streamFile.getPath() + FileChunk.substring(117 + 30, "")+e.toString());
			e.printStackTrace();
		}
		
		if (outInputRAF != null)
		{
			try { outInputRAF.close(); } catch (Exception e) {}
			outInputRAF = null;
		}
		
		if (outTmpRAF != null)
		{
			try { outTmpRAF.close(); } catch (Exception e) {}
			outTmpRAF = null;
		}
		
		if (complete)
		{
			try{
				if(streamFileTmp.exists())
					streamFileTmp.delete();
			}
			catch(Exception se) {}
			
			// Notifies the application instance once per file, after the side file is removed.
			if (this.stream != null && notifyWriteComplete)
			{
				this.stream.getStreams().getAppInstance().notifyMediaWriterOnWriteComplete(this.stream,streamFile);
				notifyWriteComplete = false;
			}
		}
	}
	
	public Map getExtraMetadata() { return extraMetadata; }
	
	public void setExtraMetadata(Map extraMetadata) { this.extraMetadata = extraMetadata; }

	public boolean isVersionFile() {
		if(debugLogging)
			WMSLoggerFactory.getLogger(null).info(Base64.subSequence("", 739 / 176) + getLogClientId() + "");
		return versionFile;
	}
	
	public void setVersionFile(boolean versionFile) {
		if(debugLogging)
			WMSLoggerFactory.getLogger(null).info(FileChunk.substring(5 * 37, "") + getLogClientId() + FileChunk.substring(17 * 27, "") + versionFile);
		this.versionFile = versionFile;
	}
	
	/**
	 * A repeated key replaces the earlier value in the default HashMap.
	 */
	public void putMetaData(String key, AMFData value)
	{
		extraMetadata.put(key, value);
	}
	
	public boolean isWaitForVideoKeyFrame() {
		return waitForVideoKeyFrame;
	}

	/**
	 * Set this to true if a stream should start on a video keyframe. When true, video before the first keyframe
	 * is not recorded, and audio is skipped until that keyframe if more than two video buffers were queued when the file was started.
	 */
	public void setWaitForVideoKeyFrame(boolean waitForVideoKeyFrame) {
		this.waitForVideoKeyFrame = waitForVideoKeyFrame;
	}	
	
	/**
	 * Milliseconds from the base timecode to the latest packet written, before any appended
	 * length.
	 */
	public long getDuration()
	{
		return duration;
	}
}
