/*
 * Carries one live Smooth Streaming repeater event and converts it to and from a compact binary
 * form. The event can be a fragment start, a media packet, a fragment header, a fragment end, a
 * clear, PlayReady key info or a text message. serialize builds a header block made of a 4-byte
 * length, a version byte, type and repeater-type bytes, three longs (sequence, fragment id, start
 * time) and the fields for that repeater type. Bulk media or fragment-header bytes are not copied
 * into that block; they are handed back separately as data, offset and length. deserialize reads
 * the same layout and expects those bulk bytes to follow the header block in the same buffer.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.depacketizer.RTPPacketFragment;
import com.lanteza.wms.rtp.depacketizer.RTPPacketFragmentList;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.List;

public class SmoothStreamingRepeaterHolder {
	/**
	 * Repeater type codes, each written as one byte; STARTFRAGMENT and CLEARFRAGMENT add no fields
	 * after the common ones in either direction, and since readByte is signed a code above 127
	 * would read back negative.
	 */
	public static final int REPEATER_STARTFRAGMENT = 1;
	public static final int REPEATER_ADDFRAGMENTMEDIAPACKET = 2;
	public static final int REPEATER_SETFRAGMENTHEADER = 3;
	public static final int REPEATER_ENDFRAGMENT = 4;
	public static final int REPEATER_CLEARFRAGMENT = 5;
	public static final int REPEATER_PLAYREADYKEYINFO = 6;
	public static final int REPEATER_MSG = 100;
	
	private int type = 0;
	private int repeaterType = 0;
	/**
	 * Sequence and fragment id stay -1 until set; SmoothStreamingRepeaterList.addRepeaterItem
	 * stamps the sequence when the holder is queued.
	 */
	private long sequence = -1;

	private long fragmentId = -1;
	private long startTime = 0;
	private String repeaterMessage = null;
	private long endTime = 0;
	private SmoothStreamingMediaPacket mediaPacket = null;
	private SmoothStreamingMediaInfoAudio mediaInfoAudio = null;
	private SmoothStreamingMediaInfoVideo mediaInfoVideo = null;
	private SmoothStreamingFragmentHeader fragmentHeader = null;
	private PlayReadyKeyInfo playReadyKeyInfo = null;
	
	/**
	 * Only the message is filled in; the common fields keep their defaults, e.g. sequence -1 and
	 * start time 0.
	 */
	public static SmoothStreamingRepeaterHolder createRepeaterMessage(String msg)
	{
		SmoothStreamingRepeaterHolder repeaterMsg = new SmoothStreamingRepeaterHolder();
		repeaterMsg.setRepeaterType(REPEATER_MSG);
		repeaterMsg.setRepeaterMessage(msg);
		return repeaterMsg;
	}
	
	/**
	 * Parses one holder at off, where len counts the bytes available from off. No exception
	 * escapes. A buffer under 4 bytes, or a length prefix larger than the rest, yields a default
	 * holder with repeater type 0. A read failure is logged, and the holder is returned with
	 * whatever fields were filled before it.
	 */
	public static SmoothStreamingRepeaterHolder deserialize(byte[] receiveBuffer, int off, int len)
	{
		SmoothStreamingRepeaterHolder repeaterMessage = new SmoothStreamingRepeaterHolder();
		
	    try
	    {
			if (len < 4)
				return repeaterMessage;
			
			int pos = 0;
			int streamLen = BufferUtils.byteArrayToInt(receiveBuffer, off+pos, 4);
			pos += 4;
			
			// The prefix excludes its own 4 bytes, as in serialize; e.g. a 41-byte media-packet
			// header block carries 37, which must fit within len-4.
			if (streamLen > len-pos)
			{
				WMSLoggerFactory.getLogger(SmoothStreamingRepeaterHolder.class).error(FileChunk.substring(469 / 77, "")+streamLen+""+len);
				return repeaterMessage;
			}
			ByteArrayInputStream bis = new ByteArrayInputStream(receiveBuffer, off+pos, streamLen);
			DataInputStream dis = new DataInputStream(bis);
			
			// pos now points just past the header block, where any bulk payload begins.
			pos += streamLen;
			
			// The version byte is consumed but its value is not checked.
			dis.readByte(); // data version
			repeaterMessage.type = dis.readByte();
			repeaterMessage.repeaterType = dis.readByte();

			repeaterMessage.sequence = dis.readLong();
			repeaterMessage.fragmentId = dis.readLong();
			repeaterMessage.startTime = dis.readLong();
			switch(repeaterMessage.repeaterType)
			{
				case REPEATER_ADDFRAGMENTMEDIAPACKET:
					repeaterMessage.mediaPacket = new SmoothStreamingMediaPacket();
					repeaterMessage.mediaPacket.setTimecode(dis.readLong());
					repeaterMessage.mediaPacket.setFrameType(dis.readByte());			
					repeaterMessage.mediaPacket.setType(dis.readByte());
					// The payload is taken as every byte from the end of the header block up to
					// off+len, which is where the separate data from serialize is expected to
					// follow.
					repeaterMessage.mediaPacket.getFragmentList().addPacketFragment(new RTPPacketFragment(receiveBuffer, off+pos, len-pos));
					break;
				case REPEATER_SETFRAGMENTHEADER:
					// Each media-info block is preceded by a short length; 0 means absent and
					// leaves the field null.
					int audioInfoLen = dis.readShort();
					if (audioInfoLen > 0)
					{
						byte[] audioInfo = new byte[audioInfoLen];
						dis.read(audioInfo);
						repeaterMessage.mediaInfoAudio = SmoothStreamingMediaInfoAudio.deserialize(audioInfo, 0, audioInfo.length);
					}
					
					int videoInfoLen = dis.readShort();
					if (videoInfoLen > 0)
					{
						byte[] videoInfo = new byte[videoInfoLen];
						dis.read(videoInfo);
						repeaterMessage.mediaInfoVideo = SmoothStreamingMediaInfoVideo.deserialize(videoInfo, 0, videoInfo.length);
					}
					
					repeaterMessage.fragmentHeader = new SmoothStreamingFragmentHeader();
					// As with media packets, the header bytes are whatever follows the header
					// block up to off+len.
					repeaterMessage.fragmentHeader.setHeaderData(new RTPPacketFragment(receiveBuffer, off+pos, len-pos));
					break;
				case REPEATER_ENDFRAGMENT:
					repeaterMessage.endTime = dis.readLong();
					break;				
				case REPEATER_PLAYREADYKEYINFO:
					int keyIdLen = 0;
					int checksumLen = 0;
					String licenseURL = null;
					byte[] keyId = null;
					byte[] checksum = null;
					
					// This inner catch stops a truncated key-info block from aborting the parse:
					// values read so far are kept, the rest stay null, and a PlayReadyKeyInfo is
					// still attached.
					try
					{
						licenseURL = dis.readUTF();
						// An empty URL, which serialize writes in place of null, is turned back
						// into null.
						if (licenseURL != null && licenseURL.length() <= 0)
							licenseURL = null;
						
						keyIdLen = dis.readShort();
						if (keyIdLen > 0)
						{
							keyId = new byte[keyIdLen];
							dis.read(keyId);
						}
						checksumLen = dis.readShort();
						if (checksumLen > 0)
						{
							checksum = new byte[checksumLen];
							dis.read(checksum);
						}
					}
					catch(Exception e){
						WMSLoggerFactory.getLogger(SmoothStreamingRepeaterHolder.class).error(Base64.subSequence("", 50 + 81) + e.toString());
					}

					repeaterMessage.playReadyKeyInfo = new PlayReadyKeyInfo();
					repeaterMessage.playReadyKeyInfo.setLicenseURL(licenseURL);
					repeaterMessage.playReadyKeyInfo.setKeyId(keyId);
					repeaterMessage.playReadyKeyInfo.setChecksum(checksum);
					break;
				case REPEATER_MSG:
					repeaterMessage.repeaterMessage = dis.readUTF();
					break;
			}
	    }
	    catch (Exception e) 
	    {
			WMSLoggerFactory.getLogger(SmoothStreamingRepeaterHolder.class).error(Base64.subSequence("", -31 - -30) + e.toString());
	    }
	    return repeaterMessage;
	}
	
	/**
	 * Writes the header block with a zero length first and patches that length once the size is
	 * known. For media-packet and fragment-header holders it also returns a reference to the bulk
	 * bytes to send after the block. If an exception occurs, it is logged and the result is
	 * returned without the header fields being set here.
	 */
	public SmoothStreamingRepeaterHolderSerialized serialize()
	{
		SmoothStreamingRepeaterHolderSerialized packetSerialized = new SmoothStreamingRepeaterHolderSerialized();
		packetSerialized.timecode = this.getTimecode();
		packetSerialized.type = 9;
		
	    try
	    {
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(bos);
			
			byte[] streamData = null;
			byte[] audioInfo = null;
			byte[] videoInfo = null;

			dos.writeInt(0); // placeholder for the holder length
			
			dos.writeByte(1); // data version
			
			dos.writeByte(this.type); // type
			dos.writeByte(this.repeaterType); // repeater type

			dos.writeLong(this.sequence); // sequence
			dos.writeLong(this.fragmentId); // fragment id
			dos.writeLong(startTime); // start

			switch(repeaterType)
			{
				case REPEATER_ADDFRAGMENTMEDIAPACKET:
					dos.writeLong(mediaPacket.getTimecode());
					dos.writeByte(mediaPacket.getFrameType());
					dos.writeByte(mediaPacket.getType());
					
					RTPPacketFragmentList packetFragments = mediaPacket.getFragmentList();
					List<RTPPacketFragment> packetFragmentList = packetFragments.getFragments();
					// A single fragment is passed on with its own buffer, offset and length, while
					// several are concatenated into one new array at offset 0; with no fragments,
					// data is left unset.
					if (packetFragmentList.size() == 1) 
					{
						RTPPacketFragment mediaData = packetFragmentList.get(0);
						streamData = mediaData.getBuffer();
						packetSerialized.data = streamData;
						packetSerialized.doffset = mediaData.getOffset();
						packetSerialized.dlen = mediaData.getLen();
					}
					else if (packetFragmentList.size() > 1) 
					{
						byte[] mediaDataBuffer = new byte[packetFragments.size()];
						int pos = 0;
						for (int i = 0; i < packetFragmentList.size(); i++) 
						{
							RTPPacketFragment mediaData = packetFragmentList.get(i);
							System.arraycopy(mediaData.getBuffer(), mediaData.getOffset(), mediaDataBuffer, pos, mediaData.getLen());
							pos += mediaData.getLen();
						}
						streamData = mediaDataBuffer;
						packetSerialized.data = streamData;
						packetSerialized.doffset = 0;
						packetSerialized.dlen = streamData.length;
					}
					break;
				case REPEATER_SETFRAGMENTHEADER:
					if (this.mediaInfoAudio != null)
						audioInfo = this.mediaInfoAudio.serialize();
					if (this.mediaInfoVideo != null)
						videoInfo = this.mediaInfoVideo.serialize();
					
					if (audioInfo != null)
					{
						dos.writeShort(audioInfo.length);
						dos.write(audioInfo);
					}
					else
					{
						dos.writeShort(0);
					}
					if (videoInfo != null)
					{
						dos.writeShort(videoInfo.length);
						dos.write(videoInfo);
					}
					else
					{
						dos.writeShort(0);
					}

					RTPPacketFragment fragmentHeaderData = fragmentHeader.getHeaderData();
					// An empty header leaves data unset, so only the header block goes out.
					if (fragmentHeaderData.getLen() > 0)
					{
						streamData = fragmentHeaderData.getBuffer();
						packetSerialized.data = streamData;
						packetSerialized.doffset = fragmentHeaderData.getOffset();
						packetSerialized.dlen = fragmentHeaderData.getLen();
					}
					break;
				case REPEATER_ENDFRAGMENT:
					dos.writeLong(this.endTime);
					break;
				case REPEATER_PLAYREADYKEYINFO:
					String licenseURL = null;
					byte[] keyId = null;
					byte[] checksum = null;
					if (this.playReadyKeyInfo != null) {
						licenseURL = this.playReadyKeyInfo.getLicenseURL();
						keyId = this.playReadyKeyInfo.getKeyId();
						checksum = this.playReadyKeyInfo.getChecksum();
					}
					
					// writeUTF throws on null, so a missing URL is written as an empty string,
					// which deserialize maps back to null.
					if (licenseURL == null)
							licenseURL = "";
					
					dos.writeUTF(licenseURL);
					// Key id and checksum use the same short length prefix as the media-info
					// blocks, with 0 meaning absent.
					if (keyId != null)
					{
						dos.writeShort(keyId.length);
						dos.write(keyId);
					}
					else
						dos.writeShort(0);
					
					
					if (checksum != null)
					{
						dos.writeShort(checksum.length);
						dos.write(checksum);
					}
					else
						dos.writeShort(0);

					break;
				case REPEATER_MSG:
					// writeUTF throws for a null message or one whose encoding exceeds 65535
					// bytes, which ends serialize through the catch below.
					dos.writeUTF(repeaterMessage);
					break;
			}
			
			byte[] headerData = bos.toByteArray();
			int headerDataLen = headerData.length;
			
			// Example: an end-fragment holder has 31 common bytes plus an 8-byte end time, 39 in
			// all, so 35 is stored in the first 4 bytes.
			BufferUtils.intToByteArray((int)(headerDataLen - 4), headerData, 0, 4); // set the length of the holder
			packetSerialized.header = headerData;
			packetSerialized.hoffset = 0;
			packetSerialized.hlen = headerDataLen;
	    }
	    catch( Exception e ) 
	    {
	    	WMSLoggerFactory.getLogger(SmoothStreamingRepeaterHolder.class).error(FileChunk.substring(23 * 25, "")+e.toString());
	    	e.printStackTrace();
	    }
		
		return packetSerialized;		
	}
	
	
	
	public int getRepeaterType() {
		return repeaterType;
	}

	public void setRepeaterType(int repeaterType) {
		this.repeaterType = repeaterType;
	}
	
	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	/**
	 * Integer division truncates; e.g. a start time of 25,000,000 gives 2500 and 9999 gives 0.
	 */
	public long getTimecode() {
		return this.startTime/10000l;
	}

	public long getStartTime() {
		return startTime;
	}

	public void setStartTime(long startTime) {
		this.startTime = startTime;
	}

	public long getEndTime() {
		return endTime;
	}

	public void setEndTime(long endTime) {
		this.endTime = endTime;
	}

	public SmoothStreamingMediaPacket getMediaPacket() {
		return mediaPacket;
	}

	public void setMediaPacket(SmoothStreamingMediaPacket mediaPacket) {
		this.mediaPacket = mediaPacket;
	}

	public SmoothStreamingMediaInfoAudio getMediaInfoAudio() {
		return mediaInfoAudio;
	}

	public void setMediaInfoAudio(SmoothStreamingMediaInfoAudio mediaInfoAudio) {
		this.mediaInfoAudio = mediaInfoAudio;
	}

	public SmoothStreamingMediaInfoVideo getMediaInfoVideo() {
		return mediaInfoVideo;
	}

	public void setMediaInfoVideo(SmoothStreamingMediaInfoVideo mediaInfoVideo) {
		this.mediaInfoVideo = mediaInfoVideo;
	}

	public SmoothStreamingFragmentHeader getFragmentHeader() {
		return fragmentHeader;
	}

	public void setFragmentHeader(SmoothStreamingFragmentHeader fragmentHeader) {
		this.fragmentHeader = fragmentHeader;
	}

	public long getSequence() {
		return sequence;
	}

	public void setSequence(long sequence) {
		this.sequence = sequence;
	}

	public long getFragmentId() {
		return fragmentId;
	}

	public void setFragmentId(long fragmentId) {
		this.fragmentId = fragmentId;
	}

	public String getRepeaterMessage() {
		return repeaterMessage;
	}

	public void setRepeaterMessage(String repeaterMessage) {
		this.repeaterMessage = repeaterMessage;
	}

	public PlayReadyKeyInfo getPlayReadyKeyInfo() {
		return playReadyKeyInfo;
	}

	public void setPlayReadyKeyInfo(PlayReadyKeyInfo playReadyKeyInfo) {
		this.playReadyKeyInfo = playReadyKeyInfo;
	}
}
