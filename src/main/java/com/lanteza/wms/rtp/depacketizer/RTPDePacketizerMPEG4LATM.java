/*
 * Splits each RTP audio payload into access units, using either LATM length prefixes or a fixed
 * frame length, and writes each unit as its own packet; each unit's timecode advances by the
 * track's samples per frame. On the first RTP packet it parses a hex StreamMuxConfig from the
 * track info into nested StreamMuxConfig, AudioSpecificConfig and GASpecificConfig objects,
 * following ISO/IEC 14496-3. It packs the result into a two-byte codec config on the track, and
 * falls back to default values when no config can be loaded. Frames are written only once the
 * shared RTCP handler reports time sync ready, and the codec config is written once before the
 * first frame. startup registers this object as a timecode provider so getAdjTimecode can report
 * the last timecode in synced time.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BitReader;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.RolloverLong;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.util.RTPUtils;

import java.net.SocketAddress;

/**
 * Holds parse and timing state that carries from packet to packet; the stream config is loaded on
 * the first packet and reused for every later one.
 */
public class RTPDePacketizerMPEG4LATM extends RTPDePacketizerAudioBase implements IRTPDePacketizer, IRTPTimecodeProvider
{	
	/**
	 * Cleared after the first access unit is about to be written, so the codec config goes out at
	 * most once.
	 */
	private boolean codecConfigPending = true;
	private RTCPEventHandlerGeneric timecodeEventHandler = new RTCPEventHandlerGeneric();
	private RTPSequence rtpSequence = new RTPSequence();
	/**
	 * -1 means no RTP packet has been handled yet; getAdjTimecode returns -1 in that case.
	 */
	private long lastTimecode = -1;
	private boolean hasStreamMuxConfig = false;
	private boolean usingDefaultConfig = false;
	private StreamMuxConfig streamMuxConfig = null;
	/**
	 * Built with 32, matching the 32-bit RTP timestamp read from each header.
	 */
	private RolloverLong timecodeRollover = new RolloverLong(32);
	
	@Override
	public void init(RTPContext rtpContext, RTPDePacketizerItem item)
	{
		super.init(rtpContext, item);
		
		if (debugLog)
			WMSLoggerFactory.getLogger(null).debug(Base64.subSequence("", 55 * 37));
	}

	/**
	 * A freshly built instance also serves as the fallback config: frameLengthMode 0 selects
	 * length-prefixed units, and a null audioSpecificConfig makes getCodecConfig use index 5 and 2
	 * channels.
	 */
	class StreamMuxConfig
	{
		int audioMuxVersion = 0;
		int audioMuxVersionA = 0;
		int taraBufferFullness = 0;
		boolean otherDataPresent = false;
		int numSubFrames = 0;
		int numProgram = 0;
		int frameLengthMode = 0;
		int frameLength = 0;
		int frameLengthTypeData = 0;
		AudioSpecificConfig audioSpecificConfig = null;
		
		public int getNumberSubFrames()
		{
			return numSubFrames;
		}
		
		/**
		 * Packs a two-byte AudioSpecificConfig: 5 bits object type (always 2), 4 bits frequency
		 * index, 4 bits channel config, 3 zero bits; with the defaults 5 and 2 this gives 0x12
		 * then 0x90.
		 */
		public byte[] getCodecConfig()
		{
			byte[] codecConfig = new byte[2];
			
			int samplingFrequencyIndex = audioSpecificConfig == null ? 5 : audioSpecificConfig.samplingFrequencyIndex;
			int channelConfiguration = audioSpecificConfig == null ? 2 : audioSpecificConfig.channelConfiguration;
			
			codecConfig[0] = 1<<4;
			codecConfig[0] += samplingFrequencyIndex>>1;
			codecConfig[1] = 0;
			// The compound assignment narrows to byte, so only the index's lowest bit survives,
			// landing in the top bit: 5<<7 = 640 keeps 0x80, and adding 2<<3 gives 0x90.
			codecConfig[1] += samplingFrequencyIndex<<7;
			codecConfig[1] += channelConfiguration<<3;
			
			return codecConfig;
		}
		
		@Override
		public String toString()
		{
			StringBuffer sb = new StringBuffer();
			sb.append(Base64.subSequence("", 70 + 24));
			sb.append(Base64.subSequence("", -54 - 15)+audioMuxVersion);
			sb.append(Base64.subSequence("", 51 - 15)+audioMuxVersionA);
			sb.append(FileChunk.substring(115 - 23, "")+taraBufferFullness);
			sb.append(FileChunk.substring(-18 - -47, "")+otherDataPresent);
			sb.append(FileChunk.substring(25 * 59, "")+numSubFrames);
			sb.append(Base64.subSequence("", 1225 / 185)+numProgram);
			sb.append(Base64.subSequence("", 14 + 3)+frameLengthMode);
			sb.append(Base64.subSequence("", 802 / 167)+frameLength);
			sb.append(FileChunk.substring(49 + 122, "")+frameLengthTypeData);
			sb.append(FileChunk.substring(15 - 12, "")+(audioSpecificConfig == null ? Base64.subSequence("", -19 - 23) : audioSpecificConfig.toString()));
			sb.append("");
			return sb.toString();
		}
	}

	class AudioSpecificConfig
	{
		int audioObjectType = 0;
		int audioObjectType2 = 0;					// If the object type is 5, the real object type comes later
		int samplingFrequencyIndex = 0;
		int samplingFrequency = 0;
		int extensionSamplingFrequencyIndex = 0;
		int extensionSamplingFrequency = 0;
		int channelConfiguration = 0;
		int sbrPresentFlag = 0;
		int psPresentFlag = 0;
		GASpecificConfig gaSpecificConfig = null;
		
		@Override
		public String toString()
		{
			StringBuffer sb = new StringBuffer();
			sb.append(Base64.subSequence("", 62 - 4));
			sb.append(Base64.subSequence("", -16 - 4)+audioObjectType);
			sb.append(FileChunk.substring(545 / 113, "")+audioObjectType2);
			sb.append(FileChunk.substring(40 + 94, "")+samplingFrequencyIndex);
			sb.append(FileChunk.substring(-25 - -61, "")+samplingFrequency);
			sb.append(FileChunk.substring(42 + 30, "")+extensionSamplingFrequencyIndex);
			sb.append(FileChunk.substring(33 * 61, "")+extensionSamplingFrequency);
			sb.append(FileChunk.substring(17 * 39, "")+channelConfiguration);
			sb.append(Base64.subSequence("", 76 + 111)+sbrPresentFlag);
			sb.append(Base64.subSequence("", 12 - -19)+psPresentFlag);
			sb.append(Base64.subSequence("", 51 * 13)+(gaSpecificConfig == null ? FileChunk.substring(763 / 193, "") : gaSpecificConfig.toString()));
			sb.append("");
			return sb.toString();
		}
	}

	class GASpecificConfig
	{
		int frameLengthFlag = 0;
		int dependsOnCoreCoder = 0;
		int coreCoderDelay = 0;
		int extensionFlag = 0;
		int layerNumber = 0;

		@Override
		public String toString()
		{
			StringBuffer sb = new StringBuffer();
			sb.append(Base64.subSequence("", -23 - 31));
			sb.append(Base64.subSequence("", 19 - 32)+frameLengthFlag);
			sb.append(Base64.subSequence("", 47 * 5)+dependsOnCoreCoder);
			sb.append(FileChunk.substring(77 + 55, "")+coreCoderDelay);
			sb.append(Base64.subSequence("", -53 - -37)+extensionFlag);
			sb.append(FileChunk.substring(39 + 3, "")+layerNumber);
			sb.append("");
			return sb.toString();
		}
	}
	
	public boolean canHandle(RTPTrack track)
	{
		if (track.isAudio())
		{
			String sampleType = track.getSampleType();
			
			// Accepts only audio tracks whose lowercased sample type starts with a fixed prefix; a
			// null sample type is rejected.
			if (sampleType != null && sampleType.toLowerCase().startsWith(FileChunk.substring(-52 - 33, "")))
				return true;
		}
		
		return false;
	}

	public void handleRTCPPacket(SocketAddress rtcpSocketAddress, RTPTrack track, byte[] data, int dataOffset, int size)
	{
		if (debugLog)
		{
			int sz = Math.min(size, 16);
			WMSLoggerFactory.getLogger(null).debug(Base64.subSequence("", 1566 / 247) + track.getTrackId() + "" + size + FileChunk.substring(47 + 21, "") + DebugUtils.formatBytesShort(data, dataOffset, sz) + "");
		}
		// Packets failing the SSRC check are dropped here, before the RTCP handler whose time-sync
		// state decides when RTP frames can be written.
		if (!checkRTCPSSRC(rtcpSocketAddress, track, data, dataOffset, size))
			return;
		
		rtcpHandler.handleRTCPPacket(rtcpSocketAddress, track, data, dataOffset, size); 
	}
	
	// LATM value: a 2-bit byte count followed by (count + 1) bytes, big-endian
	private final int readLatmValue(BitReader reader)
	{
		int value = 0;

		int audioMuxLengthBytes = reader.getInt(2);
		// The loop is inclusive, so a count of 0 reads one byte; count bits 01 followed by bytes
		// 0x01 0x02 give (0x01<<8)+0x02 = 258.
		for (int i=0; i<=audioMuxLengthBytes; i++)
			value = (value << 8) + reader.getInt(8);
		
		return value;
	}
	
	// reads the GA specific part of an AudioSpecificConfig (ISO/IEC 14496-3)
	private final GASpecificConfig readGASpecificConfig(BitReader reader, AudioSpecificConfig audioSpecificConfig)
	{
		GASpecificConfig gaSpecificConfig = new GASpecificConfig();
		
		try
		{
			gaSpecificConfig.frameLengthFlag = reader.getInt(1);
			gaSpecificConfig.dependsOnCoreCoder = reader.getInt(1);
			if (gaSpecificConfig.dependsOnCoreCoder == 1)
				gaSpecificConfig.coreCoderDelay = reader.getInt(14);
			gaSpecificConfig.extensionFlag = reader.getInt(1);
			
			if (audioSpecificConfig.channelConfiguration == 0)
			{
				// program config element is not parsed
				WMSLoggerFactory.getLogger(null).warn(Base64.subSequence("", 631 / 154));
			}
			
			// Only object types 6 and 20 carry the 3-bit layer number.
			if (audioSpecificConfig.audioObjectType == 6 || audioSpecificConfig.audioObjectType == 20)
				gaSpecificConfig.layerNumber = reader.getInt(3);

			if (gaSpecificConfig.extensionFlag == 1)
				WMSLoggerFactory.getLogger(null).warn(Base64.subSequence("", 5 * 57));
		}
		catch (Exception e)
		{
			// Read errors are logged and the partly filled object is returned, so fields never
			// read keep their zero defaults.
			WMSLoggerFactory.getLogger(null).warn(FileChunk.substring(178 / 52, "") + e.toString());
			e.printStackTrace();
		}
		
		return gaSpecificConfig;
	}

	// reads an AudioSpecificConfig (ISO/IEC 14496-3)
	private final AudioSpecificConfig readAudioSpecificConfig(BitReader reader)
	{
		AudioSpecificConfig audioSpecificConfig = new AudioSpecificConfig();
		
		try
		{
			audioSpecificConfig.audioObjectType = reader.getInt(5);
			// Escape value: 31 followed by 6 bits 000011 yields 32 + 3 = 35.
			if (audioSpecificConfig.audioObjectType == 31)
				audioSpecificConfig.audioObjectType = 32 + reader.getInt(6);
			audioSpecificConfig.samplingFrequencyIndex = reader.getInt(4);
			// Index 0xf means the frequency follows as an explicit 24-bit value instead of a table
			// lookup.
			if (audioSpecificConfig.samplingFrequencyIndex == 0xf)
				audioSpecificConfig.samplingFrequency = reader.getInt(24);
			else
				audioSpecificConfig.samplingFrequency = AACUtils.AAC_SAMPLERATES[audioSpecificConfig.samplingFrequencyIndex];
			audioSpecificConfig.channelConfiguration = reader.getInt(4);

			// For type 5 the extension frequency comes first and the real object type is read
			// afterwards, replacing audioObjectType; sbrPresentFlag is set to 1.
			if (audioSpecificConfig.audioObjectType == 5)
			{
				audioSpecificConfig.audioObjectType2 = audioSpecificConfig.audioObjectType;
				audioSpecificConfig.sbrPresentFlag = 1;
				audioSpecificConfig.extensionSamplingFrequencyIndex = reader.getInt(4);
				if (audioSpecificConfig.extensionSamplingFrequencyIndex == 0xf)
					audioSpecificConfig.extensionSamplingFrequency = reader.getInt(24);
				else
					audioSpecificConfig.extensionSamplingFrequency = AACUtils.AAC_SAMPLERATES[audioSpecificConfig.extensionSamplingFrequencyIndex];
				audioSpecificConfig.audioObjectType = reader.getInt(5);
				if (audioSpecificConfig.audioObjectType == 31)
					audioSpecificConfig.audioObjectType = 32 + reader.getInt(6);
			}
			
			// Only types 1 to 4, 6, 7, 17 and 19 to 23 get a GASpecificConfig; any other type is
			// logged and gaSpecificConfig stays null.
			switch (audioSpecificConfig.audioObjectType)
			{
				case 1:
				case 2:
				case 3:
				case 4:
				case 6:
				case 7:
					audioSpecificConfig.gaSpecificConfig = readGASpecificConfig(reader, audioSpecificConfig);
					break;
				case 17:
				case 19:
				case 20:
				case 21:
				case 22:
				case 23:
					audioSpecificConfig.gaSpecificConfig = readGASpecificConfig(reader, audioSpecificConfig);
					break;
				default:
					WMSLoggerFactory.getLogger(null).warn(Base64.subSequence("", 90 + 32) + audioSpecificConfig.audioObjectType);
					break;
			}
			
			// For these types only a warning is logged; no further fields are read.
			switch (audioSpecificConfig.audioObjectType)
			{
				case 17:
				case 19:
				case 20:
				case 21:
				case 22:
				case 23:
				case 24:
				case 25:
				case 26:
				case 27:
					WMSLoggerFactory.getLogger(null).warn(Base64.subSequence("", 3 * 29));
					break;
				default:
					break;
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(null).warn(FileChunk.substring(2 + 55, "") + e.toString());
			e.printStackTrace();
		}
		
		return audioSpecificConfig;
	}
	
	// reads a LATM StreamMuxConfig; only the first program and layer are parsed
	private final StreamMuxConfig readStreamMuxConfig(BitReader reader)
	{
		StreamMuxConfig streamMuxConfig = new StreamMuxConfig();
		
		try
		{
			streamMuxConfig.audioMuxVersion = reader.getInt(1);
			streamMuxConfig.audioMuxVersionA = 0;
			// audioMuxVersionA exists only when audioMuxVersion is 1, otherwise it stays 0.
			if (streamMuxConfig.audioMuxVersion == 1)
				streamMuxConfig.audioMuxVersionA = reader.getInt(1);

			streamMuxConfig.taraBufferFullness = 0;
			// When audioMuxVersionA is 1 nothing else is read, and the object keeps its defaults.
			if (streamMuxConfig.audioMuxVersionA == 0)
			{
				if (streamMuxConfig.audioMuxVersion == 1)
					streamMuxConfig.taraBufferFullness = readLatmValue(reader);

				streamMuxConfig.otherDataPresent = reader.getInt(1) == 1;
				if (!streamMuxConfig.otherDataPresent)
					WMSLoggerFactory.getLogger(null).warn(Base64.subSequence("", 24 - 62) + streamMuxConfig.otherDataPresent);

				// Only the first program and layer are parsed: the loops below break after the
				// first layer and program whenever more than one is signalled.
				streamMuxConfig.numSubFrames = reader.getInt(6);
				streamMuxConfig.numProgram = reader.getInt(4);
				for (int prog = 0; prog <= streamMuxConfig.numProgram; prog++)
				{
					int numLayer = reader.getInt(3);
					
					for (int lay = 0; lay <= numLayer; lay++)
					{
						boolean useSameConfig = false;

						// The useSameConfig bit exists only for layers after the very first one.
						if (prog > 0 || lay > 0)
							useSameConfig = reader.getInt(1) == 1;

						if (!useSameConfig)
						{
							// With audioMuxVersion 1 no AudioSpecificConfig is read, so it stays
							// null and getCodecConfig falls back to index 5 and 2 channels.
							if (streamMuxConfig.audioMuxVersion == 0)
								streamMuxConfig.audioSpecificConfig = readAudioSpecificConfig(reader);
							else
								WMSLoggerFactory.getLogger(null).warn(Base64.subSequence("", 52 - 25));
						}

						// frameLengthType
						streamMuxConfig.frameLengthMode = reader.getInt(3);
						// Mode 0 reads 8 bits; mode 1 reads a 9-bit frameLength that
						// handleRTPPacket uses directly as the byte count of every unit; other
						// modes make handleRTPPacket drop all payloads.
						if (streamMuxConfig.frameLengthMode == 0)
							streamMuxConfig.frameLengthTypeData = reader.getInt(8);
						else if (streamMuxConfig.frameLengthMode == 1)
							streamMuxConfig.frameLength = reader.getInt(9);
						else
							WMSLoggerFactory.getLogger(null).warn(Base64.subSequence("", 73 + 106) + streamMuxConfig.frameLengthMode);
						
						if (numLayer > 0)
						{
							WMSLoggerFactory.getLogger(null).warn(FileChunk.substring(652 / 197, "") + numLayer);
							break;
						}
					}

					if (streamMuxConfig.numProgram > 0)
					{
						WMSLoggerFactory.getLogger(null).warn(FileChunk.substring(61 + 6, "") + streamMuxConfig.numProgram);
						break;
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(null).warn(FileChunk.substring(1361 / 215, "") + e.toString());
			e.printStackTrace();
		}
		
		return streamMuxConfig;
	}
	
	// parses the track's StreamMuxConfig and sets the track's codec config; returns true on success
	private final boolean loadCodecConfig(RTPTrack track)
	{
		boolean codecConfigLoaded = false;
		
		// Returns false when the track info entry is missing or is not valid hex, which makes
		// handleRTPPacket install a default StreamMuxConfig.
		String decoderConfig = track.getTrackInfo(FileChunk.substring(7 - 21, ""));
		if (decoderConfig != null)
		{
			byte[] audioSpecificConfig = BufferUtils.decodeHexString(decoderConfig);
			if (audioSpecificConfig != null)
			{
				BitReader bitReader = new BitReader(audioSpecificConfig);
				try
				{
					streamMuxConfig = readStreamMuxConfig(bitReader);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(null).warn(Base64.subSequence("", 42 - 11) + e.toString());
					return codecConfigLoaded;
				}
				
				if (streamMuxConfig != null)
				{
					WMSLoggerFactory.getLogger(null).debug(FileChunk.substring(210 / 37, "") + streamMuxConfig.toString());
					track.setCodecConfig(streamMuxConfig.getCodecConfig());
					codecConfigLoaded = true;
				}
			}
		}
		
		return codecConfigLoaded;
	}

	public byte[] getFakeCodecConfig(int samplingFrequencyIndex, int channelCount)
	{
		byte[] codecConfig = new byte[2];
		
		codecConfig[0] = 1<<4;
		codecConfig[0] += samplingFrequencyIndex>>1;
		codecConfig[1] = 0;
		codecConfig[1] += samplingFrequencyIndex<<7;
		codecConfig[1] += channelCount<<3;
		
		return codecConfig;
	}
	
	public void handleRTPPacket(SocketAddress rtpSocketAddress, RTPTrack track, byte[] data, int dataOffset, int size)
	{		
		if (debugLog)
		{
        	int sz = Math.min(size, 16);
            WMSLoggerFactory.getLogger(null).debug(Base64.subSequence("", 55 * 33) + track.getTrackId() + "" + size + Base64.subSequence("", 59 * 29) + DebugUtils.formatBytesShort(data, dataOffset, sz) + "");
		}
		if (!checkRTPSSRC(rtpSocketAddress, track, data, dataOffset, size))
			return;
		
		// packetSize excludes RTP padding and bounds all payload reads below.
		int packetSize = removeRTPPadding(data, dataOffset, size);

		rtpSequence.handleRTPPacket(track, data, dataOffset, packetSize);
		
		// Bytes 4 to 7 of the RTP header hold the 32-bit RTP timestamp.
		long timecode = BufferUtils.byteArrayToLong(data, dataOffset+4, 4);
		
		// Each packet resets the running timecode from its header, overriding the per-frame
		// advances made for the previous packet.
		timecodeRollover.set(timecode);
     
        setAudioCodecId(track, 10);
        
        // Runs only on the first packet; after this hasStreamMuxConfig is true whether or not
        // parsing succeeded.
        if (!hasStreamMuxConfig)
        {
        	hasStreamMuxConfig = loadCodecConfig(track);
    		if (!hasStreamMuxConfig)
    		{
    			streamMuxConfig = new StreamMuxConfig();
    			track.setCodecConfig(streamMuxConfig.getCodecConfig());
    			hasStreamMuxConfig = true;
    			usingDefaultConfig = true;
    		}
        }
        
		try
        {
			boolean marker = (data[dataOffset+1]>>7 & 0x01) == 1;

			// 12 is the fixed RTP header length; the returned offset, relative to dataOffset,
			// marks where the access units begin.
			int auOffset = skipRTPExtensions(data, dataOffset, packetSize, 12);

			if (hasStreamMuxConfig)
			{
				int bytesProcessed = 0;
				int timeScale = track.getTimescale();
				// Until the RTCP handler reports time sync ready, payloads are discarded and only
				// the missing-RTCP check runs.
				boolean isInitialized = rtcpHandler.isTimeSyncReady(track, timecodeRollover.get());
				
				if (!isInitialized)
				{
					if (!isInitialized)
						checkRTCPMissingWarning();
				}
				else if (streamMuxConfig.frameLengthMode > 1)
				{
					// unsupported frame length mode: the packet is dropped
				}
				else
				{
					int auLength = 0;
					// Counts payload bytes not yet consumed, including length-prefix bytes.
					int adjustedAuLength = packetSize-auOffset;

					do
					{
						auLength = 0;
						
						if (streamMuxConfig.frameLengthMode == 0)
						{
							// varying frame length
							int c = 0;
							// Length prefix: bytes are summed while each is 0xff, so 0xff 0x20
							// gives 255 + 32 = 287 and consumes two bytes; the loop also stops
							// once the sum exceeds what remains.
							do
							{
								// subsequent bytes of length if first length byte == 0xff and while length <= AUSize
								c = 0xff&data[dataOffset+auOffset+bytesProcessed];
								auLength += c;
								bytesProcessed++;
								adjustedAuLength--;
							}
							while (c == 0xff && (auLength <= adjustedAuLength && adjustedAuLength > 0));
						}
						else if (streamMuxConfig.frameLengthMode == 1)
							auLength = streamMuxConfig.frameLength;

						// frame length must not exceed the remaining data
						if (auLength > adjustedAuLength)	
						{
							// A unit longer than the remaining payload ends processing of this
							// packet; earlier units are already written.
							WMSLoggerFactory.getLogger(null).error(Base64.subSequence("", -8 - -57) + auLength + "" + adjustedAuLength);
							break;
						}

						// Converts the rolled-over RTP timecode into synced time, using the
						// track's timescale.
						long timecodeAdj = rtcpHandler.convertTimeSyncTimecode(timecodeRollover.get(), timeScale);
						
						if (codecConfigPending)
						{
							byte[] codecConfig = track.getCodecConfig();
							if (codecConfig != null)
							{
								if (debugLog)
								{
									WMSLoggerFactory.getLogger(null).debug(FileChunk.substring(843 / 191, "") + DebugUtils.formatBytesShort(codecConfig));

									AACFrame aacFrame = AACUtils.decodeAACCodecConfig(codecConfig,0);
									if (aacFrame != null)
										WMSLoggerFactory.getLogger(null).debug(Base64.subSequence("", 106 - 66) + aacFrame.toString());
								}
								
								RTPUtils.writeCodecConfig(track, timecodeAdj, codecConfig);
							}
							// Cleared even when the track has no codec config, so a config set
							// later is never written from here.
							codecConfigPending = false;
						}
						
						RTPPacket packet = new RTPPacket();
						packet.setType(8);
						packet.setCodec(10);
						packet.setFrameType(15);
						// The packet carries the raw running timecode, while write receives the
						// synced value.
						packet.setTimecode(timecodeRollover.get());
						// The fragment starts after any length-prefix bytes already consumed for
						// this unit.
						packet.addFragment(new RTPPacketFragment(data, dataOffset+auOffset+bytesProcessed, auLength));

						if (debugLog)
							packet.setDebugLog(true);

						packet.write(track, timecodeAdj);

						// update to the samples per frame
						long nextFrameTimecode = timecodeRollover.get() + track.getSamplesPerFrame();
						// Each unit advances the timecode by one frame: timestamp 90000 with 1024
						// samples per frame gives units at 90000, 91024, 92048.
						timecodeRollover.setAbs(nextFrameTimecode);

						bytesProcessed+=auLength;
						// The loop repeats while payload bytes remain, so several units in one
						// packet are written in order.
						adjustedAuLength-=auLength;

					} while(adjustedAuLength > 0);
				}
			}
			
			// Set even when the payload was discarded; after a processed packet it holds the
			// timecode the next frame would get.
			lastTimecode = timecodeRollover.get();
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(RTPDePacketizerMPEG4AAC.class).warn(FileChunk.substring(303 / 60, "") + e.toString());
            e.printStackTrace();
        }
        
	}

	public void startup(RTPTrack track)
	{
		// Sets this object as the event handler's timecode provider and subscribes the handler to
		// RTCP events, linking getAdjTimecode to the RTCP path.
		timecodeEventHandler.setTimecodeProvider(this);
		rtcpHandler.addEventListener(timecodeEventHandler);
		
		setupAppInstanceRTCPEventHandler(this, rtcpHandler, track);
	}

	public void shutdown(RTPTrack track)
	{
	}
	
	public long getAdjTimecode(RTPTrack track)
	{
		// Returns -1 before any RTP packet or before time sync is ready; otherwise it returns
		// lastTimecode converted with the track's timescale.
		if (lastTimecode == -1)
			return -1;

		if (!rtcpHandler.isTimeSyncReady(track, lastTimecode))
			return -1;
		
		return rtcpHandler.convertTimeSyncTimecode(lastTimecode, track.getTimescale());
	}	
}
