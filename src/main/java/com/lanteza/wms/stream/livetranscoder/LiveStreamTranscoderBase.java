/*
 * Holds what every live stream transcoder shares, filled in by init: the source stream name and
 * alias, the application instance, the transcoder definition and one properties object built from
 * the definition and the application instance.
 */
package com.lanteza.wms.stream.livetranscoder;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;

/**
 * LiveStreamTranscoderBase: what all live stream transcoders share: the source stream name and
 * alias, the application instance, the transcoder definition and the merged properties.
 */
public abstract class LiveStreamTranscoderBase implements ILiveStreamTranscoder
{
	protected String streamName = null;
	protected String streamNameAlias = null;
	protected IApplicationInstance appInstance = null;
	protected LiveStreamTranscoderItem liveStreamTranscoderItem = null;
	/**
	 * Created empty here, so getProperties never returns null, even before init or when both
	 * property sources are null.
	 */
	protected WMSProperties properties = new WMSProperties();

	public void init(String streamName, String streamNameAlias, IApplicationInstance appInstance, LiveStreamTranscoderItem liveStreamTranscoderItem)
	{
		this.streamName = streamName;
		this.streamNameAlias = streamNameAlias;
		this.appInstance = appInstance;
		this.liveStreamTranscoderItem = liveStreamTranscoderItem;
		// The definition's properties are copied first, then the application instance's transcoder
		// properties, into the same object; a null source is skipped.
		if (liveStreamTranscoderItem != null)
			WMSProperties.cloneProperties(liveStreamTranscoderItem.getProperties(), properties);
		if (appInstance != null)
			WMSProperties.cloneProperties(appInstance.getTranscoderProperties(), properties);
	}

	public String getStreamName()
	{
		return streamName;
	}

	public IApplicationInstance getAppInstance()
	{
		return appInstance;
	}

	public String getContextStr()
	{
		// Without an application instance this is the bare stream name; with one it is the
		// instance's context, a slash and the stream name.
		return (appInstance == null ? "" : appInstance.getContextStr() + "/") + streamName;
	}

	public WMSProperties getProperties()
	{
		return properties;
	}
}
