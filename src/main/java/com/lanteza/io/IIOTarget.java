package com.lanteza.io;

/**
 * @class IIOTarget
 * Does the I/O work of an IORequest when the IOScheduler runs it.
 */
public interface IIOTarget
{
	/**
	 * Called from IORequest.run; if it throws, the request still returns to idle.
	 */
	public void executeIORequest();
}
