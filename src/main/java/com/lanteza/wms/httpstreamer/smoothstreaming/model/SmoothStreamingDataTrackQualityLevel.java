/*
 * Describes one quality level of a data track as optional bitrate, codec private data and FourCC
 * strings, plus free-form name-value attributes. formatDataTracks writes each field that is not
 * null and every attribute. Unlike the track classes, it takes no lock, so the HashMap must not be
 * changed while another thread reads it.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.model;

import java.util.HashMap;
import java.util.Map;

public class SmoothStreamingDataTrackQualityLevel
{
	private String bitrate = null;
	private String codecPrivateData = null;
	private String fourCC = null;
	private Map<String, String> attributes = new HashMap<String, String>();

	public String getBitrate()
	{
		return bitrate;
	}

	public void setBitrate(String bitrate)
	{
		this.bitrate = bitrate;
	}

	public String getCodecPrivateData()
	{
		return codecPrivateData;
	}

	public void setCodecPrivateData(String codecPrivateData)
	{
		this.codecPrivateData = codecPrivateData;
	}

	public String getFourCC()
	{
		return fourCC;
	}

	public void setFourCC(String fourCC)
	{
		this.fourCC = fourCC;
	}

	public void setAttribute(String key, String value)
	{
		attributes.put(key, value);
	}

	public void removeAttribute(String key)
	{
		attributes.remove(key);
	}

	/**
	 * Returns a copy, so a caller iterating it is not affected by later setAttribute or
	 * removeAttribute calls.
	 */
	public Map<String, String> getAttributes()
	{
		Map<String, String> tmp = new HashMap<String, String>();
		tmp.putAll(attributes);
		return tmp;
	}

}
