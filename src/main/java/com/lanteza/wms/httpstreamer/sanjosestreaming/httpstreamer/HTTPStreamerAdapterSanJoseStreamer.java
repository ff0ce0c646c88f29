/*
 * Serves one HTTP streaming protocol over a MINA IoSession: it sorts each request path into a
 * playlist or bootstrap request, a media fragment request or a cross-domain policy request, and
 * answers it from a VOD index, a live packetizer or a DVR stream store. init copies tunables from
 * the adapter properties into fields that service, onPlaylist and onMediaFile read later, so it
 * must run before requests arrive. When onPlaylist finds a needed stream not yet ready, it parks
 * the request on the per-connection RtmpSessionInfo instead of answering. Later calls to service
 * with request type 3 replay that request through serviceMsg and drop it with a 404 after
 * requestTimeout; when nothing is parked, those calls close idle or stalled connections. HTTP
 * streamer sessions are found by the session id parsed from the URI, created when none matches,
 * validated once, and then reused by later playlist and fragment requests.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.httpstreamer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.HTTPUtils;
import com.lanteza.util.IFasterByteArrayWriteReference;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.DvrChunk;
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
import com.lanteza.wms.httpstreamer.sanjosestreaming.dvr.DvrPlayerAdapterSanJose;
import com.lanteza.wms.httpstreamer.sanjosestreaming.file.IHTTPStreamerSanJoseIndex;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPacketizerSanJose;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPacketizerSanJoseChunk;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamingSanJoseBlock;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleCore;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpResponseMessage;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;
import com.lanteza.wms.stream.mediacaster.MediaStreamMediaCasterUtils;
import com.lanteza.wms.vhost.IVHost;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.mina.common.IoSession;

/**
 * One instance handles every request routed to this adapter, so the crossdomain cache and the
 * settings fields below are shared by all connections it serves; only the per-connection
 * RtmpSessionInfo and the per-request locals are private to one request.
 */
public class HTTPStreamerAdapterSanJoseStreamer extends HTTPStreamerAdapterBase
{
    /**
     * Logger key for every message this adapter writes, including the debug-level test in init
     * that decides whether the extra tracing runs.
     */
    private static final Class<HTTPStreamerAdapterSanJoseStreamer> thisClass = HTTPStreamerAdapterSanJoseStreamer.class;

    /**
     * Set once in init when the class logger has debug enabled, and never cleared afterwards. It
     * gates the info-level tracing in canHandle, serviceMsg, onPlaylist, onMediaFile and
     * getChunkFromDvrStore, so a later change of the logger level has no effect until init runs
     * again.
     */
    protected boolean debugLog = false;

    /**
     * Minimum age in milliseconds of the cached crossdomain text before onCrossdomain reads the
     * file again. Example: a read at clock 10000 is served from the cache for requests up to clock
     * 15000, and a request at 15001 triggers a new read.
     */
    public static final int CROSSDOMAIN_READ_FREQUENCY = 5000;	// 5 seconds

    /**
     * Milliseconds a parked playlist request may wait, measured from the create time of its
     * RtmpRequestMessage, before service drops it and answers 404. With the default of 8000, a
     * request created at 1000 that is still parked at 9001 is abandoned.
     */
    protected int requestTimeout = 8000;
    /**
     * Idle milliseconds after which service closes a connection whose last request asked to close
     * on idle and which has no queued output left to write.
     */
    protected int tcpTimeToLive = 500;
    /**
     * Idle limit for kept-alive connections, also used as the limit for queued output that stops
     * draining: service closes the connection once either condition lasts longer than this many
     * milliseconds.
     */
    protected int tcpKeepAliveTimeout = 5000;

    /**
     * Response content types for each kind of body; each default below may be replaced in init
     * from an adapter property.
     */
    protected String playlistMimeType = FileChunk.substring(108 + 13, "");
    protected String videoMimeType = Base64.subSequence("", 33 - -26);
    protected String audioAACMimeType = FileChunk.substring(51 - 7, "");
    protected String audioMP3MimeType = Base64.subSequence("", 503 / 105);
    protected String keyMimeType = FileChunk.substring(47 * 33, "");

    /**
     * Path of the cross-domain policy file, which may contain variables; getCrossdomainFile
     * expands it once against the virtual host and then overwrites this field with the result.
     */
    protected String crossdomainPath = FileChunk.substring(635 / 108, "");
    /**
     * Becomes true after the first expansion so later calls reuse the expanded path; while
     * super.vhost is null the expansion is skipped and tried again on the next call.
     */
    protected boolean crossdomainResolved = false;
    /**
     * Clock time of the last read attempt on a file that existed; -1 means no read has happened,
     * which together with a null cache forces the first read.
     */
    protected long lastCrossdomainRead = -1L;
    /**
     * Cached policy text shared by all requests; it stays null until a read succeeds, and both
     * null and an empty value are answered as if the file were missing.
     */
    protected String crossdomainStr = null;

    /**
     * Names of the query parameters whose numeric values replace the session's play start and play
     * duration in onPlaylist; init may rename them from properties.
     */
    protected String playStartQueryParameter = FileChunk.substring(140 / 46, "");
    protected String playDurationQueryParameter = Base64.subSequence("", 17 - 49);

    /**
     * Reads every setting this adapter uses from its properties. Each read passes the current
     * field value as the fallback, so an absent property keeps the built-in default.
     */
    @Override
    public void init()
    {
        // The base setup runs before any property is read here, since the reads below go through
        // the base class's properties.
        super.init();

        // The DVR player adapter is replaced before its debug flag is read, so the property's
        // fallback is the isDebug value of this new adapter, not of any adapter the base may have
        // set.
        super.dvrPlayerAdapter = new DvrPlayerAdapterSanJose();
        
        boolean debugDVRAdapter = getProperties().getPropertyBoolean(FileChunk.substring(270 / 57, ""), super.dvrPlayerAdapter.isDebug());
        super.dvrPlayerAdapter.setDebug(debugDVRAdapter);

        // This read goes through the properties field directly while the others use
        // getProperties(); either way the current path is the fallback, and expansion of its
        // variables is deferred to getCrossdomainFile.
        crossdomainPath = super.properties.getPropertyStr(Base64.subSequence("", 1444 / 217), crossdomainPath);

        playlistMimeType = getProperties().getPropertyStr(FileChunk.substring(746 / 222, ""), playlistMimeType);
        videoMimeType = getProperties().getPropertyStr(Base64.subSequence("", 62 - 15), videoMimeType);
        audioAACMimeType = getProperties().getPropertyStr(FileChunk.substring(201 / 44, ""), audioAACMimeType);
        audioMP3MimeType = getProperties().getPropertyStr(Base64.subSequence("", 57 - -61), audioMP3MimeType);
        keyMimeType = getProperties().getPropertyStr(Base64.subSequence("", 1136 / 186), keyMimeType);
        
        // The three timeouts are whole milliseconds, matching how service compares them with
        // differences of System.currentTimeMillis values.
        requestTimeout = getProperties().getPropertyInt(FileChunk.substring(43 * 53, ""), requestTimeout);
        tcpTimeToLive = getProperties().getPropertyInt(Base64.subSequence("", 34 + 100), tcpTimeToLive);
        tcpKeepAliveTimeout = getProperties().getPropertyInt(Base64.subSequence("", 1228 / 179), tcpKeepAliveTimeout);

        playStartQueryParameter = getProperties().getPropertyStr(FileChunk.substring(53 * 7, ""), playStartQueryParameter);
        playDurationQueryParameter = getProperties().getPropertyStr(FileChunk.substring(76 + 19, ""), playDurationQueryParameter);

        // Checked once here rather than on each request, which is why debugLog does not follow
        // later logger level changes.
        if (WMSLoggerFactory.getLogger(thisClass).isDebugEnabled())
            debugLog = true;
    }

    /**
     * Claims a lookup path either when the base adapter accepts it or, failing that, when the
     * trimmed path contains a fixed keyword anywhere. The path is cut at the first match of the
     * search string before both tests, so only the part before that point is compared.
     */
    @Override
    public boolean canHandle(String lookupStr)
    {
        int qsIdx = lookupStr.indexOf("");
        if (qsIdx >= 0)
            lookupStr = lookupStr.substring(0, qsIdx);

        // The base test runs first, so the keyword test only widens what this adapter accepts and
        // never rejects a path the base accepts.
        boolean canHandle = super.canHandle(lookupStr);
        if (!canHandle)
        {
        	// Any position counts, so a keyword in the middle of a longer path is enough to claim
        	// it.
        	int keywordindex = lookupStr.indexOf(FileChunk.substring(89 + 117, ""));
        	canHandle = keywordindex >= 0;
        }

        // Trace of each decision, written only when debugLog was set in init.
        if (debugLog)
            WMSLoggerFactory.getLogger(thisClass).info(FileChunk.substring(494 / 107, "") + lookupStr + FileChunk.substring(117 + 91, "") + canHandle);
        return canHandle;
    }
    
    /**
     * Entry point for each message on a connection. A request of type 3 is a periodic check: it
     * replays a parked request if one exists, and otherwise enforces the idle and stalled-write
     * limits and touches the connection's HTTP sessions. Every other request type goes straight to
     * serviceMsg.
     */
    public void service(IoSession session, RtmpRequestMessage request, RtmpResponseMessage response)
    {
        // One clock reading serves the whole call, so timeout tests, session touches and the
        // crossdomain cache all compare against the same instant.
        long clockTime = System.currentTimeMillis();

        if (request.getType() == 3)
        {
            // Per-connection state kept as an IoSession attribute: the parked request, the
            // close-on-idle flag, the write-progress tracking and the HTTP sessions bound to this
            // connection.
            RtmpSessionInfo sessionInfo = (RtmpSessionInfo)session.getAttribute(Base64.subSequence("", 63 * 11));
            // Taking and clearing the parked request before the replay means a replay that is
            // still not ready parks the same request again inside onPlaylist, which is what the
            // isPendingRequest test below detects.
            RtmpRequestMessage pendingRequest = sessionInfo.getAndClearPendingRequest();
            if (pendingRequest != null)
            {
                // The parked request is passed instead of the current type 3 message, so the
                // replay runs exactly as the first attempt did, with the same path and headers.
                serviceMsg(clockTime, session, pendingRequest, response);
                
                // Check for timeout
                if (sessionInfo.isPendingRequest())
                {
                    // Counts from the parked request's create time, not from the latest replay, so
                    // repeated replays never extend the wait. Example: created at 20000 and still
                    // parked at 28500 gives 8500, which exceeds the default 8000 and ends in a
                    // 404.
                    long idleTime = clockTime - pendingRequest.getCreateTime();
                    if (idleTime > requestTimeout)
                    {
                        WMSLoggerFactory.getLogger(thisClass).warn(Base64.subSequence("", 68 + 126) + requestTimeout);
                        // Clearing again removes the request that the replay just re-parked, so it
                        // is not replayed after the 404 has been set.
                        sessionInfo.getAndClearPendingRequest();
                        response.setResponseCode(404);
                    }
                }
            }
            else
            {
                // Set only by the keep-alive and stalled-output closes; when it stays false the
                // HTTP sessions below are touched.
                boolean sessionClosed = false;
                // Time since the last read or write on the connection, compared with one of the
                // two idle limits below.
                long idlTimeMS = clockTime - session.getLastIoTime();
                // Bytes queued on the connection but not yet written; zero or less means the
                // output has fully drained.
                long bytesToWrite = session.getScheduledWriteBytes();

                if (bytesToWrite <= 0)
                {
                    // Resets stall tracking to its -1 marker so the next backlog starts a fresh
                    // measurement instead of comparing with an old size.
                    sessionInfo.setLastBytesToWriteBytes(-1);
                    
                    // The flag comes from the connection header of the latest request in
                    // serviceMsg and selects the short tcpTimeToLive limit instead of the
                    // keep-alive limit.
                    if (sessionInfo.isCloseOnIdle())
                    {
                        if (idlTimeMS >= tcpTimeToLive)
                        {
                            session.close();
                        }
                    }
                    else
                    {
                        // Example with the default 5000: a drained connection last active at 30000
                        // and checked at 35200 has been idle 5200 ms and is closed.
                        if (idlTimeMS >= tcpKeepAliveTimeout)
                        {
                            session.close();
                            sessionClosed = true;
                        }
                    }
                }
                else
                {
                    // Size and clock recorded at the previous check that saw queued output; they
                    // tell whether the backlog has moved since then.
                    long lastBytesToWriteBytes = sessionInfo.getLastBytesToWriteBytes();
                    long lastBytesToWriteTimecode = sessionInfo.getLastBytesToWriteTimecode();
                    
                    // A first sighting or any change in the queued size counts as progress and
                    // restarts the stall clock; only an identical size across checks counts toward
                    // the limit.
                    if (lastBytesToWriteBytes == -1 || lastBytesToWriteBytes != bytesToWrite)
                    {
                        sessionInfo.setLastBytesToWriteBytes(bytesToWrite);
                        sessionInfo.setLastBytesToWriteTimecode(clockTime);
                    }
                    else
                    {
                        // Pending output has not moved for too long
                        long bytesToWriteIdleTime = clockTime - lastBytesToWriteTimecode;
                        // Example with the default 5000: a backlog of 4096 bytes first seen at
                        // 1000 and still exactly 4096 at 6200 has stood still for 5200 ms, so the
                        // connection is closed.
                        if (bytesToWriteIdleTime > tcpKeepAliveTimeout)
                        {
                            session.close();
                            sessionClosed = true;
                        }
                    }
                }
                
                // Records the shared clock on each HTTP session bound to this connection, so a
                // session's activity time follows its open connection even between requests.
                if (!sessionClosed)
                {
                    // The double cast turns the set returned by getHTTPSession into a typed set
                    // without a generic check; sessions are added to it through addHTTPSession in
                    // onPlaylist and onMediaFile.
                    Set<IHTTPStreamerSession> sessions = (Set<IHTTPStreamerSession>)(Set)sessionInfo.getHTTPSession();
                    for(IHTTPStreamerSession tmpSession : sessions)
                    {
                        tmpSession.touch(clockTime);
                    }
                }
            }
        }
        else
        {
            // Requests other than type 3 are served immediately with the same clock reading.
            serviceMsg(clockTime, session, request, response);
        }
    }

    /**
     * Routes one request by its path: two playlist suffixes go to onPlaylist with a flag saying
     * which one matched, paths containing the fragment marker go to onMediaFile, and a third
     * suffix goes to onCrossdomain. A path matching none of them gets no handler call and no
     * response code here. Any exception is logged with its stack trace and not rethrown.
     */
    public void serviceMsg(long clockTime, IoSession session, RtmpRequestMessage request, RtmpResponseMessage response)
    {
        try
        {
            // The connection's state object, needed to record the close-on-idle choice before
            // dispatching.
            RtmpSessionInfo sessionInfo = (RtmpSessionInfo)session.getAttribute(Base64.subSequence("", 11 * 37));
            String lookupStr = request.getPath();

            // One trailing character is stripped so the suffix tests below see the path without
            // it.
            if (lookupStr.endsWith(FileChunk.substring(59 - 50, "")))
                lookupStr = lookupStr.substring(0, lookupStr.length() - 1);

            if (debugLog)
                WMSLoggerFactory.getLogger(thisClass).info(FileChunk.substring(13 * 47, "") + lookupStr);

            HTTPStreamerRequest httpRequest = new HTTPStreamerRequest(request);
            HTTPStreamerResponse httpResponse = new HTTPStreamerResponse(response);
            IVHost vhost = request.getVHost();

            httpRequest.getHeader(FileChunk.substring(23 + 114, ""));
            // The connection header decides close-on-idle; any other value, or no header, leaves
            // the connection under the keep-alive limit.
            String connectionHeader = httpRequest.getHeader(Base64.subSequence("", -34 - -44));
            // Recomputed on every request, so the connection's idle policy always follows its most
            // recent request.
            boolean closeOnIdle = false;
            if (connectionHeader != null && connectionHeader.equalsIgnoreCase(FileChunk.substring(27 * 21, "")))
                closeOnIdle = true;
            // Stored on the connection, where service reads it when choosing between tcpTimeToLive
            // and tcpKeepAliveTimeout.
            sessionInfo.setCloseOnIdle(closeOnIdle);
            
            // The path is cut at the first match of the search string, so the suffix tests do not
            // see anything after it.
            int qsIdx = lookupStr.indexOf("");
            if (qsIdx >= 0)
                lookupStr = lookupStr.substring(0, qsIdx);

            // Tests run in this order, so a path ending in either playlist suffix is never treated
            // as a fragment, even when it also contains the fragment marker.
            if (lookupStr.endsWith(FileChunk.substring(35 * 31, "")) || lookupStr.endsWith(FileChunk.substring(27 * 11, "")))
            {
                // A true flag makes onPlaylist build the master playlist text; false makes it
                // return the binary bootstrap for one bitrate.
                onPlaylist(clockTime, session, vhost, httpRequest, httpResponse, lookupStr.endsWith(FileChunk.substring(59 * 35, "")));
            }
            else if (lookupStr.indexOf(FileChunk.substring(-26 - -49, "")) >= 0)
            {
            	// Fragment request
                onMediaFile(clockTime, session, vhost, httpRequest, httpResponse);
            }
            else if (lookupStr.endsWith(Base64.subSequence("", 82 + 70)))
            {
                // Reached only when neither playlist suffix nor the fragment marker matched.
                onCrossdomain(clockTime, session, vhost, httpRequest, httpResponse);
            }
        }
        catch (Exception e)
        {
            // Logged at error level and swallowed, so a failing request leaves the response as the
            // handler left it.
            WMSLoggerFactory.getLogger(thisClass).error(Base64.subSequence("", 185 / 45) + e.toString());
            e.printStackTrace();
        }
    }
    
    /**
     * Returns the given session unchanged when it is not null; otherwise builds a throwaway
     * HTTPStreamerSessionSanJose, filled from the request when one is given, so resolveStreamName
     * always has a session to read request details from. The new object is neither registered nor
     * stored anywhere by this method.
     */
    public IHTTPStreamerSession createPhantomSessionIfNeeded(IHTTPStreamerSession httpStreamerSession, IHTTPRequest req)
    {   
    	IHTTPStreamerSession phantomSession = httpStreamerSession;
    	if (phantomSession == null)
    	{
    		phantomSession = new HTTPStreamerSessionSanJose();
    		if (req != null)
    			phantomSession.extractHTTPRequestInfo(req);
    	}
    	return phantomSession;
    }
    
    /**
     * Builds a new session for a request, copies the request details into it, records the stream
     * domain of the requested stream, and passes it with the parsed session id, which may be null,
     * to the base createSession overload. It returns the same object it built.
     */
    protected IHTTPStreamerSession createSession(IHTTPRequest httpRequest, IApplicationInstance appInstance, String sessionId, String streamDomainStr)
    {
        IHTTPStreamerSession httpStreamerSession = new HTTPStreamerSessionSanJose();
        httpStreamerSession.extractHTTPRequestInfo(httpRequest);
        // The domain string recorded here is the one later compared by isValidStreamDomainStr in
        // onPlaylist and onMediaFile.
        httpStreamerSession.addStreamDomainStr(streamDomainStr);
        // The base overload receives the already prepared object, so registration sees the request
        // details and domain set above.
        createSession(httpStreamerSession, appInstance, sessionId);
        return httpStreamerSession;
    }
    
    /**
     * Returns the policy file for crossdomainPath, expanding its variables against the virtual
     * host name and home path the first time super.vhost is set. The expanded text replaces
     * crossdomainPath, so expansion happens at most once per adapter; until a vhost exists the
     * unexpanded path is used.
     */
    public File getCrossdomainFile()
    {
        if (!crossdomainResolved && super.vhost != null)
        {
        	// resolve relative to vhost install path
            Map<String, String> vFile = new HashMap<String, String>();
            // Two substitution variables are offered: the virtual host's name and its home path.
            vFile.put(FileChunk.substring(13 * 17, ""), vhost.getName());
            vFile.put(Base64.subSequence("", 386 / 70), vhost.getHomePath());
            // The expanded result overwrites the configured path, so any variable left unexpanded
            // now stays in the path for good.
            crossdomainPath = SystemUtils.expandEnvironmentVariables(crossdomainPath, vFile);
            crossdomainResolved = true;
        }

        // A new File object is built on every call; whether it exists is checked by the caller.
        return new File(crossdomainPath);
    }

    /**
     * Return the file to the client if it exists or return a 404 error.
     */
    public void onCrossdomain(long clockTime, IoSession session, IVHost vhost, IHTTPRequest req, IHTTPResponse resp)
    {
        // The outer catch covers cache refresh and any other failure; the inner catch below covers
        // only writing the response.
        try
        {
            // The file is read when nothing is cached or the cache is older than
            // CROSSDOMAIN_READ_FREQUENCY. The time is only updated when the file exists, so a
            // missing file is checked again on every request.
            if (crossdomainStr == null || clockTime - lastCrossdomainRead > CROSSDOMAIN_READ_FREQUENCY)
            {
                File filePath = getCrossdomainFile();
                // A missing file leaves any earlier cached text in place, so a deleted file keeps
                // being served from the cache.
                if (filePath.exists())
                {
                    BufferedReader in = null;
                    try
                    {
                        // Lines are rejoined with one newline each, so every line ending in the
                        // file becomes a newline and the text always ends with one.
                        StringBuffer sb = new StringBuffer();
                        in = new BufferedReader(new FileReader(filePath));
                        String line = null;
                        while ((line = in.readLine()) != null)
                        {
                            sb.append(line + "\n");
                        }
                        // Assigned only after the whole file has been read; if reading throws
                        // partway through, the previous cached text is kept.
                        crossdomainStr = sb.toString();
                    }
                    catch (Exception e)
                    {
                    	
                    }
                    finally
                    {
                        if (in != null)
                        {
                            try { in.close(); } catch (Exception e) {}
                        }
                    }
                    // Set even when the read threw, so a file that fails to read is tried again no
                    // sooner than the next interval.
                    lastCrossdomainRead = clockTime;
                }
            }

            // An empty or never-loaded cache is treated the same as a missing file and answered
            // with 404.
            boolean fileExisted = false;
            if (crossdomainStr == null)
                fileExisted = false;
            else if (crossdomainStr.length() == 0)
                fileExisted = false;
            else
                fileExisted = true;            

            try
            {
                // Three fixed headers are set before any body byte is written.
                if (fileExisted)
                {
                    resp.setHeader(FileChunk.substring(1298 / 187, ""), "");
                    resp.setHeader(FileChunk.substring(123 - 13, ""), "");
                    resp.setHeader(FileChunk.substring(101 + 99, ""), "");
                    // The body is the cached text encoded with the platform default charset.
                    OutputStream out = resp.getOutputStream();
                    out.write(crossdomainStr.getBytes());
                }
                else
                {
                    // Reached when the file never existed, never loaded, or loaded empty.
                    resp.setResponseCode(404);
                }
            }
            catch (Exception e)
            {
                WMSLoggerFactory.getLogger(thisClass).error(FileChunk.substring(757 / 162, "") + e.toString());
            }
        }
        catch (Exception e)
        {
            // Any failure outside the write path is logged with its stack trace and leaves the
            // response code unset.
            WMSLoggerFactory.getLogger(thisClass).error(Base64.subSequence("", 404 / 104) + e.toString());
            e.printStackTrace();
        }
    }

    /**
     * Answers a master playlist when isMasterPlaylist is true, or a per-bitrate bootstrap
     * otherwise. Inside the labelled block it first checks readiness for DVR and repeater live
     * streams, breaking out with resourceNotReady set when something is missing. It then finds or
     * creates the session, validates it, applies access checks, and builds the body from a DVR
     * store, a live packetizer or a VOD index. Any break leaves respComplete false, and the code
     * after the block then either parks the request for replay by service or answers 404.
     */
    public void onPlaylist(long clockTime, IoSession session, IVHost vhost, IHTTPRequest req, IHTTPResponse resp, boolean isMasterPlaylist)
    {
        // respComplete becomes true only where a response code or a body was produced; when it
        // stays false, resourceNotReady decides between parking and 404.
        boolean respComplete = false;
        boolean resourceNotReady = false;
        
        // Needed at the end to park the request and in the middle to bind the session to this
        // connection.
        RtmpSessionInfo sessionInfo = (RtmpSessionInfo)session.getAttribute(Base64.subSequence("", 25 * 29));
        String sessionId = null;
        // Collects the stream versions chosen by determineDvrStreamVersion during the readiness
        // check, so a new session's DvrSessionInfo starts with those same choices.
        HashMap versionMap = new HashMap();
        // Filled from an existing session or built during the readiness check, then stored in a
        // new DVR session's DvrSessionInfo and reused when serving bootstrap data.
        DvrPlaylistRequest dvrPlaylistRequest = null;
        // Each early exit below is a break out of this label, which jumps to the shared
        // park-or-404 decision after the block.
        process:
        {
            try
            {
                // The URI comes from a request header, then is URL-decoded and stripped of one
                // trailing character before parsing.
                String uriStr = req.getHeader(FileChunk.substring(-12 - -25, ""));
                if (uriStr != null)
                {
                    uriStr = HTTPStreamerUtils.urlDecode(uriStr);
                    if (uriStr.endsWith(FileChunk.substring(39 + 41, "")))
                    	uriStr = uriStr.substring(0, uriStr.length() - 1);

                    // Parses the application, instance, stream name and query string from the URI;
                    // onMediaFile parses with 2 instead of 1.
                    SanJoseStreamingURL sanJoseStreamingURL = new SanJoseStreamingURL(uriStr, 1);

                    String appName = sanJoseStreamingURL.getAppName();
                    String appInstanceName = sanJoseStreamingURL.getAppInstanceName();
                    String streamName = sanJoseStreamingURL.getStreamName();

                    req.getHeader(Base64.subSequence("", 31 + 102));

                    String queryStr = sanJoseStreamingURL.getQueryStr();
                    // The query is split into a map and reassembled, so the text later placed into
                    // the playlist is built from the parsed parameters rather than the raw query.
                    Map queryParams = HTTPUtils.splitQueryStr(queryStr);
                    String assembledQueryStr = HTTPUtils.assembleQueryStr(queryParams);
                    String abstStreamName = null;

                    // appKey is used only in the warning below when no application context is
                    // found.
                    String appKey = "" + uriStr + FileChunk.substring(78 - 9, "") + appName + "" + appInstanceName;
                    IHTTPStreamerApplicationContext httpStreamerAppContext = getHTTPStreamerAppContext(vhost, appName, appInstanceName, getAdapterName(), true);
                    // Without an application context the request leaves the block with nothing set
                    // and ends in a 404.
                    if (httpStreamerAppContext == null)
                    {
                        WMSLoggerFactory.getLogger(thisClass).warn(Base64.subSequence("", 521 / 103) + appKey + Base64.subSequence("", -13 - -40) + appName + "" + appInstanceName);
                    }
                    else
                    {
                        // Every later lookup of streams, indexes and DVR managers goes through
                        // this application instance.
                        IApplicationInstance appInstance = httpStreamerAppContext.getAppInstance();
                        setThreadContext(appInstance);
                        // The domain string of the requested stream, compared later with the
                        // domains the session allows.
                        String streamDomainStr = getStreamDomainStr(appInstance, streamName);
                        String bitrateStr = null;

                        // The virtual host's HTTP streamer context holds the registry used to look
                        // up sessions by id.
                        HTTPStreamerContext httpStreamerContext = vhost.getHTTPStreamerContext();

                        // The live, repeater and DVR-repeater flags describe the application; they
                        // decide which readiness check and which body builder run.
                        boolean isLive = isLive(appInstance);
                        boolean isRepeater = isRepeater(appInstance);
                        boolean isDvrRepeater = isDvrRepeater(appInstance);
                        // DVR is decided here from the query parameters, while onMediaFile decides
                        // it from the URI path through isDvrRequest.
                        boolean isDVR = isDvr(queryParams);
                        // The DVR id depends on both the DVR flag and whether the application
                        // repeats DVR streams.
                        String dvrId = determineDvrId(isDVR, isDvrRepeater);
                        IHTTPStreamerSession tmpSession = null;

                        // Only bootstrap URIs are parsed for a fragment id, so a master playlist
                        // request never finds an existing session here and always gets a new one
                        // below.
                        if (!isMasterPlaylist)
                        {
                            SanJoseFragmentId sanJoseFragmentId = SanJoseFragmentId.parseURL(uriStr, false);
                            if (sanJoseFragmentId != null)
                            {
                                sessionId = sanJoseFragmentId.getSessionId();
                                // A positive bitrate becomes bitrateStr, which later picks one
                                // stream from a multi-bitrate index; zero or less leaves it null.
                                if (sanJoseFragmentId.getBitrate() > 0)
                                    bitrateStr = sanJoseFragmentId.getBitrate() + "";
                                
                                if (sessionId != null)
                                {
                                    // An unknown id leaves tmpSession null, and a new session is
                                    // created below with that same id.
                                    tmpSession = httpStreamerContext.getSessions().getSession(sessionId);
                                }
                            }
                        }

                        // DVR readiness check: every needed stream manager and store must exist
                        // and report its playlist ready before a session is created, so a replayed
                        // request proceeds only once all of them are available.
                        if (isDVR)
                        {
                            // Resolved with a throwaway session because the real session may not
                            // exist yet; a name that does not resolve ends in 404, not in a parked
                            // request.
                            HTTPStreamerStreamNameParts streamNameParts = resolveStreamName(createPhantomSessionIfNeeded(null, req), appInstance, isDVR ? isDvrRepeater : isRepeater, streamName);
                            if (streamNameParts.resolvedName == null)
                                break process;

                            // For content type 2 the resolved name is opened as an index whose
                            // getStreamNames lists several streams, each checked in the loop; any
                            // other type is checked as a single stream.
                            if (appInstance.getMediaReaderContentType(streamNameParts.streamExt) == 2)
                            {
                                IHTTPStreamerSanJoseIndex sanJoseIndex = null;

                                // An existing session's index is used when there is one; otherwise
                                // an index is built only for this check.
                                if (tmpSession != null)
                                    sanJoseIndex = ((HTTPStreamerSessionSanJose)tmpSession).getIndexLive(httpStreamerAppContext, tmpSession, streamName, streamNameParts.streamExt, streamNameParts.resolvedName);
                                else
                                    sanJoseIndex = HTTPStreamerSessionSanJose.createIndexLive(httpStreamerAppContext, null, streamName, streamNameParts.streamExt, streamNameParts.resolvedName);

                                // A missing index ends the request with 404 rather than parking
                                // it.
                                if (sanJoseIndex == null)
                                    break process;

                                // Each listed stream needs a manager and a store; results are
                                // gathered so all of them can be checked together afterwards.
                                Iterator<String> streamNames = sanJoseIndex.getStreamNames().iterator();
                                // Stores collected here are the ones passed together to
                                // getDvrPlaylistRequest and then checked one by one with
                                // isPlaylistReady.
                                List<IDvrStreamStore> notifyListeners = new ArrayList<IDvrStreamStore>();
                                while (streamNames.hasNext())
                                {
                                    String bitrateName = streamNames.next();
                                    
                                    // For DVR-repeater applications each listed stream is started
                                    // from its mapped name before its manager is looked up.
                                    if (isDvrRepeater)
                                    { 
                                        String mappedStreamName = MediaStreamMediaCasterUtils.mapMediaCasterName(appInstance, null, bitrateName);
                                        startDvrRepeat(httpStreamerAppContext, mappedStreamName);
                                    }

                                    // A missing manager or store marks the request not ready but
                                    // the loop continues, so every listed stream is started and
                                    // checked in one pass.
                                    IDvrStreamManager dvrStreamManager = DvrStreamManagerUtils.getStreamManager(appInstance, dvrId, bitrateName, true);
                                    if (dvrStreamManager == null)
                                    {
                                        resourceNotReady = true;
                                        continue;
                                    }

                                    // A request without a session picks a version from the query
                                    // and records it in versionMap; one with a session reuses its
                                    // recorded version and stored playlist request.
                                    String streamVersionName = null;
                                    if (tmpSession == null)
                                    {
                                        streamVersionName = determineDvrStreamVersion(versionMap, dvrStreamManager, queryParams, bitrateName);
                                    }
                                    else
                                    {
                                        DvrSessionInfo dvrSessionInfo = tmpSession.getDvrSessionInfo();
                                        streamVersionName = dvrSessionInfo.getStreamVersionName(bitrateName, false);
                                        dvrPlaylistRequest = dvrSessionInfo.getPlaylistRequest();
                                    }

                                    // The store for the chosen version; none yet means the request
                                    // waits.
                                    IDvrStreamStore dvrStreamStore = dvrStreamManager.getStreamStore(streamVersionName);
                                    if (dvrStreamStore == null)
                                    {
                                        resourceNotReady = true;
                                        continue;
                                    }
                                    // Only streams with both a manager and a store reach this
                                    // list.
                                    notifyListeners.add(dvrStreamStore);
                                }

                                // All streams must be available before going on
                                if (resourceNotReady)
                                    break process;

                                // Built once from all collected stores and the query when no
                                // session supplied one; it is kept for the new session's
                                // DvrSessionInfo.
                                if (dvrPlaylistRequest == null)
                                {
                                    dvrPlaylistRequest = super.dvrPlayerAdapter.getDvrPlaylistRequest(httpStreamerAppContext, notifyListeners, queryParams);
                                }

                                // Every store is checked rather than stopping at the first
                                // failure; any store that is not ready parks the whole request.
                                Iterator<IDvrStreamStore> notifyIterator = notifyListeners.iterator();
                                while (notifyIterator.hasNext())
                                {
                                    IDvrStreamStore dvrStreamStore = notifyIterator.next();
                                    if (!super.dvrPlayerAdapter.isPlaylistReady(dvrStreamStore, dvrPlaylistRequest))
                                    {
                                        resourceNotReady = true;
                                    }
                                }

                                // Parks the request when any store in the index was not ready.
                                if (resourceNotReady)
                                    break process;
                            }
                            else
                            {
                                // Single-stream DVR: the repeat starts from the repeater name
                                // worked out by resolveStreamName.
                                if (isDvrRepeater)
                                { 
                                    startDvrRepeat(httpStreamerAppContext, streamNameParts.repeaterName);
                                }

                                String resolvedStreamName = streamNameParts.resolvedName;
                                // A missing manager parks the request immediately, since there is
                                // no other stream to check.
                                IDvrStreamManager dvrStreamManager = DvrStreamManagerUtils.getStreamManager(appInstance, dvrId, resolvedStreamName, true);
                                if (dvrStreamManager == null)
                                {
                                    resourceNotReady = true;
                                    break process;
                                }

                                // Version choice follows the same rule as in the index loop:
                                // chosen from the query without a session, reused from the session
                                // otherwise.
                                String streamVersionName = null;
                                if (tmpSession == null)
                                {
                                    streamVersionName = determineDvrStreamVersion(versionMap, dvrStreamManager, queryParams, resolvedStreamName);
                                }
                                else
                                {
                                    DvrSessionInfo dvrSessionInfo = tmpSession.getDvrSessionInfo();
                                    streamVersionName = dvrSessionInfo.getStreamVersionName(resolvedStreamName, false);
                                    dvrPlaylistRequest = dvrSessionInfo.getPlaylistRequest();
                                }
                                
                                // A store for the chosen version must exist before its playlist
                                // can be checked.
                                IDvrStreamStore dvrStreamStore = dvrStreamManager.getStreamStore(streamVersionName);
                                if (dvrStreamStore == null)
                                {
                                    resourceNotReady = true;
                                    break process;
                                }

                                // Uses the single-store overload when no session supplied a
                                // playlist request.
                                if (dvrPlaylistRequest == null)
                                {
                                    dvrPlaylistRequest = super.dvrPlayerAdapter.getDvrPlaylistRequest(httpStreamerAppContext, dvrStreamStore, queryParams);
                                }
                                // A playlist that is not yet ready parks the request for replay.
                                if (!super.dvrPlayerAdapter.isPlaylistReady(dvrStreamStore, dvrPlaylistRequest))
                                {
                                    resourceNotReady = true;
                                    break process;
                                }
                            }
                        }
                        else if (isRepeater && isLive)
                        {
                            // Live packetizers are looked up by stream name in the application's
                            // stream map.
                            MediaStreamMap streamMap = appInstance.getStreams();
                            // isDVR is false in this branch, so the ternary passes isRepeater.
                            HTTPStreamerStreamNameParts streamNameParts = resolveStreamName(createPhantomSessionIfNeeded(null, req), appInstance, isDVR ? isDvrRepeater : isRepeater, streamName);
                            if (streamNameParts.resolvedName == null)
                                break process;

                            // Same content type 2 split as the DVR check: several streams from an
                            // index, or a single resolved stream.
                            if (appInstance.getMediaReaderContentType(streamNameParts.streamExt) == 2)
                            {
                                IHTTPStreamerSanJoseIndex sanJoseIndex = null;
                                if (tmpSession != null)
                                    sanJoseIndex = ((HTTPStreamerSessionSanJose)tmpSession).getIndexLive(httpStreamerAppContext, tmpSession, streamName, streamNameParts.streamExt, streamNameParts.resolvedName);
                                else
                                    sanJoseIndex = HTTPStreamerSessionSanJose.createIndexLive(httpStreamerAppContext, null, streamName, streamNameParts.streamExt, streamNameParts.resolvedName);

                                if (sanJoseIndex == null)
                                    break process;

                                // Each listed stream is started as a live repeat from its mapped
                                // name before its packetizer is looked up.
                                Iterator<String> streamNames = sanJoseIndex.getStreamNames().iterator();
                                while (streamNames.hasNext())
                                {
                                    String bitrateName = streamNames.next();
                                    
                                    // Always true inside this branch, since the branch condition
                                    // requires isRepeater.
                                    if (isRepeater)
                                    { 
                                        String mappedRepeaterStreamName = MediaStreamMediaCasterUtils.mapMediaCasterName(appInstance, null, bitrateName);
                                        startLiveStreamRepeat(httpStreamerAppContext, mappedRepeaterStreamName);
                                    }
                                    
                                    // The lookup uses the adapter's packetizer name with a false
                                    // flag; a missing packetizer, or one whose playlist is not
                                    // ready, parks the request.
                                    ILiveStreamPacketizer liveStreamPacketizer = streamMap.getLiveStreamPacketizer(bitrateName, super.liveStreamPacketizer, false);
                                    if (liveStreamPacketizer == null)
                                    {
                                        resourceNotReady = true;
                                        continue;
                                    }
                                    
                                    // Packetizers found here are assumed to be
                                    // LiveStreamPacketizerSanJose; the cast throws otherwise and
                                    // the catch below logs it.
                                    if (!((LiveStreamPacketizerSanJose)liveStreamPacketizer).isPlaylistReady())
                                        resourceNotReady = true;
                                }

                                // Parks the request when any listed stream lacked a ready
                                // packetizer.
                                if (resourceNotReady)
                                    break process;
                            }
                            else
                            {
                                // Single-stream live: starts the repeat from the repeater name
                                // worked out by resolveStreamName.
                                if (isRepeater)
                                { 
                                    startLiveStreamRepeat(httpStreamerAppContext, streamNameParts.repeaterName);
                                }

                                // The same lookup as in the index loop, for the single resolved
                                // stream.
                                ILiveStreamPacketizer liveStreamPacketizer = streamMap.getLiveStreamPacketizer(streamNameParts.resolvedName, super.liveStreamPacketizer, false);
                                if (liveStreamPacketizer == null)
                                {
                                    resourceNotReady = true;
                                    break process;
                                }
                                // A packetizer that exists but has no ready playlist also parks
                                // the request.
                                if (!((LiveStreamPacketizerSanJose)liveStreamPacketizer).isPlaylistReady())
                                {
                                    resourceNotReady = true;
                                    break process;
                                }
                            }
                        }

                        // Traces the session id parsed from the URI, which is null for a master
                        // playlist request.
                        if (debugLog)
                            WMSLoggerFactory.getLogger(thisClass).info(Base64.subSequence("", 35 * 27) + sessionId);

                        // Reached only after readiness passed; a master playlist request or an
                        // unknown session id arrives with no session, so a new one is created with
                        // whatever id was parsed, possibly null.
                        boolean newSession = false;
                        if (tmpSession == null)
                        {
                            newSession = true;
                            tmpSession = createSession(req, appInstance, sessionId, streamDomainStr);
                        }
                        
                        // Resolved again, now with the real session, because the name and
                        // extension kept on a new session come from this call.
                        HTTPStreamerStreamNameParts streamNameParts = resolveStreamName(createPhantomSessionIfNeeded(tmpSession, req), appInstance, isDVR ? isDvrRepeater : isRepeater, streamName);
                        String resolvedStreamName = streamNameParts.resolvedName;
                        String streamExt = streamNameParts.streamExt;

                        // An unresolved name skips the rest of the block and ends with 404.
                        if (resolvedStreamName != null)
                        {
                            if (tmpSession == null)
                            {
                                WMSLoggerFactory.getLogger(thisClass).warn(FileChunk.substring(642 / 141, "") + uriStr + Base64.subSequence("", 45 - 56) + appName + "" + appInstanceName);
                            }
                            else
                            {
                                // Only a new session takes its stream name, extension and DVR data
                                // from this request; an existing session keeps what it was created
                                // with.
                                if (newSession)
                                {
                                    tmpSession.setStreamExt(streamExt);
                                    tmpSession.setStreamName(resolvedStreamName);

                                    // A DVR session gets the versions recorded in versionMap and
                                    // the playlist request built during the readiness check, so
                                    // later bootstrap and fragment requests use the same stores.
                                    if (isDVR)
                                        tmpSession.setDvrSessionInfo(new DvrSessionInfo(appInstance, dvrId, versionMap, dvrPlaylistRequest));
                                }

                                // The session id is added to the query map, which affects the
                                // later lookups that read queryParams but not assembledQueryStr,
                                // built earlier from the map.
                                queryParams.put(FileChunk.substring(645 / 105, ""), tmpSession.getSessionId());
                                // Binds the session to this connection, so the type 3 checks in
                                // service keep touching it while the connection stays open.
                                sessionInfo.addHTTPSession(tmpSession);

                                if (tmpSession != null)
                                {
                                    // Validation runs once per session: it records the packetizer
                                    // name, calls markSessionValid with the request details and
                                    // remote address, then sets the session type that onMediaFile
                                    // later uses to choose how fragments are served.
                                    if (!tmpSession.isValidated())
                                    {
                                    	//First time seeing the session so set some attributes
                                        tmpSession.setLiveStreamingPacketizer(super.liveStreamPacketizer);
                                        // The request's query string and remote address go into
                                        // the validation call.
                                        markSessionValid(appInstance, resolvedStreamName, streamExt, queryStr, Base64.subSequence("", 21 - -48), tmpSession, req.getRemoteAddr());
                                        tmpSession.setSessionType(determineSessionType(isLive, isDVR));
                                    }
                                    // Every request, first or not, records the clock on the
                                    // session.
                                    tmpSession.touch(clockTime);
                                }

                                // markSessionValid can leave the session unvalidated, in which
                                // case the request is refused with 403 and is never parked.
                                if (!tmpSession.isValidated())
                                {
                                    WMSLoggerFactory.getLogger(thisClass).warn(Base64.subSequence("", -46 - -1));
                                    resp.setResponseCode(403);
                                    respComplete = true;
                                }
                                else
                                {
                                    // Notify listeners of session creation
                                    if (newSession)
                                    {
                                        // Listeners hear of a new session only after it has passed
                                        // validation.
                                        notifySessionCreate(tmpSession, appInstance);
                                    }

                                    // Access checks run in a fixed order: a rejected session gets
                                    // 403, a redirected session gets the redirect response, and a
                                    // stream domain outside the session's allowed set gets 403.
                                    // Only a session passing all three receives a playlist.
                                    if (!tmpSession.isAcceptSession())
                                    {
                                        respComplete = true;
                                        resp.setResponseCode(403);
                                    }
                                    else if (tmpSession.isRedirectSession())
                                    {
                                        // Logs the URI, session id and redirect target before
                                        // doSessionRedirect writes the redirect response.
                                        WMSLoggerFactory.getLogger(thisClass).info(FileChunk.substring(13 * 33, "") + uriStr + FileChunk.substring(349 / 78, "") + tmpSession.getSessionId() + FileChunk.substring(53 * 61, "") + tmpSession.getRedirectSessionURL());
                                        tmpSession.doSessionRedirect(resp);
                                        respComplete = true;
                                    }
                                    else if (!tmpSession.isValidStreamDomainStr(streamDomainStr))
                                    {
                                        // Reached when the requested stream's domain is not among
                                        // those recorded on the session.
                                        respComplete = true;
                                        resp.setResponseCode(403);
                                    }
                                    else
                                    {
                                        // Query text fixed on the session is appended after the
                                        // request's own query, with a separator added only when
                                        // the request query is not empty.
                                        String staticQueryStr = tmpSession.getUserQueryStr();
                                        if (staticQueryStr != null)
                                        {
                                            // Without this test a leading separator would be added
                                            // when the request had no query of its own.
                                            if (assembledQueryStr.length() > 0)
                                                assembledQueryStr += "";
                                            assembledQueryStr += staticQueryStr;
                                        }

                                        // Play start and duration begin from the session's values,
                                        // or 0 and -1 without a session, and are replaced by the
                                        // named query parameters when those parse as longs.
                                        // Example: a start value of 30000 replaces the session
                                        // start, while a non-numeric value is ignored. Only the
                                        // VOD getIndex call below uses them.
                                        long playStart = tmpSession == null ? 0 : tmpSession.getPlayStart();
                                        long playDuration = tmpSession == null ? -1 : tmpSession.getPlayDuration();

                                        // A parameter that is absent leaves the session value in
                                        // place.
                                        String playStartStr = (String)queryParams.get(playStartQueryParameter);
                                        if (playStartStr != null)
                                        {
                                            try { playStart = Long.parseLong(playStartStr); } catch (Exception e) {}
                                        }
                                        String playDurationStr = (String)queryParams.get(playDurationQueryParameter);
                                        if (playDurationStr != null)
                                        {
                                            try { playDuration = Long.parseLong(playDurationStr); } catch (Exception e) {}
                                        }
                                        
                                        // Each body branch sets playlistStr for text output or
                                        // playlistData for binary output; both null means no body
                                        // could be built.
                                        String playlistStr = null;
                                        byte[] playlistData = null;

                                        // version and fragRange stay at -1 and null unless
                                        // fragment request error debugging is on in the
                                        // application context; they then add two extra response
                                        // headers.
                                        long version = -1;
                                        long[] fragRange = null;

                                        // The DVR body is built only after readiness has already
                                        // passed above, but managers and stores are looked up
                                        // again here with a false flag.
                                        if (isDVR)
                                        {
                                            // Content type 2 means the name is read as an index of
                                            // several streams, as in the readiness check.
                                            if (appInstance.getMediaReaderContentType(streamExt) == 2)
                                            {
                                                // Unlike the readiness check, this always asks the
                                                // session for its index, since a session exists by
                                                // now.
                                                IHTTPStreamerSanJoseIndex sanJoseIndex = ((HTTPStreamerSessionSanJose)tmpSession).getIndexLive(httpStreamerAppContext, tmpSession, streamName, streamExt, resolvedStreamName);
                                                if (sanJoseIndex == null)
                                                    break process;

                                                // Records every stream in the index as allowed for
                                                // the session, and for DVR repeaters passes them to
                                                // lockRepeaterStreams with the DVR packetizer and
                                                // repeater names and the application's stream type.
                                                if (tmpSession != null)
                                                {
                                                    List<String> streamNames = sanJoseIndex.getStreamNames();
                                                    tmpSession.addStreamDomainStrs(streamNames);
                                                    
                                                    // Only DVR-repeater applications lock their streams
                                                    // on the session.
                                                    if (isDvrRepeater)
                                                    {
                                                        tmpSession.lockRepeaterStreams(streamNames, super.dvrPacketizer, super.dvrRepeater, httpStreamerAppContext.getStreamTypeStr());
                                                    }
                                                }

                                                // A master playlist covers every stream in the
                                                // index; a bootstrap covers the one stream picked by
                                                // bitrateStr.
                                                if (isMasterPlaylist)
                                                {
                                                    // The session's stored playlist request is
                                                    // preferred; one is built from the stores only when
                                                    // the session has none.
                                                    DvrSessionInfo dvrSessionInfo = tmpSession.getDvrSessionInfo();
                                                    DvrPlaylistRequest playlistRequest = dvrSessionInfo.getPlaylistRequest();

                                                    // Each listed stream must yield a manager and a
                                                    // store; the store list feeds getDvrPlaylistRequest
                                                    // and the ready checks.
                                                    Iterator<String> streamNames = sanJoseIndex.getStreamNames().iterator();
                                                    boolean allStreamsReady = true;
                                                    List<IDvrStreamStore> notifyListeners = new ArrayList<IDvrStreamStore>();
                                                    while (streamNames.hasNext())
                                                    {
                                                        String bitrateName = streamNames.next();
                                                        // A missing manager always ends the request, but
                                                        // only DVR-repeater applications set
                                                        // resourceNotReady so the request is parked; other
                                                        // applications log a warning and end in 404.
                                                        IDvrStreamManager dvrStreamManager = DvrStreamManagerUtils.getStreamManager(appInstance, dvrId, bitrateName, false);
                                                        // The loop goes on after a miss so every stream is
                                                        // examined before allStreamsReady ends the request.
                                                        if (dvrStreamManager == null)
                                                        {
                                                            allStreamsReady = false;
                                                            if (isDvrRepeater)
                                                            {
                                                                resourceNotReady = true;
                                                                continue;
                                                            }
                                                            WMSLoggerFactory.getLogger(thisClass).warn(String.format(Base64.subSequence("", -45 - -14), Base64.subSequence("", 15 * 15), uriStr, bitrateName));
                                                            continue;
                                                        }

                                                        // The version is chosen through the session and the
                                                        // query, including the session id added to
                                                        // queryParams above.
                                                        String streamVersionName = getOrDetermineDvrStreamVersion(dvrStreamManager, queryParams, tmpSession, bitrateName);

                                                        // A missing store for the chosen version is handled
                                                        // like a missing manager.
                                                        IDvrStreamStore dvrStreamStore = dvrStreamManager.getStreamStore(streamVersionName);
                                                        if (dvrStreamStore == null)
                                                        {
                                                            allStreamsReady = false;
                                                            if (isDvrRepeater)
                                                            {
                                                                resourceNotReady = true;
                                                                continue;
                                                            }
                                                            WMSLoggerFactory.getLogger(thisClass).warn(String.format(FileChunk.substring(-4 - -61, ""), FileChunk.substring(97 - 30, ""), uriStr, streamVersionName));
                                                            continue;
                                                        }
                                                        notifyListeners.add(dvrStreamStore);
                                                    }

                                                    // Any missing manager or store ends the request
                                                    // here, before a playlist request is built.
                                                    if (!allStreamsReady)
                                                        break process;

                                                    // Falls back to building a playlist request from all
                                                    // collected stores when the session has none stored.
                                                    if (playlistRequest == null)
                                                    {
                                                        playlistRequest = super.dvrPlayerAdapter.getDvrPlaylistRequest(httpStreamerAppContext, notifyListeners, queryParams);
                                                    }
                                                    
                                                    // Stores that are not ready park the request here
                                                    // for every application, not only for DVR repeaters.
                                                    Iterator<IDvrStreamStore> notifyIterator = notifyListeners.iterator();
                                                    while (notifyIterator.hasNext())
                                                    {
                                                        IDvrStreamStore dvrStreamStore = notifyIterator.next();
                                                        // Every store is checked; a single unready one is
                                                        // enough to park the request.
                                                        if (!super.dvrPlayerAdapter.isPlaylistReady(dvrStreamStore, playlistRequest))
                                                        {
                                                            allStreamsReady = false;
                                                            resourceNotReady = true;
                                                        }
                                                    }

                                                    // A request reaching past this point has every store
                                                    // ready for the same playlist request.
                                                    if (!allStreamsReady)
                                                        break process;

                                                    // Builds the multi-bitrate master playlist from the
                                                    // session's DVR data, the index and the playlist
                                                    // request; null means it could not be produced and
                                                    // ends with 404.
                                                    playlistStr = ((DvrPlayerAdapterSanJose)super.dvrPlayerAdapter).getMultibitratePlaylistF4M(httpStreamerAppContext, uriStr, appInstance, dvrSessionInfo, resolvedStreamName, sanJoseIndex, playlistRequest);
                                                    if (playlistStr == null)
                                                    {
                                                        WMSLoggerFactory.getLogger(thisClass).warn(FileChunk.substring(4 + 83, "") + uriStr + Base64.subSequence("", 104 + 7) + resolvedStreamName);
                                                        break process;
                                                    }
                                                }
                                                else
                                                {
                                                	// Bootstrap request for one bitrate
                                                    String bitrateName = sanJoseIndex.bitrateStrToStreamName(bitrateStr);
                                                    
                                                    // bitrateStr is null when the fragment id carried no
                                                    // positive bitrate; when the index maps it to no
                                                    // stream, no body is built and the shared check
                                                    // after the branches decides between parking and
                                                    // 404.
                                                    if (bitrateName != null)
                                                    {
                                                        // The manager and store are looked up for the one
                                                        // mapped stream only.
                                                        IDvrStreamManager dvrStreamManager = DvrStreamManagerUtils.getStreamManager(appInstance, dvrId, bitrateName, false);
                                                        if (dvrStreamManager == null)
                                                        {
                                                            if (isDvrRepeater)
                                                            {
                                                                resourceNotReady = true;
                                                                break process;
                                                            }
                                                            WMSLoggerFactory.getLogger(thisClass).warn(String.format(Base64.subSequence("", 29 * 17), FileChunk.substring(27 * 5, ""), uriStr, bitrateName));
                                                            break process;
                                                        }

                                                        // Chosen the same way as for the master playlist, so
                                                        // a bootstrap and its master use the same version
                                                        // for a stream.
                                                        String streamVersionName = getOrDetermineDvrStreamVersion(dvrStreamManager, queryParams, tmpSession, bitrateName);

                                                        IDvrStreamStore dvrStreamStore = dvrStreamManager.getStreamStore(streamVersionName);
                                                        if (dvrStreamStore == null)
                                                        {
                                                            if (isDvrRepeater)
                                                            {
                                                                resourceNotReady = true;
                                                                break process;
                                                            }
                                                            WMSLoggerFactory.getLogger(thisClass).warn(String.format(FileChunk.substring(-10 - -34, ""), FileChunk.substring(53 * 49, ""), uriStr, streamVersionName));
                                                            break process;
                                                        }

                                                        // A null result is not logged here; the shared check
                                                        // on playlistData below handles it.
                                                        playlistData = ((DvrPlayerAdapterSanJose)super.dvrPlayerAdapter).getPlaylistAbst(httpStreamerAppContext, dvrStreamStore, dvrPlaylistRequest);
                                                    }
                                                }
                                            }
                                            else
                                            {
                                                // Single-stream DVR: the resolved name is used
                                                // directly as the stream to serve.
                                                String bitrateName = resolvedStreamName;
                                                // A missing manager parks DVR-repeater requests and
                                                // ends the others with a warning and 404.
                                                IDvrStreamManager dvrStreamManager = DvrStreamManagerUtils.getStreamManager(appInstance, dvrId, bitrateName, false);
                                                if (dvrStreamManager == null)
                                                {
                                                    if (isDvrRepeater)
                                                    {
                                                        resourceNotReady = true;
                                                        break process;
                                                    }
                                                    WMSLoggerFactory.getLogger(thisClass).warn(String.format(Base64.subSequence("", 707 / 111), FileChunk.substring(53 - 34, ""), uriStr, bitrateName));
                                                    break process;
                                                }

                                                // Chosen the same way as in the multi-bitrate
                                                // branch, so master and bootstrap requests read the
                                                // same store.
                                                String streamVersionName = getOrDetermineDvrStreamVersion(dvrStreamManager, queryParams, tmpSession, bitrateName);
                                                IDvrStreamStore dvrStreamStore = dvrStreamManager.getStreamStore(streamVersionName);
                                                if (dvrStreamStore == null)
                                                {
                                                    if (isDvrRepeater)
                                                    {
                                                        resourceNotReady = true;
                                                        break process;
                                                    }
                                                    WMSLoggerFactory.getLogger(thisClass).warn(String.format(FileChunk.substring(5 * 29, ""), Base64.subSequence("", 80 + 43), uriStr, streamVersionName));
                                                    break process;
                                                }

                                                // A playlist request is built from this store and
                                                // the query only when none came from the session or
                                                // the readiness check.
                                                if (dvrPlaylistRequest == null)
                                                {
                                                    dvrPlaylistRequest = super.dvrPlayerAdapter.getDvrPlaylistRequest(httpStreamerAppContext, dvrStreamStore, queryParams);
                                                }

                                                // A store whose playlist is not ready parks the
                                                // request for every application.
                                                if (!super.dvrPlayerAdapter.isPlaylistReady(dvrStreamStore, dvrPlaylistRequest))
                                                {
                                                    resourceNotReady = true;
                                                    break process;
                                                }

                                                // The same single store serves either the master
                                                // playlist text or the binary bootstrap data.
                                                if (isMasterPlaylist)
                                                {
                                                    // Null here is logged with the URI and version name
                                                    // and ends with 404.
                                                    playlistStr = ((DvrPlayerAdapterSanJose)super.dvrPlayerAdapter).getPlaylistF4M(httpStreamerAppContext, dvrStreamStore, dvrPlaylistRequest);
                                                    if (playlistStr == null)
                                                    {
                                                        WMSLoggerFactory.getLogger(thisClass).warn(FileChunk.substring(686 / 192, "") + uriStr + Base64.subSequence("", 660 / 184) + streamVersionName);
                                                        break process;
                                                    }
                                                }
                                                else
                                                {
                                                    // Null bootstrap data is logged with the URI and
                                                    // version name and ends with 404.
                                                    playlistData = ((DvrPlayerAdapterSanJose)super.dvrPlayerAdapter).getPlaylistAbst(httpStreamerAppContext, dvrStreamStore, dvrPlaylistRequest);
                                                    if (playlistData == null)
                                                    {
                                                        WMSLoggerFactory.getLogger(thisClass).warn(Base64.subSequence("", 542 / 86) + uriStr + FileChunk.substring(60 - -45, "") + streamVersionName);
                                                        break process;
                                                    }
                                                }
                                            }
                                        }
                                        else if (isLive)
                                        {
                                        	//Live Non-DVR
                                            MediaStreamMap streamMap = appInstance.getStreams();
                                            // Live non-DVR bodies come either from an index naming
                                            // several packetizers or from the single resolved
                                            // packetizer.
                                            if (appInstance.getMediaReaderContentType(streamExt) == 2)
                                            {
                                                // A session exists by now, so its index is used; a
                                                // null index ends with 404.
                                                IHTTPStreamerSanJoseIndex sanJoseIndex = ((HTTPStreamerSessionSanJose)tmpSession).getIndexLive(httpStreamerAppContext, tmpSession, streamName, streamExt, resolvedStreamName);
                                                if (sanJoseIndex == null)
                                                    break process;

                                                // Records the index's streams as allowed for the
                                                // session and, for repeater applications, locks them
                                                // through the live packetizer and repeater names.
                                                if (tmpSession != null)
                                                {
                                                    List<String> streamNames = sanJoseIndex.getStreamNames();
                                                    tmpSession.addStreamDomainStrs(streamNames);
                                                    // Only repeater applications lock their streams on
                                                    // the session.
                                                    if (isRepeater)
                                                    {
                                                        tmpSession.lockRepeaterStreams(streamNames, super.liveStreamPacketizer, super.liveStreamRepeater, httpStreamerAppContext.getStreamTypeStr());
                                                    }
                                                }

                                                // A master playlist lists every ready stream; a
                                                // bootstrap serves only the stream picked by
                                                // bitrateStr.
                                                if (isMasterPlaylist)
                                                {
                                                    // Only packetizers whose playlist is ready are
                                                    // collected, in index order, for
                                                    // getMultibitratePlaylistF4M; any missing or unready
                                                    // one ends the request.
                                                    Map packetizerMap = new HashMap();
                                                    List bitrateNames = new ArrayList();
                                                    Iterator<String> streamNames = sanJoseIndex.getStreamNames().iterator();
                                                    boolean allStreamsReady = true;
                                                    // Each stream is checked in order; the map and name
                                                    // list grow only for streams that pass.
                                                    while (streamNames.hasNext())
                                                    {
                                                        String bitrateName = streamNames.next();
                                                        
                                                        // A missing packetizer parks repeater requests and
                                                        // logs and ends the others with 404.
                                                        ILiveStreamPacketizer liveStreamPacketizer = streamMap.getLiveStreamPacketizer(bitrateName, super.liveStreamPacketizer, false);
                                                        if (liveStreamPacketizer == null)
                                                        {
                                                            allStreamsReady = false;
                                                            // Both paths clear allStreamsReady; only repeaters
                                                            // also set resourceNotReady so the request is
                                                            // parked.
                                                            if (isRepeater)
                                                            {
                                                                resourceNotReady = true;
                                                                continue;
                                                            }
                                                            WMSLoggerFactory.getLogger(thisClass).warn(Base64.subSequence("", 25 * 61) + uriStr + FileChunk.substring(33 * 45, "") + resolvedStreamName);
                                                            continue;
                                                        }
                                                        LiveStreamPacketizerSanJose liveStreamPacketizerSanJose = (LiveStreamPacketizerSanJose)liveStreamPacketizer;
                                                        // An unready playlist parks the request for every
                                                        // application.
                                                        if (!liveStreamPacketizerSanJose.isPlaylistReady())
                                                        {
                                                            allStreamsReady = false;
                                                            resourceNotReady = true;
                                                            continue;
                                                        }
                                                        // Packetizers are keyed by stream name, matching the
                                                        // names in bitrateNames.
                                                        packetizerMap.put(bitrateName, liveStreamPacketizerSanJose);
                                                        bitrateNames.add(bitrateName);
                                                    }

                                                    // Any missing or unready stream ends the request
                                                    // before the master playlist is built.
                                                    if (!allStreamsReady)
                                                        break process;

                                                    // Builds the multi-bitrate master playlist from the
                                                    // resolved name, the index and the ready
                                                    // packetizers.
                                                    playlistStr = LiveStreamPacketizerSanJose.getMultibitratePlaylistF4M(resolvedStreamName, sanJoseIndex, bitrateNames, packetizerMap);
                                                }
                                                else
                                                {
                                                    // Maps the requested bitrate to one stream from the
                                                    // index; no match leaves playlistData null.
                                                    String bitrateName = sanJoseIndex.bitrateStrToStreamName(bitrateStr);
                                                    if (bitrateName != null)
                                                    {
                                                        // abstStreamName names the stream whose bootstrap is
                                                        // served; after a successful write the session
                                                        // records that its first bootstrap for this stream
                                                        // was sent.
                                                        abstStreamName = bitrateName;
                                                        ILiveStreamPacketizer liveStreamPacketizer = streamMap.getLiveStreamPacketizer(bitrateName, super.liveStreamPacketizer, false);
                                                        if (liveStreamPacketizer == null)
                                                        {
                                                            if (isRepeater)
                                                            {
                                                                resourceNotReady = true;
                                                                break process;
                                                            }
                                                            WMSLoggerFactory.getLogger(thisClass).warn(FileChunk.substring(138 / 39, "") + uriStr + FileChunk.substring(25 * 31, "") + resolvedStreamName);
                                                            break process;
                                                        }

                                                        // The cast assumes every packetizer from this lookup
                                                        // is LiveStreamPacketizerSanJose; a different class
                                                        // throws and is logged by the catch below.
                                                        LiveStreamPacketizerSanJose liveStreamPacketizerSanJose = (LiveStreamPacketizerSanJose)liveStreamPacketizer;
                                                        
                                                        // The packetizer's lock is held while the bootstrap
                                                        // bytes and the optional range and version are read,
                                                        // so all three describe the same packetizer state.
                                                        Object syncLock = liveStreamPacketizerSanJose.getLock();
                                                        // The first bootstrap request for a stream on this
                                                        // session gets the start data and later ones get the
                                                        // full data. The flag is read before locking and is
                                                        // only set after the response has been written.
                                                        boolean startOfABST = ((HTTPStreamerSessionSanJose)tmpSession).isFirstABSTRequest(abstStreamName);
                                                        synchronized(syncLock)
                                                        {
                                                            if (startOfABST)
                                                                playlistData = liveStreamPacketizerSanJose.getABSTStartData();
                                                            else
                                                                playlistData = liveStreamPacketizerSanJose.getABSTFullData();

                                                            // The chunk range and bootstrap version are captured
                                                            // only when fragment request error debugging is
                                                            // enabled for the application.
                                                            if (((HTTPStreamerApplicationContextSanJoseStreamer)httpStreamerAppContext).isSanjoseDebugFragmentRequestErrors())
                                                            {
                                                                fragRange = liveStreamPacketizerSanJose.getChunkRange();
                                                                version = liveStreamPacketizerSanJose.getABSTBoostrapVersion();
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                            else
                                            {
                                                // Single-stream live: the resolved name is both the
                                                // packetizer key and the bootstrap stream name.
                                                abstStreamName = resolvedStreamName;
                                                ILiveStreamPacketizer liveStreamPacketizer = streamMap.getLiveStreamPacketizer(resolvedStreamName, super.liveStreamPacketizer, false);
                                                if (liveStreamPacketizer == null)
                                                {
                                                    if (isRepeater)
                                                    {
                                                        resourceNotReady = true;
                                                        break process;
                                                    }
                                                    WMSLoggerFactory.getLogger(thisClass).warn(Base64.subSequence("", 20 - -39) + uriStr + FileChunk.substring(47 * 23, "") + resolvedStreamName);
                                                    break process;
                                                }

                                                // Single-packetizer path; readiness is checked here
                                                // even for non-repeater applications.
                                                LiveStreamPacketizerSanJose liveStreamPacketizerSanJose = (LiveStreamPacketizerSanJose)liveStreamPacketizer;
                                                // An unready playlist parks the request whether or
                                                // not the application repeats streams.
                                                if (!liveStreamPacketizerSanJose.isPlaylistReady())
                                                {
                                                    resourceNotReady = true;
                                                    break process;
                                                }

                                                // The master playlist text comes straight from the
                                                // packetizer; a bootstrap reads under the
                                                // packetizer's lock as in the index branch.
                                                if (isMasterPlaylist)
                                                {
                                                    playlistStr = liveStreamPacketizerSanJose.getPlaylistStr();
                                                }
                                                else
                                                {
                                                    // Same locking and first-request rule as in the
                                                    // multi-bitrate bootstrap above.
                                                    Object syncLock = liveStreamPacketizerSanJose.getLock();
                                                    boolean startOfABST = ((HTTPStreamerSessionSanJose)tmpSession).isFirstABSTRequest(abstStreamName);
                                                    synchronized(syncLock)
                                                    {
                                                        if (startOfABST)
                                                            playlistData = liveStreamPacketizerSanJose.getABSTStartData();
                                                        else
                                                            playlistData = liveStreamPacketizerSanJose.getABSTFullData();

                                                        if (((HTTPStreamerApplicationContextSanJoseStreamer)httpStreamerAppContext).isSanjoseDebugFragmentRequestErrors())
                                                        {
                                                            fragRange = liveStreamPacketizerSanJose.getChunkRange();
                                                            version = liveStreamPacketizerSanJose.getABSTBoostrapVersion();
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                        else
                                        {
                                            // VOD
                                            IHTTPStreamerSanJoseIndex sanJoseIndex = ((HTTPStreamerSessionSanJose)tmpSession).getIndex(httpStreamerAppContext, tmpSession, streamName, streamExt, resolvedStreamName, playStart, playDuration);
                                            // The VOD index is built with the play start and
                                            // duration worked out above; a null index ends with
                                            // 404.
                                            if (sanJoseIndex == null)
                                                break process;

                                            // bitrateStr, null when the fragment id had no
                                            // positive bitrate, picks which bitrate's bootstrap
                                            // data the index returns.
                                            if (isMasterPlaylist)
                                                playlistStr = sanJoseIndex.getPlaylistStr();
                                            else
                                                playlistData = sanJoseIndex.getABSTData(bitrateStr);
                                        }
                                        
                                        // Only master playlist text carries placeholders;
                                        // bootstrap data is written as built.
                                        if (playlistStr != null && isMasterPlaylist)
                                        {
                                        	// Substitute the query string and session id placeholders in the playlist
                                        	String fStrng = assembledQueryStr.replace("", FileChunk.substring(3 * 29, ""));
                                        	// The query placeholder is replaced with the adjusted
                                        	// query text when that is not empty and removed
                                        	// otherwise.
                                        	playlistStr = playlistStr.replace(Base64.subSequence("", 37 * 29), fStrng.length() > 0 ? "" + fStrng : "");
                                        	// The session id placeholder always receives the id of
                                        	// the session serving this request, so links in the
                                        	// playlist lead back to it.
                                        	playlistStr = playlistStr.replace(Base64.subSequence("", 32 - -9), tmpSession.getSessionId());
                                        }

                                        // Chooses the Content-Type value: one value for playlist
                                        // text, another for binary bootstrap data.
                                        String listType = "";

                                        // Text is converted to bytes with the platform default
                                        // charset before writing.
                                        if (playlistStr != null)
                                        {
                                            playlistData = playlistStr.getBytes();
                                            listType = FileChunk.substring(47 * 17, "");
                                        }
                                        else
                                        {
                                            listType = Base64.subSequence("", 29 - 45);
                                        }

                                        // No body: repeater and DVR-repeater applications park the
                                        // request for replay, and the rest fall through to 404.
                                        if (playlistData == null)
                                        {
                                            if (isRepeater || isDvrRepeater)
                                                resourceNotReady = true;
                                        }
                                        else
                                        {
                                            // Debug trace of the body kind and its first 32 bytes.
                                            if (debugLog)
                                                WMSLoggerFactory.getLogger(thisClass).info(listType + FileChunk.substring(23 - -29, "") + DebugUtils.formatBytes(playlistData, 0, 32));

                                            // User headers attached to the session are added
                                            // before the standard headers below.
                                            if (tmpSession != null)
                                                tmpSession.addUserHTTPHeaders(resp);
                                            // Content type, a fixed header and the current HTTP
                                            // date are set on every playlist or bootstrap
                                            // response.
                                            resp.setHeader(FileChunk.substring(3 * 61, ""), listType);
                                            resp.setHeader(FileChunk.substring(54 + 24, ""), "");
                                            resp.setHeader(FileChunk.substring(1461 / 247, ""), getHTTPDate());
                                            // Present only when debugging captured a bootstrap
                                            // version.
                                            if (version >= 0)
                                            	resp.setHeader(FileChunk.substring(-10 - -26, ""), version + "");
                                            // Range header built from both ends of the
                                            // packetizer's chunk range.
                                            if (fragRange != null)
                                            	resp.setHeader(FileChunk.substring(565 / 102, ""), fragRange[0] + "" + fragRange[1]);

                                            // The whole body is written in one call.
                                            OutputStream responseOutStream = resp.getOutputStream();
                                            responseOutStream.write(playlistData);
                                            respComplete = true;
                                            
                                            // Marks the first bootstrap as sent only after the
                                            // write succeeded; later bootstrap requests for this
                                            // stream then get the full data.
                                            if (!isMasterPlaylist && abstStreamName != null)
                                            {
                                                HTTPStreamerSessionSanJose httpStreamerSessionSanJose = (HTTPStreamerSessionSanJose)tmpSession;
                                                httpStreamerSessionSanJose.addFirstABSTRequest(abstStreamName);
                                            }

                                            // Counts one outgoing message sized as body length
                                            // plus header size against the session.
                                            if (playlistData != null && tmpSession != null)
                                            {
                                                tmpSession.getIOPerformanceCounter().incrementMessagesOut(playlistData.length + resp.getHeaderSize(), 1);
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
                // An exception leaves respComplete false, so the request still gets the
                // park-or-404 decision below.
                WMSLoggerFactory.getLogger(thisClass).error(Base64.subSequence("", 45 * 57) + e.toString());
                e.printStackTrace();
            }
        }

        // Parking stores the request on the connection; service replays it on its next type 3 call
        // and answers 404 once requestTimeout has passed.
        if (!respComplete)
        {
            // Only the readiness and body-building branches set resourceNotReady, and none of them
            // completed a response.
            if (resourceNotReady)
            {
                sessionInfo.setPendingRequest(((HTTPStreamerRequest)req).getRTMPRequest());
            }
            else
            {
                // Covers unresolved names, missing indexes, failed checks and exceptions alike.
                resp.setResponseCode(404);
            }
        }
    }

    /**
     * Serves one media fragment. It parses the session id, bitrate, fragment index and play window
     * from the URI, finds or creates the session, validates it, then gets the chunk from a DVR
     * store, a VOD index or a live packetizer according to the session type and writes its blocks
     * to the response. Unlike onPlaylist it never sets resourceNotReady, so every failure ends in
     * a 403 or a 404 rather than a parked request.
     */
    public void onMediaFile(long clockTime, IoSession session, IVHost vhost, IHTTPRequest req, IHTTPResponse resp)
    {
        // respComplete is set once a 403, a redirect or a fragment body has been produced.
        boolean respComplete = false;
        boolean resourceNotReady = false;

        RtmpSessionInfo sessionInfo = (RtmpSessionInfo)session.getAttribute(Base64.subSequence("", -8 - 19));
        IHTTPStreamerSession tmpSession = null;

        // Collects version choices made by determineDvrStreamVersion for streams this session has
        // not used before.
        HashMap versionMap = new HashMap();

        // Running total of block bytes written, used for the stream and session counters.
        int bytesOut = 0;

        process:
        {
            try
            {
                // The URI comes from a request header and is URL-decoded before parsing.
                String uriStr = req.getHeader(FileChunk.substring(43 - 46, ""));
                if (uriStr != null)
                {
                    uriStr = HTTPStreamerUtils.urlDecode(uriStr);

                    if (debugLog)
                        WMSLoggerFactory.getLogger(thisClass).info(Base64.subSequence("", 379 / 63) + uriStr);

                    // Parsed with 2 where onPlaylist uses 1.
                    SanJoseStreamingURL sanJoseStreamingURL = new SanJoseStreamingURL(uriStr, 2);

                    String appName = sanJoseStreamingURL.getAppName();
                    String appInstanceName = sanJoseStreamingURL.getAppInstanceName();
                    String streamName = sanJoseStreamingURL.getStreamName();
                    
                    String queryStr = sanJoseStreamingURL.getQueryStr();
                    Map queryParams = HTTPUtils.splitQueryStr(queryStr);

                    // Looked up without the extra true argument that onPlaylist passes.
                    IHTTPStreamerApplicationContext httpStreamerAppContext = getHTTPStreamerAppContext(vhost, appName, appInstanceName, getAdapterName());
                    if (httpStreamerAppContext == null)
                    {
                        WMSLoggerFactory.getLogger(thisClass).warn(FileChunk.substring(-48 - -49, "") + uriStr + Base64.subSequence("", 269 / 63) + appName + "" + appInstanceName);
                    }
                    else
                    {
                        IApplicationInstance appInstance = httpStreamerAppContext.getAppInstance();
                        setThreadContext(appInstance);
                        // The requested stream's domain, compared later with the session's allowed
                        // domains.
                        String streamDomainStr = getStreamDomainStr(appInstance, streamName);

                        boolean isLive = isLive(appInstance);
                        boolean isRepeater = isRepeater(appInstance);
                        boolean isDvrRepeater = isDvrRepeater(appInstance);
                        // DVR is decided from the URI path through isDvrRequest, not from the
                        // query as in onPlaylist.
                        boolean isDVR = isDvrRequest(uriStr);
                        // The DVR id follows the same rule as in onPlaylist, from the DVR flag and
                        // the DVR-repeater setting.
                        String dvrId = determineDvrId(isDVR, isDvrRepeater);

                        // Parsed in fragment mode, which supplies the session id, bitrate,
                        // fragment index and play window used below.
                        SanJoseFragmentId sanJoseFragmentId = SanJoseFragmentId.parseURL(uriStr, true);

                        String sessionId = sanJoseFragmentId.getSessionId();
                        
                        // variantName holds the bitrate as text when it is positive and is passed
                        // to bitrateStrToStreamName to pick a stream from an index.
                        String variantName = "";
                        if (sanJoseFragmentId.getBitrate() > 0)
                            variantName = sanJoseFragmentId.getBitrate() + "";
                        
                        // Sessions are looked up by id in the virtual host's HTTP streamer
                        // context.
                        HTTPStreamerContext httpStreamerContext = vhost.getHTTPStreamerContext();
                        if (sessionId != null)
                        {
                            tmpSession = httpStreamerContext.getSessions().getSession(sessionId);
                        }

                        // Only create the session as needed
                        boolean newSession = false;
                        if (tmpSession == null)
                        {
                            tmpSession = createSession(req, appInstance, sessionId, streamDomainStr);
                            newSession = true;
                        }

                        // Resolved with the real session, since one always exists by this point.
                        HTTPStreamerStreamNameParts streamNameParts = resolveStreamName(createPhantomSessionIfNeeded(tmpSession, req), appInstance, isDVR ? isDvrRepeater : isRepeater, streamName);
                        String resolvedStreamName = streamNameParts.resolvedName;

                        if (resolvedStreamName != null)
                        {
                            // A new session takes its extension and stream name from this fragment
                            // request.
                            if (newSession)
                            {
                                tmpSession.setStreamExt(streamNameParts.streamExt);
                                tmpSession.setStreamName(resolvedStreamName);

                                // A DVR session first created by a fragment request starts without
                                // versions or a playlist request; versions are then chosen per
                                // stream below and stored with putStreamVersionMapping.
                                if (isDVR)
                                    tmpSession.setDvrSessionInfo(new DvrSessionInfo(appInstance, dvrId));
                            }

                            // Defaults used when the checks below do not run: a valid session and
                            // a session type of zero.
                            boolean validSession = true;
                            int sessionType = 0;
                            
                            if (tmpSession != null)
                            {
                                // Validation here does not set a session type, so a session first
                                // seen through a fragment falls back to determineSessionType
                                // below.
                                if (!tmpSession.isValidated())
                                {
                                	//First time seeing the session so set some attributes
                                    markSessionValid(appInstance, resolvedStreamName, streamNameParts.streamExt, queryStr, FileChunk.substring(14 + 18, ""), tmpSession, req.getRemoteAddr());
                                }

                                // Each fragment request refreshes the session's activity time.
                                tmpSession.touch(clockTime);
                                
                                // isActive decides whether any fragment is served; an inactive
                                // session gets no body and ends with 404.
                                validSession = tmpSession.isActive();
                                sessionType = tmpSession.getSessionType();

                                // Binds the session to this connection, so the type 3 checks in
                                // service keep touching it.
                                sessionInfo.addHTTPSession(tmpSession);
                            }

                            // A session that markSessionValid left unvalidated is refused with
                            // 403.
                            if (!tmpSession.isValidated())
                            {
                                WMSLoggerFactory.getLogger(thisClass).warn(FileChunk.substring(-50 - 20, ""));
                                resp.setResponseCode(403);
                                respComplete = true;
                            }
                            else
                            {
                                // Notify listeners of session creation
                                if (newSession)
                                {
                                    // Listeners hear of a session created by a fragment request
                                    // only after validation.
                                    notifySessionCreate(tmpSession, appInstance);
                                }
                                
                                // The domain check comes before isActive, so a domain mismatch
                                // gets 403 even for an inactive session.
                                if (!tmpSession.isValidStreamDomainStr(streamDomainStr))
                                {
                                    respComplete = true;
                                    resp.setResponseCode(403);
                                }
                                else if (validSession)
                                {
                                    if (tmpSession != null)
                                    {
                                        // A rejected session gets 403 and a redirected session
                                        // gets the redirect response; only when neither applies
                                        // does the fragment get served.
                                        if (!tmpSession.isAcceptSession())
                                        {
                                            respComplete = true;
                                            resp.setResponseCode(403);
                                        }
                                        else if (tmpSession.isRedirectSession())
                                        {
                                            WMSLoggerFactory.getLogger(thisClass).info(Base64.subSequence("", 1021 / 165) + uriStr + Base64.subSequence("", -28 - -38) + tmpSession.getSessionId() + FileChunk.substring(-9 - 32, "") + tmpSession.getRedirectSessionURL());
                                            tmpSession.doSessionRedirect(resp);
                                            respComplete = true;
                                        }
                                    }
                                    
                                    // Reached only for sessions that are valid, active, accepted
                                    // and not redirected.
                                    if (!respComplete) {
                                        // The play window from the URI is only used to build a VOD
                                        // index.
                                        long playStart = sanJoseFragmentId.getPlayStart();
                                        long playDuration = sanJoseFragmentId.getPlayDuration();                            

                                        // Everything below, including the chunk lookup, runs only
                                        // when this search finds a position.
                                        int fragmentNumberIdx = uriStr.lastIndexOf("");
                                        if (fragmentNumberIdx >= 0)
                                        {
                                            // Get just the number
                                            String fragmentNumberStr = uriStr.substring(fragmentNumberIdx + 1);

                                            int extIdx = fragmentNumberStr.indexOf("");
                                            if (extIdx >= 0)
                                                fragmentNumberStr = fragmentNumberStr.substring(0, extIdx);
                                            
                                            // Zero, whether from the default above or from
                                            // getSessionType, is replaced by the type derived from
                                            // this request's live and DVR flags.
                                            if (sessionType == 0)
                                                sessionType = determineSessionType(isLive, isDVR);

                                            // chunk stays null when the lookup fails; fragRange is
                                            // set only by the live branch with debugging on.
                                            LiveStreamPacketizerSanJoseChunk chunk = null;
                                            long[] fragRange = null;
                                            
                                            // Type 3 reads from a DVR store, type 2 from a VOD
                                            // index, and any other type from a live packetizer.
                                            if (sessionType == 3)
                                            {
                                                // DVR
                                                DvrSessionInfo dvrSessionInfo = tmpSession.getDvrSessionInfo();

                                                String mappedStreamName;
                                                // Content type 2 maps the bitrate to one stream
                                                // through the session's index; any other type uses
                                                // the resolved name directly.
                                                if (appInstance.getMediaReaderContentType(streamNameParts.streamExt) == 2)
                                                {
                                                    IHTTPStreamerSanJoseIndex sanJoseIndex = ((HTTPStreamerSessionSanJose)tmpSession).getIndexLive(httpStreamerAppContext, tmpSession, streamName, streamNameParts.streamExt, streamNameParts.resolvedName);
                                                    if (sanJoseIndex == null)
                                                        break process;
                                                    mappedStreamName = sanJoseIndex.bitrateStrToStreamName(variantName);
                                                }
                                                else
                                                {
                                                    mappedStreamName = streamNameParts.resolvedName;
                                                }
                                                
                                                // No mapped stream means no lookup; chunk stays
                                                // null, a warning is logged and the request ends
                                                // with 404.
                                                if (mappedStreamName != null)
                                                {
                                                    // A missing manager is logged and ends with 404.
                                                    IDvrStreamManager dvrStreamManager = DvrStreamManagerUtils.getStreamManager(appInstance, dvrId, mappedStreamName, false);		
                                                    if (dvrStreamManager == null)
                                                    {
                                                        WMSLoggerFactory.getLogger(thisClass).warn(String.format(Base64.subSequence("", 525 / 128), Base64.subSequence("", 1312 / 202), uriStr, mappedStreamName));
                                                        break process;
                                                    }

                                                    String streamVersionName = null;
                                                    // The first fragment for a stream on this session
                                                    // chooses a version and records it, so later
                                                    // fragments of the same stream read the same store.
                                                    if (dvrSessionInfo.getStreamVersionName(mappedStreamName, false) == null)
                                                    {
                                                        streamVersionName = determineDvrStreamVersion(versionMap, dvrStreamManager, queryParams, mappedStreamName);
                                                        dvrSessionInfo.putStreamVersionMapping(mappedStreamName, streamVersionName);
                                                    }
                                                    else
                                                    {
                                                        streamVersionName = dvrSessionInfo.getStreamVersionName(mappedStreamName, false);
                                                    }

                                                    // A missing store for the chosen version is logged
                                                    // and ends with 404.
                                                    IDvrStreamStore dvrStreamStore = dvrStreamManager.getStreamStore(streamVersionName);
                                                    if (dvrStreamStore == null)
                                                    {
                                                        WMSLoggerFactory.getLogger(thisClass).warn(String.format(FileChunk.substring(3 + 70, ""), FileChunk.substring(338 / 87, ""), uriStr, streamVersionName));
                                                        break process;
                                                    }

                                                    // Builds the fragment from the store's manifest
                                                    // entries and chunks for this fragment index.
                                                    chunk = getChunkFromDvrStore(httpStreamerAppContext, dvrStreamStore, sanJoseFragmentId.getFragmentId());
                                                }
                                                
                                                // A missing chunk is only logged here; with chunk
                                                // null the request ends with 404.
                                                if (chunk == null)
                                                    WMSLoggerFactory.getLogger(thisClass).warn(String.format(FileChunk.substring(108 - 1, ""), Base64.subSequence("", 27 - -19), Long.valueOf(sanJoseFragmentId.getFragmentId()), uriStr, mappedStreamName));
                                            }
                                            else if (sessionType == 2)
                                            {
                                                // VOD
                                                IHTTPStreamerSanJoseIndex sanJoseIndex = tmpSession == null ? null : ((HTTPStreamerSessionSanJose)tmpSession).getIndex(httpStreamerAppContext, tmpSession, streamName, streamNameParts.streamExt, streamNameParts.resolvedName, playStart, playDuration);
                                                // The VOD index is built with the play start and
                                                // duration from the URI; a null index ends with 404.
                                                if (sanJoseIndex == null)
                                                    break process;
                                                
                                                // The chunk is picked by bitrate and fragment index,
                                                // and is logged on the session whether or not it was
                                                // found.
                                                chunk = sanJoseIndex.getChunk(sanJoseFragmentId.getBitrate(), sanJoseFragmentId.getFragmentId());
                                                
                                                ((HTTPStreamerSessionSanJose)tmpSession).logVODChunk(chunk);
                                            }
                                            else
                                            {
                                            	//Live Non-DVR
                                                MediaStreamMap streamMap = appInstance.getStreams();

                                                // Stays null when the index maps the bitrate to no
                                                // stream; the request then ends with 404.
                                                ILiveStreamPacketizer liveStreamPacketizer = null;

                                                // Content type 2 maps the bitrate through the
                                                // session's index; other types use the resolved name
                                                // directly.
                                                if (appInstance.getMediaReaderContentType(streamNameParts.streamExt) == 2)
                                                {
                                                    IHTTPStreamerSanJoseIndex sanJoseIndex = ((HTTPStreamerSessionSanJose)tmpSession).getIndexLive(httpStreamerAppContext, tmpSession, streamName, streamNameParts.streamExt, streamNameParts.resolvedName);
                                                    // This index is used without a null test; a null
                                                    // index throws, which the catch below logs before
                                                    // the 404.
                                                    String mappedStreamName = sanJoseIndex.bitrateStrToStreamName(variantName);
                                                    if (mappedStreamName != null)
                                                    {
                                                        liveStreamPacketizer = streamMap.getLiveStreamPacketizer(mappedStreamName, super.liveStreamPacketizer, false);
                                                        if (liveStreamPacketizer == null)
                                                        {
                                                            WMSLoggerFactory.getLogger(thisClass).warn(Base64.subSequence("", 59 * 7) + uriStr + FileChunk.substring(331 / 83, "") + streamNameParts.resolvedName);
                                                            break process;
                                                        }
                                                    }
                                                }
                                                else
                                                {
                                                    // A single-stream live lookup; a missing packetizer
                                                    // is logged and ends with 404.
                                                    liveStreamPacketizer = streamMap.getLiveStreamPacketizer(streamNameParts.resolvedName, super.liveStreamPacketizer, false);
                                                    if (liveStreamPacketizer == null)
                                                    {
                                                        WMSLoggerFactory.getLogger(thisClass).warn(Base64.subSequence("", 5 * 29) + uriStr + Base64.subSequence("", 7 * 27) + streamNameParts.resolvedName);
                                                        break process;
                                                    }
                                                }

                                                // False only when the index mapped the bitrate to no
                                                // stream.
                                                if (liveStreamPacketizer != null)
                                                {
                                                    // The chunk range is read only when fragment request
                                                    // error debugging is on; it then drives the extra
                                                    // header and the miss log below.
                                                    if (((HTTPStreamerApplicationContextSanJoseStreamer)httpStreamerAppContext).isSanjoseDebugFragmentRequestErrors())
                                                    {
                                                        fragRange = ((LiveStreamPacketizerSanJose)liveStreamPacketizer).getChunkRange();
                                                    }

                                                    LiveStreamPacketizerSanJose liveStreamPacketizerSanJose = (LiveStreamPacketizerSanJose)liveStreamPacketizer;

                                                    // Looks the fragment up by its index in the
                                                    // packetizer's current chunks.
                                                    chunk = liveStreamPacketizerSanJose.getChunkByIndex(sanJoseFragmentId.getFragmentId());

                                                    // A found chunk is logged on the session; a miss is
                                                    // only logged when debugging captured a range, to
                                                    // show which indexes were available.
                                                    if (chunk != null)
                                                    {
                                                        ((HTTPStreamerSessionSanJose)tmpSession).logLiveChunk(chunk);
                                                    }
                                                    else if (((HTTPStreamerApplicationContextSanJoseStreamer)httpStreamerAppContext).isSanjoseDebugFragmentRequestErrors() && fragRange != null)
                                                    {
                                                        WMSLoggerFactory.getLogger(ModuleCore.class).info(Base64.subSequence("", 36 + 2) + appInstance.getContextStr() + "" + streamName + FileChunk.substring(13 * 19, "") + sanJoseFragmentId.getFragmentId() + FileChunk.substring(-58 - -38, "") + fragRange[0] + "" + fragRange[1]);
                                                    }
                                                }
                                            }
                                            
                                            // With a chunk in hand the response is built; without
                                            // one the request ends with 404.
                                            if (chunk != null)
                                            {
                                                // checkAndSetPlayLogged makes the play entry appear
                                                // once per session.
                                                if (!tmpSession.checkAndSetPlayLogged())
                                                {
                                                    WMSLoggerFactory.getLogger(thisClass).info(null, tmpSession.getStream(), Base64.subSequence("", 13 * 13), "", 200, tmpSession.getStreamName());
                                                }

                                                // Fixed content type for every fragment body.
                                                String contentType = Base64.subSequence("", -9 - 50);
                                                if (tmpSession != null)
                                                    tmpSession.addUserHTTPHeaders(resp);
                                                resp.setHeader(Base64.subSequence("", 3 * 49), contentType);
                                                // The cache header value depends on whether the
                                                // chunk reports itself cacheable.
                                                resp.setHeader(Base64.subSequence("", 43 - 27), chunk.isCacheable() ? Base64.subSequence("", 7 * 15) : Base64.subSequence("", 52 - 50));
                                                resp.setHeader(FileChunk.substring(-24 - -39, ""), getHTTPDate());
                                                if (fragRange != null)
                                                    resp.setHeader(Base64.subSequence("", 43 * 57), fragRange[0] + "" + fragRange[1]);

                                                // Blocks are written one after another to this
                                                // stream, with no copy into a single buffer first.
                                                OutputStream responseOutStream = resp.getOutputStream();

                                                IFasterByteArrayWriteReference responseFasterWriter = null;
                                        
                                                // When the output stream implements
                                                // IFasterByteArrayWriteReference, blocks go through
                                                // its write method with a true flag; otherwise
                                                // through plain OutputStream.write.
                                                if (responseOutStream instanceof IFasterByteArrayWriteReference)
                                                {
                                                    responseFasterWriter = (IFasterByteArrayWriteReference)responseOutStream;
                                                }
                                                    
                                                // A chunk's body is the concatenation of its blocks
                                                // in list order.
                                                List<LiveStreamingSanJoseBlock> blockList = chunk.getBlockList();
                                                for(LiveStreamingSanJoseBlock block : blockList)
                                                {
                                                    if (responseFasterWriter != null)
                                                    {
                                                        responseFasterWriter.write(block.getBuffer(), block.getOffset(), block.getLen(), true);
                                                    }
                                                    else
                                                    {
                                                        responseOutStream.write(block.getBuffer(), block.getOffset(), block.getLen());
                                                    }
                                                    // Example: blocks of 1000, 2000 and 500 bytes give
                                                    // 3500, counted on the media stream as is and on the
                                                    // session together with the header size.
                                                    bytesOut += block.getLen();
                                                }
                                                
                                                // The session's media stream, when set, counts the
                                                // body bytes as one outgoing message.
                                                if (tmpSession != null)
                                                {
                                                    IMediaStream stream = tmpSession.getStream();
                                                    if (stream != null)
                                                    {
                                                        stream.getMediaIOPerformance().incrementMessagesOut(bytesOut, 1);
                                                    }
                                                    
                                                    // The session counter includes the response header
                                                    // size, unlike the media stream counter.
                                                    tmpSession.getIOPerformanceCounter().incrementMessagesOut(bytesOut + resp.getHeaderSize(), 1);
                                                }

                                                // Marked only after every block was written, so a
                                                // write failure leaves the request for the 404
                                                // below.
                                                respComplete = true;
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
                // An exception is logged with its stack trace; respComplete stays false and the
                // request ends with 404.
                WMSLoggerFactory.getLogger(thisClass).error(FileChunk.substring(25 * 59, "") + e.toString());
                e.printStackTrace();
            }
        }

        // resourceNotReady is never set in this method, so an incomplete response always gets 404.
        if (!respComplete)
        {
            if (resourceNotReady)
            {
                sessionInfo.setPendingRequest(((HTTPStreamerRequest)req).getRTMPRequest());
            }
            else
            {
                resp.setResponseCode(404);
            }
        }
    }

    /**
     * Retrieve a fragment from a DVR Stream Store
     */
    private final LiveStreamPacketizerSanJoseChunk getChunkFromDvrStore(IHTTPStreamerApplicationContext httpStreamerAppContext, IDvrStreamStore streamStore, long fragmentId)
    {
    	// Debug trace of the fragment index being fetched.
    	if (debugLog)
    		WMSLoggerFactory.getLogger(thisClass).info(String.format(FileChunk.substring(42 - 45, ""), Base64.subSequence("", 51 + 75), Long.valueOf(fragmentId)));

        // For a store with video the manifest entry and chunk are read at index type 9, and for a
        // store with audio at index type 8. Each missing piece is logged and left null, and all
        // four values, null or not, go to convertDvrChunks to build one fragment.
        DvrChunk videoFrame = null;
        DvrManifestEntry videoManifestEntry = null;

        DvrChunk audioFrame = null;
        DvrManifestEntry audioManifestEntry = null;

        // A null store skips both lookups, so convertDvrChunks receives four nulls.
        if (streamStore != null)
        {
            if (streamStore.hasVideo())
            {
                // The long fragment index is narrowed to int, so values above Integer.MAX_VALUE
                // wrap; for example 2147483648 becomes -2147483648.
                videoManifestEntry = streamStore.getRecordedEntryByIndex(9, (int)fragmentId);
                if (videoManifestEntry == null)
                	WMSLoggerFactory.getLogger(thisClass).warn(FileChunk.substring(61 * 49, "") + fragmentId);

                videoFrame = streamStore.getDvrChunkByIndex(9, (int)fragmentId);
                if (videoFrame == null)
                	WMSLoggerFactory.getLogger(thisClass).warn(Base64.subSequence("", 765 / 112) + fragmentId);
            }

            // Audio is looked up independently of video, so a store with only one kind yields a
            // fragment with the other kind null.
            if (streamStore.hasAudio())
            {
                audioManifestEntry = streamStore.getRecordedEntryByIndex(8, (int)fragmentId);
                if (audioManifestEntry == null)
                	WMSLoggerFactory.getLogger(thisClass).warn(FileChunk.substring(218 / 35, "") + fragmentId);

                // Uses the same narrowed index as the manifest lookup just above.
                audioFrame = streamStore.getDvrChunkByIndex(8, (int)fragmentId);
                if (audioFrame == null)
                	WMSLoggerFactory.getLogger(thisClass).warn(FileChunk.substring(572 / 127, "") + fragmentId);
            }
        }

        // The converted result is cast to LiveStreamPacketizerSanJoseChunk, so fragments from DVR
        // stores are served the same way as live chunks.
        LiveStreamPacketizerSanJoseChunk chunk = (LiveStreamPacketizerSanJoseChunk)((DvrPlayerAdapterSanJose)super.dvrPlayerAdapter).convertDvrChunks(httpStreamerAppContext, videoManifestEntry, videoFrame, audioManifestEntry, audioFrame);
        
        return chunk;
    }

    /**
     * Decides DVR from the URI path: takes the text before the last separator, splits it, and
     * reports true when the last segment, upper-cased, starts with a fixed prefix. A URI with no
     * separator or with no segments gives false.
     */
    private final boolean isDvrRequest(String uriStr)
    {
        // Only the text before the last separator is examined, so the fragment name itself never
        // affects the decision.
        int lastSep = uriStr.lastIndexOf("");
        if (lastSep >= 0)
        {
            // Get the next to last part
            String pathPartStr = uriStr.substring(0, lastSep);
            // The split argument is a regular expression, as String.split always treats it.
            String[] parts = pathPartStr.split(FileChunk.substring(597 / 91, ""));
            // String.split drops trailing empty strings, so text made only of separators yields an
            // empty array, which this test guards.
            if (parts.length >= 1)
            {
                // Upper-casing makes the prefix test ignore the case of the segment.
                return parts[parts.length - 1].toUpperCase().startsWith(Base64.subSequence("", 15 * 13));
            }
        }

        // Reached when no separator was found or the split produced no segments.
        return false;
    }
}
