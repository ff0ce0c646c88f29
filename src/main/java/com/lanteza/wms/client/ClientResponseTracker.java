package com.lanteza.wms.client;

import java.util.HashMap;
import java.util.Map;

/**
 * ClientResponseTracker: follows the bytes of one RTMP response (or, as RTPResponseTracker, one
 * RTSP response) through the session's write queue (total size, bytes still to be written, write
 * requests pending, send and complete times) with what the players attached to it (putInfo/getInfo).
 */
public class ClientResponseTracker
{
	private long size = 0;
	/**
	 * Remaining falls as bytes are written, while size only grows, so sent is always size minus
	 * remaining.
	 */
	private long remaining = 0;
	private int packetCount = 0;
	/**
	 * -1 means the time has not been set yet.
	 */
	private long sendTime = -1;
	private long completeTime = -1;
	private Map<String, Object> info = new HashMap<String, Object>();

	/**
	 * @return bytes still to be written after adding size
	 */
	public synchronized long incTotalSize(int size)
	{
		this.size += size;
		this.remaining += size;
		// A result equal to the size just added means nothing was outstanding before, e.g. 0
		// remaining plus 300 returns 300.
		return remaining;
	}

	public synchronized void decRemaingSize(long size)
	{
		this.remaining -= size;
	}

	public synchronized long getRemaining()
	{
		return remaining;
	}

	public synchronized long getSize()
	{
		return size;
	}

	public synchronized long getSent()
	{
		return size - remaining;
	}

	public synchronized void incPacketCount()
	{
		packetCount++;
	}

	public synchronized void decPacketCount()
	{
		packetCount--;
	}

	public synchronized int getPacketCount()
	{
		return packetCount;
	}


	public synchronized void setSendTime(long sendTime)
	{
		this.sendTime = sendTime;
	}


	public synchronized void setCompleteTime(long completeTime)
	{
		this.completeTime = completeTime;
	}

	public synchronized void putInfo(String key, Object value)
	{
		info.put(key, value);
	}

	public synchronized Object getInfo(String key)
	{
		return info.get(key);
	}
}
