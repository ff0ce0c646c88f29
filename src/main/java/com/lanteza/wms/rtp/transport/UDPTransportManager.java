/*
 * Hands out pooled MINA unicast acceptors and connectors in round-robin order, creating each pool
 * entry lazily for the vhost set by init. Closing sessions is deferred: killSession only queues a
 * session, and doIdle closes everything queued so far. The unicast processor counts set how many
 * pool entries rotate, while the multicast counts are only stored and reported here.
 */
package com.lanteza.wms.rtp.transport;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.vhost.IVHost;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.mina.common.IoSession;

public class UDPTransportManager
{
	private IVHost vhost = null;
	/**
	 * Caps how many acceptors get created, as getNextAcceptor wraps its index modulo this value.
	 */
	private int unicastIncomingProcessorCount = 2;
	private int unicastOutgoingProcessorCount = 4;

	private int multicastIncomingProcessorCount = 1;
	private int multicastOutgoingProcessorCount = 1;
	
	/**
	 * Guards both pools and both rotation indices.
	 */
	private Object lock = new Object();
	private List<UDPTransportUnicastAcceptor> unicastAcceptors = new ArrayList<UDPTransportUnicastAcceptor>();
	private int acceptorIndex = 0; 

	private List<UDPTransportUnicastConnector> unicastConnectors = new ArrayList<UDPTransportUnicastConnector>();
	private int connectorIndex = 0; 

	private List<IoSession> pendingKillSessions = new ArrayList<IoSession>();
	
	public UDPTransportManager()
	{
		super();
	}
	
	/**
	 * Must run before the first getNextAcceptor or getNextConnector call, since new pool entries
	 * are built for this vhost.
	 */
	public void init(IVHost vhost)
	{
		this.vhost = vhost;
	}
	
	public void killSession(IoSession session)
	{
		synchronized(pendingKillSessions)
		{
			pendingKillSessions.add(session);
		}
	}
	
	/**
	 * The queue is swapped out under its lock and sessions are closed outside it, so killSession
	 * never waits on a close; a failing close is ignored and the rest continue.
	 */
	public void doIdle()
	{
		List<IoSession> killList = new ArrayList<IoSession>();
		
		synchronized(pendingKillSessions)
		{
			killList.addAll(pendingKillSessions);
			pendingKillSessions.clear();
		}
		
		Iterator<IoSession> iter = killList.iterator();
		while(iter.hasNext())
		{
			try
			{
				IoSession session = iter.next();
				session.close();
			}
			catch (Exception e)
			{				  
			}
		}
		
		killList.clear();
		
	}
	
	// Round-robin over the acceptor pool, creating acceptors lazily
	public UDPTransportUnicastAcceptor getNextAcceptor()
	{
		UDPTransportUnicastAcceptor ret = null;
		synchronized(lock)
		{
			// With the default count of 2, the first call adds acceptor 0 and sets the index to 1,
			// the second adds acceptor 1 and wraps to 0, and the third reuses acceptor 0.
			if (acceptorIndex >= unicastAcceptors.size())
			{
				unicastAcceptors.add(UDPTransportUnicastAcceptor.newInstance(vhost));
			}
			ret = unicastAcceptors.get(acceptorIndex);
			acceptorIndex = (acceptorIndex + 1) % unicastIncomingProcessorCount;
		}
		return ret;
	}
	
	
	// Round-robin over the connector pool, creating connectors lazily
	public UDPTransportUnicastConnector getNextConnector()
	{
		UDPTransportUnicastConnector ret = null;
		synchronized(lock)
		{
			// Same scheme with the outgoing count: with the default of 4, connectors 0 to 3 are
			// created and then reused in turn.
			if (connectorIndex >= unicastConnectors.size())
			{
				unicastConnectors.add(UDPTransportUnicastConnector.newInstance(vhost));
			}
			ret = unicastConnectors.get(connectorIndex);
			connectorIndex = (connectorIndex + 1) % unicastOutgoingProcessorCount;
		}
		return ret;
	}	
	
	public int getUnicastIncomingProcessorCount()
	{
		return unicastIncomingProcessorCount;
	}

	public void setUnicastIncomingProcessorCount(int unicastIncomingProcessorCount)
	{
		this.unicastIncomingProcessorCount = unicastIncomingProcessorCount;
	}

	public int getUnicastOutgoingProcessorCount()
	{
		return unicastOutgoingProcessorCount;
	}

	public void setUnicastOutgoingProcessorCount(int unicastOutgoingProcessorCount)
	{
		this.unicastOutgoingProcessorCount = unicastOutgoingProcessorCount;
	}

	public int getMulticastIncomingProcessorCount()
	{
		return multicastIncomingProcessorCount;
	}

	public void setMulticastIncomingProcessorCount(int multicastIncomingProcessorCount)
	{
		this.multicastIncomingProcessorCount = multicastIncomingProcessorCount;
	}

	public int getMulticastOutgoingProcessorCount()
	{
		return multicastOutgoingProcessorCount;
	}

	public void setMulticastOutgoingProcessorCount(int multicastOutgoingProcessorCount)
	{
		this.multicastOutgoingProcessorCount = multicastOutgoingProcessorCount;
	}

	@Override
	public String toString()
	{
		// Builds a one-line summary of all four processor counts, each prefixed by its own label.
		StringBuffer sb = new StringBuffer();
		sb.append(Base64.subSequence("", 49 * 39));
		sb.append(FileChunk.substring(487 / 71, "")+unicastIncomingProcessorCount+"");
		sb.append(Base64.subSequence("", -18 - 37)+unicastOutgoingProcessorCount+"");
		sb.append(FileChunk.substring(57 * 45, "")+multicastIncomingProcessorCount+"");
		sb.append(Base64.subSequence("", 910 / 184)+multicastOutgoingProcessorCount+"");
		sb.append("");

		return sb.toString();
	}
}
