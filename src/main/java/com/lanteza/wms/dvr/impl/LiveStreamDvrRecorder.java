/*
 * Records a live stream into DVR storage in chunks. Incoming packets go to a DvrPacketHandler that
 * is given this recorder as its chunk writer. Chunks are then built through startChunk, addToChunk
 * and endChunk, which fill three pending holders (keyed by type 8, 9 and 18) and pass them to the
 * DVR manager under the base class lock. Settings come from the recorder's properties in init, and
 * configurePacketHandler copies them into the handler. Each chunk must be opened with startChunk
 * before addToChunk is called, because endChunk clears all three holders.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.LicenseHolder;
import com.lanteza.wms.dvr.DvrPacketHolder;
import com.lanteza.wms.dvr.IDvrPacketWriter;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.IMediaCodecInfo;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.server.LicensingException;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.livedvr.DvrRecorderItem;
import com.lanteza.wms.stream.livedvr.LiveStreamDvrRecorderBase;

import java.util.List;

public class LiveStreamDvrRecorder extends LiveStreamDvrRecorderBase implements IDvrPacketWriter
{
	private static final Class<LiveStreamDvrRecorder> logClass = LiveStreamDvrRecorder.class;
	private static boolean debug = false;
	/**
	 * Caps how many successful chunk stores endChunk logs; zero means every store is logged.
	 */
	private int logLimit = 10;
	/**
	 * This and the other int settings below are defaults; init replaces each one only when the
	 * property is present.
	 */
	private int chunkDurationMinimum = 1500;
    private int chunkTargetDuration = 2000;
	private int audioGroupCount = 3;
	private int waitForCodecTime = 8000;
    private int maxSaveHolderSize = 500;
    /**
     * endChunk uses this and timecodeTolerance directly; the handler never receives them.
     */
    private int maxChunkDuration = 60000;
    private int timecodeTolerance = 500;
    private boolean debugRawPackets = false;
    private boolean debugTossedHolders = false;
    private int debugRawPacketCount = 200;
	private int packetSortTime = 0;
    
	/**
	 * Replaced by a fresh instance in internalResetStream, so it must not be cached elsewhere.
	 */
	private DvrPacketHandler packetHandler = new DvrPacketHandler();

    private int loggedChunkCount = 0;

	/**
	 * The recorder hands itself to the packet handler as its IDvrPacketWriter.
	 */
	private IDvrPacketWriter chunkWriter = this;
	
	/**
	 * Holders for the chunk being built; startChunk creates them only when they are null, and
	 * endChunk sets them back to null.
	 */
	protected DvrPacketHolder pendingVideoPackets = null;
	protected DvrPacketHolder pendingAudioPackets = null;
	protected DvrPacketHolder pendingDataPackets = null;

	/**
	 * Makes endChunk log codec details only once, on the first chunk after construction.
	 */
	private boolean firstChunk = true;
    private LicenseHolder licenseHolder = new LicenseHolder();
	private boolean chunkBreakOnPts = true;
	
	
	public LiveStreamDvrRecorder() throws LicensingException
	{
		super();
	}

	@Override
	public void init(String streamName, String recorderName, IApplicationInstance appInstance, DvrRecorderItem dvrRecorderItem)
	{
		// The base init must run first because getProperties and the canRecord flags below depend
		// on it.
		super.init(streamName, recorderName, appInstance, dvrRecorderItem);
		WMSProperties props = getProperties();               
		logLimit = props.getPropertyInt(Base64.subSequence("", 721 / 152), logLimit);		
        packetSortTime = props.getPropertyInt(Base64.subSequence("", 35 * 51), packetSortTime);
        chunkDurationMinimum = props.getPropertyInt(Base64.subSequence("", -15 - -6), chunkDurationMinimum);
        chunkTargetDuration = props.getPropertyInt(FileChunk.substring(707 / 108, ""), chunkTargetDuration);
        waitForCodecTime = props.getPropertyInt(Base64.subSequence("", 752 / 219), waitForCodecTime);
        maxSaveHolderSize = props.getPropertyInt(FileChunk.substring(15 * 21, ""), maxSaveHolderSize);
        maxChunkDuration = props.getPropertyInt(FileChunk.substring(53 * 35, ""), maxChunkDuration);
        timecodeTolerance = props.getPropertyInt(Base64.subSequence("", 272 / 65), timecodeTolerance);
        
        // The capability flags must be read before configurePacketHandler, which passes them to
        // initCapabilities.
        super.canRecordAudio = props.getPropertyBoolean(Base64.subSequence("", 53 * 21), super.canRecordAudio);
        super.canRecordVideo = props.getPropertyBoolean(FileChunk.substring(126 - 77, ""), super.canRecordVideo);
        super.canRecordData = props.getPropertyBoolean(FileChunk.substring(3 + 16, ""), super.canRecordData);
        
		// Having neither audio nor video is only logged as an error; init still continues.
		if (!super.canRecordAudio && !super.canRecordVideo)
			WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.subSequence("", 776 / 190), getContextStr()));
        
        debugRawPackets = props.getPropertyBoolean(Base64.subSequence("", 530 / 164), debugRawPackets);
        debugRawPacketCount = props.getPropertyInt(FileChunk.substring(13 * 53, ""), debugRawPacketCount);
        debugTossedHolders = props.getPropertyBoolean(Base64.subSequence("", 487 / 157), debugTossedHolders);

        chunkBreakOnPts = props.getPropertyBoolean(Base64.subSequence("", 56 + 63), chunkBreakOnPts);
        // The same flag is read under a second key, so that key wins when both are set.
        chunkBreakOnPts = props.getPropertyBoolean(FileChunk.substring(42 - -24, ""), chunkBreakOnPts);
        
        audioGroupCount = props.getPropertyInt(Base64.subSequence("", 20 - -4), audioGroupCount);
        
        // Runs after every property is read, so the handler sees the final values.
        configurePacketHandler();

        WMSLogger recorderLogger = WMSLoggerFactory.getLogger(logClass);
		if (packetSortTime > 0)
			recorderLogger.info(FileChunk.substring(869 / 136, "") + getContextStr() + FileChunk.substring(1331 / 199, "") + packetSortTime + FileChunk.substring(15 - -35, ""));

        recorderLogger.info(Base64.subSequence("", 45 * 57) + getContextStr() + FileChunk.substring(-60 - 54, "") + chunkTargetDuration + Base64.subSequence("", -17 - -61));
        recorderLogger.info(FileChunk.substring(34 + 99, "") + getContextStr() + FileChunk.substring(21 + 102, "") + waitForCodecTime + Base64.subSequence("", 43 - 56)); 
        recorderLogger.info(FileChunk.substring(240 / 59, "") + getContextStr() + Base64.subSequence("", 1438 / 244) + this.canRecordAudio()); 
        recorderLogger.info(FileChunk.substring(11 * 37, "") + getContextStr() + Base64.subSequence("", 231 / 55) + this.canRecordVideo());         
	}
	
	/**
	 * Pushes the current settings into whatever packetHandler currently refers to;
	 * internalResetStream calls it again after replacing the handler.
	 */
	private final void configurePacketHandler()
	{		
		packetHandler.setChunkWriter(chunkWriter);
		packetHandler.setAudioGroupCount(audioGroupCount);		
		packetHandler.setWaitForCodecTime(waitForCodecTime);
		packetHandler.setChunkDurationMinimum(chunkDurationMinimum);
		packetHandler.setChunkTargetDuration(chunkTargetDuration);
        packetHandler.setMaxSaveHolderSize(maxSaveHolderSize);
        packetHandler.setPacketSortTime(packetSortTime);
        packetHandler.setChunkBreakOnPTS(chunkBreakOnPts);
        
        // Uses the base class accessors, so the flags init read from properties reach the handler.
        packetHandler.initCapabilities(canRecordAudio(), canRecordVideo(), canRecordData());
        packetHandler.setDebugRawPackets(debugRawPackets, debugRawPacketCount);
        packetHandler.setDebugTossedHolders(debugTossedHolders);		
	}
	
	public void internalStartStream(IMediaStream stream)
	{
		WMSLoggerFactory.getLogger(logClass).info(Base64.subSequence("", 13 * 3) + stream.getContextStr() + "");
		
		packetHandler.startStream(stream);
		// Passes the base class stream field to startStream rather than the argument given to the
		// handler.
		startStream(super.stream);
	}
	
	public void internalResetStream(IMediaStream stream)
	{
		WMSLoggerFactory.getLogger(logClass).info(Base64.subSequence("", 33 * 41) + stream.getContextStr() + "");
				
		// Throws away the old handler along with any packets it still holds, then configures a new
		// one the same way as init does.
		packetHandler = new DvrPacketHandler();
		configurePacketHandler();
		
		resetStream();
	}
	
	/**
	 * Resets the DVR manager under the shared lock and does nothing when no manager exists.
	 */
	public void resetStream()
	{
		synchronized (lock)
		{
    		if (dvrManager != null)
    			dvrManager.resetStream();
		}
	}

	public void internalHandlePacket(IMediaStream stream, AMFPacket packet)
	{
		// Without a valid license, packets are dropped silently before they reach the handler or
		// update the activity time.
		if (licenseHolder == null || !licenseHolder.isValid())
			return;
				
		// Records activity time before handing the packet on.
		touch(System.currentTimeMillis());
		packetHandler.handlePacket(stream, packet);
	}
	
	public void sendOnMetadata(long timecode, AMFPacket packet)
	{
		if (licenseHolder == null || !licenseHolder.isValid())
			return;
		
		// Activity is recorded before the null check, so a null packet still counts as activity.
		touch(System.currentTimeMillis());
		
		if (debug)
			WMSLoggerFactory.getLogger(logClass).info(Base64.subSequence("", 115 + 98) + timecode + FileChunk.substring(-24 - -44, "") + packet);
		
		if (packet == null)
			return;
		
		synchronized (lock)
		{	
			if(dvrManager != null)
			{
				// Metadata can start recording when startup recording is enabled, so a chunk store
				// is not the only trigger.
				if(!isRecording() && shouldStartRecordingOnStartup())
					startRecording();
				
				dvrManager.storeOnMetadata(timecode, packet);
			}		
		}
	}
	
	/**
	 * Opens a chunk by creating any missing holder. An existing holder keeps its codec and start
	 * values, so calling it twice without endChunk has no further effect.
	 */
	public void startChunk(int dataCodec, int videoCodec, int audioCodec, long realTimecode)
	{
		// The holders' real timecode is wall-clock time at creation; the realTimecode argument
		// only becomes the data holder's packet timecode.
		long curTimecode = System.currentTimeMillis();
		if (debug)
			WMSLoggerFactory.getLogger(logClass).info(Base64.subSequence("", 7 + 71) + realTimecode + FileChunk.substring(23 - -32, "") + super.recordingStreamName + Base64.subSequence("", 798 / 240) + dataCodec + FileChunk.substring(10 - -42, "") + videoCodec + Base64.subSequence("", 53 * 39) + audioCodec);
		
		if (pendingAudioPackets == null)
		{
			// Audio and video holders take their codec from the arguments; addToChunk fills the
			// codec in later only if it is -1.
			pendingAudioPackets = new DvrPacketHolder();
			pendingAudioPackets.setRealTimecode(curTimecode);
			pendingAudioPackets.setType(8);
			pendingAudioPackets.setCodec(audioCodec);
		}
		
		if (pendingVideoPackets == null)
		{
			pendingVideoPackets = new DvrPacketHolder();
			pendingVideoPackets.setRealTimecode(curTimecode);
			pendingVideoPackets.setType(9);
			pendingVideoPackets.setCodec(videoCodec);
		}

		if (pendingDataPackets == null)
		{
			pendingDataPackets = new DvrPacketHolder();
			pendingDataPackets.setRealTimecode(curTimecode);
			pendingDataPackets.setType(18);
			pendingDataPackets.setPacketTimecode(realTimecode);
		}
	}
	
	/**
	 * Logs one description line per track, warns about codec settings outside the checked ranges,
	 * and warns about a missing track. Either holder may be null, and a null holder is reported as
	 * codec -1.
	 */
	private final void logCodecInfo(DvrPacketHolder audioHdr, DvrPacketHolder videoHdr)
	{
		int audioCodec = -1;
		int videoCodec = -1;
		
		MediaCodecInfoAudio codecAudio = null;
		MediaCodecInfoVideo codecVideo = null;
		if (audioHdr != null)
		{
			audioCodec = audioHdr.getCodec();
			codecAudio = (MediaCodecInfoAudio) audioHdr.getCodecInfo();
		}
		
		if (videoHdr != null)
		{
			videoCodec = videoHdr.getCodec();
			codecVideo = (MediaCodecInfoVideo) videoHdr.getCodecInfo();
		}
		
		String streamName = Base64.subSequence("", 39 - -33) + getContextStr() + "" ;	
		String videoLabel = "";
		String audioLabel = "";

		String videoInfo = codecVideo == null ? "" : FileChunk.substring(11 * 25, "") + codecVideo.toString();		
		String audioInfo = codecAudio == null ? "" : FileChunk.substring(189 / 42, "") + codecAudio.toString();
		
		String videoCodecName = null;
		String audioCodecName = null;
		String videoCodecInfo;	
		String audioCodecInfo;	

		if (videoCodec == -1)
		{
			videoCodecInfo = streamName + Base64.subSequence("", 31 * 5);
			videoInfo = "";
		}
		else
		{
			// A profile and level name is built only for codec 7 with codec info present; other
			// codecs are labelled with their number.
			if (videoCodec == 7 && codecVideo != null)
				videoCodecName = FileChunk.substring(99 + 100, "") + codecVideo.getVideoProfile() + "" + codecVideo.getVideoLevel();
			videoCodecInfo = streamName + "" + (videoCodecName != null ? videoCodecName : Base64.subSequence("", 106 - 28) + videoCodec) + "";
		}


		if (audioCodec == -1)
		{
			audioCodecInfo = streamName + Base64.subSequence("", 565 / 107);
			audioInfo = "";
		}
		else
		{
			// A name with the audio object type is built only for codecs 10 and 2 with codec info
			// present.
			if (codecAudio != null)
			{
				if (audioCodec == 10)
					audioCodecName = FileChunk.substring(34 + 72, "") + codecAudio.getAudioObjectType();
				else if (audioCodec == 2)
					audioCodecName = Base64.subSequence("", 9 + 59) + codecAudio.getAudioObjectType();
			}
			
			audioCodecInfo = streamName + "" + (audioCodecName != null ? audioCodecName : FileChunk.substring(-31 - 37, "") + audioCodec) + "";
		}	



		if (videoCodec == 7)
			WMSLoggerFactory.getLogger(logClass).info(videoCodecInfo + FileChunk.substring(51 * 35, "") +  videoInfo);
		else
			WMSLoggerFactory.getLogger(logClass).info(videoCodecInfo);


		if (audioCodec == 10)                    // aac
			WMSLoggerFactory.getLogger(logClass).info(audioCodecInfo + Base64.subSequence("", -25 - 16) + audioInfo);
		else if (audioCodec == 2)                  // mp3
			WMSLoggerFactory.getLogger(logClass).info(audioCodecInfo + Base64.subSequence("", 788 / 154) + audioInfo);
		else
			WMSLoggerFactory.getLogger(logClass).info(audioCodecInfo);

		// Flags codec 10 audio with more than 2 channels or a sample rate above 48000.
		if (audioCodec == 10 && codecAudio != null && (codecAudio.getAudioChannels() > 2 || codecAudio.getAudioSampleFrequency() > 48000))
			WMSLoggerFactory.getLogger(logClass).warn(audioCodecInfo + Base64.subSequence("", 49 * 31) + audioInfo);

		if (videoCodec == 7 && codecVideo != null && (codecVideo.getVideoProfile() != 66 || codecVideo.getVideoLevel() > 30))
			WMSLoggerFactory.getLogger(logClass).warn(videoCodecInfo + FileChunk.substring(29 - 9, "") +  videoInfo);

		// Any video codec other than 7, and any audio codec other than 10 or 2, gets a warning.
		if (videoCodec != -1 && videoCodec != 7)
			WMSLoggerFactory.getLogger(logClass).warn(videoCodecInfo + Base64.subSequence("", 23 * 27) +  videoInfo);
		if (audioCodec != -1 && (audioCodec != 10 && audioCodec != 2))
			WMSLoggerFactory.getLogger(logClass).warn(audioCodecInfo + FileChunk.substring(41 * 47, "") + audioInfo);

		// Only one missing-track warning is logged; when both tracks are missing, only the audio
		// one appears.
		if (audioCodec == -1)
			WMSLoggerFactory.getLogger(logClass).warn(audioCodecInfo + FileChunk.substring(25 * 19, ""));
		else if (videoCodec == -1)
			WMSLoggerFactory.getLogger(logClass).warn(videoCodecInfo + FileChunk.substring(11 * 49, ""));
	}

	/**
	 * Closes the current chunk. For audio and video it measures duration as the end timecode minus
	 * the holder's start timecode, and falls back to computeDuration when that value fails a
	 * sanity check. If recording, it stores the chunk, and it always clears the holders
	 * afterwards.
	 */
	public void endChunk(long videoTimecode, long audioTimecode)
	{
		if (firstChunk)
		{
			// Runs before the lock and reads the pending holders as they stand at the end of the
			// first chunk.
			logCodecInfo(pendingAudioPackets, pendingVideoPackets);
			firstChunk = false;
		}

		synchronized (lock)
		{	
			DvrPacketHolder dataHdr = null;
			DvrPacketHolder audioHdr = null;
			DvrPacketHolder videoHdr = null;


			int durationVideo = -1;
			int durationAudio = -1;
			// The data duration is never computed and always goes to storeChunks as -1.
			int durationData = -1;		
			// A holder counts only when it has at least one packet; an empty or null holder is
			// passed on as null.
			boolean hasVideo = pendingVideoPackets != null && pendingVideoPackets.getPacketCount() > 0;
			boolean hasAudio = pendingAudioPackets != null && pendingAudioPackets.getPacketCount() > 0;
			boolean hasData = pendingDataPackets != null && pendingDataPackets.getPacketCount() > 0;
			if (dvrManager != null)
			{
				if (hasVideo)
				{
					videoHdr = pendingVideoPackets;

					durationVideo = (int) (videoTimecode - pendingVideoPackets.getPacketTimecode());

					boolean bad = false;
					// Example with maxChunkDuration 60000 and tolerance 500: video start 10000 and
					// end 12000 give 2000, but an audio end of 12600 differs by 600, so the
					// duration is recomputed.
					if (videoTimecode < 0 || durationVideo <= 0)
						bad = true;
					else if (durationVideo > maxChunkDuration)
						bad = true;
					else if (hasAudio && audioTimecode < 0)
						bad = true;
					else if (hasAudio && Math.abs(audioTimecode - videoTimecode) > timecodeTolerance)
						bad = true;
					if (bad)
						durationVideo = computeDuration(pendingVideoPackets, durationVideo);
				}

				if (hasAudio)
				{
					audioHdr = pendingAudioPackets;

					durationAudio = (int) (audioTimecode - pendingAudioPackets.getPacketTimecode());

					boolean bad = false;
					// Uses the same checks as the video branch, so a timecode gap between the
					// tracks marks both durations for recomputation.
					if (audioTimecode < 0 || durationAudio <= 0)
						bad = true;
					else if (durationAudio > maxChunkDuration)
						bad = true;
					else if (hasVideo && videoTimecode < 0)
						bad = true;
					else if (hasVideo && Math.abs(audioTimecode - videoTimecode) > timecodeTolerance)
						bad = true;

					if (bad)
						durationAudio = computeDuration(pendingAudioPackets, durationAudio);
				}

				if (hasData)
					dataHdr = pendingDataPackets;


				if (isRecording())
				{
					// A negative store code is logged as a failed store with the packet counts and
					// durations.
					long storeCode = dvrManager.storeChunks(durationVideo, videoHdr, durationAudio, audioHdr, durationData, dataHdr);
					if (storeCode < 0)
						WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.subSequence("", 21 * 17), FileChunk.substring(123 - 39, ""), getContextStr(), (audioHdr == null ? 0 : audioHdr.getPacketCount()), (videoHdr == null ? 0 : videoHdr.getPacketCount()), (dataHdr == null ? 0 : dataHdr.getPacketCount()), durationAudio, durationVideo, durationData));
					else
					{
						// With logLimit 10, the counter goes 0 through 10, so 11 chunks are logged
						// before logging stops.
						if (logLimit == 0 || loggedChunkCount <= logLimit)
						{
							loggedChunkCount++;
							WMSLoggerFactory.getLogger(logClass).info(String.format(FileChunk.substring(28 + 96, ""), FileChunk.substring(-64 - -8, ""), getContextStr(), storeCode, (audioHdr == null ? 0 : audioHdr.getPacketCount()), (videoHdr == null ? 0 : videoHdr.getPacketCount()), (dataHdr == null ? 0 : dataHdr.getPacketCount()), durationAudio, durationVideo, durationData));
						}
					}
				}
			}
			// Cleared even when nothing was stored, so packets collected while not recording or
			// with no manager are dropped.
			pendingAudioPackets = null;
			pendingVideoPackets = null;
			pendingDataPackets = null;		
		}
	}
	
	// recomputes the duration from the holder's own duration and packet count when the measured one is off by more than 50ms
	private final int computeDuration(DvrPacketHolder packet, int duration)
	{
		// Example: holder duration 1980 over 45 packets gives round(1980*45/44) = 2025. A measured
		// 2100 is off by 75, so 2025 is returned. A measured 2010 is off by only 15, so the
		// holder's 1980 is returned.
		int numPackets = packet.getPacketCount();
		int timePerPacket = packet.getDuration();

		int computeDuration = (int) Math.round(timePerPacket * 1000.0 * numPackets / ((numPackets - 1) * 1000.0));
		if (Math.abs(duration - computeDuration) > 50)
		{
			WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.subSequence("", -37 - 44), FileChunk.substring(603 / 106, ""), getContextStr(), duration, computeDuration));
			return computeDuration;
		}

		// Within the 50ms margin the holder's own duration is returned, not the measured value
		// passed in.
		return timePerPacket;
	}

	/**
	 * Routes a holder into the pending holder that matches its type. Holders of any other type are
	 * ignored. The pending holders must already exist, so startChunk has to be called first.
	 */
	public void addToChunk(DvrPacketHolder packetHolder)
	{
		long timecode = packetHolder.getPacketTimecode();
		long timecode90 = packetHolder.getPacketTimecode90();        
		long adjustedTimecode90 = -1;
		if (packetHolder.getType() == 8)
		{
			// Codec info and codec are taken from the first packet that supplies them, and are not
			// overwritten later.
			if (pendingAudioPackets.getCodecInfo() == null)
				pendingAudioPackets.setCodecInfo(packetHolder.getCodecInfo());
			if (pendingAudioPackets.getCodec() == -1)
				pendingAudioPackets.setCodec(packetHolder.getCodec());

			// A zero timecode never sets the chunk start; -1 marks a start that has not been set
			// yet.
			if (pendingAudioPackets.getPacketTimecode() == -1 && timecode != 0)
				pendingAudioPackets.setPacketTimecode(timecode);
			if (pendingAudioPackets.getPacketTimecode90() == -1 && timecode90 != 0)
			{
				// use the 90 clock timecode if the difference in the 2 timecodes is greater than 90 (in 90 clock)
				// assume agreement up to 3 ms
				pendingAudioPackets.setPacketTimecode90(timecode90);
				// Example: timecode 1000 and timecode90 90180 differ by 180. 90180/90 rounds to
				// 1002, which is within 3 of 1000, so both the chunk and the packet are moved to
				// 1002. A larger gap leaves the timecodes unchanged.
				if (Math.abs(timecode * 90 - timecode90) > 90)
				{
					adjustedTimecode90 = Math.round(timecode90 / 90.0);
					if (Math.abs(timecode - adjustedTimecode90) <= 3)
					{
						pendingAudioPackets.setPacketTimecode(adjustedTimecode90);
						packetHolder.setPacketTimecode(adjustedTimecode90);
					}
					else
					{
						adjustedTimecode90 = -1;
					}

				}

			}
			addToHolder(packetHolder, pendingAudioPackets);
			if (adjustedTimecode90 != -1)
			{
				// Applied again after the packet is added, so the holder's start stays at the
				// adjusted value.
				pendingAudioPackets.setPacketTimecode(adjustedTimecode90);
			}
		}
		else if (packetHolder.getType() == 9)
		{
			if (pendingVideoPackets.getPacketTimecode() == -1 && timecode != 0)
				pendingVideoPackets.setPacketTimecode(timecode);

			if (pendingVideoPackets.getPacketTimecode90() == -1 && timecode90 != 0)
				pendingVideoPackets.setPacketTimecode90(timecode90);

			// A codec config packet only updates the holder's codec info and codec; it is not
			// stored as a packet. Each config packet replaces the codec info.
			if (packetHolder.isCodecConfig())
			{
				IMediaCodecInfo codecInfo = packetHolder.getCodecInfo();
				pendingVideoPackets.setCodecInfo(codecInfo);

				if (pendingVideoPackets.getCodec() == -1)
					pendingVideoPackets.setCodec(packetHolder.getCodec());
			}
			else
				addToHolder(packetHolder, pendingVideoPackets);        		
		}
		else if (packetHolder.getType() == 18)
		{
			if (pendingDataPackets.getPacketTimecode90() == -1 && timecode90 != 0)
				pendingDataPackets.setPacketTimecode90(timecode90);

			addToHolder(packetHolder, pendingDataPackets);
		}		
	}
	
	private final void addToHolder(DvrPacketHolder packetHolder, DvrPacketHolder holder)
	{
		// A group holder is flattened into its members, and a group with a null list adds nothing.
		if (packetHolder.isGroup())
		{
			List<DvrPacketHolder> list = packetHolder.getHolders();
			if (list != null)
			{
				for (DvrPacketHolder listPacketHolder : list)
				{
					holder.addHolder(listPacketHolder);
				}
			}
		}
		else
		{
			holder.addHolder(packetHolder);
		}
	}
	
	/**
	 * Does nothing but update activity time when no chunk is open.
	 */
	public void setCodecInfoAudio(MediaCodecInfoAudio codecInfoAudio)
	{
		touch(System.currentTimeMillis());
		if (pendingAudioPackets != null)
			pendingAudioPackets.setCodecInfo(codecInfoAudio);
	}

	public void setCodecInfoVideo(MediaCodecInfoVideo codecInfoVideo)
	{
		touch(System.currentTimeMillis());
		if (pendingVideoPackets != null)
			pendingVideoPackets.setCodecInfo(codecInfoVideo);
	}
	
	public LicenseHolder getLicenseHolder()
	{
		return(this.licenseHolder);
	}
	
}
