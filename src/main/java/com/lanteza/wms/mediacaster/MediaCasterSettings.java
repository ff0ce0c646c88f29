package com.lanteza.wms.mediacaster;

import com.lanteza.wms.vhost.HostPortConfig;

/**
 * MediaCasterSettings: the vhost's settings for media caster connections: the number of
 * connector processors and the TCP settings of the sockets.
 */
public class MediaCasterSettings
{
	/**
	 * Defaults to two connector processors.
	 */
	private int mediaCasterProcessorCount = 2;
	/**
	 * The getter returns this instance, so callers set its TCP values in place.
	 */
	private HostPortConfig mediaCasterHostPortConfig = new HostPortConfig();

	public int getMediaCasterProcessorCount()
	{
		return mediaCasterProcessorCount;
	}

	public void setMediaCasterProcessorCount(int mediaCasterProcessorCount)
	{
		this.mediaCasterProcessorCount = mediaCasterProcessorCount;
	}

	public HostPortConfig getMediaCasterHostPortConfig()
	{
		return mediaCasterHostPortConfig;
	}
}
