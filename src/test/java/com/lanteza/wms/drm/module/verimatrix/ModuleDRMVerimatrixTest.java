package com.lanteza.wms.drm.module.verimatrix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.lanteza.wms.server.LicensingException;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.SocketTimeoutException;
import java.util.Arrays;

import org.junit.Test;

public class ModuleDRMVerimatrixTest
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
			new ModuleDRMVerimatrix();
			fail("the module was made without licence data");
		}
		catch (Exception e)
		{
			assertRefusedByLicenceCheck(e, "ModuleDRMVerimatrix.<init>");
		}
	}

	/**
	 * The key file request goes as far as the code goes: the URL scheme and the HTTP method are hidden
	 * strings, so the request URL has no protocol and the request never leaves the code.
	 */
	@Test
	public void keyFileRequestStopsBeforeLeavingTheCode() throws Exception
	{
		try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress()))
		{
			server.setSoTimeout(300);

			VerimatrixKeyResponse response = VerimatrixUtils.vermatrixKeyFileRequest("127.0.0.1", server.getLocalPort(), 500, false, 7, "session-1", 0);
			assertEquals(0, response.code);
			assertNull(response.key);
			assertNull(response.location);
			assertFalse(response.isGoodKey());
			assertEquals(0, VerimatrixUtils.vermatrixPingServer("127.0.0.1", server.getLocalPort(), 500, false).code);
			assertEquals(0, VerimatrixUtils.vermatrixKeyFileCreate("127.0.0.1", server.getLocalPort(), 500, false, 7, "session-1", 1).code);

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

	@Test
	public void keyResponseIsGoodOnlyWithSuccessAKeyOfCupertinoLengthAndALocation()
	{
		VerimatrixKeyResponse response = new VerimatrixKeyResponse();
		response.code = 200;
		response.key = new byte[ModuleDRMVerimatrix.CUPERTINO_KEYLENGTH];
		assertFalse(response.isGoodKey());
		response.location = "key-location";
		assertEquals(true, response.isGoodKey());
		response.key = new byte[8];
		assertFalse(response.isGoodKey());
		response.key = new byte[ModuleDRMVerimatrix.CUPERTINO_KEYLENGTH];
		response.code = 404;
		assertFalse(response.isGoodKey());
	}
}
