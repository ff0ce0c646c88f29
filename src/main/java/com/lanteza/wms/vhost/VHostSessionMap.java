/*
 * Tracks the I/O sessions of one virtual host, each wrapped in a holder that carries the vhost and
 * later the client, protocol type and idle checker. addSession creates the holder,
 * notifySessionOpen picks an idle checker by session type and registers it with the vhost's idle
 * workers, and removeSession drops the holder and unregisters its checker. The statistics methods
 * copy the session keys under this object's lock and compute over that copy outside it.
 */
package com.lanteza.wms.vhost;

import com.lanteza.io.FileChunk;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.util.IIdleNotify;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.mina.common.IoSession;
import org.apache.mina.common.support.BaseIoSession;

public class VHostSessionMap {
	private IVHost vhost = null;
	/**
	 * Keyed by the session object itself and guarded by this object's monitor.
	 */
	private Map<Object, VHostSessionHolder> sessionHolders = new HashMap<Object, VHostSessionHolder>();
		
	public VHostSessionMap(IVHost vhost)
	{
		this.vhost = vhost;
	}
		
	/**
	 * The session must be a BaseIoSession or the cast throws. Adding the same session again
	 * replaces its earlier holder.
	 */
	@SuppressWarnings("deprecation")
	public synchronized void addSession(Object session) 
	{
		VHostSessionHolder holder = new VHostSessionHolder();
		holder.session = (BaseIoSession)session;
		holder.vhost = vhost;
		sessionHolders.put(session, holder);
	}

	/**
	 * Unknown sessions are ignored, and unregistering happens only if notifySessionOpen had
	 * assigned a checker.
	 */
	public synchronized void removeSession(Object session) 
	{
		VHostSessionHolder holder = sessionHolders.remove(session);
		if (holder != null)
		{
			if (holder.idleNotify != null)
			{
				vhost.getIdleWorkers().unregisterIdleClient(holder.idleNotify);
			}
		}
	}

	/**
	 * Acts only when the session was added and has no checker yet. Types map to checkers as
	 * follows: 1 RTMP; 3, 32 and 33 HTTP; 34 and 38 RTSP; 16 media caster; 17 net connection; 37
	 * HTTP streamer. Any other type still records the client and protocol but gets no checker, so
	 * a later call can run again.
	 */
	public synchronized void notifySessionOpen(Object session, int sessionType, IClient client) 
	{
		VHostSessionHolder holder = sessionHolders.get(session);
		if (holder != null && holder.idleNotify == null)
		{
			IIdleNotify idleNotify = null;
			
			switch(sessionType)
			{
				case 1:
					idleNotify = new VHostSessionIdleRTMP(holder);
					break;
				case 3:
				case 32:
				case 33:
					idleNotify = new VHostSessionIdleHTTP(holder);
					break;				
				case 34:
				case 38:
					idleNotify = new VHostSessionIdleRTSP(holder);
					break;
				case 16:
					idleNotify = new VHostSessionIdleMediaCaster(holder);
					break;
				case 17:
					idleNotify = new VHostSessionIdleNetConnection(holder);
					break;
				case 37:
					idleNotify = new VHostSessionIdleHTTPStreamer(holder);
					break;
			} 
			
			// The fields are written while the holder's own lock is also held, so code
			// synchronizing on the holder sees all three together.
			synchronized (holder) 
			{			
				// The cast requires a Client implementation; a null client passes the cast.
				holder.client = (Client)client;
				holder.protocol = sessionType;
				holder.idleNotify = idleNotify;
			}
			
			if (idleNotify != null)
			{
				// The checker is registered only after the holder is fully filled in.
				vhost.getIdleWorkers().registerIdleClient(idleNotify);
			}
		}
	}

	public synchronized List<Object> getSessions() 
	{
		return new ArrayList<Object>(sessionHolders.keySet());
	}	
	
	/**
	 * Returns the largest pending write byte count of any session, or 0 when there are none. For
	 * example, sizes 0, 4096 and 1024 give 4096.
	 */
	public long getScheduledWriteMaxSessionBytes()
	{
		long maxSize = 0;
		
		List<IoSession> sessionArray = null;
		
		synchronized(this)
		{
			// The raw copy relies on every key being an IoSession, which the BaseIoSession cast in
			// addSession ensures.
			sessionArray = new ArrayList(sessionHolders.keySet());
		}
		
		if (sessionArray != null)
		{
			for(IoSession session : sessionArray)
			{
				int sessionSize = session.getScheduledWriteBytes();
				if (sessionSize > maxSize)
				{
					maxSize = sessionSize;
				}
			}
		}
		return maxSize;
	}	
	
	/**
	 * Returns the client id of the session with the most pending write bytes. Because the
	 * comparison is strict, the first such session in iteration order wins a tie. The result is 0
	 * when no session has pending bytes or the largest one has no session info.
	 */
	public int getScheduledWriteMaxSessionClientId()
	{
		int clientId = 0;
		long maxSize = 0;
		
		List<IoSession> sessionArray = null;
		
		synchronized(this)
		{
			sessionArray = new ArrayList(sessionHolders.keySet());
		}
		
		if (sessionArray != null)
		{
			for(IoSession session : sessionArray)
			{
				int sessionSize = session.getScheduledWriteBytes();
				if (sessionSize > maxSize)
				{
					RtmpSessionInfo phoneIO = (RtmpSessionInfo)session.getAttribute(FileChunk.substring(96 - 45, ""));
					if (phoneIO != null)
						clientId = phoneIO.getClientId();
					else
						clientId = 0;
					maxSize = sessionSize;
				}
			}
		}
		return clientId;
	}	
	
	public long getScheduledReadMaxSessionBytes()
	{
		long maxSize = 0;
		
		List<IoSession> sessionArray = null;
		
		synchronized(this)
		{
			sessionArray = new ArrayList(sessionHolders.keySet());
		}
		
		if (sessionArray != null)
		{
			for(IoSession session : sessionArray)
			{
				long sessionSize = session.getScheduledWriteBytes();
				if (sessionSize > maxSize)
				{
					maxSize = sessionSize;
				}
			}
		}
		return maxSize;
	}	
	
	/**
	 * Counts sessions with at least one pending write request, not the requests themselves.
	 */
	public long getScheduledWriteSessions()
	{
		long count = 0;
		
		List<IoSession> sessionArray = null;
		
		synchronized(this)
		{
			sessionArray = new ArrayList(sessionHolders.keySet());
		}
		
		if (sessionArray != null)
		{
			for(IoSession session : sessionArray)
			{
				int sessionCount = session.getScheduledWriteRequests();
				if (sessionCount > 0)
					count++;
			}
		}
		return count;
	}
	
	/**
	 * Sums pending write requests over the snapshot, accumulating the int counts into a long
	 * total.
	 */
	public long getScheduledWriteRequests()
	{
		long total = 0;
		
		List<IoSession> sessionArray = null;
		
		synchronized(this)
		{
			sessionArray = new ArrayList(sessionHolders.keySet());
		}
		
		if (sessionArray != null)
		{
			for(IoSession session : sessionArray)
			{
				total += session.getScheduledWriteRequests();
			}
		}
		return total;
	}	
	
	/**
	 * Sums pending write bytes over the snapshot; sessions added or removed after the copy is
	 * taken are not reflected.
	 */
	public long getScheduledWriteBytes()
	{
		long totalSize = 0;
		
		List<IoSession> sessionArray = null;
		
		synchronized(this)
		{
			sessionArray = new ArrayList(sessionHolders.keySet());
		}
		
		if (sessionArray != null)
		{
			for(IoSession session : sessionArray)
			{
				totalSize += session.getScheduledWriteBytes();
			}
		}
		return totalSize;
	}

	public long getWaitingReadBytes()
	{
		long totalSize = 0;
		
		List<IoSession> sessionArray = null;
		
		synchronized(this)
		{
			sessionArray = new ArrayList(sessionHolders.keySet());
		}
		
		if (sessionArray != null)
		{
			for(IoSession session : sessionArray)
			{
				totalSize += session.getScheduledWriteBytes();
			}
		}
		return totalSize;
	}

	
}
