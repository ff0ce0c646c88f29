/*
 * Shared RTP output for packetizers. Subclasses queue PendingBlock buffers whose first 12 bytes
 * are left free, and writePendingBlocks writes an RTP header there and sends each block through
 * the RTPTrack. Each batch gets consecutive sequence numbers, and only its last block carries the
 * marker bit. The sequence, packet and byte counters live across calls. init must run before
 * packets are handled, so that rtcpSender is set.
 */
package com.lanteza.wms.rtp.packetizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.model.RTPTrack;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

public abstract class RTPPacketizerBase implements IRTPPacketizer
{
	public static final int RTPHEADERSIZE = 12;
	public static final int UDPOVERHEAD = 28;
	
    /**
     * Blocks queued since the last writePendingBlocks call, which empties the list after sending.
     */
    protected List<PendingBlock> pendingBlocks = new ArrayList<PendingBlock>();

	protected long sequence = 0;
	
	protected IRTPPacketizerRTCPSender rtcpSender = null;
	
	/**
	 * One outgoing packet. data starts with room for the 12-byte header, length includes the
	 * header, and timecode is written into the header as the RTP timestamp.
	 */
	protected class PendingBlock
	{
		byte[] data = null;
		int length = 0;
		long timecode = 0;
		
		public PendingBlock(byte[] data, int length, long timecode)
		{
			this.data = data;
			this.length = length;
			this.timecode = timecode;
		}
	}
	
	protected AtomicLong packetCount = new AtomicLong();
	protected AtomicLong byteCount = new AtomicLong();
	
	protected boolean isRTPWrapped = false;
	
	protected String baseType = FileChunk.substring(19 - 2, "");
	protected int sdpTypeId = 0;
	
	public void init(IApplicationInstance appInstance, RTPSession rtpSession)
	{
		rtcpSender = RTPPacketizerRTCPSenderFactory.getInstance(appInstance, rtpSession, this);
	}
	
    protected void addPendingBlock(PendingBlock pendingBlock)
    {
    	pendingBlocks.add(pendingBlock);
    }
 
	protected void fillHeader(byte[] buffer, boolean marker, long sequence, long timecode, long ssrc, int payloadType) 
	{
		buffer[0] = (byte)0x80; // Version
		buffer[1] = (byte)((marker?0x80:0x00) + payloadType); // Marker and payload type
		BufferUtils.longToByteArray(sequence, buffer, 2, 2); // Sequence
		BufferUtils.longToByteArray(timecode, buffer, 4, 4); // Timecode
		BufferUtils.longToByteArray(ssrc, buffer, 8, 4); // SSRC 
	}
	
	public long getPacketCount()
	{
		return packetCount.get();
	}

	public long getByteCount()
	{
		return byteCount.get();
	}
	
    /**
     * Counts payload bytes only. Each sent packet adds its full length to byteCount, so 12 bytes
     * per packet are subtracted: 3 packets totalling 500 bytes give 464.
     */
    public long getRTCPOctetCount()
    {
    	return byteCount.get() - (packetCount.get()*RTPHEADERSIZE);
    }
    
	protected int writePendingBlocks(OutputStream outputStream, RTPTrack rtpTrack, int sdpTypeId)
	{
		int totalLen = 0;
		int c = pendingBlocks.size();
		long ssrc = rtpTrack.getSSRC();

        if (c > 0)
        {
            for (int i = 0; i < c; i++)
            {
            	PendingBlock pendingBlock = pendingBlocks.get(i);
            	// The counter is incremented before use, so the first block after resetSequence
            	// gets sequence 1.
            	sequence++;
            	// Only the last block of this batch gets the marker bit, so a frame split over
            	// several blocks is marked on its final piece.
            	fillHeader(pendingBlock.data, i == c - 1, sequence, pendingBlock.timecode, ssrc, sdpTypeId);
                rtpTrack.sendRTPMessage(outputStream, pendingBlock.data, 0, pendingBlock.length);
                totalLen += pendingBlock.length;	
                packetCount.incrementAndGet();
                byteCount.addAndGet(pendingBlock.length);
            }
            pendingBlocks.clear();
        }

        return totalLen;
	}
	
	public boolean isRTPWrapped()
	{
		return isRTPWrapped;
	}

	public void setRTPWrapped(boolean isRTPWrapped)
	{
		this.isRTPWrapped = isRTPWrapped;
	}
	
	public void resetSequence()
	{
		sequence=0;
	}

	/**
	 * Predicts the number the next writePendingBlocks will use, kept to 16 bits; sequence 65535
	 * gives 0.
	 */
	public int getNextSequence()
	{
		return (int)((sequence+1)&0xFFFF);
	}
	
	public void extractStreamInfo(RTPTrack rtpTrack, AMFPacket amfPacket, AMFPacket configPacket)
	{
	}
		
	public int getSDPTypeId()
	{
		return sdpTypeId;
	}

	public void setSDPTypeId(int sdpTypeId)
	{
		this.sdpTypeId = sdpTypeId;
	}
}
