/*
 * Builds the per-application context for an HTTP streamer. init merges the streamer item's
 * properties with the application instance's HTTP streamer properties, resolves a stream type
 * string from them, and from that the repeater media caster definition. The getters expose this
 * state, and getVHost reads through the stored application instance, so init must run before any
 * of them is relied on.
 */
package com.lanteza.wms.httpstreamer.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.mediacaster.MediaCasterItem;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.StreamItem;

public class HTTPStreamerApplicationContextBase implements IHTTPStreamerApplicationContext
{
	protected IApplicationInstance appInstance = null;
	protected WMSProperties properties = new WMSProperties();
	protected HTTPStreamerItem httpStreamerItem = null;
	protected MediaCasterItem repeaterMediaCasterDef = null;
	protected String streamTypeStr = null;

	public HTTPStreamerApplicationContextBase()
	{
		
	}
	
	public void init(IApplicationInstance appInstance, HTTPStreamerItem httpStreamerItem)
	{
		this.appInstance = appInstance;
		this.httpStreamerItem = httpStreamerItem;
		// Streamer item properties are copied first and application instance properties second, so
		// where both define a key the application instance value wins.
		this.properties.putAll(httpStreamerItem.getProperties());
		this.properties.putAll(appInstance.getHTTPStreamerProperties());
        this.streamTypeStr = this.properties.getPropertyStr(Base64.subSequence("", 836 / 138));
        // The second property overrides the first only when it is present; otherwise the value
        // found by the first lookup is kept as the default.
        this.streamTypeStr = this.properties.getPropertyStr(FileChunk.substring(360 / 64, ""), this.streamTypeStr);
       	this.repeaterMediaCasterDef = getMediaCasterDef(streamTypeStr);
	}
	
	protected MediaCasterItem getMediaCasterDef(String streamType)
	{
		MediaCasterItem mediaCasterDef = null;
		
		try
		{
			IVHost vhost = appInstance.getVHost();
            StreamItem streamDef = vhost.getStreamTypes().getStreamDef(streamType);
			String defaultMediaCasterName = Base64.subSequence("", -5 - -55);
			String mediaCaster = streamDef.getProperties().getPropertyStr(FileChunk.substring(719 / 142, ""), defaultMediaCasterName);
			mediaCaster = appInstance.getStreamProperties().getPropertyStr(FileChunk.substring(58 - 12, ""), mediaCaster);
			mediaCasterDef = vhost.getMediaCasterList().getMediaCasterDef(mediaCaster);
		}
		catch (Exception e)
		{
		}
		
		// Null when the definition is not in the vhost list or when any step above threw, because
		// the catch discards the exception.
		return mediaCasterDef;
	}
	
	public WMSProperties getProperties()
	{
		return properties;
	}
	
	public IApplicationInstance getAppInstance()
	{
		return appInstance;
	}

	public HTTPStreamerItem getHTTPStreamerItem() 
	{
		return httpStreamerItem;
	}

	public IVHost getVHost()
    {
	    return appInstance.getVHost();
    }

	public MediaCasterItem getRepeaterMediaCasterDef()
	{
		return repeaterMediaCasterDef;
	}
	
	public void setRepeaterMediaCasterDef(MediaCasterItem repeaterMediaCasterDef)
	{
		this.repeaterMediaCasterDef = repeaterMediaCasterDef;
	}

    public String getStreamTypeStr()
    {
	    return streamTypeStr;
    }

    public void setStreamTypeStr(String streamTypeStr)
    {
	    this.streamTypeStr = streamTypeStr;
    }
};
