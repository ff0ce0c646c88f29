/*
 * Delivers queued packet, reset and metadata events of LiveStreamRunnerBase to
 * ILiveStreamTranscoder listeners; a metadata event keeps its timecode and reset flag. close and
 * shutdown go to every current transcoder at once, on the caller's thread, outside the event
 * queue.
 */
package com.lanteza.wms.stream.live;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.livetranscoder.ILiveStreamTranscoder;
import com.lanteza.wms.vhost.ThreadPool;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * LiveStreamTranscoderRunner: hands the packets and metadata of a live stream to its live
 * transcoders, and closes or shuts them down with the stream.
 */
public class LiveStreamTranscoderRunner extends LiveStreamRunnerBase
{
	public LiveStreamTranscoderRunner(IMediaStream stream, ThreadPool threadPool)
	{
		super(stream, threadPool);
	}

	public void setLiveStreamTranscoders(Map transcoders)
	{
		setListeners(transcoders);
	}

	/**
	 * Metadata is queued like packets, so each transcoder sees it in order with the packets around
	 * it.
	 */
	public void handleOnMetadata(AMFPacket packet, long timecode, boolean isReset)
	{
		addEvent(new RunnerEvent(EVENT_METADATA, packet, timecode, isReset));
	}

	protected void handlePacket(String name, Object listener, AMFPacket packet)
	{
		((ILiveStreamTranscoder)listener).handlePacket(stream, packet);
	}

	protected void resetStream(String name, Object listener)
	{
		((ILiveStreamTranscoder)listener).resetStream(stream);
	}

	protected void handleOnMetadata(String name, Object listener, AMFPacket packet, long timecode, boolean isReset)
	{
		((ILiveStreamTranscoder)listener).handleOnMetadata(stream, packet, timecode, isReset);
	}

	/**
	 * The listeners are copied under their lock, so close and shutdown call the transcoders
	 * without holding it, and a setListeners call in the meantime cannot disturb the loop.
	 */
	private List<ILiveStreamTranscoder> getTranscoders()
	{
		synchronized(listeners)
		{
			List<ILiveStreamTranscoder> ret = new ArrayList<ILiveStreamTranscoder>();
			for (Object listener : listeners.values())
				ret.add((ILiveStreamTranscoder)listener);
			return ret;
		}
	}

	public void close()
	{
		for (ILiveStreamTranscoder transcoder : getTranscoders())
			transcoder.close(stream);
	}

	public void shutdown()
	{
		for (ILiveStreamTranscoder transcoder : getTranscoders())
			transcoder.shutdown(stream);
	}
}
