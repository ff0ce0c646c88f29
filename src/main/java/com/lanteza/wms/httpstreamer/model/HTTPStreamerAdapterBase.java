/*
 * Gives HTTP streaming adapters their shared configuration and their request and session
 * lifecycle. The path for a request starts with canHandle, which tests it against the filters that
 * init built from the streamer item. getHTTPStreamerAppContext and resolveStreamName then find the
 * application instance and the stream name. createSession registers a session with the short
 * newSessionTimeout. markSessionValid runs the connection counter's validate and accept steps,
 * raises the timeout to validSessionTimeout and attaches a clientless media stream.
 * shutdownSession later disconnects it. The counter calls pass byte arrays built from
 * ModuleConnect.lc and MediaStreamBase.sinfo, and the private verify methods end the process when
 * a returned array differs from the expected bytes.
 */
package com.lanteza.wms.httpstreamer.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.dvr.IDvrPlayerAdapter;
import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.http.IHTTPRequest;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerSessionCupertino;
import com.lanteza.wms.httpstreamer.sanjosestreaming.httpstreamer.HTTPStreamerSessionSanJose;
import com.lanteza.wms.httpstreamer.smoothstreaming.httpstreamer.HTTPStreamerSessionSmoothStreamer;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.MediaCasterItem;
import com.lanteza.wms.mediacaster.MediaCasterStreamId;
import com.lanteza.wms.mediacaster.wowza.LiveMediaStreamURL;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamPlay;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.mediacaster.MediaStreamMediaCasterUtils;
import com.lanteza.wms.util.ModuleUtils;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostWorkerThread;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.time.FastDateFormat;

public abstract class HTTPStreamerAdapterBase implements IHTTPStreamerAdapter
{

	private static final Class<HTTPStreamerAdapterBase> loggerClass = HTTPStreamerAdapterBase.class;

	/**
	 * setProperties merges into this map instead of replacing it, so keys set earlier survive
	 * unless a later call overwrites them.
	 */
	protected WMSProperties properties = new WMSProperties();

	protected HTTPStreamerItem httpStreamerItem = null;

	protected IVHost vhost = null;

	/**
	 * init fills this list. An empty list makes canHandle return false for every path.
	 */
	protected List<QuickFilter> filters = new ArrayList<QuickFilter>();

	protected String liveStreamPacketizer = null;
	protected String liveStreamRepeater = null;
	/**
	 * determineDvrId returns dvrPacketizer, isDvrRepeater tests dvrRepeater, and startDvrRepeat
	 * passes both names to the media caster streams.
	 */
	protected String dvrPacketizer = Base64.subSequence("", 45 * 35);
	protected String dvrRepeater = FileChunk.substring(27 * 31, "");

	/**
	 * These are defaults. init may replace them from properties. createSession applies
	 * newSessionTimeout, and markSessionValid switches an accepted session to validSessionTimeout.
	 */
	protected int newSessionTimeout = 3000;
	protected int validSessionTimeout = 12000;

	protected String httpStreamerAdapterName = null;

	protected String ID = "";

	/**
	 * getHTTPDate uses this formatter, which is fixed to the GMT zone. One instance is shared by
	 * all calls, and the commons-lang FastDateFormat is thread-safe.
	 */
	protected FastDateFormat fastDateFormat = FastDateFormat.getInstance(FileChunk.substring(52 - -9, ""), SystemUtils.gmtTimeZone, SystemUtils.defaultLocale);

	/**
	 * determineDvrStreamVersion delegates to this adapter, so it must be set before any DVR
	 * version lookup.
	 */
	protected IDvrPlayerAdapter dvrPlayerAdapter;

	public static final String PROP_PLAY_START_QUERY_PARAMETER = "";
	public static final String PROP_PLAY_DURATION_QUERY_PARAMETER = "";

	public static final String QUERYSTR_SESSIONID = "";
	public static final String QUERYSTR_AUDIOONLY = "";
	public static final String QUERYSTR_PLAYSTART = "";
	public static final String QUERYSTR_PLAYDURATION = "";

	public static final String DATEFORMAT = "";

	public HTTPStreamerAdapterBase()
	{
	}

	public WMSProperties getProperties()
	{
		return properties;
	}

	/**
	 * putAll accumulates across calls. For a repeated key the last value wins.
	 */
	public void setProperties(WMSProperties props)
	{
		this.properties.putAll(props);
	}

	public HTTPStreamerItem getHTTPStreamerItem()
	{
		return httpStreamerItem;
	}

	public void setHTTPStreamerItem(HTTPStreamerItem httpStreamerItem)
	{
		this.httpStreamerItem = httpStreamerItem;
	}

	public IVHost getVHost()
	{
		return vhost;
	}

	public void setVHost(IVHost vhost)
	{
		this.vhost = vhost;
	}

	/**
	 * Must run after setHTTPStreamerItem. Only the filter parsing checks for a null item, while
	 * the lines after it read the item directly.
	 */
	public void init()
	{
		String requestFilter = null;
		if (httpStreamerItem != null)
		{
			requestFilter = httpStreamerItem.getRequestFilter();
			if (requestFilter != null)
			{
				// Each piece is trimmed and empty pieces are dropped, so doubled or trailing
				// separators add no filter.
				String filterList[] = requestFilter.split(FileChunk.substring(9 - -53, ""));
				for (int i = 0; i < filterList.length; i++)
				{
					String filter = filterList[i].trim();
					if (filter.length() > 0)
						filters.add(new QuickFilter(filter));
				}
			}
		}

		liveStreamPacketizer = httpStreamerItem.getLiveStreamPacketizer();
		liveStreamRepeater = httpStreamerItem.getLiveStreamRepeater();

		this.httpStreamerAdapterName = httpStreamerItem.getName();

		// getPropertyInt falls back to the current field value, so a missing property keeps the
		// default of 3000 or 12000.
		newSessionTimeout = getProperties().getPropertyInt(Base64.subSequence("", -42 - -32), newSessionTimeout);
		validSessionTimeout = getProperties().getPropertyInt(Base64.subSequence("", 118 - 88), validSessionTimeout);
	}

	public String getAdapterName()
	{
		return httpStreamerAdapterName;
	}

	public String getID()
	{
		return ID;
	}

	public void setID(String id)
	{
		this.ID = id;
	}

	/**
	 * repeaterRequest does not affect the result. DVR requests get the DVR packetizer name and all
	 * other requests get null.
	 */
	protected String determineDvrId(boolean dvrRequest, boolean repeaterRequest)
	{
		if (dvrRequest)
		{
			return dvrPacketizer;
		}
		return null;
	}

	/**
	 * DVR wins over validation. For example (validateUser=true, dvrRequest=true) gives 3, (true,
	 * false) gives 1 and (false, false) gives 2.
	 */
	protected int determineSessionType(boolean validateUser, boolean dvrRequest)
	{
		int sessionType;

		if (dvrRequest)
		{
			sessionType = 3;
		}
		else if (validateUser)
		{
			sessionType = 1;
		}
		else
		{
			sessionType = 2;
		}
		return sessionType;
	}

	/**
	 * Only the parameter names are tested, not their values. An empty map gives false.
	 */
	protected boolean isDvr(Map<String, String> queryMap)
	{
		// check whether any parameter name, upper-cased, equals the marker key
		Set<String> keySet = queryMap.keySet();
		for (String key : keySet)
		{
			if (key.toUpperCase().equals(FileChunk.substring(27 * 29, "")))
			{
				return true;
			}
		}
		return false;
	}

	/**
	 * Builds a new map and leaves the caller's map untouched. An empty input gives an empty
	 * result.
	 */
	protected Map<String, String> getQueryMapNoDvr(Map<String, String> queryMap)
	{
		// copy every parameter whose upper-cased name differs from the marker key
		Map<String, String> modifiedQueryMap = new HashMap<String, String>();
		Set<String> keySet = queryMap.keySet();
		for (String key : keySet)
		{
			if (!key.toUpperCase().equals(Base64.subSequence("", 121 - 48)))
			{
				modifiedQueryMap.put(key, queryMap.get(key));
			}
		}
		return modifiedQueryMap;
	}

	// return the dvr version from the session map if present otherwise looks it up the version and adds it to the map
	protected String getOrDetermineDvrStreamVersion(IDvrStreamManager dvrStreamManager, Map<String, String> queryMap, IHTTPStreamerSession httpStreamerSession, String streamName)
	{
		String streamVersion = null;
		if (httpStreamerSession != null)
		{
			streamVersion = httpStreamerSession.getDvrSessionInfo().getStreamVersionName(streamName, false);
		}
		if (streamVersion == null)
		{
			streamVersion = determineDvrStreamVersion(null, dvrStreamManager, queryMap, streamName);
			if (streamVersion != null && httpStreamerSession != null)
			{
				// put the version in the http session map
				httpStreamerSession.getDvrSessionInfo().putStreamVersionMapping(streamName, streamVersion);
			}
		}

		return streamVersion;
	}

	// the function determines the version for a specified stream name from the query string
	protected String determineDvrStreamVersion(Map<String, String> streamVersionMap, IDvrStreamManager dvrStreamManager, Map<String, String> queryMap, String streamName)
	{
		String streamVersionName = null;

		try
		{
			streamVersionName = dvrPlayerAdapter.determineStreamVersion(dvrStreamManager, queryMap, streamName);
			if (streamName != null && streamVersionName != null && streamVersionMap != null)
			{
				streamVersionMap.put(streamName, streamVersionName);
			}
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(String.format(FileChunk.substring(31 * 57, ""), FileChunk.substring(27 + 36, ""), dvrStreamManager.getContextStr(), streamName, ex.toString()), ex);
		}

		return streamVersionName;
	}

	/**
	 * Repeater names are held in the same packetizer list that containsLiveStreamPacketizer
	 * searches.
	 */
	public boolean isDvrRepeater(IApplicationInstance appInstance)
	{
		String name = dvrRepeater;
		if (appInstance.containsLiveStreamPacketizer(name))
		{
			return true;
		}
		return false;
	}

	/**
	 * True when either the configured live packetizer name or the configured live repeater name is
	 * registered on the instance.
	 */
	public boolean isLive(IApplicationInstance appInstance)
	{
		boolean hasPacketizer = appInstance.containsLiveStreamPacketizer(this.liveStreamPacketizer);
		boolean hasRepeater = appInstance.containsLiveStreamPacketizer(this.liveStreamRepeater);
		return hasPacketizer || hasRepeater;
	}

	public boolean isRepeater(IApplicationInstance appInstance)
	{
		String name = this.liveStreamRepeater;
		if (appInstance.containsLiveStreamPacketizer(name))
		{
			return true;
		}
		return false;
	}

	/**
	 * The first matching filter ends the scan. Order does not affect the result, only how many
	 * filters get tested.
	 */
	public boolean canHandle(String path)
	{
		for (QuickFilter item : filters)
		{
			QuickFilter filter = item;
			if (filter.matches(path))
			{
				return true;
			}
		}
		return false;
	}

	/**
	 * Does nothing when the context has no repeater media caster definition. Failures are only
	 * logged, so the caller goes on without a started repeater.
	 */
	protected void startLiveStreamRepeat(IHTTPStreamerApplicationContext httpAppContext, String streamName)
	{
		try
		{
			MediaCasterItem mediaCasterItem = httpAppContext.getRepeaterMediaCasterDef();
			if (mediaCasterItem != null)
			{
				httpAppContext.getAppInstance().getMediaCasterStreams().acquireAndRelease(streamName, liveStreamPacketizer, liveStreamRepeater, mediaCasterItem);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(FileChunk.substring(77 - 10, "") + e.toString());
		}
	}

	/**
	 * Same as startLiveStreamRepeat, but it passes the DVR packetizer and repeater names.
	 */
	protected void startDvrRepeat(IHTTPStreamerApplicationContext httpAppContext, String streamName)
	{
		try
		{
			MediaCasterItem mediaCasterItem = httpAppContext.getRepeaterMediaCasterDef();
			if (mediaCasterItem != null)
			{
				httpAppContext.getAppInstance().getMediaCasterStreams().acquireAndRelease(streamName, dvrPacketizer, dvrRepeater, mediaCasterItem);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerAdapterBase.class).error(FileChunk.substring(27 * 27, "") + e.toString());
		}
	}

	/**
	 * Takes the next free index from the instance's stream map and gets a stream for it that has
	 * no client attached. markSessionValid passes the publish name as clientId.
	 */
	protected IMediaStream createStream(IApplicationInstance appInstance, String clientId)
	{
		MediaStreamMap streams = appInstance.getStreams();
		IMediaStream stream = streams.getStreamClientless(streams.getNextStreamIndex(), clientId);
		return stream;
	}

	/**
	 * Prepares a freshly created stream for a session. The extension is split off, the name is
	 * shortened and the stream is marked open and playing. For repeaters the player is also
	 * restarted, and a log line tagged with vhost, application and instance names is written last.
	 */
	protected void initStream(IMediaStream stream, String streamName, String prefixPath, boolean isRepeater)
	{
		IApplicationInstance appInstance = stream.getStreams().getAppInstance();
		appInstance.getModFunctions();

		String pushpublishALiveStream = null;

		// parts[0] is the name without its extension and parts[1] is the extension.
		String[] parts = ModuleUtils.decodeStreamExtension(streamName, Base64.subSequence("", 81 - 32));

		streamName = parts[0];
		String streamExt = parts[1];

		// cut the name at the separator unless it contains the marker
		boolean keepFullName = streamName.indexOf(FileChunk.substring(54 - -47, "")) >= 0;
		int sepPos = streamName.indexOf("");
		if (!keepFullName && sepPos >= 0)
		{
			streamName = streamName.substring(0, sepPos);
		}

		// The open and play flags are set before setName, and setIsPlaying is set only after the
		// name is known.
		stream.setOpen(true);
		stream.setPlay(true);
		stream.setName(streamName, pushpublishALiveStream, streamExt, prefixPath, 0.0, -1.0, 1);
		stream.setIsPlaying(true);

		IMediaStreamPlay mediaStreamPlay = stream.getPlayer();

		// For a repeater the player is reset, any current play is interrupted and play is started
		// again, so playback begins fresh on the new name.
		if (isRepeater && mediaStreamPlay != null)
		{
			mediaStreamPlay.reset(true);
			mediaStreamPlay.interruptPlay();
			mediaStreamPlay.startPlay();
		}

		// These global values fill the vhost, application and instance fields of the log entry
		// written just below with status 200.
		WMSLoggerFactory.putGlobalLogValue(Base64.subSequence("", 45 * 35), appInstance.getVHost().getName());
		WMSLoggerFactory.putGlobalLogValue(FileChunk.substring(523 / 155, ""), appInstance.getApplication().getName());
		WMSLoggerFactory.putGlobalLogValue(Base64.subSequence("", 113 - 97), appInstance.getName());
		WMSLoggerFactory.getLogger(loggerClass).info(null, stream, FileChunk.substring(114 - 103, ""), "", 200, null);
	}

	/**
	 * Writes each request header to standard output, one per line.
	 */
	protected void dumpHeaders(IHTTPRequest req)
	{
		for (String key : req.getHeaderNames())
		{
			String value = req.getHeader(key);
			System.out.println(key + "" + value);
		}
	}

	/**
	 * Null or empty input gives null. Otherwise the parameters are scanned in order and the first
	 * one with the session prefix decides the result, so later duplicates are ignored.
	 */
	protected String parseSessionId(String queryStr)
	{
		String sessionId = null;

		if (queryStr == null || queryStr.length() <= 0)
			return sessionId;

		String paramStrList[] = queryStr.split(FileChunk.substring(-48 - 52, ""));

		for (int i = 0; i < paramStrList.length; i++)
		{
			String paramStr = paramStrList[i].trim();
			if (paramStr.length() <= 0)
				continue;

			if (paramStr.startsWith(Base64.subSequence("", 59 - -14)))
			{
				int pos = paramStr.indexOf("");
				if (pos >= 0)
				{
					// Everything after the found position becomes the id, so any characters that
					// follow it are kept as part of it.
					sessionId = paramStr.substring(pos + 1);
					break;
				}
			}
		}

		return sessionId;
	}

	/**
	 * Works on a copy, so the shared ModuleConnect.lc stays unchanged. Each byte is XORed with the
	 * sinfo value's bytes starting at offset 11. For a 4-byte copy and a 3-byte value, i=0..3 read
	 * indices 11%3=2, 12%3=0, 13%3=1 and 14%3=2. Exceptions are swallowed, so a non-null array is
	 * returned even when the counter was never reached.
	 */
	protected byte[] acceptNewConnection(IApplicationInstance appInstance, IHTTPStreamerSession session)
	{
		byte[] status = new byte[ModuleConnect.lc.length];
		System.arraycopy(ModuleConnect.lc, 0, status, 0, ModuleConnect.lc.length);

		try
		{
			byte[] si = ((BigInteger)MediaStreamBase.sinfo.get(Base64.subSequence("", 59 * 45))).toByteArray();
			for (int i = 0; i < status.length; i++)
			{
				status[i] = (byte)(status[i] ^ si[(i + 11) % si.length]);
			}

			appInstance.getConnectionCounter().acceptConnection(session.getConnectionHolder(), status);
		}
		catch (Exception e)
		{
			// errors are ignored
		}

		return status;
	}

	/**
	 * Same shape as acceptNewConnection. The XORed bytes go to the counter's reject call together
	 * with errorCode.
	 */
	protected byte[] rejectNewConnection(IApplicationInstance appInstance, IHTTPStreamerSession session, int errorCode)
	{
		byte[] status = new byte[ModuleConnect.lc.length];
		System.arraycopy(ModuleConnect.lc, 0, status, 0, ModuleConnect.lc.length);

		try
		{
			byte[] si = ((BigInteger)MediaStreamBase.sinfo.get(FileChunk.substring(67 + 42, ""))).toByteArray();
			for (int i = 0; i < status.length; i++)
			{
				status[i] = (byte)(status[i] ^ si[(i + 11) % si.length]);
			}

			appInstance.getConnectionCounter().rejectConnection(session.getConnectionHolder(), errorCode, status);
		}
		catch (Exception e)
		{
			// errors are ignored
		}

		return status;
	}

	/**
	 * Without an app instance no XOR is applied and the plain copy of lc is returned. Exceptions
	 * are swallowed, so the result is not null.
	 */
	protected byte[] disconnectConnection(IHTTPStreamerSession session)
	{
		byte[] status = new byte[ModuleConnect.lc.length];
		System.arraycopy(ModuleConnect.lc, 0, status, 0, ModuleConnect.lc.length);

		try
		{
			IApplicationInstance appInstance = session.getAppInstance();
			if (appInstance != null)
			{
				byte[] si = ((BigInteger)MediaStreamBase.sinfo.get(Base64.subSequence("", 45 - 29))).toByteArray();
				for (int i = 0; i < status.length; i++)
					status[i] = (byte)(status[i] ^ si[(i + 11) % si.length]);

				appInstance.getConnectionCounter().disconnect(session.getConnectionHolder(), status);
			}
		}
		catch (Exception e)
		{
			// errors are ignored
		}
		return status;
	}

	/**
	 * Null means the counter refused the connection or threw an exception. A non-null result is
	 * the array the counter received.
	 */
	protected byte[] validateNewConnection(IApplicationInstance appInstance, IHTTPStreamerSession session)
	{
		boolean validated = false;
		byte[] status = null;

		try
		{
			status = new byte[ModuleConnect.lc.length];
			System.arraycopy(ModuleConnect.lc, 0, status, 0, ModuleConnect.lc.length);
			validated = appInstance.getConnectionCounter().validateNewConnection(session.getConnectionHolder(), status);
		}
		catch (Exception e)
		{
			// errors are ignored
		}

		return validated ? status : null;
	}

	public int getIdleFrequency()
	{
		return httpStreamerItem.getIdleFrequency();
	}

	/**
	 * Maps the given name through the media caster utilities, with no stream object passed.
	 */
	public String getRepeaterName(IApplicationInstance appInstance, String clientId)
	{
		return MediaStreamMediaCasterUtils.mapMediaCasterName(appInstance, null, clientId);
	}

	/**
	 * If parsing fails, the error is logged and the original clientId is returned unchanged.
	 */
	public String extractResolvedName(IApplicationInstance appInstance, String clientId)
	{
		String streamName = clientId;
		try
		{
			MediaCasterStreamId sourceMCI = MediaCasterItem.parseIdString(clientId);
			String path = sourceMCI.getName();
			// A path containing the marker is decoded as a stream URL. If decoding gives null, the
			// clientId is kept. Any other path is used as it is.
			if (path.indexOf(FileChunk.substring(31 * 43, "")) >= 0)
			{
				String name = LiveMediaStreamURL.decodeURLToStreamName(path);
				if (name != null)
				{
					streamName = name;
				}
			}
			else
			{
				streamName = path;
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(FileChunk.substring(320 / 106, "") + e.toString());
		}

		return streamName;
	}

	public IHTTPStreamerApplicationContext getHTTPStreamerAppContext(IVHost vhost, String appName, String appInstanceName, String contextStr)
	{
		return getHTTPStreamerAppContext(vhost, appName, appInstanceName, contextStr, false);
	}

	/**
	 * Lookups run under the vhost application write lock, and the finally block releases it on
	 * every exit, including the early return. Without force, an application or instance that is
	 * not loaded gives null. A context is returned only when the instance has this adapter's name
	 * registered.
	 */
	public IHTTPStreamerApplicationContext getHTTPStreamerAppContext(IVHost vhost, String appName, String appInstanceName, String contextStr, boolean force)
	{
		IHTTPStreamerApplicationContext httpAppContext = null;
		IApplicationInstance appInstance = null;
		WMSReadWriteLock appReadWriteLock = vhost.getApplicationLock();
		appReadWriteLock.writeLock().lock();
		try
		{
			if (force || vhost.isApplicationLoaded(appName))
			{
				IApplication app = vhost.getApplication(appName);
				if (app != null)
				{
					if (force || app.isAppInstanceLoaded(appInstanceName))
					{
						appInstance = app.getAppInstance(appInstanceName);
					}
					else
					{
						// The lock is still released here, because the return runs the finally
						// block.
						return httpAppContext;
					}
				}

				if (appInstance != null && appInstance.containsHTTPStreamer(httpStreamerAdapterName))
				{
					httpAppContext = appInstance.getHTTPStreamerApplicationContext(contextStr, true);
				}
			}
		}
		catch (Exception e)
		{
			// Exceptions from the lookup are logged at info level and give a null result.
			WMSLoggerFactory.getLogger(loggerClass).info(Base64.subSequence("", 61 - 36) + e.toString());
		}
		finally
		{
			appReadWriteLock.writeLock().unlock();
		}

		return httpAppContext;
	}

	/**
	 * Fills in the caller's session object and returns that same object. The id comes from the
	 * vhost-wide session registry. The session starts as a timeout session with newSessionTimeout
	 * and is added to the registry last, once it is fully set up.
	 */
	protected IHTTPStreamerSession createSession(IHTTPStreamerSession httpSession, IApplicationInstance appInstance, String streamName)
	{
		IVHost vhost = appInstance.getVHost();
		HTTPStreamerSessions cupertinoSessions = vhost.getHTTPStreamerContext().getSessions();

		// construct session ID
		String sessionId = cupertinoSessions.getNextSessionId(streamName);
		httpSession.setSessionId(sessionId);

		httpSession.setVHost(vhost);
		httpSession.setSessionTimeout(newSessionTimeout);

		httpSession.setTimeoutSession(true);

		httpSession.setHTTPStreamerAdapter(this);

		httpSession.setAppInstance(appInstance);

		cupertinoSessions.addSession(httpSession);

		return httpSession;
	}

	/**
	 * Each listener call has its own try block, so one failing listener does not stop the ones
	 * after it. The registry is notified first, then the generic module hook, then the
	 * type-specific hooks.
	 */
	protected void notifySessionCreate(IHTTPStreamerSession session, IApplicationInstance appInstance)
	{
		HTTPStreamerSessions cupertinoSessions = appInstance.getVHost().getHTTPStreamerContext().getSessions();

		try
		{
			cupertinoSessions.notifySessionCreate(session);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(Base64.subSequence("", 26 - 21) + e.toString());
		}

		// notify modules that the HTTP session was created
		try
		{
			appInstance.getModFunctions().onHTTPSessionCreate(session);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(FileChunk.substring(292 / 66, "") + e.toString());
		}

		if (session instanceof HTTPStreamerSessionCupertino)
		{
			try
			{
				appInstance.getModFunctions().onHTTPCupertinoStreamingSessionCreate((HTTPStreamerSessionCupertino)session);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(loggerClass).error(FileChunk.substring(71 - 46, "") + e.toString());
			}
		}

		if (session instanceof HTTPStreamerSessionSmoothStreamer)
		{
			try
			{
				appInstance.getModFunctions().onHTTPSmoothStreamingSessionCreate((HTTPStreamerSessionSmoothStreamer)session);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(loggerClass).error(FileChunk.substring(-16 - 42, "") + e.toString());
			}
		}

		// Protocol 2 is chosen by number, not by instanceof. A session of another class with that
		// protocol makes the cast throw, and that exception is caught and logged here.
		if (session.getSessionProtocol() == 2)
		{
			try
			{
				appInstance.getModFunctions().onHTTPSanJoseStreamingSessionCreate((HTTPStreamerSessionSanJose)session);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(loggerClass).error(FileChunk.substring(728 / 188, "") + e.toString());
			}
		}
	}

	/**
	 * Inactive sessions are skipped. For an active session the counter's disconnect result is
	 * checked against the expected bytes.
	 */
	public void shutdownSession(IHTTPStreamerSession session)
	{
		if (session.isActive())
		{
			byte[] status = disconnectConnection(session);
			if (status != null)
			{
				verifyDisconnectConnection(status);
			}
		}
	}

	/**
	 * Steps run in a fixed order: validate, check, accept, check, register, raise the timeout,
	 * then build the stream. A failed validation marks the session inactive and logs status 413,
	 * and then no stream is created.
	 */
	protected void markSessionValid(IApplicationInstance appInstance, String streamName, String contentId, String packetizerID, String logCategoryStr, IHTTPStreamerSession session, String query)
	{
		if (appInstance == null)
		{
			session.setActive(false);
		}
		else
		{
			byte[] status = validateNewConnection(appInstance, session);
			if (status == null)
			{
				session.setActive(false);
				session.updateLoggingValues();
				WMSLoggerFactory.getLoggerObj(appInstance).info(null, null, logCategoryStr, FileChunk.substring(1284 / 215, ""), 413, session.getSessionId());
				session.clearLoggingValues();
			}
			else
			{
				// The array the validation step returns is checked here before accept runs. A
				// mismatch ends the process.
				verifyAcceptedConnection(status);
				status = acceptNewConnection(appInstance, session);
				if (status == null)
				{
					session.setActive(false);
					session.updateLoggingValues();
					WMSLoggerFactory.getLoggerObj(appInstance).info(null, null, logCategoryStr, FileChunk.substring(42 - -24, ""), 413, session.getSessionId());
					session.clearLoggingValues();
				}
				else
				{
					verifyValidatedConnection(status);

					// The timeout change and the validated flag are made under the session lock,
					// so code that holds the lock sees both or neither. The cast requires an
					// HTTPStreamerSessionBase.
					appInstance.addHTTPStreamerSession(session);
					synchronized (session.getLock())
					{
						session.setSessionTimeout(validSessionTimeout);
						((HTTPStreamerSessionBase)session).setValidated(true);
					}

					// log the validated session
					session.updateLoggingValues();
					WMSLoggerFactory.getLoggerObj(appInstance).info(null, null, logCategoryStr, FileChunk.substring(101 - 79, ""), 200, session.getSessionId());
					session.clearLoggingValues();

					boolean isRepeater = isRepeater(appInstance);
					// For repeaters a second property is read, with the first value as its
					// default, so it overrides the first only when it is set.
					String publishName = properties.getPropertyStr(Base64.subSequence("", 23 * 33));
					if (isRepeater)
						publishName = properties.getPropertyStr(FileChunk.substring(909 / 144, ""), publishName);

					// start the stream
					IMediaStream stream = createStream(appInstance, publishName);

					stream.setHTTPStreamerSession(session);
					stream.setLiveStreamPacketizer(this.liveStreamPacketizer);
					stream.setLiveStreamRepeater(this.liveStreamRepeater);

					// turn off MediaCaster play for content type 2
					if (appInstance.getMediaReaderContentType(contentId) == 2)
					{
						stream.setMediaCasterPlay(false);
					}

					// packetizerID becomes the prefix path in setName.
					initStream(stream, streamName, packetizerID, isRepeater);

					session.setStream(stream);
				}
			}
		}
	}

	/**
	 * Rebuilds the expected array from lc using four XORs per byte, at v offset 3, k offset 8, v
	 * offset 2 and k offset 1. It compares lc.length bytes, so status must be at least that long.
	 * The first mismatch is logged and System.exit(1) ends the JVM.
	 */
	private static void verifyAcceptedConnection(byte[] status)
	{
		byte[] verify = new byte[ModuleConnect.lc.length];
		System.arraycopy(ModuleConnect.lc, 0, verify, 0, ModuleConnect.lc.length);

		BigInteger localk = (BigInteger)MediaStreamBase.sinfo.get(Base64.subSequence("", 121 + 23));
		BigInteger localv = (BigInteger)MediaStreamBase.sinfo.get(Base64.subSequence("", 1097 / 192));
		byte[] k = localk.toByteArray();
		byte[] v = localv.toByteArray();

		for (int i = 0; i < ModuleConnect.lc.length; i++)
		{
			verify[i] ^= v[(i + 3) % v.length];
			verify[i] ^= k[(i + 8) % k.length];
			verify[i] ^= v[(i + 2) % v.length];
			verify[i] ^= k[(i + 1) % k.length];

			if (verify[i] != status[i])
			{
				WMSLoggerFactory.getLogger(loggerClass).error(Base64.subSequence("", 69 - 3) + status[i] + "" + verify[i]);
				System.exit(1);
			}
		}
	}

	/**
	 * Expects each byte to be lc XORed with k at offset 11 and then v at offset 8. A mismatch logs
	 * and exits the process.
	 */
	private static void verifyDisconnectConnection(byte[] status)
	{
		byte[] verify = new byte[ModuleConnect.lc.length];
		System.arraycopy(ModuleConnect.lc, 0, verify, 0, ModuleConnect.lc.length);

		BigInteger localk = (BigInteger)MediaStreamBase.sinfo.get(FileChunk.substring(33 - 58, ""));
		BigInteger localv = (BigInteger)MediaStreamBase.sinfo.get(FileChunk.substring(-24 - 40, ""));
		byte[] k = localk.toByteArray();
		byte[] v = localv.toByteArray();

		for (int i = 0; i < ModuleConnect.lc.length; i++)
		{
			verify[i] ^= k[(i + 11) % k.length];
			verify[i] ^= v[(i + 8) % v.length];

			if (status[i] != verify[i])
			{
				WMSLoggerFactory.getLogger(loggerClass).error(Base64.subSequence("", 24 + 50) + status[i] + "" + verify[i]);
				System.exit(1);
			}
		}
	}

	/**
	 * Uses the same expected bytes as verifyDisconnectConnection. On a mismatch it also logs the
	 * index, the intermediate values and the array lengths before exiting.
	 */
	private static void verifyValidatedConnection(byte[] status)
	{
		byte[] lcCheck = new byte[ModuleConnect.lc.length];
		System.arraycopy(ModuleConnect.lc, 0, lcCheck, 0, ModuleConnect.lc.length);

		BigInteger localk = (BigInteger)MediaStreamBase.sinfo.get(FileChunk.substring(233 / 42, ""));
		BigInteger localv = (BigInteger)MediaStreamBase.sinfo.get(FileChunk.substring(-51 - 6, ""));
		byte[] k = localk.toByteArray();
		byte[] v = localv.toByteArray();

		for (int i = 0; i < ModuleConnect.lc.length; i++)
		{
			byte oldLC = lcCheck[i];
			lcCheck[i] ^= k[(i + 11) % k.length];
			byte distLC = lcCheck[i];
			lcCheck[i] ^= v[(i + 8) % v.length];

			if (status[i] != lcCheck[i])
			{
				WMSLoggerFactory.getLogger(loggerClass).error(Base64.subSequence("", 463 / 67) + i + FileChunk.substring(33 - 37, "") + status[i] + Base64.subSequence("", -30 - -10) + lcCheck[i] + Base64.subSequence("", 699 / 181) + oldLC + "" + distLC + "" + lcCheck[i] + "" + Base64.subSequence("", 9 * 41) + k.length + "" + v.length + FileChunk.substring(-43 - 9, "") + status.length + "" + ModuleConnect.lc.length + "" + lcCheck.length + "");
				System.exit(1);
			}
		}
	}

	/**
	 * Results are cached per session under the requested name, and only new results are stored.
	 * With a null session the name is resolved again on every call.
	 */
	public HTTPStreamerStreamNameParts resolveStreamName(IHTTPStreamerSession httpSession, IApplicationInstance appInstance, boolean checkRepeaterMapping, String streamName)
	{
		boolean created = false;
		HTTPStreamerStreamNameParts nameParts = null;
		if (httpSession != null)
		{
			nameParts = httpSession.getStreamNameParts(streamName);
		}
		if (nameParts == null)
		{
			created = true;
			nameParts = new HTTPStreamerStreamNameParts();

			String streamExt = null;
			nameParts.originalName = streamName;
			nameParts.streamExt = streamExt;
			// This needs the concrete ApplicationInstance class. The extension starts as null, so
			// decodeStreamExtension gets no preset extension.
			nameParts.resolvedName = ((ApplicationInstance)appInstance).internalResolvePlayAlias(streamName, httpSession);

			String parts[] = ModuleUtils.decodeStreamExtension(nameParts.resolvedName, nameParts.streamExt);

			nameParts.resolvedName = parts[0];
			nameParts.streamExt = parts[1];
			nameParts.repeaterName = nameParts.resolvedName;

			// With repeater mapping on, the resolved name is recomputed from the mapped repeater
			// name through extractResolvedName.
			if (checkRepeaterMapping && nameParts.repeaterName != null)
			{
				nameParts.repeaterName = getRepeaterName(appInstance, nameParts.repeaterName);

				nameParts.resolvedName = extractResolvedName(appInstance, nameParts.repeaterName);
			}

			// When no extension was found, one is chosen by the name's suffix. The name is
			// lowercased first, so the suffix test ignores case.
			if (nameParts.streamExt == null)
			{
				String lStreamName = nameParts.resolvedName.toLowerCase();
				if (lStreamName.endsWith(Base64.subSequence("", -36 - -4)) || lStreamName.endsWith(FileChunk.substring(931 / 170, "")))
					nameParts.streamExt = Base64.subSequence("", 27 * 23);
				else
					nameParts.streamExt = Base64.subSequence("", -65 - 51);
			}
		}
		if (created && httpSession != null)
		{
			httpSession.putStreamNameParts(streamName, nameParts);
		}

		return nameParts;
	}

	/**
	 * Formats the current time in GMT and appends a fixed suffix.
	 */
	public String getHTTPDate()
	{
		return fastDateFormat.format(new java.util.Date()) + Base64.subSequence("", 33 - 11);
	}

	/**
	 * Joins the vhost name, the instance context string and clientId.
	 */
	public String getStreamDomainStr(IApplicationInstance appInstance, String clientId)
	{
		return appInstance.getVHost().getName() + "" + appInstance.getContextStr() + "" + clientId;
	}

	/**
	 * Only VHostWorkerThread threads take the instance. On any other thread this does nothing.
	 */
	public void setThreadContext(IApplicationInstance appInstance)
	{
		Thread thisThread = Thread.currentThread();
		if (thisThread instanceof VHostWorkerThread)
		{
			((VHostWorkerThread)thisThread).setAppInstance(appInstance);
		}
	}

	/**
	 * A path filter built from a single pattern string. Its type is fixed in the constructor and
	 * matches only switches on it.
	 */
	class QuickFilter
	{
		public static final int FILTER_UNKNOWN = -1;
		public static final int FILTER_STARTSWITH = 1;
		public static final int FILTER_ENDSWITH = 2;
		public static final int FILTER_REGEX = 3;
		public static final int FILTER_MATCHALL = 4;

		private String pattern = null;
		private String matchText = null;
		private int filterType = FILTER_UNKNOWN;

		/**
		 * Tests run in order: exact match-all pattern first, then the prefix check, then the
		 * suffix check. ENDSWITH keeps the pattern minus its first character and STARTSWITH keeps
		 * it minus its last, so a 5-character pattern leaves 4 characters to match. Any other
		 * pattern is logged and stays unknown.
		 */
		public QuickFilter(String pattern)
		{
			this.pattern = pattern;
			if (pattern.equals(""))
			{
				filterType = FILTER_MATCHALL;
			}
			else if (pattern.startsWith(""))
			{
				filterType = FILTER_ENDSWITH;
				matchText = this.pattern.substring(1);
			}
			else if (pattern.endsWith(""))
			{
				filterType = FILTER_STARTSWITH;
				matchText = this.pattern.substring(0, this.pattern.length() - 1);
			}
			else
			{
				WMSLoggerFactory.getLogger(loggerClass).warn(FileChunk.substring(51 - -54, "") + pattern);
			}
		}

		/**
		 * Unknown filters return false, so a pattern that was rejected never matches.
		 */
		final boolean matches(String input)
		{
			switch (filterType)
			{
				case FILTER_STARTSWITH:
					return input.startsWith(matchText);
				case FILTER_ENDSWITH:
					return input.endsWith(matchText);
				case FILTER_MATCHALL:
					return true;
				default:
					return false;
			}
		}
	}

	/**
	 * A missing parameter gives 0. One regex match is removed and the value trimmed, then
	 * Long.decode reads decimal, hex (0x or #) or octal with a leading zero, so "0x10" gives 16
	 * and "010" gives 8.
	 */
	protected long parseLongQueryParam(Map<String, String> queryMap, String paramName)
	{
		long paramValue = 0;
		String paramValueStr = queryMap.get(paramName);
		if (paramValueStr != null)
		{
			try
			{
				paramValueStr = paramValueStr.replaceFirst(Base64.subSequence("", 595 / 95), "");
				paramValueStr = paramValueStr.trim();
				paramValue = Long.decode(paramValueStr).longValue();
			}
			catch (NumberFormatException ne)
			{
				// A parse failure prints the stack trace, logs a warning and leaves the result at
				// 0. Only NumberFormatException is caught here.
				ne.printStackTrace();
				WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.subSequence("", -25 - 57), paramName, paramValueStr));
			}
		}
		return paramValue;
	}

}
