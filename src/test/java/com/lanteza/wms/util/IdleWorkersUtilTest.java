/*
 * Checks that IdleWorkersUtil calls onIdle on a client registered before start(), with two workers
 * polling every 10 ms, and stops calling it once the client is unregistered. A latch waits for six
 * calls, then the call count must stay the same across 100 ms.
 */
package com.lanteza.wms.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;

public class IdleWorkersUtilTest
{
	@Test
	public void clientsRegisteredBeforeStartGetIdleCallsUntilUnregistered() throws Exception
	{
		IdleWorkersUtil workers = new IdleWorkersUtil();
		workers.setWorkerCount(2);
		workers.setPollFreq(10);
		workers.setMinimumWaitTime(1);

		final CountDownLatch called = new CountDownLatch(6);
		final AtomicInteger calls = new AtomicInteger();
		IIdleNotify client = new IIdleNotify()
		{
			public void onIdle(long lastCheckTime)
			{
				calls.incrementAndGet();
				called.countDown();
			}
		};
		workers.registerIdleClient(client);
		workers.start();
		try
		{
			assertTrue(called.await(5, TimeUnit.SECONDS));
			workers.unregisterIdleClient(client);
			// Lets a call that was already running when the client was unregistered finish before
			// the count is taken.
			Thread.sleep(50);
			int after = calls.get();
			Thread.sleep(100);
			assertEquals(after, calls.get());
		}
		finally
		{
			// Stops the worker threads even when an assertion fails or the wait times out.
			workers.halt();
		}
	}
}
