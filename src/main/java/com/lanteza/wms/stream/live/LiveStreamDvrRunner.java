/*
 * Delivers the queued packet and reset events of LiveStreamRunnerBase to DVR recorders. It keeps a
 * set of recorders already seen, so startStream is called at most once per recorder, ahead of its
 * first packet.
 */
package com.lanteza.wms.stream.live;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.livedvr.ILiveStreamDvrRecorder;
import com.lanteza.wms.vhost.ThreadPool;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * LiveStreamDvrRunner: hands the packets of a live stream to its DVR recorders; each
 * recorder is started on the first packet it gets.
 */
public class LiveStreamDvrRunner extends LiveStreamRunnerBase
{
	/**
	 * Holds the recorders that have had startStream or a reset; add() returns true only the first
	 * time a recorder is seen.
	 */
	private Set<ILiveStreamDvrRecorder> started = new HashSet<ILiveStreamDvrRecorder>();

	public LiveStreamDvrRunner(IMediaStream stream, ThreadPool threadPool)
	{
		super(stream, threadPool);
	}

	public void setLiveStreamDvrs(Map dvrRecorders)
	{
		setListeners(dvrRecorders);
	}

	protected void handlePacket(String name, Object listener, AMFPacket packet)
	{
		ILiveStreamDvrRecorder recorder = (ILiveStreamDvrRecorder)listener;
		if (started.add(recorder))
			recorder.startStream(stream);
		recorder.handlePacket(stream, packet);
	}

	/**
	 * A reset counts as the start: the recorder is only marked, so a later packet goes straight to
	 * handlePacket without startStream.
	 */
	protected void resetStream(String name, Object listener)
	{
		ILiveStreamDvrRecorder recorder = (ILiveStreamDvrRecorder)listener;
		started.add(recorder);
		recorder.resetStream(stream);
	}
}
