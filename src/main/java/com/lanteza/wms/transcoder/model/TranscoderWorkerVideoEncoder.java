/*
 * Runs one destination's video encoding on a lock-guarded work queue: the add methods queue
 * decoded frames, pass-through AMF packets and packet-sorter holders, and run drains them. init
 * reads the destination settings and session objects, and setupEncoder, which relies on those
 * fields and on the decoder frame rate stored by setSourceVideoParams, creates and configures the
 * native encoder. For each decoded frame, run applies skip rules, overlays and frame grabs,
 * encodes through the native session and wraps each output packet in an FLV video tag header,
 * sending codec config first when the destination asks for it. Output goes to the session's packet
 * sorter when one exists, otherwise straight to the destination publisher under the publisher's
 * lock. The queue and the session video state share sessionVideo's lock.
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
import com.lanteza.wms.rtp.depacketizer.RTPPacketCodecConfigInfo;
import com.lanteza.wms.rtp.depacketizer.RTPPacketFragment;
import com.lanteza.wms.stream.publish.Publisher;
import com.lanteza.wms.transcoder.util.TranscoderStreamUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * The packet-sorter holders this class builds name this worker as their sender.
 */
public class TranscoderWorkerVideoEncoder extends TranscoderWorkerBase implements ITranscoderWorkerSorterSender
{
	/**
	 * Key for the session lookups, for sorter routing and for every log line this worker writes.
	 */
	private String destinationName = null;
	private TranscoderStreamDestinationVideo streamDestinationVideo = null;
	private TranscoderSessionVideo sessionVideo = null;
	private TranscoderSessionDestination sessionDestination = null;
	private TranscoderVideoFrameSize frameSize = null;
	private TranscoderWorkerVideoScaler videoScaler = null;
	/**
	 * Frame-size slot of this encoder in the session frame buffers. It stays -1 until setupEncoder
	 * finds a size holder, and it is passed to every buffer call: crop, source rect, overlay, add
	 * frame and frame grab.
	 */
	private long frameIndex = -1;
	/**
	 * Stays -1 until videoEncoderAdd succeeds; every later native encoder call passes this handle.
	 */
	private long encoderHandle = -1;
	/**
	 * Passed to videoEncoderSetDefaults; nothing in this class changes it from 0.
	 */
	private long defaultsFlags = 0;
	private long profileId = 0;
	/**
	 * Guarded by lock. The add methods append and run removes from the head, so items are handled
	 * in arrival order.
	 */
	private List<TranscoderEncodeFrameHolder> frameQueue = new LinkedList<TranscoderEncodeFrameHolder>();
	private boolean passThrough = false;
	private int codec = -1;
	/**
	 * The destination's own skip count; run adds the session encode's skip count to it for each
	 * frame.
	 */
	private int skipFrameCount = 0;
	private TranscoderSessionVideoEncode sessionVideoEncode = null;
	/**
	 * Timecode of the previous H.264 frame sent, or -1 before the first one.
	 */
	private long lastTimecode = -1;

	/**
	 * When this is false, run counts encoded frames in frameCounter and requests a key frame on
	 * every keyFrameInterval-th one. The default of 60 is replaced in init.
	 */
	private boolean keyFrameIntervalFollowSource = true;
	private int keyFrameInterval = 60;
	private long frameCounter = 0;

	/**
	 * The base init runs first because the lines below read transcodingSession. Taking
	 * sessionVideo's lock as this worker's lock means the queue and the shared video session state
	 * are guarded by one monitor.
	 */
	public void init(LiveStreamTranscoder liveStreamTranscoder, TranscoderStreamDestinationVideo streamDestinationVideo)
	{
		init(liveStreamTranscoder);
		destinationName = streamDestinationVideo.getDestination().getName();
		sessionVideo = transcodingSession.getSessionVideo();
		sessionDestination = transcodingSession.getSessionDestination(destinationName);
		lock = sessionVideo.getLock();

		passThrough = streamDestinationVideo.isPassTrough();

		// Only a transcoding destination registers a frame size with the session. Pass-through
		// leaves frameSize null, and setupEncoder skips that case.
		if (!passThrough)
		{
			frameSize = new TranscoderVideoFrameSize(streamDestinationVideo.getFrameSizeWidth(),
					streamDestinationVideo.getFrameSizeHeight(), streamDestinationVideo.getFrameSizeFitMode(),
					streamDestinationVideo.getCrop(), streamDestinationVideo.getSrcRect(), streamDestinationVideo.getFourcc());
			sessionVideo.addEncoderFrameSize(frameSize);
		}

		this.streamDestinationVideo = streamDestinationVideo;
		videoScaler = transcodingSession.getVideoScalerWorker();
		profileId = TranscoderStreamUtils.videoProfileToId(streamDestinationVideo.getProfile());
		codec = streamDestinationVideo.getCodec();
		skipFrameCount = streamDestinationVideo.getSkipFrameCount();
		sessionVideoEncode = sessionVideo.getEncode(destinationName);

		keyFrameIntervalFollowSource = streamDestinationVideo.isKeyFrameIntervalFollowSource();
		keyFrameInterval = streamDestinationVideo.getKeyFrameIntervalInterval();
	}

	public boolean isPassThrough()
	{
		return passThrough;
	}

	/**
	 * Stored under the session lock. setupEncoder reads the decoder frame rate from the session,
	 * so calling this first gives the encoder its rate.
	 */
	public void setSourceVideoParams(int width, int height, double frameRate)
	{
		synchronized (lock)
		{
			sessionVideo.setDecoderWidth(width);
			sessionVideo.setDecoderHeight(height);
			sessionVideo.setDecoderFrameRate(frameRate);
		}
	}

	/**
	 * Builds the native encoder in a fixed order: add, defaults, frame rate, bitrate, frame size,
	 * key-frame follow, GPU id, optional parameters, then initialize. Each step runs only if the
	 * previous one returned 0, and the first non-zero code is logged and ends setup. The encode is
	 * marked set up and the transcoder is notified at the end in every outcome, including
	 * pass-through, failure or a caught exception.
	 */
	public void setupEncoder()
	{
		long rc = 0;
		try
		{
			if (!streamDestinationVideo.isPassTrough())
			{
				// Looks up the slot registered in init. A null holder is only logged, and
				// frameIndex stays -1.
				TranscoderVideoFrameSizeHolder sizeHolder = sessionVideo.getEncoderFrameSize(frameSize);

				if (sizeHolder == null)
				{
					WMSLogger logger = WMSLoggerFactory.getLogger(TranscoderSession.class);
					logger.warn(Base64.subSequence("",994/215)+destinationName+Base64.subSequence("",701/136) + frameSize.toString());
				}
				else
				{
					frameIndex = sizeHolder.getFrameIndex();

			        int[] cropRect=streamDestinationVideo.getCrop();
			        int[] srcRect=streamDestinationVideo.getSrcRect();
			        
			        // Crop takes precedence over a source rectangle when both are set. The chosen
			        // array is copied into four longs, so it must hold at least four values; a
			        // shorter one throws into the catch below.
			        if(cropRect!=null)
			        {
			        	long frameRect[] = new long[4];
			        	for(int i=0;i<4;i++)
			        		frameRect[i]=cropRect[i];
			        	nativeSession.videoEncoderBufferSetCrop(nativeObj, frameIndex, frameRect);
			        }
			        else if(srcRect!=null)
			        {
			        	long frameRect[] = new long[4];
			        	for(int i=0;i<4;i++)
			        		frameRect[i]=srcRect[i];

			        	nativeSession.videoEncoderBufferSetSourceRect(nativeObj, frameIndex, frameRect);
			        }

					// The native call writes the new encoder handle into out.value.
					TranscoderLongByReference out = new TranscoderLongByReference();
					rc = nativeSession.videoEncoderAdd(nativeObj, streamDestinationVideo.getCodec(), streamDestinationVideo.getImplementation(), out);
					if (rc != 0)
					{
						WMSLogger logger = WMSLoggerFactory.getLogger(TranscoderSession.class);
						logger.warn(FileChunk.substring(11 * 61,"")+destinationName+FileChunk.substring(71 + 76,"")
										+ FLVUtils.videoCodecToString(streamDestinationVideo.getCodec()));
					}
					else
					{
						encoderHandle = out.value;

						// Registers the handle, under a prefixed key, against the destination name
						// in the session's log context map.
						transcodingSession.addLogContextMap(FileChunk.substring(9 * 19,"")+encoderHandle, destinationName);

						doNativeLogging();

						// profileId was derived from the destination profile by
						// TranscoderStreamUtils.videoProfileToId in init.
						rc = nativeSession.videoEncoderSetDefaults(nativeObj, encoderHandle, profileId,
								defaultsFlags);
						doNativeLogging();

						if (rc != 0)
						{
							WMSLogger logger = WMSLoggerFactory.getLogger(TranscoderSession.class);
							logger.warn(Base64.subSequence("",895 / 167)+destinationName+Base64.subSequence("",21 * 29)+FLVUtils.videoCodecToString(streamDestinationVideo.getCodec())+FileChunk.substring(4 + 67,"")+rc);
						}
						else
						{
							// Uses whatever decoder frame rate the session holds at this moment.
							rc = nativeSession.videoEncoderSetFrameRate(nativeObj, encoderHandle, sessionVideo.getDecoderFrameRate());
							doNativeLogging();

							if (rc != 0)
							{
								WMSLogger logger = WMSLoggerFactory.getLogger(TranscoderSession.class);
								logger.warn(FileChunk.substring(-43 - -36,"")+destinationName+Base64.subSequence("",18 + 6)+FLVUtils.videoCodecToString(streamDestinationVideo.getCodec())+FileChunk.substring(-57 - 37,"")+rc);
							}
							else
							{
								rc = nativeSession.videoEncoderSetBitrate(nativeObj, encoderHandle, streamDestinationVideo.getBitrate());
								doNativeLogging();

								if (rc != 0)
								{
									WMSLogger logger = WMSLoggerFactory.getLogger(TranscoderSession.class);
									logger.warn(FileChunk.substring(284 / 58,"")+destinationName+Base64.subSequence("",-37 - 15)+FLVUtils.videoCodecToString(streamDestinationVideo.getCodec())+FileChunk.substring(51 * 31,"")+rc);
								}
								else
								{
									// Uses the size holder's actual dimensions. The same values
									// are recorded on the session encode after initialization.
									rc = nativeSession.videoEncoderSetFrameSize(nativeObj, encoderHandle,
											sizeHolder.getActualWidth(), sizeHolder.getActualHeight());
									doNativeLogging();

									if (rc != 0)
									{
										WMSLogger logger = WMSLoggerFactory.getLogger(TranscoderSession.class);
										logger.warn(FileChunk.substring(31 - -23,"")+destinationName+FileChunk.substring(8 - 30,"")+FLVUtils.videoCodecToString(streamDestinationVideo.getCodec())+Base64.subSequence("",329 / 57)+rc);
									}
									else
									{
										// Sends 1 or 0 from the same setting that run uses,
										// through keyFrameIntervalFollowSource, to choose frame
										// kinds.
										rc = nativeSession.videoEncoderSetKeyFrameFollow(nativeObj, encoderHandle,
												streamDestinationVideo.isKeyFrameIntervalFollowSource() ? 1 : 0);
										doNativeLogging();

										if (rc != 0)
										{
											WMSLogger logger = WMSLoggerFactory.getLogger(TranscoderSession.class);
											logger.warn(FileChunk.substring(89 + 53,"")+destinationName+Base64.subSequence("",51 * 23)+FLVUtils.videoCodecToString(streamDestinationVideo.getCodec())+Base64.subSequence("",29 * 41)+rc);
										}
										else
										{
											rc = nativeSession.videoEncoderSetGPUID(nativeObj, encoderHandle, streamDestinationVideo.getGPUID());
											doNativeLogging();
											
											if (rc != 0)
											{
												WMSLogger logger = WMSLoggerFactory.getLogger(TranscoderSession.class);
												logger.warn(Base64.subSequence("",1468 / 219)+destinationName+Base64.subSequence("",-41 - -2)+FLVUtils.videoCodecToString(streamDestinationVideo.getCodec())+Base64.subSequence("",22 + 87)+rc);
											}
											else
											{

												// Implementation-specific parameters are resolved
												// against the implementation. A failure to apply
												// them is logged but does not stop initialization.
												Map parameterInfoMap = streamDestinationVideo.getEncodingParameters();
												if(parameterInfoMap!=null && parameterInfoMap.size()>0)
												{
													// set the parameters
													List<TranscoderNativeParameterValue> parameters = TranscoderNativeParameterInfo.resolveVideoEncodeParameters(parameterInfoMap, streamDestinationVideo.getImplementation());
													if(parameters!=null && parameters.size()>0)
													{
														TranscoderNativeParameterValue[] pvArray = parameters.toArray(new TranscoderNativeParameterValue[parameters.size()]);
														rc = nativeSession.videoEncoderSetParameterValues(nativeObj, encoderHandle,pvArray);
														doNativeLogging();
														if (rc != 0)
														{
															WMSLogger logger = WMSLoggerFactory.getLogger(TranscoderSession.class);
															logger.warn(Base64.subSequence("",-52 - 25)+destinationName+FileChunk.substring(98 + 98,"")+FLVUtils.videoCodecToString(streamDestinationVideo.getCodec())+Base64.subSequence("",1265 / 182)+rc);
														}
													}
												}

												// list the parameters
												if(streamDestinationVideo.isLogEncodingParameters())
												{
													// When logging is requested, reads back the
													// implementation's full parameter list and logs each
													// entry's type, description, group, name and value.
													// The cast below requires every element to be a
													// TranscoderNativeParameterHolder.
													List<? extends TranscoderNativeParameterValue> parameters = TranscoderNativeParameterInfo.getVideoEncodeParameterListByImplementation(streamDestinationVideo.getImplementation(),true);
													if(parameters!=null && parameters.size()>0)
													{

														TranscoderNativeParameterValue[] pvArray = parameters.toArray(new TranscoderNativeParameterValue[parameters.size()]);

														rc = nativeSession.videoEncoderGetParameterValues(nativeObj, encoderHandle, pvArray);
														doNativeLogging();
														if (rc != 0)
														{
															WMSLogger logger = WMSLoggerFactory.getLogger(TranscoderSession.class);
															logger.warn(Base64.subSequence("",4 + 120)+destinationName+FileChunk.substring(1332 / 242,"")+FLVUtils.videoCodecToString(streamDestinationVideo.getCodec())+FileChunk.substring(15 - 49,"")+rc);
														}
														else
														{

														
													        WMSLogger logger = WMSLoggerFactory.getLogger(TranscoderSession.class);
													        logger.info(FileChunk.substring(22 + 42,"")+destinationName+Base64.subSequence("",231 / 34));
	
													        for (int i=0;i<pvArray.length;i++)
													        {
													        	TranscoderNativeParameterHolder ph = (TranscoderNativeParameterHolder)pvArray[i];
													        	logger.info(Base64.subSequence("",756 / 213)+ph.dataTypeToString()+Base64.subSequence("",728 / 121)+ph.getDescription());
													        	logger.info(ph.getGroupName()+""+ph.getVariableName()+Base64.subSequence("",281 / 48)+ph.valueToString());
													        }
														}
													}
												}
												
												// initialize the encoder
												rc = nativeSession.videoEncoderInitialize(nativeObj, encoderHandle);
												doNativeLogging();

												if (rc != 0)
												{
													WMSLogger logger = WMSLoggerFactory.getLogger(TranscoderSession.class);
													logger.warn(FileChunk.substring(1118 / 195,"")+destinationName+Base64.subSequence("",-61 - -45)+FLVUtils.videoCodecToString(streamDestinationVideo.getCodec())+Base64.subSequence("",368 / 104)+rc);
												}
												else
												{
													// On success, the encoder size and frame rate are
													// published under both the session lock and the
													// encode's own lock. The local sessionVideoEncode is
													// fetched again here and hides the field of the same
													// name.
													synchronized (lock)
													{
														TranscoderSessionVideoEncode sessionVideoEncode = sessionVideo.getEncode(destinationName);
														if (sessionVideoEncode != null)
														{
															synchronized (sessionVideoEncode.getLock())
															{
																sessionVideoEncode.setEncoderWidth((int) sizeHolder.getActualWidth());
																sessionVideoEncode.setEncoderHeight((int) sizeHolder.getActualHeight());
																sessionVideoEncode.setEncoderFrameRate(sessionVideo.getDecoderFrameRate());
															}
														}
													}
												}
											}
										}
									}
								}
							}
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLogger logger = WMSLoggerFactory.getLogger(TranscoderSession.class);
			logger.warn(Base64.subSequence("",-42 - 33)+destinationName+FileChunk.substring(75 + 92,"")+rc);
		}

		// Runs after every outcome, so the transcoder is notified even when no encoder was
		// created.
		sessionVideoEncode.setSetup(true);
		liveStreamTranscoder.notifySessionVideoEncodeSetup(sessionVideoEncode);
	}

	/**
	 * Builds one summary line from the destination, the bitrate and the session encode's codec
	 * info. For codec id 7, H264Utils turns profile and level into names; other codecs print the
	 * raw numbers. The line is logged only when getAndSetLogStop returns false.
	 */
	private final void logCodecInfo()
	{
		MediaCodecInfoVideo codecInfo = sessionVideoEncode.getCodecInfo();

		StringBuffer sb = new StringBuffer();

		sb.append(FileChunk.substring(1550 / 222,"")+destinationName+FileChunk.substring(715 / 115,""));
		sb.append(Base64.subSequence("",13 * 31)+streamDestinationVideo.getBitrate()+FileChunk.substring(9 - -4,""));

		if (codecInfo != null)
		{
			sb.append(Base64.subSequence("",1243 / 183)+FLVUtils.videoCodecToString(codecInfo.getCodecId()) + FileChunk.substring(877 / 146,""));
			sb.append(FileChunk.substring(-1 + 114,"")+(codecInfo.getCodecId() == 7 ? H264Utils.profileIDCToString(codecInfo.getVideoProfile()) : codecInfo.getVideoProfile()+"")+FileChunk.substring(22 - -32,""));
			sb.append(Base64.subSequence("",478 / 70)+(codecInfo.getCodecId() == 7 ? H264Utils.levelIDCToString(codecInfo.getVideoLevel()) : codecInfo.getVideoLevel()+"")+FileChunk.substring(821 / 227,"" ));
			sb.append(FileChunk.substring(71 + 103,"")+codecInfo.getVideoWidth()+""+codecInfo.getVideoHeight()+Base64.subSequence("",39 - -44));
			sb.append(Base64.subSequence("",7 + 122)+codecInfo.getDisplayWidth()+""+codecInfo.getDisplayHeight()+FileChunk.substring(69 - 57,""));
			sb.append(Base64.subSequence("",13 * 29)+codecInfo.getFrameRate());
		}

		if (!streamDestinationVideo.getAndSetLogStop())
		{
			WMSLogger logger = WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class);
			logger.info(""+sb.toString()+"", null, Base64.subSequence("",3 + 97), "", 200,
				    liveStreamTranscoder.getStreamName());
		}

	}

	/**
	 * All three add methods wrap the item in a TranscoderEncodeFrameHolder, append it and call
	 * runIfNeeded while still holding the lock. That way an append cannot interleave with run's
	 * stop decision, which is made under the same lock.
	 */
	public void addSorterPacket(TranscoderPacketSorterHolder holder)
	{
		synchronized (lock)
		{
			frameQueue.add(new TranscoderEncodeFrameHolder(holder));
			runIfNeeded();
		}
	}

	public void addPassThroughPacket(AMFPacket packet)
	{
		synchronized (lock)
		{
			frameQueue.add(new TranscoderEncodeFrameHolder(packet));
			runIfNeeded();
		}
	}

	public void addEncoderFrame(TranscoderDecodedFrame encoderFrame)
	{
		synchronized (lock)
		{
			frameQueue.add(new TranscoderEncodeFrameHolder(encoderFrame));
			runIfNeeded();
		}
	}

	/**
	 * An inactive worker reports no work even when items are still queued.
	 */
	protected boolean isWorkWaiting()
	{
		synchronized (lock)
		{
			if (!active)
				return false;
			return frameQueue.size() > 0;
		}
	}

	public String getName()
	{
		return destinationName;
	}

	public void setName(String arg)
	{
		destinationName = arg;
	}

	/**
	 * Wraps one encoded frame in the five-byte FLV video tag header. Byte 0 holds frameType in the
	 * high nibble and codec in the low nibble, byte 1 is 1 (NALU), and bytes 2 to 4 carry a
	 * composition time that is always zero here. With codec 7 and frameType 1, byte 0 is 7 + 16 =
	 * 0x17. Returns true for any non-empty packet, even when the inner send failed and was only
	 * logged.
	 */
	public boolean sendH264Frame(TranscoderPacket packet)
	{
		boolean ret = false;

		// composition time is always sent as zero
		int compositionTime = 0;
		long compositionTimeL = 0;

		try
		{
			if (packet.buffer != null && packet.len > 0)
			{
				if (lastTimecode < 0)
					compositionTimeL = 0;
				else
					compositionTimeL = packet.timecode - lastTimecode;

				lastTimecode = packet.timecode;

				byte[] header = new byte[5];
				header[0] = (byte) (codec + (packet.frameType << 4));
				header[1] = (byte) 1;
				header[2] = (byte) ((compositionTime >> 16) & 0xFF);
				header[3] = (byte) ((compositionTime >> 8) & 0xFF);
				header[4] = (byte) (compositionTime & 0xFF);

				try
				{
					// With a packet sorter, the header and payload become two fragments of a
					// holder of FLV tag type 9 (video). Without a sorter, the bytes go straight to
					// the publisher under the destination lock.
					TranscoderPacketSorterSession packetSorter = transcodingSession.getPacketSorter();
					if (packetSorter != null)
					{
						TranscoderPacketSorterHolder holder = new TranscoderPacketSorterHolder(this,
								9, packet.timecode);
						holder.addFragment(header, 0, header.length);
						holder.addFragment(packet.buffer, 0, (int) packet.len);
						packetSorter.addVideoPacket(destinationName, holder);
					}
					else
					{
						synchronized (sessionDestination.getLock())
						{
							Publisher publisher = sessionDestination.getPublisher();
							if (publisher != null)
							{
								// The publisher is given the total length first, then the header
								// and payload are appended in that order.
								publisher.startVideoData((int) (header.length + packet.len), packet.timecode);
								publisher.addVideoDataInc(header, 0, header.length);
								publisher.addVideoDataInc(packet.buffer, 0, (int) packet.len);
							}
						}
					}
				}
				catch (Exception e)
				{
					WMSLogger logger = WMSLoggerFactory.getLogger(TranscoderSession.class);
					logger.error(Base64.subSequence("",73 + 52)+destinationName+FileChunk.substring(-16 + 78,"")+e.toString());
				}

				ret = true;
			}
		}
		catch (Exception e)
		{
			WMSLogger logger = WMSLoggerFactory.getLogger(TranscoderSession.class);
			logger.error(Base64.subSequence("",-3 - 59)+destinationName+FileChunk.substring(212 / 58,"")+e.toString());
		}

		return ret;
	}

	/**
	 * Follows the same flow as sendH264Frame but with a one-byte header: codec id 8 in the low
	 * nibble and frameType in the high nibble. For example, frameType 1 gives 0x08 | 0x10 = 0x18.
	 * No composition time is sent and lastTimecode is not updated.
	 */
	public boolean sendVP8Frame(TranscoderPacket packet)
	{
		boolean ret = false;

		try
		{
			if (packet.buffer != null && packet.len > 0)
			{
				byte[] header = new byte[1];
				header[0] = (byte) (0x08 | (packet.frameType << 4));

				try
				{
					TranscoderPacketSorterSession packetSorter = transcodingSession.getPacketSorter();
					if (packetSorter != null)
					{
						TranscoderPacketSorterHolder holder = new TranscoderPacketSorterHolder(this, 9, packet.timecode);
						holder.addFragment(header, 0, 1);
						holder.addFragment(packet.buffer, 0, (int) packet.len);
						packetSorter.addVideoPacket(destinationName, holder);
					}
					else
					{
						synchronized (sessionDestination.getLock())
						{
							Publisher publisher = sessionDestination.getPublisher();
							if (publisher != null)
							{
								publisher.startVideoData((int) (1 + packet.len), packet.timecode);
								publisher.addVideoDataInc(header, 0, 1);
								publisher.addVideoDataInc(packet.buffer, 0, (int) packet.len);
							}
						}
					}
				}
				catch (Exception e)
				{
					WMSLogger logger = WMSLoggerFactory.getLogger(TranscoderSession.class);
					logger.error(FileChunk.substring(49 + 4,"")+destinationName+FileChunk.substring(54 - -24,"")+e.toString());
				}

				ret = true;
			}
		}
		catch (Exception e)
		{
			WMSLogger logger = WMSLoggerFactory.getLogger(TranscoderSession.class);
			logger.error(Base64.subSequence("",46 - 39)+destinationName+Base64.subSequence("",43 * 41)+e.toString());
		}

		return ret;
	}

	/**
	 * Forwards the AMF packet's data unchanged at its absolute timecode, either as a
	 * single-fragment sorter holder or directly to the publisher. Returns false only when an
	 * exception is caught.
	 */
	public boolean sendPassThroughPacket(AMFPacket packet)
	{
		boolean ret = false;

		try
		{
			TranscoderPacketSorterSession packetSorter = transcodingSession.getPacketSorter();
			if (packetSorter != null)
			{
				TranscoderPacketSorterHolder holder = new TranscoderPacketSorterHolder(this, 9,
						packet.getAbsTimecode());
				holder.addFragment(packet.getData(), 0, packet.getSize());
				packetSorter.addVideoPacket(destinationName, holder);
			}
			else
			{
				synchronized (sessionDestination.getLock())
				{
					Publisher publisher = sessionDestination.getPublisher();
					if (publisher != null)
					{
						publisher.addVideoData(packet.getData(), 0, packet.getSize(), packet.getAbsTimecode());
					}
				}
			}

			ret = true;
		}
		catch (Exception e)
		{
			WMSLogger logger = WMSLoggerFactory.getLogger(TranscoderSession.class);
			logger.error(Base64.subSequence("",-59 + 60)+destinationName+FileChunk.substring(-41 - 61,"")+e.toString());
		}

		return ret;
	}

	/**
	 * Sends no bytes. It only records codec info for codec id 8, with video and display size both
	 * set to the size holder's actual dimensions. A missing size holder throws here and the method
	 * returns false, so run keeps the config pending and tries again on the next packet.
	 */
	public boolean sendVP8CodecConfig(TranscoderPacket packet)
	{
		boolean ret = false;

		try
		{
			MediaCodecInfoVideo codecInfo = new MediaCodecInfoVideo();
			TranscoderVideoFrameSizeHolder sizeHolder = sessionVideo.getEncoderFrameSize(frameSize);

			codecInfo.setCodecId(8);
			codecInfo.setVideoWidth((int) sizeHolder.getActualWidth());
			codecInfo.setVideoHeight((int) sizeHolder.getActualHeight());
			codecInfo.setDisplayWidth((int) sizeHolder.getActualWidth());
			codecInfo.setDisplayHeight((int) sizeHolder.getActualHeight());

			sessionVideoEncode.setCodecInfo(codecInfo);
			sessionDestination.updateEncodeCodecInfoVideo(packet.timecode, codecInfo);
			liveStreamTranscoder.notifySessionVideoEncodeCodecInfo(sessionVideoEncode, codecInfo);

			logCodecInfo();

			ret = true;
		}
		catch (Exception e)
		{
			WMSLogger logger = WMSLoggerFactory.getLogger(TranscoderSession.class);
			logger.error(FileChunk.substring(43 - -3,"")+destinationName+FileChunk.substring(116 + 47,"")+e.toString());
		}

		return ret;
	}

	/**
	 * Extracts codec config from the encoded frame, converts it to AVCC form and decodes that to
	 * get profile, level, sizes and frame rate. After updating the session it sends the AVCC bytes
	 * behind a sequence-header tag: 0x17, 0x00, 0, 0, 0. Returns false when the frame yields no
	 * config, and run then withholds frames until one carries it.
	 */
	public boolean sendH264CodecConfig(TranscoderPacket packet)
	{
		boolean ret = false;

		try
		{
			if (packet.buffer != null && packet.len > 0)
			{
				RTPPacketCodecConfigInfo configInfo = H264Utils.extractCodecConfigFromFrame(packet.buffer, 0,
						(int) packet.len);

				if (configInfo != null)
				{
					byte[] avccConfig = H264Utils.codecConfigInfoToAVCC(configInfo);
					if (avccConfig != null)
					{
						H264CodecConfigInfo h264ConfigInfo = H264Utils.decodeAVCC(avccConfig, 0);
						if (h264ConfigInfo != null)
						{
							MediaCodecInfoVideo codecInfo = new MediaCodecInfoVideo();

							codecInfo.setCodecId(7);
							codecInfo.setVideoLevel(h264ConfigInfo.levelIDC);
							codecInfo.setVideoProfile(h264ConfigInfo.profileIDC);
							codecInfo.setVideoWidth(h264ConfigInfo.width);
							codecInfo.setVideoHeight(h264ConfigInfo.height);
							codecInfo.setDisplayWidth(h264ConfigInfo.displayWidth);
							codecInfo.setDisplayHeight(h264ConfigInfo.displayHeight);
							codecInfo.setFrameRate(h264ConfigInfo.frameRate);
							codecInfo.setCodecConfig(avccConfig);

							sessionVideoEncode.setCodecInfo(codecInfo);
							sessionDestination.updateEncodeCodecInfoVideo(packet.timecode, codecInfo);
							liveStreamTranscoder.notifySessionVideoEncodeCodecInfo(sessionVideoEncode, codecInfo);

							logCodecInfo();

							int frameType = 1;
							int compositionTime = 0;
							byte[] header = new byte[5];
							header[0] = (byte) (codec + (frameType << 4));
							header[1] = (byte) 0;
							header[2] = (byte) ((compositionTime >> 16) & 0xFF);
							header[3] = (byte) ((compositionTime >> 8) & 0xFF);
							header[4] = (byte) (compositionTime & 0xFF);

							try
							{
								TranscoderPacketSorterSession packetSorter = transcodingSession.getPacketSorter();
								if (packetSorter != null)
								{
									TranscoderPacketSorterHolder holder = new TranscoderPacketSorterHolder(this,
											9, packet.timecode);
									holder.addFragment(header, 0, header.length);
									holder.addFragment(avccConfig, 0, avccConfig.length);
									packetSorter.addVideoPacket(destinationName, holder);
								}
								else
								{
									synchronized (sessionDestination.getLock())
									{
										Publisher publisher = sessionDestination.getPublisher();
										if (publisher != null)
										{
											publisher.startVideoData(header.length + avccConfig.length, packet.timecode);
											publisher.addVideoDataInc(header, 0, header.length);
											publisher.addVideoDataInc(avccConfig, 0, avccConfig.length);
										}
									}
								}
							}
							catch (Exception e)
							{
								WMSLogger logger = WMSLoggerFactory.getLogger(TranscoderSession.class);
								logger.error(Base64.subSequence("",29 + 48)+destinationName+FileChunk.substring(35 - 34,"")+e.toString());
							}

							ret = true;
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLogger logger = WMSLoggerFactory.getLogger(TranscoderSession.class);
			logger.error(Base64.subSequence("",329 / 49)+destinationName+FileChunk.substring(41 * 31,"")+e.toString());
		}

		return ret;
	}

	/**
	 * Does nothing when no publisher is attached.
	 */
	public void setPublishCodec(int codec)
	{
		synchronized (sessionDestination.getLock())
		{
			Publisher publisher = sessionDestination.getPublisher();
			if (publisher != null)
			{
				publisher.getStream().setPublishVideoCodecId(codec);
			}
		}
	}

	/**
	 * Starts the video data with the size reported by the holder's fragment list, then appends
	 * each fragment in list order. Returns true whenever no exception occurs, including when no
	 * publisher is attached.
	 */
	public boolean sendSorterHolder(TranscoderPacketSorterHolder sorterHolder)
	{
		boolean ret = false;

		try
		{
			synchronized (sessionDestination.getLock())
			{
				Publisher publisher = sessionDestination.getPublisher();
				if (publisher != null)
				{
					publisher.startVideoData(sorterHolder.fragmentList.size(), sorterHolder.packetTimecode);

					List<RTPPacketFragment> fragmentList = sorterHolder.fragmentList.getFragmentsInternal();

					for (Iterator<RTPPacketFragment> i = fragmentList.iterator(); i.hasNext();)
					{
						RTPPacketFragment fragment = i.next();
						publisher.addVideoDataInc(fragment.getBuffer(), fragment.getOffset(), fragment.getLen());
					}
				}

				ret = true;
			}
		}
		catch (Exception e)
		{
			WMSLogger logger = WMSLoggerFactory.getLogger(TranscoderSession.class);
			logger.error(FileChunk.substring(6 + 10,"")+destinationName+FileChunk.substring(1048 / 175,"")+e.toString());
		}
		return ret;
	}

	/**
	 * Drains the queue until it is empty, the worker turns inactive, or cycle exceeds
	 * maxCycleCount. Since cycle counts removed items from 0, one call handles up to maxCycleCount
	 * + 1 items: with a maximum of 2, items are taken at cycle 0, 1 and 2, and the loop stops at
	 * 3. An exception on one item is logged and the loop continues.
	 */
	public void run()
	{
		int cycle = 0;

		while (true)
		{
			try
			{
				TranscoderEncodeFrameHolder frameHolder = null;

				synchronized (lock)
				{
					boolean stop = false;

					if (!active || cycle > maxCycleCount)
						stop = true;
					else if (frameQueue.size() > 0)
					{
						frameHolder = frameQueue.remove(0);
						cycle++;
					}
					else
						stop = true;

					// isRunning is cleared and runIfNeeded is called inside the lock, so the stop
					// decision and runIfNeeded see the same queue state.
					if (stop)
					{
						isRunning = false;
						runIfNeeded();
						return;
					}
				}

				// A holder's decoded frame, pass-through packet and sorter holder are each
				// checked, and every non-null one is handled in that order.
				if (frameHolder.encoderNextFrame != null)
				{
					boolean doEncode = true;

					synchronized (lock)
					{
						// In key-frames-only mode, only frameType 1 is encoded. Otherwise up to
						// skipFrames frames of other types are skipped between encodes, and the
						// counter resets on each encode. With skipFrames 2, three non-key frames
						// go skip, skip, encode. The counter is stored on the session encode, so
						// it carries across runs.
						int skipFrames = skipFrameCount + sessionVideoEncode.getSkipFrameCount();
						boolean keyFramesOnly = sessionVideoEncode.isKeyFramesOnly();
						int frameSkipCount = sessionVideoEncode.getFramesSkipped();
						if(keyFramesOnly){
							doEncode = frameHolder.encoderNextFrame.frameType == 1;
							frameSkipCount = 0;
						}
						else if (skipFrames > 0)
						{
							if (frameHolder.encoderNextFrame.frameType != 1 && frameSkipCount < skipFrames)
							{
								doEncode = false;
								frameSkipCount += 1;
							}
							else
								frameSkipCount = 0;
						}
						else
							frameSkipCount = 0;

						sessionVideoEncode.setFramesSkipped(frameSkipCount);
					}

					if (doEncode)
					{
						try
						{

							List<TranscoderPacket> encodedFrames = new ArrayList<TranscoderPacket>();
							
							long frameKind=0;
							
							// The kind stays 0 when following the source. Otherwise, with an
							// interval of 60, encoded frames 0, 60 and 120 ask for kind 1 and the
							// rest for kind 2. Only encoded frames advance frameCounter.
							if (!keyFrameIntervalFollowSource)
							{
								if (frameCounter % keyFrameInterval == 0)
									frameKind=1;
								else
									frameKind=2;
							}
							
							frameCounter++;

							// Pending overlays are taken and cleared in one call. A null entry
							// passes null for that index, while disabled overlays and invalid
							// images are skipped.
							if (streamDestinationVideo.isOverlayAvailable())
							{
								// check for overlays
								Map<Integer, TranscoderVideoOverlayFrame> overlays = streamDestinationVideo.getAndClearPendingOverlays();
								for (int index : overlays.keySet())
								{
									TranscoderVideoOverlayFrame overlayVideoFrame = overlays.get(index);
									if (overlayVideoFrame == null)
										nativeSession.videoEncoderBufferSetOverlayVideoFrame(nativeObj, frameIndex, index, null);
									else if (!overlayVideoFrame.isEnabled())
										continue;
									else
									{
										overlayVideoFrame.loadImage(liveStreamTranscoder.getAppInstance());
										TranscoderNativeVideoFrame nativeVideoFrame = overlayVideoFrame.getVideoFrame();
										if (!nativeVideoFrame.isValid())
											continue;
	
										nativeSession.videoEncoderBufferSetOverlayVideoFrame(nativeObj, frameIndex, index, nativeVideoFrame);
									}
	
								}
							}

							// The running frame number is reduced modulo the session's total
							// encoder frames to pick a buffer slot; with 4 frames, frame 10 uses
							// slot 2. A non-zero code is logged, but encoded output is still
							// collected afterwards.
							long rc = nativeSession.videoEncoderAddFrame(nativeObj, encoderHandle,
									frameHolder.encoderNextFrame.encoderNextFrame
											% sessionVideo.getEncoderTotalFrames(), frameIndex, frameKind);
							doNativeLogging();
							if (rc != 0)
							{
								WMSLogger logger = WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class);
								logger.warn(FileChunk.substring(788 / 176,"")+destinationName+FileChunk.substring(510 / 110,"")+rc);
							}

							rc = nativeSession
									.videoEncoderGetEncodedFrames(nativeObj, encoderHandle, encodedFrames);
							doNativeLogging();
							if (rc != 0)
							{
								WMSLogger logger = WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class);
								logger.warn(Base64.subSequence("",15 - 13)+destinationName+FileChunk.substring(85 + 27,"")+rc);
							}

							// Each frame grab reads the same slot at the grab's requested width
							// and height. Grabs that return no bytes are dropped, and the rest run
							// on the vhost handler thread pool.
							if (streamDestinationVideo.isFrameGrabAvailable())
							{
								List<TranscoderFrameGrabHolder> pendingFrames = streamDestinationVideo.getAndClearPendingFrameGrabs();
										
								for (TranscoderFrameGrabHolder holder : pendingFrames)
								{
									TranscoderNativeVideoFrame frameGrab = new TranscoderNativeVideoFrame();
									frameGrab.setWidth(holder.width);
									frameGrab.setHeight(holder.height);
									
									nativeSession.videoEncoderBufferGetVideoFrame(nativeObj, frameHolder.encoderNextFrame.encoderNextFrame
										% sessionVideo.getEncoderTotalFrames(), frameIndex, frameGrab);

									if(frameGrab.bytes==null)
										continue;

									TranscoderFrameGrabRunner runner = new TranscoderFrameGrabRunner(holder, frameGrab);
									liveStreamTranscoder.getAppInstance().getVHost().getHandlerThreadPool().execute(runner);
								}
							}
							
							// For each packet, config is handled first. When the destination asks
							// for codec config, the publish codec is set and a config send is
							// tried, and the flag stays set only if that send failed, in which
							// case the frame itself is not sent. For codecs other than 7 and 8,
							// the flag is cleared and nothing is sent.
							for (Iterator<TranscoderPacket> i = encodedFrames.iterator(); i.hasNext();)
							{
								TranscoderPacket packet = (TranscoderPacket) i.next();

								boolean sendConfig = sessionDestination.isSendPublisherCodecConfigVideo();
								if (sendConfig)
								{
									setPublishCodec(codec);

									switch (codec)
									{
										case 8:
											sendConfig = !sendVP8CodecConfig(packet);
											break;
										case 7:
											sendConfig = !sendH264CodecConfig(packet);
											break;
										default:
											sendConfig = false;
											break;
									}
									sessionDestination.setSendPublisherCodecConfigVideo(sendConfig);
								}

								if (!sendConfig)
								{
									switch (codec)
									{
										case 8:
											sendVP8Frame(packet);
											break;
										case 7:
											sendH264Frame(packet);
											break;
									}
								}
							}
						}
						catch (Exception e)
						{
							WMSLogger logger = WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class);
							logger.error(FileChunk.substring(-53 - 8,"")+destinationName+FileChunk.substring(-20 - -48,"")+e.toString());
						}
					}

					// Runs whether the frame was encoded, skipped or failed inside the encode try.
					videoScaler.markEncoderFrameDone(frameHolder.encoderNextFrame.encoderNextFrame);
				}

				if (frameHolder.packet != null)
				{
					sendPassThroughPacket(frameHolder.packet);
				}

				if (frameHolder.sorterHolder != null)
				{
					sendSorterHolder(frameHolder.sorterHolder);
				}

				// Called once for every queue item, whatever the item carried.
				sessionDestination.sendOnMetadataUpdate();

			}
			catch (Exception e)
			{
				WMSLogger logger = WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class);
				logger.error(Base64.subSequence("",38 + 115)+e.toString());
				e.printStackTrace();
			}
		}
	}
}
