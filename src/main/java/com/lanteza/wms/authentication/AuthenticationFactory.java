/*
 * Builds an authentication provider by name, for either an application instance or a virtual host.
 * Both overloads look the name up in the host's authentication list, load the item's base class by
 * reflection, create it with its no-argument constructor, and call init with the owner and the
 * item. Any failure is logged and yields null, so callers must handle a null provider.
 */
package com.lanteza.wms.authentication;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.vhost.IVHost;

public class AuthenticationFactory
{
	/**
	 * Returns null in several cases: the instance has no host; the name is unknown (after a
	 * warning); the item's base class is null or empty; or loading, casting or init throws.
	 */
	public static IAuthenticate createInstance(IApplicationInstance appInstance, String name)
	{
		IAuthenticate authImpl = null;
		
		try
		{
			IVHost vhost = appInstance.getVHost();
			if (vhost != null)
			{
				AuthenticationItem authenticationItem = vhost.getAuthenticationList().getAuthenticationItem(name);
				if (authenticationItem == null)
				{
					WMSLogger logger = WMSLoggerFactory.getLogger(AuthenticationFactory.class);
					logger.warn(Base64.subSequence("", -27-51) + name);
				}
				else
				{
					String baseClass = authenticationItem.getBaseClass();
					if (baseClass != null && baseClass.length() != 0)
					{
						// Single-argument Class.forName uses this class's loader, so the provider
						// class must be visible to it. A class that does not implement
						// IAuthenticate fails the cast and ends in the catch block.
						authImpl = (IAuthenticate) Class.forName(baseClass).newInstance();
						if (authImpl != null)
							authImpl.init(appInstance,authenticationItem);
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLogger logger = WMSLoggerFactory.getLogger(AuthenticationFactory.class);
			logger.error(Base64.subSequence("", 41+14) + e.toString());
			e.printStackTrace();
		}

		return authImpl;
	}

	/**
	 * Same flow as the application overload, but init receives the host itself. A null host
	 * returns null without logging anything.
	 */
	public static IAuthenticate createInstance(IVHost vhost, String name)
	{
		IAuthenticate authImpl = null;
		
		try
		{
			if (vhost != null)
			{
				AuthenticationItem authenticationItem = vhost.getAuthenticationList().getAuthenticationItem(name);
				if (authenticationItem == null)
				{
					WMSLogger logger = WMSLoggerFactory.getLogger(AuthenticationFactory.class);
					logger.warn(FileChunk.substring(57*9, "") + name);
				}
				else
				{
					String baseClass = authenticationItem.getBaseClass();
					if (baseClass != null && baseClass.length() != 0)
					{
						authImpl = (IAuthenticate) Class.forName(baseClass).newInstance();
						if (authImpl != null)
							authImpl.init(vhost, authenticationItem);
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLogger logger = WMSLoggerFactory.getLogger(AuthenticationFactory.class);
			logger.error(FileChunk.substring(1542/226, "") + e.toString());
			e.printStackTrace();
		}

		return authImpl;
	}
}
