/*
 * Keeps a registry, shared across the process, that groups network sessions by stream name. Both
 * static methods lock the map of the single shared instance, so additions and removals from
 * different threads do not interleave, and each one logs the list size after its change.
 */
package com.lanteza.wms.mediacaster.rtp;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.mina.common.IoSession;

public class RTPSessionDescriptionDataProviderBasicRTSPSingleton
{
	public static RTPSessionDescriptionDataProviderBasicRTSPSingleton instance = new RTPSessionDescriptionDataProviderBasicRTSPSingleton();
	/**
	 * A stream name maps to its sessions; the same session can be added more than once.
	 */
	private Map<String, List<IoSession>> sessions = new HashMap<String, List<IoSession>>();
	
	public static void addSession(String streamName,IoSession session)
	{	
		synchronized(instance.sessions)
		{
			List<IoSession> sessionList = instance.sessions.get(streamName);
			if (sessionList == null)
			{
				sessionList = new ArrayList<IoSession>();
				instance.sessions.put(streamName, sessionList);
			}
			sessionList.add(session);
			
			WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPSingleton.class).info(Base64.subSequence("", 1 - -59)+streamName+Base64.subSequence("", 2 + 54)+sessionList.size());
		}
	}

	/**
	 * Removes one occurrence of the session; for an unknown stream name it registers an empty
	 * list, so that name then stays as a key.
	 */
	public static void removeSession(String streamName,IoSession session)
	{	
		synchronized(instance.sessions)
		{
			List<IoSession> sessionList = instance.sessions.get(streamName);
			if (sessionList == null)
			{
				sessionList = new ArrayList<IoSession>();
				instance.sessions.put(streamName, sessionList);
			}
			// Is false when the session was not in the list; the result is included in the log
			// line.
			boolean isRemoved = sessionList.remove(session);
			
			WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPSingleton.class).info(FileChunk.substring(35 * 59, "")+streamName+Base64.subSequence("", 88 + 93)+sessionList.size()+ ""+isRemoved);
		}
	}
}
