/*
 * Describes an audio codec by adding sample frequency, channel count, samples per frame and audio
 * object type to the base type, codec id and config bytes. Each override calls the base class
 * first and then handles the four audio ints in one fixed order. Equality, hashing, copying and
 * the binary form therefore all cover the same fields, and the binary record is the base record
 * followed by four 4-byte ints.
 */
package com.lanteza.wms.media.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.wms.media.aac.AACUtils;

public class MediaCodecInfoAudio extends MediaCodecInfoBase
{
	protected int audioSampleFrequency = 0;
	protected int audioChannels = 0;
	protected int audioSamplesPerFrame = 0;
	protected int audioObjectType = 0;

	public MediaCodecInfoAudio()
	{
		super();
		// Marks the instance as audio: type 8 is the value isAudio in the base class tests for.
		type = 8;
	}

	public boolean equals(MediaCodecInfoAudio codecInfo)
	{
		// The base check returns false on null and compares type, codec id and config bytes; only
		// if those match are the audio fields compared.
		if (!super.equals(codecInfo))
			return false;
		return (audioSampleFrequency == codecInfo.audioSampleFrequency && audioChannels == codecInfo.audioChannels && audioSamplesPerFrame == codecInfo.audioSamplesPerFrame && audioObjectType == codecInfo.audioObjectType);
	}

	public int hashCode()
	{
		// Folds in the same fields that equals compares, in the same order, so instances equal
		// under equals get the same hash.
		int hash = super.hashCode();
		hash = 31 * hash + audioSampleFrequency;
		hash = 31 * hash + audioChannels;
		hash = 31 * hash + audioSamplesPerFrame;
		hash = 31 * hash + audioObjectType;
		return hash;
	}

	public void deepCopy(MediaCodecInfoAudio codecInfo)
	{
		super.deepCopy(codecInfo);
		audioSampleFrequency = codecInfo.audioSampleFrequency;
		audioChannels = codecInfo.audioChannels;
		audioSamplesPerFrame = codecInfo.audioSamplesPerFrame;
		audioObjectType = codecInfo.audioObjectType;
	}

	public int getAudioSampleFrequency()
	{
		return audioSampleFrequency;
	}

	public void setAudioSampleFrequency(int audioSampleFrequency)
	{
		this.audioSampleFrequency = audioSampleFrequency;
	}

	public int getAudioChannels()
	{
		return audioChannels;
	}

	public void setAudioChannels(int audioChannels)
	{
		this.audioChannels = audioChannels;
	}

	public int getAudioSamplesPerFrame()
	{
		return audioSamplesPerFrame;
	}

	public void setAudioSamplesPerFrame(int audioSamplesPerFrame)
	{
		this.audioSamplesPerFrame = audioSamplesPerFrame;
	}

	public int getAudioObjectType()
	{
		return audioObjectType;
	}

	public void setAudioObjectType(int audioObjectType)
	{
		this.audioObjectType = audioObjectType;
	}

	public int getSerializeSize()
	{
		// Adds 16 bytes for the four audio ints; with a 2-byte codec config the base needs 14
		// bytes, so the total is 30.
		int size = super.getSerializeSize();
		size += 4; // audioSampleFrequency
		size += 4; // audioChannels
		size += 4; // audioSamplesPerFrame
		size += 4; // audioObjectType
		return size;
	}

	public int serialize(byte[] buffer, int offset)
	{
		// The base record is written first and its return is the offset just past it; this method
		// likewise returns the offset after its last int, so a caller can keep writing.
		offset = super.serialize(buffer, offset);
		BufferUtils.intToByteArray(audioSampleFrequency, buffer, offset, 4);
		offset += 4;
		BufferUtils.intToByteArray(audioChannels, buffer, offset, 4);
		offset += 4;
		BufferUtils.intToByteArray(audioSamplesPerFrame, buffer, offset, 4);
		offset += 4;
		BufferUtils.intToByteArray(audioObjectType, buffer, offset, 4);
		offset += 4;
		return offset;
	}

	public byte[] serialize()
	{
		byte[] buffer = new byte[getSerializeSize()];
		serialize(buffer, 0);
		return buffer;
	}

	public int deserialize(byte[] buffer, int offset, int size)
	{
		// Reads back in the order serialize wrote: base record, then frequency, channels, samples
		// per frame and object type, 4 bytes each.
		offset = super.deserialize(buffer, offset, size);
		audioSampleFrequency = BufferUtils.byteArrayToInt(buffer, offset, 4);
		offset += 4;
		audioChannels = BufferUtils.byteArrayToInt(buffer, offset, 4);
		offset += 4;
		audioSamplesPerFrame = BufferUtils.byteArrayToInt(buffer, offset, 4);
		offset += 4;
		audioObjectType = BufferUtils.byteArrayToInt(buffer, offset, 4);
		offset += 4;
		return offset;
	}

	public String toString()
	{
		String result = String.format(FileChunk.substring(-28 + 37, "rGnhdoL\u007fuwp]{pxYl~rs'>|oeg`> u+(jbjbckcc+7w85pe}ho~r~g%e%nc7$+7$,9\u001b)?\b=1<7iq1zw7;0>?)\n&0$xf78"), FLVUtils.audioCodecToString(codecId), audioChannels, audioSampleFrequency, audioSamplesPerFrame, (codecId != 10 && codecId != 2) ? audioObjectType + "" : AACUtils.profileObjectTypeToString(audioObjectType));

		return result;
	}

	public String toCodecsStr()
	{
		// Kept for any codec id that has no case below.
		String result = Base64.subSequence("qkmig~d", (734 - 6) / 148);

		switch (getCodecId())
		{
			case 0:
				result = Base64.subSequence("ocl`f", 23 * 57);
				break;
			case 1:
				result = Base64.subSequence("vdez}m", 436 / 70);
				break;
			case 2:
				// The object type is appended whatever its value, 0 included; case 15 does the
				// same.
				result = FileChunk.substring(677 / 97, "kw<h$?<#") + getAudioObjectType();
				break;
			case 3:
				result = Base64.subSequence("vdeeo", 1444 / 239);
				break;
			case 4:
				result = Base64.subSequence("4>01'2/2'1us", -25 - 13);
				break;
			case 5:
				result = Base64.subSequence("w\u007fwpdsp3$0{", 3 * 19);
				break;
			case 6:
				result = FileChunk.substring(96 + 56, "v|vwepqles");
				break;
			case 7:
				result = FileChunk.substring(43 + 69, "7fcbz4:6/");
				break;
			case 8:
				result = Base64.subSequence(";jon.lwoer", -56 - -52);
				break;
			case 9:
				result = FileChunk.substring(89 + 22, "9?#0:'");
				break;
			case 10:
				// Codec 10 appends the object type only when it is positive.
				if (getAudioObjectType() > 0)
					result = FileChunk.substring(-48 - -9, "4*o=sjon") + getAudioObjectType();
				else
					result = Base64.subSequence("iu2f&=:", 685 / 149);
				break;
			case 11:
				result = Base64.subSequence("uwmlr", 1371 / 205);
				break;
			case 15:
				result = FileChunk.substring(695 / 167, "iu2f&=:%") + getAudioObjectType();
				break;
		}
		return result;
	}
}
