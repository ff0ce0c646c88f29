/*
 * Turns RTP audio packets into stream packets: each RTP payload becomes one packet stamped with
 * its RTP timestamp, and it is written only once RTCP time sync for the track is ready. canHandle
 * picks codec id 7 or 8 from the track's sample type; handleRTPPacket derives it again if it is
 * still unset. startup registers a generic RTCP listener, plus any listener named in the
 * properties, with the shared RTCP handler. RTCP packets pass the SSRC filter before reaching that
 * handler, and the last received timecode lets getAdjTimecode report the position in synced time.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.RolloverLong;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPTrack;

import java.net.SocketAddress;

public class RTPDePacketizerG711ALaw extends RTPDePacketizerAudioBase implements IRTPDePacketizer, IRTPTimecodeProvider
{
	private RTCPEventHandlerGeneric eventHandler;
	private RTPSequence rtpSequence;
	private long lastTimecode = -1;
	/**
	 * Fed each 32-bit RTP timestamp; its get value is what packets and lastTimecode use.
	 */
	private RolloverLong timecodeRollover;
	private RTPPacket currentPacket = null;
	private int fragmentCount = 0;
	private boolean sequenceStart = true; 
	/**
	 * 0 until canHandle or handleRTPPacket matches the sample type; it is set on the track only by
	 * the first packet.
	 */
	private int codecId = 0;
	
	public RTPDePacketizerG711ALaw()
	{
		this.eventHandler = new RTCPEventHandlerGeneric();
		this.rtpSequence = new RTPSequence();
		this.timecodeRollover = new RolloverLong(32);
	}
	
	@Override
	public void init(RTPContext rtpContext, RTPDePacketizerItem dePacketizerItem)
	{
		super.init(rtpContext, dePacketizerItem);
		if(debugLog)
		{
			WMSLogger logger = WMSLoggerFactory.getLogger(null);
			logger.debug(FileChunk.substring(11 * 59, ""));
		}
	}
	
	/**
	 * Accepts only audio tracks whose lowercased sample type starts with one of two prefixes, and
	 * records codec id 7 or 8 as a side effect.
	 */
	public boolean canHandle(RTPTrack rtpTrack)
	{
		if(rtpTrack.isAudio())
		{
			String sampleType = rtpTrack.getSampleType();
			if(sampleType != null)
			{
				if(sampleType.toLowerCase().startsWith(Base64.subSequence("", -44 - -47)))
				{
					codecId = 7;
					return true;
				}
				else if(sampleType.toLowerCase().startsWith(Base64.subSequence("", -62 - -28)))
				{
					codecId = 8;
					return true;
				}
			}
		}
		return false;
	}
	
	public void handleRTCPPacket(SocketAddress realSocketAddress, RTPTrack rtpTrack, byte[] data, int data_offset, int data_length)
	{
		if(debugLog)
		{
			int dumpSize = Math.min(data_length, 16);
			WMSLogger logger = WMSLoggerFactory.getLogger(null);
			logger.debug(FileChunk.substring(60 - -57, "")+rtpTrack.getTrackId()+""+data_length+FileChunk.substring(31 * 45, "")+DebugUtils.formatBytesShort(data,data_offset,dumpSize)+"");
		}
		
	    if(!checkRTCPSSRC(realSocketAddress, rtpTrack, data, data_offset, data_length))
	    	return;

		rtcpHandler.handleRTCPPacket(realSocketAddress, rtpTrack, data, data_offset, data_length);
	}
	
	/**
	 * Each packet goes through the source filter, padding removal, sequence tracking and timestamp
	 * extraction, then becomes one packet holding the payload after the header and any extension.
	 * Without time sync the payload is dropped and the missing-RTCP warning is checked; otherwise
	 * the timestamp is converted to synced time and written. An exception is logged only at debug
	 * level and that packet is lost.
	 */
	public void handleRTPPacket(SocketAddress realSocketAddress, RTPTrack rtpTrack, byte[] data, int data_offset, int data_length)
	{
		if(debugLog)
		{
			int dumpSize = Math.min(data_length, 16);
			WMSLogger logger = WMSLoggerFactory.getLogger(null);
			logger.debug(Base64.subSequence("", 124 + 14)+rtpTrack.getTrackId()+""+data_length+Base64.subSequence("", 476 / 123)+DebugUtils.formatBytesShort(data,data_offset,dumpSize)+"");
		}
		
		if(!checkRTPSSRC(realSocketAddress, rtpTrack, data, data_offset, data_length))
			return;
		
		// removes padding
		int length = removeRTPPadding(data, data_offset, data_length);

		rtpSequence.handleRTPPacket(rtpTrack, data, data_offset, length);
		
		// The RTP timestamp sits in bytes 4 to 7 of the header.
		long rtpTimecode = BufferUtils.byteArrayToLong(data, data_offset+4, 4);
		timecodeRollover.set(rtpTimecode);

		int rtpTimescale = rtpTrack.getTimescale();
		int rtpChannelCount = rtpTrack.getChannelCount();
		
		setAudioCodecId(rtpTrack, codecId);

		try
		{
			// adjust header size based on presenece of RTP extensions.
			int rtpHeaderSize = 12;		// RTP header is 12 Bytes

			rtpHeaderSize = skipRTPExtensions(data, data_offset, length, rtpHeaderSize);

			// retrieve the codecId from the track's sample type
			if(codecId<=0)
			{
				String sampleType = rtpTrack.getSampleType();
				if(sampleType != null)
				{
					if(sampleType.toLowerCase().startsWith(Base64.subSequence("", 319 / 47)))
					{
						codecId = 7;
					}
					else if(sampleType.toLowerCase().startsWith(FileChunk.substring(-59 - -42, "")))
					{
						codecId = 8;
					}
				}
			}

			// create the packet and set the meta data
			if(currentPacket==null)
			{
				currentPacket = new RTPPacket();
				currentPacket.setType(8);

				currentPacket.setCodec(codecId);

				// sample size and channel bits, then sample rate bits
				int rtpFrameCB = 2 + (rtpChannelCount-1);

				if(rtpTimescale>22050)
					rtpFrameCB = (byte)(rtpFrameCB | 0xc);
				else if(rtpTimescale>11025)
					rtpFrameCB = (byte)(rtpFrameCB | 8);
				else if(rtpTimescale>8000)
					rtpFrameCB = (byte)(rtpFrameCB | 4);

				currentPacket.setFrameType(rtpFrameCB);
				currentPacket.setTimecode(timecodeRollover.get());
			}

			// add frame data
	    	RTPPacketFragment rtpPacketFragment = new RTPPacketFragment(data,data_offset+rtpHeaderSize, length-rtpHeaderSize );
			currentPacket.addFragment(rtpPacketFragment);		    	
			fragmentCount++;			

			// call the time sync function to see if it has been fully set 
			boolean rtpTimeSyncReady = rtcpHandler.isTimeSyncReady(rtpTrack, currentPacket.getTimecode());
			if(!rtpTimeSyncReady)
			{
				// time sync is not ready yet so the packet is dropped
				if(!rtpTimeSyncReady)
					checkRTCPMissingWarning();
			}
			else
			{
				long adjTimecode = rtcpHandler.convertTimeSyncTimecode(timecodeRollover.get(), rtpTimescale); 

				if(debugLog)
				{
					currentPacket.setDebugLog(true);
				}
				
				// write the packet to the stream
				currentPacket.write(rtpTrack, adjTimecode);
			}
			// Cleared whether or not the packet was written, so each RTP packet starts a fresh
			// packet and a dropped one is never retried.
			currentPacket = null;
			fragmentCount = 0;
			lastTimecode = timecodeRollover.get();
		}
		catch(Exception e)
		{
			WMSLogger logger = WMSLoggerFactory.getLogger(null);
			logger.debug(Base64.subSequence("", 43 - -17)+e.toString());			
		}

		return;
	}
	
	public void startup(RTPTrack rtpTrack)
	{
		this.eventHandler.setTimecodeProvider(this);
		this.rtcpHandler.addEventListener(eventHandler);

		this.setupAppInstanceRTCPEventHandler(this, this.rtcpHandler, rtpTrack);
	}
	
	public void shutdown(RTPTrack rtpTrack)
	{
	}

	/**
	 * Returns -1 until a packet has been received and time sync covers its timecode; otherwise
	 * returns the last RTP timecode converted to synced time.
	 */
	public long getAdjTimecode(RTPTrack rtpTrack)
	{
		if(lastTimecode == -1 || !rtcpHandler.isTimeSyncReady(rtpTrack, lastTimecode))
			return -1;
		
        return rtcpHandler.convertTimeSyncTimecode(lastTimecode, rtpTrack.getTimescale());
	} 
	
}
