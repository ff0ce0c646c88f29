/*
 * Per application instance state of an HTTP streamer: init binds the instance to a streamer
 * definition, and the context then exposes properties and the vhost, plus a repeater media caster
 * definition and a stream type string that callers can set.
 */
package com.lanteza.wms.httpstreamer.model;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.mediacaster.MediaCasterItem;
import com.lanteza.wms.vhost.IVHost;

public interface IHTTPStreamerApplicationContext
{
	public void init(IApplicationInstance appInstance, HTTPStreamerItem httpStreamerItem);
	public WMSProperties getProperties();
	public IApplicationInstance getAppInstance();
	public HTTPStreamerItem getHTTPStreamerItem();
	public IVHost getVHost();
	public MediaCasterItem getRepeaterMediaCasterDef();
	public void setRepeaterMediaCasterDef(MediaCasterItem repeaterMediaCasterDef);
	public String getStreamTypeStr();
	public void setStreamTypeStr(String streamTypeStr);
}
