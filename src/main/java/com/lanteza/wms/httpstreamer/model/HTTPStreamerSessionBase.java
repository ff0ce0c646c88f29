/*
 * Holds the per-client state of one HTTP streaming session: details read from the incoming HTTP
 * request, the media stream being played, timeout bookkeeping, the set of stream domain strings
 * the session may use, per-stream file info and redirect settings. One monitor object, lock,
 * guards the timeout, activity, validation and play-logged flags, the user header map and the file
 * info map, while streamNamePartMap and streamDomainStrSet are each guarded by synchronizing on
 * the collection itself. Callers refresh lastRequest through touch and poll isTimeout with values
 * from the same clock. shutdown tears the session down in a fixed order: adapter notification,
 * repeater release, play logging, deactivation, then stream close and removal. updateLoggingValues
 * and clearLoggingValues bracket log calls so that session values are attached to the logger's
 * global values only for that span.
 */
package com.lanteza.wms.httpstreamer.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.ElapsedTimer;
import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.ConnectionHolder;
import com.lanteza.wms.http.IHTTPRequest;
import com.lanteza.wms.http.IHTTPResponse;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostWorkerThread;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.time.FastDateFormat;

public abstract class HTTPStreamerSessionBase implements IHTTPStreamerSession
{
	public static final String DATEFORMAT = "";
	/**
	 * Formatter used by getHTTPDate, built once per session with the GMT time zone and the default
	 * locale taken from SystemUtils.
	 */
	protected FastDateFormat fastDateFormat = FastDateFormat.getInstance(FileChunk.substring(752/117, ""), SystemUtils.gmtTimeZone, SystemUtils.defaultLocale);
	/**
	 * Private, so subclasses go through setValidated and isValidated, which both take lock.
	 */
	private boolean validated = false;
	protected String sessionId = null;
    protected int sessionType = 0;
    protected int sessionProtocol = -1;
    protected IVHost vhost = null;
    protected IApplicationInstance appInstance = null;
    protected boolean timeoutSession = false;
    /**
     * Measured in the same units as the timerValue arguments passed to touch and isTimeout.
     */
    protected int sessionTimeout = 20000;
    /**
     * A value of -1 means touch has never been called, and isTimeout then measures from
     * firstCheck.
     */
    protected long lastRequest = -1;
    /**
     * Set by the first isTimeout call and never reset, so it is the baseline for a session that
     * never receives a touch.
     */
    protected long firstCheck = -1;
    /**
     * Shared monitor for the flags, the user header map and the file info map; the same object is
     * exposed through getLock.
     */
    protected Object lock = new Object();
    protected boolean isActive = true;
    /**
     * Read and written without lock, unlike the other flags.
     */
    protected boolean acceptSession = true;
    protected IMediaStream stream = null;
    protected boolean isPlayLogged = false;
    /**
     * Baseline snapshot for addIOPerformance; addIOPerformance2 keeps its own baseline, so the two
     * can feed different counters without disturbing each other's deltas.
     */
    protected IOPerformanceCounter totalIOPerformanceLast = new IOPerformanceCounter();
    protected IOPerformanceCounter totalIOPerformance2Last = new IOPerformanceCounter();
	/**
	 * Created with a null argument when the session is constructed.
	 */
	protected ConnectionHolder connectionHolder = new ConnectionHolder(null);
	protected IHTTPStreamerAdapter httpStreamerAdapter = null;
    protected String liveStreamingPacketizer = null;
    protected String ipAddress = null;
    /**
     * Guarded by synchronizing on the map itself, not on lock.
     */
    protected Map<String,HTTPStreamerStreamNameParts> streamNamePartMap = new HashMap<String,HTTPStreamerStreamNameParts>();
    protected String streamName = null;
    protected String streamExt = null;
    protected String serverIp = null;
    /**
     * Defaults to 80 until extractHTTPRequestInfo replaces it with the port from the request.
     */
    protected int serverPort = 80;
    protected String userAgent = null;
    protected String uri = null;
    protected String referrer = null;
    protected String queryStr = null;
	protected String userQueryStr = null;
    /**
     * Filled by setUserHTTPHeader and copied onto responses by addUserHTTPHeaders, including
     * redirect responses.
     */
    protected Map<String,String> userHTTPHeaders = new HashMap<String,String>();
    protected String cookieStr = null;
    /**
     * Filled from the request by extractHTTPRequestInfo; readers of this map do not take lock.
     */
    protected Map<String,String> httpHeaders = new HashMap<String,String>();
    /**
     * Tracks repeater streams locked for this session; shutdown releases them through
     * releaseRepeaterStreams.
     */
    protected HTTPStreamerMediaCasterStreamLock mediaCasterStreamLock = new HTTPStreamerMediaCasterStreamLock();
    protected long streamPosition = 0;
    protected IOPerformanceCounter ioPerformanceCounter = new IOPerformanceCounter();
    /**
     * Guarded by synchronizing on the set itself; entries built by addStreamDomainStrs come from
     * getStreamDomainStr.
     */
    protected Set<String> streamDomainStrSet = new HashSet<String>();
	protected WMSProperties properties = new WMSProperties();
	protected ElapsedTimer elapsedTime = new ElapsedTimer();
    /**
     * Keyed by stream name and guarded by lock; updateLoggingValues looks up the entry for the
     * current streamName.
     */
    protected Map<String,HTTPStreamerFileInfo> fileInfoMap = new HashMap<String,HTTPStreamerFileInfo>();
	protected long playStart = 0;
	protected long playDuration = -1;
	protected boolean redirectSession = false;
	/**
	 * Response code used by doSessionRedirect when redirectSession is called without an explicit
	 * code.
	 */
	protected int redirectSessionCode = 302;
	protected String redirectSessionURL = null;
	protected byte[] redirectSessionBody = null;
	protected String redirectSessionContentType = null;
	private DvrSessionInfo dvrSessionInfo;

	/**
	 * Builds the key by concatenating the vhost name, the application instance context string and
	 * the stream name, so a lookup only matches entries built from the same application instance;
	 * appInstance and its vhost must not be null.
	 */
	public String getStreamDomainStr(IApplicationInstance appInstance, String streamName)
    {
		return appInstance.getVHost().getName()+""+appInstance.getContextStr()+""+streamName;
    }

    /**
     * Delegates with the session's own appInstance, which releaseRepeaterStreams passes again when
     * shutdown unlocks the same streams.
     */
    public void lockRepeaterStreams(List<String> addOnList, String streamName, String transportId, String domainName)
	{
    	mediaCasterStreamLock.lockRepeaterStreams(addOnList, appInstance, streamName, transportId, domainName);
	}
	  
	private final void releaseRepeaterStreams()
	{
    	mediaCasterStreamLock.unlockRepeaterStreams(appInstance);
	}

	public ConnectionHolder getConnectionHolder()
    {
    	return connectionHolder;
    }
    
    public Object getLock()
    {
    	return lock;
    }
    
    public String getSessionId()
    {
    	return sessionId;
    }

    public void setSessionId(String sessionId)
    {
    	this.sessionId = sessionId;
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
     * Stored under lock so that a concurrent isTimeout sees either the old or the new value as a
     * whole.
     */
    public void touch(long timerValue)
    {
    	synchronized(lock)
    	{
    		lastRequest = timerValue;
    	}
    }
    
    public long getLastRequest()
    {
    	return lastRequest;
    }

    /**
     * Example with sessionTimeout 20000: after touch(1000), isTimeout(21500) gives 20500 > 20000
     * and returns true, while isTimeout(21000) gives exactly 20000 and returns false because the
     * test is strictly greater. The firstCheck baseline is recorded on the first call even when
     * timeoutSession is false.
     */
    public boolean isTimeout(long timerValue)
    {
    	boolean bResult = false;
    	
    	synchronized(lock)
    	{
    		// An untouched session therefore expires sessionTimeout after its first check, not
    		// after its creation.
    		if (firstCheck == -1)
    			firstCheck = timerValue;

    		// Sessions without timeoutSession set never report a timeout, however old lastRequest
    		// is.
    		if (timeoutSession)
    		{   		
    			if (lastRequest >= 0)
    			{
		        	if ((timerValue-lastRequest) > sessionTimeout)
		        	{
		        		bResult = true;
		        	}
    			}
    			else
    			{
		        	if ((timerValue-firstCheck) > sessionTimeout)
		        	{
		        		bResult = true;
		        	}    				
    			}
    		}
    	}
    	
        return bResult;
    }

    public void setActive(boolean active)
    {
    	synchronized(lock)
    	{
    		this.isActive = active;
    	}
    }

    public boolean isActive()
    {
    	boolean bResult = false;

    	synchronized(lock)
    	{
    		bResult = this.isActive;
    	}
    	
    	return bResult;
    }

    public void setThreadContext(IApplicationInstance appInstance)
    {
		// Only worker threads carry an application instance context; on any other thread this does
		// nothing.
		if(Thread.currentThread() instanceof VHostWorkerThread)
		{
			((VHostWorkerThread)Thread.currentThread()).setAppInstance(appInstance);
		}
    }

    public void shutdown()
    {
    	IApplicationInstance appInstance = null;
    	MediaStreamMap streams = null;

    	IMediaStream mediaStream = null;

    	// The stream is read once under lock, and the rest of shutdown works only with this local
    	// reference.
    	synchronized(lock)
    	{
    		mediaStream = stream;
    	}
    	
    	if (mediaStream != null)
    	{
        	// streams and appInstance stay null when there is no stream, which makes every later
        	// stream-related step skip.
        	streams = mediaStream.getStreams();
        	appInstance = streams.getAppInstance();
        	setThreadContext(appInstance);
    	}
    	
    	// The adapter is told about the shutdown before repeater streams are released and before
    	// the stream is closed.
    	if (httpStreamerAdapter != null)
    		httpStreamerAdapter.shutdownSession(this);

    	releaseRepeaterStreams();

		// A play entry is written only when a stream exists and playback was logged; clearing the
		// flag afterwards keeps a repeated shutdown from logging the same play twice.
		if (mediaStream != null && isPlayLogged())
		{
			// Session values are pushed just before the log call and removed just after, so they
			// belong to this entry only.
			updateLoggingValues();
			WMSLoggerFactory.getLogger(HTTPStreamerSessionBase.class).info(null, mediaStream, Base64.subSequence("", 25*55), "", 200, mediaStream.getName());
			clearLoggingValues();
			setPlayLogged(false);
		}

    	// Marked inactive and detached from the stream under lock before the stream is closed, so
    	// isActive returns false and getStream returns null from this point on.
    	synchronized(lock)
    	{
	    	isActive = false;
    		this.stream = null;
    	}
    		
   		if (mediaStream != null)
   		{
		    // close the stream
			mediaStream.close();
			
	        // Uses the application instance found through the stream's map, not the appInstance
	        // field.
	        if (appInstance != null)
	        	appInstance.removeHTTPStreamerSession(this);
	
	        // remove the stream from its stream map
			updateLoggingValues();
			streams.removeStream(mediaStream.getSrc());
			clearLoggingValues();

			// Drops the stream's back reference to this session after it has been closed and
			// removed.
			mediaStream.setHTTPStreamerSession(null);
   		}
		
    }

    public IMediaStream getStream()
    {
    	return this.stream;
    }

    /**
     * Not synchronized, although shutdown reads this field under lock.
     */
    public void setStream(IMediaStream mediaStream)
    {
    	this.stream = mediaStream;
    }

    public boolean isTimeoutSession()
    {
    	boolean bResult = false;
    	
    	synchronized(lock)
    	{
    		bResult = this.timeoutSession;
    	}
    	
        return bResult;
    }

    public void setTimeoutSession(boolean timeoutSession)
    {
    	synchronized(lock)
    	{
    		this.timeoutSession = timeoutSession;
    	}
    }

    public int getSessionTimeout()
    {
    	int iResult = 0;
    	
    	synchronized(lock)
    	{
    		iResult = this.sessionTimeout;
    	}
    	
        return iResult;
    }

    public void setSessionTimeout(int sessionTimeout)
    {
    	synchronized(lock)
    	{
    		this.sessionTimeout = sessionTimeout;
    	}
    }

    public boolean isValidated()
    {
    	boolean bResult = false;
    	
    	synchronized(lock)
    	{
    		bResult = this.validated;
    	}
    	
        return bResult;
    }

    protected void setValidated(boolean validated)
    {
    	synchronized(lock)
    	{
    		this.validated = validated;
    	}
    }

    /**
     * Returns the previous flag and sets it to true in one locked step, so when two threads race
     * only the first one gets false and goes on to log the play.
     */
    public boolean checkAndSetPlayLogged()
    {
    	boolean bResult = false;
    	
    	synchronized(lock)
    	{
    		bResult = this.isPlayLogged;
    		if (this.isPlayLogged == false)
    			this.isPlayLogged = true;
    	}
    	
        return bResult;
    }
    
    public boolean isPlayLogged()
    {
    	boolean bResult = false;
    	
    	synchronized(lock)
    	{
    		bResult = this.isPlayLogged;
    	}
    	
        return bResult;
    }

    public void setPlayLogged(boolean playLogged)
    {
    	synchronized(lock)
    	{
    		this.isPlayLogged = playLogged;
    	}
    }

    /**
     * Clones the stream's cumulative counter, adds the change since the previous snapshot into
     * performanceCounter and keeps the clone as the new baseline. The clone is needed so the
     * baseline stays frozen while the stream's own counter keeps growing. Nothing happens while
     * stream is null.
     */
    public void addIOPerformance(IOPerformanceCounter performanceCounter)
    {
        if (stream != null)
        {
            IOPerformanceCounter performanceChange = stream.getMediaIOPerformance().clone();
            performanceCounter.addDifference(performanceChange, totalIOPerformanceLast);
            totalIOPerformanceLast = performanceChange;
        }
    }

    /**
     * Same as addIOPerformance but with its own baseline, totalIOPerformance2Last.
     */
    public void addIOPerformance2(IOPerformanceCounter performanceCounter)
    {
        if (stream != null)
        {
            IOPerformanceCounter performanceChange = stream.getMediaIOPerformance().clone();
            performanceCounter.addDifference(performanceChange, totalIOPerformance2Last);
            totalIOPerformance2Last = performanceChange;
            
        }
    }

    public IHTTPStreamerAdapter getHTTPStreamerAdapter()
    {
        return httpStreamerAdapter;
    }
    
    public void setHTTPStreamerAdapter(IHTTPStreamerAdapter httpStreamerAdapter)
    {
    	this.httpStreamerAdapter = httpStreamerAdapter;
    }

    public IApplicationInstance getAppInstance()
    {
        return appInstance;
    }
    
    public void setAppInstance(IApplicationInstance appInstance)
    {
    	this.appInstance = appInstance;
    }

    public int getSessionType()
    {
        return sessionType;
    }
    
    public void setSessionType(int sessionType)
    {
    	this.sessionType = sessionType;
    }

    public String getLiveStreamingPacketizer()
    {
        return liveStreamingPacketizer;
    }

    public void setLiveStreamingPacketizer(String packetizer)
    {
        this.liveStreamingPacketizer = packetizer;
    }

    public String getIpAddress()
    {
        return ipAddress;
    }

    public void setIpAddress(String ipAddress)
    {
    	this.ipAddress = ipAddress;
    }
    
    /**
     * Pushes session, client, request, stream, file and transfer details into the logger's global
     * values. getSessionId must parse as an int or Integer.parseInt throws, and appInstance and
     * getVHost must not be null.
     */
    public void updateLoggingValues()
    {
		WMSLoggerFactory.putGlobalLogValue(FileChunk.substring(43*49, ""), Integer.valueOf(Integer.parseInt(getSessionId())));
    	WMSLoggerFactory.putGlobalLogValue(FileChunk.substring(124+42, ""), getIpAddress());
		WMSLoggerFactory.putGlobalLogValue(FileChunk.substring(79-63, ""), "");
		WMSLoggerFactory.putGlobalLogValue(Base64.subSequence("", -60-37), appInstance.getApplication().getName());
		WMSLoggerFactory.putGlobalLogValue(FileChunk.substring(69+44, ""), appInstance.getName());
		WMSLoggerFactory.putGlobalLogValue(FileChunk.substring(65+125, ""), getVHost().getName());
		
    	// These locals shadow the fields; when the query string is non-empty it is appended to the
    	// local uri, so some keys below get the URI with the query and others only getUri.
    	String uri = getUri();
    	String queryStr = getQueryStr();

    	if (queryStr != null && queryStr.length() > 0)
			uri+=""+queryStr;

    	String referrer = getReferrer();
    	if (referrer == null)
    		referrer = "";
		referrer.replace("", Base64.subSequence("", 11*31));
    	
		// Combines serverIp and serverPort into a prefix that is put in front of each logged URI
		// value.
		String matchStr = FileChunk.substring(1423/218, "") + serverIp + "" + serverPort + "";
		WMSLoggerFactory.putGlobalLogValue(FileChunk.substring(-64 - -62, ""), matchStr + uri);
		WMSLoggerFactory.putGlobalLogValue(FileChunk.substring(41*27, ""), matchStr + getUri());
		WMSLoggerFactory.putGlobalLogValue(Base64.subSequence("", 220/37), matchStr + uri);
		WMSLoggerFactory.putGlobalLogValue(FileChunk.substring(1209/250, ""), matchStr + getUri());

		WMSLoggerFactory.putGlobalLogValue(Base64.subSequence("", -24-48), streamName);
		// Without a query string the query keys are removed rather than left alone, because global
		// values stay set until removed and would otherwise carry an earlier request's query.
		if (queryStr != null)
		{
			WMSLoggerFactory.putGlobalLogValue(Base64.subSequence("", -40-43), queryStr);
			WMSLoggerFactory.putGlobalLogValue(Base64.subSequence("", 29*17), queryStr);
			WMSLoggerFactory.putGlobalLogValue(FileChunk.substring(-34 - -33, ""), queryStr);
		}
		else
		{
			WMSLoggerFactory.removeGlobalLogValue(FileChunk.substring(117+42, ""));
			WMSLoggerFactory.removeGlobalLogValue(Base64.subSequence("", 955/152));
			WMSLoggerFactory.removeGlobalLogValue(FileChunk.substring(-4-63, ""));
		}
		WMSLoggerFactory.putGlobalLogValue(FileChunk.substring(49+34, ""), this.referrer);
		WMSLoggerFactory.putGlobalLogValue(Base64.subSequence("", 219/40), userAgent);
		WMSLoggerFactory.putGlobalLogValue(Base64.subSequence("", 1274/200), serverIp);
		WMSLoggerFactory.putGlobalLogValue(Base64.subSequence("", 27+17), Integer.valueOf(serverPort));
		
		// File details are logged only when putFileInfo stored an entry for the current
		// streamName.
		HTTPStreamerFileInfo fileInfo = getFileInfo(streamName);
		if (fileInfo != null)
		{
			WMSLoggerFactory.putGlobalLogValue(FileChunk.substring(-26 - -15, ""), fileInfo.getFileName());
			WMSLoggerFactory.putGlobalLogValue(Base64.subSequence("", 331/96), fileInfo.getFileExt());
			WMSLoggerFactory.putGlobalLogValue(Base64.subSequence("", 67+92), Long.valueOf(fileInfo.getFileSize()));
			WMSLoggerFactory.putGlobalLogValue(Base64.subSequence("", 11*19), Double.valueOf(fileInfo.getFileLength()));
		}
	
		WMSLoggerFactory.putGlobalLogValue(Base64.subSequence("", 866/124), Long.valueOf(ioPerformanceCounter.getMessagesOutBytes()));
		WMSLoggerFactory.putGlobalLogValue(FileChunk.substring(41+18, ""), Long.valueOf(ioPerformanceCounter.getMessagesInBytes()));
		// Elapsed time is divided by 1000.00, so a timer value of 12500 is logged as 12.5.
		WMSLoggerFactory.putGlobalLogValue(FileChunk.substring(25*29, ""), Double.valueOf(elapsedTime.getTime() / 1000.00));
		WMSLoggerFactory.putGlobalLogValue(Base64.subSequence("", -31 - -53), Long.valueOf(streamPosition));
    }
    
	/**
	 * Removes a fixed list of global log keys; call it after each log call that followed
	 * updateLoggingValues so the values do not attach to unrelated log lines.
	 */
	public void clearLoggingValues()
	{
		WMSLoggerFactory.removeGlobalLogValue(Base64.subSequence("", 187/38));
		WMSLoggerFactory.removeGlobalLogValue(Base64.subSequence("", 538/137));
		WMSLoggerFactory.removeGlobalLogValue(FileChunk.substring(3 - -38, ""));
		WMSLoggerFactory.removeGlobalLogValue(FileChunk.substring(35-58, ""));
		WMSLoggerFactory.removeGlobalLogValue(Base64.subSequence("", 25-7));
		WMSLoggerFactory.removeGlobalLogValue(Base64.subSequence("", 30+38));
		WMSLoggerFactory.removeGlobalLogValue(FileChunk.substring(9*61, ""));
		WMSLoggerFactory.removeGlobalLogValue(FileChunk.substring(-45 - -15, ""));
		WMSLoggerFactory.removeGlobalLogValue(FileChunk.substring(47*27, ""));
		WMSLoggerFactory.removeGlobalLogValue(FileChunk.substring(58 - -15, ""));
		WMSLoggerFactory.removeGlobalLogValue(Base64.subSequence("", 1426/233));
		WMSLoggerFactory.removeGlobalLogValue(FileChunk.substring(61*63, ""));
		WMSLoggerFactory.removeGlobalLogValue(FileChunk.substring(53+56, ""));
		WMSLoggerFactory.removeGlobalLogValue(FileChunk.substring(9+103, ""));
		WMSLoggerFactory.removeGlobalLogValue(Base64.subSequence("", 17*27));
		WMSLoggerFactory.removeGlobalLogValue(Base64.subSequence("", 124+58));
		WMSLoggerFactory.removeGlobalLogValue(Base64.subSequence("", 554/136));
		WMSLoggerFactory.removeGlobalLogValue(Base64.subSequence("", 17-7));
		WMSLoggerFactory.removeGlobalLogValue(FileChunk.substring(290/53, ""));
		WMSLoggerFactory.removeGlobalLogValue(Base64.subSequence("", -14-62));
		WMSLoggerFactory.removeGlobalLogValue(Base64.subSequence("", 68+21));
		WMSLoggerFactory.removeGlobalLogValue(FileChunk.substring(-53 - -20, ""));
		WMSLoggerFactory.removeGlobalLogValue(Base64.subSequence("", 43 - -17));
		WMSLoggerFactory.removeGlobalLogValue(Base64.subSequence("", -31 - -4));
		WMSLoggerFactory.removeGlobalLogValue(Base64.subSequence("", 28-60));
	}
    
    public int getSessionProtocol()
    {
        return sessionProtocol;
    }
    
    public void setSessionProtocol(int sessionProtocol)
    {
    	this.sessionProtocol = sessionProtocol;
    }

	public String getServerIp()
	{
		return serverIp;
	}
	public void setServerIp(String serverIp)
	{
		this.serverIp = serverIp;
	}
	public int getServerPort()
	{
		return serverPort;
	}
	public void setServerPort(int serverPort)
	{
		this.serverPort = serverPort;
	}
	public String getUserAgent()
	{
		return userAgent;
	}
	public void setUserAgent(String userAgent)
	{
		this.userAgent = userAgent;
	}
	public String getUri()
	{
		return uri;
	}
	public void setUri(String uri)
	{
		this.uri = uri;
	}
	public String getReferrer()
	{
		return referrer;
	}
	public void setReferrer(String referrer)
	{
		this.referrer = referrer;
	}
	public String getQueryStr()
	{
		return queryStr;
	}
	public void setQueryStr(String queryStr)
	{
		this.queryStr = queryStr;
	}

    /**
     * Changes acceptSession without lock, like acceptSession() and setAcceptSession.
     */
    public void rejectSession()
    {
    	this.acceptSession = false;
    }

    public void acceptSession()
    {
    	this.acceptSession = true;
    }
    
    public boolean isAcceptSession()
    {
    	return this.acceptSession;
    }

    public void setAcceptSession(boolean acceptSession)
    {
    	this.acceptSession = acceptSession;
    }

	public String getCookieStr()
	{
		return cookieStr;
	}

	public void setCookieStr(String cookieStr)
	{
		this.cookieStr = cookieStr;
	}

	/**
	 * Copies referrer, host, URI, query string, user agent, cookie, remote address and all request
	 * headers from the request into this session.
	 */
	public void extractHTTPRequestInfo(IHTTPRequest httpRequest)
	{
		setReferrer(httpRequest.getHeader(Base64.subSequence("", 1-19)));

	    String hostName = httpRequest.getHeader(Base64.subSequence("", -58+109));
		// The request's server port is the fallback when the host header carries no usable port.
		int port = httpRequest.getServerPort();
		if (hostName != null)
		{
			int index = hostName.indexOf("");
			if (index >= 0)
			{
				// A port part that does not parse is ignored, leaving the fallback port, but the
				// host name is still cut at the separator.
				try
				{
					port = Integer.parseInt(hostName.substring(index+1));
				}
				catch (Exception e)
				{	
				}
				hostName = hostName.substring(0, index);
			}
		}
		setServerIp(hostName);
		setServerPort(port);

		String uri = httpRequest.getHeader(Base64.subSequence("", 442/82));
		String queryStr = null;
		if (uri != null)
		{
			// The URI is decoded before it is split, so the query split runs on decoded text.
			uri = HTTPStreamerUtils.urlDecode(uri);
			
			int index = uri.indexOf("");
			// A separator at position 0 does not split, leaving the whole value as the URI and
			// queryStr null.
			if (index > 0)
			{
				queryStr = uri.substring(index+1);
				uri = uri.substring(0, index);
			}
		}
		
		setUri(uri);
		setQueryStr(queryStr);
		setUserAgent(httpRequest.getHeader(Base64.subSequence("", 1144/234)));
		setCookieStr(httpRequest.getHeader(Base64.subSequence("", 12+57)));
		setIpAddress(httpRequest.getRemoteAddr());
        // Merges into the existing map, so headers from earlier calls stay unless the new request
        // overwrites the same key.
        httpHeaders.putAll(httpRequest.getHeaderMap());
	}
	
	/**
	 * Iterates under lock so setUserHTTPHeader cannot change the map during the copy; a header of
	 * the same name already on the response is replaced by setHeader.
	 */
	public void addUserHTTPHeaders(IHTTPResponse httpResponse)
	{
		synchronized(lock)
		{
			if (userHTTPHeaders.size() > 0)
			{
				Iterator<String> it = userHTTPHeaders.keySet().iterator();
				while(it.hasNext())
				{
					String key = it.next();
					String value = userHTTPHeaders.get(key);
					httpResponse.setHeader(key,value); 
				}
			}
		}
	}

	public void setUserHTTPHeader(String name, String value)
	{
		synchronized(lock)
		{
			userHTTPHeaders.put(name, value);
		}
	}
	
	/**
	 * Returns a copy taken under lock, so changes to the returned map do not reach the session.
	 */
	public Map<String,String> getUserHTTPHeaders()
	{
		Map<String,String> map;
		
		synchronized(lock)
		{
			map = new HashMap<String,String>();
			map.putAll(userHTTPHeaders);
		}
		
		return map;
	}

    /**
     * A copy, taken without lock.
     */
    public Map<String,String> getHTTPHeaderMap()
    {
    	Map<String,String> map = new HashMap<String,String>();
    	map.putAll(httpHeaders);
    	return map;
    }

	public String getHTTPHeader(String key)
	{
		return httpHeaders.get(key);
	}
	
	/**
	 * Lowercases the key, unlike getHTTPHeader. Returns 0 for a missing or non-numeric header, for
	 * example "abc" gives 0; a null key throws inside the try and also yields 0.
	 */
	public int getHTTPIntHeader(String key)
	{
		int intValue = 0;
		
		try
		{
			String value = httpHeaders.get(key.toLowerCase());
			if (value == null)
				return intValue;
			intValue = Integer.parseInt(value);
		}
		catch(Exception e)
		{
		}
		
		return intValue;
	}

	public Set<String> getHTTPHeaderNames()
    {
    	Set<String> set = new HashSet<String>();
    	set.addAll(httpHeaders.keySet());
        return set;
    }

    /**
     * Uses the map's own monitor, matching containsStreamNameParts and putStreamNameParts.
     */
    public HTTPStreamerStreamNameParts getStreamNameParts(String streamName)
    {
    	synchronized(streamNamePartMap)
    	{
    		return streamNamePartMap.get(streamName);
    	}
    }
	public boolean containsStreamNameParts(String streamName)
    {
    	synchronized(streamNamePartMap)
    	{
    		return streamNamePartMap.containsKey(streamName);
    	}
    }

    public void putStreamNameParts(String streamName, HTTPStreamerStreamNameParts streamNameParts)
    {
    	synchronized(streamNamePartMap)
    	{
    		streamNamePartMap.put(streamName, streamNameParts);
    	}
    }

	public long getStreamPosition()
	{
		return streamPosition;
	}

	public void setStreamPosition(long streamPosition)
	{
		this.streamPosition = streamPosition;
	}

	public IOPerformanceCounter getIOPerformanceCounter()
	{
		return ioPerformanceCounter;
	}

    public HTTPStreamerFileInfo getFileInfo(String streamName)
    {
    	synchronized(lock)
    	{
    		return fileInfoMap.get(streamName);
    	}
    }

    public void putFileInfo(String streamName, HTTPStreamerFileInfo fileInfo)
    {
    	synchronized(lock)
    	{
    		fileInfoMap.put(streamName, fileInfo);
    	}
    }
    
    public boolean isFileInfo(String streamName)
    {
    	boolean bResult = false;
    	
    	synchronized(lock)
    	{
    		bResult = fileInfoMap.containsKey(streamName);
    	}
    	
    	return bResult;
    }

	public String getStreamName()
	{
		return streamName;
	}

	public void setStreamName(String streamName)
	{
		this.streamName = streamName;
	}

	public String getStreamExt()
	{
		return streamExt;
	}

	public void setStreamExt(String streamExt)
	{
		this.streamExt = streamExt;
	}

	/**
	 * Makes the same check as containsStreamDomainStr.
	 */
	public boolean isValidStreamDomainStr(String domainStr)
	{
		boolean bResult = false;
		
		synchronized(streamDomainStrSet)
		{
			bResult = streamDomainStrSet.contains(domainStr);
		}

		return bResult;
	}
	
	/**
	 * Copies the set under its monitor and builds the string outside it; item order follows
	 * HashSet iteration and is unspecified.
	 */
	public String validStreamDomainToString()
	{
		List<String> copyList = new ArrayList<String>();
		
		synchronized(streamDomainStrSet)
		{
			copyList.addAll(streamDomainStrSet);
		}
		
		String result = "";
		for (String item : copyList)
		{
			if (result.length() > 0)
				result += "";
			result += item;
		}
		return result;
	}

	public boolean containsStreamDomainStr(String domainStr)
	{
		boolean bResult = false;

		synchronized(streamDomainStrSet)
		{
			bResult = streamDomainStrSet.contains(domainStr);
		}
		
		return bResult;
	}
	
    public void removeStreamDomainStr(String domainStr)
    {
    	synchronized(streamDomainStrSet)
    	{
    		streamDomainStrSet.remove(domainStr);
    	}
    }
	
	/**
	 * Converts each stream name with getStreamDomainStr and the session's appInstance, holding the
	 * set's monitor for the whole batch so readers never see it half added.
	 */
	public void addStreamDomainStrs(List<String> streamDomainStrs)
	{
		String tmpStreamDomainStr = null;
		
		synchronized(streamDomainStrSet)
		{
			for (String streamName : streamDomainStrs)
			{
				tmpStreamDomainStr = getStreamDomainStr(appInstance, streamName);
				streamDomainStrSet.add(tmpStreamDomainStr);
			}
		}
	}

    public void addStreamDomainStr(String domainStr)
    {
    	synchronized(streamDomainStrSet)
    	{
    		streamDomainStrSet.add(domainStr);
    	}
    }

	public ElapsedTimer getElapsedTime() 
	{
		return elapsedTime;
	}
	
	public String getTimeRunning()
	{
		return elapsedTime.getTimeString();
	}

	public double getTimeRunningSeconds()
	{
		return elapsedTime.getTimeSeconds();
	}

	public WMSProperties getProperties()
	{
		return properties;
	}

	public String getUserQueryStr()
	{
		return userQueryStr;
	}

	public void setUserQueryStr(String userQueryStr)
	{
		this.userQueryStr = userQueryStr;
	}

	public void setDvrSessionInfo(DvrSessionInfo dvrSessionInfo)
	{
		this.dvrSessionInfo = dvrSessionInfo;
	}

	public DvrSessionInfo getDvrSessionInfo()
	{
		return dvrSessionInfo;
	}

	public long getPlayStart()
	{
		return playStart;
	}

	public void setPlayStart(long playStart)
	{
		this.playStart = playStart;
	}

	public long getPlayDuration()
	{
		return playDuration;
	}

	public void setPlayDuration(long playDuration)
	{
		this.playDuration = playDuration;
	}

	public boolean isRedirectSession()
	{
		return redirectSession;
	}
	
	public void setRedirectSession(boolean redirectSession)
	{
		this.redirectSession = redirectSession;
	}

	public int getRedirectSessionCode()
	{
		return redirectSessionCode;
	}

	public void setRedirectSessionCode(int redirectSessionCode)
	{
		this.redirectSessionCode = redirectSessionCode;
	}

	public String getRedirectSessionURL()
	{
		return redirectSessionURL;
	}

	public void setRedirectSessionURL(String redirectSessionURL)
	{
		this.redirectSessionURL = redirectSessionURL;
	}

	/**
	 * Keeps the current redirectSessionCode, which is 302 unless it was set earlier.
	 */
	public void redirectSession(String redirectSessionURL)
	{
    	redirectSession = true; 
    	this.redirectSessionURL = redirectSessionURL;
	}

	public void redirectSession(String redirectSessionURL, int redirectSessionCode)
	{
    	redirectSession = true; 
    	this.redirectSessionURL = redirectSessionURL;
    	this.redirectSessionCode = redirectSessionCode;
	}

	/**
	 * Formats the current time with the session's formatter and appends a fixed suffix.
	 */
	public String getHTTPDate()
	{
		return fastDateFormat.format(new Date()) + Base64.subSequence("", 47*9);
	}

	public byte[] getRedirectSessionBody()
	{
		return redirectSessionBody;
	}

	public void setRedirectSessionBody(byte[] redirectSessionBody)
	{
		this.redirectSessionBody = redirectSessionBody;
	}
	
	public String getRedirectSessionContentType()
	{
		return redirectSessionContentType;
	}
	
	public void setRedirectSessionContentType(String redirectSessionContentType)
	{
		this.redirectSessionContentType = redirectSessionContentType;
	}

	/**
	 * Writes the redirect response: the two optional headers only when set, then the user headers,
	 * a date header, the response code and the body. Any exception is logged and not rethrown, so
	 * headers set before the failure stay on the response.
	 */
	public void doSessionRedirect(IHTTPResponse httpResponse) 
	{
		try
		{
			String redirectUrl = getRedirectSessionURL();
			if (redirectUrl != null)
				httpResponse.setHeader(FileChunk.substring(721/150, ""), redirectUrl);
	
			String contentType = getRedirectSessionContentType();
			if (contentType != null)
				httpResponse.setHeader(Base64.subSequence("", -26 - -40), contentType);
	          
			addUserHTTPHeaders(httpResponse);
			httpResponse.setHeader(Base64.subSequence("", 31*23), getHTTPDate());
			// Comes from redirectSessionCode, which stays at 302 unless a caller changed it.
			httpResponse.setResponseCode(getRedirectSessionCode());
			
		    byte[] body = redirectSessionBody;
		    // With no body set, only headers and the code are sent.
		    if (body != null)
		    	httpResponse.getOutputStream().write(body);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerSessionBase.class).error(FileChunk.substring(15*21, "")+e.toString());
		}
	}
}
