/*
 * Turns a live stream's FLV-style packets into chunks written through an ICupertinoChunkWriter,
 * which must be set with setChunkWriter before packets arrive. handlePacket can reorder packets by
 * arrival time. The three-argument handlePacket then drops out-of-order and pre-key-frame packets,
 * captures H.264, AAC and MP3 codec details, moves audio timestamps onto a sample-counted 90 kHz
 * clock, and wraps packets in CupertinoPacketHolder objects, grouping audio several to a holder.
 * handleHolder passes each holder to handleHolderInternal, which either writes it into the open
 * chunk or holds it in pendingHolders. A flush replays the held list so holders that belong after
 * a chunk boundary land in the next chunk. All state is instance fields shared by these methods
 * and updated without synchronization.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.h264.H264CodecConfigInfo;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.media.mp3.MP3Utils;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.live.LiveReceiverPacketSorter;

import java.util.ArrayList;
import java.util.List;

import javazoom.jl.decoder.buffered.MP3BufferedDecoder;
import javazoom.jl.decoder.buffered.MP3HeaderData;

public class CupertinoPacketHandler
{
	/**
	 * Logger category for this class's own warnings; codec and error messages go to
	 * LiveStreamPacketizerCupertino's logger instead.
	 */
	private static final Class<CupertinoPacketHandler> handlerClass = CupertinoPacketHandler.class;
	
	/*
	 * If true, forces a chunk break when next key frame is sent out
	 */
	private boolean chunkBreakPending = false;  

	/*
	 * Used when dropping video frames at start of stream
	 */
	private boolean waitingForKeyFrame = true;	
	/**
	 * Last accepted audio and video timecodes in ms; -1 means none yet, and a packet earlier than
	 * these is dropped and counted toward a reset.
	 */
	private long lastAudioTimecode = -1;
	private long lastVideoTimecode = -1;
	/**
	 * Data packets older than this are dropped without touching the drop counters; neither reset
	 * method clears it.
	 */
	private long lastDataTimecode = -1;
	private boolean logVideoConfig = true;
	private boolean logAudioConfig = true;

	/*
	 * Used for audio timestamp error correction
	 */
	private AACFrame aacFrame = null;
	private int aacSampleRate = -1;
	private long aacNextTimecode = -1;
	private int mp3SampleRate = -1;
	private long mp3NextTimecode = -1;
	
	/*
	 * Audio chunk fragment packing
	 */
	private CupertinoPacketHolder audioGroup = null;

	/*
	 * Input video and audio codec types for media data
	 */
	private int videoCodecId = -1;
	private int audioCodecId = -1;
	/**
	 * Until handleHolderInternal sets this, every holder is held in pendingHolders and the publish
	 * codec ids are re-read on each packet.
	 */
	private boolean codecDecided = false;
	/**
	 * Timecode of the first holder seen before codecs were decided; waitForCodecTime is measured
	 * from it.
	 */
	private long firstTimecode = -1;
	/**
	 * Passed to startChunk; stays 1 unless audio-only MP3 (2) or audio-only AAC (3) is chosen when
	 * codecs are decided.
	 */
	private int chunkType = 1;
	/**
	 * Holders handleHolderInternal marked accepted, meaning not yet written; replayed in order on
	 * each flush.
	 */
	private List<CupertinoPacketHolder> pendingHolders = new ArrayList<CupertinoPacketHolder>();

	/*
	 * Live stream packetizer settings
	 */
	private int audioGroupCount = 3;
	/**
	 * Milliseconds of stream time, from firstTimecode, to keep holding packets while a codec id is
	 * still unknown.
	 */
	private int waitForCodecTime = 9000;
	/**
	 * Video chunks end at multiples of this in presentation time; audio-only chunks measure it
	 * from the chunk start.
	 */
	private int chunkDurationTarget = 10000; // 10 seconds in mS
	private int chunkDurationTolerance = 500;  // 1/2 second in mS
	private int maxSaveHolderSize = 500;
	/**
	 * A key frame beyond this many in one chunk qualifies for a break even before the duration
	 * target.
	 */
	private int maxChunkKeyCount = 50;
	/**
	 * When true, video break decisions use the decode timecode plus the FLV composition offset.
	 */
	private boolean chunkBreakOnPts = true;
	
	/**
	 * Zero or less disables reordering in handlePacket; otherwise it is the sorter's window.
	 */
	private int packetSortTime = 0;
	private boolean debugAACTimecodes = false;
	private boolean debugMP3Timecodes = false;
	private byte [] mp3Header = null;
	private MP3HeaderData mp3HeaderData = null;
	
	private MediaCodecInfoAudio chunkAudioInfo = null;
	private boolean audioInfoSent = false;
	private MediaCodecInfoVideo chunkVideoInfo = null;
	private boolean videoInfoSent = false;
	/**
	 * End time of the latest audio holder in the chunk; once it reaches keyFrameTimecode the audio
	 * has caught up with the key frame that will start the next chunk.
	 */
	private long lastAudioEndTimecode = -1;
	private long keyFrameTimecode = -1;
	private boolean chunkHasKey = false;
	/**
	 * chunkStartPts and chunkEndPts are set by the chunk's first key frame; -1 means not yet.
	 */
	private long chunkStartTimecode = -1;
	private long chunkStartPts = -1;
	private long chunkEndPts = -1;
	private long chunkKeyCount = 0;
	/**
	 * A break only sets chunkEndPending; endChunk runs when the next holder arrives, using that
	 * holder's timecode as the end.
	 */
	private boolean chunkOpened = false;
	private boolean chunkEndPending = false;
	
	private ICupertinoChunkWriter chunkWriter = null;
	
	/**
	 * Latest codec config seen while waiting for a key frame; sent just ahead of the first allowed
	 * video packet.
	 */
	private AMFPacket pendingVideoConfigPacket = null;
	
	private boolean chunkBreakOnKeyFrame = true;

	private String streamName = null;
	private int droppedAudioCount = 0;
	private int droppedVideoCount = 0;
	
	private boolean logAudioOutOfOrder = true;
	private boolean logVideoOutOfOrder = true;

	private MediaCodecInfoAudio audioCodecInfo = null;
	private MediaCodecInfoVideo videoCodecInfo = null;
	
	/**
	 * Recreated on every reset, which discards any packets it still holds.
	 */
	private LiveReceiverPacketSorter packetSorter = new LiveReceiverPacketSorter();

	/**
	 * accepted means the holder was held back rather than written; flushRequired asks handleHolder
	 * to replay pendingHolders.
	 */
	class HandlerHolderResult
	{
		boolean accepted = false;
		boolean flushRequired = false;
	}
	
	public CupertinoPacketHandler()
	{
	}
	
    /**
     * Clears drop counters and per-stream timecodes like resetStream, but leaves chunkBreakPending
     * unchanged.
     */
    public void startStream(IMediaStream stream)
    {
    	resetState();
    	WMSLoggerFactory.getLogger(handlerClass).info(Base64.subSequence("", -40 - -37)+buildStreamName(stream)+"");
    }

    /**
     * Besides clearing timecodes and waiting for a key frame again, sets chunkBreakPending so the
     * next key frame (or next holder when audio-only) starts a new chunk; codec state,
     * lastDataTimecode and held holders are kept.
     */
    public void resetStream(IMediaStream stream)
	{
		droppedAudioCount = 0;
		droppedVideoCount = 0;
		logAudioOutOfOrder = true;
		logVideoOutOfOrder = true;

		lastAudioTimecode = -1;
		lastVideoTimecode = -1;
		waitingForKeyFrame = true;
		chunkBreakPending = true;
		packetSorter = new LiveReceiverPacketSorter();
	}
    
    private final void resetState()
	{
		droppedAudioCount = 0;
		droppedVideoCount = 0;
		logAudioOutOfOrder = true;
		logVideoOutOfOrder = true;
		lastAudioTimecode = -1;
		lastVideoTimecode = -1;
		waitingForKeyFrame = true;
		packetSorter = new LiveReceiverPacketSorter();
	}
    
    /**
     * Joins application name, application instance name and stream name; used in log lines and
     * stored in streamName for handleHolderInternal's warnings.
     */
    private final String buildStreamName(IMediaStream stream)
    {
    	return stream.getStreams().getAppInstance().getApplication().getName() + "" + stream.getStreams().getAppInstance().getName() + "" + stream.getName();
    }

    /**
     * With sorting on, each packet is queued with the current wall-clock time and only what the
     * sorter releases for that time and window is processed, so a packet may go out on a later
     * call.
     */
    public void handlePacket(IMediaStream stream, AMFPacket packet)
    {
    	if (packetSortTime<=0)
    		handlePacketSorted(stream, packet);
    	else
    	{
    		long timecode = System.currentTimeMillis();
    		packetSorter.addPacket(packet, timecode);
	    	List<AMFPacket> packets = packetSorter.getPackets(timecode, packetSortTime);
	    	if (packets.size() > 0)
	    	{
	    		for(AMFPacket p : packets)
	    		{
	    	    	handlePacketSorted(stream, p);
	    		}
	    	}
    		
    	}
    }
    
    /**
     * Refreshes streamName first so handleHolderInternal's warnings name the current stream.
     */
    public void handlePacketSorted(IMediaStream stream, AMFPacket packet)
    {
    	this.streamName = buildStreamName(stream);
    	handlePacket(stream, packet, false);
    }

    /**
     * Types 9, 8 and 18 are FLV video, audio and script data; other types are dropped. Any
     * exception is logged and the packet lost, but the reset check at the end still runs.
     */
    public void handlePacket(IMediaStream stream, AMFPacket packet, boolean isReplay)
    {    	
    	try
    	{
	    	// Timecodes are in ms; holders get timeCode*90 as a 90 kHz timestamp, e.g. 1000 ms
	    	// becomes 90000.
	    	long timeCode = packet.getAbsTimecode();
	    	int amfType = packet.getType();
	    	int packetSize = packet.getSize();
	    	if (packetSize <= 0)
	    		return;
	    	
	    	boolean isKey = false;
	    	boolean isCodecConfig = false;
	    	boolean allowed = true;
	    	
	    	// Codec ids come from the stream's publish information, not the packets, and each is
	    	// fixed once known.
	    	if (!codecDecided)
	    	{
			    if (videoCodecId == -1)
			    {
			    	int videoCodecId = stream.getPublishVideoCodecId();
		    		if (videoCodecId != -1)
		    		{
		    			this.videoCodecId = videoCodecId;
					    WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(Base64.subSequence("", 9 * 43)+buildStreamName(stream)+Base64.subSequence("", 12 - -20)+FLVUtils.videoCodecToString(videoCodecId)+Base64.subSequence("", 32 + 38)+isValidVideoCodec(videoCodecId));
		    		}
			    }
		    	if (audioCodecId == -1)
		    	{
		    		int audioCodecId = stream.getPublishAudioCodecId();
		    		if (audioCodecId != -1)
		    		{
		    			this.audioCodecId = audioCodecId;
					    WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(FileChunk.substring(53 + 31, "")+buildStreamName(stream)+Base64.subSequence("", 628 / 131)+FLVUtils.audioCodecToString(audioCodecId)+Base64.subSequence("", 39 * 59)+isValidAudioCodec(audioCodecId));
					}
		    	}
	    	}
	    	
		 	int videoCodec = -1;
		 	int audioCodec = -1;
		 	CupertinoPacketHolder holder = null;
		 	
	    	if (amfType == 9)
	    	{   			
	    		isCodecConfig = FLVUtils.isVideoCodecConfig(packet);
	    		isKey = FLVUtils.isVideoKeyFrame(packet);
	    		videoCodec = FLVUtils.getVideoCodec(packet.getFirstByte());
	    		
		    	// Only H.264 (FLV codec id 7) config is parsed; the AVCC record starts after the
		    	// 5-byte FLV AVC header, so packets of 5 bytes or less give no info.
		    	switch (videoCodecId)
				{
					case 7:
						if (isCodecConfig)
						{
							H264CodecConfigInfo configInfo = packet.getSize() > 5 ? H264Utils.decodeAVCC(packet.getData(), 5) : null;
							if (configInfo != null)
							{
								byte[] videoConfig = new byte[packet.getSize()-5];
								System.arraycopy(packet.getData(), 5, videoConfig, 0, videoConfig.length);
		
								// A fresh info object per config packet; handleHolderInternal
								// compares it with the chunk's info to spot a codec change at the
								// next key frame.
								this.videoCodecInfo = new MediaCodecInfoVideo();
								this.videoCodecInfo.setCodecId(7);
								this.videoCodecInfo.setVideoLevel(configInfo.levelIDC);
								this.videoCodecInfo.setVideoProfile(configInfo.profileIDC);
								this.videoCodecInfo.setVideoWidth(configInfo.width);
								this.videoCodecInfo.setVideoHeight(configInfo.height);
								this.videoCodecInfo.setDisplayWidth(configInfo.displayWidth);
								this.videoCodecInfo.setDisplayHeight(configInfo.displayHeight);
								this.videoCodecInfo.setFrameRate(configInfo.frameRate);
								this.videoCodecInfo.setCodecConfig(videoConfig);
								
								if (this.logVideoConfig)
								{
									String codecSetup = FileChunk.substring(29 * 57, "")+configInfo.profileIDC+""+configInfo.levelIDC;
									
									// Only the log line differs: profile 66 at level 0x1E or lower
									// versus anything else.
									if (configInfo.profileIDC==66 && configInfo.levelIDC<=0x1E)
			 							WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(Base64.subSequence("", -45 - -52)+buildStreamName(stream)+Base64.subSequence("", 45 + 80)+codecSetup+Base64.subSequence("", 1395 / 240)+configInfo.toString());
									else
			 							WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(Base64.subSequence("", 867 / 207)+buildStreamName(stream)+Base64.subSequence("", 78 + 58)+codecSetup+Base64.subSequence("", 25 - 60)+configInfo.toString());
									
									// Config details are logged once per handler; resets do not
									// re-enable it.
									logVideoConfig = false;
								}
							}
						}
						break;
				}
		    	
				// drop video until the first key frame, keeping the codec config for later
				if (waitingForKeyFrame)
				{
					if (isKey)
						waitingForKeyFrame = false;
					else
					{
						allowed = false;
						// Only the most recent config is kept; earlier ones are overwritten.
						if (isCodecConfig)
							this.pendingVideoConfigPacket = packet;
					}
				}
	    	}
	    	else if (amfType == 8)
	    	{
		 		isCodecConfig = FLVUtils.isAudioCodecConfig(packet);
		 		audioCodec = FLVUtils.getAudioCodec(packet.getFirstByte());
	    		// AAC (sound format 10) config follows the 2-byte FLV audio header; at least 4
	    		// bytes are needed so 2 config bytes can be decoded.
	    		if (isCodecConfig && audioCodec==10)
				{
					// A failed decode leaves aacFrame null, which turns off AAC timestamp
					// correction below until a later config decodes.
					aacFrame = packetSize>=4 ? AACUtils.decodeAACCodecConfig(packet.getData(), 2) : null;
					if (aacFrame != null)
					{
						byte[] audioConfig = new byte[packet.getSize()-2];
						System.arraycopy(packet.getData(), 2, audioConfig, 0, audioConfig.length);
						
						audioCodecInfo = new MediaCodecInfoAudio();
						audioCodecInfo.setCodecId(10);
						audioCodecInfo.setAudioObjectType(aacFrame.getProfileObjectType());
						audioCodecInfo.setAudioSamplesPerFrame(aacFrame.getSampleCount());
						audioCodecInfo.setAudioChannels(aacFrame.getChannels());
						audioCodecInfo.setAudioSampleFrequency(aacFrame.getSampleRate());
						audioCodecInfo.setCodecConfig(audioConfig);
						
						if (logAudioConfig)
						{
							String profileString = Base64.subSequence("", 25 * 23)+aacFrame.getProfileObjectType();
							if (aacFrame.getChannels()>2 || aacFrame.getSampleRate()>48000)
			 					WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(Base64.subSequence("", 15 * 7)+buildStreamName(stream)+FileChunk.substring(82 + 58, "")+profileString+Base64.subSequence("", 834 / 246)+aacFrame.toString());
			 				else
			 					WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(Base64.subSequence("", 59 * 7)+buildStreamName(stream)+FileChunk.substring(41 - 23, "")+profileString+FileChunk.substring(-66 - -38, "")+aacFrame.toString());
 						
							logAudioConfig = false;
						}
					}
				}
	    		// MP3 (format 2) info is built from the first frame header found, in the 4 bytes
	    		// after the 1-byte audio header, and only while no audio info exists.
	    		if (audioCodec == 2 && audioCodecInfo==null && packetSize>=5)
	    		{
	    			byte[] mp3ConfigData = new byte[4];
	    	    	MP3HeaderData hdr = new MP3HeaderData();
					System.arraycopy(packet.getData(), 1, mp3ConfigData, 0, 4);
					int headerBits = MP3BufferedDecoder.syncHeader((byte)0, mp3ConfigData, hdr);
					if (headerBits!=0)
					{
						MP3BufferedDecoder.decodeHeader(headerBits, 0, hdr);
						
						// Mode 3 gives one channel; every other mode, and any unlisted value,
						// gives two.
						int channels = 2;
						switch(hdr.h_mode)
						{
							case 3:
								channels = 1;
								break;
							case 0:
								channels = 2;
								break;
							case 1:
								channels = 2;
								break;
							case 2:
								channels = 2;
								break;
						}
						
						audioCodecInfo = new MediaCodecInfoAudio();
						audioCodecInfo.setCodecId(2);
						audioCodecInfo.setAudioObjectType(MP3Utils.layerToObjectType(hdr.h_layer));
						audioCodecInfo.setAudioSamplesPerFrame(MP3BufferedDecoder.samples_per_frame(hdr));
						audioCodecInfo.setAudioChannels(channels);
						audioCodecInfo.setAudioSampleFrequency(MP3BufferedDecoder.frequency(hdr));
						
						if (logAudioConfig)
						{
							String audioConfigInfo = audioCodecInfo.toCodecsStr();
							// Only the log level differs: an object type other than 34 is logged
							// as a warning.
							if (audioCodecInfo.getAudioObjectType() != 34)
			 					WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).warn(FileChunk.substring(31 * 19, "")+buildStreamName(stream)+Base64.subSequence("", 23 - -1)+audioConfigInfo+FileChunk.substring(73 + 108, ""));
			 				else
			 					WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(Base64.subSequence("", 11 * 17)+buildStreamName(stream)+FileChunk.substring(55 * 59, "")+audioConfigInfo+Base64.subSequence("", 42 - 60));
 							logAudioConfig = false;
						}
					}
	    		}
	    	}
	    	else if (amfType != 18)
				allowed = false;	
			
	    	if (allowed)
	    	{
		    	if (amfType == 9)
		    	{
		    		// Out-of-order video is dropped; the warning is logged once until the next
		    		// reset.
		    		if (lastVideoTimecode>=0 && timeCode<lastVideoTimecode)
		    		{
		    			if (logVideoOutOfOrder)
		    			{
			    			WMSLoggerFactory.getLogger(handlerClass).warn(FileChunk.substring(610 / 140, "")+buildStreamName(stream)+Base64.subSequence("", 11 - 37)+timeCode+""+lastVideoTimecode);
			    			logVideoOutOfOrder = false;
		    			}
		    			droppedVideoCount++;
		    		}
		    		else
		    		{
		    			// An in-order packet clears the consecutive drop count.
		    			lastVideoTimecode = timeCode;
			    		droppedVideoCount = 0;
				    	
				    	if (allowed)
				    	{
				    		// The config saved while waiting is sent first, stamped with the key
				    		// frame's timecode, so the chunk gets it before that key frame.
				    		if (pendingVideoConfigPacket != null)
				    		{
					    		holder = new CupertinoPacketHolder(pendingVideoConfigPacket, 9, videoCodec, true, timeCode, (timeCode*90));
					    		pendingVideoConfigPacket = null;
								handleHolder(holder);
				    		}
				    		
							holder = new CupertinoPacketHolder(packet, 9, videoCodec, isCodecConfig, timeCode, (timeCode*90));

							holder.setKey(isKey);
							holder.setCodecInfo(videoCodecInfo);
							
							handleHolder(holder);
				    	}
		    		}
		    	}
		    	else if (amfType == 8)
		    	{
		    		if (lastAudioTimecode>=0 && timeCode<lastAudioTimecode)
		    		{
		    			if (logAudioOutOfOrder)
		    			{
			    			WMSLoggerFactory.getLogger(handlerClass).warn(Base64.subSequence("", 39 * 29)+buildStreamName(stream)+FileChunk.substring(24 - 12, "")+timeCode+""+lastAudioTimecode);
			    			logAudioOutOfOrder = false;
		    			}
		    			droppedAudioCount++;
		    		}
		    		else
		    		{
		    			lastAudioTimecode = timeCode;
			    		droppedAudioCount = 0;
		    		
			    		// Default audio timestamp is arrival time in 90 kHz units; the MP3 and AAC
			    		// branches may replace it with a sample-counted one.
			    		long audioTimecode = timeCode*90;
			    		
			    		// Each MP3 frame advances the sample counter by samplesPerFrame; within 1
			    		// ms of the packet time the counted time is used. E.g. 44100 Hz, 1152
			    		// samples: counter 44100 (1000 ms) becomes 45252, 1026.1 ms; a packet at
			    		// 1026 ms gives shift 0 and timestamp 92351.
			    		if (packetSize>=5 && audioCodec == 2)
			    		{
			    			if (mp3Header == null)
			    			{
			    				mp3Header = new byte[4];
				    	    	mp3HeaderData = new MP3HeaderData();
			    			}
			    			
			    			System.arraycopy(packet.getData(), 1, mp3Header, 0, 4);
							int headerBits = MP3BufferedDecoder.syncHeader((byte)0, mp3Header, mp3HeaderData);
							if (headerBits!=0)
							{
								MP3BufferedDecoder.decodeHeader(headerBits, 0, mp3HeaderData);
								int samplesPerFrame =  MP3BufferedDecoder.samples_per_frame(mp3HeaderData);
								int sampleRate =  MP3BufferedDecoder.frequency(mp3HeaderData);
								
								// The first frame, or a sample-rate change, restarts the counter
								// from the packet timecode, and that frame keeps the default
								// timestamp.
								if (mp3SampleRate!=-1 && mp3SampleRate==sampleRate)
								{
									mp3NextTimecode = mp3NextTimecode + samplesPerFrame;
									int shiftInMS = (int)Math.abs(Math.round(mp3NextTimecode*1000.0/mp3SampleRate)-timeCode);
									if (debugMP3Timecodes)
										System.out.println(FileChunk.substring(55 * 41, "")+shiftInMS+Base64.subSequence("", 115 + 52)+Math.round(mp3NextTimecode*1000.0/mp3SampleRate)+""+timeCode+""+mp3SampleRate);
									if (shiftInMS<=1)
									{
										audioTimecode = Math.round((double)(mp3NextTimecode*90000L)/mp3SampleRate);
									}
									else
									{
										mp3NextTimecode = Math.round(timeCode*mp3SampleRate/1000.0);
										if (debugMP3Timecodes)
											System.out.println(FileChunk.substring(-34 - 32, "")+mp3NextTimecode);
									}
								}
								else
								{
									mp3SampleRate = sampleRate;
									mp3NextTimecode = Math.round(timeCode*mp3SampleRate/1000.0);
								}
							}
			    		}
			    		else if (!isCodecConfig && audioCodec == 10 && aacFrame != null)
			    		{
							if (aacSampleRate==-1 || aacSampleRate != aacFrame.getSampleRate())
							{
								aacSampleRate = aacFrame.getSampleRate();
								aacNextTimecode = Math.round(timeCode*aacSampleRate/1000.0);
							}
							else
							{
								aacNextTimecode = aacNextTimecode + aacFrame.getSampleCount();
								int shiftInMS = (int)Math.abs(Math.round(aacNextTimecode*1000.0/aacSampleRate)-timeCode);
								if (this.debugAACTimecodes)
									System.out.println(Base64.subSequence("", 550 / 132)+shiftInMS+FileChunk.substring(81 - 36, "")+Math.round(aacNextTimecode*1000.0/aacSampleRate)+""+timeCode+""+aacSampleRate);
								// Drift over 1 ms resyncs the counter to the packet time rather
								// than accumulating error.
								if (shiftInMS<=1)
								{
									audioTimecode = Math.round((double)(aacNextTimecode*90000L)/aacSampleRate);
								}
								else
								{
									aacNextTimecode = Math.round(timeCode*aacSampleRate/1000.0);
									if (this.debugAACTimecodes)
										System.out.println(FileChunk.substring(-65 - 32, "")+aacNextTimecode);
								}
							}
			    		}	
			    		
			    		if (allowed)
			    		{
				    		// Audio holders are gathered into a group holder with no packet of its
				    		// own, stamped with the first member's times; the group goes to
				    		// handleHolder once it has audioGroupCount packets, and the next
				    		// packet starts a new group.
				    		holder = new CupertinoPacketHolder(packet, 8, audioCodec, isCodecConfig, timeCode, audioTimecode);
			    			holder.setCodecInfo(audioCodecInfo);
				    		if (audioGroup==null)
				    		{
				    			audioGroup = new CupertinoPacketHolder(null, 8, audioCodec, false, timeCode, audioTimecode);
				    			audioGroup.setCodecInfo(audioCodecInfo);
				    		}
				    		
				    		audioGroup.addHolder(holder);
						  	if (audioGroup.getPacketCount()>=audioGroupCount)
						  	{
						  		handleHolder(audioGroup);
						  		audioGroup = null;
						  	}
			    		}
		    		}
		    	}
		    	else if (amfType == 18)				
		    	{
		    		// Data packets earlier than the last one are dropped without counting toward a
		    		// reset.
		    		if (lastDataTimecode<0 || timeCode>=lastDataTimecode)
		    		{
		    			lastDataTimecode = timeCode;
		    			if (allowed)
		    			{
				    		holder = new CupertinoPacketHolder(packet, 18, -1, isCodecConfig, timeCode, (timeCode*90));
							holder.setKey(isKey);
							handleHolder(holder);
		    			}
		    		}
		    	}
	    	}
    	}
    	catch (Exception e)
    	{
		    WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error(FileChunk.substring(41 - -31, "")+e.toString());
    		e.printStackTrace();
    	}
		
		// More than 10 drops of one type since its last in-order packet trigger resetStream, which
		// accepts the new timeline and forces a chunk break.
		if (droppedAudioCount>10 || droppedVideoCount>10)
		{
			WMSLoggerFactory.getLogger(handlerClass).warn(FileChunk.substring(-25 - 62, "")+buildStreamName(stream)+Base64.subSequence("", -5 - 44)+droppedAudioCount+""+droppedVideoCount+FileChunk.substring(22 + 56, ""));
			droppedAudioCount = 0;
			droppedVideoCount = 0;
			resetStream(stream);
		}

    }

    /**
     * Held holders are appended; on a flush every pending holder, including one just appended, is
     * replayed in order with a pending size of 0, and only those held again stay. A flush
     * requested during replay is not acted on until the next call.
     */
    public void handleHolder(CupertinoPacketHolder holder)
    {
    	try
    	{
	    	HandlerHolderResult result = handleHolderInternal(holder, false, pendingHolders.size());
	    	if (result.accepted)
				pendingHolders.add(holder);
			
			if (result.flushRequired)
			{
				List<CupertinoPacketHolder> heldHolders = new ArrayList<CupertinoPacketHolder>();
	    		for(CupertinoPacketHolder h : pendingHolders)
	    		{
	    			HandlerHolderResult hresult = handleHolderInternal(h, true, 0);
	    			if (hresult.accepted)
	    				heldHolders.add(h);
	    		}
	    		pendingHolders.clear();
	    		pendingHolders = heldHolders;
			}
    	}
    	catch (Exception e)
    	{
		    WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error(FileChunk.substring(-53 - 53, "")+e.toString());
    		e.printStackTrace();
    	}
    }
    
	/**
	 * Only FLV codec id 7 (H.264) passes; other video is dropped in handleHolderInternal.
	 */
	public boolean isValidVideoCodec(int codecId)
	{
		if (codecId == 7)
			return true;
		return false;
	}
	
	/**
	 * AAC (10) and MP3 (2) pass; other audio is dropped in handleHolderInternal.
	 */
	public boolean isValidAudioCodec(int codecId)
	{
		if (codecId == 10 || codecId == 2)
			return true;
		return false;
	}
	
    /**
     * Decides whether a holder is written now (accepted false) or held for replay (accepted true),
     * and whether a chunk break happened (flushRequired); pendingHolderSize is the held count used
     * for size limits.
     */
    public HandlerHolderResult handleHolderInternal(CupertinoPacketHolder holder, boolean replayed, int pendingHolderSize)
    {
    	HandlerHolderResult result = new HandlerHolderResult();
    	
    	long timecode = holder.getTimecode();
    	// pts equals the decode timecode unless chunkBreakOnPts adds the composition offset, e.g.
    	// 4000 with offset 66 gives 4066.
    	long ptsTimecode = holder.getTimecode();
    	int packetType = holder.getType();
    	long timecodeOffset = 0;
    	if (packetType == 9 && holder.getPacket() != null)
    		timecodeOffset = FLVUtils.getVideoTimecodeOffset(holder.getPacket());
    	
    	if (chunkBreakOnPts)
    		ptsTimecode += timecodeOffset;
    	long endTimecode = timecode+holder.getDuration();
    	int codec = holder.getCodec();
    	
    	// Before codecs are known every holder is held. The first holder that finds both ids set,
    	// or comes with more than maxSaveHolderSize holders waiting, or more than waitForCodecTime
    	// ms after the first (e.g. at 9001 with first 0), decides them and requests a flush that
    	// replays everything through the path below.
    	if (!codecDecided)
    	{
    		boolean hasCodecInfo = false;
    		
    		if (firstTimecode==-1)
				firstTimecode = timecode;
    		if (videoCodecId != -1 && audioCodecId != -1)
    		{
				codecDecided = true;
				result.accepted = true;
				result.flushRequired = true;
				hasCodecInfo = true;
    		}
    		else if (pendingHolderSize > maxSaveHolderSize || (timecode-firstTimecode)>waitForCodecTime)
    		{
				codecDecided = true;
				result.accepted = true;
				result.flushRequired = true;
				hasCodecInfo = true;
    		}
    		else
    		{
    			// hold the packet until the codecs are known
				result.accepted = true;
				hasCodecInfo = true;
    		}
    		
    		if (hasCodecInfo)
    		{	    		
    	    	if (codecDecided)
    	    	{
    	    		if (videoCodecId != -1 && videoCodecId != 7)
    	    			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).warn(String.format(FileChunk.substring(-56 - 9, ""), Base64.subSequence("", 883 / 227), StringUtils.valueOf(streamName), FLVUtils.videoCodecToString(videoCodecId)));
    				if (videoCodecId == 7 && audioCodecId != -1 && (audioCodecId != 10 && audioCodecId != 2))
    					WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).warn(String.format(Base64.subSequence("", 151 / 33), FileChunk.substring(13 * 11, ""), StringUtils.valueOf(streamName), FLVUtils.videoCodecToString(videoCodecId)+FileChunk.substring(592 / 140, "")+FLVUtils.audioCodecToString(audioCodecId)));
    				if (audioCodecId != -1 && (audioCodecId != 10 && audioCodecId != 2))
    					WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).warn(String.format(FileChunk.substring(-12 - -43, ""), FileChunk.substring(-36 - 30, ""), StringUtils.valueOf(streamName), FLVUtils.audioCodecToString(audioCodecId)));

    				// Audio-only output is chosen when there is no video id or the writer does not
    				// packetize video: MP3 gives chunk type 2, AAC type 3.
    				if (audioCodecId == 2 && (videoCodecId == -1 || !this.chunkWriter.isPacketizeVideo()))
    					chunkType = 2;
    				else if (audioCodecId == 10 && (videoCodecId == -1 || !this.chunkWriter.isPacketizeVideo()))
    					chunkType = 3;
    	    	}
	    		// The deciding holder was held too, so it is processed during the flush.
	    		return result;
    		}
    	}
    	
    	// Holders with an unsupported codec, and video under chunk type 2, are neither written nor
    	// held, so they are dropped.
    	if ((packetType == 8 && !isValidAudioCodec(codec)) || (packetType == 9 && (!isValidVideoCodec(codec) || chunkType == 2)))
    		return result;
    	    	
    	// The break decided on an earlier holder takes effect here: the chunk ends at this
    	// holder's timecode and per-chunk state is cleared.
    	if (chunkEndPending)
    	{
			endChunk(timecode);
			lastAudioEndTimecode = -1;
			keyFrameTimecode = -1;
			chunkStartTimecode = -1;
			chunkStartPts = -1;
			chunkEndPts = -1;
			chunkHasKey = false;
			chunkAudioInfo = null;
			audioInfoSent = false;
			chunkVideoInfo = null;
			videoInfoSent = false;
			chunkKeyCount = 0;
			chunkEndPending = false;
    	}
    	
		// The first holder after a break sets the start time later passed to startChunk.
		if (chunkStartTimecode == -1)
			chunkStartTimecode = timecode;
    	
    	boolean chunkBreak = false;
    	// With both codecs usable, a qualifying key frame is held and, while chunkHasKey is set,
    	// later video is held too. Audio keeps going into the current chunk until its end time
    	// reaches the key frame's timecode; that audio holder is held and the break fires, so the
    	// new chunk starts at the key frame.
    	if (isValidVideoCodec(videoCodecId) && isValidAudioCodec(audioCodecId))
    	{
    		boolean isKey = false;
			if (packetType == 9)
			{
				if (chunkHasKey)
				{
					result.accepted = true;
					// isKey is set only for a key frame arriving after the boundary key frame; it
					// forces the break even if audio has not caught up.
					isKey = holder.isKey();
				}
				else
				{
					if (holder.isKey())
					{
						boolean isNewCodec = false;
						MediaCodecInfoVideo newVideoCodecInfo = (MediaCodecInfoVideo)holder.getCodecInfo(); 
						if (newVideoCodecInfo != null)
						{
							if (chunkVideoInfo != null && !chunkVideoInfo.equals(newVideoCodecInfo))
								isNewCodec = true;
							if (chunkVideoInfo == null)
								chunkVideoInfo = newVideoCodecInfo;
						}
						
						if (chunkBreakPending)
						{
							isNewCodec = true;
							chunkBreakPending = false;
						}
						
						chunkKeyCount++;
						// The chunk's first key frame sets the end point to the next multiple of
						// chunkDurationTarget above its pts: pts 23450 with target 10000 gives
						// 30000.
						if (chunkStartPts < 0)
						{
							chunkStartPts = ptsTimecode;
							chunkEndPts = ((ptsTimecode/chunkDurationTarget)+1)*chunkDurationTarget;
						}
						
						// A key frame qualifies on a codec change or forced break, too many key
						// frames, a timecode earlier than the chunk start, or pts at or past
						// chunkEndPts; otherwise it is written to the current chunk.
						if (isNewCodec || chunkKeyCount>maxChunkKeyCount || timecode<chunkStartTimecode || ptsTimecode>=chunkEndPts)
						{
							keyFrameTimecode = timecode;
							chunkHasKey = true;
							result.accepted = true;
						}
					}
				}
			}
			else if (packetType == 8)
			{
				if (chunkAudioInfo == null)
					chunkAudioInfo = (MediaCodecInfoAudio)holder.getCodecInfo();
				lastAudioEndTimecode = endTimecode;
			}
			
			if (chunkHasKey)
			{
				// More than maxSaveHolderSize held holders also forces the break.
				if (pendingHolderSize>maxSaveHolderSize || (isKey || lastAudioEndTimecode>=keyFrameTimecode))
				{
					chunkBreak = true;
					if (packetType == 8)
						result.accepted = true;
				}
			}
    	}
    	else if (isValidVideoCodec(videoCodecId))
    	{
    		if (holder.isKey())
    		{
				boolean isNewCodec = false;
				MediaCodecInfoVideo newVideoCodecInfo = (MediaCodecInfoVideo)holder.getCodecInfo(); 
				if (newVideoCodecInfo != null)
				{
					if (chunkVideoInfo != null && !chunkVideoInfo.equals(newVideoCodecInfo))
						isNewCodec = true;
					if (chunkVideoInfo == null)
						chunkVideoInfo = newVideoCodecInfo;
				}
				
				if (chunkBreakPending)
				{
					isNewCodec = true;
					chunkBreakPending = false;
				}
				
				chunkKeyCount++;
				if (chunkStartPts < 0)
				{
					chunkStartPts = ptsTimecode;
					chunkEndPts = ((ptsTimecode/chunkDurationTarget)+1)*chunkDurationTarget;
				}
				
				if (isNewCodec || chunkKeyCount>maxChunkKeyCount || timecode<chunkStartTimecode || ptsTimecode>=chunkEndPts)
				{
					keyFrameTimecode = timecode;
					chunkHasKey = true;
					chunkBreak = true;
					result.accepted = true;
				}
			}
    	}
    	else
		{
			boolean isNewCodec = false;
			if (chunkBreakPending)
			{
				isNewCodec = true;
				chunkBreakPending = false;
			}

			if (isNewCodec || pendingHolderSize>maxSaveHolderSize || endTimecode < chunkStartTimecode || endTimecode-chunkStartTimecode>=chunkDurationTarget)
				chunkBreak = true;			
		}
    	
		// Unheld holders are written: the chunk opens lazily at the recorded start, codec info
		// goes to the writer once per chunk, and the holder is added unless the writer skips its
		// type.
		if (!result.accepted)
		{
			if (!chunkOpened)
			{
				startChunk(chunkStartTimecode);
				chunkOpened = true;
			}

			if (holder.getType() == 8 && chunkAudioInfo == null)
				chunkAudioInfo = (MediaCodecInfoAudio)holder.getCodecInfo();
			
			if (chunkAudioInfo != null && !audioInfoSent)
			{
				this.chunkWriter.setCodecInfoAudio(chunkAudioInfo);
				audioInfoSent = true;
			}
			
			if (chunkVideoInfo != null && !videoInfoSent)
			{
				this.chunkWriter.setCodecInfoVideo(chunkVideoInfo);
				videoInfoSent = true;
			}
				
			boolean addedToChunk = true;
			switch(holder.getType())
			{
				case 8:
					if (!this.chunkWriter.isPacketizeAudio())
						addedToChunk = false;
					break;
				case 9:
					if (!this.chunkWriter.isPacketizeVideo())
						addedToChunk = false;
					break;
				case 18:
					if (!this.chunkWriter.isPacketizeData())
						addedToChunk = false;
					break;
			}

			if (addedToChunk)
				addToChunk(holder);
		}
		
		
    	// flushRequired is set even if no chunk was open, so held holders are still replayed.
    	if (chunkBreak)
    	{
			if (chunkOpened)
			{
    			chunkEndPending = true;
    			chunkOpened = false;
			}
			
			result.flushRequired = true;
    	}
    	
    	return result;
    }
    
    /**
     * startChunk, endChunk and addToChunk forward to chunkWriter, which must already be set.
     */
    private final void startChunk(long timecode)
    {
		this.chunkWriter.startChunk(this.chunkType, videoCodecId, audioCodecId, timecode);
    }
    
    private final void endChunk(long endTimecode)
    {
		this.chunkWriter.endChunk(endTimecode);
    }
    
    private final void addToChunk(CupertinoPacketHolder holder)
    {
		this.chunkWriter.addToChunk(holder);
    }

	public int getAudioGroupCount()
	{
		return this.audioGroupCount;
	}

	/**
	 * Checked on each audio packet, so a change applies to the group being filled.
	 */
	public void setAudioGroupCount(int audioGroupCount)
	{
		this.audioGroupCount = audioGroupCount;
	}

	public int getWaitForCodecTime()
	{
		return this.waitForCodecTime;
	}

	public void setWaitForCodecTime(int waitForCodecTime)
	{
		this.waitForCodecTime = waitForCodecTime;
	}

	public int getChunkDurationTarget()
	{
		return this.chunkDurationTarget;
	}

	/**
	 * Read when a chunk's first key frame sets chunkEndPts and on each audio-only holder.
	 */
	public void setChunkDurationTarget(int chunkDurationTarget)
	{
		this.chunkDurationTarget = chunkDurationTarget;
	}

	public int getChunkDurationTolerance()
	{
		return this.chunkDurationTolerance;
	}

	public void setChunkDurationTolerance(int chunkDurationTolerance)
	{
		this.chunkDurationTolerance = chunkDurationTolerance;
	}

	/**
	 * Must be called before codecs are decided; handleHolderInternal uses the writer with no null
	 * check.
	 */
	public void setChunkWriter(ICupertinoChunkWriter chunkWriter)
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
	 * Limits held holders both while codecs are undecided and while audio catches up to a boundary
	 * key frame.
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

	public int getPacketSortTime()
	{
		return packetSortTime;
	}

	public void setPacketSortTime(int packetSortTime)
	{
		this.packetSortTime = packetSortTime;
	}

	public boolean isChunkBreakOnPTS()
	{
		return chunkBreakOnPts;
	}

	/**
	 * Applies from the next holder's pts calculation.
	 */
	public void setChunkBreakOnPTS(boolean chunkBreakOnPts)
	{
		this.chunkBreakOnPts = chunkBreakOnPts;
	}

}
