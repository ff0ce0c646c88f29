/*
 * Contract of a DVR recorder fed by a live stream. LiveStreamDvrRunner calls startStream at most
 * once per recorder, ahead of the first handlePacket unless a reset came first. It calls
 * resetStream on a timecode reset and hands over packets in order, from one task at a time.
 */
package com.lanteza.wms.stream.livedvr;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.LicenseHolder;
import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.stream.IMediaStream;

/**
 * ILiveStreamDvrRecorder: records a live stream into a DVR store; LiveStreamDvrRecorderBase
 * is the common base of the implementations.
 */
public interface ILiveStreamDvrRecorder
{
	public void init(String streamName, String recorderName, IApplicationInstance appInstance, DvrRecorderItem dvrRecorderItem);
	public IDvrStreamManager startRecording();
	public void handlePacket(IMediaStream stream, AMFPacket packet);
	public IMediaStream getStream();
	/**
	 * LiveStreamDvrRunner calls this only for a recorder it has not yet marked as started.
	 */
	public void startStream(IMediaStream stream);
	/**
	 * After this call, LiveStreamDvrRunner no longer calls startStream for the recorder.
	 */
	public void resetStream(IMediaStream stream);
	public String getContextStr();
	public IDvrStreamManager getDvrManager();
	public IApplicationInstance getAppInstance();
	public WMSProperties getProperties();
	public void shutdown();
	public boolean isActive();
	public void touch(long streamStoppedTime);
	public boolean isRecording();
	public boolean isRecordingPaused();
	public boolean stopRecording();
	public boolean pauseRecording();
	public boolean resumeRecording();
	public LicenseHolder getLicenseHolder();
	public void setDvrRecorderId(int id);
	public boolean canRecordAudio();
	public boolean canRecordVideo();
	public boolean canRecordData();
}
