/*
 * Holds the per-request state that San Jose index variants share: the application context and
 * instance, the requested stream name and extension, the HTTP session and the play window. The
 * parameterised init must run first, because the no-argument init reads properties through
 * appContext and adjustStreamName uses appInstance and the session. The no-argument init resolves
 * the chunk duration target from application and HTTP streamer properties, guarded by a flag so it
 * runs once per object. adjustStreamName turns a requested name into the name to play by resolving
 * play aliases and separating any query part.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.file;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.util.ModuleUtils;

public abstract class HTTPStreamerSanJoseIndexBase implements IHTTPStreamerSanJoseIndex
{
	/**
	 * Set to false by the no-argument init, so the property lookups happen at most once per
	 * object.
	 */
	protected boolean init = true;
	protected IHTTPStreamerApplicationContext appContext = null;
	protected IApplicationInstance appInstance = null;
	protected String streamExt = null;
	protected String streamName = null;
	protected IMediaStream stream = null;
	protected IHTTPStreamerSession httpStreamerSession = null;
	/**
	 * Default used until properties override it; each lookup in init() passes the value found so
	 * far as its fallback, so a later lookup replaces it only when its own key is set.
	 */
	protected int chunkDurationTarget = 10000;
	protected long maxFileSize = 66560;
	/**
	 * Defaults stay in place until the parameterised init copies the caller's play window.
	 */
	protected long playStart = 0;	
	protected long playDuration = -1;	
       
    public HTTPStreamerSanJoseIndexBase()
    {
    }

	public void init(IHTTPStreamerApplicationContext appContext, IHTTPStreamerSession session, String contextStr, String streamExt, String streamName, long playStart, long playDuration)
	{
		this.appContext = appContext;
		this.appInstance = appContext.getAppInstance();
		this.streamExt = streamExt;
		this.streamName = streamName;
		this.httpStreamerSession = session;
		this.playStart = playStart;
		this.playDuration = playDuration;
	}
	
	/**
	 * Requires appInstance to be an ApplicationInstance, since the cast fails with
	 * ClassCastException otherwise. Returns null when alias resolution yields null; otherwise
	 * returns the name with its extension part and, when no marker is present, its trailing query
	 * removed.
	 */
	protected String adjustStreamName(String streamName)
	{
        String query = "";
        String extensionDelim       = Base64.subSequence("", 46 - 6);

		ApplicationInstance appInstanceImpl = (ApplicationInstance)appInstance;
		streamName = appInstanceImpl.internalResolvePlayAlias(streamName,httpStreamerSession);
		if(streamName != null)
		{
			// Element 0 of the decoded pair becomes the bare name and element 1 is kept as the
			// query.
			String[] streamNameAr = ModuleUtils.decodeStreamExtension(streamName, extensionDelim);
			streamName = streamNameAr[0];
			query = streamNameAr[1];
			
            String markerStr = Base64.subSequence("", 20 + 73);
			// The trailing part is split off only when the marker is absent from the name.
			boolean markerFound = (streamName.indexOf(markerStr) >=0) ? true : false;
			int queryDelimPos = streamName.indexOf("");
			
			if(markerFound == false)
			{
				if(queryDelimPos >= 0)
				{
					query = streamName.substring(queryDelimPos+1);
					streamName = streamName.substring(0, queryDelimPos);
				}
			}
		}
		return streamName;
	}
	
	public IHTTPStreamerApplicationContext getApplicationContext()
	{
		return appContext;
	}
	
	public void init()
	{
		if(init)
		{
			WMSProperties appProps = appContext.getProperties();
			WMSProperties serverProps = appContext.getAppInstance().getHTTPStreamerProperties();
			
			// Four lookups run in a fixed order: application properties, then HTTP streamer
			// properties, for each of two keys, so the last key found wins.
			chunkDurationTarget = appProps.getPropertyInt(FileChunk.substring(985 / 210, ""),chunkDurationTarget);
			chunkDurationTarget = serverProps.getPropertyInt(FileChunk.substring(-2 - -31, ""),chunkDurationTarget);
			chunkDurationTarget = appProps.getPropertyInt(Base64.subSequence("", -43 - 34),chunkDurationTarget);
			chunkDurationTarget = serverProps.getPropertyInt(Base64.subSequence("", 35 * 47),chunkDurationTarget);
			
			init = false;
		}
	}

	public IHTTPStreamerSession getHttpStreamerSession()
	{
		return httpStreamerSession;
	}

	public String getStreamName()
	{
		return streamName;
	}
	
	public long getMaxSMILFileSize()
	{
		return maxFileSize;
	}
	
	public void setMaxSMILFileSize(long maxFileSize)
	{
		this.maxFileSize = maxFileSize;
	}

	public IHTTPStreamerApplicationContext getAppContext()
	{
		return appContext;
	}

	public IApplicationInstance getAppInstance()
	{
		return appInstance;
	}

	public String getStreamExt()
	{
		return streamExt;
	}

	public IMediaStream getStream()
	{
		return stream;
	}
	
	public String xmlCleanStr(String str)
	{
		return str;
	}
	
	public long getPlayStart()
	{
		return playStart;
	}

	public void setPlayStart(long playStart)
	{
		this.playStart = playStart;
	}
	
	public long getPlayDuration()
	{
		return playDuration;
	}

	public void setPlayDuration(long playDuration)
	{
		this.playDuration = playDuration;
	}

    /**
     * Pairs a sequence number with its content. As a non-static inner class, each instance also
     * holds a reference to its enclosing index.
     */
    class ABSTCacheItem 
    {
    	int sequenceNumber = 0;
    	String content = null;
    	
		public ABSTCacheItem(int sequenceNumber, String content)
		{
			this.sequenceNumber = sequenceNumber;
			this.content = content;
		}	
    }
    
}
