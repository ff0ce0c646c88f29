package com.lanteza.wms.transcoder.model;

/**
 * The state that every encode of a transcoder session (one destination) has: its name and the lock that guards it.
 */
public abstract class TranscoderSessionEncodeBase
{
	private String name = null;
	protected Object lock = new Object();

	public TranscoderSessionEncodeBase(String name)
	{
		this.name = name;
	}

	public String getName()
	{
		return name;
	}

	public Object getLock()
	{
		return lock;
	}

	/**
	 * Replaces the monitor that subclass accessors lock on. A thread already inside keeps the old
	 * monitor.
	 */
	public void setLock(Object lock)
	{
		this.lock = lock;
	}
}
