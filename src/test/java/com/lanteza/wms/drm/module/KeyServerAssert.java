package com.lanteza.wms.drm.module;

import static org.junit.Assert.fail;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.SocketTimeoutException;

/**
 * A key server socket on 127.0.0.1 for the DRM module tests, which check that no key request reached it.
 */
public class KeyServerAssert
{
	public static ServerSocket localServer() throws IOException
	{
		// Port 0 takes any free port; a backlog of one is enough for the single expected
		// connection.
		ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		// accept waits at most 300 ms, so a connection arriving later than that goes unnoticed.
		server.setSoTimeout(300);
		return server;
	}

	public static void assertNothingConnected(ServerSocket server) throws IOException
	{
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
