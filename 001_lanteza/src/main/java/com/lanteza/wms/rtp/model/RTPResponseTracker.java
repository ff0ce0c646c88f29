package com.lanteza.wms.rtp.model;

import java.util.HashMap;
import java.util.Map;

/**
 * Follows the bytes of one RTSP response (interleaved RTP) through the session's write queue:
 * total size, bytes still to be written, pending write requests, send and complete times,
 * and whatever the player attached to it (putInfo/getInfo).
 */
public class RTPResponseTracker
{
	private long size = 0;
	private long remaining = 0;
	private int packetCount = 0;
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
