package com.lanteza.wms.server;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Arrays;
import java.util.concurrent.Callable;

/**
 * Checks that a licensed class (transcoder, DRM modules) cannot be made without licence data.
 */
public class LicenceCheckAssert
{
	/**
	 * The licence check refuses with a LicensingException whose message is a hidden string; decoding
	 * it (RTMPRequestAdapter.fN of an empty text) fails, so the refusal can come out as that
	 * NumberFormatException, thrown in the constructor's licence check.
	 * @param constructor the constructor's frame, e.g. "LiveStreamTranscoder.&lt;init&gt;"
	 */
	public static void assertConstructionRefused(Callable<?> make, String constructor)
	{
		try
		{
			// fail() throws an AssertionError, which is no Exception and so passes the catch
			// below.
			make.call();
			fail(constructor + " made an object without licence data");
		}
		catch (Exception e)
		{
			// The constructor's frame must be on the stack, so a refusal thrown before the
			// constructor runs does not count.
			String stack = Arrays.toString(e.getStackTrace());
			assertTrue(e.toString(), stack.contains(constructor));
			assertTrue(e.toString(), e instanceof LicensingException || (e instanceof NumberFormatException && stack.contains("RTMPRequestAdapter.fN")));
		}
	}
}
