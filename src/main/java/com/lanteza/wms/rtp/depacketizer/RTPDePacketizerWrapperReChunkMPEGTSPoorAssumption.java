/*
 * Re-chunks MPEG-TS data carried in RTP payloads so the wrapped depacketizer receives only whole
 * 188-byte TS packets. Each incoming payload is queued in packetHolders, and once more than
 * holdThreshold are queued every further call releases at most one. While a NextContinuity is
 * known, the queue is searched for the payload whose first TS header sits at the expected offset
 * with the expected continuity counter; otherwise the oldest payload is taken and kept only if it
 * looks like a start. A released payload first completes the partial TS packet saved in
 * remainderBuffer, then forwards its whole packets and saves its own trailing fragment. Lifecycle
 * and RTCP calls go straight to the wrapped depacketizer, so setDePacketizer must run before any
 * of them.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPTrack;

import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * This DePacketizer is used to re-align poorly sent MPEGTS data so that it be consumed
 * by a DePacketizer that is expecting well aligned MPEGTS data
 */
public class RTPDePacketizerWrapperReChunkMPEGTSPoorAssumption implements IRTPDePacketizerWrapper
{
	
	/**
	 *  Wrapped DePacketizer
	 */
	private IRTPDePacketizer dePacketizer = null;
	
	/**
	 * Holds packets until we know what is in them
	 */
	private List<PacketHolder> packetHolders = new ArrayList<PacketHolder>();
	
	/**
	 * If we know the next expected offset and continuity and if we are looking at data from the contiguous stream
	 */
	private NextContinuity continuity = null;
		
	/**
	 * Number of packets held before attempting to realign
	 */
	private int holdThreshold = 40;

	/**
	 * Used to hold unfinished TS chunks
	 */
	private byte[] remainderBuffer = null;
	
	/**
	 * The number of bytes that are still missing in the remainder buffer
	 */
	private int remainderFill = 0;
	
	
	public RTPDePacketizerWrapperReChunkMPEGTSPoorAssumption()
	{

	}
	
	public WMSProperties getProperties() 
	{
		return dePacketizer.getProperties();
	}
	
	public void setDePacketizer(IRTPDePacketizer dePacketizer) 
	{
		this.dePacketizer = dePacketizer;
	}

	public boolean canHandle(RTPTrack rtpTrack) 
	{
		return dePacketizer.canHandle(rtpTrack);
	}
	
	public void handleRTCPPacket(SocketAddress receivePacketSourceAddress, RTPTrack rtpTrack, byte[] receivePacketData, int offset, int length)
	{
		dePacketizer.handleRTCPPacket(receivePacketSourceAddress, rtpTrack, receivePacketData, offset, length);
	}
	
	public void init(RTPContext rtpContext, RTPDePacketizerItem dePacketizerItem) 
	{
		dePacketizer.init(rtpContext, dePacketizerItem);	
	}

	public void setProperties(WMSProperties properties) 
	{
		dePacketizer.setProperties(properties);	
	}

	public void shutdown(RTPTrack rtpTrack) 
	{
		dePacketizer.shutdown(rtpTrack);	
	}

	public void startup(RTPTrack rtpTrack) 
	{
		dePacketizer.startup(rtpTrack);	
	}
	
	/**
	 * A payload counts as a start when it holds at least one full 188-byte packet and either its
	 * length is an exact multiple of 188 or every 188-byte boundary from offset has the 0x47 sync
	 * byte; for length 400 the bytes at 0 and 188 are checked and the trailing 24 are not.
	 */
	public boolean isStart(byte[] data, int offset, int length)
	{
		if(length < 188)
			return false;
		
		// If we are an exact multiple of the TS packet length
		if(length % 188 == 0)
			return true;
		
		if(data[offset] != 0x47)
			return false;
		
		int numChecks = (int)(length/188);
		if(numChecks==0)
			return false;
		
		for(int i=0; i < numChecks; i++)
		{
			if(data[offset+(i*188)] != 0x47)
				return false;
		}
		
		return true;
	}
	
	/**
	 * soffset is the number of leading bytes that finish a TS packet begun in the previous
	 * payload; a match needs a full packet after them, a sync byte at soffset and a continuity
	 * counter (low nibble of header byte 3) equal to continuity.
	 */
	public boolean isNext(byte[] data, int offset, int length, int soffset, int continuity)
	{
		// The packet ends exactly at the expected offset
		if(length == soffset)
			return true;
		
		if(length < 188+soffset)
			return false;
		
		if(data[offset+soffset] != 0x47)
			return false;
		
		// When more than 3 header bytes lie in this payload, the counter is read at
		// offset+soffset+3.
		int spos = offset - (188-soffset) + 3;
		if((188-soffset) > 3)
		{
			spos = offset+soffset + 3;
		}
		
		if((data[spos] & 0x0F)!=continuity)
			return false;
		
		return true;
	}

	/**
	 * Example: soffset 10 and length 400 give (390/188)=2 full packets and a 14-byte tail; since
	 * 14>3 the counter is read from the tail's header at offset+2*188+13, incremented mod 16, and
	 * 174 bytes are owed by the next payload. With a tail of 3 bytes or fewer the last full
	 * packet's counter is used. Returns null when the payload is shorter than 188+soffset but not
	 * equal to it.
	 */
	public NextContinuity getNextContinuity(byte[] data, int offset, int length, int soffset, int continuity)
	{
		NextContinuity nextContinuity = null;
		
		// The packet ends exactly at the expected offset
		if(length == soffset)
		{
			int nextContinuityValue = (continuity+1)%16;
			nextContinuity = new NextContinuity(0, nextContinuityValue);
		}
		else if(length >= 188+soffset)
		{
			int nextChunkIndex = (int)((length-soffset)/188);
			int nextSoffset = (length-soffset)%188;
			
			int spos = offset + (nextChunkIndex-1)*188 + soffset + 3;
			if(nextSoffset > 3)
			{
				spos = offset + (nextChunkIndex-0)*188 + soffset + 3;
			}
			
			int nextContinuityValue = (data[spos] & 0x0F);
			nextContinuityValue = (nextContinuityValue+1)%16;
			
			nextContinuity = new NextContinuity(188-nextSoffset, nextContinuityValue);
		}
		
		return nextContinuity;
	}
	
	/**
	 * Checks whether a held payload ends with a partial packet of 188-soffset bytes carrying the
	 * expected counter; for soffset 174 the sync byte is 14 bytes before the end and the counter
	 * 11 bytes before it. With 3 or fewer bytes it looks one packet further back.
	 */
	public boolean isLookingForSame(byte[] data, int offset, int length, int soffset, int continuity)
	{
		if(length < 188-soffset)
			return false;
		
		int previousContinuity = continuity-1;
		int matchContinuity = continuity;
		if(matchContinuity < 0)
			matchContinuity = 15;

		if((188-soffset) > 3)
		{
			int spos = offset+length - (188-soffset);
			if(data[spos] != 0x47)
				return false;
			
			spos = offset+ length - (188-soffset) + 3;
			
			if((data[spos] & 0x0F)==matchContinuity)
				return true;
		}
		else if(length >= 188-soffset+188)
		{
			int spos = offset+length - 188 - (188-soffset);
			if(data[spos] != 0x47)
				return false;
			
			spos = offset+length - 188 - (188-soffset) + 3;
			
			if((data[spos] & 0x0F)==matchContinuity)
				return true;
		}
		
		return false;
	}
	
	/**
	 * PacketHolder keeps a reference to the caller's array, not a copy, so the bytes must stay
	 * intact while queued; the first 40 payloads are only held, after which the queue stays at 40.
	 */
	public void handleRTPPacket(SocketAddress receivePacketSourceAddress, RTPTrack rtpTrack, byte[] receivePacketData, int offset, int length) 
	{
		packetHolders.add(new PacketHolder(receivePacketData, offset, length));
		
		if(packetHolders.size()>holdThreshold)
		{
			boolean lookingForStart = true;
			
			PacketHolder segment = null;
			
			if(continuity != null)
			{
				int matchingIndex = -1;
				int index = 0;
				System.out.println(FileChunk.substring(17 * 41, ""));
				Iterator<PacketHolder> iter = packetHolders.iterator();
				// Stops at the first match, or at a payload that appears to sit before the
				// expected one, leaving matchingIndex at -1.
				while(iter.hasNext())
				{
					PacketHolder packetHolder = iter.next();
					boolean match = isNext(packetHolder.bytes, packetHolder.offset, packetHolder.len, continuity.soffset, continuity.continuity);
					System.out.println(Base64.subSequence("", 1295 / 208)+index+""+match);
					if(match)
					{
						matchingIndex = index;
						break;
					}
					
					if(isLookingForSame(packetHolder.bytes, packetHolder.offset, packetHolder.len, continuity.soffset, continuity.continuity))
						break;
					
					index++;
				}

				if(matchingIndex>=0)
				{
					segment = packetHolders.remove(matchingIndex);
					// The next expectation comes from the released segment and may be null, which
					// sends the following call back to start detection.
					continuity = getNextContinuity(segment.bytes, segment.offset, segment.len, continuity.soffset, continuity.continuity);
					lookingForStart=false;
				}
				else
				{
					// With no match the expectation is dropped and the oldest payload is tested as
					// a start instead.
					continuity = null;
				}
			}
			
			if(lookingForStart)
			{
				// The oldest payload is removed even when rejected, so each call still shrinks the
				// queue by one.
				segment = packetHolders.remove(0);

				if(isStart(segment.bytes, segment.offset, segment.len))
				{
					continuity = getNextContinuity(segment.bytes, segment.offset, segment.len, 0, 0);
				}
				else
				{
					System.out.println(FileChunk.substring(43 * 43, ""));
					segment = null;
					// A rejected payload breaks the run, so any partial packet waiting for its
					// missing bytes is discarded.
					remainderBuffer = null;
					remainderFill = 0;
				}

			}
			
			if(segment!=null)
			{
				// Complete a TS segment that was left unfinished at the end of the last RTP segment
				if(remainderBuffer != null)
				{
					// Example: a 14-byte saved tail has remainderFill 174, so this segment's first
					// 174 bytes fill indexes 14 to 187 and the completed packet goes out before
					// the segment's own data.
					System.arraycopy(segment.bytes, segment.offset, remainderBuffer, remainderBuffer.length-remainderFill, remainderFill);
					dePacketizer.handleRTPPacket(receivePacketSourceAddress, rtpTrack, remainderBuffer, 0, remainderBuffer.length);
					segment.offset += remainderFill;
					segment.len -= remainderFill;
					remainderBuffer = null;
					remainderFill = 0;
				}
				
				if(segment.len>0)
				{
					// Hold on to any Chunk that is not finished
					int remainder = segment.len%188;
					if(remainder>0)
					{
						remainderBuffer = new byte[188];
						remainderFill = 188-remainder;
						System.arraycopy(segment.bytes, segment.offset+segment.len-remainder, remainderBuffer, 0, remainder);
						segment.len -= remainder;
					}
					
					if(segment.len>0)
						dePacketizer.handleRTPPacket(receivePacketSourceAddress, rtpTrack, segment.bytes, segment.offset, segment.len);
				}
			}
		}
	}
	
	/**
	 * Expected position of the next payload: soffset is how many bytes it owes before its first TS
	 * header, continuity the 0..15 counter that header should carry; isSame compares both fields.
	 */
	class NextContinuity
	{
		public int soffset = 0;
		public int continuity = 0;
		
		public NextContinuity(int soffset, int continuity)
		{
			this.soffset = soffset;
			this.continuity = continuity;
		}
		
		public boolean isSame(NextContinuity nextContinuity)
		{
			if(soffset == nextContinuity.soffset && continuity == nextContinuity.continuity)
				return true;
			
			return false;
		}
	}
	
	/**
	 * View of a queued payload whose offset and len are moved in place as its bytes are consumed.
	 */
	class PacketHolder
	{
		public byte bytes[] = null;
		public int offset = 0;
		public int len = 0;


		public PacketHolder(byte[] bytes, int offset, int len)
		{
			this.bytes = bytes;
			this.offset = offset;
			this.len = len;
		}
	}
}
