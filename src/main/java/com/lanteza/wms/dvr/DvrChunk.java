/*
 * Holds one recorded DVR chunk: timing values, bitrate, optional audio and video codec info, an
 * encryption info holder and raw payload bytes. serialize writes a fixed big-endian layout and
 * deserialize reads the same order back. That layout is a version byte, dvrStart, duration,
 * realStart, packetStart and packetStart90, then four length-prefixed blocks (audio, video,
 * encryption, payload), with length 0 for an absent block. bitrate is not part of the binary form,
 * although deepCopy, equals, hashCode and toString include it.
 */
package com.lanteza.wms.dvr;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.CollectionUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.List;

public class DvrChunk {

	private static final Class<DvrChunk> logClass = DvrChunk.class;
	
	private byte[] bytes = null;
	/**
	 * The timing fields start at -1 and duration at 0. Neither the setters nor deserialize check
	 * their values.
	 */
	private long dvrStart = -1;
	private long realStart = -1;
	private long packetStart = -1;
	private long packetStart90 = -1;
	private int duration = 0;
	private int bitrate = 0;
	
	private MediaCodecInfoVideo mediaInfoVideo = null;
	private MediaCodecInfoAudio mediaInfoAudio = null;
	/**
	 * Starts as an empty holder rather than null. It only becomes null if setEncrypts is passed
	 * null.
	 */
	private DvrEncryptionInfoHolder encryptionHolder = new DvrEncryptionInfoHolder();
	
	public DvrChunk()
	{
		super();
	}	
	
	public long getDvrStart()
	{
		return dvrStart;
	}
	public void setDvrStart(long dvrTimeCode)
	{
		this.dvrStart = dvrTimeCode;
	}
	public long getRealStart()
	{
		return realStart;
	}
	public void setRealStart(long realStart)
	{
		this.realStart = realStart;
	}
	public int getDuration()
	{
		return duration;
	}
	public void setDuration(int duration)
	{
		this.duration = duration;
	}
	public long getPacketStart()
	{
		return packetStart;
	}
	public void setPacketStart(long packetStart)
	{
		this.packetStart = packetStart;
	}
	public long getPacketStart90()
	{
		return packetStart90;
	}
	public void setPacketStart90(long packetStart90)
	{
		this.packetStart90 = packetStart90;
	}

	public byte[] getBytes()
	{
		return bytes;
	}

	public void setBytes(byte[] bytes)
	{
		this.bytes = bytes;
	}

	public MediaCodecInfoVideo getMediaInfoVideo()
	{
		return mediaInfoVideo;
	}

	public void setMediaInfoVideo(MediaCodecInfoVideo mediaInfoVideo)
	{
		this.mediaInfoVideo = mediaInfoVideo;
	}

	public MediaCodecInfoAudio getMediaInfoAudio()
	{
		return mediaInfoAudio;
	}

	public void setMediaInfoAudio(MediaCodecInfoAudio mediaInfoAudio)
	{
		this.mediaInfoAudio = mediaInfoAudio;
	}

	public void setBitrate(int bitrate)
	{
		this.bitrate = bitrate;
	}

	public int getBitrate()
	{
		return bitrate;
	}

	
	/**
	 * Replaces the holder by reference. With null, serialize writes a zero-length encryption block
	 * and equals and hashCode treat the holder as absent.
	 */
	public void setEncrypts(DvrEncryptionInfoHolder holder)
	{
		encryptionHolder = holder;
	}
	
	
	public DvrEncryptionInfoHolder getEncryptionHolder()
	{
		return encryptionHolder;
	}

	/**
	 * The stream is neither flushed nor closed here; the caller owns it. Exceptions are logged and
	 * swallowed, which can leave a partial record in the stream. Example: with no codec info, no
	 * encryption and 100 payload bytes, the output is 37 header bytes (1+8+4+8+8+8), three zero
	 * lengths (12 bytes) and 4+100 payload bytes, 153 bytes in total.
	 */
	public void serialize(DataOutputStream outstream, boolean addEncrypts)
	{
		
		DataOutputStream dos = null;
		
		try
		{
			dos = outstream;
			
			dos.writeByte(versionNumber);
			dos.writeLong(dvrStart);
			dos.writeInt(duration);
			dos.writeLong(realStart);
			dos.writeLong(packetStart);
			dos.writeLong(packetStart90);
			
			byte[] audioSerialized = null;
			if(mediaInfoAudio!=null)
			{
				audioSerialized = mediaInfoAudio.serialize();
			}
			if(audioSerialized!=null)
			{
				dos.writeInt(audioSerialized.length);
				dos.write(audioSerialized);
			}
			else
			{
				dos.writeInt(0);
			}
			
			
			byte[] videoSerialized = null;
			if(mediaInfoVideo!=null)
			{
				videoSerialized = mediaInfoVideo.serialize();
			}
			if(videoSerialized!=null)
			{
				dos.writeInt(videoSerialized.length);
				dos.write(videoSerialized);
			}
			else
			{
				dos.writeInt(0);
			}
			
			byte[] encsSerialized = null;
			// The encryption block is written only when addEncrypts is true and the holder
			// serializes to a non-empty array. Otherwise a 0 length is written, so a reader finds
			// no encryption block.
			if(addEncrypts && encryptionHolder!=null)
			{
				encsSerialized = encryptionHolder.serialize();
			}
			if(encsSerialized!=null && encsSerialized.length>0)
			{
				dos.writeInt(encsSerialized.length);
				dos.write(encsSerialized);
			}
			else
			{
				dos.writeInt(0);
			}
			
			encsSerialized = null;
			
			if(bytes!=null)
			{
				dos.writeInt(bytes.length);
				dos.write(bytes);
			}
			else
			{
				dos.writeInt(0);
			}
		}
		catch(Exception e)
		{
			String messageTemplate = Base64.subSequence("", 1007 / 158);
			WMSLoggerFactory.getLogger(logClass).error(messageTemplate+e.toString());
			e.printStackTrace();
		}
	}
	
	
	/**
	 * DataOutputStream writes straight through to the byte array stream, so toByteArray sees every
	 * byte written. Because write errors are swallowed, the result may be truncated.
	 */
	public byte[] serialize(boolean addEncrypts)
	{
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream 		dos = new DataOutputStream(baos);
		serialize(dos, addEncrypts);
		dos = null;
		return baos.toByteArray();
	}
	
	
	
	public void deserialize(byte[] bs)
	{
		deserialize(ByteBuffer.wrap(bs));
	}
	
	/**
	 * Written as the first byte of every serialized chunk.
	 */
	private static final byte versionNumber = 0x01;
	/**
	 * Reading starts at the buffer's current position and advances it. The version byte is
	 * consumed, and parsing continues the same whatever its value. A field is overwritten only
	 * when its block length is positive, so deserializing into a used instance keeps its old codec
	 * info, encryption or payload wherever a block is empty. Truncated input throws partway
	 * through; the error is logged and the fields read so far stay updated.
	 */
	public void deserialize(ByteBuffer rawBytes)
	{
		ByteBuffer serialBytes = null;
		try
		{
			serialBytes = rawBytes;
			
			byte versionNum = serialBytes.get();

			dvrStart 		= serialBytes.getLong();
			duration 		= serialBytes.getInt();
			realStart 		= serialBytes.getLong();
			packetStart 	= serialBytes.getLong();
			packetStart90	= serialBytes.getLong();
			
			
			int infoLen = serialBytes.getInt();
			if(infoLen>0)
			{
				byte[] infoBytes = new byte[infoLen];
				serialBytes.get(infoBytes, 0,infoLen);
				
				mediaInfoAudio = new MediaCodecInfoAudio();
				mediaInfoAudio.deserialize(infoBytes, 0, infoBytes.length);
			}
			
			infoLen = serialBytes.getInt();
			if(infoLen>0)
			{
				byte[] infoBytes = new byte[infoLen];
				serialBytes.get(infoBytes, 0,infoLen);
				
				mediaInfoVideo = new MediaCodecInfoVideo();
				mediaInfoVideo.deserialize(infoBytes, 0, infoBytes.length);
			}
			
			infoLen = serialBytes.getInt();
			if(infoLen>0)
			{
				byte[] infoBytes = new byte[infoLen];
				serialBytes.get(infoBytes, 0,infoLen);
				
				encryptionHolder = new DvrEncryptionInfoHolder();
				encryptionHolder.deserialize(infoBytes);
			}
			
			infoLen = serialBytes.getInt();
			if(infoLen>0)
			{
				byte[] chunkBytes = new byte[infoLen];
				serialBytes.get(chunkBytes,0,infoLen);
				bytes = chunkBytes;
			}
			
		}
		catch(Exception e)
		{
			String messageTemplate = Base64.subSequence("", 41 * 23);
			// The log includes the buffer's capacity and position, showing how far parsing got
			// before the failure.
			WMSLoggerFactory.getLogger(logClass).error(messageTemplate+serialBytes.capacity()+""+serialBytes.position()+Base64.subSequence("", 106 - 66)+e.toString());
			e.printStackTrace();
		}
	}
	
	/**
	 * Copies into this instance, and a null original changes nothing. Codec infos and payload are
	 * newly allocated copies. A null field in the original leaves this instance's own value in
	 * place instead of clearing it. Encryption entries are cloned one by one, and an entry whose
	 * clone fails is skipped after its stack trace is printed.
	 */
	public void deepCopy(DvrChunk original)
	{
		if(original==null) return;
		
		this.dvrStart		= original.dvrStart;
		this.realStart		= original.realStart;
		this.packetStart	= original.packetStart;
		this.packetStart90	= original.packetStart90;
		this.duration		= original.duration;
		this.bitrate		= original.bitrate;
		
		if(original.mediaInfoVideo!=null)
		{
			mediaInfoVideo = new MediaCodecInfoVideo();
			mediaInfoVideo.deepCopy(original.mediaInfoVideo);
		}
		
		if(original.mediaInfoAudio!=null)
		{
			mediaInfoAudio = new MediaCodecInfoAudio();
			mediaInfoAudio.deepCopy(original.mediaInfoAudio);
		}
		
		DvrEncryptionInfoHolder originalHldr = original.getEncryptionHolder();
		if(originalHldr!=null)
		{
			encryptionHolder = new DvrEncryptionInfoHolder();
			List<IDvrEncryptionInfo> oList = originalHldr.getEncrypts();
			if(!CollectionUtils.isEmpty(oList))
			{
				for(IDvrEncryptionInfo info:oList)
				{
					try
					{
						IDvrEncryptionInfo clonedObject = (IDvrEncryptionInfo)info.clone();
						encryptionHolder.addEncryption(clonedObject);
					}
					catch(CloneNotSupportedException e)
					{
						e.printStackTrace();
					}
				}
			}
		}
		
		
		if(original.bytes!=null)
		{
			this.bytes = new byte[original.bytes.length];
			System.arraycopy(original.bytes, 0, this.bytes, 0, this.bytes.length);
		}
	}


	
	/**
	 * Compares every field, including payload content through Arrays.equals. These are the same
	 * fields hashCode uses, so equal chunks hash alike.
	 */
	@Override
	public boolean equals(Object obj)
	{
		if(obj==null || !(obj instanceof DvrChunk))
		{
			return false;
		}
		
		DvrChunk compareChunk = (DvrChunk)obj;
		
		return dvrStart == compareChunk.dvrStart && 
				duration == compareChunk.duration && 
				packetStart == compareChunk.packetStart && 
				packetStart90 == compareChunk.packetStart90 && 
				realStart == compareChunk.realStart &&
				bitrate == compareChunk.bitrate && 
				(mediaInfoAudio==null ? (compareChunk.mediaInfoAudio==null):(mediaInfoAudio.equals(compareChunk.mediaInfoAudio))) &&
				(mediaInfoVideo==null ? (compareChunk.mediaInfoVideo==null):(mediaInfoVideo.equals(compareChunk.mediaInfoVideo))) && 
				(encryptionHolder==null ? (compareChunk.encryptionHolder==null):(encryptionHolder.equals(compareChunk.encryptionHolder))) && 
				Arrays.equals(bytes, compareChunk.bytes)
				;
	}


	
	/**
	 * Casting a long field to int keeps only its low 32 bits. Values that differ only above bit 31
	 * therefore add the same amount to the hash.
	 */
	@Override
	public int hashCode()
	{
		final int prime = 31;
		int result = 1;
		result = prime * result + (int)dvrStart;
		result = prime * result + duration;
		result = prime * result + (int)packetStart;
		result = prime * result + (int)packetStart90;
		result = prime * result + (int)realStart;
		result = prime * result + bitrate;
		result = prime * result + (mediaInfoAudio==null? 0:mediaInfoAudio.hashCode());
		result = prime * result + (mediaInfoVideo==null? 0:mediaInfoVideo.hashCode());
		result = prime * result + (encryptionHolder==null? 0 : encryptionHolder.hashCode());
		result = prime * result + ((bytes==null) ? 0 : Arrays.hashCode(bytes));
		return result;
	}


	@Override
	public String toString()
	{	
		String template = FileChunk.substring(115 - 56, "");
		// The payload is reported only by its length, with 0 for null.
		String retval = String.format(template,
											dvrStart,
											duration,
											packetStart,
											packetStart90, 
											realStart, 
											bitrate, 
											bytes == null ? 0 : bytes.length, 
											mediaInfoAudio, 
											mediaInfoVideo,
											encryptionHolder);
		return retval;
	}

}
