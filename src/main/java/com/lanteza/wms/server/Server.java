/*
 * A lazily created singleton that starts and stops the server. start reads conf/server.properties,
 * notifies listeners, builds the daemon I/O executor and the handler and transport pools, then
 * calls reloadVHostConfig and startVHost for each listed vhost before binding the command port.
 * reloadVHostConfig fills vhostSettings and vhostHostPorts, and startVHost reads both, so a reload
 * must come before a vhost start for new settings to apply. stopServer runs the same steps in
 * reverse: listeners, command port, vhosts, then pools. running and stopping are guarded by
 * stopLock, and waitForStop waits on that lock.
 */
package com.lanteza.wms.server;

import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.util.RandomIdGenerator;
import com.lanteza.wms.admin.AdminAgent;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.bootstrap.Bootstrap;
import com.lanteza.wms.client.ConnectionCounter;
import com.lanteza.wms.client.ConnectionCounterSimple;
import com.lanteza.wms.client.ConnectionHolder;
import com.lanteza.wms.client.IConnectionValidator;
import com.lanteza.wms.client.ILicenseValidator;
import com.lanteza.wms.client.LicenseCounter;
import com.lanteza.wms.client.LicenseHolder;
import com.lanteza.wms.commandinterface.CommandInterfaceCommandFactory;
import com.lanteza.wms.http.IHTTPProvider;
import com.lanteza.wms.http.IHTTPProvider2;
import com.lanteza.wms.logging.ILogNotify;
import com.lanteza.wms.logging.LogNotifyCalculateIncremental;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.transport.udp.UDPPortManager;
import com.lanteza.wms.transport.udp.UDPPortSharingManager;
import com.lanteza.wms.vhost.HostPort;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.IVHostNotify;
import com.lanteza.wms.vhost.ThreadPool;
import com.lanteza.wms.vhost.VHost;
import com.lanteza.wms.vhost.VHostItem;
import com.lanteza.wms.vhost.VHostList;
import com.lanteza.wms.vhost.VHostSingleton;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import org.apache.mina.common.IoAcceptor;
import org.apache.mina.common.ThreadModel;
import org.apache.mina.filter.codec.ProtocolCodecFilter;
import org.apache.mina.filter.codec.demux.DemuxingProtocolCodecFactory;
import org.apache.mina.transport.socket.nio.SocketAcceptor;
import org.apache.mina.transport.socket.nio.SocketAcceptorConfig;

/**
 * @class Server
 * The server: reads its settings (conf/server.properties) and its vhost list (conf/vhosts.properties)
 * from the server home, creates and starts each vhost, binds the vhost's host ports (a MINA
 * SocketAcceptor with a ServerHandler each) and the command port (CommandInterface), and stops
 * all of it again.
 */
public class Server implements IServer
{
	public static final String SERVERCONFIG = "server.properties";
	public static final String VHOSTSCONFIG = "vhosts.properties";

	/**
	 * Assigned a new notifier on each call to start.
	 */
	public static ILogNotify logNotifier = null;

	private static Server instance = null;

	private WMSProperties properties = new WMSProperties();
	private VHostList vhostList = new VHostList();
	/**
	 * Vhost name to the raw "[address:]port" strings from the last reload; guarded by locking on
	 * the map itself.
	 */
	private Map<String, List<String>> vhostHostPorts = new HashMap<String, List<String>>();
	/**
	 * Replaced as a whole on each reload, and volatile, so startVHost always sees one complete
	 * Properties object.
	 */
	private volatile Properties vhostSettings = new Properties();
	/**
	 * Acceptors bound per vhost; stopVHost removes and unbinds them.
	 */
	private Map<String, List<IoAcceptor>> vhostAcceptors = new HashMap<String, List<IoAcceptor>>();
	private List<IServerNotify> serverListeners = new ArrayList<IServerNotify>();

	private HostPort commandInterfaceHostPort = null;
	private SocketAcceptor commandInterfaceAcceptor = null;
	private CommandInterfaceCommandHandler commandHandler = new CommandInterfaceCommandHandler();

	/**
	 * Both defaults are 8; start overrides them from settings, and the pools get at least 1
	 * thread.
	 */
	private int coreHandlerPoolSize = 8;
	private int coreTransportPoolSize = 8;
	private ThreadPool handlerThreadPool = null;
	private ThreadPool transportThreadPool = null;
	/**
	 * Cached pool of daemon threads shared by the command acceptor and every vhost SocketAcceptor.
	 */
	private ExecutorService ioExecutor = null;

	private RandomIdGenerator clientIdGenerator = new RandomIdGenerator();
	private UDPPortManager udpPortManager = new UDPPortManager();
	private UDPPortSharingManager udpPortSharingManager = new UDPPortSharingManager();

	private IOPerformanceCounter ioPerformanceCounter = new IOPerformanceCounter();
	/**
	 * Six counter types; connectionCounters is filled in the same loop, so the two arrays must
	 * keep equal lengths.
	 */
	private IOPerformanceCounter[] ioPerformanceCounters = new IOPerformanceCounter[6];
	private ConnectionCounter connectionCounter = new ConnectionCounter();
	private ConnectionCounterSimple[] connectionCounters = new ConnectionCounterSimple[6];
	/**
	 * Nine licence types; each counter receives its own index, and each tracker wraps the counter
	 * of the same index.
	 */
	private LicenseCounter[] licenseCounters = new LicenseCounter[9];
	private LicenseSessionTracker[] licenseTrackers = new LicenseSessionTracker[9];
	private IConnectionValidator connectionValidator = new ConnectionValidator();
	private ILicenseValidator licenseValidator = new LicenseValidator();

	private List<String> adminInterfaceObjectList = new ArrayList<String>();
	private String[] userAgents = null;
	private Properties dynamicLogProperties = null;
	private Set<String> dynamicLogContexts = new HashSet<String>();
	private JMXRemoteConfig jmxRemoteConfig = new JMXRemoteConfig();
	private AdminAgent adminAgent = null;

	private String serverGUID = null;
	/**
	 * New for every process. serverGUID and adminGUID come from settings, and when absent each
	 * start generates a different random value.
	 */
	private String sessionGUID = UUID.randomUUID().toString();
	private String adminGUID = null;

	/**
	 * Taken at construction; updateLoggingDuration measures runtime from this moment.
	 */
	private long startTime = System.currentTimeMillis();
	private ServerWatchdog watchdog = null;
	/**
	 * volatile so isRunning sees the value without a lock; all changes happen under stopLock.
	 */
	private volatile boolean running = false;
	private boolean stopping = false;
	private Object stopLock = new Object();

	/**
	 * Private constructor; getInstance is the only way to create the server.
	 */
	private Server()
	{
		for(int i=0;i<ioPerformanceCounters.length;i++)
		{
			ioPerformanceCounters[i] = new IOPerformanceCounter();
			connectionCounters[i] = new ConnectionCounterSimple();
		}
		for(int i=0;i<licenseCounters.length;i++)
		{
			licenseCounters[i] = new LicenseCounter(i);
			licenseCounters[i].setLicenseValidator(licenseValidator);
			licenseTrackers[i] = new LicenseSessionTracker(licenseCounters[i]);
		}
		connectionCounter.setConnectionValidator(connectionValidator);
	}

	public static synchronized Server getInstance()
	{
		// Lazy creation; the method is synchronized, so only one instance is ever made.
		if (instance == null)
			instance = new Server();
		return instance;
	}

	/**
	 * Starts the server from the conf folder of the server home: settings, listeners, thread pools,
	 * vhosts with their host ports, the command port.
	 */
	public void start() throws Exception
	{
		File confDir = new File(Bootstrap.getServerHome(Bootstrap.SERVERHOME), "conf");
		// A missing file gives empty Properties, so every default below applies.
		Properties settings = loadProperties(new File(confDir, SERVERCONFIG));
		logNotifier = new LogNotifyCalculateIncremental();

		// A non-numeric value throws NumberFormatException and aborts start before any pool
		// exists.
		coreHandlerPoolSize = Integer.parseInt(settings.getProperty("handlerPoolSize", coreHandlerPoolSize+"").trim());
		coreTransportPoolSize = Integer.parseInt(settings.getProperty("transportPoolSize", coreTransportPoolSize+"").trim());
		serverGUID = settings.getProperty("serverGUID", UUID.randomUUID().toString()).trim();
		adminGUID = settings.getProperty("adminGUID", UUID.randomUUID().toString()).trim();
		// Names are stored lowercased, so later lookups must compare in lowercase.
		for(String name : split(settings.getProperty("adminInterfaceObjects", "")))
			adminInterfaceObjectList.add(name.toLowerCase());
		if (settings.getProperty("userAgents") != null)
			userAgents = split(settings.getProperty("userAgents")).toArray(new String[0]);
		// The prefix is stripped: property.foo=bar becomes foo=bar in the server properties.
		for(String name : settings.stringPropertyNames())
		{
			if (name.startsWith("property."))
				properties.setProperty(name.substring("property.".length()), settings.getProperty(name).trim());
		}
		String commandPort = settings.getProperty("commandInterface", "").trim();
		if (commandPort.length() > 0)
			setCommandInterfaceHostPort(parseHostPort(commandPort));
		jmxRemoteConfig.setEnabled(Boolean.parseBoolean(settings.getProperty("jmxRemote.enabled", "false").trim()));
		if (settings.getProperty("jmxRemote.ipAddress") != null)
			jmxRemoteConfig.setIpAddress(settings.getProperty("jmxRemote.ipAddress").trim());
		jmxRemoteConfig.setRmiConnectionPort(Integer.parseInt(settings.getProperty("jmxRemote.rmiConnectionPort", jmxRemoteConfig.getRmiConnectionPort()+"").trim()));
		jmxRemoteConfig.setRmiRegistryPort(Integer.parseInt(settings.getProperty("jmxRemote.rmiRegistryPort", jmxRemoteConfig.getRmiRegistryPort()+"").trim()));
		udpPortManager.setDatagramStaringPort(Integer.parseInt(settings.getProperty("datagramStartingPort", udpPortManager.getDatagramStartingPort()+"").trim()));

		// Listener classes are created by reflection through their no-argument constructor; any
		// failure throws out of start.
		for(String className : split(settings.getProperty("serverListeners", "")))
			addServerListener((IServerNotify)Class.forName(className).getDeclaredConstructor().newInstance());
		for(String className : split(settings.getProperty("vhostListeners", "")))
			VHostSingleton.addVHostListener((IVHostNotify)Class.forName(className).getDeclaredConstructor().newInstance());

		// Every onServerCreate call completes before any onServerConfigLoaded call is made.
		for(IServerNotify listener : getServerListeners())
			listener.onServerCreate(this);
		for(IServerNotify listener : getServerListeners())
		{
			if (listener instanceof IServerNotify2)
				((IServerNotify2)listener).onServerConfigLoaded(this);
		}

		// Daemon threads, so these I/O threads do not keep the JVM alive on their own.
		ioExecutor = Executors.newCachedThreadPool(new ThreadFactory()
		{
			public Thread newThread(Runnable r)
			{
				Thread thread = new Thread(r, "ServerIO");
				thread.setDaemon(true);
				return thread;
			}
		});
		handlerThreadPool = new ThreadPool(null, "ServerHandler");
		// Math.max keeps at least one thread even when the setting is 0 or negative.
		handlerThreadPool.init(Math.max(1, coreHandlerPoolSize));
		transportThreadPool = new ThreadPool(null, "ServerTransport");
		transportThreadPool.init(Math.max(1, coreTransportPoolSize));
		// Runs after the property.* copy above, so the generator sees those values.
		clientIdGenerator.init(properties);
		udpPortSharingManager.init(this);
		if (Boolean.parseBoolean(settings.getProperty("adminAgent", "false").trim()))
			startAdminAgent();

		VHostSingleton.setServer(this);
		// Must come before startVHost: it fills vhostSettings and vhostHostPorts, which startVHost
		// reads.
		reloadVHostConfig();
		for(String vhostName : vhostList.getVHostNames())
			startVHost(vhostName);

		if (commandInterfaceHostPort != null)
			startCommandInterface();

		watchdog = new ServerWatchdog(this, 1000);
		// A daemon thread, so it does not keep the JVM alive.
		watchdog.setDaemon(true);
		watchdog.start();

		// Set only after everything has started; a stopServer call made before this point returns
		// without stopping anything.
		running = true;
		WMSLoggerFactory.getLogger(Server.class).info("Server started: "+vhostList.getVHostNames());

		for(IServerNotify listener : getServerListeners())
			listener.onServerInit(this);
	}

	/**
	 * Creates the admin agent (before the vhosts, so that its vhost and vhost item listeners see them)
	 * and starts its JMX connector if jmxRemote.enabled.
	 */
	private final void startAdminAgent()
	{
		adminAgent = new AdminAgent(this, vhostList);
		try
		{
			adminAgent.start(jmxRemoteConfig);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(Server.class).error("Server: JMX connector not started: "+e.toString());
		}
	}

	private static Properties loadProperties(File file) throws Exception
	{
		Properties props = new Properties();
		// A missing file only logs a warning and returns empty Properties.
		if (file.exists())
		{
			InputStream in = new FileInputStream(file);
			try
			{
				props.load(in);
			}
			finally
			{
				// Runs even when load throws, so the file is always closed.
				in.close();
			}
		}
		else
			WMSLoggerFactory.getLogger(Server.class).warn("Server: no settings file: "+file.getPath());
		return props;
	}

	private static List<String> split(String value)
	{
		List<String> list = new ArrayList<String>();
		// For example, "a, ,b," gives [a, b], and an empty string gives an empty list, because
		// blank items are dropped.
		for(String item : value.split(","))
		{
			if (item.trim().length() > 0)
				list.add(item.trim());
		}
		return list;
	}

	/**
	 * @param value [address:]port; no address or * binds all addresses
	 */
	private static HostPort parseHostPort(String value)
	{
		HostPort hostPort = new HostPort();
		int idx = value.lastIndexOf(':');
		String address = idx < 0 ? "*" : value.substring(0, idx).trim();
		hostPort.setPort(Integer.parseInt(value.substring(idx+1).trim()));
		if (!address.equals("*"))
			hostPort.setIpAddress(address);
		return hostPort;
	}

	private static InetSocketAddress toSocketAddress(HostPort hostPort)
	{
		// No address means the wildcard address on that port.
		if (hostPort.getAddress() == null)
			return new InetSocketAddress(hostPort.getPort());
		return new InetSocketAddress(hostPort.getAddress(), hostPort.getPort());
	}

	private final void startCommandInterface() throws Exception
	{
		// Commands are loaded into the handler before the port is bound, so the first request can
		// be answered.
		CommandInterfaceCommandFactory.loadCommands(commandHandler);

		DemuxingProtocolCodecFactory codecFactory = new DemuxingProtocolCodecFactory();
		codecFactory.register(CommandInterfaceRequestDecoder.class);
		codecFactory.register(CommandInterfaceRequestEncoder.class);

		SocketAcceptorConfig config = new SocketAcceptorConfig();
		// With MANUAL, MINA adds no executor filter, so the handler runs on the I/O processor
		// thread.
		config.setThreadModel(ThreadModel.MANUAL);
		config.setReuseAddress(true);
		config.getFilterChain().addLast("codec", new ProtocolCodecFilter(codecFactory));

		// One I/O processor thread, taken from the shared ioExecutor.
		commandInterfaceAcceptor = new SocketAcceptor(1, ioExecutor);
		// A bind failure throws out of start; the command port is not retried.
		commandInterfaceAcceptor.bind(toSocketAddress(commandInterfaceHostPort), new CommandInterface(this), config);
		WMSLoggerFactory.getLogger(Server.class).info("Server: command interface on "+toSocketAddress(commandInterfaceHostPort));
	}

	/**
	 * Reads the vhost list (conf/vhosts.properties): vhosts=name,...; vhost.NAME.home=folder (relative
	 * to the server home); vhost.NAME.hostPorts=[address:]port,...; vhost.NAME.connectionLimit=n;
	 * per host port vhost.NAME.hostPort.PORT.httpProviders=className[:requestFilters],... and
	 * vhost.NAME.hostPort.PORT.httpStreamers=adapterID,...
	 */
	public void reloadVHostConfig()
	{
		try
		{
			String serverHome = Bootstrap.getServerHome(Bootstrap.SERVERHOME);
			Properties settings = loadProperties(new File(new File(serverHome, "conf"), VHOSTSCONFIG));
			Map<String, VHostItem> vhostMap = vhostList.getVHostMap();
			// Duplicate names in the list collapse to one.
			Set<String> names = new HashSet<String>(split(settings.getProperty("vhosts", "")));
			// Set before the items are updated, so a startVHost running at the same time can
			// already see the new per-port settings.
			vhostSettings = settings;
			synchronized(vhostMap)
			{
				// Iterates over a copy of the keys so entries can be removed inside the loop; a
				// removed vhost is only reported, not stopped.
				for(String name : new ArrayList<String>(vhostMap.keySet()))
				{
					if (!names.contains(name))
						vhostList.notifyVHostItemDestroy(vhostMap.remove(name));
				}
			}
			for(String name : names)
			{
				VHostItem vhostItem = null;
				boolean addNew = false;
				synchronized(vhostMap)
				{
					vhostItem = vhostMap.get(name);
					if (vhostItem == null)
					{
						vhostItem = new VHostItem();
						vhostMap.put(name, vhostItem);
						addNew = true;
					}
				}
				vhostItem.reset();
				vhostItem.setVisited(true);
				vhostItem.setName(name);
				// The default "." resolves to the server home itself; a relative home is resolved
				// against the server home and then made canonical.
				File home = new File(settings.getProperty("vhost."+name+".home", ".").trim());
				if (!home.isAbsolute())
					home = new File(serverHome, home.getPath());
				vhostItem.setConfigDir(home.getCanonicalPath());
				// A bad number throws and is caught below, which ends the reload part-way: vhosts
				// handled earlier keep their new settings.
				vhostItem.setConnectionLimit(Integer.parseInt(settings.getProperty("vhost."+name+".connectionLimit", "0").trim()));
				synchronized(vhostHostPorts)
				{
					vhostHostPorts.put(name, split(settings.getProperty("vhost."+name+".hostPorts", "")));
				}
				// A vhost added in this reload is reported as created; one that already existed is
				// reported as updated.
				if (addNew)
					vhostList.notifyVHostItemCreate(vhostItem);
				else
					vhostList.notifyVHostItemUpdate(vhostItem);
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(Server.class).error("Server.reloadVHostConfig: "+e.toString());
		}
	}

	public VHostList getVHostList()
	{
		return vhostList;
	}

	public boolean isVHostRunning(String vhostName)
	{
		// Running means VHostSingleton knows the name, not that any port is bound.
		return VHostSingleton.getVHostNames().contains(vhostName);
	}

	/**
	 * Creates and starts a vhost of the vhost list and binds its host ports.
	 */
	public synchronized void startVHost(String vhostName)
	{
		VHostItem vhostItem = vhostList.getVHostMap().get(vhostName);
		// An unknown or already running vhost returns silently.
		if (vhostItem == null || isVHostRunning(vhostName))
			return;

		IVHost vhost = VHostSingleton.getInstance(vhostName, true);
		VHostSingleton.init(vhostName, vhostItem.getConfigDir());
		((VHost)vhost).setConnectionLimit(vhostItem.getConnectionLimit());

		List<String> hostPortStrs = null;
		synchronized(vhostHostPorts)
		{
			hostPortStrs = vhostHostPorts.get(vhostName);
		}
		// null when the vhost was not in the last reload; then only host ports already in the
		// vhost's list are bound.
		if (hostPortStrs != null)
		{
			for(String hostPortStr : hostPortStrs)
			{
				HostPort hostPort = parseHostPort(hostPortStr);
				// Settings are keyed by port only: for example
				// "vhost.live.hostPort.1935.httpProviders". Two host ports with the same port on
				// different addresses therefore share these settings.
				String prefix = "vhost."+vhostName+".hostPort."+hostPort.getPort()+".";
				for(String providerStr : split(vhostSettings.getProperty(prefix+"httpProviders", "")))
					addHttpProvider(hostPort, providerStr);
				for(String adapterID : split(vhostSettings.getProperty(prefix+"httpStreamers", "")))
					hostPort.addHTTPStreamerAdapterID(adapterID);
				vhost.getHostPortsList().add(hostPort);
			}
		}

		List<IoAcceptor> acceptors = new ArrayList<IoAcceptor>();
		for(HostPort hostPort : vhost.getHostPortsList())
		{
			// Each port is tried on its own: a failed bind is logged, and the other ports still
			// bind.
			try
			{
				SocketAcceptorConfig config = new SocketAcceptorConfig();
				config.setThreadModel(ThreadModel.MANUAL);
				config.setReuseAddress(true);
				hostPort.configureSocketAcceptor(config);
				// The write-listener filter goes first and the codec last in each chain.
				config.getFilterChain().addFirst("writeListeners", new WriteListenerFilter());
				config.getFilterChain().addLast("codec", new ProtocolCodecFilter(new RtmpServerProtocolCodecFactory()));

				ServerHandler handler = new ServerHandler(vhostName, false, hostPort, this);
				// At least one processor, even if the host port asks for 0.
				SocketAcceptor acceptor = new SocketAcceptor(Math.max(1, hostPort.getProcessorCount()), ioExecutor);
				acceptor.bind(toSocketAddress(hostPort), handler, config);
				((VHost)vhost).addAcceptor(hostPort, acceptor, handler);
				acceptors.add(acceptor);
				// Providers are told only after their port has bound.
				for(IHTTPProvider httpProvider : hostPort.getHttpProviders())
					httpProvider.onBind(vhost, hostPort);
				WMSLoggerFactory.getLogger(Server.class).info("Server: vhost "+vhostName+" listens on "+toSocketAddress(hostPort));
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(Server.class).error("Server.startVHost["+vhostName+"]: cannot bind "+hostPort.getPort()+": "+e.toString());
			}
		}
		synchronized(vhostAcceptors)
		{
			// Recorded even when empty, so stopVHost always finds an entry for a started vhost.
			vhostAcceptors.put(vhostName, acceptors);
		}
		if (vhost.isStartStarupStreams())
			((VHost)vhost).startStartupStreams();
	}

	/**
	 * Creates an HTTP provider of a host port by its class name and adds it to the host port.
	 * @param providerStr className[:requestFilters]; the filters go to an IHTTPProvider2
	 */
	private static void addHttpProvider(HostPort hostPort, String providerStr)
	{
		// The first colon splits: for example "com.x.Provider:*" gives class com.x.Provider and
		// filters "*".
		int idx = providerStr.indexOf(':');
		String className = (idx < 0 ? providerStr : providerStr.substring(0, idx)).trim();
		try
		{
			IHTTPProvider httpProvider = (IHTTPProvider)Class.forName(className).getDeclaredConstructor().newInstance();
			// Filters are passed only to an IHTTPProvider2, and only before it is added and
			// initialised; a plain IHTTPProvider ignores them.
			if (idx >= 0 && httpProvider instanceof IHTTPProvider2)
				((IHTTPProvider2)httpProvider).setRequestFilters(providerStr.substring(idx+1).trim());
			hostPort.addHttpProvider(httpProvider);
			if (httpProvider instanceof IHTTPProvider2)
				((IHTTPProvider2)httpProvider).init();
		}
		catch(Exception e)
		{
			// A failed provider is logged, and the host port goes on without it.
			WMSLoggerFactory.getLogger(Server.class).error("Server: cannot create HTTP provider "+className+": "+e.toString());
		}
	}

	/**
	 * Unbinds a vhost's host ports and shuts it down.
	 */
	public synchronized void stopVHost(String vhostName)
	{
		List<IoAcceptor> acceptors = null;
		synchronized(vhostAcceptors)
		{
			// Removed under the lock, so a second stop of the same vhost finds no acceptors.
			acceptors = vhostAcceptors.remove(vhostName);
		}
		if (acceptors != null)
		{
			for(IoAcceptor acceptor : acceptors)
				acceptor.unbindAll();
		}
		IVHost vhost = VHostSingleton.getInstance(vhostName);
		if (vhost != null)
		{
			for(HostPort hostPort : vhost.getHostPortsList())
			{
				((VHost)vhost).removeAcceptor(hostPort);
				for(IHTTPProvider httpProvider : hostPort.getHttpProviders())
					httpProvider.onUnbind(vhost, hostPort);
			}
			VHostSingleton.shutdown(vhostName);
		}
	}

	public void onNewVHost(VHost vhost)
	{
		vhost.setServer(this);
	}

	/**
	 * Stops the command port, all vhosts and the thread pools; the listeners are told before and after.
	 */
	public void stopServer()
	{
		synchronized(stopLock)
		{
			// Check and set happen under one lock, so only one caller carries out the stop; a
			// server that was never started returns at once.
			if (!running || stopping)
				return;
			stopping = true;
		}
		WMSLoggerFactory.getLogger(Server.class).info("Server: stopping");
		for(IServerNotify listener : getServerListeners())
			listener.onServerShutdownStart(this);

		if (commandInterfaceAcceptor != null)
			commandInterfaceAcceptor.unbindAll();
		commandInterfaceAcceptor = null;

		// Each vhost that VHostSingleton knows is stopped by name.
		for(Object vhostName : VHostSingleton.getVHostNames())
			stopVHost((String)vhostName);
		if (adminAgent != null)
			adminAgent.shutdown();
		adminAgent = null;

		if (watchdog != null)
			watchdog.halt();
		udpPortSharingManager.shutdown();
		// The pools are terminated only after every vhost and the admin agent have stopped.
		handlerThreadPool.terminate();
		transportThreadPool.terminate();
		ioExecutor.shutdown();

		for(IServerNotify listener : getServerListeners())
			listener.onServerShutdownComplete(this);
		WMSLoggerFactory.getLogger(Server.class).info("Server: stopped");

		synchronized(stopLock)
		{
			running = false;
			stopping = false;
			// running becomes false only when shutdown is complete, and notifyAll then wakes every
			// waitForStop caller.
			stopLock.notifyAll();
		}
	}

	public boolean isRunning()
	{
		return running;
	}

	/**
	 * Waits until the server is stopped.
	 */
	public void waitForStop() throws InterruptedException
	{
		synchronized(stopLock)
		{
			// The loop guards against spurious wakeups; when the server is not running the method
			// returns at once.
			while(running)
				stopLock.wait();
		}
	}

	public void doWatchdog()
	{
		clientIdGenerator.doIdle();
	}

	public void addServerListener(IServerNotify listener)
	{
		synchronized(serverListeners)
		{
			serverListeners.add(listener);
		}
	}

	private final List<IServerNotify> getServerListeners()
	{
		synchronized(serverListeners)
		{
			// Returns a snapshot, so a listener may add listeners during a callback without
			// breaking the iteration.
			return new ArrayList<IServerNotify>(serverListeners);
		}
	}

	/**
	 * @return the text of a config file, null if it cannot be read
	 */
	public static String readXMLConfig(String path)
	{
		try
		{
			// Reads the whole file as UTF-8.
			return new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(Server.class).error("Server.readXMLConfig["+path+"]: "+e.toString());
		}
		return null;
	}

	public static boolean writeXMLConfig(String path, String text)
	{
		try
		{
			// Creates the file, or replaces its whole content, as UTF-8; returns false after
			// logging any I/O error.
			Files.write(new File(path).toPath(), text.getBytes(StandardCharsets.UTF_8));
			return true;
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(Server.class).error("Server.writeXMLConfig["+path+"]: "+e.toString());
		}
		return false;
	}

	/**
	 * Reading of the licence data: no licence data is read in this build, so no text comes out.
	 */
	public static String fS(byte[] data, String key)
	{
		return "";
	}

	/**
	 * Check of a licence key entered on the console: no key is accepted in this build.
	 */
	public static boolean decodeSS(String key)
	{
		return false;
	}

	public void updateLoggingDuration()
	{
		// Seconds since construction: for example, 90500 ms gives 90.5.
		WMSLoggerFactory.putGlobalLogValue("server.runtime", new Double((System.currentTimeMillis()-startTime)/1000.0));
	}

	public WMSProperties getProperties()
	{
		return properties;
	}

	public IOPerformanceCounter getIoPerformanceCounter()
	{
		return ioPerformanceCounter;
	}

	public IOPerformanceCounter getIoPerformanceCounter(int typeID)
	{
		// Valid ids are 0 to 5; any other id throws ArrayIndexOutOfBoundsException.
		return ioPerformanceCounters[typeID];
	}

	public ConnectionCounter getConnectionCounter()
	{
		return connectionCounter;
	}

	public ConnectionCounterSimple getConnectionCounter(int typeID)
	{
		return connectionCounters[typeID];
	}

	public LicenseCounter getLicenseCounter(int typeID)
	{
		// Valid ids are 0 to 8.
		return licenseCounters[typeID];
	}

	public LicenseSessionTracker getLicenseTracker(int typeID)
	{
		return licenseTrackers[typeID];
	}

	public IConnectionValidator getConnectionValidator()
	{
		return connectionValidator;
	}

	public ILicenseValidator getLicenseValidator()
	{
		return licenseValidator;
	}

	public Properties getDynamicLogProperties()
	{
		return dynamicLogProperties;
	}

	public void setDynamicLogProperties(Properties dynamicLogProperties)
	{
		this.dynamicLogProperties = dynamicLogProperties;
	}

	/**
	 * @return true if the logging of this context was loaded before; marks it loaded
	 */
	public boolean isDynamicLogContextLoaded(String contextName)
	{
		synchronized(dynamicLogContexts)
		{
			// Set.add returns false when the name is already present, so the first call for a name
			// returns false and marks it as loaded.
			return !dynamicLogContexts.add(contextName);
		}
	}

	public UDPPortManager getUDPPortManager()
	{
		return udpPortManager;
	}

	public UDPPortSharingManager getUDPPortSharingManager()
	{
		return udpPortSharingManager;
	}

	public ThreadPool getTransportThreadPool()
	{
		return transportThreadPool;
	}

	public ThreadPool getHandlerThreadPool()
	{
		return handlerThreadPool;
	}

	public int getCoreTransportPoolSize()
	{
		return coreTransportPoolSize;
	}

	public void setCoreTransportPoolSize(int coreTransportPoolSize)
	{
		this.coreTransportPoolSize = coreTransportPoolSize;
	}

	public int getCoreHandlerPoolSize()
	{
		return coreHandlerPoolSize;
	}

	public void setCoreHandlerPoolSize(int coreHandlerPoolSize)
	{
		this.coreHandlerPoolSize = coreHandlerPoolSize;
	}

	public String[] getUserAgents()
	{
		return userAgents;
	}

	public void setUserAgents(String[] userAgents)
	{
		this.userAgents = userAgents;
	}

	public void setCommandInterfaceHostPort(HostPort hostPort)
	{
		this.commandInterfaceHostPort = hostPort;
	}

	public CommandInterfaceCommandHandler getCommandInterfaceCommandHandler()
	{
		return commandHandler;
	}

	public List<String> getAdminInterfaceObjectList()
	{
		return adminInterfaceObjectList;
	}

	public RandomIdGenerator getClientIdGenerator()
	{
		return clientIdGenerator;
	}

	public JMXRemoteConfig getJmxRemoteConfig()
	{
		return jmxRemoteConfig;
	}

	public String getServerGUID()
	{
		return serverGUID;
	}

	public String getSessionGUID()
	{
		return sessionGUID;
	}

	public String getAdminGUID()
	{
		return adminGUID;
	}

	/**
	 * Follows the licensed sessions of one licence type: the sessions open now and those opened since
	 * the last call.
	 */
	public static class LicenseSessionTracker
	{
		private LicenseCounter counter = null;
		/**
		 * Total accepted at the previous call; starts at 0, so the first call reports every
		 * session accepted so far.
		 */
		private long lastTotal = 0;

		public LicenseSessionTracker(LicenseCounter counter)
		{
			this.counter = counter;
		}

		/**
		 * @return {sessions open now, sessions opened since the last call}
		 */
		public synchronized long[] getAndClear(byte[] key)
		{
			long total = counter.getTotalAccepted();
			// For example, a total of 40 with lastTotal at 25 reports 15 new sessions, and
			// lastTotal then becomes 40.
			long[] stats = new long[] {counter.getCurrent(), total-lastTotal};
			lastTotal = total;
			return stats;
		}
	}

	/**
	 * Server wide check of a new connection: it needs the licence data.
	 */
	class ConnectionValidator implements IConnectionValidator
	{
		public boolean validateConnection(ConnectionCounter source, ConnectionHolder connection, byte[] sig)
		{
			// The answer depends only on whether MediaStreamBase.sinfo is empty, the same test
			// LicenseValidator makes.
			return !MediaStreamBase.sinfo.isEmpty();
		}
	}

	/**
	 * Server wide check of a new licensed session: it needs the licence data.
	 */
	class LicenseValidator implements ILicenseValidator
	{
		public boolean validateLicense(LicenseCounter source, LicenseHolder holder, byte[] sig)
		{
			return !MediaStreamBase.sinfo.isEmpty();
		}
	}
}
