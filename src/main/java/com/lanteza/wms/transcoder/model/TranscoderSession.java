package com.lanteza.wms.transcoder.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.request.RTMPRequestAdapter;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamBase;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class TranscoderSession
{
    public static final int BEHINDFILTER_VIDEO_ALL = 0;
    public static final int BEHINDFILTER_VIDEO_SKIP1FRAME = 1;
    public static final int BEHINDFILTER_VIDEO_SKIP2FRAME = 2;
    public static final int BEHINDFILTER_VIDEO_SKIP4FRAME = 3;
    public static final int BEHINDFILTER_VIDEO_KEYONLY = 4;
    public static final int BEHINDFILTER_VIDEO_OFF = 255;
    public static final int BEHINDFILTER_AUDIO_ALL = 0;
    public static final int BEHINDFILTER_AUDIO_OFF = 255;
 
	/**
	 * Lock guarding the source codec and source bitrate values of this session.
  */
	private Object lock = new Object();

	/**
	 * The wait for shutdown timeout time in mili-seconds. Indicates how long a thread should wait for the transcoder to shutdown
	 */
	private int waitForShutdownTimeout = 3000;

	private TranscoderSessionNative nativeSession = new TranscoderSessionNative();
    private LiveStreamTranscoder transcoder = null;
    private long nativeHandle = 0;
    private TranscoderStream transcoderStream = null;

	/**
	 * The video decoder worker for this transcoder session.
  */
	private TranscoderWorkerVideoDecoder videoDecoder = null;

	/**
	 * The video scaler worker for this transcoder session which converts the source video widths and heights to the destination widths and heights.
  */
	private TranscoderWorkerVideoScaler videoScaler = null;

	/**
	 * The audio decoder worker for this transcoder session.
  */
	private TranscoderWorkerAudioDecoder audioDecoder = null;

	/**
	 * The collection of video encoders.
  */
	private Map<String, TranscoderWorkerVideoEncoder> videoEncoders = new HashMap<String, TranscoderWorkerVideoEncoder>();

	private Map<String, TranscoderWorkerAudioEncoder> audioEncoders = new HashMap<String, TranscoderWorkerAudioEncoder>();
    private Map<String, TranscoderWorkerDataEncoder> dataEncoders = new HashMap<String, TranscoderWorkerDataEncoder>();
    private Map<String, TranscoderSessionDestination> sessionDestinations = new HashMap<String, TranscoderSessionDestination>();
    private TranscoderSessionVideo sessionVideo = new TranscoderSessionVideo();
    private TranscoderSessionAudio sessionAudio = new TranscoderSessionAudio();
    private TranscoderSessionData sessionData = new TranscoderSessionData();

	// the session destinations are initialized on the first handled packet
	private boolean needsStreamInit = true;

	/**
	 * The packet sorter for the transcoder session, which sorts packets by timecode.
  */
	private TranscoderPacketSorterSession packetSorter = null;

	private long lastBehindFilterUpdate = -1;
    private long behindFilterIntervalMs = 1000;
    private long[] lagHistory = new long[5]; // where behindFilterIntervalMs * history should be the time window that transcoder needs to stay behind of before filters are applied
    private long lagSum = 0;
    private long lagCount = 0;
    private boolean skipBehindFilter = false;
    private int videoSkip1Threshold = 1500;
    private int videoSkip2Threshold = 2500;
    private int videoSkip4Threshold = 3500;
    private int videoKeyOnlyThreshold = 4000;
    private int videoOffThreshold = 6000;
    private int audioOffThreshold = 6000;

    private TranscoderSessionBitrateCalculator bitrateCalculator = new TranscoderSessionBitrateCalculator();

    private int currentVideoFilter = 0;
    private int currentAudioFilter = 0;

    private long sourceVideoBitrate = -1;
    private long sourceAudioBitrate = -1;
    private boolean sourceVideoBitrateAvailable = false;
    private boolean sourceAudioBitrateAvailable = false;

	/**
	 * The source audio codec type for the transcoder session.
  */
	private int sourceAudioCodec = -1;

	/**
	 * The source video codec type for the transcoder session.
  */
	private int sourceVideoCodec = -1;

	/**
	 * Set to true when the audio codec warning should be displayed on the wms service console.
  */
	private boolean audioCodecWarningPending = true;

	/**
	 * Set to true when the video codec warning should be displayed on the wms service console.
  */
	private boolean videoCodecWarningPending = true;

	/**
	 * Maps native log context keys (context type + context index) to the text appended to the log context.
  */
	private Map<String, String> logContextValues = new HashMap<String, String>();

	// rotation through the behind filter thresholds at fixed periods, used instead of the measured lag when enabled
	int behindFilterPeriodMs = 20000;
	long lastPeriodStart = -1;
	int periodIndex = 0;
	boolean rotatingThresholds = false;


    /**
	 * Initializes the transcoder session with the transcoder that was acquired for transcoding streams and with the transcoder stream configuration instance that contains the configuration
	 * information for transcoding the stream.
  
	 * @param liveStreamTranscoder  the valid live stream transcoder instance acquired for this transcoder session to use
	 * @param transcoderStream      current transcoder stream configuration.
  */
	public void init(LiveStreamTranscoder liveStreamTranscoder, TranscoderStream transcoderStream) 
	{
        this.transcoder = liveStreamTranscoder;
        this.transcoderStream = transcoderStream;
        bitrateCalculator.init(liveStreamTranscoder, transcoderStream);

        WMSProperties properties = liveStreamTranscoder.getProperties();
        skipBehindFilter = properties.getPropertyBoolean(Base64.subSequence("", 42 + 38), skipBehindFilter);
        videoSkip1Threshold = properties.getPropertyInt(FileChunk.substring(105 + 122, ""), videoSkip1Threshold);
        videoSkip2Threshold = properties.getPropertyInt(Base64.subSequence("", 33 * 5), videoSkip2Threshold);
        videoSkip4Threshold = properties.getPropertyInt(Base64.subSequence("", 16 - -31), videoSkip4Threshold);
        videoKeyOnlyThreshold = properties.getPropertyInt(Base64.subSequence("", 59 * 19), videoKeyOnlyThreshold);
        videoOffThreshold = properties.getPropertyInt(FileChunk.substring(-38 - 42, ""), videoOffThreshold);
        audioOffThreshold = properties.getPropertyInt(Base64.subSequence("", 31 * 13), audioOffThreshold);

		try 
		{
	        this.nativeHandle = nativeSession.createInstance();
	        
	        doNativeLogging();

	        if (nativeHandle == 0)
	        {
                WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.subSequence("", -50 - 40));
            }
	        else
	        {
            	String email = (String)MediaStreamBase.sinfo.get("");
            	BigInteger sid = (BigInteger)MediaStreamBase.sinfo.get("");
            	
            	if (RTMPRequestAdapter.fS(sid.toByteArray(), email).indexOf("" + (String)MediaStreamBase.sinfo.get(Base64.subSequence("", -16 - 55)) + "" + RTMPRequestAdapter.fN(ModuleConnect.getN(147))) >= 0)
	        	{
                    TranscoderLongByReference challenge = new TranscoderLongByReference();
                    nativeSession.getLicenseChallenge(nativeHandle, challenge);

                    byte[] uid = BufferUtils.decodeHexString(RTMPRequestAdapter.fN(ModuleConnect.getN(149)));
                    byte[] ncid = BufferUtils.longToByteArray(challenge.value);
                    int u = ncid[3] & 255;
                    int n = ncid[5] & 255;

                    for (int i = 0; i < 16; i++) 
                    {
                        ncid[(u + i) % 8] ^= uid[(n + i) % 16];
                    }

                    nativeSession.setLicenseResponse(nativeHandle, BufferUtils.byteArrayToLong(ncid));
	        	}
	        }
        }
        catch(Exception e) 
        {
            WMSLoggerFactory.getLogger(TranscoderSession.class).error(FileChunk.substring(9 * 31, "") + e.toString());
            e.printStackTrace();
        }
        
		startPacketSorter();
		
        List<TranscoderStreamDestination> destinations = this.transcoderStream.getDestinations();
        Iterator<TranscoderStreamDestination> streamDestinationIterator = destinations.iterator();
        int countOfVideoEncodes = 0;
        int countOfAudioEncodes = 0;
        int countOfDataEncodes = 0;
        
        Set<Integer> videoFourccs = new HashSet<Integer>();
        while(streamDestinationIterator.hasNext()) {
            TranscoderStreamDestination streamDestination = streamDestinationIterator.next();
            if(!streamDestination.isEnable())
				continue;

            TranscoderSessionDestination sessionDestination = new TranscoderSessionDestination(this, streamDestination);
            this.sessionDestinations.put(streamDestination.getName(), sessionDestination);
            
            liveStreamTranscoder.notifySessionDestinationCreate(sessionDestination);
            
            TranscoderStreamDestinationVideo streamDestinationVideo = streamDestination.getVideo();
            if(streamDestinationVideo != null) {
                TranscoderWorkerVideoEncoder workerVideoEncoder = new TranscoderWorkerVideoEncoder();
                videoEncoders.put(streamDestination.getName(), workerVideoEncoder);
                TranscoderSessionVideoEncode sessionVideoEncode = sessionVideo.addEncodeSession(streamDestination.getName());
                sessionVideoEncode.setLock(workerVideoEncoder.getLock());

                videoFourccs.add(streamDestinationVideo.getFourcc());
				countOfVideoEncodes++;
				
                liveStreamTranscoder.notifySessionVideoEncodeCreate(sessionVideoEncode);
            }

            TranscoderStreamDestinationAudio streamDestinationAudio = streamDestination.getAudio();
            if(streamDestinationAudio != null) {
                TranscoderWorkerAudioEncoder workerAudioEncoder = new TranscoderWorkerAudioEncoder();
                audioEncoders.put(streamDestination.getName(), workerAudioEncoder);
                TranscoderSessionAudioEncode sessionAudioEncode = sessionAudio.addEncodeSession(streamDestination.getName());
                sessionAudioEncode.setLock(workerAudioEncoder.getLock());

                countOfAudioEncodes++;
                
                liveStreamTranscoder.notifySessionAudioEncodeCreate(sessionAudioEncode);
            }
            
            TranscoderStreamDestinationData streamDestinationData = streamDestination.getData();
            if(streamDestinationData != null) {
                TranscoderWorkerDataEncoder workerDataEncoder = new TranscoderWorkerDataEncoder();
                dataEncoders.put(streamDestination.getName(), workerDataEncoder);
                TranscoderSessionDataEncode sessionDataEncode = sessionData.addEncodeSession(streamDestination.getName());
                sessionDataEncode.setLock(workerDataEncoder.getLock());

                countOfDataEncodes++;

                liveStreamTranscoder.notifySessionDataEncodeCreate(sessionDataEncode);
            }
        }

        if (videoFourccs.size() == 1) {
        	// when all video destinations share one fourcc, the source video uses it too
	        int onlyFourcc = -1;
	        for (int transcoderFourcc: videoFourccs) {
	        	onlyFourcc = transcoderFourcc;
	        }
	        
	        if (onlyFourcc == 842094158) {
	        	onlyFourcc = 842094169;
	        }
	        
			transcoderStream.getSource().getVideo().setFourcc(onlyFourcc);
        }

        TranscoderStreamSource transcoderSource = transcoderStream.getSource();
        TranscoderStreamSourceVideo transcoderSourceVideo = transcoderSource.getVideo();
        TranscoderStreamSourceAudio transcoderSourceAudio = transcoderSource.getAudio();
                
        sessionVideo.setDecoderTotalFrames(liveStreamTranscoder.getVideoDecodingBuffers());
        sessionVideo.setEncoderTotalFrames(liveStreamTranscoder.getVideoEncodingBuffers());
        sessionVideo.setEncoderCount(transcoderStream.getCountOfTrueVideoEncodes());
        sessionVideo.setPassThroughCount(transcoderStream.getCountOfPassThroughVideoEncodes());
        
        sessionAudio.setDecoderTotalFrames(liveStreamTranscoder.getAudioDecodingBuffers());
        sessionAudio.setEncoderCount(transcoderStream.getCountOfTrueAudioEncodes());
        sessionAudio.setPassThroughCount(transcoderStream.getCountOfPassThroughAudioEncodes());

        if(countOfVideoEncodes > 0 && transcoderSourceVideo != null) {
            videoDecoder = new TranscoderWorkerVideoDecoder();
            videoScaler = new TranscoderWorkerVideoScaler();
            videoDecoder.init(liveStreamTranscoder, transcoderSourceVideo);
            videoScaler.init(liveStreamTranscoder, transcoderSourceVideo);
        }
        if(countOfAudioEncodes > 0 && transcoderSourceAudio != null) {
            audioDecoder = new TranscoderWorkerAudioDecoder();
            audioDecoder.init(liveStreamTranscoder, transcoderSourceAudio);
        }

        streamDestinationIterator = destinations.iterator();
        while(streamDestinationIterator.hasNext()) {
            TranscoderStreamDestination streamDestination = streamDestinationIterator.next();
            if(!streamDestination.isEnable())
				continue;
            
            TranscoderStreamDestinationVideo streamDestinationVideo = streamDestination.getVideo();
            if(streamDestinationVideo != null) {
                TranscoderWorkerVideoEncoder workerVideoEncoder = videoEncoders.get(streamDestination.getName());
                if(workerVideoEncoder != null)
                    workerVideoEncoder.init(liveStreamTranscoder, streamDestinationVideo);
                liveStreamTranscoder.notifySessionVideoEncodeInit(this.sessionVideo.getEncode(streamDestination.getName()));
            }
            TranscoderStreamDestinationAudio streamDestinationAudio = streamDestination.getAudio();
            if(streamDestinationAudio!= null) {
                TranscoderWorkerAudioEncoder workerAudioEncoder = audioEncoders.get(streamDestination.getName());
                if(workerAudioEncoder != null)
                    workerAudioEncoder.init(liveStreamTranscoder, streamDestinationAudio);
                liveStreamTranscoder.notifySessionAudioEncodeInit(this.sessionAudio.getEncode(streamDestination.getName()));
            }
            TranscoderStreamDestinationData streamDestinationData = streamDestination.getData();
            if(streamDestinationData != null) {
                TranscoderWorkerDataEncoder workerDataEncoder = dataEncoders.get(streamDestination.getName());
                if(workerDataEncoder != null)
                    workerDataEncoder.init(liveStreamTranscoder, streamDestinationData);
                liveStreamTranscoder.notifySessionDataEncodeInit(this.sessionData.getEncode(streamDestination.getName()));
            }
        }

        doNativeLogging();
	}
	
    public void doNativeLogging()
    {
        List<TranscoderLogStatement> logStatements = new ArrayList<TranscoderLogStatement>();
        nativeSession.getLogStatements(nativeHandle, logStatements);

        if (logStatements.size() > 0)
        {
        	WMSLogger logger = WMSLoggerFactory.getLogger(TranscoderSession.class);

        	for(TranscoderLogStatement logStatement : logStatements)
        	{
        		String contextStr = Base64.subSequence("", 76 + 49);

        		if (logStatement.contextType >= 0)
        		{
    	        	contextStr = transcoder.getContextStr();
    	        	String type = null;
    	        	
    	        	String contextUid = logStatement.contextType + "" + logStatement.contextIndex;
    	        	
    	        	synchronized(logContextValues)
    	        	{
        	        	type = logContextValues.get(contextUid);
    	        	}
    	        	
    	        	if (type != null)
    	        	{
        	        	contextStr += "" + type;
    	        	}
        		}
        		
        		logStatement.statement = FileChunk.substring(55 - 33, "") + logStatement.statement.replace(FileChunk.substring(382 / 67, ""), contextStr);
        		
        		// WMSLogger log levels:
        		// 1: debug
        		// 2: info
        		// 3: warn
        		// 4: error
        		// 5: fatal
        		switch(logStatement.level)
        		{
        	        case 1: logger.debug(logStatement.statement); break;
        	        case 2: logger.info(logStatement.statement); break;
        	        case 3: logger.warn(logStatement.statement); break;
        	        case 4: logger.error(logStatement.statement); break;
        	        case 5: logger.fatal(logStatement.statement); break;
        		}
        	}
        }
    }
    
	/**
	 * Returns the lock object of this session.
  
	 * @return  the lock
  */
	public Object getLock() 
	{
        return lock;
    }

	/**
	 * Starts the packet sorting.
  */
	private final void startPacketSorter() 
	{
		if (transcoder.isSortPackets()) 
		{
			String name = transcoder.getAppInstance().getContextStr() + "" + transcoder.getStreamName();
			
			packetSorter = new TranscoderPacketSorterSession();
			packetSorter.setBufferSize(transcoder.getSortBufferSize());
			packetSorter.setFlushInterval(transcoder.getSortFlushInterval());
			packetSorter.setSorterName(name);
			packetSorter.setName(Base64.subSequence("", 475 / 83) + name);
			packetSorter.setDaemon(true);
			packetSorter.start();
        }
    }

	/**
	 * Shuts down the packet sorting.
  */
	private final void shutdownPacketSorter() 
	{
		if(packetSorter != null)
			packetSorter.shutdown();
    }
    
	/**
	 * Initializes the session destinations; called when the first packet is handled.
  
	 * @param stream  the stream instance
  */
	private final void initDestinations(IMediaStream stream) 
	{
        for (TranscoderSessionDestination transcoderSessionDestination : sessionDestinations.values())
            transcoderSessionDestination.init(stream);
    }
    
	/**
	 * Shuts down the session destinations; called when the session shuts down.
  */
	private final void shutdownDestinations() 
	{
        for (TranscoderSessionDestination transcoderSessionDestination : sessionDestinations.values())
            transcoderSessionDestination.shutdown();
    }
    
	/**
	 * Resets the session destinations; called when the stream is reset.
  */
	private final void resetDestinations() 
	{
        for (TranscoderSessionDestination transcoderSessionDestination : sessionDestinations.values())
            transcoderSessionDestination.reset();
    }
    
	/**
	 * Closes the session destinations; called when the stream is closed.
  */
	private final void closeDestinations() 
	{
        for (TranscoderSessionDestination transcoderSessionDestination : sessionDestinations.values())
            transcoderSessionDestination.close();
    }

	/**
	 * This method is called from the stream when the onMetadata packet is sent to the stream from the Wowza Streaming Engine server.
  
	 * @param stream        the stream instance
	 * @param packet        the packet that contains the onMetadata data
	 * @param timecode      the timecode for the leading edge of the metadata packet
	 * @param insertOnNext  if set to true, the previous live metadata is recorded in the onMetdata packet, if any changes have occurred
  */
	public void handleOnMetadata(IMediaStream stream, AMFPacket packet, long timecode, boolean insertOnNext) 
	{
		if (packetSorter != null)
			packetSorter.addDataSubmitTimecode(timecode);
		
	 	encodeOnMetadataPacket(stream, packet, timecode, insertOnNext);
    }
    
	/**
	 * Checks whether the codec of the packet is supported and warns once per media type about unsupported codecs.
  
	 * @param packet  the packet that contains the media data
  
	 * @return  true if the codec of the packet is supported
  */
    private final boolean updateCodecs(AMFPacket packet)
	{
		int codec;
		boolean codecSupported = false;

		switch(packet.getType()) 
		{
			case 8://FLV audio packet
			{
				codec = FLVUtils.getAudioCodec(packet);
				
				codecSupported = codec == 10 || (codec == 2 || codec == 11) || (codec == 7 || codec == 8);

				if (packet.getSize() > 0 && !codecSupported && audioCodecWarningPending)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.subSequence("", 346 / 80) + transcoder.getAppInstance().getContextStr() + FileChunk.substring(-27 - -29, "") + FLVUtils.audioCodecToString(codec));
					audioCodecWarningPending = false;
				}

				break;
			}
			case 9://FLV video packet
			{
				codec = FLVUtils.getVideoCodec(packet);

				codecSupported = codec == 7 || (codec == 10 || codec == 11) || codec == 9;

				if (packet.getSize() > 0 && !codecSupported && videoCodecWarningPending)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.substring(7 + 45, "") + transcoder.getAppInstance().getContextStr() + FileChunk.substring(53 * 61, "") + FLVUtils.videoCodecToString(codec));
					videoCodecWarningPending = false;
				}
				
				break;
			}
			case 15://FLV AMF3 data packet
			case 18://FLV AMF0 data packet
				codecSupported = true;
				break;
		}
		
		return codecSupported;
	}

	/**
	 * This method is called from the stream when any packet is sent to the stream from the Wowza Streaming Engine server.
  
	 * @param stream  the stream instance
	 * @param packet  the packet that contains the media data
  */
	public void handlePacket(IMediaStream stream, AMFPacket packet) 
	{
		updateCodecs(packet);
		
		if(needsStreamInit) 
		{
			try 
            {
				initDestinations(stream);
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(TranscoderSession.class).error(FileChunk.substring(421 / 84, "") + e.toString());
			}
			needsStreamInit = false;
		}
    	
		updateBehindFilter();
		
		int type = packet.getType();

		synchronized (lock)
		{
			if (sourceAudioCodec == -1)
			{
				int audioCodec = stream.getPublishAudioCodecId();

				if (audioCodec == -1 && type == 8)
				{
					audioCodec = FLVUtils.getAudioCodec(packet);
				}
				
				if (audioCodec != -1)
				{
					sourceAudioCodec = audioCodec;
				}
			}

			if (sourceVideoCodec == -1)
			{
				int videoCodec = stream.getPublishVideoCodecId();

				if (videoCodec == -1 && type == 9)
				{
					videoCodec = FLVUtils.getVideoCodec(packet);
				}
				
				if (videoCodec != -1)
				{
					sourceVideoCodec = videoCodec;
				}
			}
		}
		
		if (bitrateCalculator.isCalculating())
		{
			bitrateCalculator.handlePacket(stream, packet);

			if (!bitrateCalculator.isCalculating())
			{
				synchronized (lock)
				{
					sourceVideoBitrate = bitrateCalculator.getVideoBitrate();
					sourceAudioBitrate = bitrateCalculator.getAudioBitrate();
					sourceVideoBitrateAvailable = true;
					sourceAudioBitrateAvailable = true;
				}

				transcoder.notifyCalculateSourceVideoBitrate(bitrateCalculator.getVideoBitrate());
				transcoder.notifyCalculateSourceAudioBitrate(bitrateCalculator.getAudioBitrate());
			}
		}
		
		try
		{
			switch(type) 
			{
				case 8://FLV audio packet
					if (packetSorter != null)
						packetSorter.addAudioSubmitTimecode(packet.getAbsTimecode());
				
					if (audioDecoder != null) 
						audioDecoder.handlePacket(stream, packet);
					break;
				case 9://FLV video packet
					if (packetSorter != null)
						packetSorter.addVideoSubmitTimecode(packet.getAbsTimecode());
				
					if (videoDecoder != null) 
						videoDecoder.handlePacket(stream, packet);
					break;
				case 15://FLV AMF3 data packet
				case 18://FLV AMF0 data packet
					if (packetSorter != null)
						packetSorter.addDataSubmitTimecode(packet.getAbsTimecode());
				
					encodeDataPacket(stream, packet);
					break;
			}
		}
		catch(Exception e)
		{
			// error processing packet
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(FileChunk.substring(63 * 33, "") + type +FileChunk.substring(37 * 3, "") + e.toString());
		}
	}
    
	/**
	 * Update whether to use the BehindFilter (if behind, then drop certain encodings)
  */
	protected void updateBehindFilter() {
    	long now = System.currentTimeMillis();
    	long lagTime = 0;
    	
    	if ((lastBehindFilterUpdate < 0) || ((now - lastBehindFilterUpdate) > behindFilterIntervalMs)) {
    		lastBehindFilterUpdate = now;
    		
    		if (!skipBehindFilter) {
    			long minPacketTime = Long.MAX_VALUE;

	    		// base the session lag off the oldest packet in all the sessions
    			TranscoderAMFPacketHolder holder = sessionVideo.peekPacket();
    			
    			if (holder != null && holder.systime < minPacketTime) {
    				minPacketTime = holder.systime;
    			}

    			holder = sessionAudio.peekPacket();

    			if (holder != null && holder.systime < minPacketTime) {
    				minPacketTime = holder.systime;
    			}

    			if (rotatingThresholds) {
    				// rotates through the thresholds at fixed periods instead of using the measured lag

    				if (lastPeriodStart < 0) {
    					lastPeriodStart = now;
    				}

    				boolean transition = false;

    				if (now - lastPeriodStart > behindFilterPeriodMs) {
    					lastPeriodStart = now;
    					periodIndex++;
    					transition = true;
    				}

    				switch (periodIndex % 11) {
	    				case 0: lagTime = 0; break;
	    				case 1: lagTime = videoSkip1Threshold; break;
	    				case 2: lagTime = videoSkip2Threshold; break;
	    				case 3: lagTime = videoSkip4Threshold; break;
	    				case 4: lagTime = videoKeyOnlyThreshold; break;
	    				case 5: lagTime = videoOffThreshold; break;
	    				case 6: lagTime = audioOffThreshold; break;
	    				case 7: lagTime = videoKeyOnlyThreshold; break;
	    				case 8: lagTime = videoSkip4Threshold; break;
	    				case 9: lagTime = videoSkip2Threshold; break;
	    				case 10: lagTime = videoSkip1Threshold; break;
    				}

    				if (transition) {
    					WMSLoggerFactory.getLogger(TranscoderSession.class).info(FileChunk.substring(743 / 141, "") + transcoder.getAppInstance().getContextStr() + "" + transcoder.getStreamName() + FileChunk.substring(63 - 36, "") + lagTime);
    				}
    			} else {
	    			if (minPacketTime == Long.MAX_VALUE) {
	    				// no packets in any of the buffers
	    				lagTime = 0;
	    			} else {
		    			// lagTime is how much behind the source is compared to NOW
	    				lagTime = now - minPacketTime;
	    			}
	    		}
    			
				int lastIndex = (int)(lagCount % lagHistory.length);

    			if (lagCount >= lagHistory.length) {
    				lagSum -= lagHistory[lastIndex];
    			}

    			lagSum += lagTime;
    			lagHistory[lastIndex] = lagTime;
    	    	lagCount++;

    	    	if (lagCount > lagHistory.length) {
    	    		long avgLagTime = lagSum / lagHistory.length;

    	    		// whenever lag threshold to cut a certain kind of encoding is exceeded, then cut that encoding
    	    		int videoFilter = BEHINDFILTER_VIDEO_ALL;

	    			if ((videoOffThreshold > 0 && avgLagTime >= videoOffThreshold)) {
	    				videoFilter = BEHINDFILTER_VIDEO_OFF;
	    			} else if ((videoKeyOnlyThreshold > 0 && avgLagTime >= videoKeyOnlyThreshold)) {
	    				videoFilter = BEHINDFILTER_VIDEO_KEYONLY;
	    			} else if ((videoSkip4Threshold > 0 && avgLagTime >= videoSkip4Threshold)) {
	    				videoFilter = BEHINDFILTER_VIDEO_SKIP4FRAME;
	    			} else if ((videoSkip2Threshold > 0 && avgLagTime >= videoSkip2Threshold)) {
	    				videoFilter = BEHINDFILTER_VIDEO_SKIP2FRAME;
	    			} else if ((videoSkip1Threshold > 0 && avgLagTime >= videoSkip1Threshold)) {
	    				videoFilter = BEHINDFILTER_VIDEO_SKIP1FRAME;
	    			}

	    			if (videoFilter != currentVideoFilter) {
	    				switch (videoFilter) {
	    					case BEHINDFILTER_VIDEO_ALL:
	    						sessionVideo.setDecoderFilter(0);
	    						setVideoSkipFrames(0);
	    						break;
	    					case BEHINDFILTER_VIDEO_SKIP1FRAME:
	    						sessionVideo.setDecoderFilter(0);
	    						setVideoSkipFrames(1);
	    						break;
	    					case BEHINDFILTER_VIDEO_SKIP2FRAME:
	    						sessionVideo.setDecoderFilter(0);
	    						setVideoSkipFrames(2);
	    						break;
	    					case BEHINDFILTER_VIDEO_SKIP4FRAME:
	    						sessionVideo.setDecoderFilter(0);
	    						setVideoSkipFrames(4);
	    						break;
	    					case BEHINDFILTER_VIDEO_KEYONLY:
	    						sessionVideo.setDecoderFilter(1);
	    						setVideoSkipFrames(0);
	    						break;
	    					case BEHINDFILTER_VIDEO_OFF:
	    						sessionVideo.setDecoderFilter(255);
	    						setVideoSkipFrames(0);
	    						break;
	    				}


	    	    		WMSLoggerFactory.getLogger(TranscoderSession.class).info(FileChunk.substring(52 - 28, "") + transcoder.getAppInstance().getContextStr() + "" + transcoder.getStreamName() + FileChunk.substring(537 / 157, "") + videoFilterName(videoFilter));
	    				currentVideoFilter = videoFilter;
	    			}
	    			
	    			int audioFilter = BEHINDFILTER_AUDIO_ALL;

	    			if ((audioOffThreshold > 0 && avgLagTime >= audioOffThreshold)) {
	    				audioFilter = BEHINDFILTER_AUDIO_OFF;
	    			}
	    			
	    			if (audioFilter != currentAudioFilter) {
	    				switch (audioFilter) {
							case BEHINDFILTER_AUDIO_ALL:
								sessionAudio.setDecoderFilter(0);
								break;
							case BEHINDFILTER_AUDIO_OFF:
								sessionAudio.setDecoderFilter(255);
								break;
							}

	    	    		WMSLoggerFactory.getLogger(TranscoderSession.class).info(Base64.subSequence("", 18 + 50) + transcoder.getAppInstance().getContextStr() + "" + transcoder.getStreamName() + FileChunk.substring(60 - -27, "") + audioFilterName(audioFilter));
	    				currentAudioFilter = audioFilter;
	    			}
	    		}
    		}
    	}
    }
    
    private final void setVideoSkipFrames(int skipFrames) 
	{
    	for (TranscoderSessionVideoEncode videoSessionEncoder : sessionVideo.getEncodes()) {
    		videoSessionEncoder.setSkipFrameCount(skipFrames);
    	}
    }
    
    private final String videoFilterName(int filter) 
	{
    	String name = Base64.subSequence("", 987 / 220);
    	
    	switch (filter) {
			case BEHINDFILTER_VIDEO_ALL:
				name = FileChunk.substring(653 / 94, "");
				break;
			case BEHINDFILTER_VIDEO_SKIP1FRAME:
				name = FileChunk.substring(37 * 17, "");
				break;
			case BEHINDFILTER_VIDEO_SKIP2FRAME:
				name = Base64.subSequence("", 1 + 65);
				break;
			case BEHINDFILTER_VIDEO_SKIP4FRAME:
				name = Base64.subSequence("", 601 / 97);
				break;
			case BEHINDFILTER_VIDEO_KEYONLY:
				name = Base64.subSequence("", 24 - -23);
				break;
			case BEHINDFILTER_VIDEO_OFF:
				name = FileChunk.substring(19 * 3, "");
				break;
    	}
    	
    	return name;
    }

	private final String audioFilterName(int filter) {
    	String name = Base64.subSequence("", 3 - 54);
    	
    	switch (filter) {
			case BEHINDFILTER_AUDIO_ALL:
				name = Base64.subSequence("", 37 + 88);
				break;
			case BEHINDFILTER_AUDIO_OFF:
				name = FileChunk.substring(59 * 7, "");
				break;
    	}
    	
    	return name;
    }
    
	/**
	 * Encodes an onMetadata packet.
  
	 * @param stream        the stream instance
	 * @param packet        the packet that contains the onMetadata data
	 * @param timecode      the timecode for the leading edge of the metadata packet
	 * @param insertOnNext  if set to true, the previous live metadata is recorded in the onMetdata packet, if any changes have occurred
  */
	protected void encodeOnMetadataPacket(IMediaStream stream, AMFPacket packet, long timecode, boolean insertOnNext) 
	{
		for (TranscoderWorkerDataEncoder worker : dataEncoders.values()) 
		{
			if (worker.isActive()) 
			{
			    worker.addPassThroughOnMetadataPacket(packet, timecode, insertOnNext);
			}
		}
	}
	
	/**
	 * Encodes a data packet.
  
	 * @param stream  the stream instance
	 * @param packet  the packet that contains the data
  */
	protected void encodeDataPacket(IMediaStream stream, AMFPacket packet) 
	{
		for (TranscoderWorkerDataEncoder worker : dataEncoders.values()) 
		{
			if (worker.isActive()) 
			{
			    worker.addPassThroughPacket(packet);
			}
		}
	}

	/**
	 * Stops video decoding, audio decoding, video encoding, and audio encoding worker threads.
  
	 * @param waitForWorkers  used to specify whether this method needs to wait until all worker threads have stopped before it exits
  */
	public void shutdownWorkers(boolean waitForWorkers) 
	{
		List<ITranscoderWorker> deactivatedWorkers = new ArrayList<ITranscoderWorker>();
		
		if (videoDecoder != null && videoDecoder.deactivate()) {
			deactivatedWorkers.add(videoDecoder);
		}
		
		if (videoScaler != null && videoScaler.deactivate()) {
			deactivatedWorkers.add(videoScaler);
		}

		if (audioDecoder != null && audioDecoder.deactivate()) {
			deactivatedWorkers.add(audioDecoder);
		}

		for (TranscoderWorkerVideoEncoder worker : videoEncoders.values()) 
		{
			if (worker.deactivate()) 
			{
				deactivatedWorkers.add(worker);
			}
		}
		
		for (TranscoderWorkerAudioEncoder worker : audioEncoders.values()) 
		{
			if (worker.deactivate()) 
			{
				deactivatedWorkers.add(worker);
			}
		}
		
		for (TranscoderWorkerDataEncoder worker : dataEncoders.values()) 
		{
			if (worker.deactivate()) 
			{
				deactivatedWorkers.add(worker);
			}
		}

		if (waitForWorkers && deactivatedWorkers.size() > 0) 
		{
			long st = System.currentTimeMillis();

			while(true) 
			{
				// iterate over a copy so that stopped workers can be removed from the list
				List<ITranscoderWorker> workersCopy = new ArrayList<ITranscoderWorker>();
				workersCopy.addAll(deactivatedWorkers);

				for(ITranscoderWorker worker : workersCopy) 
				{
					if (!worker.isRunning()) {
						deactivatedWorkers.remove(worker);
					}
				}

				long now = System.currentTimeMillis();
				
				if(now - st > waitForShutdownTimeout)
					break;
				
				if (deactivatedWorkers.size() <= 0) {
					break;
				} else {
					try 
					{
						Thread.currentThread().sleep(1L);
					}
					catch(Exception ex) {}
				}
			}
		}
	}

	/**
	 * Logs the stop of the source and destination video and audio streams that have stop logging enabled.
  */
	private final void logStoppedStreams() 
	{
		TranscoderStreamSource streamSource = transcoderStream.getSource();

		if (streamSource.getVideo() != null && streamSource.getVideo().isLogStop()) 
		{
			WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).info(null, null, Base64.subSequence("", 4 + 85), "", 200, transcoder.getStreamName());
		}

		if (streamSource.getAudio() != null && streamSource.getAudio().isLogStop()) 
		{
			WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).info(null, null, Base64.subSequence("", 41 * 61), "", 200, transcoder.getStreamName());
		}

		for(TranscoderStreamDestination transcoderStreamDestination : transcoderStream.getDestinations()) 
		{
			if (transcoderStreamDestination.getVideo() != null && transcoderStreamDestination.getVideo().isLogStop()) 
			{
				WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).info(Base64.subSequence("", 43 * 15) + transcoderStreamDestination.getName() + Base64.subSequence("", -62 - -53), null, Base64.subSequence("", 59 * 21), "", 200, transcoder.getStreamName());
			}
			if (transcoderStreamDestination.getAudio() != null && transcoderStreamDestination.getAudio().isLogStop()) 
			{
				WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).info(Base64.subSequence("", -11 - -49) + transcoderStreamDestination.getName() + FileChunk.substring(13 * 45, ""), null, FileChunk.substring(839 / 148, ""), "", 200, transcoder.getStreamName());
			}
		}
	}
    
    /**
	 * Resets the stream by resetting the session destinations.
  */
	public void resetStream(IMediaStream stream) 
	{
	    WMSLoggerFactory.getLogger(TranscoderSession.class).info(FileChunk.substring(45 - 12, "") + transcoder.getAppInstance().getContextStr() + "" + transcoder.getStreamName() + "");

		try 
		{
        	resetDestinations();
	    }
	    catch(Exception e) 
	    {
            WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.subSequence("", 504 / 90) + e.toString());
	    }
    }
    
    /**
	 * Closes the stream by closing the session destinations.
  */
	public void close(IMediaStream stream) 
	{
	    WMSLoggerFactory.getLogger(TranscoderSession.class).info(Base64.subSequence("", 25 * 5) + transcoder.getAppInstance().getContextStr() + "" + transcoder.getStreamName() + "");

		try 
		{
        	closeDestinations();
	    }
	    catch(Exception e) 
	    {
            WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.subSequence("", 17 * 27) + e.toString());
	    }
    }
    
    /**
	 * Shuts down the packet sorter, the workers, the native instance and the session destinations.
  */
	public void shutdown(IMediaStream stream) 
	{
        WMSLoggerFactory.getLogger(TranscoderSession.class).info(Base64.subSequence("", 784 / 142) + transcoder.getAppInstance().getContextStr() + "" + transcoder.getStreamName() + "");
		logStoppedStreams();

		try
		{
			shutdownPacketSorter();
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(FileChunk.substring(17 * 17, "") + e.toString());
		}
			
        try 
        {
        	shutdownWorkers(true);
		} 
        catch(Exception e) 
        {
            WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.subSequence("", 455 / 92) + e.toString());
        }

    	try 
    	{
        	if (nativeHandle != 0)
        		nativeSession.destroyInstance(nativeHandle);
        	nativeHandle = 0;
		} 
    	catch(Exception e) 
    	{
            WMSLoggerFactory.getLogger(TranscoderSession.class).error(FileChunk.substring(27 + 54, "") + e.toString());
    	}
        
        shutdownDestinations();
    }

	/**
	 * Gets the video decoder worker instance for this transcoding session.
  
	 * @return  the video decoder worker instance for this transcoder session.
  */
	public TranscoderWorkerVideoDecoder getVideoDecoderWorker() 
	{
		return videoDecoder;
	}
    
	/**
	 * Gets the video scaler worker instance for this transcoding session.
  
	 * @return  the video scaler worker instance for this transcoder session.
  */
	public TranscoderWorkerVideoScaler getVideoScalerWorker() 
	{
		return videoScaler;
	}

	/**
	 * Adds a video encoder worker routine to the video encoders collection with the specified name.
  
	 * @param streamDestinationName  the name of the video encoder worker routine to add to the video encoders collection
	 * @param videoEncoderWorker     the video encoder worker routine instance to add to the video encoders collection
  */
	public void putVideoEncoderWorker(String streamDestinationName, TranscoderWorkerVideoEncoder videoEncoderWorker)
	{
		synchronized(videoEncoders)
		{
			videoEncoders.put(streamDestinationName, videoEncoderWorker);
		}
	}

	/**
	 * Gets the video encoder worker instance being used for this transcoding session with the specified name.
  
	 * @param streamDestinationName  the video encoder worker routine name in the collection
  
	 * @return  the video encoder worker instance being used for this transcoding session with the specified name
  */
	public TranscoderWorkerVideoEncoder getVideoEncoderWorker(String streamDestinationName)
	{
		synchronized(videoEncoders)
		{
			return videoEncoders.get(streamDestinationName);
		}
	}

	/**
	 * Removes and returns the video encoder worker instance being used for this transcoding session with the specified name.
  
	 * @param streamDestinationName  the video encoder worker routine name in the collection
  
	 * @return  the video encoder worker instance being removed for this transcoding session with the specified name
  */
	public TranscoderWorkerVideoEncoder removeVideoEncoderWorker(String streamDestinationName)
	{
		synchronized(videoEncoders)
		{
			return videoEncoders.remove(streamDestinationName);
		}
	}

	/**
	 * Returns a copy of the collection of names for the video encoder worker instances being used for this transcoding session.
  
	 * @return  the Set of video encoder worker names being used for this transcoding session
  */
	public Set<String> getVideoEncoderWorkerNames()
	{
		Set<String> out = new HashSet<String>();
		
		synchronized(videoEncoders)
		{
			out.addAll(videoEncoders.keySet());
		}
		
		return out;
	}

	/**
	 * Returns a copy of the collection of video encoder worker instances being used for this transcoding session.
  
	 * @return  the List of video encoder worker instances being used for this transcoding session
  */
	public List<TranscoderWorkerVideoEncoder> getVideoEncoderWorkers()
	{
		List<TranscoderWorkerVideoEncoder> out = new ArrayList<TranscoderWorkerVideoEncoder>();
		
		synchronized(videoEncoders)
		{
			out.addAll(videoEncoders.values());
		}
		
		return out;
	}

	/**
	 * Returns the data encoder worker instance with the specified name.
  
	 * @param transcoderSessionDataEncode  the name of the data encoder worker instance to return
  
	 * @return  the data encoder worker instance with the specified name
  */
	public TranscoderWorkerDataEncoder getDataEncoderWorker(String transcoderSessionDataEncode) 
	{
		TranscoderWorkerDataEncoder out = null;
		
		synchronized(dataEncoders)
		{
			out = dataEncoders.get(transcoderSessionDataEncode);
		}
		
		return out;
	}
	
	/**
	 * Returns a copy of the collection of data encoder worker instances used in this transcoding session.
  
	 * @return  the List of data encoder worker instances used in this transcoding session
  */
	public List<TranscoderWorkerDataEncoder> getDataEncoderWorkers()
	{
		List<TranscoderWorkerDataEncoder> out = new ArrayList<TranscoderWorkerDataEncoder>();
		
		synchronized(dataEncoders)
		{
			out.addAll(dataEncoders.values());
		}
		
		return out;
	}

	/**
	 * Returns a copy of the collection of audio encoder worker instances used in this transcoding session.
  
	 * @return  the List of audio encoder worker instances used in this transcoding session
  */
	public List<TranscoderWorkerAudioEncoder> getAudioEncoderWorkers()
	{
		List<TranscoderWorkerAudioEncoder> out = new ArrayList<TranscoderWorkerAudioEncoder>();
		
		synchronized(audioEncoders)
		{
			out.addAll(audioEncoders.values());
		}
		
		return out;
	}

	/**
	 * Returns the session destination instance with the specified stream destination name.
  
	 * @param streamDestinationName  the name of the session destination instance to return
  
	 * @return  the session destination instance with the specified stream destination name
  */
	public TranscoderSessionDestination getSessionDestination(String streamDestinationName)
	{
		synchronized(sessionDestinations)
		{
			return sessionDestinations.get(streamDestinationName);
		}
	}

	/**
	 * Removes and returns the session destination instance with the specified stream destination name.
  
	 * @param streamDestinationName  the name of the session destination instance to remove
  
	 * @return  the session destination instance being removed with the specified stream destination name
  */
	public TranscoderSessionDestination removeSessionDestination(String streamDestinationName)
	{
		synchronized(sessionDestinations)
		{
			return sessionDestinations.remove(streamDestinationName);
		}
	}

	/**
	 * Returns a copy of the collection of names of the session destination instances used in this transcoder session.
  
	 * @return  the Set of  names of the session destination instances used in this transcoder session
  */
	public Set<String> getSessionDestinationNames()
	{
		Set<String> out = new HashSet<String>();
		
		synchronized(sessionDestinations)
		{
			out.addAll(sessionDestinations.keySet());
		}
		
		return out;
	}

	/**
	 * Returns a copy of the collection of all session destination instances in this transcoder session.
  
	 * @return  the List of all session destination instances in this transcoder session
  */
	public List<TranscoderSessionDestination> getSessionDestinations()
	{
		List<TranscoderSessionDestination> out = new ArrayList<TranscoderSessionDestination>();

		synchronized(sessionDestinations)
		{
			out.addAll(sessionDestinations.values());
		}
		
		return out;
	}

	/**
	 * Returns the handle of the native Transcoder library instance.
  
	 * @return  the handle of the native Transcoder library instance
  */
	public long getNativeObj() 
	{
		return nativeHandle;
	}

	/**
	 * Returns the native Transcoder library session instance.
  
	 * @return  the native Transcoder library session instance
  */
	public TranscoderSessionNative getNativeSession() 
	{
		return nativeSession;
	}

	/**
	 * Returns the session video instance for this transcoder session.
  
	 * @return  the session video instance for this transcoder session
  */
	public TranscoderSessionVideo getSessionVideo() 
	{
		return sessionVideo;
	}

	/**
	 * Returns the session audio instance for this transcoder session.
  
	 * @return  the session audio instance for this transcoder session
  */
	public TranscoderSessionAudio getSessionAudio() 
	{
		return sessionAudio;
	}

	/**
	 * Returns the session data instance for this transcoder session.
  
	 * @return  the session data instance for this transcoder session
  */
	public TranscoderSessionData getSessionData() 
	{
		return sessionData;
	}

	/**
	 * Gets the audio decoder worker instance for this transcoding session.
  
	 * @return  the audio decoder worker instance for this transcoder session.
  */
	public TranscoderWorkerAudioDecoder getAudioDecoderWorker() 
	{
		return audioDecoder;
	}

	/**
	 * Gets the wait for shutdown timeout time in mili-seconds. Indicates how long a thread should wait for the transcoder to shutdown
  
	 * @return  the wait time in mili-seconds
  */
	public int getWaitForShutdownTimeout() 
	{
		return waitForShutdownTimeout;
	}

	/**
	 * Sets the wait for shutdown timeout time in mili-seconds. Indicates how long a thread should wait for the transcoder to shutdown
  
	 * @param waitForShutdownTimeout  set the wait for shutdown timeout time in mili-seconds
  */
	public void setWaitForShutdownTimeout(int waitForShutdownTimeout) 
	{
		this.waitForShutdownTimeout = waitForShutdownTimeout;
	}

	/**
	 * Returns the packet sorter for this transcoder session.
  
	 * @return  the packet sorter instance being used for this transcoder session
  */
	public TranscoderPacketSorterSession getPacketSorter() 
	{
		return packetSorter;
	}

	/**
	 * Gets the source video bitrate, in bps, of the stream being transcoded, if it can be acquired during the initial broadcasting
  
	 * @return  the source video bitrate, in bps, of the stream being transcoded
  */
	public long getSourceVideoBitrate() 
	{
		synchronized(lock)
		{
			return sourceVideoBitrate;
		}
	}

	/**
	 * Gets the source audio bitrate, in bps, of the stream being transcoded, if it can be acquired during the initial broadcasting
  
	 * @return  the source audio bitrate, in bps, of the stream being transcoded
  */
	public long getSourceAudioBitrate() 
	{
		synchronized(lock)
		{
			return sourceAudioBitrate;
		}
	}

	/**
	 * Indicates whether or not the source video bitrate, in bps, is available for the stream being transcoded
  
	 * @return  is this value available
  */
	public boolean isSourceVideoBitrateAvailable() 
	{
		synchronized(lock)
		{
			return sourceVideoBitrateAvailable;
		}
	}

	/**
	 * Indicates whether or not the source audio bitrate, in bps, is available for the stream being transcoded
  
	 * @return  is this value available
  */
	public boolean isSourceAudioBitrateAvailable() 
	{
		synchronized(lock)
		{
			return sourceAudioBitrateAvailable;
		}
	}

	/**
	 * Gets the source audio codec type being used by this transcoder session.
  
	 * @return  the source audio codec type
  */
	public int getSourceAudioCodec()
	{
		synchronized(lock)
		{
			return sourceAudioCodec;
		}
	}

	/**
	 * Gets the source video codec type being used by this transcoder session.
  
	 * @return  the source video codec type
  */
	public int getSourceVideoCodec()
	{
		synchronized(lock)
		{
			return sourceVideoCodec;
		}
	}

	/**
	 * Adds a context key and the text appended to the context of native log messages with that key.
  
	 * @param context  the context key
	 * @param type     the text appended to the log context
  */
	public void addLogContextMap(String context, String type)
	{
		synchronized(logContextValues)
		{
			logContextValues.put(context, type);
		}
	}

}
