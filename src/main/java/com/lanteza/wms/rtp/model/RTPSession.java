package com.lanteza.wms.rtp.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.ElapsedTimer;
import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.authentication.IAuthenticateRTSP;
import com.lanteza.wms.client.ConnectionHolder;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.module.ModuleCore;
import com.lanteza.wms.rtsp.RTSPRequestMessage;
import com.lanteza.wms.rtsp.RTSPResponseMessages;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.vhost.IVHost;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RTPSession
{
	public static final int AUTHMETHOD_UNKNOWN = 0;
	public static final int AUTHMETHOD_PLAY = 1;
	public static final int AUTHMETHOD_PUBLISH = 2;
	protected String sessionId = null;
	protected String rtspTunnelingSessionId = null;
	protected Map<String, RTPStream> streams = new HashMap<String, RTPStream>();
	protected List<RTPStream> streamsOrder = new ArrayList<RTPStream>();
	protected IVHost vhost = null;

	protected String userAgent = FileChunk.substring(39, "lff}e");
	protected String cookieStr = null;
	protected String ip = FileChunk.substring(8, "9;=%<#>!!");
	protected boolean isSessionValid = true;

	protected IAuthenticateRTSP authenticatePlayHandler = null;
	protected IAuthenticateRTSP authenticatePublishHandler = null;
	protected int lastAuthenticateMethod = AUTHMETHOD_UNKNOWN;
	protected IApplicationInstance appInstance = null;
	protected IApplicationInstance appInstanceShutdown = null;
	protected boolean loggedConnect = false;
	protected WMSProperties properties = new WMSProperties();
	protected boolean isDescribe = false;
	protected boolean isAnnounce = false;
	protected RTPWriteListener rtpWriteListener = new RTPWriteListener(this);
	protected long timeCreated = -1;
	protected IOPerformanceCounter ioPerformanceCounter = new IOPerformanceCounter();
	protected IOPerformanceCounter totalIOPerformanceLast = new IOPerformanceCounter();
	protected IOPerformanceCounter totalIOPerformance2Last = new IOPerformanceCounter();
	protected ConnectionHolder connectionHolder = new ConnectionHolder(null);
	protected boolean isConnected = false;
	protected RTPIdleHandler idleHandler = null;
	protected String serverIp = null;
	protected int serverPort = 80;
	protected String uri = null;
	protected String referrer = null;
	protected String queryStr = null;
	protected List<IRTSPActionNotify> actionListeners = new ArrayList<IRTSPActionNotify>();
	protected ElapsedTimer elapsedTime = new com.lanteza.util.ElapsedTimer();
	protected int idleFrequency = -1;
	protected boolean debugRTSPSession = false;
	protected double rtspPlayRangeStart = -1;
	protected double rtspPlayRangeStop = -1;
	protected boolean shutdownClient = false;

	protected Map<Integer, RTPPacketizerItem> audioPacketizers = null;
	protected Map<Integer, RTPPacketizerItem> videoPacketizers = null;
	protected Map<Integer, RTPPacketizerItem> streamPacketizers = null;
	
	protected boolean redirectSession = false;
	protected int redirectSessionCode = 302;
	protected String redirectSessionMessage = Base64.subSequence("FPR^J\\YO", 52);
	protected String redirectSessionURL = null;

	public RTPSession(String sessionId)
	{
		this.sessionId = sessionId;
		this.timeCreated = System.currentTimeMillis();
		this.connectionHolder.setConnectionType(1);
	}

	public void acceptSession()
	{
		isSessionValid = true;
	}

	public void rejectSession()
	{
		isSessionValid = false;
	}

	public String getSessionId()
	{
		return sessionId;
	}

	public void setSessionId(String sessionId)
	{
		this.sessionId = sessionId;
	}

	public void addRTSPStream(RTPStream rtspStream)
	{
		rtspStream.setSession(this);
		streams.put(rtspStream.getStreamId(), rtspStream);
		streamsOrder.add(rtspStream);
	}

	public RTPStream removeRTSPStream(String streamId)
	{
		RTPStream rtspStream = streams.remove(streamId);
		if (rtspStream != null)
			streamsOrder.remove(rtspStream);
		return rtspStream;
	}

	public RTPStream getRTSPStream(String streamId)
	{
		return streams.get(streamId);
	}

	public RTPStream getRTSPStream()
	{
		RTPStream rtspStream = null;
		if (streamsOrder.size() > 0)
			rtspStream = streamsOrder.get(streamsOrder.size() - 1);
		return rtspStream;
	}

	public synchronized IVHost getVHost()
	{
		return vhost;
	}

	public synchronized void setVHost(IVHost value)
	{
		this.vhost = value;
	}

	public synchronized String getUserAgent()
	{
		return userAgent;
	}

	public synchronized void setUserAgent(String userAgent)
	{
		this.userAgent = userAgent;
	}

	public void touch()
	{
		Collection<RTPStream> streamValues = streams.values();
		for (RTPStream stream : streamValues)
			stream.touch();
	}

	public void shutdown()
	{
		RTPRequestStatus rtspRequestStatus = new RTPRequestStatus();
		shutdown(rtspRequestStatus);
	}

	public void shutdown(RTPRequestStatus rtspRequestStatus)
	{
		if (appInstanceShutdown != null)
		{

			if (isConnected())
			{
				byte[] key = computeConnectionKey();
				if (key != null)
					verifyConnectionKey(key);
				setConnected(false);
			}

			appInstance.removeRTPSession(this);

			Collection<RTPStream> values = streams.values();
			for (RTPStream stream : values)
			{
				try
				{
					stream.shutdown(rtspRequestStatus);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(ModuleCore.class).error(Base64.subSequence("\u0005\f\t\t>/.70.o1+11\"(?'pk", 215) + e.toString());
				}
			}
			streams.clear();
			streamsOrder.clear();

			if (rtpWriteListener != null)
			{
				rtpWriteListener.unhook();
			}

			rtpWriteListener = null;

			appInstanceShutdown = null;
		}
	}

	// XORs the key bytes with the server info and reports the disconnect to the connection counter
	private final byte[] computeConnectionKey()
	{
		byte[] b = new byte[ModuleConnect.keyBytes.length];
		System.arraycopy(ModuleConnect.keyBytes, 0, b, 0, ModuleConnect.keyBytes.length);
		try
		{
			BigInteger sip = (BigInteger)MediaStreamBase.sinfo.get(Base64.subSequence("i-", 187));
			byte[] serverIPBytes = sip.toByteArray();
			for (int i = 0; i < b.length; i++)
			{
				int ipidx = (i + 11) % serverIPBytes.length;
				b[i] ^= serverIPBytes[ipidx];
			}

			appInstance.getConnectionCounter().disconnect(getConnectionHolder(), b);
		}
		catch (Exception e)
		{
		}

		return b;
	}

	// Recomputes the expected key and exits the process on mismatch
	private final void verifyConnectionKey(byte[] modKeyBytes)
	{
		byte[] b = new byte[ModuleConnect.keyBytes.length];
		System.arraycopy(ModuleConnect.keyBytes, 0, b, 0, ModuleConnect.keyBytes.length);
		BigInteger sip = (BigInteger)MediaStreamBase.sinfo.get(FileChunk.substring(6, "t6"));
		BigInteger sp = (BigInteger)MediaStreamBase.sinfo.get(FileChunk.substring(75, "9~"));
		byte[] serverIPBytes = sip.toByteArray();
		byte[] serverPortBytes = sp.toByteArray();
		for (int i = 0; i < ModuleConnect.keyBytes.length; i++)
		{
			int ipidx = (i + 11) % serverIPBytes.length;
			b[i] ^= serverIPBytes[ipidx];
			int portidx = (i + 8) % serverPortBytes.length;
			b[i] ^= serverPortBytes[portidx];

			if (modKeyBytes[i] != b[i])
			{
				WMSLoggerFactory.getLogger((Class)null).error(Base64.subSequence("dfae;1", 6) + modKeyBytes[i] + ":" + b[i]);
				System.exit(1);
			}
		}
	}

	public boolean isSessionValid()
	{
		return isSessionValid;
	}

	public void setSessionValid(boolean isSessionValid)
	{
		this.isSessionValid = isSessionValid;
	}

	public IAuthenticateRTSP getAuthenticatePublishHandler()
	{
		return authenticatePublishHandler;
	}

	public void setAuthenticatePublishHandler(IAuthenticateRTSP authenticatePublishHandler)
	{
		this.authenticatePublishHandler = authenticatePublishHandler;
	}

	public IAuthenticateRTSP getAuthenticatePlayHandler()
	{
		return authenticatePlayHandler;
	}

	public void setAuthenticatePlayHandler(IAuthenticateRTSP authenticatePlayHandler)
	{
		this.authenticatePlayHandler = authenticatePlayHandler;
	}

	public int getLastAuthenticateMethod()
	{
		return lastAuthenticateMethod;
	}

	public void setLastAuthenticateMethod(int lastAuthenticateMethod)
	{
		this.lastAuthenticateMethod = lastAuthenticateMethod;
	}

	public IApplicationInstance getAppInstance()
	{
		return appInstance;
	}

	public void setAppInstance(IApplicationInstance appInstance)
	{
		if (appInstance != null)
			appInstance.addRTPSession(this);
		this.appInstance = appInstance;
		this.appInstanceShutdown = appInstance;
		if(appInstance != null)
			setIdleFrequency(appInstance.getRTPIdleFrequency());
	}

	public boolean isLoggedConnect()
	{
		return loggedConnect;
	}

	public void setLoggedConnect(boolean loggedConnect)
	{
		this.loggedConnect = loggedConnect;
	}

	public String getIp()
	{
		return ip;
	}

	public void setIp(String ip)
	{
		this.ip = ip;
	}

	public WMSProperties getProperties()
	{
		return properties;
	}

	public boolean isDescribe()
	{
		return isDescribe;
	}

	public void setDescribe(boolean isDescribe)
	{
		this.isDescribe = isDescribe;
	}

	public boolean isAnnounce()
	{
		return isAnnounce;
	}

	public void setAnnounce(boolean isAnnounce)
	{
		this.isAnnounce = isAnnounce;
	}

	public boolean isAnnounceOrDescribe()
	{
		return isAnnounce | isDescribe;
	}

	public RTPWriteListener getRTPWriteListener()
	{
		return rtpWriteListener;
	}

	public void addIOPerformance(IOPerformanceCounter ioPerformanceCounter)
	{
		RTPStream rtspStream = getRTSPStream();
		if (rtspStream == null)
			return;

		if (rtspStream.getStream() != null)
		{
			IOPerformanceCounter currentIOPerformance = getIOPerformanceCounter().clone();
			ioPerformanceCounter.addDifference(currentIOPerformance, totalIOPerformanceLast);
			totalIOPerformanceLast = currentIOPerformance;
		}
	}

	public void addIOPerformance2(IOPerformanceCounter ioPerformanceCounter)
	{
		RTPStream rtspStream = getRTSPStream();
		if (rtspStream == null)
			return;

		if (rtspStream.getStream() != null)
		{
			IOPerformanceCounter currentIOPerformance = getIOPerformanceCounter().clone();
			ioPerformanceCounter.addDifference(currentIOPerformance, totalIOPerformance2Last);
			totalIOPerformance2Last = currentIOPerformance;
		}
	}

	public ConnectionHolder getConnectionHolder()
	{
		return connectionHolder;
	}

	public boolean isConnected()
	{
		return isConnected;
	}

	public void setConnected(boolean isConnected)
	{
		this.isConnected = isConnected;
	}

	public RTPIdleHandler getIdleHandler()
	{
		return idleHandler;
	}

	public void setIdleHandler(RTPIdleHandler idleHandler)
	{
		this.idleHandler = idleHandler;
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

	public String getUri()
	{
		return uri;
	}

	public void setUri(String value)
	{
		this.uri = value;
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

	public void updateLoggingValues()
	{
		WMSLoggerFactory.putGlobalLogValue(Base64.subSequence("6{440?5(p7;", 1269), new Integer(Integer.parseInt(getSessionId())));
		WMSLoggerFactory.putGlobalLogValue(FileChunk.substring(-93, "`)lv"), ip);
		WMSLoggerFactory.putGlobalLogValue(Base64.subSequence("j'{~bz`", 41), "rtsp");
		WMSLoggerFactory.putGlobalLogValue(FileChunk.substring(66, ":n%56"), appInstance.getApplication().getName());
		WMSLoggerFactory.putGlobalLogValue(Base64.subSequence("#q<./ioqw", 1403), appInstance.getName());
		WMSLoggerFactory.putGlobalLogValue(FileChunk.substring(3, "{)snh{}"), getVHost().getName());

		String requestURI = getUri();
		String queryStr = getQueryStr();
		if (queryStr != null && queryStr.length() > 0)
			requestURI = requestURI + "?" + queryStr;

		String referrer = getReferrer();
		if (referrer == null)
			referrer = "";
		referrer = referrer.replace("|", FileChunk.substring(4, "!2e"));

		String serverNamePrefix = "";
		if (requestURI != null && requestURI.toLowerCase().indexOf(Base64.subSequence("<('", 6)) < 0)
		{
			serverNamePrefix = Base64.subSequence("{~x|7! ", 9) + serverIp + ":" + serverPort;
			if (!requestURI.startsWith("/"))
				serverNamePrefix = "/" + serverNamePrefix;
		}

		String streamName = null;
		RTPStream rtspStream = getRTSPStream();
		if (rtspStream != null)
			streamName = rtspStream.getStreamNameLogging();

		WMSLoggerFactory.putGlobalLogValue(FileChunk.substring(4, "w(sua"), serverNamePrefix + requestURI);
		WMSLoggerFactory.putGlobalLogValue(Base64.subSequence("{j7nnt3l4$/", 184), serverNamePrefix + this.uri);
		WMSLoggerFactory.putGlobalLogValue(Base64.subSequence(".z+,(2", -10), serverNamePrefix + requestURI);
		WMSLoggerFactory.putGlobalLogValue(Base64.subSequence("}+t}{c&\u007fykb", 5), serverNamePrefix + this.uri);

		if (streamName != null)
			WMSLoggerFactory.putGlobalLogValue(Base64.subSequence("?e:$*!(", -25), streamName);
		else
			WMSLoggerFactory.removeGlobalLogValue(Base64.subSequence("|(uiido", 4));

		if (queryStr != null)
		{
			WMSLoggerFactory.putGlobalLogValue(FileChunk.substring(85, "-{$-+3v-(;-9"), queryStr);
			WMSLoggerFactory.putGlobalLogValue(FileChunk.substring(3, "{)vhfel'zyh|v"), queryStr);
			WMSLoggerFactory.putGlobalLogValue(FileChunk.substring(3, "`w(sua${~i\u007fw"), queryStr);
		}
		else
		{
			WMSLoggerFactory.removeGlobalLogValue(FileChunk.substring(1435, "c1nkmi,svaw\u007f"));
			WMSLoggerFactory.removeGlobalLogValue(Base64.subSequence("z.wkgjm${~i\u007fw", 130));
			WMSLoggerFactory.removeGlobalLogValue(Base64.subSequence("|3l71-h72-;3", 63));
		}

		WMSLoggerFactory.putGlobalLogValue(FileChunk.substring(140, "o |jvt`aqg"), this.referrer);
		WMSLoggerFactory.putGlobalLogValue(FileChunk.substring(175, "l=davf8wp}wn"), userAgent);

		WMSLoggerFactory.putGlobalLogValue(Base64.subSequence("v+nx", 5), serverIp);
		WMSLoggerFactory.putGlobalLogValue(Base64.subSequence("i6lrlk", 26), serverPort);

		long bytesOut = 0;
		long bytesIn = 0;
		if (rtspStream != null)
		{
			bytesOut = getIOPerformanceCounter().getMessagesOutBytes();
			bytesIn = getIOPerformanceCounter().getMessagesInBytes();
		}

		WMSLoggerFactory.putGlobalLogValue(FileChunk.substring(112, "#2\u007f1-!3$"), new Long(bytesOut));
		WMSLoggerFactory.putGlobalLogValue(Base64.subSequence("&5j*0>.?", -27), new Long(bytesIn));
		WMSLoggerFactory.putGlobalLogValue(Base64.subSequence("c1ykm!5+,*", 1595), new Double((double)elapsedTime.getTime() / 1000.0));

		if (rtspStream != null)
		{
			IMediaReader mediaReader = rtspStream.getMediaReader();
			if (mediaReader != null)
			{
				WMSLoggerFactory.putGlobalLogValue(FileChunk.substring(178, "j>r|zr5w{vy"), mediaReader.getPath());
				WMSLoggerFactory.putGlobalLogValue(FileChunk.substring(-14, "*~2<:2u<\"/"), mediaReader.getMediaExtension());
				WMSLoggerFactory.putGlobalLogValue(Base64.subSequence("y/emic*{`pn", 33), new Long(mediaReader.getLength()));
				WMSLoggerFactory.putGlobalLogValue(FileChunk.substring(5, "}+aaeo&`h`hdy"), new Double((double)mediaReader.getDuration() / 1000.0));
				WMSLoggerFactory.putGlobalLogValue(FileChunk.substring(115, "+y&&8+"), new Long(rtspStream.getVODLastTimeTC()));
			}
		}

	}

	public void clearLoggingValues()
	{
		WMSLoggerFactory.removeGlobalLogValue(Base64.subSequence("k$igeh`{=xv", 136));
		WMSLoggerFactory.removeGlobalLogValue(Base64.subSequence("d%`z", 2695));
		WMSLoggerFactory.removeGlobalLogValue(FileChunk.substring(-82, "m\"`c}g{"));
		WMSLoggerFactory.removeGlobalLogValue(FileChunk.substring(2193, "i?rde"));
		WMSLoggerFactory.removeGlobalLogValue(Base64.subSequence("{)dvwagy\u007f", 3));
		WMSLoggerFactory.removeGlobalLogValue(Base64.subSequence("{)snh{}", 3));
		WMSLoggerFactory.removeGlobalLogValue(Base64.subSequence("v+rz`", 5));
		WMSLoggerFactory.removeGlobalLogValue(Base64.subSequence("xo0kmi,qwah", 27));
		WMSLoggerFactory.removeGlobalLogValue(FileChunk.substring(-48, "3\"\u007f&&<{&-<(\""));
		WMSLoggerFactory.removeGlobalLogValue(Base64.subSequence("5z*<<>./;-", 118));
		WMSLoggerFactory.removeGlobalLogValue(FileChunk.substring(5, "f+r{lx&mjkad"));
		WMSLoggerFactory.removeGlobalLogValue(Base64.subSequence("8a$>", 1131));
		WMSLoggerFactory.removeGlobalLogValue(Base64.subSequence(" y%9%,", -13));
		WMSLoggerFactory.removeGlobalLogValue(Base64.subSequence("-{115?v2<3:", 117));
		WMSLoggerFactory.removeGlobalLogValue(FileChunk.substring(135, "\u007f%ocgi kwd"));
		WMSLoggerFactory.removeGlobalLogValue(Base64.subSequence("/u?379p-6:$", 87));
		WMSLoggerFactory.removeGlobalLogValue(Base64.subSequence("(|4:80{;=7=/4", 208));
		WMSLoggerFactory.removeGlobalLogValue(FileChunk.substring(207, "<3|0* 0%"));
		WMSLoggerFactory.removeGlobalLogValue(FileChunk.substring(585, "*9f.4:*#"));
		WMSLoggerFactory.removeGlobalLogValue(FileChunk.substring(1517, "5c< >!"));
		WMSLoggerFactory.removeGlobalLogValue(FileChunk.substring(-4, "$p-*rh"));
		WMSLoggerFactory.removeGlobalLogValue(Base64.subSequence("&rstpj)vrbe", 126));
		WMSLoggerFactory.removeGlobalLogValue(FileChunk.substring(3, "{)vhfel"));
		WMSLoggerFactory.removeGlobalLogValue(FileChunk.substring(112, "(|!&&<{&-<(\""));
		WMSLoggerFactory.removeGlobalLogValue(FileChunk.substring(-30, ":n7+'*-d;>)?7"));
	}

	public void addActionListener(IRTSPActionNotify actionNotify)
	{
		synchronized (actionListeners)
		{
			this.actionListeners.add(actionNotify);
		}
	}

	public void removeActionListener(IRTSPActionNotify actionNotify)
	{
		synchronized (actionListeners)
		{
			this.actionListeners.remove(actionNotify);
		}
	}

	private final List<IRTSPActionNotify> copyActionListeners()
	{
		List<IRTSPActionNotify> actionListeners2 = null;
		synchronized (actionListeners)
		{
			if (actionListeners.size() > 0)
			{
				actionListeners2 = new ArrayList<IRTSPActionNotify>();
				actionListeners2.addAll(actionListeners);
			}
		}

		return actionListeners2;
	}

	public void onDescribe(RTSPRequestMessage request, RTSPResponseMessages responseMessages)
	{
		List<IRTSPActionNotify> actionListeners2 = copyActionListeners();
		if (actionListeners2 != null)
		{
			for (IRTSPActionNotify listener : actionListeners2)
				listener.onDescribe(this, request, responseMessages);
		}
	}

	public void onAnnounce(RTSPRequestMessage request, RTSPResponseMessages responseMessages)
	{
		List<IRTSPActionNotify> actionListeners2 = copyActionListeners();
		if (actionListeners2 != null)
		{
			for (IRTSPActionNotify listener : actionListeners2)
				listener.onAnnounce(this, request, responseMessages);
		}
	}

	public void onGetParameter(RTSPRequestMessage request, RTSPResponseMessages responseMessages)
	{
		List<IRTSPActionNotify> actionListeners2 = copyActionListeners();
		if (actionListeners2 != null)
		{
			for (IRTSPActionNotify listener : actionListeners2)
				listener.onGetParameter(this, request, responseMessages);
		}
	}

	public void onSetParameter(RTSPRequestMessage request, RTSPResponseMessages responseMessages)
	{
		List<IRTSPActionNotify> actionListeners2 = copyActionListeners();
		if (actionListeners2 != null)
		{
			for (IRTSPActionNotify listener : actionListeners2)
				listener.onSetParameter(this, request, responseMessages);
		}
	}

	public void onOptions(RTSPRequestMessage request, RTSPResponseMessages responseMessages)
	{
		List<IRTSPActionNotify> actionListeners2 = copyActionListeners();
		if (actionListeners2 != null)
		{
			for (IRTSPActionNotify listener : actionListeners2)
				listener.onOptions(this, request, responseMessages);
		}
	}

	public void onPause(RTSPRequestMessage request, RTSPResponseMessages responseMessages)
	{
		List<IRTSPActionNotify> actionListeners2 = copyActionListeners();
		if (actionListeners2 != null)
		{
			for (IRTSPActionNotify listener : actionListeners2)
				listener.onPause(this, request, responseMessages);
		}
	}

	public void onPlay(RTSPRequestMessage request, RTSPResponseMessages responseMessages)
	{
		List<IRTSPActionNotify> actionListeners2 = copyActionListeners();
		if (actionListeners2 != null)
		{
			for (IRTSPActionNotify listener : actionListeners2)
				listener.onPlay(this, request, responseMessages);
		}
	}

	public void onRecord(RTSPRequestMessage request, RTSPResponseMessages responseMessages)
	{
		List<IRTSPActionNotify> actionListeners2 = copyActionListeners();
		if (actionListeners2 != null)
		{
			for (IRTSPActionNotify listener : actionListeners2)
				listener.onRecord(this, request, responseMessages);
		}
	}

	public void onRedirect(RTSPRequestMessage request, RTSPResponseMessages responseMessages)
	{
		List<IRTSPActionNotify> actionListeners2 = copyActionListeners();
		if (actionListeners2 != null)
		{
			for (IRTSPActionNotify listener : actionListeners2)
				listener.onRedirect(this, request, responseMessages);
		}
	}

	public void onSetup(RTSPRequestMessage request, RTSPResponseMessages responseMessages)
	{
		List<IRTSPActionNotify> actionListeners2 = copyActionListeners();
		if (actionListeners2 != null)
		{
			for (IRTSPActionNotify listener : actionListeners2)
				listener.onSetup(this, request, responseMessages);
		}
	}
	

	public void onTeardown(RTSPRequestMessage request, RTSPResponseMessages responseMessages)
	{
		List<IRTSPActionNotify> actionListeners2 = copyActionListeners();
		if (actionListeners2 != null)
		{
			for (IRTSPActionNotify listener : actionListeners2)
				listener.onTeardown(this, request, responseMessages);
		}
	}

	public int getIdleFrequency()
	{
		return idleFrequency;
	}

	public void setIdleFrequency(int value)
	{
		this.idleFrequency = value;
	}

	public boolean isDebugRTSPSession()
	{
		return debugRTSPSession;
	}

	public void setDebugRTSPSession(boolean debugRTSPSession)
	{
		this.debugRTSPSession = debugRTSPSession;
	}

	public String getRTSPTunnelingSessionId()
	{
		return rtspTunnelingSessionId;
	}

	public void setRTSPTunnelingSessionId(String rtspTunnelingSessionId)
	{
		this.rtspTunnelingSessionId = rtspTunnelingSessionId;
	}

	public double getRTSPPlayRangeStart()
	{
		return rtspPlayRangeStart;
	}

	public void setRTSPPlayRangeStart(double rtspPlayRangeStart)
	{
		this.rtspPlayRangeStart = rtspPlayRangeStart;
	}

	public double getRTSPPlayRangeStop()
	{
		return rtspPlayRangeStop;
	}

	public void setRTSPPlayRangeStop(double rtspPlayRangeStop)
	{
		this.rtspPlayRangeStop = rtspPlayRangeStop;
	}

	public String getCookieStr()
	{
		return cookieStr;
	}

	public void setCookieStr(String cookieStr)
	{
		this.cookieStr = cookieStr;
	}

	public IOPerformanceCounter getIOPerformanceCounter()
	{
		return ioPerformanceCounter;
	}
	
	public void setIOPerformanceCounter(IOPerformanceCounter ioPerformanceCounter)
	{
		this.ioPerformanceCounter = ioPerformanceCounter;
	}

	public boolean isShutdownClient()
	{
		return shutdownClient;
	}

	public void setShutdownClient(boolean shutdownClient)
	{
		this.shutdownClient = shutdownClient;
	}

	public RTPPacketizerItem getAudioPacketizerItem(RTPContext context, IApplicationInstance appInstance, int rtpPayloadType)
	{
		RTPPacketizerItem packetizerItem = null;
		if (packetizerItem == null)
			packetizerItem = (audioPacketizers != null) ? audioPacketizers.get(new Integer(rtpPayloadType)) : null;
		if (packetizerItem == null)
			packetizerItem = context.getAudioPacketizerItem(appInstance, rtpPayloadType);
		return packetizerItem;
	}

	public RTPPacketizerItem getVideoPacketizerItem(RTPContext context, IApplicationInstance appInstance, int rtpPayloadType)
	{
		RTPPacketizerItem packetizerItem = null;
		if (packetizerItem == null)
			packetizerItem = (videoPacketizers != null) ? videoPacketizers.get(new Integer(rtpPayloadType)) : null;
		if (packetizerItem == null)
			packetizerItem = context.getVideoPacketizerItem(appInstance, rtpPayloadType);
		return packetizerItem;
	}

	public RTPPacketizerItem getStreamPacketizerItem(RTPContext context, IApplicationInstance appInstance, int rtpPayloadType)
	{
		RTPPacketizerItem packetizerItem = null;
		if (packetizerItem == null)
			packetizerItem = (streamPacketizers != null) ? streamPacketizers.get(new Integer(rtpPayloadType)) : null;
		if (packetizerItem == null)
			packetizerItem = context.getStreamPacketizerItem(appInstance, rtpPayloadType);
		return packetizerItem;
	}

	public void putAudioPacketizerItem(int rtpClockRate, String packetizerName)
	{
		if (audioPacketizers == null)
			audioPacketizers = new HashMap<Integer, RTPPacketizerItem>();
		audioPacketizers.put(new Integer(rtpClockRate), new RTPPacketizerItem(packetizerName));
	}

	public void putVideoPacketizerItem(int rtpClockRate, String packetizerName)
	{
		if (videoPacketizers == null)
			videoPacketizers = new HashMap<Integer, RTPPacketizerItem>();
		videoPacketizers.put(new Integer(rtpClockRate), new RTPPacketizerItem(packetizerName));
	}

	public void putStreamPacketizerItem(int rtpClockRate, String packetizerName)
	{
		if (streamPacketizers == null)
			streamPacketizers = new HashMap<Integer, RTPPacketizerItem>();
		streamPacketizers.put(new Integer(rtpClockRate), new RTPPacketizerItem(packetizerName));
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

	public void redirectSession(String redirectSessionURL)
	{
		this.redirectSession = true;
		this.redirectSessionURL = redirectSessionURL;
	}

	public void redirectSession(String redirectSessionURL, int redirectSessionCode)
	{
		this.redirectSession = true;
		this.redirectSessionURL = redirectSessionURL;
		this.redirectSessionCode = redirectSessionCode;
	}
	
	public String getRedirectSessionMessage()
	{
		return redirectSessionMessage;
	}

	public void setRedirectSessionMessage(String redirectSessionMessage)
	{
		this.redirectSessionMessage = redirectSessionMessage;
	}
}
