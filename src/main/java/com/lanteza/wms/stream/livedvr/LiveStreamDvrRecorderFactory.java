/*
 * Creates a DVR recorder for a stream by loading the class named in the DvrRecorderItem through
 * reflection and calling its no-argument constructor. It casts the result to
 * ILiveStreamDvrRecorder and initializes it with the stream's name and application instance. The
 * application instance is notified just before init and again just after it.
 */
package com.lanteza.wms.stream.livedvr;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;

public class LiveStreamDvrRecorderFactory
{
	public static ILiveStreamDvrRecorder createInstance(IMediaStream stream, DvrRecorderItem dvrRecorderItem)
	{
		ILiveStreamDvrRecorder liveStreamRecorder = null;
		
    	try
    	{
    		String streamName = stream.getName();
    		String recorderName = dvrRecorderItem.getName();
    		String baseClass = dvrRecorderItem.getBaseClass();
    		
    		IApplicationInstance applicationInstance = stream.getStreams().getAppInstance();
    		
    		Class<?> classDef = Class.forName(baseClass);
    		if (classDef == null)
    		{
    			WMSLoggerFactory.getLogger(null).warn(Base64.subSequence("", -25 - 56) + baseClass);
    			return null;
    		}
    		
    		// A constructor failure, such as a LicensingException thrown by
    		// LiveStreamDvrRecorderBase, is caught below, and the method then returns null.
    		Object objInstance = classDef.newInstance();
    		if (objInstance == null)
    		{
    			WMSLoggerFactory.getLogger(null).warn(FileChunk.substring(7 - -50, "") + baseClass);
    			return null;
    		}
    		
    		liveStreamRecorder = (ILiveStreamDvrRecorder)objInstance;
    		
    		// The create notification comes before init, so listeners see the recorder before its
    		// properties are merged or any recording is started.
    		applicationInstance.notifyLiveStreamDvrRecorderCreate(liveStreamRecorder, streamName);
    		
    		liveStreamRecorder.init(streamName, recorderName, applicationInstance, dvrRecorderItem);

    		applicationInstance.notifyLiveStreamDvrRecorderInit(liveStreamRecorder, streamName);
    	}
    	catch(Exception e)
    	{
    		WMSLoggerFactory.getLogger(null).error(FileChunk.substring(5 * 11, "") + e.toString());
    	}
    	
    	// An exception raised after the cast, for example by init, is logged, but the instance
    	// already assigned is still returned. Failures before the cast return null.
    	return liveStreamRecorder;
	}

}
