/*
 * Starts the whole server from a temporary server home whose vhosts.properties lists HTTP
 * providers and streamer IDs for one host port. It then checks what that host port built:
 * providers created by class name in the listed order with an optional filter after ':', the
 * streamer adapter IDs split on commas, and the bind and unbind calls a provider receives on start
 * and stop. The server is a singleton, so stopServer runs in finally even when an assert fails.
 */
package com.lanteza.wms.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.bootstrap.Bootstrap;
import com.lanteza.wms.http.HTTPConnectionCountsXML;
import com.lanteza.wms.http.HTTPServerVersion;
import com.lanteza.wms.http.IHTTPProvider;
import com.lanteza.wms.http.IHTTPRequest;
import com.lanteza.wms.http.IHTTPResponse;
import com.lanteza.wms.vhost.HostPort;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostSingleton;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ServerHTTPTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** Notes the vhost and host port it is bound to and unbound from. */
	public static class RecordingProvider implements IHTTPProvider
	{
		/**
		 * These stay null until onBind runs, which the test expects to happen during server start.
		 */
		IVHost boundVHost = null;
		HostPort boundHostPort = null;
		/**
		 * Set only in onUnbind and read after stopServer, to show that unbinding passed the same
		 * HostPort object.
		 */
		HostPort unboundHostPort = null;

		public void onHTTPRequest(IVHost vhost, IHTTPRequest req, IHTTPResponse resp)
		{
		}

		public void setProperties(WMSProperties properties)
		{
		}

		public void onBind(IVHost vhost, HostPort hostPort)
		{
			boundVHost = vhost;
			boundHostPort = hostPort;
		}

		public void onUnbind(IVHost vhost, HostPort hostPort)
		{
			unboundHostPort = hostPort;
		}
	}

	@Test
	public void hostPortGetsProvidersAndAdapterIDsFromSettingsAndBindsThem() throws Exception
	{
		// Binding port 0 on loopback yields a free port; the socket closes right away so the
		// server can bind that port, though another process could take it in between.
		int port;
		try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress()))
		{
			port = socket.getLocalPort();
		}
		File conf = tmp.newFolder("conf");
		Files.write(new File(conf, "server.properties").toPath(), "handlerPoolSize=1\ntransportPoolSize=1\n".getBytes(StandardCharsets.UTF_8));
		// Per-port keys take the form vhost.<name>.hostPort.<port>.<setting>, so these settings
		// apply only to the chosen port.
		String prefix = "vhost.web.hostPort."+port+".";
		// Entries are separated by commas with spaces around them, and the text after ':' becomes
		// the provider's request filter, as the getRequestFilters check shows.
		String vhosts = "vhosts=web\nvhost.web.hostPorts=127.0.0.1:"+port+"\n"
			+prefix+"httpProviders="+RecordingProvider.class.getName()+", com.lanteza.wms.http.HTTPConnectionCountsXML:connectioncounts*,"
			+" com.lanteza.wms.http.HTTPCrossdomainHandler, com.lanteza.wms.http.HTTPServerVersion:*\n"
			+prefix+"httpStreamers=cupertino, smooth\n";
		Files.write(new File(conf, "vhosts.properties").toPath(), vhosts.getBytes(StandardCharsets.UTF_8));

		// The server home is set before the singleton is fetched and started, so the conf folder
		// written above is the one used.
		Bootstrap.setServerHome(tmp.getRoot().getPath());
		Server server = Server.getInstance();
		server.start();
		RecordingProvider recorder = null;
		HostPort hostPort = null;
		try
		{
			IVHost vhost = VHostSingleton.getInstance("web");
			// hostPort stays null when no entry has the chosen port, and the next assert catches
			// that.
			for(HostPort item : vhost.getHostPortsList())
			{
				if (item.getPort() == port)
					hostPort = item;
			}
			assertNotNull(hostPort);

			// created by class name in the settings' order; the crossdomain handler is no provider and is left out
			List<IHTTPProvider> providers = hostPort.getHttpProviders();
			assertEquals(3, providers.size());
			assertEquals(RecordingProvider.class, providers.get(0).getClass());
			assertEquals(HTTPConnectionCountsXML.class, providers.get(1).getClass());
			assertEquals(HTTPServerVersion.class, providers.get(2).getClass());
			assertEquals("connectioncounts*", ((HTTPConnectionCountsXML)providers.get(1)).getRequestFilters());
			assertEquals(Arrays.asList("cupertino", "smooth"), hostPort.getHTTPStreamerAdapterIDs());

			// The recorder is kept outside the try block so that unbinding can be checked after
			// the server has stopped.
			recorder = (RecordingProvider)providers.get(0);
			assertSame(vhost, recorder.boundVHost);
			assertSame(hostPort, recorder.boundHostPort);
		}
		finally
		{
			server.stopServer();
		}
		// This line runs only when the try block passed, so recorder is set.
		assertSame(hostPort, recorder.unboundHostPort);
	}
}
