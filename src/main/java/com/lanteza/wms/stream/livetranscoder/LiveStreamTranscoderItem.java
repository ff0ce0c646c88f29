package com.lanteza.wms.stream.livetranscoder;

import com.lanteza.wms.stream.ClassDefItem;

/**
 * LiveStreamTranscoderItem: one live stream transcoder definition of the vhost
 * (name, transcoder class, properties).
 */
public class LiveStreamTranscoderItem extends ClassDefItem
{
	/**
	 * baseClass is the class name the factory loads by reflection.
	 */
	public LiveStreamTranscoderItem(String name, String baseClass)
	{
		super(name, baseClass);
	}
}
