/*
 * Holds the codec setup for one track being written: the raw H.264 and AAC configuration bytes,
 * the details decoded from them, plain audio and video parameters, and an optional pre-formatted
 * byte block. Setting the H.264 or AAC config decodes it and copies width and height, or channel
 * count and sample rate, into the plain fields. extractAudioDataFromMP3Frame fills the same audio
 * fields from an MP3 frame header instead. itemCount follows either the data-type list or the
 * number of size-prefixed entries in the pre-formatted bytes; whichever of addDataType, setBytes
 * or setItemCount ran last decides it.
 */
package com.lanteza.wms.mediawriter.h264.util;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.h264.H264CodecConfigInfo;
import com.lanteza.wms.media.h264.H264Utils;

import java.util.ArrayList;
import java.util.List;

import javazoom.jl.decoder.buffered.MP3BufferedDecoder;
import javazoom.jl.decoder.buffered.MP3HeaderData;

public class QTWriterContextTrackCodecConfig
{
	private byte[] h264CodecConfig = null;
	private byte[] aacCodecConfig = null;

	private H264CodecConfigInfo codecConfigInfo = null;
	private AACFrame aacFrame = null;

	private byte[] preFormattedBytes = null;

	private List<String> dataTypes = new ArrayList<String>();

	/**
	 * Width and height stay -1 until set directly or taken from a decoded H.264 config.
	 */
	private int videoHeight = -1;
	private int videoWidth = -1;

	private int audioSampleRate = 0;
	/**
	 * Defaults to 2 channels; the value is kept whenever AAC or MP3 decoding yields nothing.
	 */
	private int audioChannelCount = 2;
	private int itemCount = 1;

	public QTWriterContextTrackCodecConfig()
	{
	}

	public void addDataType(String dataType)
	{
		dataTypes.add(dataType);
		// Replaces any count taken earlier from setBytes with the list size.
		itemCount = dataTypes.size();
	}

	public List<String> getDataTypes()
	{
		// Returns a copy, so callers cannot change the internal list.
		List<String> returnList = new ArrayList<String>();
		returnList.addAll(dataTypes);
		return returnList;
	}

	public boolean isPreFormatted()
	{
		return preFormattedBytes != null;
	}

	public byte[] getBytes()
	{
		return preFormattedBytes;
	}

	// counts the size-prefixed entries in the buffer
	private final int countEntries(byte[] track)
	{
		// Each entry begins with a 4-byte size, and pos jumps by that size. For example, entries
		// of 16 and 24 bytes in a 40-byte array move pos from 0 to 16 to 40, giving a count of 2.
		int pos = 0;
		int count = 0;
		while(pos + 4 <= track.length)
		{
			long size = BufferUtils.byteArrayToLong(track, pos, 4);
			pos += size;
			count++;
			// A zero size is counted and then ends the loop, so it cannot spin in place.
			if (size == 0 || pos >= track.length)
				break;
		}
		return count;
	}
	
	public void setBytes(byte[] preFormattedBytes)
	{
		this.preFormattedBytes = preFormattedBytes;
		// Passing null clears the bytes but leaves the earlier itemCount in place.
		if (preFormattedBytes != null)
			itemCount = countEntries(preFormattedBytes);
	}

	public H264CodecConfigInfo getH264CodecConfigInfo()
	{
		return codecConfigInfo;
	}

	public void setH264CodecConfig(byte[] h264CodecConfig)
	{
		this.h264CodecConfig = h264CodecConfig;
		if (h264CodecConfig != null)
			codecConfigInfo = H264Utils.decodeAVCC(h264CodecConfig);
		else
			codecConfigInfo = null;
		// If decodeAVCC returns null, width and height keep their previous values.
		if (codecConfigInfo != null)
		{
			videoWidth = codecConfigInfo.width;
			videoHeight = codecConfigInfo.height;
			WMSLoggerFactory.getLogger(QTWriterContextTrackCodecConfig.class).debug(FileChunk.substring(72 - 4, "") + codecConfigInfo.toString());
		}
	}

	public void setAACCodecConfig(byte[] aacCodecConfig)
	{
		this.aacCodecConfig = aacCodecConfig;
		if (aacCodecConfig != null)
			aacFrame = AACUtils.decodeAACCodecConfig(aacCodecConfig, 0);
		else
			aacFrame = null;
		// A null decode result leaves the channel count and sample rate unchanged.
		if (aacFrame != null)
		{
			audioChannelCount = aacFrame.getChannels();
			audioSampleRate = aacFrame.getSampleRate();
			WMSLoggerFactory.getLogger(QTWriterContextTrackCodecConfig.class).debug(FileChunk.substring(-65 - 52, "") + aacFrame.toString());
		}

	}

	public void extractAudioDataFromMP3Frame(byte[] mp3FrameBytes)
	{
		try
		{
			MP3HeaderData mp3Header = new MP3HeaderData();
			int hdr = MP3BufferedDecoder.syncHeader((byte) 0, mp3FrameBytes, mp3Header);
			// A zero header is treated as no header found, and the audio fields stay as they were.
			if (hdr == 0)
				return;
			MP3BufferedDecoder.decodeHeader(hdr, 0, mp3Header);
			// Mode 3 is the MP3 single-channel mode, so it maps to 1 channel; every other mode
			// maps to 2.
			audioChannelCount = mp3Header.h_mode == 3 ? 1 : 2;
			audioSampleRate = MP3BufferedDecoder.frequency(mp3Header);
			WMSLoggerFactory.getLogger(QTWriterContextTrackCodecConfig.class).debug(Base64.subSequence("", 49 * 45) + audioChannelCount + FileChunk.substring(58 - 54, "") + audioSampleRate);
		}
		catch (Exception e)
		{
			// Exceptions are logged and swallowed. If frequency throws, the channel count may
			// already be updated.
			WMSLoggerFactory.getLogger(QTWriterContextTrackCodecConfig.class).error(Base64.subSequence("", 47 * 7) + e.toString());
			e.printStackTrace();
		}
	}

	public byte[] getH264CodecConfig()
	{
		return h264CodecConfig;
	}

	public byte[] getAACCodecConfig()
	{
		return aacCodecConfig;
	}


	public int getVideoHeight()
	{
		return videoHeight;
	}

	public void setVideoHeight(int videoHeight)
	{
		this.videoHeight = videoHeight;
	}

	public int getVideoWidth()
	{
		return videoWidth;
	}

	public void setVideoWidth(int videoWidth)
	{
		this.videoWidth = videoWidth;
	}

	public int getAudioSampleRate()
	{
		return audioSampleRate;
	}

	public void setAudioSampleRate(int audioSampleRate)
	{
		this.audioSampleRate = audioSampleRate;
	}

	public int getAudioChannelCount()
	{
		return audioChannelCount;
	}

	public void setAudioChannelCount(int audioChannelCount)
	{
		this.audioChannelCount = audioChannelCount;
	}

	public int getItemCount()
	{
		return itemCount;
	}

	public void setItemCount(int itemCount)
	{
		this.itemCount = itemCount;
	}

}
