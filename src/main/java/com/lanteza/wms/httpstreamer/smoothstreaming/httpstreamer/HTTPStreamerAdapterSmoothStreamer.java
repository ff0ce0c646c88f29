/*
 * Serves Smooth Streaming HTTP traffic that reaches the server as RtmpRequestMessage objects on a
 * MINA IoSession. service treats type 3 messages as ticks: each tick either retries a parked
 * request or runs idle and stall checks. Every other message goes to serviceMsg, which picks
 * onManifest, onISMVData or onClientAccessPolicy by the ending of the URI. onManifest resolves the
 * application and stream, checks that the live, DVR or on-demand source is ready, then creates and
 * validates a session and writes the manifest XML; onISMVData finds the session by the id in the
 * fragment URL and writes the matching audio or video fragment. When a source is not ready yet,
 * either handler parks the request on the connection's RtmpSessionInfo, and later ticks retry it
 * until requestTimeout passes.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.httpstreamer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.ArrayUtils;
import com.lanteza.util.Base64;
import com.lanteza.util.HTTPUtils;
import com.lanteza.util.IFasterByteArrayWriteReference;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.DvrChunk;
import com.lanteza.wms.dvr.DvrChunkCreator;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.DvrPlaylistRequest;
import com.lanteza.wms.dvr.DvrStreamManagerUtils;
import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.http.IHTTPRequest;
import com.lanteza.wms.http.IHTTPResponse;
import com.lanteza.wms.httpstreamer.model.DvrSessionInfo;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerAdapterBase;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerContext;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerRequest;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerResponse;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerStreamNameParts;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.smoothstreaming.dvr.DvrPlayerAdapterSmoothStreaming;
import com.lanteza.wms.httpstreamer.smoothstreaming.file.IHTTPStreamerSmoothStreamerIndex;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.LiveStreamPacketizerSmoothStreaming;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingFragmentWriter;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingFragmentWriterContext;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingFragmentWriterMedia;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingLivePlaylist;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingLivePlaylistEntry;
import com.lanteza.wms.httpstreamer.smoothstreaming.util.LiveStreamPacketizerSmoothStreamerUtils;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.parsers.atom.AtomBytesToTree;
import com.lanteza.wms.parsers.atom.AtomTreeToBytes;
import com.lanteza.wms.parsers.atom.IAtom;
import com.lanteza.wms.rtp.depacketizer.RTPPacketFragment;
import com.lanteza.wms.rtp.depacketizer.RTPPacketFragmentList;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpResponseMessage;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;
import com.lanteza.wms.vhost.IVHost;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.mina.common.IoSession;

@SuppressWarnings("rawtypes")
public class HTTPStreamerAdapterSmoothStreamer extends HTTPStreamerAdapterBase
{
	/**
	 * Class token given to WMSLoggerFactory, so every log line from this adapter is filed under
	 * this class.
	 */
	private static final Class<HTTPStreamerAdapterSmoothStreamer> ownClass = HTTPStreamerAdapterSmoothStreamer.class;
	/**
	 * Static, so one value is shared by all adapter instances. When true, canHandle decisions, the
	 * manifest text, missing fragments and the byte count of each written fragment are logged or
	 * printed to the console.
	 */
	public static boolean doDebug = false;
	/**
	 * Minimum age, in milliseconds, of the cached client access policy text before
	 * onClientAccessPolicy reads the file again.
	 */
	public static final int CLIENTACCESSPOLICY_READ_FREQUENCY = 5000;
	
	/**
	 * Path of the policy file. It may contain variables that getClientAccessPolicyFile expands
	 * once, using the virtual host's name and home path, and init can replace it from a property.
	 */
	protected String clientAccessPolicyPath = FileChunk.substring(72 - 53, "");
	/**
	 * Set once expansion has run, so later calls reuse the expanded path instead of expanding it a
	 * second time.
	 */
	protected boolean clientAccessPolicyResolved = false;
	/**
	 * Time of the last read attempt of an existing policy file; -1 means it has never been read.
	 */
	protected long lastClientAccessPolicyRead = -1;
	/**
	 * Cached policy text, null until a read succeeds. A null or empty value makes policy requests
	 * answer 404.
	 */
	protected String clientAccessPolicyStr = null;
	
	/**
	 * Age in milliseconds, counted from the request's creation time, after which a parked request
	 * that is still not ready is dropped and answered with 404.
	 */
	protected int requestTimeout = 12000;
	/**
	 * Idle time in milliseconds after which a connection flagged close-on-idle is closed, checked
	 * only while nothing is queued for writing.
	 */
	protected int tcpTimeToLive = 500;
	/**
	 * Idle time after which an ordinary connection with no queued output is closed. It is also how
	 * long a non-zero queued byte count may stay unchanged before the connection is treated as
	 * stalled and closed.
	 */
	protected int tcpKeepAliveTimeout = 5000;
	
	// request tracking for debugging, disabled while null
	private Map<String, DebugSession> debugSessions = null;
	/**
	 * Dump thread that the constructor starts only when request tracking is enabled.
	 */
	private DebugThread debugThread = null;
	
	/**
	 * Name of the query parameter that carries the play start. It is read from manifest and
	 * fragment queries and written into the manifest in place of a placeholder.
	 */
	protected String playStartQueryParameter = FileChunk.substring(45 * 21, "");
	/**
	 * Name of the query parameter that carries the play duration, handled the same way as the play
	 * start; init can override both names.
	 */
	protected String playDurationQueryParameter = Base64.subSequence("", -27 - -9);
	
	protected int smoothPlayReadyH264ClearSize = 5;
	
	/**
	 * The tracking map is null by default, so constructing an adapter normally starts no thread.
	 */
	public HTTPStreamerAdapterSmoothStreamer()
	{
		if (debugSessions != null)
			debugThread.start();
	}
	
    @Override
    public void init()
    {
    	// super.init() runs first. Each lookup below reads from the base class's properties and
    	// falls back to the field's current value, so a missing property keeps the default.
    	super.init();
    	
		// Replaces the base class's DVR player adapter with the Smooth Streaming one before its
		// debug flag is set. onManifest casts dvrPlayerAdapter to DvrPlayerAdapterSmoothStreaming,
		// so it must stay that type.
		super.dvrPlayerAdapter = new DvrPlayerAdapterSmoothStreaming();
        boolean debug = getProperties().getPropertyBoolean(FileChunk.substring(53 * 37, ""), super.dvrPlayerAdapter.isDebug());
        super.dvrPlayerAdapter.setDebug(debug);
        
    	clientAccessPolicyPath = super.properties.getPropertyStr(Base64.subSequence("", 537 / 165), clientAccessPolicyPath);
    	requestTimeout = getProperties().getPropertyInt(FileChunk.substring(-14 - 1, ""), requestTimeout);
    	tcpTimeToLive = getProperties().getPropertyInt(Base64.subSequence("", 423 / 101), tcpTimeToLive);
    	tcpKeepAliveTimeout = getProperties().getPropertyInt(FileChunk.substring(39 + 86, ""), tcpKeepAliveTimeout);
    	playStartQueryParameter = getProperties().getPropertyStr(FileChunk.substring(46 + 68, ""), playStartQueryParameter);
    	playDurationQueryParameter = getProperties().getPropertyStr(FileChunk.substring(120 + 119, ""), playDurationQueryParameter);
    }
    
    @Override
    public boolean canHandle(String filePath)
    {
    	// When indexOf finds its position, the path is cut there and only the part before it goes
    	// to the base check. serviceMsg cuts request URIs the same way.
    	String filePathStr = filePath;
		int pos = filePathStr.indexOf("");
		if (pos >= 0)
			filePathStr = filePathStr.substring(0, pos);
    	
    	boolean canHandle = super.canHandle(filePathStr);
    	
        if (doDebug)
        	WMSLoggerFactory.getLogger(ownClass).info(FileChunk.substring(853 / 126, "")+filePathStr+Base64.subSequence("", 59 * 49)+canHandle);
        
    	return canHandle;
    }
    
    /**
     * Prints every tracked request that onISMVData has not yet removed after a successful write,
     * one line per session id and request key, with its fragment type. The map is read under its
     * own lock because onISMVData adds and removes entries from request threads. debugSessions
     * must be non-null, since synchronizing on null throws NullPointerException.
     */
    public void dumpDebugRequests()
    {
    	StringBuffer log = new StringBuffer();
    	log.append(FileChunk.substring(55 - 32, ""));
    	
    	synchronized(debugSessions)
    	{
	    	for(String sessionId : debugSessions.keySet())
	    	{
	    		DebugSession session = debugSessions.get(sessionId);
	    		
	    		if (session == null)
	    			continue;
	    		
	    		for(String requestId : session.requests.keySet())
	    		{
		    		DebugRequest request = session.requests.get(requestId);
		    		
		    		log.append(Base64.subSequence("", 47 * 37)+sessionId+""+requestId+""+request.fragmentType+"\n");
	    		}
	    	}
    	}
    	
    	if (log.length() > 0)
    		System.out.println(log.toString());
    }
    
	/**
	 * Entry point for each request message on the connection. Type 3 messages are not served
	 * themselves: they retry a parked request or, when none is parked, run idle and stall checks
	 * and touch the connection's streamer sessions. Every other type is served directly through
	 * serviceMsg.
	 */
	public void service(IoSession session, RtmpRequestMessage requestMsg, RtmpResponseMessage responseMsg)
	{		
		long now = System.currentTimeMillis();
		
		if (requestMsg.getType() == 3)
		{
			RtmpSessionInfo rtmpSessionInfo = (RtmpSessionInfo)session.getAttribute(FileChunk.substring(736 / 224, ""));
			
			// The parked request is removed before the retry, so a retry that is still not ready
			// can park itself again through onManifest or onISMVData.
			RtmpRequestMessage pendingRequestMessage = rtmpSessionInfo.getAndClearPendingRequest();
			if (pendingRequestMessage != null)
			{
				serviceMsg(now, session, pendingRequestMessage, responseMsg);
				// A retry is dropped with 404 when it parked itself again and its original
				// creation time is older than requestTimeout. Example with the default 12000: a
				// request created at t=0 that is still waiting at t=12500 gives 12500 > 12000 and
				// is cleared; at t=11000 it stays parked for the next tick.
				if (rtmpSessionInfo.isPendingRequest() && now-pendingRequestMessage.getCreateTime() > requestTimeout)
				{
					WMSLoggerFactory.getLogger(ownClass).warn(FileChunk.substring(115 + 18, "")+requestTimeout);
					rtmpSessionInfo.getAndClearPendingRequest();
					responseMsg.setResponseCode(404);
				}
			}
			else
			{
				// Housekeeping when nothing is parked: idleTime comes from MINA's last I/O time,
				// and bytesToWrite is the number of bytes still queued for writing.
				long idleTime = now-session.getLastIoTime();
				long bytesToWrite = session.getScheduledWriteBytes();
				boolean closedSession = false;
				
				// With an empty write queue, the stall marker is reset to -1. Close-on-idle
				// connections close after tcpTimeToLive of idle time, and all others after
				// tcpKeepAliveTimeout.
				if (bytesToWrite <= 0)
				{
					rtmpSessionInfo.setLastBytesToWriteBytes(-1);
					if (rtmpSessionInfo.isCloseOnIdle())
					{
						if (idleTime >= tcpTimeToLive)
						{
							session.close();
						}
					}
					else if (idleTime >= tcpKeepAliveTimeout)
					{
						session.close();
						closedSession = true;
					}
				}
				else
				{
					// Stall detection: a changed queued byte count restarts the clock, and an
					// unchanged count older than tcpKeepAliveTimeout closes the connection.
					// Example with 5000: 4096 bytes queued at t=1000 and still 4096 at t=6200
					// gives 5200 > 5000, so the session is closed.
					long lastBytesToWriteBytes = rtmpSessionInfo.getLastBytesToWriteBytes();
					long lastBytesToWriteTimecode = rtmpSessionInfo.getLastBytesToWriteTimecode();
					
					if (lastBytesToWriteBytes == -1 || lastBytesToWriteBytes != bytesToWrite)
					{
						rtmpSessionInfo.setLastBytesToWriteBytes(bytesToWrite);
						rtmpSessionInfo.setLastBytesToWriteTimecode(now);
					}
					else
					{
						if (now-lastBytesToWriteTimecode > tcpKeepAliveTimeout)
						{
							session.close();
							closedSession = true;
						}
					}
				}
				
				// Each HTTP streamer session attached to this connection is touched with now,
				// unless the connection was just closed for keep-alive or a stall.
				if (!closedSession)
				{
					for(IHTTPStreamerSession httpSession : rtmpSessionInfo.getHTTPSession())
					{
						httpSession.touch(now);
					}
				}
			}
		}
		else
			serviceMsg(now, session, requestMsg, responseMsg);
	}
	
	/**
	 * Handles one request. It reads the close-on-idle flag for the connection, wraps the messages
	 * and picks the manifest, fragment or policy handler by the ending of the URI. A URI that
	 * matches no ending gets no handler, and the response is left unchanged. Any exception is
	 * logged and printed and is not rethrown to service.
	 */
	public void serviceMsg(long now, IoSession session, RtmpRequestMessage requestMsg, RtmpResponseMessage responseMsg)
	{
		try
		{
			RtmpSessionInfo rtmpSessionInfo = (RtmpSessionInfo)session.getAttribute(FileChunk.substring(194 / 43, ""));
			
			String uri = requestMsg.getPath();

			// As in canHandle, the URI is cut at the position indexOf returns, so the suffix tests
			// below see only the part before it.
			int pos = uri.indexOf("");
			if (pos >= 0)
				uri = uri.substring(0, pos);
				
			HTTPStreamerRequest req = new HTTPStreamerRequest(requestMsg);
			HTTPStreamerResponse resp = new HTTPStreamerResponse(responseMsg);
			
			IVHost vhost = requestMsg.getVHost();
			
			// The flag is recomputed on every request. Only a header value equal to the expected
			// token, ignoring case, turns it on; a missing or different value turns it off.
			// service reads the flag on later ticks.
			String closeOnIdleHeader = req.getHeader(FileChunk.substring(-26 - -12, ""));
			boolean closeOnIdle = false;
			if (closeOnIdleHeader != null && closeOnIdleHeader.equalsIgnoreCase(FileChunk.substring(921 / 162, "")))
				closeOnIdle = true;
			rtmpSessionInfo.setCloseOnIdle(closeOnIdle);
			
			// Two different endings both lead to onISMVData, so fragment requests in either form
			// share one handler.
			if (uri.endsWith(FileChunk.substring(59 - -53, "")))
				onManifest(now, session, vhost, req, resp);
			else if (uri.endsWith(FileChunk.substring(250 / 36, "")) ||
					uri.endsWith(Base64.subSequence("", 59 + 96)))
				onISMVData(now, session, vhost, req, resp);
			else if (uri.endsWith(Base64.subSequence("", 82 + 13)))
				onClientAccessPolicy(now, session, vhost, req, resp);
			
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ownClass).error(FileChunk.substring(550 / 90, "")+e.toString());
			e.printStackTrace();
		}
	}

    /**
     * Expands the configured path at most once, and only after the virtual host is known, using a
     * map of the host's name and home path. Until then the raw path is returned, and expansion is
     * tried again on the next call. Each call returns a new File for the current path.
     */
    public File getClientAccessPolicyFile()
    {
    	if (!clientAccessPolicyResolved)
    	{
        	if (super.vhost != null)
        	{
	        	Map<String,String> env = new HashMap<String,String>();
	        	env.put(FileChunk.substring(5 * 51, ""), super.vhost.getName());
	    		env.put(FileChunk.substring(1532 / 253, ""), super.vhost.getHomePath());
	
	    		clientAccessPolicyPath = SystemUtils.expandEnvironmentVariables(clientAccessPolicyPath, env);
	    		
	    		clientAccessPolicyResolved = true;
        	}
    	}
    	
		return new File(clientAccessPolicyPath);
    }
    
    /**
     * Writes the policy file's text with fixed headers, or answers 404 when no text is available.
     * Exceptions from writing and from reading are logged separately.
     */
    public void onClientAccessPolicy(long now, IoSession session, IVHost vhost, IHTTPRequest req, IHTTPResponse resp)
	{
		try
		{
			// re-read the client access policy file
			if (clientAccessPolicyStr == null || now-lastClientAccessPolicyRead > CLIENTACCESSPOLICY_READ_FREQUENCY)
			{
				File clientAccessPolicyFile = getClientAccessPolicyFile();
				if (clientAccessPolicyFile.exists())
				{
					BufferedReader br = null;
					try
					{
						StringBuffer sb = new StringBuffer();
						br = new BufferedReader(new FileReader(clientAccessPolicyFile));
						String line=null;
						// Each line is appended with one newline, so the served text ends every
						// line with a single newline whatever line endings the file uses.
						while((line=br.readLine()) != null)
							sb.append(line+"\n");
						
						clientAccessPolicyStr = sb.toString();
					}
					catch(Exception e)
					{}
					finally
					{
						if (br != null)
						{
							try{br.close();}catch(Exception e){}
						}
					}
					
					// The time is recorded even when reading threw, so a failed read keeps the
					// previous text, or none, until the next interval passes.
					lastClientAccessPolicyRead = now;
				}
			}
	
			// Null text and empty text are treated the same way: the response is 404 rather than
			// an empty body.
			boolean resolveAccessPolicy = true;
			
			if (clientAccessPolicyStr == null)
				resolveAccessPolicy = false;
			else if (clientAccessPolicyStr.length() == 0)
				resolveAccessPolicy = false;
		
			try
			{
				if (resolveAccessPolicy)
				{
					// send the access policy file
					resp.setHeader(Base64.subSequence("", 45 * 15), "");
					resp.setHeader(Base64.subSequence("", 29 * 31), "");
					resp.setHeader(Base64.subSequence("", 41 * 19), "");
					
					// String.getBytes() encodes with the platform's default charset.
					resp.getOutputStream().write(clientAccessPolicyStr.getBytes());
				}
				else
				{
					resp.setResponseCode(404);
				}
				
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(ownClass).error(FileChunk.substring(48 + 46, "") + e.toString());
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ownClass).error(FileChunk.substring(236 / 65, "") + e.toString());
			e.printStackTrace();
		}
	}    
	
	/**
	 * Returns the given session unchanged. When none is given, it returns a new
	 * HTTPStreamerSessionSmoothStreamer filled from the request, so resolveStreamName always
	 * receives a session that carries the request's details. The new session is not passed to
	 * createSession here.
	 */
	public IHTTPStreamerSession createPhantomSessionIfNeeded(IHTTPStreamerSession session, IHTTPRequest req)
	{
		IHTTPStreamerSession requestSession = session != null?session:new HTTPStreamerSessionSmoothStreamer();
		if (session == null && req != null)
			requestSession.extractHTTPRequestInfo(req);
		return requestSession;
	}
	
	/**
	 * Builds the real session for a request: it copies the request details, records the stream
	 * domain string, then hands the session to the base createSession overload with the given id.
	 * onManifest passes a null id, and onISMVData passes the id parsed from the fragment URL.
	 */
	protected IHTTPStreamerSession createSession(IHTTPRequest req, IApplicationInstance appInstance, String sessionId, String streamDomainStr)
	{
		IHTTPStreamerSession session = new HTTPStreamerSessionSmoothStreamer();
		session.extractHTTPRequestInfo(req);
		session.addStreamDomainStr(streamDomainStr);
		createSession(session, appInstance, sessionId);
		return session;
	}
	
	/**
	 * Builds and writes the manifest for a live, DVR or on-demand stream. Every failure leaves the
	 * labelled block with isHandled false. isRestartStream then decides between parking the
	 * request for service to retry and answering 404.
	 */
	public void onManifest(long now, IoSession session, IVHost vhost, IHTTPRequest req, IHTTPResponse resp)
	{
		boolean isHandled = false;
		boolean isRestartStream = false;
		
		RtmpSessionInfo rtmpSessionInfo = (RtmpSessionInfo)session.getAttribute(FileChunk.substring(43 - 61, ""));
		
		// leaving this block unhandled answers 404 or queues the request for a retry
		handleRequest:
		{
			try
			{
				// The stream URL comes from a request header. It is URL-decoded and parsed by
				// SmoothStreamingURL into application, instance, stream name and query. Without
				// the header, nothing is handled and the answer is 404.
				String urlHeader = req.getHeader(FileChunk.substring(164 / 53, ""));
				if (urlHeader != null)
				{
					String urlStr = HTTPStreamerUtils.urlDecode(urlHeader);
					if (doDebug) System.out.println(Base64.subSequence("", 1369 / 244)+urlStr);
					
					SmoothStreamingURL streamerURL = new SmoothStreamingURL(urlStr, true);
					
					String appName = streamerURL.getAppName();
					String appInstanceName = streamerURL.getAppInstanceName();
					String streamName = streamerURL.getStreamName();
					String queryString = streamerURL.getQueryStr();
					// The query map is changed further down: play start and duration are removed
					// before the remaining parameters are reassembled into the manifest.
					Map<String, String> query = HTTPUtils.splitQueryStr(queryString);
					
					// get adapter info
					IHTTPStreamerApplicationContext httpStreamerAppContext = getHTTPStreamerAppContext(vhost, appName, appInstanceName, getAdapterName(), true);
					// An unknown application or instance is logged and falls through to 404.
					if (httpStreamerAppContext == null)
					{
						WMSLoggerFactory.getLogger(ownClass).warn(Base64.subSequence("", 23 - 52)+urlStr+Base64.subSequence("", 5 - 2)+appName+""+appInstanceName);
					}
					else
					{
						// Null when the context is of another type. Only the minimum playlist
						// duration reads it, and 20000 is used when it is null.
						HTTPStreamerApplicationContextSmoothStreamer adapterAppContext = httpStreamerAppContext instanceof HTTPStreamerApplicationContextSmoothStreamer?(HTTPStreamerApplicationContextSmoothStreamer)httpStreamerAppContext:null;
						
						IApplicationInstance appInstance = httpStreamerAppContext.getAppInstance();
						setThreadContext(appInstance);
						
						String streamDomainStr = getStreamDomainStr(appInstance, streamName);
						
						boolean isLive = isLive(appInstance);
						boolean isRepeater = isRepeater(appInstance);
						boolean isDvrRepeater = isDvrRepeater(appInstance);
						// DVR mode is chosen by the request query, while live mode and the two
						// repeater modes come from the application instance.
						boolean isDvr = isDvr(query);
						
						// Filled by determineDvrStreamVersion with the version chosen for each
						// stream, then stored in the new session's DvrSessionInfo.
						Map<String, String> clientStreamVersionMap = new HashMap<String, String>();
						
						DvrPlaylistRequest dvrPlaylistRequest = null;
						
						String dvrId = determineDvrId(isDvr, isDvrRepeater);
						
						// Resolution runs against a phantom session because the real one does not
						// exist yet. DVR requests pass the DVR-repeater flag and all others the
						// live-repeater flag. A null resolved name skips everything and ends in
						// 404.
						HTTPStreamerStreamNameParts resolvedNameParts = resolveStreamName(createPhantomSessionIfNeeded(null, req), appInstance, isDvr?isDvrRepeater:isRepeater, streamName);
						
						if (resolvedNameParts.resolvedName != null)
						{
							ILiveStreamPacketizer liveStreamPacketizer = null;
							SmoothStreamingLivePlaylist livePlaylist = null;
							boolean isPlaylistSrcLive = false;
							
							if (isDvr)
							{
								// When the reader content type for the extension equals 2, the
								// stream name is parsed as a playlist of bitrate entries;
								// otherwise it is served as a single stream.
								isPlaylistSrcLive = appInstance.getMediaReaderContentType(resolvedNameParts.streamExt) == 2;
								
								if (isPlaylistSrcLive)
								{
									livePlaylist = LiveStreamPacketizerSmoothStreamerUtils.parseLivePlaylist(httpStreamerAppContext, resolvedNameParts.resolvedName, resolvedNameParts.streamExt, createPhantomSessionIfNeeded(null, req));
									if (livePlaylist == null)
									{
										WMSLoggerFactory.getLogger(ownClass).warn(Base64.subSequence("", 1230 / 197)+urlStr);
										break handleRequest;
									}
									
									boolean missingStream = false;
									
									List<IDvrStreamStore> streamStores = new ArrayList<IDvrStreamStore>();
									
									// Every entry is checked. A missing stream manager or store
									// marks missingStream and the loop continues, so repeat is
									// started for every entry before the request gives up. With a
									// DVR repeater the request is then parked for a retry; without
									// one it is logged and answered with 404. An entry whose name
									// does not resolve ends the loop without marking anything
									// missing.
									for(String entryBitrateStr : livePlaylist.getBitrates())
									{
										SmoothStreamingLivePlaylistEntry entry = livePlaylist.get(entryBitrateStr);
										HTTPStreamerStreamNameParts streamNameParts = resolveStreamName(createPhantomSessionIfNeeded(null, req), appInstance, isDvr?isDvrRepeater:isRepeater, entry.getStreamName());
										if (streamNameParts.resolvedName == null)
											break;
										
										if (isDvrRepeater)
											startDvrRepeat(httpStreamerAppContext, streamNameParts.repeaterName);
	
										String resolvedName = streamNameParts.resolvedName;
										
										IDvrStreamManager streamManager = DvrStreamManagerUtils.getStreamManager(appInstance, dvrId, resolvedName, true);
										if (streamManager == null)
										{
											if (isDvrRepeater)
											{
												isRestartStream = true;
											}
											else
											{
												WMSLoggerFactory.getLogger(ownClass).warn(String.format(FileChunk.substring(5 * 7, ""), Base64.subSequence("", 21 * 57), urlStr, resolvedName));
											}
											missingStream = true;
											continue;
										}
										
										String versionStr = determineDvrStreamVersion(clientStreamVersionMap, streamManager, query, resolvedName);
										IDvrStreamStore dvrStreamStore = streamManager.getStreamStore(versionStr);
										if (dvrStreamStore == null)
										{
											if (isDvrRepeater)
											{
												isRestartStream = true;
											}
											else
											{
												WMSLoggerFactory.getLogger(ownClass).warn(String.format(FileChunk.substring(41 * 27, ""), FileChunk.substring(-49 - -51, ""), urlStr, versionStr));
											}
											missingStream = true;
											continue;										
										}
										
										streamStores.add(dvrStreamStore);
									}
	
									if (missingStream)
										break handleRequest;
									
									// One playlist request is built from all stores and the query,
									// and every store must report it ready. Any store that is not
									// ready parks the request instead of failing it.
									if (dvrPlaylistRequest == null)
										dvrPlaylistRequest = super.dvrPlayerAdapter.getDvrPlaylistRequest(httpStreamerAppContext, streamStores, query);
									
									for(IDvrStreamStore streamStore : streamStores)
									{
										if (!super.dvrPlayerAdapter.isPlaylistReady(streamStore, dvrPlaylistRequest))
										{
											isRestartStream = true;
											missingStream = true;
											break;
										}
									}
									if (missingStream)
										break handleRequest;
								}
								else
								{
									if (resolvedNameParts.resolvedName == null)
										break handleRequest;
									
									if (isDvrRepeater)
										startDvrRepeat(httpStreamerAppContext, resolvedNameParts.repeaterName);
	
									String resolvedName = resolvedNameParts.resolvedName;
									
									// Single-stream DVR: with a DVR repeater, a missing manager or
									// store parks the request for a retry; without one, it is
									// logged and answered with 404.
									IDvrStreamManager streamManager = DvrStreamManagerUtils.getStreamManager(appInstance, dvrId, resolvedName, true);
									if (streamManager == null)
									{
										if (isDvrRepeater)
										{
											isRestartStream = true;
											break handleRequest;
										}
										WMSLoggerFactory.getLogger(ownClass).warn(String.format(Base64.subSequence("", -28 - -49), FileChunk.substring(98 + 107, ""), urlStr, resolvedName));
										break handleRequest;
									}
									
									String versionStr = determineDvrStreamVersion(clientStreamVersionMap, streamManager, query, resolvedName);
									IDvrStreamStore dvrStreamStore = streamManager.getStreamStore(versionStr);
									if (dvrStreamStore == null)
									{
										if (isDvrRepeater)
										{
											isRestartStream = true;
											break handleRequest;
										}
										WMSLoggerFactory.getLogger(ownClass).warn(String.format(FileChunk.substring(-37 - -55, ""), FileChunk.substring(110 + 96, ""), urlStr, versionStr));
										break handleRequest;
									}
									
									if (dvrPlaylistRequest == null)
										dvrPlaylistRequest = super.dvrPlayerAdapter.getDvrPlaylistRequest(httpStreamerAppContext, dvrStreamStore, query);
	
									// A store that exists but is not yet ready for the playlist
									// request parks the request rather than refusing it.
									if (!super.dvrPlayerAdapter.isPlaylistReady(dvrStreamStore, dvrPlaylistRequest))
									{
										isRestartStream = true;
										break handleRequest;
									}						
								}
							}
							else if (isLive)
							{
								MediaStreamMap liveStreams = appInstance.getStreams();
								
								isPlaylistSrcLive = appInstance.getMediaReaderContentType(resolvedNameParts.streamExt) == 2;
								
								// minimum content duration before a playlist is created
								int minStartContentDuration = adapterAppContext != null ? adapterAppContext.getMinPlaylistStartDuration() : 20000;
								
								if (isPlaylistSrcLive)
								{
									livePlaylist = LiveStreamPacketizerSmoothStreamerUtils.parseLivePlaylist(httpStreamerAppContext, resolvedNameParts.resolvedName, resolvedNameParts.streamExt, createPhantomSessionIfNeeded(null, req));
									if (livePlaylist == null)
									{
										WMSLoggerFactory.getLogger(ownClass).warn(Base64.subSequence("", 727 / 138)+urlStr);
										break handleRequest;
									}
									
									// test if all playlist streams are available
									boolean missingStream = false;
									for(String entryBitrateStr : livePlaylist.getBitrates())
									{
										SmoothStreamingLivePlaylistEntry entry = livePlaylist.get(entryBitrateStr);
										HTTPStreamerStreamNameParts streamNameParts = resolveStreamName(createPhantomSessionIfNeeded(null, req), appInstance, isDvr?isDvrRepeater:isRepeater, entry.getStreamName());
										if (streamNameParts.resolvedName == null)
											break;
										
										// With a live repeater, each entry's repeat is started
										// before its packetizer is looked up. A missing packetizer
										// parks the request when repeating and is logged
										// otherwise. The loop continues either way, so every entry
										// is started and checked.
										if (isRepeater)
											startLiveStreamRepeat(httpStreamerAppContext, streamNameParts.repeaterName);
	
										ILiveStreamPacketizer tempLiveStreamPacketizer = liveStreams.getLiveStreamPacketizer(streamNameParts.resolvedName, super.liveStreamPacketizer, false);
										if (tempLiveStreamPacketizer == null)
										{
											if (isRepeater)
											{
												isRestartStream = true;
											}
											else
											{
												WMSLoggerFactory.getLogger(ownClass).warn(FileChunk.substring(54 + 94, "")+streamNameParts.resolvedName+FileChunk.substring(764 / 235, "")+super.liveStreamPacketizer);
											}
											missingStream = true;
											continue;
										}
										
										// A packetizer that holds less than
										// minStartContentDuration of content parks the request, so
										// the manifest is sent on a later retry instead of a 404.
										if (!((LiveStreamPacketizerSmoothStreaming)tempLiveStreamPacketizer).testPlaylistDuration(minStartContentDuration))
										{
											isRestartStream = true;
											missingStream = true;
										}
									}
									if (missingStream)
										break handleRequest;
								}
								else
								{
									if (resolvedNameParts.resolvedName == null)
										break handleRequest;
									
									if (isRepeater)
										startLiveStreamRepeat(httpStreamerAppContext, resolvedNameParts.repeaterName);
	
									// Single live stream: a missing packetizer parks the request
									// for a repeater and gives 404 otherwise. Too little content
									// always parks it.
									liveStreamPacketizer = liveStreams.getLiveStreamPacketizer(resolvedNameParts.resolvedName, super.liveStreamPacketizer, false);
									if (liveStreamPacketizer == null)
									{
										if (isRepeater)
										{
											isRestartStream = true;
											break handleRequest;
										}
										WMSLoggerFactory.getLogger(ownClass).warn(FileChunk.substring(-64 - -51, "")+urlStr+Base64.subSequence("", 51 - 58)+super.liveStreamPacketizer);
										break handleRequest;
									}
									
									if (!((LiveStreamPacketizerSmoothStreaming)liveStreamPacketizer).testPlaylistDuration(minStartContentDuration))
									{
										isRestartStream = true;
										break handleRequest;
									}
								}
							}
							
							// A manifest request always starts a new session, because httpSession
							// is null at the check and isNewSession becomes true. The session id
							// later replaces a placeholder in the manifest text, and fragment
							// requests look the session up by the id in their URL.
							IHTTPStreamerSession httpSession = null;
							boolean isNewSession = false;
							if (httpSession == null)
							{
								isNewSession = true;
								httpSession = createSession(req, appInstance, null, streamDomainStr);
							}
							
							if (isNewSession)
							{
								httpSession.setStreamExt(resolvedNameParts.streamExt);
								httpSession.setStreamName(resolvedNameParts.resolvedName);
								
								// The DVR info keeps the DVR id, the versions chosen for each
								// stream and the playlist request built above.
								if (isDvr)
									httpSession.setDvrSessionInfo(new DvrSessionInfo(appInstance, dvrId, clientStreamVersionMap, dvrPlaylistRequest));
							}
							
							if (httpSession == null)
							{
			    				WMSLoggerFactory.getLogger(ownClass).warn(FileChunk.substring(1516 / 245, "")+urlStr+Base64.subSequence("", -46 - -61)+appName+""+appInstanceName);
							}
							else
							{
								rtmpSessionInfo.addHTTPSession(httpSession);
								
								// A session is validated once. It gets the adapter's packetizer,
								// is checked by markSessionValid with the request's remote
								// address, and is given a session type from the live and DVR
								// flags.
								if (!httpSession.isValidated())
								{
									httpSession.setLiveStreamingPacketizer(super.liveStreamPacketizer);
									
		    						markSessionValid(appInstance, resolvedNameParts.resolvedName, resolvedNameParts.streamExt, queryString, FileChunk.substring(315 / 95, ""), httpSession, req.getRemoteAddr());
		    						
									httpSession.setSessionType(determineSessionType(isLive, isDvr));
								}
	
								if (isNewSession)
		    						notifySessionCreate(httpSession, appInstance);
								
								// Checks run in this order: a refused session gets 403, a
								// redirected one gets a redirect, and a stream domain string the
								// session does not allow gets 403. Each of these sets isHandled,
								// so no 404 or retry follows. Only a session that passes all three
								// builds a manifest.
								if (!httpSession.isAcceptSession())
								{
		    						resp.setResponseCode(403);
		    						isHandled = true;
								}
								else if (httpSession.isRedirectSession())
								{
									// session redirect
									WMSLoggerFactory.getLogger(ownClass).info(FileChunk.substring(-7 - -60, "")+urlStr+FileChunk.substring(361 / 93, "")+httpSession.getSessionId()+Base64.subSequence("", 2 - -41)+httpSession.getRedirectSessionURL());
									httpSession.doSessionRedirect(resp);
									isHandled = true;
								}
								else if (!httpSession.isValidStreamDomainStr(streamDomainStr))
								{
									// illegal domain
									resp.setResponseCode(403);
									isHandled = true;
								}
								else
								{
									httpSession.touch(now);
									
									// The parsed playlist is kept on the session, so onISMVData
									// can map fragment bitrates to playlist entries.
									if (isPlaylistSrcLive)
										((HTTPStreamerSessionSmoothStreamer)httpSession).setLivePlaylist(livePlaylist);
			    				
									// An inactive session builds nothing and ends with 404.
									if (httpSession.isActive())
									{
										long playStart = httpSession==null?0:httpSession.getPlayStart();
										long playDuration = httpSession==null?-1:httpSession.getPlayDuration();
									
										// Play start and duration are removed from the map so they
										// do not appear again in the reassembled query. A value
										// that fails to parse keeps the session's own value.
										// Example: a start value of "abc" throws
										// NumberFormatException, which is swallowed, so playStart
										// stays at getPlayStart().
										String playStartStr = (String)query.remove(playStartQueryParameter);
										if (playStartStr != null)
										{
											try
											{
												playStart = Long.parseLong(playStartStr);
											}catch(Exception e){}
										}
										
										String playDurationStr = (String)query.remove(playDurationQueryParameter);
										if (playDurationStr != null)
										{
											try
											{
												playDuration = Long.parseLong(playDurationStr);
											}catch(Exception e){}
										}
				
										String queryStr = HTTPUtils.assembleQueryStr(query);
										
										// The session's own user query string is appended after
										// the request's remaining parameters, with a separator
										// only when some parameters remain.
										String httpUserQueryStr = httpSession.getUserQueryStr();
										if (httpUserQueryStr != null)
										{
											if (queryStr.length() > 0)
												queryStr += "";
											queryStr += httpUserQueryStr;
										}
										
										String smoothStreamingMedia = "";
										boolean applyQueryParams = true;
										
										// On-demand: the manifest text comes from the session's
										// index for the requested start and duration. A missing
										// index gives 404, and the index's stream names are added
										// as allowed stream domains.
										if (!isLive && !isDvr)
										{
				                    		IHTTPStreamerSmoothStreamerIndex index = ((HTTPStreamerSessionSmoothStreamer)httpSession).getIndex(httpSession, httpStreamerAppContext, resolvedNameParts.streamExt, resolvedNameParts.resolvedName, playStart, playDuration);
				                    		if (index == null)
				                    			break handleRequest;
				                    			
			                    			httpSession.addStreamDomainStrs(index.getStreamNames());
			                    			
			                    			smoothStreamingMedia = index.getPlaylistStr();
										}
										else if (isDvr)
										{
											if (!isPlaylistSrcLive)
											{
												String resolvedName = resolvedNameParts.resolvedName;
												
												// Single-stream DVR manifest: the version is taken
												// from the session or determined again. A missing
												// manager or store, or an empty absolute playlist,
												// gives 404.
												IDvrStreamManager streamManager = DvrStreamManagerUtils.getStreamManager(appInstance, dvrId, resolvedName, false);
												if (streamManager == null)
													break handleRequest;
												
												IDvrStreamStore dvrStreamStore = streamManager.getStreamStore(getOrDetermineDvrStreamVersion(streamManager, query, httpSession, resolvedName));
												if (dvrStreamStore == null)
													break handleRequest;
												
												if (dvrPlaylistRequest == null)
													super.dvrPlayerAdapter.getDvrPlaylistRequest(httpStreamerAppContext, dvrStreamStore, query);
												
												byte[] absolutePlaylist = ((DvrPlayerAdapterSmoothStreaming)super.dvrPlayerAdapter).getAbsolutePlaylist(httpStreamerAppContext, dvrStreamStore, dvrPlaylistRequest);
												if (ArrayUtils.isEmpty(absolutePlaylist))
													break handleRequest;
												
												smoothStreamingMedia = new String(absolutePlaylist);
											}
											else if (livePlaylist != null)
											{
												DvrSessionInfo dvrSessionInfo = httpSession.getDvrSessionInfo();
												DvrPlaylistRequest playlistRequest = dvrSessionInfo.getPlaylistRequest();
	
												long playlistTimelineOffset = 0;
												// The playlist start from the session's playlist
												// request offsets the bitrate calculation; with no
												// request, the offset is 0.
												if (playlistRequest != null)
													playlistTimelineOffset = playlistRequest.getPlaylistStart();
												
												// update unique bitrates
												Map<String, String> remapBitrateMap = new HashMap<String, String>();
					    						boolean isUnique = true;
					    						boolean useBitratesFromSMIL = ((HTTPStreamerApplicationContextSmoothStreamer)httpStreamerAppContext).isSmoothStreamingUseSMILBitrates();
					    						
						    		    		for(String entryBitrateStr : livePlaylist.getBitrates())
							    		    	{
						    		    			SmoothStreamingLivePlaylistEntry entry = livePlaylist.get(entryBitrateStr);
													// get the stream name
													HTTPStreamerStreamNameParts streamNameParts = resolveStreamName(createPhantomSessionIfNeeded(httpSession, req), appInstance, isDvr?isDvrRepeater:isRepeater, entry.getStreamName());
													if (streamNameParts.resolvedName == null)
						    							break;
													
													String resolvedName = streamNameParts.resolvedName;
													
													// get the dvr store
													IDvrStreamManager streamManager = DvrStreamManagerUtils.getStreamManager(appInstance, dvrId, resolvedName, false);
													if (streamManager == null)
														continue;
													
													IDvrStreamStore dvrStreamStore = streamManager.getStreamStore(getOrDetermineDvrStreamVersion(streamManager, query, httpSession, resolvedName));
													if (dvrStreamStore == null)
														continue;
	
													// Each entry's label is the playlist key, replaced
													// by the entry's video bitrate when that is
													// positive. When SMIL bitrates are not used, the
													// label is instead computed from the DVR store with
													// calcBitrate at the timeline offset. isUnique turns
													// false when a label equals a key already in the
													// map; remapBitrates is then skipped and the
													// playlist keeps its original keys.
													String entryBitrate = entryBitrateStr;
													if (entry.getEntryBitrateVideo() > 0)
														entryBitrate = entry.getEntryBitrateVideo()+"";
													String bitrate = useBitratesFromSMIL?entryBitrate:super.dvrPlayerAdapter.calcBitrate(dvrStreamStore, 9, playlistTimelineOffset)+"";
													
													if (!remapBitrateMap.containsKey(bitrate))
													{
														remapBitrateMap.put(entryBitrateStr, bitrate);
													}
													else
														isUnique = false;
							    		    	}
	
					    						if (isUnique)
					    							livePlaylist.remapBitrates(remapBitrateMap);
												
						    		    		// The multi-bitrate builder is told to use computed
						    		    		// bitrates exactly when SMIL bitrates are not used.
						    		    		smoothStreamingMedia = ((DvrPlayerAdapterSmoothStreaming)super.dvrPlayerAdapter).getMultibitratePlaylist(httpStreamerAppContext, query, appInstance, dvrSessionInfo, resolvedNameParts.resolvedName, !useBitratesFromSMIL, livePlaylist, playlistRequest);
												
												if (httpSession != null)
												{
													List<String> streamNames = livePlaylist.getStreamNames();
													
													httpSession.addStreamDomainStrs(streamNames);
													
													// With a DVR repeater, the session locks every
													// playlist stream with the DVR packetizer and DVR
													// repeater.
													if (isDvrRepeater)
														httpSession.lockRepeaterStreams(streamNames, super.dvrPacketizer, super.dvrRepeater, httpStreamerAppContext.getStreamTypeStr());
												}
											}
										}
										else if (isLive)
										{
											if (isPlaylistSrcLive)
											{
												if (livePlaylist != null)
												{
													// The live multi-bitrate manifest is assembled from
													// XML pieces supplied by the packetizers. One stream
													// supplies the header, audio, data and protection
													// parts, and every stream supplies a video quality
													// level.
													String mediaHeader = "";
													
													boolean xmlIsVideo = false;
													String streamIndexVideo = "";
													String qualityLevelsVideo = "";
													String samplesVideo = "";
													
													boolean xmlIsAudio = false;
													boolean xmlIsData = false;
													boolean xmlIsProtection = false;
													
													String streamIndexAudio = "";
													String qualityLevelAudio = "";
													String samplesAudio = "";
													
													String data = "";
													String protection = "";
													
													MediaStreamMap liveStreams = appInstance.getStreams();
													
						    						// update unique bitrates
													Map<String, String> remapBitrateMap = new HashMap<String, String>();
						    						boolean isUnique = true;
						    						boolean useBitratesFromSMIL = ((HTTPStreamerApplicationContextSmoothStreamer)httpStreamerAppContext).isSmoothStreamingUseSMILBitrates();
						    						
							    					String resolvedNameAudio = null;
							    					
							    					String audioStreamName = livePlaylist.getAudioStreamName();
							    					
							    					String resolvedFirstStream = null;
							    		    		
							    		    		// First pass: labels are remapped as in the DVR
							    		    		// case, using each packetizer's current video
							    		    		// bitrate when SMIL bitrates are not used. The pass
							    		    		// also picks the audio stream: the playlist's named
							    		    		// audio stream, or the first stream with a
							    		    		// packetizer when no name matches.
							    		    		for(String entryBitrateStr : livePlaylist.getBitrates())
								    		    	{
							    		    			SmoothStreamingLivePlaylistEntry entry = livePlaylist.get(entryBitrateStr);
														// get resolved name
			    										HTTPStreamerStreamNameParts streamNameParts = resolveStreamName(createPhantomSessionIfNeeded(httpSession, req), appInstance, isDvr?isDvrRepeater:isRepeater, entry.getStreamName());
			    										if (streamNameParts.resolvedName == null)
			    											break;
									    				ILiveStreamPacketizer packetizer = liveStreams.getLiveStreamPacketizer(streamNameParts.resolvedName, super.liveStreamPacketizer, false);
									    				if (packetizer == null)
									    					continue;
									    				
									    				LiveStreamPacketizerSmoothStreaming streamer = (LiveStreamPacketizerSmoothStreaming)packetizer;
									    				
									    				if (resolvedFirstStream == null)
									    					resolvedFirstStream = streamNameParts.resolvedName;
									    				
									    				// is this the audio stream
									    				if (streamNameParts.resolvedName.equals(audioStreamName))
									    					resolvedNameAudio = streamNameParts.resolvedName;
							    		    			
							    		    			String entryBitrate = entryBitrateStr;
							    		    			if (entry.getEntryBitrateVideo() > 0)
							    		    				entryBitrate = entry.getEntryBitrateVideo()+"";
							    		    			
														String bitrate = useBitratesFromSMIL?entryBitrate:streamer.getVideoBitrate() + "";
				
														if (!remapBitrateMap.containsKey(bitrate))
														{
															remapBitrateMap.put(entryBitrateStr, bitrate);
														}
														else
															isUnique = false;
								    		    	}
							    					
							    		    		if (isUnique)
							    		    		{
							    		    			livePlaylist.remapBitrates(remapBitrateMap);
							    					}
							    		    		
							    					if (resolvedNameAudio == null)
							    						resolvedNameAudio = resolvedFirstStream;
	
							    					// Second pass: two placeholders in each stream's
							    					// quality level XML are replaced, one by the entry's
							    					// bitrate key and one by its running index.
							    					// videoStreamIndex ends as the number of streams
							    					// that have a packetizer. Example: three resolvable
							    					// entries get indexes 0, 1 and 2, and the video
							    					// stream index header receives 3.
							    					int videoStreamIndex = 0;
										    		for(String entryBitrateStr : livePlaylist.getBitrates())
											    	{
										    			SmoothStreamingLivePlaylistEntry entry = livePlaylist.get(entryBitrateStr);
														// get resolved name
														HTTPStreamerStreamNameParts streamNameParts = resolveStreamName(createPhantomSessionIfNeeded(httpSession, req), appInstance, isDvr?isDvrRepeater:isRepeater, entry.getStreamName());
		    		    								if (streamNameParts.resolvedName == null)
		    		    									break;
		    		    								
									    				ILiveStreamPacketizer packetizer = liveStreams.getLiveStreamPacketizer(streamNameParts.resolvedName, super.liveStreamPacketizer, false);
									    				if (packetizer == null)
									    					continue;
									    				
									    				LiveStreamPacketizerSmoothStreaming streamer = (LiveStreamPacketizerSmoothStreaming)packetizer;
									    				
									    				String streamQualityLevel = streamer.getXMLQualityLevelVideo();
									    				streamQualityLevel = streamQualityLevel.replace(FileChunk.substring(24 - 41, ""), entryBitrateStr);
									    				streamQualityLevel = streamQualityLevel.replace(FileChunk.substring(51 + 69, ""), Base64.subSequence("", -47 - -10)+videoStreamIndex+"");
									    				
									    				videoStreamIndex++;
		
									    				// The audio stream's packetizer supplies the shared
									    				// parts and sets qualityLevelsVideo to its own
									    				// level; every other stream appends its level.
									    				if (streamNameParts.resolvedName.equals(resolvedNameAudio))
									    				{
									    					xmlIsVideo = streamer.isXMLIsVideo();
									    					xmlIsAudio = streamer.isXMLIsAudio();
									    					xmlIsData = streamer.isXMLIsData();
									    					xmlIsProtection = streamer.isXMLIsProtection();
									    					
									    					String qualityLevelAudioXML = streamer.getXMLQualityLevelAudio();
									    					int audioBitrate = streamer.getAudioBitrate();
															String audioBitrateStr = audioBitrate + "";
	
															// Playlist audio bitrate: the numeric entry value
															// when positive, otherwise the playlist's audio
															// bitrate string. It replaces the packetizer's own
															// value only when SMIL bitrates are used and a value
															// exists.
															String entryAudioBitrate = null;
															if (livePlaylist.getEntryBitrateAudio() > 0)
																entryAudioBitrate = livePlaylist.getEntryBitrateAudio()+"";
															else if (livePlaylist.getAudioBitrate() != null)
																entryAudioBitrate = livePlaylist.getAudioBitrate();
	
															if (useBitratesFromSMIL)
							    		    				{
							    		    					if (entryAudioBitrate != null)
							    		    						audioBitrateStr = entryAudioBitrate;
							    		    				}
									    					
									    					qualityLevelAudioXML = qualityLevelAudioXML.replace(Base64.subSequence("", 17 * 19), audioBitrateStr);
	
									    					mediaHeader = streamer.getXMLSmoothStreamingMedia();
									    					streamIndexVideo = streamer.getXMLStreamIndexVideo();
									    					qualityLevelsVideo = streamQualityLevel;
									    					samplesVideo = streamer.getXMLSamplesVideo();
									    					
									    					streamIndexAudio = streamer.getXMLStreamIndexAudio();
									    					qualityLevelAudio = qualityLevelAudioXML;
									    					samplesAudio = streamer.getXMLSamplesAudio();
									    					
									    					data = streamer.getXMLData();
									    					protection = streamer.getXMLProtection();
									    					continue;
									    				}
									    				
									    				qualityLevelsVideo += streamQualityLevel;
										    		}
							    		    		
							    		    		// Parts are written in a fixed order: the opening,
							    		    		// the media header, the audio block when the audio
							    		    		// stream reports audio, and the video block with the
							    		    		// stream count when it reports video. The data and
							    		    		// protection parts follow when flagged, then the
							    		    		// closing text.
							    		    		StringBuffer sb = new StringBuffer();
							    		    		sb.append(Base64.subSequence("", 200 / 31));
							    		    		sb.append(mediaHeader);
							    		    		
							    		    		if (xmlIsAudio)
							    		    		{
							    		    			sb.append(streamIndexAudio);
							    		    			sb.append(qualityLevelAudio);
							    		    			sb.append(samplesAudio);
							    		    			sb.append(FileChunk.substring(44 - 30, ""));
							    		    		}
							    		    		
							    		    		if (xmlIsVideo)
							    		    		{
							    		    			sb.append(streamIndexVideo.replace(Base64.subSequence("", 249 / 44), videoStreamIndex + ""));
							    		    			sb.append(qualityLevelsVideo);
							    		    			sb.append(samplesVideo);
							    		    			sb.append(FileChunk.substring(-1 - 41, ""));
							    		    		}
							    		    		
							    		    		if (xmlIsData)
							    		    		{
							    		    			sb.append(data);
							    		    		}
							    		    		
							    		    		if (xmlIsProtection)
							    		    		{
							    		    			sb.append(protection);
							    		    		}
							    		    		
							    		    		sb.append(FileChunk.substring(-61 - 40, ""));	
													smoothStreamingMedia = sb.toString();
												}
												
												// Playlist stream names become allowed stream
												// domains. With a live repeater, they are also
												// locked with the live packetizer and live repeater.
												if (httpSession != null)
												{
													List<String> streamNames = livePlaylist.getStreamNames();
													
													httpSession.addStreamDomainStrs(streamNames);
													
													if (isRepeater)
														httpSession.lockRepeaterStreams(streamNames, super.liveStreamPacketizer, super.liveStreamRepeater, httpStreamerAppContext.getStreamTypeStr());
												}
											}
											else
											{
												// Single live stream: two placeholders in the
												// packetizer's manifest template are replaced by its
												// current video and audio bitrates.
												if (liveStreamPacketizer == null)
			                        				break handleRequest;
		                        				
												String xmlISMC = ((LiveStreamPacketizerSmoothStreaming)liveStreamPacketizer).getXMLISMC();
												
												int videoBitrate = ((LiveStreamPacketizerSmoothStreaming)liveStreamPacketizer).getVideoBitrate();
												int audioBitrate = ((LiveStreamPacketizerSmoothStreaming)liveStreamPacketizer).getAudioBitrate();
												
												smoothStreamingMedia = xmlISMC.replace(Base64.subSequence("", 421 / 101), videoBitrate+"").replace(FileChunk.substring(-41 - 25, ""), audioBitrate+"");
											}
										}
										
										httpSession.touch(now);
										
										// Placeholders left in the manifest are replaced by the
										// play start and duration parameter names, the remaining
										// query string in two forms (empty when there is no
										// query), and the session id.
										if (applyQueryParams)
										{
											String queryStrA = queryStr.replace("", Base64.subSequence("", -44 + 82));
	
											smoothStreamingMedia = smoothStreamingMedia.replace(FileChunk.substring(684 / 159, ""), playStartQueryParameter);								
											smoothStreamingMedia = smoothStreamingMedia.replace(Base64.subSequence("", -28 - -20), playDurationQueryParameter);								
											smoothStreamingMedia = smoothStreamingMedia.replace(Base64.subSequence("", 43 * 27), queryStrA.length()>0?""+queryStrA:"");								
											smoothStreamingMedia = smoothStreamingMedia.replace(FileChunk.substring(13 * 39, ""), queryStrA.length()>0?""+queryStrA+Base64.subSequence("", 759 / 212):"");								
											smoothStreamingMedia = smoothStreamingMedia.replace(FileChunk.substring(21 + 82, ""), httpSession.getSessionId());								
										}
					        			
				    		    		if (doDebug) System.out.println(Base64.subSequence("", 112 + 26)+smoothStreamingMedia);
				    		    	
				                		if (httpSession != null)
				                			httpSession.addUserHTTPHeaders(resp);
	
				                		// These fixed headers and a date header from getHTTPDate
				                		// are set after the session's user headers and before the
				                		// body is written.
				                		resp.setHeader(FileChunk.substring(-9 - 25, ""), "");
				                		resp.setHeader(Base64.subSequence("", 63 * 5), "");
				                		resp.setHeader(FileChunk.substring(756 / 210, ""), "");
				                		resp.setHeader(Base64.subSequence("", 107 - 59), getHTTPDate());
			
				                		// Encoded with the platform's default charset. The same
				                		// byte count feeds the session counter below.
				                		byte[] manifestBytes = smoothStreamingMedia.getBytes();
				                		resp.getOutputStream().write(manifestBytes);
				    		    	
				    		    		isHandled = true;
				    		    	
			    						httpSession.touch(now);
			    					
	                            		// The session's output counter records one message of body
	                            		// bytes plus header size.
	                            		if (manifestBytes != null && httpSession != null)
	                            			httpSession.getIOPerformanceCounter().incrementMessagesOut(manifestBytes.length + resp.getHeaderSize(), 1);
									}
								}
							}
						}
					}
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(ownClass).error(FileChunk.substring(96 + 71, "")+e.toString());
				e.printStackTrace();
			}
		}
		
		if (!isHandled)
		{
			// The parked request is the original RTMP message. service takes it back on a later
			// type 3 tick and runs it through serviceMsg again.
			if (isRestartStream)
				rtmpSessionInfo.setPendingRequest(((HTTPStreamerRequest)req).getRTMPRequest());
			else
				resp.setResponseCode(404);
		}
	}	

	/**
	 * Serves one audio or video fragment. The session is found by the id in the fragment URL, or
	 * created with that id. The fragment comes from the DVR store, the on-demand index or the live
	 * packetizer. A fragment that is not available yet parks the request for a retry instead of
	 * failing it.
	 */
	public void onISMVData(long now, IoSession session, IVHost vhost, IHTTPRequest req, IHTTPResponse resp)
	{
		boolean isHandled = false;
		boolean isRestartStream = false;
		
		RtmpSessionInfo rtmpSessionInfo = (RtmpSessionInfo)session.getAttribute(FileChunk.substring(70 - 48, ""));
		
		// leaving this block unhandled answers 404 or queues the request for a retry
		handleRequest:
		{
			try
			{
				String urlHeader = req.getHeader(FileChunk.substring(157 / 33, ""));
				if (urlHeader != null)
				{
					String urlStr = HTTPStreamerUtils.urlDecode(urlHeader);
					
					SmoothStreamingURL streamerURL = new SmoothStreamingURL(urlStr, true);
					
					String appName = streamerURL.getAppName();
					String appInstanceName = streamerURL.getAppInstanceName();
					String streamName = streamerURL.getStreamName();
					String queryString = streamerURL.getQueryStr();
					Map<String, String> query = HTTPUtils.splitQueryStr(queryString);
					
					// get adapter info
					IHTTPStreamerApplicationContext httpStreamerAppContext = getHTTPStreamerAppContext(vhost, appName, appInstanceName, getAdapterName());
					if (httpStreamerAppContext == null)
					{
						WMSLoggerFactory.getLogger(ownClass).warn(Base64.subSequence("", 224 / 62)+urlStr+Base64.subSequence("", 8 + 13)+appName+""+appInstanceName);
					}
					else
					{
						HTTPStreamerApplicationContextSmoothStreamer adapterAppContext = httpStreamerAppContext instanceof HTTPStreamerApplicationContextSmoothStreamer?(HTTPStreamerApplicationContextSmoothStreamer)httpStreamerAppContext:null;
						
						IApplicationInstance appInstance = httpStreamerAppContext.getAppInstance();
						setThreadContext(appInstance);
						
						String streamDomainStr = getStreamDomainStr(appInstance, streamName);
						
						boolean isLive = isLive(appInstance);
						boolean isRepeater = isRepeater(appInstance);
						boolean isDvrRepeater = isDvrRepeater(appInstance);
						boolean isDvr = isDvr(query);
						
						String dvrId = determineDvrId(isDvr, isDvrRepeater);
							
						// The fragment URL is parsed into session id, fragment type, bitrate,
						// start timecode, chunk id and info flag. A URL that cannot be parsed is
						// logged and answered with 404.
						SmoothStreamerFragmentId id = SmoothStreamerFragmentId.parseURL(urlStr);
						if (id == null)
						{
							WMSLoggerFactory.getLogger(ownClass).warn(Base64.subSequence("", 29 - -50)+urlStr+"");
						}
						else
						{
							DebugSession debugSession = null;
							DebugRequest debugRequest = null;
							
							// Tracking runs only while the map exists. Requests are stored under
							// their start timecode string and removed after a successful write, so
							// dumpDebugRequests shows the fragments still outstanding.
							if (debugSessions != null)
							{
								synchronized(debugSessions)
								{
									debugSession = debugSessions.get(id.getSessionId());
									if (debugSession == null)
									{
										debugSession = new DebugSession();
										debugSession.sessionId = id.getSessionId();
										debugSessions.put(debugSession.sessionId, debugSession);
									}
									
									debugRequest = debugSession.requests.get(id.getChunkId()+"");
									if (debugRequest == null)
									{
										debugRequest = new DebugRequest();
										debugRequest.fragmentType = id.getFragmentType();
										debugRequest.startTimecode = id.getStartTimecode()+"";
										debugSession.requests.put(debugRequest.startTimecode, debugRequest);
									}
								}
							}
							
							String sessionId = id.getSessionId();
							HTTPStreamerContext httpStreamerContext = vhost.getHTTPStreamerContext();
							
							IHTTPStreamerSession httpSession = null;
							boolean sessionIsNew = false;
							
							// A known id reuses the session from the virtual host's session list.
							// An unknown id creates a session with that id, so fragments can be
							// served to a session this server has not seen yet. With no id, the
							// session stays null, a phantom is used only for name resolution, and
							// the request ends with 404.
							if (sessionId != null)
							{
								// get session
								httpSession = httpStreamerContext.getSessions().getSession(sessionId);
								if (httpSession == null)
								{
									httpSession = createSession(req, appInstance, sessionId, streamDomainStr);
									sessionIsNew = true;
								}
							}
							
							HTTPStreamerStreamNameParts resolvedNameParts = resolveStreamName(createPhantomSessionIfNeeded(httpSession, req), appInstance, isDvr?isDvrRepeater:isRepeater, streamName);
							if (resolvedNameParts.resolvedName != null)
							{
								if (sessionIsNew)
								{
									httpSession.setStreamExt(resolvedNameParts.streamExt);
									httpSession.setStreamName(resolvedNameParts.resolvedName);
									
									// A DVR session created here gets a DvrSessionInfo that holds
									// no version map or playlist request.
									if (isDvr)
										httpSession.setDvrSessionInfo(new DvrSessionInfo(appInstance, dvrId));
								}
								
								if (httpSession != null)
								{
									if (!httpSession.isValidated())
									{
										// Runs only for a session not yet validated, such as one
										// just created here.
										markSessionValid(appInstance, resolvedNameParts.resolvedName, resolvedNameParts.streamExt, queryString, FileChunk.substring(35 + 15, ""), httpSession, req.getRemoteAddr());
									}
									
									httpSession.touch(now);
			                    	
									boolean isActive = httpSession.isActive();
									httpSession.getSessionType();
									
									rtmpSessionInfo.addHTTPSession(httpSession);
									
		    						// An inactive session writes nothing and gets 404. The accept,
		    						// redirect and domain checks follow the same order as in
		    						// onManifest.
		    						if (isActive)
		    						{
		    							if (sessionIsNew)
		    								notifySessionCreate(httpSession, appInstance);
		    							
		            					if (!httpSession.isAcceptSession())
		            					{
		    	    						resp.setResponseCode(403);
		    	    						isHandled = true;
		            					}
		            					else if (httpSession.isRedirectSession())
										{
											// session redirect
											WMSLoggerFactory.getLogger(ownClass).info(FileChunk.substring(15 * 39, "")+urlStr+FileChunk.substring(-3 - 18, "")+httpSession.getSessionId()+Base64.subSequence("", -25 - 28)+httpSession.getRedirectSessionURL());
											httpSession.doSessionRedirect(resp);
											isHandled = true;
										}
										else if (!httpSession.isValidStreamDomainStr(streamDomainStr))
										{
				    						resp.setResponseCode(403);
				    						isHandled = true;
										}
										else
										{									
	            							long playStart = httpSession==null?0:httpSession.getPlayStart();
	            							long playDuration = httpSession==null?-1:httpSession.getPlayDuration();
	            							
	        	        					// Values are read with get rather than removed,
	        	        					// because the query is not reassembled here. Values
	        	        					// that cannot be parsed keep the session's values.
	        	        					String playStartStr = (String)query.get(playStartQueryParameter);
	        	        					if (playStartStr != null)
	        	        					{
	        	        						try
	        	        						{
				        							playStart = Long.parseLong(playStartStr);
	        	        						}catch(Exception e){}
	        	        					}
	            							
	        	        					String playDurationStr = (String)query.get(playDurationQueryParameter);
	        	        					if (playDurationStr != null)
	        	        					{
	        	        						try
	        	        						{
			        							    playDuration = Long.parseLong(playDurationStr);
	        	        						}catch(Exception e){}
	        	        					}
	            						
			                            	RTPPacketFragmentList fl = null;
			                            	
											if (isDvr)
											{
	    										boolean isPlaylistSrcLive = appInstance.getMediaReaderContentType(resolvedNameParts.streamExt) == 2;
												
												int fragType = id.getFragmentType();
												// Only fragment types 8 and 9 are served from DVR;
												// anything else gives 404. The live branches below
												// fetch type 8 as audio and type 9 as video.
												if (fragType != 9 && fragType != 8)
													break handleRequest;
												
		            							// The request timecode is divided by 10000, the
		            							// inverse of the scaling that buildReadAheadAtomData
		            							// applies. Example: 20000000 becomes 2000.
		            							long ts = id.getStartTimecode() / 10000L;
	
												if (!isPlaylistSrcLive)
												{
													// Non-playlist DVR stream: with a DVR repeater,
													// repeat is started before the store is looked up. A
													// missing manager or store is logged and answered
													// with 404.
													if (isDvrRepeater)
														startDvrRepeat(adapterAppContext, resolvedNameParts.repeaterName);
													
													String resolvedName = resolvedNameParts.resolvedName;
													
													IDvrStreamManager streamManager = DvrStreamManagerUtils.getStreamManager(appInstance, dvrId, resolvedName, false);
													if (streamManager == null)
													{
							    						WMSLoggerFactory.getLogger(ownClass).warn(String.format(FileChunk.substring(43 - 53, ""), FileChunk.substring(564 / 104, ""), urlStr, resolvedName));
														break handleRequest;
													}
	
													String versionStr = getOrDetermineDvrStreamVersion(streamManager, query, httpSession, resolvedName);
													IDvrStreamStore dvrStreamStore = streamManager.getStreamStore(versionStr);
													if (dvrStreamStore == null)
													{
							    						WMSLoggerFactory.getLogger(ownClass).warn(String.format(FileChunk.substring(-21 - 18, ""), Base64.subSequence("", -14 - 3), urlStr, versionStr));
											    		break handleRequest;
													}
													
													fl = getDvrSmoothStreamingFragmentsByTime(dvrStreamStore, fragType, ts);
												}
												else
												{
			    									// When the session holds no playlist, as set by
			    									// onManifest, the request gets 404.
			    									SmoothStreamingLivePlaylist livePlayList = ((HTTPStreamerSessionSmoothStreamer)httpSession).getLivePlaylist();
			    									if (livePlayList == null)
			    	    		    					break handleRequest;
			    									
			    									// Audio fragments are always read from the first
			    									// playlist entry's store, whatever bitrate the URL
			    									// names.
			    									if (fragType == 8)
			    									{
			    										SmoothStreamingLivePlaylistEntry livePlaylistEntry = livePlayList.get(0);	// always the first bitrate
			    										
			    										HTTPStreamerStreamNameParts resolvedStreamNameParts = resolveStreamName(createPhantomSessionIfNeeded(httpSession, req), appInstance, isDvr?isDvrRepeater:isRepeater, livePlaylistEntry.getStreamName());
			    				    			    	if (resolvedStreamNameParts.resolvedName == null)
			    				    		            	break handleRequest;
			    										
			    				    					if (isDvrRepeater)
			    				    						startDvrRepeat(adapterAppContext, resolvedStreamNameParts.repeaterName);
	
				    									String resolvedName = resolvedStreamNameParts.resolvedName;
				    									
				    									IDvrStreamManager streamManager = DvrStreamManagerUtils.getStreamManager(appInstance, dvrId, resolvedName, false);
				    									if (streamManager == null)
				    			    		            	break handleRequest;
				    			    		    		
				    			    		    		IDvrStreamStore dvrStreamStore = streamManager.getStreamStore(getOrDetermineDvrStreamVersion(streamManager, query, httpSession, resolvedName));
				    									if (dvrStreamStore == null)
				    			    		            	break handleRequest;
			    										
			    				    					fl = getDvrSmoothStreamingFragmentsByTime(dvrStreamStore, fragType, ts);
			    									}
			    									else if (fragType == 9)
			    									{
			    										// Video picks the entry whose key equals the
			    										// requested bitrate, or entry 0 when none matches.
			    										// If an entry other than the first has no fragment
			    										// at this time, the lookup is repeated once on entry
			    										// 0.
			    										SmoothStreamingLivePlaylistEntry livePlaylistEntry = livePlayList.get(id.getBitrate()+"");
			    										if (livePlaylistEntry == null)
			    											livePlaylistEntry = livePlayList.get(0);
			    										
			    										HTTPStreamerStreamNameParts resolvedStreamNameParts = resolveStreamName(createPhantomSessionIfNeeded(httpSession, req), appInstance, isDvr?isDvrRepeater:isRepeater, livePlaylistEntry.getStreamName());
			    				    			    	if (resolvedStreamNameParts.resolvedName == null)
			    				    		            	break handleRequest;
			    										
			    				    					if (isDvrRepeater)
			    				    						startDvrRepeat(adapterAppContext, resolvedStreamNameParts.repeaterName);		
			    				    					
				    									String resolvedName = resolvedStreamNameParts.resolvedName;
				    									
				    									IDvrStreamManager streamManager = DvrStreamManagerUtils.getStreamManager(appInstance, dvrId, resolvedName, false);
				    									if (streamManager == null)
				    			    		            	break handleRequest;
				    			    		    		
				    			    		    		IDvrStreamStore dvrStreamStore = streamManager.getStreamStore(getOrDetermineDvrStreamVersion(streamManager, query, httpSession, resolvedName));
				    									if (dvrStreamStore == null)
				    			    		            	break handleRequest;
	
			    										fl = getDvrSmoothStreamingFragmentsByTime(dvrStreamStore, fragType, ts);
			    										if (fl == null && livePlaylistEntry.getIndex() > 0)	// fall back to the first entry
			    										{
			    											livePlaylistEntry = livePlayList.get(0);
			    											resolvedStreamNameParts = resolveStreamName(createPhantomSessionIfNeeded(httpSession, req), appInstance, isDvr?isDvrRepeater:isRepeater, livePlaylistEntry.getStreamName());
			    				    			    		if (resolvedStreamNameParts.resolvedName == null)
			    				    		            		break handleRequest;
			    										
			    				    						resolvedName = resolvedStreamNameParts.resolvedName;
			    				    					
					    									streamManager = DvrStreamManagerUtils.getStreamManager(appInstance, dvrId, resolvedName, false);
					    									if (streamManager == null)
					    			    		            	break handleRequest;
			    				    		    		
					    			    		    		dvrStreamStore = streamManager.getStreamStore(getOrDetermineDvrStreamVersion(streamManager, query, httpSession, resolvedName));
					    									if (dvrStreamStore == null)
					    			    		            	break handleRequest;
	
			    											fl = getDvrSmoothStreamingFragmentsByTime(dvrStreamStore, fragType, ts);
			    										}
			    									}
												}
											}
											else if (!isLive)
											{
	            	            				// On-demand: the fragment is looked up in the
	            	            				// session's index by type, bitrate, chunk id and
	            	            				// info flag. The result is passed to logVODFragment
	            	            				// even when it is null.
	            	            				IHTTPStreamerSmoothStreamerIndex index = ((HTTPStreamerSessionSmoothStreamer)httpSession).getIndex(httpSession, httpStreamerAppContext, resolvedNameParts.streamExt, resolvedNameParts.resolvedName, playStart, playDuration);
	    		                				if (index == null)
	    		                            		break handleRequest;
	
	        	    	                    	fl = index.getFragment(id.getFragmentType(), id.getBitrate(), id.getChunkId(), id.isInfo());
	        	    	                    	((HTTPStreamerSessionSmoothStreamer)httpSession).logVODFragment(id, fl);
											}
											else
											{
	    										boolean isPlaylistSrcLive = appInstance.getMediaReaderContentType(resolvedNameParts.streamExt) == 2;
	    	    								
	    	    								MediaStreamMap liveStreams = appInstance.getStreams();
	    	    								
	    	    								// The tolerance read from the Smooth Streaming
	    	    								// context is passed to every video packet lookup in
	    	    								// the live branches.
	    	    								int keyFrameAlignmentTolerance = adapterAppContext.getKeyFrameAlignmentTolerance();
	    	    								
												if (isPlaylistSrcLive)
												{
			    									SmoothStreamingLivePlaylist livePlayList = ((HTTPStreamerSessionSmoothStreamer)httpSession).getLivePlaylist();
			    									if (livePlayList == null)
			    	    		    					break handleRequest;
			    									
			    									// Same entry rules as in DVR: audio from entry 0,
			    									// and video from the matching bitrate with a
			    									// fallback to entry 0. Here the fragment comes from
			    									// the live packetizer, using the unscaled start
			    									// timecode.
			    									if (id.getFragmentType() == 8)
			    									{
			    										SmoothStreamingLivePlaylistEntry livePlaylistEntry = livePlayList.get(0);	// always the first bitrate
			    										
			    										HTTPStreamerStreamNameParts resolvedStreamNameParts = resolveStreamName(createPhantomSessionIfNeeded(httpSession, req), appInstance, isDvr?isDvrRepeater:isRepeater, livePlaylistEntry.getStreamName());
			    										if (resolvedStreamNameParts.resolvedName == null)
			    				    		            	break handleRequest;
			    										
			    										ILiveStreamPacketizer liveStreamPacketizer = liveStreams.getLiveStreamPacketizer(resolvedStreamNameParts.resolvedName, super.liveStreamPacketizer, false);
			    										if (liveStreamPacketizer == null)
				    	                    				break handleRequest;
			    										
			    										fl = ((LiveStreamPacketizerSmoothStreaming)liveStreamPacketizer).getAudioPacket(id.getStartTimecode(), id.isInfo());
			    									}
			    									else if (id.getFragmentType() == 9)
			    									{
			    										SmoothStreamingLivePlaylistEntry livePlaylistEntry = livePlayList.get(id.getBitrate()+"");
			    										if (livePlaylistEntry == null)
			    											livePlaylistEntry = livePlayList.get(0);
			    										
					    								HTTPStreamerStreamNameParts resolvedStreamNameParts = resolveStreamName(createPhantomSessionIfNeeded(httpSession, req), appInstance, isDvr?isDvrRepeater:isRepeater, livePlaylistEntry.getStreamName());
					    								if (resolvedStreamNameParts.resolvedName == null)
					    		            				break handleRequest;
					    								
					    								ILiveStreamPacketizer liveStreamPacketizer = liveStreams.getLiveStreamPacketizer(resolvedStreamNameParts.resolvedName, super.liveStreamPacketizer, false);
					    		    		        	if (liveStreamPacketizer == null)
					    		                    		break handleRequest;
					    		                    		
				    									fl = ((LiveStreamPacketizerSmoothStreaming)liveStreamPacketizer).getVideoPacket(id.getStartTimecode(), id.isInfo(), keyFrameAlignmentTolerance);
				    									if (fl == null && livePlaylistEntry.getIndex() > 0)	// fall back to the first entry
				    									{
				    										livePlaylistEntry = livePlayList.get(0);
				    										resolvedStreamNameParts = resolveStreamName(createPhantomSessionIfNeeded(httpSession, req), appInstance, isDvr?isDvrRepeater:isRepeater, livePlaylistEntry.getStreamName());
				    										if (resolvedStreamNameParts.resolvedName == null)
				    				    		            	break handleRequest;
				    										
				    										liveStreamPacketizer = liveStreams.getLiveStreamPacketizer(resolvedStreamNameParts.resolvedName, super.liveStreamPacketizer, false);
				    	    		    		        	if (liveStreamPacketizer == null)
				    	    		                    		break handleRequest;
					    		                    		
				    										fl = ((LiveStreamPacketizerSmoothStreaming)liveStreamPacketizer).getVideoPacket(id.getStartTimecode(), id.isInfo(), keyFrameAlignmentTolerance);
				    									}
			    									}
												}
												else
												{
													// A single live stream with no packetizer is logged
													// and answered with 404. A fragment type other than
													// 8 or 9 leaves fl null, which parks the request.
													ILiveStreamPacketizer liveStreamPacketizer = liveStreams.getLiveStreamPacketizer(resolvedNameParts.resolvedName, super.liveStreamPacketizer, false);
		    		    		                	if (liveStreamPacketizer == null)
		    		                    			{
		                            					WMSLoggerFactory.getLogger(ownClass).warn(Base64.subSequence("", 10 - -5)+urlStr+Base64.subSequence("", 61 + 89)+super.liveStreamPacketizer);
		                            					break handleRequest;
		                            				}
		                            			
	            									if (id.getFragmentType() == 9)
	    									            fl = ((LiveStreamPacketizerSmoothStreaming)liveStreamPacketizer).getVideoPacket(id.getStartTimecode(), id.isInfo(), keyFrameAlignmentTolerance);
	            									else if (id.getFragmentType() == 8)
	            										fl = ((LiveStreamPacketizerSmoothStreaming)liveStreamPacketizer).getAudioPacket(id.getStartTimecode(), id.isInfo());
												}
			    								
												((HTTPStreamerSessionSmoothStreamer)httpSession).logLiveFragment(id, fl);
											}
											
					                    	// No fragment means the request is parked, and service
					                    	// retries it on later ticks until requestTimeout.
					                    	if (fl == null)
					                    	{
			                            		if (doDebug)
			                            			System.out.println(FileChunk.substring(5 * 33, "")+urlStr+"");
			                            		
			                            		isRestartStream = true;
			                            	}
					                    	else
					                    	{
				                            	// checkAndSetPlayLogged makes the play entry appear
				                            	// once per session, on its first written fragment.
				                            	if (!httpSession.checkAndSetPlayLogged())
				                                	WMSLoggerFactory.getLogger(ownClass).info(null, httpSession.getStream(), FileChunk.substring(107 - 24, ""), "", 200, httpSession.getStreamName());
						            
						                	    if (httpSession != null)
					                            	httpSession.addUserHTTPHeaders(resp);
		    				                             		                            
									    		resp.setHeader(FileChunk.substring(-60 - -64, ""), "");
									    		resp.setHeader(FileChunk.substring(92 + 44, ""), "");
									    		resp.setHeader(Base64.subSequence("", 24 - 6), "");
									    		resp.setHeader(FileChunk.substring(21 * 5, ""), getHTTPDate());
								
			    				                OutputStream outStr = resp.getOutputStream();
			    			    	    		IFasterByteArrayWriteReference foutStr = null;
			    			    	    		// When the response stream implements
			    			    	    		// IFasterByteArrayWriteReference, each fragment
			    			    	    		// buffer is handed to it with the flag set to true.
			    			    	    		// Otherwise the bytes go through OutputStream.write.
			    			    	    		if (outStr instanceof IFasterByteArrayWriteReference)
			    			    	    			foutStr = (IFasterByteArrayWriteReference)outStr;
			
						                    	int numBytes = 0;
				                            	for(RTPPacketFragment f : fl.getFragments())
			                    	    		{
			                    	    			if (foutStr != null)
			                    	    				foutStr.write(f.getBuffer(), f.getOffset(), f.getLen(), true);
			                    	    			else
			                    	    				outStr.write(f.getBuffer(), f.getOffset(), f.getLen());
			                    	    			
			                    	    			// numBytes counts payload only. The stream's counter
			                    	    			// gets that value, and the session's counter gets it
			                    	    			// plus the header size.
			                    	    			numBytes += f.getLen();
			                    	    		}
			                    	                        
			                            		if (httpSession != null)
			                            		{
			                            			IMediaStream stream = httpSession.getStream();
			                            		
			                        				if (stream != null)
			                        					stream.getMediaIOPerformance().incrementMessagesOut(numBytes, 1);
			                        			
			                        				httpSession.getIOPerformanceCounter().incrementMessagesOut(numBytes + resp.getHeaderSize(), 1);
			                            		}
			                            	
			                            		if (doDebug)
			                            			System.out.println(FileChunk.substring(36 + 8, "")+urlStr+FileChunk.substring(32 - 23, "")+numBytes);
			    			    	    	
			    			    	    		isHandled = true;
			    			    	    	
			    			    	    		// The tracked entry is removed under the lock, using
			    			    	    		// the start timecode key it was stored with.
			    			    	    		if (debugSessions != null)
			    			    	    		{
			    			    	    			synchronized(debugSessions)
			    			    	    			{
			    			    	    				if (debugRequest != null)
			    			    	    					debugSession.requests.remove(id.getStartTimecode()+"");
			    			    	    			}
			    			    	    		}
					                    	}
		            					}
		    						}
								}
							}
						}
					}
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(ownClass).error(Base64.subSequence("", 670 / 215)+e.toString());
				e.printStackTrace();
			}
		}
		
		if (!isHandled)
		{
			if (isRestartStream)
				rtmpSessionInfo.setPendingRequest(((HTTPStreamerRequest)req).getRTMPRequest());
			else
				resp.setResponseCode(404);
		}
	}
	
	/**
	 * Returns the DVR chunk at the given time as a one-fragment list, or null when no chunk is
	 * found. When the manager keeps more than one minimum chunk, the entries after it are injected
	 * as read-ahead data. Example: getMinimumAvailableChunks() of 3 gives readAheadLimit 2, so up
	 * to 3 entries are requested, the first is dropped, and up to 2 are injected.
	 */
	protected RTPPacketFragmentList getDvrSmoothStreamingFragmentsByTime(IDvrStreamStore dvrStreamStore, int fragType, long time)
	{
		RTPPacketFragmentList fl = null;
		
		DvrChunk dvrChunk = null;
		if (dvrStreamStore != null)
		{
			int readAheadLimit = dvrStreamStore.getDvrManager().getMinimumAvailableChunks() - 1;
			
			dvrChunk = dvrStreamStore.getDvrChunkAtTime(fragType, time);
			// A time of exactly 1 that finds no chunk is retried at time 0.
			if (dvrChunk == null && time == 1)
				dvrChunk = dvrStreamStore.getDvrChunkAtTime(fragType, 0);
			
			// A readAheadLimit of 0 or less, which means a minimum of one chunk or fewer, leaves
			// the chunk as it was stored.
			if (dvrChunk != null && readAheadLimit > 0)
			{
				List<DvrManifestEntry> dvrChunks = dvrStreamStore.getRecordedEntriesWithLimit(fragType, time, readAheadLimit+1);
				// Read-ahead is added only when at least one entry follows the first one returned.
				if (dvrChunks.size() > 1)
				{
					dvrChunks = dvrChunks.subList(1, dvrChunks.size());
					
					// Append the following entries as read-ahead data
					dvrChunk = injectReadAheadEntries(dvrChunk, dvrChunks);
				}
			}
		}
		
		if (dvrChunk != null)
		{
			// The chunk's whole payload becomes the only fragment in the list.
			byte[] payload = dvrChunk.getBytes();
			fl = new RTPPacketFragmentList();
			RTPPacketFragment fragment = new RTPPacketFragment(payload);
			fl.addPacketFragment(fragment);
		}
		
		return fl;
	}

	/**
	 * Rebuilds a chunk with read-ahead timing. A new DvrChunk is filled by deepCopy, and its bytes
	 * are parsed into an atom tree, so the edited bytes are set on the new chunk. Two atoms
	 * identified by the DVR header and codec info GUIDs are removed, and the read-ahead uuid
	 * atom's data is replaced. The tree is then serialized back. When no read-ahead atom is found,
	 * the removals are still applied.
	 */
	private final DvrChunk injectReadAheadEntries(DvrChunk dvrChunk, List<DvrManifestEntry> dvrChunks)
	{
		DvrChunk readAheadDvrChunk = new DvrChunk();
		readAheadDvrChunk.deepCopy(dvrChunk);

		byte[] payload = readAheadDvrChunk.getBytes();

		// Parse chunk
		IAtom rootAtom = new AtomBytesToTree().bytesToAtoms(payload);
		IAtom dvrHeaderAtom = rootAtom.getAtom(FileChunk.substring(75 + 23, ""));

		// Remove the DVR header info and codec info atoms
		dvrHeaderAtom.removeAtom(Base64.subSequence("", 25 * 59), DvrChunkCreator.DVR_HEADER_INFO_GUID_BYTES);
		dvrHeaderAtom.removeAtom(FileChunk.substring(180 / 38, ""), DvrChunkCreator.CODEC_INFO_GUID_BYTES);

		// Inject read-ahead atom
		IAtom uuidAtom = dvrHeaderAtom.getAtom(Base64.subSequence("", -35 - -9)).getAtom(FileChunk.substring(45 * 55, ""), SmoothStreamingFragmentWriter.READ_AHEAD_GUID_BYTES);
		if (uuidAtom != null)
		{
			byte[] readAheadAtomData = buildReadAheadAtomData(dvrChunks);
			uuidAtom.setData(readAheadAtomData);
		}

		// Serialize the modified atom tree
		byte[] readAheadPayload = new AtomTreeToBytes().toBytes(rootAtom);
		readAheadDvrChunk.setBytes(readAheadPayload);

		return readAheadDvrChunk;
	}

	/**
	 * Builds the read-ahead atom data from the entries' start and stop times, each scaled by
	 * 10000. The buffer holds 16 bytes per entry plus a fixed 29, and writeAtomUUIDReadAhead fills
	 * it from offset n. Example: two entries give 2*16+29 = 61 bytes, of which 53 are returned. An
	 * entry from 2000 to 4000 is written with start 20000000 and duration 20000000.
	 */
	private final byte[] buildReadAheadAtomData(List<DvrManifestEntry> dvrChunks)
	{
		int n = 0;
		int m = dvrChunks.size();
		byte[] readAheadAtomData = new byte[(n + m) * 16 + (8 + 12 + 1 + 4 + 4)];

		SmoothStreamingFragmentWriterContext context = new SmoothStreamingFragmentWriterContext();
		SmoothStreamingFragmentWriterMedia media = new SmoothStreamingFragmentWriterMedia();
		media.readAheadStartTimes = new long[m];
		media.readAheadDurations = new long[m];

		for (int i = 0; i < m; i++)
		{
			DvrManifestEntry dvrChunk = dvrChunks.get(i);
			long startTime = dvrChunk.getStartTimecode();
			long endTime = dvrChunk.getStopTimecode();
			long duration = endTime - startTime;
			media.readAheadStartTimes[i] = (startTime * 10000L);
			media.readAheadDurations[i] = (duration * 10000L);
		}

		SmoothStreamingFragmentWriter.writeAtomUUIDReadAhead(readAheadAtomData, n, context, media);

		// Strip header of read-ahead atom data
		int n2 = 8;
		byte[] readAheadAtomData2 = new byte[readAheadAtomData.length - n2];
		System.arraycopy(readAheadAtomData, n2, readAheadAtomData2, 0, readAheadAtomData2.length);

		return readAheadAtomData2;
	}
	
    /**
     * One tracked client session for dumpDebugRequests, keyed by the session id from the fragment
     * URL.
     */
    class DebugSession
    {
    	Map<String, DebugRequest> requests = new HashMap<String, DebugRequest>();	// startTime
    	String sessionId = null;
    }
    
    /**
     * Fragment type and start timecode string of one request that has not been written yet.
     */
    class DebugRequest
    {
    	int fragmentType = 0;
    	String startTimecode = null;
    }
    
    /**
     * Background loop that calls dumpDebugRequests on adapter about once a second and never exits.
     * An exception, including an interrupted sleep, is printed and the loop continues.
     */
    class DebugThread extends Thread
    {
    	HTTPStreamerAdapterSmoothStreamer adapter;
    	
    	@Override
    	public void run()
    	{
    		System.out.println(FileChunk.substring(17 + 84, ""));
    		
    		for(;;)
    		{
    			try
    			{
    				adapter.dumpDebugRequests();
    				Thread.sleep(1000);
    			}
    			catch (Exception e)
    			{
    				System.out.println(FileChunk.substring(1 + 77, "")+e.toString());
    			}
    		}
    	}
    }
}
