/*
 * Publishes one transcoder output stream for a source stream and keeps the AMF metadata message
 * that describes its encoded video and audio. init creates a Publisher and swaps it in under the
 * shared lock; reset, close and shutdown then act on that publisher. The codec-info and metadata
 * update methods store their input and call updateWaitingOnMetadata. That method rebuilds a
 * metadata list and marks it pending only when its serialized form differs from the last sent one,
 * or when an announce is forced. sendOnMetadataUpdate later serializes the pending list and hands
 * it, as a data packet, to the session's data encoder worker for this destination name.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataArray;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.amf.IAMFDataObj;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.h264.H264CodecConfigInfo;
import com.lanteza.wms.media.h264.H264CodecConfigParts;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamTimecodeControl;
import com.lanteza.wms.stream.MediaStream;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.publish.Publisher;
import com.lanteza.wms.util.ModuleUtils;

import java.math.BigInteger;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class TranscoderSessionDestination
{
	private String name = null;
	private TranscoderSession transcoderSession = null;
	private TranscoderStreamDestination destination = null;
	private String dstStreamName = null;
	private String dstStreamExt = null;
	private String srcStreamName = null;
	private Publisher publisher = null;
	/**
	 * Guards every mutable field of this class. It is exposed through getLock so callers can hold
	 * it across several calls.
	 */
	private Object lock = new Object();
	private MediaCodecInfoVideo videoCodecInfo = null;
	private MediaCodecInfoAudio audioCodecInfo = null;
	/**
	 * Raw bytes of the last incoming metadata packet. They are parsed afresh on each
	 * updateWaitingOnMetadata call, so repeated rebuilds never stack changes on one another.
	 */
	private byte[] onMetadataData = null;
	/**
	 * Serialized list as it was before sendOnMetadataUpdate prepended anything. Newly built lists
	 * are compared against it to skip metadata that has not changed.
	 */
	private byte[] lastSentMetadata = null;
	private AMFDataList pendingOnMetadata = null;
	/**
	 * Stays -1 until a metadata list first becomes pending; it is reused as the packet timecode
	 * when that list is sent.
	 */
	private long pendingTimecode = -1;
	private boolean pendingMetadataNamed = false;
	/**
	 * Both flags start true and are set true again by reset and close, so codec config is sent
	 * after each of those.
	 */
	private boolean sendCodecConfigVideo = true;
	private boolean sendCodecConfigAudio = true;
	/**
	 * Start true and are consumed once through getAndClearLogEncoderStart*.
	 */
	private boolean logEncoderStartAudio = true;
	private boolean logEncoderStartVideo = true;
	
	public TranscoderSessionDestination(TranscoderSession transcoderSession, TranscoderStreamDestination destination)
	{
		this.destination = destination;
		this.transcoderSession = transcoderSession;
		name = destination.getName();
		String dstStreamName = destination.getStreamName();
		// Splits the configured stream name into element 0 (the name, still a template at this
		// point) and element 1 (the extension). The name is expanded in init.
		String[] dstStreamNameParts = ModuleUtils.decodeStreamExtension(dstStreamName,FileChunk.substring(73 - 70, ""));
		this.dstStreamName = dstStreamNameParts[0];
		this.dstStreamExt = dstStreamNameParts[1];
	}
	
	public Object getLock()
	{
		return lock;
	}
	
	public Publisher getPublisher()
	{
		synchronized(lock)
		{
			return publisher;
		}
	}
	
	public void init(IMediaStream srcStream)
	{
		Publisher newPublisher = null;

		synchronized(lock)
		{
			srcStreamName = srcStream.getName();
			
			// The single variable in this map is bound to the source stream name before the
			// destination name template is expanded.
			Map<String, Object> environmentVariables = new HashMap<String, Object>();
			environmentVariables.put(Base64.subSequence("", 27 * 19), srcStreamName);
			
			dstStreamName = SystemUtils.expandEnvironmentVariables(this.dstStreamName, environmentVariables);
		}
		
		// The publisher is built outside the lock, so accessors on other threads are not blocked
		// while publishing runs.
		IApplicationInstance appInstance = srcStream.getStreams().getAppInstance();
		WMSLoggerFactory.getLogger(TranscoderSession.class).debug(Base64.subSequence("", 166 / 34)+appInstance.getContextStr()+""+srcStream.getName()+FileChunk.substring(34 + 14, "")+dstStreamName);
		
		try
		{
			newPublisher = Publisher.createInstance(appInstance);
			// The extension and stream type are set on the publisher before publish is called with
			// the expanded name.
			newPublisher.setFileExtension(dstStreamExt);
			newPublisher.setStreamType(appInstance.getStreamType());
			newPublisher.publish(dstStreamName);
			
			MediaStreamMap streams = appInstance.getStreams();
			IMediaStream stream = newPublisher.getStream();
			
			stream.setTranscodeResult(true);
			
			byte[] sinfo = ((BigInteger)MediaStreamBase.sinfo.get("")).toByteArray();
			// Identifier string built from the stream extension, its name, the hex of the sinfo
			// value's bytes and a fixed suffix; its bytes feed the hash below.
			String liveID = stream.getExt()+""+stream.getName()+""+BufferUtils.encodeHexString(sinfo)+FileChunk.substring(685 / 219, "");
			byte[] liveIDBytes = liveID.getBytes();

			// Java int arithmetic wraps on overflow. Each step computes (tss*16777619 mod 2^32) +
			// tss, then XORs the byte, because + binds tighter than ^. The mask below clears the
			// sign bit, so the stored value is never negative.
			int tss = Integer.MAX_VALUE;
			for(int i=0;i<liveIDBytes.length;i++)
			{
				tss = tss + ((tss<<1)+(tss<<4)+(tss<<7)+(tss<<8)+(tss<<24)) ^ liveIDBytes[i];
			}

			((MediaStream)stream).setTss(tss & 0x7fffffff);
			streams.addLicense(stream, 2);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.subSequence("", 48 + 73)+appInstance.getContextStr()+""+srcStream.getName()+Base64.subSequence("", 11 * 53)+dstStreamName+Base64.subSequence("", 818 / 232)+e.toString());
			e.printStackTrace();
		}

		synchronized(lock)
		{
			// newPublisher is non-null whenever createInstance returned, even if a later step
			// threw. If createInstance itself failed, the existing publisher is kept unchanged.
			if (newPublisher != null)
			{
				// The previous publisher is unpublished and closed before it is replaced. A
				// failure there is logged and does not stop the swap.
				if (this.publisher != null)
				{
					try
					{
						this.publisher.unpublish();
						this.publisher.close();
					}
					catch (Exception ex)
					{
						WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.subSequence("", 825 / 136)+dstStreamName+FileChunk.substring(444 / 90, "")+ex.toString());
						ex.printStackTrace();
					}
				}
				
				this.publisher = newPublisher;
			}
		}		
	}

	/**
	 * Forces codec config to be resent and, when the stream supports timecode control, restarts
	 * its timecodes; the publisher stays published.
	 */
	public void reset()
	{
		synchronized(lock)
		{
			// force codec config resend
			sendCodecConfigVideo = true;
			sendCodecConfigAudio = true;
    		if (publisher != null)
    		{
    			try
    	        {
    				IMediaStream stream = publisher.getStream();
    				if (stream != null && stream instanceof IMediaStreamTimecodeControl)
    					((IMediaStreamTimecodeControl)stream).resetTimecodes();
    	        }
                catch(Exception eReset)
                {
        			WMSLoggerFactory.getLogger(TranscoderSession.class).error(FileChunk.substring(458 / 144, "")+dstStreamName+FileChunk.substring(13 * 5, "")+eReset.toString());
        			eReset.printStackTrace();
                }    			
    		}
		}
	}

	/**
	 * Closes the publisher's stream and marks it open again. Unlike shutdown, the publisher is
	 * neither unpublished nor dropped.
	 */
	public void close()
	{
		synchronized(lock)
		{
			// force codec config resend
			sendCodecConfigVideo = true;
			sendCodecConfigAudio = true;
    		if (publisher != null)
    		{
    			try
    	        {
    				IMediaStream stream = publisher.getStream();
                    if (stream != null)
                    {
                    	stream.close();
                    	stream.setOpen(true);
                    }	
    	        }
                catch(Exception eClose)
                {
        			WMSLoggerFactory.getLogger(TranscoderSession.class).error(FileChunk.substring(11 * 29, "")+dstStreamName+FileChunk.substring(65 + 12, "")+eClose.toString());
        			eClose.printStackTrace();
                }
    		}
		}
	}
	
	/**
	 * After this call publisher is null, even if unpublish or close threw, so getPublisher returns
	 * null and reset and close do nothing.
	 */
	public void shutdown()
	{
		synchronized(lock)
		{
			if (publisher != null)
			{
				try
				{
					publisher.unpublish();
					publisher.close();
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.subSequence("", 61 * 37)+dstStreamName+Base64.subSequence("", 43 * 55)+e.toString());
					e.printStackTrace();
				}
			}
			publisher = null;
		}
	}
	
	public String getName()
	{
		synchronized(lock)
		{
			return name;
		}
	}

	public void setName(String name)
	{
		synchronized(lock)
		{
			this.name = name;
		}
	}

	public TranscoderStreamDestination getDestination()
	{
		synchronized(lock)
		{
			return destination;
		}
	}
	
	public void setDestination(TranscoderStreamDestination destination)
	{
		synchronized(lock)
		{
			this.destination = destination;
		}
	}
	
	public String getSrcStreamName()
	{
		synchronized(lock)
		{
			return srcStreamName;
		}
	}

	public String getDstStreamExt()
	{
		synchronized(lock)
		{
			return dstStreamExt;
		}
	}
	
	public String getDstStreamName()
	{
		synchronized(lock)
		{
			return dstStreamName;
		}
	}
	
	/**
	 * Stores the codec info under the lock, then rebuilds metadata, which takes the lock again.
	 * Passing false means the result becomes pending only if it changed.
	 */
	public void updateEncodeCodecInfoVideo(long timecode, MediaCodecInfoVideo videoCodecInfo)
	{
		synchronized(lock)
		{
			this.videoCodecInfo = videoCodecInfo;
		}
		
		updateWaitingOnMetadata(timecode, false);
	}

	public void updateEncodeCodecInfoAudio(long timecode, MediaCodecInfoAudio audioCodecInfo)
	{
		synchronized(lock)
		{
			this.audioCodecInfo = audioCodecInfo;
		}

		updateWaitingOnMetadata(timecode, false);
	}
	
	public void updateOnMetadata(AMFPacket amfPacket, long timecode, boolean updateWaitingOnMetadata)
	{
		boolean fireUltraLowRtmpAnnounce = false;
		synchronized(lock)
		{
			onMetadataData = amfPacket.getData();
			// The flag is inverted: a caller passing false forces the rebuilt list to become
			// pending even when its bytes match the last sent ones, and marks it as named.
			fireUltraLowRtmpAnnounce = updateWaitingOnMetadata == false;
		}
		
		updateWaitingOnMetadata(timecode, fireUltraLowRtmpAnnounce);
	}
	
	/**
	 * Builds the outgoing metadata list from the stored incoming bytes and the encoder codec info.
	 * The result is left in pendingOnMetadata for sendOnMetadataUpdate.
	 */
	public void updateWaitingOnMetadata(long timecode, boolean fireUltraLowRtmpAnnounce)
	{
		synchronized(lock)
		{
			AMFDataList inList = null;
			IAMFDataObj metaInfo = null;
			AMFDataArray codecsInfo = null;
			if (onMetadataData != null)
			{
				try
				{
					byte[] inData = onMetadataData;
					if (inData.length > 0)
					{
						// skip a leading zero byte
						int startOffset = 0;
						if (inData[0] == 0)
							startOffset++;

						AMFDataList inPacket = new AMFDataList(inData, startOffset, inData.length-startOffset);
						// type 2 is an AMF string
						if (inPacket.size() > 1 && inPacket.get(0).getType() == 2)
						{
							String firstItem = inPacket.getString(0);
							// an optional leading entry shifts the name by one
							int nameIndex = 0;
							if (firstItem.equals(Base64.subSequence("", 576 / 88)))
								nameIndex++;

							// Accepts the packet only if the string at nameIndex matches the
							// expected name and another entry follows it. Example: [optional,
							// name, obj] gives nameIndex 1, so metaInfo is entry 2.
							if (inPacket.size() > nameIndex+1 && inPacket.get(nameIndex).getType() == 2 && inPacket.getString(nameIndex).equalsIgnoreCase(FileChunk.substring(71 + 5, "")))
							{
								inList = inPacket;
								if (inList.size() > nameIndex+1)
									metaInfo = (IAMFDataObj)inList.get(nameIndex+1);
							}
						}
					}
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderStreamDestination.class).error(FileChunk.substring(53 * 39, "")+name+Base64.subSequence("", -12 - 55)+e.toString());
				}
			}
			
			// Any parse failure or mismatch lands here: a fresh list is built holding a name
			// string followed by an empty mixed array.
			if (metaInfo == null)
				metaInfo = new AMFDataMixedArray();
			if (inList == null)
			{
				inList = new AMFDataList();
				inList.add(new AMFDataItem(Base64.subSequence("", 365 / 89)));
				inList.add((AMFData)metaInfo);
			}
			if (metaInfo != null)
				codecsInfo = (AMFDataArray)metaInfo.get(Base64.subSequence("", 9 - 30));
			// A missing codec array is created and attached, so codecsInfo is non-null from here
			// on.
			if (codecsInfo == null)
			{
				codecsInfo = new AMFDataArray();
				metaInfo.put(Base64.subSequence("", 125 + 80), codecsInfo);
			}
			
			// For re-encoded video, the old video keys are removed and replaced with values taken
			// from the encoder's codec info.
			if (!destination.isVideoPassThru())
			{
				metaInfo.remove(Base64.subSequence("", 77 - 57));
				metaInfo.remove(FileChunk.substring(360 / 89, ""));
				metaInfo.remove(Base64.subSequence("", 8 - -49));
				metaInfo.remove(Base64.subSequence("", 761 / 114));
				metaInfo.remove(FileChunk.substring(15 * 43, ""));
				metaInfo.remove(FileChunk.substring(422 / 129, ""));
				metaInfo.remove(Base64.subSequence("", -32 - 41));
				metaInfo.remove(Base64.subSequence("", 15 * 49));
				
				if (codecsInfo != null)
				{
					// Scans from the end and removes only the last codec entry whose type matches;
					// the break stops after one removal.
					for(int i=codecsInfo.size()-1;i>=0;i--)
					{
						AMFDataObj codecInfo = (AMFDataObj)codecsInfo.get(i);
						String type = codecInfo.getString(Base64.subSequence("", 117 + 18));
						if (type != null && type.equalsIgnoreCase(Base64.subSequence("", -5 - 37)))
						{
							codecsInfo.remove(i);
							
							break;
						}
					}
				}
				
				if (videoCodecInfo != null)
				{
					int videoWidth = videoCodecInfo.getVideoWidth();
					int videoHeight = videoCodecInfo.getVideoHeight();
					// Coded size starts equal to the reported size; it differs only when the H.264
					// fallback below sets it.
					int videoCodedWidth = videoCodecInfo.getVideoWidth();
					int videoCodedHeight = videoCodecInfo.getVideoHeight();
					int videoDisplayWidth = videoCodecInfo.getDisplayWidth();
					int videoDisplayHeight = videoCodecInfo.getDisplayHeight();
					double videoFrameRate = 0.0;
					
					AMFDataObj codecInfo = new AMFDataObj();
					codecInfo.put(Base64.subSequence("", 37 - 29),"");

					byte[] codecConfig = videoCodecInfo.getCodecConfig();
					if (codecConfig != null)
					{
						switch(videoCodecInfo.getCodecId())
						{
							// Codec id 7 is handled as H.264: the AVCC config is split into its
							// parts and decoded.
							case 7:
								try
								{
									H264CodecConfigParts h264CodecConfigParts = H264Utils.breakApartAVCC(codecConfig, 0, codecConfig.length);
									if (h264CodecConfigParts != null)
									{
										String profileLevelID = h264CodecConfigParts.getProfileLevelIdStr();
										String spropParameterSets = h264CodecConfigParts.getSpropParameterSetsStr();
										codecInfo.put(FileChunk.substring(3 * 51, ""),profileLevelID);
										codecInfo.put(FileChunk.substring(41 + 77, ""),spropParameterSets);
									}

									H264CodecConfigInfo videoInfo = H264Utils.decodeAVCC(codecConfig);
									if (videoInfo != null)
									{
										codecInfo.put(FileChunk.substring(74 + 45, ""), videoInfo.toString());										
										
										// The fallback applies only when both width and height are
										// non-positive. Example: codec info 0x0 with a decoded
										// 1280x720 fills all three size pairs; width 0 with height
										// 720 skips it, and the check below then writes no sizes.
										if (videoWidth <= 0 && videoHeight <= 0)
										{
											videoWidth = videoInfo.displayWidth;
											videoHeight = videoInfo.displayHeight;

											videoCodedWidth = videoInfo.width;
											videoCodedHeight = videoInfo.height;

											videoDisplayWidth = videoInfo.displayWidth;
											videoDisplayHeight = videoInfo.displayHeight;
										}
										
										// Stays 0.0 unless decoding succeeds, and 0 is not written
										// below.
										videoFrameRate = videoInfo.frameRate;
									}
								}
								catch(Exception eVideoCodecConfig)
								{
									WMSLoggerFactory.getLogger(TranscoderStreamDestination.class).error(Base64.subSequence("", 21 * 55)+name+FileChunk.substring(96 - 48, "")+eVideoCodecConfig.toString());
								}
								break;
						}
					}
					
					// The codec string is written even when no codec config was available.
					metaInfo.put(Base64.subSequence("", -47 - 14), FLVUtils.videoCodecToMetaDataString(videoCodecInfo.getCodecId()));
					
					if (videoWidth > 0 && videoHeight > 0)
					{
						metaInfo.put(Base64.subSequence("", 91 - 66),new AMFDataItem(videoWidth));
						metaInfo.put(Base64.subSequence("", 13 + 80),new AMFDataItem(videoHeight));
						
						metaInfo.put(FileChunk.substring(37 + 87, ""),new AMFDataItem(videoCodedWidth));
						metaInfo.put(FileChunk.substring(40 + 19, ""),new AMFDataItem(videoCodedHeight));
						
						metaInfo.put(Base64.subSequence("", 533 / 152),new AMFDataItem(videoDisplayWidth));
						metaInfo.put(FileChunk.substring(98 - 39, ""),new AMFDataItem(videoDisplayHeight));
					}
					
					if (videoFrameRate > 0)
						metaInfo.put(Base64.subSequence("", 486 / 72),new AMFDataItem(videoFrameRate));

					// The entry is added even when the config was missing or not H.264, in which
					// case it holds only its first key.
					codecsInfo.add(codecInfo);
				}
			}
			
			// Audio follows the same pattern: old keys and one codec entry are removed, then
			// rebuilt from the encoder's codec info.
			if (!destination.isAudioPassThru())
			{
				metaInfo.remove(Base64.subSequence("", 76 - 12));
				metaInfo.remove(FileChunk.substring(21 * 19, ""));
				metaInfo.remove(FileChunk.substring(13 - -46, ""));
				
				if (codecsInfo != null)
				{
					for(int i=codecsInfo.size()-1;i>=0;i--)
					{
						AMFDataObj codecInfo = (AMFDataObj)codecsInfo.get(i);
						String type = codecInfo.getString(Base64.subSequence("", 304 / 75));
						if (type != null && type.equalsIgnoreCase(Base64.subSequence("", 13 * 25)))
						{
							codecsInfo.remove(i);
							
							break;
						}
					}
				}
				
				if (audioCodecInfo != null)
				{
					AMFDataObj codecInfo = new AMFDataObj();
					codecInfo.put(Base64.subSequence("", 35 + 75),"");

					int audioChannels = audioCodecInfo.getAudioChannels();
					int audioSampleRate = audioCodecInfo.getAudioSampleFrequency();
					
					byte[] codecConfig = audioCodecInfo.getCodecConfig();
					if (codecConfig != null)
					{
						codecInfo.put(FileChunk.substring(61 * 13, ""), BufferUtils.encodeHexString(codecConfig));
						
						switch(audioCodecInfo.getCodecId())
						{
							// For codec id 10 the config is decoded as AAC. On success, its
							// channel count and sample rate override the values from the codec
							// info.
							case 10:
								try
								{
									AACFrame aacConfig = AACUtils.decodeAACCodecConfig(codecConfig, 0);
	
									if (aacConfig != null)
									{
										codecInfo.put(Base64.subSequence("", 558 / 112),aacConfig.toString());
										
										audioChannels = aacConfig.getChannels();
										audioSampleRate = aacConfig.getSampleRate();
									}
								}
								catch(Exception eAVCConfig)
								{
									WMSLoggerFactory.getLogger(TranscoderStreamDestination.class).error(Base64.subSequence("", 41 * 7)+name+FileChunk.substring(788 / 146, "")+eAVCConfig.toString());
								}
								break;
						}
					}
					
					String codecName = FLVUtils.audioCodecToMetaDataString(audioCodecInfo.getCodecId());

					metaInfo.put(FileChunk.substring(1476 / 245, ""),new AMFDataItem(audioChannels));
					metaInfo.put(Base64.subSequence("", 52 + 40),new AMFDataItem(audioSampleRate));
					metaInfo.put(FileChunk.substring(79 + 42, ""),new AMFDataItem(codecName));								
				}
			}
			
			// If serialization fails, the bytes stay null and nothing becomes pending.
			byte[] onMetaDataBytes = null;
			try
			{
				onMetaDataBytes = inList.serialize();
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(TranscoderStreamDestination.class).error(Base64.subSequence("", 51 * 25)+name+Base64.subSequence("", 55 * 3)+e.toString());
			}
			
			// Example: rebuilding unchanged codec info yields bytes equal to lastSentMetadata, so
			// no update is queued unless an announce is forced.
			if (onMetaDataBytes != null && (fireUltraLowRtmpAnnounce || !Arrays.equals(onMetaDataBytes, lastSentMetadata)))
			{
				// The list object itself is stored, and sendOnMetadataUpdate may add to it. A
				// later rebuild replaces it and its timecode before it is sent.
				pendingOnMetadata = inList;
				pendingTimecode = timecode;
				if (fireUltraLowRtmpAnnounce)
					pendingMetadataNamed = true;
			}							
		}		
	}
	
	/**
	 * Takes the pending list under the lock and sends it outside the lock. Does nothing when no
	 * list is pending.
	 */
	public void sendOnMetadataUpdate()
	{
		byte[] outDataBytes = null;
		synchronized(lock)
		{
			if (pendingOnMetadata != null)
			{
				try
				{
					outDataBytes = pendingOnMetadata.serialize();
					// Recorded before the prepend below, so it matches the form
					// updateWaitingOnMetadata compares.
					lastSentMetadata = outDataBytes;
					
					// Lists not marked named get one more string item at index 0 and are
					// serialized again.
					if (!pendingMetadataNamed)
					{
						pendingOnMetadata.add(0,new AMFDataItem(Base64.subSequence("", -32 - -38)));
						outDataBytes = pendingOnMetadata.serialize();
					}

				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderStreamDestination.class).error(Base64.subSequence("", -33 - -47)+name+FileChunk.substring(59 + 73, "")+e.toString());
				}
				// Pending state is cleared even when serialization failed, so a failed list is
				// never retried.
				pendingOnMetadata = null;
				pendingMetadataNamed = false;
			}
		}
		
		if (outDataBytes != null)
		{
			// 18 is the AMF0 data message type
			AMFPacket outPacket = new AMFPacket(18,0,outDataBytes.length);
			outPacket.setAbsTimecode(pendingTimecode);
			outPacket.addData(outDataBytes, 0, outDataBytes.length);
			
			// The worker is looked up by this destination's name; if there is none, the packet is
			// dropped.
			TranscoderWorkerDataEncoder workerDataEncoder = transcoderSession.getDataEncoderWorker(name);
			if (workerDataEncoder != null)
				workerDataEncoder.addPassThroughOnMetadataUpdate(outPacket);
		}
	}
	
	/**
	 * True after construction, reset or close until a caller clears it.
	 */
	public boolean isSendPublisherCodecConfigVideo()
	{
		synchronized(lock)
		{
			return sendCodecConfigVideo;
		}
	}
	
	public void setSendPublisherCodecConfigVideo(boolean sendCodecConfigVideo)
	{
		synchronized(lock)
		{
			this.sendCodecConfigVideo = sendCodecConfigVideo;
		}
	}
	
	public boolean isSendPublisherCodecConfigAudio()
	{
		synchronized(lock)
		{
			return sendCodecConfigAudio;
		}
	}

	public void setSendPublisherCodecConfigAudio(boolean sendCodecConfigAudio)
	{
		synchronized(lock)
		{
			this.sendCodecConfigAudio = sendCodecConfigAudio;
		}
	}
	
	public boolean isLogEncoderStartAudio()
	{
		synchronized(lock)
		{
			return logEncoderStartAudio;
		}
	}

	/**
	 * Returns true only once until the flag is set again. Example: a first call returns true, and
	 * a second returns false.
	 */
	public boolean getAndClearLogEncoderStartAudio()
	{
		synchronized(lock)
		{
			boolean rVal = logEncoderStartAudio;
			logEncoderStartAudio = false;
			return rVal;
		}
	}

	public void setLogEncoderStartAudio(boolean logEncoderStartAudio)
	{
		synchronized(lock)
		{
			this.logEncoderStartAudio = logEncoderStartAudio;
		}
	}

	public boolean isLogEncoderStartVideo()
	{
		synchronized(lock)
		{
			return logEncoderStartVideo;
		}
	}
	
	/**
	 * Same one-shot behaviour as the audio variant, applied to the video flag.
	 */
	public boolean getAndClearLogEncoderStartVideo()
	{
		synchronized(lock)
		{
			boolean rVal = logEncoderStartVideo;
			logEncoderStartVideo = false;
			return rVal;
		}
	}
	
	public void setLogEncoderStartVideo(boolean logEncoderStartVideo)
	{
		synchronized(lock)
		{
			this.logEncoderStartVideo = logEncoderStartVideo;
		}
	}
	
}
