package com.lanteza.wms.drm.module.ezdrm;

import static com.lanteza.wms.drm.module.KeyServerAssert.assertNothingConnected;
import static com.lanteza.wms.drm.module.KeyServerAssert.localServer;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.lanteza.wms.server.LicenceCheckAssert;

import java.net.ServerSocket;

import org.junit.Test;

public class ModuleDRMEZDRMTest
{
	@Test
	public void constructingWithoutLicenceDataFails() throws Exception
	{
		LicenceCheckAssert.assertConstructionRefused(ModuleDRMEZDRM::new, "ModuleDRMEZDRM.<init>");
	}

	/**
	 * The key request goes as far as the code goes: its HTTP method is a hidden string, so
	 * HttpURLConnection refuses it before connecting; no request reaches the (local) server and the
	 * response stays empty.
	 */
	@Test
	public void keyRequestStopsBeforeLeavingTheCode() throws Exception
	{
		try (ServerSocket server = localServer())
		{
			String url = "http://127.0.0.1:" + server.getLocalPort() + "/";

			EZDRMKeyResponse response = EZDRMUtils.keyRequest(url, "request-1", "<keyRequest/>", 500);
			// Code 0 and null key fields mean no response was parsed.
			assertEquals(0, response.code);
			assertNull(response.keyId);
			assertNull(response.contentKey);
			assertEquals(0, EZDRMUtils.pingServer(url, 500));
			// Checked last, after both the key request and the ping had their chance to connect.
			assertNothingConnected(server);
		}
	}
}
