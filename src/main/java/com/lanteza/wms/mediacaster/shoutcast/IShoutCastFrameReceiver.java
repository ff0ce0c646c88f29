package com.lanteza.wms.mediacaster.shoutcast;

import com.lanteza.wms.media.aac.AACFrame;

import java.util.Map;

/**
 * IShoutCastFrameReceiver: takes what ShoutCastDecoder parses out of a ShoutCast stream:
 * header fields, in-stream metadata, AAC and MP3 audio frames.
 */
public interface IShoutCastFrameReceiver
{
	/**
	 * Header fields and metadata arrive as name/value maps.
	 */
	public void onHeaderData(Map<String, String> headerData);
	public void onMetaData(Map<String, String> metaData);
	public void onCodecConfigAAC(AACFrame frame, byte[] data, long offset);
	public void onFrameAAC(AACFrame frame, byte[] data, long offset);
	/**
	 * Frame header, audio header and frame data come as separate arrays.
	 */
	public void onFrameMP3(int frequency, int samplesPerFrame, int channels, byte[] frameHeader, byte[] audioHeader, byte[] frameData);
	public void onTrim();
}
