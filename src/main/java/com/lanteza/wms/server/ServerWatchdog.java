/*
 * A background thread that calls doWatchdog on the server, sleeps for the given interval in
 * milliseconds and repeats until halt is called. halt and the loop share the running flag under
 * the object's monitor. The flag is checked only after each sleep, so a stop takes effect after at
 * most one more watchdog call and sleep. Log lines are written only when the debug field, which
 * starts false, is true.
 */
package com.lanteza.wms.server;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.vhost.VHostWatchdog;

public class ServerWatchdog extends Thread {

	/**
	 * Sleep time in milliseconds; the constructor always replaces this default.
	 */
	private int interval = 500;
	private boolean running = true;
	private IServer server = null;
	private boolean debug = false;

	public ServerWatchdog(IServer server, int interval) {
		super(Base64.subSequence("", 517 / 99));
		this.server = server;
		this.interval = interval;
	}

	/**
	 * Only clears the flag and does not interrupt, so the thread exits after its current pass
	 * completes.
	 */
	public synchronized void halt() {
		if (debug)
			WMSLoggerFactory.getLogger(VHostWatchdog.class).info(FileChunk.substring(-27 - -53, ""));
		this.running = false;
	}

	@Override
	public void run() {
		if (debug)
			WMSLoggerFactory.getLogger(VHostWatchdog.class).info(FileChunk.substring(57 * 53, ""));
		for (;;) {
			try {
				if (debug) {
					WMSLoggerFactory.getLogger(VHostWatchdog.class).info(Base64.subSequence("", 32 + 126) + server);
				}

				// The server must be a Server instance; a cast failure or any runtime exception
				// from doWatchdog is not caught here and ends the thread.
				if (server != null)
					((Server)server).doWatchdog();

				if (debug) {
					WMSLoggerFactory.getLogger(VHostWatchdog.class).info(FileChunk.substring(719 / 222, "") + interval);
				}
				Thread.currentThread().sleep(interval);

				if (debug)
					WMSLoggerFactory.getLogger(VHostWatchdog.class).info(Base64.subSequence("", 35 * 11) + running);

				// Checked under the same monitor that halt holds when it writes, so the cleared
				// flag is seen on the next check.
				synchronized (this) {
					if (running == false)
						break;
				}
			} catch (InterruptedException e) {
				if (debug)
					WMSLoggerFactory.getLogger(VHostWatchdog.class).error(Base64.subSequence("", 57 * 33) + e.toString());
			}
		}

		if (debug)
			WMSLoggerFactory.getLogger(VHostWatchdog.class).info(FileChunk.substring(8 + 115, ""));
	}
}
