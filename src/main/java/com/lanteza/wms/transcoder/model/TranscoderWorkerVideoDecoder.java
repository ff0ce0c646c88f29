/*
 * Decodes one live stream's video packets into pictures for the transcoding session's video scaler
 * and encoders. handlePacket queues each packet in the session video object under the shared
 * session lock and starts the worker. run then pops packets while the session reports a next
 * decoder frame slot, drops frames by the keyframe filters, and passes the rest to decodePacket
 * outside the lock. A codec config packet is parsed for size and frame rate, and the first one
 * creates the native decoder and encoder buffers and sets up the encoders. Later media packets go
 * to any pass-through encoders and to the native decoder, whose finished pictures are paired with
 * recorded timecodes and sent to the scaler worker.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.h264.H264CodecConfigInfo;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.media.mpeg2.MPEG2CodecConfigInfo;
import com.lanteza.wms.media.mpeg2.MPEG2Utils;
import com.lanteza.wms.media.mpeg4.MPEG4CodecConfigInfo;
import com.lanteza.wms.media.mpeg4.MPEG4Utils;
import com.lanteza.wms.stream.IMediaStream;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * One instance serves one stream source. The native decoder state behind nativeObj is created
 * lazily by the first codec config packet, not in init.
 */
public class TranscoderWorkerVideoDecoder extends TranscoderWorkerBase
{
    private TranscoderStreamSourceVideo streamSource = null;
    private TranscoderSessionVideo sessionVideo = null;
    private TranscoderWorkerVideoScaler videoScalerWorker = null;
    /**
     * Stays true until a codec config packet arrives while at least one encoder exists; while
     * true, media packets never reach the native decoder.
     */
    private boolean decoderNeedsInit = true;
    /**
     * Cleared after the first codec config packet has configured every encoder worker; until then
     * media packets are discarded in decodePacket.
     */
    private boolean encodersNeedSetup = true;
    /**
     * FIFO of timecode and frame type for each frame handed to the native decoder, consumed one
     * entry per picture the decoder reports ready.
     */
    private List<TranscoderDecodedFrame> decodedFrames = new ArrayList<TranscoderDecodedFrame>();
    
    public void init(LiveStreamTranscoder liveStreamTranscoder, TranscoderStreamSourceVideo streamSource)
    {
    	// super.init must run first, because transcodingSession, read on the next line, comes from
    	// the base class.
    	super.init(liveStreamTranscoder);
    	this.sessionVideo = transcodingSession.getSessionVideo();
    	// The worker locks on the session video's lock rather than on a lock of its own, so its
    	// queue checks and sessionVideo updates are serialized with any other code that holds that
    	// same lock.
    	this.lock = sessionVideo.getLock();
    	this.streamSource = streamSource;
    	this.videoScalerWorker = transcodingSession.getVideoScalerWorker();
    }
    
    /**
     * Reserves native encoder frame buffers after the first codec config has given a source size.
     * One buffer set is created for the session's total encoder frame count, and then one buffer
     * is added per configured output frame size, scaled from the given width and height.
     */
    public void allocateEncoderBuffers(long codecConfigWidth, long codecConfigHeight)
    {
	    long res = 0;
	    
		try
		{
			// Any non-zero result, or an exception that leaves res at zero, is decided by the
			// check below. Only a non-zero result stops the method.
			res = nativeSession.videoEncoderBufferSetsCreate(nativeObj, sessionVideo.getEncoderTotalFrames());
			doNativeLogging();
		}
		catch (Exception e)
		{
            WMSLoggerFactory.getLogger(TranscoderSession.class).error(FileChunk.substring(70 - 51, "") + e.toString());
		}
		
		// Without the buffer sets, adding per-size buffers is pointless, so the method returns
		// without touching any frame size.
		if (res != 0)
		{
            WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.substring(-53 - 17, "") + sessionVideo.getEncoderTotalFrames());
            return;
		}
		else
		{
			try
			{
				for(TranscoderVideoFrameSizeHolder frameSize : sessionVideo.getEncoderFrameSizes())
				{
					// The actual output size is computed from the source dimensions before the
					// native call, so the buffer is sized for the real output and not the
					// requested one.
					frameSize.calculateActualSize(codecConfigWidth, codecConfigHeight);

					TranscoderLongByReference frameIndex= new TranscoderLongByReference();
					// Starts at -1, so an index the native call never fills in, or a call that
					// throws, still counts as a failure in the check below. This matters because
					// res may still hold the zero from the previous call.
					frameIndex.value = -1;

					TranscoderVideoFrameSize frameSizeValues = frameSize.getVideoFrameSize();
					try
					{
						res = nativeSession.videoEncoderBufferAdd(nativeObj, frameSize.getActualWidth(), frameSize.getActualHeight(), frameSizeValues.getFitMode(), frameSizeValues.getFourcc(), frameIndex);
						doNativeLogging();
					}
					catch (Exception e)
					{
	                    WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.subSequence("", -35 - 5) + frameSize.toString() + Base64.subSequence("", 110 - 15) + e.toString());
					}
		
					// A failed size keeps whatever frame index it already had and is skipped. The
					// remaining sizes are still attempted.
					if (res != 0 || frameIndex.value < 0)
					{
						WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.subSequence("", 694 / 124) + frameSize.toString() + Base64.subSequence("", 83 + 117));
		                continue;
					}
					else
						frameSize.setFrameIndex(frameIndex.value);
				}
			}
			catch (Exception e)
			{
                WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.subSequence("", 92 + 43) + e.toString());
			}
		}
    }

    /**
     * Runs the native decoder setup steps in a fixed order: create, GPU id, optional parameters,
     * optional parameter dump, initialize, then frame buffers. A failing step only logs its result
     * code and setup carries on with the next step.
     */
    private final void initDecoder(int codecId)
    {
        try
        {
            // The codec id comes from the FLV codec field of the codec config packet. The
            // implementation choice for that codec is read from the transcoder.
            long res = 0;

            // create the video decoder
            res = nativeSession.videoDecoderCreate(nativeObj, codecId, liveStreamTranscoder.getDecoderVideoImplementation(codecId), streamSource.getFourcc());
            doNativeLogging();
            if (res != 0)
            {
                WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.substring(523 / 147, "") + res);
            }
            
            // set the gpu id
            res = nativeSession.videoDecoderSetGPUID(nativeObj, streamSource.getGPUID());
            doNativeLogging();
            if (res != 0)
            {
                WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.subSequence("", 55 * 7) + res);
            }
 
            // set parameters if we have them
            Map<String, String> parameters = streamSource.getEncodingParameters();
            // Parameters are resolved against implementation 0 and sent only when both the raw map
            // and the resolved list are non-empty.
            if (parameters != null && parameters.size() > 0)
            {
	            // resolve the parameters
	            List<TranscoderNativeParameterValue> resolvedParameters = TranscoderNativeParameterInfo.resolveVideoDecodeParameters(parameters, 0);
	            if (resolvedParameters != null && resolvedParameters.size() > 0)
	            {
	                TranscoderNativeParameterValue[] inputArray = resolvedParameters.toArray(new TranscoderNativeParameterValue[resolvedParameters.size()]);
	                res = nativeSession.videoDecoderSetParameterValues(nativeObj, inputArray);
	                doNativeLogging();
	                if (res != 0)
	                {
	                	WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.subSequence("", -59 - 16) + res);
	                }
	            }
            }
            
            // log the decoding parameters
            if (streamSource.isLogDecodingParameters())
            {
	            // The dump reads current values back from the native decoder into a fresh
	            // parameter list. Nothing is logged if that read fails.
	            List<? extends TranscoderNativeParameterValue> parameterInfoList = TranscoderNativeParameterInfo.getVideoDecodeParameterListByImplementation(0, true);
	            if (parameterInfoList != null && parameterInfoList.size() > 0)
	            {
	                TranscoderNativeParameterValue[] valuesArray = parameterInfoList.toArray(new TranscoderNativeParameterValue[parameterInfoList.size()]);
	                res = nativeSession.videoDecoderGetParameterValues(nativeObj, valuesArray);
	                doNativeLogging();

	                if (res != 0)
	                {
	                	WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.substring(1169 / 220, "") + res);
	                }
	                else
	                {
		                WMSLogger logger = WMSLoggerFactory.getLogger(TranscoderSession.class);
		                logger.info(Base64.subSequence("", -16 - 4));
		                for (int i = 0; i < valuesArray.length; i++)
		                {
		                	// The cast requires every element of the implementation's parameter
		                	// list to be a TranscoderNativeParameterHolder. An element of another
		                	// type throws, and the outer catch ends the rest of setup.
		                	TranscoderNativeParameterHolder valueHolder = (TranscoderNativeParameterHolder)valuesArray[i];
		                    logger.info(Base64.subSequence("", 7 * 61) + valueHolder.dataTypeToString() + Base64.subSequence("", -41 - 25) + valueHolder.getDescription());
                            logger.info(valueHolder.getGroupName() + "" + valueHolder.getVariableName() + Base64.subSequence("", 63 - 57) + valueHolder.valueToString());
		                }
	                }
	            }
            }
            
            // initialize
            res = nativeSession.videoDecoderInitialize(nativeObj);
            doNativeLogging();
            if (res != 0)
            {
            	WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.subSequence("", 120 - 44) + res);
            }

            // create the decoder frame buffers
            res = nativeSession.videoDecoderBuffersCreate(nativeObj, sessionVideo.getDecoderTotalFrames());
            // The decoder ring holds the session's decoder total frame count. decodePacket indexes
            // into it with decoderNextFrame modulo that count.
            doNativeLogging();
            if (res != 0)
            {
            	WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.substring(1557 / 224, "") + res);
            }
            
            MediaCodecInfoVideo videoCodecInfo = sessionVideo.getCodecInfo();
            StringBuffer sb = new StringBuffer();
            if (videoCodecInfo != null)
            {
            	sb.append(FileChunk.substring(75 + 8, "") + FLVUtils.videoCodecToString(videoCodecInfo.getCodecId()) + Base64.subSequence("", 29 * 63));
            	// Profile and level get readable H.264 names only for codec id 7. Other codecs log
            	// the raw numbers.
            	sb.append(Base64.subSequence("", 80 + 10) + (videoCodecInfo.getCodecId() == 7 ? H264Utils.profileIDCToString(videoCodecInfo.getVideoProfile()) : videoCodecInfo.getVideoProfile() + "") + Base64.subSequence("", 29 * 37));
            	sb.append(FileChunk.substring(770 / 222, "") + (videoCodecInfo.getCodecId() == 7 ? H264Utils.levelIDCToString(videoCodecInfo.getVideoLevel()) : videoCodecInfo.getVideoLevel() + "") + Base64.subSequence("", 61 * 29));
            	sb.append(FileChunk.substring(29 * 49, "") + videoCodecInfo.getVideoWidth() + "" + videoCodecInfo.getVideoHeight() + Base64.subSequence("", 28 - 24));
            	sb.append(FileChunk.substring(51 * 5, "") + videoCodecInfo.getDisplayWidth() + "" + videoCodecInfo.getDisplayHeight() + FileChunk.substring(-33 - 21, ""));
            	sb.append(FileChunk.substring(-7 - -53, "") + videoCodecInfo.getFrameRate());
            }
            WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).info("" + sb.toString() + "", null, FileChunk.substring(25 + 51, ""), "", 200, liveStreamTranscoder.getStreamName());
            
            
            streamSource.setLogStop(true);
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).error(FileChunk.substring(11 * 15, "") + e.toString());
        }
    }
    
	/**
	 * An inactive worker reports no work even if packets are still queued, which lets the worker
	 * drain and stop.
	 */
	@Override
    protected boolean isWorkWaiting()
    {
		synchronized (lock)
		{
			if (active == false)
			{
				return false;
			}
			// wait for a packet
			return sessionVideo.isDecoderWorkWaiting();
		}
    }
    
    /**
     * Each packet is wrapped and queued, and the worker is started under the same lock. This lets
     * run's check-then-exit sequence and this enqueue never interleave.
     */
    public void handlePacket(IMediaStream stream, AMFPacket packet)
    {
		synchronized (lock)
		{
    	    sessionVideo.addPacket(new TranscoderAMFPacketHolder(packet));
			
			// start the worker 
			runIfNeeded();
		}
    }
    
    /**
     * Advancing the session's decoder frame counter can change what getDecoderNextFrame returns,
     * so the worker is started again to re-check.
     */
    public void incDecoderCurrentFrame()
    {
		synchronized (lock)
		{
			sessionVideo.incDecoderCurrentFrame();
			
			// start the worker 
			runIfNeeded();
		}
    }
    
    /**
     * Loops until there is no work, the worker goes inactive, or more than maxCycleCount frames
     * have been decoded in this run. All queue and filter decisions happen under the lock, and the
     * native decode happens outside it. An exception is logged and the loop continues with the
     * next cycle.
     */
    public void run()
    {
    	int decodeCount = 0;
    	
        long decoderNextFrame = -1;

        while(true)
        {
            try
            {
                AMFPacket packet = null;
                boolean shouldDecode = true;
                boolean exitDecoder = false;
                synchronized (lock)
                {
                    // decodeCount counts only frames chosen for decoding. With maxCycleCount 10,
                    // the run yields after the 11th decoded frame, so other work gets a turn.
                    if (active == false || decodeCount > maxCycleCount)
                    	exitDecoder = true;
                    
                    if (exitDecoder == false)
                    {
                        decoderNextFrame = sessionVideo.getDecoderNextFrame();

                        // A negative next frame means no decoder slot is currently available, so
                        // the worker stops until incDecoderCurrentFrame or a new packet restarts
                        // it.
                        if (decoderNextFrame < 0)
                        	exitDecoder = true;
                        else
                        {
                            shouldDecode = true;

                            // While the native decoder still holds data from an earlier packet, no
                            // new packet is popped. packet stays null, and decodePacket only
                            // drains the decoder into the current slot.
                            if (!sessionVideo.isPacketInProcess())
                            {
                                TranscoderAMFPacketHolder packetHolder = sessionVideo.popPacket();
                                if (packetHolder == null)
                                {
                                	exitDecoder = true;
                                }
                                else
                                {
	                            	packet = packetHolder.packet;
	                            	
	                                // Codec config packets and null packets bypass both filters,
	                                // so decoder setup is never dropped.
	                                if (packet != null && FLVUtils.isVideoCodecConfig(packet) == false)
	                                {
	                                    boolean isKeyFrame = FLVUtils.isVideoKeyFrame(packet);
	                                    boolean lastKeyFrame = sessionVideo.isLastDecodeKeyFrame();
	
	                                    // filter the frames out for decoding, but keep the codec config packets intact
	                                    int decoderFilter = sessionVideo.getDecoderFilter();
	                                    // Filter 255 drops every media frame. Filter 1 keeps a
	                                    // keyframe and the single frame right after it. For the
	                                    // sequence K, P, P: K is decoded and marks the last decode
	                                    // as a keyframe, the first P passes and clears that mark,
	                                    // and the second P is dropped. A dropped frame is never
	                                    // passed to decodePacket, so it leaves the mark unchanged.
	                                    if (decoderFilter == 255 || (decoderFilter == 1 && !isKeyFrame && !lastKeyFrame))
	                                    {
	                                    	shouldDecode = false;
	                                    }
	                                    else if (sessionVideo.isWaitForKeyFrame())
	                                    {
	                                        // After a wait-for-keyframe request, frames are
	                                        // discarded up to the first keyframe, which is decoded
	                                        // and clears the request.
	                                        if (isKeyFrame)
	                                        	sessionVideo.setWaitForKeyFrame(false);
	                                        else
	                                        	shouldDecode = false;
	                                    }
	                                }
                                }
                            }
                            if (shouldDecode)
                            	decodeCount++;
                        }
                    }

                    // exit if no data
                    if (exitDecoder)
                    {
                        // isRunning is cleared before runIfNeeded, so that call sees the worker as
                        // stopped rather than as still running.
                        isRunning = false;
                        runIfNeeded();
                        return;
                    }
                }
                // decodePacket runs outside the lock, so producers can keep queuing packets while
                // the native decoder works.
                if (shouldDecode)
                	decodePacket(packet, decoderNextFrame);
            }
            catch (Exception e)
            {
                WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).error(FileChunk.substring(31 * 7, "") + e.toString());
            }
        }
    }

    
    /**
     * Handles one step for the decoder slot decoderNextFrame. With a packet, it feeds pass-through
     * encoders, processes codec config, or submits the frame to the native decoder. Then, or with
     * a null packet, it polls the decoder until its input is used up or a picture is ready.
     */
    private final void decodePacket(AMFPacket packet, long decoderNextFrame)
    {
        try
        {
            long res = 0;
            // A zero total makes the modulo in the decode loop throw ArithmeticException, which
            // the catch below logs.
            long decoderTotalFrames = sessionVideo.getDecoderTotalFrames();

            // FLV tag type 9 is video. Any other type is ignored.
            if (packet != null)
            {
                // we should only have video packets at this point
                if (packet.getType() != 9)
                    return;

                // Every packet, codec config included, is copied to pass-through encoders before
                // anything else. When all encoders pass through, the frame is counted and marked
                // done here and never decoded.
                boolean addFrameToDecoder = true;
                
                // hand the packet to the pass-through encoders
                if (sessionVideo.getPassThroughCount() > 0)
                {
                    int nonPassThroughCount = 0;
                    List<TranscoderWorkerVideoEncoder> workerEncoderList = transcodingSession.getVideoEncoderWorkers();
                    for (TranscoderWorkerVideoEncoder workerEncoder : workerEncoderList)
                    {
                        if (workerEncoder.isPassThrough())
                            workerEncoder.addPassThroughPacket(packet);
                        else
                            nonPassThroughCount++;
                    }
                    
                    if (nonPassThroughCount == 0)
                    {
                        // none of the encoders decode, so mark the frame as done
                        sessionVideo.incDecoderSentFrames();
                        sessionVideo.markEncoderAllFramesDone();
                        addFrameToDecoder = false;
                    }
                }
                
                // get the packet data
                byte[] videoData = null;
                int videoDataLen = 0;
                long packetTimecode = 0;
                long timecodeOffset = 0;
                long frameType = 0;
                int videoCodecId = 0;

                // Only media frames update the last-decoded-keyframe mark that run's filter 1
                // reads. Config packets leave it unchanged.
                boolean gotCodecConfig = FLVUtils.isVideoCodecConfig(packet);
                boolean isKeyframe = FLVUtils.isVideoKeyFrame(packet);
                if (!gotCodecConfig)
                	sessionVideo.setLastDecodeKeyFrame(isKeyframe);
                
                videoData = packet.getData();
                videoDataLen = packet.getSize();

                // The code treats the first five bytes as the FLV video tag header: the frame type
                // and codec byte, the packet type, and a three-byte composition offset. A payload
                // of five bytes or fewer has nothing to decode.
                if (videoDataLen <= 5)
                	return;
                
                packetTimecode = packet.getAbsTimecode();
                timecodeOffset = FLVUtils.getVideoTimecodeOffset(packet);
                frameType = FLVUtils.getFrameType(videoData[0]);
                videoCodecId = FLVUtils.getVideoCodec(videoData[0]);
                
                // Presentation time is the absolute time plus the composition offset. For example,
                // an absolute time of 1000 and an offset of 66 give 1066.
                final long timecode = packetTimecode +timecodeOffset;
                

                if (gotCodecConfig)
                {
                	int width = 0;
                	int height = 0;
                	double frameRate = 0;
                	
                    Object codecConfigInfo = null;
                    // Codec 7 is parsed as H.264 avcC, 11 with the MPEG-2 parser and 10 with the
                    // MPEG-4 parser. Any other id, or a parse returning null, leaves width, height
                    // and frame rate at zero.
                    switch(videoCodecId)
                    {
                        case 7:
                        {
                            // Each branch records the parsed config and publishes codec info to
                            // the session and the transcoder. It takes the display size, not the
                            // coded size, as the source size for encoders.
                            H264CodecConfigInfo h264ConfigInfo = H264Utils.decodeAVCC(videoData, 5);
                            if (h264ConfigInfo != null)
                            {
	                            sessionVideo.setDecoderConfigInfo(h264ConfigInfo);
	                        	MediaCodecInfoVideo codecInfoVideo = new MediaCodecInfoVideo();
	                        	// The stored codec config is the payload after the five-byte
	                        	// header.
	                        	byte[] codecConfigBytes = new byte[videoData.length - 5];
	                        	System.arraycopy(videoData, 5, codecConfigBytes, 0, codecConfigBytes.length);
	                        	codecInfoVideo.setCodecId(videoCodecId);
	                        	codecInfoVideo.setVideoLevel(h264ConfigInfo.levelIDC);
	                        	codecInfoVideo.setVideoProfile(h264ConfigInfo.profileIDC);
	                        	codecInfoVideo.setVideoWidth(h264ConfigInfo.width);
	                        	codecInfoVideo.setVideoHeight(h264ConfigInfo.height);
	                        	codecInfoVideo.setDisplayWidth(h264ConfigInfo.displayWidth);
	                        	codecInfoVideo.setDisplayHeight(h264ConfigInfo.displayHeight);
	                        	codecInfoVideo.setFrameRate(h264ConfigInfo.frameRate);
	                        	codecInfoVideo.setCodecConfig(codecConfigBytes);
	                        	
	                        	width = h264ConfigInfo.displayWidth;
	                        	height = h264ConfigInfo.displayHeight;
	                            frameRate = h264ConfigInfo.frameRate;
	                            
	                            sessionVideo.setCodecInfo(codecInfoVideo);
	                            liveStreamTranscoder.notifySessionVideoDecodeCodecInfo(codecInfoVideo);
                            }
                            break;
                        }
                            
                        case 11:
                        {
                        	MPEG2CodecConfigInfo mpeg2ConfigInfo = MPEG2Utils.decodeConfigBytes(videoData, 5, videoData.length - 5);
                            if (mpeg2ConfigInfo != null)
                            {
	                            sessionVideo.setDecoderConfigInfo(mpeg2ConfigInfo);
	                        	MediaCodecInfoVideo codecInfoVideo = new MediaCodecInfoVideo();
	                        	byte[] codecConfigBytes = new byte[videoData.length - 5];
	                        	System.arraycopy(videoData, 5, codecConfigBytes, 0, codecConfigBytes.length);
	                        	codecInfoVideo.setCodecId(videoCodecId);
	                        	codecInfoVideo.setVideoLevel(mpeg2ConfigInfo.level);
	                        	codecInfoVideo.setVideoProfile(mpeg2ConfigInfo.profile);
	                        	codecInfoVideo.setVideoWidth(mpeg2ConfigInfo.frameWidth);
	                        	codecInfoVideo.setVideoHeight(mpeg2ConfigInfo.frameHeight);
	                        	codecInfoVideo.setDisplayWidth(mpeg2ConfigInfo.displayWidth);
	                        	codecInfoVideo.setDisplayHeight(mpeg2ConfigInfo.displayHeight);
	                        	codecInfoVideo.setFrameRate(mpeg2ConfigInfo.frameRate);
	                        	codecInfoVideo.setCodecConfig(codecConfigBytes);
	                        	
	                        	width = mpeg2ConfigInfo.displayWidth;
	                        	height = mpeg2ConfigInfo.displayHeight;
	                            frameRate = mpeg2ConfigInfo.frameRate;
	                            
	                            
	                            sessionVideo.setCodecInfo(codecInfoVideo);
	                            liveStreamTranscoder.notifySessionVideoDecodeCodecInfo(codecInfoVideo);
                            }
                            break;
                        }
                            
                        case 10:
                        {
                        	MPEG4CodecConfigInfo mpeg4ConfigInfo = MPEG4Utils.decodeConfigBytes(videoData, 5, videoData.length - 5);
                            if (mpeg4ConfigInfo != null)
                            {
                            	System.out.println(Base64.subSequence("", 94 - 50)+mpeg4ConfigInfo.toString());
	                            sessionVideo.setDecoderConfigInfo(mpeg4ConfigInfo);
	                        	MediaCodecInfoVideo codecInfoVideo = new MediaCodecInfoVideo();
	                        	byte[] codecConfigBytes = new byte[videoData.length - 5];
	                        	System.arraycopy(videoData, 5, codecConfigBytes, 0, codecConfigBytes.length);
	                        	codecInfoVideo.setCodecId(videoCodecId);
	                        	codecInfoVideo.setVideoLevel(mpeg4ConfigInfo.level);
	                        	codecInfoVideo.setVideoProfile(mpeg4ConfigInfo.profile);
	                        	codecInfoVideo.setVideoWidth(mpeg4ConfigInfo.frameWidth);
	                        	codecInfoVideo.setVideoHeight(mpeg4ConfigInfo.frameHeight);
	                        	codecInfoVideo.setDisplayWidth(mpeg4ConfigInfo.displayWidth);
	                        	codecInfoVideo.setDisplayHeight(mpeg4ConfigInfo.displayHeight);
	                        	codecInfoVideo.setFrameRate(mpeg4ConfigInfo.frameRate);
	                        	codecInfoVideo.setCodecConfig(codecConfigBytes);
	                        	
	                        	width = mpeg4ConfigInfo.displayWidth;
	                        	height = mpeg4ConfigInfo.displayHeight;
	                            frameRate = mpeg4ConfigInfo.frameRate;
	                            
	                            sessionVideo.setCodecInfo(codecInfoVideo);
	                            liveStreamTranscoder.notifySessionVideoDecodeCodecInfo(codecInfoVideo);
                            }
                            break;
                        }
                            
                        default:
                        	break;
                    }

                    // check frame rate, if set to 0 then get set from source setting
                    if (frameRate <= 0)
                    {
                    	// A frame rate of zero or below from the config is replaced by the source
                    	// stream setting.
                    	frameRate = liveStreamTranscoder.getSourceStreamFrameRate();
                    	WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.subSequence("", 651 / 109) + liveStreamTranscoder.getContextStr() + FileChunk.substring(-31 - 56, "") + frameRate);
                    }

                    // check if frame rate exceeds max rate
                    double maxFrameRate = liveStreamTranscoder.getSourceStreamMaxFrameRate();
                    // A limit only applies when it is positive. A rate above it is replaced by the
                    // source stream setting, not by the limit. For example, a parsed 120 with a
                    // limit of 60 and a setting of 30 gives 30.
                    if (maxFrameRate > 0 && frameRate > liveStreamTranscoder.getSourceStreamMaxFrameRate())
                    {
                    	frameRate = liveStreamTranscoder.getSourceStreamFrameRate();
                    	WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.substring(35 + 123, "") + liveStreamTranscoder.getContextStr() + Base64.subSequence("", 9 * 55) + maxFrameRate + FileChunk.substring(24 + 71, "") + frameRate);
                    }
                    
                    // With no encoders the native decoder is never created, decoderNeedsInit stays
                    // true, and all media frames are discarded further down.
                    if (sessionVideo.getEncoderCount() > 0)
                    {
                        // The decoder and encoder buffers are created once, from the first config
                        // packet. Later config packets only go through the native codec config
                        // decode below.
                        if (decoderNeedsInit)
                        {
                            // create and initialize the decoder
                        	initDecoder(videoCodecId);
                            
                            // allocate the encoder buffers
                            if (width > 0 && height > 0)
                            	allocateEncoderBuffers(width, height);
                            
                            decoderNeedsInit = false;
                        }
                    	
                        // decode the codec config
                        res = nativeSession.videoDecoderDecodeCodecConfig(nativeObj, videoData, 5L, videoDataLen - 5);
                        doNativeLogging();
                        // Returning here skips encoder setup. If this is the first config,
                        // encodersNeedSetup stays true, and media packets are dropped until a
                        // later config decodes.
                        if (res != 0)
                        {
                        	WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.subSequence("", 1116 / 215) + res);
                        	return;
                        }
                    }
                    
                    // set up the encoders for this session
                    if (encodersNeedSetup)
                    {
                        // Each encoder gets the size and rate from the first config packet, or
                        // zeros if the codec was not parsed, and is set up exactly once.
                        List<TranscoderWorkerVideoEncoder> workerEncoderList = transcodingSession.getVideoEncoderWorkers();
                        for (TranscoderWorkerVideoEncoder workerEncoder : workerEncoderList)
                        {
                            workerEncoder.setSourceVideoParams(width, height, frameRate);
                            workerEncoder.setupEncoder();
                        }
                        encodersNeedSetup = false;
                    }
                }

                //
                // Send Video Data to the decoder
                //
                if (!addFrameToDecoder || gotCodecConfig || decoderNeedsInit || encodersNeedSetup)
                    return;

                // Media frames reach this point only when a decoder exists, encoders are set up
                // and at least one encoder decodes. Config packets always return earlier.
                TranscoderDecodedFrame decodedFrame = new TranscoderDecodedFrame();
                decodedFrame.timecode = timecode;
                decodedFrame.frameType = frameType;
                decodedFrames.add(decodedFrame);
                
                // The frame's timecode and type were queued first, so the picture the decoder
                // later reports can pick them up in submission order.
                res = nativeSession.videoDecoderAddFrame(nativeObj, videoData, 5L, videoDataLen - 5, timecode, frameType);
                doNativeLogging();
                // Marks the decoder as holding input, so run stops popping new packets until the
                // decode loop reports every packet processed.
                sessionVideo.setPacketInProcess(true);
            }

            //
            // Frame Decoding Loop
            // Runs until the packets are processed or a decoded image is ready
            //
            boolean morePacketsToProcess = true;
            // Polls the native decoder into ring slot decoderNextFrame modulo the total. For
            // example, next frame 10 with 8 total frames writes slot 2. The loop ends once all
            // input is processed or a picture is ready.
            while(morePacketsToProcess)
            {
            	TranscoderDecodedFrame decodedFrame = null;
                TranscoderLongByReference pictureFlags = new TranscoderLongByReference();
                pictureFlags.value = 0;
                res = nativeSession.videoDecoderDecode(nativeObj, decoderNextFrame % decoderTotalFrames, pictureFlags);
                doNativeLogging();

                // bit 1: all packets processed
                if ((pictureFlags.value & 1L) == 1L)
                {
                    sessionVideo.setPacketInProcess(false);
                    morePacketsToProcess = false;
                }

                // bits 2 and 4: a decoded image is ready
                if ((pictureFlags.value & 2L) == 2L && (pictureFlags.value & 4L) == 4L)
                {
                	// The oldest recorded timecode is paired with each ready picture. With no
                	// recorded entry, the picture is neither counted nor forwarded.
                	if (decodedFrames.size() > 0)
                		decodedFrame = decodedFrames.remove(0);
                	
                    // The keyframe flag reported by the decoder is read here but nothing below
                    // uses it.
                    boolean isKeyFrame = (pictureFlags.value & 8L) == 8L;
                    
                    synchronized (lock)
					{
                    	if (decodedFrame != null)
                    	{
	                    	// The sent-frame count and the hand-off to the scaler happen under the
	                    	// session lock, with the frame tagged with the ring slot counter it
	                    	// was decoded into.
	                    	sessionVideo.incDecoderSentFrames();
	                    	if (videoScalerWorker != null)
                    		{
	                    		decodedFrame.decoderNextFrame = decoderNextFrame;
	                    		videoScalerWorker.addDecodedFrame(decodedFrame);
                    		}
                    	}
                    	morePacketsToProcess = false;
					}
                }
            }
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(TranscoderSession.class).error(FileChunk.substring(31 * 33, "") + e.toString());
            e.printStackTrace();
        }
    }
}
