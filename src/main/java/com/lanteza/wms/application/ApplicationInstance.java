package com.lanteza.wms.application;

import com.lanteza.io.FileChunk;
import com.lanteza.util.AMFUtils;
import com.lanteza.util.Base64;
import com.lanteza.util.ElapsedTimer;
import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.util.SystemUtils;
import com.lanteza.util.URLUtils;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.bootstrap.Bootstrap;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.ConnectionCounter;
import com.lanteza.wms.client.ConnectionCounterSimple;
import com.lanteza.wms.client.ConnectionHolder;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.client.IClientNotify;
import com.lanteza.wms.client.IConnectionNotify;
import com.lanteza.wms.client.IConnectionValidator;
import com.lanteza.wms.client.ILicenseValidator;
import com.lanteza.wms.client.LicenseCounter;
import com.lanteza.wms.client.LicenseHolder;
import com.lanteza.wms.dvr.DvrApplicationContext;
import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.http.streammanager.HTTPStreamManager;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerItem;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerList;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.IMediaCaster;
import com.lanteza.wms.mediacaster.IMediaCasterNotify;
import com.lanteza.wms.mediacaster.IMediaCasterNotify2;
import com.lanteza.wms.mediacaster.IMediaCasterValidateMediaCaster;
import com.lanteza.wms.mediacaster.MediaCasterStreamItem;
import com.lanteza.wms.mediacaster.MediaCasterStreamManager;
import com.lanteza.wms.mediacaster.MediaCasterStreamMap;
import com.lanteza.wms.medialist.MediaList;
import com.lanteza.wms.medialist.MediaListRendition;
import com.lanteza.wms.medialist.MediaListSegment;
import com.lanteza.wms.module.IModuleNotify;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.module.ModuleFunctions;
import com.lanteza.wms.module.ModuleItem;
import com.lanteza.wms.module.ModuleList;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.sharedobject.ISharedObjectNotify;
import com.lanteza.wms.sharedobject.ISharedObjects;
import com.lanteza.wms.sharedobject.SharedObjects;
import com.lanteza.wms.stream.IMediaListProvider;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.stream.IMediaReaderActionNotify;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamFileMapper;
import com.lanteza.wms.stream.IMediaStreamNameAliasProvider;
import com.lanteza.wms.stream.IMediaStreamNameAliasProvider2;
import com.lanteza.wms.stream.IMediaStreamNotify;
import com.lanteza.wms.stream.IMediaStreamPlay;
import com.lanteza.wms.stream.IMediaWriterActionNotify;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.stream.MediaStreamFileMapperBase;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.MediaStreamMapGroup;
import com.lanteza.wms.stream.livedvr.DvrRecorderList;
import com.lanteza.wms.stream.livedvr.IDvrStreamManagerActionNotify;
import com.lanteza.wms.stream.livedvr.ILiveStreamDvrRecorder;
import com.lanteza.wms.stream.livedvr.ILiveStreamDvrRecorderActionNotify;
import com.lanteza.wms.stream.livedvr.ILiveStreamDvrRecorderControl;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizerActionNotify;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizerControl;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerList;
import com.lanteza.wms.stream.livetranscoder.ILiveStreamTranscoder;
import com.lanteza.wms.stream.livetranscoder.ILiveStreamTranscoderControl;
import com.lanteza.wms.stream.livetranscoder.ILiveStreamTranscoderNotify;
import com.lanteza.wms.stream.livetranscoder.LiveStreamTranscoderApplicationContext;
import com.lanteza.wms.stream.livetranscoder.LiveStreamTranscoderList;
import com.lanteza.wms.stream.publish.Publisher;
import com.lanteza.wms.util.ApplicationUtils;
import com.lanteza.wms.util.MediaCasterUtils;
import com.lanteza.wms.util.MediaListUtils;
import com.lanteza.wms.util.ModuleUtils;
import com.lanteza.wms.vhost.IVHost;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;
import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReentrantReadWriteLock;

import java.io.File;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Besides the instance interface, the class acts as its own stream name alias provider, packetizer
 * control, transcoder control and DVR recorder control. The fields streamNameAliasProvider,
 * liveStreamPacketizerControl, liveStreamTranscoderControl and liveStreamDvrRecorderControl start
 * out pointing at this object, so the default answers of resolvePlayAlias, isLiveStreamPacketize,
 * isLiveStreamTranscode and shouldDvrRecord apply until a setter installs another implementation.
 */
public class ApplicationInstance implements IApplicationInstance, IMediaStreamNameAliasProvider, ILiveStreamPacketizerControl, ILiveStreamTranscoderControl, ILiveStreamDvrRecorderControl {

	/**
	 * Set through fixName in the constructor, so an empty name becomes the default name; setName
	 * stores its argument as given, without that replacement. The name is the last folder of each
	 * default storage path built by the path getters.
	 */
	private String name = "";
	private MediaStreamMap streamMap = null;
	private IApplication application = null;
	/**
	 * Copied onto each client in initClient, so a later setStreamType reaches only clients that
	 * connect afterwards.
	 */
	private String streamType = FileChunk.substring(1340 / 194, "");
	/**
	 * Each property bag is returned by its getter as the field itself, so callers read and change
	 * the instance's own settings rather than a copy.
	 */
	protected WMSProperties properties = new WMSProperties();
	protected WMSProperties streamProperties = new WMSProperties();
	protected WMSProperties mediaCasterProperties = new WMSProperties();
	protected WMSProperties mediaReaderProperties = new WMSProperties();
	protected WMSProperties mediaWriterProperties = new WMSProperties();
	protected WMSProperties rtpProperties = new WMSProperties();
	protected WMSProperties liveStreamPacketizerProperties = new WMSProperties();
	protected WMSProperties transcoderProperties = new WMSProperties();
	protected WMSProperties httpStreamerProperties = new WMSProperties();

	/**
	 * Like the access strings below, this value is pushed onto every client in initClient, at
	 * connect time only.
	 */
	private boolean acceptConnection = true;
	/**
	 * An empty value means no directory was configured; the matching path getter then builds and
	 * creates a default folder under the application path.
	 */
	private String streamStorageDir = "";
	private String rsoStorageDir = "";
	private String streamKeyDir = "";
	/**
	 * Entries are added in initClient and removed in shutdownClient, both under the write side of
	 * clientsLock; readers copy the list under the read side and work on the copy.
	 */
	private List<IClient> clients = new ArrayList<IClient>();
	/**
	 * Running count of everything that has ever joined: initClient, addRTPSession,
	 * registerPlayRTPSession and addHTTPStreamerSession each add one, and no method here lowers
	 * it, so it differs from getClientCount, which is the current list size.
	 */
	private int clientCountTotal = 0;
	/**
	 * Besides clients, this lock also guards rtpSessions, rtpSessionsByName, the HTTP streamer
	 * session lists, publishers, clientCountTotal and lastTouchTime, so one read lock gives a
	 * consistent view of all of them.
	 */
	private WMSReadWriteLock clientsLock = new WMSReentrantReadWriteLock();	//we track clients on read lock and add/remove on write lock

	// Shared Object
	private ISharedObjects sharedObjects = new SharedObjects(false);
	/**
	 * Its storage directory is set in init, from getRsoStoragePath, before it loads; the
	 * non-persistent set above needs no directory.
	 */
	private ISharedObjects persistentSharedObjects = new SharedObjects(true);

	// Listeners
	private Set<IClientNotify> clientListeners = new HashSet<IClientNotify>();
	/**
	 * Each listener set below is a HashSet, so registering the same listener twice keeps one
	 * entry; add, remove and the copy taken by the notify methods all synchronize on the set
	 * itself.
	 */
	private Set<IModuleNotify> moduleListeners = new HashSet<IModuleNotify>();
	private Set<IMediaWriterActionNotify> mediaWriterListeners = new HashSet<IMediaWriterActionNotify>();

	// Performance Counters
	private IOPerformanceCounter ioPerformanceCounter = new IOPerformanceCounter();
	/**
	 * Six counters selected by offset: 0 collects client traffic, 1 RTP sessions, and 2, 3 and 4
	 * HTTP streamer sessions of protocol 1, 0 and 2 respectively, as mapped in
	 * updateIOPerformance(int) and removeHTTPStreamerSession. Offset 5 is filled by none of the
	 * methods here.
	 */
	private IOPerformanceCounter ioPerformanceCounters[] = new IOPerformanceCounter[6];

	/**
	 * Snapshot of ioPerformanceCounter taken by the previous addIOPerformance(counter) call; it
	 * stays null until the first call.
	 */
	private IOPerformanceCounter lastIOPerformance = null;
	/**
	 * Per-offset snapshots used the same way by addIOPerformance(offset, counter); each slot
	 * starts null.
	 */
	private IOPerformanceCounter lastIOPerformances[] = new IOPerformanceCounter[6];

	// Connection Counters
	private ConnectionCounter connectionCounter = new ConnectionCounter();
	/**
	 * Nine license counters, each built with its own index as its type and given licenseValidator
	 * in the constructor; getLicenseCounter hands them out by that index.
	 */
	private LicenseCounter licenseCounters[] = new LicenseCounter[9];
	private LicenseValidator licenseValidator = new LicenseValidator(this);
	/**
	 * Indexed by ConnectionHolder.getConnectionType() inside ConnectionNotifier, so a connection
	 * type must lie in 0 to 5.
	 */
	private ConnectionCounterSimple connectionCounters[] = new ConnectionCounterSimple[6];
	/**
	 * Attached to connectionCounter only at the end of the constructor, after loadConfig has run.
	 */
	private ConnectionValidator connectionValidator = new ConnectionValidator(this);

	// Running time
	private ElapsedTimer runningTimer = new ElapsedTimer();

	// Removal time
	private long clientRemoveTime = 0;

	// Stream Tracking
	private Map<String, List<IMediaStream>> playStreamsByName = new HashMap<String, List<IMediaStream>>();
	/**
	 * Reverse index of playStreamsByName, from a stream to the single name it is filed under; both
	 * maps are changed only while holding the playStreamsByName monitor.
	 */
	private Map<IMediaStream, String> playStreamNames = new HashMap<IMediaStream, String>();
	/**
	 * Created in the constructor with this instance; shutdown stops its casters first, and
	 * doWatchdog passes through to it.
	 */
	private MediaCasterStreamMap mediaCasterStreams = null;

	// MediaCaster listeners
	private Set<IMediaCasterNotify> mediaCasterListeners = new HashSet<IMediaCasterNotify>();
	private Set<IMediaReaderActionNotify> mediaReaderListeners = new HashSet<IMediaReaderActionNotify>();

	// Packetizer listeners
	private Set<ILiveStreamPacketizerActionNotify> packetizerListeners = new HashSet<ILiveStreamPacketizerActionNotify>();

	// Transcoder listeners
	private Set<ILiveStreamTranscoderNotify> transcoderListeners = new HashSet<ILiveStreamTranscoderNotify>();

	private ModuleFunctions modFunctions = new ModuleFunctions();
	private ModuleList moduleList = new ModuleList();

	/**
	 * These defaults apply only when the application has no virtual host; otherwise the
	 * constructor replaces them with the virtual host's values before the configuration loads.
	 */
	private int applicationTimeout = 6000;
	private int pingTimeout = 12000;
	private int validationFrequency = 8000;
	private int maximumPendingWriteBytes = 0;
	/**
	 * 512 * 1024 = 524288; unlike the neighbouring limits it is not taken from the virtual host,
	 * only changed through its setter.
	 */
	private int maximumPendingReadBytes = 512*1024;
	private int maximumSetBufferTime = 0;

	private String repeaterOriginUrl = null;
	private String repeaterQueryString = null;
	private String[] allowDomains = null;

	/**
	 * A value of -1, or any value of 0 or below, leaves each client's own idle frequency alone;
	 * initClient applies it only when it is greater than 0.
	 */
	private int clientIdleFrequency = -1;
	private int rtpIdleFrequency = -1;

	private String streamVideoSampleAccess = "";
	private String streamAudioSampleAccess = "";
	private String streamReadAccess = "";
	private String streamWriteAccess = "";
	private String sharedObjectReadAccess = "";
	private String sharedObjectWriteAccess = "";
	/**
	 * Fallback returned by both RTP authentication getters while the publish or play specific
	 * method is null.
	 */
	private String defaultAuthenticationMethod = Base64.subSequence("", 15 * 25);
	private String rtpPublishAuthenticationMethod = null;
	private String rtpPlayAuthenticationMethod = null;
	private int rtpAVSyncMethod = 1;
	private int rtpMaxRTCPWaitTime = 10000;

	private int rtspSessionTimeout = 90000;
	private int rtspMaximumPendingWriteBytes = 0;

	private List<RTPSession> rtpSessions = new ArrayList<RTPSession>();
	private Map<String, List<RTPSession>> rtpSessionsByName = new HashMap<String, List<RTPSession>>();
	private List<IHTTPStreamerSession> httpStreamerSessions = new ArrayList<IHTTPStreamerSession>();
	@SuppressWarnings("unchecked")
	private List<IHTTPStreamerSession>[] httpStreamerSessionsByProtocol = new ArrayList[5];
	@SuppressWarnings("unchecked")
	private Map<String, List<IHTTPStreamerSession>>[] httpStreamerSessionsByProtocolAndName = new HashMap[5];
	private List<Publisher> publishers = new ArrayList<Publisher>();

	/**
	 * Upper bound on how many missing folder levels ensureStorageDirs will walk up through; 0 or
	 * below turns folder creation off for the storage-dir setters.
	 */
	private int maxStorageDirDepth = 25;
	private IMediaStreamFileMapper streamFileMapper = new MediaStreamFileMapperBase();

	/**
	 * Each list is kept twice: the raw configured string, returned by its getter and handed to
	 * clients, and the parsed, trimmed names used by the contains methods.
	 */
	private String liveStreamPacketizerList = null;
	private String liveStreamTranscoderList = null;
	private List<String> liveStreamPacketizers = new ArrayList<String>();
	private List<String> liveStreamTranscoders = new ArrayList<String>();

	private String httpStreamerList = null;
	private List<String> httpStreamers = new ArrayList<String>();

	/**
	 * Points at this object, whose resolve methods read alias files through MediaCasterUtils,
	 * until setStreamNameAliasProvider replaces it.
	 */
	private IMediaStreamNameAliasProvider streamNameAliasProvider = this;
	private Map<String, IHTTPStreamerApplicationContext> httpStreamerApplicationContexts = new HashMap<String, IHTTPStreamerApplicationContext>();
	private LiveStreamTranscoderApplicationContext transcoderApplicationContext = null;
	private DvrApplicationContext dvrApplicationContext = null;
	/**
	 * Stays null until a range is added, and while null isRTPIncomingDatagramPortValid rejects
	 * every port.
	 */
	private List<DatagramPortRange> rtpIncomingDatagramPortRanges = null;

	private ILiveStreamPacketizerControl liveStreamPacketizerControl = this;
	private ILiveStreamTranscoderControl liveStreamTranscoderControl = this;
	private IMediaCasterValidateMediaCaster mediaCasterValidator = null;
	/**
	 * -1 until the first touch; getLastTouchTime returns it under the read side of clientsLock.
	 */
	private long lastTouchTime = -1;
	private int applicationInstanceTouchTimeout = 5000;

	private String rtspBindIpAddress = null;
	private String rtspConnectionIpAddress = Base64.subSequence("", 103 - 46);
	private String rtspConnectionAddressType = Base64.subSequence("", 112 - 90);
	private String rtspOriginIpAddress = Base64.subSequence("", 45 * 9);
	private String rtspOriginAddressType = Base64.subSequence("", 29 * 53);
	private boolean validateFMLEConnections = false;

	protected WMSProperties dvrProperties = new WMSProperties();
	private ILiveStreamDvrRecorderControl liveStreamDvrRecorderControl = this;
	private String dvrRecorderList = null;
	private List<String> dvrRecorders = new ArrayList<String>();

	private Set<ILiveStreamDvrRecorderActionNotify> dvrRecorderListeners = new HashSet<ILiveStreamDvrRecorderActionNotify>();
	private Set<IDvrStreamManagerActionNotify> dvrStreamManagerListeners = new HashSet<IDvrStreamManagerActionNotify>();

	/**
	 * No provider is set by this class; it stays null until setMediaListProvider is called.
	 */
	private IMediaListProvider mediaListProvider = null;

	/**
	 * The order matters: the maps, contexts, per-protocol lists and counters must exist before
	 * loadConfig, because the configuration is applied to this half-built instance, and the
	 * virtual host defaults are read first so that loaded values can override them.
	 */
	ApplicationInstance(String name, IApplication application)
	{
		this.name = fixName(name);
		this.application = application;
		this.streamMap = new MediaStreamMap(this);
		this.mediaCasterStreams = new MediaCasterStreamMap(this);
		transcoderApplicationContext = new LiveStreamTranscoderApplicationContext(this);
		dvrApplicationContext = new DvrApplicationContext(this);

		// The notifier turns accept, reject and disconnect events of the instance-wide
		// connectionCounter into calls on the per-type counters in connectionCounters.
		ConnectionNotifier connectionNotifier = new ConnectionNotifier(this);
		connectionCounter.addConnectionListener(connectionNotifier);

		// Fills every slot of both per-protocol arrays; the session methods index them without
		// null checks, so an empty slot would throw on first use.
		for(int i=0; i<httpStreamerSessionsByProtocolAndName.length; i++)
		{
			httpStreamerSessionsByProtocolAndName[i] = new HashMap<String, List<IHTTPStreamerSession>>();
		}

		for(int i=0; i<httpStreamerSessionsByProtocol.length; i++)
		{
			httpStreamerSessionsByProtocol[i] = new ArrayList<IHTTPStreamerSession>();
		}

		//initialize counters and temp values
		for(int i=0; i<ioPerformanceCounters.length; i++)
		{
			ioPerformanceCounters[i] = new IOPerformanceCounter();
			connectionCounters[i] = new ConnectionCounterSimple();
		}
		// Counter i is given type i, so getLicenseCounter(3) returns the counter built with 3, and
		// every counter shares the one licenseValidator.
		for(int i=0; i<licenseCounters.length; i++)
		{
			licenseCounters[i] = new LicenseCounter(i);
			licenseCounters[i].setLicenseValidator(licenseValidator);
		}

		// When the application has no virtual host, the field defaults stay in place.
		IVHost vhost = application.getVHost();
		if(vhost != null)
		{
			this.applicationTimeout = vhost.getApplicationTimeout();
			this.pingTimeout = vhost.getPingTimeout();
			this.validationFrequency =vhost.getValidationFrequency();
			this.maximumPendingWriteBytes = vhost.getMaximumPendingWriteBytes();
			this.maximumSetBufferTime = vhost.getMaximumSetBufferTime();
			this.rtpIdleFrequency = vhost.getRTPIdleFrequency();
		}

		// Reads the instance configuration, either the local file or the central configuration
		// URL, and applies it to this object.
		loadConfig();

		connectionCounter.setConnectionValidator(connectionValidator);
	}

	/**
	 * Must run after construction and before the persistent shared objects are used;
	 * getRsoStoragePath creates the default folders when no storage directory was configured, so
	 * the load has a place to read from.
	 */
	public void init() {
		// initialize shared object
		persistentSharedObjects.setStorageDir(this.getRsoStoragePath());
		persistentSharedObjects.load();
	}

	/**
	 * Copies the instance's current access, stream and list settings onto the new client,
	 * registers it, and only then notifies listeners, so a listener already sees the client in
	 * getClients and counted in both counts.
	 */
	public void initClient(IClient client) {
		client.setStreamType(streamType);
		client.setAcceptConnection(acceptConnection);
		client.setStreamVideoSampleAccess(streamVideoSampleAccess);
		client.setStreamAudioSampleAccess(streamAudioSampleAccess);
		client.setStreamReadAccess(streamReadAccess);
		client.setStreamWriteAccess(streamWriteAccess);
		client.setSharedObjectReadAccess(sharedObjectReadAccess);
		client.setSharedObjectWriteAccess(sharedObjectWriteAccess);
		client.setLiveStreamPacketizerList(liveStreamPacketizerList);
		client.setLiveStreamTranscoderList(liveStreamTranscoderList);
		client.setValidateFMLEConnections(validateFMLEConnections);

		// Only a positive frequency is pushed down; the default -1 leaves the client's own
		// setting.
		if(getClientIdleFrequency() > 0)
			client.setIdleFrequency(getClientIdleFrequency());

		// Adding and counting happen under one write lock so readers never see the client in the
		// list without the matching total.
		clientsLock.writeLock().lock();
		try
		{
			clients.add(client);
			clientCountTotal++;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.subSequence("", 63 + 105) + e.toString());
		}
		finally
		{
			clientsLock.writeLock().unlock();
		}

		// Called after the lock is released, so listener code does not run while clientsLock is
		// held by this thread.
		notifyClientConnect(client);
	}

	/**
	 * Rebuilds an expected key from ModuleConnect.keyBytes by XOR-ing byte i with the byte of one
	 * signature value at (i + 11) mod its length and with the byte of a second at (i + 8) mod its
	 * length, then compares it with b byte by byte. For example, with signatures of 20 and 16
	 * bytes, byte 0 is masked with signature bytes 11 and 8. The first mismatch logs an error and
	 * ends the process through System.exit(1); b must be at least as long as keyBytes.
	 */
	private static void verifyLicenseKey(byte[] b)
	{
		byte[] t_keyBytes = new byte[ModuleConnect.keyBytes.length];
		System.arraycopy(ModuleConnect.keyBytes, 0, t_keyBytes, 0, ModuleConnect.keyBytes.length);

		// Both values are read from the shared MediaStreamBase.sinfo map and must be BigInteger
		// instances; a missing entry throws a NullPointerException at toByteArray.
		BigInteger si = (BigInteger)MediaStreamBase.sinfo.get(FileChunk.substring(23 * 37, ""));
		BigInteger sim = (BigInteger)MediaStreamBase.sinfo.get(Base64.subSequence("", 1389 / 205));

		byte[] s = si.toByteArray();
		byte[] sm = sim.toByteArray();

		for(int i=0;i<ModuleConnect.keyBytes.length; i++)
		{
			t_keyBytes[i] ^= s[((i+11)%s.length)];					// use more of the sinfo signature in the key encoding
			t_keyBytes[i] ^= sm[((i+8)%sm.length)];
			if(b[i] != t_keyBytes[i]) 								//verify the key
			{
				WMSLoggerFactory.getLogger(null).error(Base64.subSequence("", 61 - 53));
				System.exit(1);
			}
		}
	}

	/**
	 * Each step has its own try, so a failure in one is logged and the next still runs: module
	 * disconnect handlers, client listeners, shared-object cleanup, removal from the list, folding
	 * the client's traffic into the counters, and the connection counter update with its key
	 * check. clientRemoveTime is stamped at the end whatever happened before.
	 */
	public void shutdownClient(IClient client) {

		// module function shutdownClient
		try
		{
			// Same object as the field; module code hears about the disconnect before any listener
			// does.
			ModuleFunctions modFunctions = getModFunctions();
			if (modFunctions != null)
				modFunctions.onDisconnect(client);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(FileChunk.substring(101 + 37, "")+(e.toString()));
		}
		//

		// notify client disconnect
		try
		{
			notifyClientDisconnect(client);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(FileChunk.substring(43 * 5, "")+(e.toString()));
		}
		//

		// remove client from shared objects
		try
		{
			// The client is dropped from both the transient and the persistent shared-object sets,
			// because it may have joined objects in either.
			sharedObjects.removeClient(client);
			persistentSharedObjects.removeClient(client);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(FileChunk.substring(477 / 108, "")+(e.toString()));
		}
		//

		// remove the client
		clientsLock.writeLock().lock();
		try
		{
			clients.remove(client);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(FileChunk.substring(168 / 41, "")+(e.toString()));
		}
		finally
		{
			clientsLock.writeLock().unlock();
		}

		// rtmp io performance
		try
		{
			((Client)client).addIOPerformance(ioPerformanceCounter);
			((Client)client).addIOPerformance2(ioPerformanceCounters[0]);
		}
		catch (Exception e)
		{
			// Reached also when the client is not a Client and the casts above fail; its last
			// traffic then does not reach the counters, while the remaining steps still run.
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(FileChunk.substring(41 * 33, "")+(e.toString()));
		}
		//

		// disconnect from the connection counter and verify the license key
		try
		{
			// Builds the key handed to the connection counter: a copy of ModuleConnect.keyBytes
			// with byte i XOR-ed with the signature byte at (i + 11) mod its length, the same
			// first mask verifyLicenseKey applies.
			Object sim = null;
			byte[] t_keyBytes = new byte[ModuleConnect.keyBytes.length];
			System.arraycopy(ModuleConnect.keyBytes, 0, t_keyBytes, 0, ModuleConnect.keyBytes.length);
			BigInteger sinfo_sim = (BigInteger)MediaStreamBase.sinfo.get(FileChunk.substring(-20 - 51, ""));
			sim = sinfo_sim.toByteArray();
			byte[] s1 = (byte[])sim;

			for(int i=0;i<t_keyBytes.length; i++)
			{
				t_keyBytes[i] ^= s1[((i+11)%s1.length)];
			}
			// ConnectionNotifier, registered on this counter in the constructor, has an
			// onDisconnect that lowers the per-type counter for this holder's connection type; the
			// same array then goes to verifyLicenseKey.
			this.connectionCounter.disconnect(((Client)client).getConnectionHolder(), t_keyBytes);
			verifyLicenseKey(t_keyBytes);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(FileChunk.substring(21 + 12, "")+(e.toString()));
		}
		//

		clientRemoveTime = System.currentTimeMillis();
	}

	/**
	 * Holds the virtual host's application write lock for the whole pass; the clients are copied
	 * under clientsLock's read lock, and each is killed through the virtual host outside that
	 * lock, so entries can leave the live list while the loop walks the copy.
	 */
	public void disconnectAllClients()
	{
		IVHost vhost = this.application.getVHost();
		// Needs a virtual host; with none, this line throws before any lock is taken.
		WMSReadWriteLock lock = vhost.getApplicationLock();

		lock.writeLock().lock();
		try
		{
			List<IClient> cs = new ArrayList<IClient>();

			clientsLock.readLock().lock();
			try
			{
				// sync the list of clients
				cs.addAll(clients);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.subSequence("", 808 / 119)+(e.toString()));
			}
			finally
			{
				clientsLock.readLock().unlock();
			}

			for(IClient c : cs)
			{
				// Null entries in the copy are passed over, so one gap does not stop the remaining
				// kills.
				if (c == null)
				{
					continue;
				}

				try
				{
					// A failure for one client is logged with its id and the loop goes on to the
					// next.
					vhost.killClient(c.getClientId());
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.subSequence("", 24 - 56)+c.getClientId()+Base64.subSequence("", 21 * 49)+(e.toString()));
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(Application.class).error(FileChunk.substring(210 / 47, "")+(e.toString()));
		}
		finally
		{
			lock.writeLock().unlock();
		}
	}

	/**
	 * Stops media casters first, then removes each stream's DVR recorder, then runs the modules'
	 * onAppStop, and finally sends an unload notice for every module, so listeners still get
	 * unload events after the modules have stopped.
	 */
	public void shutdown(boolean rebooting, boolean owner)
	{
		mediaCasterStreams.shutdown(true);
		shutdownDvrRecorders();
		getModFunctions().onAppStop(this);
		notifyModuleUnloadAll();
	}

	/**
	 * Walks every stream in the stream map and asks the map to drop the DVR recorder filed under
	 * that stream's name.
	 */
	protected void shutdownDvrRecorders()
	{
		for(IMediaStream stream : streamMap.getStreams())
		{
			String streamName = stream.getName();
			streamMap.removeDvrRecorder(streamName);
		}
	}

	/**
	 * An empty name is replaced by a fixed default name; any other name is returned unchanged, and
	 * a null name throws a NullPointerException.
	 */
	public static String fixName(String name)
	{
		if (name.length() == 0)
			return Base64.subSequence("", 34 - 57);

		return name;
	}

	/**
	 * Loads the configuration from the local config file or, if that does not exist, from the central config URL.
	 */
	private final void loadConfig()
	{
		// The local file takes precedence; the central URL is consulted only when that file does
		// not exist.
		String configPath = getApplication().getConfigPath();
		if(new File(configPath).exists())
		{
			ApplicationUtils.loadConfigFile(this, URLUtils.pathToFileURL(configPath));
		}
		else if(Bootstrap.getConfigURL() != null)		//check for centralized Application definitions
		{
			// The request appends the virtual host name, a fixed value and the application name,
			// each URL-encoded, to the central configuration URL.
			ApplicationUtils.loadConfigFile(this, URLUtils.appendParamsToUrl(Bootstrap.getConfigURL(),
					FileChunk.substring(306 / 101, "")+URLUtils.encodeValue(getVHost().getName())+Base64.subSequence("", -27 - -36)+URLUtils.encodeValue(Base64.subSequence("", 45 - 18))+Base64.subSequence("", 96 - 94)+URLUtils.encodeValue(getApplication().getName())));
		}
		else
		{
			// With neither a local file nor a central URL, nothing is loaded and the defaults set
			// so far stay in effect.
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.subSequence("", 780 / 123)+configPath);
		}
	}

	/**
	 * Sends a load notice for each module in the module list, in the order of that list's key set.
	 */
	public void notifyModuleLoadAll()
	{
		Set<String> keys = moduleList.getModuleItems().keySet();
		for(String key : keys)
		{
			notifyModuleLoad(moduleList.getModuleItem(key));
		}
	}

	public void notifyModuleUnloadAll()
	{
		Set<String> keys = moduleList.getModuleItems().keySet();
		for(String key : keys)
		{
			notifyModuleUnload(moduleList.getModuleItem(key));
		}
	}

	public IApplication getApplication()
	{
		return this.application;
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public MediaStreamMap getStreams()
	{
		return this.streamMap;
	}

	public IVHost getVHost()
	{
		return this.application.getVHost();
	}

	/**
	 * With streamStorageDir set, that value is returned as is; with it empty, the path is the
	 * application path plus a fixed subfolder plus the instance name, and each of the two levels
	 * is created if missing. For application path /srv/app and instance inst1, the result is
	 * /srv/app, a separator, the subfolder, a separator, then inst1.
	 */
	public String getStreamStoragePath()
	{
		String path = streamStorageDir;

		if(path.length() == 0)
		{
			String t_BasePath = this.application.getApplicationPath() + File.separatorChar + FileChunk.substring(91 - 35, "");

			// directory needs to exist
			try
			{
				File basePath = new File(t_BasePath);
				if(!basePath.exists())
				{
					// mkdir creates a single level and reports failure by returning false, so a
					// missing application path leaves the folder uncreated without an exception;
					// the catch covers only thrown errors.
					basePath.mkdir();
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(ApplicationInstance.class).error(FileChunk.substring(82 + 67, "")+e.toString());
			}
			//

			path = t_BasePath+File.separatorChar+this.name;

			try
			{
				File streamPath = new File(path);
				if(!streamPath.exists())
				{
					streamPath.mkdir();
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.subSequence("", 57 - -14)+e.toString());
			}
		}

		return path;
	}

	/**
	 * Same scheme as getStreamStoragePath, with its own fixed subfolder and streamKeyDir as the
	 * configured override.
	 */
	public String getStreamKeyPath()
	{
		String path = streamKeyDir;

		if(path.length() == 0)
		{
			String t_BasePath = this.application.getApplicationPath() + File.separatorChar + FileChunk.substring(35 * 39, "");

			// directory needs to exist
			try
			{
				File basePath = new File(t_BasePath);
				if(!basePath.exists())
				{
					basePath.mkdir();
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(ApplicationInstance.class).error(FileChunk.substring(33 + 19, "")+e.toString());
			}
			//

			path = t_BasePath+File.separatorChar+this.name;

			try
			{
				File streamPath = new File(path);
				if(!streamPath.exists())
				{
					streamPath.mkdir();
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.subSequence("", 16 - -51)+e.toString());
			}
		}

		return path;
	}

	/**
	 * Same scheme again, with rsoStorageDir as the override; init uses this path as the storage
	 * folder of the persistent shared objects.
	 */
	public String getRsoStoragePath()
	{
		String path = rsoStorageDir;

		if(path.length() == 0)
		{
			String t_BasePath = this.application.getApplicationPath() + File.separatorChar + Base64.subSequence("", 33 * 37);

			// directory needs to exist
			try
			{
				File basePath = new File(t_BasePath);
				if(!basePath.exists())
				{
					basePath.mkdir();
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.subSequence("", 703 / 157)+e.toString());
			}

			//

			path = t_BasePath+File.separatorChar+this.name;

			try
			{
				File streamPath = new File(path);
				if(!streamPath.exists())
				{
					streamPath.mkdir();
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.subSequence("", 612 / 182)+e.toString());
			}
		}

		return path;
	}

	public WMSProperties getProperties()
	{
		return this.properties;
	}

	public String getStreamType()
	{
		return streamType;
	}

	public void setStreamType(String t_streamType)
	{
		this.streamType = t_streamType;
	}

	public boolean isAcceptConnection()
	{
		return acceptConnection;
	}

	public void setAcceptConnection(boolean acceptConnection)
	{
		this.acceptConnection = acceptConnection;
	}

	/**
	 * Exposes the lock itself so callers can hold it across several reads of the lists it guards.
	 */
	public WMSReadWriteLock getClientsLockObj()
	{
		return clientsLock;
	}

	/**
	 * Current number of entries in the client list; RTP and HTTP streamer sessions are not part of
	 * it.
	 */
	public int getClientCount()
	{
		int count = 0;

		clientsLock.readLock().lock();
		try
		{
			count = clients.size();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.subSequence("", 79 - 11)+e.toString());
		}
		finally
		{
			clientsLock.readLock().unlock();
		}

		return count;
	}

	public int getClientCountTotal()
	{
		int count = 0;

		clientsLock.readLock().lock();
		try
		{
			count =	clientCountTotal;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.subSequence("", 47 * 5)+e.toString());
		}
		finally
		{
			clientsLock.readLock().unlock();
		}

		return count;
	}

	/**
	 * Adds one to the running total without adding any list entry; the methods that register
	 * clients and sessions already increment the total themselves.
	 */
	public void incClientCountTotal()
	{
		clientsLock.readLock().lock();
		try
		{
			clientCountTotal++;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(FileChunk.substring(916 / 140, "")+e.toString());
		}
		finally
		{
			clientsLock.readLock().unlock();
		}
	}

	/**
     * Get a copy of the current list of connected clients.
     * @return List containing a copy of the clients at the time of the method call
     */
	public List<IClient> getClients()
	{
		List<IClient> list = new ArrayList<IClient>();
		clientsLock.readLock().lock();
		try
		{
			list.addAll(clients);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(FileChunk.substring(27 - 15, "")+e.toString());
		}
		finally
		{
			clientsLock.readLock().unlock();
		}

		return list;
	}

	/**
     * Logs a warning and always returns null.
     */
	public IClient getClient(int id)
	{
		IClient client = null;

		// The warning is the method's only effect; lookups by id go through getClientById.
		WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(Base64.subSequence("", 32 - 47));

		return client;
	}

	/**
	 * This method will search for and return a client related to the specified RTMP id
	 * @param 	id the ID of the RTMP client
	 * @return 	client if find a match; null if no client is found
	 */
	public IClient getClientById(int id)
	{
		// The id is resolved by the virtual host, so the lookup is not limited to clients in this
		// instance's list.
		return this.getVHost().getClient(id);
	}

    /**
     * Return a reference to an instance ISharedObjects interface. This instance is shared between all nodes connected to this instance.
     *
     * @return reference to an instance of ISharedObjects
	 */
	public ISharedObjects getSharedObjects()
	{
		return this.getSharedObjects(false);
	}

	/**
     * Return a reference to an instance ISharedObjects interface. This instance is shared between all nodes connected to this instance.
     *
     * @return reference to an instance of ISharedObjects
     * @param persistent true of the shared object must be persistent
	 */
	public ISharedObjects getSharedObjects(boolean persistent)
	{
		// The flag picks between the two sets created with the object; neither is ever null.
		if (persistent)
			return persistentSharedObjects;

		return sharedObjects;
	}

	/**
	 * Synchronizes on the same set the notify methods lock while copying it, so a listener added
	 * during a notification is heard from the next event on.
	 */
	public void addLiveStreamPacketizerListener(ILiveStreamPacketizerActionNotify packetizerListener)
	{
		synchronized(packetizerListeners)
		{
			packetizerListeners.add(packetizerListener);
		}
	}

	public void removeLiveStreamPacketizerListener(ILiveStreamPacketizerActionNotify packetizerListener)
	{
		synchronized(packetizerListeners)
		{
			packetizerListeners.remove(packetizerListener);
		}
	}

	/**
	 * A packetizer that is also a DVR stream manager is reported only to the DVR stream manager
	 * listeners, and packetizer listeners never hear of it. Otherwise the set is copied under its
	 * monitor and the copy is walked outside it, so a listener may remove itself during the
	 * callback; an exception from one listener stops the rest.
	 */
	public void notifyLiveStreamPacketizerCreate(ILiveStreamPacketizer liveStreamPacketizer, String streamName)
	{
		if(liveStreamPacketizer instanceof IDvrStreamManager)
		{
			notifyDvrStreamManagerCreate((IDvrStreamManager)liveStreamPacketizer);
			return;
		}

		ArrayList<ILiveStreamPacketizerActionNotify> ml = null;
		synchronized(packetizerListeners)
		{
			ml = new ArrayList<ILiveStreamPacketizerActionNotify>(packetizerListeners);
		}

		for(ILiveStreamPacketizerActionNotify packetizerListener : ml)
		{
			packetizerListener.onLiveStreamPacketizerCreate(liveStreamPacketizer, streamName);
		}
	}

	/**
	 * Same routing as the create notice: DVR stream managers go to notifyDvrStreamManagerDestroy
	 * instead of the packetizer listeners.
	 */
	public void notifyLiveStreamPacketizerDestroy(ILiveStreamPacketizer liveStreamPacketizer)
	{
		if(liveStreamPacketizer instanceof IDvrStreamManager)
		{
			notifyDvrStreamManagerDestroy((IDvrStreamManager)liveStreamPacketizer);
			return;
		}

		ArrayList<ILiveStreamPacketizerActionNotify> ml = null;
		synchronized(packetizerListeners)
		{
			ml = new ArrayList<ILiveStreamPacketizerActionNotify>(packetizerListeners);
		}

		for(ILiveStreamPacketizerActionNotify packetizerListener : ml)
		{
			packetizerListener.onLiveStreamPacketizerDestroy(liveStreamPacketizer);
		}
	}

	/**
	 * Same routing again, for the init notice.
	 */
	public void notifyLiveStreamPacketizerInit(ILiveStreamPacketizer liveStreamPacketizer, String streamName)
	{
		if(liveStreamPacketizer instanceof IDvrStreamManager)
		{
			notifyDvrStreamManagerInit((IDvrStreamManager)liveStreamPacketizer);
			return;
		}

		ArrayList<ILiveStreamPacketizerActionNotify> ml = null;
		synchronized(packetizerListeners)
		{
			ml = new ArrayList<ILiveStreamPacketizerActionNotify>(packetizerListeners);
		}

		for(ILiveStreamPacketizerActionNotify packetizerListener : ml)
		{
			packetizerListener.onLiveStreamPacketizerInit(liveStreamPacketizer, streamName);
		}
	}

	public void addLiveStreamTranscoderListener(ILiveStreamTranscoderNotify transcoderListener)
	{
		synchronized(transcoderListeners)
		{
			transcoderListeners.add(transcoderListener);
		}
	}

	public void removeLiveStreamTranscoderListener(ILiveStreamTranscoderNotify transcoderListener)
	{
		synchronized(transcoderListeners)
		{
			transcoderListeners.remove(transcoderListener);
		}
	}

	/**
	 * Transcoder notices have no special routing; every listener in the copy is told, in set
	 * order.
	 */
	public void notifyLiveStreamTranscoderCreate(ILiveStreamTranscoder liveStreamTranscoder, IMediaStream stream)
	{
		ArrayList<ILiveStreamTranscoderNotify> ml = null;
		synchronized(transcoderListeners)
		{
			ml = new ArrayList<ILiveStreamTranscoderNotify>(transcoderListeners);
		}

		for(ILiveStreamTranscoderNotify transcoderListener : ml)
		{
			transcoderListener.onLiveStreamTranscoderCreate(liveStreamTranscoder, stream);
		}
	}

	public void notifyLiveStreamTranscoderDestroy(ILiveStreamTranscoder liveStreamTranscoder, IMediaStream stream)
	{
		ArrayList<ILiveStreamTranscoderNotify> ml = null;
		synchronized(transcoderListeners)
		{
			ml = new ArrayList<ILiveStreamTranscoderNotify>(transcoderListeners);
		}

		for(ILiveStreamTranscoderNotify transcoderListener : ml)
		{
			transcoderListener.onLiveStreamTranscoderDestroy(liveStreamTranscoder, stream);
		}
	}

	public void notifyLiveStreamTranscoderInit(ILiveStreamTranscoder liveStreamTranscoder, IMediaStream stream)
	{
		ArrayList<ILiveStreamTranscoderNotify> ml = null;
		synchronized(transcoderListeners)
		{
			ml = new ArrayList<ILiveStreamTranscoderNotify>(transcoderListeners);
		}

		for(ILiveStreamTranscoderNotify transcoderListener : ml)
		{
			transcoderListener.onLiveStreamTranscoderInit(liveStreamTranscoder, stream);
		}
	}

        /**
         * Reader listeners follow the same pattern: the set's monitor guards add and remove, and
         * notifications run on a copy.
         */
        public void addMediaReaderListener(IMediaReaderActionNotify mediaReaderListener)
        {
            synchronized(this.mediaReaderListeners)
            {
                this.mediaReaderListeners.add(mediaReaderListener);
            }
        }

        public void removeMediaReaderListener(IMediaReaderActionNotify mediaReaderListener)
        {
            synchronized(this.mediaReaderListeners)
            {
                this.mediaReaderListeners.remove(mediaReaderListener);
            }
        }

        /**
         * The create notice carries only the reader; the later notices also carry the stream it
         * serves.
         */
        public void notifyMediaReaderCreate(IMediaReader mediaReader)
        {
            ArrayList<IMediaReaderActionNotify> ml = null;
            synchronized(this.mediaReaderListeners)
            {
                ml = new ArrayList<IMediaReaderActionNotify>(this.mediaReaderListeners);
            }

            for(IMediaReaderActionNotify mediaReaderListener : ml)
                mediaReaderListener.onMediaReaderCreate(mediaReader);
        }

        public void notifyMediaReaderInit(IMediaReader mediaReader, IMediaStream stream)
        {
            ArrayList<IMediaReaderActionNotify> ml = null;
            synchronized(this.mediaReaderListeners)
            {
                ml = new ArrayList<IMediaReaderActionNotify>(this.mediaReaderListeners);
            }

            for(IMediaReaderActionNotify mediaReaderListener : ml)
                mediaReaderListener.onMediaReaderInit(mediaReader, stream);
        }

        public void notifyMediaReaderOpen(IMediaReader mediaReader, IMediaStream stream)
        {
            ArrayList<IMediaReaderActionNotify> ml = null;
            synchronized(this.mediaReaderListeners)
            {
                ml = new ArrayList<IMediaReaderActionNotify>(this.mediaReaderListeners);
            }

            for(IMediaReaderActionNotify mediaReaderListener : ml)
                mediaReaderListener.onMediaReaderOpen(mediaReader, stream);
        }

        public void notifyMediaReaderExtractMetaData(IMediaReader mediaReader, IMediaStream stream)
        {
            ArrayList<IMediaReaderActionNotify> ml = null;
            synchronized(this.mediaReaderListeners)
            {
                ml = new ArrayList<IMediaReaderActionNotify>(this.mediaReaderListeners);
            }

            for(IMediaReaderActionNotify mediaReaderListener : ml)
                mediaReaderListener.onMediaReaderExtractMetaData(mediaReader, stream);
        }

        public void notifyMediaReaderClose(IMediaReader mediaReader, IMediaStream stream)
        {
            ArrayList<IMediaReaderActionNotify> ml = null;
            synchronized(this.mediaReaderListeners)
            {
                ml = new ArrayList<IMediaReaderActionNotify>(this.mediaReaderListeners);
            }

            for(IMediaReaderActionNotify mediaReaderListener : ml)
                mediaReaderListener.onMediaReaderClose(mediaReader, stream);
        }

	/**
	 * Both overloads store into the one set; IMediaCasterNotify2 listeners are singled out later
	 * by instanceof checks in the connect and stream notices.
	 */
	public void addMediaCasterListener(IMediaCasterNotify mediaCasterListener)
	{
		synchronized(mediaCasterListeners)
		{
			mediaCasterListeners.add(mediaCasterListener);
		}
	}

	public void addMediaCasterListener(IMediaCasterNotify2 mediaCasterListener)
	{
		synchronized(mediaCasterListeners)
		{
			mediaCasterListeners.add(mediaCasterListener);
		}
	}

	/**
	 * Takes the base type, so it removes listeners added through either overload.
	 */
	public void removeMediaCasterListener(IMediaCasterNotify mediaCasterListener)
	{
		synchronized(mediaCasterListeners)
		{
			mediaCasterListeners.remove(mediaCasterListener);
		}
	}

	/**
	 * Base-type events such as create, destroy, player registration and source stream go to every
	 * media caster listener.
	 */
	public void notifyMediaCasterCreate(IMediaCaster mediaCaster)
	{
		ArrayList<IMediaCasterNotify> ml = null;
		synchronized(mediaCasterListeners)
		{
			ml = new ArrayList<IMediaCasterNotify>(mediaCasterListeners);
		}

		for(IMediaCasterNotify mediaCasterListener : ml)
		{
			mediaCasterListener.onMediaCasterCreate(mediaCaster);
		}
	}

	public void notifyMediaCasterDestroy(IMediaCaster mediaCaster)
	{
		ArrayList<IMediaCasterNotify> ml = null;
		synchronized(mediaCasterListeners)
		{
			ml = new ArrayList<IMediaCasterNotify>(mediaCasterListeners);
		}

		for(IMediaCasterNotify mediaCasterListener : ml)
		{
			mediaCasterListener.onMediaCasterDestroy(mediaCaster);
		}
	}

	public void notifyMediaCasterRegisterPlayer(IMediaCaster mediaCaster, IMediaStreamPlay player)
	{
		ArrayList<IMediaCasterNotify> ml = null;
		synchronized(mediaCasterListeners)
		{
			ml = new ArrayList<IMediaCasterNotify>(mediaCasterListeners);
		}

		for(IMediaCasterNotify mediaCasterListener : ml)
		{
			mediaCasterListener.onRegisterPlayer(mediaCaster, player);
		}
	}

	public void notifyMediaCasterUnRegisterPlayer(IMediaCaster mediaCaster, IMediaStreamPlay player)
	{
		ArrayList<IMediaCasterNotify> ml = null;
		synchronized(mediaCasterListeners)
		{
			ml = new ArrayList<IMediaCasterNotify>(mediaCasterListeners);
		}

		for(IMediaCasterNotify mediaCasterListener : ml)
		{
			mediaCasterListener.onUnRegisterPlayer(mediaCaster, player);
		}
	}

	public void notifyMediaCasterSetSourceStream(IMediaCaster mediaCaster, IMediaStream stream)
	{
		ArrayList<IMediaCasterNotify> ml = null;
		synchronized(mediaCasterListeners)
		{
			ml = new ArrayList<IMediaCasterNotify>(mediaCasterListeners);
		}

		for(IMediaCasterNotify mediaCasterListener : ml)
		{
			mediaCasterListener.onSetSourceStream(mediaCaster, stream);
		}
	}

	/**
	 * Only listeners that also implement IMediaCasterNotify2 get connect and stream start or stop
	 * events; plain IMediaCasterNotify listeners are passed over.
	 */
	public void notifyMediaCasterConnectStart(IMediaCaster mediaCaster)
	{
		ArrayList<IMediaCasterNotify> ml = null;
		synchronized(mediaCasterListeners)
		{
			ml = new ArrayList<IMediaCasterNotify>(mediaCasterListeners);
		}

		for(IMediaCasterNotify mediaCasterListener : ml)
		{
			if (mediaCasterListener instanceof IMediaCasterNotify2)
				((IMediaCasterNotify2)mediaCasterListener).onConnectStart(mediaCaster);
		}
	}

	public void notifyMediaCasterConnectSuccess(IMediaCaster mediaCaster)
	{
		ArrayList<IMediaCasterNotify> ml = null;
		synchronized(mediaCasterListeners)
		{
			ml = new ArrayList<IMediaCasterNotify>(mediaCasterListeners);
		}

		for(IMediaCasterNotify mediaCasterListener : ml)
		{
			if (mediaCasterListener instanceof IMediaCasterNotify2)
				((IMediaCasterNotify2)mediaCasterListener).onConnectSuccess(mediaCaster);
		}
	}

	public void notifyMediaCasterConnectFailure(IMediaCaster mediaCaster)
	{
		ArrayList<IMediaCasterNotify> ml = null;
		synchronized(mediaCasterListeners)
		{
			ml = new ArrayList<IMediaCasterNotify>(mediaCasterListeners);
		}

		for(IMediaCasterNotify mediaCasterListener : ml)
		{
			if (mediaCasterListener instanceof IMediaCasterNotify2)
				((IMediaCasterNotify2)mediaCasterListener).onConnectFailure(mediaCaster);
		}
	}

	public void notifyMediaCasterStreamStart(IMediaCaster mediaCaster)
	{
		ArrayList<IMediaCasterNotify> ml = null;
		synchronized(mediaCasterListeners)
		{
			ml = new ArrayList<IMediaCasterNotify>(mediaCasterListeners);
		}

		for(IMediaCasterNotify mediaCasterListener : ml)
		{
			if (mediaCasterListener instanceof IMediaCasterNotify2)
				((IMediaCasterNotify2)mediaCasterListener).onStreamStart(mediaCaster);
		}
	}

	public void notifyMediaCasterStreamStop(IMediaCaster mediaCaster)
	{
		ArrayList<IMediaCasterNotify> ml = null;
		synchronized(mediaCasterListeners)
		{
			ml = new ArrayList<IMediaCasterNotify>(mediaCasterListeners);
		}

		for(IMediaCasterNotify mediaCasterListener : ml)
		{
			if (mediaCasterListener instanceof IMediaCasterNotify2)
				((IMediaCasterNotify2)mediaCasterListener).onStreamStop(mediaCaster);
		}
	}

	public void addClientListener(IClientNotify clientListener)
	{
		synchronized(clientListeners)
		{
			clientListeners.add(clientListener);
		}
	}

	public void removeClientListener(IClientNotify clientListener)
	{
		synchronized(clientListeners)
		{
			clientListeners.remove(clientListener);
		}
	}

	public void addMediaWriterListener(IMediaWriterActionNotify mediaWriterListener)
	{
		synchronized(mediaWriterListeners)
		{
			mediaWriterListeners.add(mediaWriterListener);
		}
	}

	public void removeMediaWriterListener(IMediaWriterActionNotify mediaWriterListener)
	{
		synchronized(mediaWriterListeners)
		{
			mediaWriterListeners.remove(mediaWriterListener);
		}
	}

	/**
	 * Writers report a finished file here; every writer listener in the copy gets the stream and
	 * the file.
	 */
	public void notifyMediaWriterOnWriteComplete(IMediaStream stream, File file)
	{
		ArrayList<IMediaWriterActionNotify> ml = null;
		synchronized(mediaWriterListeners)
		{
			ml = new ArrayList<IMediaWriterActionNotify>(mediaWriterListeners);
		}

		for(IMediaWriterActionNotify mediaWriterListener : ml)
		{
			mediaWriterListener.onWriteComplete(stream, file);
		}
	}

	/**
	 * The metadata map is passed to each listener as the same object, so changes made by one
	 * listener are seen by the ones after it.
	 */
	public void notifyMediaWriterOnFLVAddMetadata(IMediaStream stream, Map<String, Object> metaData)
	{
		ArrayList<IMediaWriterActionNotify> ml = null;
		synchronized(mediaWriterListeners)
		{
			ml = new ArrayList<IMediaWriterActionNotify>(mediaWriterListeners);
		}

		for(IMediaWriterActionNotify mediaWriterListener : ml)
		{
			mediaWriterListener.onFLVAddMetadata(stream, metaData);
		}
	}

	public void addModuleListener(IModuleNotify moduleListener)
	{
		synchronized(moduleListeners)
		{
			moduleListeners.add(moduleListener);
		}
	}

	public void removeModuleListener(IModuleNotify moduleListener)
	{
		synchronized(moduleListeners)
		{
			moduleListeners.remove(moduleListener);
		}
	}

	/**
	 * notifyModuleLoadAll and notifyModuleUnloadAll call these once per module in the module list.
	 */
	public void notifyModuleLoad(ModuleItem moduleItem)
	{
		ArrayList<IModuleNotify> ml = null;
		synchronized(moduleListeners)
		{
			ml = new ArrayList<IModuleNotify>(moduleListeners);
		}

		for(IModuleNotify moduleListener : ml)
		{
			moduleListener.onModuleLoad(moduleItem);
		}
	}

	public void notifyModuleUnload(ModuleItem moduleItem)
	{
		ArrayList<IModuleNotify> ml = null;
		synchronized(moduleListeners)
		{
			ml = new ArrayList<IModuleNotify>(moduleListeners);
		}

		for(IModuleNotify moduleListener : ml)
		{
			moduleListener.onModuleUnload(moduleItem);
		}
	}

	/**
	 * Called by initClient after the client has been added to the list.
	 */
	public void notifyClientConnect(IClient client)
	{
		ArrayList<IClientNotify> ml = null;
		synchronized(clientListeners)
		{
			ml = new ArrayList<IClientNotify>(clientListeners);
		}

		for(IClientNotify clientListener : ml)
		{
			clientListener.onClientConnect(client);
		}
	}

	/**
	 * Called by shutdownClient after the module disconnect handlers and before the client leaves
	 * the list or the shared objects.
	 */
	public void notifyClientDisconnect(IClient client)
	{
		ArrayList<IClientNotify> ml = null;
		synchronized(clientListeners)
		{
			ml = new ArrayList<IClientNotify>(clientListeners);
		}

		for(IClientNotify clientListener : ml)
		{
			clientListener.onClientDisconnect(client);
		}
	}

	public void notifyClientAccept(IClient client)
	{
		ArrayList<IClientNotify> ml = null;
		synchronized(clientListeners)
		{
			ml = new ArrayList<IClientNotify>(clientListeners);
		}

		for(IClientNotify clientListener : ml)
		{
			clientListener.onClientAccept(client);
		}
	}

	public void notifyClientReject(IClient client)
	{
		ArrayList<IClientNotify> ml = null;
		synchronized(clientListeners)
		{
			ml = new ArrayList<IClientNotify>(clientListeners);
		}

		for(IClientNotify clientListener : ml)
		{
			clientListener.onClientReject(client);
		}
	}

	/**
	 * Stream listeners are kept by the stream map rather than by this class.
	 */
	public void addMediaStreamListener(IMediaStreamNotify streamListener)
	{
		streamMap.addMediaStreamListener(streamListener);
	}

	public void removeMediaStreamListener(IMediaStreamNotify streamListener)
	{
		streamMap.removeMediaStreamListener(streamListener);
	}

	/**
	 * The flag picks which shared-object set receives the listener; removal must pass the same
	 * flag to reach that set.
	 */
	public void addSharedObjectListener(ISharedObjectNotify sharedObjectListener, boolean persistent)
	{
		if (persistent)
			persistentSharedObjects.addSharedObjectListener(sharedObjectListener);
		else
			sharedObjects.addSharedObjectListener(sharedObjectListener);
	}

	public void removeSharedObjectListener(ISharedObjectNotify sharedObjectListener, boolean persistent)
	{
		if (persistent)
			persistentSharedObjects.removeSharedObjectListener(sharedObjectListener);
		else
			sharedObjects.removeSharedObjectListener(sharedObjectListener);
	}

	/**
	 * Copies the non-empty client, RTP and HTTP streamer lists under a single read lock, then adds
	 * each entry's traffic into ioPerformanceCounter outside the lock. A list that was empty stays
	 * null and its loop is skipped. The live counter object is returned, not a copy.
	 */
	public IOPerformanceCounter updateIOPerformance()
	{
		//sync the clients list
		List<IClient> cs = null;
		List<RTPSession> rs = null;
		List<IHTTPStreamerSession> hs = null;

		clientsLock.readLock().lock();
		try
		{
			if (clients.size() > 0)
			{
				cs = new ArrayList<IClient>();
				cs.addAll(clients);
			}

			if (rtpSessions.size() > 0)
			{
				rs = new ArrayList<RTPSession>();
				rs.addAll(rtpSessions);
			}

			if (httpStreamerSessions.size() > 0)
			{
				hs = new ArrayList<IHTTPStreamerSession>();
				hs.addAll(httpStreamerSessions);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.subSequence("", 83 + 24)+e.toString());
			e.printStackTrace();
		}
		finally
		{
			clientsLock.readLock().unlock();
		}

		// These loops run outside the try, so an entry in the client list that is not a Client
		// throws ClassCastException out of this method.
		if (cs != null)
		{
			for(IClient client : cs)
			{
				((Client)client).addIOPerformance(ioPerformanceCounter);
			}
		}

		if (hs != null)
		{
			for(IHTTPStreamerSession session : hs)
			{
				session.addIOPerformance(ioPerformanceCounter);
			}
		}

		if (rs != null)
		{
			for(RTPSession session : rs)
			{
				session.addIOPerformance(ioPerformanceCounter);
			}
		}

		return ioPerformanceCounter;
	}

	/**
	 * Refreshes only the counter for one offset: 0 from clients, 1 from RTP sessions, 2, 3 and 4
	 * from HTTP streamer sessions of one protocol. Offset 5 gathers nothing and returns its
	 * counter as it is.
	 */
	public IOPerformanceCounter updateIOPerformance(int offset)
	{
		//sync the clients list
		List<IClient> cs = null;
		List<RTPSession> rs = null;
		List<IHTTPStreamerSession> hs = null;

		// Indexed before the lock is taken, so an offset outside 0 to 5 throws
		// ArrayIndexOutOfBoundsException without touching clientsLock.
		IOPerformanceCounter counter = ioPerformanceCounters[offset];

		clientsLock.readLock().lock();
		try
		{
			if (offset==0 && clients.size() > 0)
			{
				cs = new ArrayList<IClient>();
				cs.addAll(clients);
			}

			if (offset==1 && rtpSessions.size() > 0)
			{
				rs = new ArrayList<RTPSession>();
				rs.addAll(rtpSessions);
			}

			if (offset==2 || offset==3 || offset==4)
			{
				// map the counter offset to the HTTP session protocol index
				int t_index = -1;
				// Offset 2 reads protocol list 1, offset 3 list 0 and offset 4 list 2;
				// removeHTTPStreamerSession uses the same pairing when it folds a departing
				// session into a counter.
				switch (offset)
				{
				case 2:
					t_index = 1;
					break;
				case 3:
					t_index = 0;
					break;
				case 4:
					t_index = 2;
					break;
				}

				// The per-protocol array has five lists, so the indexes 0 to 2 chosen above pass
				// this check.
				if (t_index>=0 && t_index < httpStreamerSessionsByProtocol.length)
				{
					if (httpStreamerSessionsByProtocol[t_index].size()>0)
					{
						hs = new ArrayList<IHTTPStreamerSession>();
						hs.addAll(httpStreamerSessionsByProtocol[t_index]);
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(FileChunk.substring(13 * 43, "")+e.toString());
			e.printStackTrace();
		}
		finally
		{
			clientsLock.readLock().unlock();
		}

		if (cs != null)
		{
			for(IClient client : cs)
			{
				((Client)client).addIOPerformance2(counter);
			}
		}

		if (hs != null)
		{
			for(IHTTPStreamerSession session : hs)
			{
				session.addIOPerformance2(counter);
			}
		}

		if (rs != null)
		{
			for(RTPSession session : rs)
			{
				session.addIOPerformance2(counter);
			}
		}

		return counter;
	}

	/**
	 * Refreshes the offset's counter, clones it, has counter.addDifference compare the clone with
	 * the snapshot stored by the previous call, then stores the clone. Each call is measured
	 * against the previous call's snapshot whoever made it, so when callers A and then B share an
	 * offset, B sees only what changed since A's call.
	 */
	public IOPerformanceCounter addIOPerformance(int offset, IOPerformanceCounter counter)
	{
		this.updateIOPerformance(offset);

		IOPerformanceCounter currentIOPerformance = this.ioPerformanceCounters[offset].clone();

		counter.addDifference(currentIOPerformance, this.lastIOPerformances[offset]);

		this.lastIOPerformances[offset] = currentIOPerformance;

		return this.ioPerformanceCounters[offset];
	}

	/**
	 * Same as the offset version, for the instance-wide counter and lastIOPerformance.
	 */
	public IOPerformanceCounter addIOPerformance(IOPerformanceCounter counter)
	{
		updateIOPerformance();

		IOPerformanceCounter currentIOPerformance = this.ioPerformanceCounter.clone();

		counter.addDifference(currentIOPerformance, this.lastIOPerformance);

		this.lastIOPerformance = currentIOPerformance;

		return this.ioPerformanceCounter;
	}

	/**
	 * Both getters return the live counter objects; their values move only when an update or a
	 * departing client or session adds to them.
	 */
	public IOPerformanceCounter getIOPerformanceCounter()
	{
		return ioPerformanceCounter;
	}

	public IOPerformanceCounter getIOPerformanceCounter(int offset)
	{
		return ioPerformanceCounters[offset];
	}

	/**
	 * These read the instance-wide counter as last updated; none of them calls updateIOPerformance
	 * first.
	 */
	public long getMessagesInCount()
	{
		return ioPerformanceCounter.getMessagesInCount();
	}

	public long getMessagesInCountRate()
	{
		return ioPerformanceCounter.getMessagesInCountRate();
	}

	public long getMessagesOutCount()
	{
		return ioPerformanceCounter.getMessagesOutCount();
	}

	public long getMessagesOutCountRate()
	{
		return ioPerformanceCounter.getMessagesOutCountRate();
	}

	public long getMessagesInBytes()
	{
		return ioPerformanceCounter.getMessagesInBytes();
	}

	public double getMessagesInBytesRate()
	{
		return ioPerformanceCounter.getMessagesInBytesRate();
	}

	public long getMessagesOutBytes()
	{
		return ioPerformanceCounter.getMessagesOutBytes();
	}

	public double getMessagesOutBytesRate()
	{
		return ioPerformanceCounter.getMessagesOutBytesRate();
	}

	public ConnectionCounter getConnectionCounter()
	{
		return connectionCounter;
	}

	/**
	 * No bounds check: type must be 0 to 5, the length of connectionCounters.
	 */
	public ConnectionCounterSimple getConnectionCounter(int type)
	{
		return connectionCounters[type];
	}

	public IConnectionValidator getConnectionValidator()
	{
		return connectionValidator;
	}

	public ILicenseValidator getLicenseValidator()
	{
		return licenseValidator;
	}

	public String getDateStarted()
	{
		return runningTimer.getDateString();
	}

	public String getTimeRunning()
	{
		return runningTimer.getTimeString();
	}

	public double getTimeRunningSeconds()
	{
		return runningTimer.getTimeSeconds();
	}

	public void updateLoggingDuration()
	{
		// Publishes the timer's getTime value divided by 1000.0 under a fixed global log key, so a
		// timer value of 12500 is logged as 12.5.
		WMSLoggerFactory.putGlobalLogValue(FileChunk.substring(432 / 118, ""), new Double(runningTimer.getTime()/1000.0));
	}

	/**
	 * The last time a client was removed from the list
	 * @return 	time of last client departure; 0L if none
	 */
	public long getClientRemoveTime() {
		return this.clientRemoveTime;
	}

	/**
	 * Also stamped by shutdownClient, removeRTPSession and removeHTTPStreamerSession when
	 * something leaves.
	 */
	public void setClientRemoveTime(long t_time) {
		this.clientRemoveTime = t_time;
	}

	public void broadcastMsg(List<IClient> clients, String handlerName)
	{
		broadcastMsg(clients, handlerName, null);
	}

	/**
	 * The parameters are converted to AMF once and the same array goes to every client. Null
	 * entries in the given list are passed over; an entry that is not a Client throws
	 * ClassCastException and the remaining clients are not called.
	 */
	public void broadcastMsg(List<IClient> clients, String handlerName, Object... params)
	{
		//broadcast call to all clients
		AMFData[] call_parameters = AMFUtils.convertParams(params);

		for(IClient client : clients)
		{
			if(client == null)
			{
				continue;
			}

			((Client)client).callInternal(handlerName, null, call_parameters);
		}
	}

	public void broadcastMsg(String handlerName)
	{
		broadcastMsg(handlerName, null);
	}

	/**
	 * Broadcasts to this instance's own clients: the list is copied under the read lock and the
	 * calls run on the copy after it is released.
	 */
	public void broadcastMsg(String handlerName, Object... params)
	{
		//broadcast call to all clients
		AMFData[] call_parameters = AMFUtils.convertParams(params);

		List<Client> list = null;
		clientsLock.readLock().lock();
		try
		{
			list = new ArrayList<Client>((List<Client>)(List)clients);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(FileChunk.substring(124 + 84, "")+e.toString());
		}
		finally
		{
			clientsLock.readLock().unlock();
		}

		for(Client client : list)
		{
			client.callInternal(handlerName, null, call_parameters);
		}
	}

	/**
	 * Takes the stream out of whatever name it was filed under before filing it under the new one,
	 * so each stream appears in one list only. With stream s under a, adding s under b removes it
	 * from a, dropping the a entry if it empties, and then appends it to b.
	 */
	public void addPlayStreamByName(IMediaStream stream, String streamName)
	{
		synchronized(playStreamsByName)
		{
			// make sure stream is not added in two lists
			this.removePlayStreamByName(stream);

			// add the stream to list
			playStreamNames.put(stream, streamName);
			List<IMediaStream> streams = playStreamsByName.get(streamName);
			if(streams != null)
			{
				streams.add(stream);
			}
			else
			{
				streams = new ArrayList<IMediaStream>();
				streams.add(stream);
				playStreamsByName.put(streamName, streams);
			}
		}
	}

	/**
	 * Lists are dropped once they empty, so no name maps to an empty list and
	 * getPlayStreamCountsByName reports only counts of 1 or more.
	 */
	public void removePlayStreamByName(IMediaStream stream)
	{
		synchronized(playStreamsByName)
		{
			String streamName = this.playStreamNames.get(stream);
			if (streamName != null)
			{
				this.playStreamNames.remove(stream);
				List<IMediaStream> streams = this.playStreamsByName.get(streamName);
				if (streams != null)
				{
					streams.remove(stream);
					if(streams.size() == 0)
					{
						this.playStreamsByName.remove(streamName);
					}
				}
			}
		}
	}

	/**
	 * Builds a fresh map of counts under the monitor; later changes to the tracking do not reach
	 * it.
	 */
	public Map<String, Integer> getPlayStreamCountsByName()
	{
		Map<String, Integer> namedCounts = new HashMap<String, Integer>();

		synchronized(this.playStreamsByName)
		{
			for(String streamName : this.playStreamsByName.keySet())
			{
				namedCounts.put(streamName, new Integer(this.playStreamsByName.get(streamName).size()));
			}
		}

		return namedCounts;
	}

	public int getPlayStreamCount(String streamName)
	{
		int count = 0;
		synchronized(this.playStreamsByName)
		{
			List<IMediaStream> streams = this.playStreamsByName.get(streamName);
			if (streams != null)
			{
				count = streams.size();
			}
		}

		return count;
	}

	/**
	 * Returns null, not an empty list, when nothing plays under that name; otherwise a copy the
	 * caller may change freely.
	 */
	public List<IMediaStream> getPlayStreamsByName(String streamName)
	{
		List<IMediaStream> streams = null;
		synchronized(this.playStreamsByName)
		{
			streams = this.playStreamsByName.get(streamName);
			if (streams != null)
			{
				streams = new ArrayList<IMediaStream>(streams);
			}
		}
		return streams;
	}

	public MediaCasterStreamMap getMediaCasterStreams()
	{
		return mediaCasterStreams;
	}

	public void doWatchdog()
	{
		mediaCasterStreams.doWatchdog();
	}

	public int getStreamCount()
	{
		return streamMap.getCount();
	}

	public ModuleFunctions getModFunctions()
	{
		return modFunctions;
	}

	public ModuleList getModuleList()
	{
		return moduleList;
	}

	/**
	 * Returns null when no module of that name is in the module list.
	 */
	public Object getModuleInstance(String moduleName)
	{
		Object moduleInstance = null;

		ModuleItem moduleItem = moduleList.getModuleItem(moduleName);
		if (moduleItem != null)
			moduleInstance = moduleItem.getInstance();

		return moduleInstance;
	}

	/**
	 * Returns -1 when no stream of that name is in the stream map, otherwise that stream's getSrc
	 * value.
	 */
	public int getPublishStreamIdByName(String streamName)
	{
		IMediaStream stream = this.streamMap.getStream(streamName);
		return (stream == null) ? -1 : stream.getSrc();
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

	public String getRepeaterOriginUrl()
	{
		return repeaterOriginUrl;
	}

	public void setRepeaterOriginUrl(String repeaterOriginUrl)
	{
		this.repeaterOriginUrl = repeaterOriginUrl;
	}

	public String getRepeaterQueryString()
	{
		return repeaterQueryString;
	}

	public void setRepeaterQueryString(String repeaterQueryString)
	{
		this.repeaterQueryString = repeaterQueryString;
	}

	public String[] getAllowDomains()
	{
		return allowDomains;
	}

	public void setAllowDomains(String[] allowDomains)
	{
		this.allowDomains = allowDomains;
	}

	/**
	 * A null argument removes the domain restriction. Otherwise the string is split by
	 * String.split on a fixed separator, which that method reads as a regular expression, and each
	 * piece is trimmed with empty ones dropped; pieces " x ", "" and "y" give the array [x, y]. If
	 * nothing remains, allowDomains stays null, the same as no restriction.
	 */
	public void parseAllowDomains(String allowDomains)
	{
		if (allowDomains == null)
		{
			//don't restrict access by domain
			this.allowDomains = null;
			return;
		}
		
		this.allowDomains = null;
		
		List<String> allowHostList = new ArrayList<String>();
		String[] hosts = allowDomains.split(FileChunk.substring(161 / 38, ""));
		for(int i=0; i<hosts.length; i++)
		{
			String hn = hosts[i].trim();
			if (hn.length() > 0)
				allowHostList.add(hn);
		}
		if (allowHostList.size() > 0)
		{
			this.allowDomains = (String[])allowHostList.toArray(new String[0]);
		}
	}

	public int getClientIdleFrequency()
	{
		return clientIdleFrequency;
	}

	public void setClientIdleFrequency(int clientIdleFrequency)
	{
		this.clientIdleFrequency = clientIdleFrequency;
	}

	/**
	 * Expands variables in dirPath from a map of the virtual host's name and home path, the
	 * application name and this instance's name; the virtual host entries are left out when there
	 * is no virtual host. The expanded path is logged at debug level and returned.
	 */
	public String decodeStorageDir(String dirPath)
	{
		Map<String, String> ep = new HashMap<String, String>();
		if(this.getVHost() != null)
		{
			ep.put(Base64.subSequence("", -28 - 53), this.getVHost().getName());
			ep.put(Base64.subSequence("", 1026 / 154), this.getVHost().getHomePath());
		}
		ep.put(Base64.subSequence("", 66 - 32), this.getApplication().getName());
		if(this != null)
			ep.put(Base64.subSequence("", 577 / 95), this.getName());
	     String decodedPath = SystemUtils.expandEnvironmentVariables(dirPath, ep);

	     WMSLoggerFactory.getLogger(null).debug(FileChunk.substring(14 - 6, "")+dirPath+""+decodedPath);

	     return decodedPath;
	}

	/**
	 * Walks up from dirPath to the nearest folder that exists, collecting each missing trailing
	 * part, then creates the parts in order starting from that folder's absolute path. For
	 * /data/a/b with only /data present, the parts are /b and then /a, kept in the order /a, /b,
	 * and /data/a then /data/a/b are created. Paths beginning with a fixed prefix are left alone.
	 */
	private final void ensureStorageDirs(String dirPath)
	{
		if (maxStorageDirDepth <= 0)
			return;

		ArrayList<String> pathParts = new ArrayList<String>();
		dirPath = dirPath.replace("", "");
		File path = new File(dirPath);
		WMSLoggerFactory.getLogger(null).debug(FileChunk.substring(50 - 26, "")+path);
		if (dirPath.startsWith(Base64.subSequence("", 7 * 21)))
			return;

		int i = 0;
		while(!path.exists())
		{
			String p = path.getParent();
			WMSLoggerFactory.getLogger(null).debug(Base64.subSequence("", 9 * 35)+p);
			if (p == null)
				break;

			// The part is cut from the parent's length onward, so it keeps its leading separator,
			// as in /b above, and can be appended directly to the parent path.
			String part = path.toString().substring(p.length(), path.toString().length());
			WMSLoggerFactory.getLogger(null).debug(Base64.subSequence("", 77 + 45)+part);

			pathParts.add(0, part);
			path = new File(p);

			i++;
			// Reaching the depth limit logs a warning and the check below returns, so no folder is
			// created at all for that path.
			if (i >= maxStorageDirDepth)
			{
				WMSLoggerFactory.getLogger(null).warn(FileChunk.substring(68 + 74, "")+maxStorageDirDepth+Base64.subSequence("", 1156 / 198)+dirPath);
				break;
			}
		}
		if (i >= maxStorageDirDepth)
			return;

		// A relative dirPath is resolved against the process working directory here.
		dirPath = path.getAbsolutePath();
		for(String part : pathParts)
		{
			dirPath = dirPath + part;
			path = new File(dirPath);
			try
			{
				WMSLoggerFactory.getLogger(null).debug(Base64.subSequence("", 46 - 43)+path);
				path.mkdir();
			}
			catch(Exception e)
			{
				// mkdir reports failure by returning false, so only a thrown error ends the loop
				// early.
				WMSLoggerFactory.getLogger(null).error(Base64.subSequence("", 75 + 117)+dirPath+FileChunk.substring(21 - 53, "")+e.toString());
				return;
			}
		}
	}

	public String getStreamStorageDir()
	{
		return streamStorageDir;
	}

	/**
	 * The stored value is the expanded path, and once it is non-empty getStreamStoragePath returns
	 * it instead of building the default folder.
	 */
	public void setStreamStorageDir(String streamStorageDir)
	{
		this.streamStorageDir = decodeStorageDir(streamStorageDir);
		ensureStorageDirs(this.streamStorageDir);
	}

	public String getStreamKeyDir()
	{
		return streamKeyDir;
	}

	/**
	 * Same decode-then-create order as setStreamStorageDir; getStreamKeyPath then uses this value.
	 */
	public void setStreamKeyDir(String streamKeyDir)
	{
		this.streamKeyDir = decodeStorageDir(streamKeyDir);
		ensureStorageDirs(this.streamKeyDir);
	}

	public String getRsoStorageDir()
	{
		return rsoStorageDir;
	}

	/**
	 * Same again for the shared-object folder; it must be set before init if the persistent
	 * objects are to load from it.
	 */
	public void setRsoStorageDir(String rsoStorageDir)
	{
		this.rsoStorageDir = decodeStorageDir(rsoStorageDir);
		ensureStorageDirs(this.rsoStorageDir);
	}

	public String getStreamVideoSampleAccess()
	{
		return this.streamVideoSampleAccess;
	}

	public void setStreamVideoSampleAccess(String streamVideoSampleAccess)
	{
		this.streamVideoSampleAccess = streamVideoSampleAccess;
	}

	public String getStreamAudioSampleAccess()
	{
		return this.streamAudioSampleAccess;
	}

	public void setStreamAudioSampleAccess(String streamAudioSampleAccess)
	{
		this.streamAudioSampleAccess = streamAudioSampleAccess;
	}

	public String getStreamReadAccess()
	{
		return this.streamReadAccess;
	}

	public void setStreamReadAccess(String streamReadAccess)
	{
		this.streamReadAccess = streamReadAccess;
	}

	public String getStreamWriteAccess()
	{
		return this.streamWriteAccess;
	}

	public void setStreamWriteAccess(String streamWriteAccess)
	{
		this.streamWriteAccess = streamWriteAccess;
	}

	public String getSharedObjectReadAccess()
	{
		return this.sharedObjectReadAccess;
	}

	public void setSharedObjectReadAccess(String sharedObjectReadAccess)
	{
		this.sharedObjectReadAccess = sharedObjectReadAccess;
	}

	public String getSharedObjectWriteAccess()
	{
		return this.sharedObjectWriteAccess;
	}

	public void setSharedObjectWriteAccess(String sharedObjectWriteAccess)
	{
		this.sharedObjectWriteAccess = sharedObjectWriteAccess;
	}

	/**
	 * The publish-specific method wins when set; otherwise defaultAuthenticationMethod is
	 * returned. Play works the same way below.
	 */
	public String getRTPPublishAuthenticationMethod()
	{
		String authenticationMethod = defaultAuthenticationMethod;

		if (rtpPublishAuthenticationMethod != null)
			authenticationMethod = rtpPublishAuthenticationMethod;

		return authenticationMethod;
	}

	public void setRTPPublishAuthenticationMethod(String rtpPublishAuthenticationMethod)
	{
		this.rtpPublishAuthenticationMethod = rtpPublishAuthenticationMethod;
	}

	public String getRTPPlayAuthenticationMethod()
	{
		String authenticationMethod = defaultAuthenticationMethod;

		if (rtpPlayAuthenticationMethod != null)
			authenticationMethod = rtpPlayAuthenticationMethod;

		return authenticationMethod;
	}

	public void setRTPPlayAuthenticationMethod(String rtpPlayAuthenticationMethod)
	{
		this.rtpPlayAuthenticationMethod = rtpPlayAuthenticationMethod;
	}

	public int getRTPMaxRTCPWaitTime()
	{
		return rtpMaxRTCPWaitTime;
	}

	public void setRTPMaxRTCPWaitTime(int rtpMaxRTCPWaitTime)
	{
		this.rtpMaxRTCPWaitTime = rtpMaxRTCPWaitTime;
	}

	public int getRTPAVSyncMethod()
	{
		return rtpAVSyncMethod;
	}

	public void setRTPAVSyncMethod(int rtpAVSyncMethod)
	{
		this.rtpAVSyncMethod = rtpAVSyncMethod;
	}

	/**
	 * A copy of the sessions filed under that stream name, empty when none; only
	 * registerPlayRTPSession files sessions by name.
	 */
	public List<RTPSession> getRTPSessions(String name)
	{
		List<RTPSession> sessions = new ArrayList<RTPSession>();

		clientsLock.readLock().lock();
		try
		{
			List<RTPSession> namedSessions = rtpSessionsByName.get(name);
			if(namedSessions != null)
				sessions.addAll(namedSessions);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.subSequence("", 30 - -44)+e.toString());
		}
		finally
		{
			clientsLock.readLock().unlock();
		}

		return sessions;
	}

	public List<RTPSession> getRTPSessions()
	{
		List<RTPSession> copySessions = new ArrayList<RTPSession>();

		clientsLock.readLock().lock();
		try
		{
			copySessions.addAll(rtpSessions);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.subSequence("", -8 - 62)+e.toString());
		}
		finally
		{
			clientsLock.readLock().unlock();
		}

		return copySessions;
	}

	/**
	 * Builds a fresh map of session counts per stream name under the read lock.
	 */
	public Map<String, Integer> getRTPSessionCountsByName()
	{
		Map<String, Integer> namedCounts = new HashMap<String, Integer>();

		clientsLock.readLock().lock();
		try
		{
			for(String name : rtpSessionsByName.keySet())
			{
				List<RTPSession> namedSession = rtpSessionsByName.get(name);
				namedCounts.put(name, new Integer(namedSession.size()));
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.subSequence("", 1027 / 220)+e.toString());
		}
		finally
		{
			clientsLock.readLock().unlock();
		}

		return namedCounts;
	}

	public int getRTPSessionCount(String name)
	{
		int count = 0;

		clientsLock.readLock().lock();
		try
		{
			List<RTPSession> namedSession = rtpSessionsByName.get(name);
			if (namedSession != null)
				count = namedSession.size();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(FileChunk.substring(504 / 128, "")+e.toString());
		}
		finally
		{
			clientsLock.readLock().unlock();
		}

		return count;
	}

	public int getRTPSessionCount()
	{
		int count = 0;

		clientsLock.readLock().lock();
		try
		{
			count = rtpSessions.size();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(FileChunk.substring(23 * 53, "")+e.toString());
		}
		finally
		{
			clientsLock.readLock().unlock();
		}

		return count;
	}

	/**
	 * Adds the session and counts it without checking for duplicates and without filing it by
	 * name. registerPlayRTPSession checks for the session first, so calling it after this counts
	 * the session once; calling this after registerPlayRTPSession adds a second entry and a second
	 * count.
	 */
	public void addRTPSession(RTPSession session)
	{
		clientsLock.writeLock().lock();
		try
		{
			clientCountTotal++;
			rtpSessions.add(session);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.subSequence("", -63 - 38)+e.toString());
		}
		finally
		{
			clientsLock.writeLock().unlock();
		}
	}

	/**
	 * Files the session under its RTSP stream's name when both exist, then adds it to the flat
	 * list and counts it only if it is not already there.
	 */
	public void registerPlayRTPSession(RTPSession session)
	{
		clientsLock.writeLock().lock();
		try
		{
			// track the rtp session by play stream name
			RTPStream rtspStream = session.getRTSPStream();
			if(rtspStream != null)
			{
				String streamName = rtspStream.getStreamName();
				if(streamName != null)
				{
					List<RTPSession> namedSessions = rtpSessionsByName.get(streamName);
					if(namedSessions == null)
					{
						namedSessions = new ArrayList<RTPSession>();
						rtpSessionsByName.put(streamName, namedSessions);
					}
					if (!namedSessions.contains(session))
						namedSessions.add(session);
				}
			}

			if (!rtpSessions.contains(session))
			{
				clientCountTotal++;
				rtpSessions.add(session);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.subSequence("", 9 * 9)+e.toString());
		}
		finally
		{
			clientsLock.writeLock().unlock();
		}
	}

	/**
	 * Adds the session's traffic to the instance-wide counter and to the RTP counter at offset 1
	 * before taking the lock, then removes it from its name list, dropping an emptied name, and
	 * from the flat list. The running total is not lowered.
	 */
	public void removeRTPSession(RTPSession session)
	{
		session.addIOPerformance(this.ioPerformanceCounter);
		session.addIOPerformance2(this.ioPerformanceCounters[1]);

		clientsLock.writeLock().lock();
		try
		{
			RTPStream rtspStream = session.getRTSPStream();
			if(rtspStream != null)
			{
				String streamName = rtspStream.getStreamName();
				if(streamName != null)
				{
					List<RTPSession> namedSessions = rtpSessionsByName.get(streamName);
					if(namedSessions != null)
					{
						namedSessions.remove(session);
						if(namedSessions.size() <= 0)
						{
							rtpSessionsByName.remove(streamName);
						}
					}
				}
			}

			clientRemoveTime = System.currentTimeMillis();

			rtpSessions.remove(session);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.subSequence("", 57 * 53)+e.toString());
		}
		finally
		{
			clientsLock.writeLock().unlock();
		}
	}

	/**
	 * A protocol outside 0 to 4 yields an empty list rather than an error.
	 */
	public List<IHTTPStreamerSession> getHTTPStreamerSessions(int protocol)
	{
		List<IHTTPStreamerSession> sessions = new ArrayList<IHTTPStreamerSession>();

		clientsLock.readLock().lock();
		try
		{
			if (protocol >= 0 && protocol < httpStreamerSessionsByProtocol.length)
			{
				sessions.addAll(httpStreamerSessionsByProtocol[protocol]);
			}

		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(FileChunk.substring(59 - -46, "")+e.toString());
		}
		finally
		{
			clientsLock.readLock().unlock();
		}

		return sessions;
	}

	public List<IHTTPStreamerSession> getHTTPStreamerSessions()
	{
		List<IHTTPStreamerSession> copySessions = new ArrayList<IHTTPStreamerSession>();

		clientsLock.readLock().lock();
		try
		{
			copySessions.addAll(httpStreamerSessions);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.subSequence("", 63 - 55)+e.toString());
		}
		finally
		{
			clientsLock.readLock().unlock();
		}

		return copySessions;
	}

	/**
	 * Combines the protocol and name lookups; an unknown protocol or name gives an empty list.
	 */
	public List<IHTTPStreamerSession> getHTTPStreamerSessions(int protocol, String name)
	{
		List<IHTTPStreamerSession> sessions = new ArrayList<IHTTPStreamerSession>();

		clientsLock.readLock().lock();
		try
		{
			if (protocol >= 0 && protocol < httpStreamerSessionsByProtocol.length)
			{
				List<IHTTPStreamerSession> namedSessions = httpStreamerSessionsByProtocolAndName[protocol].get(name);
				if(namedSessions != null)
					sessions.addAll(namedSessions);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(FileChunk.substring(51 * 53, "")+e.toString());
		}
		finally
		{
			clientsLock.readLock().unlock();
		}

		return sessions;
	}

	/**
	 * Gathers the sessions for one stream name across all five protocols.
	 */
	public List<IHTTPStreamerSession> getHTTPStreamerSessions(String name)
	{
		List<IHTTPStreamerSession> sessions = new ArrayList<IHTTPStreamerSession>();

		clientsLock.readLock().lock();
		try
		{
			for(int i=0; i<httpStreamerSessionsByProtocolAndName.length; i++)
			{
				List<IHTTPStreamerSession> namedSessions = httpStreamerSessionsByProtocolAndName[i].get(name);
				if(namedSessions != null)
					sessions.addAll(namedSessions);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(FileChunk.substring(-51 - -22, "")+e.toString());
		}
		finally
		{
			clientsLock.readLock().unlock();
		}

		return sessions;
	}

	/**
	 * Counts per stream name for one protocol; an out-of-range protocol gives an empty map.
	 */
	public Map<String, Integer> getHTTPStreamerSessionCountsByName(int protocol)
	{
		Map<String, Integer> namedCounts = new HashMap<String, Integer>();

		clientsLock.readLock().lock();
		try
		{
			if (protocol >= 0 && protocol < httpStreamerSessionsByProtocolAndName.length)
			{
				for(String name : httpStreamerSessionsByProtocolAndName[protocol].keySet())
				{
					List<IHTTPStreamerSession> namedSessions = httpStreamerSessionsByProtocolAndName[protocol].get(name);
					namedCounts.put(name, new Integer(namedSessions.size()));
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(FileChunk.substring(536 / 80, "")+e.toString());
		}
		finally
		{
			clientsLock.readLock().unlock();
		}

		return namedCounts;
	}

	/**
	 * Adds up the per-name counts of all five protocols.
	 */
	public int getHTTPStreamerSessionCount(String name)
	{
		int count = 0;

		clientsLock.readLock().lock();
		try
		{
			for(int i=0; i<httpStreamerSessionsByProtocolAndName.length; i++)
			{
				List<IHTTPStreamerSession> namedSession = httpStreamerSessionsByProtocolAndName[i].get(name);
				if (namedSession != null)
				{
					count = count + namedSession.size();
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(FileChunk.substring(50 - -35, "")+e.toString());
		}
		finally
		{
			clientsLock.readLock().unlock();
		}

		return count;
	}

	public int getHTTPStreamerSessionCount(int protocol, String name)
	{
		int count = 0;

		clientsLock.readLock().lock();
		try
		{
			if (protocol >= 0 && protocol < httpStreamerSessionsByProtocolAndName.length)
			{
				List<IHTTPStreamerSession> namedSession = httpStreamerSessionsByProtocolAndName[protocol].get(name);
				if (namedSession != null)
					count = namedSession.size();
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.subSequence("", 27 * 55)+e.toString());
		}
		finally
		{
			clientsLock.readLock().unlock();
		}

		return count;
	}

	/**
	 * The bounds check uses the name-indexed array's length while the count comes from the
	 * per-protocol array; both have five entries, so the check holds for each.
	 */
	public int getHTTPStreamerSessionCount(int protocol)
	{
		int count = 0;

		clientsLock.readLock().lock();
		try
		{
			if (protocol >= 0 && protocol < httpStreamerSessionsByProtocolAndName.length)
			{
				count = httpStreamerSessionsByProtocol[protocol].size();
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.subSequence("", 104 - 12)+e.toString());
		}
		finally
		{
			clientsLock.readLock().unlock();
		}

		return count;
	}

	public int getHTTPStreamerSessionCount()
	{
		int count = 0;

		clientsLock.readLock().lock();
		try
		{
			count = httpStreamerSessions.size();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(FileChunk.substring(52 + 92, "")+e.toString());
		}
		finally
		{
			clientsLock.readLock().unlock();
		}

		return count;
	}

	/**
	 * Every session joins the flat list and the running total. Only a protocol in 0 to 4 also
	 * files it by protocol and, if it has a stream name, by name; a session with protocol 7 lands
	 * only in the flat list.
	 */
	public void addHTTPStreamerSession(IHTTPStreamerSession session)
	{
		clientsLock.writeLock().lock();
		try
		{
			clientCountTotal++;
			httpStreamerSessions.add(session);

			int t_protocol = session.getSessionProtocol();
			if(t_protocol >=0 && t_protocol < httpStreamerSessionsByProtocol.length)
			{
				httpStreamerSessionsByProtocol[t_protocol].add(session);

				String name = session.getStreamName();
				if (name != null)
				{
					List<IHTTPStreamerSession> namedSessions = httpStreamerSessionsByProtocolAndName[t_protocol].get(name);
					if(namedSessions == null)
					{
						namedSessions = new ArrayList<IHTTPStreamerSession>();
						httpStreamerSessionsByProtocolAndName[t_protocol].put(name, namedSessions);
					}
					if (!namedSessions.contains(session))
					{
						namedSessions.add(session);
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(FileChunk.substring(125 + 26, "")+e.toString());
		}
		finally
		{
			clientsLock.writeLock().unlock();
		}
	}

	/**
	 * Adds the departing session's traffic to the instance-wide counter and to one per-protocol
	 * counter: protocol 0 to offset 3, 1 to offset 2, 2 to offset 4, matching
	 * updateIOPerformance(int). Sessions of protocols 3 and 4 reach only the instance-wide
	 * counter.
	 */
	public void removeHTTPStreamerSession(IHTTPStreamerSession session)
	{
		session.addIOPerformance(this.ioPerformanceCounter);

		int t_protocol = session.getSessionProtocol();
		if (t_protocol == 0)
		{
			session.addIOPerformance2(this.ioPerformanceCounters[3]);
		}
		else if (t_protocol == 1)
		{
			session.addIOPerformance2(this.ioPerformanceCounters[2]);
		}
		else if (t_protocol == 2)
		{
			session.addIOPerformance2(this.ioPerformanceCounters[4]);
		}

		clientsLock.writeLock().lock();
		try
		{
			clientRemoveTime = System.currentTimeMillis();

			httpStreamerSessions.remove(session);

			// remove it from the per-protocol lists
			t_protocol = session.getSessionProtocol();
			if(t_protocol >=0 && t_protocol < httpStreamerSessionsByProtocol.length)
			{
				httpStreamerSessionsByProtocol[t_protocol].remove(session);

				String name = session.getStreamName();
				if (name != null)
				{
					List<IHTTPStreamerSession> namedSessions = httpStreamerSessionsByProtocolAndName[t_protocol].get(name);
					if(namedSessions != null)
					{
						namedSessions.remove(session);
						if(namedSessions.size() <= 0)
						{
							httpStreamerSessionsByProtocolAndName[t_protocol].remove(name);
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(FileChunk.substring(40 + 69, "")+e.toString());
		}
		finally
		{
			clientsLock.writeLock().unlock();
		}
	}

	/**
	 * Publishers share clientsLock with the client and session lists; the result is a copy.
	 */
	public List<Publisher> getPublishers()
	{
		List<Publisher> copyPublishers = new ArrayList<Publisher>();

		clientsLock.readLock().lock();
		try
		{
			copyPublishers.addAll(publishers);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(FileChunk.substring(31 * 5, "")+e.toString());;
		}
		finally
		{
			clientsLock.readLock().unlock();
		}

		return copyPublishers;
	}

	public int getPublisherCount()
	{
		int count = 0;

		clientsLock.readLock().lock();
		try
		{
			count = publishers.size();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.subSequence("", 50 + 116)+e.toString());
		}
		finally
		{
			clientsLock.readLock().unlock();
		}

		return count;
	}

	public void addPublisher(Publisher publisher)
	{
		clientsLock.writeLock().lock();
		try
		{
			publishers.add(publisher);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.subSequence("", 11 - 14)+e.toString());
		}
		finally
		{
			clientsLock.writeLock().unlock();
		}
	}

	public void removePublisher(Publisher publisher)
	{
		clientsLock.writeLock().lock();
		try
		{
			publishers.remove(publisher);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(FileChunk.substring(-21 - -52, "")+e.toString());
		}
		finally
		{
			clientsLock.writeLock().unlock();
		}
	}

	public WMSProperties getStreamProperties()
	{
		return streamProperties;
	}

	public WMSProperties getMediaCasterProperties()
	{
		return mediaCasterProperties;
	}

	public WMSProperties getMediaReaderProperties()
	{
		return mediaReaderProperties;
	}

	public WMSProperties getMediaWriterProperties()
	{
		return mediaWriterProperties;
	}

	public WMSProperties getRTPProperties()
	{
		return rtpProperties;
	}

	public WMSProperties getLiveStreamPacketizerProperties()
	{
		return liveStreamPacketizerProperties;
	}

	public WMSProperties getTranscoderProperties()
	{
		return transcoderProperties;
	}

	public WMSProperties getHTTPStreamerProperties()
	{
		return httpStreamerProperties;
	}

	public WMSProperties getDvrProperties()
	{
		return dvrProperties;
	}

	public int getMaxStorageDirDepth()
	{
		return maxStorageDirDepth;
	}

	/**
	 * Read only when a storage-dir setter runs, so a new depth affects later setter calls, not
	 * folders already handled.
	 */
	public void setMaxStorageDirDepth(int maxStorageDirDepth)
	{
		this.maxStorageDirDepth = maxStorageDirDepth;
	}

	public IMediaStreamFileMapper getStreamFileMapper()
	{
		return streamFileMapper;
	}

	public void setStreamFileMapper(IMediaStreamFileMapper streamFileMapper)
	{
		this.streamFileMapper = streamFileMapper;
	}

	public String getLiveStreamPacketizerList()
	{
		return liveStreamPacketizerList;
	}

	/**
	 * Keeps the raw string and rebuilds the name list: each token is trimmed and empty tokens are
	 * dropped, so tokens " a", "" and "b " give [a, b]. A name with no definition on the virtual
	 * host is still kept, with a warning; a null list empties the names.
	 */
	public void setLiveStreamPacketizerList(String liveStreamPacketizerList)
	{
		this.liveStreamPacketizerList = liveStreamPacketizerList;
		String[] tokens = null;
		if (liveStreamPacketizerList != null)
		{
			tokens = liveStreamPacketizerList.replace("", "").replace("", "").split(FileChunk.substring(15 * 3, ""));
		}
		// With no virtual host there are no definitions to check against, and every name is
		// accepted without a warning.
		IVHost vhost = getVHost();
		LiveStreamPacketizerList liveStreamPacketizerDefs = null;
		if (vhost != null)
			liveStreamPacketizerDefs = vhost.getLiveStreamPacketizerList();
		if (tokens == null)
		{
			synchronized(this.liveStreamPacketizers)
			{
				this.liveStreamPacketizers.clear();
			}
			return;
		}
		synchronized(this.liveStreamPacketizers)
		{
			this.liveStreamPacketizers.clear();
			for(int i=0; i<tokens.length; i++)
			{
				String packetizerName = tokens[i].trim();
				if (packetizerName.length() > 0)
				{
					if ((liveStreamPacketizerDefs != null) && !liveStreamPacketizerDefs.containsLiveStreamPacketizerDef(packetizerName))
					{
						WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(Base64.subSequence("", 43 * 39)+this.getApplication().getName()+""+this.getName()+FileChunk.substring(37 * 33, "")+packetizerName);
					}
					this.liveStreamPacketizers.add(packetizerName);
				}
			}
		}
	}

	public String getLiveStreamTranscoderList() {
		return liveStreamTranscoderList;
	}

	/**
	 * Same parsing and checking as setLiveStreamPacketizerList, against the virtual host's
	 * transcoder definitions.
	 */
	public void setLiveStreamTranscoderList(String liveStreamTranscoderList) {
		this.liveStreamTranscoderList = liveStreamTranscoderList;

		String[] tokens = null;
		if (liveStreamTranscoderList != null)
		{
			tokens = liveStreamTranscoderList.replace("", "").replace("", "").split(FileChunk.substring(262 / 72, ""));
		}
		IVHost vhost = getVHost();
		LiveStreamTranscoderList liveStreamTranscoderDefs = null;
		if (vhost != null)
			liveStreamTranscoderDefs = vhost.getLiveStreamTranscoderList();
		if (tokens == null)
		{
			synchronized(this.liveStreamTranscoders)
			{
				this.liveStreamTranscoders.clear();
			}
			return;
		}
		synchronized(this.liveStreamTranscoders)
		{
			this.liveStreamTranscoders.clear();
			for(int i=0; i<tokens.length; i++)
			{
				String transcoderName = tokens[i].trim();
				if (transcoderName.length() > 0)
				{
					if ((liveStreamTranscoderDefs != null) && !liveStreamTranscoderDefs.containsLiveStreamTranscoderDef(transcoderName))
					{
						WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(Base64.subSequence("", 863 / 157)+this.getApplication().getName()+""+this.getName()+FileChunk.substring(37 * 39, "")+transcoderName);
					}
					this.liveStreamTranscoders.add(transcoderName);
				}
			}
		}
	}

	public String getHTTPStreamerList()
	{
		return httpStreamerList;
	}

	/**
	 * Same parsing and checking again, against the virtual host's HTTP streamer definitions;
	 * containsHTTPStreamer answers from the result.
	 */
	public void setHTTPStreamerList(String httpStreamerList)
	{
		this.httpStreamerList = httpStreamerList;
		String[] tokens = null;
		if (httpStreamerList != null)
		{
			tokens = httpStreamerList.replace("", "").replace("", "").split(FileChunk.substring(93 + 41, ""));
		}
		IVHost vhost = this.getVHost();
		HTTPStreamerList httpStreamerDefs = null;
		if (vhost != null)
			httpStreamerDefs = vhost.getHTTPStreamerList();
		if (tokens == null)
		{
			synchronized(this.httpStreamers)
			{
				this.httpStreamers.clear();
			}
			return;
		}
		synchronized(this.httpStreamers)
		{
			this.httpStreamers.clear();
			for(int i=0; i<tokens.length; i++)
			{
				String streamerName = tokens[i].trim();
				if (streamerName.length() > 0)
				{
					if ((httpStreamerDefs != null) && !httpStreamerDefs.containsHTTPStreamerDef(streamerName))
					{
						WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(FileChunk.substring(1339 / 219, "")+this.getApplication().getName()+""+this.getName()+FileChunk.substring(790 / 145, "")+streamerName);
					}
					this.httpStreamers.add(streamerName);
				}
			}
		}
	}

	/**
	 * Exact, case-sensitive match against the trimmed names from the last list setter call.
	 */
	public boolean containsHTTPStreamer(String httpStreamerName)
	{
		synchronized(this.httpStreamers)
		{
			return this.httpStreamers.contains(httpStreamerName);
		}
	}


	public boolean containsLiveStreamPacketizer(String liveStreamPacketizerName)
	{
		synchronized(this.liveStreamPacketizers)
		{
			return this.liveStreamPacketizers.contains(liveStreamPacketizerName);
		}
	}

	public boolean containsDvrRecorder(String dvrRecorderName)
	{
		synchronized(this.dvrRecorders)
		{
			return this.dvrRecorders.contains(dvrRecorderName);
		}
	}

	public boolean containsLiveStreamTranscoder(String liveStreamTranscoderName)
	{
		synchronized(this.liveStreamTranscoders)
		{
			return this.liveStreamTranscoders.contains(liveStreamTranscoderName);
		}
	}

	public IMediaStreamNameAliasProvider getStreamNameAliasProvider()
	{
		return streamNameAliasProvider;
	}

	public void setStreamNameAliasProvider(IMediaStreamNameAliasProvider streamNameAliasProvider)
	{
		this.streamNameAliasProvider = streamNameAliasProvider;
	}

	/**
	 * Returns the cached context for a streamer name, or with create set builds one: it looks up
	 * the streamer's definition on the virtual host, loads the context class named there, creates
	 * it with its no-argument constructor, calls init with this instance and the definition, and
	 * caches it. Any missing step or failure returns null without caching, so a later call tries
	 * again. The map monitor is held throughout, so concurrent callers for one name get the same
	 * context.
	 */
	public IHTTPStreamerApplicationContext getHTTPStreamerApplicationContext(String httpStreamerName, boolean create)
	{
		IHTTPStreamerApplicationContext ctx = null;
		synchronized(httpStreamerApplicationContexts)
		{
			ctx = httpStreamerApplicationContexts.get(httpStreamerName);
			if (ctx == null)
			{
				if (!create)
					return null;

				IVHost vhost = this.getVHost();
				if (vhost == null)
				{
					WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(FileChunk.substring(1255 / 218, ""));
					return null;
				}

				HTTPStreamerList httpStreamerList = vhost.getHTTPStreamerList();
				if (httpStreamerList == null)
				{
					WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(FileChunk.substring(-3 - 61, ""));
					return null;
				}

				HTTPStreamerItem httpStreamerDef = httpStreamerList.getHTTPStreamerDef(httpStreamerName);
				if (httpStreamerDef == null)
				{
					WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(FileChunk.substring(-6 - -45, "")+httpStreamerName);
					return null;
				}

				String className = httpStreamerDef.getApplicationContextClass();
				if (className == null)
				{
					WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(FileChunk.substring(9 * 45, "")+httpStreamerName);
					return null;
				}

				try
				{
					Class<?> cl = Class.forName(className);
					if (cl != null)
					{
						ctx = (IHTTPStreamerApplicationContext)cl.newInstance();
						ctx.init(this, httpStreamerDef);
					}
					else
					{
						WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(Base64.subSequence("", 23 - -8)+httpStreamerName+FileChunk.substring(5 * 21, ""));
					}
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(FileChunk.substring(115 - 98, "")+httpStreamerName+Base64.subSequence("", 16 + 124)+e.toString());
				}
				if (ctx != null)
					httpStreamerApplicationContexts.put(httpStreamerName, ctx);
			}
		}
		return ctx;
	}

	/**
	 * The range list is created on first use; ranges are only ever added, never removed.
	 */
	public void addRTPIncomingDatagramPortRange(int startPort, int endPort)
	{
		if (this.rtpIncomingDatagramPortRanges == null)
			this.rtpIncomingDatagramPortRanges = new ArrayList<DatagramPortRange>();
		this.rtpIncomingDatagramPortRanges.add(new DatagramPortRange(startPort, endPort));
	}

	public void addRTPIncomingDatagramPortAll()
	{
		if (this.rtpIncomingDatagramPortRanges == null)
			this.rtpIncomingDatagramPortRanges = new ArrayList<DatagramPortRange>();
		this.rtpIncomingDatagramPortRanges.add(DatagramPortRange.createAllPorts());
	}

	/**
	 * With no ranges, no port is valid; with several, a port passes if any range accepts it.
	 */
	public boolean isRTPIncomingDatagramPortValid(int port)
	{
		if (this.rtpIncomingDatagramPortRanges == null)
			return false;

		if (this.rtpIncomingDatagramPortRanges.size() == 1)
			return this.rtpIncomingDatagramPortRanges.get(0).isValid(port);

		boolean valid = false;
		for(DatagramPortRange portRange : this.rtpIncomingDatagramPortRanges)
		{
			if (portRange.isValid(port))
			{
				valid = true;
				break;
			}
		}
		return valid;
	}

	/**
	 * The file path is the stream storage path, a fixed separator and the scope, so reading may
	 * create the default storage folders.
	 */
	public String readAppInstConfig(String scope)
	{
		return Server.readXMLConfig(getStreamStoragePath()+""+scope);
	}

	public boolean writeAppInstConfig(String scope, String xml)
	{
		return Server.writeXMLConfig(getStreamStoragePath()+""+scope, xml);
	}

	/**
	 * Default answer while liveStreamPacketizerControl is this object: every stream is packetized.
	 */
	public boolean isLiveStreamPacketize(String streamName, IMediaStream stream)
	{
		return true;
	}

	/**
	 * Default answer while liveStreamTranscoderControl is this object: a stream that is itself a
	 * transcoder output is not transcoded again, so a transcoder does not take its own result as
	 * input.
	 */
	public boolean isLiveStreamTranscode(String streamName, IMediaStream stream)
	{
		return !stream.isTranscodeResult();
	}

	public ILiveStreamPacketizerControl getLiveStreamPacketizerControl()
	{
		return liveStreamPacketizerControl;
	}

	public void setLiveStreamPacketizerControl(ILiveStreamPacketizerControl liveStreamPacketizerControl)
	{
		this.liveStreamPacketizerControl = liveStreamPacketizerControl;
	}

	public ILiveStreamTranscoderControl getLiveStreamTranscoderControl()
	{
		return liveStreamTranscoderControl;
	}

	public void setLiveStreamTranscoderControl(ILiveStreamTranscoderControl liveStreamTranscoderControl)
	{
		this.liveStreamTranscoderControl = liveStreamTranscoderControl;
	}

	/**
	 * Uses a fixed default content type.
	 */
	public boolean resetMediaCasterStream(String streamName)
	{
		return resetMediaCasterStream(streamName, Base64.subSequence("", 562 / 83));
	}

	/**
	 * When the content type's reader type is 2, the stream name is parsed as a media list and the
	 * names of its first segment's renditions become the caster names, also registered as a name
	 * group in the stream map. Otherwise the single name is the content type, a fixed separator
	 * and the stream name. Each named caster that exists is force-reset, the others are logged.
	 * The result stays true; failures show only in the log.
	 */
	public boolean resetMediaCasterStream(String streamName, String contentType)
	{
		IApplicationInstance appInstance = this;
		boolean streamReset = true;
		try
		{
			List<String> streamNames = new ArrayList<String>();
			if (appInstance.getMediaReaderContentType(contentType) == 2)
			{
				try
				{
					MediaList mediaList = MediaListUtils.parseMediaList(appInstance, streamName, contentType, null);
					if (mediaList == null)
					{
						WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(FileChunk.substring(33 * 37, "")+appInstance.getContextStr()+Base64.subSequence("", 1040 / 172));
					}
					else
					{
						MediaListSegment mediaListSeg = mediaList.getFirstSegment();
						if (mediaListSeg == null)
						{
							WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(Base64.subSequence("", 95 + 94)+appInstance.getContextStr()+FileChunk.substring(21 - 32, ""));
						}
						else
						{
							List<MediaListRendition> renditions = mediaListSeg.getRenditions();
							if (renditions.size() <= 0)
							{
								WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(FileChunk.substring(51 - 41, "")+appInstance.getContextStr()+FileChunk.substring(58 - 17, ""));
							}
							else
							{
								MediaStreamMapGroup mediaStreamGroup = new MediaStreamMapGroup();
								mediaStreamGroup.setName(streamName);
								mediaStreamGroup.setMediaList(mediaList);

								for(MediaListRendition rendition : renditions)
								{
									String renditionName = rendition.getName();
									// Renditions whose type is not 9, or that are flagged
									// audio-only, are left out of both the reset list and the name
									// group.
									if (rendition.getType() != 9 ||
											rendition.isWowzaAudioOnly())
										continue;

									// Skips a rendition name already collected, so the group holds
									// each name once.
									if (!streamNames.contains(renditionName))
									{
										streamNames.add(renditionName);
										mediaStreamGroup.add(renditionName);
									}
								}
								streamMap.addNameGroup(mediaStreamGroup);
							}
						}
					}
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(ApplicationInstance.class).error(FileChunk.substring(843 / 155, "")+appInstance.getContextStr()+FileChunk.substring(-3 - -58, "")+e.toString());
				}
			}
			else
			{
				streamNames.add(contentType+""+streamName);
			}

			MediaCasterStreamMap mediaCasterStreams = appInstance.getMediaCasterStreams();

			for(String streamNameWithPrefix : streamNames)
			{
				MediaCasterStreamItem mediaCasterItem = mediaCasterStreams.getMediaCaster(streamNameWithPrefix);
				if (mediaCasterItem != null)
				{
					mediaCasterItem.getMediaCaster().forceReset();
					WMSLoggerFactory.getLogger(ApplicationInstance.class).info(FileChunk.substring(98 + 61, "") + appInstance.getContextStr()+FileChunk.substring(1183 / 232, "") + streamNameWithPrefix);
				}
				else
				{
					WMSLoggerFactory.getLogger(ApplicationInstance.class).info(Base64.subSequence("", -29 - 18) + appInstance.getContextStr()+Base64.subSequence("", -28 - -27) + streamNameWithPrefix);
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.subSequence("", 47 + 47)+ appInstance.getContextStr()+Base64.subSequence("", -47 - -34)+e.toString());
		}

		return streamReset;
	}

	/**
	 * Splits any extension off the stream name with ModuleUtils.decodeStreamExtension, which
	 * returns the bare name and the content type, a fixed default unless the name carries one,
	 * then starts the stream with the named caster.
	 */
	public boolean startMediaCasterStream(String streamName, String casterName)
	{
		String contentType = Base64.subSequence("", 30 + 19);
		String fileRoot = "";
		String[] fileNodeInfo = ModuleUtils.decodeStreamExtension(streamName, contentType);
		streamName = fileNodeInfo[0];
		contentType = fileNodeInfo[1];

		boolean hasContentType = streamName.indexOf(Base64.subSequence("", 13 - -60)) >= 0;

		int p = streamName.indexOf("");
		if (!hasContentType && p >= 0)
		{
			fileRoot = streamName.substring(p+1);
			streamName = streamName.substring(0, p);
		}

		return startMediaCasterStream(streamName, contentType, casterName);
	}

	/**
	 * Collects stream names the same way resetMediaCasterStream does, then checks that the caster
	 * is defined on the virtual host; if it is not, nothing starts and false is returned.
	 * Otherwise each name is started, and one failed start makes the result false while the names
	 * already started stay running. A media list that yields no names leaves nothing to start, and
	 * the result is then true.
	 */
	public boolean startMediaCasterStream(String streamName, String contentType, String casterName)
	{
		IApplicationInstance appInstance = this;
		boolean streamStarted = false;
		try
		{
			List<String> streamNames = new ArrayList<String>();
			if (appInstance.getMediaReaderContentType(contentType) == 2)
			{
				try
				{
					MediaList mediaList = MediaListUtils.parseMediaList(appInstance, streamName, contentType, null);
					if (mediaList == null)
					{
						WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(Base64.subSequence("", -10 + 77)+appInstance.getContextStr()+Base64.subSequence("", 49 + 49));
					}
					else
					{
						MediaListSegment mediaListSeg = mediaList.getFirstSegment();
						if (mediaListSeg == null)
						{
							WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(Base64.subSequence("", 376 / 103)+appInstance.getContextStr()+Base64.subSequence("", -57 - 25));
						}
						else
						{
							List<MediaListRendition> renditions = mediaListSeg.getRenditions();
							if (renditions.size() <= 0)
							{
								WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(FileChunk.substring(27 - 55, "")+appInstance.getContextStr()+FileChunk.substring(37 * 43, ""));
							}
							else
							{
								MediaStreamMapGroup mediaStreamGroup = new MediaStreamMapGroup();
								mediaStreamGroup.setName(streamName);
								mediaStreamGroup.setMediaList(mediaList);

								for(MediaListRendition rendition : renditions)
								{
									String renditionName = rendition.getName();
									if (rendition.getType() != 9 ||
											rendition.isWowzaAudioOnly())
										continue;

									if (!streamNames.contains(renditionName))
									{
										streamNames.add(renditionName);
										mediaStreamGroup.add(renditionName);
									}
								}
								streamMap.addNameGroup(mediaStreamGroup);
							}
						}
					}
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.subSequence("", 50 + 48)+appInstance.getContextStr()+Base64.subSequence("", 17 * 19)+e.toString());
				}
			}
			else
			{
				streamNames.add(contentType+""+streamName);
			}

			MediaCasterStreamMap mediaCasterStreams = appInstance.getMediaCasterStreams();
			IVHost vhost = appInstance.getVHost();
			MediaCasterStreamManager streamManager = mediaCasterStreams.getStreamManager();

			if (vhost.getMediaCasterList().getMediaCasterDef(casterName) == null)
			{
				WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(FileChunk.substring(61 - -51, "")+appInstance.getContextStr()+Base64.subSequence("", 40 - -21)+casterName);
			}
			else
			{
				// Set before the loop, so an exception thrown inside it is logged and leaves the
				// result as it stood at that point.
				streamStarted = true;

				try
				{
					for(String streamNameWithPrefix : streamNames)
					{
						if (streamManager.startStream(streamNameWithPrefix, casterName))
						{
							WMSLoggerFactory.getLogger(ApplicationInstance.class).info(FileChunk.substring(556 / 163, "") + appInstance.getContextStr()+Base64.subSequence("", -34 - 43) + streamNameWithPrefix);
						}
						else
						{
							WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(FileChunk.substring(926 / 178, "") + appInstance.getContextStr()+Base64.subSequence("", 1495 / 243) + streamNameWithPrefix);
							streamStarted = false;
						}
					}
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(HTTPStreamManager.class).error(Base64.subSequence("", 25 * 15) + appInstance.getContextStr()+Base64.subSequence("", -29 - -43)+e.toString());
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.subSequence("", 23 * 23)+ appInstance.getContextStr()+FileChunk.substring(55 * 29, "")+e.toString());
		}
		return streamStarted;
	}

	/**
	 * The name is passed to the caster stream manager exactly as given, without the prefixing the
	 * start methods apply.
	 */
	public void stopMediaCasterStream(String streamName)
	{
		try
		{
			MediaCasterStreamManager streamManager = getMediaCasterStreams().getStreamManager();
			if (streamManager.stopStream(streamName))
			{
				WMSLoggerFactory.getLogger(ApplicationInstance.class).info(Base64.subSequence("", 58 + 104) + streamName);
			}
			else
			{
				WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(Base64.subSequence("", -32 - -7) + streamName);
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(FileChunk.substring(34 - 10, "")+e.toString());
		}
	}

	/**
	 * Application name and instance name joined by a fixed separator; used to label the media
	 * caster log messages.
	 */
	public String getContextStr()
	{
		return application.getName()+""+getName();
	}

	public List<String> getPublishStreamNames()
	{
		return this.streamMap.getPublishStreamNames();
	}

	public int getRTPIdleFrequency()
	{
		return rtpIdleFrequency;
	}

	public void setRTPIdleFrequency(int idleFrequency)
	{
		this.rtpIdleFrequency = idleFrequency;
	}

	public IMediaCasterValidateMediaCaster getMediaCasterValidator()
	{
		return mediaCasterValidator;
	}

	public void setMediaCasterValidator(IMediaCasterValidateMediaCaster mediaCasterValidator)
	{
		this.mediaCasterValidator = mediaCasterValidator;
	}

	/**
	 * Takes the write side of clientsLock just to stamp the current time, so getLastTouchTime,
	 * under the read side, sees a complete value.
	 */
	public void touch()
	{
		clientsLock.writeLock().lock();
		try
		{
			lastTouchTime = System.currentTimeMillis();
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(FileChunk.substring(26 - -55, "")+e.toString());
		}
		finally
		{
			clientsLock.writeLock().unlock();
		}
	}

	public long getLastTouchTime()
	{
		long lastTouch = 0;

		clientsLock.readLock().lock();
		try
		{
			lastTouch = lastTouchTime;

		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(FileChunk.substring(37 + 96, "")+e.toString());
		}
		finally
		{
			clientsLock.readLock().unlock();
		}

		return lastTouch;
	}

	public int getApplicationInstanceTouchTimeout()
	{
		return applicationInstanceTouchTimeout;
	}

	/**
	 * Sets the timeout between touch events.
	 */
	public void setApplicationInstanceTouchTimeout(int applicationInstanceTouchTimeout)
	{
		this.applicationInstanceTouchTimeout = applicationInstanceTouchTimeout;
	}

	public int getRTSPSessionTimeout()
	{
		return rtspSessionTimeout;
	}

	public void setRTSPSessionTimeout(int rtspSessionTimeout)
	{
		this.rtspSessionTimeout = rtspSessionTimeout;
	}

	public int getRTSPMaximumPendingWriteBytes()
	{
		return rtspMaximumPendingWriteBytes;
	}

	public void setRTSPMaximumPendingWriteBytes(int rtspMaximumPendingWriteBytes)
	{
		this.rtspMaximumPendingWriteBytes = rtspMaximumPendingWriteBytes;
	}

	public String getRTSPBindIpAddress()
	{
		return rtspBindIpAddress;
	}

	public void setRTSPBindIpAddress(String bindIpAddress)
	{
		this.rtspBindIpAddress = bindIpAddress;
	}

	public String getRTSPConnectionIpAddress()
	{
		return this.rtspConnectionIpAddress;
	}

	public void setRTSPConnectionIpAddress(String connectionIpAddress)
	{
		this.rtspConnectionIpAddress = connectionIpAddress;
	}

	public String getRTSPConnectionAddressType()
	{
		return this.rtspConnectionAddressType;
	}

	public void setRTSPConnectionAddressType(String connectionAddressType)
	{
		this.rtspConnectionAddressType = connectionAddressType;
	}

	public String getRTSPOriginIpAddress()
	{
		return this.rtspOriginIpAddress;
	}

	public void setRTSPOriginIpAddress(String originIpAddress)
	{
		this.rtspOriginIpAddress = originIpAddress;
	}

	public String getRTSPOriginAddressType()
	{
		return this.rtspOriginAddressType;
	}

	public void setRTSPOriginAddressType(String originAddressType)
	{
		this.rtspOriginAddressType = originAddressType;
	}

	/**
	 * This object's own alias resolution, used while streamNameAliasProvider is this: play names
	 * go through the play alias file handling of MediaCasterUtils.
	 */
	public String resolvePlayAlias(IApplicationInstance appInstance, String streamName)
	{
		return MediaCasterUtils.handlePlayAliasFile(appInstance, streamName);
	}

	public String resolveStreamAlias(IApplicationInstance appInstance, String streamName)
	{
		return MediaCasterUtils.handleStreamAliasFile(appInstance, streamName);
	}

	/**
	 * The internal variants go through whichever provider is installed, passing this instance, so
	 * a replacement provider takes effect without callers changing.
	 */
	public String internalResolvePlayAlias(String streamName)
	{
		return streamNameAliasProvider.resolvePlayAlias(this, streamName);
	}

	/**
	 * A provider that also implements IMediaStreamNameAliasProvider2 gets the client as well; a
	 * plain provider gets only the name. The overloads below repeat this for HTTP, RTP, packetizer
	 * and media caster callers.
	 */
	public String internalResolvePlayAlias(String streamName, IClient client)
	{
		if (streamNameAliasProvider instanceof IMediaStreamNameAliasProvider2)
		{
			return ((IMediaStreamNameAliasProvider2)streamNameAliasProvider).resolvePlayAlias(this, streamName, client);
		}
		else
		{
			return streamNameAliasProvider.resolvePlayAlias(this, streamName);
		}
	}

	public String internalResolvePlayAlias(String streamName, IHTTPStreamerSession httpStreamerSession)
	{
		if (streamNameAliasProvider instanceof IMediaStreamNameAliasProvider2)
		{
			return ((IMediaStreamNameAliasProvider2)streamNameAliasProvider).resolvePlayAlias(this, streamName, httpStreamerSession);
		}
		else
		{
			return streamNameAliasProvider.resolvePlayAlias(this, streamName);
		}
	}

	public String internalResolvePlayAlias(String streamName, RTPSession rtpSession)
	{
		if (streamNameAliasProvider instanceof IMediaStreamNameAliasProvider2)
		{
			return ((IMediaStreamNameAliasProvider2)streamNameAliasProvider).resolvePlayAlias(this, streamName, rtpSession);
		}
		else
		{
			return streamNameAliasProvider.resolvePlayAlias(this, streamName);
		}
	}

	public String internalResolvePlayAlias(String streamName, ILiveStreamPacketizer liveStreamPacketizer)
	{
		if (streamNameAliasProvider instanceof IMediaStreamNameAliasProvider2)
		{
			return ((IMediaStreamNameAliasProvider2)streamNameAliasProvider).resolvePlayAlias(this, streamName, liveStreamPacketizer);
		}
		else
		{
			return streamNameAliasProvider.resolvePlayAlias(this, streamName);
		}
	}

	public String internalResolveStreamAlias(String streamName)
	{
		return streamNameAliasProvider.resolveStreamAlias(this, streamName);
	}

	public String internalResolveStreamAlias(String streamName, IMediaCaster mediaCaster)
	{
		if (streamNameAliasProvider instanceof IMediaStreamNameAliasProvider2)
		{
			return ((IMediaStreamNameAliasProvider2)streamNameAliasProvider).resolveStreamAlias(this, streamName, mediaCaster);
		}
		else
		{
			return streamNameAliasProvider.resolveStreamAlias(this, streamName);
		}
	}

	public boolean isValidateFMLEConnections()
	{
		return validateFMLEConnections;
	}

	public void setValidateFMLEConnections(boolean enable)
	{
		this.validateFMLEConnections = enable;
	}
	
	public LiveStreamTranscoderApplicationContext getTranscoderApplicationContext()
	{
		return this.transcoderApplicationContext;
	}

	public DvrApplicationContext getDvrApplicationContext()
	{
		return this.dvrApplicationContext;
	}

	/**
	 * Default answer while liveStreamDvrRecorderControl is this object: every stream is recorded.
	 */
	public boolean shouldDvrRecord(String streamName, IMediaStream stream)
	{
		return true;
	}

	public ILiveStreamDvrRecorderControl getLiveStreamDvrRecorderControl()
	{
		return liveStreamDvrRecorderControl;
	}

	public void setLiveStreamDvrRecorderControl(ILiveStreamDvrRecorderControl liveStreamDvrRecorderControl)
	{
		this.liveStreamDvrRecorderControl = liveStreamDvrRecorderControl;
	}

	public String getDvrRecorderList()
	{
		return dvrRecorderList;
	}

	/**
	 * Same parsing and checking as the other list setters, against the virtual host's DVR recorder
	 * definitions; containsDvrRecorder answers from the result.
	 */
	public void setDvrRecorderList(String dvrRecorderList)
	{
		this.dvrRecorderList = dvrRecorderList;
		String[] tokens = null;
		if (dvrRecorderList != null)
		{
			tokens = dvrRecorderList.replace("", "").replace("", "").split(FileChunk.substring(116 + 21, ""));
		}
		IVHost vhost = getVHost();
		DvrRecorderList dvrRecorderDefs = null;
		if (vhost != null)
			dvrRecorderDefs = vhost.getDvrRecorderList();
		if (tokens == null)
		{
			synchronized(this.dvrRecorders)
			{
				this.dvrRecorders.clear();
			}
			return;
		}
		synchronized(this.dvrRecorders)
		{
			this.dvrRecorders.clear();
			for(int i=0; i<tokens.length; i++)
			{
				String recorderName = tokens[i].trim();
				if (recorderName.length() > 0)
				{
					if ((dvrRecorderDefs != null) && !dvrRecorderDefs.containsDvrRecorderDef(recorderName))
					{
						WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(Base64.subSequence("", 163 / 41)+this.getApplication().getName()+""+this.getName()+FileChunk.substring(45 * 43, "")+recorderName);
					}
					this.dvrRecorders.add(recorderName);
				}
			}
		}
	}

	public void addDvrRecorderListener(ILiveStreamDvrRecorderActionNotify dvrRecorderListener)
	{
		synchronized(dvrRecorderListeners)
		{
			dvrRecorderListeners.add(dvrRecorderListener);
		}
	}

	public void removeDvrRecorderListener(ILiveStreamDvrRecorderActionNotify dvrRecorderListener)
	{
		synchronized(dvrRecorderListeners)
		{
			dvrRecorderListeners.remove(dvrRecorderListener);
		}
	}

	/**
	 * DVR recorder notices use the same copy-then-call pattern as the other listener sets.
	 */
	public void notifyLiveStreamDvrRecorderCreate(ILiveStreamDvrRecorder dvrRecorder, String streamName)
	{
		ArrayList<ILiveStreamDvrRecorderActionNotify> ml = null;
		synchronized(dvrRecorderListeners)
		{
			ml = new ArrayList<ILiveStreamDvrRecorderActionNotify>(dvrRecorderListeners);
		}

		for(ILiveStreamDvrRecorderActionNotify dvrRecorderListener : ml)
		{
			dvrRecorderListener.onLiveStreamDvrRecorderCreate(dvrRecorder, streamName);
		}
	}
	public void notifyLiveStreamDvrRecorderDestroy(ILiveStreamDvrRecorder dvrRecorder)
	{
		ArrayList<ILiveStreamDvrRecorderActionNotify> ml = null;
		synchronized(dvrRecorderListeners)
		{
			ml = new ArrayList<ILiveStreamDvrRecorderActionNotify>(dvrRecorderListeners);
		}

		for(ILiveStreamDvrRecorderActionNotify dvrRecorderListener : ml)
		{
			dvrRecorderListener.onLiveStreamDvrRecorderDestroy(dvrRecorder);
		}
	}

	public void notifyLiveStreamDvrRecorderInit(ILiveStreamDvrRecorder liveStreamDvrRecorder, String streamName)
	{
		ArrayList<ILiveStreamDvrRecorderActionNotify> ml = null;
		synchronized(dvrRecorderListeners)
		{
			ml = new ArrayList<ILiveStreamDvrRecorderActionNotify>(dvrRecorderListeners);
		}

		for(ILiveStreamDvrRecorderActionNotify dvrRecorderListener : ml)
		{
			dvrRecorderListener.onLiveStreamDvrRecorderInit(liveStreamDvrRecorder, streamName);
		}
	}

	public void addDvrStreamManagerListener(IDvrStreamManagerActionNotify dvrStreamManagerListener)
	{
		synchronized(dvrStreamManagerListeners)
		{
			dvrStreamManagerListeners.add(dvrStreamManagerListener);
		}
	}

	public void removeDvrStreamManagerListener(IDvrStreamManagerActionNotify dvrStreamManagerListener)
	{
		synchronized(dvrStreamManagerListeners)
		{
			dvrStreamManagerListeners.remove(dvrStreamManagerListener);
		}
	}

	/**
	 * Also reached from the packetizer notices when the packetizer is a DVR stream manager.
	 */
	public void notifyDvrStreamManagerCreate(IDvrStreamManager dvrStreamManager)
	{
		ArrayList<IDvrStreamManagerActionNotify> ml = null;
		synchronized(dvrStreamManagerListeners)
		{
			ml = new ArrayList<IDvrStreamManagerActionNotify>(dvrStreamManagerListeners);
		}

		for(IDvrStreamManagerActionNotify dvrStreamManagerListener : ml)
		{
			dvrStreamManagerListener.onDvrStreamManagerCreate(dvrStreamManager);
		}
	}

	public void notifyDvrStreamManagerInit(IDvrStreamManager dvrStreamManager)
	{
		ArrayList<IDvrStreamManagerActionNotify> ml = null;
		synchronized(dvrStreamManagerListeners)
		{
			ml = new ArrayList<IDvrStreamManagerActionNotify>(dvrStreamManagerListeners);
		}

		for(IDvrStreamManagerActionNotify dvrStreamManagerListener : ml)
		{
			dvrStreamManagerListener.onDvrStreamManagerInit(dvrStreamManager);
		}
	}

	public void notifyDvrStreamManagerDestroy(IDvrStreamManager dvrStreamManager)
	{
		ArrayList<IDvrStreamManagerActionNotify> ml = null;
		synchronized(dvrStreamManagerListeners)
		{
			ml = new ArrayList<IDvrStreamManagerActionNotify>(dvrStreamManagerListeners);
		}

		for(IDvrStreamManagerActionNotify dvrStreamManagerListener : ml)
		{
			dvrStreamManagerListener.onDvrStreamManagerDestroy(dvrStreamManager);
		}
	}

	/**
	 * Goes through the application to its virtual host, so with no virtual host this throws a
	 * NullPointerException.
	 */
	public int getMediaReaderContentType(String mediaReaderName)
	{
		return this.getApplication().getVHost().getMediaReaderContentType(mediaReaderName);
	}

	/**
	 * Returns null for a type of 9 or more; a negative type is not guarded and throws
	 * ArrayIndexOutOfBoundsException.
	 */
	public LicenseCounter getLicenseCounter(int type)
	{
		if (type < licenseCounters.length)
			return licenseCounters[type];
		else
			return null;
	}

	public IMediaListProvider getMediaListProvider()
	{
		return mediaListProvider;
	}

	public void setMediaListProvider(IMediaListProvider mediaListProvider)
	{
		this.mediaListProvider = mediaListProvider;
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
     * Installed on connectionCounter in the constructor. It XORs the given key in place, byte i
     * with the signature byte at (i + 3) mod the signature length, then hands the same array to
     * the owning Application's connection validator, so the caller's array comes back changed. The
     * application must be an Application, or the cast throws.
     */
    class ConnectionValidator implements IConnectionValidator
	{
		private ApplicationInstance appInstance = null;

		public ConnectionValidator(ApplicationInstance appInstance)
		{
			this.appInstance = appInstance;
		}

		public boolean validateConnection(ConnectionCounter counter, ConnectionHolder connectionHolder, byte[] key)
		{
			byte[] sb2 = null;
			Object sim = null;

			BigInteger sinfo_sim = (BigInteger)MediaStreamBase.sinfo.get(FileChunk.substring(-15 - -60, ""));
			sim = sinfo_sim.toByteArray();

			sb2 = (byte[])sim;
			for(int i=0;i<key.length; i++)
				key[i] ^= sb2[((i + 3) % sb2.length)];

			return ((Application)appInstance.application).getConnectionValidator().validateConnection(counter, connectionHolder, key);

		}
	}

	/**
	 * Given to every license counter in the constructor; it masks the key in place the same way
	 * and passes it to the Application's license validator.
	 */
	class LicenseValidator implements ILicenseValidator
	{
		private ApplicationInstance appInstance = null;

		public LicenseValidator(ApplicationInstance appInstance)
		{
			this.appInstance = appInstance;
		}

		public boolean validateLicense(LicenseCounter counter, LicenseHolder licenseHolder, byte[] key)
		{
			byte[] sb2 = null;
			Object sim = null;

			BigInteger sinfo_sim = (BigInteger)MediaStreamBase.sinfo.get(Base64.subSequence("", 51 * 45));
			sim = sinfo_sim.toByteArray();

			sb2 = (byte[])sim;
			for(int i=0;i<key.length; i++)
				key[i] ^= sb2[((i + 3) % sb2.length)];

			return ((Application)appInstance.application).getLicenseValidator().validateLicense(counter, licenseHolder, key);

		}
	}

	/**
	 * Registered on connectionCounter in the constructor; each event is routed to the per-type
	 * counter picked by the holder's connection type, which must lie in 0 to 5 or the lookup
	 * throws.
	 */
	class ConnectionNotifier implements IConnectionNotify
	{
		private ApplicationInstance appInstance = null;

		public ConnectionNotifier(ApplicationInstance appInstance)
		{
			this.appInstance = appInstance;
		}

		public void onAcceptConnection(ConnectionCounter counter, ConnectionHolder connectionHolder, Date timeStarted, long delay)
		{
			// Accepted connections raise the count for their type, with the start time and delay
			// passed along.
			connectionCounters[connectionHolder.getConnectionType()].incrementAccept(connectionHolder, timeStarted, delay);
		}


		public void onRejectConnection(ConnectionCounter counter, ConnectionHolder connectionHolder, int rejectReason, Date timeStarted, long delay)
		{
			connectionCounters[connectionHolder.getConnectionType()].incrementReject(connectionHolder, rejectReason, timeStarted, delay);
		}

		public void onDisconnect(ConnectionCounter counter, ConnectionHolder connectionHolder, boolean accepted, Date timeStarted, long duration)
		{
			// The accepted flag is passed on so the per-type counter knows whether the connection
			// being closed had been counted as accepted.
			connectionCounters[connectionHolder.getConnectionType()].decrement(connectionHolder, accepted, timeStarted, duration);
		}
	}

}
