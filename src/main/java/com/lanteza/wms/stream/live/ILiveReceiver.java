package com.lanteza.wms.stream.live;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.stream.IMediaStream;

import java.util.List;

/**
 * ILiveReceiver: takes the packets published into a live stream (as the stream gets them
 * in pieces) and keeps what its players read; LiveReceiver is the full one, NullLiveReceiver
 * the base of the repeater receivers.
 */
public interface ILiveReceiver
{
	public void init(IMediaStream stream);
	/**
	 * Each start call opens a packet whose bytes then arrive through the matching add call,
	 * possibly in several pieces.
	 */
	public void startAudioPacket();
	public void startVideoPacket();
	public void startDataPacket();
	public void addAudioData(byte[] inputBuffer, int offset, int length, int bytes, long tc);
	public void addVideoData(byte[] inputBuffer, int offset, int length, int bytes, long tc);
	public void addDataData(byte[] inputBuffer, int offset, int length, int bytes, long tc);
	public int getAudioMissing(int defVal);
	public int getVideoMissing(int defVal);
	public int getDataMissing(int defVal);
	public void resetTimecodes();
	public void flush();
	public void trim();
	public void close();
	public void shutdown();
	public List<AMFPacket> getPlayPackets();
	public AMFPacket getLastKeyFrame();
	public AMFPacket getLastPacket();
	public long getMaxTimecode();
	public AMFPacket getAudioCodecConfigPacket(long tc);
	public AMFPacket getVideoCodecConfigPacket(long tc);
	/**
	 * The two flags choose which tracks must be present before the published stream counts as
	 * ready.
	 */
	public boolean isPublishStreamReady(boolean checkAudio, boolean checkVideo);
	public int getVideoCodecId();
	public int getAudioCodecId();
	public void setVideoCodecId(int codecId);
	public void setAudioCodecId(int codecId);
	public void updateLoggingValues();
}
