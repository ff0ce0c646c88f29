/*
 * Tests the Verimatrix DRM module in three ways: construction without licence data is refused; the
 * key file, ping and key create requests come back with code 0 and never connect to a local
 * listening socket; and a key response counts as good only when its code, key length and location
 * are all right.
 */
package com.lanteza.wms.drm.module.verimatrix;

import static com.lanteza.wms.drm.module.KeyServerAssert.assertNothingConnected;
import static com.lanteza.wms.drm.module.KeyServerAssert.localServer;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import com.lanteza.wms.server.LicenceCheckAssert;

import java.net.ServerSocket;

import org.junit.Test;

public class ModuleDRMVerimatrixTest
{
	@Test
	public void constructingWithoutLicenceDataFails() throws Exception
	{
		LicenceCheckAssert.assertConstructionRefused(ModuleDRMVerimatrix::new, "ModuleDRMVerimatrix.<init>");
	}

	/**
	 * The key file request goes as far as the code goes: the URL scheme and the HTTP method are hidden
	 * strings, so the request URL has no protocol and the request never leaves the code.
	 */
	@Test
	public void keyFileRequestStopsBeforeLeavingTheCode() throws Exception
	{
		// The socket gives a real port to aim the requests at, so assertNothingConnected can show
		// that no connection arrived; try-with-resources closes it after the checks.
		try (ServerSocket server = localServer())
		{
			VerimatrixKeyResponse response = VerimatrixUtils.vermatrixKeyFileRequest("127.0.0.1", server.getLocalPort(), 500, false, 7, "session-1", 0);
			// Code 0 is not an HTTP status, so it shows that no reply was read into the response.
			assertEquals(0, response.code);
			assertNull(response.key);
			assertNull(response.location);
			assertFalse(response.isGoodKey());
			assertEquals(0, VerimatrixUtils.vermatrixPingServer("127.0.0.1", server.getLocalPort(), 500, false).code);
			assertEquals(0, VerimatrixUtils.vermatrixKeyFileCreate("127.0.0.1", server.getLocalPort(), 500, false, 7, "session-1", 1).code);
			assertNothingConnected(server);
		}
	}

	@Test
	public void keyResponseIsGoodOnlyWithSuccessAKeyOfCupertinoLengthAndALocation()
	{
		VerimatrixKeyResponse response = new VerimatrixKeyResponse();
		response.code = 200;
		response.key = new byte[ModuleDRMVerimatrix.CUPERTINO_KEYLENGTH];
		// Code 200 and a key of the right length are not enough while location is still null.
		assertFalse(response.isGoodKey());
		response.location = "key-location";
		assertEquals(true, response.isGoodKey());
		// An 8-byte key fails the length check even with code 200 and a location set.
		response.key = new byte[8];
		assertFalse(response.isGoodKey());
		response.key = new byte[ModuleDRMVerimatrix.CUPERTINO_KEYLENGTH];
		// With the key and location good again, a 404 code alone makes the response bad.
		response.code = 404;
		assertFalse(response.isGoodKey());
	}
}
