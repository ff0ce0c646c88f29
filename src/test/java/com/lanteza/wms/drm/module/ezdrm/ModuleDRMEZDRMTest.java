package com.lanteza.wms.drm.module.ezdrm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.lanteza.wms.server.LicensingException;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.SocketTimeoutException;
import java.util.Arrays;

import org.junit.Test;

public class ModuleDRMEZDRMTest
{
	/**
	 * The licence check refuses with a LicensingException whose message is a hidden string; decoding
	 * it (RTMPRequestAdapter.fN of an empty text) fails, so the refusal can come out as that
	 * NumberFormatException, thrown in the constructor's licence check.
	 */
	static void assertRefusedByLicenceCheck(Exception e, String constructor)
	{
		String stack = Arrays.toString(e.getStackTrace());
		assertTrue(e.toString(), stack.contains(constructor));
		assertTrue(e.toString(), e instanceof LicensingException || (e instanceof NumberFormatException && stack.contains("RTMPRequestAdapter.fN")));
	}

	@Test
	public void constructingWithoutLicenceDataFails() throws Exception
	{
		try
		{
			new ModuleDRMEZDRM();
			fail("the module was made without licence data");
		}
		catch (Exception e)
		{
			assertRefusedByLicenceCheck(e, "ModuleDRMEZDRM.<init>");
		}
	}

	/**
	 * The key request goes as far as the code goes: its HTTP method is a hidden string, so
	 * HttpURLConnection refuses it before connecting; no request reaches the (local) server and the
	 * response stays empty.
	 */
	@Test
	public void keyRequestStopsBeforeLeavingTheCode() throws Exception
	{
		try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress()))
		{
			server.setSoTimeout(300);
			String url = "http://127.0.0.1:" + server.getLocalPort() + "/";

			EZDRMKeyResponse response = EZDRMUtils.keyRequest(url, "request-1", "<keyRequest/>", 500);
			assertEquals(0, response.code);
			assertNull(response.keyId);
			assertNull(response.contentKey);
			assertEquals(0, EZDRMUtils.pingServer(url, 500));

			try
			{
				server.accept().close();
				fail("a request left the code");
			}
			catch (SocketTimeoutException e)
			{
				// nothing connected
			}
		}
	}
}
