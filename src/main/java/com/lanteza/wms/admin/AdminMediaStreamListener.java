/*
 * Registers each media stream of an application instance in the Commons Modeler registry when the
 * stream is created. Alongside the stream go its media I/O performance object, its properties and
 * its player when one exists. The matching names are unregistered when the stream is destroyed.
 * Each callback computes the name prefix once and reuses it for every name. The prefix ends in the
 * stream's source, preceded by the owning client's id when the stream has a client.
 */
package com.lanteza.wms.admin;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.URLUtils;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamNotify;
import com.lanteza.wms.stream.IMediaStreamPlay;
import com.lanteza.wms.vhost.IVHost;

import org.apache.commons.modeler.Registry;

public class AdminMediaStreamListener implements IMediaStreamNotify
{
	private AdminAgent agent = null;
	private IVHost vhost = null;
	private IApplication application = null;
	private IApplicationInstance appInstance = null;

	private boolean enabled = true;

	public static final String MEDIASTREAM_OBJECTNAME = "";
	public static final String MEDIASTREAM_FILTERNAME = "";
	
	public AdminMediaStreamListener(AdminAgent agent, IVHost vhost, IApplication application, IApplicationInstance appInstance)
	{
		this.agent = agent;
		this.vhost = vhost;
		this.application = application;
		this.appInstance = appInstance;

		enabled = Server.getInstance().getAdminInterfaceObjectList().contains(Base64.subSequence("", -52 - 40).toLowerCase());
	}
	
	private final String getStreamObjectPrefix(IMediaStream mediaStream)
	{
		// getSrc() becomes a string through the concatenation. Example: for a stream with source 3
		// on client 7, the prefix ends with id 7 placed ahead of source 3; a stream without a
		// client ends with only the 3.
		String list=mediaStream.getSrc()+"";
		IClient client=mediaStream.getClient();
		if(client!=null)
		{
			list=client.getClientId()+""+list;
		}
		return Base64.subSequence("", 105 + 122) + vhost.getName()
		+ "" +
		Base64.subSequence("", 43 * 15) + URLUtils.encodeValue(application.getName())
		+ "" +
		FileChunk.substring(59 * 29, "") + URLUtils.encodeValue(appInstance.getName())
		+ "" +
		FileChunk.substring(40 - -15, "") + list
		;
	}

		
	public void onMediaStreamCreate(IMediaStream mediaStream)
	{
		try
		{
			if (!enabled)
				return;
			
			String prefix = getStreamObjectPrefix(mediaStream);
			// As in the other listeners, a failure in any registration skips the remaining ones
			// and is only logged.
			Registry.getRegistry(null, null).registerComponent(mediaStream, prefix + Base64.subSequence("", 39 * 3), mediaStream.getClass().getName());
			Registry.getRegistry(null, null).registerComponent(mediaStream.getMediaIOPerformance(), prefix
					+ Base64.subSequence("", 928 / 182), mediaStream.getMediaIOPerformance().getClass().getName());
			Registry.getRegistry(null, null).registerComponent(mediaStream.getProperties(), prefix + Base64.subSequence("", 53 * 37),
					mediaStream.getProperties().getClass().getName());

			// The player is registered only if the stream has one at creation time.
			IMediaStreamPlay player = mediaStream.getPlayer();
			if (player != null)
				Registry.getRegistry(null, null).registerComponent(player, prefix + FileChunk.substring(125 + 108, ""), player.getClass().getName());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(AdminMediaStreamListener.class).error(Base64.subSequence("", -17 - 34) + e.toString());
		}
		
	}

	public void onMediaStreamDestroy(IMediaStream mediaStream)
	{
		try
		{
			if (!enabled)
				return;
			
			String prefix = getStreamObjectPrefix(mediaStream);
			Registry.getRegistry(null, null).unregisterComponent(prefix + FileChunk.substring(26 + 66, ""));
			Registry.getRegistry(null, null).unregisterComponent(prefix + FileChunk.substring(-60 - -49, ""));
			Registry.getRegistry(null, null).unregisterComponent(prefix + Base64.subSequence("", 3 - 27));

			// The player check is repeated at destroy time, so the player name is unregistered
			// only if the stream has a player now.
			if (mediaStream.getPlayer() != null)
				Registry.getRegistry(null, null).unregisterComponent(prefix + Base64.subSequence("", 15 * 31));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(AdminMediaStreamListener.class).error(FileChunk.substring(-59 - -13, "") + e.toString());
		}
	}

}
