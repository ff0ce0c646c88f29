/*
 * Declares the contract for one HTTP streaming session: its id and lock, timeout and shutdown, the
 * virtual host and application instance it belongs to, request and client details, stream naming,
 * redirects and logging values. HTTPStreamerSessions keys its registry on getSessionId and sets
 * the virtual host through setVHost when a session is added. On each timeout sweep it calls
 * isTimeout and then shutdown while holding getLock, and afterwards reads getAppInstance and
 * getSessionProtocol to choose which destroy callbacks to send. The integer constants supply the
 * values for session type and session protocol.
 */
package com.lanteza.wms.httpstreamer.model;

import com.lanteza.util.ElapsedTimer;
import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.ConnectionHolder;
import com.lanteza.wms.http.IHTTPRequest;
import com.lanteza.wms.http.IHTTPResponse;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.vhost.IVHost;

import java.util.List;
import java.util.Map;
import java.util.Set;

public interface IHTTPStreamerSession {
	
	/**
	 * Values for getSessionType and setSessionType, starting at zero for an unknown type, unlike
	 * the protocol values below.
	 */
	final public static int SESSIONTYPE_UNKNOWN = 0;
	final public static int SESSIONTYPE_LIVE = 1;
	final public static int SESSIONTYPE_VOD = 2;
	final public static int SESSIONTYPE_LIVEDVR = 3;

	/**
	 * Set to -1 so that it stays outside the zero-based range of the real protocol values.
	 */
	final public static int SESSIONPROTOCOL_UNKNOWN = -1;
	
	final public static int SESSIONPROTOCOL_SMOOTHSTREAMING = 0;
	final public static int SESSIONPROTOCOL_CUPERTINOSTREAMING = 1;
	final public static int SESSIONPROTOCOL_SANJOSESTREAMING = 2;
	final public static int SESSIONPROTOCOL_WEBMSTREAMING = 3;
	final public static int SESSIONPROTOCOL_DVRCHUNKSTREAMING = 4;
	/**
	 * Derived as the last protocol value plus one, which gives 5 here and counts protocols 0
	 * through 4; a protocol added after DVRCHUNKSTREAMING needs this expression updated to match.
	 */
	final public static int SESSIONPROTOCOL_COUNT = SESSIONPROTOCOL_DVRCHUNKSTREAMING+1;
	
	/**
	 * This id is the key under which HTTPStreamerSessions stores the session, and it is also the
	 * value passed back when the client id is released. Release only happens when the id parses as
	 * an int, and removeSession(session) reads the id at removal time.
	 */
	public String getSessionId();
	public void setSessionId(String sessionId);

	public IVHost getVHost();
	/**
	 * HTTPStreamerSessions.addSession calls this with its own virtual host before storing the
	 * session.
	 */
	public void setVHost(IVHost vHost);

	public void touch(long nowTime);
	/**
	 * checkTimeout passes the current time in milliseconds and calls shutdown, while still holding
	 * getLock, when this returns true.
	 */
	public boolean isTimeout(long nowTime);
	
	/**
	 * checkTimeout holds this monitor across isTimeout and shutdown, so other code that
	 * synchronizes on the same object never runs between those two calls.
	 */
	public Object getLock();
	
	/**
	 * Shutdown does not remove the session from the registry; in checkTimeout, the notifications
	 * and the removal follow as separate steps.
	 */
	public void shutdown();
	
	public boolean isActive();
	public void setActive(boolean isActive);

	public IMediaStream getStream();
	public void setStream(IMediaStream stream);

	public boolean isTimeoutSession();
	public void setTimeoutSession(boolean isTimeoutSession);

	public int getSessionTimeout();
	public void setSessionTimeout(int timeout);
	
	public boolean isValidated();
	
	public boolean checkAndSetPlayLogged();
	public boolean isPlayLogged();
	public void setPlayLogged(boolean isPlayLogged);

	public void addIOPerformance(IOPerformanceCounter ioPerformance);
	public void addIOPerformance2(IOPerformanceCounter ioPerformance);
	
	public ConnectionHolder getConnectionHolder();
	
	public IHTTPStreamerAdapter getHTTPStreamerAdapter();
	public void setHTTPStreamerAdapter(IHTTPStreamerAdapter adapter);

	/**
	 * When this is null, checkTimeout skips every application destroy callback but still notifies
	 * listeners and removes the session.
	 */
	public IApplicationInstance getAppInstance();
	public void setAppInstance(IApplicationInstance appInstance);

	public int getSessionType();
	public void setSessionType(int sessionType);
	
	public String getLiveStreamingPacketizer();
	public void setLiveStreamingPacketizer(String packetizerName);

	public String getIpAddress();
	public void setIpAddress(String ipAddress);
	
	public void updateLoggingValues();
	public void clearLoggingValues();
	
	/**
	 * checkTimeout compares this with SESSIONPROTOCOL_SANJOSESTREAMING to decide whether to cast
	 * the session to HTTPStreamerSessionSanJose and send its destroy callback.
	 */
	public int getSessionProtocol();
	public void setSessionProtocol(int protocol);
	
	public String getServerIp();
	public void setServerIp(String ip);
	
	public int getServerPort();
	public void setServerPort(int port);
	
	public String getUserAgent();
	public void setUserAgent(String userAgent);
	
	public String getUri();
	public void setUri(String uri);
	
	public String getReferrer();
	public void setReferrer(String referrer);

	public String getQueryStr(); 
	public void setQueryStr(String queryStr);
	
	public void lockRepeaterStreams(List<String> validStreamNames, String streamName, String streamExt, String repeaterSuffix);
	
	public void rejectSession();
	public void acceptSession();
	public boolean isAcceptSession();
	public void setAcceptSession(boolean acceptSession);
	

	public String getCookieStr();
	public void setCookieStr(String cookieStr);

	public String getStreamName();
	public void setStreamName(String streamName);
	
	public String getStreamExt();
	public void setStreamExt(String streamExt);

	/**
	 * Together with containsStreamNameParts and putStreamNameParts, this keeps
	 * HTTPStreamerStreamNameParts entries keyed by stream name.
	 */
	public HTTPStreamerStreamNameParts getStreamNameParts(String streamName);
	public boolean containsStreamNameParts(String streamName);
	public void putStreamNameParts(String streamName, HTTPStreamerStreamNameParts streamInfo);
	
	public long getStreamPosition();
	public void setStreamPosition(long position) ;
	
	
	public IOPerformanceCounter getIOPerformanceCounter();

	public HTTPStreamerFileInfo getFileInfo(String filePath);
	public void putFileInfo(String filePath, HTTPStreamerFileInfo fileInfo);
	public boolean isFileInfo(String filePath);
	
	public boolean isValidStreamDomainStr(String domainstr);
	public String validStreamDomainToString();
	public boolean containsStreamDomainStr(String domainstr);
	public void removeStreamDomainStr(String domainstr);
	public void addStreamDomainStr(String domainstr);
	public void addStreamDomainStrs(List<String> domainstrs);
	

	public ElapsedTimer getElapsedTime();
	public String getTimeRunning();
	public double getTimeRunningSeconds();
	public WMSProperties getProperties();
	public String getUserQueryStr();
	public void setUserQueryStr(String userQueryStr);
	
	public void setDvrSessionInfo(DvrSessionInfo dvrSessionInfo);
	public DvrSessionInfo getDvrSessionInfo();
	
	// store and access HTTP headers
	public void extractHTTPRequestInfo(IHTTPRequest httpReq);

	/**
	 * Works with extractHTTPRequestInfo, which takes its input from an IHTTPRequest, and with the
	 * single-header accessors below, which read values by header name.
	 */
	public Map<String, String> getHTTPHeaderMap();
	
	public String getHTTPHeader(String headerName);
	public int getHTTPIntHeader(String headerName);
	public Set<String> getHTTPHeaderNames();

	public long getPlayStart();
	public void setPlayStart(long playStart);

	public long getPlayDuration();
	public void setPlayDuration(long playDuration);

	// send user specific HTTP headers
	public void setUserHTTPHeader(String name, String value);
	/**
	 * Holds the name and value pairs stored through setUserHTTPHeader, which addUserHTTPHeaders
	 * applies to an IHTTPResponse.
	 */
	public Map<String, String> getUserHTTPHeaders();
	public void addUserHTTPHeaders(IHTTPResponse httpRes);

	// redirect the HTTP session to another URL
	public void doSessionRedirect(IHTTPResponse httpRes);
	
	public boolean isRedirectSession();
	public void setRedirectSession(boolean isRedirectSession);
	
	public int getRedirectSessionCode();
	public void setRedirectSessionCode(int code);
	
	public String getRedirectSessionURL();
	public void setRedirectSessionURL(String url);
	
	public void redirectSession(String url);
	public void redirectSession(String url, int code);
	
	public byte[] getRedirectSessionBody();
	public void setRedirectSessionBody(byte[] redirectBody);

	public String getRedirectSessionContentType();
	public void setRedirectSessionContentType(String contentType);

	public long getLastRequest();
	
}
