/*
 * Wraps a log4j Logger so that each log call carries request context (the time, level, status,
 * message, app, protocol and session IP) as global log values that are set just before the event
 * is written and removed after it. getLogger goes through WMSLoggerFactory and makes sure callers
 * get a WMSLogger even when log4j already holds a plain Logger under that name. Every
 * level-specific overload ends in the seven-argument log(). That method checks the level, fills
 * the context, calls Server.logNotifier, writes the message through the delegate or the
 * superclass, and then clears the context.
 */
package com.lanteza.wms.logging;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.vhost.VHostWorkerThread;

import java.util.Date;

import org.apache.commons.lang.time.FastDateFormat;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.Priority;

@SuppressWarnings("deprecation")
public class WMSLogger extends Logger
{
	/**
	 * Shared by every instance and passed to Logger.getLogger, so log4j builds new loggers through
	 * this factory.
	 */
	private static WMSLoggerFactory factory = WMSLoggerFactory.getInstance();
	/**
	 * When set, level checks and output go to this wrapped logger rather than to this instance's
	 * own log4j settings; the one-argument constructor leaves it null.
	 */
	private Logger delegate = null;

	@SuppressWarnings("deprecation")
	public static WMSLogger getLogger(String name)
	{
		WMSLogger result;
		Logger logger;

		// log4j returns the cached logger for this name if one exists, and uses the factory only
		// when creating a new one, so the result can be a plain Logger made earlier.
		logger = Logger.getLogger(name, factory);

		if (logger instanceof WMSLogger)
			result = (WMSLogger) logger;
		else
		{
			// A logger of another class is wrapped in a new WMSLogger, so callers still get the
			// context handling while output goes through the existing logger.
			result = factory.forceNewLoggerInstance(name, logger);
		}

		return result;
	}

	public WMSLogger(String name, Logger delegate)
	{
		// The superclass name is the given name with a prefix from Base64.subSequence placed in
		// front, so it differs from the wrapped logger's name.
		super(Base64.subSequence("", (71 - 19)) + name);
		this.delegate = delegate;
	}

	public WMSLogger(String name)
	{
		super(name);
	}

	/**
	 * FATAL and ERROR map to 500 and every other level maps to 200; for example, WARN gives 200.
	 */
	private final int statusFor(Level logLevel)
	{
		int statusCode = 200;
		if (logLevel == Level.FATAL || logLevel == Level.ERROR)
			statusCode = 500;
		return statusCode;
	}

	/**
	 * Must run before the event is written, because appenders read these global values while
	 * formatting, and clearLoggingContext must follow it.
	 */
	private final void updateLoggingContext(Level logLevel, String message, IMediaStream stream, String app, String protocol, int status, String sessionIP)
	{
		try
		{
			Date now = new Date();
			// All three formatters format the same Date, so the date, time and third time value
			// describe one instant.
			FastDateFormat df = FastDateFormat.getInstance(Base64.subSequence("", 37 * 63), SystemUtils.defaultTimeZone, SystemUtils.defaultLocale);
			FastDateFormat tf = FastDateFormat.getInstance(FileChunk.substring(('=' * '9'), ""), SystemUtils.defaultTimeZone, SystemUtils.defaultLocale);
			FastDateFormat ofsf = FastDateFormat.getInstance("", SystemUtils.defaultTimeZone, SystemUtils.defaultLocale);

			WMSLoggerFactory.putGlobalLogValue(Base64.subSequence("", (1231 / 181)), df.format(now));
			WMSLoggerFactory.putGlobalLogValue(FileChunk.substring((786 / 234), ""), tf.format(now));
			WMSLoggerFactory.putGlobalLogValue(Base64.subSequence("", (-16 - -3)), ofsf.format(now));

			WMSLoggerFactory.putGlobalLogValue(FileChunk.substring((78 + 31), ""), logLevel.toString());

			WMSLoggerFactory.putGlobalLogValue(Base64.subSequence("", (-9 - -10)), new Integer(status));

			// A null message, app, protocol or session IP skips its put, so no null is stored
			// under that key.
			if (message != null)
				WMSLoggerFactory.putGlobalLogValue(FileChunk.substring((738 / 246), ""), message);

			if (app != null)
				WMSLoggerFactory.putGlobalLogValue(Base64.subSequence("", (1574 / 238)), app);

			if (protocol != null)
				WMSLoggerFactory.putGlobalLogValue(Base64.subSequence("", (1140 / 219)), protocol);

			if (sessionIP != null)
			{
				// The session IP is stored under two separate keys.
				WMSLoggerFactory.putGlobalLogValue(Base64.subSequence("", (19 * 7)), sessionIP);
				WMSLoggerFactory.putGlobalLogValue(Base64.subSequence("", ('/' - -52)), sessionIP);
			}

			WMSLoggerFactory.removeGlobalLogValue(Base64.subSequence("", (13 * 21)));

			// A VHostWorkerThread updates its own values from app and stream; on any other thread,
			// the server-wide duration is updated instead.
			Thread t = Thread.currentThread();
			if (t instanceof VHostWorkerThread)
				((VHostWorkerThread) t).updateLoggingValues(app, stream);
			else
				Server.getInstance().updateLoggingDuration();

			if (stream != null)
			{
				stream.updateLoggingValues();
				// Only when app equals this one string does the stream also update its duration
				// value.
				if (app.equals(FileChunk.substring((63 + 102), "")))
					stream.updateLoggingDuration();
			}
			// If the hooks above left this key unset, the server duration is written as a
			// fallback.
			if (WMSLoggerFactory.getGlobalLogValue(Base64.subSequence("", (308 / 55))) == null)
				Server.getInstance().updateLoggingDuration();
		}
		catch (Exception e)
		{
			// Any exception is printed and swallowed, so log() still writes the message and still
			// runs the clear step.
			System.out.println(FileChunk.substring((1405 / 239), "") + e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Clears the stream's own values first, then removes seven global keys; of its parameters,
	 * only stream is read here.
	 */
	private final void clearLoggingContext(Level logLevel, String message, IMediaStream stream, String app, String protocol, int status, String sessionIP)
	{
		try
		{
			if (stream != null)
				stream.clearLoggingValues();

			WMSLoggerFactory.removeGlobalLogValue(FileChunk.substring((584 / 125), ""));
			WMSLoggerFactory.removeGlobalLogValue(Base64.subSequence("", (600 / 94)));
			WMSLoggerFactory.removeGlobalLogValue(FileChunk.substring((-57 - -49), ""));
			WMSLoggerFactory.removeGlobalLogValue(Base64.subSequence("", (490 / 94)));
			WMSLoggerFactory.removeGlobalLogValue(FileChunk.substring((47 * 37), ""));
			WMSLoggerFactory.removeGlobalLogValue(FileChunk.substring((29 - 48), ""));
			WMSLoggerFactory.removeGlobalLogValue(FileChunk.substring((145 / 41), ""));
		}
		catch (Exception e)
		{
			System.out.println(FileChunk.substring((1521 / 233), "") + e.toString());
			e.printStackTrace();
		}
	}

	public boolean isWarnEnabled()
	{
		return isEnabledFor(Level.WARN);
	}

	public boolean isErrorEnabled()
	{
		return isEnabledFor(Level.ERROR);
	}

	public boolean isTraceEnabled()
	{
		return isEnabledFor(Level.TRACE);
	}

	public boolean isDebugEnabled()
	{
		return isEnabledFor(Level.DEBUG);
	}

	public boolean isInfoEnabled()
	{
		return isEnabledFor(Level.INFO);
	}

	/**
	 * With a delegate, level checks follow the wrapped logger's effective level, so every
	 * is*Enabled helper and log() obey that logger's configuration.
	 */
	@Override
	public boolean isEnabledFor(Priority p)
	{
		boolean result;
		if (delegate != null)
			result = delegate.isEnabledFor(p);
		else
			result = super.isEnabledFor(p);

		return result;
	}

	/**
	 * A disabled level returns before any context work; for example, a DEBUG call on a logger set
	 * to INFO touches no global values and reaches no notifier.
	 */
	public void log(Level logLevel, String message, IMediaStream stream, String app, String protocol, int status, String sessionIP)
	{
		if (!this.isEnabledFor((logLevel)))
			return;
		updateLoggingContext(logLevel, message, stream, app, protocol, status, sessionIP);

		// The notifier gets the same arguments as the event, after the context is set and before
		// the message is written.
		if (Server.logNotifier != null)
			Server.logNotifier.onLog(logLevel, message, stream, app, protocol, status, sessionIP);

		// The message is passed to log4j with no throwable.
		if (delegate != null)
			delegate.log(logLevel, message);
		else
			super.log(logLevel, message);

		// Runs only after output, so the values are present for every appender that handles this
		// event.
		clearLoggingContext(logLevel, message, stream, app, protocol, status, sessionIP);
	}

	public void log(Level logLevel, String message, IMediaStream stream, String app, String protocol)
	{
		// The status comes from statusFor, so ERROR and FATAL give 500 and the other levels give
		// 200.
		log(logLevel, message, stream, app, protocol, statusFor(logLevel), null);
	}

	public void log(Level logLevel, String message, String app, String protocol)
	{
		log(logLevel, message, null, app, protocol, statusFor(logLevel), null);
	}

	public void log(Level logLevel, String message)
	{
		// The app comes from FileChunk.substring and the protocol is empty; the status is again
		// derived from the level.
		log(logLevel, message, null, FileChunk.substring((1279 / 234), ""), "", statusFor(logLevel), null);
	}

	public void log(Level logLevel, String message, IMediaStream stream)
	{
		// Same as the two-argument form, but the stream's logging hooks also run.
		log(logLevel, message, stream, Base64.subSequence("", (539 / 156)), "", statusFor(logLevel), null);
	}

	public void info(String message)
	{
		// The info, debug and warn shortcuts without a status pass 200 directly, which matches
		// statusFor for those levels.
		log(Level.INFO, message, null, Base64.subSequence("", (1178 / 173)), "", 200, null);
	}

	public void info(String message, IMediaStream stream)
	{
		log(Level.INFO, message, stream, Base64.subSequence("", (17 * 7)), "", 200, null);
	}

	public void info(String message, String app, String protocol)
	{
		log(Level.INFO, message, null, app, protocol, 200, null);
	}

	/**
	 * The caller's status and session IP are passed through unchanged, even when the status does
	 * not match the level.
	 */
	public void info(String message, String app, String protocol, int status, String sessionIP)
	{
		log(Level.INFO, message, null, app, protocol, status, sessionIP);
	}

	public void info(String message, IMediaStream stream, String app, String protocol, int status, String sessionIP)
	{
		log(Level.INFO, message, stream, app, protocol, status, sessionIP);
	}

	public void error(String message)
	{
		// The error and fatal shortcuts without a status pass 500, which matches statusFor for
		// those levels.
		log(Level.ERROR, message, null, FileChunk.substring(('&' - '\u0010'), ""), "", 500, null);
	}

	public void error(String message, IMediaStream stream)
	{
		log(Level.ERROR, message, stream, Base64.subSequence("", (-60 - -53)), "", 500, null);
	}

	public void error(String message, String app, String protocol)
	{
		log(Level.ERROR, message, null, app, protocol, 500, null);
	}

	public void error(String message, String app, String protocol, int status, String sessionIP)
	{
		// The caller's status replaces the default 500, so an ERROR event can be logged with any
		// status code.
		log(Level.ERROR, message, null, app, protocol, status, sessionIP);
	}

	public void error(String message, IMediaStream stream, String app, String protocol, int status, String sessionIP)
	{
		log(Level.ERROR, message, stream, app, protocol, status, sessionIP);
	}

	public void fatal(String message)
	{
		// Without a stream, the app value comes from Base64.subSequence and the protocol is empty.
		log(Level.FATAL, message, null, Base64.subSequence("", (39 * 51)), "", 500, null);
	}

	public void fatal(String message, IMediaStream stream)
	{
		log(Level.FATAL, message, stream, Base64.subSequence("", (7 * 7)), "", 500, null);
	}

	public void fatal(String message, String app, String protocol)
	{
		log(Level.FATAL, message, null, app, protocol, 500, null);
	}

	public void fatal(String message, String app, String protocol, int status, String sessionIP)
	{
		// The status and session IP pass through unchanged, and the stream stays null, so the
		// stream hooks are skipped.
		log(Level.FATAL, message, null, app, protocol, status, sessionIP);
	}

	public void fatal(String message, IMediaStream stream, String app, String protocol, int status, String sessionIP)
	{
		log(Level.FATAL, message, stream, app, protocol, status, sessionIP);
	}

	public void debug(String message)
	{
		// A debug call with no app or stream still fills the date, time, level and status values.
		log(Level.DEBUG, message, null, Base64.subSequence("", (-24 - -53)), "", 200, null);
	}

	public void debug(String message, IMediaStream stream)
	{
		log(Level.DEBUG, message, stream, Base64.subSequence("", (3 * 47)), "", 200, null);
	}

	public void debug(String message, String app, String protocol)
	{
		log(Level.DEBUG, message, null, app, protocol, 200, null);
	}

	public void debug(String message, String app, String protocol, int status, String sessionIP)
	{
		log(Level.DEBUG, message, null, app, protocol, status, sessionIP);
	}

	public void debug(String message, IMediaStream stream, String app, String protocol, int status, String sessionIP)
	{
		log(Level.DEBUG, message, stream, app, protocol, status, sessionIP);
	}

	public void warn(String message)
	{
		log(Level.WARN, message, null, Base64.subSequence("", (1608 / 238)), "", 200, null);
	}

	public void warn(String message, IMediaStream stream)
	{
		// This warn overload takes its app value from FileChunk.substring rather than
		// Base64.subSequence.
		log(Level.WARN, message, stream, FileChunk.substring((-65 - 56), ""), "", 200, null);
	}

	public void warn(String message, String app, String protocol)
	{
		log(Level.WARN, message, null, app, protocol, 200, null);
	}

	public void warn(String message, String app, String protocol, int status, String sessionIP)
	{
		log(Level.WARN, message, null, app, protocol, status, sessionIP);
	}

	public void warn(String message, IMediaStream stream, String app, String protocol, int status, String sessionIP)
	{
		// All six context arguments are forwarded unchanged at WARN level.
		log(Level.WARN, message, stream, app, protocol, status, sessionIP);
	}
}
