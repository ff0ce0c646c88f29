package com.lanteza.wms.transcoder.model;

import com.lanteza.wms.media.model.MediaCodecInfoAudio;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The audio part of a transcoder session: the source packets waiting for the decoder, the decoder frame buffer ring (a
 * buffer is freed when all audio encoders are done with it) and the audio encodes by destination name.
 */
public class TranscoderSessionAudio extends TranscoderSessionFrameBase
{
	/**
	 * Insertion order is kept, so getEncodes lists encodes in the order they were added.
	 */
	private Map<String, TranscoderSessionAudioEncode> encodes = new LinkedHashMap<String, TranscoderSessionAudioEncode>();
	private MediaCodecInfoAudio codecInfo = null;

	/**
	 * Adding a name twice returns the first encode.
	 */
	public TranscoderSessionAudioEncode addEncodeSession(String name)
	{
		synchronized(lock)
		{
			TranscoderSessionAudioEncode encode = encodes.get(name);
			if (encode == null)
			{
				encode = new TranscoderSessionAudioEncode(name);
				encodes.put(name, encode);
			}
			return encode;
		}
	}

	public TranscoderSessionAudioEncode getEncode(String name)
	{
		synchronized(lock)
		{
			return encodes.get(name);
		}
	}

	public List<TranscoderSessionAudioEncode> getEncodes()
	{
		synchronized(lock)
		{
			return new ArrayList<TranscoderSessionAudioEncode>(encodes.values());
		}
	}

	@Override
	protected void releaseDoneFrames()
	{
		// decoder buffers are freed in order once no encoder works on them
		while(decoderCurrentFrame < decoderSentFrames && !encoderFrameCounters.containsKey(new Long(decoderCurrentFrame)))
			decoderCurrentFrame++;
	}

	public MediaCodecInfoAudio getCodecInfo()
	{
		synchronized(lock)
		{
			return codecInfo;
		}
	}

	public void setCodecInfo(MediaCodecInfoAudio codecInfo)
	{
		synchronized(lock)
		{
			this.codecInfo = codecInfo;
		}
	}
}
