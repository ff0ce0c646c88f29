/*
 * Records a stream instead of playing it, by handing incoming audio, video and data packets,
 * publish lifecycle calls and codec ids to a RecordReceiver built in the constructor and bound to
 * this stream. init must follow construction: it reads two boolean settings from the stream
 * properties and passes them to the receiver before calling the receiver's own init. Length, size
 * and logging go to the base class while the stream is in play mode and to the receiver otherwise.
 */
package com.lanteza.wms.stream.record;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.stream.MediaStream;
import com.lanteza.wms.stream.MediaStreamMap;

public class MediaStreamRecord extends MediaStream {

	private RecordReceiver recordReceiver = null;

	public MediaStreamRecord() {
		super();
		recordReceiver = new RecordReceiver(this);
	}

	public void init(MediaStreamMap mapStreams, int streamId,
			WMSProperties properties) {
		super.init(mapStreams, streamId, properties);

		// Each flag is false when its property is not set, and both reach the receiver before
		// recordReceiver.init runs.
		boolean versionFile = getProperties().getPropertyBoolean(
				Base64.subSequence("", 16-(-60)), false);
		boolean waitForVideoKeyFrame = getProperties().getPropertyBoolean(
				FileChunk.substring(36-(-24), ""), false);
		
		recordReceiver.setVersionFile(versionFile);
		recordReceiver.setWaitForVideoKeyFrame(waitForVideoKeyFrame);
		recordReceiver.init();
	}

	public void trim() {
	}

	/**
	 * Playback is not supported: play always reports false, and trim, reset and resetNoLookup do
	 * nothing.
	 */
	public boolean play() { return false; }

	public void reset() { }

	public void resetNoLookup() { }

	public void resetRecord() {
		recordReceiver.resetRecord();
	}

	/**
	 * The inherited size and timecode fields for this packet type go along with the bytes, so the
	 * receiver works from the stream's values at the moment of the call.
	 */
	public void addVideoData(byte[] videoData, int offset,int size) {
		recordReceiver.addVideoData(videoData, offset, size, videoSize, videoTC);
	}

	public void addDataData(byte[] packetData, int offset,int size) {
		recordReceiver.addDataData(packetData, offset, size, dataSize, dataTC);
	}

	public void addAudioData(byte[] audioData, int offset, int size) {
		recordReceiver.addAudioData(audioData, offset, size, audioSize, audioTC);
	}

	public int getAudioMissing() {
		return recordReceiver.getAudioMissing(audioSize);
	}

	public int getVideoMissing() {
		return recordReceiver.getVideoMissing(videoSize);
	}

	public int getDataMissing() {
		return recordReceiver.getDataMissing(dataSize);
	}

	/**
	 * The receiver publishes first, then super.reset runs; calling reset here would do nothing,
	 * because this class overrides it with an empty body.
	 */
	public void publish() {
		recordReceiver.publish();
		super.reset();
	}
	

	public void updateLoggingValues() {
		super.updateLoggingValues();
		// Receiver logging values are refreshed only when the stream is not in play mode, matching
		// the choice made in length and size.
		if (!isPlay()) {
			recordReceiver.updateLoggingValues();
		}
	}
	
	public double length() {
		return isPlay() ? super.length() : recordReceiver.length();
	}

	public long size() {
		return isPlay() ? super.size() : recordReceiver.size();
	}

	public void startPublishing() {
		recordReceiver.startPublishing();
	}

	public void stopPublishing() {
		recordReceiver.stopPublishing();
	}

	public void setVersionFile(boolean versionFile) {
		recordReceiver.setVersionFile(versionFile);
	}

	public void startAudioPacket() {
		recordReceiver.startAudioPacket();
	}
	
	public void startVideoPacket() {
		recordReceiver.startVideoPacket();
	}
	
	public void startDataPacket() {
		recordReceiver.startDataPacket();
	}
	
	public int getPublishVideoCodecId() {
		return recordReceiver.getVideoCodecId();
	}

	public int getPublishAudioCodecId() {
		return recordReceiver.getAudioCodecId();
	}
	
	public void setPublishVideoCodecId(int videoCodecId) {
		recordReceiver.setVideoCodecId(videoCodecId);
	}

	public void setPublishAudioCodecId(int audioCodecId) {
		recordReceiver.setAudioCodecId(audioCodecId);
	}
	
}
