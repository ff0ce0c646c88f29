/*
 * Turns FLV audio packets with codec id 11 into RTP payload blocks and builds the SDP description
 * for that audio track. handleAMFPacket first lets the RTCP sender emit its output. It then splits
 * the payload after the first header byte into chunks of at most maxPacketSize bytes and queues
 * each one as a pending block. All of them are written before the call returns, so nothing stays
 * buffered between calls. getDescribeInfo sets the timescale and channels fields that describe the
 * track.
 */
package com.lanteza.wms.rtp.packetizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.depacketizer.RTPPacketFragment;
import com.lanteza.wms.rtp.model.RTPDescribeInfo;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.stream.IMediaStream;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class RTPPacketizerSpeex extends RTPPacketizerAudioBase implements IRTPPacketizer
{
	/**
	 * Largest number of payload bytes placed in one block; longer payloads are split across
	 * several blocks.
	 */
	protected int maxPacketSize = 1438;
	protected List<RTPPacketFragment> pendingFragments = new ArrayList<RTPPacketFragment>();
	
	/**
	 * Both stay -1 until getDescribeInfo sets them.
	 */
	protected int timescale = -1;
	protected int channels = -1;
	
	public RTPPacketizerSpeex()
	{
		// 97 lies in the RTP dynamic payload-type range, so its meaning comes only from the SDP
		// text built in getDescribeInfo.
		sdpTypeId = 97;
	}

	public int handleAMFPacket(OutputStream outputStream, IMediaStream stream, RTPTrack audioTrack, AMFPacket amfAudioPacket, long lastTimecode)
	{
		int bytesWritten = 0;
		bytesWritten += rtcpSender.sendRTCP(outputStream, this, stream, audioTrack, amfAudioPacket, lastTimecode); 
		
		try
		{
        	// A packet of one byte or less holds only the FLV audio header byte and no payload.
        	if (amfAudioPacket.getSize() < 2)
        		return bytesWritten;

        	int audioCodecId = FLVUtils.getAudioCodec(amfAudioPacket.getFirstByte());
        	if (audioCodecId != 11)
        		return bytesWritten;
        	
            byte audioDataBuffer[] = amfAudioPacket.getData();
            // The payload starts after the one-byte FLV audio header.
            int offset = 1; 
            int maxLength = amfAudioPacket.getSize() - offset;
            int pos = 0;
            
            int timescale = audioTrack.getTimescale();
            
            // Each pass cuts one chunk: a 3000-byte payload gives chunks of 1438, 1438 and 124
            // bytes. The do-while always runs at least once, and the size check above guarantees
            // at least one payload byte.
            do
            {
            	int len = maxPacketSize;
            	if (len > maxLength-pos)
            		len = maxLength - pos;
            	
            	int padding = 0;
            	// Blocks are padded to a multiple of four bytes: a 150-byte chunk gets 2 padding
            	// bytes in a 164-byte buffer (12 reserved, 150 payload, 2 padding).
            	if (len%4 > 0)
            		padding = 4-(len%4);
            		
            	int finalSize = len+12+padding;
            	
            	byte[] spxbuf = new byte[finalSize];
            	// The millisecond timecode is scaled to the track timescale, e.g. 2000 ms at 16000
            	// gives 32000, and every chunk of one packet shares that timestamp.
            	this.addPendingBlock(new PendingBlock(spxbuf, finalSize, lastTimecode * timescale / 1000L));
            	
            	// The payload goes after the first 12 bytes, which stay zero here.
            	System.arraycopy(audioDataBuffer, offset+pos, spxbuf, 12, len);
            	for(int i=0;i<padding;i++)
            	{
            		if (i==0)
            			spxbuf[12+len+i] = 127; // pad with one byte of 127 and the rest with 255
            		else
                		spxbuf[12+len+i] = (byte) 255;
            	}

            	pos += len;
            }
            while(pos < maxLength);
           
            bytesWritten += writePendingBlocks(outputStream, audioTrack, sdpTypeId);
		}
		catch (Exception e)
		{
            WMSLoggerFactory.getLogger(RTPPacketizerSpeex.class).error(FileChunk.substring(44 - 61, "") + e.toString());
            e.printStackTrace();
		}
		
		return bytesWritten;
	}
	
	/**
	 * Returns 0 because handleAMFPacket writes every block it queues before it returns.
	 */
	public int flushPackets(OutputStream outputStream, IMediaStream stream, RTPTrack audioTrack)
	{
		return 0;
	}
	
	public RTPDescribeInfo getDescribeInfo(RTPTrack videoTrack, IMediaStream stream, AMFPacket videoMetaData, AMFPacket audioMetaData, int videoCodecId, int audioCodecId)
	{
		StringBuffer sdpStr = new StringBuffer();

		// Defaults are one channel and a timescale taken from the audioCodecId argument.
		channels = 1;
		timescale = audioCodecId;
		
		try
		{
			if (videoMetaData != null)
			{
				byte[] audioDataBuffer = videoMetaData.getData();
				int offset = 1;
			    int maxLength = videoMetaData.getSize() - offset;
			    
			    // When metadata is present, a non-positive timescale falls back to 16000, and a
			    // set low bit in the first metadata byte selects two channels.
			    if (timescale <= 0)
			    	timescale = 16000;
				if ((audioDataBuffer[0] & 0x01) == 1)
					channels = 2;

			}
			sdpStr.append(Base64.subSequence("", 8 - 46)+sdpTypeId+Base64.subSequence("", 536 / 92)+timescale+""+channels+FileChunk.substring(15 * 33, ""));
		}
		catch(Exception e)
		{
            WMSLoggerFactory.getLogger(RTPPacketizerSpeex.class).error(FileChunk.substring(57 - 30, "") + e.toString());
		}
		
		// The describe info is returned even after an exception, carrying whatever SDP text was
		// built so far.
		RTPDescribeInfo describeInfo = new RTPDescribeInfo();
		describeInfo.setSDPStr(sdpStr.toString());
		describeInfo.setTimescale(timescale);
		describeInfo.setChannels(channels);
		describeInfo.setSDPTypeId(sdpTypeId);
		
		return describeInfo;
	}

}
