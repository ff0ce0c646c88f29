/*
 * Reassembles video frames from RTP packets, grouping packets that share a timestamp into one
 * RTPPacket. Each packet passes an SSRC check, padding removal and sequence tracking; its two-byte
 * payload header sets how many bytes to skip and whether a two-byte mode header goes before the
 * payload. When a packet with a new timestamp arrives, the previous frame is written with a
 * timecode converted through rtcpHandler's time sync, and a new frame begins. Payload is kept only
 * once that time sync is ready, and getAdjTimecode reports the latest timestamp through the same
 * conversion.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BitWriter;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.RolloverLong;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.h263.H263Frame;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPTrack;

import java.net.SocketAddress;

public class RTPDePacketizerRFC2190H263 extends RTPDePacketizerVideoBase implements IRTPDePacketizer, IRTPTimecodeProvider
{
	private RTPSequence sequence = new RTPSequence();
	private RTPPacket currentPacket = null;
	private byte[] data = null;
	private BitWriter wt = null;
	private long lastSeq=-1;

	private int ptrQ = 0;
	private int ptrECC = 0;
	private H263Frame frame=null;
	private byte[] tempData = null;
	private byte[] theAnnexIHeader = null;
	private Object lock = new Object();
	private long lastTimecode = -1;
	private long startSeq = -1;
	private boolean waitForFirstEnd = false;
	private int ptrGF = 0;
	private boolean gotPicStart = false;
	private int ptrSbit = 0;
	private byte[] buff4Test = null;
	private RTCPEventHandlerGeneric rtcpEventHandler = new RTCPEventHandlerGeneric();
	/**
	 * Unwraps the 32-bit RTP timestamp into a long that keeps rising across wraparound.
	 */
	private RolloverLong rolloverTimestamp = new RolloverLong(32);
	
	private boolean gotIDFrame=false;
	private long lastSentTimecode = -1;
	private  RTPPacket currentPacketBuffer = null;
	/**
	 * Cleared at the first timestamp change; the frame completed at that change is discarded
	 * rather than written.
	 */
	private boolean firstMark = true;
	
	/**
	 * Two bytes allocated in init and left zero, inserted before the payload when the header's
	 * mode flag is set.
	 */
	private byte[] modeHeader = null;
	
	@Override
	public void init(RTPContext rtpPacketizerContext, RTPDePacketizerItem item)
	{
		super.init(rtpPacketizerContext, item);
		
    	if (debugLog)
			WMSLoggerFactory.getLogger(null).debug(Base64.subSequence("", 680 / 201));
		modeHeader = new byte[2];
	}

	@Override
	public boolean canHandle(RTPTrack media)
	{

		if(media.isVideo() == false)
			return false;

		String encodingName = media.getSampleType();

		if (encodingName != null && encodingName.toLowerCase().startsWith(FileChunk.substring(19 * 23, "")))
		{
			return true;
		}
		return false;
	}

	@Override
	public void handleRTCPPacket(SocketAddress remoteAddress, RTPTrack media, byte[] rtpPacket, int offset, int length)
	{
		if (debugLog)
		{
			int bytesToPrint = Math.min(length, 16);
			WMSLoggerFactory.getLogger(null).debug(FileChunk.substring(41 * 23, "") + media.getTrackId() + "" + length + Base64.subSequence("", 1089 / 249) + DebugUtils.formatBytesShort(rtpPacket, offset, bytesToPrint) + "");
		}	
		
		if (!checkRTCPSSRC(remoteAddress, media, rtpPacket, offset, length))
			return;
			
		rtcpHandler.handleRTCPPacket(remoteAddress, media, rtpPacket, offset, length);		
	}

	/**
	 * Creates the frame lazily with type 9, codec 9 and frame type 2, stamped with the given
	 * timecode; an existing frame is returned unchanged.
	 */
	private final RTPPacket getCurrentPacket(long ts)
	{
		if (currentPacket==null)
		{
			currentPacket = new RTPPacket();
			currentPacket.setType(9);
			currentPacket.setCodec(9);
			currentPacket.setFrameType(2);
			currentPacket.setTimecode(ts);
		}
		return currentPacket;
	}

	@Override
	public void handleRTPPacket(SocketAddress remoteAddress, RTPTrack media, byte[] rtpPacket, int offset, int length)
	{
		if (debugLog)
		{
			int bytesToPrint = Math.min(length, 16);
			WMSLoggerFactory.getLogger(null).debug(Base64.subSequence("", 15 * 37) + media.getTrackId() + "" + length + Base64.subSequence("", 314 / 82) + DebugUtils.formatBytesShort(rtpPacket, offset, bytesToPrint) + "");
		}
		
		if (!checkRTPSSRC(remoteAddress, media, rtpPacket, offset, length))
			return;
		
		length = removeRTPPadding(rtpPacket, offset, length);
		
		sequence.handleRTPPacket(media, rtpPacket, offset, length);
		
		long ts = BufferUtils.byteArrayToLong(rtpPacket, offset+4, 4);			
		rolloverTimestamp.set(ts);

		int timeScale = media.getTimescale();
		setVideoCodecId(media, 9);
		
		long timecode = rolloverTimestamp.get();
		lastTimecode = timecode;
		// a new timecode starts a new packet
		if (currentPacket != null && currentPacket.getTimecode()!=timecode)
		{
			if (!firstMark)
				currentPacket.write(media, rtcpHandler.convertTimeSyncTimecode(currentPacket.getTimecode(), timeScale));
			firstMark=false;
			currentPacket=null;
		}
		if (currentPacket == null)
			currentPacket = getCurrentPacket(timecode);
		
		try
		{
			int headerLen = skipRTPExtensions(rtpPacket, offset, length, 12);
			
			// payload header: flag bits in the first byte, skip length and low bits in the second
			int pos = 0;
			// Byte 0 of the payload header: bit 2 asks for the mode header, bit 1 adds one byte to
			// skip, bit 0 is the high bit of a six-bit skip length whose low five bits are bits
			// 7-3 of byte 1. E.g. 0x05, 0x10 gives skipLength 32+2 = 34, so payload starts 36
			// bytes after the RTP header.
			boolean hasExtraByte = ((rtpPacket[offset + headerLen + pos] >> 1) & 0x01) == 1;
			boolean addModeHeader = ((rtpPacket[offset + headerLen + pos] >> 2) & 0x01) == 1;
			int skipHighBit = rtpPacket[offset + headerLen + pos] & 0x01;
			pos++;
			int skipLength = (skipHighBit << 5) + ((rtpPacket[offset + headerLen + pos] >> 3) & 0x1F);
			int lowBits = rtpPacket[offset + headerLen + pos] & 0x07;
			pos++;
			if (hasExtraByte)
				pos++;
			
			if (currentPacket != null)
			{
				// Until RTCP time sync covers the frame's timecode, payload is dropped with a
				// warning, though the frame object is still kept.
				boolean timeSyncReady = rtcpHandler.isTimeSyncReady(media, currentPacket.getTimecode());
				if (!timeSyncReady)
				{
					checkRTCPMissingWarning();
				}
				else
				{
					if (skipLength > 0)
						pos += skipLength;
					if (addModeHeader)
						currentPacket.addFragment(new RTPPacketFragment(modeHeader));
					// A negative length, from skip values larger than the packet, adds no
					// fragment.
					int payloadLen = length - (headerLen + pos);
					if (payloadLen >= 0)
						currentPacket.addFragment(new RTPPacketFragment(rtpPacket, offset + headerLen + pos, payloadLen));
				}
			}
		}
		catch(Exception e)
		{
			// Exceptions such as index errors on a truncated header are logged and lose this
			// packet's payload; the frame and timestamp state set earlier remain.
			WMSLoggerFactory.getLogger(null).error(Base64.subSequence("", 43 * 19) + e.toString());
		}
	}
	
	public void startup(RTPTrack media)
	{
		// Copies waitForFirstEnd from the track and registers this object as the timecode provider
		// of an RTCP listener.
		waitForFirstEnd = media.isWaitForFirstEnd();
		rtcpEventHandler.setTimecodeProvider(this);
		rtcpHandler.addEventListener(rtcpEventHandler);
		setupAppInstanceRTCPEventHandler(this, rtcpHandler, media);
	}
	public void shutdown(RTPTrack media)
	{
	}
	@Override
	public long getAdjTimecode(RTPTrack media)
	{
		// Returns -1 before any packet or while RTCP time sync does not cover lastTimecode;
		// otherwise converts it with the track's timescale.
		if (lastTimecode == -1)
			return -1;
		if (!rtcpHandler.isTimeSyncReady(media, lastTimecode))
			return -1;
		return rtcpHandler.convertTimeSyncTimecode(lastTimecode, media.getTimescale());
	}
}
