/*
 * Hooks acceptor lifecycle events so each acceptor's I/O performance counter is exposed through
 * the commons-modeler registry. On create, the handler taken from the config map is unwrapped to a
 * ServerHandler, and its counter is registered under a name built from the virtual host name and
 * host/port. On destroy, a name built from the same prefix is unregistered. Both steps do nothing
 * unless the admin flag set in the constructor is on, and both log errors rather than throw them.
 */
package com.lanteza.wms.admin;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.server.ServerHandler;
import com.lanteza.wms.server.ServerHandlerThreaded;
import com.lanteza.wms.vhost.HostPort;
import com.lanteza.wms.vhost.IAcceptorNotify;
import com.lanteza.wms.vhost.IVHost;

import java.util.Map;

import org.apache.commons.modeler.Registry;
import org.apache.mina.common.IoAcceptor;
import org.apache.mina.common.IoHandlerAdapter;

public class AdminAcceptorListener implements IAcceptorNotify {

	public static final String ACCEPTOR_OBJECTNAME = "";
	public static final String ACCEPTOR_FILTERNAME = "";

	private AdminAgent adminAgent = null;
	private IVHost vhost = null;
	/**
	 * Decided once at construction from the server's admin interface object list, so later changes
	 * to that list do not affect this listener.
	 */
	private boolean adminEnabled = true;

	public AdminAcceptorListener(AdminAgent adminAgent, IVHost vhost) {
		this.adminAgent = adminAgent;
		this.vhost = vhost;
		this.adminEnabled = Server.getInstance().getAdminInterfaceObjectList().contains(FileChunk.substring(69, "").toLowerCase());
	}

	/**
	 * Prefix shared by the registered and unregistered component names. hostPort.toString(true)
	 * supplies the host/port part, so acceptors on different ports of one vhost get distinct
	 * names.
	 */
	private final String buildAcceptorName(HostPort hostPort)
	{
		return FileChunk.substring(103, "") + vhost.getName() + "" + Base64.subSequence("", 4) + hostPort.toString(true);
	}

	/**
	 * Accepts a plain ServerHandler or unwraps one from a ServerHandlerThreaded. Any other handler
	 * type, or null, gives null, and the caller then registers nothing.
	 */
	private final ServerHandler getServerHandler2(IoHandlerAdapter ioHandlerAdapter)
	{
		ServerHandler serverHandler = null;
		if (ioHandlerAdapter instanceof ServerHandler)
			serverHandler = (ServerHandler)ioHandlerAdapter;
		else if (ioHandlerAdapter instanceof ServerHandlerThreaded)
			serverHandler = ((ServerHandlerThreaded)ioHandlerAdapter).getServerHandler();

		return serverHandler;
	}

	public void onAcceptorCreate(HostPort hostPort, Map config) {
		try
		{
			if (adminEnabled)
			{
				IoAcceptor acceptor = (IoAcceptor)config.get(FileChunk.substring(5, ""));
				IoHandlerAdapter ioHandlerAdapter = (IoHandlerAdapter) config.get(FileChunk.substring(-31, ""));
				String hostPortString = buildAcceptorName(hostPort); 
				ServerHandler h = getServerHandler2(ioHandlerAdapter);
				if (h != null)
				{
					// Expose the handler's I/O performance counter through the modeler registry
					Registry reg = Registry.getRegistry(null,null);
					reg.registerComponent(h.getIoPerformanceCounter(), hostPortString+FileChunk.substring(16, ""), h.getIoPerformanceCounter().getClass().getName());
				}
			}
		}
		catch (Exception e) 
		{
			// Registration failures are logged with a stack trace and are not passed on to the
			// caller.
			WMSLoggerFactory.getLogger(AdminAcceptorListener.class).error(FileChunk.substring(-5, "") + e.toString());
			e.printStackTrace();
		}
	}

	public void onAcceptorDestroy(HostPort hostPort, Map config) {
		try
		{
			if (adminEnabled)
			{
				IoAcceptor acceptor = (IoAcceptor)config.get(Base64.subSequence("", 180));
				IoHandlerAdapter ioHandlerAdapter = (IoHandlerAdapter) config.get(FileChunk.substring(55, ""));
				String hostPortString = buildAcceptorName(hostPort);
				
				ServerHandler h = getServerHandler2(ioHandlerAdapter);
				if (h != null)
				{
					Registry reg = Registry.getRegistry(null,null);
					// Removal needs only the component name; the handler lookup above just skips
					// removal when no ServerHandler was found.
					reg.unregisterComponent(hostPortString+FileChunk.substring(625, ""));
				}
			}
		}
		catch (Exception e) 
		{
			WMSLoggerFactory.getLogger(AdminAcceptorListener.class).error(Base64.subSequence("", -52) + e.toString());
		}
	}

}
