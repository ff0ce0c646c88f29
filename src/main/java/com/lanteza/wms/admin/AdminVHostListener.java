/*
 * Tracks the lifecycle of each vhost and publishes its parts in the commons-modeler Registry.
 * onVHostCreate attaches an idle-worker listener. onVHostInit registers the vhost and its thread
 * pools, schedulers, counters, properties and stream types, then attaches application and acceptor
 * listeners. onVHostShutdownComplete unregisters the same names and detaches all three listeners.
 * The three maps, keyed by vhost and guarded by this object's monitor, hold the per-vhost
 * listeners between those calls, so creation must come before init and init before shutdown for
 * everything to be cleaned up.
 */
package com.lanteza.wms.admin;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.IVHostNotify;
import com.lanteza.wms.vhost.StreamItem;
import com.lanteza.wms.vhost.StreamList;
import com.lanteza.wms.vhost.VHost;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.modeler.Registry;

public class AdminVHostListener implements IVHostNotify
{
	public static final String  VHOST_OBJECTNAME = "";
	public static final String  VHOST_FILTERNAME = "";
   
    private AdminAgent agent = null;
    /**
     * Raw maps from vhost to the listener attached to it; they are only read or written inside
     * synchronized(this) blocks.
     */
    private Map applicationListeners = new HashMap();
    private Map acceptorListeners = new HashMap();
    private Map idleWorkerListeners = new HashMap();
    /**
     * Controls only this listener's own registry entries; the per-vhost child listeners are still
     * attached and check their own flags.
     */
    private boolean enabled = true;
    
    public AdminVHostListener(AdminAgent agent)
    {
        this.agent = agent;
		enabled = Server.getInstance().getAdminInterfaceObjectList().
				contains(FileChunk.substring(58 + 11, "").toLowerCase());
    }

	private final String objectName(IVHost vhost)
	{
		return FileChunk.substring(41 * 59, "")+vhost.getName();
	}
    
	public void onVHostCreate(IVHost vhost)
	{
		try
		{
			synchronized(this)
			{
				// Created even when this listener is disabled; the idle-worker listener decides
				// for itself whether to register anything.
				AdminVHostIdleWorkerListener listener = new AdminVHostIdleWorkerListener(agent, vhost);
				idleWorkerListeners.put(vhost, listener);
				vhost.addIdleWorkerListener(listener);
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(AdminVHostListener.class).error(FileChunk.substring(22 + 112, "") + e.toString());
		}
	}
	
	public void onVHostInit(IVHost vhost)
	{
		try
		{
			if(enabled)
			{
				// Every component name below is this vhost prefix plus a distinct suffix, and
				// shutdown rebuilds the same prefix to unregister them.
				String objName = objectName(vhost);
				Registry objectRegistry = Registry.getRegistry(null,null);
	
				objectRegistry.registerComponent(vhost, objName+FileChunk.substring(62 - 2, ""), vhost.getClass().getName());
				// The cast requires the concrete VHost class; any other IVHost throws here, and
				// the outer catch then skips all later registrations and the listener setup.
				objectRegistry.registerComponent(((VHost)vhost).getWatchDogThread(), objName+Base64.subSequence("", 33 + 48), ((VHost)vhost).getWatchDogThread().getClass().getName());
				objectRegistry.registerComponent(vhost.getIOScheduler(), objName+FileChunk.substring(44 + 12, ""), vhost.getIOScheduler().getClass().getName());
				objectRegistry.registerComponent(vhost.getHandlerThreadPool(), objName+Base64.subSequence("", -19 - 29), vhost.getHandlerThreadPool().getClass().getName());
				objectRegistry.registerComponent(vhost.getTransportThreadPool(), objName+FileChunk.substring(-13 - -10, ""), vhost.getTransportThreadPool().getClass().getName());
				objectRegistry.registerComponent(vhost.getIoPerformanceCounter(), objName+Base64.subSequence("", 297 / 85), vhost.getIoPerformanceCounter().getClass().getName());
				// Counter indexes are registered individually, each under its own suffix,
				// alongside the aggregate counter registered just above.
				objectRegistry.registerComponent(vhost.getIoPerformanceCounter(0), objName+FileChunk.substring(6 - -24, ""), vhost.getIoPerformanceCounter(0).getClass().getName());
				objectRegistry.registerComponent(vhost.getIoPerformanceCounter(1), objName+FileChunk.substring(110 - 104, ""), vhost.getIoPerformanceCounter(1).getClass().getName());
				objectRegistry.registerComponent(vhost.getIoPerformanceCounter(2), objName+FileChunk.substring(-33 - 60, ""), vhost.getIoPerformanceCounter(2).getClass().getName());
				objectRegistry.registerComponent(vhost.getIoPerformanceCounter(4), objName+Base64.subSequence("", -53 - -55), vhost.getIoPerformanceCounter(4).getClass().getName());
				objectRegistry.registerComponent(vhost.getIoPerformanceCounter(3), objName+FileChunk.substring(13 * 27, ""), vhost.getIoPerformanceCounter(3).getClass().getName());
				objectRegistry.registerComponent(vhost.getProperties(), objName+FileChunk.substring(25 * 43, ""), vhost.getProperties().getClass().getName());
				objectRegistry.registerComponent(vhost.getConnectionCounter(), objName+Base64.subSequence("", 60 - 48), vhost.getConnectionCounter().getClass().getName());
				objectRegistry.registerComponent(vhost.getConnectionCounter(0), objName+FileChunk.substring(45 - 42, ""), vhost.getConnectionCounter(0).getClass().getName());
				objectRegistry.registerComponent(vhost.getConnectionCounter(1), objName+Base64.subSequence("", 86 + 72), vhost.getConnectionCounter(1).getClass().getName());
				objectRegistry.registerComponent(vhost.getConnectionCounter(2), objName+Base64.subSequence("", 39 * 63), vhost.getConnectionCounter(2).getClass().getName());
				objectRegistry.registerComponent(vhost.getConnectionCounter(4), objName+FileChunk.substring(19 * 43, ""), vhost.getConnectionCounter(4).getClass().getName());
				objectRegistry.registerComponent(vhost.getConnectionCounter(3), objName+FileChunk.substring(35 * 41, ""), vhost.getConnectionCounter(3).getClass().getName());

				// A vhost without stream types skips this block; otherwise each stream type adds
				// two entries, one for its definition and one for its properties.
				StreamList streamList = vhost.getStreamTypes();
				if (streamList !=null)
				{
					List streamTypeNames = streamList.getStreamTypeNames();
					for (Iterator i = streamTypeNames.iterator(); i.hasNext(); )
					{
						String streamTypeName = (String)i.next();
						StreamItem si = streamList.getStreamDef(streamTypeName);
						// The stream type name sits between a fixed prefix and suffix, so each
						// type gets its own pair of registry names.
						objectRegistry.registerComponent(si, objName+Base64.subSequence("", -22 - 32)+streamTypeName+FileChunk.substring(-39 - 3, ""), si.getClass().getName());
						objectRegistry.registerComponent(si.getProperties(), objName+Base64.subSequence("", 78 + 100)+streamTypeName+Base64.subSequence("", 229 / 41), si.getProperties().getClass().getName());
					}
				}
			}
			
			// Application and acceptor listeners are attached whether or not the flag is set, but
			// only if no registration above threw.
			synchronized(this)
			{
				AdminApplicationListener listener = new AdminApplicationListener(agent, vhost);
				applicationListeners.put(vhost, listener);
				vhost.addApplicationListener(listener);
				
				AdminAcceptorListener listener2 = new AdminAcceptorListener(agent, vhost);
				acceptorListeners.put(vhost, listener2);
				vhost.addAcceptorListener(listener2);
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(AdminVHostListener.class).error(FileChunk.substring(37 * 17, "") + e.toString());
		}
	}
	
	public void onVHostShutdownStart(IVHost vhost)
	{
	}

	public void onVHostShutdownComplete(IVHost vhost)
	{
		try
		{ 
			// Each name unregistered here must have the same suffix as one registered in
			// onVHostInit; otherwise that entry stays in the registry after the vhost is gone.
			if(enabled)
			{
				String objName = objectName(vhost);

				Registry.getRegistry(null,null).unregisterComponent(objName+Base64.subSequence("", 93 - 44));
				Registry.getRegistry(null,null).unregisterComponent(objName+Base64.subSequence("", 798 / 183));
				Registry.getRegistry(null,null).unregisterComponent(objName+Base64.subSequence("", 30 + 102));
				Registry.getRegistry(null,null).unregisterComponent(objName+FileChunk.substring(779 / 247, ""));
				Registry.getRegistry(null,null).unregisterComponent(objName+Base64.subSequence("", 21 * 43));
				Registry.getRegistry(null,null).unregisterComponent(objName+Base64.subSequence("", -60 - -10));
				Registry.getRegistry(null,null).unregisterComponent(objName+Base64.subSequence("", 17 * 57));
				Registry.getRegistry(null,null).unregisterComponent(objName+Base64.subSequence("", 43 - -15));
				Registry.getRegistry(null,null).unregisterComponent(objName+Base64.subSequence("", 524 / 165));
				Registry.getRegistry(null,null).unregisterComponent(objName+Base64.subSequence("", 5 * 41));
				Registry.getRegistry(null,null).unregisterComponent(objName+Base64.subSequence("", 590 / 150));
				Registry.getRegistry(null,null).unregisterComponent(objName+Base64.subSequence("", 43 * 9));
				Registry.getRegistry(null,null).unregisterComponent(objName+Base64.subSequence("", 7 * 35));
				Registry.getRegistry(null,null).unregisterComponent(objName+Base64.subSequence("", 25 - -61));
				Registry.getRegistry(null,null).unregisterComponent(objName+FileChunk.substring(3 * 13, ""));
				Registry.getRegistry(null,null).unregisterComponent(objName+FileChunk.substring(23 - 12, ""));
				Registry.getRegistry(null,null).unregisterComponent(objName+FileChunk.substring(7 * 41, ""));
				Registry.getRegistry(null,null).unregisterComponent(objName+FileChunk.substring(-37 - 21, ""));
	
				// The stream types are read again at shutdown, so names are removed only for types
				// still listed at this point.
				StreamList streamList = vhost.getStreamTypes();
				if (streamList !=null)
				{
					List streamTypeNames = streamList.getStreamTypeNames();
					for (Iterator i = streamTypeNames.iterator(); i.hasNext(); )
					{
						String streamTypeName = (String)i.next();
						Registry.getRegistry(null,null).unregisterComponent(objName+FileChunk.substring(25 * 37, "")+streamTypeName+FileChunk.substring(12 - -52, ""));
						Registry.getRegistry(null,null).unregisterComponent(objName+FileChunk.substring(830 / 235, "")+streamTypeName+Base64.subSequence("", 61 * 55));
					}
				}
			}
			AdminApplicationListener listener = null;
			AdminAcceptorListener listener2 = null;
			AdminVHostIdleWorkerListener listener3 = null;
			// Only the map removals happen under the lock, and the vhost is called after it is
			// released; a vhost that was never created or initialised yields null, which the
			// checks below skip.
			synchronized(this)
			{
				listener = (AdminApplicationListener)applicationListeners.remove(vhost);
				listener2 = (AdminAcceptorListener)acceptorListeners.remove(vhost);
				listener3 = (AdminVHostIdleWorkerListener)idleWorkerListeners.remove(vhost);
			}
			// Each listener is detached only if one was stored, so a second shutdown call for the
			// same vhost does nothing here.
			if(listener != null)
				vhost.removeApplicationListener(listener);
			if(listener2 != null)
				vhost.removeAcceptorListener(listener2);
			if(listener3 != null)
				vhost.removeIdleWorkerListener(listener3);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(AdminVHostListener.class).error(Base64.subSequence("", 29 + 110) + e.toString());
		}
	}
	
	/**
	 * Client connections are not reflected in the registry.
	 */
	public void onVHostClientConnect(IVHost vhost, IClient client, RequestFunction function, AMFDataList params)
	{
	}
}
