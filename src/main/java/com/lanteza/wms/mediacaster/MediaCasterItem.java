/*
 * Holds one media caster definition: name, stream type, the implementation class that
 * MediaCasterFactory loads, description, free-form properties, and connection-timeout and
 * keep-alive values, both defaulting to 2000. Static helpers join a stream name with optional
 * packetizer and repeater names into one id string and split such a string back into a
 * MediaCasterStreamId. toString renders every field followed by the properties.
 */
package com.lanteza.wms.mediacaster;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.WMSProperties;

import java.util.Set;

public class MediaCasterItem
{
	private String name = null;
	private String description = "";
	private String streamType = null;
	private WMSProperties properties = new WMSProperties();
	private int connectionTimeout = 2000;
	/**
	 * MediaCasterStreamItem.doWatchdog compares this against elapsed milliseconds. A value of zero
	 * or less turns off the idle shutdown there.
	 */
	private int keepAliveTime = 2000;
	
	/**
	 * Fully qualified class name that MediaCasterFactory passes to Class.forName.
	 */
	private String baseClass = "";
	
	public MediaCasterItem(String name, String streamType, String baseClass)
	{
		this.name = name;
		this.streamType = streamType;
		this.baseClass = baseClass;
	}

	public String getStreamType()
	{
		return streamType;
	}

	public void setStreamType(String streamType)
	{
		this.streamType = streamType;
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}
	
	public void setProperty(String key, String value)
	{
		properties.setProperty(key, value);
	}

	public void clearProperty(String key)
	{
		properties.remove(key);
	}

	public String getProperty(String key)
	{
		return properties.getPropertyStr(key);
	}

	/**
	 * Returns the live properties object itself, so changes made through it affect this
	 * definition.
	 */
	public WMSProperties getProperties()
	{
		return properties;
	}

	public String getDescription()
	{
		return description;
	}

	public void setDescription(String description)
	{
		this.description = description;
	}

	public String getBaseClass()
	{
		return baseClass;
	}

	public void setBaseClass(String baseClass)
	{
		this.baseClass = baseClass;
	}
	
	public int getConnectionTimeout()
	{
		return connectionTimeout;
	}

	public void setConnectionTimeout(int connectionTimeout)
	{
		this.connectionTimeout = connectionTimeout;
	}

	public int getKeepAliveTime()
	{
		return keepAliveTime;
	}

	public void setKeepAliveTime(int keepAliveTime)
	{
		this.keepAliveTime = keepAliveTime;
	}

	/**
	 * When both packetizer and repeater are null, the id is just the stream name. Otherwise both
	 * are concatenated in front of it, and a null one among them appears as the text null through
	 * string concatenation.
	 */
	static public String getIdString(String streamName, String liveStreamPacketizer, String liveStreamRepeater)
	{
		if (liveStreamPacketizer == null && liveStreamRepeater == null)
			return streamName;
		return "" + liveStreamPacketizer + ""
				+ liveStreamRepeater + "" + streamName;
	}
	
	/**
	 * Inverse of getIdString. With the prefix present, the text after separator position k becomes
	 * the name, and the text from index 1 up to k is split into packetizer and repeater. Without
	 * the prefix, the whole string is the name.
	 */
	static public MediaCasterStreamId parseIdString(String idString)
	{
		MediaCasterStreamId streamId = new MediaCasterStreamId();
		
		if (idString.startsWith(""))
		{
			int k = idString.indexOf("");
			String s2 = idString.substring(k+1);
			streamId.setName(s2);
			
			s2 = idString.substring(1, k);
			String[] nameSplit = s2.split(Base64.subSequence("", -48-11));
			// Fewer than two parts leaves packetizer and repeater null, as for a plain stream
			// name.
			if (nameSplit.length >= 2)
			{
				streamId.setLiveStreamPacketizer(nameSplit[0]);
				streamId.setLiveStreamRepeater(nameSplit[1]);
			}
		}
		else
		{
			streamId.setName(idString);
		}
		
		return streamId;
	}
	
	public String idStringToName(String idString)
	{
		return idString;
	}
	
	/**
	 * Produces one line with each field behind a helper-supplied label, then the properties as
	 * key-value pairs, then a closing label.
	 */
	public String toString()
	{
		String ret = "";
		ret += Base64.subSequence("", 1111/229) + name;
		ret += FileChunk.substring(29+77,"") + description;
		ret += FileChunk.substring(-27-(-52),"") + baseClass;
		ret += FileChunk.substring(46+94,"") + streamType;
		ret += Base64.subSequence("", 323/63) + connectionTimeout;
		ret += Base64.subSequence("",9*37) + keepAliveTime;
		ret += FileChunk.substring(40-31,"");
		
		String str = "";
		Set<String> keys = properties.keySet();
		for(String key : keys)
		{
			// A space goes only between property entries, never before the first one.
			if (str.length() > 0)
				str += " ";
			
			str += key+""+properties.get(key);
		}
		
		ret += str + FileChunk.substring(-31-(-54),"");
		return ret;
	}
}
