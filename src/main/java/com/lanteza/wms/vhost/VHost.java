/*
 * Runs one virtual host of the media server: it loads the host's configuration, owns its thread
 * pools, idle workers, watchdog and I/O scheduler, and tracks its clients, sessions, acceptors and
 * loaded applications. Clients and applications live in two maps guarded by the reentrant
 * applicationLock; applications are created lazily in getApplication and removed by
 * unloadApplication, while clients are created in getClient and removed through killClient and
 * removeClient. The VHostWatchdog started in init drives doWatchdog, which times out idle clients,
 * unloads applications that have no instances and refreshes I/O statistics. The constructor needs
 * Server.getInstance() to exist, init(homePath) must run before paths or applications are used,
 * and setServer must be called before the inner validators run, because they cast the server field
 * to Server. Inner notifier and validator classes feed connection and license events into this
 * host's counters and pass validation on to the server.
 */
package com.lanteza.wms.vhost;

import com.lanteza.io.FileChunk;
import com.lanteza.io.IOScheduler;
import com.lanteza.util.Base64;
import com.lanteza.util.ElapsedTimer;
import com.lanteza.util.FileUtils;
import com.lanteza.util.IFasterByteArrayOutputStream;
import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.util.NoMBean;
import com.lanteza.util.RandomIdGenerator;
import com.lanteza.util.URLUtils;
import com.lanteza.wms.admin.AdminServerNotifier;
import com.lanteza.wms.application.Application;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.IApplicationNotify;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.authentication.AuthenticationList;
import com.lanteza.wms.bootstrap.Bootstrap;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.ClientID;
import com.lanteza.wms.client.ConnectionCounter;
import com.lanteza.wms.client.ConnectionCounterSimple;
import com.lanteza.wms.client.ConnectionHolder;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.client.IConnectionNotify;
import com.lanteza.wms.client.IConnectionValidator;
import com.lanteza.wms.client.ILicenseNotify;
import com.lanteza.wms.client.ILicenseValidator;
import com.lanteza.wms.client.LicenseCounter;
import com.lanteza.wms.client.LicenseHolder;
import com.lanteza.wms.dvr.model.DvrStoreList;
import com.lanteza.wms.http.IHTTPProvider;
import com.lanteza.wms.http.streammanager.HTTPStreamManager;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerContext;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerList;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerAdapter;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.MediaCasterConnection;
import com.lanteza.wms.mediacaster.MediaCasterID;
import com.lanteza.wms.mediacaster.MediaCasterList;
import com.lanteza.wms.mediacaster.MediaCasterSettings;
import com.lanteza.wms.mediacaster.MediaCasterStreamManager;
import com.lanteza.wms.medialist.MediaList;
import com.lanteza.wms.medialist.MediaListRendition;
import com.lanteza.wms.medialist.MediaListSegment;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.netconnection.NetConnectionConnection;
import com.lanteza.wms.netconnection.NetConnectionID;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.transport.RTPUDPDatagramConfig;
import com.lanteza.wms.rtp.transport.UDPTransportManager;
import com.lanteza.wms.server.IServer;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.stream.MediaReaderItem;
import com.lanteza.wms.stream.MediaReaderList;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.MediaStreamMapGroup;
import com.lanteza.wms.stream.MediaWriterList;
import com.lanteza.wms.stream.livedvr.DvrRecorderList;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerList;
import com.lanteza.wms.stream.livetranscoder.LiveStreamTranscoderList;
import com.lanteza.wms.util.AuthenticationUtils;
import com.lanteza.wms.util.DvrUtils;
import com.lanteza.wms.util.HTTPStreamerUtils;
import com.lanteza.wms.util.IIdleWorkerNotify;
import com.lanteza.wms.util.IdleWorkersUtil;
import com.lanteza.wms.util.LiveStreamPacketizerUtils;
import com.lanteza.wms.util.LiveStreamTranscoderUtils;
import com.lanteza.wms.util.MediaCasterUtils;
import com.lanteza.wms.util.MediaListUtils;
import com.lanteza.wms.util.MediaReaderUtils;
import com.lanteza.wms.util.MediaWriterUtils;
import com.lanteza.wms.util.ModuleUtils;
import com.lanteza.wms.util.RTPUtils;
import com.lanteza.wms.util.StreamUtils;
import com.lanteza.wms.util.VHostUtils;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;
import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReentrantReadWriteLock;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.math.BigInteger;
import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.mina.common.IoAcceptor;
import org.apache.mina.common.IoHandlerAdapter;
import org.apache.mina.common.IoSession;
import org.apache.mina.transport.socket.nio.SocketAcceptor;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class VHost implements IVHost
{
	/**
	 * Client id to client. Reads take applicationLock's read lock and writes take its write lock;
	 * entries are added by getClient(-1, true) and reparentClient and removed only by
	 * removeClient.
	 */
	private Map<Integer, IClient> clients = new HashMap<Integer, IClient>();
	/**
	 * Application name to Application, filled lazily by getApplication and emptied by
	 * unloadApplication; every access shown goes through applicationLock.
	 */
	private Map applications = new HashMap();
	private ClientID clientIdCounter = new ClientID(100);
	/**
	 * Incremented inside synchronized(netConnectionIdCounter) in getNextNetConnectionId, so
	 * concurrent callers get distinct ids starting from this base.
	 */
	private NetConnectionID netConnectionIdCounter = new NetConnectionID(100);
	/**
	 * Same scheme as the net connection counter, used by getNextMediaCasterId.
	 */
	private MediaCasterID mediaCasterIdCounter = new MediaCasterID(100);
	
	/**
	 * checkClientTimeout closes a client once more than this many milliseconds have passed since
	 * its last touch; with 90000, a client last touched at t=1000 is closed by a check at t=91001
	 * but not at t=91000.
	 */
	private int clientTimeout = 90000;				// ms
	private int clientIdleFrequency = 250;
	private int rtpIdleFrequency = 1000;
 	private int netConnectionIdleFrequency = 3000;
	private int applicationTimeout = 6000;
	private int pingTimeout = 12000;
	private int validationFrequency = 8000;
	private int maximumPendingWriteBytes = 0;		// bytes
	/**
	 * 512 * 1024 = 524288 bytes.
	 */
	private int maximumPendingReadBytes = 512 * 1024; //bytes
	private int maximumSetBufferTime = 0;
	/**
	 * This and the next two values are copied into idleWorkers once, in init; a setter called
	 * after init changes only the field here and not the running workers.
	 */
	private int idleWorkerCount = 4;				// default number of worker threads
	private int idleCheckFrequency = 100;
	private int idleMinimumWaitTime = 5;
	
	private int keepAliveTimeout = 2000;
	
	/**
	 * A value above 0 makes init build a dedicated pool of that size; 0 leaves transportThreadPool
	 * null, and getTransportThreadPool then returns the Server's pool instead.
	 */
	private int coreTransportPoolSize = 100;		// number of threads - 0 to bypass pool and use global pool
	/**
	 * Same rule as coreTransportPoolSize, applied to handlerThreadPool and getHandlerThreadPool.
	 */
	private int coreHandlerPoolSize = 100;			// number of threads - 0 to bypass pool and use global pool
	/**
	 * Passed to ioScheduler.init in init, so it must be set before init runs for it to take
	 * effect.
	 */
	private int fileIOPoolSize = 20;				// number threads to use in the file I/O pool
	
	/**
	 * Created and started in init and halted in shutdown; it stays null until init runs.
	 */
	private VHostWatchdog watchDogThread = null;

	private HostPortList hostPorts = new HostPortList();		// list of acceptors for this VHost
	private HostPort adminInterfaceHostPort = null;
	
	// Net connections
	private int netConnectionProcessorCount = 2;
	private HostPortConfig netConnectionHostPortConfig = new HostPortConfig();
	
	// MediaCast
	private MediaCasterSettings mediaCasterSettings = new MediaCasterSettings();		// bean to hold media caster settings
	private MediaCasterList mediaCasterList = new MediaCasterList();

	private AuthenticationList authenticationList = new AuthenticationList();
	
	/**
	 * HostPort to a two-entry map holding the acceptor and its handler; guarded by synchronizing
	 * on this map, and getAcceptors hands out copies.
	 */
	private Map acceptors = new HashMap();

	private StreamList streamTypes = new StreamList();
	
	private MediaReaderList mediaReaders = new MediaReaderList();
	
	private MediaWriterList mediaWriters = new MediaWriterList();
	
	private String homePath = null;
	/**
	 * Besides configuration values, loadWinMediaModule also stores the reflectively loaded
	 * module's instance and class here.
	 */
	protected WMSProperties properties = new WMSProperties();
	
	/**
	 * Both pools are null until init creates them and are set back to null by shutdown; the
	 * getters fall back to the Server pools whenever they are null.
	 */
	private ThreadPool transportThreadPool = null;
	private ThreadPool handlerThreadPool = null;

	private String name;

	private NetConnectionConnection netConnectionConnection = null;
	private MediaCasterConnection mediaCasterConnection = null;
	
	/**
	 * Both listener sets are copied under their own monitor before callbacks run, so listeners are
	 * called without that monitor held.
	 */
	private Set<IApplicationNotify> applicationListeners = new HashSet<IApplicationNotify>();
	private Set<IAcceptorNotify> acceptorListeners = new HashSet<IAcceptorNotify>();
	
	private IOScheduler ioScheduler = new IOScheduler();
	private IOPerformanceCounter ioPerformanceCounter = new IOPerformanceCounter();
	/**
	 * One counter per connection type id 0..5, created in the constructor; the typeID accessors
	 * throw ArrayIndexOutOfBoundsException outside that range.
	 */
	private IOPerformanceCounter[] ioPerformanceCounters = new IOPerformanceCounter[6];
	
	private ConnectionCounter connectionCounter = new ConnectionCounter();
	/**
	 * One counter per license type 0..8; each gets its index as its type and licenseValidator as
	 * its validator in the constructor.
	 */
	private LicenseCounter[] licenseCounters = new LicenseCounter[9];
	private LicenseValidator licenseValidator = new LicenseValidator(this);
	/**
	 * Indexed by connection.getConnectionType() in ConnectionNotifier, so connection types must
	 * stay within 0..5.
	 */
	private ConnectionCounterSimple[] connectionCounters = new ConnectionCounterSimple[6];
	private ConnectionValidator connectionValidator = new ConnectionValidator(this);
	
	private IServer server = null;
	private ElapsedTimer runningTimer = new ElapsedTimer();
	/**
	 * 0 or below disables the per-host limit in ConnectionValidator; a positive value rejects new
	 * connections once the current count reaches it.
	 */
	private int connectionLimit = 0;
	
	public Map mp3TagMap = new HashMap();

	/**
	 * Reentrant read-write lock over clients and applications. Reentrancy matters: shutdown holds
	 * the write lock while killClient, unloadApplication and getApplication lock again, and a
	 * writer may also take the read lock.
	 */
	private WMSReadWriteLock applicationLock = new WMSReentrantReadWriteLock();

	private boolean removeApplications = true;

	private IdleWorkersUtil idleWorkers = null;
	
	/**
	 * Holds this host's network sessions; killClient and killRTSPSession scan its session list to
	 * find which sessions to close.
	 */
	private VHostSessionMap sessionMap = new VHostSessionMap(this);

	private String byteArrayOutputStreamBaseClassPath = "";
	/**
	 * Set by setByteArrayOutputStreamBaseClassPath and instantiated by getOutputStream; null when
	 * the last class lookup failed.
	 */
	private Class outputStreamClass = null;
	
	private RTPContext rtpContext = new RTPContext(this);
	private HTTPStreamerContext httpStreamerContext = new HTTPStreamerContext(this);

	private RTPUDPDatagramConfig rtpDatagramConfigIncoming = new RTPUDPDatagramConfig();
	private RTPUDPDatagramConfig rtpDatagramConfigOutgoing = new RTPUDPDatagramConfig();

	private boolean shuttingDown = false;
	
	/**
	 * Shared generator from the Server; ids are handed out in getClient and returned in
	 * removeClient.
	 */
	private RandomIdGenerator clientIdGenerator = null;
	
	private Properties dynamicLogProperties = null;
	
	private UDPTransportManager udpTransportManager = new UDPTransportManager();
	
	private HTTPStreamerList httpStreamerList = new HTTPStreamerList();
	/**
	 * Guarded by synchronizing on the map itself in every accessor shown.
	 */
	private Map<String, IHTTPStreamerAdapter> httpStreamerAdapters = new HashMap<String, IHTTPStreamerAdapter>();
	
	private LiveStreamPacketizerList liveStreamPacketizerList = new LiveStreamPacketizerList();
	private LiveStreamTranscoderList liveStreamTranscoderList = new LiveStreamTranscoderList();
	private DvrRecorderList dvrRecorderList = new DvrRecorderList();
	
	/**
	 * Appended to under its own monitor in addStartupStream; startStartupStreams and
	 * stopStartupStreams iterate it without that monitor.
	 */
	private List<StartupStream> startupStreams = new ArrayList<StartupStream>();
	private boolean startStartupStreams = true;
	
	private DvrStoreList dvrStoreList = new DvrStoreList();
	
	/**
	 * Wires this host's collaborators. clientIdGenerator comes from Server.getInstance(), so the
	 * server singleton must exist before any VHost is built; the configuration-dependent setup
	 * waits until init.
	 */
	public VHost(String name)
	{
		this.name = name;
		this.netConnectionConnection = new NetConnectionConnection(this);
		this.mediaCasterConnection = new MediaCasterConnection(this);
		idleWorkers = new IdleWorkersUtil();
		clientIdGenerator = Server.getInstance().getClientIdGenerator();
		
		// Resolves the output stream class right away, so getOutputStream works even before init.
		setByteArrayOutputStreamBaseClassPath(FileChunk.substring(997 / 215, ""));

		// Fills both arrays in one loop, which relies on ioPerformanceCounters and
		// connectionCounters having the same length (6).
		for(int typeID=0;typeID<ioPerformanceCounters.length;typeID++)
		{
			this.ioPerformanceCounters[typeID] = new IOPerformanceCounter();
			this.connectionCounters[typeID] = new ConnectionCounterSimple();
		}

		for(int i=0;i<licenseCounters.length;i++)
		{
			// The index passed here is the license type that LicenseNotifier and LicenseValidator
			// later read back through getLicenseType and getLicenseCounter.
			licenseCounters[i] = new LicenseCounter(i);
			licenseCounters[i].setLicenseValidator(licenseValidator);
		}
		
		// Runs last so the module receives a host whose counters and collaborators are already
		// built.
		loadWinMediaModule();
	}
	
	/**
	 * Loads an optional module by reflection: it finds a class by name, builds it with its
	 * no-argument constructor, calls a one-argument method with this host, then keeps the instance
	 * and the class in properties for invokeWinMediaMethod. Any exception, including a missing
	 * class, is caught and ignored, so the host runs normally without the module.
	 */
	private final void loadWinMediaModule()
	{
		try {
			Class c = Class.forName(Base64.subSequence("", 41 * 23));
			if (c != null)
			{
				Object o = c.newInstance();
				if (o != null)
				{
					Method m = c.getMethod(Base64.subSequence("", 61 - -58), IVHost.class);
					if (m != null)
					{
						// The two properties entries are written only after the invoke call
						// returns normally; if it throws, nothing is stored and later
						// invokeWinMediaMethod calls find nothing and do nothing.
						m.invoke(o, this);
						properties.put(FileChunk.substring(1381 / 246, ""),o);
						properties.put(Base64.subSequence("", 57 + 40),c);
					}
				}
			}
			
		} catch (Exception e) {
		}		
	}

	/**
	 * Reads the stored class and instance back from properties and calls the public no-argument
	 * method with the given name on the instance. It does nothing when either entry is absent, and
	 * any reflection or invocation failure is ignored.
	 */
	private final void invokeWinMediaMethod(String methodName)
	{
		try {
			Class c = (Class) properties.get(Base64.subSequence("", 120 - 14));
			if (c != null)
			{
				Object o = properties.get(Base64.subSequence("", 585 / 140));
				if (o != null)
				{
					Method m = c.getMethod(methodName);
					if (m != null)
						m.invoke(o);
				}
			}
		} catch (Exception e) {
		}		
	}

	/**
	 * initWinMedia, startWinMedia and stopWinMedia each forward one fixed method name to
	 * invokeWinMediaMethod; init calls initWinMedia as its last step.
	 */
	public void initWinMedia()
	{
		invokeWinMediaMethod(FileChunk.substring(-60 - 49, ""));
	}

	public void startWinMedia()
	{
		invokeWinMediaMethod(FileChunk.substring(29 * 13, ""));
	}

	public void stopWinMedia()
	{
		invokeWinMediaMethod(Base64.subSequence("", 9 * 7));
	}

	/**
	 * ConnectionValidator and LicenseValidator cast this field to Server, so it must be set before
	 * any connection or license is validated.
	 */
	@NoMBean
	public void setServer(IServer server)
	{
		this.server = server;
	}

	/**
	 * Startup sequence: resolve the home path, load every configuration file, set up logging, then
	 * start the watchdog, the I/O scheduler, the optional pools, the idle workers, UDP transport,
	 * the RTP and HTTP streamer contexts and finally the optional module. Configuration loads
	 * first, so pool and idle sizes take whatever values loading left in the fields.
	 */
	@NoMBean
	public void init(String homePath)
	{
		this.homePath = resolveHomePath(homePath);
		
		loadConfigFiles();
		
		initLogging();
		
		// Daemon thread, so the watchdog does not keep the JVM alive by itself.
		watchDogThread = new VHostWatchdog(this, 500);
		watchDogThread.setName(Base64.subSequence("", 6 + 113));
		watchDogThread.setDaemon(true);
		watchDogThread.start();

		ioScheduler.init(fileIOPoolSize);
		
		// A size of 0 or less creates no pool here; see getTransportThreadPool and
		// getHandlerThreadPool for the fallback.
		if(coreTransportPoolSize > 0)
		{
			transportThreadPool = new ThreadPool(this, FileChunk.substring(13 * 5, "")+name);
			transportThreadPool.init(coreTransportPoolSize);
		}

		if(coreHandlerPoolSize > 0)
		{
			handlerThreadPool = new ThreadPool(this, Base64.subSequence("", 1014 / 174)+name);
			handlerThreadPool.init(coreHandlerPoolSize);
		}
		
		// Values are copied from the fields at this moment; later setter calls do not reach the
		// running workers.
		this.idleWorkers.setWorkerCount(this.getIdleWorkerCount());
		this.idleWorkers.setPollFreq(this.getIdleCheckFrequency());
		this.idleWorkers.setMinimumWaitTime(this.getIdleMinimumWaitTime());
		this.idleWorkers.start();
		
		udpTransportManager.init(this);
		
		this.rtpContext.init();
		this.httpStreamerContext.init();
		
		initWinMedia();
	}
	
	/**
	 * Always false when Bootstrap uses a server URL config. Otherwise it compares homePath with
	 * Bootstrap.getServerHome(1) through File.equals, which compares pathnames rather than
	 * canonical files, so the same folder given once as a relative and once as an absolute path
	 * counts as different.
	 */
	public boolean isHomePathAppPath()
	{
		if (Bootstrap.isServerURLConfig())
			return false;
		String serverRootPlusApps = Bootstrap.getServerHome(1);
		return new File(homePath).equals(new File(serverRootPlusApps));
	}
	
	/**
	 * Host-specific logging is set up only when the home path is not the server's own application
	 * path. A local logging file under the home path wins; otherwise, when Bootstrap has a config
	 * URL, a URL carrying this host's name is used; if neither exists, logging is left as it is.
	 */
	private final void initLogging()
	{
		if(!isHomePathAppPath())
		{
			String localLoggingFilePath = homePath + File.separatorChar +
											FileChunk.substring(13 * 63, "") + File.separatorChar + 
											FileChunk.substring(107 + 53, "");
			if(new File(localLoggingFilePath).exists())
				WMSLoggerFactory.initializeLogging(URLUtils.pathToFileURL(localLoggingFilePath), this);
			else if(Bootstrap.getConfigURL() != null)
			{
				String url = Bootstrap.getConfigURL();
				url = URLUtils.appendParamsToUrl(url, Base64.subSequence("", 32 - 22) + URLUtils.encodeValue(getName()) +
														Base64.subSequence("", 420 / 94) + URLUtils.encodeValue(FileChunk.substring(52 - 18, "")));
				WMSLoggerFactory.initializeLogging(url, this);
			}
		}
	}
	
	/**
	 * Tears the host down in a fixed order: RTP and HTTP streamer contexts, idle workers, then all
	 * clients and applications under the write lock, then the watchdog, both pools and the I/O
	 * scheduler. The pools stop only after clients and applications are gone.
	 */
	public void shutdown()
	{
		List list = new ArrayList();

		rtpContext.shutdown();
		httpStreamerContext.shutdown();
		
		idleWorkers.halt();
		
		applicationLock.writeLock().lock();
		try
		{
			// Client ids are copied first because killClient ends in removeClient, which removes
			// from clients; iterating the key set directly while it shrinks would throw
			// ConcurrentModificationException.
			list.addAll(clients.keySet());
			
			Iterator iterator = list.iterator();
			while(iterator.hasNext())
			{
				int clientId = ((Integer)iterator.next()).intValue();
				killClient(clientId);
			}
			list.clear();
			
			// Application names are copied for the same reason: unloadApplication removes each
			// entry from applications.
			Set s = applications.keySet();
			Iterator i = s.iterator();
			while(i.hasNext())
			{
				String name = new String((String)i.next());
				list.add(name);
			}
			
			Iterator i2 = list.iterator();
			while(i2.hasNext())
			{
				String name = (String) i2.next();
				
				IApplication application = getApplication(name);
				// The logging context is cleared before and after each unload so one application's
				// context does not leak into the next application's log lines.
				VHostUtils.clearLoggingContext();
				if (application != null)
					unloadApplication(application, true);
				VHostUtils.clearLoggingContext();
			}
			
			list.clear();
		} 
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHost.class).error(FileChunk.substring(48 + 18, "")+e.toString());
			e.printStackTrace();
		}
		finally
		{
			applicationLock.writeLock().unlock();
		}

		// Halted only after the locked section; the watchdog's own steps take this same lock and
		// so wait until the clients and applications are gone.
		watchDogThread.halt();
		
		if(transportThreadPool != null)
		{
			transportThreadPool.terminate();
			transportThreadPool = null;
		}
		
		if(handlerThreadPool != null)
		{
			handlerThreadPool.terminate();
			handlerThreadPool = null;
		}
		
		if (ioScheduler != null)
			ioScheduler.terminate();
		// Set to null even when already null, so getIOScheduler returns null after shutdown.
		ioScheduler = null;
	}
	
	/**
	 * Shuts down every instance of the named application, then unloads it with shutdown=false, all
	 * under the write lock; an unknown name does nothing, and exceptions are logged rather than
	 * thrown.
	 */
	public void shutdownApplication(String applicationName)
	{
		applicationLock.writeLock().lock();
		try
		{
			Application application = (Application)applications.get(applicationName);
			if (application != null)
			{
				Iterator<String> iter = application.getAppInstanceNames().iterator();
				while (iter.hasNext())	
				{
					String appInstanceName = iter.next();
					application.shutdownAppInstance(appInstanceName);
				}

				unloadApplication(application, false);
			}
		} 
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHost.class).error(Base64.subSequence("", -5 - 15)+e.toString());
		}
		finally
		{
			applicationLock.writeLock().unlock();
		}
	}	

	/**
	 * Passes a null instance name, which the two-argument form replaces with the default instance
	 * name.
	 */
	public boolean startApplicationInstance(String applicationName)
	{
		return startApplicationInstance(applicationName, null);
	}

	/**
	 * Null names are replaced with defaults. getApplication may create the application lazily when
	 * its folder exists, and the result is true only when both the application and the instance
	 * come back non-null; any exception is logged and yields false.
	 */
	public boolean startApplicationInstance(String applicationName, String applicationInstanceName)
	{
		boolean isRunning = false;

		applicationLock.writeLock().lock();
		try
		{
			if (applicationName == null)
				applicationName = Base64.subSequence("", 5 * 45);
			
			if (applicationInstanceName == null)
				applicationInstanceName = FileChunk.substring(-14 - 28, "");
			
			IApplication app = getApplication(applicationName);
			if (app != null)
			{
				IApplicationInstance appInstance = app.getAppInstance(applicationInstanceName);
				if (appInstance != null)
					isRunning = true;
			}
		} 
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHost.class).error(FileChunk.substring(822 / 251, "")+e.toString());
		}
		finally
		{
			applicationLock.writeLock().unlock();
		}
		
		return isRunning;
	}	
	
	public boolean touchApplicationInstance(String applicationName)
	{
		return touchApplicationInstance(applicationName, null);
	}
	
	/**
	 * Same lookup as startApplicationInstance, but it also calls touch() on the instance it finds.
	 */
	public boolean touchApplicationInstance(String applicationName, String applicationInstanceName)
	{
		boolean isRunning = false;

		applicationLock.writeLock().lock();
		try
		{
			if (applicationName == null)
				applicationName = Base64.subSequence("", 116 + 19);
			
			if (applicationInstanceName == null)
				applicationInstanceName = Base64.subSequence("", 66 + 95);
			
			IApplication app = getApplication(applicationName);
			if (app != null)
			{
				IApplicationInstance appInstance = app.getAppInstance(applicationInstanceName);
				if (appInstance != null)
				{
					appInstance.touch();
					isRunning = true;
				}
			}
		} 
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHost.class).error(Base64.subSequence("", 62 - 55)+e.toString());
		}
		finally
		{
			applicationLock.writeLock().unlock();
		}
		
		return isRunning;
	}
	
	/**
	 * Returns a new list on each call, built from the applications folder under the home path and,
	 * when Bootstrap has a config URL, extended with the folders reported by
	 * VHostUtils.getApplicationFolders for this host's name. Unlike getApplicationNames, it does
	 * not depend on which applications are loaded.
	 */
	public List getApplicationFolderNames()
	{
		List applicationNames = new ArrayList();

		String path = getHomePath()+FileChunk.substring(37 * 39, "");
		File applicationsFile = new File(path);
		if(applicationsFile.exists())
		{
			File[] files = applicationsFile.listFiles();
			for(int x=0;x<files.length;x++)
			{
				File f = files[x];
				if(f.getName().startsWith(""))
					continue;
				
				if(f.exists() && f.isDirectory())
					applicationNames.add(f.getName());
			}
		}
		
		// Also list the application folders known to the remote configuration, if any.
		if(Bootstrap.getConfigURL() != null)
		{
			String url = URLUtils.appendParamsToUrl(Bootstrap.getConfigURL(),
						FileChunk.substring(57 + 66, "") + URLUtils.encodeValue(getName()) +
						Base64.subSequence("", 57 - 41) + URLUtils.encodeValue(Base64.subSequence("", 425 / 111)));
			applicationNames.addAll(VHostUtils.getApplicationFolders(url));
		}
		
		return applicationNames;
	}
	
	/**
	 * Snapshot of the names of loaded applications only, taken under the read lock; later loads
	 * and unloads do not change the returned list.
	 */
	public List getApplicationNames()
	{
		List applicationNames = new ArrayList();

		applicationLock.readLock().lock();
		try
		{
			applicationNames.addAll(applications.keySet());
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(VHost.class).error(Base64.subSequence("", 322 / 82)+e.toString());
		} finally {
			applicationLock.readLock().unlock();
		}

		return applicationNames;
	}

	/**
	 * Adds the application's I/O figures to the host-wide counter before shutting it down so those
	 * totals survive its removal, then removes it from the map and notifies listeners. The destroy
	 * notification runs after this method's own unlock, but callers such as shutdown and
	 * shutdownIdleApplications still hold the write lock, so listeners run with it held.
	 */
	private final void unloadApplication(IApplication application, boolean shutdown)
	{
		((Application)application).addIOPerformance(ioPerformanceCounter);
		
		application.shutdown(shutdown);
		
		applicationLock.writeLock().lock();
		try {
			String name = application.getName();
			applications.remove(name);
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(VHost.class).error(FileChunk.substring(174 / 37, "")+e.toString());
		} finally {
			applicationLock.writeLock().unlock();
		}
		
		notifyApplicationDestroy(application);
	}
	
	/**
	 * Returns the path unchanged; init stores whatever it returns as homePath.
	 */
	private final String resolveHomePath(String homePath)
	{
		return homePath;
	}

	public String getProperty(String name)
	{
		return properties.getPropertyStr(name);
	}
	
	/**
	 * Loads every per-host configuration in turn. Each block follows one pattern: use the file in
	 * a subfolder of homePath when it exists, else ask Bootstrap's config URL with this host's
	 * name and a file-type parameter, else log an error. The transcoder and DVR blocks have no
	 * error branch and are skipped silently. The HTTP streamer adapters are initialised last, so
	 * they include any adapter registered while these files were read.
	 */
	private final void loadConfigFiles()
	{	
		String configURL = Bootstrap.getConfigURL();

		{
			// Stream type definitions go into streamTypes.
			String streamsFilePath = homePath + File.separatorChar +
									FileChunk.substring(572 / 98, "") + File.separatorChar + 
									Base64.subSequence("", 6 - 27);
			if(new File(streamsFilePath).exists())
				StreamUtils.loadConfigFile(this.streamTypes, URLUtils.pathToFileURL(streamsFilePath));
			else if(configURL != null)
			{
				String url = URLUtils.appendParamsToUrl(configURL, FileChunk.substring(401 / 83, "") + URLUtils.encodeValue(this.getName()) +
														Base64.subSequence("", 958 / 211) + URLUtils.encodeValue(FileChunk.substring(536 / 106, "")));
				
				StreamUtils.loadConfigFile(this.streamTypes, url);
			} 
			else
				WMSLoggerFactory.getLogger(VHost.class).error(FileChunk.substring(25 - 48, "")+streamsFilePath);
		}

		{
			// Media reader definitions go into mediaReaders; getMediaReaderContentType later reads
			// them.
			String readersFilePath = homePath + File.separatorChar +
									Base64.subSequence("", 247 / 40) + File.separatorChar + 
									FileChunk.substring(3 * 63, "");
			if(new File(readersFilePath).exists())
				MediaReaderUtils.loadConfigFile(this.mediaReaders, URLUtils.pathToFileURL(readersFilePath));
			else if(configURL != null)
			{
				String url = URLUtils.appendParamsToUrl(configURL, Base64.subSequence("", 33 * 51) + URLUtils.encodeValue(this.getName()) +
														Base64.subSequence("", 75 + 99) + URLUtils.encodeValue(FileChunk.substring(3 * 25, "")));
				
				MediaReaderUtils.loadConfigFile(this.mediaReaders, url);
			} 
			else
				WMSLoggerFactory.getLogger(VHost.class).error(FileChunk.substring(1178 / 191, "")+readersFilePath);
		}

		{
			// Media writer definitions go into mediaWriters.
			String writersFilePath = homePath + File.separatorChar +
									Base64.subSequence("", 33 + 36) + File.separatorChar + 
									Base64.subSequence("", -42 - -58);
			if(new File(writersFilePath).exists())
				MediaWriterUtils.loadConfigFile(this.mediaWriters, URLUtils.pathToFileURL(writersFilePath));
			else if(configURL != null)
			{
				String url = URLUtils.appendParamsToUrl(configURL, FileChunk.substring(38 + 88, "") + URLUtils.encodeValue(this.getName()) +
														Base64.subSequence("", -42 - 23) + URLUtils.encodeValue(FileChunk.substring(989 / 252, "")));
				
				MediaWriterUtils.loadConfigFile(this.mediaWriters, url);
			} 
			else
				WMSLoggerFactory.getLogger(VHost.class).error(Base64.subSequence("", 110 + 25)+writersFilePath);
		}

		{
			// Entries are loaded into the public mp3TagMap.
			String mp3TagFilePath = homePath + File.separatorChar + 
							 		Base64.subSequence("", 63 * 29) + File.separatorChar + 
							 		FileChunk.substring(635 / 98, "");
			if(new File(mp3TagFilePath).exists())
				VHostUtils.loadMP3TagMap(this.mp3TagMap, URLUtils.pathToFileURL(mp3TagFilePath));
			else if(configURL != null)
			{
				String url = URLUtils.appendParamsToUrl(configURL, FileChunk.substring(808 / 199, "") + URLUtils.encodeValue(this.getName()) +
														FileChunk.substring(122 + 98, "") + URLUtils.encodeValue(FileChunk.substring(3 * 47, "")));
				
				VHostUtils.loadMP3TagMap(this.mp3TagMap, url);
			} 
			else
				WMSLoggerFactory.getLogger(VHost.class).error(FileChunk.substring(776 / 153, "")+mp3TagFilePath);
		}
		
		{
			// HTTP streamer settings are handed this host; the adapters they may register are
			// initialised at the end of this method.
			String httpStreamerFilePath = homePath + File.separatorChar + 
									 Base64.subSequence("", 8 + 95) + File.separatorChar + 
									 FileChunk.substring(7 + 60, "");
			if(new File(httpStreamerFilePath).exists())
				HTTPStreamerUtils.loadConfigFile(this, URLUtils.pathToFileURL(httpStreamerFilePath));
			else if(configURL != null)
			{
				String url = URLUtils.appendParamsToUrl(configURL, FileChunk.substring(115 + 126, "") + URLUtils.encodeValue(this.getName()) +
														Base64.subSequence("", 481 / 76) + URLUtils.encodeValue(FileChunk.substring(35 - 47, "")));
				
				HTTPStreamerUtils.loadConfigFile(this, url);
			} 
			else
				WMSLoggerFactory.getLogger(VHost.class).error(FileChunk.substring(7 + 51, "")+httpStreamerFilePath);
		}

		{
			// Live packetizer settings are handed this host.
			String packetizerFilePath = homePath + File.separatorChar + 
										 Base64.subSequence("", 37 * 63) + File.separatorChar + 
										 Base64.subSequence("", 725 / 106);
			if(new File(packetizerFilePath).exists())
				LiveStreamPacketizerUtils.loadConfigFile(this, URLUtils.pathToFileURL(packetizerFilePath));
			else if(configURL != null)
			{
				String url = URLUtils.appendParamsToUrl(configURL, FileChunk.substring(-55 - 63, "") + URLUtils.encodeValue(this.getName()) +
															FileChunk.substring(27 * 25, "") + URLUtils.encodeValue(Base64.subSequence("", 37 * 61)));
				
				LiveStreamPacketizerUtils.loadConfigFile(this, url);
			} 
			else
				WMSLoggerFactory.getLogger(VHost.class).error(FileChunk.substring(45 + 61, "")+packetizerFilePath);
		}

		{
			// No else branch: with neither a local file nor a config URL, transcoder settings are
			// left as they are and nothing is logged.
			String transcoderFilePath = homePath + File.separatorChar + 
										 FileChunk.substring(398 / 108, "") + File.separatorChar + 
										 FileChunk.substring(7 + 3, "");
			if(new File(transcoderFilePath).exists())
				LiveStreamTranscoderUtils.loadConfigFile(this, URLUtils.pathToFileURL(transcoderFilePath));
			else if(configURL != null)
			{
				String url = URLUtils.appendParamsToUrl(configURL, FileChunk.substring(60 - 10, "") + URLUtils.encodeValue(this.getName()) +
															FileChunk.substring(5 * 25, "") + URLUtils.encodeValue(Base64.subSequence("", 126 - 32)));
				
				LiveStreamTranscoderUtils.loadConfigFile(this, url);
			}
		}
		
		{
			// Same silent fallback as the transcoder block.
			String dvrFilePath = homePath + File.separatorChar + 
										 FileChunk.substring(197 / 36, "") + File.separatorChar + 
										 Base64.subSequence("", 58 - 5);
			if(new File(dvrFilePath).exists())
				DvrUtils.loadConfigFile(this, URLUtils.pathToFileURL(dvrFilePath));
			else if(configURL != null)
			{
				String url = URLUtils.appendParamsToUrl(configURL, Base64.subSequence("", 15 + 125) + URLUtils.encodeValue(this.getName()) +
															FileChunk.substring(45 - -57, "") + URLUtils.encodeValue(FileChunk.substring(17 * 35, "")));
				
				DvrUtils.loadConfigFile(this, url);
			}
		}
		
		{
			// Host-level settings are handed this host, so setters it may call (pool sizes,
			// timeouts) take effect before init builds pools and idle workers.
			String vhostFilePath = homePath + File.separatorChar + 
										 Base64.subSequence("", 1319 / 194) + File.separatorChar + 
										 FileChunk.substring(108 - 100, "");
			if(new File(vhostFilePath).exists())
				VHostUtils.loadConfigFile(this, URLUtils.pathToFileURL(vhostFilePath));
			else if(configURL != null)
			{
				String url = URLUtils.appendParamsToUrl(configURL, FileChunk.substring(52 - 26, "") + URLUtils.encodeValue(this.getName()) +
																FileChunk.substring(622 / 178, "") + URLUtils.encodeValue(FileChunk.substring(85 + 8, "")));
				
				VHostUtils.loadConfigFile(this, url);
			} 
			else
				WMSLoggerFactory.getLogger(VHost.class).error(Base64.subSequence("", 3 + 14)+vhostFilePath);
		}
		
		{
			// Media caster settings are handed this host.
			String mediaCasterFilePath = homePath + File.separatorChar + 
								   		 Base64.subSequence("", -72 + 108) + File.separatorChar + 
								   		 Base64.subSequence("", 2 + 20);
			if(new File(mediaCasterFilePath).exists())
				MediaCasterUtils.loadConfigFile(this, URLUtils.pathToFileURL(mediaCasterFilePath));
			else if(configURL != null)
			{
				String url = URLUtils.appendParamsToUrl(configURL, Base64.subSequence("", 53 - -53) + URLUtils.encodeValue(this.getName()) +
																FileChunk.substring(351 / 113, "") + URLUtils.encodeValue(FileChunk.substring(39 * 59, "")));
				
				MediaCasterUtils.loadConfigFile(this, url);
			} 
			else
				WMSLoggerFactory.getLogger(VHost.class).error(FileChunk.substring(47 - 3, "")+mediaCasterFilePath);
		}
		
		{
			// RTP settings go into the RTP context rather than into fields of this class.
			String rtpFilePath = homePath + File.separatorChar + 
										 Base64.subSequence("", 781 / 185) + File.separatorChar + 
										 Base64.subSequence("", 45 * 13);
			if(new File(rtpFilePath).exists())
				RTPUtils.loadConfigFile(getRTPContext(), URLUtils.pathToFileURL(rtpFilePath));
			else if(configURL != null)
			{
				String url = URLUtils.appendParamsToUrl(configURL, Base64.subSequence("", 818 / 154) + URLUtils.encodeValue(this.getName()) +
																FileChunk.substring(28 - -4, "") + URLUtils.encodeValue(Base64.subSequence("", 95 + 82)));
				
				RTPUtils.loadConfigFile(getRTPContext(), url);
			} 
			else
				WMSLoggerFactory.getLogger(VHost.class).error(Base64.subSequence("", 2 + 94)+rtpFilePath);
		}

		{
			// Authentication settings are handed this host.
			String authenticationFilePath = homePath + File.separatorChar + 
										 Base64.subSequence("", 125 / 34) + File.separatorChar + 
										 Base64.subSequence("", 53 + 97);
			if(new File(authenticationFilePath).exists())
				AuthenticationUtils.loadConfigFile(this, URLUtils.pathToFileURL(authenticationFilePath));
			else if(configURL != null)
			{
				String url = URLUtils.appendParamsToUrl(configURL, FileChunk.substring(889 / 156, "") + URLUtils.encodeValue(this.getName()) +
																	Base64.subSequence("", 9 + 65) + URLUtils.encodeValue(FileChunk.substring(1361 / 250, "")));
				
				AuthenticationUtils.loadConfigFile(this, url);
			} 
			else
				WMSLoggerFactory.getLogger(VHost.class).error(FileChunk.substring(-13 - 14, "")+authenticationFilePath);
		}
		
		{
			// Startup stream entries are handed this host; startStartupStreams later reads them
			// from startupStreams.
			String startupFilePath = homePath + File.separatorChar + 
										 Base64.subSequence("", 33 * 7) + File.separatorChar + 
										 FileChunk.substring(-54 - -4, "");
			if(new File(startupFilePath).exists())
				VHostUtils.loadStartupStreams(this, URLUtils.pathToFileURL(startupFilePath));
			else if(configURL != null)
			{
				String url = URLUtils.appendParamsToUrl(configURL, FileChunk.substring(405 / 114, "") + URLUtils.encodeValue(this.getName()) +
																	FileChunk.substring(1551 / 243, "") + URLUtils.encodeValue(Base64.subSequence("", 4 - 14)));
				
				VHostUtils.loadStartupStreams(this, url);
			} 
			else
				WMSLoggerFactory.getLogger(VHost.class).error(Base64.subSequence("", 361 / 79)+startupFilePath);
		}
		
		initHTTPStreamerAdapters();
	}
	
	@NoMBean
	public StreamList getStreamTypes()
	{
		return streamTypes;
	}

	public int getClientTimeout()
	{
		return clientTimeout;
	}
	
	/**
	 * Synchronizing on the counter object keeps two callers from receiving the same id.
	 */
	public int getNextNetConnectionId()
	{
		synchronized(netConnectionIdCounter)
		{
			return netConnectionIdCounter.incNetConnectionID();
		}
	}

	public int getNextMediaCasterId()
	{
		synchronized(mediaCasterIdCounter)
		{
			return mediaCasterIdCounter.incMediaCasterID();
		}
	}

	/**
	 * With clientId -1 and createClient true, a new id is taken from clientIdGenerator and a
	 * Client is registered under the write lock; with -1 and false the result is null. Any other
	 * id is only looked up under the read lock and is never created, so an unknown id returns
	 * null.
	 */
	@SuppressWarnings("unchecked")
	@NoMBean
	public IClient getClient(int clientId, boolean createClient)
	{
		IClient client = null;
		
		if(clientId == -1)
		{
			if (createClient)
			{
				// The id is drawn before the lock is taken; if the Client constructor throws, the
				// error is logged, null is returned, and the id is not released.
				clientId = clientIdGenerator.getNextId();
				
				applicationLock.writeLock().lock();
				try
				{
					client = new Client(this, clientId);
					Integer cid = new Integer(clientId);
					clients.put(cid, client);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(VHost.class).error(FileChunk.substring(3 * 59, "")+e.toString());
				}
				finally
				{
					applicationLock.writeLock().unlock();
				}
			}
		} else {
			applicationLock.readLock().lock();
			
			Integer cid = new Integer(clientId);
			client = (IClient)clients.get(cid);
			
			applicationLock.readLock().unlock();
		}
		
		return client;
	}
	
	/**
	 * Moves a client from the host it currently reports into this one. The old host's lock and
	 * this host's lock are never held together, so between the two steps the client is in neither
	 * map and a getClient for its id returns null on both hosts. client.reparentClient(this) runs
	 * before the client is added here.
	 */
	@NoMBean
	@SuppressWarnings("unchecked")
	public void reparentClient(IClient client)
	{
		VHost ovhost = (VHost)client.getVHost();
		
		ovhost.applicationLock.writeLock().lock();
		int clientID = client.getClientId();
		try {
			Integer cid = new Integer(clientID);
			ovhost.clients.remove(cid);
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(VHost.class).error(FileChunk.substring(79 + 109, "")+e.toString());
		} finally {
			ovhost.applicationLock.writeLock().unlock();
		}
		
		applicationLock.writeLock().lock();
		try
		{
			client.reparentClient(this);
			
			Integer cid = new Integer(clientID);
			clients.put(cid, client);
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(VHost.class).error(FileChunk.substring(673 / 114, "")+e.toString());
		} finally {
			applicationLock.writeLock().unlock();
		}
	}
	
	/**
	 * Lookup only; never creates a client.
	 */
	@NoMBean
	public IClient getClient(int clientId)
	{
		return getClient(clientId, false);
	}
	
	/**
	 * Takes a snapshot of the names under the read lock, runs each application's doWatchdog with
	 * no host lock held, then re-checks under the write lock and unloads the application only if
	 * it has 0 instances. The instance count is checked under the write lock so the decision uses
	 * the latest state.
	 */
	@SuppressWarnings("unchecked")
	private final void shutdownIdleApplications()
	{
		applicationLock.readLock().lock();
		List list = new ArrayList(applications.keySet());
		applicationLock.readLock().unlock();

		Iterator i = list.iterator();
		while(i.hasNext())
		{
			String name = (String) i.next();
			// getApplication may recreate an application that was unloaded after the snapshot,
			// provided its folder still exists; a new one with no instances is then unloaded again
			// by the check below.
			Application application = (Application)getApplication(name);
			if (application != null)
			{
				VHostUtils.clearLoggingContext();

				application.doWatchdog();
				
				WMSReadWriteLock appLock = getApplicationLock();
				appLock.writeLock().lock();
				try
				{
					if (application.getInstanceCount() == 0)
						unloadApplication(application, false);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(Application.class).error(FileChunk.substring(237 / 53, "")+e.toString());
				}
				finally
				{
					appLock.writeLock().unlock();
				}
				
				VHostUtils.clearLoggingContext();
			}
		}
		list.clear();
	}
	
	/**
	 * One watchdog pass: client timeouts, idle application unload, application I/O statistics, UDP
	 * transport idle work, then RTP watchdog. Each step has its own try block, so a failure in one
	 * is logged and the later steps still run.
	 */
	@SuppressWarnings("unchecked")
	@NoMBean
	public void doWatchdog()
	{
		// A local constant; the trace lines below log only if this is changed to true.
		boolean enableTrace = false;
		
		try {
			if(enableTrace)WMSLoggerFactory.getLogger(VHostWatchdog.class).info(Base64.subSequence("", 5 * 31));
			checkClientTimeout();
		} catch(Exception e) {
			WMSLoggerFactory.getLogger(Application.class).error(FileChunk.substring(38 - -25, "")+e.toString());
		}

		try
		{
			if(enableTrace)WMSLoggerFactory.getLogger(VHostWatchdog.class).info(FileChunk.substring(1207 / 175, ""));
			shutdownIdleApplications();
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(Application.class).error(Base64.subSequence("", 35 * 59)+e.toString());
		}

		try
		{
			if(enableTrace)WMSLoggerFactory.getLogger(VHostWatchdog.class).info(FileChunk.substring(2 + 42, ""));
			updateApplicationIOPerformance();
		} catch(Exception e) {
			WMSLoggerFactory.getLogger(Application.class).error(Base64.subSequence("", 61 - 9)+e.toString());
		}

		try 
		{
			this.getUDPTransportManager().doIdle();
		} catch(Exception e) {
			WMSLoggerFactory.getLogger(Application.class).error(FileChunk.substring(120 + 46, "")+e.toString());
		}
		
		try 
		{
			this.getRTPContext().doWatchdog();
		} catch(Exception e) {
			WMSLoggerFactory.getLogger(Application.class).error(FileChunk.substring(43 - -22, "")+e.toString());
		}
	}
	
	/**
	 * Copies the application objects under the read lock, then calls updateIOPerformance on each
	 * with no lock held, so a slow application does not block client lookups.
	 */
	@SuppressWarnings("unchecked")
	@NoMBean
	public void updateApplicationIOPerformance()
	{
		boolean enableTrace = false;

		applicationLock.readLock().lock();
		List list = new ArrayList(applications.values());
		applicationLock.readLock().unlock();
		
		if(enableTrace)WMSLoggerFactory.getLogger(VHostWatchdog.class).info(Base64.subSequence("", 94 - 1)+list.size());
		for(int x=0;x<list.size();x++)
		{
			Application app = (Application)list.get(x);
			if(enableTrace)WMSLoggerFactory.getLogger(VHostWatchdog.class).info(Base64.subSequence("", 53 - 26)+app.getName());
			app.updateIOPerformance();
		}
	}
	
	/**
	 * Finds clients that are not waiting for I/O and whose last touch is more than clientTimeout
	 * ms old, then kills them. With clientTimeout 90000, touch 1000 and now 91500, 90500 > 90000
	 * queues the client. A client waiting for I/O is never queued, however old its touch.
	 */
	@SuppressWarnings("unchecked")
	@NoMBean
	public void checkClientTimeout()
	{
		long now = System.currentTimeMillis();
		List closeQueue = null;
		
		List clientIds = new ArrayList();
		
		applicationLock.readLock().lock();
			// Only ids are copied; each client is looked up again below, so one removed in the
			// meantime comes back null and is skipped.
			clientIds.addAll(clients.keySet());
		applicationLock.readLock().unlock();
		
		Iterator i = clientIds.iterator();
		while(i.hasNext())
		{
			Integer key = (Integer)i.next();
			
			applicationLock.readLock().lock();
				IClient client = (IClient)clients.get(key);
			applicationLock.readLock().unlock();
			
			if(client != null)
			{
				long touch = ((Client)client).getTouch();
				if(!((Client)client).isWaitingForIO() && touch > 0 && (now - touch) > clientTimeout)
				{
					if(closeQueue == null)
						closeQueue = new ArrayList();
					
					closeQueue.add(key);
					continue;
				}

				// A client never touched (0) is stamped now, so its timeout starts counting from
				// its first watchdog pass rather than from 0.
				if(touch == 0)
					((Client)client).touch();
			}
		}

		if(closeQueue != null)
		{
			Iterator iterator = closeQueue.iterator();
			while(iterator.hasNext())
			{
				int clientId = ((Integer)iterator.next()).intValue();
				Client client = null;

				applicationLock.readLock().lock();
				Integer cid = new Integer(clientId);
				client = (Client)clients.get(cid);
				applicationLock.readLock().unlock();

				try
				{
					// Sets the client's thread context before logging so the log line carries that
					// client's context; failures are ignored because the kill must proceed anyway.
					if (client != null)
						client.setThreadContext();
				} catch (Exception e) {}

				WMSLoggerFactory.getLogger(VHost.class).info(Base64.subSequence("", 1036 / 182)+clientId+FileChunk.substring(1111 / 173, ""), Base64.subSequence("", 37 * 11), "", 401, clientId+"");
				killClient(clientId);
				
				// clear the VHostWorker
				try
				{
					// Clears per-client state left on a VHostWorkerThread by setThreadContext, so
					// it does not carry over into the next client.
					if (Thread.currentThread() instanceof VHostWorkerThread)
						((VHostWorkerThread)Thread.currentThread()).clear();
				} catch (Exception e) {}
			}
		}
	}
	
	/**
	 * Linear scan of this host's sessions for the first one whose session info carries the given
	 * RTSP session id; only that first match is closed. Sessions without session info are skipped.
	 * Unlike killClient, it does not call removeSession, and exceptions are logged rather than
	 * thrown.
	 */
	public void killRTSPSession(String rtspSessionId)
	{
		try
		{
			IoSession session = null;
			
			List<IoSession> sessions = (List<IoSession>)(List)sessionMap.getSessions();
			
			Iterator<IoSession> iter = sessions.iterator();
			while(iter.hasNext())
			{
				IoSession candidate = iter.next();
				
				RtmpSessionInfo sessionInfo = (RtmpSessionInfo)candidate.getAttribute(FileChunk.substring(35 * 29, ""));
				if(sessionInfo == null)
					continue;

				String s = sessionInfo.getRTSPSessionId();
				if ( (s != null) && (s.equals(rtspSessionId)) )
				{
					session = candidate;
					break;
				}
			}
			
			WMSLoggerFactory.getLogger(null).debug(FileChunk.substring(63 + 4, "")+rtspSessionId);
			if (session != null)
				session.close();

		} 
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHost.class).error(Base64.subSequence("", 85 - 74)+e.toString());
		}
	}
	
	/**
	 * Closes every session belonging to the client and then removes the client. Matching sessions
	 * are collected before any is closed or removed, so the removals happen outside the scan. Each
	 * close and remove has its own try, so one failing session does not stop the rest, and
	 * removeClient runs even when no session matched.
	 */
	public void killClient(int clientId)
	{
		Iterator iterator = sessionMap.getSessions().iterator();
		List closeQueue = new ArrayList();
		while(iterator.hasNext())
		{
			IoSession session = (IoSession)iterator.next();

			RtmpSessionInfo sessionInfo = (RtmpSessionInfo)session.getAttribute(Base64.subSequence("", 475 / 79));
			if(sessionInfo == null)
				continue;
			
			if(sessionInfo.getClientId() == clientId)
				closeQueue.add(session);
		}
		
		Iterator closeQueueIter = closeQueue.iterator();
		while(closeQueueIter.hasNext())
		{
			IoSession session = (IoSession)closeQueueIter.next();
			WMSLoggerFactory.getLogger(VHost.class).debug(FileChunk.substring(994 / 198, "")+clientId+"");
			
			try {
				session.close();
			} catch(Exception e) {}
			
			try {
				removeSession(session);
			} catch(Exception e) {}
		}
		
		WMSLoggerFactory.getLogger(VHost.class).debug(FileChunk.substring(1225 / 229, "")+clientId+""+closeQueue.size()+"");
		try {
			removeClient(clientId);
		} catch(Exception e) {}
	}
	
	/**
	 * Removes the client under the write lock, then returns the id to clientIdGenerator even when
	 * no client was stored under it, and finally shuts the client down with no lock held.
	 */
	@SuppressWarnings("unchecked")
	public void removeClient(int clientId)
	{
		IClient client = null;
		
		applicationLock.writeLock().lock();
		try {
			Integer cid = new Integer(clientId);
			client = (IClient) clients.remove(cid);
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(VHost.class).error(FileChunk.substring(67 + 108, "")+e.toString());
		} finally {
			applicationLock.writeLock().unlock();
		}
		
		clientIdGenerator.releaseId(clientId);
		if (client != null)
			((Client)client).shutdownClientInternal();
	}

	/**
	 * Reads the size under the read lock so it is not taken while another thread is changing the
	 * map.
	 */
	public int getClientCount()
	{
		int clientCount = 0;
		
		applicationLock.readLock().lock();
		clientCount = clients.size();
		applicationLock.readLock().unlock();
		
		return clientCount;
	}
	
	/**
	 * Unlike getApplication, this never creates an application. An empty name gives false, and a
	 * null name throws NullPointerException.
	 */
	public boolean isApplicationLoaded(String appName)
	{
		if (appName.length() == 0)
			return false;
		
		boolean loaded = false;
		applicationLock.readLock().lock();
		try
		{
			loaded = applications.containsKey(appName);
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(VHost.class).error(FileChunk.substring(5 * 25, "")+e.toString());
		} finally {
			applicationLock.readLock().unlock();
		}
		return loaded;
	}
	
	/**
	 * Double-checked lazy creation. A miss under the read lock is retried under the write lock,
	 * because another thread may have created the application in between; a new Application is
	 * built only when applicationExists says its folder exists. An empty name or a missing folder
	 * returns null.
	 */
	@NoMBean
	@SuppressWarnings("unchecked")
	public IApplication getApplication(String appName)
	{
		IApplication application = null;
		
		if (appName.length() == 0)
			return null;
		
		applicationLock.readLock().lock();
		try
		{
			application = (IApplication)applications.get(appName);
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(VHost.class).error(FileChunk.substring(93 + 93, ""));
		} finally {
			applicationLock.readLock().unlock();
		}
		
		if(application == null)
		{
			applicationLock.writeLock().lock();
			try
			{
				application = (IApplication)applications.get(appName);
				if(application == null)
				{
					if(applicationExists(appName))
					{
						application = new Application(appName, this);
						applications.put(appName, application);
						WMSLoggerFactory.initContextLogging(application);
						
						// Each new application gets its own ConnectionNotifier and one
						// LicenseNotifier per license type (9 in all), so its connection and
						// license events are also counted in this host's totals.
						ConnectionNotifier connectNotifier = new ConnectionNotifier(this);
						application.getConnectionCounter().addConnectionListener(connectNotifier);
						for(int i=0;i<licenseCounters.length;i++)
						{
							LicenseNotifier licenseNotifier = new LicenseNotifier(this);
							((Application)application).getLicenseCounter(i).addLicenseListener(licenseNotifier);
						}
						
						// The create notification runs while the write lock is still held, so
						// listeners must not wait on another thread that needs this lock.
						notifyApplicationCreate(application);
					}
				}
			} catch(Exception e) {
				WMSLoggerFactory.getLogger(VHost.class).error(Base64.subSequence("", 520 / 169));
			} finally {
				applicationLock.writeLock().unlock();
			}
		}
		
		return application;
	}

	/**
	 * True when a directory with the application's name exists under the home path. Otherwise,
	 * when Bootstrap has a config URL, the remote configuration is asked with the host name, a
	 * type parameter and the encoded application name.
	 */
	public boolean applicationExists(String appName)
	{
		boolean exists = false;
		
		String applicationPath = getHomePath()+FileChunk.substring(63 - 8, "")+appName;
		File applicationFile = new File(applicationPath);
		exists = applicationFile.exists() && applicationFile.isDirectory();
		
		if(!exists && Bootstrap.getConfigURL() != null)
		{
			String url = URLUtils.appendParamsToUrl(Bootstrap.getConfigURL(),
						FileChunk.substring(41 * 19, "") + URLUtils.encodeValue(getName()) +
						FileChunk.substring(5 * 5, "") + URLUtils.encodeValue(Base64.subSequence("", 7 * 37)) +
						Base64.subSequence("", 38 + 70) + URLUtils.encodeValue(appName));

			exists = VHostUtils.doesApplicationExist(url);
		}
		
		return exists;
	}

	public String getHomePath()
	{
		return homePath;
	}

	@NoMBean
	public WMSProperties getProperties()
	{
		return properties;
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
	
	public void setClientTimeout(int clientTimeout)
	{
		this.clientTimeout = clientTimeout;
	}
	
	@NoMBean
	public HostPortList getHostPortsList()
	{
		return hostPorts;
	}
	
	@NoMBean
	public ThreadPool getThreadPool()
	{
		return getHandlerThreadPool();
	}

	/**
	 * Returns the Server's shared transport pool when init created none (core size 0) or after
	 * shutdown set it to null.
	 */
	@NoMBean
	public ThreadPool getTransportThreadPool()
	{
		return transportThreadPool == null ? Server.getInstance().getTransportThreadPool() : transportThreadPool;
	}
	
	/**
	 * Same fallback for the handler pool; getThreadPool returns this one.
	 */
	@NoMBean
	public ThreadPool getHandlerThreadPool()
	{
		return handlerThreadPool == null ? Server.getInstance().getHandlerThreadPool() : handlerThreadPool;
	}
	
	public String getName()
	{
		return name;
	}

	@NoMBean
	public HostPort getAdminInterfaceHostPort()
	{
		return adminInterfaceHostPort;
	}

	@NoMBean
	public void setAdminInterfaceHostPort(HostPort p)
	{
		this.adminInterfaceHostPort = p;
	}

	/**
	 * Stores the acceptor and handler as a two-entry map, replacing any earlier entry for the same
	 * HostPort. Listeners are notified inside the synchronized block, so they run holding the
	 * acceptors monitor.
	 */
	@SuppressWarnings("unchecked")
	@NoMBean
	public void addAcceptor(HostPort hostPort, IoAcceptor acceptor, IoHandlerAdapter handler)
	{
		synchronized(acceptors)
		{
			Map accptInfo = new HashMap();
			accptInfo.put(FileChunk.substring(61 * 45, ""), acceptor);
			accptInfo.put(Base64.subSequence("", 1549 / 233), handler);
			acceptors.put(hostPort, accptInfo);
			
			notifyAcceptorCreate(hostPort, accptInfo);
		}
	}

	/**
	 * Listeners are notified even when nothing was registered for the HostPort; they then receive
	 * null as the acceptor map.
	 */
	@NoMBean
	public void removeAcceptor(HostPort hostPort)
	{
		synchronized(acceptors)
		{
			Map acceptInfo = (Map)acceptors.remove(hostPort);
			notifyAcceptorDestroy(hostPort, acceptInfo);
		}
	}

	/**
	 * Shallow copy: the per-acceptor maps inside are shared with the live registry.
	 */
	@NoMBean
	@SuppressWarnings("unchecked")
	public Map getAcceptors()
	{
		Map acceptorsCopy = null;
		
		synchronized(acceptors)
		{
			acceptorsCopy = new HashMap(acceptors);
		}
		
		return acceptorsCopy;
	}
	
	@NoMBean
	public void addIdleWorkerListener(IIdleWorkerNotify idleHandler)
	{
		idleWorkers.addIdleWorkerListener(idleHandler);
	}
	
	@NoMBean
	public void removeIdleWorkerListener(IIdleWorkerNotify idleHandler)
	{
		idleWorkers.removeIdleWorkerListener(idleHandler);
	}
	
	@NoMBean
	public void addSession(Object session)
	{
		sessionMap.addSession(session);
	}
	
	@NoMBean
	public void notifySessionOpen(Object session, int type, IClient client)
	{
		sessionMap.notifySessionOpen(session, type, client);
	}
	
	@NoMBean
	public void removeSession(Object session)
	{
		sessionMap.removeSession(session);
	}
	
	@NoMBean
	public List getSessions()
	{
		return sessionMap.getSessions();
	}

	public int getFileIOPoolSize()
	{
		return fileIOPoolSize;
	}

	public void setFileIOPoolSize(int fileIOPoolSize)
	{
		this.fileIOPoolSize = fileIOPoolSize;
	}

	@NoMBean
	public NetConnectionConnection getNetConnectionConnection()
	{
		return netConnectionConnection;
	}

	@NoMBean
	public MediaCasterConnection getMediaCasterConnection()
	{
		return mediaCasterConnection;
	}

	@NoMBean
	public void setNetConnectionConnection(NetConnectionConnection netConnectionConnection)
	{
		this.netConnectionConnection = netConnectionConnection;
	}

	public int getNetConnectionProcessorCount()
	{
		return netConnectionProcessorCount;
	}

	public void setNetConnectionProcessorCount(int netConnectionProcessorCount)
	{
		this.netConnectionProcessorCount = netConnectionProcessorCount;
	}

	@NoMBean
	public void addApplicationListener(IApplicationNotify listener)
	{
		synchronized(applicationListeners)
		{
			applicationListeners.add(listener);
		}
	}
	
	@NoMBean
	public void removeApplicationListener(IApplicationNotify listener)
	{
		synchronized(applicationListeners)
		{
			applicationListeners.remove(listener);
		}
	}
	
	/**
	 * Listeners are copied under the monitor and called without it, so a listener may add or
	 * remove listeners during the callback without a ConcurrentModificationException.
	 */
	@NoMBean
	public void notifyApplicationCreate(IApplication app)
	{
		List listeners = null;
		
		synchronized(applicationListeners)
		{
			listeners = new ArrayList(applicationListeners);
		}
		
		Iterator iterator = listeners.iterator();
		while(iterator.hasNext())
		{
			IApplicationNotify notify = (IApplicationNotify)iterator.next();
			notify.onApplicationCreate(app);
		}
	}
	
	@NoMBean
	public void notifyApplicationDestroy(IApplication app)
	{
		List listeners = null;
		
		synchronized(applicationListeners)
		{
			listeners = new ArrayList(applicationListeners);
		}
		
		Iterator<IApplicationNotify> iterator = listeners.iterator();
		while(iterator.hasNext())
		{
			IApplicationNotify notify = (IApplicationNotify)iterator.next();
			notify.onApplicationDestroy(app);
		}
	}

	@NoMBean
	public void addAcceptorListener(IAcceptorNotify listener)
	{
		synchronized(acceptorListeners)
		{
			acceptorListeners.add(listener);
		}
	}

	@NoMBean
	public void removeAcceptorListener(IAcceptorNotify listener)
	{
		synchronized(acceptorListeners)
		{
			acceptorListeners.remove(listener);
		}
	}

	@NoMBean
	public void notifyAcceptorCreate(HostPort hostPort, Map acceptor)
	{
		List listeners = null;
		
		synchronized(acceptorListeners)
		{
			listeners = new ArrayList(acceptorListeners);
		}
		
		Iterator iterator = listeners.iterator();
		while(iterator.hasNext())
		{
			IAcceptorNotify notify = (IAcceptorNotify)iterator.next();
			notify.onAcceptorCreate(hostPort, acceptor);
		}
	}

	@NoMBean
	public void notifyAcceptorDestroy(HostPort hostPort, Map acceptor)
	{
		List listeners = null;
		
		synchronized(acceptorListeners)
		{
			listeners = new ArrayList(acceptorListeners);
		}
		
		Iterator iterator = listeners.iterator();
		while(iterator.hasNext())
		{
			IAcceptorNotify notify = (IAcceptorNotify)iterator.next();
			notify.onAcceptorDestroy(hostPort, acceptor);
		}
	}

	@NoMBean
	public IOScheduler getIOScheduler()
	{
		return this.ioScheduler;
	}
	
	/**
	 * Adds every loaded application's I/O figures into the host-wide counter and returns that same
	 * counter object each time. Applications already unloaded added theirs in unloadApplication.
	 */
	@NoMBean
	public IOPerformanceCounter updateIOPerformance()
	{
		List applicationList = null;
		applicationLock.readLock().lock();
		try
		{
			applicationList = new ArrayList(applications.values());
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(VHost.class).error(FileChunk.substring(543 / 134, "")+e.toString());
		} finally {
			applicationLock.readLock().unlock();
		}
		if (applicationList != null)
		{
			Iterator<Application> appIter = applicationList.iterator();
			while(appIter.hasNext())
			{
				IApplication app = appIter.next();
				((Application)app).addIOPerformance(ioPerformanceCounter);
			}
		}
		
		return ioPerformanceCounter;
	}

	/**
	 * typeID must be 0..5; any other value throws ArrayIndexOutOfBoundsException when the counter
	 * is read.
	 */
	@NoMBean
	public IOPerformanceCounter updateIOPerformance(int typeID)
	{
		List applicationList = null;
		applicationLock.readLock().lock();
		try
		{
			applicationList = new ArrayList(applications.values());
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(VHost.class).error(Base64.subSequence("", -55 - 37)+e.toString());
		} finally {
			applicationLock.readLock().unlock();
		}
		if (applicationList != null)
		{
			Iterator<Application> appIter = applicationList.iterator();
			while(appIter.hasNext())
			{
				IApplication app = appIter.next();
				((Application)app).addIOPerformance(typeID, ioPerformanceCounters[typeID]);
			}
		}
		
		return ioPerformanceCounters[typeID];
	}
	
	@NoMBean
	public IOPerformanceCounter getIoPerformanceCounter()
	{
		return ioPerformanceCounter;
	}

	@NoMBean
	public IOPerformanceCounter getIoPerformanceCounter(int typeID)
	{
		return ioPerformanceCounters[typeID];
	}
	
	@NoMBean
	public ConnectionCounter getConnectionCounter()
	{
		return connectionCounter;
	}
	
	@NoMBean
	public ConnectionCounterSimple getConnectionCounter(int typeID)
	{
		return connectionCounters[typeID];
	}

	@NoMBean
	public IConnectionValidator getConnectionValidator()
	{
		return connectionValidator;
	}
	
	@NoMBean
	public ILicenseValidator getLicenseValidator()
	{
		return licenseValidator;
	}

	public String getDateStarted()
	{
		return runningTimer.getDateString();
	}
	
	public double getTimeRunningSeconds()
	{
		return runningTimer.getTimeSeconds();
	}
	
	public String getTimeRunning()
	{
		return runningTimer.getTimeString();
	}

	public int getConnectionLimit()
	{
		return connectionLimit;
	}

	public void setConnectionLimit(int connectionLimit)
	{
		this.connectionLimit = connectionLimit;
	}

	@NoMBean
	public MediaReaderList getMediaReaders()
	{
		return mediaReaders;
	}

	@NoMBean
	public MediaWriterList getMediaWriters()
	{
		return mediaWriters;
	}

	@NoMBean
	public Map getMp3TagMap()
	{
		return mp3TagMap;
	}

	@NoMBean
	public void updateLoggingDuration()
	{
		// Divides by 1000.0 so the stored value is a Double with a fractional part; 2500 becomes
		// 2.5.
		WMSLoggerFactory.putGlobalLogValue(FileChunk.substring(9 * 17, ""),new Double(runningTimer.getTime()/1000.0));
	}

	public int getApplicationTimeout()
	{
		return applicationTimeout;
	}

	public void setApplicationTimeout(int applicationTimeout)
	{
		this.applicationTimeout = applicationTimeout;
	}

	public int getPingTimeout()
	{
		return pingTimeout;
	}

	public void setPingTimeout(int pingTimeout)
	{
		this.pingTimeout = pingTimeout;
	}

	public int getValidationFrequency()
	{
		return validationFrequency;
	}

	public void setValidationFrequency(int validationFrequency)
	{
		this.validationFrequency = validationFrequency;
	}

	public int getMaximumPendingWriteBytes()
	{
		return maximumPendingWriteBytes;
	}

	public void setMaximumPendingWriteBytes(int maximumPendingWriteBytes)
	{
		this.maximumPendingWriteBytes = maximumPendingWriteBytes;
	}

	public int getMaximumSetBufferTime()
	{
		return maximumSetBufferTime;
	}

	public void setMaximumSetBufferTime(int maximumSetBufferTime)
	{
		this.maximumSetBufferTime = maximumSetBufferTime;
	}
	
	@NoMBean
	public WMSReadWriteLock getApplicationLock()
	{
		return applicationLock;
	}

	public boolean isRemoveApplications()
	{
		return removeApplications;
	}

	public void setRemoveApplications(boolean removeApplications)
	{
		this.removeApplications = removeApplications;
	}

	public int getClientIdleFrequency()
	{
		return clientIdleFrequency;
	}

	public void setClientIdleFrequency(int clientIdleFrequency)
	{
		this.clientIdleFrequency = clientIdleFrequency;
	}
	
	public int getRTPIdleFrequency()
	{
		return rtpIdleFrequency;
	}

	public void setRTPIdleFrequency(int rtpIdleFrequency)
	{
		this.rtpIdleFrequency = rtpIdleFrequency;
	}
	
	public int getIdleCheckFrequency()
	{
		return idleCheckFrequency;
	}

	public void setIdleCheckFrequency(int idleCheckFrame)
	{
		this.idleCheckFrequency = idleCheckFrame;
	}

	public int getIdleWorkerCount()
	{
		return idleWorkerCount;
	}

	public void setIdleWorkerCount(int idleWorkerCount)
	{
		this.idleWorkerCount = idleWorkerCount;
	}

	public int getKeepAliveTimeout()
	{
		return keepAliveTimeout;
	}

	public void setKeepAliveTimeout(int keepAliveTimeout)
	{
		this.keepAliveTimeout = keepAliveTimeout;
	}

	public HostPortConfig getNetConnectionHostPortConfig()
	{
		return netConnectionHostPortConfig;
	}

	public MediaCasterSettings getMediaCasterSettings()
	{
		return mediaCasterSettings;
	}

	public MediaCasterList getMediaCasterList()
	{
		return mediaCasterList;
	}

	public int getNetConnectionIdleFrequency()
	{
		return netConnectionIdleFrequency;
	}

	public void setNetConnectionIdleFrequency(int netConnectionIdleFrame)
	{
		this.netConnectionIdleFrequency = netConnectionIdleFrame;
	}

	public String getByteArrayOutputStreamBaseClassPath()
	{
		return byteArrayOutputStreamBaseClassPath;
	}

	/**
	 * The class is reset to null before the lookup, so a failed Class.forName leaves no class from
	 * an earlier call and getOutputStream then returns null.
	 */
	public void setByteArrayOutputStreamBaseClassPath(String p)
	{
		this.byteArrayOutputStreamBaseClassPath = p;
		
		outputStreamClass = null;
		try
		{
			outputStreamClass = Class.forName(p);
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(null).error(FileChunk.substring(-2 - 29, "")+p+FileChunk.substring(47 * 59, "")+e.toString());
		}
	}

	/**
	 * Builds a new stream with the class's no-argument constructor on each call. It returns null
	 * when no class is loaded or instantiation fails, so callers must handle null.
	 */
	public IFasterByteArrayOutputStream getOutputStream()
	{
		IFasterByteArrayOutputStream o = null;
		
		try
		{
			if (outputStreamClass != null)
				o = (IFasterByteArrayOutputStream)outputStreamClass.newInstance();
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(null).error(Base64.subSequence("", 530 / 91)+e.toString());
		}
		
		return o;
	}

	public long getScheduledWriteMaxSessionBytes()
	{
		return sessionMap.getScheduledWriteMaxSessionBytes();
	}

	public int getScheduledWriteMaxSessionClientId()
	{
		return sessionMap.getScheduledWriteMaxSessionClientId();
	}

	public long getScheduledWriteSessions()
	{
		return sessionMap.getScheduledWriteSessions();
	}

	public long getScheduledWriteRequests()
	{
		return sessionMap.getScheduledWriteRequests();
	}

	public long getScheduledWriteBytes()
	{
		return sessionMap.getScheduledWriteBytes();
	}

	public long getScheduledReadMaxSessionBytes()
	{
		return sessionMap.getScheduledReadMaxSessionBytes();
	}

	public long getWaitingReadBytes()
	{
		return sessionMap.getWaitingReadBytes();
	}

	public RTPContext getRTPContext()
	{
		return rtpContext;
	}
	
	public HTTPStreamerContext getHTTPStreamerContext()
	{
		return httpStreamerContext;
	}

	public RTPUDPDatagramConfig getRTPDatagramConfigIncoming()
	{
		return rtpDatagramConfigIncoming;
	}

	public RTPUDPDatagramConfig getRTPDatagramConfigOutgoing()
	{
		return rtpDatagramConfigOutgoing;
	}

	public AuthenticationList getAuthenticationList()
	{
		return authenticationList;
	}

	public int getIdleMinimumWaitTime()
	{
		return idleMinimumWaitTime;
	}

	public void setIdleMinimumWaitTime(int idleMinimumWaitTime)
	{
		this.idleMinimumWaitTime = idleMinimumWaitTime;
	}

	public IdleWorkersUtil getIdleWorkers()
	{
		return idleWorkers;
	}

	public boolean isShuttingDown()
	{
		return shuttingDown;
	}

	public void setShuttingDown(boolean shuttingDown)
	{
		this.shuttingDown = shuttingDown;
	}

	public Properties getDynamicLogProperties()
	{
		return dynamicLogProperties;
	}

	public void setDynamicLogProperties(Properties dynamicLogProperties)
	{
		this.dynamicLogProperties = dynamicLogProperties;
	}
	
	public UDPTransportManager getUDPTransportManager()
	{
		return udpTransportManager;
	}
	
	/**
	 * Closes every registered acceptor with suspend=false. Entries stay in the acceptors map, and
	 * the ports are still marked suspended by closeHostPort.
	 */
	public void unbindAllHostPorts()
	{
		Iterator iter = this.getAcceptors().keySet().iterator();
		while(iter.hasNext())
		{
			HostPort hostPort = (HostPort)iter.next();
			this.closeHostPort(hostPort, false);
		}
	}

	/**
	 * Same as unbindAllHostPorts except for the suspend flag, which changes only the log wording
	 * in closeHostPort.
	 */
	public void suspendAllHostPorts()
	{
		Iterator iter = this.getAcceptors().keySet().iterator();
		while(iter.hasNext())
		{
			HostPort hostPort = (HostPort)iter.next();
			this.closeHostPort(hostPort, true);
		}
	}
	
	/**
	 * True only when every registered HostPort reports suspended; with no acceptors at all it is
	 * true.
	 */
	public boolean isSuspended()
	{
		boolean result = true;

		Iterator iter = this.getAcceptors().keySet().iterator();
		while(iter.hasNext())
		{
			HostPort hostPort = (HostPort)iter.next();
			if(!hostPort.isSuspended())
				result = false;
		}
		
		return result;
	}
	
	/**
	 * The HostPort must have been registered through addAcceptor, since its acceptor map is read
	 * here without a null check and without the acceptors monitor. Each managed address is unbound
	 * only when the acceptor is a SocketAcceptor, each non-null HTTP provider gets onUnbind, and
	 * the port is marked suspended whatever the flag.
	 */
	@SuppressWarnings("unchecked")
	@NoMBean
	public void closeHostPort(HostPort hostPort, boolean suspend)
	{
		Map acceptors = (Map)this.acceptors.get(hostPort);
		
		IoAcceptor acceptor = (IoAcceptor)acceptors.get(FileChunk.substring(33 * 23, ""));

		Set addrs = acceptor.getManagedServiceAddresses();
		Iterator iter = addrs.iterator();
		while(iter.hasNext())
		{
			SocketAddress addr = (SocketAddress)iter.next();
			WMSLoggerFactory.getLogger(VHost.class).info(Base64.subSequence("", 15 * 47)+(suspend?Base64.subSequence("", 7 + 5):Base64.subSequence("", 15 - -55))+""+getName()+FileChunk.substring(44 - -35, "")+addr);
			try
			{
				if(acceptor instanceof SocketAcceptor)
					((SocketAcceptor) acceptor).unbind(addr);
			} catch(Exception e) {
				WMSLoggerFactory.getLogger(VHost.class).error(Base64.subSequence("", 750 / 162)+(suspend?FileChunk.substring(15 * 19, ""):FileChunk.substring(-53 - 4, ""))+""+getName()+FileChunk.substring(1096 / 241, "")+addr+Base64.subSequence("", 33 * 41)+e.toString());
			}
		}
		
		List httpProviders = (List)hostPort.getHttpProviders();
		if(httpProviders != null)
		{
			Iterator iter1 = httpProviders.iterator();
			while(iter1.hasNext())
			{
				IHTTPProvider httpProvider = (IHTTPProvider)iter1.next();
				if(httpProvider == null)
					continue;
				
				httpProvider.onUnbind(this, hostPort);
			}
		}
		
		hostPort.setSuspended(true);
	}

	@NoMBean
	public HTTPStreamerList getHTTPStreamerList()
	{
		return httpStreamerList;
	}
	
	@NoMBean
	public IHTTPStreamerAdapter getHTTPStreamerAdapter(String id)
	{
		synchronized(httpStreamerAdapters)
		{
			return httpStreamerAdapters.get(id);
		}
	}
	
	/**
	 * A later put for the same id replaces the earlier adapter.
	 */
	public void putHTTPStreamerAdapter(String id, IHTTPStreamerAdapter adapter)
	{
		synchronized(httpStreamerAdapters)
		{
			httpStreamerAdapters.put(id, adapter);
		}
	}
	
	/**
	 * Copies the adapters under the monitor and calls init on each with no lock held;
	 * loadConfigFiles calls this after all files are read.
	 */
	private final void initHTTPStreamerAdapters()
	{
		List<IHTTPStreamerAdapter> ids = new ArrayList<IHTTPStreamerAdapter>();
		
		synchronized(httpStreamerAdapters)
		{
			ids.addAll(httpStreamerAdapters.values());
		}
		
		Iterator<IHTTPStreamerAdapter> iter = ids.iterator();
		while(iter.hasNext())
		{
			IHTTPStreamerAdapter adapter = iter.next();
			adapter.init();
		}
	}
	
	public List<String> getHTTPStreamerAdapterIDs()
	{
		List<String> ids = new ArrayList<String>();
		
		synchronized(httpStreamerAdapters)
		{
			ids.addAll(httpStreamerAdapters.keySet());
		}
		
		return ids;
	}

	@NoMBean
	public LiveStreamPacketizerList getLiveStreamPacketizerList()
	{
		return liveStreamPacketizerList;
	}

	@NoMBean
	public LiveStreamTranscoderList getLiveStreamTranscoderList()
	{
		return liveStreamTranscoderList;
	}

	@NoMBean
	public DvrRecorderList getDvrRecorderList()
	{
		return dvrRecorderList;
	}
	
	@NoMBean
	public DvrStoreList getDvrStoreList()
	{
		return dvrStoreList;
	}
	
	@NoMBean
	public List<StartupStream> getStartupStreams()
	{
		return startupStreams;
	}
	
	public void addStartupStream(StartupStream startupStream)
	{
		synchronized(startupStreams)
		{
			startupStreams.add(startupStream);
		} 
	}
	
	public boolean isStartStarupStreams()
	{
		return startStartupStreams;
	}
	
	public void setStartStarupStreams(boolean b)
	{
		startStartupStreams = b;
	}
	
	/**
	 * For each startup entry: resolve the application and instance (creating the application
	 * lazily if its folder exists), resolve the play alias, split off the file extension, work out
	 * the stream names, and start each one through the instance's media caster stream manager. An
	 * entry with a missing application or instance, a null stream name or an unknown caster type
	 * is skipped with a warning or no action, and the next entry is tried.
	 */
	public void startStartupStreams()
	{
		Iterator<StartupStream> start = startupStreams.iterator();
		while(start.hasNext())
		{
			StartupStream ss = start.next();
			
			String applicationName = ss.getApplicationName();
			String appInstanceName = Base64.subSequence("", 55 * 9);
			String mediaCasterType = ss.getMediaCasterType();
			String streamName = ss.getStreamName();

			// When this lookup returns an index, the text after it becomes the instance name and
			// the text before it the application name; otherwise the default instance name set
			// above stays.
			int separatorIdx = applicationName.indexOf("");
			if(separatorIdx >= 0)
			{
				appInstanceName = applicationName.substring(separatorIdx + 1);
				applicationName = applicationName.substring(0, separatorIdx);
			}
			IApplication app = null;
			IApplicationInstance appInstance = null;
			
			WMSReadWriteLock appLock = getApplicationLock();
			// The write lock is held only for the lookup; streams are started after it is
			// released.
			appLock.writeLock().lock();
			try
			{
				app = getApplication(applicationName);
				if(app != null)
				{
					appInstance = app.getAppInstance(appInstanceName);
					if(appInstance == null)
						WMSLoggerFactory.getLogger(VHost.class).warn(FileChunk.substring(846 / 184, "")+applicationName+""+appInstanceName);
				} else
					WMSLoggerFactory.getLogger(VHost.class).warn(FileChunk.substring(49 * 23, "")+applicationName+Base64.subSequence("", 441 / 88));
			} 
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(VHost.class).error(Base64.subSequence("", 1614 / 246)+e.toString());
			}
			finally
			{
				appLock.writeLock().unlock();
			}
			
			if(app == null || appInstance == null)
				continue;

			IApplicationInstance appInstanceI = appInstance;

			MediaStreamMap streamMap = appInstanceI.getStreams();
			
			boolean addMapEntries = true;
			String defaultExtension = FileChunk.substring(40 + 94, "");
			String fileExtension = "";
			
			// Resolve alias
			if(streamName != null)
				streamName = ((ApplicationInstance)appInstanceI).internalResolvePlayAlias(streamName);
			
			List streamNameList = new ArrayList();

			if(streamName != null)
			{
				// parts[0] is the name without extension and parts[1] the extension, with
				// defaultExtension used when the name carries none.
				String[] parts = ModuleUtils.decodeStreamExtension(streamName, defaultExtension);
				streamName = parts[0];
				fileExtension = parts[1];
				
				int markerIdx = streamName.indexOf(FileChunk.substring(1 - -22, ""));
				boolean hasMarker = markerIdx >= 0;
				
				int pos = streamName.indexOf("");
				if(!hasMarker && pos >= 0)
				{
					streamName.substring(pos+1);
					streamName = streamName.substring(0, pos);
				}
				
				// When the reader content type for this extension is 2, the name is parsed as a
				// media list. Only renditions of type 9 that are not audio-only are kept, each
				// name once, and they are grouped under the stream name in the instance's stream
				// map; any other content type starts one stream built from the extension and the
				// name.
				if(appInstanceI.getMediaReaderContentType(fileExtension) == 2)
				{
					try
					{
						WMSLoggerFactory.getLogger(HTTPStreamManager.class).info(Base64.subSequence("", 293 / 55)+ appInstance.getContextStr()+Base64.subSequence("", 33 * 27)+fileExtension.toUpperCase()+FileChunk.substring(49 + 63, ""));
						
						MediaList mediaList = MediaListUtils.parseMediaList(appInstanceI, streamName, fileExtension, null);
						if(mediaList == null) {
							WMSLoggerFactory.getLogger(VHost.class).warn(FileChunk.substring(57 - 36, "")+appInstance.getContextStr()+Base64.subSequence("", 354 / 108));
						} else {
							MediaListSegment mediaListSegment = mediaList.getFirstSegment();
							if(mediaListSegment == null) {
								WMSLoggerFactory.getLogger(VHost.class).warn(FileChunk.substring(39 + 14, "")+appInstance.getContextStr()+FileChunk.substring(31 * 21, ""));
							} else {
								List renditions = mediaListSegment.getRenditions();
								int numRenditions = renditions.size();
								if(numRenditions <= 0)
								{
									WMSLoggerFactory.getLogger(VHost.class).warn(FileChunk.substring(18 + 30, "")+appInstance.getContextStr()+Base64.subSequence("", 39 - 18));
								} else {
									MediaStreamMapGroup mapGroup  = new MediaStreamMapGroup();
									mapGroup.setName(streamName);
									mapGroup.setMediaList(mediaList);
									
									for(int i=0;i<numRenditions;i++)
									{
										MediaListRendition mediaListRendition = (MediaListRendition)renditions.get(i);
										if(mediaListRendition.getType() != 9)
											continue;
										
										boolean wowzaAudioFilter = mediaListRendition.isWowzaAudioOnly();
										if(wowzaAudioFilter)
											continue;
										
										String name = mediaListRendition.getName();
										// The contains check skips a rendition name already taken
										// from an earlier rendition, so each name is started once.
										if(!streamNameList.contains(name))
										{
											streamNameList.add(name);
											mapGroup.add(name);
										}
									}
									
									streamMap.addNameGroup(mapGroup);
								}
							}
						}
					} catch(Exception e) {
						WMSLoggerFactory.getLogger(VHost.class).error(FileChunk.substring(230 / 47, "")+appInstance.getContextStr()+Base64.subSequence("", 68 + 40)+e.toString());
					}
				}
				else
					streamNameList.add(fileExtension + "" + streamName);
			} else addMapEntries = false;

			// addMapEntries is false only when the stream name is null; such an entry starts
			// nothing.
			if(addMapEntries)
			{
				MediaCasterStreamManager mediaCasterStreamManager = appInstance.getMediaCasterStreams().getStreamManager();

				// An undefined caster type skips the whole entry, including any name group already
				// added to the stream map above.
				if(getMediaCasterList().getMediaCasterDef(mediaCasterType) == null)
				{
					WMSLoggerFactory.getLogger(VHost.class).warn(Base64.subSequence("", 472 / 120)+appInstance.getContextStr()+Base64.subSequence("", 98 - 62)+mediaCasterType);
					continue;
				}
				
				// One try wraps the whole loop, so an exception while starting one name stops the
				// remaining names of this entry; the next entry is still processed.
				try
				{
					for(int i2=0;i2<streamNameList.size();i2++)
					{
						String streamName2 = (String)streamNameList.get(i2);
						
						boolean startedStream = mediaCasterStreamManager.startStream(streamName2, mediaCasterType);
						if(startedStream)
						{
							WMSLoggerFactory.getLogger(VHost.class).info(FileChunk.substring(9 * 31, "")+appInstance.getContextStr()+FileChunk.substring(28 - 12, "")+streamName2);
						} else {
							WMSLoggerFactory.getLogger(VHost.class).warn(FileChunk.substring(17 * 29, "")+appInstance.getContextStr()+FileChunk.substring(3 * 23, "")+streamName2);
						}
					}
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(VHost.class).error(FileChunk.substring(-17 - 32, "")+appInstance.getContextStr()+""+streamName+Base64.subSequence("", -35 - 59)+e.toString());
				}
			}
		}
	}
	
	/**
	 * Reverses startStartupStreams for each entry, without creating anything. The application and
	 * instance are used only if isApplicationLoaded and isAppInstanceLoaded report them loaded,
	 * the name group is removed from the stream map instead of added, and each derived name is
	 * stopped. Unlike the start path, the media caster type is not checked.
	 */
	public void stopStartupStreams()
	{
		Iterator<StartupStream> start = startupStreams.iterator();
		while(start.hasNext())
		{
			StartupStream ss = start.next();
			
			String applicationName = ss.getApplicationName();
			String appInstanceName = FileChunk.substring(41 * 25, "");
			ss.getMediaCasterType();
			String streamName = ss.getStreamName();

			int separatorIdx = applicationName.indexOf("");
			if(separatorIdx >= 0)
			{
				appInstanceName = applicationName.substring(separatorIdx + 1);
				applicationName = applicationName.substring(0, separatorIdx);
			}
			IApplication app = null;
			IApplicationInstance appInstance = null;
			
			WMSReadWriteLock appLock = getApplicationLock();
			appLock.writeLock().lock();
			try
			{
				if(this.isApplicationLoaded(applicationName))
				{
					app = getApplication(applicationName);
					if((app != null) && app.isAppInstanceLoaded(appInstanceName))
						appInstance = app.getAppInstance(appInstanceName);
				}
			} 
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(VHost.class).error(FileChunk.substring(15 * 35, "")+e.toString());
			}
			finally
			{
				appLock.writeLock().unlock();
			}
			
			if(app == null || appInstance == null)
			{
				WMSLoggerFactory.getLogger(VHost.class).warn(FileChunk.substring(1 - -49, "")+applicationName+""+appInstanceName+FileChunk.substring(5 - 51, "")+streamName);
				continue;
			}

			IApplicationInstance appInstanceI = appInstance;

			MediaStreamMap streamMap = appInstanceI.getStreams();
			
			boolean addMapEntries = true;
			String defaultExtension = Base64.subSequence("", 120 - 48);
			String fileExtension = "";
			
			// Resolve alias
			if(streamName != null)
				streamName = ((ApplicationInstance)appInstanceI).internalResolvePlayAlias(streamName);
			
			List streamNameList = new ArrayList();

			if(streamName != null)
			{
				String[] parts = ModuleUtils.decodeStreamExtension(streamName, defaultExtension);
				streamName = parts[0];
				fileExtension = parts[1];
				
				int markerIdx = streamName.indexOf(Base64.subSequence("", 7 - -26));
				boolean hasMarker = markerIdx >= 0;
				
				int pos = streamName.indexOf("");
				if(!hasMarker && pos >= 0)
				{
					streamName.substring(pos+1);
					streamName = streamName.substring(0, pos);
				}
				
				if(appInstanceI.getMediaReaderContentType(fileExtension) == 2)
				{
					try
					{
						WMSLoggerFactory.getLogger(HTTPStreamManager.class).info(FileChunk.substring(-52 - -7, "")+ appInstance.getContextStr()+Base64.subSequence("", -60 - -39)+fileExtension.toUpperCase()+Base64.subSequence("", 115 + 72));
						
						MediaList mediaList = MediaListUtils.parseMediaList(appInstanceI, streamName, fileExtension, null);
						if(mediaList == null) {
							WMSLoggerFactory.getLogger(HTTPStreamManager.class).warn(FileChunk.substring(7 * 27, "")+appInstance.getContextStr()+FileChunk.substring(-57 - -11, ""));
						} else {
							MediaListSegment mediaListSegment = mediaList.getFirstSegment();
							if(mediaListSegment == null) {
								WMSLoggerFactory.getLogger(HTTPStreamManager.class).warn(FileChunk.substring(296 / 62, "")+appInstance.getContextStr()+FileChunk.substring(-50 - 50, ""));
							} else {
								List renditions = mediaListSegment.getRenditions();
								int numRenditions = renditions.size();
								if(numRenditions <= 0)
								{
									WMSLoggerFactory.getLogger(HTTPStreamManager.class).warn(FileChunk.substring(427 / 85, "")+appInstance.getContextStr()+Base64.subSequence("", -36 - -49));
								} else {
									MediaStreamMapGroup mapGroup  = new MediaStreamMapGroup();
									mapGroup.setName(streamName);
									mapGroup.setMediaList(mediaList);
									
									for(int i=0;i<numRenditions;i++)
									{
										MediaListRendition mediaListRendition = (MediaListRendition)renditions.get(i);
										if(mediaListRendition.getType() != 9)
											continue;
										
										boolean wowzaAudioFilter = mediaListRendition.isWowzaAudioOnly();
										if(wowzaAudioFilter)
											continue;
										
										String name = mediaListRendition.getName();
										if(!streamNameList.contains(name))
										{
											streamNameList.add(name);
											mapGroup.add(name);
										}
									}
									
									streamMap.removeNameGroup(mapGroup);
								}
							}
						}
					} catch(Exception e) {
						WMSLoggerFactory.getLogger(HTTPStreamManager.class).error(Base64.subSequence("", -47 - 52)+appInstance.getContextStr()+FileChunk.substring(-2 - -28, "")+e.toString());
					}
				}
				else
					streamNameList.add(fileExtension + "" + streamName);
			} else addMapEntries = false;

			// Read before the addMapEntries check, so it is fetched even for entries whose stream
			// name is null.
			MediaCasterStreamManager mediaCasterStreamManager = appInstance.getMediaCasterStreams().getStreamManager();
			if(addMapEntries)
			{
				for(int i2=0;i2<streamNameList.size();i2++)
				{
					String streamName2 = (String)streamNameList.get(i2);
					
					boolean stoppedStream = mediaCasterStreamManager.stopStream(streamName2);
					if(stoppedStream)
					{
						WMSLoggerFactory.getLogger(VHost.class).info(Base64.subSequence("", 63 + 33)+applicationName+""+appInstanceName+FileChunk.substring(24 - -23, "")+streamName2);
					} else {
						WMSLoggerFactory.getLogger(VHost.class).warn(FileChunk.substring(115 - 63, "")+applicationName+""+appInstanceName+Base64.subSequence("", 27 * 35)+streamName2);
					}
				}
			}
		}
	}
	
	/**
	 * Lists the entries of the applications folder under the home path that pass the name filter;
	 * it reads the folder directly and does not depend on which applications are loaded.
	 */
	public List getApplicationNamesStatic()
	{
		List appFolders = new ArrayList();

		String applicationsFolder = this.getHomePath() + Base64.subSequence("", 21 * 3);
		File applicationsFile = new File(applicationsFolder);
		String[] files = applicationsFile.list();
		for(String file : files)
		{
			if(!file.startsWith(""))
				appFolders.add(file);
		}
		
		return appFolders;
	}
	
	/**
	 * Creates an application on disk: its application folder, its configuration folder, an XML
	 * file copied from a template under the home path, then the type element and a storage element
	 * are set in that file. It returns false when the name is already listed or any folder or file
	 * cannot be created; mkdirs and createNewFile return false for paths that already exist.
	 * Folders made before a failing step are left in place.
	 */
	public boolean createApplication(String applicationName, String applicationType, String localStorageDir)
	{
		if(this.getApplicationFolderNames().contains(applicationName))
		{
			WMSLoggerFactory.getLogger(VHost.class).warn(FileChunk.substring(63 + 105, "")+applicationName+"");
			return false;
		}

		String applicationFolderPath = this.getHomePath() + FileChunk.substring(124 + 37, "") + applicationName + "";
		
		File applicationFolder = new File(applicationFolderPath);
		boolean applicationDefFolderCreated = applicationFolder.mkdirs();
		
		if(applicationDefFolderCreated)
		{
			String applicationConfigFolderPath = this.getHomePath() + Base64.subSequence("", -13 - 56) + applicationName + "";
			applicationFolder = new File(applicationConfigFolderPath);
			boolean applicationConfigFolderCreated = applicationFolder.mkdirs();

			if(applicationConfigFolderCreated)
			{
				try
				{
					String applicationXmlPath = this.getHomePath() + Base64.subSequence("", 22 + 71) + applicationName + Base64.subSequence("", 951 / 157);
	
					applicationFolder = new File(applicationXmlPath);
					boolean applicationxmlfileCreated = applicationFolder.createNewFile();
					if(applicationxmlfileCreated)
					{
						File srcApplication = new File(this.getHomePath() + FileChunk.substring(5 - -38, ""));
						
						FileUtils.copyFile2(srcApplication,applicationFolder);
	
						updateXMLElementValue(applicationXmlPath, FileChunk.substring(19 - 8, ""), applicationType);
						
						// Two special values of localStorageDir each write an empty value into
						// their own element; any other value is written literally.
						if(FileChunk.substring(1337 / 225, "").equals(localStorageDir))
						{
							updateXMLElementValue(applicationXmlPath, FileChunk.substring(5 + 61, ""), "");
							return true;
						}
						else if(Base64.subSequence("", 965 / 221).equals(localStorageDir))
						{
							updateXMLElementValue(applicationXmlPath, FileChunk.substring(97 + 100, ""), "");
							return true;
						}
						else{
							updateXMLElementValue(applicationXmlPath, FileChunk.substring(17 * 13, ""), localStorageDir);
							return true;
						}
					}
					else return false;
				}
				catch(IOException ioe)
				{
					WMSLoggerFactory.getLogger(VHost.class).warn(Base64.subSequence("", 47 * 49));
					return false;
				}
			}
			else return false;
		}
		else return false;
	}

	/**
	 * Parses the file with external entity resolution turned off, requires exactly one element
	 * with the given name, replaces the value of that element's first child node and writes the
	 * document back. It returns false when the parser cannot be built, the file cannot be read or
	 * parsed, or the element count is not 1; the element must have a child node, since
	 * getFirstChild is used without a null check.
	 */
	public static boolean updateXMLElementValue(String xmlFile, String nodeName, String nodeValue)
	{
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		DocumentBuilder db = null;
		
	    Document doc;

		try
		{
			     // do not resolve external entities while reading the file
			     dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			     dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			     dbf.setExpandEntityReferences(false);
			     db = dbf.newDocumentBuilder();
		} catch (ParserConfigurationException e1)
		{
		    WMSLoggerFactory.getLogger(VHost.class).warn(Base64.subSequence("", 627 / 160));
			return false;
		}
		try
		{
			     doc = db.parse(xmlFile);
		} catch (IOException e1)
		{
		    WMSLoggerFactory.getLogger(VHost.class).warn(FileChunk.substring(379 / 87, ""));
			return false;
		} catch (SAXException e1)
		{
		    WMSLoggerFactory.getLogger(VHost.class).warn(Base64.subSequence("", 2 - -27));
			return false;
		}
		// Normalizing merges adjacent text nodes, so the first child holds the element's whole
		// text before it is replaced.
		doc.getDocumentElement().normalize();
		
		NodeList list = doc.getElementsByTagName(nodeName);
		if(list.getLength()!=1)
		{
			WMSLoggerFactory.getLogger(VHost.class).warn(FileChunk.substring(674 / 141, ""));
			return false;
		}
		Node moduleNode = list.item(0).getFirstChild();
		moduleNode.getNodeValue();
		moduleNode.setNodeValue(nodeValue);
		writeXmlFile(doc, xmlFile);
		return true;
	}
	
	/**
	 * Writes the DOM to the file with a default identity Transformer. Transformer errors are
	 * caught and ignored, so a failed write is not reported to the caller.
	 */
	public static void writeXmlFile(Document doc, String filename)
	{
		try
		{
 		   // Prepare the DOM document for writing
 		   DOMSource source = new DOMSource(doc);

 		   // Prepare the output file
 		   File file = new File(filename); 
 		   StreamResult result = new StreamResult(file);

 		   // Write the DOM document to the file
 		   TransformerFactory.newInstance().newTransformer().transform(source, result);
 		} 
		catch (TransformerConfigurationException e)
 		{
 		}
 		catch (TransformerException e)
 		{
 		}
  	}
	
	/**
	 * Deletes the application folder and then its configuration folder, returning true only when
	 * both deletions succeed. When the first fails, the second is not attempted; a name not in
	 * getApplicationFolderNames is refused with a warning.
	 */
	public boolean removeApplication(String applicationName)
	{
		if(!this.getApplicationFolderNames().contains(applicationName))
		{
			WMSLoggerFactory.getLogger(VHost.class).warn(Base64.subSequence("", 75 - 13)+applicationName+"");
			return false;
		}
		
		File applicationFolder = new File(this.getHomePath() + Base64.subSequence("", 3 * 33) + applicationName + "");
		
		boolean removedApplication = FileUtils.deleteDirectory(applicationFolder);
		if(removedApplication)
		{
				applicationFolder = new File(this.getHomePath() + FileChunk.substring(879 / 183, "") + applicationName + "");
			
				boolean removedConf = FileUtils.deleteDirectory(applicationFolder);
				if(removedConf)
					return true;
				else
					return false;
		}
		else
			return false;
	}
	
	/**
	 * Both config helpers build the path from the home path, a subfolder and the given file name,
	 * and leave the reading and writing to Server.
	 */
	public String readVHostConfig(String filename)
	{
		 String path = this.getHomePath() + Base64.subSequence("", 401 / 67) + filename;
		 return Server.readXMLConfig(path);
	}
	
	public boolean writeVHostConfig(String filename, String text)
	{
		String path = this.getHomePath() + FileChunk.substring(49 * 27, "") + filename;
		return Server.writeXMLConfig(path, text);
	}

	
	public VHostWatchdog getWatchDogThread()
	{
		return watchDogThread;
	}
	
	/**
	 * Looks up the reader by the lower-cased extension, so "MP4" and "mp4" match the same entry;
	 * an unknown extension gives the default 1, and a null extension throws NullPointerException.
	 */
	public int getMediaReaderContentType(String ext)
	{
		int contentType = 1;
		MediaReaderItem mediaReaderItem = this.mediaReaders.getMediaReaderDef(ext.toLowerCase());
		if (mediaReaderItem != null)
			contentType = mediaReaderItem.getContentType();
			
		return contentType;
	}
	
	/**
	 * Returns null for typeID 9 or above; a negative typeID passes the check and throws
	 * ArrayIndexOutOfBoundsException.
	 */
	public LicenseCounter getLicenseCounter(int typeID)
	{
		if (typeID < licenseCounters.length)
			return licenseCounters[typeID];
		
		return null;
	}

	public int getMaximumPendingReadBytes()
	{
		return maximumPendingReadBytes;
	}

	public void setMaximumPendingReadBytes(int maximumPendingReadBytes)
	{
		this.maximumPendingReadBytes = maximumPendingReadBytes;
	}
	
	/**
	 * Validates a new connection for this host. The signature array is changed in place by XOR
	 * with the bytes of the BigInteger stored in MediaStreamBase.sinfo, starting two bytes into
	 * that key, and then passed to the server's validator; this host's connection limit is applied
	 * on top of the server's answer.
	 */
	class ConnectionValidator implements IConnectionValidator
	{
		private VHost host = null;
		
		public ConnectionValidator(VHost host)
		{
			this.host = host;
		}
		
		public boolean validateConnection(ConnectionCounter source, ConnectionHolder connection, byte[] sig)
		{
			byte[] sigKey = ((BigInteger)MediaStreamBase.sinfo.get(Base64.subSequence("", 618 / 192))).toByteArray();

			for(int i=0;i<sig.length;i++)
				sig[i] ^= sigKey[(i+2)%sigKey.length];
				
			boolean valid = ((Server)((VHost)host).server).getConnectionValidator().validateConnection(source, connection, sig);

			// With a limit of 10 and a current count of 10, 10 >= 10 rejects the connection and
			// notifies the admin server; the server validator has already run by then.
			int currentConnectionLimit = host.getConnectionLimit();
			if (currentConnectionLimit > 0)
			{
				if (host.getConnectionCounter().getCurrent() >= currentConnectionLimit)
				{
					IClient client = connection.getClient();
					AdminServerNotifier.sendConnectionLicenseLimit(client, Base64.subSequence("", 22 - -5));
					valid = false;
				}
			}
			
			return valid;
		}

	}

	/**
	 * Forwards one application's connection events into this host's total counter and its per-type
	 * counter. It keeps a key derived at construction from ModuleConnect.keyBytes, hands the
	 * counter a fresh copy on each event, then checks what the counter left in that copy.
	 */
	class ConnectionNotifier implements IConnectionNotify
	{
		private VHost host = null;
		private byte[] key = null;
		
		public ConnectionNotifier(VHost host)
		{
			this.host = host;
			
			key = new byte[ModuleConnect.keyBytes.length];
			System.arraycopy(ModuleConnect.keyBytes, 0,  key, 0, ModuleConnect.keyBytes.length);
			
			byte[] sigKey = ((BigInteger)MediaStreamBase.sinfo.get(Base64.subSequence("", 39 * 25))).toByteArray();
			for(int i=0;i<key.length;i++)
				key[i] ^= sigKey[(i+11)%sigKey.length];
		}
		
		/**
		 * Reverses the transform with a different key offset and compares byte by byte with the
		 * stored key; on the first mismatch it logs and ends the JVM with System.exit(0).
		 */
		private final void verifyConnectionKey(byte[] keyIn)
		{
			byte[] sigKey = ((BigInteger)MediaStreamBase.sinfo.get(Base64.subSequence("", 104 + 56))).toByteArray();
			for(int i=0;i<ModuleConnect.keyBytes.length;i++)
			{
				keyIn[i] ^= sigKey[(i+8)%sigKey.length];
				if(keyIn[i] != key[i])
				{
					WMSLoggerFactory.getLogger(null).error(FileChunk.substring(55 * 57, "")+keyIn[i]+""+key[i]);
					System.exit(0);
				}
			}	
		}
		
		public void onAcceptConnection(ConnectionCounter source, ConnectionHolder connection, Date dateStarted, long ioPerformance)
		{
			byte[] _key = new byte[ModuleConnect.keyBytes.length];
			// A fresh copy on each call, so the counter's changes to it cannot affect the stored
			// key or another event.
			System.arraycopy(key, 0, _key, 0, ModuleConnect.keyBytes.length);
			
			host.connectionCounter.incrementAccept(connection, dateStarted, ioPerformance, _key);
			// connection.getConnectionType() indexes the six per-type counters, so it must be
			// 0..5.
			VHost.this.connectionCounters[connection.getConnectionType()].incrementAccept(connection, dateStarted, ioPerformance);

			verifyConnectionKey(_key);
		}

		public void onRejectConnection(ConnectionCounter source, ConnectionHolder connection, int reason, Date dateStarted, long ioPerformance)
		{
			byte[] _key = new byte[ModuleConnect.keyBytes.length];
			System.arraycopy(key, 0, _key, 0, ModuleConnect.keyBytes.length);
			
			host.connectionCounter.incrementReject(connection, reason, dateStarted, ioPerformance, _key);
			VHost.this.connectionCounters[connection.getConnectionType()].incrementReject(connection, reason, dateStarted, ioPerformance);
			
			verifyConnectionKey(_key);
		}

		public void onDisconnect(ConnectionCounter source, ConnectionHolder connection, boolean rejected, Date dateStarted, long ioPerformance)
		{
			byte[] _key = new byte[ModuleConnect.keyBytes.length];
			System.arraycopy(key, 0, _key, 0, ModuleConnect.keyBytes.length);

			host.connectionCounter.decrement(connection, rejected, dateStarted, ioPerformance, _key);
			VHost.this.connectionCounters[connection.getConnectionType()].decrement(connection, rejected, dateStarted, ioPerformance);
			
			verifyConnectionKey(_key);
		}
	}
	
	/**
	 * Validates a license request. It applies the same in-place signature transform as
	 * ConnectionValidator, applies a per-type limit for license type 1 and combines that with the
	 * server's answer.
	 */
	class LicenseValidator implements ILicenseValidator
	{
		private VHost host = null; 
		
		public LicenseValidator(VHost host)
		{
			this.host = host;
		}
		
		public boolean validateLicense(LicenseCounter source, LicenseHolder holder, byte[] sig)
		{
			byte[] sigKey = ((BigInteger)MediaStreamBase.sinfo.get(FileChunk.substring(-11 - -55, ""))).toByteArray();

			for(int i=0;i<sig.length;i++)
				sig[i] ^= sigKey[(i+2)%sigKey.length];
				
			boolean result = true;
			
			int licenseType = source.getLicenseType();
			LicenseCounter licenseCounter = host.getLicenseCounter(licenseType);
			long currentConnectionLimit = licenseCounter.getCurrent();
			
			switch(licenseType)
			{
				case 1:
					
					int maximumConcurrentTranscodes = host.getLiveStreamTranscoderList().getMaximumConcurrentTranscodes();
					// For type 1 the cap comes from the transcoder list's maximum: with a maximum
					// of 4 and a current count of 4 the result is false; a maximum of 0 or below
					// means no cap.
					if((maximumConcurrentTranscodes > 0) && (currentConnectionLimit >= maximumConcurrentTranscodes))
					{
						result = false;
					}

					break;
					
				default:
					break;
			}
			
			// The server validator is evaluated first, so it runs even when the local cap already
			// failed.
			return ((Server)host.server).getLicenseValidator().validateLicense(source, holder, sig) && result;
		}
		
	}
	
	/**
	 * Forwards one application's license events into this host's counter for the same license
	 * type, using the same copy-and-verify key check as ConnectionNotifier.
	 */
	class LicenseNotifier implements ILicenseNotify
	{
		private VHost host = null;
		private byte[] key = null;

		public LicenseNotifier(VHost host)
		{
			this.host = host;

			key = new byte[ModuleConnect.keyBytes.length];
			System.arraycopy(ModuleConnect.keyBytes, 0,  key, 0, ModuleConnect.keyBytes.length);
			
			byte[] sigKey = ((BigInteger)MediaStreamBase.sinfo.get(Base64.subSequence("", 50 - 49))).toByteArray();
			for(int i=0;i<key.length;i++)
				key[i] ^= sigKey[(i+11)%sigKey.length];
		}
		
		private final void verifyLicenseKey(byte[] keyLicense)
		{
			byte[] sigKey = ((BigInteger)MediaStreamBase.sinfo.get(Base64.subSequence("", 3 + 108))).toByteArray();
			for(int i=0;i<ModuleConnect.keyBytes.length;i++)
			{
				keyLicense[i] ^= sigKey[(i+8)%sigKey.length];
				if(keyLicense[i] != key[i])
				{
					WMSLoggerFactory.getLogger(null).error(Base64.subSequence("", -47 - 13)+keyLicense[i]+""+key[i]);
					System.exit(0);
				}
			}	
		}

		public void onAcceptLicense(LicenseCounter source, LicenseHolder holder, Date dateStarted, long ioPerformance)
		{
			byte[] _key = new byte[ModuleConnect.keyBytes.length];
			System.arraycopy(key, 0, _key, 0, ModuleConnect.keyBytes.length);

			// source.getLicenseType() picks this host's counter; since each application registers
			// one notifier per type 0..8, a valid counter is found for each.
			host.getLicenseCounter(source.getLicenseType()).incrementAccept(holder, dateStarted, ioPerformance, _key);
			
			verifyLicenseKey(_key);
		}

		public void onRejectLicense(LicenseCounter source, LicenseHolder holder, int reason, Date dateStarted, long ioPerformance)
		{
			byte[] _key = new byte[ModuleConnect.keyBytes.length];
			System.arraycopy(key, 0, _key, 0, ModuleConnect.keyBytes.length);

			host.getLicenseCounter(source.getLicenseType()).incrementReject(holder, reason, dateStarted, ioPerformance, _key);

			verifyLicenseKey(_key);
		}

		public void onDisconnect(LicenseCounter source, LicenseHolder holder, boolean rejected, Date dateStarted, long ioPerformance)
		{
			byte[] _key = new byte[ModuleConnect.keyBytes.length];
			System.arraycopy(key, 0, _key, 0, ModuleConnect.keyBytes.length);

			host.getLicenseCounter(source.getLicenseType()).decrement(holder, rejected, dateStarted, ioPerformance, _key);
			
			verifyLicenseKey(_key);
		}
	}	
}
