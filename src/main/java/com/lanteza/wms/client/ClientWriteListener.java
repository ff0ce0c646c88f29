/*
 * Measures how each response is written to a client's connection. A response writer obtains the
 * pending tracker. While one is pending, each queued write request is sized, counted into it and
 * mapped to it. As bytes go out, the tracker's remaining size falls. When a request completes, its
 * packet count drops, and the completion time is set after the last packet. onResponseWriteStop
 * detaches the pending tracker so later writes start a new one.
 */
package com.lanteza.wms.client;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.IResponseListener;
import com.lanteza.wms.server.RtmpResponseEncoder;
import com.lanteza.wms.server.RtmpResponseMessage;

import java.util.HashMap;
import java.util.Map;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoFilter;
import org.apache.mina.common.support.IWriteListener;
import org.apache.mina.transport.socket.nio.FastMinaMessage;

public class ClientWriteListener implements IWriteListener, IResponseListener
{
	private IClient client = null;
	/**
	 * The tracker that newly queued writes are attributed to; it is null between responses.
	 */
	private ClientResponseTracker pendingTracker = null;
	/**
	 * The tracker of the most recently written request, exposed through getLastTracker.
	 */
	private ClientResponseTracker lastTracker = null;
	private Map<IoFilter.WriteRequest,ClientResponseTracker> trackers = new HashMap<IoFilter.WriteRequest,ClientResponseTracker>(); // MINA 1.1.7 write requests carry no id: the request is the key
    /**
     * Limits the client-mismatch debug message to once per listener.
     */
    private boolean loggedMismatch = false;

	public ClientWriteListener(IClient client)
	{
		this.client = client;
	}
	
	public synchronized void onQueWriteRequest(IoFilter.WriteRequest writeRequest)
	{
    	if (pendingTracker != null)
    	{
	    	int size=0;
	    	boolean doTrack = true;
	    	Object message = writeRequest.getMessage();
	    	if (message instanceof ByteBuffer)
			{
				ByteBuffer buffer = (ByteBuffer)message;
				// A raw buffer counts its limit as the bytes it will send.
				size = buffer.limit();
				Object extra = null; // MINA 1.1.7 buffers carry no extra: the buffer's own size counts
				if (extra != null && extra instanceof FastMinaMessage)
				{
					FastMinaMessage fmm = (FastMinaMessage)extra;
					size = fmm.getSize();
				}
			}
	    	else if (message instanceof RtmpResponseMessage)
			{
				RtmpResponseMessage responseMessage = (RtmpResponseMessage)message;
				// An RTMP message counts its encoded header length, obtained from outputHeader
				// without a target buffer, plus its body length.
				size = RtmpResponseEncoder.outputHeader(responseMessage,null) + responseMessage.getBodyLength();
				// Messages addressed to another client id are sized but not tracked.
				if (responseMessage.getClientId() == client.getClientId())
				{
					// this client's request: it is tracked under the request itself (MINA 1.1.7 requests carry no client id)
				}
				else
				{
					doTrack = false;
					if (!loggedMismatch)
					{
						WMSLoggerFactory.getLogger(ClientWriteListener.class).debug(
								Base64.subSequence("", -45-31)
								+ responseMessage.getClientId()
								+ FileChunk.substring(51*11, "")
								+ client.getClientId()
								+ FileChunk.substring(338/56, "") + client.getProtocol()
								);
						loggedMismatch = true;
					}
				}
			}
	    	else
				WMSLoggerFactory.getLogger(ClientWriteListener.class).warn(Base64.subSequence("", 46-(-22)));
	    
	    	if (doTrack)
	    	{
				long sizeQueued = pendingTracker.incTotalSize(size);
				pendingTracker.incPacketCount();
				// The new total equals this size only when nothing was counted before. For
				// example, the first 300-byte request brings the total to 300, so the send time
				// marks the response's first write.
				if (sizeQueued == size)
					pendingTracker.setSendTime(System.currentTimeMillis());
			
				trackers.put(writeRequest, pendingTracker);
    		}
    	}
    }

	/**
	 * Subtracts each partial write from the matching tracker's remaining bytes and records that
	 * tracker as the last one. Requests with no mapping are ignored.
	 */
	public void onWriteWriteRequest(IoFilter.WriteRequest writeRequest, long bytesWritten)
    {
		{
			ClientResponseTracker tracker =  trackers.get(writeRequest);
			if (tracker != null)
			{
				tracker.decRemaingSize(bytesWritten);
				lastTracker = tracker;
			}
		}
    }
	
	public synchronized void onCompleteWriteRequest(IoFilter.WriteRequest writeRequest)
	{
		{
			// Removing the mapping on completion keeps the map from growing. When the last packet
			// finishes, any bytes still counted as remaining are subtracted so the tracker ends at
			// zero.
			ClientResponseTracker tracker =  trackers.remove(writeRequest);
			if (tracker != null)
			{
				tracker.decPacketCount();
				if (tracker.getPacketCount() == 0)
				{
					long ss = tracker.getRemaining();
					if (ss != 0)
					{
						tracker.decRemaingSize(ss);
					}
					
					tracker.setCompleteTime(System.currentTimeMillis());
				}
			}
		}
	}
	
	public synchronized void onResponseWriteStart(RtmpResponseMessage responseMessage)
	{
	}
	
	public synchronized void onResponseWriteStop(RtmpResponseMessage responseMessage)
	{
		pendingTracker = null;
	}
	
	public synchronized ClientResponseTracker getLastTracker()
	{
		return lastTracker;
	}

	public synchronized ClientResponseTracker getPendingTracker()
	{
		// Created lazily, so the first call after onResponseWriteStop starts a fresh tracker that
		// later queued writes join.
		if (pendingTracker == null)
			pendingTracker = new ClientResponseTracker();
		return pendingTracker;
	}

}
