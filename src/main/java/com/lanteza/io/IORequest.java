package com.lanteza.io;

/**
 * @class IORequest
 * Runs its target's I/O on a scheduler thread. Waiters synchronize on the request and
 * are woken (notifyAll) when it goes back to idle.
 */
public class IORequest implements IIORequest, Runnable
{
	private IIOTarget target = null;
	private int state = STATE_IDLE;

	public IORequest(IIOTarget target)
	{
		this.target = target;
	}

	public synchronized int getState()
	{
		return state;
	}

	public synchronized void setState(int state)
	{
		this.state = state;
		// Only a return to idle wakes waiters.
		if (state == STATE_IDLE)
			notifyAll();
	}

	public void run()
	{
		setState(STATE_EXECUTING);
		try
		{
			target.executeIORequest();
		}
		finally
		{
			// Runs in finally, so a target that throws still returns to idle and wakes its
			// waiters.
			setState(STATE_IDLE);
		}
	}
}
