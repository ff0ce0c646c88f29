package com.lanteza.wms.bootstrap;

import com.lanteza.wms.server.Server;

import java.io.File;

import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.PropertyConfigurator;

/**
 * @class Bootstrap
 * The start of the server: finds the server home (the folder given on the command line, else the
 * system property lanteza.home, else the working folder), starts the Server and stops it again on
 * a shutdown of the JVM.
 *
 *   java -cp ... com.lanteza.wms.bootstrap.Bootstrap [serverHome]
 *
 * The home holds conf/server.properties, conf/vhosts.properties and conf/log4j.properties.
 */
public class Bootstrap
{
	public static final String HOMEPROPERTY = "lanteza.home";
	public static final String APPHOMEPROPERTY = "lanteza.apphome";
	public static final String CONFIGURLPROPERTY = "lanteza.configurl";

	public static final int APPHOME = 1;
	public static final int SERVERHOME = 2;

	private static String serverHome = null;

	public static void main(String[] args) throws Exception
	{
		// Precedence: the command-line folder, then the lanteza.home property, then the working
		// folder.
		setServerHome(args.length > 0 ? args[0] : System.getProperty(HOMEPROPERTY, System.getProperty("user.dir")));
		// Logging is set up before the server starts. Without the file, log4j's basic console
		// setup is used.
		File logConfig = new File(new File(getServerHome(SERVERHOME), "conf"), "log4j.properties");
		if (logConfig.exists())
			PropertyConfigurator.configure(logConfig.getPath());
		else
			BasicConfigurator.configure();

		final Server server = Server.getInstance();
		// Stops the server when the JVM shuts down, including on the System.exit below.
		Runtime.getRuntime().addShutdownHook(new Thread("ServerShutdown")
		{
			public void run()
			{
				server.stopServer();
			}
		});
		server.start();
		// Blocks until the server has stopped.
		server.waitForStop();
		// System.exit runs the shutdown hook, so stopServer is also called after the server has
		// stopped.
		System.exit(0);
	}

	public static synchronized void setServerHome(String home)
	{
		// Resolved once against the working folder and stored absolute.
		serverHome = new File(home).getAbsolutePath();
	}

	/**
	 * @param type APPHOME (1): the root of the vhosts' content; SERVERHOME (2): the server's own home
	 * with its conf folder
	 * @return the folder path
	 */
	public static synchronized String getServerHome(int type)
	{
		// When main did not run, the same defaults as main are used.
		if (serverHome == null)
			setServerHome(System.getProperty(HOMEPROPERTY, System.getProperty("user.dir")));
		if (type == APPHOME)
			return System.getProperty(APPHOMEPROPERTY, serverHome);
		return serverHome;
	}

	/**
	 * @return the URL the configuration is read from when it is not read from files, else null
	 */
	public static String getConfigURL()
	{
		return System.getProperty(CONFIGURLPROPERTY);
	}

	public static boolean isServerURLConfig()
	{
		return getConfigURL() != null;
	}

	/**
	 * @return the URL of a vhost list in XML form: none, the start reads the vhost list from its own
	 * plain file (conf/vhosts.properties, see Server)
	 */
	public static String getVHostsXMLURL()
	{
		return null;
	}

	/**
	 * @return the folder of the native libraries (lib-native in the server home)
	 */
	public static String getNativeLibPath()
	{
		return new File(getServerHome(SERVERHOME), "lib-native").getPath();
	}
}
