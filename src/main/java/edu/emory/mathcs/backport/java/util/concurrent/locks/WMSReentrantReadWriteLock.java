package edu.emory.mathcs.backport.java.util.concurrent.locks;

import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * @class WMSReentrantReadWriteLock
 * The JDK's reentrant read/write lock as a WMSReadWriteLock.
 */
public class WMSReentrantReadWriteLock extends ReentrantReadWriteLock implements WMSReadWriteLock
{
	private static final long serialVersionUID = 1L;

	public WMSReentrantReadWriteLock()
	{
		// Non-fair ordering, as the no-argument constructor gives.
		super();
	}
}
