package com.lanteza.wms.mediacaster.shoutcast;

import com.lanteza.wms.mediacaster.IMediaCaster;

import java.util.Map;

/**
 * IShoutCastMetaDataNotify: listener of a ShoutCast stream's header data, metadata and audio format.
 */
public interface IShoutCastMetaDataNotify
{
	public void onHeaderData(IMediaCaster mediaCaster, Map<String, String> headerData);
	public void onMetaData(IMediaCaster mediaCaster, Map<String, String> metaData);
	/**
	 * For AAC the sample count is passed; for MP3 the samples per frame are passed.
	 */
	public void onAACEncodeInfo(IMediaCaster mediaCaster, int sampleRate, int channels, int sampleCount);
	public void onMP3EncodeInfo(IMediaCaster mediaCaster, int frequency, int channels, int samplesPerFrame);
}
