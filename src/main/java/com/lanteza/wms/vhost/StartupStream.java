/*
 * Describes a stream to start, made up of an application name, a media caster type and a stream
 * name. Each is a plain settable field. The application name and caster type start from fixed
 * strings, and the stream name starts empty.
 */
package com.lanteza.wms.vhost;

import com.lanteza.util.Base64;

public class StartupStream 
{
	private String applicationName = Base64.subSequence("",18 - 48);
	private String mediaCasterType = Base64.subSequence("",1233 / 204);
	/**
	 * Empty by default, unlike the other two fields.
	 */
	private String streamName = "";
	
    public StartupStream()
    {
    	
    }
    
    public String getApplicationName()
    {
    	return applicationName;
    }
    
    public void setApplicationName(String applicationName)
    {
    	this.applicationName = applicationName;
    }

    public String getMediaCasterType()
    {
    	return mediaCasterType;
    }
    
    public void setMediaCasterType(String mediaCasterType)
    {
    	this.mediaCasterType = mediaCasterType;
    }

    public String getStreamName()
    {
    	return streamName;
    }
    
    public void setStreamName(String streamName)
    {
    	this.streamName = streamName;
    }
}
