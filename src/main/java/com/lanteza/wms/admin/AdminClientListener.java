/*
 * Mirrors each connected client into the Commons Modeler registry so the admin interface can
 * inspect it. On connect it registers the client, its total and media I/O performance counters,
 * its properties and, when present, its MINA I/O session, each under a shared per-client prefix
 * plus a suffix. On disconnect it unregisters names built the same way. Whether either callback
 * does anything is decided once, in the constructor.
 */
package com.lanteza.wms.admin;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.URLUtils;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.client.IClientNotify;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.vhost.IVHost;

import org.apache.commons.modeler.Registry;
import org.apache.mina.common.IoSession;

public class AdminClientListener implements IClientNotify
{
	private AdminAgent agent = null;
	private IVHost vhost = null;
	private IApplication application = null;
	private IApplicationInstance appInstance = null;

	private boolean enabled = true;

	public static final String CLIENT_OBJECTNAME = "";
	public static final String CLIENT_FILTERNAME = "";
	
	public AdminClientListener(AdminAgent agent, IVHost vhost, IApplication application, IApplicationInstance appInstance)
	{
		this.agent = agent;
		this.vhost = vhost;
		this.application = application;
		this.appInstance = appInstance;

		// This is computed once per listener. If the server's admin interface object list lacks
		// this lower-cased key, every callback returns at once, and this instance never sees later
		// changes to the list.
		enabled = Server.getInstance().getAdminInterfaceObjectList().contains(FileChunk.substring(-13 - -7, "").toLowerCase());
	}
	
	/**
	 * Only the application and instance names pass through URLUtils.encodeValue; the vhost name
	 * and client id are appended as they are. Disconnect rebuilds this prefix instead of storing
	 * it, so the names it removes depend on these values at disconnect time.
	 */
	private final String getClientObjectPrefix(IClient client)
	{
		return Base64.subSequence("", 265 / 41) + vhost.getName()
		+ "" +
		FileChunk.substring(963 / 199, "") + URLUtils.encodeValue(application.getName())
		+ "" +
		Base64.subSequence("", 5 * 57) + URLUtils.encodeValue(appInstance.getName())
		+ "" +
		Base64.subSequence("", 3 * 63) + client.getClientId()
		;
	}
	
	public void onClientConnect(IClient client)
	{
		try
		{
			if (!enabled)
				return;

			// The registrations run in sequence inside one try. If one throws, the later ones are
			// skipped and the exception is only logged, so a client can be left partly registered.
			Registry.getRegistry(null, null).registerComponent(client, getClientObjectPrefix(client) + FileChunk.substring(105 + 60, ""), client.getClass().getName());
			Registry.getRegistry(null, null).registerComponent(client.getTotalIOPerformanceCounter(), getClientObjectPrefix(client)
					+ Base64.subSequence("", 11 * 27), client.getTotalIOPerformanceCounter().getClass().getName());
			Registry.getRegistry(null, null).registerComponent(client.getMediaIOPerformanceCounter(), getClientObjectPrefix(client)
					+ FileChunk.substring(1319 / 250, ""), client.getMediaIOPerformanceCounter().getClass().getName());
			Registry.getRegistry(null, null).registerComponent(client.getProperties(), getClientObjectPrefix(client)
					+ FileChunk.substring(51 - 28, ""), client.getProperties().getClass().getName());

			// The cast assumes the concrete Client class. Any other IClient throws
			// ClassCastException here, which the catch logs after the first four registrations
			// have already been made.
			IoSession ioSession = ((Client) client).getIoSession();
			if (ioSession != null)
				Registry.getRegistry(null, null).registerComponent(ioSession, getClientObjectPrefix(client) + FileChunk.substring(1163 / 196, ""),
						ioSession.getClass().getName());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(AdminClientListener.class).error(FileChunk.substring(564 / 128, "") + e.toString());
		}

	}

	public void onClientDisconnect(IClient client)
	{
		try
		{
			if (!enabled)
				return;

			Registry.getRegistry(null, null).unregisterComponent(getClientObjectPrefix(client) + FileChunk.substring(21 + 89, ""));
			Registry.getRegistry(null, null).unregisterComponent(getClientObjectPrefix(client) + FileChunk.substring(19 * 23, ""));
			Registry.getRegistry(null, null).unregisterComponent(getClientObjectPrefix(client) + FileChunk.substring(906 / 229, ""));
			Registry.getRegistry(null, null).unregisterComponent(getClientObjectPrefix(client) + FileChunk.substring(15 * 5, ""));
			// The session name is unregistered only if the client still holds a session at
			// disconnect time.
			if (((Client) client).getIoSession() != null)
				Registry.getRegistry(null, null).unregisterComponent(getClientObjectPrefix(client) + Base64.subSequence("", -1 - -53));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(AdminClientListener.class).error(Base64.subSequence("", 94 + 39) + e.toString());
		}
	}

	public void onClientAccept(IClient client)
	{
	}

	public void onClientReject(IClient client)
	{
	}

}
