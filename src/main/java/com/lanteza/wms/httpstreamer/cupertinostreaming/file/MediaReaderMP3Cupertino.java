/*
 * Adapts an MP3 file reader for Cupertino HTTP streaming in two phases. indexFile reads tuning
 * values from application and HTTP-streamer properties, publishes codec, bitrate, duration and one
 * attached picture to the index, and splits the play range into fixed-length items. For each item,
 * fillChunk seeks the shared bitstream when the current sample lies outside the item, wraps each
 * MP3 frame up to the item's stop timecode in a packet, and hands the list to a lazily created
 * chunker. Both phases hold the superclass lock because they move the same stream position and
 * sample counter.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.file;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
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
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.mp3.MP3Utils;
import com.lanteza.wms.media.mp3.model.idtags.ID3Frames;
import com.lanteza.wms.media.mp3.model.idtags.ID3V2FrameAttachedPicture;
import com.lanteza.wms.mediareader.mp3.MediaReaderMP3;
import com.lanteza.wms.stream.PlaylistSeekResult;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class MediaReaderMP3Cupertino extends MediaReaderMP3 implements IMediaReaderCupertino
{
	private int indexIntervalMs = 500;
	/**
	 * Length of each index item in milliseconds; fillChunk also uses half of it as the window in
	 * which the current read position is accepted without a seek.
	 */
	private int chunkDurationMs = 10000;
	/**
	 * Given to the chunker only when getChunker first creates it, so its value must be loaded by
	 * indexFile before the first fillChunk.
	 */
	private int audioGroupCount = 3;
	private LiveStreamPacketizerCupertinoChunker chunker = null;
	/**
	 * Makes loadProperties do its lookups only once per reader.
	 */
	private boolean propertiesPending = true;
	private boolean layerLogPending = true;
	
	/**
	 * Each value goes through four lookups that alternate application and server properties, and
	 * each lookup passes the value found so far as its default.
	 */
	private final void loadProperties(IHTTPStreamerCupertinoIndex indexer)
	{
		if (propertiesPending)
		{
			IHTTPStreamerApplicationContext httpAppContext = indexer.getApplicationContext();
			if (httpAppContext != null)
			{
		    	WMSProperties appProps = httpAppContext.getProperties();
		    	WMSProperties serverProps = httpAppContext.getAppInstance().getHTTPStreamerProperties();
				
				indexIntervalMs = appProps.getPropertyInt(Base64.subSequence("", 38 - -62), indexIntervalMs);
				indexIntervalMs = serverProps.getPropertyInt(Base64.subSequence("", 1149 / 232), indexIntervalMs);
				indexIntervalMs = appProps.getPropertyInt(Base64.subSequence("", 3 * 61), indexIntervalMs);
				indexIntervalMs = serverProps.getPropertyInt(Base64.subSequence("", 59 - 24), indexIntervalMs);
				
				chunkDurationMs = appProps.getPropertyInt(FileChunk.substring(108 + 102, ""), chunkDurationMs);
				chunkDurationMs = serverProps.getPropertyInt(FileChunk.substring(497 / 90, ""), chunkDurationMs);
				chunkDurationMs = appProps.getPropertyInt(Base64.subSequence("", 712 / 145), chunkDurationMs);
				chunkDurationMs = serverProps.getPropertyInt(FileChunk.substring(63 * 7, ""), chunkDurationMs);
				
				audioGroupCount = appProps.getPropertyInt(FileChunk.substring(-37 - 36, ""), audioGroupCount);
				audioGroupCount = serverProps.getPropertyInt(FileChunk.substring(27 - 14, ""), audioGroupCount);				
				audioGroupCount = appProps.getPropertyInt(Base64.subSequence("", 123 + 44), audioGroupCount);
				audioGroupCount = serverProps.getPropertyInt(Base64.subSequence("", 78 + 60), audioGroupCount);				
 			}
			
			// Cleared even when there is no application context, so the field initializers then
			// stay in force for this reader's life.
			propertiesPending = false;
		}
	}
	
	public void indexFile(IHTTPStreamerCupertinoIndex indexer)
	{
    	loadProperties(indexer);
		
		synchronized (super.lock)
		{
			try
			{
				// Stream mode 2 is also set on every chunk in fillChunk, and codec id 2 is also
				// set on the audio codec info below.
				indexer.setStreamMode(2);				
				indexer.setAudioCodec(2);

				// set the ID3Frames
				if (super.attachedPictures.size() > 0)
				{
					ID3V2FrameAttachedPicture attachedPicture = null;
					
					if (super.attachedPictures.size() == 1 && attachedPicture == null)
					{
						for (Iterator<ID3V2FrameAttachedPicture> iter = super.attachedPictures.values().iterator(); iter.hasNext();)
						{
							attachedPicture = iter.next();
							break;
						}
					}
					
					if (attachedPicture == null)
						attachedPicture = super.attachedPictures.get(new Integer(0x10));
					
					if (attachedPicture == null)
						attachedPicture = super.attachedPictures.get(new Integer(0x3));

					if (attachedPicture == null)
					{
						for (Iterator<ID3V2FrameAttachedPicture> iter = super.attachedPictures.values().iterator(); iter.hasNext();)
						{
							attachedPicture = iter.next();
							break;
						}
					}
					
					if (attachedPicture != null)
					{
						ID3Frames id3Frames = indexer.getID3FramesHeader();
						if (id3Frames != null)
						{
							id3Frames.putFrame(attachedPicture);
						}
					}
				}
				
				// super.duration is in milliseconds; for example 180000 ms gives 180.0 s.
				double durationSec = super.duration / 1000.0;
				
				if (durationSec > 0.0)
				{
					// Average bits per second from total stream bytes: 3,600,000 bytes over 180 s
					// gives 3,600,000 * 8 / 180 = 160000. A zero duration or size leaves the
					// index's bitrate untouched.
					if (super.streamSize > 0)
						indexer.setAudioBitrate((int)Math.round(((super.streamSize * 8) / durationSec)));
				}
				
				indexer.setDuration(durationSec);
								
				MediaCodecInfoAudio audioCodecInfo = indexer.getCodecInfoAudio();
				
				audioCodecInfo.setAudioChannels(super.channels);
				audioCodecInfo.setAudioSampleFrequency(super.frequency);
				audioCodecInfo.setAudioSamplesPerFrame(super.samplesPerFrame);
				audioCodecInfo.setCodecId(2);
				audioCodecInfo.setAudioObjectType(MP3Utils.layerToObjectType(super.layers));

				// Object type 34 is logged at info level and any other type at warning level, each
				// with the codecs string and codec details.
				if (audioCodecInfo.getAudioObjectType() == 34)
				{
					WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(FileChunk.substring(68 + 101, "")+super.stream.getContextStr()+FileChunk.substring(108 - 23, "")+audioCodecInfo.toCodecsStr()+Base64.subSequence("", 576 / 118)+audioCodecInfo.toString());
				}
				else
				{
					WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).warn(Base64.subSequence("", 127 - 48)+super.stream.getContextStr()+FileChunk.substring(-36 - -1, "")+audioCodecInfo.toCodecsStr()+FileChunk.substring(58 - 4, "")+audioCodecInfo.toString());
				}
				
				long playStart = indexer.getPlayStart();
				long playDuration = indexer.getPlayDuration();
				
				// The range defaults to the whole file. A positive play duration caps the stop at
				// playStart + playDuration, but never past the file's end.
				long startTimecode = 0;
				
				if (playStart > 0)
					startTimecode = playStart;
				
				long stopTimecode = super.duration;
				
				if (playDuration > 0)
					stopTimecode = Math.min(super.duration, playStart + playDuration);
				
				long chunkTC = startTimecode;
				long chunkDuration = 0;
				int indexItemNum = 0;
				
				// Cuts the range into chunkDurationMs pieces and shortens the last one. With 10000
				// ms chunks and a 25000 ms range, the items cover 0-10000, 10000-20000 and
				// 20000-25000, numbered 1 to 3. An empty or inverted range adds no item because of
				// the chunkDuration <= 0 break.
				do
				{
					chunkDuration = chunkDurationMs;
					
					if (chunkTC + chunkDuration > stopTimecode)
						chunkDuration = stopTimecode - chunkTC;
					
					if (chunkDuration <= 0)
						break;

					// This H264 item type is used with both video sample bounds set to -1, because
					// the file has no video.
					HTTPStreamerCupertinoIndexItemH264 indexItem = new HTTPStreamerCupertinoIndexItemH264();
					indexItem.setIndex(++indexItemNum);
					indexItem.setStartTimecode(chunkTC);
					indexItem.setStopTimecode(chunkTC + chunkDuration);
					indexItem.setStartVideoSample(-1L);
					indexItem.setLastVideoSample(-1L);
					
					indexer.addIndexItem(indexItem);

					chunkTC = chunkTC + chunkDuration;
				}
				while (chunkTC < stopTimecode);

	        	// Records the file's byte length and its duration in seconds in the session, under
	        	// the stream name.
	        	IHTTPStreamerSession httpSession = indexer.getHttpStreamerSession();
	        	if (httpSession != null)
	        	{
	        		HTTPStreamerFileInfo fileInfo = new HTTPStreamerFileInfo(indexer.getStreamName(), super.length, super.duration/1000.0);
	        		httpSession.putFileInfo(indexer.getStreamName(), fileInfo);
	        	}
			}
	        catch (Exception e)
	        {
	        	WMSLoggerFactory.getLogger(MediaReaderMP3Cupertino.class).error(Base64.subSequence("", 7 - -1)+e.toString());
	        }
		}
	}
	
	/**
	 * The chunker is created on first use and reused for every later chunk of this reader, so
	 * later changes to audioGroupCount do not reach it.
	 */
	private final LiveStreamPacketizerCupertinoChunker getChunker()
	{
		if (chunker == null)
		{
			chunker = new LiveStreamPacketizerCupertinoChunker();
			chunker.setAudioGroupCount(audioGroupCount);
		}
		return chunker;
	}
	
	public void fillChunk(HTTPStreamerApplicationContextCupertinoStreamer appContext, IHTTPStreamerCupertinoIndex indexer, IHTTPStreamerCupertinoIndexItem indexItem, LiveStreamPacketizerCupertinoChunk chunk, boolean isAudioOnly, ID3Frames id3FramesHeader, ID3Frames id3FramesFooter)
	{
		synchronized(super.lock)
		{
			try
			{
				LiveStreamPacketizerCupertinoChunker chunker = getChunker();
				
				long startTimecode = indexItem.getStartTimecode();
				long stopTimecode = indexItem.getStopTimecode();
				
				chunk.setStartTimecode(startTimecode);
				chunk.setDuration(stopTimecode - startTimecode);
				
				chunk.setStreamMode(2);
				
				// The current position is reused when its timecode lies in [start, start +
				// chunkDurationMs/2). With 10000 ms chunks and start 20000, a timecode of 20000 to
				// 24999 avoids a seek, which lets back-to-back fills of consecutive items read
				// straight on.
				long currentSampleTC = sample2TC(super.currentSample);			
				// timecode in 90 kHz units
				long startAudioSampleTic = currentSampleTC * 90L;
				
				if (currentSampleTC < startTimecode || currentSampleTC >= (startTimecode + (chunkDurationMs/2)))
				{
					// If seek returns null, reading continues from the current position and sample
					// counter.
					PlaylistSeekResult seekResult = this.seek(startTimecode, 3);
					
					if (seekResult != null)
					{
						setStreamPosition(seekResult.getStreamPos());
						
		    			currentSampleTC = sample2TC(super.currentSample);
		    			startAudioSampleTic = currentSampleTC * 90L;
					}
				}	

				List<CupertinoPacketHolder> aacList = new ArrayList<CupertinoPacketHolder>();
							
				AMFPacket aacPacket = null;
				
	            // Reads until the stream ends, until a frame reports no size, or until the sample
	            // counter reaches the stop timecode. The frame that crosses stopTimecode is
	            // therefore the last one included.
	            while ((super.h = super.bitstream.readFrame()) != null)
				{
					if (super.bitstream.framesize <= 0)
					{
						// bitrateErrorSent limits the size error to one log entry per reader.
						if (super.bitrateErrorSent == false)
						{
							WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(Base64.subSequence("", 470 / 95)+super.bitstream.framesize+FileChunk.substring(25 * 23, ""));
							super.bitrateErrorSent = true;
						}
						break;
					}
					
					// The 5 extra bytes hold the codec-id byte from packetHeader and the sync
					// header, both copied in front of the frame data.
					int outputBytes = super.bitstream.framesize + 5;
					
					if(outputBytes > 0)
					{
						byte[] outputData = null;

						if (layerLogPending)
						{
							int audioObjectType = MP3Utils.layerToObjectType(super.h.layer());
							String layerLogMsg = Base64.subSequence("", 45 * 11)+audioObjectType;
							layerLogPending = false;
						}
						
						// Each packet carries the timecode of its frame's first sample; its holder
						// keeps the same instant in 90 kHz ticks.
						aacPacket = new AMFPacket(8, 0, outputBytes);
						aacPacket.setAbsTimecode(currentSampleTC);
						aacList.add(new CupertinoPacketHolder(aacPacket, startAudioSampleTic));
						outputData = aacPacket.getData();
					
						int outPos = 0;
						
						// add codec IDs
						outputData[outPos++] = super.packetHeader[0]; 

						super.h.getSyncHeader(super.syncHeader);
						
						// add sync header
						System.arraycopy(super.syncHeader, 0, outputData, outPos, super.syncHeader.length);
						outPos += super.syncHeader.length;

						// write the frame data
						System.arraycopy(super.bitstream.frame_bytes, 0, outputData, outPos, super.bitstream.framesize);
						outPos += super.bitstream.framesize;
					}
					
					super.bitstream.closeFrame();	

					// Advances the counter by one frame, for example by 1152 samples when
					// samplesPerFrame is 1152, so that the next packet's timecode follows on.
					super.currentSample += super.samplesPerFrame;
					
					currentSampleTC = sample2TC(super.currentSample);			
					startAudioSampleTic = currentSampleTC * 90L;
					
					if (currentSampleTC >= stopTimecode)
						break;
				}
	            
	            // The collected packets go to the chunker together with the ID3 header and footer
	            // frames. The list may be empty if no frame could be read.
	            chunker.fillChunk(appContext, indexer, indexItem, isAudioOnly, chunk, aacList, -1, 2, id3FramesHeader, id3FramesFooter);
			}
			catch (Exception e)
			{
				// Errors are logged and printed, and the chunk keeps the timecode, duration and
				// mode set before the failure.
				WMSLoggerFactory.getLogger(MediaReaderMP3Cupertino.class).error(FileChunk.substring(49 - -63, "")+e.toString());
				e.printStackTrace();
			}
		}
	}	
	
}
