package com.lanteza.wms.httpstreamer.model;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.vhost.IVHost;

import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * The HTTP streaming state of a vhost: its sessions (timed out by a timer) and the
 * AES-128 content keys of the streams it encrypts, one key per stream for as long as the vhost runs.
 */
public class HTTPStreamerContext
{
	private static final Class<HTTPStreamerContext> logClass = HTTPStreamerContext.class;

	public static final int SESSION_CHECK_INTERVAL = 1000;
	public static final int ENCKEY_LENGTH = 16;

	private HTTPStreamerSessions sessions = null;
	private Map<String, byte[]> encKeys = new HashMap<String, byte[]>();
	private SecureRandom random = new SecureRandom();
	private Timer timer = null;

	public HTTPStreamerContext(IVHost vhost)
	{
		this.sessions = new HTTPStreamerSessions(vhost);
	}

	public synchronized void init()
	{
		// Calling init again while the timer runs does nothing, so only one session check is ever
		// scheduled.
		if (timer != null)
			return;

		// A daemon timer thread does not keep the JVM alive.
		timer = new Timer(true);
		timer.schedule(new TimerTask()
		{
			public void run()
			{
				// An exception escaping a TimerTask would cancel the whole Timer and stop all
				// later timeout checks.
				try
				{
					sessions.checkTimeout(System.currentTimeMillis());
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(logClass).error("checkTimeout: " + e.toString());
				}
			}
		}, SESSION_CHECK_INTERVAL, SESSION_CHECK_INTERVAL);
	}

	public synchronized void shutdown()
	{
		if (timer != null)
		{
			timer.cancel();
			timer = null;
		}
		// Shutdown drops every key, so a later getEncKey makes a new key for the same stream.
		synchronized (encKeys)
		{
			encKeys.clear();
		}
	}

	public HTTPStreamerSessions getSessions()
	{
		return sessions;
	}

	/**
	 * The content key of a stream of an application instance; made on first use.
	 */
	public byte[] getEncKey(IApplicationInstance appInstance, String streamName)
	{
		// With no application instance the key is "/" plus the stream name.
		String key = (appInstance == null ? "" : appInstance.getContextStr()) + "/" + streamName;
		synchronized (encKeys)
		{
			byte[] encKey = encKeys.get(key);
			if (encKey == null)
			{
				encKey = new byte[ENCKEY_LENGTH];
				random.nextBytes(encKey);
				encKeys.put(key, encKey);
			}
			// Only a copy goes out, so callers cannot change the stored key.
			return encKey.clone();
		}
	}
}
