/*
 * Reassembles video frames from RTP packets that carry a four-byte payload header, and pulls codec
 * configuration out of a sample description sent in that header's extension data. handleRTPPacket
 * checks the SSRC, strips padding, tracks sequence numbers and unwraps the 32-bit timestamp. It
 * then gathers description chunks for parsePayloadDescription and appends payload fragments to
 * oldPacket, which is sent when the marker bit arrives. Sequence gaps flush or drop the partial
 * frame and may put the class back into waitForFirstEnd, where packets are discarded until the
 * next marker. RTCP packets feed rtcpHandler, whose time sync getAdjTimecode uses to convert
 * lastTimecode.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.RolloverLong;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPTrack;

import java.net.SocketAddress;
import java.util.Date;

import org.apache.commons.lang.time.FastDateFormat;

public class RTPDePacketizerQuicktimeH264 extends RTPDePacketizerVideoBase implements IRTPDePacketizer, IRTPTimecodeProvider
{
	/**
	 * Tracks the RTP sequence number of each packet; its longValue() drives gap detection and the
	 * ordering check for description chunks.
	 */
	private RTPSequence sequence = new RTPSequence();
	/**
	 * Frame being assembled from fragments; null between frames, set by the first payload-bearing
	 * packet and cleared once sent or dropped.
	 */
	private RTPPacket oldPacket = null;
	/**
	 * Description bytes gathered from a start-of-frame chunk up to an end-of-frame chunk; lastAux
	 * holds the sequence value of the last chunk taken, -1 when none is pending.
	 */
	private byte[] auxBuffer = null;
	private long lastAux = -1;
	private Object lock = new Object();
	/**
	 * Unwrapped timestamp and sequence value of the last accepted packet; -1 until the first
	 * marker ends waiting, and lastTimecode is what getAdjTimecode reports.
	 */
	private long lastTimecode = -1;
	private long lastSeq = -1;
	/**
	 * While true, packets are discarded until one carries the marker bit; startup replaces this
	 * initial value with the track's setting.
	 */
	private boolean waitForFirstEnd = true;
	private int cntFrames = 0;
	private RTCPEventHandlerGeneric rtcpEventHandler = new RTCPEventHandlerGeneric();
	/**
	 * Extends the 32-bit RTP timestamp into a long that keeps rising across wraparound.
	 */
	private RolloverLong rolloverTimestamp = new RolloverLong(32);
	/**
	 * Latched true once a configuration is set here or found on the track; after that, description
	 * chunks are no longer collected.
	 */
	private boolean foundCodecConfig = false;
	
	@Override
    public void init(RTPContext rtpPacketizerContext, RTPDePacketizerItem item)
    {
		super.init(rtpPacketizerContext, item);
    	if (debugLog)
			WMSLoggerFactory.getLogger(null).debug(Base64.subSequence("", 83 + 13));
    }
    @Override
	public boolean canHandle(RTPTrack media)
	{

		// Accepts only video tracks whose sample type, lowercased, begins with a fixed prefix; a
		// null sample type is rejected.
		if(media.isVideo() == false)
			return false;
		
		String encodingName = media.getSampleType();

		if (encodingName != null && encodingName.toLowerCase().startsWith(Base64.subSequence("", 120 + 90)))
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
			WMSLoggerFactory.getLogger(null).debug(FileChunk.substring(105 + 116, "") + media.getTrackId() + "" + length + FileChunk.substring(1222 / 180, "") + DebugUtils.formatBytesShort(rtpPacket, offset, bytesToPrint) + "");
		}
		
		// Packets from an unexpected SSRC stop here, before they can reach rtcpHandler and affect
		// time sync.
		if (!checkRTCPSSRC(remoteAddress, media, rtpPacket, offset, length))
			return;
			
		rtcpHandler.handleRTCPPacket(remoteAddress, media, rtpPacket, offset, length);		
	}
	/**
	 * Stores a separate copy of length bytes from offset as the track's configuration, so later
	 * changes to buf do not alter it, and latches foundCodecConfig.
	 */
	public void setCodecConfig(RTPTrack media, byte[] buf, int offset, int length)
	{
		synchronized(lock)
    	{
    		byte[] codecBuffer = new byte[length];
    		System.arraycopy(buf, offset, codecBuffer, 0, length);
    		
    		media.setCodecConfig(codecBuffer);
    		foundCodecConfig = true;
    	}		
	}
	@Override
	protected boolean isCodecConfig(RTPTrack media)
	{
		// Once the track reports a configuration the flag stays true, so the track is not asked
		// again.
		if (!foundCodecConfig)
			foundCodecConfig = media.isCodecConfig();
		return foundCodecConfig;
	}
	@Override
	protected byte[] getCodecConfig(RTPTrack media)
	{
		return media.getCodecConfig();
	}
	/**
	 * Builds a log prefix from the stream name, or a fixed placeholder when media is null, plus
	 * the current time in the system default zone and locale.
	 */
	public static String logTimeContext(RTPTrack media)
	{
		String ret = "";
		Date d = new Date();
		FastDateFormat fmt = FastDateFormat.getInstance(FileChunk.substring(57 * 63, ""), SystemUtils.defaultTimeZone, SystemUtils.defaultLocale);
		ret = (media==null?FileChunk.substring(899 / 210, ""):media.getStream().getStreamName())+Base64.subSequence("", 47 + 47)+fmt.format(d)+Base64.subSequence("", 951 / 211);
		return ret;
	}

	/**
	 * Scans a sample description for one configuration atom: the buffer must start with a given
	 * four-byte type, and entries from offset 8 are a two-byte length and two-byte type, each
	 * followed by the next entry length+4 bytes later.
	 */
	public void parsePayloadDescription(RTPTrack media, byte[] buffer)
	{
		String boxType = "";
		// Buffers shorter than four bytes leave boxType empty, fail the check below and are
		// ignored.
		if (buffer.length >= 4)
			boxType = BufferUtils.byteArrayToString(buffer, 0, 4);	
		if (!boxType.equals(Base64.subSequence("", 45 * 41)))
			return;
		
		int pos=8;
		while(pos<buffer.length)
		{			
			int boxLen=BufferUtils.byteArrayToInt(buffer, pos, 2);
			boxType = BufferUtils.byteArrayToString(buffer, pos+2, 2);
			// A malformed entry throws out of this try, is logged, and the scan still moves on to
			// the next entry.
			try{
				if (boxType.equals(FileChunk.substring(98 - 67, "")))
				{
					int payPos=pos+4;		
					int payLen=BufferUtils.byteArrayToInt(buffer, payPos, 4);
					boxType=BufferUtils.byteArrayToString(buffer, payPos+4, 4);
					if (boxType.equals(Base64.subSequence("", 27 + 7)))
					{
						// skip fixed-size header fields
						payPos+=8;
						payPos+=8;
						payPos+=4;
						payPos+=4;
						payPos+=4;
						payPos+=4;
						payPos+=2;
						payPos+=2;
						payPos+=4;
						payPos+=4;
						payPos+=4;
						payPos+=2;
						// The skipped fields total 50 bytes, counting the 8-byte size and type;
						// next come a one-byte name length, that many name bytes, then 30 more
						// bytes before the child atoms.
						int nameLen=BufferUtils.byteArrayToInt(buffer, payPos, 1);
						payPos++;
						String name=BufferUtils.byteArrayToString(buffer, payPos, nameLen);
						payPos+=nameLen;
						payPos+=30;			//skip 30 bytes
						do
						{
							// Each child atom is a 4-byte size that includes its 8-byte header,
							// then a 4-byte type; a size below 8 or past the buffer end stops the
							// scan, so payPos never moves backwards or beyond the data.
							int extLen=BufferUtils.byteArrayToInt(buffer, payPos, 4);
							if (extLen < 8 || extLen > buffer.length - payPos)
								break;
							payPos+=4;
							boxType=BufferUtils.byteArrayToString(buffer, payPos, 4);
							payPos+=4;
							// Only the matching atom's body becomes the configuration: for extLen
							// 20 that is 12 bytes starting right after the type.
							if (boxType.equals(FileChunk.substring(912 / 211, "")))
								setCodecConfig(media, buffer, payPos, extLen-8);
							payPos+=extLen-8;
						}while(payPos<payLen+pos+4);
						
					}
				}				
			}
	  		catch(Exception e)
	  		{
	  			WMSLoggerFactory.getLogger(RTPDePacketizerQuicktimeH264.class).warn(FileChunk.substring(62 + 57, "") +e.toString());
	  			e.printStackTrace();
	  		}
			// Advancing by boxLen+4 steps over the entry's own length and type bytes; the scan
			// ends once four or fewer bytes remain after pos.
			pos+=boxLen+4;
			if (pos+4 >= buffer.length)
				break;
		}
	}
	
	
	@Override
	public void handleRTPPacket(SocketAddress remoteAddress, RTPTrack media, byte[] rtpPacket, int offset, int length)
	{
		if (debugLog)
		{
			int bytesToPrint = Math.min(length, 16);
			WMSLoggerFactory.getLogger(null).debug(Base64.subSequence("", 36 + 108) + media.getTrackId() + "" + length + FileChunk.substring(29 - 23, "") + DebugUtils.formatBytesShort(rtpPacket, offset, bytesToPrint) + "");
		}
		
		// Order matters: SSRC filter, then padding removal shortening length, then sequence
		// tracking, so sequence.longValue() below reflects this packet.
		if (!checkRTPSSRC(remoteAddress, media, rtpPacket, offset, length))
			return;
		
		length = removeRTPPadding(rtpPacket, offset, length);
		
		sequence.handleRTPPacket(media, rtpPacket, offset, length);
		
		// Bytes 4-7 of the RTP header hold the 32-bit timestamp; its unwrapped value supplies
		// every timecode below.
		long ts = BufferUtils.byteArrayToLong(rtpPacket, offset+4, 4);			
		rolloverTimestamp.set(ts);
		
		boolean isMark = false;
		setVideoCodecId(media, 7);
		
		try
		{
	        // The marker is the top bit of the second header byte and ends a frame.
	        int marker = rtpPacket[offset + 1];
	        marker = marker >> 7 & 0x01;
	        if (marker == 1)
	        	isMark = true;

			// offset and length from here on are relative to the end of the RTP header
			int headerLen = skipRTPExtensions(rtpPacket, offset, length, 12);
			offset += headerLen;
			length -= headerLen;
				
			int pos = 0;
	        // In the four-byte payload header, bit 1 of byte 0 flags a key frame, bit 0 says
	        // extension data follows, and the top bit of byte 1 says a relative-sequence field
	        // follows the extension.
	        int nalType = (rtpPacket[offset + pos + 0] >> 2) & 0x03;
	        boolean isKeyFrame = ((rtpPacket[offset + pos + 0] >> 1) & 0x01) == 1;
	        boolean isExtension = ((rtpPacket[offset + pos + 0]) & 0x01) == 1;
	        boolean relativeSequenceNumberPresent = ((rtpPacket[offset + pos + 1] >> 7) & 0x01) == 1;   
	        boolean relativeTimestampPresent = ((rtpPacket[offset + pos + 2] >> 7) & 0x01) == 1;   
	        
	        pos+=1;
	        pos+=1;
	        pos+=2;

			// extLen counts the optional field bytes after the payload header, so media data
			// starts at pos+extLen.
			int extLen=0;
	        if (isExtension)
	        {
		        boolean isIndependantFrame = ((rtpPacket[offset + pos + 0] >> 7) & 0x01) == 1;   
		        boolean isDisposableFrame = ((rtpPacket[offset + pos + 0] >> 6) & 0x01) == 1;   
		        boolean isStartOfFrame = ((rtpPacket[offset + pos + 0] >> 5) & 0x01) == 1;   
		        boolean isEndOfFrame = ((rtpPacket[offset + pos + 0] >> 4) & 0x01) == 1;   
		        
		        // The 16-bit length in bytes 2-3 includes the field's 4-byte header and is rounded
		        // up to a multiple of four: len 13 gives pad 3, so 16 bytes are consumed.
		        int len = ((rtpPacket[offset + pos + 2] & 0xff) << 8);
		        len+= (rtpPacket[offset + pos + 3] & 0xff);
	            int pad = 4 - (len % 4);
	            if (pad == 4) 
	                pad = 0;
	            
		        // Chunks are gathered only until a configuration is known, but their length is
		        // added to extLen either way.
		        if (!isCodecConfig(media))
		        {
		        // A length too short for the header or running past the packet discards any
		        // partial description.
		        if (len < 4 || pos + len + pad > length)
		        {
		        	auxBuffer = null;
		        	lastAux = -1;
		        }
		        // start of frame
		        else if (isStartOfFrame)
		        {
		        	auxBuffer = new byte[len+pad-4];
	        		System.arraycopy(rtpPacket, offset + pos + 4, auxBuffer, 0, auxBuffer.length);
	        		lastAux=sequence.longValue();
		        }
		        // middle
		        else if (auxBuffer !=null && lastAux !=-1 && sequence.longValue() == lastAux+1 )
		        {
		        	// A middle chunk is appended only when its sequence value is exactly
		        	// lastAux+1, e.g. 41 after 40, growing the buffer by the padded body of
		        	// len+pad-4 bytes.
		        	byte[] tmp=new byte[auxBuffer.length+len+pad-4];
	        		System.arraycopy(auxBuffer, 0, tmp, 0, auxBuffer.length);
	        		System.arraycopy(rtpPacket, offset + pos + 4, tmp, auxBuffer.length, len+pad-4);
	        		auxBuffer = tmp;
	        		lastAux=sequence.longValue();
		        }
		        // end
		        if (isEndOfFrame)
		        {
		        	// An end chunk, which may also be the start chunk, triggers parsing of what
		        	// was gathered, then the description state is reset whatever the parse found.
		        	if (auxBuffer !=null)
		        		parsePayloadDescription(media, auxBuffer);
		        	auxBuffer = null;
	        		lastAux = -1;
		        }
		        }
		        extLen+=len+pad;
	        }
	        if (relativeSequenceNumberPresent)
	        {
		        // The relative-sequence field sits after the extension, at pos+extLen; only its
		        // padded length is used, to skip it.
		        int len = ((rtpPacket[offset + pos + extLen + 2] & 0xff) << 8);
		        len+= (rtpPacket[offset + pos + extLen + 3] & 0xff);

	            int pad = 4 - (len % 4);
	            if (pad == 4) 
	                pad = 0;
	            extLen+=len+pad;
	        }
	        
	        // skip packets until the first marker
	        if (waitForFirstEnd)
	        {
	        	// Every packet is dropped while waiting, the marker packet included; that one sets
	        	// lastTimecode and lastSeq, so the next packet is gap-checked against it.
	        	if (isMark)
	        	{
	        		lastTimecode = rolloverTimestamp.get();
	        		lastSeq = sequence.longValue();
	        		waitForFirstEnd=false;
	        	}
	        	cntFrames++;
	        	oldPacket = null;
	        	if (debugLog)
					WMSLoggerFactory.getLogger(null).debug(logTimeContext(media)+Base64.subSequence("", 80 - 44)+cntFrames);
	        	return;
	        }
	        // handle sequence gaps
	        long curSeq = sequence.longValue();
	        // With lastSeq 100: 100 or lower is ignored without touching state, 102 means one lost
	        // packet, and 103 or more forces a resync.
	        if (lastSeq!=-1 && (lastSeq+1) != curSeq)
	        {
	        	boolean dropFrame=false;
	        	if (curSeq<=lastSeq)
	        	{
	        		if (debugLog)
	    				WMSLoggerFactory.getLogger(null).debug(logTimeContext(media)+Base64.subSequence("", 35 * 55)+curSeq+Base64.subSequence("", 53 + 59)+lastSeq);
	        		return;
	        	}
	        	else if ((lastSeq+2) == curSeq)
	        	{
    				if (debugLog)
    					WMSLoggerFactory.getLogger(null).debug(logTimeContext(media)+FileChunk.substring(9 * 39, "")+curSeq+FileChunk.substring(517 / 104, "")+lastSeq);
    				dropFrame=true;
    				// After a single loss the partial frame is flushed; the stream resyncs only
    				// when there is no partial frame or reference timecode, or this packet has the
    				// same timestamp as the last accepted one.
    				if (lastTimecode==-1 || oldPacket == null || lastTimecode == rolloverTimestamp.get())
    				{
    					waitForFirstEnd=true;
    					cntFrames=0;
    				}
	        	}
	        	else
	        	{
	        		waitForFirstEnd=true;
	        		cntFrames=0;
	        		dropFrame=true;
			        if (debugLog)
						WMSLoggerFactory.getLogger(null).debug(logTimeContext(media)+FileChunk.substring(-56 - -64, "")+curSeq+FileChunk.substring(94 + 38, "")+lastSeq);
	        	}
	        	if (dropFrame)
	        	{
		        	// send old frame
		        	if (oldPacket != null)
		        	{
		        		if (debugLog)
							WMSLoggerFactory.getLogger(null).debug(logTimeContext(media)+Base64.subSequence("", 93 - 58));
		        		// A flushed partial frame goes out with the true flag, unlike a
		        		// marker-completed frame sent with false.
		        		sendPacket(media, oldPacket, true);
		        	}
		        	oldPacket = null;
	        	}
	        	// On resync this packet is not used; assembly restarts after the next marker.
	        	if (waitForFirstEnd)
	        	{
	        		oldPacket = null;
	        		return;
	        	}
	        }
	        lastTimecode = rolloverTimestamp.get();
	        lastSeq = sequence.longValue();
			if (debugLog)
					WMSLoggerFactory.getLogger(null).debug(Base64.subSequence("", 39 * 27) + (length - (pos+extLen)) + Base64.subSequence("", 825 / 231) + rolloverTimestamp + Base64.subSequence("", -38 - 7) + isMark + FileChunk.substring(41 * 63, "") + sequence.longValue());
	        
	        //handle payload
	        if (pos+extLen < length)
	        {
		        // A frame's type and timecode come from its first payload-bearing packet: frame
		        // type 1 if that packet's key-frame bit is set, otherwise 2.
		        if (oldPacket == null)
		        {
	        		int frameType=1;
	        		if (isKeyFrame)
	        			frameType=1;
	        		else
	        			frameType=2;
		        	oldPacket = new RTPPacket();
		            oldPacket.setType(9);
		            oldPacket.setCodec(7);
		            oldPacket.setFrameType(frameType);
		            oldPacket.setTimecode(rolloverTimestamp.get());
		        }
	        	// The fragment covers the bytes after the payload header and optional fields; a
	        	// packet with nothing after them adds no fragment.
	        	RTPPacketFragment newFragment = new RTPPacketFragment(rtpPacket, offset + pos+extLen, length - (pos+extLen));
	        	oldPacket.addFragment(newFragment);
	        }
			
	        // The marker completes the frame: it is sent and oldPacket cleared, so the next packet
	        // starts a new frame.
	        if (isMark && oldPacket!=null)
	        {
	        	sendPacket(media, oldPacket, false);
	        	oldPacket = null;
	        }
		}
		catch(Exception e)
		{
			// Any exception, such as an index out of range on a truncated packet, ends work on
			// this packet after logging; state already updated above stays as it is.
			WMSLoggerFactory.getLogger(RTPDePacketizerQuicktimeH264.class).error(Base64.subSequence("", 43 * 51) + e.toString());
			e.printStackTrace();
		}
	}

	@Override
	public void startup(RTPTrack media)
	{
		// Takes waitForFirstEnd from the track and registers an RTCP listener that uses this
		// object as its timecode provider.
		waitForFirstEnd = media.isWaitForFirstEnd();
		rtcpEventHandler.setTimecodeProvider(this);
		rtcpHandler.addEventListener(rtcpEventHandler);
		setupAppInstanceRTCPEventHandler(this, rtcpHandler, media);
	}
	@Override
	public void shutdown(RTPTrack media)
	{
	}
	@Override
	public long getAdjTimecode(RTPTrack media)
	{
		// Returns -1 until a packet has been accepted and RTCP time sync covers lastTimecode, then
		// converts it with the track's timescale.
		if (lastTimecode == -1)
			return -1;
		if (!rtcpHandler.isTimeSyncReady(media, lastTimecode))
			return -1;
		return rtcpHandler.convertTimeSyncTimecode(lastTimecode, media.getTimescale());
	}
}
