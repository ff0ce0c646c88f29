/*
 * Starts the server from a temporary home that has a command interface port and one vhost, then
 * checks the vhost's settings and that its host port accepts connections. It sends an unsigned
 * status request to the command port and runs the server-stop command directly. Finally it checks
 * that the server and the vhost are down and that both ports refuse connections.
 */
package com.lanteza.wms.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.lanteza.wms.bootstrap.Bootstrap;
import com.lanteza.wms.commandinterface.CommandInterfaceCommandServerStop;
import com.lanteza.wms.logging.LogNotifyCalculateIncremental;
import com.lanteza.wms.vhost.VHostSingleton;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ServerTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private static final InetAddress LOOPBACK = InetAddress.getLoopbackAddress();

	/**
	 * Binding port 0 on loopback yields a free port; the socket is closed so the server can bind
	 * that port.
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

	@Test
	public void startsAnswersOnCommandPortAndStopsOnServerStopCommand() throws Exception
	{
		File conf = tmp.newFolder("conf");
		int commandPort = freePort();
		int hostPort = freePort();
		write(new File(conf, "server.properties"), "commandInterface=127.0.0.1:"+commandPort+"\nhandlerPoolSize=2\ntransportPoolSize=2\n");
		// The connectionLimit of 1 is read back below through getConnectionLimit.
		write(new File(conf, "vhosts.properties"), "vhosts=test\nvhost.test.hostPorts=127.0.0.1:"+hostPort+"\nvhost.test.connectionLimit=1\n");

		Bootstrap.setServerHome(tmp.getRoot().getPath());
		Server server = Server.getInstance();
		server.start();
		try
		{
			assertTrue(server.isVHostRunning("test"));
			assertEquals(1, VHostSingleton.getInstance("test").getConnectionLimit());
			assertTrue(Server.logNotifier instanceof LogNotifyCalculateIncremental);
			// Only checks that something accepts connections on the host port; the socket closes
			// at once.
			new Socket(LOOPBACK, hostPort).close();

			String answer = null;
			try (Socket socket = new Socket(LOOPBACK, commandPort))
			{
				// With a 10-second read timeout, readLine throws instead of blocking forever when
				// no answer comes.
				socket.setSoTimeout(10000);
				socket.getOutputStream().write("GET /?action=status HTTP/1.0\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
				// Only the status line is read, and it has to name a 404.
				answer = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.US_ASCII)).readLine();
			}
			// the request carries no signature, so CommandInterface.validateRequest turns it down
			assertTrue(answer, answer != null && answer.contains("404"));

			// the server-stop command, driven past the command port's signature check
			CommandInterfaceResponseMessage response = new CommandInterfaceResponseMessage();
			// The command object is called directly with a default request message, without going
			// through the socket.
			new CommandInterfaceCommandServerStop().invoke(new CommandInterfaceRequestMessage(), response);
			assertEquals(200, response.getResponseCode());
			// Waits at most 100 × 100 ms = 10 seconds for the stop to take effect.
			for(int i=0;i<100 && server.isRunning();i++)
				Thread.sleep(100);
			assertFalse(server.isRunning());
		}
		finally
		{
			// Runs even when an assert fails, so the singleton does not stay started; on the
			// normal path it follows the stop command above.
			server.stopServer();
		}

		assertFalse(server.isVHostRunning("test"));
		// Each port has to refuse a connection: a ConnectException is the expected outcome, and a
		// successful connect fails the test.
		for(int port : new int[] {commandPort, hostPort})
		{
			try
			{
				new Socket(LOOPBACK, port).close();
				fail("port still open: "+port);
			}
			catch(ConnectException e)
			{
			}
		}
	}
}
