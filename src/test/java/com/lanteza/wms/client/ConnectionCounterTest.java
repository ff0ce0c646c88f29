/*
 * Exercises the connection bookkeeping around clients: the simple counter's totals, one-time grab
 * and release of a connection holder, a licence counter that refuses without licence data, cloning
 * of properties, and how a Client queues request data and hands a worker to its vhost's thread
 * pool. Each test builds its own objects, so no state is shared between them.
 */
package com.lanteza.wms.client;

import static org.junit.Assert.*;

import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.ThreadPool;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.mina.common.ByteBuffer;

import org.junit.Test;

public class ConnectionCounterTest
{
	@Test
	public void countsAcceptRejectAndDisconnect()
	{
		ConnectionCounterSimple counter = new ConnectionCounterSimple();
		ConnectionHolder accepted = new ConnectionHolder(null);
		ConnectionHolder rejected = new ConnectionHolder(null);
		long now = System.currentTimeMillis();

		counter.incrementAccept(accepted, new Date(), now);
		counter.incrementReject(rejected, 1, new Date(), now);
		assertEquals(2, counter.getTotal());
		assertEquals(1, counter.getTotalAccepted());
		assertEquals(1, counter.getTotalRejected());
		// Only the accept raises the current count; the reject adds to the totals but not to the
		// current value.
		assertEquals(1, counter.getCurrent());
		// The stamp kept for reason 1 is the now value passed to incrementReject.
		assertEquals(now, counter.getLastConnectRejectedByReasonStamp(1));

		counter.decrement(accepted, true, new Date(), now);
		assertEquals(0, counter.getCurrent());
	}

	@Test
	public void holderIsCountedAndReleasedOnce()
	{
		ConnectionHolder holder = new ConnectionHolder(null);
		assertTrue(holder.grabConnection(true));
		// A holder is counted once, so a second grab reports false.
		assertFalse(holder.grabConnection(true));
		// The first release gives both flags true; a second release finds nothing to release and
		// gives both false.
		assertArrayEquals(new boolean[] {true, true}, holder.releaseConnection());
		assertArrayEquals(new boolean[] {false, false}, holder.releaseConnection());
	}

	@Test
	public void licenceCounterRefusesWithoutLicenceData()
	{
		// MediaStreamBase.sinfo holds no licence data: the counter gets no key and counts nothing
		LicenseCounter counter = new LicenseCounter(1);
		LicenseHolder holder = new LicenseHolder();
		try
		{
			counter.incrementAccept(holder, new Date(), System.currentTimeMillis(), ModuleConnect.lc.clone());
			fail("accepted without licence data");
		}
		catch (NullPointerException e)
		{
		}
		// The failed accept must leave no trace: nothing accepted, nothing current, and the holder
		// not valid.
		assertEquals(0, counter.getTotalAccepted());
		assertEquals(0, counter.getCurrent());
		assertFalse(holder.isValid());
	}

	@Test
	public void propertiesWithNullValueAreCloned()
	{
		WMSProperties props = new WMSProperties();
		// The copy must equal the source including the entry whose value is null.
		props.setProperty("unset", null);
		props.setProperty("name", "value");
		WMSProperties copy = new WMSProperties();
		WMSProperties.cloneProperties(props, copy);
		assertEquals(props, copy);
	}

	@Test
	public void clientQueuesRequestDataForItsWorker()
	{
		final List<Runnable> executed = new ArrayList<Runnable>();
		// Overrides execute to record the command instead of running it, so the queued request
		// data stays in the client for the test to pull.
		final ThreadPool pool = new ThreadPool(null, "test")
		{
			public void execute(Runnable command)
			{
				executed.add(command);
			}
		};
		// The dynamic proxy answers getThreadPool with the recording pool, any int-returning
		// method with 0 (a null there could not be unboxed), and everything else with null.
		IVHost vhost = (IVHost)Proxy.newProxyInstance(IVHost.class.getClassLoader(), new Class[] {IVHost.class}, (proxy, method, args) ->
			method.getName().equals("getThreadPool") ? pool : method.getReturnType() == int.class ? Integer.valueOf(0) : null);
		Client client = new Client(vhost, 1);

		ByteBuffer bytes = ByteBuffer.wrap(new byte[] {3});
		client.addRequestData(bytes, 1, 0, null);
		assertEquals(1, client.getRequestDataSize());
		// Adding data queues it and submits one worker to the pool.
		assertEquals(1, executed.size());
		// The queue hands back the same ByteBuffer object, then null once empty, which is the case
		// that makes ClientWorker.run stop.
		assertSame(bytes, client.getNextRequestData().getRequestBytes());
		assertNull(client.getNextRequestData());
	}
}
