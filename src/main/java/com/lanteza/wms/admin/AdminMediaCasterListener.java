/*
 * Keeps the Commons Modeler registry in step with the media casters of one application instance. A
 * created caster is registered together with its stream item, and a destroyed caster has those
 * names unregistered. A source stream set on a caster is registered and remembered in
 * casterStreams. onSetSourceStream and onMediaCasterDestroy cooperate through that map, so a
 * source-stream name is unregistered only when this listener recorded one for the caster.
 */
package com.lanteza.wms.admin;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.URLUtils;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.IMediaCaster;
import com.lanteza.wms.mediacaster.IMediaCasterNotify;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamPlay;
import com.lanteza.wms.vhost.IVHost;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.modeler.Registry;

public class AdminMediaCasterListener implements IMediaCasterNotify
{
	private AdminAgent agent = null;
	private IVHost vhost = null;
	private IApplication application = null;
	private IApplicationInstance appInstance = null;
	/**
	 * Maps each caster to the source stream registered for it. An entry is added only after a
	 * successful registration. It is removed on replacement or destroy, so the map does not keep
	 * destroyed casters.
	 */
	private Map casterStreams = null;
	
	private boolean enabled = true;

	public static final String MEDIACASTERLISTENER_OBJECTNAME = "";
	public static final String MEDIACASTERLISTENER_FILTERNAME = "";
	
	public AdminMediaCasterListener(AdminAgent agent, IVHost vhost, IApplication application, IApplicationInstance appInstance)
	{
		this.casterStreams = new HashMap();
		this.agent = agent;
		this.vhost = vhost;
		this.application = application;
		this.appInstance = appInstance;
		// This is read once here. When the key is missing from the admin object list, every
		// callback below does nothing.
		enabled = Server.getInstance().getAdminInterfaceObjectList().contains(Base64.subSequence("", -65 - 25).toLowerCase());
	}

	private final String getCasterObjectPrefix(IMediaCaster caster)
	{
		// Unlike the client prefix, the caster id is URL-encoded as well; the vhost name is not.
		return Base64.subSequence("", 17 + 92) + vhost.getName()+""+
				FileChunk.substring(37 * 53, "") + URLUtils.encodeValue(application.getName())+""+
				Base64.subSequence("", 55 * 55) + URLUtils.encodeValue(appInstance.getName())+""+
				FileChunk.substring(59 * 59, "") + URLUtils.encodeValue(caster.getMediaCasterId());
	}
		
	public void onMediaCasterCreate(IMediaCaster mediaCaster)
	{
		try
		{
			if (!enabled)
				return;

			Registry.getRegistry(null, null).registerComponent(mediaCaster, getCasterObjectPrefix(mediaCaster) + Base64.subSequence("", 46 + 65), mediaCaster.getClass().getName());
			Registry.getRegistry(null, null).registerComponent(mediaCaster.getMediaCasterStreamItem(), getCasterObjectPrefix(mediaCaster) + Base64.subSequence("", 12 - -8), mediaCaster.getMediaCasterStreamItem().getClass().getName());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(AdminMediaCasterListener.class).error(Base64.subSequence("", 47 * 13) + e.toString());
		}
	}

	public void onMediaCasterDestroy(IMediaCaster mediaCaster)
	{
		try
		{
			if (!enabled)
				return;

			Registry.getRegistry(null, null).unregisterComponent(getCasterObjectPrefix(mediaCaster) + Base64.subSequence("", 68 + 31));
			Registry.getRegistry(null, null).unregisterComponent(getCasterObjectPrefix(mediaCaster) + Base64.subSequence("", 1007 / 222));
			// Removing the map entry both tells whether a source stream was registered and drops
			// the caster reference. With no entry, no source-stream name is unregistered.
			IMediaStream sourceStream = (IMediaStream)casterStreams.remove(mediaCaster);
			if(sourceStream != null)
				Registry.getRegistry(null, null).unregisterComponent(getCasterObjectPrefix(mediaCaster) + FileChunk.substring(9 * 51, ""));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(AdminMediaCasterListener.class).error(FileChunk.substring(43 * 37, "") + e.toString());
		}
	}

	public void onSetSourceStream(IMediaCaster mediaCaster, IMediaStream sourceStream)
	{
		try
		{
			if (!enabled)
				return;
			
			// Remove it first, if necessary...
			IMediaStream existingStream = (IMediaStream)casterStreams.remove(mediaCaster);
			// Example: setting source A and then source B makes the second call remove A from the
			// map and unregister its name before registering B. A later call with null only
			// unregisters B and stores nothing.
			if(existingStream != null)
				Registry.getRegistry(null, null).unregisterComponent(getCasterObjectPrefix(mediaCaster) + Base64.subSequence("", 31 * 57));
			
			// Then add the stream to our cache...
			if(sourceStream != null)
			{
				Registry.getRegistry(null, null).registerComponent(sourceStream, getCasterObjectPrefix(mediaCaster) + FileChunk.substring(-2 - -59, ""), sourceStream.getClass().getName());
				// The stream is stored only after registerComponent returns. If registration
				// throws, the map gets no entry, and a later destroy will not try to unregister
				// it.
				casterStreams.put(mediaCaster, sourceStream);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(AdminMediaCasterListener.class).error(Base64.subSequence("", 651 / 124) + e.toString());
		}
	}

	public void onRegisterPlayer(IMediaCaster mediaCaster, IMediaStreamPlay player)
	{
	}

	public void onUnRegisterPlayer(IMediaCaster mediaCaster, IMediaStreamPlay player)
	{
	}

}
