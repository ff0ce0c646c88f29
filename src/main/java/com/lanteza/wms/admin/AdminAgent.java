/*
 * Exposes a streaming server's monitoring objects over JMX and can open a remote JMX connector to
 * them. Constructing an AdminAgent registers the server, its I/O performance counters, connection
 * counters and two thread pools with the commons-modeler registry under one domain prefix. It also
 * registers a notifier MBean and attaches listeners for virtual host changes. start then
 * optionally creates an RMI registry and a JMX connector server from a JMXRemoteConfig. shutdown
 * unregisters the same objects and stops the connector and registry, so it should be the last call
 * made on an instance.
 */
package com.lanteza.wms.admin;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.IServer;
import com.lanteza.wms.server.JMXRemoteConfig;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.vhost.VHostList;
import com.lanteza.wms.vhost.VHostSingleton;

import java.io.File;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.rmi.server.UnicastRemoteObject;
import java.util.HashMap;

import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.management.remote.JMXConnectorServer;
import javax.management.remote.JMXConnectorServerFactory;
import javax.management.remote.JMXServiceURL;
import javax.rmi.ssl.SslRMIClientSocketFactory;
import javax.rmi.ssl.SslRMIServerSocketFactory;

public class AdminAgent
{
	public static final String AGENT_DOMAINNAME = "";

	/**
	 * Prefix that starts every object name this class registers or unregisters; it is fetched
	 * again at each use rather than cached.
	 */
	private final String getDomainName()
	{
		return FileChunk.substring(52 + 1, "");
	}

	/**
	 * When null, registerMBeans and shutdown skip all MBean work, so the no-argument constructor
	 * only adds the virtual host listener.
	 */
	private IServer server = null;
	/**
	 * When null, no per-item virtual host listener is attached.
	 */
	private VHostList vhostList = null;
	private JMXRemoteConfig jmxConfig = null;
	/**
	 * Set by startConnectorServer and cleared by stopConnectorServer; null means no connector is
	 * running.
	 */
	private JMXConnectorServer connectorServer = null;
	/**
	 * RMI registry created for the connector; it is kept even if the connector later fails to
	 * start, so stopConnectorServer can still unexport it.
	 */
	private Registry registry = null;

	public AdminAgent()
	{
		registerMBeans();
	}

	public AdminAgent(IServer server)
	{
		this.server = server;
		registerMBeans();
	}

	/**
	 * Fields are assigned before registerMBeans runs, because that method reads server and
	 * vhostList to decide what to register.
	 */
	public AdminAgent(IServer server, VHostList vhostList)
	{
		this.server = server;
		this.vhostList = vhostList;
		registerMBeans();
	}

	public static MBeanServer getMBeanServer()
	{
		return org.apache.commons.modeler.Registry.getRegistry(null, null).getMBeanServer();
	}

	/**
	 * Looks up the platform MBean server through the commons-modeler registry on every call. Any
	 * failure returns null, whether from a malformed name, an unknown MBean or a missing
	 * attribute.
	 */
	public static Object getMBeanValue(String objectName, String attributeName)
	{
		Object attrValue = null;
		try
		{
			ObjectName oName = new ObjectName(objectName);
			attrValue = org.apache.commons.modeler.Registry.getRegistry(null, null).getMBeanServer().getAttribute(oName, attributeName);
		}
		catch(Exception e)
		{
			attrValue = null;
		}
		return attrValue;
	}

	/**
	 * A null attribute value casts without error and is returned as null, not as defaultValue. A
	 * non-String value throws ClassCastException, which the catch turns into defaultValue.
	 */
	public static String getMBeanValueStr(String objectName, String attributeName, String defaultValue)
	{
		String value = defaultValue;
		
		try
		{
			ObjectName oName = new ObjectName(objectName);
			Object attrObj = org.apache.commons.modeler.Registry.getRegistry(null, null).getMBeanServer().getAttribute(oName, attributeName);
			value = (String)attrObj;
		}
		catch(Exception e)
		{
			value = defaultValue;
		}
		
		return value;
	}
	
	/**
	 * Reports false both when the registry yields no server and when the lookup throws.
	 */
	public static boolean isMBeanServerRunning()
	{
		try
		{
			return org.apache.commons.modeler.Registry.getRegistry(null, null).getMBeanServer() != null;
		}
		catch(Exception e)
		{
		}
		return false;
	}

	/**
	 * No widening is done: an Integer attribute fails the Long cast and yields defaultValue. A
	 * null attribute also yields defaultValue, because unboxing it throws NullPointerException
	 * inside the try. The Integer, Double and Float variants below follow the same rules.
	 */
	public static long getMBeanValueLong(String objectName, String attributeName, long defaultValue)
	{
		long value = defaultValue;
		
		try
		{
			ObjectName oName = new ObjectName(objectName);
			Object attrObj = org.apache.commons.modeler.Registry.getRegistry(null, null).getMBeanServer().getAttribute(oName, attributeName);
			value = (Long)attrObj;
		}
		catch(Exception e)
		{
			value = defaultValue;
		}
		
		return value;
	}

	public static int getMBeanValueInteger(String objectName, String attributeName, int defaultValue)
	{
		int value = defaultValue;
		
		try
		{
			ObjectName oName = new ObjectName(objectName);
			Object attrObj = org.apache.commons.modeler.Registry.getRegistry(null, null).getMBeanServer().getAttribute(oName, attributeName);
			value = (Integer)attrObj;
		}
		catch(Exception e)
		{
			value = defaultValue;
		}
		
		return value;
	}
	
	public static double getMBeanValueDouble(String objectName, String attributeName, double defaultValue)
	{
		double value = defaultValue;
		
		try
		{
			ObjectName oName = new ObjectName(objectName);
			Object attrObj = org.apache.commons.modeler.Registry.getRegistry(null, null).getMBeanServer().getAttribute(oName, attributeName);
			value = (Double)attrObj;
		}
		catch(Exception e)
		{
			value = defaultValue;
		}
		
		return value;
	}

	public static float getMBeanValueFloat(String objectName, String attributeName, float defaultValue)
	{
		float value = defaultValue;
		
		try
		{
			ObjectName oName = new ObjectName(objectName);
			Object attrObj = org.apache.commons.modeler.Registry.getRegistry(null, null).getMBeanServer().getAttribute(oName, attributeName);
			value = (Float)attrObj;
		}
		catch(Exception e)
		{
			value = defaultValue;
		}
		
		return value;
	}

	/**
	 * All registrations share one try block, so the first failing registerComponent call skips
	 * every later one, including the notifier. The failure is only logged. Each component is
	 * registered under the domain prefix plus a fixed suffix, with its runtime class name as the
	 * type. The listeners are added after and outside that block, so they are attached even when
	 * registration fails.
	 */
	private final void registerMBeans()
	{
		try
		{
			if (server != null)
			{
				String domainName = getDomainName();
				
				// These fifteen registerComponent calls are matched by fifteen unregisterComponent
				// calls in shutdown; a component added here needs a matching removal there.
				org.apache.commons.modeler.Registry.getRegistry(null, null).registerComponent(server, domainName+FileChunk.substring(1178 / 179, ""), server.getClass().getName());
				
				org.apache.commons.modeler.Registry.getRegistry(null, null).registerComponent(server.getIoPerformanceCounter(), domainName+FileChunk.substring(1179 / 183, ""), server.getIoPerformanceCounter().getClass().getName());
				org.apache.commons.modeler.Registry.getRegistry(null, null).registerComponent(server.getIoPerformanceCounter(0), domainName+Base64.subSequence("", -22 - 35), server.getIoPerformanceCounter(0).getClass().getName());
				org.apache.commons.modeler.Registry.getRegistry(null, null).registerComponent(server.getIoPerformanceCounter(1), domainName+FileChunk.substring(48 - -3, ""), server.getIoPerformanceCounter(1).getClass().getName());
				org.apache.commons.modeler.Registry.getRegistry(null, null).registerComponent(server.getIoPerformanceCounter(2), domainName+FileChunk.substring(2 + 56, ""), server.getIoPerformanceCounter(2).getClass().getName());
				org.apache.commons.modeler.Registry.getRegistry(null, null).registerComponent(server.getIoPerformanceCounter(4), domainName+Base64.subSequence("", 587 / 183), server.getIoPerformanceCounter(4).getClass().getName());
				org.apache.commons.modeler.Registry.getRegistry(null, null).registerComponent(server.getIoPerformanceCounter(3), domainName+FileChunk.substring(374 / 107, ""), server.getIoPerformanceCounter(3).getClass().getName());

				org.apache.commons.modeler.Registry.getRegistry(null, null).registerComponent(server.getConnectionCounter(), domainName+Base64.subSequence("", 29 * 31), server.getConnectionCounter().getClass().getName());
				org.apache.commons.modeler.Registry.getRegistry(null, null).registerComponent(server.getConnectionCounter(0), domainName+FileChunk.substring(32 + 4, ""), server.getConnectionCounter(0).getClass().getName());
				org.apache.commons.modeler.Registry.getRegistry(null, null).registerComponent(server.getConnectionCounter(1), domainName+FileChunk.substring(122 - 51, ""), server.getConnectionCounter(1).getClass().getName());
				org.apache.commons.modeler.Registry.getRegistry(null, null).registerComponent(server.getConnectionCounter(2), domainName+FileChunk.substring(1326 / 197, ""), server.getConnectionCounter(2).getClass().getName());
				org.apache.commons.modeler.Registry.getRegistry(null, null).registerComponent(server.getConnectionCounter(4), domainName+FileChunk.substring(9 * 19, ""), server.getConnectionCounter(4).getClass().getName());
				org.apache.commons.modeler.Registry.getRegistry(null, null).registerComponent(server.getConnectionCounter(3), domainName+Base64.subSequence("", 88 + 29), server.getConnectionCounter(3).getClass().getName());
				
				org.apache.commons.modeler.Registry.getRegistry(null, null).registerComponent(server.getHandlerThreadPool(), domainName+FileChunk.substring(266 / 45, ""), server.getHandlerThreadPool().getClass().getName());
				org.apache.commons.modeler.Registry.getRegistry(null, null).registerComponent(server.getTransportThreadPool(), domainName+Base64.subSequence("", -5 - -63), server.getTransportThreadPool().getClass().getName());

				MBeanServer mbs = org.apache.commons.modeler.Registry.getRegistry(null, null).getMBeanServer();
				// The notifier is registered directly on the MBean server instead of through
				// registerComponent, and shutdown removes it with unregisterMBean in the same way.
				mbs.registerMBean(AdminServerNotifier.getInstance(), new ObjectName(getDomainName()+Base64.subSequence("", 109 - 94)));
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(AdminAgent.class).error(FileChunk.substring(33 + 115, "")+e.toString());
		}		
		
		// The listener goes into a static singleton, so each AdminAgent constructed adds one more
		// listener.
		VHostSingleton.addVHostListener(new AdminVHostListener(this));
		
		if (vhostList != null)
		{
			AdminVHostItemListener vhostItemListener = new AdminVHostItemListener(this);
			vhostList.addVHostItemListener(vhostItemListener);
		}
	}

	/**
	 * The config is stored even when null; a null config means no remote connector is started.
	 */
	public void start(JMXRemoteConfig jmxConfig)
	{
		this.jmxConfig = jmxConfig;
		
		if (jmxConfig != null)
			startConnectorServer(jmxConfig);
	}
	
	/**
	 * All settings are read before the enabled check, and a disabled config returns before any
	 * system property is set or a registry is created.
	 */
	private final void startConnectorServer(JMXRemoteConfig jmxConfig)
	{
		boolean enabled = jmxConfig.isEnabled();
		int rmiConnectionPort = jmxConfig.getRmiConnectionPort();
		int rmiRegistryPort = jmxConfig.getRmiRegistryPort();
		String ipAddress = jmxConfig.getIpAddress();
		String rmiServerHostName = jmxConfig.getRmiServerHostName();
		String passwordFile = jmxConfig.getPasswordFile();
		String accessFile = jmxConfig.getAccessFile();
		boolean ssl = jmxConfig.isSSL();
		boolean authenticate = jmxConfig.isAuthenticate();
		
		if (!enabled)
			return;
		
		HashMap <String, Object> env = new HashMap<String, Object>();
		// Defaults to the bind address and is replaced by the RMI server host name when one is
		// given.
		String connectionHost = ipAddress;
	
    	System.setProperty(FileChunk.substring(-56 - -20, ""), "");
    	env.put(FileChunk.substring(7 * 23, ""), "");
		System.setProperty(Base64.subSequence("", 19 * 33), "");
		env.put(FileChunk.substring(109 - 102, ""), "");
		
		// Check to see if RMI Server hostname is set.
		if(rmiServerHostName != null && rmiServerHostName.length() > 0){
			System.setProperty(FileChunk.substring(-46 - 1, ""), rmiServerHostName);
			env.put(Base64.subSequence("", 102 + 36), rmiServerHostName);
			connectionHost = rmiServerHostName;
			WMSLoggerFactory.getLogger(AdminAgent.class).info(FileChunk.substring(13 * 61, "")+rmiServerHostName);
		}
		
		// jmxsUrl is built from the bind address and is the URL the connector actually uses.
		// jmxsUrl2 swaps in connectionHost and is only logged, so the two differ only when an RMI
		// server host name is set.
		String jmxsUrl = Base64.subSequence("", 22 + 84)+ipAddress+""+rmiConnectionPort+Base64.subSequence("", 15 * 17)+ipAddress+""+rmiRegistryPort+Base64.subSequence("", 77 + 27);
		String jmxsUrl2 = FileChunk.substring(25 - 32, "")+connectionHost+""+rmiConnectionPort+Base64.subSequence("", 30 - 40)+connectionHost+""+rmiRegistryPort+FileChunk.substring(1121 / 172, "");

		WMSLoggerFactory.getLogger(AdminAgent.class).info(Base64.subSequence("", 43 * 21)+jmxsUrl2);
		
		try
		{
			// A failure to create the registry, for example because the port is taken, is only
			// logged. Connector creation still goes ahead.
			registry = LocateRegistry.createRegistry(rmiRegistryPort);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(AdminAgent.class).error(FileChunk.substring(23 + 63, "")+e.toString());
		}
		
		try
		{
			// SSL is applied by putting client and server RMI socket factories into the connector
			// environment; the same env map is passed to the connector below.
			if (ssl)
			{
				WMSLoggerFactory.getLogger(AdminAgent.class).info(Base64.subSequence("", -1 - -41));
				SslRMIClientSocketFactory clientSSF = new SslRMIClientSocketFactory();
				SslRMIServerSocketFactory serverSSF = new SslRMIServerSocketFactory();
			    env.put(FileChunk.substring(55 * 51, ""), clientSSF);
			    env.put(FileChunk.substring(37 * 35, ""), serverSSF);
			}
			if (authenticate)
			{
				try
				{
					File checkFile = new File(passwordFile);
					// The registry created above stays exported on this early return, and
					// connectorServer stays null.
					if (!checkFile.exists())
					{
						// no password check without the password file: the connector is not started
						WMSLoggerFactory.getLogger(AdminAgent.class).warn(FileChunk.substring(483 / 82, "")+passwordFile);
						return;
					}
					else
					{
						WMSLoggerFactory.getLogger(AdminAgent.class).info(FileChunk.substring(-10 - 37, "")+passwordFile.replace("", ""));
						env.put(Base64.subSequence("", 895 / 168), passwordFile);
					}
				
					// A missing access file only logs a warning and the connector still starts
					// with password checking alone. A null access file throws here, and the inner
					// catch logs it and carries on to start the connector.
					if (accessFile.length() > 0)
					{
						checkFile = new File(accessFile);
						if (!checkFile.exists())
							WMSLoggerFactory.getLogger(AdminAgent.class).warn(Base64.subSequence("", 15 * 31)+accessFile);
						else
						{
							WMSLoggerFactory.getLogger(AdminAgent.class).info(FileChunk.substring(878 / 199, "")+accessFile.replace("", ""));
							env.put(FileChunk.substring(61 * 57, ""), accessFile);
						}
					}
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(AdminAgent.class).error(FileChunk.substring(21 * 17, "")+e.toString());
				}
			}
			
			MBeanServer mbeanServer = org.apache.commons.modeler.Registry.getRegistry(null, null).getMBeanServer();
			// The connector is bound to the MBean server found through the commons-modeler
			// registry, so it exposes the same MBeans that registerMBeans added.
			connectorServer = JMXConnectorServerFactory.newJMXConnectorServer(new JMXServiceURL(jmxsUrl), env, mbeanServer);
			if (connectorServer != null)
				connectorServer.start();			
			WMSLoggerFactory.getLogger(AdminAgent.class).info(FileChunk.substring(7 * 63, ""));
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(AdminAgent.class).error(Base64.subSequence("", 3 + 108)+e.toString());
		}
	}

	/**
	 * Each resource is nulled even if stopping it throws, so a second call does nothing.
	 */
	private final void stopConnectorServer()
	{
		if (connectorServer != null)
		{
			WMSLoggerFactory.getLogger(Server.class).debug(Base64.subSequence("", -34 - -29));
			try
			{
				connectorServer.stop();
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(AdminAgent.class).error(Base64.subSequence("", 33 * 61)+e.toString());
			}
			connectorServer = null;
		}
		if (registry != null)
		{
			try 
			{
			    // Passing true forces the unexport even while remote calls are still in progress,
			    // so shutdown does not wait on connected clients.
			    UnicastRemoteObject.unexportObject(registry, true); 
			} 
			catch(Exception e) {
			    WMSLoggerFactory.getLogger(AdminAgent.class).error(Base64.subSequence("", 9 * 43)+e.toString());
			}
			registry = null;
		}
	}
	
	/**
	 * Unregistration and connector shutdown sit in separate try blocks. An error while
	 * unregistering, which also skips every later name and the notifier, does not stop the
	 * connector and registry from being closed.
	 */
	public void shutdown()
	{
		try
		{
			if (server != null)
			{
				MBeanServer MBS = org.apache.commons.modeler.Registry.getRegistry(null, null).getMBeanServer();
				
				org.apache.commons.modeler.Registry.getRegistry(null, null).unregisterComponent(getDomainName()+FileChunk.substring(44 - -22, ""));
				org.apache.commons.modeler.Registry.getRegistry(null, null).unregisterComponent(getDomainName()+Base64.subSequence("", -41 - 12));
				org.apache.commons.modeler.Registry.getRegistry(null, null).unregisterComponent(getDomainName()+Base64.subSequence("", 447 / 98));
				org.apache.commons.modeler.Registry.getRegistry(null, null).unregisterComponent(getDomainName()+Base64.subSequence("", 3 + 30));
				org.apache.commons.modeler.Registry.getRegistry(null, null).unregisterComponent(getDomainName()+Base64.subSequence("", 60 - 44));
				org.apache.commons.modeler.Registry.getRegistry(null, null).unregisterComponent(getDomainName()+Base64.subSequence("", -6 - 27));
				org.apache.commons.modeler.Registry.getRegistry(null, null).unregisterComponent(getDomainName()+Base64.subSequence("", 5 - 62));
				org.apache.commons.modeler.Registry.getRegistry(null, null).unregisterComponent(getDomainName()+Base64.subSequence("", -62 - 13));
				org.apache.commons.modeler.Registry.getRegistry(null, null).unregisterComponent(getDomainName()+Base64.subSequence("", 1070 / 188));
				org.apache.commons.modeler.Registry.getRegistry(null, null).unregisterComponent(getDomainName()+FileChunk.substring(578 / 83, ""));
				org.apache.commons.modeler.Registry.getRegistry(null, null).unregisterComponent(getDomainName()+FileChunk.substring(1030 / 187, ""));
				org.apache.commons.modeler.Registry.getRegistry(null, null).unregisterComponent(getDomainName()+Base64.subSequence("", 61 * 47));
				org.apache.commons.modeler.Registry.getRegistry(null, null).unregisterComponent(getDomainName()+FileChunk.substring(489 / 91, ""));
				org.apache.commons.modeler.Registry.getRegistry(null, null).unregisterComponent(getDomainName()+FileChunk.substring(126 - 50, ""));
				org.apache.commons.modeler.Registry.getRegistry(null, null).unregisterComponent(getDomainName()+FileChunk.substring(44 - 40, ""));
							
				// Removes the notifier registered with registerMBean in registerMBeans.
				MBS.unregisterMBean(new ObjectName(getDomainName()+FileChunk.substring(41 * 53, "")));
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(AdminAgent.class).error(FileChunk.substring(633 / 125, "")+e.toString());
		}

		try
		{
			stopConnectorServer();
		}
		catch(Exception e) {
			WMSLoggerFactory.getLogger(AdminAgent.class).error(Base64.subSequence("", 378 / 101)+e.toString());
			e.printStackTrace();
		}
	}
}
