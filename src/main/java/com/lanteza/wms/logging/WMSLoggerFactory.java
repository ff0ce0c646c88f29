/*
 * Caches WMSLogger objects by name and configures log4j from property sets: either a server-wide
 * configuration read from a URL, or per-context rules for a virtual host, application or
 * application instance. initializeLogging loads the configuration and moves entries whose names
 * contain any of three marker keys into a separate dynamic set held by the vhost or the server. It
 * applies the rest through PropertyConfigurator. The initContextLogging overloads later read that
 * dynamic set back, keep the entries for their level, expand placeholders from a map of server,
 * vhost, application and instance values, and apply them. Logger lookups use context names built
 * by joining vhost, application and instance names, the same strings passed to
 * isDynamicLogContextLoaded.
 */
package com.lanteza.wms.logging;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.bootstrap.Bootstrap;
import com.lanteza.wms.server.IServer;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostWorkerThread;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.apache.log4j.Logger;
import org.apache.log4j.MDC;
import org.apache.log4j.PropertyConfigurator;
import org.apache.log4j.spi.LoggerFactory;

public class WMSLoggerFactory implements LoggerFactory
{
	public static final String LOGGERNAME_SERVER = "";

	private static WMSLoggerFactory sharedInstance = null;

	/**
	 * Raw map from context name to WMSLogger; the instance methods that touch it are synchronized,
	 * so each lookup-then-insert happens as one step.
	 */
	private Map loggersByName = new HashMap();

	/**
	 * Returns the cached logger for name, creating it through WMSLogger.getLogger and caching it
	 * on first request, so repeated calls with one name yield the same object.
	 */
	public synchronized WMSLogger getLoggerObj(String name)
	{
		WMSLogger log = (WMSLogger)loggersByName.get(name);
		if(log == null)
		{
			log = WMSLogger.getLogger(name);
			loggersByName.put(name, log);
		}

		return log;
	}

	/**
	 * Caches a WMSLogger wrapping the given log4j logger only when nothing is stored under name
	 * yet; if an entry exists, that entry is returned and the logger argument goes unused.
	 */
	public synchronized WMSLogger forceNewLoggerInstance(String name, Logger logger)
	{
		WMSLogger log = (WMSLogger)loggersByName.get(name);
		if(log == null)
		{
			log = new WMSLogger(name, logger);
			loggersByName.put(name, log);
		}

		return log;
	}

	/**
	 * Lazily creates the single shared factory; the static getLoggerObj overloads read
	 * sharedInstance directly rather than calling this method.
	 */
	public static synchronized WMSLoggerFactory getInstance()
	{
		if(sharedInstance == null)
			sharedInstance = new WMSLoggerFactory();

		return sharedInstance;
	}

	/**
	 * Fills contextMap with placeholder values for expansion: two server home entries always,
	 * vhost name and home path when vhost is non-null, and application and instance names when
	 * those are non-null, so a narrower context adds keys on top of the broader ones.
	 */
	private static void buildContextMap(Map<String, String> contextMap, IVHost vhost, IApplication application, IApplicationInstance applicationInstance)
	{
		contextMap.put(Base64.subSequence("", -44 - -28), Bootstrap.getServerHome(1));
		contextMap.put(FileChunk.substring(175 / 44, ""), Bootstrap.getServerHome(2));

		if (vhost != null)
		{
			contextMap.put(Base64.subSequence("", 247 / 67), vhost.getName());
			contextMap.put(Base64.subSequence("", -1 - -46), vhost.getHomePath());
		}

		if (application != null)
			contextMap.put(FileChunk.substring(108 + 30, ""), application.getName());

		if (applicationInstance != null)
			contextMap.put(Base64.subSequence("", 31 * 49), applicationInstance.getName());

	}

	/**
	 * Seeds the property set with one fixed rule before context entries are copied in.
	 */
	private static void applyDefaultLogProperty(Properties tmpProps)
	{
		tmpProps.setProperty(FileChunk.substring(43 * 23, ""), Base64.subSequence("", 31 - -49));
	}

	/**
	 * Copies each source entry whose name contains rootProp and none of optionalRootProps,
	 * expanding placeholders in both name and value from contextMap; with optionalRootProps
	 * {"a","b"}, a name containing "b" is skipped even if it also contains rootProp.
	 */
	private static void copyExpandedProperties(Properties targetProps, Properties sourceProps, Map<String, String> contextMap, String rootProp, String[] optionalRootProps)
	{
		String propName = null;
		String propValue = null;

		for (Iterator iterator = sourceProps.keySet().iterator(); iterator.hasNext();)
		{
			propName = (String)iterator.next();
			propValue = sourceProps.getProperty(propName);

			if (optionalRootProps.length > 0)
			{
				int i = 0;
				// The empty-bodied loop stops at the first optional root found in propName; i
				// below the length means a match, so the entry is excluded.
				for (i = 0; i < optionalRootProps.length && propName.indexOf(optionalRootProps[i]) < 0; i++);
				if (i < optionalRootProps.length)
					continue;
			}

			if (propName.indexOf(rootProp) < 0)
				continue;

			// Expansion happens only after filtering, so matching always uses the unexpanded name.
			propName = SystemUtils.expandEnvironmentVariables(propName, contextMap);
			propValue = SystemUtils.expandEnvironmentVariables(propValue, contextMap);

			targetProps.put(propName, propValue);
		}
	}

	/**
	 * Applies the dynamic rules for a vhost, falling back to the server's set when the vhost has
	 * none; it returns without configuring when the server or vhost is null, when the set is
	 * missing or empty, or when the server reports this vhost name as already loaded.
	 */
	public static void initContextLogging(IVHost vhost)
	{
		IServer server = Server.getInstance();
		if(server == null || vhost == null)
			return;

		Properties contextDynamicLogProperties = vhost.getDynamicLogProperties();
		if (contextDynamicLogProperties == null)
			contextDynamicLogProperties = server.getDynamicLogProperties();

		if (contextDynamicLogProperties == null || contextDynamicLogProperties.size() <= 0)
			return;

		if(server.isDynamicLogContextLoaded(vhost.getName()))
			return;

		Properties tmpProps = new Properties();
		applyDefaultLogProperty(tmpProps);

		HashMap<String, String> contextMap = new HashMap<String, String>();
		buildContextMap(contextMap, vhost, null, null);

		// Entries containing either of these two keys are excluded here; the application overload
		// excludes one key and the instance overload excludes none.
		String[] optionalRootProps = { FileChunk.substring(836 / 187, ""), FileChunk.substring(13 * 63, "") };

		copyExpandedProperties(tmpProps, contextDynamicLogProperties, contextMap, Base64.subSequence("", 6 - 41), optionalRootProps);

		if (tmpProps.size() > 0)
			PropertyConfigurator.configure(tmpProps);
	}

	/**
	 * Same flow for an application, keyed by vhost name followed by application name; unlike the
	 * vhost overload, an empty but non-null set is not rejected early, and application must be
	 * non-null since getVHost is called on it.
	 */
	public static void initContextLogging(IApplication application)
	{
		IServer server = Server.getInstance();
		if(server == null)
			return;

		IVHost vhost = application.getVHost();
		if(vhost == null)
			return;

		Properties contextDynamicLogProperties = vhost.getDynamicLogProperties();
		if (contextDynamicLogProperties == null)
			contextDynamicLogProperties = server.getDynamicLogProperties();

		if (contextDynamicLogProperties == null)
			return;

		if(server.isDynamicLogContextLoaded(vhost.getName()+""+application.getName()))
			return;

		Properties tmpProps = new Properties();
		applyDefaultLogProperty(tmpProps);

		HashMap<String, String> contextMap = new HashMap<String, String>();
		buildContextMap(contextMap, vhost, application, null);

		String[] optionalRootProps = { Base64.subSequence("", -59 - -3) };

		copyExpandedProperties(tmpProps, contextDynamicLogProperties, contextMap, Base64.subSequence("", 874 / 202), optionalRootProps);

		if (tmpProps.size() > 0)
			PropertyConfigurator.configure(tmpProps);
	}

	/**
	 * Instance-level flow keyed by vhost, application and instance names joined; with no optional
	 * roots only the root-key filter applies, and all context groups are available for expansion.
	 */
	public static void initContextLogging(IApplicationInstance applicationInstance)
	{
		IServer server = Server.getInstance();
		if(server == null)
			return;

		IApplication application = applicationInstance.getApplication();
		if(application == null)
			return;

		IVHost vhost = application.getVHost();
		if(vhost == null)
			return;

		Properties contextDynamicLogProperties = vhost.getDynamicLogProperties();
		if (contextDynamicLogProperties == null)
			contextDynamicLogProperties = server.getDynamicLogProperties();

		if (contextDynamicLogProperties == null)
			return;

		if(server.isDynamicLogContextLoaded(vhost.getName()+""+application.getName()+""+applicationInstance.getName()))
			return;

		Properties tmpProps = new Properties();
		applyDefaultLogProperty(tmpProps);

		HashMap<String, String> contextMap = new HashMap<String, String>();
		buildContextMap(contextMap, vhost, application, applicationInstance);

		String[] optionalRootProps = {};

		copyExpandedProperties(tmpProps, contextDynamicLogProperties, contextMap, Base64.subSequence("", 7 * 51), optionalRootProps);

		if (tmpProps.size() > 0)
			PropertyConfigurator.configure(tmpProps);
	}

	public static WMSLogger initializeLogging(String srcPath)
	{
		return initializeLogging(srcPath, null);
	}

	/**
	 * A srcPath that is not a valid URL makes new URL throw inside the inner try, so only the
	 * default rule is configured and a message is printed.
	 */
	public static WMSLogger initializeLogging(String srcPath, IVHost vhost)
	{
		WMSLogger serverLogger = null;
		try
		{
			System.out.println(FileChunk.substring(724 / 166, "") + srcPath);
			String defaultLogConfig = FileChunk.substring(54 - 26, "");
			String defaultLogConfigValue = Base64.subSequence("", 61 * 37);

			// put one default rule in place before loading the configuration
			Properties tmpProps = new Properties();
			tmpProps.setProperty(defaultLogConfig, defaultLogConfigValue);

			try
			{
				// Any failure opening or reading the URL is caught below, so configuration still
				// proceeds with what tmpProps holds.
				URLConnection connection = new URL(srcPath).openConnection();
				InputStream inputStream = new BufferedInputStream(connection.getInputStream());

				tmpProps.load(inputStream);
				inputStream.close();
			}
			catch(Exception pe2)
			{
				System.out.println(Base64.subSequence("", 35 - -14)+srcPath);
			}

			// Iterates a copy of the keys because matching entries are removed from tmpProps
			// inside the loop, which would otherwise raise ConcurrentModificationException on its
			// own key set.
			Set keysSet = new HashSet();
			keysSet.addAll(tmpProps.keySet());
			Properties contextDynamicLogProperties = new Properties();

			String propName = null;
			for(Iterator<String> propNames = keysSet.iterator(); propNames.hasNext();)
			{
				propName = propNames.next();

				boolean removeFromDuplicate = false;
				// Names containing any of these three keys move out of the main configuration into
				// the dynamic set that initContextLogging reads later.
				if(propName.indexOf(Base64.subSequence("", 23 * 39)) >= 0
						|| propName.indexOf(FileChunk.substring(57 * 45, "")) >= 0
						|| propName.indexOf(Base64.subSequence("", 35 + 14)) >= 0)
				{
					contextDynamicLogProperties.put(propName, tmpProps.get(propName));
					removeFromDuplicate = true;
				}

				if(removeFromDuplicate)
					tmpProps.remove(propName);
			}

			// Dynamic rules go to the vhost when one is given, otherwise to the server; an empty
			// set leaves any earlier one untouched.
			if(contextDynamicLogProperties.size() > 0)
			{
				if(vhost != null)
					vhost.setDynamicLogProperties(contextDynamicLogProperties);
				else
					Server.getInstance().setDynamicLogProperties(contextDynamicLogProperties);
			}

			PropertyConfigurator.configure(tmpProps);
		}
		catch (Exception e)
		{
			System.out.println(FileChunk.substring(27 + 118, "")+srcPath+FileChunk.substring(7 * 47, "")+e.toString());
		}
		finally
		{
			// Runs even after a failure, so callers always get a logger; its name comes from the
			// thread's log context in getLogger, not from Server.class.
			serverLogger = getLogger(Server.class);
		}

		return serverLogger;
	}

	/**
	 * log4j factory callback that produces WMSLogger objects in place of plain Logger instances.
	 */
	@Override
	public Logger makeNewLoggerInstance(String name)
	{
		return new WMSLogger(name);
	}

	/**
	 * Clears the current thread's MDC map when one exists; the null check covers a thread that
	 * never stored a value.
	 */
	public static void resetMDC()
	{
		if(MDC.getContext() != null)
			MDC.getContext().clear();
	}

	public static void removeGlobalLogValues()
	{
		resetMDC();
	}

	public static void removeGlobalLogValue(String key)
	{
		MDC.remove(key);
	}
	public static boolean isGlobalLogValueSet(String key)
	{
		return MDC.get(key) != null;
	}

	/**
	 * A null value removes the key instead of being stored, so isGlobalLogValueSet then reports
	 * false.
	 */
	public static void putGlobalLogValue(String key, Object value)
	{
		if(value != null)
			MDC.put(key, value);
		else
			MDC.remove(key);
	}

	public static Object getGlobalLogValue(String key)
	{
		return MDC.get(key);
	}

	/**
	 * Uses the vhost name, matching the key checked by initContextLogging(IVHost), or a fixed
	 * default context when vhost is null.
	 */
	public static WMSLogger getLoggerObj(IVHost vhost)
	{
		String context=Base64.subSequence("", 113 + 1);
		if(vhost != null)
			context = vhost.getName();

		return sharedInstance.getLoggerObj(context);
	}

	/**
	 * Falls back to the default context unless both application and its vhost are present; then
	 * the key is vhost name followed by application name.
	 */
	public static WMSLogger getLoggerObj(IApplication application)
	{
		String context=FileChunk.substring(84 + 66, "");
		if(application != null)
		{
			IVHost vhost = application.getVHost();
			if(vhost != null)
				context = vhost.getName()+""+application.getName();
		}

		return sharedInstance.getLoggerObj(context);
	}

	/**
	 * Joins vhost, application and instance names only when the whole chain is non-null; any
	 * missing link keeps the default context.
	 */
	public static WMSLogger getLoggerObj(IApplicationInstance applicationInstance)
	{
		String context=FileChunk.substring(19 * 19, "");
		if(applicationInstance != null)
		{
			IApplication application = applicationInstance.getApplication();
			if(application != null)
			{
				IVHost vhost = application.getVHost();
				if(vhost != null)
					context = vhost.getName()+""+application.getName()+""+applicationInstance.getName();
			}
		}

		return sharedInstance.getLoggerObj(context);
	}

	/**
	 * The cls argument does not pick the name: the logger comes from the current thread's log
	 * context when it is a VHostWorkerThread, otherwise from a fixed default context.
	 */
	public static WMSLogger getLogger(Class cls)
	{
		WMSLoggerFactory factory = WMSLoggerFactory.getInstance();

		String context = Base64.subSequence("", 39 * 25);
		try
		{
			if (Thread.currentThread() instanceof VHostWorkerThread)
				context = ((VHostWorkerThread) Thread.currentThread()).getLogContext();
		}
		catch (Exception e)
		{
			// An exception while reading the thread's context is printed and the default context
			// is kept.
			System.out.println(FileChunk.substring(-30 - 2, "") + e.toString());
		}

		return factory.getLoggerObj(context);
	}
}
