/*
 * Mirrors each application instance into the admin layer. On create, the instance is registered in
 * the Apache Commons Modeler registry, along with its properties, its connection and IO
 * performance counters and its media caster stream manager. Five admin listeners, each built from
 * the agent, host, application and instance, are then attached to it. On destroy the same names
 * are unregistered and the listeners detached. One object serves one application on one virtual
 * host, and it keeps the attached listeners in maps keyed by instance that are only touched under
 * this object's lock, so create and destroy may come from different threads.
 */
package com.lanteza.wms.admin;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.URLUtils;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.IApplicationInstanceNotify;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.vhost.IVHost;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.modeler.Registry;

public class AdminApplicationInstanceListener implements IApplicationInstanceNotify
{
	public final static String APPLICATIONINSTANCE_OBJECTNAME = "";
	public final static String APPLICATIONINSTANCE_FILTERNAME = "";

	/**
	 * Context passed unchanged to every listener built in onApplicationInstanceCreate; vhost and
	 * application also supply name parts for the registry names.
	 */
	private AdminAgent adminAgent;
	private IVHost vhost;
	private IApplication application;
	
	/**
	 * Each map holds at most one listener per instance, put in create and removed in destroy, and
	 * all access to them happens inside synchronized(this).
	 */
	private Map clientListeners;
	private Map mediaStreamListeners;
	private Map sharedObjectListeners;
	private Map moduleListeners;
	private Map mediaCasterListeners;
	
	/**
	 * The true initializer is always overwritten in the constructor, so this flag stays fixed for
	 * the object's life. It only gates the registry calls; listener wiring happens either way.
	 */
	private boolean adminObjectsEnabled = true;
	
	public AdminApplicationInstanceListener(AdminAgent adminAgent, IVHost vhost, IApplication application)
	{
		this.adminAgent = null;
		this.vhost = null;
		this.application = null;
		this.clientListeners = new HashMap();
		this.mediaStreamListeners = new HashMap();
		this.sharedObjectListeners = new HashMap();
		this.moduleListeners = new HashMap();
		this.mediaCasterListeners = new HashMap();
		
		this.adminAgent = adminAgent;
		this.vhost = vhost;
		this.application = application;
		// The server-wide admin interface object list is read once, so later changes to that list
		// do not affect this listener; the key is lower-cased before the contains check.
		this.adminObjectsEnabled = Server.getInstance().getAdminInterfaceObjectList().contains(Base64.subSequence("", (15 - -48)).toLowerCase());
	}
	
	// Name prefix under which this instance's components are registered
	private final String instanceObjectName(IApplicationInstance instance) 
	{
		// Concatenates fixed pieces with the virtual host name, the application name and the
		// instance name. Only the instance name goes through URLUtils.encodeValue. The prefix is
		// rebuilt on every call, so destroy addresses the names that match the instance's names at
		// that moment.
		return FileChunk.substring((1 - -40), "") + vhost.getName() + "" + FileChunk.substring((523 / 136), "") + application.getName() + "" + Base64.subSequence("", (60 - -45)) + URLUtils.encodeValue(instance.getName());
	}
	
	/**
	 * Registration and listener wiring share one try, so an exception from any registration skips
	 * the remaining registrations and all five listeners, and is only logged.
	 */
	public void onApplicationInstanceCreate(IApplicationInstance instance)
	{
    	try 
    	{
	    	if (adminObjectsEnabled)
	    	{
		        // Each call registers one object under the prefix plus its own suffix, using the
		        // object's runtime class name as the type, fifteen calls in all. Counters are
		        // fetched once with no argument, then with indices 0, 1, 2, 4 and 3 in that order.
		        Registry.getRegistry(null, null).registerComponent(instance, instanceObjectName(instance) + Base64.subSequence("", (29 * 13)), instance.getClass().getName());
		        Registry.getRegistry(null, null).registerComponent(instance.getProperties(), instanceObjectName(instance) + FileChunk.substring((-17 - 33), ""), instance.getProperties().getClass().getName());
		        Registry.getRegistry(null, null).registerComponent(instance.getConnectionCounter(), instanceObjectName(instance) + FileChunk.substring((585 / 111), ""), instance.getConnectionCounter().getClass().getName());
		        Registry.getRegistry(null, null).registerComponent(instance.getConnectionCounter(0), instanceObjectName(instance) + Base64.subSequence("", (46 - 9)), instance.getConnectionCounter(0).getClass().getName());
		        Registry.getRegistry(null, null).registerComponent(instance.getConnectionCounter(1), instanceObjectName(instance) + FileChunk.substring((76 - 73), ""), instance.getConnectionCounter(1).getClass().getName());
		        Registry.getRegistry(null, null).registerComponent(instance.getConnectionCounter(2), instanceObjectName(instance) + Base64.subSequence("", (90 - 23)), instance.getConnectionCounter(2).getClass().getName());
		        Registry.getRegistry(null, null).registerComponent(instance.getConnectionCounter(4), instanceObjectName(instance) + FileChunk.substring((29 * 41), ""), instance.getConnectionCounter(4).getClass().getName());
		        Registry.getRegistry(null, null).registerComponent(instance.getConnectionCounter(3), instanceObjectName(instance) + Base64.subSequence("", (43 * 63)), instance.getConnectionCounter(3).getClass().getName());
		        Registry.getRegistry(null, null).registerComponent(instance.getIOPerformanceCounter(), instanceObjectName(instance) + FileChunk.substring((14 - 10), ""), instance.getIOPerformanceCounter().getClass().getName());
		        Registry.getRegistry(null, null).registerComponent(instance.getIOPerformanceCounter(0), instanceObjectName(instance) + Base64.subSequence("", (50 + 9)), instance.getIOPerformanceCounter(0).getClass().getName());
		        Registry.getRegistry(null, null).registerComponent(instance.getIOPerformanceCounter(1), instanceObjectName(instance) + Base64.subSequence("", (23 * 37)), instance.getIOPerformanceCounter(1).getClass().getName());
		        Registry.getRegistry(null, null).registerComponent(instance.getIOPerformanceCounter(2), instanceObjectName(instance) + Base64.subSequence("", (24 - 58)), instance.getIOPerformanceCounter(2).getClass().getName());
		        Registry.getRegistry(null, null).registerComponent(instance.getIOPerformanceCounter(4), instanceObjectName(instance) + Base64.subSequence("", (79 - 8)), instance.getIOPerformanceCounter(4).getClass().getName());
		        Registry.getRegistry(null, null).registerComponent(instance.getIOPerformanceCounter(3), instanceObjectName(instance) + FileChunk.substring((84 + 83), ""), instance.getIOPerformanceCounter(3).getClass().getName());
		        Registry.getRegistry(null, null).registerComponent(instance.getMediaCasterStreams().getStreamManager(), instanceObjectName(instance) + Base64.subSequence("", (45 * 47)), instance.getMediaCasterStreams().getStreamManager().getClass().getName());
	        }
            
            // Map updates and attachments sit under one lock, so the removal block in destroy sees
            // either all five puts for an instance or none of them.
            synchronized(this)
            {
                AdminClientListener clientListener = new AdminClientListener(adminAgent, vhost, application, instance);
                // A second create for the same instance replaces the map entry, and the earlier
                // listener stays attached to the instance.
                clientListeners.put(instance, clientListener);
                instance.addClientListener(clientListener);
                
                AdminMediaStreamListener mediaStreamListener = new AdminMediaStreamListener(adminAgent, vhost, application, instance);
                mediaStreamListeners.put(instance, mediaStreamListener);
                instance.addMediaStreamListener(mediaStreamListener);
            
                AdminSharedObjectListener sharedObjectListener = new AdminSharedObjectListener(adminAgent, vhost, application, instance);
                sharedObjectListeners.put(instance, sharedObjectListener);
                // The same listener object is attached twice, once with false and once with true;
                // destroy detaches it for both flags.
                instance.addSharedObjectListener(sharedObjectListener, false);
                instance.addSharedObjectListener(sharedObjectListener, true);

                AdminModuleListener moduleListener = new AdminModuleListener(adminAgent, vhost, application, instance);
                moduleListeners.put(instance, moduleListener);
                instance.addModuleListener(moduleListener);

                AdminMediaCasterListener mediaCasterListener = new AdminMediaCasterListener(adminAgent, vhost, application, instance);
                mediaCasterListeners.put(instance, mediaCasterListener);
                instance.addMediaCasterListener(mediaCasterListener);
            }
		}
	    catch (Exception e) 
	    {
   			// Only e.toString() is logged, not the stack trace, and the caller sees no failure.
   			WMSLoggerFactory.getLogger(AdminApplicationInstanceListener.class).error(Base64.subSequence("", (11 * 35)) + e.toString());
	    }
	}
	
	/**
	 * Undoes create in two phases, unregistering fifteen names and then detaching listeners.
	 * Unregistering depends only on the computed names, not on whether create got as far as
	 * registering them.
	 */
	public void onApplicationInstanceDestroy(IApplicationInstance instance)
	{
    	try 
    	{
	    	if (adminObjectsEnabled)
	    	{
		        // Suffixes are computed here again instead of being shared with create, so the two
		        // lists have to be kept in step by hand.
		        Registry.getRegistry(null, null).unregisterComponent(instanceObjectName(instance) + FileChunk.substring((668 / 173), ""));
		        Registry.getRegistry(null, null).unregisterComponent(instanceObjectName(instance) + Base64.subSequence("", (25 * 37)));
		        Registry.getRegistry(null, null).unregisterComponent(instanceObjectName(instance) + FileChunk.substring((18 + 4), ""));
		        Registry.getRegistry(null, null).unregisterComponent(instanceObjectName(instance) + Base64.subSequence("", (123 + 41)));
		        Registry.getRegistry(null, null).unregisterComponent(instanceObjectName(instance) + FileChunk.substring((-32 - -40), ""));
		        Registry.getRegistry(null, null).unregisterComponent(instanceObjectName(instance) + Base64.subSequence("", (80 + 106)));
		        Registry.getRegistry(null, null).unregisterComponent(instanceObjectName(instance) + FileChunk.substring((15 * 31), ""));
		        Registry.getRegistry(null, null).unregisterComponent(instanceObjectName(instance) + Base64.subSequence("", (1 - 20)));
		        Registry.getRegistry(null, null).unregisterComponent(instanceObjectName(instance) + FileChunk.substring((47 * 9), ""));
		        Registry.getRegistry(null, null).unregisterComponent(instanceObjectName(instance) + Base64.subSequence("", (2 + 5)));
		        Registry.getRegistry(null, null).unregisterComponent(instanceObjectName(instance) + Base64.subSequence("", (-20 - -9)));
		        Registry.getRegistry(null, null).unregisterComponent(instanceObjectName(instance) + Base64.subSequence("", (15 - -64)));
		        Registry.getRegistry(null, null).unregisterComponent(instanceObjectName(instance) + Base64.subSequence("", (43 * 47)));
		        Registry.getRegistry(null, null).unregisterComponent(instanceObjectName(instance) + Base64.subSequence("", (-42 - 4)));
		        Registry.getRegistry(null, null).unregisterComponent(instanceObjectName(instance) + Base64.subSequence("", (-65 - -13)));
	    	}
			
			AdminClientListener clientListener = null;
			AdminMediaStreamListener mediaStreamListener = null;
			AdminSharedObjectListener sharedObjectListener = null;
			AdminModuleListener moduleListener = null;
			AdminMediaCasterListener mediaCasterListener = null;
			
            // Listeners are taken out of the maps under the lock and detached after it is
            // released, so no instance call runs while this object's lock is held.
            synchronized(this)
            {
                clientListener = (AdminClientListener)clientListeners.remove(instance);
                mediaStreamListener = (AdminMediaStreamListener)mediaStreamListeners.remove(instance);
                sharedObjectListener = (AdminSharedObjectListener)sharedObjectListeners.remove(instance);
                moduleListener = (AdminModuleListener)moduleListeners.remove(instance);
                mediaCasterListener = (AdminMediaCasterListener)mediaCasterListeners.remove(instance);
            }
            
            // A null here means create never reached the wiring for this instance or destroy
            // already ran, and nothing is detached for that listener.
            if (clientListener != null)
            	instance.removeClientListener(clientListener);
            if (mediaStreamListener != null)
            	instance.removeMediaStreamListener(mediaStreamListener);
            if (moduleListener != null)
            	instance.removeModuleListener(moduleListener);
            if (mediaCasterListener != null)
            	instance.removeMediaCasterListener(mediaCasterListener);
            if (sharedObjectListener != null)
            {
            	instance.removeSharedObjectListener(sharedObjectListener, false);
            	instance.removeSharedObjectListener(sharedObjectListener, true);
            }
    	}
	    catch (Exception e) 
	    {
   			// As in create, a failure anywhere above skips the remaining steps and is only logged.
   			WMSLoggerFactory.getLogger(AdminApplicationInstanceListener.class).error(Base64.subSequence("", (569 / 117)) + e.toString());
	    }
	}
}
