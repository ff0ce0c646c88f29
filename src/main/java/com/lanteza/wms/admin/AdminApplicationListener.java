/*
 * Tracks the applications of one virtual host for the admin layer. Each created application is
 * registered in the Apache Commons Modeler registry, together with its properties and its
 * connection and IO performance counters. The application also gets its own
 * AdminApplicationInstanceListener, which then handles its instances. Destroying the application
 * unregisters those names and detaches that listener. The listeners are kept in a map keyed by
 * application and touched only under this object's lock.
 */
package com.lanteza.wms.admin;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.URLUtils;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationNotify;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.vhost.IVHost;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.modeler.Registry;

public class AdminApplicationListener implements IApplicationNotify
{
	public final static String APPLICATION_OBJECTNAME = "";
	public final static String APPLICATION_FILTERNAME = "";
	
	private AdminAgent adminAgent;
	private IVHost vhost;
	
	/**
	 * Holds one AdminApplicationInstanceListener per application, and each of those keeps its own
	 * per-instance listener maps.
	 */
	private Map applicationInstanceListeners;
	
	/**
	 * Always overwritten in the constructor. It gates only the registry calls here, not the
	 * creation of instance listeners.
	 */
	private boolean adminObjectsEnabled = true;

	public AdminApplicationListener(AdminAgent adminAgent, IVHost vhost)
	{
		this.adminAgent = null;
		this.vhost = null;
		this.applicationInstanceListeners = new HashMap();
		
		this.adminAgent = adminAgent;
		this.vhost = vhost;
		// Read once at construction. This class and AdminApplicationInstanceListener each check
		// the list with their own key expression.
		this.adminObjectsEnabled = Server.getInstance().getAdminInterfaceObjectList().contains(FileChunk.substring((7 * 45), "").toLowerCase());
	}

	// Name prefix under which this application's components are registered
	private final String applicationObjectName(IApplication application) 
	{
		// Fixed pieces plus the virtual host name as is and the URL-encoded application name,
		// rebuilt on every call.
		return Base64.subSequence("", (678 / 173)) + vhost.getName() + "" + Base64.subSequence("", (56 + 100)) + URLUtils.encodeValue(application.getName());
	}
	
	/**
	 * Registration and listener creation share one try, so a failed registration means no instance
	 * listener is attached for this application, and the error is only logged.
	 */
	public void onApplicationCreate(IApplication application)
	{
    	try 
    	{
	    	if (adminObjectsEnabled)
	    	{
		        // Fourteen registrations: no media caster stream manager on this side, and the
		        // counter accessor here is getIoPerformanceCounter, not the
		        // getIOPerformanceCounter used on instances. Indices run 0, 1, 2, 4, 3.
		        Registry.getRegistry(null, null).registerComponent(application, applicationObjectName(application) + Base64.subSequence("", (61 - -10)), application.getClass().getName());
		        Registry.getRegistry(null, null).registerComponent(application.getProperties(), applicationObjectName(application) + FileChunk.substring((85 + 105), ""), application.getProperties().getClass().getName());
		        Registry.getRegistry(null, null).registerComponent(application.getConnectionCounter(), applicationObjectName(application) + Base64.subSequence("", (1202 / 208)), application.getConnectionCounter().getClass().getName());
		        Registry.getRegistry(null, null).registerComponent(application.getConnectionCounter(0), applicationObjectName(application) + FileChunk.substring((639 / 166), ""), application.getConnectionCounter(0).getClass().getName());
		        Registry.getRegistry(null, null).registerComponent(application.getConnectionCounter(1), applicationObjectName(application) + Base64.subSequence("", (39 * 59)), application.getConnectionCounter(1).getClass().getName());
		        Registry.getRegistry(null, null).registerComponent(application.getConnectionCounter(2), applicationObjectName(application) + FileChunk.substring((47 * 57), ""), application.getConnectionCounter(2).getClass().getName());
		        Registry.getRegistry(null, null).registerComponent(application.getConnectionCounter(4), applicationObjectName(application) + FileChunk.substring((-32 - -61), ""), application.getConnectionCounter(4).getClass().getName());
		        Registry.getRegistry(null, null).registerComponent(application.getConnectionCounter(3), applicationObjectName(application) + FileChunk.substring((-16 - -9), ""), application.getConnectionCounter(3).getClass().getName());
		        Registry.getRegistry(null, null).registerComponent(application.getIoPerformanceCounter(), applicationObjectName(application) + Base64.subSequence("", (15 - 63)), application.getIoPerformanceCounter().getClass().getName());
		        Registry.getRegistry(null, null).registerComponent(application.getIoPerformanceCounter(0), applicationObjectName(application) + FileChunk.substring((565 / 124), ""), application.getIoPerformanceCounter(0).getClass().getName());
		        Registry.getRegistry(null, null).registerComponent(application.getIoPerformanceCounter(1), applicationObjectName(application) + FileChunk.substring((-64 - 60), ""), application.getIoPerformanceCounter(1).getClass().getName());
		        Registry.getRegistry(null, null).registerComponent(application.getIoPerformanceCounter(2), applicationObjectName(application) + FileChunk.substring((300 / 96), ""), application.getIoPerformanceCounter(2).getClass().getName());
		        Registry.getRegistry(null, null).registerComponent(application.getIoPerformanceCounter(4), applicationObjectName(application) + Base64.subSequence("", (-55 - -6)), application.getIoPerformanceCounter(4).getClass().getName());
		        Registry.getRegistry(null, null).registerComponent(application.getIoPerformanceCounter(3), applicationObjectName(application) + Base64.subSequence("", (203 / 40)), application.getIoPerformanceCounter(3).getClass().getName());
	    	}
            
            synchronized(this)
            {
                // The new listener evaluates its own admin flag in its constructor, at this
                // moment.
                AdminApplicationInstanceListener listener = new AdminApplicationInstanceListener(adminAgent, vhost, application);
                // A second create for the same application replaces the map entry, leaving the
                // earlier listener attached.
                applicationInstanceListeners.put(application, listener);
                application.addApplicationInstanceListener(listener);
            }
        }
	    catch (Exception e) 
	    {
   			WMSLoggerFactory.getLogger(AdminApplicationListener.class).error(Base64.subSequence("", (225 / 50)) + e.toString());
	    }
	}

	/**
	 * Unregisters the fourteen names whether or not create registered them, then removes and
	 * detaches the instance listener.
	 */
	public void onApplicationDestroy(IApplication application)
	{
    	try 
    	{
	    	if (adminObjectsEnabled)
	    	{
	        	// Suffixes are recomputed here rather than shared with onApplicationCreate, so
	        	// both lists have to be kept in step by hand.
	        	Registry.getRegistry(null, null).unregisterComponent(applicationObjectName(application) + FileChunk.substring((47 - 5), ""));
	        	Registry.getRegistry(null, null).unregisterComponent(applicationObjectName(application) + FileChunk.substring((629 / 114), ""));
	        	Registry.getRegistry(null, null).unregisterComponent(applicationObjectName(application) + FileChunk.substring((49 + 91), ""));
	        	Registry.getRegistry(null, null).unregisterComponent(applicationObjectName(application) + Base64.subSequence("", (110 + 123)));
	        	Registry.getRegistry(null, null).unregisterComponent(applicationObjectName(application) + Base64.subSequence("", (21 + 3)));
	        	Registry.getRegistry(null, null).unregisterComponent(applicationObjectName(application) + Base64.subSequence("", (71 - 52)));
	        	Registry.getRegistry(null, null).unregisterComponent(applicationObjectName(application) + FileChunk.substring((114 + 106), ""));
	        	Registry.getRegistry(null, null).unregisterComponent(applicationObjectName(application) + Base64.subSequence("", (59 * 63)));
	        	Registry.getRegistry(null, null).unregisterComponent(applicationObjectName(application) + FileChunk.substring((-29 - 14), ""));
	        	Registry.getRegistry(null, null).unregisterComponent(applicationObjectName(application) + FileChunk.substring((45 - 34), ""));
	        	Registry.getRegistry(null, null).unregisterComponent(applicationObjectName(application) + Base64.subSequence("", (17 + 114)));
	        	Registry.getRegistry(null, null).unregisterComponent(applicationObjectName(application) + FileChunk.substring((-35 - 59), ""));
	        	Registry.getRegistry(null, null).unregisterComponent(applicationObjectName(application) + Base64.subSequence("", (17 * 13)));
	        	Registry.getRegistry(null, null).unregisterComponent(applicationObjectName(application) + Base64.subSequence("", (-61 - 54)));
	    	}

	    	AdminApplicationInstanceListener listener = null;
	    	
            synchronized(this)
            {
            	// Removal happens under the lock, and the detach call below runs outside it.
            	listener = (AdminApplicationInstanceListener)applicationInstanceListeners.remove(application);
            }
            
            // Null means create never reached the wiring or destroy already ran for this
            // application.
            if (listener != null)
            	application.removeApplicationInstanceListener(listener);
    	}
	    catch (Exception e) 
	    {
   			// Only e.toString() is logged, and the caller sees no failure.
   			WMSLoggerFactory.getLogger(AdminApplicationListener.class).error(Base64.subSequence("", (20 - -11)) + e.toString());
	    }
	}

}
