package com.lanteza.wms.vhost;

import java.security.KeyStore;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

/**
 * The trust managers the SSL contexts of the host ports use: those of the JVM's default trust store.
 */
public class WowzaTrustManagerFactory
{
	/**
	 * Loaded once at class initialization; a failure there surfaces as an
	 * ExceptionInInitializerError.
	 */
	public static final TrustManager[] trustManagers = loadTrustManagers();

	private static TrustManager[] loadTrustManagers()
	{
		try
		{
			TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			// A null key store selects the JVM's default trust store.
			factory.init((KeyStore)null);
			return factory.getTrustManagers();
		}
		catch(Exception e)
		{
			throw new IllegalStateException("WowzaTrustManagerFactory: no default trust managers: "+e.toString(), e);
		}
	}
}
