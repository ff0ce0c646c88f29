package com.lanteza.io;

/**
 * @class IIORequest
 * An I/O request that the IOScheduler queues; state 0 = idle, 1 = queued, 2 = executing.
 */
public interface IIORequest
{
	/**
	 * IORequest wakes waiters only when the state goes back to idle.
	 */
	public static final int STATE_IDLE = 0;
	public static final int STATE_QUEUED = 1;
	public static final int STATE_EXECUTING = 2;

	public int getState();
	public void setState(int state);
}
