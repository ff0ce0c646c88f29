/*
 * Keeps a virtual host's RTP sessions in a map keyed by session id, along with listeners that are
 * told when sessions are created or destroyed. Ids come from the server-wide client id generator
 * and are returned to it when a session is removed. The map and the listener list are each guarded
 * by their own monitor. Notification works on a copy of the listener list, and the two-argument
 * notify methods also call the application's module functions, logging each failure separately.
 */
package com.lanteza.wms.rtp.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.vhost.IVHost;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RTPSessions
{
	private Map<String, RTPSession> sessions = new HashMap<String, RTPSession>();
	private IVHost vHost = null;

	private List<IRTPSessionNotify> sessionListeners = new ArrayList<IRTPSessionNotify>();

	public RTPSessions(IVHost vHost)
	{
		this.vHost = vHost;
	}

	public String getNextSessionId()
	{
        // Turns the generator's numeric id into a decimal string, and releaseSessionId parses it
        // back.
        return Server.getInstance().getClientIdGenerator().getNextId()+"";
	}

	public List<String> getSessionIds()
	{
		List<String> keys = new ArrayList<String>();
		synchronized(sessions)
        {
			keys.addAll(sessions.keySet());
        }
		return keys;
	}
	
	/**
	 * Strings that do not parse, or that parse to a negative number, are ignored. For example,
	 * "17" releases id 17, while "abc" releases nothing.
	 */
	public void releaseSessionId(String sessionIdStr)
	{
		int sessionId = -1;
		try{sessionId = Integer.parseInt(sessionIdStr);}
		catch(Exception e){}
		if(sessionId >= 0)
			Server.getInstance().getClientIdGenerator().releaseId(sessionId);		
	}

	public RTPSession getSession(String clientId)
	{
		RTPSession session = null;
		synchronized(sessions)
		{
			session = sessions.get(clientId);
		}
		return session;
	}

	public RTPSession removeSession(String clientId)
	{
		RTPSession s = null;
		synchronized(sessions)
		{
			s = sessions.remove(clientId);
		}
		// The id is released even when no session was stored under it.
		releaseSessionId(clientId);
		return s;
	}

	public RTPSession removeSession(RTPSession session)
	{
		RTPSession s = null;
		synchronized(sessions)
		{
			s = sessions.remove(session.getSessionId());
		}
		releaseSessionId(session.getSessionId());
		return s;
	}
	
	/**
	 * Adding a session whose id is already present replaces the earlier entry in the map.
	 */
	public RTPSession addSession(RTPSession session)
	{
		synchronized(sessions)
		{
			session.setVHost(vHost);
			sessions.put(session.getSessionId(), session);
		}
		return session;
	}

	public IVHost getVHost()
	{
		return vHost;
	}

	public void addSessionListener(IRTPSessionNotify sessionNotify)
	{
		synchronized(sessionListeners)
		{
			sessionListeners.add(sessionNotify);
		}
	}

	public void removeSessionListener(IRTPSessionNotify sessionNotify)
	{
		synchronized(sessionListeners)
		{
			sessionListeners.remove(sessionNotify);
		}
	}	

	public void notifySessionCreate(IApplicationInstance appInstance, RTPSession session)
	{
		// Listener and module callbacks sit in separate try blocks, so a failing listener does not
		// stop the module callback. A null appInstance ends up as a logged exception.
		try
		{
			notifySessionCreate(session);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPSessions.class).error(FileChunk.substring(818 / 165, "") + e.toString());
		}
		try
		{
			appInstance.getModFunctions().onRTPSessionCreate(session);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPSessions.class).error(Base64.subSequence("", 427 / 74) + e.toString());
		}
	}

	public void notifySessionDestroy(IApplicationInstance appInstance, RTPSession session)
	{
		try
		{
			notifySessionDestroy(session);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPSessions.class).error(FileChunk.substring(55 - -29, "") + e.toString());
		}
		try
		{
			appInstance.getModFunctions().onRTPSessionDestroy(session);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPSessions.class).error(Base64.subSequence("", 29 - 49) + e.toString());
		}
	}

	public void notifySessionCreate(RTPSession session)
	{
		ArrayList<IRTPSessionNotify> listeners = null;

		synchronized(sessionListeners)
		{
			// The copy lets listeners add or remove listeners during a callback without disturbing
			// the loop, and the listener lock is not held while callbacks run.
			listeners = new ArrayList<IRTPSessionNotify>(sessionListeners);
		}

		for (IRTPSessionNotify sessionListener : listeners)
			sessionListener.onRTPSessionCreate(session);
	}

	public void notifySessionDestroy(RTPSession session)
	{
		ArrayList<IRTPSessionNotify> listeners = null;

		synchronized(sessionListeners)
		{
			listeners = new ArrayList<IRTPSessionNotify>(sessionListeners);
		}

		for (IRTPSessionNotify sessionListener : listeners)
			sessionListener.onRTPSessionDestroy(session);
	}
}
