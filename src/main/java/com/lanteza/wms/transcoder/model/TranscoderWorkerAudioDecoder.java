/*
 * Decodes the audio of a live stream for a transcoding session on a worker thread and hands each
 * decoded frame to the session's audio encoder workers. handlePacket queues packets in the session
 * audio state under the shared session lock. run pops them one at a time and calls decodePacket
 * outside the lock. On the first usable packet, decodePacket derives codec info, creates the
 * native decoder and sets up the encoders. On the first decoded frame it initializes the encoders
 * and allocates buffers, and every later frame is decoded into a ring slot whose index is reported
 * to each non-pass-through encoder. markEncoderFrameDone and incDecoderCurrentFrame feed counters
 * back so that the loop can be rescheduled.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.mp3.MP3Utils;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.stream.IMediaStream;

import java.util.Iterator;
import java.util.List;

import javazoom.jl.decoder.buffered.MP3BufferedDecoder;
import javazoom.jl.decoder.buffered.MP3HeaderData;

public class TranscoderWorkerAudioDecoder extends TranscoderWorkerBase
{
	private TranscoderStreamSourceAudio sourceAudio = null;
	private TranscoderWorkerAudioEncoder audioEncoder = null;
	private TranscoderSessionAudio sessionAudio = null;
	/**
	 * Both flags start true and are each cleared once, after the first packet that yields codec
	 * info or is a codec config, so decoder creation and encoder setup happen only once per
	 * worker.
	 */
	private boolean decoderPending = true;
	private boolean encoderPending = true;
	private int mp3Layer = 3;	// default MP3 layer, replaced by the layer read from the stream header

	/**
	 * Must run before the worker is used, because it takes the session audio object and its lock,
	 * and every synchronized block in this class relies on them.
	 */
	public void init(LiveStreamTranscoder liveStreamTranscoder, TranscoderStreamSourceAudio sourceAudio)
	{
		super.init(liveStreamTranscoder);
		this.sessionAudio = transcodingSession.getSessionAudio();
		this.lock = this.sessionAudio.getLock();
		this.sourceAudio = sourceAudio;
	}
	
	/**
	 * Native buffers are made in two steps: the buffer set is created for the session's total
	 * decoder frames, and only if that returns 0 is each buffer sized. Source type 2 gets 2048
	 * output samples and every other type gets 1024. Failures are only logged, so the caller
	 * carries on either way.
	 */
	private final void allocateBuffers(int sourceType, int channels, int sampleRate)
	{
		try
		{
			long res = 0L;
			res = nativeSession.audioDecoderBuffersCreate(nativeObj, sessionAudio.getDecoderTotalFrames());
			doNativeLogging();
			
			if (res != 0)
				WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.subSequence("", (-25 - 63)) + res);
			else
			{
				long outBufferSize = 1024;
				switch (sourceType)
				{
					case 2:
						outBufferSize = 2048;
						break;
					case 10:
						outBufferSize = 1024;
						break;
				}

				res = nativeSession.audioDecoderBuffersAllocate(nativeObj, outBufferSize, channels, sampleRate);
				doNativeLogging();
				if (res != 0)
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.substring(15*51, "") + res);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderWorkerAudioDecoder.class).error(FileChunk.substring(47*17, "") + e.toString());
		}

	}
	
	/**
	 * The implementation comes from the transcoder, except for source type 2, where the layer
	 * parsed from the stream header is passed instead. The decoder is initialized only if creation
	 * returns 0. On success, the source codec info is logged and the source is told to stop
	 * logging. Errors never propagate to decodePacket.
	 */
	private final void createDecoder(int sourceType)
	{
		try
		{
			long res = 0L;
			int implementation = liveStreamTranscoder.getDecoderAudioImplementation(sourceType);
			
			// MP3 decoder implementation is selected by the layer
			if (sourceType == 2)
				implementation = this.mp3Layer;
			
			res = nativeSession.audioDecoderCreate(nativeObj, sourceType, implementation);
			doNativeLogging();

			if (res != 0)
				WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.subSequence("", 45*31) + res);
			else
			{
				res = nativeSession.audioDecoderInitialize(nativeObj);
				doNativeLogging();
				if (res != 0)
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.subSequence("", (451/139)) + res);
				else
				{
					MediaCodecInfoAudio sourceAudioCodecInfo = sessionAudio.getCodecInfo();
					
					StringBuffer buff = new StringBuffer();
					if (sourceAudioCodecInfo != null)
					{
						buff.append(FileChunk.substring(57*59, "") + FLVUtils.audioCodecToString(sourceAudioCodecInfo.getCodecId()) + FileChunk.substring(14+14, ""));
						buff.append(Base64.subSequence("", (32 + 44)) + ((sourceAudioCodecInfo.getCodecId() == 10 || sourceAudioCodecInfo.getCodecId() == 2)?(AACUtils.profileObjectTypeToString(sourceAudioCodecInfo.getAudioObjectType())):(sourceAudioCodecInfo.getAudioObjectType()+"")) + FileChunk.substring(56 - -24, ""));
						buff.append(FileChunk.substring(740/177, "") + sourceAudioCodecInfo.getAudioSampleFrequency() + FileChunk.substring(3*3, ""));
						buff.append(Base64.subSequence("", (423/68)) + sourceAudioCodecInfo.getAudioChannels());
					}
					WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).info("" + buff.toString() + "", null, FileChunk.substring(665/171, ""), "", 200, liveStreamTranscoder.getStreamName());

					sourceAudio.setLogStop(true);
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderWorkerAudioDecoder.class).error(Base64.subSequence("", 25 - -64) + e.toString());
		}
	}
	
	@Override
	protected boolean isWorkWaiting()
	{
		// Once the worker is inactive it reports no work, whatever is still queued.
		synchronized(lock)
		{
			if (active)
				return sessionAudio.isDecoderWorkWaiting();
			else
				return false;
		}
	}
	
	public void handlePacket(IMediaStream stream, AMFPacket packet)
	{
		synchronized(lock)
		{
			// Queuing and scheduling happen under the same lock that run uses, so a packet added
			// while the loop is exiting still leads to a new run.
			sessionAudio.addPacket(new TranscoderAMFPacketHolder(packet));
			runIfNeeded();
		}
	}
	
	/**
	 * The session is told that an encoder finished a frame index, which can free a decoder slot,
	 * and the worker is then rescheduled in case it was waiting for one.
	 */
	public void markEncoderFrameDone(long frameIndex)
	{
		synchronized(lock)
		{
			sessionAudio.markEncoderFrameDone(frameIndex);
			runIfNeeded();
		}
	}
	
	public void incDecoderCurrentFrame()
	{
		synchronized(lock)
		{
			sessionAudio.incDecoderCurrentFrame();
			runIfNeeded();
		}
	}
	
	/**
	 * Each pass through the loop takes one packet under the lock and decodes it outside the lock,
	 * so producers are not blocked during native decoding. The loop ends when the worker is
	 * inactive, when more than maxCycleCount packets have been decoded in this run, when there is
	 * no free frame slot (a negative next frame), or when the queue is empty.
	 */
	@Override
	public void run()
	{
		long decoderNextFrame = -1;
		int decoderCycles = 0;
		boolean exitRunLoop = false;
		boolean decodeFrame;
		
		while(!exitRunLoop)
		{
			try
			{
				AMFPacket amfPacket = null;
				decoderNextFrame = -1;
				
				synchronized(lock)
				{
					decodeFrame = true;

					// decoderCycles counts only packets that are actually decoded, so filtered
					// packets do not use up the cycle budget.
					if (!active || decoderCycles > maxCycleCount)
						exitRunLoop = true;
					else
					{
						decoderNextFrame = sessionAudio.getDecoderNextFrame();
						
						if (decoderNextFrame < 0)
							exitRunLoop = true;
						else
						{
							TranscoderAMFPacketHolder amfh = sessionAudio.popPacket();
							if (amfh != null)
							{
								amfPacket = amfh.packet;
							
								if (amfPacket != null)
								{
									// With decoder filter 255, non-config packets are popped and
									// dropped without decoding, while codec configs always go
									// through.
									if (!FLVUtils.isAudioCodecConfig(amfPacket))
									{
										if (sessionAudio.getDecoderFilter() == 255) 
											decodeFrame = false;
									}
								}
								
								if (decodeFrame)
									decoderCycles++;
							}
							else
								exitRunLoop = true;
						}
					}

					if (exitRunLoop)
					{
						// isRunning is cleared and the worker is rescheduled while still holding
						// the lock, so work that arrived during this pass is not stranded.
						isRunning = false;
						runIfNeeded();
						break;
					}
				}
				
				// A holder with a null packet still reaches decodePacket, which does nothing for
				// null.
				if (decodeFrame)
					decodePacket(amfPacket, decoderNextFrame);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(TranscoderWorkerAudioDecoder.class).error(Base64.subSequence("", 29*63) + e.toString());
			}
		}

	}
	
	/**
	 * Only packets of type 8 are handled, and their payload must be over 2 bytes. The first byte
	 * gives the source type, and the payload starts after 1 header byte, or after 2 for type 10.
	 * The frame is written to slot decoderNextFrame % decoderTotalFrames of the native decoder.
	 */
	private final void decodePacket(AMFPacket amfPacket, long decoderNextFrame)
	{
		try
		{
			long res = 0;
			long decoderTotalFrames = sessionAudio.getDecoderTotalFrames();

			List<TranscoderWorkerAudioEncoder> audioEncoders = transcodingSession.getAudioEncoderWorkers();
			
			boolean sendPacket = true;
			int sourceType;

			
			if (amfPacket != null)
			{
				if (amfPacket.getType() == 8)
				{
					// Pass-through encoders get the raw packet here. If every encoder is
					// pass-through, the frame is counted as sent and all encoders are marked done
					// at once so the slot is freed, and decoding is skipped, although codec info
					// below is still parsed.
					if (sessionAudio.getPassThroughCount() > 0)
					{
						int encoderCount = 0;
						Iterator<TranscoderWorkerAudioEncoder> audioEncoderWorkers = audioEncoders.iterator();
						while(audioEncoderWorkers.hasNext())
						{
							TranscoderWorkerAudioEncoder audioEncoderWorker = audioEncoderWorkers.next();

							if (audioEncoderWorker.isPassThrough())
								audioEncoderWorker.addPassThroughPacket(amfPacket);
							else
								encoderCount++;
						}
						
						if (encoderCount == 0)
						{
							synchronized(lock)
							{
								sessionAudio.incDecoderSentFrames();
								sessionAudio.markEncoderAllFramesDone();
							}
							
							sendPacket = false;
						}
					}
					
					boolean isCodecConfig = FLVUtils.isAudioCodecConfig(amfPacket);
					byte[] dataBuffer = amfPacket.getData();
					int dataBufferSize = amfPacket.getSize();
					
					if (dataBufferSize > 2)
					{
						long timeCode = amfPacket.getAbsTimecode();

						sourceType = FLVUtils.getAudioCodec(dataBuffer[0]);
						int dataStart = 1;
						
						// AAC packets carry an extra packet type byte
						if (sourceType == 10)
						{
							dataStart = 2;
						}

						int channels = 0;
						int sampleRate = 0;
						
						boolean update = false;
						
						// A codec config always sets update, even when the AAC config cannot be
						// parsed, so the decoder is still created and sent the config.
						if (isCodecConfig)
						{
							update = true;
							
							if (sourceType == 10)
							{
								AACFrame aacFrame = AACUtils.decodeAACCodecConfig(dataBuffer, dataStart);
								
								if (aacFrame != null)
								{
									// The stored codec config is the payload after the header
									// bytes, for example 4 bytes for a 6-byte packet with
									// dataStart 2.
									byte configData[] = new byte[amfPacket.getSize() - dataStart];
									System.arraycopy(dataBuffer, dataStart, configData, 0, configData.length);
		
									MediaCodecInfoAudio audioCodecInfo = new MediaCodecInfoAudio();
									audioCodecInfo.setCodecId(10);
									audioCodecInfo.setAudioObjectType(aacFrame.getProfileObjectType());
									audioCodecInfo.setAudioSamplesPerFrame(aacFrame.getSampleCount());
									audioCodecInfo.setAudioChannels(aacFrame.getChannels());
									audioCodecInfo.setAudioSampleFrequency(aacFrame.getSampleRate());
									audioCodecInfo.setCodecConfig(configData);
									
									sessionAudio.setCodecInfo(audioCodecInfo);
									liveStreamTranscoder.notifySessionAudioDecodeCodecInfo(audioCodecInfo);
								}
							}
						}
						else if (decoderPending || encoderPending)
						{
							switch (sourceType)
							{
								case 2:
									// At least 5 bytes are needed so that the 4 header bytes after
									// the tag byte can be copied. If no header syncs, update stays
									// false and a later packet is tried.
									if (amfPacket.getSize() >= 5)
									{
										byte head[] = new byte[4];
										
										MP3HeaderData hdr = new MP3HeaderData();
										System.arraycopy(amfPacket.getData(), 1, head, 0, 4);
										int lHeader = MP3BufferedDecoder.syncHeader((byte)0, head, hdr);
										if (lHeader != 0)
										{
											MP3BufferedDecoder.decodeHeader(lHeader, 0, hdr);
											
											int chCount = 2;
											
											// Mode 3 gives one channel, and every other mode gives
											// two.
											switch(hdr.h_mode)
											{
												case 0:
													chCount = 2;
													break;
												case 1: 
													chCount = 2; 
													break;
												case 2: 
													chCount = 2;
													break;
												case 3: 
													chCount = 1;
													break;
											}

											MediaCodecInfoAudio audioCodecInfo = new MediaCodecInfoAudio();
											audioCodecInfo.setCodecId(2);
											audioCodecInfo.setAudioObjectType(MP3Utils.layerToObjectType(hdr.h_layer));
											audioCodecInfo.setAudioSamplesPerFrame(MP3BufferedDecoder.samples_per_frame(hdr));
											audioCodecInfo.setAudioChannels(chCount);
											audioCodecInfo.setAudioSampleFrequency(MP3BufferedDecoder.frequency(hdr));
											
											// The parsed layer replaces the default, so
											// createDecoder picks the implementation that matches
											// the stream.
											mp3Layer = hdr.h_layer;
											
											sessionAudio.setCodecInfo(audioCodecInfo);
											liveStreamTranscoder.notifySessionAudioDecodeCodecInfo(audioCodecInfo);
											update = true;
										}
									}
									break;
								// Types 7 and 8 get fixed codec info of 1 channel at 16000 Hz with
								// 1024 samples per frame, because nothing is parsed from their
								// packets.
								case 7:
								case 8:
									update = true;

									MediaCodecInfoAudio audioCodecInfo = new MediaCodecInfoAudio();
									audioCodecInfo.setCodecId(sourceType);
									audioCodecInfo.setAudioObjectType(0);
									audioCodecInfo.setAudioSamplesPerFrame(1024);
									audioCodecInfo.setAudioChannels(1);
									audioCodecInfo.setAudioSampleFrequency(16000);
									
									sessionAudio.setCodecInfo(audioCodecInfo);
									liveStreamTranscoder.notifySessionAudioDecodeCodecInfo(audioCodecInfo);
									break;
								case 11:
									update = true;

									audioCodecInfo = new MediaCodecInfoAudio();
									audioCodecInfo.setCodecId(11);
									audioCodecInfo.setAudioObjectType(1);
									audioCodecInfo.setAudioSamplesPerFrame(320);
									audioCodecInfo.setAudioChannels(1);
									audioCodecInfo.setAudioSampleFrequency(16000);
									
									sessionAudio.setCodecInfo(audioCodecInfo);
									liveStreamTranscoder.notifySessionAudioDecodeCodecInfo(audioCodecInfo);
									break;
								default:
									break;
							}
						}
						
						if (sendPacket)
						{
							if (update)
							{
								if (decoderPending)
								{
									// The decoder is created only when at least one encoder needs
									// decoded audio, yet decoderPending is cleared either way, so
									// later packets do not try again.
									if (sessionAudio.getEncoderCount() > 0)
									{
										// create decoder
										createDecoder(sourceType);
										
										// send codec config
										if (isCodecConfig)
										{
											res = nativeSession.audioDecoderDecodeCodecConfig(nativeObj, dataBuffer, dataStart, dataBufferSize - dataStart);
											doNativeLogging();
											if (res != 0)
											{
												WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.subSequence("", 25*37) + res);
												// An early return here leaves encoderPending set, so
												// encoder setup is retried on the next packet that
												// sets update.
												return;
											}
										}
									}
									decoderPending = false;
								}
								
								if (encoderPending)
								{
									// setupEncoder is called on every encoder, pass-through ones
									// included.
									for(TranscoderWorkerAudioEncoder audioEncoder:audioEncoders)
									{
										audioEncoder.setupEncoder();
									}
									encoderPending = false;
								}
							}
							
							// Decoding needs a non-config packet, a created decoder, set-up
							// encoders and at least one encoder.
							if (!isCodecConfig && !decoderPending && !encoderPending && sessionAudio.getEncoderCount() > 0)
							{
								// check first frame
								
								long firstFrameDecoded = 0;
								
								firstFrameDecoded = nativeSession.audioDecoderIsFirstFrameDecoded(nativeObj);
								doNativeLogging();
								if (firstFrameDecoded == 0)
								{
									res = 0;

									// For these types the decoder is started from a synthetic
									// 9-byte block instead of the packet. The timescale defaults
									// to 8000 and is replaced by the audio track timescale of the
									// source RTP stream when one is found.
									if (sourceType == 7 || sourceType == 8)
									{
										// config block: 1 byte marker, 4 bytes timescale, 4 bytes channel count
										byte[] audioConfigData = new byte[1+4+4];
										int audioConfigDataOffset = 0;
										int timescale = 8000;
										int configChannels = 1;
										
										String streamName = liveStreamTranscoder.getStreamName();
										if (streamName != null)
										{
											IMediaStream srcStream = liveStreamTranscoder.getAppInstance().getStreams().getStream(streamName);
											if (srcStream != null)
											{
												RTPStream rtpStream = srcStream.getRTPStream();
												if (rtpStream != null)
												{
													RTPTrack audioTrack = rtpStream.getAudioTrack();
													if (audioTrack != null)
														timescale = audioTrack.getTimescale(); 
												}
											}
										}
										
										audioConfigData[audioConfigDataOffset++] = (byte)1;
										BufferUtils.intToByteArray(timescale, audioConfigData, audioConfigDataOffset, 4);
										audioConfigDataOffset+=4;
										BufferUtils.intToByteArray(configChannels, audioConfigData, audioConfigDataOffset, 4);
										
										res = nativeSession.audioDecoderDecodeFirstFrame(nativeObj, audioConfigData, 0, audioConfigData.length);
									}
									else
										res = nativeSession.audioDecoderDecodeFirstFrame(nativeObj, dataBuffer, dataStart, dataBufferSize - dataStart);
									
									doNativeLogging();
									
									if (res != 0)
									{
										WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.subSequence("", 49 + 82) + res);
										return;
									}
									else
									{
										firstFrameDecoded = nativeSession.audioDecoderIsFirstFrameDecoded(nativeObj);
										// If the decoder still has no first frame, the packet is
										// dropped without being counted as sent.
										if (firstFrameDecoded == 0)
											return;

										// The sample rate and channel count reported by the native
										// decoder, not the parsed codec info, initialize the
										// encoders and size the buffers, so this happens once,
										// after the first frame.
										TranscoderLongByReference sampleRateRef = new TranscoderLongByReference();
										nativeSession.audioDecoderGetSampleRate(nativeObj, sampleRateRef);
										doNativeLogging();
										sampleRate = (int)sampleRateRef.value;

										TranscoderLongByReference channelsRef = new TranscoderLongByReference();
										nativeSession.audioDecoderGetChannels(nativeObj, channelsRef);
										doNativeLogging();
										channels = (int)channelsRef.value;

										Iterator<TranscoderWorkerAudioEncoder> _audioEncoders = audioEncoders.iterator();
										while(_audioEncoders.hasNext())
										{
											TranscoderWorkerAudioEncoder _audioEncoder = _audioEncoders.next();
											_audioEncoder.initializeEncoder(channels, sampleRate);
										}
										
										allocateBuffers(sourceType, channels, sampleRate);
									}
								}
								
								// After a successful first-frame decode, the same packet is also
								// decoded as a normal frame.
								if (firstFrameDecoded != 0)
								{
									// The modulo maps the increasing frame index onto the ring of
									// decoder buffers: for example, frame 13 with 8 total frames
									// goes to slot 5.
									res = nativeSession.audioDecoderDecodeFrame(nativeObj, dataBuffer, dataStart, dataBufferSize - dataStart, timeCode, decoderNextFrame % decoderTotalFrames);
									doNativeLogging();
									
									if (res != 0)
										WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.subSequence("", -15 - 25) + res);
									else
									{
										synchronized(lock)
										{
											sessionAudio.incDecoderSentFrames();
											
											// Each non-pass-through encoder gets its own
											// decoded-frame entry for the same index, and the
											// count is recorded per frame index only when at least
											// one entry was queued.
											int frameCounter = 0;
											
											Iterator<TranscoderWorkerAudioEncoder> _audioEncoders = audioEncoders.iterator();
											while(_audioEncoders.hasNext())
											{
												TranscoderWorkerAudioEncoder audioEncoder = _audioEncoders.next();
												
												if (audioEncoder.isPassThrough())
													continue;
												
												frameCounter++;
												
												TranscoderDecodedFrame decodedFrame = new TranscoderDecodedFrame();
												decodedFrame.decoderNextFrame = decoderNextFrame;
												audioEncoder.addEncoderFrame(decodedFrame);
											}
											
											if (frameCounter > 0)
												sessionAudio.addEncoderFrameCounter(decoderNextFrame, frameCounter);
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
			// Any exception drops this packet only, and run goes on with the next one.
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.subSequence("", 25 * 25) + e.toString());
			e.printStackTrace();
		}
	}
}
