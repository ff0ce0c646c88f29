/*
 * Turns the audio track description into a compact byte record and back. serialize writes a
 * version byte, five big-endian ints, the FourCC and tag as modified UTF-8, the duration and a
 * length-prefixed WAVEFORMATEX blob, and deserialize reads the same fields in the same order. The
 * fields carry no tags, so the two methods must change together: inserting or reordering a field
 * shifts every later read.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer;

import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

/**
 * The audio track's description for the manifest (bitrate, format, WAVEFORMATEX), serialized for the repeaters.
 */
public class SmoothStreamingMediaInfoAudio
{
	private int audioBitrate = 0;
	private int audioSamplingRate = 0;
	private int audioChannels = 0;
	/**
	 * 16 is only the starting value, and deserialize overwrites it unless reading fails before it
	 * reaches this field.
	 */
	private int audioBitsPerSample = 16;
	private int audioPacketSize = 0;
	private String audioFourCC = null;
	private String audioTag = null;
	private byte[] audioWaveFormatEx = null;
	private long audioTrackDuration = 0;

	/**
	 * Returns null instead of throwing when writing fails, for example when a string encodes to
	 * more than 65535 bytes and writeUTF rejects it, so callers need a null check.
	 */
	public byte[] serialize()
	{
		try
		{
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(bos);
			dos.writeByte(1); // data version
			dos.writeInt(audioBitrate);
			dos.writeInt(audioSamplingRate);
			dos.writeInt(audioChannels);
			dos.writeInt(audioBitsPerSample);
			dos.writeInt(audioPacketSize);
			// A null string is written as empty and read back as null, so an empty FourCC or tag
			// comes back as null rather than as an empty string.
			dos.writeUTF(audioFourCC == null ? "" : audioFourCC);
			dos.writeUTF(audioTag == null ? "" : audioTag);
			dos.writeLong(audioTrackDuration);
			// -1 marks a missing blob, which deserialize tells apart from an empty blob of length
			// 0. The length is written as 16 bits, so only lengths from 0 to 32767 read back as
			// written.
			dos.writeShort(audioWaveFormatEx == null ? -1 : audioWaveFormatEx.length);
			if (audioWaveFormatEx != null)
				dos.write(audioWaveFormatEx);
			dos.flush();
			return bos.toByteArray();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SmoothStreamingMediaInfoAudio.class).error("SmoothStreamingMediaInfoAudio.serialize: " + e.toString());
		}
		return null;
	}

	/**
	 * Always returns an object: on a short buffer the fields read before the failure keep their
	 * values, the rest stay at their defaults, and the error is logged.
	 */
	public static SmoothStreamingMediaInfoAudio deserialize(byte[] buffer, int offset, int len)
	{
		SmoothStreamingMediaInfoAudio info = new SmoothStreamingMediaInfoAudio();
		try
		{
			DataInputStream dis = new DataInputStream(new ByteArrayInputStream(buffer, offset, len));
			// The version byte is read and discarded, so no branch depends on its value.
			dis.readByte(); // data version
			info.audioBitrate = dis.readInt();
			info.audioSamplingRate = dis.readInt();
			info.audioChannels = dis.readInt();
			info.audioBitsPerSample = dis.readInt();
			info.audioPacketSize = dis.readInt();
			String fourCC = dis.readUTF();
			info.audioFourCC = fourCC.length() > 0 ? fourCC : null;
			String tag = dis.readUTF();
			info.audioTag = tag.length() > 0 ? tag : null;
			info.audioTrackDuration = dis.readLong();
			// readShort sign-extends, so bytes FF FF give -1 and leave the blob null, while 00 00
			// gives a zero-length array.
			int wfeLen = dis.readShort();
			if (wfeLen >= 0)
			{
				info.audioWaveFormatEx = new byte[wfeLen];
				dis.readFully(info.audioWaveFormatEx);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SmoothStreamingMediaInfoAudio.class).error("SmoothStreamingMediaInfoAudio.deserialize: " + e.toString());
		}
		return info;
	}

	public int getAudioBitrate()
	{
		return audioBitrate;
	}

	public void setAudioBitrate(int audioBitrate)
	{
		this.audioBitrate = audioBitrate;
	}

	public int getAudioSamplingRate()
	{
		return audioSamplingRate;
	}

	public void setAudioSamplingRate(int audioSamplingRate)
	{
		this.audioSamplingRate = audioSamplingRate;
	}

	public int getAudioChannels()
	{
		return audioChannels;
	}

	public void setAudioChannels(int audioChannels)
	{
		this.audioChannels = audioChannels;
	}

	public int getAudioBitsPerSample()
	{
		return audioBitsPerSample;
	}

	public void setAudioBitsPerSample(int audioBitsPerSample)
	{
		this.audioBitsPerSample = audioBitsPerSample;
	}

	public int getAudioPacketSize()
	{
		return audioPacketSize;
	}

	public void setAudioPacketSize(int audioPacketSize)
	{
		this.audioPacketSize = audioPacketSize;
	}

	public String getAudioFourCC()
	{
		return audioFourCC;
	}

	public void setAudioFourCC(String audioFourCC)
	{
		this.audioFourCC = audioFourCC;
	}

	public String getAudioTag()
	{
		return audioTag;
	}

	public void setAudioTag(String audioTag)
	{
		this.audioTag = audioTag;
	}

	public byte[] getAudioWaveFormatEx()
	{
		return audioWaveFormatEx;
	}

	public void setAudioWaveFormatEx(byte[] audioWaveFormatEx)
	{
		this.audioWaveFormatEx = audioWaveFormatEx;
	}

	public long getAudioTrackDuration()
	{
		return audioTrackDuration;
	}

	public void setAudioTrackDuration(long audioTrackDuration)
	{
		this.audioTrackDuration = audioTrackDuration;
	}
}
