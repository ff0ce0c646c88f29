package com.lanteza.wms.admin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.lanteza.wms.bootstrap.Bootstrap;
import com.lanteza.wms.server.Server;

import java.io.File;
import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Set;

import javax.management.MBeanServer;
import javax.management.ObjectName;

import org.apache.commons.modeler.Registry;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class AdminAgentTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private static final InetAddress LOOPBACK = InetAddress.getLoopbackAddress();

	/**
	 * Binds an ephemeral loopback port and closes it again; the number stays free only until
	 * something else takes it.
	 */
	private static int freePort() throws IOException
	{
		try (ServerSocket socket = new ServerSocket(0, 1, LOOPBACK))
		{
			return socket.getLocalPort();
		}
	}

	private static void write(File file, String text) throws IOException
	{
		Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * The server's start creates the admin agent, which hands the server's objects to the modeler
	 * registry on the platform MBean server. Their object names are hidden strings (empty domain and
	 * keys, i.e. the pattern *:*, which the MBean server refuses), so no MBean comes in and the job
	 * stops there; the JMX connector stops on its hidden system property names, so no port opens.
	 */
	@Test
	public void serverStartCreatesAdminAgentAndStopShutsItDown() throws Exception
	{
		File conf = tmp.newFolder("conf");
		int hostPort = freePort();
		int rmiConnectionPort = freePort();
		int rmiRegistryPort = freePort();
		// The JMX ports are fresh free ports, so a listener on either one can only come from the
		// server under test.
		write(new File(conf, "server.properties"), "commandInterface=\nhandlerPoolSize=2\ntransportPoolSize=2\nadminAgent=true\n"+
			"jmxRemote.enabled=true\njmxRemote.ipAddress=127.0.0.1\njmxRemote.rmiConnectionPort="+rmiConnectionPort+"\njmxRemote.rmiRegistryPort="+rmiRegistryPort+"\n");
		write(new File(conf, "vhosts.properties"), "vhosts=admintest\nvhost.admintest.hostPorts=127.0.0.1:"+hostPort+"\n");

		MBeanServer mbeanServer = ManagementFactory.getPlatformMBeanServer();
		// Snapshot of all registered names: the server must leave the platform MBean server
		// unchanged while running and after stop.
		Set<ObjectName> namesBefore = mbeanServer.queryNames(null, null);
		// The modeler registry lives for the whole JVM, so this holds only if nothing earlier in
		// the same run described Server.
		assertNull(Registry.getRegistry(null, null).findManagedBean(Server.class.getName()));

		// Server home is set before getInstance so the server reads the conf folder made above.
		Bootstrap.setServerHome(tmp.getRoot().getPath());
		Server server = Server.getInstance();
		server.start();
		try
		{
			assertTrue(server.isVHostRunning("admintest"));
			assertSame(mbeanServer, AdminAgent.getMBeanServer());
			// the agent described the server for the MBean server (the modeler registry keeps the description)
			assertNotNull(Registry.getRegistry(null, null).findManagedBean(Server.class.getName()));
			assertEquals(namesBefore, mbeanServer.queryNames(null, null));
			for(int port : new int[] {rmiConnectionPort, rmiRegistryPort})
			{
				try
				{
					// Only a refused connection counts as closed; any other IOException ends the
					// test with an error.
					new Socket(LOOPBACK, port).close();
					fail("JMX port open: "+port);
				}
				catch(ConnectException e)
				{
				}
			}
		}
		finally
		{
			// Stopping in finally keeps a failed assertion from leaving the vhost port and pools
			// open for later tests.
			server.stopServer();
		}
		assertFalse(server.isRunning());
		assertEquals(namesBefore, mbeanServer.queryNames(null, null));
	}
}
