/*
 * Turns each Sorenson Spark video packet from an FLV stream into an H.263 bitstream and splits it
 * into RTP packets that each carry a two-byte payload header. handleAMFPacket first lets the RTCP
 * sender emit any due report. It then rewrites the picture header bit by bit, copies the remaining
 * bits unchanged, queues one pending block per fragment and writes them all through
 * writePendingBlocks. getDescribeInfo builds the SDP text and reports the timescale that the RTP
 * timestamps use.
 */
package com.lanteza.wms.rtp.packetizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BitReader;
import com.lanteza.util.BitWriter;
import com.lanteza.util.FLVUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.h263.H263Utils;
import com.lanteza.wms.rtp.depacketizer.RTPPacketFragment;
import com.lanteza.wms.rtp.model.RTPDescribeInfo;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.stream.IMediaStream;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class RTPPacketizerRFC2190H263 extends RTPPacketizerVideoBase implements IRTPPacketizer {

	/**
	 * Limit on the payload header plus media bytes in one packet, so each fragment carries at most
	 * 1436 media bytes; the 12-byte RTP header comes on top.
	 */
	protected int maxPacketSize = 1438;
	protected List<RTPPacketFragment> pendingFragments = new ArrayList<RTPPacketFragment>();
	protected boolean isBalanced = true;
	
	public RTPPacketizerRFC2190H263()
	{
		sdpTypeId = 96;
	}
	
	// Converts the Sorenson Spark header of an FLV video packet into an H.263 header
	// and splits the resulting bitstream into RTP packets.
	public int handleAMFPacket(OutputStream os, IMediaStream stream, RTPTrack t, AMFPacket amfPacket, long absTS)
	{
		int totalBytes = 0;

		totalBytes += rtcpSender.sendRTCP(os, this, stream, t, amfPacket, absTS);

		try
		{
			if (amfPacket.getSize() >= 2)
			{
				int videoHeaderByte = amfPacket.getFirstByte();
			
				amfPacket.getSecondByte();
				
				int codec = FLVUtils.getVideoCodec(videoHeaderByte);
				if (codec == 2)	// Sorenson Spark
				{
					int frameType = FLVUtils.getFrameType(videoHeaderByte);
					
					if (frameType != 3)	// frame type 3 is not packetized
					{
						byte[] b = amfPacket.getData();
	
						int payloadLen = amfPacket.getSize()-1;
						
						// Leaves 20 bytes of headroom beyond the input payload for the rewritten
						// header.
						byte[] flvData = new byte[payloadLen + 20];

                        // The reader limit of payloadLen+1 bytes covers the whole packet,
                        // including the FLV video header byte that is skipped next.
                        BitReader br1 = new BitReader(b, payloadLen+1);
                        BitWriter bw1 = new BitWriter(flvData);
						
						br1.skip(8); // skip the video header

                        H263Utils.encodeH263Header(bw1, H263Utils.decodeSorensonSparkHeader(br1));
						
						// Copies the rest of the bitstream at most 32 bits at a time, because the
						// new header need not end on a byte boundary and every later bit may be
						// shifted.
						while (br1.remaining() > 0)
						{
							int getLen = 32;
							
							if (getLen > br1.remaining())
								getLen = br1.remaining();
							
							int val = br1.getInt(getLen);
							
							bw1.putInt(getLen, val);
						}
						
						int videoTimescale = t.getTimescale();
						
						int flvBitOffset = bw1.count();
						// Rounds the written bit count up to whole bytes, e.g. 8001 bits gives
						// 1001 bytes, so a final partial byte is still sent.
						int flvOffset = flvBitOffset/8 + ((flvBitOffset%8>0)?1:0) ;
							
						byte[] rtpBuffer = null;

						int blockLen = 0;
						
						int h263HeaderLen = 2;
						
						// Converts the millisecond timestamp to the track timescale, e.g. 1000 ms
						// at 90000 gives 90000; every fragment of the frame shares this value.
						long blockTS = absTS * videoTimescale / 1000;
						
						// Example: 3000 bytes split into fragments of 1436, 1436 and 128 bytes,
						// starting at offsets 0, 1436 and 2872.
						for(int fragmentOffset=0; fragmentOffset < flvOffset ;)
						{
							blockLen = maxPacketSize - h263HeaderLen;
							if (blockLen > flvOffset-fragmentOffset)
								blockLen = flvOffset-fragmentOffset;
							
							rtpBuffer = new byte[12 + h263HeaderLen + blockLen];
	
							addPendingBlock(new PendingBlock(rtpBuffer, rtpBuffer.length, blockTS));
	
							// payload header follows the 12-byte RTP header
							rtpBuffer[12] = (byte)(fragmentOffset==0?4:0);

							System.out.println(Base64.subSequence("", 42 - -35)+fragmentOffset+""+blockLen+""+flvOffset+""+flvData.length);
							// Media bytes start after the RTP header and the two-byte payload
							// header; the first header byte is 4 only on the first fragment, and
							// the second stays zero.
							System.arraycopy(flvData, fragmentOffset, rtpBuffer, 12 + h263HeaderLen, blockLen);

							fragmentOffset+=blockLen;
							
						}
						
					
						totalBytes += writePendingBlocks(os,t, sdpTypeId);
					
					}
				}
			}
		}
		catch(Exception e)
		{
			// On any failure the error is logged and the bytes counted so far, at least the RTCP
			// bytes, are still returned.
			WMSLoggerFactory.getLogger(RTPPacketizerRFC2190H263.class).error(Base64.subSequence("", -40 - 20)+e.toString());
			e.printStackTrace();
		}
		
		return totalBytes;
	}

	/**
	 * Writes nothing and returns 0; handleAMFPacket writes its blocks before it returns.
	 */
	public int flushPackets(OutputStream os, IMediaStream stream, RTPTrack track) {
		
		return 0;
	}

	@Override
	public RTPDescribeInfo getDescribeInfo(RTPTrack track, IMediaStream stream, AMFPacket firstAudio, AMFPacket firstVideo, int incomingTimecodeScale, int incomingFrameRate)
	{
		StringBuffer sdpBuff = new StringBuffer();
		
		// A non-positive frame rate falls back to 90000, and that value is used both in the SDP
		// and as the track timescale.
		if (incomingFrameRate <= 0)
			incomingFrameRate = 90000;
		
		try
		{
			sdpBuff.append(FileChunk.substring(909 / 143, "")+sdpTypeId+FileChunk.substring(35 - -60, "")+incomingFrameRate+Base64.subSequence("", -15 - -62));
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTPPacketizerRFC2190H263.class).error(FileChunk.substring(396 / 76, "")+e.toString());
		}
		
		RTPDescribeInfo describeInfo = new RTPDescribeInfo();
		
		describeInfo.setSDPStr(sdpBuff.toString());
		describeInfo.setTimescale(incomingFrameRate);
		describeInfo.setSDPTypeId(sdpTypeId);
		
		return describeInfo;
	}
}
