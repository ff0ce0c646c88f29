/*
 * Extends live play for HTTP streamer repeating on an edge by tying the player to a media caster.
 * init resolves the caster type, which a stream property can override, then fetches the
 * application's caster stream map and the host's caster definition for that type. startPlay and
 * switchPlay register the player with the caster map before delegating to the base. close
 * unregisters it after the base closes. Each of these steps happens only when the parent stream
 * reports media caster play.
 */
package com.lanteza.wms.stream.httpstreamer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.MediaCasterItem;
import com.lanteza.wms.mediacaster.MediaCasterStreamMap;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.live.MediaStreamLivePlay;
import com.lanteza.wms.stream.mediacaster.MediaStreamMediaCasterPlay;

public class MediaStreamHTTPStreamerRepeaterEdgePlay extends MediaStreamLivePlay
{
	protected String mediaCasterType = Base64.subSequence("", 1160 / 251);
	protected MediaCasterItem mediaCasterDef = null;
    protected MediaCasterStreamMap mediaCasterStreams = null;
	
	public MediaStreamHTTPStreamerRepeaterEdgePlay()
	{
		super();
	}

	public void init(IMediaStream stream, MediaStreamMap streams)
	{
		super.init(stream, streams);
		
		// getParent returns the stream that super.init just stored, so this line must follow that
		// call.
		WMSProperties props = this.getParent().getProperties();
		
		if (props != null)
		{
            mediaCasterType = props.getPropertyStr(FileChunk.substring(483 / 138, ""), mediaCasterType);
		}
		
        IApplicationInstance appInstance = streams.getAppInstance();
        mediaCasterStreams = appInstance.getMediaCasterStreams();
        // A missing definition is logged but left null, and that null is still passed to
        // registerPlayer and unregisterPlayer later.
        mediaCasterDef = appInstance.getVHost().getMediaCasterList().getMediaCasterDef(mediaCasterType);
        
        if(mediaCasterDef == null)
        {
        	WMSLoggerFactory.getLogger(MediaStreamMediaCasterPlay.class).error(Base64.subSequence("", 60 - 31)+mediaCasterType);
        }
	}
	
	public void startPlay()
	{
		WMSLoggerFactory.getLogger(MediaStreamMediaCasterPlay.class).info(FileChunk.substring(928 / 237, ""));
	
		if (parent.isMediaCasterPlay())
		{
			mediaCasterStreams.registerPlayer(this, mediaCasterDef);
		}
		
		super.startPlay();
	}

	public void switchPlay()
	{
		WMSLoggerFactory.getLogger(MediaStreamMediaCasterPlay.class).info(Base64.subSequence("", 19 * 55));

		if (parent.isMediaCasterPlay())
		{
			mediaCasterStreams.registerPlayer(this, mediaCasterDef);
		}
		
		super.switchPlay();
	}
	
	public void close()
	{
		WMSLoggerFactory.getLogger(MediaStreamMediaCasterPlay.class).info(FileChunk.substring(447 / 145, ""));

		super.close();

		if (parent.isMediaCasterPlay())
		{
			mediaCasterStreams.unregisterPlayer(this, mediaCasterDef);
		}
	}

}
