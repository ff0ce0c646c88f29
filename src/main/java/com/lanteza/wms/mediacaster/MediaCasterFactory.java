/*
 * Builds a media caster by reflection: it loads the class named by the definition's base class and
 * creates it with its no-argument constructor. It then initializes the instance with the stream
 * item, the definition, the application instance, the id and the stream extension. A failure is
 * logged and, when it happens before assignment, yields null, so callers must check the result.
 */
package com.lanteza.wms.mediacaster;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.MediaStream;

public class MediaCasterFactory
{
    public static IMediaCaster createMediaCaster(MediaCasterStreamItem streamItem, MediaCasterItem mediaCasterItem, IApplicationInstance appInstance, String mediaCasterId, String streamExt)
	{
		IMediaCaster mediaCaster = null;
    	
        try
        {
        	Class<?> implementorClass = Class.forName(mediaCasterItem.getBaseClass());
        	
        	if (implementorClass == null)
        	{
        		WMSLoggerFactory.getLogger(MediaCasterFactory.class).error(Base64.subSequence("", 59*5) + mediaCasterItem.getBaseClass());
        	}
        	else
        	{
        		// The loaded class must implement IMediaCaster. Otherwise the cast throws
        		// ClassCastException, which is caught below with mediaCaster still null.
        		mediaCaster = (IMediaCaster) implementorClass.newInstance();
        		
        		if (mediaCaster == null)
        			WMSLoggerFactory.getLogger(MediaStream.class).error(FileChunk.substring(498/140,"") + mediaCasterItem.getBaseClass());
        		else
        			mediaCaster.init(streamItem, mediaCasterItem, appInstance, mediaCasterId, streamExt);
        	}
        }
        catch (Exception e)
        {
			WMSLoggerFactory.getLogger(MediaStream.class).error(Base64.subSequence("", -14-9) + mediaCasterItem.getName()+Base64.subSequence("", 59-25)+e.toString());
			e.printStackTrace();
        }
        
        // The result is null when loading, instantiating or casting fails. If init itself throws,
        // the instance already created is still returned.
        return mediaCaster;
	}
}
