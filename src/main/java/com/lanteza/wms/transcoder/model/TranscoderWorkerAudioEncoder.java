/*
 * Encodes decoded audio frames for one transcoder destination, or forwards pass-through and
 * pre-sorted audio unchanged, and delivers the result to the destination's publisher or to the
 * session's packet sorter. The three add methods queue work under the session audio lock, and run
 * drains that queue, feeds decoded frames to the native encoder and sends each output packet.
 * Before the first encoded frame that follows a codec-config request, a codec config packet is
 * built and sent first. init must run first, then setupEncoder to obtain the native encoder
 * handle, then initializeEncoder to configure it. The native encoder's output packets drive the
 * codec info and config that this worker sends.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.rtp.depacketizer.RTPPacketFragment;
import com.lanteza.wms.stream.publish.Publisher;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * Acts as the sorter sender, so packet sorter holders created here come back through
 * sendSorterHolder once the sorter releases them.
 */
public class TranscoderWorkerAudioEncoder extends TranscoderWorkerBase implements ITranscoderWorkerSorterSender
{

	private String destinationName = null;

	private TranscoderStreamDestinationAudio streamDestination = null;

	private TranscoderSessionAudio sessionAudio = null;

	private TranscoderSessionDestination sessionDestination = null;
	private TranscoderVideoFrameSize frameSize = null;

	private TranscoderWorkerAudioDecoder audioDecoderWorker = null;

	/**
	 * Native encoder handle; stays -1 until setupEncoder gets a handle from audioEncoderAdd, and
	 * it is passed to every later native encoder call.
	 */
	private long encoderHandle = -1;

	/**
	 * Work queue of holders, each filled from one add method; it is guarded by lock and drained in
	 * arrival order by run.
	 */
	private List<TranscoderEncodeFrameHolder> frameQueue = new LinkedList<TranscoderEncodeFrameHolder>();

	private boolean passThrough = false;

	private int codecId = -1;

	/**
	 * Encoder headers joined as one blob by initializeEncoder; stays null for pass-through or when
	 * a setup step fails, and is used only for Vorbis codec info.
	 */
	private byte[] codecConfig = null;
	private int channels = 0;
	private int sampleRate = 0;

	private TranscoderSessionAudioEncode audioEncode = null;

	/**
	 * Cleared after the first pass-through packet so the MP3 layer check runs once.
	 */
	private boolean firstPacket = true;
	
	/**
	 * Gathers the destination name, its session objects and the codec id; lock comes from the
	 * session audio, so queue access is serialized with whatever else shares that lock.
	 */
	public void init(LiveStreamTranscoder ltc, TranscoderStreamDestinationAudio streamDestination)
	{
		super.init(ltc);
		
		this.destinationName = streamDestination.getDestination().getName();

		this.sessionAudio = transcodingSession.getSessionAudio();

		this.sessionDestination = transcodingSession.getSessionDestination(destinationName);

		this.lock = sessionAudio.getLock();

		this.passThrough = streamDestination.isPassTrough();

		this.streamDestination = streamDestination;

		this.audioDecoderWorker = transcodingSession.getAudioDecoderWorker();

		this.codecId = streamDestination.getCodec();
		this.audioEncode = sessionAudio.getEncode(destinationName);
	}
	
	/**
	 * Stores channels and sampleRate, which the timecode and codec info code uses later. Each
	 * native step returns 0 on success; any other value logs and stops the remaining steps, so a
	 * failed step leaves codecConfig unset.
	 */
	public void initializeEncoder(int channels, int sampleRate)
	{
		long ret = 0;

		try
		{
			this.channels = channels;
			this.sampleRate = sampleRate;
			
			/*
			 * If this is not a pass through destination set up the encoder
			 */
			if (!streamDestination.isPassTrough())
			{
				ret = this.nativeSession.audioEncoderSetSampleRate(this.nativeObj, encoderHandle, sampleRate);

				doNativeLogging();
				if (ret != 0)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.subSequence("", -19 - 42) + destinationName + FileChunk.substring(178 / 53, "") + ret);
					return;
				}

				ret = this.nativeSession.audioEncoderSetChannels(this.nativeObj, encoderHandle, channels);
				doNativeLogging();
				if (ret != 0)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.substring(320 / 51, "") + destinationName + Base64.subSequence("", 19 * 21) + ret);
					return;
				}

				// The quality is fixed at 1.00 for every destination, and the bitrate comes from
				// the destination.
				ret = this.nativeSession.audioEncoderSetQuality(this.nativeObj, encoderHandle, 1.00);
				doNativeLogging();
				if (ret != 0)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.subSequence("", 551 / 140) + destinationName + FileChunk.substring(66 + 9, "") + ret);
					return;
				}

				ret = this.nativeSession.audioEncoderSetBitrate(this.nativeObj, encoderHandle, streamDestination.getBitrate());
				doNativeLogging();
				if (ret != 0)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.substring(62 - -4, "") + destinationName + FileChunk.substring(43 - -42, "") + ret);
					return;
				}

				ret = this.nativeSession.audioEncoderInitialize(this.nativeObj, encoderHandle);
				doNativeLogging();
				if (ret != 0)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.substring(61 * 19, "") + destinationName + FileChunk.substring(44 - -5, "") + ret);
					return;
				}

				List<TranscoderPacket> streams = new ArrayList<TranscoderPacket>();
				this.nativeSession.audioEncoderGetHeaders(nativeObj, encoderHandle, streams);
				doNativeLogging();

				int len = 0;
				int i = 0;
				for (TranscoderPacket packet : streams)
				{
					len = len + (int) packet.len;
					i++;
				}

				// Layout is 0x02, then the low byte of the first and second header lengths, then
				// all headers back to back; for headers of 30, 80 and 3000 bytes the array is 3113
				// bytes long and starts 2, 30, 80.
				if (len > 0)
				{
					codecConfig = new byte[len + 3];
					int pos = 3;
					for (TranscoderPacket packet : streams)
					{
						System.arraycopy(packet.buffer, 0, codecConfig, pos, (int) packet.len);
						pos = pos + (int) packet.len;
					}

					codecConfig[0] = (byte) 0x02;
					codecConfig[1] = (byte) (streams.get(0).len & 0xFF);
					codecConfig[2] = (byte) (streams.get(1).len & 0xFF);

					
					// notify audio destination of codec config update
					synchronized (lock)
					{
						TranscoderSessionAudioEncode aeData = sessionAudio.getEncode(destinationName);
						if (aeData != null)
						{
							aeData.setAudioPrivateData(codecConfig);
							aeData.setEncoderAudioInfo(channels, sampleRate);
						}
					}

				}

			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.substring(19 * 17, "") + destinationName + FileChunk.substring(31 * 47, "") + ret);
		}
	}

	/**
	 * Creates the native encoder for non-pass-through destinations and records its handle. The
	 * encode entry is marked set up and listeners are notified even on pass-through or failure,
	 * because those two calls sit outside the try.
	 */
	public void setupEncoder()
	{
		long ret = 0;

		try
		{
			if (!this.streamDestination.isPassTrough())
			{
				// setup encoders
				TranscoderLongByReference encoderHandleRef = new TranscoderLongByReference();
				ret = this.nativeSession.audioEncoderAdd(this.nativeObj, streamDestination.getCodec(), 0, encoderHandleRef);

				if (ret != 0)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.substring(41 * 55, "") + ret);
				}
				else
				{
					this.encoderHandle = encoderHandleRef.value;
					
					// Registers the handle with the session's log context so native log output can
					// be tied to this destination.
					transcodingSession.addLogContextMap(Base64.subSequence("", 39 * 55) +this.encoderHandle, destinationName);

					doNativeLogging();
				}
			}

		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.substring(84 + 59, "") + destinationName + FileChunk.substring(180 / 58, "") + ret);
		}

		this.audioEncode.setSetup(true);
		this.liveStreamTranscoder.notifySessionAudioEncodeSetup(this.audioEncode);

	}
	
	/**
	 * Builds a single log line from the destination, the bitrate and, when present, the codec
	 * info. It is written only while getAndSetLogStop returns false.
	 */
	private final void logCodecInfo()
	{
		// log codec information
		MediaCodecInfoAudio codecInfo = audioEncode.getCodecInfo();
		StringBuffer logMessage = new StringBuffer();
		logMessage.append(Base64.subSequence("", 78 + 110) + destinationName + Base64.subSequence("", 614 / 160));
		logMessage.append(FileChunk.substring(821 / 191, "") + streamDestination.getBitrate() + FileChunk.substring(-61 - -49, ""));
		if (codecInfo != null)
		{
			logMessage.append(FileChunk.substring(1390 / 205, "") + FLVUtils.audioCodecToString(codecInfo.getCodecId()) + Base64.subSequence("", 45 * 13));
			logMessage.append(FileChunk.substring(3 * 61, ""));
			// The object type is shown as a profile name only for codec ids 10 and 2, and as a
			// plain number for every other codec.
			if (codecInfo.getCodecId() != 10 && codecInfo.getCodecId() != 2)
				logMessage.append(codecInfo.getAudioObjectType() + "");
			else
				logMessage.append(AACUtils.profileObjectTypeToString(codecInfo.getAudioObjectType()));
			logMessage.append(Base64.subSequence("", -33 - -9));

			logMessage.append(FileChunk.substring(-27 - 14, "") + codecInfo.getAudioSampleFrequency() + FileChunk.substring(5 * 5, ""));
			logMessage.append(FileChunk.substring(56 - -16, "") + codecInfo.getAudioChannels());
		}
		if (!this.streamDestination.getAndSetLogStop())
			WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).info(logMessage.toString() + "", null, FileChunk.substring(63 * 51, ""), "", 200, this.liveStreamTranscoder.getStreamName());
	}

	/**
	 * The three add methods wrap their argument in a holder, queue it and call runIfNeeded, all
	 * under lock so enqueueing and scheduling are seen together.
	 */
	public void addSorterPacket(TranscoderPacketSorterHolder packet)
	{
		synchronized (lock)
		{
			this.frameQueue.add(new TranscoderEncodeFrameHolder(packet));
			this.runIfNeeded();
		}
	}

	public void addPassThroughPacket(AMFPacket packet)
	{
		synchronized (lock)
		{
			this.frameQueue.add(new TranscoderEncodeFrameHolder(packet));
			this.runIfNeeded();
		}
	}

	public void addEncoderFrame(TranscoderDecodedFrame encoderFrame)
	{
		synchronized (lock)
		{
			this.frameQueue.add(new TranscoderEncodeFrameHolder(encoderFrame));
			this.runIfNeeded();
		}
	}

	/**
	 * Reports no work once the worker is inactive, even if frames remain queued.
	 */
	@Override
	protected boolean isWorkWaiting()
	{
		synchronized (lock)
		{
			if (!active)
				return false;

			return this.frameQueue.size() > 0;
		}
	}

	public String getName()
	{
		return this.destinationName;
	}

	public void setName(String name)
	{
		this.destinationName = name;
	}

	/**
	 * With a packet sorter, the packet is wrapped in a holder of type 8 (the FLV audio tag type)
	 * and returns later through sendSorterHolder. Otherwise it goes straight to the publisher
	 * under the destination lock. The result is true unless an exception is thrown, even when no
	 * publisher exists.
	 */
	public boolean sendPassThroughPacket(AMFPacket packet)
	{
		boolean retVal = false;
		try
		{
			TranscoderPacketSorterSession packetSorterSession = this.transcodingSession.getPacketSorter();
			if (packetSorterSession != null)
			{
				TranscoderPacketSorterHolder holder = new TranscoderPacketSorterHolder(this, 8, packet.getAbsTimecode());
				holder.addFragment(packet.getData(), 0, packet.getSize());
				packetSorterSession.addAudioPacket(this.destinationName, holder);
			}
			else
			{
				synchronized (sessionDestination.getLock())
				{
					Publisher publisher = this.sessionDestination.getPublisher();
					if (publisher != null)
					{
						publisher.addAudioData(packet.getData(), 0, packet.getSize(), packet.getAbsTimecode());
					}
				}
			}

			retVal = true;

			// On the first non-config packet, MP3 audio below layer 3 only triggers a warning and
			// is still forwarded.
			if (firstPacket)
			{
				if (!FLVUtils.isAudioCodecConfig(packet))
				{
					if (FLVUtils.getAudioCodec(packet) == 2)
					{
						int layer = FLVUtils.getAudioMP3Layer(packet);
						if (layer < 3)
						{
							WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.substring(15 * 13, "") + destinationName + Base64.subSequence("", 63 - -39) + layer + Base64.subSequence("", 22 + 62));
						}
					}
				}
				firstPacket = false;
			}

		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.subSequence("", 18 + 20) + destinationName + FileChunk.substring(106 + 100, "") + e.toString());
		}

		return retVal;
	} 

	/**
	 * Writes each fragment of a holder released by the sorter to the publisher in list order. It
	 * does nothing when the destination has no publisher.
	 */
	public boolean sendSorterHolder(TranscoderPacketSorterHolder packet)
	{
		boolean retVal = false;

		try
		{
			synchronized (sessionDestination.getLock())
			{
				Publisher publisher = this.sessionDestination.getPublisher();
				if (publisher != null)
				{
					// fetch fragments and add to stream
					publisher.startAudioData(packet.fragmentList.size(), packet.packetTimecode);
					for (RTPPacketFragment aacFragment : (List<RTPPacketFragment>) (List) packet.fragmentList.getFragmentsInternal())
					{
						publisher.addAudioDataInc(aacFragment.getBuffer(), aacFragment.getOffset(), aacFragment.getLen());
					}

				}
			}
			retVal = true;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.subSequence("", 51 * 9) + destinationName + Base64.subSequence("", 4 - 19) + e.toString());
		}

		return retVal;
	}

	public boolean sendAACFrame(TranscoderPacket packet)
	{
		return this.sendAACFrame(packet, null);
	}
	
	/**
	 * Sends an encoded AAC frame wrapped in an FLV audio tag. With no aacFrame, the packet buffer
	 * is used after its first 7 bytes (the ADTS header that AACUtils.decodeFrame reads), behind a
	 * 2-byte 0xAF 0x01 raw-frame header. A caller-supplied aacFrame is sent whole with no extra
	 * header. Packets of 7 bytes or fewer are rejected in either case.
	 */
	public boolean sendAACFrame(TranscoderPacket packet, byte[] aacFrame)
	{
		boolean retVal = false;

		try
		{
			if (packet.buffer == null || packet.len <= 0 || packet.len <= 7)
			{
				return retVal;
			}

			byte[] header = null;
			int payloadOffset = 0;
			int payloadLength = 0;
			if (aacFrame == null)
			{
				aacFrame = packet.buffer;
				payloadOffset = 7;
				payloadLength = (int) packet.len - payloadOffset;
				header = new byte[2];
				header[0] = (byte) 0xAF;
				header[1] = (byte) 0x01;
			}
			else
			{
				payloadLength = aacFrame.length;
			}

			// Scales the packet timecode by 1000/sampleRate: 44100 at 44100 Hz gives (441000000 +
			// 5) / 441000 = 1000. A zero sampleRate throws here and is caught by the outer catch,
			// giving false.
			long timecode = (packet.timecode * 10000 + 5L) / ((long) (10 * sampleRate));

			try
			{
				TranscoderPacketSorterSession packetSorterSession = this.transcodingSession.getPacketSorter();
				if (packetSorterSession != null)
				{

					TranscoderPacketSorterHolder holder = new TranscoderPacketSorterHolder(this, 8, timecode);
					if (header != null)
						holder.addFragment(header, 0, header.length);
					holder.addFragment(aacFrame, payloadOffset, payloadLength);
					packetSorterSession.addAudioPacket(this.destinationName, holder);
				}
				else
				{
					synchronized (sessionDestination.getLock())
					{
						Publisher publisher = this.sessionDestination.getPublisher();

						if (publisher != null)
						{
							// The declared size covers the header and payload, matching the two
							// incremental writes that follow.
							publisher.startAudioData(payloadLength + (header == null ? 0 : header.length), timecode);
							if (header != null)
								publisher.addAudioDataInc(header, 0, header.length);
							publisher.addAudioDataInc(aacFrame, payloadOffset, payloadLength);
						}
					}
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(TranscoderSession.class).error(FileChunk.substring(358 / 77, "") + destinationName + FileChunk.substring(444 / 101, "") + e.toString());
			}

			// Still true when the inner catch has logged a delivery failure, so callers only see
			// false for rejected packets or errors outside delivery.
			retVal = true;

		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.subSequence("", -39 - -8) + destinationName + FileChunk.substring(51 - 22, "") + e.toString());
			e.printStackTrace();
		}

		return retVal;
	}

	/**
	 * Sends one Vorbis packet behind a 1-byte header whose high nibble is 9, the codec id used for
	 * Vorbis in this class. It uses the same timecode scaling and sorter-or-publisher routing as
	 * sendAACFrame.
	 */
	public boolean sendVorbisFrame(TranscoderPacket packet)
	{
		boolean retVal = false;

		try
		{
			if (packet.buffer == null || packet.len <= 0)
				return retVal;

			byte[] header = new byte[1];
			header[0] = (byte) 0x90;

			long timecode = (packet.timecode * 10000 + 5L) / ((long) (10 * sampleRate));

			try
			{
				TranscoderPacketSorterSession packetSorterSession = this.transcodingSession.getPacketSorter();
				if (packetSorterSession != null)
				{
					TranscoderPacketSorterHolder holder = new TranscoderPacketSorterHolder(this, 8, timecode);

					holder.addFragment(header, 0, 1);
					holder.addFragment(packet.buffer, 0, (int) packet.len);
					packetSorterSession.addAudioPacket(this.destinationName, holder);
				}
				else
				{
					synchronized (sessionDestination.getLock())
					{
						Publisher publisher = this.sessionDestination.getPublisher();
						if (publisher != null)
						{
							publisher.startAudioData((int) (packet.len + 1), timecode);
							publisher.addAudioDataInc(header, 0, 1);
							publisher.addAudioDataInc(packet.buffer, 0, (int) packet.len);
						}
					}

				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.subSequence("", -51 - 19) + destinationName + FileChunk.substring(1357 / 248, "") + e.toString());
			}

			retVal = true;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.subSequence("", 514 / 159) + destinationName + Base64.subSequence("", 10 + 25) + e.toString());
		}

		return retVal;
	}

	/**
	 * Publishes codec info for codec 9 with the stored channels, sample rate and, if available,
	 * the joined encoder headers. Unlike the AAC path, it sends no config packet to the stream
	 * itself.
	 */
	public boolean sendVorbisCodecConfig(TranscoderPacket packet)
	{
		boolean retVal = false;
		try
		{
			MediaCodecInfoAudio codecInfo = new MediaCodecInfoAudio();
			codecInfo.setCodecId(9);
			codecInfo.setAudioChannels(this.channels);
			codecInfo.setAudioSampleFrequency(sampleRate);
			if (codecConfig != null)
			{
				codecInfo.setCodecConfig(this.codecConfig);
			}

			long timecode = (packet.timecode * 10000 + 5L) / ((long) (10 * sampleRate));

			this.audioEncode.setCodecInfo(codecInfo);
			this.sessionDestination.updateEncodeCodecInfoAudio(timecode, codecInfo);
			this.liveStreamTranscoder.notifySessionAudioEncodeCodecInfo(audioEncode, codecInfo);

			// log codec configuration info
			this.logCodecInfo();

			retVal = true;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(FileChunk.substring(33 - 35, "") + this.destinationName + FileChunk.substring(43 * 43, "") + e.toString());
		}

		return retVal;
	}

	/**
	 * Parses the encoded packet as an AAC frame to derive the 2-byte codec config and the profile,
	 * then publishes codec info and sends an FLV sequence-header tag (0xAF 0x00 plus config).
	 * Returns false when the frame does not parse.
	 */
	public boolean sendAACCodecConfig(TranscoderPacket packet)
	{
		boolean retVal = false;
		try
		{
			if (packet.buffer == null)
				return retVal;

			AACFrame aacFrame = AACUtils.decodeFrame(packet.buffer, 0L);
			if (aacFrame != null)
			{

				byte[] codecConfig = new byte[2];
				AACUtils.encodeAACCodecConfig(aacFrame, codecConfig, 0);

				MediaCodecInfoAudio codecInfo = new MediaCodecInfoAudio();
				codecInfo.setCodecId(10);
				codecInfo.setAudioChannels(this.channels);
				codecInfo.setAudioSampleFrequency(sampleRate);
				codecInfo.setAudioObjectType(aacFrame.getProfileObjectType());
				codecInfo.setCodecConfig(codecConfig);

				long timecode = (packet.timecode * 10000 + 5L) / ((long) (10 * sampleRate));

				this.audioEncode.setCodecInfo(codecInfo);
				this.sessionDestination.updateEncodeCodecInfoAudio(timecode, codecInfo);
				this.liveStreamTranscoder.notifySessionAudioEncodeCodecInfo(audioEncode, codecInfo);
				this.logCodecInfo();

				// send codec config
				byte[] frame = new byte[2 + codecConfig.length];
				frame[0] = (byte) 0xAF;
				frame[1] = (byte) 0x00;
				System.arraycopy(codecConfig, 0, frame, 2, codecConfig.length);
				// With a supplied frame, sendAACFrame adds no header and sends the frame at this
				// packet's timecode, but it still requires the packet itself to be longer than 7
				// bytes.
				this.sendAACFrame(packet, frame);

				retVal = true;
			}

		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(FileChunk.substring(895 / 177, "") + this.destinationName + FileChunk.substring(16 - 2, "") + e.toString());
			e.printStackTrace();
		}

		return retVal;
	}

	public void setPublishCodec(int codecId)
	{
		synchronized (sessionDestination.getLock())
		{
			Publisher publisher = this.sessionDestination.getPublisher();
			if (publisher != null)
			{
				publisher.getStream().setPublishAudioCodecId(codecId);
			}
		}
	}

	
	/**
	 * Drains the queue on the worker thread, taking at most maxCycleCount + 1 holders per call. It
	 * returns as soon as the worker is inactive, the cap is passed or the queue is empty. The
	 * outer loop restarts draining after an unexpected exception instead of leaving the method.
	 */
	public void run()
	{
		int cycleCount = 0;
		// Read once per run, so each decoded frame index is reduced modulo this count.
		long totalFrames = sessionAudio.getDecoderTotalFrames();

		while (true)
		{
			try
			{
				while (true)
				{
					TranscoderEncodeFrameHolder encodeHolder = null;

					synchronized (lock)
					{
						boolean isDone = false;

						if (!active || cycleCount > maxCycleCount)
						{
							isDone = true;
						}
						else if (frameQueue.size() > 0)
						{
							encodeHolder = frameQueue.remove(0);
							cycleCount++;
						}
						else
						{
							isDone = true;
						}

						if (isDone == true)
						{
							// isRunning is cleared before runIfNeeded, so that call sees the
							// worker as stopped.
							this.isRunning = false;
							this.runIfNeeded();
							return;
						}

					}

					if (encodeHolder.encoderNextFrame != null)
					{
						try
						{
							boolean isCodecSent = false;

							List<TranscoderPacket> streams = new ArrayList<TranscoderPacket>();
							this.nativeSession.audioEncoderAddSampleBuffer(this.nativeObj, encoderHandle, encodeHolder.encoderNextFrame.decoderNextFrame % totalFrames, streams);
							doNativeLogging();

							for (TranscoderPacket packet : streams)
							{
								// The flag is checked per packet. Success clears it, and the same
								// packet is then also sent as a frame. A failed config send leaves
								// the flag set and drops that packet, so the next packet retries.
								// Codecs other than 10 and 9 just clear it.
								isCodecSent = sessionDestination.isSendPublisherCodecConfigAudio();
								if (isCodecSent)
								{
									this.setPublishCodec(this.codecId);
									switch (this.codecId)
									{
										case 10 :
											if (this.sendAACCodecConfig(packet))
												isCodecSent = false;
											break;
										case 9 :
											if (this.sendVorbisCodecConfig(packet))
												isCodecSent = false;
											break;
										default :
											isCodecSent = false;
									}
									sessionDestination.setSendPublisherCodecConfigAudio(isCodecSent);
								}

								if (!isCodecSent)
								{
									switch (this.codecId)
									{
										case 10 :
											this.sendAACFrame(packet);
											break;
										case 9 :
											this.sendVorbisFrame(packet);
											break;
									}
								}
							}
						}
						catch (Exception e)
						{
							WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).error(Base64.subSequence("", 61 * 23) + destinationName + Base64.subSequence("", 633 / 209) + e.toString());
						}
						// Runs after the try/catch, so the decoder is told the frame is done even
						// when encoding or sending failed.
						audioDecoderWorker.markEncoderFrameDone(encodeHolder.encoderNextFrame.decoderNextFrame);
					}
					
					if (encodeHolder.packet != null)
					{
						this.sendPassThroughPacket(encodeHolder.packet);
					}

					if (encodeHolder.sorterHolder != null)
					{
						this.sendSorterHolder(encodeHolder.sorterHolder);
					}
					
					// Called after every holder, whatever kind it was.
					this.sessionDestination.sendOnMetadataUpdate();
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).error(FileChunk.substring(720 / 239, "") + e.toString());
				e.printStackTrace();
			}
		}
	}

	public boolean isPassThrough()
	{
		return passThrough;
	}


}
