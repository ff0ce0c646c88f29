package com.lanteza.wms.stream.livetranscoder;

import com.lanteza.wms.stream.IMediaStream;

/**
 * ILiveStreamTranscoderControl: decides whether a published stream is transcoded.
 */
public interface ILiveStreamTranscoderControl
{
	/**
	 * Asked per transcoder name and stream; false leaves the stream untranscoded by that
	 * transcoder.
	 */
	public boolean isLiveStreamTranscode(String transcoder, IMediaStream stream);
}
