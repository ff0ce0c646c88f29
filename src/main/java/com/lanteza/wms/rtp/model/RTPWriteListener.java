/*
 * Follows the bytes of a response through MINA's write queue by linking each queued write request
 * to an RTPResponseTracker. A caller first gets the pending tracker from getPendingTracker. Writes
 * queued after that are counted against it until onResponseWriteStop clears it. Write and
 * completion callbacks then reduce the tracker's remaining size and packet count until it records
 * a completion time. All methods share one monitor, and unhook clears every reference, so later
 * callbacks find nothing to update.
 */
package com.lanteza.wms.rtp.model;

import com.lanteza.io.FileChunk;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.IResponseListener;
import com.lanteza.wms.server.RtmpResponseMessage;

import java.util.HashMap;
import java.util.Map;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoFilter;
import org.apache.mina.common.support.IWriteListener;

public class RTPWriteListener implements IWriteListener, IResponseListener
{
	private RTPSession session = null;
	private RTPResponseTracker pendingTracker = null;
	private RTPResponseTracker lastTracker = null;
	private Map<IoFilter.WriteRequest,RTPResponseTracker> trackers = new HashMap<IoFilter.WriteRequest,RTPResponseTracker>();
	private boolean active = false;
	
	public RTPWriteListener(RTPSession session)
	{
		this.session = session;
	}
	
	synchronized public void unhook()
	{
		this.session = null;
		pendingTracker = null;
		lastTracker = null;
		trackers.clear();
	}

	/**
	 * Writes are tracked only while a pending tracker exists. A message that is not a ByteBuffer
	 * is logged and counted as a packet of size 0. The send time is stamped when the value
	 * incTotalSize returns equals the size just added.
	 */
	synchronized public void onQueWriteRequest(IoFilter.WriteRequest request)
	{
		if (pendingTracker == null)
		{
			return;
		}
		
		boolean active = true;
		int size = 0;
		Object msg = request.getMessage();
		
		if(msg instanceof ByteBuffer)
		{
			active = true;
			size = ((ByteBuffer)msg).limit();
		}
		else
		{
			WMSLoggerFactory.getLogger(null).warn(FileChunk.substring(26 - 27, ""));
		}
		
		if (active == false)
			return;

		long remaingSize = pendingTracker.incTotalSize(size);
		pendingTracker.incPacketCount();

		if (remaingSize == size)
			pendingTracker.setSendTime(System.currentTimeMillis());

		trackers.put(request, pendingTracker);

	}
	
	/**
	 * Lowers the linked tracker's remaining size by the bytes written and remembers that tracker
	 * as the last one touched. Requests with no tracker are ignored.
	 */
	synchronized public void onWriteWriteRequest(IoFilter.WriteRequest request, long size)
	{
		IoFilter.WriteRequest writeId = request;

		if (writeId == null)
			return;

		RTPResponseTracker tracker = trackers.get(writeId);
		if (tracker == null)
			return;

		tracker.decRemaingSize(size);
		lastTracker = tracker;
	}

	synchronized public void onCompleteWriteRequest(IoFilter.WriteRequest request)
	{
		IoFilter.WriteRequest writeId = request;

		if (writeId == null)
			return;

		// Removing the entry means each request can complete its tracker only once. When the
		// packet count reaches zero, any bytes still counted as remaining are cleared before the
		// completion time is set.
		RTPResponseTracker tracker = trackers.remove(writeId);
		if (tracker == null)
			return;

		tracker.decPacketCount();

		if (tracker.getPacketCount() == 0)
		{
			long remaingSize = tracker.getRemaining();
			if (remaingSize != 0)
				tracker.decRemaingSize(remaingSize);

			tracker.setCompleteTime(System.currentTimeMillis());
		}
	}

	synchronized public void onResponseWriteStart(RtmpResponseMessage response)
	{
	}

	synchronized public void onResponseWriteStop(RtmpResponseMessage response)
	{
		pendingTracker = null;
	}

	synchronized public RTPResponseTracker getLastTracker()
	{
		return lastTracker;
	}

	/**
	 * Created on first use, so every call returns the same tracker until onResponseWriteStop or
	 * unhook clears it.
	 */
	synchronized public RTPResponseTracker getPendingTracker()
	{
		if (pendingTracker == null)
			pendingTracker = new RTPResponseTracker();

		return pendingTracker;
	}

	
}
