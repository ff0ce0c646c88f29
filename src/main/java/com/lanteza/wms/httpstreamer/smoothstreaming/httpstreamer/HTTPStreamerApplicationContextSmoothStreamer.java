/*
 * Holds the Smooth Streaming settings of one application context: a minimum playlist start
 * duration, a key-frame alignment tolerance and a flag for SMIL bitrates. init lets the base class
 * set up first and then overrides each field from the context's properties. The getters and
 * setters read and change the values after that.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.httpstreamer;

import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerApplicationContextBase;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerItem;

public class HTTPStreamerApplicationContextSmoothStreamer extends HTTPStreamerApplicationContextBase
{
	public static final int DEFAULT_MINPLAUYLISTSTARTDURATION = 20000;

	private int minPlaylistStartDuration = DEFAULT_MINPLAUYLISTSTARTDURATION;
	private int keyFrameAlignmentTolerance = 100;
	private boolean smoothStreamingUseSMILBitrates = true;

	@Override
	public void init(IApplicationInstance appInstance, HTTPStreamerItem streamerConfig)
	{
		// Runs first so the base context is set up before its properties are read below.
		super.init(appInstance, streamerConfig);
		WMSProperties props = getProperties();
		// Each lookup passes the field's current value as the default. A missing property
		// therefore keeps 20000 here, 100 for the tolerance and true for the flag.
		minPlaylistStartDuration = props.getPropertyInt(Base64.subSequence("", 39 * 35), minPlaylistStartDuration);
		keyFrameAlignmentTolerance = props.getPropertyInt(Base64.subSequence("", -18 - 4), keyFrameAlignmentTolerance);
		smoothStreamingUseSMILBitrates = props.getPropertyBoolean(Base64.subSequence("", 9 + 117), smoothStreamingUseSMILBitrates);
	}

	public int getMinPlaylistStartDuration()
	{
		return minPlaylistStartDuration;
	}

	public void setMinPlaylistStartDuration(int minPlaylistStartDuration)
	{
		this.minPlaylistStartDuration = minPlaylistStartDuration;
	}

	public int getKeyFrameAlignmentTolerance()
	{
		return keyFrameAlignmentTolerance;
	}

	public void setKeyFrameAlignmentTolerance(int keyFrameAlignmentTolerance)
	{
		this.keyFrameAlignmentTolerance = keyFrameAlignmentTolerance;
	}

	public boolean isSmoothStreamingUseSMILBitrates()
	{
		return smoothStreamingUseSMILBitrates;
	}

	public void setSmoothStreamingUseSMILBitrates(boolean smoothStreamingUseSMILBitrates)
	{
		this.smoothStreamingUseSMILBitrates = smoothStreamingUseSMILBitrates;
	}
	

}
