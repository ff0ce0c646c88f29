/*
 * Contract of a live packetizer. LiveStreamPacketizerRunner looks one up by stream and packetizer
 * name, calls startStream the first time it handles it, and then passes on each packet and
 * timecode reset in arrival order. The repeater methods take a caller-supplied list of Cupertino
 * or San Jose holders together with a lastSequence.
 */
package com.lanteza.wms.stream.livepacketizer;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.CupertinoRepeaterHolder;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.SanJoseRepeaterHolder;
import com.lanteza.wms.stream.IMediaStream;

import java.util.List;

/**
 * ILiveStreamPacketizer: cuts a live stream into the pieces of an HTTP streaming format
 * (or a DVR store); LiveStreamPacketizerBase is the common base of the implementations.
 */
public interface ILiveStreamPacketizer
{
	public void init(String streamName, String packetizerName, IApplicationInstance appInstance, LiveStreamPacketizerItem liveStreamPacketizerItem);
	public void handlePacket(IMediaStream stream, AMFPacket packet);
	/**
	 * LiveStreamPacketizerRunner calls this only for a packetizer it has not yet marked as
	 * started.
	 */
	public void startStream(IMediaStream stream);
	public void resetStream(IMediaStream stream);
	public IApplicationInstance getApplicationInstance();
	public String getContextStr();
	public WMSProperties getProperties();
	public void shutdown();
	public boolean isActive();
	public void touch(long currentTimeMilli);
	/**
	 * Takes the caller's list as the place for the holders; nothing is returned.
	 */
	public void getRepeaterItems(List<CupertinoRepeaterHolder> repeaterHolders, long lastSequence);
	public void getRepeaterItemsSanJose(List<SanJoseRepeaterHolder> repeaterHolders, long lastSequence);
	public long getRepeaterLastSeqence();
	public int getLiveStreamPacketizerId();
	public void setLiveStreamPacketizerId(int id);
	public void setRepeaterEdge(boolean isRepeaterEdge);
	public boolean isPacketizeAudio();
	public boolean isPacketizeVideo();
	public boolean isPacketizeData();
}
