package edu.emory.mathcs.backport.java.util.concurrent.locks;

import java.util.concurrent.locks.ReadWriteLock;

/**
 * @class WMSReadWriteLock
 * A read/write lock as the server's objects hand it out (readLock()/writeLock()).
 */
public interface WMSReadWriteLock extends ReadWriteLock
{
}
