/*
 * Builds a recordable DVR store rooted in a given folder. create makes two dynamic proxies, an
 * application instance and a stream manager, that answer a few methods by name and give every
 * other method false, 0 or null. It then builds the store around the manager and calls init. The
 * overridden hooks set the store's file system, manifest writer, purge controller and chunk cache
 * directly.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.dvr.DvrApplicationContext;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.dvr.impl.io.DvrDefaultFileSystem;

import java.io.File;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.util.List;

/**
 * A recordable DVR store in a temporary folder. The store's factories name their classes
 * through hidden strings, so the file system, manifest persister, purge controller and chunk
 * cache are made here directly; the manager and application instance are small stand-ins
 * that answer what the store asks.
 */
class DvrTestStore extends DvrRecordableStreamStore
{
	private File base;

	static DvrTestStore create(File base, String streamName, final int windowSeconds)
	{
		// Each one-element array lets an anonymous handler reach an object made later. The store
		// is built only after the manager that forwards to it, and locals captured by an inner
		// class must be effectively final.
		final IApplicationInstance[] appInstance = new IApplicationInstance[1];
		final DvrTestStore[] store = new DvrTestStore[1];

		appInstance[0] = (IApplicationInstance)Proxy.newProxyInstance(DvrTestStore.class.getClassLoader(), new Class<?>[]{IApplicationInstance.class}, new InvocationHandler()
		{
			public Object invoke(Object proxy, java.lang.reflect.Method method, Object[] args)
			{
				if (method.getName().equals("getContextStr"))
					return "live/_definst_";
				// Each call builds a new context around the proxy itself, read through the array
				// because the proxy does not exist while its handler is being written.
				if (method.getName().equals("getDvrApplicationContext"))
					return new DvrApplicationContext(appInstance[0]);
				return defaultValue(method.getReturnType());
			}
		});

		IDvrStreamManager manager = (IDvrStreamManager)Proxy.newProxyInstance(DvrTestStore.class.getClassLoader(), new Class<?>[]{IDvrStreamManager.class}, new InvocationHandler()
		{
			@SuppressWarnings("unchecked")
			public Object invoke(Object proxy, java.lang.reflect.Method method, Object[] args)
			{
				String name = method.getName();
				if (name.equals("getApplicationInstance"))
					return appInstance[0];
				if (name.equals("getProperties"))
					return new WMSProperties();
				if (name.equals("getDvrStorageWindowSeconds"))
					return Integer.valueOf(windowSeconds);
				// The manager's context string ends in a slash; the application instance's string
				// does not.
				if (name.equals("getContextStr"))
					return "live/_definst_/";
				// args[1] is the list of entries. store[0] is assigned before init runs, so a call
				// made during init already reaches the store.
				if (name.equals("addManifestEntries"))
				{
					// as the stream manager does: the entries go into the store's manifest
					store[0].addManifestEntries((List<DvrManifestEntry>)args[1]);
					return null;
				}
				return defaultValue(method.getReturnType());
			}
		});

		// The assignment must come before init, or an addManifestEntries call made while
		// initialising would meet a null store.
		store[0] = new DvrTestStore(manager, streamName, base);
		store[0].init();
		return store[0];
	}

	/**
	 * Only boolean, int and long are covered. A proxy method with any other primitive result gets
	 * null here, and the proxy call then throws NullPointerException.
	 */
	private static Object defaultValue(Class<?> type)
	{
		if (type == boolean.class)
			return Boolean.FALSE;
		if (type == int.class)
			return Integer.valueOf(0);
		if (type == long.class)
			return Long.valueOf(0);
		return null;
	}

	private DvrTestStore(IDvrStreamManager manager, String streamName, File base)
	{
		super(manager, streamName);
		this.base = base;
	}

	@Override
	protected void initializeStorageSystem()
	{
		DvrDefaultFileSystem fs = new DvrDefaultFileSystem();
		// The file system is rooted at the folder's path and the inherited streamContainer, and is
		// published to fileSystem only after createFileSystem has run.
		fs.init(getAppInstance(), base.getPath(), streamContainer);
		fs.createFileSystem();
		fileSystem = fs;

		DvrManifestPersister persister = new DvrManifestPersister();
		// The persister is given the file system built just above, so the file system has to exist
		// first.
		persister.init(getAppInstance(), fs, this);
		manifestWriter = persister;
	}

	@Override
	protected void initPurgeController()
	{
		purgeController = new DvrPurgeController();
		purgeController.init(this);
	}

	@Override
	protected void initChunkCaching()
	{
		chunkCache = new DvrDefaultChunkMemoryCache();
		chunkCache.init(this);
	}
}
