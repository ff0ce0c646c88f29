/*
 * Describes one output of a transcoded stream: a name, an optional stream name, an enabled flag,
 * properties, and optional audio, video and data parts. Audio and video start null and are created
 * on demand by addAudio/addVideo. The pass-through and disable checks compare a part's codec with
 * the sentinels in TranscoderStream. The stream name falls back to a value built from the
 * destination name when none is set.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.WMSProperties;

public class TranscoderStreamDestination {
	
	private boolean enabled = true;
	private String name = "";
	private String streamName = null;
	private TranscoderStreamDestinationAudio audio = null;
	private TranscoderStreamDestinationVideo video = null;
	private TranscoderStreamDestinationData data = new TranscoderStreamDestinationData(this);
	private WMSProperties properties = new WMSProperties();
	/**
	 * Exposed through getLock for callers to synchronize on. No method in this class uses it.
	 */
	private Object lock = new Object();

	public Object getLock() {
		return lock;
	}

	/**
	 * A destination without video reports false here and in isVideoDisable, so a null part is
	 * neither pass-through nor disabled.
	 */
	public boolean isVideoPassThru() {
		if (video == null)
			return false;

		return video.getCodec() == TranscoderStream.TRANSCODING_PASSTHROUGH;
	}

	public boolean isVideoDisable() {
		if (video == null)
			return false;

		return video.getCodec() == TranscoderStream.TRANSCODING_DISABLE;
	}


	public boolean isAudioPassThru() {
		if (audio == null)
			return false;

		return audio.getCodec() == TranscoderStream.TRANSCODING_PASSTHROUGH;
	}

	public boolean isAudioDisable() {
		if (audio == null)
			return false;

		return audio.getCodec() == TranscoderStream.TRANSCODING_DISABLE;
	}

	/**
	 * Returns true regardless of state.
	 */
	public boolean isDataPassThru() {
		return true;
	}


	/**
	 * Creates the audio part on first call and returns the same object afterwards.
	 */
	public TranscoderStreamDestinationAudio addAudio() {
		if (audio == null) {
			audio = new TranscoderStreamDestinationAudio(this);
		}
		return audio;
	}

	public TranscoderStreamDestinationVideo addVideo() {
		if (video == null) {
			video = new TranscoderStreamDestinationVideo(this);
		}
		return video;
	}

	/**
	 * data is created with the object, so a new one is built here only after setData(null).
	 */
	public TranscoderStreamDestinationData addData() {
		if (data == null) {
			data = new TranscoderStreamDestinationData(this);
		}
		return data;
	}

	public TranscoderStreamDestinationAudio getAudio() {
		return audio;
	}

	public void setAudio(TranscoderStreamDestinationAudio audio) {
		this.audio = audio;
	}

	public TranscoderStreamDestinationVideo getVideo() {
		return video;
	}

	public void setVideo(TranscoderStreamDestinationVideo video) {
		this.video = video;
	}
	
	public TranscoderStreamDestinationData getData() {
		return data;
	}

	public void setData(TranscoderStreamDestinationData data) {
		this.data = data;
	}


	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	/**
	 * Takes the configured or fallback name, then replaces every occurrence of a fixed token with
	 * the given streamName.
	 */
	public String getStreamName(String streamName) {
		String streamNameAny = getStreamName();
		if (streamNameAny == null) {
			streamNameAny = Base64.subSequence("", 43 * 59) + name;
		}
		streamNameAny = streamNameAny.replace(Base64.subSequence("", 29 * 49), streamName);
		return streamNameAny;
	}

	/**
	 * When no stream name is set, returns a fixed prefix followed by the destination name, so the
	 * result is not null for a non-null name.
	 */
	public String getStreamName() {
		if (streamName == null)
			return FileChunk.substring(43 * 61, "") + name;
		return streamName;
	}

	public void setStreamName(String streamName) {
		this.streamName = streamName;
	}


	@Override
	public String toString() {

		StringBuffer sb = new StringBuffer();

		sb.append(FileChunk.substring(18 + 73, ""));

		sb.append(Base64.subSequence("", 46 + 96) + name + Base64.subSequence("", 49 - -49));
		// Prints the raw streamName field, which can be null, rather than the fallback from
		// getStreamName().
		sb.append(Base64.subSequence("", 47 - 16) + streamName + FileChunk.substring(57 * 25, ""));

		sb.append(Base64.subSequence("", 101 + 22) + (audio == null ? Base64.subSequence("", 37 * 27) : audio.toString()) + FileChunk.substring(51 * 37, ""));
		sb.append(FileChunk.substring(942 / 226, "") + (video == null ? FileChunk.substring(274 / 84, "") : video.toString()) + Base64.subSequence("", 25 * 59));
		// Each part prints a fixed text when null and its own toString otherwise.
		sb.append(Base64.subSequence("", -36 - 19) + (data == null ? FileChunk.substring(168 / 34, "") : data.toString()));

		sb.append("");

		return sb.toString();
	}

	public WMSProperties getProperties() {
		return properties;
	}

	public boolean isEnable() {
		return enabled; 
	}

	public void setEnable(boolean enabled) {
		this.enabled = enabled; 	
	}

}
