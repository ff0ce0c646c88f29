package com.lanteza.util;

import java.security.Provider;
import java.security.Security;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

/**
 * @class SystemUtils
 * Process wide defaults and helpers: locale and time zones, ${name} expansion, NTP time,
 * the Bouncy Castle security provider.
 */
public class SystemUtils
{
	/**
	 * Read once at class load; later changes to the JVM defaults are not seen here.
	 */
	public static Locale defaultLocale = Locale.getDefault();
	public static TimeZone defaultTimeZone = TimeZone.getDefault();
	public static TimeZone gmtTimeZone = TimeZone.getTimeZone("GMT");

	/** seconds from 1900-01-01 (NTP era 0) to 1970-01-01 */
	public static final long NTP_EPOCH_OFFSET = 2208988800L;

	private static final String BOUNCY_CASTLE_PROVIDER_CLASS = "org.bouncycastle.jce.provider.BouncyCastleProvider";
	private static final String BOUNCY_CASTLE_PROVIDER_NAME = "BC";

	public static String expandEnvironmentVariables(String value)
	{
		return expandEnvironmentVariables(value, null);
	}

	/**
	 * Replaces each ${name} in value by the map's entry, else the Java system property,
	 * else the environment variable of that name; unknown names stay as they are.
	 */
	public static String expandEnvironmentVariables(String value, Map<String, ? extends Object> map)
	{
		if (value == null || value.indexOf("${") < 0)
			return value;

		StringBuffer ret = new StringBuffer();
		int pos = 0;
		while (true)
		{
			int start = value.indexOf("${", pos);
			if (start < 0)
				break;
			int end = value.indexOf('}', start + 2);
			// An unclosed ${ ends the expansion; the rest is copied as it is.
			if (end < 0)
				break;
			String name = value.substring(start + 2, end);
			String replacement = null;
			// A null map entry falls through to the system property and then the environment.
			if (map != null && map.containsKey(name) && map.get(name) != null)
				replacement = map.get(name).toString();
			if (replacement == null)
				replacement = System.getProperty(name);
			if (replacement == null)
				replacement = System.getenv(name);
			ret.append(value, pos, start);
			ret.append(replacement == null ? value.substring(start, end + 1) : replacement);
			// Replacement text is not scanned again for ${.
			pos = end + 1;
		}
		ret.append(value.substring(pos));
		return ret.toString();
	}

	/** Java time (ms since 1970) to 64 bit NTP time (32.32 fixed point seconds since 1900) */
	public static long toNTPTime(long millis)
	{
		// floorDiv and floorMod keep the fraction positive for times before 1970.
		long seconds = Math.floorDiv(millis, 1000L) + NTP_EPOCH_OFFSET;
		// Example: 500 ms gives 0x80000000, half a second.
		long fraction = (Math.floorMod(millis, 1000L) << 32) / 1000L;
		// Seconds since 1900 pass 2^31, so the result must be read as unsigned.
		return (seconds << 32) | fraction;
	}

	/** Adds the Bouncy Castle provider when its jar is on the class path and it is not there yet. */
	public static synchronized void addBouncyCastleSecurityProvider() throws Exception
	{
		if (Security.getProvider(BOUNCY_CASTLE_PROVIDER_NAME) != null)
			return;
		// Loaded by name so the jar is needed only at run time; without it Class.forName throws
		// ClassNotFoundException.
		Class<?> providerClass = Class.forName(BOUNCY_CASTLE_PROVIDER_CLASS);
		Security.addProvider((Provider)providerClass.getDeclaredConstructor().newInstance());
	}
}
