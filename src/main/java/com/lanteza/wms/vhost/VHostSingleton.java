/*
 * Process-wide static registry of virtual hosts by name, plus a listener list notified at
 * lifecycle points. getInstance can create a VHost on demand and tell the server and listeners.
 * init configures an existing vhost, starts its context logging and notifies listeners. shutdown
 * notifies the start, shuts the vhost down, removes it and notifies completion. Only the listener
 * list is locked; each notification copies it first and calls listeners outside the lock.
 */
package com.lanteza.wms.vhost;

import com.lanteza.io.FileChunk;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.server.IServer;
import com.lanteza.wms.server.Server;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class VHostSingleton {
	
	/**
	 * Raw map from name to IVHost. Entries are added only by getInstance with doCreate and removed
	 * by shutdown or remove.
	 */
	private static Map vhostsByName = new HashMap();
	private static List vhostListeners = new ArrayList();
	/**
	 * Set through setServer; while it is null, new vhosts are created without the server being
	 * told.
	 */
	private static IServer server = null;
	
	/**
	 * Lookup only; returns null for an unknown name.
	 */
	public static IVHost getInstance(String vhostname) 
	{
		return getInstance(vhostname, false);
	}

	public static IVHost getInstance(String vhostname, boolean doCreate) 
	{
		// The new vhost is stored before the server's onNewVHost and the listeners' onVHostCreate,
		// so both already find it registered. An existing vhost is returned unchanged even when
		// doCreate is true.
		if (vhostsByName.get(vhostname) == null && doCreate)
		{
			VHost vhost = new VHost(vhostname);
			vhostsByName.put(vhostname, vhost);
			if (server != null)
				((Server)server).onNewVHost(vhost);
			notifyVHostCreate(vhost);
		}
		return (IVHost)vhostsByName.get(vhostname);
	}

	/**
	 * For an unknown name nothing happens, with no init, logging or notification, so the vhost
	 * must first be created through getInstance with doCreate.
	 */
	public static void init(String vhostName, String vhostXMLPath) 
	{
		IVHost vhost = (IVHost)vhostsByName.get(vhostName);
		if (vhost != null)
		{
			vhost.init(vhostXMLPath);
			WMSLoggerFactory.initContextLogging(vhost);
			WMSLoggerFactory.getLoggerObj(vhost).info(null, null, FileChunk.substring(29 + 37, "4++62"), "vhost-start", 200, vhostName);
			notifyVHostInit(vhost);
		}
	}
	
	public static void setServer(IServer theServer)
	{
		VHostSingleton.server = theServer;
	}
	
	/**
	 * Logs to the vhost's own logger when it exists, otherwise to this class's logger. Listeners
	 * receive both shutdown notifications even for an unknown name, with a null vhost.
	 */
	public static void shutdown(String vhostName) 
	{
		IVHost vhost = (IVHost)vhostsByName.get(vhostName);
		if (vhost != null)
			WMSLoggerFactory.getLoggerObj(vhost).info(null, null, FileChunk.substring(4 + 3, ""), "vhost-stop", 200, vhostName);
		else
			WMSLoggerFactory.getLogger(VHostSingleton.class).info(null, null, FileChunk.substring(49 - -3, ""), "vhost-stop", 200, vhostName);
		
		notifyVHostShutdownStart(vhost);
		if (vhost != null)
			vhost.shutdown();
		// Removal follows vhost.shutdown, so lookups still find the vhost while it shuts down.
		vhostsByName.remove(vhostName);
		notifyVHostShutdownComplete(vhost);
	}
	
	public static List getVHostNames()
	{
		return new ArrayList(vhostsByName.keySet());
	}
	
	/**
	 * Drops the name without shutting the vhost down and without notifying listeners.
	 */
	public static void remove(String vhostName)
	{
		vhostsByName.remove(vhostName);
	}
	
	public static void addVHostListener(IVHostNotify listener)
	{
		synchronized(vhostListeners)
		{
			vhostListeners.add(listener);
		}
	}
	
	/**
	 * Undoes addVHostListener. List.remove drops only the first matching entry, so a listener
	 * added twice needs two calls.
	 */
	public static void removeApplicationListener(IVHostNotify listener)
	{
		synchronized(vhostListeners)
		{
			vhostListeners.remove(listener);
		}
	}
	
	/**
	 * The copy is taken under the lock and used outside it, so a listener may add or remove
	 * listeners during its callback. Every notify method here works this way.
	 */
	public static void notifyVHostClientConnect(IVHost vhost, IClient client, RequestFunction function, AMFDataList params)
	{
		ArrayList<IVHostNotify> listeners = null;
		synchronized(vhostListeners)
		{
			listeners = new ArrayList<IVHostNotify>(vhostListeners);
		}
		
		for (IVHostNotify listener : listeners) {
			listener.onVHostClientConnect(vhost, client, function, params);
        }
	}
	
	public static void notifyVHostCreate(IVHost vhost)
	{
		ArrayList<IVHostNotify> listeners = null;
		synchronized(vhostListeners)
		{
			listeners = new ArrayList<IVHostNotify>(vhostListeners);
		}
		
		for (IVHostNotify listener : listeners) {
			listener.onVHostCreate(vhost);
        }
	}
	
	public static void notifyVHostInit(IVHost vhost)
	{
		ArrayList<IVHostNotify> listeners = null;
		synchronized(vhostListeners)
		{
			listeners = new ArrayList<IVHostNotify>(vhostListeners);
		}
		
		for (IVHostNotify listener : listeners) {
			listener.onVHostInit(vhost);
        }
	}
	
	public static void notifyVHostShutdownStart(IVHost vhost)
	{
		ArrayList<IVHostNotify> listeners = null;
		synchronized(vhostListeners)
		{
			listeners = new ArrayList<IVHostNotify>(vhostListeners);
		}
		
		for (IVHostNotify listener : listeners) {
			listener.onVHostShutdownStart(vhost);
        }
	}
	
	public static void notifyVHostShutdownComplete(IVHost vhost)
	{
		ArrayList<IVHostNotify> listeners = null;
		synchronized(vhostListeners)
		{
			listeners = new ArrayList<IVHostNotify>(vhostListeners);
		}
		
		for (IVHostNotify listener : listeners) {
			listener.onVHostShutdownComplete(vhost);
        }
	}

}
