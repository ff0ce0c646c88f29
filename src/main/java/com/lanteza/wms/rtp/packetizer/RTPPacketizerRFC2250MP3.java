/*
 * Packs MP3 audio from FLV packets into RTP packets, each with a four-byte header whose last two
 * bytes hold the fragment's byte offset into the frame data. handleAMFPacket sends any due RTCP
 * report, slices the payload after the FLV audio header byte into fragments, queues them and
 * writes them together. getDescribeInfo parses the MP3 frame header of the first audio packet to
 * get the timescale and channel count for the SDP, and stores both in fields.
 */
package com.lanteza.wms.rtp.packetizer;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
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

import javazoom.jl.decoder.buffered.MP3BufferedDecoder;
import javazoom.jl.decoder.buffered.MP3HeaderData;

public class RTPPacketizerRFC2250MP3 extends RTPPacketizerAudioBase implements IRTPPacketizer {

	/**
	 * Limit on the four header bytes plus media bytes per packet, so each fragment carries at most
	 * 1356 bytes of audio.
	 */
	protected int maxPacketSize = 1360;
	protected List<RTPPacketFragment> pendingFragments = new ArrayList<RTPPacketFragment>();
	
	protected int timescale = -1;
	protected int channels = -1;
	
	public RTPPacketizerRFC2250MP3()
	{
		sdpTypeId = 14;
	}
	
	
	public int handleAMFPacket(OutputStream os, IMediaStream stream, RTPTrack t, AMFPacket amfPacket, long absTS)
	{
		int totalBytes = 0;
		
        totalBytes += rtcpSender.sendRTCP(os, this, stream, t, amfPacket, absTS);

		try
		{
			if (amfPacket.getSize() >= 2)
			{
				int audioHeaderByte = amfPacket.getFirstByte();

				int codec = FLVUtils.getAudioCodec(audioHeaderByte);

				if (codec == 2)	// MP3
				{
					byte[] b = amfPacket.getData();

					int payloadLen = amfPacket.getSize()-1;
					
					int videoTimescale = t.getTimescale();

					int blockOffset = 0;
					int rtpOffset = 0;
					
					int blockLen = 0;
					
					byte[] blockBuffer = null;
					
					int mp3HeaderLen = 4;
					int baseOffset = 0;
					int rtpLen = 0;
					
					// Size is at least 2, so the loop always runs; e.g. 3000 payload bytes give
					// fragments of 1356, 1356 and 288 bytes at offsets 0, 1356 and 2712.
					do
					{
						blockLen = maxPacketSize - mp3HeaderLen;
						if (blockLen > payloadLen-blockOffset)
							blockLen = payloadLen-blockOffset;		
							
						rtpLen = 12 + mp3HeaderLen + blockLen;
						
						blockBuffer = new byte[rtpLen];

						// All fragments share one timestamp; e.g. 500 ms at timescale 44100 gives
						// 22050.
						long blockTS = absTS * videoTimescale / 1000;
						
						addPendingBlock(new PendingBlock(blockBuffer, rtpLen, blockTS));
						
						baseOffset=2;
						
						// The first two header bytes stay zero, and bytes 14 and 15 receive the
						// running offset as a two-byte value.
						BufferUtils.intToByteArray(rtpOffset, blockBuffer, 12+baseOffset, 2); // fragment offset
						
						// Source index 1 skips the FLV audio header byte.
						System.arraycopy(b,1+blockOffset, blockBuffer,12+mp3HeaderLen, blockLen);
						
						blockOffset += blockLen;
						rtpOffset += blockLen;
	
					}
					while(blockOffset<payloadLen);
					
					totalBytes += writePendingBlocks(os,t, sdpTypeId);		
					
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTPPacketizerMPEG4AAC.class).error(Base64.subSequence("", 125 + 27)+e.toString());
			e.printStackTrace();
		}
		return totalBytes;
	}

	public int flushPackets(OutputStream os, IMediaStream stream, RTPTrack track) {
		return 0;
	}

	@Override
	public RTPDescribeInfo getDescribeInfo(RTPTrack track, IMediaStream stream, AMFPacket firstAudio, AMFPacket firstVideo, int incomingTimecodeScale, int incomingFrameRate)
	{
		StringBuffer sdpBuff = new StringBuffer();
		
		// Reset on each call, so when there is no first audio packet or header sync fails, the SDP
		// reports 0 channels.
		channels = 0;
		
		// The caller's rate wins; the MP3 sample rate is used only when this is not positive.
		timescale = incomingFrameRate;
		
		try
		{
			if (firstAudio != null)
			{
				byte[] buffer = firstAudio.getData();
				int size = firstAudio.getSize()-1;
				byte[] pktHdrBuf = new byte[4];
				// Takes the four bytes after the FLV audio header; a shorter packet makes
				// arraycopy throw, which the catch logs, and the SDP string is left empty.
				System.arraycopy(buffer, 1, pktHdrBuf, 0, pktHdrBuf.length);

				MP3HeaderData hp = new MP3HeaderData();
				int headerStart=MP3BufferedDecoder.syncHeader((byte)0, pktHdrBuf, hp);
				// The header is decoded only when syncHeader returns nonzero; otherwise the
				// timescale stays as given and channels stays 0.
				if (headerStart != 0)
				{					
					MP3BufferedDecoder.decodeHeader(headerStart, 0, hp);
					if (timescale <= 0 )
						timescale = MP3BufferedDecoder.frequency(hp);
					
					channels = 0;

					// channel mode: 0 stereo, 1 joint stereo, 2 dual channel, 3 single channel
					switch (hp.h_mode) 
					{
						case 0: channels = 2; break;									
						case 1: channels = 2; break;
						case 2: channels = 2; break;
						case 3: channels = 1; break;
						default: break;
					}
				}
			}

			sdpBuff.append(Base64.subSequence("", 62 - 40)+sdpTypeId+Base64.subSequence("", -22 - -17)+timescale+""+channels+Base64.subSequence("", 48 + 122));
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTPPacketizerRFC2250MP3.class).error(Base64.subSequence("", 97 + 9)+e.toString());
		}
		
		RTPDescribeInfo describeInfo = new RTPDescribeInfo();
		
		describeInfo.setSDPStr(sdpBuff.toString());
		describeInfo.setTimescale(timescale);
		describeInfo.setChannels(channels);
		describeInfo.setSDPTypeId(sdpTypeId);
		
		return describeInfo;
	}

}
