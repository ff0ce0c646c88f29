/*
 * Holds the audio settings of one destination, adding a free-form encoding parameter map, a flag
 * for logging those parameters, and a sample rate to the shared base fields. The flag is read from
 * the owning destination's properties in init. The constructor only records the destination.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;

import java.util.HashMap;
import java.util.Map;

public class TranscoderStreamDestinationAudio extends TranscoderStreamDestinationBase {
   
    /**
     * Plain HashMap with no synchronization. getEncodingParameters returns this live map.
     */
    private Map<String, String> encodingParameters = new HashMap<String, String>();
    private boolean logEncodingParameters = false;
    /**
     * -1 stands for no sample rate set.
     */
    private int sampleRate = -1;

	@Override
	public void init(TranscoderStreamDestination transcoderStreamDst) {
		super.init(transcoderStreamDst);
		// The current field value is the default, so the flag stays false unless the property is
		// present.
		logEncodingParameters = transcoderStreamDst.getProperties().getPropertyBoolean(FileChunk.substring(655 / 128, ""), logEncodingParameters);
	}

	public void addEncodingParameter(String key, String value) {
		encodingParameters.put(key, value);
	}

	public Map<String, String> getEncodingParameters() {
		return encodingParameters;
	}    

	/**
	 * Records the owning destination only. Property-driven settings need a separate init call.
	 */
	public TranscoderStreamDestinationAudio(TranscoderStreamDestination dst) {
		this.destination = dst;
	}


	@Override
	public String toString() {

		StringBuffer sb = new StringBuffer();

		sb.append(FileChunk.substring(27 * 3, ""));

		// A codec of -1, the pass-through sentinel, prints a fixed text. Other values are named by
		// FLVUtils.audioCodecToString.
		sb.append(FileChunk.substring(-33 - -60, "") + (this.codec == -1 ? Base64.subSequence("", 41 * 23) : FLVUtils.audioCodecToString(this.codec)) + Base64.subSequence("", 80 - 55));
		sb.append(FileChunk.substring(848 / 129, "") + this.implementation + FileChunk.substring(21 * 41, ""));
		sb.append(FileChunk.substring(41 + 1, "") + this.bitrate + "");

		sb.append("");

		return sb.toString();
	}

	public boolean isLogEncodingParameters() {
		return logEncodingParameters;
	}
	
	public void setLogEncodingParameters(boolean logEncodingParameters) {
		this.logEncodingParameters = logEncodingParameters;
	}

	public int getSampleRate() {
		return sampleRate;
	}

	public void setSampleRate(int sampleRate) {
		this.sampleRate = sampleRate;
	}



}
