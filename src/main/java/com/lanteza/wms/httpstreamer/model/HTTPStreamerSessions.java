/*
 * Keeps the registry of HTTP streaming sessions for one virtual host, keyed by session id, along
 * with the listeners that are told when sessions are created or destroyed. Session ids are decimal
 * strings of client ids taken from the server's RandomIdGenerator, and each removal hands the id
 * back to that generator. checkTimeout is the sweep that ties these together: it snapshots the
 * ids, shuts down each timed-out session, notifies the listeners and the application's module
 * functions, and then removes the session. The session map and the listener list are each guarded
 * by synchronizing on the collection itself, and callbacks run on copies so those locks are not
 * held while they execute.
 */
package com.lanteza.wms.httpstreamer.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.RandomIdGenerator;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerSessionCupertino;
import com.lanteza.wms.httpstreamer.sanjosestreaming.httpstreamer.HTTPStreamerSessionSanJose;
import com.lanteza.wms.httpstreamer.smoothstreaming.httpstreamer.HTTPStreamerSessionSmoothStreamer;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.vhost.IVHost;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HTTPStreamerSessions {
    /**
     * Every method that touches this map synchronizes on the map itself; since it is a HashMap,
     * adding a session whose id is already present replaces the earlier one.
     */
    private Map<String, IHTTPStreamerSession> sessions = new HashMap<String, IHTTPStreamerSession>();
    private IVHost vHost = null;
    /**
     * Guarded by its own monitor; duplicates are allowed, so a listener added twice is notified
     * twice.
     */
    private List<IHTTPStreamerSessionNotify> sessionListeners = new ArrayList<IHTTPStreamerSessionNotify>();
    
    public HTTPStreamerSessions(IVHost vHost) {
    	super();
    	this.vHost = vHost;
    }

    /**
     * Works on a copy of the ids, so sessions can be added or removed while the sweep runs.
     * Shutdown happens under the session's own lock, but the notifications and the removal happen
     * after that lock is released, so no callback runs while it is held.
     */
    public void checkTimeout(long curTimeMillis) {
    	List<String> sessionIds = getSessionIds();

    	for (String sessionid : sessionIds) {
			IHTTPStreamerSession httpSession = getSession(sessionid);

			// A session in the snapshot may already have been removed by another thread, in which
			// case getSession returns null and the session is skipped.
			if (httpSession != null) {
				boolean wasShutdown = false;
				synchronized(httpSession.getLock())
				{
					if (httpSession.isTimeout(curTimeMillis)) {
						httpSession.shutdown();
						wasShutdown = true;
					}
				}
				
				if (wasShutdown)
				{
					// Each callback has its own try block, so a failure is logged and the later
					// callbacks and the removal still take place.
					try
					{
						notifySessionDestroy(httpSession);
					}
					catch(Exception e)
					{
						WMSLoggerFactory.getLogger(HTTPStreamerSessions.class).error(FileChunk.substring(-56 - 27, "") + e.toString());
					}

					IApplicationInstance appInstance = httpSession.getAppInstance();
					if (appInstance != null)
					{
						try
						{
							appInstance.getModFunctions().onHTTPSessionDestroy(httpSession);
						}
						catch (Exception e)
						{
							WMSLoggerFactory.getLogger(HTTPStreamerSessions.class).error(Base64.subSequence("", 964 / 188) + e.toString());
						}

						// The Cupertino and SmoothStreamer callbacks are chosen by the session's
						// class, and a session that matches more than one check gets each of the
						// matching callbacks.
						if (httpSession instanceof HTTPStreamerSessionCupertino)
						{
							try
							{
								appInstance.getModFunctions().onHTTPCupertinoStreamingSessionDestroy((HTTPStreamerSessionCupertino)httpSession);
							}
							catch (Exception e)
							{
								WMSLoggerFactory.getLogger(HTTPStreamerSessions.class).error(FileChunk.substring(61 * 11, "") + e.toString());
							}
						}
						
						if (httpSession instanceof HTTPStreamerSessionSmoothStreamer)
						{
							try
							{
								appInstance.getModFunctions().onHTTPSmoothStreamingSessionDestroy((HTTPStreamerSessionSmoothStreamer)httpSession);
							}
							catch (Exception e)
							{
								WMSLoggerFactory.getLogger(HTTPStreamerSessions.class).error(FileChunk.substring(421 / 107, "") + e.toString());
							}
						}

						// This case is chosen by the protocol value rather than by the class; the
						// cast sits inside the try, so any exception it raises is logged like a
						// callback failure.
						if(httpSession.getSessionProtocol() == IHTTPStreamerSession.SESSIONPROTOCOL_SANJOSESTREAMING)
						{
							try
							{
								appInstance.getModFunctions().onHTTPSanJoseStreamingSessionDestroy((HTTPStreamerSessionSanJose)httpSession);
							}
							catch (Exception e)
							{
								WMSLoggerFactory.getLogger(HTTPStreamerSessions.class).error(FileChunk.substring(49 + 65, "") + e.toString());
							}
						}
					}
					
					// Removal comes after every callback, so listeners can still find the session
					// under its id while they run; it also releases the id back to the generator.
					removeSession(sessionid);
				}
			}
		}
    }

    /**
     * Returns a new list owned by the caller, so later changes to the registry do not affect it
     * and callers can iterate without holding the map lock.
     */
    public List<String> getSessionIds() {
    	List<String> sessionIds = new ArrayList<String>();
    	synchronized(sessions)
    	{
	    	sessionIds.addAll(sessions.keySet());
    	}
    	return sessionIds;
    }
    
	public String getNextSessionId()
    {
    	return getNextSessionId(null);
    }
    
	/**
	 * Tries to reuse the given id. A positive decimal string such as "42" is passed to tryToGetId,
	 * and a positive result is used. A null, non-numeric, zero or negative input, or a
	 * non-positive result from tryToGetId, falls back to getNextId. The chosen int is returned as
	 * its decimal string, for example "42".
	 */
	public String getNextSessionId(String currentROId)
    {
		int rootId = -1;
    	if (currentROId != null)
    	{
    		try{
    			rootId=Integer.parseInt(currentROId);
    		}
    		catch(Exception e)
    		{
    			
    		}
    	}
    	
    	RandomIdGenerator clientIdGenerator = Server.getInstance().getClientIdGenerator();
    	
    	int roId = -1;
    	if (rootId > 0)
    		roId = clientIdGenerator.tryToGetId(rootId);
    	if (roId <= 0)
    		roId = clientIdGenerator.getNextId();
    	return roId+"";
    }

    /**
     * Only an id that parses as a non-negative int is released, zero included. A non-numeric id is
     * ignored without any error.
     */
    public void releaseSessionId(String sessionId)
    {
    	int roId = -1;
    	try{
    		roId=Integer.parseInt(sessionId);
    	}
    	catch(Exception e)
    	{
    		
    	}

		if (roId >= 0)
			Server.getInstance().getClientIdGenerator().releaseId(roId);
    }
    
    /**
     * Returns null when no session is stored under the id.
     */
    public IHTTPStreamerSession getSession(String sessionId)
    {
    	IHTTPStreamerSession httpRequestObj = null;
    	synchronized(sessions)
    	{
    		httpRequestObj = sessions.get(sessionId);
    	}
    	return httpRequestObj;
    }

    /**
     * Releases the id to the generator even when no session was stored under it. Returns the
     * removed session, or null.
     */
    public IHTTPStreamerSession removeSession(String sessionId)
    {
    	IHTTPStreamerSession httpRequestObj = null;
    	synchronized(sessions)
    	{
    		httpRequestObj = sessions.remove(sessionId);
    	}
    	releaseSessionId(sessionId);
    	return httpRequestObj;
    }
    
    /**
     * Looks up the session by its current id; the result is whatever was stored under that id,
     * which may be a different object from the argument, or null.
     */
    public IHTTPStreamerSession removeSession(IHTTPStreamerSession httpSession)
    {
    	IHTTPStreamerSession httpStreamerSession = null;

    	synchronized(sessions)
    	{
    		httpStreamerSession = sessions.remove(httpSession.getSessionId());
    	}
    	releaseSessionId(httpSession.getSessionId());
    	return httpStreamerSession;
    }

    /**
     * Sets the virtual host and stores the session under the same lock, so readers of the map
     * never see the session without its host. This does not call notifySessionCreate; callers do
     * that as a separate step. Returns the argument.
     */
    public IHTTPStreamerSession addSession(IHTTPStreamerSession httpSession)
    {
    	synchronized(sessions)
    	{
    		httpSession.setVHost(vHost);
    		sessions.put(httpSession.getSessionId(), httpSession);
    	}
    	return httpSession;
    }
    
    public IVHost getVHost() {
		return vHost;
	}
    
    public void addSessionListener(IHTTPStreamerSessionNotify listener)
    {
    	synchronized(sessionListeners)
    	{
    		sessionListeners.add(listener);
    	}
    }

    public void removeSessionListener(IHTTPStreamerSessionNotify listener)
    {
    	synchronized(sessionListeners)
    	{
    		sessionListeners.remove(listener);
    	}
    }

    /**
     * Copies the listeners under the lock and calls them without it, so a listener may add or
     * remove listeners during its callback. An exception from a listener is not caught here and
     * stops the remaining listeners from being called.
     */
    public void notifySessionCreate(IHTTPStreamerSession httpSession)
    {
		ArrayList<IHTTPStreamerSessionNotify> listeners = null;
    	
    	synchronized(sessionListeners)
    	{
    		listeners = new ArrayList<IHTTPStreamerSessionNotify>(sessionListeners);
    	}

    	for(IHTTPStreamerSessionNotify listener : listeners)
    	{
    		listener.onHTTPStreamerSessionCreate(httpSession);
    	}    	
    }

    /**
     * Uses the same copy-then-call pattern; checkTimeout wraps its call to this method so that a
     * throwing listener is logged there.
     */
    public void notifySessionDestroy(IHTTPStreamerSession httpSession)
    {
		ArrayList<IHTTPStreamerSessionNotify> listeners = null;
    	
    	synchronized(sessionListeners)
    	{
    		listeners = new ArrayList<IHTTPStreamerSessionNotify>(sessionListeners);
    	}

    	for(IHTTPStreamerSessionNotify listener : listeners)
    	{
    		listener.onHTTPStreamerSessionDestroy(httpSession);
    	}    	
    }
}
