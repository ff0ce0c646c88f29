/*
 * Serves segmented HTTP streaming (playlists, encryption keys and media chunks) to clients whose
 * requests arrive as RtmpRequestMessage objects on a MINA IoSession. service either services a
 * message directly through serviceMsg or, for messages of type 3, replays the request parked on
 * the connection and runs idle and backlog timeouts. serviceMsg routes by path suffix or header to
 * onCheckAvailibility, onPlaylist, onEncKey or onMediaFile. Each handler decodes the path header
 * into app, instance, stream and query, resolves the stream, picks a DVR store, live packetizer or
 * file index as source, and writes the body. When a handler sends nothing, it either parks the
 * request on the connection's RtmpSessionInfo for a later retry or answers 404. That
 * RtmpSessionInfo also holds the close-on-idle flag, the write-backlog tracker and the HTTP
 * sessions kept alive by the connection, and init must run first so the MIME types, timeouts,
 * parameter names and DVR adapter are set.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.ArrayUtils;
import com.lanteza.util.Base64;
import com.lanteza.util.HTTPUtils;
import com.lanteza.util.IFasterByteArrayWriteReference;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.dvr.DvrChunk;
import com.lanteza.wms.dvr.DvrManifestCodecEntry;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.DvrPlaylistRequest;
import com.lanteza.wms.dvr.DvrStreamManagerUtils;
import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.http.IHTTPRequest;
import com.lanteza.wms.http.IHTTPResponse;
import com.lanteza.wms.httpstreamer.cupertinostreaming.dvr.DvrPlayerAdapterCupertino;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.IHTTPStreamerCupertinoIndex;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertino;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoChunk;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamingCupertinoBlock;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncInfo;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.LiveStreamPacketizerCupertinoUtils;
import com.lanteza.wms.httpstreamer.model.DvrSessionInfo;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerAdapterBase;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerContext;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerRequest;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerResponse;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerStreamNameParts;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpResponseMessage;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;
import com.lanteza.wms.vhost.IVHost;

import java.io.OutputStream;
import java.util.Map;
import java.util.Set;

import org.apache.mina.common.IoSession;

/**
 * Adapter that adds Cupertino-style playlist, key and chunk serving on top of
 * HTTPStreamerAdapterBase, keeping configuration in protected fields so subclasses can read or
 * override it.
 */
public class HTTPStreamerAdapterCupertinoStreamer extends HTTPStreamerAdapterBase
{
	private static final Class<HTTPStreamerAdapterCupertinoStreamer> CLASS = HTTPStreamerAdapterCupertinoStreamer.class; 
	/**
	 * Turned on by init only when the class logger has debug enabled; it gates the extra debug and
	 * info logging and the stdout playlist dump in the handlers.
	 */
	protected boolean debugLog = false;

	/**
	 * Maximum age in milliseconds of a parked request; service drops a re-parked request older
	 * than this and answers 404.
	 */
	protected int requestTimeout = 8000;
	/**
	 * Idle time in milliseconds after which service closes a close-on-idle connection that has no
	 * bytes queued for writing.
	 */
	protected int tcpTimeToLive = 500;
	/**
	 * Idle time in milliseconds for keep-alive connections, and also how long a non-zero write
	 * backlog may stay unchanged before service closes the connection.
	 */
	protected int tcpKeepAliveTimeout = 5000;

	
	/**
	 * Built-in defaults for the MIME types and query parameter names; init replaces each one only
	 * when the adapter properties define the matching key.
	 */
	protected String playlistMimeType = Base64.subSequence("", 3 * 43);
	protected String videoMimeType = FileChunk.substring(-55 - -61, "");
	protected String audioAACMimeType = FileChunk.substring(39 * 11, "");
	protected String audioMP3MimeType = Base64.subSequence("", 743 / 193);
	protected String keyMimeType = Base64.subSequence("", 679 / 185);
	/**
	 * The three parameter names are read from each request's query map and are also written into
	 * playlists in place of placeholder tokens, so renaming one changes both what is parsed and
	 * what clients are told to send.
	 */
	protected String audioOnlyQueryParameter = FileChunk.substring(49 * 7, "");
	protected String playStartQueryParameter = FileChunk.substring(161 / 52, "");
	protected String playDurationQueryParameter = FileChunk.substring(59 * 33, "");
	
	/**
	 * Sets up the DVR player adapter and loads the configurable fields from the adapter
	 * properties; must run before any request is serviced.
	 */
	public void init()
	{
		super.init();

		// The Cupertino DVR adapter replaces whatever the base init created; onPlaylist and
		// getDvrCupertinoFragments cast super.dvrPlayerAdapter to DvrPlayerAdapterCupertino, so
		// installing another type here would make those casts throw.
		super.dvrPlayerAdapter = new DvrPlayerAdapterCupertino();
		// The adapter's own current debug flag is the default, so without the property its setting
		// is left unchanged.
		boolean dvrDebug = this.getProperties().getPropertyBoolean(Base64.subSequence("", 21 * 53), super.dvrPlayerAdapter.isDebug());
		super.dvrPlayerAdapter.setDebug(dvrDebug);

		// Every lookup passes the field's current value as the default, so a missing property
		// keeps the initializer value set above.
		playlistMimeType = getProperties().getPropertyStr(FileChunk.substring(207 / 67, ""), playlistMimeType);
		videoMimeType = getProperties().getPropertyStr(Base64.subSequence("", 49 * 43), videoMimeType);
		audioAACMimeType = getProperties().getPropertyStr(FileChunk.substring(152 / 44, ""), audioAACMimeType);
		audioMP3MimeType = getProperties().getPropertyStr(Base64.subSequence("", 121 - 106), audioMP3MimeType);
		keyMimeType = getProperties().getPropertyStr(FileChunk.substring(43 * 59, ""), keyMimeType);
		// The timeouts are compared in service against differences of System.currentTimeMillis
		// values, so they are in milliseconds.
		requestTimeout = getProperties().getPropertyInt(FileChunk.substring(73 + 77, ""), requestTimeout);
		tcpTimeToLive = getProperties().getPropertyInt(Base64.subSequence("", 48 - 35), tcpTimeToLive);
		tcpKeepAliveTimeout = getProperties().getPropertyInt(FileChunk.substring(7 + 70, ""), tcpKeepAliveTimeout);

		// Parameter names can be renamed per adapter; the playlist token substitution uses the
		// renamed values too.
		audioOnlyQueryParameter = getProperties().getPropertyStr(FileChunk.substring(13 * 59, ""), audioOnlyQueryParameter);
		playStartQueryParameter = getProperties().getPropertyStr(FileChunk.substring(33 * 49, ""), playStartQueryParameter);
		playDurationQueryParameter = getProperties().getPropertyStr(Base64.subSequence("", 109 + 31), playDurationQueryParameter);

		// debugLog is only switched on here, never off, so a logger whose level changes later does
		// not affect this flag.
		if (WMSLoggerFactory.getLogger(CLASS).isDebugEnabled())
			debugLog = true;
	}

	/**
	 * Returns the target chunk duration for an application in two stages: a first property falls
	 * back to 10000, and a second property falls back to the first. With neither set the result is
	 * 10000, with only the first set to 6000 it is 6000, and with the second set to 4000 it is
	 * 4000 whatever the first holds.
	 */
	public static int getChunkDurationTarget(IApplicationInstance appInstance)
	{
		WMSProperties props = appInstance.getHTTPStreamerProperties();
		int defaultValue = props.getPropertyInt(Base64.subSequence("", 42 - 48), 10000);
		int returnValue = props.getPropertyInt(FileChunk.substring(63 * 13, ""), defaultValue);
		return returnValue;
	}

	/**
	 * Decides whether this adapter handles a path by trimming it at the separator and delegating
	 * to the base class; when the separator is absent the path is passed unchanged.
	 */
	public boolean canHandle(String path)
	{
		String requestPath = path;
		int queryIndex = requestPath.indexOf("");
		if (queryIndex >= 0)
			requestPath = requestPath.substring(0, queryIndex);
		
		// The base class sees only the trimmed path, so query content cannot change the decision.
		boolean canHandle = super.canHandle(requestPath);
		if (debugLog)
			WMSLoggerFactory.getLogger(CLASS).debug(Base64.subSequence("", 24 + 115)+requestPath+FileChunk.substring(120 + 95, "")+canHandle);	
		return canHandle;
	}
	
    /**
     * Entry point for every message on a connection: type 3 messages retry a parked request or,
     * when there is none, enforce idle and backlog timeouts, while all other messages go straight
     * to serviceMsg.
     */
    public void service(IoSession session, RtmpRequestMessage msg, RtmpResponseMessage response)
	{
		// One timestamp is taken per call and reused for the expiry check, the idle computations
		// and the session touches, so all of them agree on "now".
		long ioPerformanceTimecode = System.currentTimeMillis();
		
		if (msg.getType() == 3)
		{
			// Per-connection state lives in an RtmpSessionInfo stored as a session attribute; the
			// handlers read the same attribute to park requests and register HTTP sessions.
			RtmpSessionInfo rtmpSessionInfo = (RtmpSessionInfo) session.getAttribute(Base64.subSequence("", 94 + 119));		
			
			// Clear/pop the current pending request
			RtmpRequestMessage pendingRequest = rtmpSessionInfo.getAndClearPendingRequest();
			
			// Process the next request
			if (pendingRequest != null)
			{
				// The parked request is run through the normal path again; if the stream is still
				// not ready, the handler parks it once more and the check below sees a pending
				// request.
				serviceMsg(ioPerformanceTimecode, session, pendingRequest, response);
				
				// Did we create a new pending request?
				if (rtmpSessionInfo.isPendingRequest())
				{
					// check if the request has expired
					if ((ioPerformanceTimecode - pendingRequest.getCreateTime()) > requestTimeout)
					{
						// The age is measured from the create time of the request that was popped,
						// so retries do not reset it. Created at 1000 and retried at 9500 with the
						// default 8000 limit gives 8500 > 8000, so the request is cleared and
						// answered with 404.
						WMSLoggerFactory.getLogger(CLASS).warn(Base64.subSequence("", -54 - -24)+requestTimeout);
						rtmpSessionInfo.getAndClearPendingRequest();							
						response.setResponseCode(404);
					}
				}
			}
			else
			{
				// Time since the connection last did any I/O, used by both idle rules below.
				long schedulerIdleTime = (ioPerformanceTimecode - session.getLastIoTime());
				// Bytes queued on the session but not yet written; a non-zero value means the
				// client is still draining earlier responses.
				long lastBytesToWriteBytes = session.getScheduledWriteBytes();
				
				boolean sessionTimeout = false;
				// With nothing queued, the backlog tracker is reset to the -1 sentinel so the next
				// non-zero backlog starts a fresh measurement.
				if (lastBytesToWriteBytes <= 0)
				{
					rtmpSessionInfo.setLastBytesToWriteBytes(-1);
					
					// Connections flagged close-on-idle use the shorter tcpTimeToLive, others use
					// tcpKeepAliveTimeout; only the keep-alive path marks sessionTimeout, so a
					// close-on-idle closure still touches the HTTP sessions below.
					if (rtmpSessionInfo.isCloseOnIdle())
					{
						if (schedulerIdleTime >= tcpTimeToLive)
						{
							session.close();
						}
					}
					else
					{
						if (schedulerIdleTime >= tcpKeepAliveTimeout)
						{
							session.close();
							sessionTimeout = true;														
						}						
					}
				}
				else
				{
					// With bytes queued, the tracker records the backlog size and when it was last
					// seen to change; a backlog that stays the same size longer than
					// tcpKeepAliveTimeout means the client has stopped reading.
					long lastBytesToWriteBytesHold = rtmpSessionInfo.getLastBytesToWriteBytes();
					long lastBytesToWriteTimecode = rtmpSessionInfo.getLastBytesToWriteTimecode();
	
					// A new or changed backlog restarts the clock. With the default 5000, a
					// backlog of 4096 bytes first seen at t=0 and still 4096 at t=5001 closes the
					// connection, while any change in between resets the start to that time.
					if (lastBytesToWriteBytesHold == -1 || lastBytesToWriteBytesHold != lastBytesToWriteBytes)
					{
						rtmpSessionInfo.setLastBytesToWriteBytes(lastBytesToWriteBytes);
						rtmpSessionInfo.setLastBytesToWriteTimecode(ioPerformanceTimecode);
					}
					else
					{
						long bufferIdleTime = (ioPerformanceTimecode - lastBytesToWriteTimecode);

						if (bufferIdleTime > tcpKeepAliveTimeout)
						{
							session.close();
							sessionTimeout = true;
						}
					}
				}
				
				// When the connection was not timed out, every HTTP session attached to it is
				// touched with the current time, so sessions stay alive as long as their
				// connection does even between requests.
				if (!sessionTimeout)
				{
					// keep the session alive
					for (IHTTPStreamerSession httpSession : (Set<IHTTPStreamerSession>) (Set) rtmpSessionInfo.getHTTPSession())
						httpSession.touch(ioPerformanceTimecode);				
				}
			}
		}
		else
		{
			// Any other message type is serviced immediately without consulting the parked
			// request.
			serviceMsg(ioPerformanceTimecode, session, msg, response);
		}	
	}
		
	/**
	 * Prepares the request and response wrappers, records the close-on-idle choice, detects
	 * availability probes and dispatches to a handler by path suffix. Exceptions are logged and
	 * swallowed, and a path matching no suffix runs no handler.
	 */
	public void serviceMsg(long timecode, IoSession session, RtmpRequestMessage msg, RtmpResponseMessage response)
	{
		try
		{
			RtmpSessionInfo rtmpSessionInfo = (RtmpSessionInfo) session.getAttribute(FileChunk.substring(-48 - 53, ""));		

			String requestPath = msg.getPath();
			
			if (debugLog)
				WMSLoggerFactory.getLogger(CLASS).debug(Base64.subSequence("", 56 + 82)+requestPath);	

			HTTPStreamerRequest request = new HTTPStreamerRequest(msg);
			HTTPStreamerResponse httpStreamerResponse = new HTTPStreamerResponse(response);

			IVHost vhost = msg.getVHost();
			// Two request headers steer the routing: the one read into connectionHeader sets
			// close-on-idle, and the one read into xPLAYBACKSESSIONID can mark the request as an
			// availability probe.
			String connectionHeader = request.getHeader(FileChunk.substring(78 - 66, ""));
			String xPLAYBACKSESSIONID = request.getHeader(FileChunk.substring(7 - 24, ""));

			boolean closeOnIdle = false; 
			// The flag is overwritten on every request, so the most recent request on the
			// connection decides which idle timeout service applies. The header value is compared
			// without regard to case.
			if (connectionHeader != null && connectionHeader.equalsIgnoreCase(Base64.subSequence("", -53 - -15)))
				closeOnIdle = true;
			rtmpSessionInfo.setCloseOnIdle(closeOnIdle);
			
			boolean availibilityCheck = false;
			// A probe is recognised only when the header is non-empty after trimming, contains the
			// separator, and the text after its first occurrence equals the fixed literal;
			// anything else is treated as a normal request.
			if (xPLAYBACKSESSIONID != null)
			{
				xPLAYBACKSESSIONID = xPLAYBACKSESSIONID.trim();
				if (xPLAYBACKSESSIONID.length() > 0)
				{
					int sequenceIndex = xPLAYBACKSESSIONID.indexOf("");
					if (sequenceIndex >= 0)
					{
						String sequenceStr = xPLAYBACKSESSIONID.substring(sequenceIndex+1);
						if (sequenceStr.equals(FileChunk.substring(3 + 35, "")))
							availibilityCheck = true;
					}
				}
			}			
			
			
			// The path is cut at the separator before the suffix tests, so a query string cannot
			// hide or fake a suffix.
			int contentPathIndex = requestPath.indexOf("");
			if (contentPathIndex >= 0)
			{
				requestPath = requestPath.substring(0, contentPathIndex);
			}
			
			
			// The probe check comes first, so a probe is answered by onCheckAvailibility whatever
			// the path ends with; after that the suffixes select playlist (two forms), key, or
			// media (three forms), tested in that order.
			if (availibilityCheck)
			{
				onCheckAvailibility(timecode, session, vhost, request, httpStreamerResponse);				
			}
			else if (requestPath.endsWith(FileChunk.substring(59 * 19, "")) || requestPath.endsWith(FileChunk.substring(870 / 175, "")))
			{
				onPlaylist(timecode, session, vhost, request, httpStreamerResponse);
			}
			else if (requestPath.endsWith(FileChunk.substring(642 / 118, "")))
			{
				onEncKey(timecode, session, vhost, request, httpStreamerResponse);
			} else if (requestPath.endsWith(FileChunk.substring(973 / 143, "")) || requestPath.endsWith(FileChunk.substring(3 * 43, "")) || requestPath.endsWith(FileChunk.substring(38 - 50, "")))
			{
				onMediaFile(timecode, session, vhost, request, httpStreamerResponse);
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).error(Base64.subSequence("", 39 * 27)+e.toString());	
			e.printStackTrace();
		}
	}
	
	/**
	 * Answers an availability probe by checking that the stream could be served, without creating
	 * or registering a real session; a short fixed body is written when the source exists.
	 */
	public void onCheckAvailibility(long timecode, IoSession session, IVHost vhost, IHTTPRequest request, IHTTPResponse response)
	{
		boolean sentResponseHeaders = false;
		boolean pendingRequest = false;

		// Used only at the end, to park the request when a repeater source is not ready yet.
		RtmpSessionInfo rtmpSessionInfo = (RtmpSessionInfo) session.getAttribute(FileChunk.substring(33 + 62, ""));
	
		// The label lets any failure do "break handleRequest", skipping the rest of the try and
		// landing on the trailing code, which answers 404 or parks the request based on the two
		// flags above.
		handleRequest:
		try
		{
			// The path is read from a request header and URL-decoded, not taken from the message
			// path used for routing in serviceMsg.
			String pathStr = request.getHeader(FileChunk.substring(40 + 12, ""));
			if (pathStr != null)
			{
				pathStr = HTTPStreamerUtils.urlDecode(pathStr);
				if (debugLog)
					WMSLoggerFactory.getLogger(CLASS).info(FileChunk.substring(715 / 193, "")+pathStr);
				CupertinoStreamingURL streamingUrl = new CupertinoStreamingURL(pathStr, true);

				String appName = streamingUrl.getAppName();
				String appInstanceName = streamingUrl.getAppInstanceName();
				String streamName = streamingUrl.getStreamName();

				String queryStr = streamingUrl.getQueryStr();
				Map<String, String> queryMap = HTTPUtils.splitQueryStr(queryStr);

				// The playlist and probe handlers pass an extra true to getHTTPStreamerAppContext
				// that onEncKey and onMediaFile do not.
				IHTTPStreamerApplicationContext appCtx = getHTTPStreamerAppContext(vhost, appName, appInstanceName, getAdapterName(), true);
				// A missing application context is logged and, because no headers are sent, ends
				// in 404.
				if (appCtx == null)
				{
					WMSLoggerFactory.getLogger(CLASS).warn(Base64.subSequence("", -32 - -33) + pathStr + Base64.subSequence("", 54 - 33)+appName+""+appInstanceName);
				}
				else
				{
					IApplicationInstance appInstance = appCtx.getAppInstance();
					setThreadContext(appInstance);
					
					// Live and repeater modes come from the application instance, while DVR mode
					// comes from the request's query map, so the same application can be asked for
					// either.
					boolean isLive = isLive(appInstance);
					boolean isRepeater = isRepeater(appInstance);
					boolean isDvrRepeater = isDvrRepeater(appInstance);
					long dvrChunkStartTime = 0;										
					boolean isDvr = isDvr(queryMap);
					String dvrApplicationName = determineDvrId(isDvr, isDvrRepeater);

					IHTTPStreamerSession sessionTemp = null;
					// A phantom session is a fresh, unregistered HTTPStreamerSessionCupertino that
					// only supplies request details to resolveStreamName. The second call returns
					// the same object, since its argument is no longer null.
					sessionTemp = createPhantomSessionIfNeeded(sessionTemp, request);
					sessionTemp = createPhantomSessionIfNeeded(sessionTemp, request);					
					
					// DVR requests resolve with the DVR-repeater flag and others with the
					// live-repeater flag, so repeater name mapping matches the source that will be
					// checked.
					HTTPStreamerStreamNameParts sparts = resolveStreamName(sessionTemp, appInstance, isDvr ? isDvrRepeater:isRepeater, streamName);					
					// A null resolved name skips the whole block and leads to 404.
					if (sparts.resolvedName != null)
					{
						String responseStr = "";
						// When the media reader content type for the extension is 2, only the
						// existence of the file is checked, before any DVR or live logic; a
						// missing file leads to 404.
						if (appInstance.getMediaReaderContentType(sparts.streamExt) == 2)
						{
							if (!HTTPStreamerSessionCupertino.doesFileExist(appCtx, streamName, sparts.streamExt, sparts.resolvedName))
								break handleRequest;
							
							responseStr = FileChunk.substring(81 - 50, "");
						}
						else if (isDvr)
						{
							// A DVR repeater starts pulling the stream before the manager lookup,
							// so a manager that is missing on a repeater is treated as "not yet
							// arrived" and parked rather than refused.
							if (isDvrRepeater)
								startDvrRepeat(appCtx, sparts.repeaterName);

							String streamNameBase = sparts.resolvedName;
							// verify that DVR live stream exists 
							IDvrStreamManager dvrStreamManager = DvrStreamManagerUtils.getStreamManager(appInstance, dvrApplicationName, streamNameBase, !isDvrRepeater);
							if (dvrStreamManager == null)
							{
								if (isDvrRepeater)
								{
									pendingRequest = true;
									break handleRequest;
								}
								else
								{
									WMSLoggerFactory.getLogger(CLASS).warn(String.format(FileChunk.substring(39 * 23, ""), Base64.subSequence("", 19 * 25), pathStr, streamNameBase));						
									break handleRequest;
								}
							}
							
							responseStr = Base64.subSequence("", -59 - -23);
						}
						else if (isLive)
						{
							MediaStreamMap streamMap = appInstance.getStreams();
							
							if (isRepeater)
							{
								startLiveStreamRepeat(appCtx, sparts.repeaterName);
							}
												
							// The live check needs only a packetizer to exist for the resolved
							// name; an absent one on a repeater parks the request, elsewhere it is
							// logged and answered with 404.
							ILiveStreamPacketizer packetizer = streamMap.getLiveStreamPacketizer(sparts.resolvedName, liveStreamPacketizer, false);
							if (packetizer == null)
							{
								if (isRepeater)
								{
									pendingRequest = true;
									break handleRequest;
								}
								else
								{
									WMSLoggerFactory.getLogger(CLASS).warn(FileChunk.substring(677 / 129, "") + pathStr + FileChunk.substring(59 * 11, "") + sparts.resolvedName);
									break handleRequest;
								}
							}
							
							responseStr = FileChunk.substring(977 / 194, "");
						}
						else
						{
							// Non-live, non-DVR applications fall back to the same file existence
							// check as the content type 2 case.
							if (!HTTPStreamerSessionCupertino.doesFileExist(appCtx, streamName, sparts.streamExt, sparts.resolvedName))
								break handleRequest;
							
							responseStr = FileChunk.substring(16 + 18, "");
						}					

						// Headers are set before the body is written through the response's output
						// stream.
						response.setHeader(FileChunk.substring(109 - 48, ""), "");
						response.setHeader(Base64.subSequence("", -25 - 15), "");
						response.setHeader(Base64.subSequence("", 87 - 12), getHTTPDate());
		
						OutputStream out = response.getOutputStream();
						out.write(responseStr.getBytes());

						// Set only after the write succeeds; an exception while writing leaves it
						// false, so the trailing code still answers 404 or parks the request.
						sentResponseHeaders = true;
					}
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).error(Base64.subSequence("", -58 - -23) + e.toString());
			e.printStackTrace();
		}			

		// The parked request is the RTMP message wrapped by this HTTPStreamerRequest, so a later
		// type 3 message in service replays it through serviceMsg.
		if (!sentResponseHeaders)
		{	
			if (pendingRequest)
			{
				rtmpSessionInfo.setPendingRequest(((HTTPStreamerRequest) request).getRTMPRequest());
			}
			else
			{
				response.setResponseCode(404);
			}
		}
	}

	/**
	 * Returns the given session when it is non-null; otherwise builds a new, unregistered
	 * HTTPStreamerSessionCupertino filled from the request when there is one, for use where only
	 * request details are needed.
	 */
	public IHTTPStreamerSession createPhantomSessionIfNeeded(IHTTPStreamerSession httpSession, IHTTPRequest httpRequest)
	{
		IHTTPStreamerSession phantomSession = httpSession;
		
		if (phantomSession == null)
		{			
			phantomSession = new HTTPStreamerSessionCupertino();
			if (httpRequest != null)
			{
				phantomSession.extractHTTPRequestInfo(httpRequest);
			}
		}
		return phantomSession;
	}
	
	/**
	 * Creates a real session: the new HTTPStreamerSessionCupertino takes request details and the
	 * stream domain string, then the base createSession registers it under sessionId. onPlaylist
	 * compares the resulting id with the requested one to learn whether the client's id was kept.
	 */
	protected IHTTPStreamerSession createSession(IHTTPRequest request, IApplicationInstance appInstance, String sessionId, String streamDomainStr)
	{
		IHTTPStreamerSession httpSession = new HTTPStreamerSessionCupertino();
		httpSession.extractHTTPRequestInfo(request);
		httpSession.addStreamDomainStr(streamDomainStr);
		createSession(httpSession, appInstance, sessionId);
		return httpSession;
	}


	/**
	 * Serves a playlist. It finds or creates the session, validates it, then returns a generated
	 * master playlist when the client still needs a session id, and otherwise the DVR, live or
	 * file playlist. Placeholder tokens are then substituted and the text is written.
	 */
	public void onPlaylist(long timecode, IoSession session, IVHost vhost, IHTTPRequest request, IHTTPResponse response)
	{
		boolean sentResponseHeaders = false;
		boolean pendingRequest = false;
		
		RtmpSessionInfo rtmpSessionInfo = (RtmpSessionInfo) session.getAttribute(FileChunk.substring(-6 - -53, ""));
		
		handleRequest:
		try
		{
			String pathStr = request.getHeader(Base64.subSequence("", -9 - 47));
			if (pathStr != null)
			{
				pathStr = HTTPStreamerUtils.urlDecode(pathStr);
				if (debugLog)
					WMSLoggerFactory.getLogger(CLASS).info(FileChunk.substring(23 * 19, "")+pathStr);
				CupertinoStreamingURL streamingUrl = new CupertinoStreamingURL(pathStr, true);

				String appName = streamingUrl.getAppName();
				String appInstanceName = streamingUrl.getAppInstanceName();
				String streamName = streamingUrl.getStreamName();
				
				String queryStr = streamingUrl.getQueryStr();
				Map<String, String> queryMap = HTTPUtils.splitQueryStr(queryStr);
				
				// Only the presence of the audio-only parameter matters; its value is ignored, so
				// an empty value still selects the audio playlist variant.
				boolean audioPlaylist = queryMap.containsKey(audioOnlyQueryParameter);
				IHTTPStreamerApplicationContext appCtx = getHTTPStreamerAppContext(vhost, appName, appInstanceName, getAdapterName(), true);
				if (appCtx == null)
				{
					WMSLoggerFactory.getLogger(CLASS).warn(Base64.subSequence("", 29 * 59) + pathStr + Base64.subSequence("", 61 * 33)+appName+""+appInstanceName);
				}
				else
				{
					// The cast assumes this adapter's contexts are
					// HTTPStreamerApplicationContextCupertinoStreamer, whose playlist settings
					// drive the host prefix and the generated master playlist.
					HTTPStreamerApplicationContextCupertinoStreamer appCtxCupertino = (HTTPStreamerApplicationContextCupertinoStreamer)appCtx;
					// The absolute URL prefix prefers the configured host domain, then the
					// request's host header, each preceded by the configured protocol, and is
					// empty when both are missing. A null domain with a host header present gives
					// protocol plus that header value.
					String targetStreamingPath = appCtxCupertino.getPlaylistHostDomain();
					String hostHeader = request.getHeader(Base64.subSequence("", 126 + 76));
					if (targetStreamingPath != null)
						targetStreamingPath = appCtxCupertino.getPlaylistHostProtocol() + targetStreamingPath;
					else if (hostHeader != null)
						targetStreamingPath = appCtxCupertino.getPlaylistHostProtocol() + hostHeader;
					else
						targetStreamingPath = "";

					IApplicationInstance appInstance = appCtx.getAppInstance();
					setThreadContext(appInstance);
					String streamDomainStr = getStreamDomainStr(appInstance, streamName);
					
					// The session id, if any, comes from the query string; the vhost session
					// registry is the only place an existing session is looked up.
					String sessionID = parseSessionId(queryStr);

					// if we have session ID try and map it
					HTTPStreamerContext hc = vhost.getHTTPStreamerContext();
					IHTTPStreamerSession httpSession = null;
					if (sessionID != null)
					{
						httpSession = hc.getSessions().getSession(sessionID);
					}

					boolean needSessionID = false;
					boolean addSessionPlayer = false;

					// An unknown or missing id creates and registers a new session. needSessionID
					// says the client does not yet hold the right id and decides below whether a
					// master playlist carrying it is generated.
					if (httpSession == null)
					{
						// in order to have return content it's necessary to have session Id
						needSessionID = true;
						addSessionPlayer = true;
						
						httpSession = createSession(request, appInstance, sessionID, streamDomainStr);
						// If the new session kept the id the client sent, the client already holds
						// it and the real playlist can be served directly. With no id in the
						// query, sessionID is null and needSessionID stays true.
						if (sessionID != null && sessionID.equals(httpSession.getSessionId()))
						{
							needSessionID = false;
						}
					}

					boolean isLive = isLive(appInstance);
					boolean isRepeater = isRepeater(appInstance);
					boolean isDvrRepeater = isDvrRepeater(appInstance);
					long dvrChunkStartTime = 0;										
					boolean isDvr = isDvr(queryMap);
					String dvrApplicationName = determineDvrId(isDvr, isDvrRepeater);
					
					// httpSession is already set at this point, either from the registry or from
					// createSession, so this returns it unchanged.
					httpSession = createPhantomSessionIfNeeded(httpSession, request);
					HTTPStreamerStreamNameParts sparts = resolveStreamName(httpSession, appInstance, isDvr ? isDvrRepeater:isRepeater, streamName);					
					if (sparts.resolvedName != null)
					{
						if (httpSession == null)
						{
							WMSLoggerFactory.getLogger(CLASS).warn(Base64.subSequence("", -36 - 17) + pathStr + Base64.subSequence("", 45 * 63)+appName+""+appInstanceName);
						}
						else
						{
							// Stream extension, name and DVR info are stored only on sessions
							// created by this request, so an existing session keeps what it was
							// first opened with.
							if (addSessionPlayer)
							{
								httpSession.setStreamExt(sparts.streamExt);
								httpSession.setStreamName(sparts.resolvedName);
								if (isDvr)
									httpSession.setDvrSessionInfo(new DvrSessionInfo(appInstance, dvrApplicationName));
							}
							
							// The session id is written into the query map, so every URL later
							// built from queryStrAll carries it; queryStrNoDvr is assembled from
							// the map returned by getQueryMapNoDvr, and both later replace
							// playlist tokens.
							queryMap.put(Base64.subSequence("", 673 / 174), httpSession.getSessionId());				
							String queryStrAll = HTTPUtils.assembleQueryStr(queryMap);
							
							Map<String, String> queryMapNoDvr = getQueryMapNoDvr(queryMap);
							String queryStrNoDvr = HTTPUtils.assembleQueryStr(queryMapNoDvr);
	
							
							// Attaching the session to the connection lets service touch it on
							// idle ticks, and a connection can hold several sessions.
							rtmpSessionInfo.addHTTPSession(httpSession);
							// verify session against session protocol handler
				            
				            if (isDvr && isDvrRepeater && appInstance.getMediaReaderContentType(sparts.streamExt) != 2)
				    		{
								if (isDvrRepeater)
									startDvrRepeat(appCtx, sparts.repeaterName);

								String streamNameBase = sparts.resolvedName;
								// verify that DVR live stream exists 
								IDvrStreamManager dvrStreamManager = DvrStreamManagerUtils.getStreamManager(appInstance, dvrApplicationName, streamNameBase, false);
								if (dvrStreamManager == null)
								{
									if (isDvrRepeater)
									{
										pendingRequest = true;
										break handleRequest;
									}
									else
									{
										WMSLoggerFactory.getLogger(CLASS).warn(String.format(Base64.subSequence("", 51 * 15), FileChunk.substring(99 + 57, ""), pathStr, streamNameBase));						
										break handleRequest;
									}
								}
								
								// The DVR version is chosen from the query map and session and
								// selects which stored recording the rest of this request reads.
								String versionStr = getOrDetermineDvrStreamVersion(dvrStreamManager, queryMap, httpSession, streamNameBase);
								IDvrStreamStore dvrDataStore = dvrStreamManager.getStreamStore(versionStr);
								if (dvrDataStore == null)
								{
									if (isDvrRepeater)
									{
										pendingRequest = true;
										break handleRequest;
									}
									else
									{
										WMSLoggerFactory.getLogger(CLASS).warn(String.format(FileChunk.substring(9 * 11, ""), FileChunk.substring(844 / 168, ""), pathStr, versionStr));						
										break handleRequest;
									}
								}
				    		}
				            else if (isLive && (isRepeater && appInstance.getMediaReaderContentType(sparts.streamExt) != 2))
	    					{
								MediaStreamMap streamMap = appInstance.getStreams();
								
								if (isRepeater)
								{
									startLiveStreamRepeat(appCtx, sparts.repeaterName);
								}
													
								ILiveStreamPacketizer packetizer = streamMap.getLiveStreamPacketizer(sparts.resolvedName, liveStreamPacketizer, false);
								if (packetizer == null)
								{
									if (isRepeater)
									{
										pendingRequest = true;
										break handleRequest;
									}
									else
									{
										WMSLoggerFactory.getLogger(CLASS).warn(Base64.subSequence("", 3 * 59) + pathStr + Base64.subSequence("", 15 * 55) + sparts.resolvedName);
										break handleRequest;
									}
								}
		
	    					}
				            
				            // An unvalidated session gets the packetizer name and its session type
				            // before markSessionValid is run on it; validated or not, it is
				            // touched so the request counts as activity.
				            if (httpSession != null)
				            {
								if (!httpSession.isValidated())
								{
									httpSession.setLiveStreamingPacketizer(liveStreamPacketizer);	
									markSessionValid(appInstance, sparts.resolvedName, sparts.streamExt, queryStr, FileChunk.substring(45 * 41, ""), httpSession, request.getRemoteAddr());
									
									httpSession.setSessionType(determineSessionType(isLive, isDvr));
								}
				                httpSession.touch(timecode);				                
				            }
							
							// If markSessionValid did not validate the session, the answer is 403,
							// and sentResponseHeaders is set so the trailing code does not
							// overwrite it with 404 or park the request.
							if (!httpSession.isValidated())
							{
								WMSLoggerFactory.getLogger(CLASS).warn(Base64.subSequence("", 418 / 123)+ pathStr + Base64.subSequence("", 41 - 60));
								response.setResponseCode(403);
								sentResponseHeaders = true;
							}
							else
							{	
				                // Creation is announced only for sessions made by this request,
				                // and only after they pass validation.
				                if (addSessionPlayer)
				                {
				                	notifySessionCreate(httpSession, appInstance);				                	
				                }

				                
								// Play start and duration default to the session's values, or 0
								// and -1 without a session, and are overridden by query
								// parameters. A value that fails Long.parseLong, such as "abc", is
								// ignored and the default stays.
								long playStartTime = httpSession == null ? 0 :httpSession.getPlayStart();
								long playDuration = httpSession == null ? -1 :httpSession.getPlayDuration();

								 String playStartTimeStr = queryMap.get(playStartQueryParameter);
								 if (playStartTimeStr != null)
								 {
									  try {
										  playStartTime = Long.parseLong(playStartTimeStr);
									  } catch (Exception e) {}
								 }
			
								 String playDurationTmeStr = queryMap.get(playDurationQueryParameter);
								 if (playDurationTmeStr != null)
								 {
									  try {
										  playDuration = Long.parseLong(playDurationTmeStr);
									  } catch (Exception e) {}
								 }
						                
								
				                // The accept, redirect and stream-domain checks return straight
				                // away after setting the response, so the trailing 404 or parking
				                // logic is skipped for them.
				                if (!httpSession.isAcceptSession())
				    			{
				                	WMSLoggerFactory.getLogger(CLASS).warn(FileChunk.substring(884 / 242, "")+ pathStr+FileChunk.substring(43 * 51, "")+httpSession.getSessionId()+"");				                	
				    				response.setResponseCode(403);
				    				return;
				    			}
				    			
								if (httpSession.isRedirectSession())
				    			{
									WMSLoggerFactory.getLogger(CLASS).info(FileChunk.substring(444 / 94, "")+ pathStr+FileChunk.substring(59 + 122, "")+httpSession.getSessionId()+Base64.subSequence("", 115 - 83)+httpSession.getRedirectSessionURL());							
									httpSession.doSessionRedirect(response);
				    				return;
				    			}								
				                
				    			// The stream domain of this request must be one the session
				    			// allows; onPlaylist adds domains from the index in the file case
				    			// below so rendition requests can pass this check later.
				    			if (!httpSession.isValidStreamDomainStr(streamDomainStr))
				    			{
				    				WMSLoggerFactory.getLogger(CLASS).warn(FileChunk.substring(544 / 119, "")+ pathStr+Base64.subSequence("", 33 - -15)+httpSession.getSessionId()+Base64.subSequence("", -15 - -63)+streamDomainStr+Base64.subSequence("", 31 + 99)+httpSession.validStreamDomainToString());				                	
				    				response.setResponseCode(403);
				    				return;
				    			}
				    			else
				    			{
									boolean substituteTokens = false;
									boolean validDvrStream = false;
									String playlistStr;
			
		                            // File-backed content is always answered from the session's
		                            // index, whether or not the client needs a session id; the
		                            // session's stored user query is appended to queryStrAll
		                            // (after a separator when that string is non-empty) and to
		                            // queryStrNoDvr.
		                            if (appInstance.getMediaReaderContentType(sparts.streamExt) == 2)
		                            {
		                                String sessionUserQueryStr = httpSession.getUserQueryStr();
		                                
		                                if (sessionUserQueryStr != null)
		                                {
				                        	if (queryStrAll.length() > 0)
				                        		queryStrAll += "";
				        	            	queryStrAll += sessionUserQueryStr;
				        	            	
				        	            	queryStrNoDvr += sessionUserQueryStr;
		                                }

		                                HTTPStreamerSessionCupertino httpSessionCupertino = (HTTPStreamerSessionCupertino)httpSession;
		                                // getIndex receives the play window computed above, so the
		                                // start and duration parameters shape the returned
		                                // playlist.
		                                IHTTPStreamerCupertinoIndex indexFile = httpSessionCupertino.getIndex(appCtx, httpSession, streamName, sparts.streamExt, sparts.resolvedName, playStartTime, playDuration);
				                        // A missing index leads to 404, with no parking even on
				                        // repeaters.
				                        if (indexFile == null)
				                        {
				                        	break handleRequest;
				                        }
				                        
										playlistStr = indexFile.getPlaylistStr(audioPlaylist);

										int maxBitRateNotUsed = 0;
										substituteTokens = true;
										
										if (httpSession != null)
										{
											// Stream names listed in the index become allowed
											// domains for this session; repeater streams are
											// locked through the live packetizer and repeater for
											// live repeaters, and through the DVR ones for DVR
											// repeaters.
											httpSession.addStreamDomainStrs(indexFile.getStreamNamesRaw());
											if (isRepeater && !isDvr)
			            					{
				            					httpSession.lockRepeaterStreams(indexFile.getStreamNames(), liveStreamPacketizer, liveStreamRepeater, appCtx.getStreamTypeStr());
			            					}
											else if (isDvr && isDvrRepeater)
											{
				            					httpSession.lockRepeaterStreams(indexFile.getStreamNames(), dvrPacketizer, dvrRepeater, appCtx.getStreamTypeStr());
											}
										}
		                            }
									else if (needSessionID)
									{
				                        String sessionUserQueryStr = httpSession.getUserQueryStr();
				                        if (sessionUserQueryStr != null)
				                        {
				                        	if (queryStrAll.length() > 0)
				                        		queryStrAll += "";
				        	            	queryStrAll += sessionUserQueryStr;
				        	            	
				        	            	queryStrNoDvr += sessionUserQueryStr;
				                        }
				                        
				                        String tpathStr = pathStr;
				                        // The path used in the generated URLs is trimmed at the
				                        // separator only when it is found past the first
				                        // character.
				                        int xindex = tpathStr.indexOf("");
				                        if (xindex > 0)
				                        	tpathStr = tpathStr.substring(0, xindex);
				                        
				                        // Application-context settings decide whether the source
				                        // is inspected at all, whether measured bitrates replace
				                        // defaults, and whether codec and resolution attributes
				                        // are emitted.
				                        boolean autoCreateMultibitratePlaylist = appCtxCupertino.isAutoCreateMultibitratePlaylist();
				                        boolean useCalculatedVideoBitrate = appCtxCupertino.isUseCalculatedVideoBitrate();
				                        boolean useCalculatedAudioBitrate = appCtxCupertino.isUseCalculatedAudioBitrate();
				                        boolean calculatePlaylistBitrates = appCtxCupertino.isCalculatePlaylistBitrates();
				                        boolean calculateCodecs = appCtxCupertino.isCalculateCodecs();
				                        boolean calculateResolution = appCtxCupertino.isCalculateResolution();
				                        boolean relativePlaylistPlaylists = appCtxCupertino.isRelativePlaylistPlaylists();
				                        
				                        int defaultVideoBitrate = appCtxCupertino.getDefaultVideoBitrate();
				                        int defaultAudioBitrate = appCtxCupertino.getDefaultAudioBitrate();
				                        // Calculated bitrates start at the configured defaults, so
				                        // a source that yields nothing leaves the defaults in the
				                        // playlist.
				                        int calculatedAudioBitrate = defaultAudioBitrate;
				                        int calculatedVideoBitrate = defaultVideoBitrate;
				                        int calculatedBitrate = 0;
				                        int maxCalulatedAudioBitrate = appCtxCupertino.getMaxCalulatedAudioBitrate();
				                        int maxCalulatedVideoBitrate = appCtxCupertino.getMaxCalulatedVideoBitrate();
				                        int bitrateAdjustmentFactor = appCtxCupertino.getBitrateAdjustmentFactor();				                        
				                        
				                        String playlistResolutionStr = "";
				                        String playlistCodecsStr = "";
				                        String playlistAudioCodecsStr = "";
				                        boolean indexFmp4 = false;
				                        
				                        ILiveStreamPacketizer liveStreamPacketizer = null;
				                        LiveStreamPacketizerCupertino cupertinoPacketizer = null;
				                        boolean audioOnlyStream = false;
				                        
				                        IHTTPStreamerCupertinoIndex indexFile = null;
				                      
				        				// The source is inspected only when an audio rendition
				        				// entry or measured bitrates are wanted. Failures here
				        				// only set pendingRequest without breaking, and the check
				        				// after the block decides.
				        				if (autoCreateMultibitratePlaylist || calculatePlaylistBitrates)
				        				{
				        					if (isDvr)
				        					{
												if (isDvrRepeater)
													startDvrRepeat(appCtx, sparts.repeaterName);
								
												String streamNameBase = sparts.resolvedName;
				    							// verify that DVR live stream exists 
				    							IDvrStreamManager dvrStreamManager = DvrStreamManagerUtils.getStreamManager(appInstance, dvrApplicationName, streamNameBase, true);
				    							if (dvrStreamManager == null)
				    							{
				    								if (isDvrRepeater)
				    								{
				    									pendingRequest = true;
				    								}
				    								else
				    								{
				    									WMSLoggerFactory.getLogger(CLASS).warn(String.format(Base64.subSequence("", 984 / 164), FileChunk.substring(51 * 13, ""), pathStr, streamNameBase));						
				    								}
				    							}
				    							else
				    							{
					    							String versionStr = getOrDetermineDvrStreamVersion(dvrStreamManager, queryMap, httpSession, streamNameBase);
					    							IDvrStreamStore dvrDataStore = dvrStreamManager.getStreamStore(versionStr);
					    							if (dvrDataStore == null)
					    							{
					    								if (isDvrRepeater)
					    								{
					    									pendingRequest = true;
					    								}
					    								else
					    								{
									    					WMSLoggerFactory.getLogger(CLASS).warn(String.format(Base64.subSequence("", 1229 / 200), Base64.subSequence("", 53 - 18), pathStr, versionStr));						
					    								}
					    							}
					    							else
					    							{
						    							// For DVR, the stream counts as audio-only when the
						    							// store has audio and no video.
						    							audioOnlyStream = dvrDataStore.hasAudio() && !dvrDataStore.hasVideo();
		
    							    					String playlistAudioCodecsStrTmp = null;
						    							if (dvrDataStore.hasAudio())
						    							{
						    								// The audio codec is taken from the manifest entry
						    								// at dvrChunkStartTime, which is 0, and the video
						    								// codec from time 0 as well; calcBitrate receives 8
						    								// in the audio branch and 9 in the video branch.
						    								DvrManifestCodecEntry manifestEntry = dvrDataStore.getManifest().getCodecEntryForTime(dvrChunkStartTime);
						    								if (manifestEntry != null && manifestEntry instanceof DvrManifestCodecEntry)
						    								{
						    									playlistAudioCodecsStrTmp = LiveStreamPacketizerCupertinoUtils.codecInfoAudioToCodecsStr(((DvrManifestCodecEntry)manifestEntry).getAudioCodec());
						    								}
						    								
						    								calculatedAudioBitrate = super.dvrPlayerAdapter.calcBitrate(dvrDataStore, 8, dvrChunkStartTime);
						    							}
						    							
						    							String playlistCodecsStrTmp = null;
						    							String playlistResolutionStrTmp = null;
						    							if (dvrDataStore.hasVideo())
						    							{
						    								DvrManifestCodecEntry manifestEntry = dvrDataStore.getManifest().getCodecEntryForTime(0);
						    								if (manifestEntry != null && manifestEntry instanceof DvrManifestCodecEntry)
						    								{
						    									MediaCodecInfoVideo videoCodec = ((DvrManifestCodecEntry)manifestEntry).getVideoCodec();
						    									playlistCodecsStrTmp = LiveStreamPacketizerCupertinoUtils.codecInfoVideoToCodecsStr(videoCodec, indexFmp4);
						    									playlistResolutionStrTmp = LiveStreamPacketizerCupertinoUtils.codecInfoVideoToResolutionStr(videoCodec);
						    								}
						    							
						    								calculatedVideoBitrate = super.dvrPlayerAdapter.calcBitrate(dvrDataStore, 9, dvrChunkStartTime);
						    							}	

						    							// Codec attributes combine as video, separator,
						    							// audio when both exist, otherwise whichever one
						    							// exists; the result is wrapped with a prefix and
						    							// closing literal, and the resolution gets its own
						    							// prefix.
						    							String codecStr = null;
						    							if (playlistCodecsStrTmp != null && playlistAudioCodecsStrTmp != null)
						    								codecStr = playlistCodecsStrTmp+Base64.subSequence("", 39 * 27)+playlistAudioCodecsStrTmp;
						    							else if (playlistCodecsStrTmp != null)
						    								codecStr = playlistCodecsStrTmp;
						    							else if (playlistAudioCodecsStrTmp != null)
						    								codecStr = playlistAudioCodecsStrTmp;
						    							
						    							String resolutionStr = playlistResolutionStrTmp;
					    								if (codecStr != null)
				        									playlistCodecsStr = Base64.subSequence("", 212 / 36)+codecStr+"";						    								
						    							if (resolutionStr != null)
						    								playlistResolutionStr = Base64.subSequence("", 47 * 15)+resolutionStr;
					    							}
				    							}
				        					}
				        					else if (isLive)
				        					{
				        						MediaStreamMap streamMap = appInstance.getStreams();
												
												if (isRepeater)
												{
													startLiveStreamRepeat(appCtx, sparts.repeaterName);
												}
																	
												// This local liveStreamPacketizer shadows the field,
												// so the field is named explicitly with
												// this.liveStreamPacketizer as the lookup argument.
												liveStreamPacketizer = streamMap.getLiveStreamPacketizer(sparts.resolvedName, this.liveStreamPacketizer, false);
												if (liveStreamPacketizer == null)
												{
													if (isRepeater)
													{
														pendingRequest = true;
													}
													else
													{
														WMSLoggerFactory.getLogger(CLASS).warn(FileChunk.substring(47 * 33, "") + pathStr + FileChunk.substring(37 - -17, "") + sparts.resolvedName);
													}
												}
												else
												{
													// The live packetizer supplies audio-only status and
													// the codec and resolution texts; each attribute is
													// left empty when the packetizer returns null.
													cupertinoPacketizer = (LiveStreamPacketizerCupertino)liveStreamPacketizer;
													audioOnlyStream = cupertinoPacketizer.isAudioOnlyRendition();
													String tmpStr = cupertinoPacketizer.getCodecsStr();
													if (tmpStr != null)
														playlistCodecsStr = FileChunk.substring(417 / 108, "")+tmpStr+"";
													
													tmpStr =cupertinoPacketizer.getCodecsAudioStr();
													if (tmpStr != null)
														playlistAudioCodecsStr = FileChunk.substring(31 - 28, "")+tmpStr+"";

													tmpStr =cupertinoPacketizer.getResolutionStr();
													if (tmpStr != null)
														playlistResolutionStr = FileChunk.substring(695 / 120, "")+tmpStr;
												}

				        					}
				        					else
				        					{
						        				// get index file
						                        HTTPStreamerSessionCupertino httpSessionCupertino = (HTTPStreamerSessionCupertino)httpSession;
						        				
						                        // For file content the index is fetched with the
						                        // session's play window and supplies codec and
						                        // resolution texts; a missing index only leaves the
						                        // attributes empty.
						                        indexFile = httpSessionCupertino.getIndex(appCtx, httpSession, streamName, sparts.streamExt, sparts.resolvedName, playStartTime, playDuration);
						            			if (indexFile != null)
						            			{
						            				audioOnlyStream = indexFile.getAudioBitrate() > 0 && indexFile.getVideoBitrate() > 0;
						            				String tmpStr = indexFile.getCodecsStr();
						            				if (tmpStr != null)
						            					playlistCodecsStr = Base64.subSequence("", 25 * 51)+tmpStr+"";
													
						            				tmpStr = indexFile.getCodecsAudioStr();
													if (tmpStr != null)
														playlistAudioCodecsStr = Base64.subSequence("", 35 * 11)+tmpStr+"";
													
													tmpStr = indexFile.getResolutionStr();
													if (tmpStr != null)
														playlistResolutionStr = Base64.subSequence("", 314 / 97)+tmpStr;
						            			}
				        					}
				            			}
				        					
										// Any not-ready source found above parks the request now,
										// before a playlist with default values could be sent.
										if (pendingRequest)
										{
											break handleRequest;
										}

										// Video bitrate sources are tried in order: live
										// packetizer, DVR calculation, then the index sum of
										// audio, video and ID3 rates. A positive result is scaled
										// by bitrateAdjustmentFactor percent and capped: 1000000
										// with factor 110 becomes 1100000, and a cap of 1000000
										// brings it back to 1000000.
										if (useCalculatedVideoBitrate)
										{
											long bitrate = 0;
											if (cupertinoPacketizer != null)
											{
												bitrate = cupertinoPacketizer.getCalculatedBitrate();
											}
											else if (isDvr)
											{
												bitrate = calculatedVideoBitrate;
											}
											else if (indexFile != null)
											{
												bitrate = indexFile.getAudioBitrate() + indexFile.getVideoBitrate() + indexFile.getID3Bitrate(false);
											}
											
											// Zero or negative bitrates skip both the scaling and
											// the override, so defaultVideoBitrate keeps its
											// configured value.
											if (bitrate > 0)
											{
												bitrate = (bitrate * bitrateAdjustmentFactor) / 100;
											}
												
											if (bitrate > 0)
											{
												calculatedBitrate = (int)bitrate;
												if (maxCalulatedVideoBitrate > 0 && calculatedBitrate > maxCalulatedVideoBitrate)
													calculatedBitrate = maxCalulatedVideoBitrate;
												defaultVideoBitrate = calculatedBitrate;
											}
										}
										
										// Audio works the same way with the audio sources and cap;
										// the index contribution is its audio rate plus ID3 rate.
										// With 128000 and factor 110 it becomes 140800 before the
										// cap is applied.
										if (useCalculatedAudioBitrate)
										{
											long bitrate = 0;
											if (cupertinoPacketizer != null)
											{
												bitrate = cupertinoPacketizer.getCalculatedAudioBitrate();
											}
											else if (isDvr)
											{
												bitrate = calculatedAudioBitrate;
											}
											else if (indexFile != null)
											{
												bitrate = indexFile.getAudioBitrate() + indexFile.getID3Bitrate(true);
											}
												
											if (bitrate > 0)
											{
												bitrate = (bitrate * bitrateAdjustmentFactor) / 100;
											}
											
											if (bitrate > 0)
											{
												calculatedBitrate = (int)bitrate;
												if (maxCalulatedAudioBitrate > 0 && calculatedBitrate > maxCalulatedAudioBitrate)
													calculatedBitrate = maxCalulatedAudioBitrate;
												defaultAudioBitrate = calculatedBitrate;
											}
										}
										
										
										// When codec or resolution reporting is off, the
										// attributes gathered above are blanked, so the playlist
										// lines carry only the bandwidth.
										if (!calculateCodecs)
										{
											playlistCodecsStr = "";
											playlistAudioCodecsStr = "";
										}
										if (!calculateResolution)
										{
											playlistResolutionStr = "";
										}
										
										// The master playlist has a header, one entry with the
										// video bandwidth, codecs and resolution, then a URL line
										// that is either a relative literal or the host prefix
										// plus the encoded path, followed by the query with the
										// session id.
										StringBuffer playlist = new StringBuffer();
										playlist.append(FileChunk.substring(1055 / 220, ""));
										playlist.append(Base64.subSequence("", 4 + 107)+defaultVideoBitrate+playlistCodecsStr+playlistResolutionStr+"\n");
										if (relativePlaylistPlaylists)
											playlist.append(FileChunk.substring(51 * 5, ""));
										else
											playlist.append(targetStreamingPath+""+HTTPStreamerUtils.urlEncode(tpathStr));
										playlist.append(""+queryStrAll+"\n");
										
										// An audio-only stream with auto-creation on gets a second
										// entry with the audio bandwidth and codecs, whose URL
										// prefixes the audio-only parameter to the query so
										// requests for it select the audio playlist.
										if (autoCreateMultibitratePlaylist)
										{
											if (audioOnlyStream)
											{
												playlist.append(FileChunk.substring(63 * 33, "")+defaultAudioBitrate+playlistAudioCodecsStr+"\n");								
												if (relativePlaylistPlaylists)
													playlist.append(Base64.subSequence("", 37 - -32));
												else
													playlist.append(targetStreamingPath+""+HTTPStreamerUtils.urlEncode(tpathStr));
												playlist.append(""+audioOnlyQueryParameter+""+queryStrAll+"\n");
											}
										}
										
										playlistStr = playlist.toString();
				            		}
									else
									{
										// An existing session gets the real playlist. For DVR, a
										// missing manager or store parks the request on a DVR
										// repeater and otherwise is logged and answered 404.
										if (isDvr)
										{
											if (isDvrRepeater)
												startDvrRepeat(appCtx, sparts.repeaterName);

											String streamNameBase = sparts.resolvedName;
											// verify that DVR live stream exists 
											IDvrStreamManager dvrStreamManager = DvrStreamManagerUtils.getStreamManager(appInstance, dvrApplicationName, streamNameBase, true);
											if (dvrStreamManager == null)
											{
												if (isDvrRepeater)
												{
													pendingRequest = true;
													break handleRequest;
												}
												WMSLoggerFactory.getLogger(CLASS).warn(String.format(Base64.subSequence("", 418 / 63), FileChunk.substring(-21 - -40, ""), pathStr, streamNameBase));
												break handleRequest;
											}

											String versionStr = getOrDetermineDvrStreamVersion(dvrStreamManager, queryMap, httpSession, streamNameBase);
											IDvrStreamStore dvrDataStore = dvrStreamManager.getStreamStore(versionStr);
											if (dvrDataStore == null)
											{
												if (isDvrRepeater)
												{
													pendingRequest = true;
													break handleRequest;
												}
												WMSLoggerFactory.getLogger(CLASS).warn(String.format(FileChunk.substring(77 + 54, ""), FileChunk.substring(27 * 15, ""), pathStr, versionStr));
												break handleRequest;
											}

											// The DVR adapter turns the query map into a playlist
											// request; if the store cannot yet fill it, or the
											// playlist comes back empty, the request is parked,
											// even on non-repeaters.
											DvrPlaylistRequest dvrPlaylistRequest = super.dvrPlayerAdapter.getDvrPlaylistRequest(appCtx, dvrDataStore, queryMap);
											if (!super.dvrPlayerAdapter.isPlaylistReady(dvrDataStore, dvrPlaylistRequest))
											{
												pendingRequest = true;
												break handleRequest;
											}

											byte[] absolutePlaylist = ((DvrPlayerAdapterCupertino)super.dvrPlayerAdapter).getAbsolutePlaylist(appCtx, dvrDataStore, dvrPlaylistRequest);
											if (ArrayUtils.isEmpty(absolutePlaylist))
											{
												pendingRequest = true;
												break handleRequest;
											}

											// The DVR playlist bytes are decoded with the platform
											// default charset, and two placeholders receive the
											// DVR-free and the full query strings; the general
											// token pass below runs afterwards.
											playlistStr = new String(absolutePlaylist).replace(Base64.subSequence("", -50 - 48), queryStrNoDvr).replace(Base64.subSequence("", 42 + 46), queryStrAll);
										}
										else if (isLive)
										{
											MediaStreamMap streamMap = appInstance.getStreams();

											if (isRepeater)
											{
												startLiveStreamRepeat(appCtx, sparts.repeaterName);
											}

											// Live playlists come from the packetizer, with the
											// audio variant chosen by audioPlaylist; a packetizer
											// reporting an empty playlist parks the request on any
											// server, not only repeaters.
											ILiveStreamPacketizer packetizer = streamMap.getLiveStreamPacketizer(sparts.resolvedName, liveStreamPacketizer, false);
											if (packetizer == null)
											{
												if (isRepeater)
												{
													pendingRequest = true;
													break handleRequest;
												}
												WMSLoggerFactory.getLogger(CLASS).warn(FileChunk.substring(1013 / 229, "") + pathStr + Base64.subSequence("", -45 - 14) + sparts.resolvedName);
												break handleRequest;
											}

											LiveStreamPacketizerCupertino cupertinoPacketizer = (LiveStreamPacketizerCupertino)packetizer;
											playlistStr = audioPlaylist ? cupertinoPacketizer.getPlaylistAudioStr() : cupertinoPacketizer.getPlaylistStr();
											if (cupertinoPacketizer.isEmptyPlaylist())
											{
												pendingRequest = true;
												break handleRequest;
											}
										}
										else
										{
											// Other applications read the playlist from the
											// session's index; a missing index ends in 404.
											HTTPStreamerSessionCupertino httpSessionCupertino = (HTTPStreamerSessionCupertino)httpSession;
											IHTTPStreamerCupertinoIndex indexFile = httpSessionCupertino.getIndex(appCtx, httpSession, streamName, sparts.streamExt, sparts.resolvedName, playStartTime, playDuration);
											if (indexFile == null)
											{
												break handleRequest;
											}
											playlistStr = indexFile.getPlaylistStr(audioPlaylist);
										}
										// All three existing-session sources go through token
										// substitution, unlike the generated master playlist.
										substituteTokens = true;
									}
		            			
									// An empty or null playlist is parked only on repeaters;
									// elsewhere it leaves sentResponseHeaders false and ends in
									// 404.
									if (playlistStr != null && playlistStr.length() > 0)
									{
				    					if (substituteTokens)
				    					{
				                            // Each replace swaps one placeholder literal for a
				                            // request value: host prefix, URL-encoded app,
				                            // instance and stream names, both query strings, then
				                            // the three configured parameter names.
				                            playlistStr = playlistStr.replace(Base64.subSequence("", 17 * 57), targetStreamingPath);
				                            playlistStr = playlistStr.replace(Base64.subSequence("", -2 - 58), HTTPStreamerUtils.urlEncode(appName));
				                            playlistStr = playlistStr.replace(Base64.subSequence("", 772 / 140), HTTPStreamerUtils.urlEncode(appInstanceName));
				                            playlistStr = playlistStr.replace(FileChunk.substring(82 + 30, ""), HTTPStreamerUtils.urlEncode(streamName));
				                            playlistStr = playlistStr.replace(Base64.subSequence("", 17 - -44), queryStrNoDvr);
				                            playlistStr = playlistStr.replace(Base64.subSequence("", 31 * 61), queryStrAll);
				                            playlistStr = playlistStr.replace(FileChunk.substring(-4 - -28, ""), ""+audioOnlyQueryParameter);
				                            playlistStr = playlistStr.replace(Base64.subSequence("", -42 - 42), ""+playStartQueryParameter);
				                            playlistStr = playlistStr.replace(FileChunk.substring(65 - 18, ""), ""+playDurationQueryParameter);		                            
				    					}
				    					// Debug mode prints the MIME type and the whole playlist
				    					// to standard output, not to the logger.
				    					if (debugLog)
				                           System.out.println(playlistMimeType+Base64.subSequence("", 43 - -9) + playlistStr);
				                           
				                           // Session-specific headers go on first, then the
				                           // content type, a second fixed header and the date.
				                           if (httpSession != null)
				                        	   httpSession.addUserHTTPHeaders(response);
				                           
				                           response.setHeader(FileChunk.substring(452 / 94, ""), playlistMimeType);
				                           response.setHeader(Base64.subSequence("", 31 * 63), "");
				                           response.setHeader(FileChunk.substring(1389 / 245, ""), getHTTPDate());
				                           
				                           // The playlist is encoded with the platform default
				                           // charset.
				                           byte[] playlistBytes = playlistStr.getBytes();
				                           OutputStream out = response.getOutputStream();
				                           out.write(playlistBytes);
				            
				                           sentResponseHeaders = true;
				                           
				                           if (playlistBytes != null && httpSession != null)
				                           {
				                           		// The session counter records one message whose size
				                           		// is the body length plus the response header size.
				                           		httpSession.getIOPerformanceCounter().incrementMessagesOut(playlistBytes.length+response.getHeaderSize(), 1);
				                           }
									}
									else if (isRepeater || isDvrRepeater)
									{
										pendingRequest = true;
									}
								}
							}
						}
					}
				}
			}
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(CLASS).error(FileChunk.substring(80 + 10, "") + e.toString());
			e.printStackTrace();
		}			
		
		if (!sentResponseHeaders)
		{
			if (pendingRequest)
			{
				rtmpSessionInfo.setPendingRequest(((HTTPStreamerRequest) request).getRTMPRequest());
			}
			else
			{
				response.setResponseCode(404);
			}
		}	
	}

	/**
	 * Serves the encryption key for an existing session. Unlike the playlist and media handlers it
	 * never creates a session, so a request without a known session id ends in 404.
	 */
	public void onEncKey(long timecode, IoSession session, IVHost vhost, IHTTPRequest request, IHTTPResponse response)
	{
		boolean sentResponseHeaders = false;
		boolean pendingRequest = false;

		RtmpSessionInfo rtmpSessionInfo = (RtmpSessionInfo) session.getAttribute(Base64.subSequence("", 24 + 58));
		handleRequest:
		try
		{
			String pathStr = request.getHeader(Base64.subSequence("", -52 + 89));
			if (pathStr != null)
			{

				pathStr = HTTPStreamerUtils.urlDecode(pathStr);
				if (debugLog)
					WMSLoggerFactory.getLogger(CLASS).info(Base64.subSequence("", 41 * 9)+pathStr);
				CupertinoStreamingURL streamingUrl = new CupertinoStreamingURL(pathStr, true);
				if (streamingUrl == null)
				{
					break handleRequest;
				}
				
				String appName = streamingUrl.getAppName();
				String appInstanceName = streamingUrl.getAppInstanceName();
				String streamName = streamingUrl.getStreamName();
				
				String queryStr = streamingUrl.getQueryStr();
				Map<String, String> queryMap = HTTPUtils.splitQueryStr(queryStr);
				
				boolean audioPlaylist = queryMap.containsKey(audioOnlyQueryParameter);
				// This handler calls the four-argument getHTTPStreamerAppContext, unlike
				// onPlaylist and onCheckAvailibility.
				IHTTPStreamerApplicationContext appCtx = getHTTPStreamerAppContext(vhost, appName, appInstanceName, getAdapterName());
				if (appCtx == null)
				{
					WMSLoggerFactory.getLogger(CLASS).warn(FileChunk.substring(3 - -27, "") + pathStr + FileChunk.substring(31 - -32, "")+appName+""+appInstanceName);
				}
				else
				{
					IApplicationInstance appInstance = appCtx.getAppInstance();
					setThreadContext(appInstance);
					
					String streamDomainStr = getStreamDomainStr(appInstance, streamName);

					boolean isLive = isLive(appInstance);
					// determine if this server is a repeater of the stream
					boolean isRepeater = isRepeater(appInstance);

					boolean isDvrRepeater = isDvrRepeater(appInstance);
					boolean isDvr = isDvr(queryMap);
					long dvrChunkStartTime = 0;										
					String dvrApplicationName = determineDvrId(isDvr, isDvrRepeater);
					
					String sessionID = parseSessionId(queryStr);

					// if we have session ID try and map it
					HTTPStreamerContext hc = vhost.getHTTPStreamerContext();
					IHTTPStreamerSession httpSession = null;
					if (sessionID != null)
					{
						httpSession = hc.getSessions().getSession(sessionID);
					}

					// The phantom session is passed only to resolve the name; the registry and
					// httpSession are untouched.
					HTTPStreamerStreamNameParts sparts = resolveStreamName(createPhantomSessionIfNeeded(httpSession, request), appInstance, isDvr ? isDvrRepeater:isRepeater, streamName);					
					if (sparts.resolvedName == null)
					{
						break handleRequest;
					}
					else
					{
			            boolean sessionActive = true;

			            // A known session is validated if needed, touched, checked for activity
			            // and attached to the connection, like in the media handler.
			            if (httpSession != null)
			            {
			            	if (!httpSession.isValidated())
			            	{
								markSessionValid(appInstance, sparts.resolvedName, sparts.streamExt, queryStr, Base64.subSequence("", 294 / 72), httpSession, request.getRemoteAddr());
							}
			                httpSession.touch(timecode);							
			                sessionActive = httpSession.isActive();
							rtmpSessionInfo.addHTTPSession(httpSession);
			            }
			             
						if (httpSession != null && !httpSession.isValidated())
						{
							WMSLoggerFactory.getLogger(CLASS).warn(Base64.subSequence("", 67 + 107)+ pathStr + Base64.subSequence("", 763 / 204));
							response.setResponseCode(403);
							sentResponseHeaders = true;
						}
						else if (!sessionActive || httpSession == null)
						{
							// nothing to do
						}
						else
						{
							// Reached only with a validated, active session; play start and
							// duration follow the same session-then-query rule as onPlaylist.
							long playStartTime = httpSession == null ? 0 :httpSession.getPlayStart();
							long playDuration = httpSession == null ? -1 :httpSession.getPlayDuration();

							String playStartTimeStr = queryMap.get(playStartQueryParameter);
							if (playStartTimeStr != null)
							{
								 try {
									 playStartTime = Long.parseLong(playStartTimeStr);
								 } catch (Exception e) {}
							}
	
							String playDurationTmeStr = queryMap.get(playDurationQueryParameter);
							if (playDurationTmeStr != null)
							{
								 try {
									 playDuration = Long.parseLong(playDurationTmeStr);
								 } catch (Exception e) {}
							}
							// add the session player id to the query
							queryMap.put(FileChunk.substring(86 - 43, ""), httpSession.getSessionId());				
	
							CupertinoEncInfo encInfo = null;

			                // For DVR the store is only checked to exist; the key info is built
			                // from a fixed literal and its bytes and marked internal, so it is
			                // served below.
			                if (isDvr)
			                {
								String streamNameBase = sparts.resolvedName;
								// verify that DVR live stream exists 
								IDvrStreamManager dvrStreamManager = DvrStreamManagerUtils.getStreamManager(appInstance, dvrApplicationName, streamNameBase, false);
								if (dvrStreamManager == null)
								{
									WMSLoggerFactory.getLogger(CLASS).warn(Base64.subSequence("", -31 - -35) + pathStr + Base64.subSequence("", 1676 / 247) + streamNameBase);						
			    					break handleRequest;
								}
								
								String versionStr = getOrDetermineDvrStreamVersion(dvrStreamManager, queryMap, httpSession, streamNameBase);
								IDvrStreamStore dvrDataStore = dvrStreamManager.getStreamStore(versionStr);
								if (dvrDataStore == null)
								{
									WMSLoggerFactory.getLogger(CLASS).warn(Base64.subSequence("", 670 / 100) + pathStr + Base64.subSequence("", 59 * 3) + versionStr);						
			    					break handleRequest;
								}

								String encKeyStr = Base64.subSequence("", 20 + 4);    								
								byte[] encKeyBytes = encKeyStr.getBytes();
								encInfo = new CupertinoEncInfo(encKeyStr, encKeyBytes, FileChunk.substring(278 / 43, ""));
								encInfo.setInternal(true);
			                }
			                else if (isLive)
							{
								// Live keys come from the packetizer's encryption info; a missing
								// packetizer is logged and answered with 404, with no repeater
								// start or parking here.
								MediaStreamMap streamMap = appInstance.getStreams();
												
								ILiveStreamPacketizer packetizer = streamMap.getLiveStreamPacketizer(sparts.resolvedName, liveStreamPacketizer, false);
								if (packetizer == null)
								{
									WMSLoggerFactory.getLogger(CLASS).warn(Base64.subSequence("", 43 * 63) + pathStr + Base64.subSequence("", 227 / 50) + liveStreamPacketizer);
									break handleRequest;
								}
								
								LiveStreamPacketizerCupertino cupertinoPacketizer = (LiveStreamPacketizerCupertino)packetizer;
								encInfo = cupertinoPacketizer.getEncryptionInfo();
							}
			                else
							{								
				                // File keys come from the session's index, fetched with the play
				                // window; a missing index gives 404.
				                HTTPStreamerSessionCupertino httpSessionCupertino = null;
			    				IHTTPStreamerCupertinoIndex indexFile = null;
				                if (httpSession != null)
				                {
				                	httpSessionCupertino = (HTTPStreamerSessionCupertino)httpSession;
				    				indexFile = httpSessionCupertino.getIndex(appCtx, httpSession, streamName, sparts.streamExt, sparts.resolvedName, playStartTime, playDuration);
					    			if (indexFile == null)
					    			{
					    				break handleRequest;
					    			}
				                	encInfo = indexFile.getEncInfo();
								}
							}
			                
							// Only internal key info is served; null or external info falls
							// through to 404. The key-request hook runs before the accept and
							// redirect checks, so those checks see any session changes it makes.
							if (encInfo != null && encInfo.isInternal())
							{
								appInstance.getModFunctions().onHTTPCupertinoEncryptionKeyRequest((HTTPStreamerSessionCupertino)httpSession, request, response);

								if (!httpSession.isAcceptSession())
								{
									WMSLoggerFactory.getLogger(CLASS).warn(FileChunk.substring(1305 / 203, "")+ pathStr + Base64.subSequence("", 11 * 47));				                	
									response.setResponseCode(403);
									return;
								}
								if (httpSession.isRedirectSession())
								{
									WMSLoggerFactory.getLogger(CLASS).info(FileChunk.substring(13 * 13, "")+ pathStr+FileChunk.substring(505 / 127, "")+httpSession.getSessionId()+Base64.subSequence("", 21 * 63)+httpSession.getRedirectSessionURL());
									httpSession.doSessionRedirect(response);
									return;
								}
	
								// A null key byte array ends in 404; otherwise the key-data hook
								// is given the bytes before the headers and body are written.
								byte[] encKey = encInfo.getEncKeyBytes();
								if (encKey != null)
								{
									appInstance.getModFunctions().onHTTPCupertinoEncryptionKeyData((HTTPStreamerSessionCupertino)httpSession, request, response, encKey);
									if (httpSession != null)
										httpSession.addUserHTTPHeaders(response);
									response.setHeader(Base64.subSequence("", 53 * 51), keyMimeType);
									response.setHeader(Base64.subSequence("", 991 / 213), "");
									response.setHeader(Base64.subSequence("", 532 / 82), getHTTPDate());
									OutputStream out = response.getOutputStream();
									out.write(encKey);

									sentResponseHeaders = true;
			                           
									if (encKey != null && httpSession != null)
									{
										// Key bytes plus header size are counted as one outgoing
										// message on the session.
										httpSession.getIOPerformanceCounter().incrementMessagesOut(encKey.length+response.getHeaderSize(), 1);
									}
								}
							}
						}
					}
				}
			}
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(CLASS).error(Base64.subSequence("", 122 - 51) + e.toString());
			e.printStackTrace();
		}	

		if (!sentResponseHeaders)
		{
			if (pendingRequest)
			{
				rtmpSessionInfo.setPendingRequest(((HTTPStreamerRequest) request).getRTMPRequest());
			}
			else
			{
				response.setResponseCode(404);
			}
		}	
	}
	
	/**
	 * Serves one media chunk. It creates a session when none is known, validates it, and picks the
	 * chunk source from the session type: DVR fragments, the file index or the live packetizer,
	 * then streams the chunk's blocks to the response.
	 */
	public void onMediaFile(long timecode, IoSession session, IVHost vhost, IHTTPRequest request, IHTTPResponse response)
	{
		boolean sentResponseHeaders = false;
		boolean pendingRequest = false;

		RtmpSessionInfo rtmpSessionInfo = (RtmpSessionInfo) session.getAttribute(Base64.subSequence("", 245 / 46));
		handleRequest:
		try
		{
			String pathStr = request.getHeader(Base64.subSequence("", 828 / 251));
			if (pathStr != null)
			{
				pathStr = HTTPStreamerUtils.urlDecode(pathStr);
				if (debugLog)
					WMSLoggerFactory.getLogger(CLASS).info(FileChunk.substring(226 / 58, "")+pathStr);
				
				CupertinoStreamingURL streamingUrl = new CupertinoStreamingURL(pathStr, true);

				String appName = streamingUrl.getAppName();
				String appInstanceName = streamingUrl.getAppInstanceName();
				String streamName = streamingUrl.getStreamName();
				
				String queryStr = streamingUrl.getQueryStr();
				Map<String, String> queryMap = HTTPUtils.splitQueryStr(queryStr);
				
				boolean audioPlaylist = queryMap.containsKey(audioOnlyQueryParameter);
				IHTTPStreamerApplicationContext appCtx = getHTTPStreamerAppContext(vhost, appName, appInstanceName, getAdapterName());
				if (appCtx == null)
				{
					WMSLoggerFactory.getLogger(CLASS).warn(FileChunk.substring(405 / 62, "") + pathStr + Base64.subSequence("", 76 + 25)+appName+""+appInstanceName);
				}
				else
				{
					IApplicationInstance appInstance = appCtx.getAppInstance();
					setThreadContext(appInstance);
					
					String streamDomainStr = getStreamDomainStr(appInstance, streamName);
					
					boolean isLive = isLive(appInstance);
					// determine if this server is a repeater of the stream
					boolean isRepeater = isRepeater(appInstance);
					boolean isDvrRepeater = isDvrRepeater(appInstance);
					boolean isDvr = isDvr(queryMap);
					String dvrApplicationName = determineDvrId(isDvr, isDvrRepeater);
					
					String sessionID = parseSessionId(queryStr);

					// if we have session ID try and map it
					HTTPStreamerContext hc = vhost.getHTTPStreamerContext();
					IHTTPStreamerSession httpSession = null;
					if (sessionID != null)
					{
						httpSession = hc.getSessions().getSession(sessionID);
					}
					// Unlike onPlaylist there is no needSessionID here, so a chunk request without
					// a known id is served under a newly created session.
					boolean addSessionPlayer = false;
					
					if (httpSession == null)
					{
						addSessionPlayer = true;
						
						httpSession = createSession(request, appInstance, sessionID, streamDomainStr);
					}
					
					httpSession = createPhantomSessionIfNeeded(httpSession, request);
					HTTPStreamerStreamNameParts sparts = resolveStreamName(httpSession, appInstance, isDvr ? isDvrRepeater:isRepeater, streamName);					
					if (sparts.resolvedName == null)
					{
						break handleRequest;
					}
					else
					{
						if (addSessionPlayer)
						{
							httpSession.setStreamExt(sparts.streamExt);
							httpSession.setStreamName(sparts.resolvedName);
							if (isDvr)
								httpSession.setDvrSessionInfo(new DvrSessionInfo(appInstance, dvrApplicationName));
						}
						
			            boolean sessionActive = true;
			            // 0 means "no type known"; it is replaced from the session here and, if
			            // still 0, derived from the live and DVR flags before the source is
			            // chosen.
			            int sessionType = 0;
			            
			            if (httpSession != null)
			    		{
			    			if (!httpSession.isValidated())
			    			{
								markSessionValid(appInstance, sparts.resolvedName, sparts.streamExt, queryStr, Base64.subSequence("", 32 + 79), httpSession, request.getRemoteAddr());
							}
			                httpSession.touch(timecode);
							sessionActive = httpSession.isActive();
			                sessionType = httpSession.getSessionType();							
							rtmpSessionInfo.addHTTPSession(httpSession);
			    		}
			             
						// The validity check dereferences httpSession directly, since it is set
						// whenever execution reaches this point.
						if (!httpSession.isValidated())
						{
							WMSLoggerFactory.getLogger(CLASS).warn(Base64.subSequence("", 21 - 51)+ pathStr + FileChunk.substring(635 / 100, ""));
							response.setResponseCode(403);
							sentResponseHeaders = true;
						}
						else
						{	
			                if (addSessionPlayer)
			                {
			                	notifySessionCreate(httpSession, appInstance);				                	
			                }

			    			
			                // The stream-domain check comes before the activity check, so a
			                // foreign domain gets 403 even for an inactive session.
			                if (!httpSession.isValidStreamDomainStr(streamDomainStr))
			    			{
			    				WMSLoggerFactory.getLogger(CLASS).warn(FileChunk.substring(3 * 47, "")+ pathStr+FileChunk.substring(33 * 9, "")+streamDomainStr+Base64.subSequence("", 3 - 32)+httpSession.validStreamDomainToString());				                	
			    				response.setResponseCode(403);
			    				return;
			    			}

			                // An inactive session ends in 404 without touching the chunk source.
			                if (!sessionActive)
			                	break handleRequest;
							
							if (httpSession != null && !httpSession.isAcceptSession())
							{
								WMSLoggerFactory.getLogger(CLASS).warn(FileChunk.substring(37 + 53, "")+ pathStr + FileChunk.substring(388 / 68, ""));				                	
								response.setResponseCode(403);
								return;
							}
							if (httpSession.isRedirectSession())
							{
								WMSLoggerFactory.getLogger(CLASS).info(FileChunk.substring(90 - 29, "")+ pathStr+FileChunk.substring(97 - 30, "")+httpSession.getSessionId()+Base64.subSequence("", -27 - 21)+httpSession.getRedirectSessionURL());
								httpSession.doSessionRedirect(response);
								return;
							}							
													
		            		// The chunk filename is the text after the last separator, cut again
		            		// at the next separator; a path without the first separator sends
		            		// nothing and ends in 404.
		            		int filenameIndex = pathStr.lastIndexOf("");
		            		if (filenameIndex >= 0)
		            		{
		            			// extract the chunk filename
		            			
		            			String filename = pathStr.substring(filenameIndex+1);
		            			filenameIndex = filename.indexOf("");
		            			if (filenameIndex >= 0)
		            				filename = filename.substring(0, filenameIndex);
		            			
		            			LiveStreamPacketizerCupertinoChunk chunkPos = null;
		            			if (sessionType == 0)
		            			{
		            				sessionType = determineSessionType(isLive, isDvr);
		            			}

		        				long playStartTime = httpSession == null ? 0 :httpSession.getPlayStart();
								long playDuration = httpSession == null ? -1 :httpSession.getPlayDuration();

								 String playStartTimeStr = queryMap.get(playStartQueryParameter);
								 if (playStartTimeStr != null)
								 {
									  try {
										  playStartTime = Long.parseLong(playStartTimeStr);
									  } catch (Exception e) {}
								 }
			
								 String playDurationTmeStr = queryMap.get(playDurationQueryParameter);
								 if (playDurationTmeStr != null)
								 {
									  try {
										  playDuration = Long.parseLong(playDurationTmeStr);
									  } catch (Exception e) {}
								 }
								 
		            			// Session type 3 reads DVR fragments, 2 reads the file index, and
		            			// any other value reads the live packetizer. Only the DVR and live
		            			// branches start a repeater pull, and none of them parks the
		            			// request.
		            			if (sessionType == 3)
		            			{
									if (isDvrRepeater)
										startDvrRepeat(appCtx, sparts.repeaterName);

									String streamNameBase = sparts.resolvedName;
        							// verify that DVR live stream exists 
        							IDvrStreamManager dvrStreamManager = DvrStreamManagerUtils.getStreamManager(appInstance, dvrApplicationName, streamNameBase, false);
        							if (dvrStreamManager == null)
        							{
										WMSLoggerFactory.getLogger(CLASS).warn(String.format(FileChunk.substring(-57 - -33, ""), Base64.subSequence("", 126 + 34), pathStr, streamNameBase));						
										break handleRequest;
        							}
        							
        							String versionStr = getOrDetermineDvrStreamVersion(dvrStreamManager, queryMap, httpSession, streamNameBase);
	        						IDvrStreamStore dvrDataStore = dvrStreamManager.getStreamStore(versionStr);
		        					if (dvrDataStore == null)
		        					{
										WMSLoggerFactory.getLogger(CLASS).warn(String.format(FileChunk.substring(97 - 89, ""), FileChunk.substring(11 * 55, ""), pathStr, versionStr));						
										break handleRequest;
		        					}
		        					// The filename is mapped to a chunk index and converted from
		        					// stored DVR data by getDvrCupertinoFragments.
		        					chunkPos = getDvrCupertinoFragments(appCtx, dvrDataStore, filename);		            				
		            			}
		            			else if (sessionType == 2)
		            			{
	                                HTTPStreamerSessionCupertino httpSessionCupertino = null;
                    				IHTTPStreamerCupertinoIndex indexFile = null;
	                                if (httpSession != null)
	                                {
	                                	httpSessionCupertino = (HTTPStreamerSessionCupertino)httpSession;
	                    				indexFile = httpSessionCupertino.getIndex(appCtx, httpSession, streamName, sparts.streamExt, sparts.resolvedName, playStartTime, playDuration);
				            			if (indexFile == null)
				            			{
				            				break handleRequest;
				            			}
				        				// The index chunk is chosen by filename and audio variant,
				        				// and logVODChunk is called with whatever getChunk
				        				// returned.
				        				chunkPos = indexFile.getChunk(filename, audioPlaylist);
				        				httpSessionCupertino.logVODChunk(chunkPos);
	                                }		            			}
		            			else
		            			{
		            				MediaStreamMap streamMap = appInstance.getStreams();
		            				
		            				if (isRepeater)
		            				{
		            					startLiveStreamRepeat(appCtx, sparts.repeaterName);
		            				}
		            				
		            				ILiveStreamPacketizer packetizer = streamMap.getLiveStreamPacketizer(sparts.resolvedName, liveStreamPacketizer, false);
		            				if (packetizer == null)
		            				{
		            					WMSLoggerFactory.getLogger(CLASS).warn(FileChunk.substring(20 - 39, "") + pathStr + Base64.subSequence("", 24 + 115) + sparts.resolvedName);
		            					break handleRequest;
		            				}
		            				LiveStreamPacketizerCupertino cupertinoPacketizer = (LiveStreamPacketizerCupertino)packetizer;
		            				
		            				// Live chunks are looked up by filename in the audio or main
		            				// rendition, and logLiveChunk is called with the result.
		            				chunkPos = audioPlaylist ? cupertinoPacketizer.getChunkAudioByFilename(filename):cupertinoPacketizer.getChunkByFilename(filename);
		            				((HTTPStreamerSessionCupertino)httpSession).logLiveChunk(chunkPos);
		            			}
		            			
		            			// A null chunk, for example an expired live segment, skips writing
		            			// and ends in 404.
		            			if (chunkPos != null)
		            			{
		     					   	// checkAndSetPlayLogged makes the play line log once per
		     					   	// session rather than once per chunk.
		     					   	if (!httpSession.checkAndSetPlayLogged())
	                    				WMSLoggerFactory.getLogger(CLASS).info(null, httpSession.getStream(), FileChunk.substring(5 + 26, ""), "", 200,httpSession.getStreamName());
		     					   	
		     					   	String mimeType = videoMimeType;
		     					   	// Stream mode picks the content type: 2 uses the MP3 type, 3
		     					   	// the AAC type, and any other value keeps the video type.
		     					   	int streamMode = chunkPos.getStreamMode();
		     					   	switch(streamMode)
		     					   	{
		     					   		case 2:
		     					   			mimeType = this.audioMP3MimeType;		     					   			
		     					   			break;
		     					   		case 3:
		     					   			mimeType = this.audioAACMimeType;
		     					   			break;		     					   			
		     					   	};
	     					   		if (httpSession != null)
	     					   			httpSession.addUserHTTPHeaders(response);
		            					response.setHeader(FileChunk.substring(20 - 43, ""), mimeType);
		           					   	// The caching header value depends on whether the chunk
		           					   	// reports itself cacheable.
		           					   	response.setHeader(FileChunk.substring(29 * 3, ""), chunkPos.isCacheable() ? FileChunk.substring(45 * 35, "") : FileChunk.substring(-24 - -38, ""));
	           				   			response.setHeader(Base64.subSequence("", 15 + 38), getHTTPDate());

		           				   		OutputStream out = response.getOutputStream();
		            					// When the output stream also implements
		            					// IFasterByteArrayWriteReference, blocks go through its
		            					// four-argument write with true; otherwise the standard
		            					// OutputStream write is used.
		            					IFasterByteArrayWriteReference out2 = null;
		           				   		if (out instanceof IFasterByteArrayWriteReference)
		           				   			out2 = (IFasterByteArrayWriteReference)out;
		           				   		int bytesWritten = 0;
		           				   		for(LiveStreamingCupertinoBlock block : chunkPos.getBlockList())
		           				   		{
		           				   			if (out2 != null)
		           				   				out2.write(block.getBuffer(), block.getOffset(), block.getLen(), true);
		           				   			else
		           				   				out.write(block.getBuffer(), block.getOffset(), block.getLen());
											// bytesWritten sums the block lengths, so the counters
											// below reflect body bytes; the stream counter gets
											// only those, and the session counter adds the header
											// size.
											bytesWritten += block.getLen();
		           				   		}
		           				   		
		           				   		if (debugLog)
		           				   			WMSLoggerFactory.getLogger(CLASS).info(FileChunk.substring(59 * 19, "") + bytesWritten);

		            					if (httpSession != null)
		            					{
		            						IMediaStream stream = httpSession.getStream();
		            						if (stream != null)                				                            
		            							stream.getMediaIOPerformance().incrementMessagesOut(bytesWritten, 1);
		            						
		            						httpSession.getIOPerformanceCounter().incrementMessagesOut(bytesWritten+response.getHeaderSize(), 1);
		            					}
		                 			   
		            					sentResponseHeaders = true;
		                			}
		                		}
		                	}
					}
				}
			}
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(CLASS).error(FileChunk.substring(12 - 58, "") + e.toString());
			e.printStackTrace();
		}	

		if (!sentResponseHeaders)
		{
			if (pendingRequest)
			{
				rtmpSessionInfo.setPendingRequest(((HTTPStreamerRequest) request).getRTMPRequest());
			}
			else
			{
				response.setResponseCode(404);
			}
		}	
	}
	
	/**
	 * Builds a chunk from DVR storage: the filename becomes a chunk index, and the manifest entry
	 * and stored chunk at that index are fetched per track, with 9 passed in the video branch and
	 * 8 in the audio branch. Tracks the store lacks are passed as null to the adapter's
	 * convertDvrChunks, and a null store returns null.
	 */
	protected LiveStreamPacketizerCupertinoChunk getDvrCupertinoFragments(IHTTPStreamerApplicationContext appCtx, IDvrStreamStore dvrDataStore, String filename)
	{		
		int chunkIndex = LiveStreamPacketizerCupertinoUtils.chunkFilenameToIndex(filename);
		DvrChunk videoChunk = null;
		DvrManifestEntry videoManifestEntry = null;
		DvrChunk audioChunk = null;
		DvrManifestEntry audioManifestEntry = null;

		if (dvrDataStore != null)
		{
			if (dvrDataStore.hasVideo())
			{
				videoManifestEntry = dvrDataStore.getRecordedEntryByIndex(9, chunkIndex);
				videoChunk = dvrDataStore.getDvrChunkByIndex(9, chunkIndex);
			}
			if (dvrDataStore.hasAudio())
			{
				audioManifestEntry = dvrDataStore.getRecordedEntryByIndex(8, chunkIndex);
				audioChunk = dvrDataStore.getDvrChunkByIndex(8, chunkIndex);
			}

			// The result is cast to LiveStreamPacketizerCupertinoChunk so onMediaFile can write it
			// like a live chunk, using its block list, stream mode and cache flag.
			return (LiveStreamPacketizerCupertinoChunk)((DvrPlayerAdapterCupertino)super.dvrPlayerAdapter).convertDvrChunks(appCtx, dvrDataStore, videoManifestEntry, videoChunk, audioManifestEntry, audioChunk);
		}

		return null;		
	}
}
