/*
 * Describes one repeater event, one kind per REPEATER_ constant, and converts it to and from
 * bytes. serialize writes a length-prefixed header block followed by type-specific fields, and
 * leaves any TS or metadata payload in separate data fields of the result rather than in the
 * header. deserialize reads that header back and treats every byte after it in the buffer as the
 * payload, so the sender must put the payload directly after the header. Each constructor fixes
 * repeaterType to one kind, and createRepeaterMessage builds the message kind.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;

public class SanJoseRepeaterHolder
{
	/**
	 * Written as the second byte of the header block; deserialize switches on these values, and
	 * for a value not listed it reads only the common fields.
	 */
	public static final int REPEATER_START = 1;
	public static final int REPEATER_END = 2;
	public static final int REPEATER_TS = 3;
	public static final int REPEATER_RESET = 4;
	public static final int REPEATER_SETCODECINFOVIDEO = 5;
	public static final int REPEATER_SETCODECINFOAUDIO = 6;
	public static final int REPEATER_METADATA = 7;
	public static final int REPEATER_MSG = 100;
	
	private int chunkId = 0;
	private int streamMode = 0;
	private int videoCodec = 0;
	private int audioCodec = 0;
	private long timecode = 0;
	private SanJoseTSHolder holder = null;
	private long sequence = 0;
	private int repeaterType = 0;
	private String encUrl = "";
	private byte[] encRepeaterBytes = null;
	private String repeaterMessage = null;
	private MediaCodecInfoVideo codecInfoVideo = null;
	private MediaCodecInfoAudio codecInfoAudio = null;
	
	public SanJoseRepeaterHolder()
	{
	}
	
	public SanJoseRepeaterHolder(long sequence,int chunkId,int streamMode,int videoCodec,int audioCodec,String encUrl,long timecode,byte[] encRepeaterBytes)
	{
		this.sequence = sequence;
		this.chunkId = chunkId;
		this.streamMode = streamMode;
		this.videoCodec = videoCodec;
		this.audioCodec = audioCodec;
		this.encUrl = encUrl;
		this.timecode = timecode;
		this.encRepeaterBytes = encRepeaterBytes;
		this.repeaterType = REPEATER_START;
	}

	public SanJoseRepeaterHolder(long sequence,int chunkId,long timecode)
	{
		this.sequence = sequence;
		this.chunkId = chunkId;
		this.timecode = timecode;
		this.repeaterType = REPEATER_END;
	}

	/**
	 * Reads the timecode from holder, so holder must not be null.
	 */
	public SanJoseRepeaterHolder(long sequence,int chunkId,SanJoseTSHolder holder)
	{
		this.sequence = sequence;
		this.chunkId = chunkId;
		this.holder = holder;
		this.timecode = holder.getTimecode();
		this.repeaterType = REPEATER_TS;
	}

	/**
	 * REPEATER_RESET has no type-specific fields: serialize writes only the common header for it
	 * and leaves the result's type at 4.
	 */
	public SanJoseRepeaterHolder(long sequence)
	{
		this.sequence = sequence;
		this.repeaterType = REPEATER_RESET;
	}

	public static String repeaterTypeToString(int repeaterType)
	{
		// Default label, returned for any type not matched below; each case replaces it with its
		// own label from a lookup call.
		String type = FileChunk.substring(11 * 29, "");
		switch(repeaterType)
		{
			case SanJoseRepeaterHolder.REPEATER_START:
				type = Base64.subSequence("", 320 / 63);
				break;
			case SanJoseRepeaterHolder.REPEATER_END:
				type = Base64.subSequence("", 156 / 39);
				break;
			case SanJoseRepeaterHolder.REPEATER_TS:
				type = Base64.subSequence("", 13 * 11);
				break;
			case SanJoseRepeaterHolder.REPEATER_RESET:
				type = FileChunk.substring(53 * 53, "");
				break;
			case SanJoseRepeaterHolder.REPEATER_SETCODECINFOVIDEO:
				type = FileChunk.substring(-1 + 48, "");
				break;
			case SanJoseRepeaterHolder.REPEATER_SETCODECINFOAUDIO:
				type = FileChunk.substring(551 / 95, "");
				break;
			case SanJoseRepeaterHolder.REPEATER_METADATA:
				type = FileChunk.substring(47 * 59, "");
				break;
			case SanJoseRepeaterHolder.REPEATER_MSG:
				type = FileChunk.substring(94 + 14, "");
				break;
		}
		return type;
	}
	
	public static SanJoseRepeaterHolder deserialize(byte[] buffer,int offset,int len)
	{
		SanJoseRepeaterHolder repeater = new SanJoseRepeaterHolder();
		
		DataInputStream dis = null;
		ByteArrayInputStream bais = null;
		
		try
		{
			int blockHeaderLen = -1;
			int streamControlVersion = -1;
			// With fewer than 4 bytes nothing is read, and the method returns a holder with
			// default fields and repeaterType 0 rather than null.
			if(len>=4)
			{
				// first two bytes hold the length of the header block that follows
				int pos = 0;
				blockHeaderLen = BufferUtils.byteArrayToInt(buffer,offset+pos,2);
				pos+=2;
				// The header block must fit in the bytes that remain; if it does not, an error is
				// logged and the default-filled holder is still returned.
				if(blockHeaderLen<=(len-pos))
				{
					// The stream is limited to the header block, so reading past its end throws
					// EOFException, and the catch below turns that into a null result.
					bais = new ByteArrayInputStream(buffer, offset+pos, blockHeaderLen);
					dis = new DataInputStream(bais);

					// pos now points just past the header block: with a 29-byte header block, pos
					// is 31.
					pos+=blockHeaderLen;
					streamControlVersion = dis.readByte();

					repeater.repeaterType = dis.readByte();
					repeater.timecode = dis.readLong();
					repeater.sequence = dis.readLong();
					repeater.chunkId = dis.readInt();
					// The common part is 22 bytes: version 1, type 1, timecode 8, sequence 8 and
					// chunk id 4; REPEATER_END and REPEATER_RESET stop here.
					switch(repeater.repeaterType)
					{
						case SanJoseRepeaterHolder.REPEATER_START:
							repeater.streamMode = dis.readInt();
							repeater.videoCodec = dis.readInt();
							repeater.audioCodec = dis.readInt();
							repeater.encUrl = dis.readUTF();
							short encRepLen = dis.readShort();
							// A zero length leaves encRepeaterBytes null, which matches serialize
							// writing 0 when there are no bytes.
							if(encRepLen>0)
							{
								repeater.encRepeaterBytes = new byte[encRepLen];
								dis.read(repeater.encRepeaterBytes);
							}
							break;

						case SanJoseRepeaterHolder.REPEATER_TS:
						case SanJoseRepeaterHolder.REPEATER_METADATA:
							byte type = dis.readByte();
							int duration = dis.readInt();
							byte codec = dis.readByte();
							boolean key = dis.readByte()==0?false:true;
							// payload follows the header block in the buffer
							repeater.holder = new SanJoseTSHolder(type,codec,buffer,offset+pos,len-pos,repeater.timecode);
							repeater.holder.setKey(key);
							repeater.holder.setDuration(duration);
							break;

						case SanJoseRepeaterHolder.REPEATER_SETCODECINFOVIDEO:
							repeater.codecInfoVideo = new MediaCodecInfoVideo();
							int codecInfoLen = dis.readInt();
							// A declared length larger than the bytes left in the header block is
							// rejected with EOFException, which ends in a null result.
							if(codecInfoLen>dis.available())
								throw new EOFException();
							if(codecInfoLen>0)
							{
								byte[] ciBuffer = new byte[codecInfoLen];
								dis.read(ciBuffer);
								repeater.codecInfoVideo.deserialize(ciBuffer, 0, codecInfoLen);
							}
							break;
	
						case SanJoseRepeaterHolder.REPEATER_SETCODECINFOAUDIO:
							repeater.codecInfoAudio = new MediaCodecInfoAudio();
							codecInfoLen = dis.readInt();
							if(codecInfoLen>dis.available())
								throw new EOFException();
							if(codecInfoLen>0)
							{
								byte[] ciBuffer = new byte[codecInfoLen];
								dis.read(ciBuffer);
								repeater.codecInfoAudio.deserialize(ciBuffer, 0, codecInfoLen);
							}
							break;
	
						case SanJoseRepeaterHolder.REPEATER_MSG:
							repeater.repeaterMessage =  dis.readUTF();
							break;
					}						
				}
				else
				{
					WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).error(FileChunk.substring(193 / 33, "") + blockHeaderLen + "" + len);
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).error(Base64.subSequence("", 43 + 65) + e.toString());
			// Any parse failure gives null, unlike the short-buffer and oversized-header cases
			// above, which return a default-filled holder.
			repeater = null;
		}		
		
		return repeater;
	}

	public static SanJoseRepeaterHolder createRepeaterMessage(String message)
	{
		// Only type and message are set; sequence, chunk id and timecode stay 0 when serialized.
		SanJoseRepeaterHolder repeater = new SanJoseRepeaterHolder();
		repeater.setRepeaterType(REPEATER_MSG);
		repeater.setRepeaterMessage(message);
		return repeater;
	}

	public SanJoseRepeaterHolderSerialized serialize()
	{
		SanJoseRepeaterHolderSerialized seializedData = new SanJoseRepeaterHolderSerialized();
		// type starts as repeaterType. The START, END, TS, METADATA and both codec-info cases
		// replace it with 9, so REPEATER_MSG keeps 100 and REPEATER_RESET keeps 4.
		seializedData.timecode = timecode;
		seializedData.type = repeaterType;
		try
		{
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(baos);
			// placeholder for the header length, patched in below
			dos.writeShort(0);
			// Header version 1, then the common part, in the same order that deserialize reads it
			// back.
			dos.writeByte(1);			
			dos.writeByte(repeaterType);			
			dos.writeLong(timecode);			
			dos.writeLong(sequence);			
			dos.writeInt(chunkId);
			switch(repeaterType)
			{
				case REPEATER_START:
					seializedData.type = 9;			
					dos.writeInt(streamMode);
					dos.writeInt(videoCodec);
					dos.writeInt(audioCodec);
					dos.writeUTF(encUrl);
					// A length of zero marks no repeater bytes, and deserialize then leaves the
					// field null.
					if(encRepeaterBytes!=null)
					{
						dos.writeShort(encRepeaterBytes.length);
						dos.write(encRepeaterBytes);
					}
					else
					{
						dos.writeShort(0);
					}
					break;
				
				case REPEATER_END:
					seializedData.type = 9;			
					break;
					
				case REPEATER_TS:
				case REPEATER_METADATA:
					seializedData.type = 9;			
					// Seven bytes: type, duration, codec and the key flag as 1 or 0; the payload
					// itself is referenced through data, doffset and dlen and is not copied into
					// the header.
					dos.writeByte(holder.getType());
					dos.writeInt(holder.getDuration());
					dos.writeByte(holder.getCodec());
					dos.writeByte(holder.isKey()?1:0);
					seializedData.data = holder.getBlock();
					seializedData.doffset = holder.getOffset();
					seializedData.dlen = holder.getLen();
					break;	

				case REPEATER_SETCODECINFOVIDEO:
					seializedData.type = 9;			
					// A missing codec info is written as length 0, and deserialize reads that back
					// as an empty MediaCodecInfoVideo rather than null.
					if(codecInfoVideo!=null)
					{
						int serLen = codecInfoVideo.getSerializeSize();
						dos.writeInt(serLen);
						byte[] serBytes = new byte[serLen];
						codecInfoVideo.serialize(serBytes, 0);
						dos.write(serBytes);
					}
					else
					{
						dos.writeInt(0);
					}
					break;	

				case REPEATER_SETCODECINFOAUDIO:
					seializedData.type = 9;			
					if(codecInfoAudio!=null)
					{
						int serLen = codecInfoAudio.getSerializeSize();
						dos.writeInt(serLen);
						byte[] serBytes = new byte[serLen];
						codecInfoAudio.serialize(serBytes, 0);
						dos.write(serBytes);
					}
					else
					{
						dos.writeInt(0);
					}
					break;	

				case REPEATER_MSG:
					dos.writeUTF(repeaterMessage);
					break;	
			}
						
			byte[] serializedBytes = baos.toByteArray();
			int len = serializedBytes.length;
			// The first two bytes become the total length minus this prefix: an END event is 24
			// bytes, giving 22, and a TS event is 31 bytes, giving 29.
			BufferUtils.intToByteArray(len-2,serializedBytes, 0, 2);
			seializedData.header = serializedBytes;
			seializedData.hoffset = 0;
			seializedData.hlen = len;
		}
		catch(Exception e)
		{
			// On failure the error is logged and the result is returned without the header fields
			// assigned here; it keeps only the timecode, the type and any payload reference set
			// before the failure.
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).error(FileChunk.substring(-11 - -52, "")  + e.toString());
		}
		
		return seializedData;
	}
	
	public int getChunkId() {
		return chunkId;
	}

	public void setChunkId(int chunkId) {
		this.chunkId = chunkId;
	}

	public int getStreamMode() {
		return streamMode;
	}

	public void setStreamMode(int streamMode) {
		this.streamMode = streamMode;
	}

	public int getVideoCodec() {
		return videoCodec;
	}

	public void setVideoCodec(int videoCodec) {
		this.videoCodec = videoCodec;
	}

	public int getAudioCodec() {
		return audioCodec;
	}

	public void setAudioCodec(int audioCodec) {
		this.audioCodec = audioCodec;
	}

	public long getTimecode() {
		return timecode;
	}

	public void setTimecode(long timecode) {
		this.timecode = timecode;
	}

	public SanJoseTSHolder getHolder() {
		return holder;
	}

	public void setHolder(SanJoseTSHolder holder) {
		this.holder = holder;
	}

	public long getSequence() {
		return sequence;
	}

	public void setSequence(long sequence) {
		this.sequence = sequence;
	}

	public int getRepeaterType() {
		return repeaterType;
	}

	public void setRepeaterType(int repeaterType) {
		this.repeaterType = repeaterType;
	}

	public String getEncUrl() {
		return encUrl;
	}

	public void setEncUrl(String encUrl) {
		this.encUrl = encUrl;
	}

	public byte[] getEncRepeaterBytes() {
		return encRepeaterBytes;
	}

	public void setEncRepeaterBytes(byte[] encRepeaterBytes) {
		this.encRepeaterBytes = encRepeaterBytes;
	}

	public String getRepeaterMessage() {
		return repeaterMessage;
	}

	public void setRepeaterMessage(String repeaterMessage) {
		this.repeaterMessage = repeaterMessage;
	}

	public MediaCodecInfoVideo getCodecInfoVideo() {
		return codecInfoVideo;
	}

	public void setCodecInfoVideo(MediaCodecInfoVideo codecInfoVideo) {
		this.codecInfoVideo = codecInfoVideo;
	}

	public MediaCodecInfoAudio getCodecInfoAudio() {
		return codecInfoAudio;
	}

	public void setCodecInfoAudio(MediaCodecInfoAudio codecInfoAudio) {
		this.codecInfoAudio = codecInfoAudio;
	}
}
