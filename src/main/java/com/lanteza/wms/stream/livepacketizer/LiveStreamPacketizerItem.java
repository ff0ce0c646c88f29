/*
 * Holds one packetizer definition: its name, base class, description, repeater player and receiver
 * class names, a repeater flag and a property set, with plain accessors and a one-line text form.
 */
package com.lanteza.wms.stream.livepacketizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.WMSProperties;

import java.util.Set;

public class LiveStreamPacketizerItem
{
	private String name = null;
	private String description = "";
	/**
	 * LiveStreamPacketizerBase.init merges these before the application instance's packetizer
	 * properties, so the instance's values win on shared keys.
	 */
	private WMSProperties properties = new WMSProperties();
	
	private String baseClass = "";
	private String liveRepeaterPlayerClass = "";
	private String liveRepeaterReceiverClass = "";
	/**
	 * When true, a packetizer initialized from this item skips its idle timeout checks.
	 */
	private boolean repeater=false;
	
	public LiveStreamPacketizerItem(String name, String baseClass)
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

	public String getLiveRepeaterPlayerClass()
	{
		return liveRepeaterPlayerClass;
	}

	public void setLiveRepeaterPlayerClass(String liveRepeaterPlayerClass)
	{
		this.liveRepeaterPlayerClass = liveRepeaterPlayerClass;
	}

	public String getLiveRepeaterReceiverClass()
	{
		return liveRepeaterReceiverClass;
	}

	public void setLiveRepeaterReceiverClass(String liveRepeaterReceiverClass)
	{
		this.liveRepeaterReceiverClass = liveRepeaterReceiverClass;
	}

	public boolean isRepeater()
	{
		return repeater;
	}

	public void setRepeater(boolean repeater)
	{
		this.repeater = repeater;
	}

	@Override
	public String toString()
	{
		// Builds fixed labels, each followed by a field. A null name or other null string field
		// shows as the text null.
		String ret = "";
		ret += FileChunk.substring(7 * 13, "")+name;
		ret += FileChunk.substring(39 - 14, "")+description;
		ret += Base64.subSequence("", -45 - -20)+baseClass;
		ret += Base64.subSequence("", 59 * 47)+repeater;
		ret += Base64.subSequence("", 19 * 39)+liveRepeaterPlayerClass;
		ret += Base64.subSequence("", 19 - 59)+liveRepeaterReceiverClass;
		ret += Base64.subSequence("", 469 / 80);
		// Properties are joined with single spaces, and each key is written directly against its
		// value with no separator between them.
		String propStr = "";
		for(String key : (Set<String>)properties.keySet())
		{
			if (propStr.length() > 0)
				propStr += " ";
			propStr += key+""+properties.get(key);
		}
		ret += propStr;
		ret += FileChunk.substring(5 + 7, "");
		return ret;
	}

}
