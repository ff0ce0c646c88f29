package com.lanteza.wms.stream.live;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;
import com.lanteza.wms.vhost.ThreadPool;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * LiveStreamPacketizerRunner: hands the packets of a live stream to its HTTP packetizers,
 * found by name in the stream map (made on first use); each packetizer is started on the
 * first packet it gets.
 */
public class LiveStreamPacketizerRunner extends LiveStreamRunnerBase
{
	private Set<ILiveStreamPacketizer> started = new HashSet<ILiveStreamPacketizer>();

	public LiveStreamPacketizerRunner(IMediaStream stream, ThreadPool threadPool)
	{
		super(stream, threadPool);
	}

	public void setLiveStreamPacketizers(Map packetizers)
	{
		setListeners(packetizers);
	}

	private ILiveStreamPacketizer getPacketizer(String name)
	{
		// The listener object from the map is not used. The packetizer is looked up by the name
		// key on every event.
		return stream.getStreams().getLiveStreamPacketizer(stream.getName(), name, true);
	}

	protected void handlePacket(String name, Object listener, AMFPacket packet)
	{
		ILiveStreamPacketizer packetizer = getPacketizer(name);
		// If no packetizer is found, the event is skipped for this name only.
		if (packetizer == null)
			return;
		// Set.add is true only the first time, so startStream runs once per packetizer.
		if (started.add(packetizer))
			packetizer.startStream(stream);
		packetizer.handlePacket(stream, packet);
	}

	protected void resetStream(String name, Object listener)
	{
		ILiveStreamPacketizer packetizer = getPacketizer(name);
		if (packetizer == null)
			return;
		// Counting a reset as a start keeps startStream from following resetStream.
		started.add(packetizer);
		packetizer.resetStream(stream);
	}
}
