package com.lanteza.wms.response;

import com.lanteza.wms.client.IClient;
import com.lanteza.wms.stream.IMediaStream;

/**
 * IMediaStreamOutputControl: an output stream that is told where the play output of a
 * client's streams begins and ends (so that it can interleave the streams).
 */
public interface IMediaStreamOutputControl
{
	public void startResponseStreams(IClient client, ResponseStreams responseStreams);

	public void stopResponseStreams(IClient client, ResponseStreams responseStreams);

	/**
	 * Per stream counterparts of the two calls above, for one stream's play output.
	 */
	public void startStreamPlay(IMediaStream stream);

	public void stopStreamPlay(IMediaStream stream);
}
