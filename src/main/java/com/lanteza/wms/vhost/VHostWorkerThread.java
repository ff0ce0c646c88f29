/*
 * Holds the per-thread context of a worker (vhost, client, application instance) and builds a
 * cached logging context string from it. setClient and setAppInstance fill that context and drop
 * the cached string so getLogContext rebuilds it, while reset and clear empty the context between
 * uses. updateLoggingValues uses a configuration name to choose whose logging values and duration
 * to refresh: a client, the vhost, an application instance or the server. When no vhost is given
 * at construction, the vhost follows the client and is dropped on reset.
 */
package com.lanteza.wms.vhost;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.stream.IMediaStream;

public class VHostWorkerThread extends Thread implements IWorkerThreadClear
{

	IVHost vHost = null;
	// true when no vhost was given at construction, so it is taken from the client and dropped on reset
	boolean ownsVHost = false;
	String logContext = null;
	Client client = null;
	IApplicationInstance appInstance = null;
	
	public VHostWorkerThread(Runnable runnable, IVHost vhost)
	{
		super(runnable);
		this.vHost = vhost;
		ownsVHost = vHost==null;
	}

	public VHostWorkerThread(IVHost vhost)
	{
		super();
		this.vHost = vhost;
		ownsVHost = vHost==null;
	}
	
	public IVHost getVHost()
	{
		return vHost;
	}
	
	/**
	 * Unlike clear, this keeps the application instance, and setClient(null) also drops the cached
	 * log context.
	 */
	public void reset()
	{
		this.setClient(null);
		if (ownsVHost)
			vHost  = null;
		WMSLoggerFactory.resetMDC();
	}

	public void clear()
	{
		logContext = null;
		this.client = null;
		this.appInstance = null;
		
		if (ownsVHost)
			vHost  = null;
		WMSLoggerFactory.resetMDC();
	}

	public void clearContext()
	{
		logContext = null;
	}
	
	/**
	 * The configuration name only matters when a client is set; without one, the application
	 * instance's logging duration is refreshed, or the server's if there is no instance.
	 */
	public void updateLoggingValues(String loggingConfig,IMediaStream stream)
	{
		if (loggingConfig.equals(FileChunk.substring(43 * 27, "zoyzh|")))
			Server.getInstance().updateLoggingDuration();
		
		if (client!=null)
		{
			IClient loggedClient = null;
			
			// Prefers the client that owns the stream and falls back to this thread's client.
			if (loggingConfig.equals(FileChunk.substring(57 * 35, "88?+.=")))
			{
				if (stream != null)
					loggedClient = stream.getClient();
			
				if (loggedClient==null)
					loggedClient = client;
			}
				
			if (loggingConfig.equals(FileChunk.substring(108 + 75, "dlk\u007fzq")))
				((Client)loggedClient).updateLoggingValues();
			else
				if (loggingConfig.equals(Base64.subSequence("vct{`ee", 534 / 104)))
					client.updateLoggingValues();
				else
					client.clearLoggingValues();
			
			// At most one owner's logging duration is refreshed here, picked by the first name
			// that matches.
			if (loggingConfig.equals(Base64.subSequence("vcu~lx", 352 / 67)))
				Server.getInstance().updateLoggingDuration();
			else
				if (loggingConfig.equals(Base64.subSequence("%<:%#", 94 + 117)))
					client.getVHost().updateLoggingDuration();
				else
					if (loggingConfig.equals(Base64.subSequence("\"45*.+(>\"##", 41 * 11)) || 
							loggingConfig.equals(Base64.subSequence("{bp|`wzrrj", 57 * 7)))
					{
						if (client.getAppInstance()!=null)
							((ApplicationInstance)client.getAppInstance()).updateLoggingDuration();
					}
					else
						if (loggingConfig.equals(FileChunk.substring(23 * 59, ">:=50?")))
							((Client)loggedClient).updateLoggingDuration();
						else
							if (loggingConfig.equals(FileChunk.substring(107 - 10, "2'07,))")))
								client.updateLoggingDuration();
		}
		else
		if (appInstance!=null)
			((ApplicationInstance)appInstance).updateLoggingDuration();
		else
			Server.getInstance().updateLoggingDuration();
	}

	
	public void setClient(Client client)
	{
		this.client = client;
		// The client's vhost replaces the current one only when this thread owns its vhost.
		if (this.client!=null && ownsVHost)
			this.vHost = client.getVHost();
		clearContext();
	}
	
	public void setAppInstance(IApplicationInstance appInstance)
	{
		this.appInstance = appInstance;
		// Unlike setClient, the instance's vhost always replaces the current one, even when a
		// vhost was given at construction.
		if (this.appInstance!=null)
			this.vHost = appInstance.getVHost();
		clearContext();
	}

	public String getLogContext()
	{
		// The cached value is rebuilt only after setClient, setAppInstance, clear or clearContext
		// has set it to null.
		if (logContext==null)
		{
			IApplicationInstance appInstance = null;
			if (this.client!=null)
				appInstance = client.getAppInstance();
			else
				appInstance = this.appInstance;
			
			if (appInstance!=null)
			{
				IVHost vhost = appInstance.getVHost();
				// The client's application instance wins over the thread's own; for example, vhost
				// "v", application "a" and instance "i" give "v.a.i".
				logContext = vhost.getName()+"."+appInstance.getApplication().getName()+"."+appInstance.getName();
			}
			else
			{
				if (this.vHost!=null)
					logContext = this.vHost.getName();
				else
					logContext = Base64.subSequence("PCt`eqgI", 47 * 33);
			}
		}
		return logContext;
	}
}
