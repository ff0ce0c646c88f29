/*
 * Packs AAC frames from AMF packets into RTP payloads that put an AU-header section in front of
 * the audio data, and builds the SDP description. handleAMFPacket turns each frame's time into an
 * RTP timestamp. It then either splits an oversized frame over several packets sent at once, or
 * adds the frame to pendingFragments. writePendingFragments later packs those fragments into one
 * block for the base class to send. Every such write must be followed by resetting pendingCount,
 * pendingSize and pendingTimecode, and flushPackets sends whatever is still grouped.
 */
package com.lanteza.wms.rtp.packetizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.rtp.depacketizer.RTPPacketFragment;
import com.lanteza.wms.rtp.model.RTPDescribeInfo;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.stream.IMediaStream;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class RTPPacketizerMPEG4AAC extends RTPPacketizerAudioBase implements IRTPPacketizer
{
	/**
	 * Payload budget per packet in bytes, not counting the 12-byte RTP header.
	 */
	protected int maxPacketSize = 1360;
	protected List<RTPPacketFragment> pendingFragments = new ArrayList<RTPPacketFragment>();
	/**
	 * Maximum number of frames grouped into one packet. It is read once from the stream properties
	 * on the first handleAMFPacket call.
	 */
	protected int maxAudioGroupSize = 4;
	protected int pendingCount = 0;
	protected int pendingSize = 0;
	/**
	 * RTP timestamp of the first grouped frame, or -1 while nothing is grouped. The whole group is
	 * sent with this timestamp.
	 */
	protected long pendingTimecode = -1;
	protected int timescale = -1;
	protected int channels = -1;
	protected int sampleCount = 1024;
	
	protected long lastTimecode = -1;

	protected int lastAACSampleRate = -1;
	protected long lastAACTimecode = -1;
	
	protected boolean inited = false;

	public RTPPacketizerMPEG4AAC()
	{
		super();
		sdpTypeId = 96;
	}

	public int handleAMFPacket(OutputStream outputStream, IMediaStream stream, RTPTrack rtpTrack, AMFPacket amfPacket, long baseTimecode)
	{
		int totalLen = 0;
		
		if (!inited)
		{
			if (stream != null)
			{
				WMSProperties props = stream.getProperties();
				if (props != null)
				{
					maxAudioGroupSize = props.getPropertyInt(FileChunk.substring(37 - 17, ""), maxAudioGroupSize);
				}
			}
			inited = true;	
		}
		
		// RTCP is sent before any audio, including for packets that are skipped below.
		totalLen += rtcpSender.sendRTCP(outputStream, this, stream, rtpTrack, amfPacket, baseTimecode);

    	try
    	{
            if (amfPacket.getSize() >= 4)
            {
            	int firstByte = amfPacket.getFirstByte();
            	int secondByte = amfPacket.getSecondByte();
            	int aacChType = FLVUtils.getAudioCodec(firstByte);
            	
            	// Packets that FLVUtils reports as codec config are not packetized.
            	if (!FLVUtils.isAudioCodecConfig(amfPacket))
            	{
	                // Sample rate, channels and samples per frame are read once from the stream's
	                // codec config. Until a config yields a sample rate, timescale stays
	                // non-positive and frames are dropped.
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
	                	// Converts milliseconds to the sample rate: 1000 ms at 44100 Hz gives
	                	// 44100.
	                	double aacTimecode = baseTimecode * timescale / 1000.0;
	            		rtpTimecode = Math.round(aacTimecode);
	            		
	            		// keep rtp times contiguous when using rtp sample rate and packet times are close to matching
	            		if (lastAACSampleRate != -1 && lastAACSampleRate == timescale)
	            		{
	            			// Steps one frame ahead of the previous timestamp and keeps that value
	            			// if it lands within 1 ms of the packet time. With a previous
	            			// timestamp of 44100 and 1024 samples this gives 45124 (about 1023
	            			// ms), so a packet at 1023 ms uses 45124. Otherwise the timestamp
	            			// resyncs to the packet time.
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
	            	
						byte[] aacData = amfPacket.getData();
						int aacOffset = 2;
						int aacLen = amfPacket.getSize()-aacOffset;
						// AU headers length plus one AU header
						int optionsLength = 4;
						int optionsOffset = 12;
						int dataOffset = optionsOffset+optionsLength;
						
						// long packets 
						if (optionsLength+aacLen > maxPacketSize)
						{
							// send any pending packets first
			            	writePendingFragments(outputStream, pendingCount, pendingSize, pendingTimecode);
			        		// Already grouped frames are sent first, so they precede the pieces of
			        		// the split frame.
			        		totalLen += writePendingBlocks(outputStream, rtpTrack, sdpTypeId);	                	
		                	pendingCount = 0;
		                	pendingSize = 0;
		                	pendingTimecode = -1;
				            
				            // chunk size is total size minus all the required header bytes
							int audioChunkSize = maxPacketSize-optionsLength;
							// number of chunks
							int chunks = aacLen/audioChunkSize+(aacLen%audioChunkSize>0?1:0);
							// chunk size balanced across number of chunks
							audioChunkSize = aacLen/chunks+(aacLen%chunks>0?1:0);
							
							// Example: aacLen 3000 with 1356-byte chunks needs 3 chunks, balanced
							// to 1000 bytes each. When the balanced size rounds up, the final
							// chunk is shorter.
							int pos = 0;
							for(int i=0; pos < aacLen; i++)
							{
								int chunkSize = audioChunkSize;
								
								if (pos+chunkSize > aacLen)
								{
									chunkSize = aacLen-pos;
								}
								
								byte[] optionsBuf = new byte[dataOffset+chunkSize];

								// Every chunk carries the same timestamp, computed here from
								// baseTimecode with integer division rather than taken from
								// rtpTimecode.
								PendingBlock pendingBlock = new PendingBlock(optionsBuf, dataOffset+chunkSize, baseTimecode*timescale/1000);
								addPendingBlock(pendingBlock);

								// Each chunk repeats one AU header: 16 bits of header length, then
								// the whole frame length (not the chunk length) shifted left 3
								// bits.
								BufferUtils.intToByteArray(16, optionsBuf, optionsOffset, 2);
								BufferUtils.intToByteArray(aacLen << 3, optionsBuf, optionsOffset+2, 2);
								System.arraycopy(aacData, aacOffset+pos, optionsBuf, dataOffset, chunkSize);
								
								pos += chunkSize;
							}
							
							// All chunks go out in one writePendingBlocks call, so only the last
							// chunk has the marker bit.
							totalLen += writePendingBlocks(outputStream, rtpTrack, sdpTypeId);	                	
						}
						// process fragments
						else
						{
							// Size the group would reach with this frame: 2 bytes of header
							// length, 2 per AU header, plus all frame bytes. Two grouped frames of
							// 600 bytes total plus a 300-byte frame give 2+6+900 = 908.
							int totalSize = 2+2*(pendingCount+1)+(pendingSize+aacLen);
				            // The group is sent before this frame is added if it already holds
				            // maxAudioGroupSize frames or if this frame would push it past
				            // maxPacketSize.
				            if ((pendingCount >= maxAudioGroupSize) || (totalSize > maxPacketSize))
				            {
				            	writePendingFragments(outputStream, pendingCount, pendingSize, pendingTimecode);
				        		totalLen += writePendingBlocks(outputStream, rtpTrack, sdpTypeId);	                	
			                	pendingCount = 0;
			                	pendingSize = 0;
			                	pendingTimecode = -1;
				            }
							
							pendingFragments.add(new RTPPacketFragment(aacData, aacOffset, aacLen));
							pendingCount += 1;
							pendingSize += aacLen;
							// The group keeps the timestamp of its first frame.
							if (pendingTimecode < 0)
							{
								pendingTimecode = rtpTimecode; 
							}
						}				    
	                }
            	}
        	}
        }
        catch (Exception e)
        {
        	WMSLoggerFactory.getLogger(RTPPacketizerMPEG4AAC.class).error(FileChunk.substring(45 * 23, "")+e.toString());
        	e.printStackTrace();
        }
        
		return totalLen;		
	}
	
	/**
	 * Packs all grouped frames into one PendingBlock after the 12 header bytes. The layout is a
	 * 16-bit AU-headers length in bits, then one 16-bit header per frame holding its length
	 * shifted left 3 bits, then the frame bytes in order. Frames of 200 and 300 bytes give a
	 * length field of 32 and a 518-byte block. Does nothing when no frames are grouped; the caller
	 * sends the block and resets the counters.
	 */
	private final void writePendingFragments(OutputStream outputStream, int pendingCount, int pendingSize, long pendingTimecode)
	{
        if (pendingFragments.size() > 0)
        {
			int optionsOffset = 12;
			int optionsLength = 0;
			int dataOffset = 0;
			
        	optionsLength += 2+2*pendingCount;
			
			byte[] optionsBuf = new byte[optionsOffset+optionsLength+pendingSize];
			
			PendingBlock pendingBlock = new PendingBlock(optionsBuf, optionsBuf.length, pendingTimecode);
			addPendingBlock(pendingBlock);

			dataOffset += optionsOffset;
			
			// data size
			BufferUtils.intToByteArray(2*pendingCount << 3, optionsBuf, dataOffset, 2); // bits to read
			dataOffset += 2;

			// packet table (length)
			for(int i=0; i < pendingFragments.size(); i++)
			{
				RTPPacketFragment packet = pendingFragments.get(i);
	            BufferUtils.intToByteArray(packet.getLen() << 3, optionsBuf, dataOffset, 2); // bits to read
	            dataOffset += 2;
			}
			
			// packet data
			for(int i=0; i < pendingFragments.size(); i++)
			{
				RTPPacketFragment packet = pendingFragments.get(i);
				byte[] buf = packet.getBuffer();
				int offset = packet.getOffset();
				int len = packet.getLen();
	            System.arraycopy(buf,offset,optionsBuf,dataOffset,len);
	            dataOffset += len;
	        }
			
			pendingFragments.clear();
        }		
	}
	
	/**
	 * Sends a partly filled group and returns the bytes sent, or 0 when nothing is grouped.
	 */
	public int flushPackets(OutputStream outputStream, IMediaStream stream, RTPTrack rtpTrack)
	{
		int totalLen = 0;

		if (pendingCount > 0)
		{
        	writePendingFragments(outputStream, pendingCount, pendingSize, pendingTimecode);
    		totalLen += writePendingBlocks(outputStream, rtpTrack, sdpTypeId);	                	
        	pendingCount = 0;
        	pendingSize = 0;
        	pendingTimecode = -1;
		}
	
        return totalLen;
    }
    
	@SuppressWarnings("unused")
	public RTPDescribeInfo getDescribeInfo(RTPTrack rtpTrack, IMediaStream inStream, AMFPacket audioPacket, AMFPacket audioConfigPacket, int videoWidth, int timescale)
	{
		StringBuffer sb = new StringBuffer();
		
		// channels is reset and timescale is taken from the argument. A positive timescale
		// afterwards makes handleAMFPacket skip its own config read, so sampleCount keeps its
		// current value.
		channels = 0;
		this.timescale = timescale;
		
		long baseTimecode = 0;
		
		try 
		{
			if (audioPacket != null)
				baseTimecode = audioPacket.getAbsTimecode();

			// Without a usable config packet, this one-byte buffer is what gets hex-encoded into
			// the SDP.
			byte[] configBuf = new byte[1];
			if (audioConfigPacket != null && audioConfigPacket.getSize() >= 4)
			{
				configBuf = new byte[audioConfigPacket.getSize()-2];
				System.arraycopy(audioConfigPacket.getData(), 2, configBuf, 0, configBuf.length);
				AACFrame aacFrame = AACUtils.decodeAACCodecConfig(configBuf, 0);
				if (aacFrame != null)
				{
					// The config's sample rate is used only when the caller passed a non-positive
					// timescale.
					if (this.timescale <= 0)
					{
						this.timescale = aacFrame.getSampleRate();
					}
					channels = aacFrame.getChannels();
				}	
			}
			
			// SDP lines are built from the payload type, timescale, channels and the hex config
			// bytes. If an exception interrupts this, it is logged and the returned info holds
			// whatever was appended before it.
			sb.append(Base64.subSequence("", 61 + 8) + sdpTypeId + Base64.subSequence("", 22 + 68) + this.timescale + "" + channels + FileChunk.substring(39 - -23, ""));
			sb.append(FileChunk.substring(55 * 57, "") + sdpTypeId + Base64.subSequence("", 55 * 23) + BufferUtils.encodeHexString(configBuf) + Base64.subSequence("", 1748 / 253));

		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPPacketizerMPEG4AAC.class).error(FileChunk.substring(59 * 35, "")+e.toString());
		}
		
		RTPDescribeInfo info = new RTPDescribeInfo(); 
		info.setSDPStr(sb.toString());
		info.setTimescale(this.timescale);
		info.setChannels(channels);
		info.setSDPTypeId(sdpTypeId);
		
		return info;
	}

	public int getMaxAudioGroupSize()
	{
		return maxAudioGroupSize;
	}

	public void setMaxAudioGroupSize(int maxAudioGroupSize)
	{
		this.maxAudioGroupSize = maxAudioGroupSize;
	}
	
}
