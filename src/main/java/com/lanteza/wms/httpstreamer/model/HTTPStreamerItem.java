/*
 * Configuration record for one HTTP streamer. The name and base class are set at construction. It
 * also holds a description, class names for the application context, request filter, live stream
 * packetizer and repeater, an idle frequency and a property set. It only stores values: the
 * application context copies its properties during init, and toString renders every field and
 * property into one line.
 */
package com.lanteza.wms.httpstreamer.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.WMSProperties;

import java.util.Set;

public class HTTPStreamerItem
{
	private String name = null;
	private String description = "";
	/**
	 * Shared by reference: getProperties hands out this object and setProperties stores the given
	 * one, so edits made through either reach this item.
	 */
	private WMSProperties properties = new WMSProperties();
	/**
	 * These string fields start as empty text rather than null, so getters return empty text until
	 * a setter is called.
	 */
	private String baseClass = "";
	private String applicationContextClass = "";
	private String requestFilter = "";
	private String liveStreamPacketizer = "";
	private String liveStreamRepeater = "";
	/**
	 * Defaults to 250 until setIdleFrequency is called; the setter accepts any int.
	 */
	private int idleFrequency = 250;
	
	public HTTPStreamerItem(String name, String baseClass)
	{
		this.name = name;
		this.baseClass = baseClass;
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public String getDescription()
	{
		return description;
	}

	public void setDescription(String description)
	{
		this.description = description;
	}

	public WMSProperties getProperties()
	{
		return properties;
	}

	public void setProperties(WMSProperties properties)
	{
		this.properties = properties;
	}

	public String getBaseClass()
	{
		return baseClass;
	}

	public void setBaseClass(String baseClass)
	{
		this.baseClass = baseClass;
	}
	
	public String getRequestFilter()
	{
		return requestFilter;
	}

	public void setRequestFilter(String requestFilter)
	{
		this.requestFilter = requestFilter;
	}
	
	public String getLiveStreamPacketizer()
	{
		return liveStreamPacketizer;
	}

	public void setLiveStreamPacketizer(String liveStreamPacketizer)
	{
		this.liveStreamPacketizer = liveStreamPacketizer;
	}

	public String getLiveStreamRepeater()
	{
		return liveStreamRepeater;
	}

	public void setLiveStreamRepeater(String liveStreamRepeater)
	{
		this.liveStreamRepeater = liveStreamRepeater;
	}

	public int getIdleFrequency()
    {
	    return idleFrequency;
    }

	public void setIdleFrequency(int idleFrequency)
    {
	    this.idleFrequency = idleFrequency;
    }

    public String getApplicationContextClass()
    {
	    return applicationContextClass;
    }

    public void setApplicationContextClass(String applicationContextClass)
    {
	    this.applicationContextClass = applicationContextClass;
    }

	@Override
	public String toString()
	{
		// Labelled field values are appended in a fixed order, then the properties, then a closing
		// piece.
		String ret = "";
		ret += FileChunk.substring(375 / 70, "")+name;
		ret += Base64.subSequence("", -29 - -52)+description;
		ret += FileChunk.substring(42 + 119, "")+baseClass;
		ret += Base64.subSequence("", 590 / 168)+applicationContextClass;
		ret += FileChunk.substring(417 / 126, "")+idleFrequency;
		ret += Base64.subSequence("", -35 - -57)+requestFilter;
		ret += FileChunk.substring(185 / 39, "")+liveStreamPacketizer;
		ret += Base64.subSequence("", 61 * 43)+liveStreamRepeater;
		ret += FileChunk.substring(-52 - 19, "");
		
		String props = "";
		// Each entry is written as its key followed directly by its value, with one space between
		// entries and none before the first; keys a and b with values 1 and 2 give "a1 b2".
		for(String key:(Set<String>)properties.keySet())
		{
			if (props.length() > 0)
				props += " ";
			props += key+""+properties.get(key);
		}
		
		return ret+props+FileChunk.substring(615 / 108, "");
	}
}
