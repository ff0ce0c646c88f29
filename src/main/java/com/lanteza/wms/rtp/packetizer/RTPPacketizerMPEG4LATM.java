/*
 * Packs AAC frames into RTP as LATM payloads, sending each frame immediately as one packet, and
 * builds the SDP description. handleAMFPacket uses the same contiguous-timestamp logic as the AAC
 * packetizer and prefixes each frame with its length in 255-based bytes. It then hands a single
 * PendingBlock to writePendingBlocks. getDescribeInfo merges parameters from an incoming RTP audio
 * track, the codec config and built-in defaults. Its changes to timescale and sampleCount carry
 * over into later handleAMFPacket calls.
 */
package com.lanteza.wms.rtp.packetizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BitWriter;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.rtp.model.RTPDescribeInfo;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.stream.IMediaStream;

import java.io.OutputStream;

public class RTPPacketizerMPEG4LATM extends RTPPacketizerAudioBase implements IRTPPacketizer
{
	protected int timescale = -1;
	protected int channels = -1;
	/**
	 * Samples per frame, used to step contiguous timestamps; getDescribeInfo can double it.
	 */
	protected int sampleCount = 1024;
	
	protected int lastAACSampleRate = -1;
	protected long lastAACTimecode = -1;

	public RTPPacketizerMPEG4LATM()
	{
		super();
		sdpTypeId = 96;
	}

	public int handleAMFPacket(OutputStream outputStream, IMediaStream stream, RTPTrack rtpTrack, AMFPacket amfPacket, long baseTimecode)
	{
		int totalLen = 0;
		
		totalLen += rtcpSender.sendRTCP(outputStream, this, stream, rtpTrack, amfPacket, baseTimecode);
		
    	try
    	{
            if (amfPacket.getSize() >= 4)
            {
            	int firstByte = amfPacket.getFirstByte();
            	int secondByte = amfPacket.getSecondByte();
            	int aacChType = FLVUtils.getAudioCodec(firstByte);
            	// AACHEADER = 10, 0= headers, 1=raw
            	if (aacChType != 10 || secondByte == 1)
            	{
	                // Frames are dropped until a codec config with a sample rate sets timescale,
	                // unless getDescribeInfo has already set it.
	                if (timescale < 0)
	                {
	                	AMFPacket configPacket = stream.getAudioCodecConfigPacket(baseTimecode);
	                	if (configPacket != null && configPacket.getSize() >= 4)
	                	{
		    				AACFrame aacFrame = AACUtils.decodeAACCodecConfig(configPacket.getData(), 2);
		    				if (aacFrame != null)
		    				{
		    					timescale = aacFrame.getSampleRate();
		    					channels = aacFrame.getChannels();
		    					sampleCount = aacFrame.getSampleCount();
		    				}
	                	}
	                }
	
	                if (timescale > 0)
	                {
	                	long rtpTimecode = -1L;
	                	double aacTimecode = baseTimecode * timescale / 1000.0;
	            		rtpTimecode = Math.round(aacTimecode);
	            		
	            		// keep rtp times contiguous when using rtp sample rate and packet times are close to matching
	            		if (lastAACSampleRate != -1 && lastAACSampleRate == timescale)
	            		{
	            			// Keeps the previous timestamp plus sampleCount when that is within 1
	            			// ms of the packet time; otherwise lastAACTimecode resyncs to the
	            			// packet time.
	            			long aacContigTimecode = lastAACTimecode + sampleCount;
	            			int diff = (int)Math.abs(Math.round(aacContigTimecode * 1000.0 / lastAACSampleRate) - baseTimecode);
	            			if (diff <= 1)
	            			{
	            				rtpTimecode = aacContigTimecode;
	            				lastAACTimecode = aacContigTimecode;
	            			}
	            			else
	            			{
	            				lastAACTimecode = Math.round(baseTimecode * lastAACSampleRate / 1000.0);
	            			}
	            		}
	            		else
	            		{
	            			lastAACSampleRate = timescale;
	            			lastAACTimecode = Math.round(baseTimecode * lastAACSampleRate / 1000.0);
	            		}
	            	
						// Six bytes of length prefix fit frames up to 1529 bytes. A longer frame
						// overflows lsrBuf, the catch below logs the error, and nothing is sent
						// for that frame.
						byte[] lsrBuf = new byte[6];
						int lsrIdx = 0;
	
						byte[] aacData = amfPacket.getData();
						int aacOffset = 2;
						int aacLen = amfPacket.getSize()-aacOffset;
						
						int payloadLen = aacLen;
						// The length is written as one 0xFF per full 255 plus a final byte for the
						// rest, so 600 gives FF FF 5A. A rest of exactly 255 needs FF 00, so 510
						// gives FF FF 00.
						while (payloadLen > 255)
						{
							lsrBuf[lsrIdx++] = (byte)0xFF;
							payloadLen -= 255;
						}
						if (payloadLen == 255)
						{
							lsrBuf[lsrIdx++] = (byte)0xFF;
							lsrBuf[lsrIdx++] = (byte)0x00;
						}
						else
						{
							lsrBuf[lsrIdx++] = (byte)payloadLen;
						}
	
						int optionsLength = lsrIdx;
						int optionsOffset = 12;
						int dataOffset = optionsOffset+optionsLength;
						
						byte[] optionsBuf = new byte[dataOffset+aacLen];
	
						// Uses the contiguous rtpTimecode. As the only block in the batch, it is
						// sent with the marker bit.
						PendingBlock pendingBlock = new PendingBlock(optionsBuf, optionsBuf.length, rtpTimecode);
						addPendingBlock(pendingBlock);
	
						System.arraycopy(lsrBuf, 0, optionsBuf, optionsOffset, lsrIdx);
						System.arraycopy(aacData, aacOffset, optionsBuf, dataOffset, aacLen);
						
						totalLen += writePendingBlocks(outputStream, rtpTrack, sdpTypeId);
	                }
	            }
            }
        }
        catch (Exception e)
        {
        	WMSLoggerFactory.getLogger(RTPPacketizerMPEG4AAC.class).error(Base64.subSequence("", 118 / 33)+e.toString());
        	e.printStackTrace();
        }
        
		return totalLen;		
	}
	
	/**
	 * Frames are never held back, so there is nothing to flush.
	 */
	public int flushPackets(OutputStream outputStream, IMediaStream stream, RTPTrack rtpTrack)
	{
		int totalLen = 0;

        return totalLen;
    }
    
	@SuppressWarnings("unused")
	public RTPDescribeInfo getDescribeInfo(RTPTrack rtpTrack, IMediaStream inStream, AMFPacket audioPacket, AMFPacket audioConfigPacket, int videoWidth, int timescale)
	{
		StringBuffer sb = new StringBuffer();
		
		// channels is reset and timescale is taken from the argument; the config's rate is used
		// only when that is not positive. A positive timescale makes handleAMFPacket skip its own
		// config read.
		channels = 0;
		this.timescale = timescale;
		
		long baseTimecode = 0;
		
		try 
		{
			if (audioPacket != null)
				baseTimecode = audioPacket.getAbsTimecode();

			// Defaults apply when no matching incoming track supplies values. A numeric value the
			// track lacks becomes -1 and is left out of the SDP, while an unparsable one keeps its
			// default. A missing config stays null and is built below.
			int indexDeltaLength = 0;
			String config = null;
			int streamMux = -1;
			int sizeLength = 15;
			int indexLength = 2;
			int baseChannels = -1;
			int baseTimescale = -1;

			if (inStream != null)
			{
				RTPStream rtpStream = inStream.getRTPStream();
				if (rtpStream != null)
				{
					RTPTrack audioTrack = rtpStream.getAudioTrack();
					if (audioTrack != null)
					{
						String baseType = audioTrack.getTrackInfo(FileChunk.substring(49 * 25, ""));
						// Only a track whose type info matches this string supplies parameters.
						if (baseType != null && baseType.equalsIgnoreCase(FileChunk.substring(109 - 67, "")))
						{
							String configStr = audioTrack.getTrackInfo(Base64.subSequence("", 31 * 33));
							if (configStr != null)
							{
								try
								{
									indexDeltaLength = Integer.parseInt(configStr);
								}
								catch (Exception e) {}
							}
							else
							{
								indexDeltaLength = -1;
							}

							configStr = audioTrack.getTrackInfo(FileChunk.substring(-5 - 62, ""));
							if (configStr != null) config = configStr;

							configStr = audioTrack.getTrackInfo(FileChunk.substring(7 * 47, ""));
							if (configStr != null)
							{
								try
								{
									streamMux = Integer.parseInt(configStr);
								}
								catch (Exception e) {}
							}
							else
							{
								streamMux = -1;
							}
							
							configStr = audioTrack.getTrackInfo(Base64.subSequence("", 16 - -1));
							if (configStr != null)
							{
								try
								{
									sizeLength = Integer.parseInt(configStr);
								}
								catch (Exception e) {}
							}
							else
							{
								sizeLength = -1;
							}
							
							configStr = audioTrack.getTrackInfo(Base64.subSequence("", -42 - 37));
							if (configStr != null)
							{
								try
								{
									indexLength = Integer.parseInt(configStr);
								}
								catch (Exception e) {}
							}
							else
							{
								indexLength = -1;
							}
							
							baseTimescale = audioTrack.getTimescale();
							baseChannels = audioTrack.getChannelCount();
						}
					}
				}
			}
			
			// Fallback profile, rate index and channel index for the built config, used when no
			// codec config packet decodes.
			int mpeg4ObjectType = 2;
			int rateIndex = 4;
			int channelIndex = 2;
			
			byte[] configBuf = new byte[1];
			if (audioConfigPacket != null && audioConfigPacket.getSize() >= 4)
			{
				configBuf = new byte[audioConfigPacket.getSize()-2];
				System.arraycopy(audioConfigPacket.getData(), 2, configBuf, 0, configBuf.length);
				AACFrame aacFrame = AACUtils.decodeAACCodecConfig(configBuf, 0);
				if (aacFrame != null)
				{
					if (this.timescale <= 0)
					{
						this.timescale = aacFrame.getSampleRate();
					}
					channels = aacFrame.getChannels();

					mpeg4ObjectType = aacFrame.getProfileObjectType();
					rateIndex = aacFrame.getRateIndex();
					channelIndex = aacFrame.getChannelIndex();
				}	
			}
			
			if (config == null) 
			{
				// Writes a new mux config when the track gave none: 48 bits in all, filling the
				// six bytes exactly, then hex-encoded.
				byte[] streamMuxBytes = new byte[6];
				BitWriter w = new BitWriter(streamMuxBytes);

				int frameLength = 255;

				w.putInt(1, 0); // AudioMuxVersion
				w.putInt(1, 1); // AllStreamsSameTimeFraming
				w.putInt(6, 0); // NumSubFrames
				w.putInt(4, 0); // NumProgram
				w.putInt(3, 0); // NumLayer

				// AudioSpecificConfig
				w.putInt(5, mpeg4ObjectType); // Profile
				w.putInt(4, rateIndex); // SampleFrequencyIndex (rate index) 
				w.putInt(4, channelIndex); // ChannelConfiguration (channelIndex) 
				w.putInt(3, 0);
				w.putInt(1, 0);
				w.putInt(1, 0);
				w.putInt(1, 0);

				w.putInt(8, frameLength);

				w.putInt(6, 0);
				config = BufferUtils.encodeHexString(streamMuxBytes);
			}
			
			// The track's timescale and channels take precedence over the config. A track rate
			// above the config rate doubles sampleCount: 48000 against 24000 turns 1024 into 2048,
			// which changes later timestamp steps.
			if (baseTimescale > 0)
			{
				if (baseTimescale > this.timescale)
				{
					sampleCount = sampleCount << 1;
				}
				this.timescale = baseTimescale;
				channels = baseChannels;
			}
			
			sb.append(FileChunk.substring(29 * 25, "") + sdpTypeId + FileChunk.substring(49 - -1, "") + this.timescale + "" + channels + FileChunk.substring(-47 - 11, ""));
			String typeStr = "";
			
			if (sizeLength >= 0) typeStr += Base64.subSequence("", 43 * 61) + sizeLength;
			if (indexLength >= 0) typeStr += FileChunk.substring(-25 - -3, "") + indexLength;
			if (indexDeltaLength >= 0) typeStr += Base64.subSequence("", 109 - 58) + indexDeltaLength;
			if (config != null) typeStr += FileChunk.substring(17 * 25, "") + config.toUpperCase();
			if (streamMux >= 0) typeStr += FileChunk.substring(17 * 37, "") + streamMux;
			
			// Drops the first character of the joined parameter text.
			if (typeStr.length() > 0)
				typeStr = typeStr.substring(1);
			
			sb.append(FileChunk.substring(47 + 42, "") + sdpTypeId + " "+typeStr+FileChunk.substring(-23 - 60, ""));

		}
		catch (Exception e)
		{
			// The exception is logged, and the info is still built from whatever sb and the fields
			// hold.
			WMSLoggerFactory.getLogger(RTPPacketizerMPEG4AAC.class).error(Base64.subSequence("", 49 - -14)+e.toString());
		}
		
		
		RTPDescribeInfo info = new RTPDescribeInfo(); 
		info.setSDPStr(sb.toString());
		info.setTimescale(this.timescale);
		info.setChannels(channels);
		info.setSDPTypeId(sdpTypeId);
		
		return info;
	}
	
}
