/*
 * Returns the JVM's default charset, which depends on the platform and startup settings.
 */
package org.apache.mina.util;

import java.nio.charset.Charset;

/**
 * @class CharsetUtil
 */
public class CharsetUtil
{
	public static Charset getDefaultCharset()
	{
		return Charset.defaultCharset();
	}
}
