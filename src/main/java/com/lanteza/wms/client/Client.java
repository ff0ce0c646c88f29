/*
 * Represents one connected session on a virtual host, holding its connection state, request queue,
 * streams, shared objects and outgoing response queue. Raw request buffers enter through
 * addRequestData under the ClientWorker's monitor, which also starts that worker on the vhost
 * thread pool when it is idle; the worker then drains them in order with getNextRequestData.
 * Outgoing calls, pings and the disconnect marker are queued as ResponseFunction objects on
 * respFunctions rather than written to the socket here. Each play stream owns a triple of response
 * AMFObj slots, starting at index 5 of respAMFObjs, that is found through streamRespIndexMap.
 * shutdownClientInternal stops the worker first, then releases media caster subscriptions, the RTP
 * stream, open streams and shared objects before detaching from the application and the I/O
 * session.
 */
package com.lanteza.wms.client;

import com.lanteza.io.FileChunk;
import com.lanteza.util.AMFUtils;
import com.lanteza.util.Base64;
import com.lanteza.util.ElapsedTimer;
import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.util.NoMBean;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.MediaCasterItem;
import com.lanteza.wms.mediacaster.MediaCasterStreamItem;
import com.lanteza.wms.mediacaster.MediaCasterStreamMap;
import com.lanteza.wms.module.IModuleCallResult;
import com.lanteza.wms.module.IModulePingResult;
import com.lanteza.wms.module.ModuleCore;
import com.lanteza.wms.request.IRTMPEncrypt;
import com.lanteza.wms.request.RequestData;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.request.RequestRTMPTHolder;
import com.lanteza.wms.response.ResponseFunction;
import com.lanteza.wms.response.ResponseFunctions;
import com.lanteza.wms.response.ResponseStreams;
import com.lanteza.wms.rtp.model.RTPRequestStatus;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.sharedobject.ISharedObject;
import com.lanteza.wms.sharedobject.SharedObject;
import com.lanteza.wms.stream.FastPlaySettings;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamPlay;
import com.lanteza.wms.stream.MediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.mediacaster.MediaStreamMediaCasterUtils;
import com.lanteza.wms.vhost.HostPort;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.StreamItem;
import com.lanteza.wms.vhost.ThreadPool;
import com.lanteza.wms.vhost.VHostWorkerThread;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IdleStatus;
import org.apache.mina.common.IoSession;
import org.apache.mina.common.support.BaseIoSession;

public class Client implements IClient
{
	// Constants to control data flow
	public final static int CONFIRM_BYTESRECEIVED = 625500;												// Number of bytes read before confirming the bytes received
	/**
	 * Fallback for getValidationFrequency, used only when neither an application instance nor a
	 * vhost is set.
	 */
	public final static int VALIDATIONFREQUENCY = 8000;
	/**
	 * Fallbacks for the pending-byte and buffer-time limit getters below, used only when neither
	 * an application instance nor a vhost is set.
	 */
	public final static int MAXIMUMPENDINGWRITEBYTES = 0;
	public final static int MAXIMUMPENDINGREADBYTES = 524288;
	public final static int MAXIMUMSETBUFFERTIME = 0;

	public static final int SMALLCHUNKSIZE = 512;
	public static final int LARGECHUNKSIZE = 4096;
	
	/**
	 * Value returned by getFlashVer and parsed by testFlashVersion and isFlashMediaLiveEncoder.
	 */
	private String flashVer = FileChunk.substring(85 - 2, "");
	/**
	 * Counter handed out by incResponseIndex, which returns the value from before the increment.
	 */
	private int responseIndex = 0;
	private int lastRequestType = 0;
	/**
	 * Guarded by its own monitor in addPlayStreams, removePlayStreams and getPlayResponse, so that
	 * list changes and response-slot changes stay in step.
	 */
	private List<IMediaStream> playStreams = new ArrayList<IMediaStream>();
	/**
	 * getStreamSendDirectMessages iterates this list while holding the list's monitor.
	 */
	private List<IMediaStream> publishStreams = new ArrayList<IMediaStream>();
	/**
	 * sendLock guards sendingData, which acts as a try-acquire flag: canSendData claims it and
	 * doneSendData releases it.
	 */
	private Object sendLock = new Object();
	private boolean sendingData = false;
	private IVHost vHost = null;
	/**
	 * Starts true; rejectConnection and redirectConnection clear it, and acceptConnection sets it
	 * again.
	 */
	private boolean acceptConnection = true;
	private AMFData acceptConnectionObj = null;
	private AMFDataObj acceptConnectionExObj = null;
	private boolean acceptConnectionRedirected = false;
	private String acceptConnectionDescription = null;
	private Map<String, AMFData> acceptConnectionAttributes = new HashMap<String, AMFData>();
	private String streamType = Base64.subSequence("", 1105 / 183);
	private String ip = Base64.subSequence("", 547 / 118);
	private long connectTime = 0L;
	private long pingRoundTripTime = 0L;
	private int h264CapableState = 0;														// 0 = not tested, -1 = not capable, 1 = capable
	private int flashVersion90115State = 0;														// 0 = not tested, -1 = not capable, 1 = capable
	private int flashVersion10State = 0;														// 0 = not tested, -1 = not capable, 1 = capable
	private int flashMediaLiveEncoderState = 0;													// 0 = not tested, -1 = not capable, 1 = capable
	private int liveRepeaterState = 0;														// 0 = not tested, -1 = not capable, 1 = capable
	private int handshake;
	private int debugDumpData = 0;
	/**
	 * Private copy of bytes that were kept back from a read, together with a count stored
	 * alongside it; clearLeftOverData resets both.
	 */
	private byte[] leftOverData = null;
	private int leftOverMissing = 0;
	/**
	 * Pre-filled by the constructor with five null entries, indices 0 to 4.
	 */
	private List<AMFObj> reqAMFObjs = new ArrayList<AMFObj>();
	/**
	 * Starting receive chunk size; setReceiveChunkSize replaces it.
	 */
	private int receiveChunkSize = 128;
	private int sendChunkSize = SMALLCHUNKSIZE;
	/**
	 * Keyed by response index; setPartialFunctions merges into this map instead of replacing it.
	 */
	private Map<Integer, RequestFunction> partialFunctions = new HashMap<Integer, RequestFunction>();
	private ResponseFunctions respFunctions = new ResponseFunctions();
	private ResponseStreams respStreams = new ResponseStreams();
	/**
	 * Indices 0 to 4 are fixed, and only 3 and 4 are filled by the constructor. From index 5 on,
	 * each play stream takes three consecutive entries: data at the base index, audio at base+1
	 * and video at base+2.
	 */
	private List<AMFObj> respAMFObjs = new ArrayList<AMFObj>();
	/**
	 * Maps a play stream to the base index of its triple in respAMFObjs.
	 */
	private Map<IMediaStream, Integer> streamRespIndexMap = new HashMap<IMediaStream, Integer>();
	/**
	 * Built with encoding 0; setObjectEncoding keeps it in step with the client's encoding.
	 */
	private AMFObj controlAMFObj = new AMFObj(5, 0);
	private byte lastHandshakeByte = 0x00;
	/**
	 * totalIOCounter holds the running totals. The two last snapshots let addIOPerformance and
	 * addIOPerformance2 each add only the change since their own previous call.
	 */
	private IOPerformanceCounter totalIOCounter = new IOPerformanceCounter();
	private IOPerformanceCounter lastTotalIOCounter = null;
	private IOPerformanceCounter lastTotalIOCounter2 = null;
	private IOPerformanceCounter mediaIOCounter = new IOPerformanceCounter();
	/**
	 * Byte threshold that starts at CONFIRM_BYTESRECEIVED and moves up by that amount on each
	 * incrementNextConfirmBytesReceived, giving 625500, then 1251000, then 1876500.
	 */
	private long nextConfirmBytesReceived = CONFIRM_BYTESRECEIVED;
	private IApplicationInstance appInstance = null;
	/**
	 * Time of the last activity in milliseconds, read and written only under touchLock.
	 */
	private long lastTouch = 0;
	private Object touchLock = new Object();
	private boolean connected = false;
	/**
	 * FIFO of pending request buffers; every access holds the clientWorker monitor.
	 */
	private List<RequestData> requestData = null;
	private ClientWorker clientWorker = null;
	private int clientId = -1;
	private WMSProperties properties = new WMSProperties();
	private int lastStreamId = 0;
	private ClientCallResults callResults = new ClientCallResults();	
	private ClientPingResults pingResults = new ClientPingResults();
	private List<ISharedObject> sharedObjects = new ArrayList<ISharedObject>();													
	private List<IMediaStream> registeredStreams = new ArrayList<IMediaStream>();	
	private FastPlaySettings fastPlaySettings = null;
	private boolean validatingConnection = false;												
	private long lastValidateTime = 0L;
	private boolean shutdownClient = false;
	private ConnectionHolder connectionHolder = new ConnectionHolder(this);
	private ElapsedTimer elapsedTimer = new ElapsedTimer();
	private int bufferTime = 0;
	private String queryStr = "";
	private String referrer = "";
	private String pageUrl = "";
	private String uri = "";
	private int protocol = 1;
	private boolean ssl = false;
	private boolean encrypted = false;
	private HostPort serverHostPort = null;
	/**
	 * Read and written only under immediateIdleLock.
	 */
	private boolean immediateIdle = false;
	private Object immediateIdleLock = new Object();
	private IoSession ioSession = null;
	/**
	 * Overwritten in the constructor and in reparentClient with the vhost's client idle frequency.
	 */
	private int idleFrequency = 500;
	private String streamVideoSampleAccess = "";
	private String streamAudioSampleAccess = "";
	private String streamReadAccess = "";
	private String streamWriteAccess = "";
	private String sharedObjectReadAccess = "";
	private String sharedObjectWriteAccess = "";
	private ClientWriteListener writeListener = new ClientWriteListener(this);	
	private long timebase = 0L;
	/**
	 * Any nonzero value makes isWaitingForIO return true.
	 */
	private int waitingForIOCount = 0;	
	private String repeaterOriginUrl = null;
	private int objectEncoding = 0;
	/**
	 * Held in an AtomicReference so that getRTPStream and setRTPStream see the latest value across
	 * threads without a lock.
	 */
	private AtomicReference<RTPStream> rtpStream = new AtomicReference<RTPStream>(null);
	private IRTMPEncrypt rtmpEncryptHandlerIn = null;
	private IRTMPEncrypt rtmpEncryptHandlerOut = null;
	/**
	 * -1 until setLastPingWriteId stores an id.
	 */
	private long lastPingWriteId = -1L;
	private String liveStreamPacketizerList = null;
	private String liveStreamTranscoderList = null;
	private int liveRepeaterCapabilities = 0;
	private Object fcSubscribeLock = new Object();
	/**
	 * Created on first successful subscribe and accessed only under fcSubscribeLock; keyed by the
	 * stream name after any media caster name mapping.
	 */
	private Map<String, FCSubscribeHolder> fcSubscribeHolders = null;
	private Map<Long, IMediaStream> streamCache = new HashMap<Long, IMediaStream>();
	private boolean validateFMLEConnections = false;
	private long lastReqChunkCounter = 0L;
	private Object requestLock = new Object();
	/**
	 * Created lazily by getRequestPending; requestRTMPTSequence starts at 1.
	 */
	private Map<Long, RequestRTMPTHolder> requestPending = null;
	private long requestRTMPTSequence = 1;
	
	/**
	 * Per-stream-name subscription record. refCount goes up on each successful fcSubscribe and
	 * down on each fcUnSubscribe, and items holds the acquired media caster stream items, released
	 * oldest first.
	 */
	class FCSubscribeHolder
	{
		String streamName = null;
		String mediaCasterName = null;
		int refCount = 0;
		List<MediaCasterStreamItem> items = new ArrayList<MediaCasterStreamItem>();
	}
	
	/**
	 * Each client gets its own ClientWorker bound to this instance. The loop adds five null
	 * entries (indices 0 through 4) to both the request and the response AMF lists, and only
	 * response slots 3 and 4 are then filled, with objectEncoding still 0. Per-stream response
	 * triples therefore begin at index 5.
	 */
	public Client(IVHost vHost, int clientId)
	{
		this.vHost = vHost;
		this.clientId = clientId;

		this.requestData = new ArrayList<RequestData>();
		this.clientWorker = new ClientWorker(vHost, this);

		this.connectTime = System.currentTimeMillis();
		
		this.idleFrequency = vHost.getClientIdleFrequency();
		
		this.connectionHolder.setConnectionType(0);

		for (int i=0; i<=4; i++)
		{
			this.respAMFObjs.add(null);
			this.reqAMFObjs.add(null);
		}
		
		this.respAMFObjs.set(3, new AMFObj(3, this.objectEncoding));
		this.respAMFObjs.set(4, new AMFObj(4, this.objectEncoding));
		
	}
	
	/**
	 * Switches the client to another vhost. Later worker submissions in addRequestData use the new
	 * vhost's thread pool, and the idle frequency is read again from that vhost.
	 */
	public void reparentClient(IVHost vhost)
	{
		this.vHost = vhost;
		
		this.idleFrequency = vHost.getClientIdleFrequency();
	}
	
	/**
	 * Stores the instance before the cast, so a non-ApplicationInstance implementation throws
	 * ClassCastException only after appInstance has already been assigned.
	 */
	@NoMBean
	public void init(IApplicationInstance appInstance)
	{
		this.appInstance = appInstance;
	    ((ApplicationInstance)appInstance).initClient(this);
	}
	
	public int getClientId()
	{
		return clientId;
	}
	
	/**
	 * Waits for the worker to finish. A worker flagged running but with no thread attached has not
	 * started yet on the pool, so clearing its flag is enough. Otherwise the method polls every
	 * 100 ms. After more than 100 polls, about ten seconds, it logs the worker thread's stack and
	 * interrupts it, or logs that no thread exists, and then stops waiting either way.
	 */
	private final void stopClientWorker()
	{
		if (clientWorker == null)
			return;
		
		synchronized(clientWorker)
		{
			boolean clientWorkersRunning = clientWorker.isRunning();
			Thread clientWorkerThread = clientWorker.getThread();
			
			// Checked under the worker monitor so that the flag and the thread are read together.
			if (clientWorkersRunning && clientWorkerThread == null)
			{
				// Time for the workers to stop (request and response)
				WMSLoggerFactory.getLogger(Client.class).debug(FileChunk.substring(511 / 90, "") + getClientId());
				clientWorker.setRunning(false);
				return;
			}
		}
									
		int maxCount = 100;
		int count = 0;
		while(clientWorker.isRunning())
		{
			try
			{
				Thread.currentThread();
				Thread.sleep(100);
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(Client.class).error(Base64.subSequence("", 841 / 158) + e.toString());
			}
			
			count++;
			// The loop keeps sleeping until count passes maxCount; only then does it fall through
			// to the timeout handling below.
			if (count <= maxCount)
				continue;

			Thread clientWorkerThread = clientWorker.getThread();
			if (clientWorkerThread != null)
			{
				WMSLoggerFactory.getLogger(Client.class).debug(FileChunk.substring(15 * 9, "") + getClientId());
		
				StackTraceElement trace[] = clientWorkerThread.getStackTrace();
				if (trace != null)
				{
					for(int i=0; i < trace.length; i++)
						WMSLoggerFactory.getLogger(Client.class).debug(Base64.subSequence("", 19 - 13) + trace[i].getClassName() + "" + trace[i].getMethodName() + FileChunk.substring(21 + 5, "") + trace[i].getLineNumber());
				}
				
				try 
				{ 
					clientWorkerThread.interrupt(); 
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(Client.class).error(FileChunk.substring(-24 + 58, "") + e.toString());
				}
			}
			else
				WMSLoggerFactory.getLogger(Client.class).debug(Base64.subSequence("", 122 - 99) + getClientId());
			
			break;
		}
		
	}

	/**
	 * Reads the queue size under the same monitor that addRequestData and getNextRequestData use.
	 */
	@NoMBean
	public int getRequestDataSize()
	{
		synchronized(clientWorker)
		{
			return requestData.size();
		}
	}
	
	/**
	 * The buffer is queued and the running flag is checked in one synchronized block. The flag is
	 * set before the worker is handed to the pool, so concurrent adds submit the worker only once
	 * until it clears the flag again, and buffers keep their arrival order.
	 */
	@NoMBean
	public void addRequestData(ByteBuffer requestBytes, int requestLength, int requestSrc, List overrideFunctions)
	{
		synchronized(clientWorker)
		{
			requestData.add(new RequestData(requestBytes, requestLength, requestSrc, overrideFunctions));
			
			if (!clientWorker.isRunning())
			{
				ThreadPool tp = vHost.getThreadPool();
				clientWorker.setRunning(true);
				tp.execute(clientWorker);
			}
		}
	}

	/**
	 * Removes and returns the oldest queued buffer, or null when the queue is empty.
	 */
	@NoMBean
	public RequestData getNextRequestData()
	{
		RequestData rd = null;
		synchronized(clientWorker)
		{
			if (requestData.size() > 0)
			{
				rd = requestData.remove(0);
			}
		}
		return rd;
	}
   
	@NoMBean
	public List getRespAMFObjs()
	{
		return respAMFObjs;
	}

	/**
	 * Returns the base index of the stream's response triple, or -1 when the stream has no slot.
	 */
	@NoMBean
	public int getRespAFMIndex(IMediaStream ms)
	{
		int respAFMIndex = -1;
		try
		{
			Integer intRespAFMIndex = streamRespIndexMap.get(ms);
			if (intRespAFMIndex != null)
				respAFMIndex = intRespAFMIndex.intValue();
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(Client.class).error(Base64.subSequence("", 15 * 45) + e.toString());
		}
		return respAFMIndex;
	}

	/**
	 * The audio object sits one past the stream's base index. For the first stream, whose base is
	 * 5, that is slot 6.
	 */
	@NoMBean
	public AMFObj getRespAMFAudioObj(IMediaStream ms)
	{
		AMFObj audioRespObj = null;
		try
		{
			int respAFMIndex = getRespAFMIndex(ms);
			if (respAFMIndex >= 0)
				audioRespObj = (AMFObj) respAMFObjs.get(respAFMIndex + 1); 
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(Client.class).error(Base64.subSequence("", 896 / 155) + e.toString());
		}
		return audioRespObj;
	}
	
	/**
	 * The video object sits two past the base index. For base 5 that is slot 7.
	 */
	@NoMBean
	public AMFObj getRespAMFVideoObj(IMediaStream ms)
	{
		AMFObj videoRespObj = null;
		try
		{
			int respAFMIndex = getRespAFMIndex(ms);
			if (respAFMIndex >= 0)
				videoRespObj = (AMFObj) respAMFObjs.get(respAFMIndex + 2); 
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(Client.class).error(FileChunk.substring(115 - 62, "") + e.toString());
		}
		return videoRespObj;
	}

	/**
	 * The data object sits at the base index itself.
	 */
	@NoMBean
	public AMFObj getRespAMFDataObj(IMediaStream ms)
	{
		AMFObj dataRespObj = null;
		try
		{
			int respAFMIndex = getRespAFMIndex(ms);
			if (respAFMIndex >= 0)
				dataRespObj = (AMFObj) respAMFObjs.get(respAFMIndex); 
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(Client.class).error(Base64.subSequence("", 18 + 121) + e.toString());
		}
		return dataRespObj;
	}
	
	public String getFlashVer()
	{
		return flashVer;
	}

	public void setFlashVer(String flashVer)
	{
		this.flashVer = flashVer;
	}

	@NoMBean
	public int getHandshake()
	{
		return handshake;
	}
	
	@NoMBean
	public void setHandshake(int handshake)
	{
		this.handshake = handshake;
	}
	
	@NoMBean
	public ResponseFunctions getRespFunctions()
	{
		return respFunctions;
	}
	
	@NoMBean
	public void setRespFunctions(ResponseFunctions respFunctions)
	{
		this.respFunctions = respFunctions;
	}

	@NoMBean
	public int getDebugDumpData()
	{
		return debugDumpData;
	}
	
	@NoMBean
	public void setDebugDumpData(int debugDumpData)
	{
		this.debugDumpData = debugDumpData;
	}
	
	@NoMBean
	public byte getLastHandshakeByte()
	{
		return lastHandshakeByte;
	}

	@NoMBean
	public void setLastHandshakeByte(byte lastHandshakeByte)
	{
		this.lastHandshakeByte = lastHandshakeByte;
	}

	@NoMBean
	public int getResponseIndex()
	{
		return responseIndex;
	}

	@NoMBean
	public int incResponseIndex()
	{
		int idx = responseIndex;
		responseIndex++;
		return idx;
	}

	@NoMBean
	public void resetResponseIndex()
	{
		responseIndex = 0;
	}

	@NoMBean
	public void setResponseIndex(int responseIndex)
	{
		this.responseIndex = responseIndex;
	}
	
	@NoMBean
	public int getLastRequestType()
	{
		return lastRequestType;
	}

	@NoMBean
	public void setLastRequestType(int lastRequestType)
	{
		this.lastRequestType = lastRequestType;
	}
	
	/**
	 * Clones the running totals and adds the difference from the previous snapshot to perf, so
	 * repeated calls add only new traffic. The returned counter is the live totals object, not the
	 * clone.
	 */
	@NoMBean
	public IOPerformanceCounter addIOPerformance(IOPerformanceCounter perf)
	{
		IOPerformanceCounter totalIOCounter2 = totalIOCounter.clone();
		perf.addDifference(totalIOCounter2, lastTotalIOCounter);
		lastTotalIOCounter = totalIOCounter2;
		return totalIOCounter;
	}

	/**
	 * Same as addIOPerformance, but keeps its own snapshot so the two callers do not consume each
	 * other's differences.
	 */
	@NoMBean
	public IOPerformanceCounter addIOPerformance2(IOPerformanceCounter perf)
	{
		IOPerformanceCounter totalIOCounter2 = totalIOCounter.clone();
		perf.addDifference(totalIOCounter2, lastTotalIOCounter2);
		lastTotalIOCounter2 = totalIOCounter2;
		return totalIOCounter;
	}

	public long getTotalInBytes()
	{
		return totalIOCounter.getMessagesInBytes();
	}
	
	@NoMBean
	public IOPerformanceCounter getTotalIOPerformanceCounter()
	{
		return totalIOCounter;
	}


	@NoMBean
	public IOPerformanceCounter getMediaIOPerformanceCounter()
	{
		return mediaIOCounter;
	}

	@NoMBean
	public long incrementTotalInBytes(long len)
	{
		return totalIOCounter.incrementMessagesIn(len);
	}

	@NoMBean
	public long incrementTotalOutBytes(long len)
	{
		return totalIOCounter.incrementMessagesOut(len);
	}

	@NoMBean
	public long incrementMediaOutBytes(long len, long start)
	{
		return mediaIOCounter.incrementMessagesOut(len, start);
	}

	@NoMBean
	public long incrementMediaLossBytes(long len, long loss)
	{
		return mediaIOCounter.incrementMessagesLoss(len, loss);
	}

	@NoMBean
	public long incrementTotalLossBytes(long len, long loss)
	{
		return totalIOCounter.incrementMessagesLoss(len, loss);
	}

	@NoMBean
	public long incrementMediaInBytes(long len)
	{
		return mediaIOCounter.incrementMessagesIn(len);
	}

	@NoMBean
	public long getNextConfirmBytesReceived()
	{
		return nextConfirmBytesReceived;
	}

	@NoMBean
	public void setNextConfirmBytesReceived(long nextConfirmBytesReceived)
	{
		this.nextConfirmBytesReceived = nextConfirmBytesReceived;
	}

	/**
	 * Advances the threshold by one CONFIRM_BYTESRECEIVED step and returns the new value.
	 */
	@NoMBean
	public long incrementNextConfirmBytesReceived()
	{
		nextConfirmBytesReceived += CONFIRM_BYTESRECEIVED;
		return nextConfirmBytesReceived;
	}

	@NoMBean
	public IApplicationInstance getAppInstance()
	{
		return appInstance;
	}

	@NoMBean
	public IApplication getApplication()
	{
		return appInstance.getApplication();
	}

	@NoMBean
	public void setAppInstance(IApplicationInstance appInstance)
	{
		this.appInstance = appInstance;
	}
	
	/**
	 * Gives a stream a response triple, first reusing any triple freed by removeStreamRespIndex.
	 * The scan checks base indices 5, 8, 11 and so on up to size-3 for a null base entry. If none
	 * is found, i ends on the first base past the end and three entries are appended. With size 5
	 * the loop does not run, i stays 5 and the list grows to 8. With size 8 and slot 5 taken, i
	 * becomes 8 and the list grows to 11. A stream that already has a slot is left unchanged.
	 */
	private final void addStreamRespIndex(IMediaStream ms)
	{
		if(streamRespIndexMap.containsKey(ms))
			return;

		boolean bFoundSlot = false;
		
		int i;
		for(i=5; i<=(respAMFObjs.size()-3); i+=3)
		{
			if (respAMFObjs.get(i) == null)
			{
				bFoundSlot = true;
				break;
			}
		}
		
		if (!bFoundSlot)
		{
			respAMFObjs.add(null);
			respAMFObjs.add(null);
			respAMFObjs.add(null);
		}
		// Mapped before the objects are created. Each AMFObj receives its own list index and the
		// client's current object encoding.
		streamRespIndexMap.put(ms, new Integer(i));
		// initialize AMF Data objects for responses
		respAMFObjs.set(i, new AMFObj(i, objectEncoding));
		respAMFObjs.set(i+1, new AMFObj(i+1, objectEncoding));
		respAMFObjs.set(i+2, new AMFObj(i+2, objectEncoding));
	}

	/**
	 * Nulls the stream's triple so that addStreamRespIndex can reuse it; the list itself never
	 * shrinks. A stream without a slot is simply removed from the map.
	 */
	private final void removeStreamRespIndex(IMediaStream ms)
	{
		try
		{
			int respAFMIndex = getRespAFMIndex(ms);
			if (respAFMIndex >= 0)
			{
				respAMFObjs.set(respAFMIndex, null); 
				respAMFObjs.set(respAFMIndex + 1, null); 
				respAMFObjs.set(respAFMIndex + 2, null); 
			}
			streamRespIndexMap.remove(ms);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(Client.class).error(FileChunk.substring(-52 - 4, "") + e.toString());
		}
	}
	
	/**
	 * The list add and the slot allocation happen under one monitor, so a play stream is never
	 * listed without a response slot through this path.
	 */
	@NoMBean
	public void addPlayStreams(IMediaStream ms)
	{
		synchronized(playStreams)
		{
			playStreams.add(ms);
			addStreamRespIndex(ms);
		}
	}

	/**
	 * Casts each publish stream to MediaStream to flush its direct messages.
	 */
	@NoMBean
	public void getStreamSendDirectMessages()
	{
		synchronized(publishStreams)
		{
			if (publishStreams.size() > 0)
			{
				for(IMediaStream ms : publishStreams)
					((MediaStream)ms).processSendDirectMessages();
			}
		}
	}

	/**
	 * Asks each play stream's player, if it has one, to play. Streams that report data are queued
	 * on respStreams for sending.
	 */
	@NoMBean
	public int getPlayResponse()
	{
		int respCount = 0;
		synchronized(playStreams)
		{
			if (playStreams.size() > 0)
			{
				for(IMediaStream ms : playStreams)
				{
					IMediaStreamPlay streamPlayer = ms.getPlayer();
					boolean hasData =  streamPlayer!=null?streamPlayer.play():false;
					if (hasData)
					{
						respStreams.addStreamResponse(ms);
					}
				}
				
			}
		}
		return respCount;
	}

	/**
	 * Removes the stream and frees its response triple under the play list monitor; any exception
	 * is logged rather than thrown.
	 */
	@NoMBean
	public void removePlayStreams(IMediaStream ms)
	{
		try
		{
			synchronized(playStreams)
			{
				int idx = playStreams.indexOf(ms);
				if (idx >= 0)
					playStreams.remove(idx);
				removeStreamRespIndex(ms);
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(Client.class).error(FileChunk.substring(24 - -53, "") + e.toString());
		}
	}

	@NoMBean
	public List getPlayStreams()
	{
		return playStreams;
	}

	@NoMBean
	public void addPublishStreams(IMediaStream ms)
	{
		publishStreams.add(ms);
	}

	@NoMBean
	public void removePublishStreams(IMediaStream ms)
	{
		try
		{
			publishStreams.remove(ms);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(Client.class).error(FileChunk.substring(5 * 31, "") + e.toString());
		}
	}
	
	@NoMBean
	public List getPublishStreams()
	{
		return publishStreams;
	}

	@NoMBean
	public ResponseStreams getRespStreams()
	{
		return respStreams;
	}

	@NoMBean
	public void setRespStreams(ResponseStreams respStreams)
	{
		this.respStreams = respStreams;
	}
	
	@NoMBean
	public Map getPartialFunctions()
	{
		return partialFunctions;
	}

	@NoMBean
	public void setPartialFunctions(Map partialFunctions)
	{
		this.partialFunctions.putAll(partialFunctions);
	}

	@NoMBean
	public void clearPartialFunctions()
	{
		partialFunctions.clear();
	}

	@NoMBean
	public void addPartialFunction(Integer respIdx, RequestFunction request)
	{
		partialFunctions.put(respIdx, request);
	}

	/**
	 * Shuts the stream down while holding its stream lock, then clears the reference so that later
	 * calls find nothing to shut down.
	 */
	private final void shutdownRTPStream()
	{
		RTPStream tmpRtpStream = getRTPStream();
		if (tmpRtpStream != null)
		{
			synchronized(tmpRtpStream.getStreamLock())
			{
				tmpRtpStream.shutdown(new RTPRequestStatus());
			}
			setRTPStream(null);
		}
	}

	/**
	 * The worker is stopped first so that no request processing runs while subscriptions, the RTP
	 * stream, open streams and shared objects are released. The application instance is told last,
	 * after which the client is marked disconnected, its pending responses are dropped and the
	 * session's write listeners are cleared.
	 */
	public void shutdownClientInternal()
	{
		stopClientWorker();
		
		fcUnSubscribeAll();
		
		shutdownRTPStream();
		
		removeOpenStreams();
		
		WMSLoggerFactory.getLogger(ModuleCore.class).info(null, null, FileChunk.substring(43 * 41, ""), "", 200, getClientId() + "");
		
		//Remove shared objects
		removeSharedObjects();
		
		if (appInstance != null)
			appInstance.shutdownClient(this);

		connected = false;
		
		respFunctions.clear();
		
		if (ioSession != null)
			com.lanteza.wms.server.WriteListenerFilter.clearWriteListeners(ioSession);
		ioSession = null;
	}
		
	/**
	 * Does not close anything itself. It queues a response with an empty body behind any responses
	 * already in respFunctions.
	 */
	public void shutdownClient()
	{
		byte dummyBuffer[] = new byte[] {};
		
		ResponseFunction disconnectResponse = new ResponseFunction(this);
		disconnectResponse.addBytes(dummyBuffer);

		getRespFunctions().add(disconnectResponse);
	}
	
	@NoMBean
	public void touch()
	{
		synchronized(touchLock)
		{
			lastTouch = System.currentTimeMillis();
		}
	}

	@NoMBean
	public long getTouch()
	{
		synchronized(touchLock)
		{
			return lastTouch;
		}
	}

	@NoMBean
	public void setIsConnected(boolean status)
	{
		connected = status;
	}

	public boolean isConnected()
	{
		return connected;
	}

	/**
	 * Releases the send flag claimed by canSendData.
	 */
	public void doneSendData()
	{
		synchronized(sendLock)
		{
			sendingData = false;
		}
	}
	
	/**
	 * Returns true only to the caller that moves sendingData from false to true. Every later
	 * caller gets false until doneSendData runs.
	 */
	public boolean canSendData()
	{
		boolean sendAllowed = false;
		
		synchronized(sendLock)
		{
			if (!sendingData)
			{
				sendingData = true;
				sendAllowed = true;
			}
		}		
		
		return sendAllowed;
	}
	
	@NoMBean
	public byte[] getLeftOverData()
	{
		return leftOverData;
	}

	@NoMBean
	public int getLeftOverMissing()
	{
		return leftOverMissing;
	}

	/**
	 * Stores leftover bytes with a missing count of 0.
	 */
	@NoMBean
	public void setLeftOverData(byte[] leftOverData, int leftOverOffset, int leftOverLen)
	{
		setLeftOverData(leftOverData, leftOverOffset, leftOverLen, 0);
	}
	
	/**
	 * Copies leftOverLen bytes starting at leftOverOffset into a new array, so the caller's buffer
	 * can be reused. System.arraycopy throws if the range falls outside the source.
	 */
	@NoMBean
	public void setLeftOverData(byte[] leftOverData, int leftOverOffset, int leftOverLen, int leftOverMissing)
	{
		this.leftOverData = new byte[leftOverLen];
		this.leftOverMissing = leftOverMissing;
		System.arraycopy(leftOverData, leftOverOffset, this.leftOverData, 0, leftOverLen);
	}
	
	@NoMBean
	public void clearLeftOverData()
	{
		leftOverData = null;
		leftOverMissing = 0;
	}

	@NoMBean
	public boolean isLeftOverData()
	{
		return leftOverData != null;
	}

	@NoMBean
	public List getReqAMFObjs()
	{
		return reqAMFObjs;
	}

	public int getReceiveChunkSize()
	{
		return receiveChunkSize;
	}

	@NoMBean
	public void setReceiveChunkSize(int receiveChunkSize)
	{
		this.receiveChunkSize = receiveChunkSize;
	}

	public int getSendChunkSize()
	{
		return sendChunkSize;
	}

	@NoMBean
	public void setSendChunkSize(int sendChunkSize)
	{
		this.sendChunkSize = sendChunkSize;
	}

	@NoMBean
	public WMSProperties getProperties()
	{
		return properties;
	}
	
	public String getStreamType()
	{
		return streamType;
	}
	
	public void setStreamType(String streamType)
	{
		this.streamType = streamType;
	}
	
    public boolean isAcceptConnection()
    {
    	return acceptConnection;
    }
    
    @NoMBean
    public void setAcceptConnection(boolean acceptConnection)
    {
    	this.acceptConnection = acceptConnection;
    }
	
    /**
     * Passes null, which clears any earlier acceptConnectionObj. The reject and redirect variants
     * keep the earlier value when given null.
     */
    @NoMBean
    public void acceptConnection()
    {
    	acceptConnection((AMFData)null);
    }
    
    @NoMBean
    public void acceptConnection(String desc)
    {
    	acceptConnection(new AMFDataItem(desc));
    }
        
    @NoMBean
    public void acceptConnection(AMFData obj)
    {
    	acceptConnection=true;
    	
    	acceptConnectionObj = obj;
    }
    
    @NoMBean
    public void rejectConnection()
    {
    	rejectConnection((String)null, (AMFData)null);
    }
    
    @NoMBean
    public void rejectConnection(String desc)
    {
    	rejectConnection((String)null, new AMFDataItem(desc));
    }
        
    @NoMBean
    public void rejectConnection(AMFData obj)
    {
    	rejectConnection((String)null, obj);
    }
    
    @NoMBean
    public void rejectConnection(String url, String desc)
    {
    	rejectConnection(url, new AMFDataItem(desc));
    }
        
    /**
     * The url argument is stored in acceptConnectionDescription. A null url or obj leaves the
     * earlier value in place.
     */
    @NoMBean
    public void rejectConnection(String url, AMFData obj)
    {
    	acceptConnection=false;

    	if (obj != null)
    		acceptConnectionObj = obj;
    	
    	if(url != null)
    		acceptConnectionDescription = url;
    }

    @NoMBean
    public void redirectConnection(String url)
    {
    	redirectConnection(url, (String)null, (AMFData)null);
    }
        
    @NoMBean
    public void redirectConnection(String url, String desc)
    {
    	redirectConnection(url, desc, (AMFData)null);
    }
        
    @NoMBean
    public void redirectConnection(String url, String desc, String obj)
    {
    	redirectConnection(url, desc, new AMFDataItem(obj));
    }
        
    /**
     * Marks the connection as not accepted and adds two entries to the extended object: the
     * redirect url and the 302 status code. The object is created if needed, and entries from
     * earlier calls are overwritten or kept. obj and desc replace stored values only when
     * non-null, and isAcceptConnectionExIsRedirect then reports true.
     */
    @NoMBean
    public void redirectConnection(String url, String desc, AMFData obj)
    {
    	acceptConnection=false;

    	if (obj != null)
    		acceptConnectionObj = obj;
    	
    	if(desc != null)
    		acceptConnectionDescription = desc;
    	
    	if (acceptConnectionExObj == null)
    		acceptConnectionExObj = new AMFDataObj();

    	acceptConnectionExObj.put(FileChunk.substring(9 * 27, ""), new AMFDataItem(url));
    	acceptConnectionExObj.put(FileChunk.substring(19 * 9, ""), new AMFDataItem(302)); //302 Found
    	
    	acceptConnectionRedirected = true;
    }
    
    @NoMBean
    public boolean isAcceptConnectionExIsRedirect()
    {
    	return acceptConnectionRedirected;
    }
    
    @NoMBean
    public IVHost getVHost()
    {
    	return vHost;
    }
    
	public int getLastStreamId()
	{
		return lastStreamId;
	}

	@NoMBean
	public void setLastStreamId(int lastStreamId)
	{
		this.lastStreamId = lastStreamId;
	}
	
	/**
	 * Converts the Java arguments into AMF values before queuing the call.
	 */
	@NoMBean
	public void call(String method, IModuleCallResult callResult, Object... args)
	{	
		AMFData aParams[] = AMFUtils.convertParams(args);
		callInternal(method, callResult, aParams);
	}
	
	public void call(String method)
	{		
		callInternal(method, null, (AMFData[])null);
	}
	
	/**
	 * Queues a call message to the peer. With no callback the call id is 0.0; otherwise
	 * callResults assigns an id so that a reply can be matched to its callback. The message goes
	 * out on channel 4 with src 0 and timecode 0, and the parameters are appended in order.
	 */
	@NoMBean
	public void callInternal(String method, IModuleCallResult callResult, AMFData aParams[])
	{		
		double callId = 0.0;
		if (callResult != null)
		{
			callId = callResults.add(callResult);
		}
		
		ResponseFunction response = new ResponseFunction(this);
		response.createDefaultMessage(method, callId);
		response.setRetAMFNumber(4);
		response.setSrc(0);
		response.setTimecode(0);
		
		if (aParams != null)
		{
			for(int i=0; i<aParams.length; i++)
				response.addBody(aParams[i]);
		}
		
		getRespFunctions().add(response);
	}
	
	@NoMBean
	public ClientCallResults getCallResults()
	{
		return callResults;
	}

	@NoMBean
	public void registerStream(IMediaStream stream)
	{
		synchronized(registeredStreams)
		{
			registeredStreams.add(stream);
		}
	}

	@NoMBean
	public void unregisterStream(IMediaStream stream)
	{
		synchronized(registeredStreams)
		{
			registeredStreams.remove(stream);
		}
	}

	/**
	 * Closes a registered stream once. It returns early for null, for a stream without a stream
	 * map, or for a stream that is no longer open. The work is done under the stream's monitor so
	 * that concurrent closes do not repeat it.
	 */
	public void closeOpenStream(IMediaStream stream)
	{
		if (stream == null)
			return;
		
		MediaStreamMap streams = stream.getStreams();
		if (streams == null)
			return; 
		
		synchronized(stream)
		{
			if (stream.isOpen())
			{
				stream.close();
				
				// Play streams are only removed from the application by name here; publish streams
				// take the longer branch below.
				if (stream.isPlay())
				{
					IApplicationInstance appInstance = getAppInstance();
					if (appInstance != null)
						appInstance.removePlayStreamByName(stream);
				}
				else
				{
					Object publishStream = null;

					// Held as a double because the notices carry it as an AMF number.
					double clientId = getClientId();
					ResponseFunctions responses = getRespFunctions();
					
					// Each notice is sent at most once, because its flag is cleared right after
					// the message is queued.
					if (stream.isSendRecordStopLogEvent())
					{
						ResponseFunction responseEndRecord = new ResponseFunction(stream.getClient(), stream.getRespAMFDataObj());
						responseEndRecord.createDefaultMessage(FileChunk.substring(54 + 122, ""), 0.0);
						responseEndRecord.setSrc(stream.getSrc());
						
						AMFDataObj notice = new AMFDataObj();
						notice.put(FileChunk.substring(10 - 24, ""), new AMFDataItem(Base64.subSequence("", 3 * 5)));
						notice.put(Base64.subSequence("", 60 + 123), new AMFDataItem(Base64.subSequence("", 346 / 67)));
						notice.put(Base64.subSequence("", 743 / 155), new AMFDataItem(Base64.subSequence("", 561 / 99) + stream.getName() + ""));
						notice.put(FileChunk.substring(29 * 27, ""), new AMFDataItem(clientId));
						responseEndRecord.addBody(notice);
	
						responses.add(responseEndRecord);
						
						stream.setSendRecordStopLogEvent(false);
					}
	
					if (stream.isSendPublishStopLogEvent())
					{
						ResponseFunction responseEndPublish = new ResponseFunction(stream.getClient(), stream.getRespAMFDataObj());
						responseEndPublish.createDefaultMessage(FileChunk.substring(46 - -45, ""), 0.0);
						responseEndPublish.setSrc(stream.getSrc());
						
						AMFDataObj notice = new AMFDataObj();
						notice.put(Base64.subSequence("", 35 * 41), new AMFDataItem(Base64.subSequence("", -3 - 61)));
						notice.put(FileChunk.substring(41 - 56, ""), new AMFDataItem(Base64.subSequence("", 63 * 53)));
						notice.put(FileChunk.substring(2 - -4, ""), new AMFDataItem(stream.getName() + FileChunk.substring(1199 / 204, "")));
						notice.put(FileChunk.substring(90 - 73, ""), new AMFDataItem(clientId));
						responseEndPublish.addBody(notice);
	
						responses.add(responseEndPublish);
						
						// Players of this stream are notified only in the publish-stop branch.
						streams.notifyPlayUnpublish(stream);
						
						stream.setSendPublishStopLogEvent(false);						
					}
	
					// Runs for every closing publish stream, whether or not a notice was sent.
					stream.publish();
					stream.stopPublishing();
				}

				// Second pass over the same play or publish split: log entries and action
				// notifications come after the stream is closed.
				if (stream.isPlay())
				{
					if (stream.isSendPlayStopLogEvent())
					{
						WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, Base64.subSequence("", 249 / 40), "", 200, stream.getName());
						stream.setSendPlayStopLogEvent(false);
						
						stream.notifyActionStop();
						// The stop is logged, notified and sent once, guarded by the play-stop
						// flag that is cleared just before.
						stream.sendPlayStop(0, stream.getName());														
					}
				}
				else
				{
					streams.clearStreamName(stream.getName(), stream);
					if(stream.isRecord())
						WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, Base64.subSequence("", 73 + 20), "", 200, stream.getName());
					WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, FileChunk.substring(-65 - -46, ""), "", 200, stream.getName());
					stream.notifyActionUnPublish(stream.getName(), stream.isRecord(), stream.isAppend());
				}
			}
		}
	}
	
	/**
	 * Works on a copy of the registered streams, so the list lock is not held while each stream is
	 * closed and removed from the application's stream list. Null entries are skipped. The
	 * registered list itself is not cleared here.
	 */
	@NoMBean
	public void removeOpenStreams()
	{
		List<IMediaStream> streams = new ArrayList<IMediaStream>();
		
		synchronized(registeredStreams)
		{
			streams.addAll(registeredStreams);
		}

		for(IMediaStream stream : streams)
		{
			if (stream == null)
				continue;
			
			closeOpenStream(stream);
			
			if (appInstance != null)
				appInstance.getStreams().removeStream(this, stream.getSrc());
		}
	}
	
	/**
	 * Adds the shared object only if it is not already in the list.
	 */
	@NoMBean
	public void registerSharedObject(ISharedObject so)
	{
		synchronized(sharedObjects)
		{
			if (!sharedObjects.contains(so))
				sharedObjects.add(so);
		}
	}
	
	@NoMBean
	public void unregisterSharedObject(ISharedObject so)
	{
		synchronized(sharedObjects)
		{
			if (sharedObjects.contains(so))
				sharedObjects.remove(so);
		}
	}
	
	/**
	 * Works on a copy, so the list lock is not held while each shared object drops this client.
	 */
	private final void removeSharedObjects()
	{
		List<ISharedObject> sharedobjects = new ArrayList<ISharedObject>();
		
		synchronized(sharedObjects)
		{
			sharedobjects.addAll(sharedObjects);
		}

		for(ISharedObject so : sharedobjects)
			so.removeClient(this);
	}

	/**
	 * Holds the list lock for the whole iteration, and each entry is cast to SharedObject.
	 */
	@NoMBean
	public void getSharedObjectUpdates()
	{
		synchronized(sharedObjects)
		{
			for(SharedObject so : (List<SharedObject>)(List)sharedObjects)
				so.getClientUpdates(this);
		}
	}
	
	public String getIp()
	{
		return ip;
	}

	public void setIp(String ip)
	{
		this.ip = ip;
	}
	
	@NoMBean
	public FastPlaySettings getFastPlaySettings()
	{
		return fastPlaySettings;
	}

	@NoMBean
	public void setFastPlaySettings(FastPlaySettings fastPlaySettings)
	{
		this.fastPlaySettings = fastPlaySettings;
	}

	@NoMBean
	public void clearFastPlaySettings()
	{
		this.fastPlaySettings = null;
	}

	/**
	 * Converts the elapsed milliseconds to seconds; 2500 ms is logged as 2.5.
	 */
	@NoMBean
	public void updateLoggingDuration()
	{
		WMSLoggerFactory.putGlobalLogValue(FileChunk.substring(49 * 59, ""), new Double(elapsedTimer.getTime()/1000.0));
	}

	/**
	 * Removes the twelve global log values that updateLoggingValues and updateLoggingDuration set.
	 */
	@NoMBean
	public void clearLoggingValues()
	{
		WMSLoggerFactory.removeGlobalLogValue(FileChunk.substring(14 - 46, ""));
		WMSLoggerFactory.removeGlobalLogValue(Base64.subSequence("", 179 / 57));
		WMSLoggerFactory.removeGlobalLogValue(Base64.subSequence("", 91 + 114));
		WMSLoggerFactory.removeGlobalLogValue(FileChunk.substring(55 - -49, ""));
		WMSLoggerFactory.removeGlobalLogValue(FileChunk.substring(112 - 1, ""));
		WMSLoggerFactory.removeGlobalLogValue(Base64.subSequence("", 19 * 3));
		WMSLoggerFactory.removeGlobalLogValue(Base64.subSequence("", 21 - -30));
		WMSLoggerFactory.removeGlobalLogValue(FileChunk.substring(659 / 186, ""));
		WMSLoggerFactory.removeGlobalLogValue(Base64.subSequence("", 12 - -24));
		WMSLoggerFactory.removeGlobalLogValue(Base64.subSequence("", 55 * 63));
		WMSLoggerFactory.removeGlobalLogValue(Base64.subSequence("", 210 / 43));
		WMSLoggerFactory.removeGlobalLogValue(FileChunk.substring(-8 - -57, ""));
	}
	
	/**
	 * Publishes this client's details as global log values. Application names are set only when an
	 * application instance is attached.
	 */
	@NoMBean
	public void updateLoggingValues()
	{
		if (this.appInstance != null)
		{
			WMSLoggerFactory.putGlobalLogValue(Base64.subSequence("", 82 + 30), this.appInstance.getApplication().getName());
			WMSLoggerFactory.putGlobalLogValue(FileChunk.substring(17 - 7, ""), this.appInstance.getName());
		}
		WMSLoggerFactory.putGlobalLogValue(Base64.subSequence("", 79 + 92), getVHost().getName());
		WMSLoggerFactory.putGlobalLogValue(Base64.subSequence("", 213 / 65), getIp());
		// Protocol 3 uses a different key and label set. In both cases ssl is checked before
		// encrypted, so a connection with both flags is labelled as ssl.
		if (protocol == 3)
		{
			WMSLoggerFactory.putGlobalLogValue(FileChunk.substring(9 * 49, ""), ssl?FileChunk.substring(1207 / 202, ""):encrypted?FileChunk.substring(120 - 82, ""):FileChunk.substring(1268 / 215, ""));
		}
		else
			WMSLoggerFactory.putGlobalLogValue(FileChunk.substring(-60 - 13, ""), ssl?Base64.subSequence("", 39 - -24):encrypted?Base64.subSequence("", 398 / 126):FileChunk.substring(7 * 21, ""));
		
		String uri = getUri();
		String queryStr = getQueryStr();
		// The logged uri includes the query string only when one is present; the bare uri is
		// logged separately as well.
		if (queryStr.length() > 0)
		{
			uri += "" + queryStr;
		}
		
		String referrer = getReferrer();
		if (referrer == null)
			referrer = "";
		referrer.replace("", Base64.subSequence("", 61 - 49));
		
		WMSLoggerFactory.putGlobalLogValue(FileChunk.substring(13 + 5, ""), uri);
		WMSLoggerFactory.putGlobalLogValue(FileChunk.substring(1425 / 231, ""), getUri());
		WMSLoggerFactory.putGlobalLogValue(Base64.subSequence("", 10 + 68), queryStr);
		WMSLoggerFactory.putGlobalLogValue(Base64.subSequence("", 36 + 53), referrer);
		WMSLoggerFactory.putGlobalLogValue(Base64.subSequence("", 39 * 9), getFlashVer());
		WMSLoggerFactory.putGlobalLogValue(FileChunk.substring(31 + 42, ""), new Integer(getClientId()));
		// Server address and port are logged as null when no HostPort is set.
		WMSLoggerFactory.putGlobalLogValue(Base64.subSequence("", 949 / 160), getServerHostPort() == null?null:getServerHostPort().getAddressStr());
		WMSLoggerFactory.putGlobalLogValue(Base64.subSequence("", 63 * 41), getServerHostPort() == null?null:new Integer(getServerHostPort().getPort()));
		WMSLoggerFactory.putGlobalLogValue(Base64.subSequence("", 79 + 88), new Long(totalIOCounter.getMessagesOutBytes()));
		WMSLoggerFactory.putGlobalLogValue(Base64.subSequence("", 94 - 50), new Long(totalIOCounter.getMessagesInBytes()));
	}
	
	/**
	 * Attaches this client to the current thread only when that thread is a VHostWorkerThread;
	 * other threads are left untouched.
	 */
	@NoMBean
	public void setThreadContext()
	{
		if (Thread.currentThread() instanceof VHostWorkerThread)
			((VHostWorkerThread)Thread.currentThread()).setClient(this);
	}
	
	/**
	 * Uses the time since connect, in milliseconds, as the ping key. The key is reduced mod 2^32
	 * and cast to int, so values of 2^31 or more become negative: 3,000,000,000 ms gives
	 * -1,294,967,296. If a key is already pending, it moves up 1 ms until free, so 5000 becomes
	 * 5001. An empty response is queued and the key is returned for matching in handlePingResult.
	 */
	@NoMBean
	public int ping(IModulePingResult pingResult)
	{
		long roundTripTime = System.currentTimeMillis() - connectTime;
		int roundTripTime32 = (int)(roundTripTime % 0x100000000L);
		
		while(pingResults.exists(roundTripTime32))
		{
			roundTripTime++;
			roundTripTime32 = (int)(roundTripTime % 0x100000000L);
		}

		ResponseFunction pingResponse = new ResponseFunction(this);

		byte body[] = new byte[] {};
		pingResponse.addBytes(body);
		
		getRespFunctions().add(pingResponse);

		pingResults.add(roundTripTime, roundTripTime32, pingResult);
		
		return roundTripTime32;
	}
	
	@NoMBean
	public void handlePingResult(int roundTripTime32, boolean result)
	{
		pingResults.handleResult(this, roundTripTime32, result);
	}
	
	/**
	 * Ping timeouts are checked only when the session has no bytes scheduled for writing, or there
	 * is no session; the check uses time since connect, as ping does.
	 */
	@NoMBean
	public void checkPingTimeout()
	{
		long messageBytesWaiting = ioSession == null?0L:ioSession.getScheduledWriteBytes();
		if (messageBytesWaiting == 0)
		{
			long roundTripTime = System.currentTimeMillis() - connectTime;
			pingResults.checkPingTimeout(this, roundTripTime);
		}
	}
	
	public long getLastValidateTime()
	{
		return lastValidateTime;
	}

	public void setLastValidateTime(long lastValidateTime)
	{
		this.lastValidateTime = lastValidateTime;
	}

	public boolean isValidatingConnection()
	{
		return validatingConnection;
	}

	@NoMBean
	public void setValidatingConnection(boolean validatingConnection)
	{
		this.validatingConnection = validatingConnection;
	}
	
	public boolean isShutdownClient()
	{
		return shutdownClient;
	}

	/**
	 * Setting the flag to true also fires an idle pass at once through doIdle.
	 */
	public void setShutdownClient(boolean shutdownClient)
	{
		this.shutdownClient = shutdownClient;
		if (shutdownClient)
			doIdle();
	}

	public long getConnectTime()
	{
		return connectTime;
	}
	
	public long getPingRoundTripTime()
	{
		return pingRoundTripTime;
	}
	
	public void setPingRoundTripTime(long pingRoundTripTime)
	{
		this.pingRoundTripTime = pingRoundTripTime;
	}
	
	@NoMBean
	public void setCallResultsStartIndex(int startIndex)
	{
		callResults.setResultIndex(startIndex);
	}
	
	@NoMBean
	public ConnectionHolder getConnectionHolder()
	{
		return connectionHolder;
	}
	
	public String getDateStarted()
	{
		return elapsedTimer.getDateString();
	}
	
	public String getTimeRunning()
	{
		return elapsedTimer.getTimeString();
	}

	public double getTimeRunningSeconds()
	{
		return elapsedTimer.getTimeSeconds();
	}
	
	public File getStreamFile(String name)
	{
		return getStreamFile(name, Base64.subSequence("", 43 * 27), false);
	}

	public File getStreamFile(String name, String extension)
	{
		return getStreamFile(name, extension, false);
	}

	/**
	 * Splits the name into path pieces. When checkDirectory is set, it creates each parent
	 * directory in turn under the storage path; for a name with three pieces, the first two become
	 * nested directories. It stops at the first directory that resolves outside storage. The final
	 * file is checked again, and null is returned if it escapes the storage folder.
	 */
	public File getStreamFile(String name, String extension, boolean checkDirectory)
	{
		name = name.replace("", "");
		String paths[] = name.split(FileChunk.substring(62 - -22, ""));
		if (checkDirectory && paths.length > 1)
		{
			String testPath = getAppInstance().getStreamStoragePath();
			for(int i=0; i < paths.length - 1; i++)
			{
				testPath += File.separatorChar + paths[i];
				File file = new File(testPath);
				if (!isInsideStorageFolder(getAppInstance().getStreamStoragePath(), file))
					break;
				if (!file.exists())
				{
					try
					{
						file.mkdir();
					}
					catch(Exception e)
					{
						// A failed mkdir is skipped, and the next, deeper directory is still
						// tried.
						continue;
					}
				}
			}
		}
		
		String storagePath = getAppInstance().getStreamStoragePath();
		String path = storagePath + File.separatorChar + name + "" + extension;
		File streamFile = new File(path);
		if (!isInsideStorageFolder(storagePath, streamFile))
			return null;
		return streamFile;
	}

	/**
	 * Compares canonical paths, which resolve "." and ".." and symbolic links. The base gets a
	 * trailing separator, so /data/streams2 is not treated as inside /data/streams. Any
	 * IOException while resolving counts as outside.
	 */
	private static boolean isInsideStorageFolder(String storagePath, File file)
	{
		try
		{
			String base = new File(storagePath + File.separatorChar).getCanonicalPath();
			String target = file.getCanonicalPath();
			String basePrefix = base.endsWith(File.separator) ? base : base + File.separator;
			return target.equals(base) || target.startsWith(basePrefix);
		}
		catch (IOException e)
		{
			return false;
		}
	}

	public int getBufferTime()
	{
		return bufferTime;
	}

	public void setBufferTime(int bufferTime)
	{
		this.bufferTime = bufferTime;
	}
	
	@NoMBean
	public AMFObj getResponseAMFObj(int idx)
	{
		return respAMFObjs.get(idx);
	}

	public String getQueryStr()
	{
		return queryStr;
	}

	public void setQueryStr(String queryStr)
	{
		this.queryStr = queryStr;
	}

	public String getReferrer()
	{
		return referrer;
	}

	public void setReferrer(String referrer)
	{
		this.referrer = referrer;
	}

	public String getPageUrl()
	{
		return pageUrl;
	}

	public void setPageUrl(String pageUrl)
	{
		this.pageUrl = pageUrl;
	}

	public String getUri()
	{
		return uri;
	}

	public void setUri(String uri)
	{
		this.uri = uri;
	}
	
	public int getProtocol()
	{
		return protocol;
	}
	
	public void setProtocol(int protocol)
	{
		this.protocol = protocol;
	}
	
	@NoMBean
	public HostPort getServerHostPort()
	{
		return serverHostPort;
	}

	@NoMBean
	public void setServerHostPort(HostPort serverHostPort)
	{
		this.serverHostPort = serverHostPort;
	}
	
	public boolean isSecure()
	{
		return ssl || encrypted;
	}
	
	public boolean isSSL()
	{
		return ssl;
	}

	public void setSSL(boolean ssl)
	{
		this.ssl = ssl;
	}
	
	public boolean isImmediateIdle()
	{
		synchronized(immediateIdleLock)
		{
			return immediateIdle;
		}
	}
	
	public void setImmediateIdle(boolean immediateIdle)
	{
		synchronized(immediateIdleLock)
		{
			this.immediateIdle = immediateIdle;
		}
	}
	
	/**
	 * Reads and clears the flag in one locked step and returns the earlier value, so only one
	 * caller sees a given true.
	 */
	@NoMBean
	public boolean clearImmediateIdle()
	{
		synchronized(immediateIdleLock)
		{
			boolean oldVal = immediateIdle;
			immediateIdle = false;
			return oldVal;
		}
	}
	
	@NoMBean
	public IoSession getIoSession()
	{
		return ioSession;
	}

	@NoMBean
	public void setIoSession(IoSession ioSession)
	{
		this.ioSession = ioSession;
	}
	
	/**
	 * Copies the field to a local because shutdownClientInternal can set ioSession to null at any
	 * time. If the session's info object reports an active handler, a null message is queued to it
	 * under the session lock, and no idle event is fired on the filter chain. The idle count is
	 * raised in both cases, and the client is touched before and after.
	 */
	@NoMBean
	public void doIdle()
	{
		IoSession _ioSession = ioSession;
		if (_ioSession != null)
		{
			touch();
			boolean fireSessionIdle = true; 
			RtmpSessionInfo info = (RtmpSessionInfo)_ioSession.getAttribute(Base64.subSequence("", 11 - -9));
			if (info != null)
			{
				synchronized(_ioSession)
				{
					if (info.getInHandler() > 0)
					{
						info.addMessageQueue(null);
						fireSessionIdle = false; 
					}
				}
			}
			if (fireSessionIdle)
				_ioSession.getFilterChain().fireSessionIdle(_ioSession, IdleStatus.BOTH_IDLE);
			
			((BaseIoSession)_ioSession).increaseIdleCount(IdleStatus.BOTH_IDLE);
			touch();
		}
	}
	
	public int getIdleFrequency()
	{
		return idleFrequency;
	}

	public void setIdleFrequency(int idleFrequency)
	{
		this.idleFrequency = idleFrequency;
	}

	public String getSharedObjectReadAccess()
	{
		return sharedObjectReadAccess;
	}

	public void setSharedObjectReadAccess(String sharedObjectReadAccess)
	{
		this.sharedObjectReadAccess = sharedObjectReadAccess;
	}

	public String getSharedObjectWriteAccess()
	{
		return sharedObjectWriteAccess;
	}

	public void setSharedObjectWriteAccess(String sharedObjectWriteAccess)
	{
		this.sharedObjectWriteAccess = sharedObjectWriteAccess;
	}

	public String getStreamVideoSampleAccess()
	{
		return streamVideoSampleAccess;
	}

	public void setStreamVideoSampleAccess(String streamVideoSampleAccess)
	{
		this.streamVideoSampleAccess = streamVideoSampleAccess;
	}

	public String getStreamAudioSampleAccess()
	{
		return streamAudioSampleAccess;
	}

	public void setStreamAudioSampleAccess(String streamAudioSampleAccess)
	{
		this.streamAudioSampleAccess = streamAudioSampleAccess;
	}

	public String getStreamReadAccess()
	{
		return streamReadAccess;
	}

	public void setStreamReadAccess(String streamReadAccess)
	{
		this.streamReadAccess = streamReadAccess;
	}

	public String getStreamWriteAccess()
	{
		return streamWriteAccess;
	}

	public void setStreamWriteAccess(String streamWriteAccess)
	{
		this.streamWriteAccess = streamWriteAccess;
	}

	@NoMBean
	public ClientWriteListener getWriteListener()
	{
		return writeListener;
	}
	
	@NoMBean
	public void addAcceptConnectionAttribute(String name, AMFDataObj obj)
	{
		acceptConnectionAttributes.put(name, obj);
	}

	@NoMBean
	public void addAcceptConnectionAttribute(String name, String value)
	{
		acceptConnectionAttributes.put(name, new AMFDataItem(value));
	}

	public Map getAcceptConnectionAttributes()
	{
		return acceptConnectionAttributes;
	}

	public long getTimebase()
	{
		return timebase;
	}

	public void setTimebase(long timebase)
	{
		this.timebase = timebase;
	}
	
	/**
	 * waitingForIOCount is changed with plain ++ and -- and no lock.
	 */
	public void incWaitingForIOCount()
	{
		waitingForIOCount++;
	}

	public void decWaitingForIOCount()
	{
		waitingForIOCount--;
	}
	
	public boolean isWaitingForIO()
	{
		return waitingForIOCount != 0;
	}
	
	/**
	 * A client-level value overrides the application instance's value; null comes back when
	 * neither is set.
	 */
	public String getRepeaterOriginUrl()
	{
		String originUrl = repeaterOriginUrl;
		if (originUrl == null && this.appInstance != null)
			originUrl = appInstance.getRepeaterOriginUrl();
		
		return originUrl;
	}

	public void setRepeaterOriginUrl(String repeaterOriginUrl)
	{
		this.repeaterOriginUrl = repeaterOriginUrl;
	}
	
	/**
	 * Uses the application instance's value first, then the vhost's, then 12000 when neither is
	 * set.
	 */
	public int getPingTimeout()
	{
		if (appInstance != null)
			return appInstance.getPingTimeout();
		else if (vHost != null)
			return vHost.getPingTimeout();
		else
			return 12000;
	}

	public int getValidationFrequency()
	{
		if (appInstance != null)
			return appInstance.getValidationFrequency();
		else if (vHost != null)
			return vHost.getValidationFrequency();
		else
			return VALIDATIONFREQUENCY;
	}

	public int getMaximumPendingWriteBytes()
	{
		if (appInstance != null)
			return appInstance.getMaximumPendingWriteBytes();
		else if (vHost != null)
			return vHost.getMaximumPendingWriteBytes();
		else
			return MAXIMUMPENDINGWRITEBYTES;
	}

	public int getMaximumPendingReadBytes()
	{
		if (appInstance != null)
			return appInstance.getMaximumPendingReadBytes();
		else if (vHost != null)
			return vHost.getMaximumPendingReadBytes();
		else
			return MAXIMUMPENDINGREADBYTES;
	}

	public int getMaximumSetBufferTime()
	{
		if (appInstance != null)
			return appInstance.getMaximumSetBufferTime();
		else if (vHost != null)
			return vHost.getMaximumSetBufferTime();
		else
			return MAXIMUMSETBUFFERTIME;
	}
	
	/**
	 * The referrer comparison runs once and its result is cached, so later changes to referrer do
	 * not affect the answer.
	 */
	public boolean isLiveRepeater()
	{
		if (liveRepeaterState == 0)
			liveRepeaterState = referrer.equals(FileChunk.substring(35 + 71, ""))?1:-1;
		
		return liveRepeaterState > 0;
	}
	
	/**
	 * Caches a tri-state result. A test result of 0 counts as capable, and -1 is cached as not
	 * capable. With the empty array passed here, testFlashVersion compares no parts, so the state
	 * becomes 1 when flashVer has a non-empty second space-separated token and -1 otherwise.
	 */
	public boolean isFlashVersionH264Capable()
	{
		if (h264CapableState == 0)
		{
			h264CapableState = testFlashVersion(new int[] {});
			if (h264CapableState == 0)
				h264CapableState = 1;	// default to capable
		}
		
		return h264CapableState > 0;
	}

	/**
	 * Cached in the same way as isFlashVersionH264Capable, with 0 from the test counted as
	 * capable.
	 */
	public boolean isFlashVersion90115()
	{
		if (flashVersion90115State == 0)
		{
			flashVersion90115State = testFlashVersion(new int[] {});
			if (flashVersion90115State == 0)
				flashVersion90115State = 1;	// default to capable
		}
		
		return flashVersion90115State > 0;
	}
	
	/**
	 * Cached in the same way as isFlashVersionH264Capable, with 0 from the test counted as
	 * capable.
	 */
	public boolean isFlashVersion10()
	{
		if (flashVersion10State == 0)
		{
			flashVersion10State = testFlashVersion(new int[] {});
			if (flashVersion10State == 0)
				flashVersion10State = 1;	// default to capable
		}
		
		return flashVersion10State > 0;
	}
	
	/**
	 * When flashVer is null the state stays 0, so the check runs again on the next call.
	 */
	public boolean isFlashMediaLiveEncoder()
	{
		if (flashMediaLiveEncoderState == 0)
		{
			String flashVer = getFlashVer();
			if (flashVer != null)
				flashMediaLiveEncoderState = flashVer.startsWith(Base64.subSequence("", -27 - -1)) || flashVer.startsWith(FileChunk.substring(35 * 59, "")) ? 1 : -1;
		}
		
		return flashMediaLiveEncoderState > 0;
	}
	
	// returns -1 if the version in the flash version string is lower or cannot be read, 0 if equal, 1 if greater
	public int testFlashVersion(int versionToCheck[])
	{
		// Uses the second space-separated token of flashVer and splits it into numeric parts.
		// Parts are compared in order up to the shorter length, and the first difference decides
		// the result: parts 10 and 1 checked against 9 and 0 give 1 at the first part. Non-numeric
		// parts are skipped, and a fully equal prefix gives 0.
		int result = -1;
		String flashVer = getFlashVer();

		if (flashVer != null)
		{
			flashVer = flashVer.trim();
			
			if (flashVer.length() > 0)
			{
				String pieces[] = flashVer.split(" ");
				if (pieces.length >= 2)
				{
					flashVer = pieces[1].trim();
					if (flashVer.length() > 0)
					{
						pieces = flashVer.split(Base64.subSequence("", 92 + 1));
						result = 0;
						for(int i = 0; i < Math.min(versionToCheck.length, pieces.length); i++)
						{
							try
							{
								int flashVersion = Integer.parseInt(pieces[i]);
								if (flashVersion < versionToCheck[i])
									return -1;
								
								if (flashVersion > versionToCheck[i])
									return 1;
							}
							catch(Exception e)
							{
								continue;
							}
						}
					}
				}
			}
		}
				
		return result;
	}

	public boolean isObjectEncodingAMF3()
	{
		return objectEncoding != 0;
	}

	public boolean isObjectEncodingAMF0()
	{
		return objectEncoding == 0;
	}

	/**
	 * Passes the new encoding to the control object and to every non-null response slot. Slots
	 * created later by addStreamRespIndex read the field directly; request objects are not
	 * updated.
	 */
	public void setObjectEncoding(int objectEncoding)
	{
		this.objectEncoding = objectEncoding;
		controlAMFObj.setObjectEncoding(objectEncoding);
		
		for(AMFObj tmpAmfObj : respAMFObjs)
		{
			if (tmpAmfObj == null)
				continue;
			
			tmpAmfObj.setObjectEncoding(objectEncoding);
		}
	}

	public int getObjectEncoding()
	{
		return objectEncoding;
	}
	
	public RTPStream getRTPStream()
	{
		return rtpStream.get();
	}
	
	public void setRTPStream(RTPStream newRtpStream)
	{
		rtpStream.set(newRtpStream);
	}
	
	public IRTMPEncrypt getRTMPEncryptHandlerIn()
	{
		return rtmpEncryptHandlerIn;
	}

	public void setRTMPEncryptHandlerIn(IRTMPEncrypt rtmpEncryptHandler)
	{
		this.rtmpEncryptHandlerIn = rtmpEncryptHandler;
	}

	public IRTMPEncrypt getRTMPEncryptHandlerOut()
	{
		return rtmpEncryptHandlerOut;
	}

	public void setRTMPEncryptHandlerOut(IRTMPEncrypt rtmpEncryptHandler)
	{
		this.rtmpEncryptHandlerOut = rtmpEncryptHandler;
	}

	public boolean isEncrypted()
	{
		return encrypted;
	}

	public void setEncrypted(boolean encrypted)
	{
		this.encrypted = encrypted;
	}
	
	public long getLastPingWriteId()
	{
		return lastPingWriteId;
	}

	public void setLastPingWriteId(long lastPingWriteId)
	{
		this.lastPingWriteId = lastPingWriteId;
	}

	@NoMBean
	public AMFData getAcceptConnectionObj()
	{
		return this.acceptConnectionObj;
	}

	@NoMBean
	public void setAcceptConnectionObj(AMFData acceptConnObj)
	{
		this.acceptConnectionObj = acceptConnObj;
	}
	
	@NoMBean
	public AMFDataObj getAcceptConnectionExObj()
	{
		return this.acceptConnectionExObj;
	}

	@NoMBean
	public void setAcceptConnectionExObj(AMFDataObj acceptConnExObj)
	{
		this.acceptConnectionExObj = acceptConnExObj;
	}

	public String getAcceptConnectionDescription()
	{
		return acceptConnectionDescription;
	}

	public void setAcceptConnectionDescription(String acceptConnectionDescription)
	{
		this.acceptConnectionDescription = acceptConnectionDescription;
	}

	public String getLiveStreamPacketizerList()
	{
		return liveStreamPacketizerList;
	}

	public void setLiveStreamPacketizerList(String liveStreamPacketizerList)
	{
		this.liveStreamPacketizerList = liveStreamPacketizerList;
	}

	public String getLiveStreamTranscoderList()
	{
		return liveStreamTranscoderList;
	}

	public void setLiveStreamTranscoderList(String liveStreamTranscoderList)
	{
		this.liveStreamTranscoderList = liveStreamTranscoderList;
	}
	
	public ElapsedTimer getElapsedTime()
	{
		return elapsedTimer;
	}
	
	public int getLiveRepeaterCapabilities()
	{
		return liveRepeaterCapabilities;
	}
	
	public void setLiveRepeaterCapabilities(int liveRepeaterCapabilities)
	{
		this.liveRepeaterCapabilities = liveRepeaterCapabilities;
	}

	public void fcSubscribe(String streamName)
	{
		fcSubscribe(streamName, null);
	}

	/**
	 * Resolves the stream type name, using a built-in default when none is set. With a matching
	 * stream definition, a missing media caster name is taken from the application's stream
	 * properties, falling back to the definition's own property, and the name-mapping flag comes
	 * from the definition. Without a definition, the given name is used and no mapping is done.
	 */
	public void fcSubscribe(String streamName, String mediaCasterName)
	{
		boolean mapMediaCastName = false;
		
		String streamTypeName = FileChunk.substring(798 / 156, "");
		String tmpStreamTypeName = getStreamType();
		if (tmpStreamTypeName != null)
			streamTypeName = tmpStreamTypeName;
		
		StreamItem streamDef = appInstance.getVHost().getStreamTypes().getStreamDef(streamTypeName);
		
		if (streamDef != null)
		{
			if (mediaCasterName == null)
			{
				String streamDefMediaCasterName = streamDef.getProperties().getPropertyStr(FileChunk.substring(92 - 18, ""), mediaCasterName);
				mediaCasterName = appInstance.getStreamProperties().getPropertyStr(FileChunk.substring(-61 - -3, ""), streamDefMediaCasterName);
			}
			
			mapMediaCastName = streamDef.getProperties().getPropertyBoolean(Base64.subSequence("", 480 / 133), mapMediaCastName);
		}
		
		fcSubscribe(streamName, mediaCasterName, mapMediaCastName);
	}

	/**
	 * Maps the stream name first when requested, so the holder key matches what fcUnSubscribe will
	 * compute. The item is acquired under the media caster map's write lock, and an unknown caster
	 * yields no item and no holder. Errors are logged and not thrown.
	 */
	public void fcSubscribe(String streamName, String mediaCasterName, boolean useMediaCasterPrefix)
	{
		if (useMediaCasterPrefix)
			streamName = MediaStreamMediaCasterUtils.mapMediaCasterName(appInstance, this, streamName);
		
		MediaCasterStreamItem item = null;
		
		if (mediaCasterName != null)
		{
			MediaCasterStreamMap streamsMap = appInstance.getMediaCasterStreams();
			WMSReadWriteLock lock = streamsMap.getLock();
			lock.writeLock().lock();
			try
			{
				MediaCasterItem mediaCasterDef = vHost.getMediaCasterList().getMediaCasterDef(mediaCasterName);
				if (mediaCasterDef != null) 
					item = streamsMap.acquire(streamName, mediaCasterDef);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(Client.class).error(FileChunk.substring(39 * 45, "") + e.toString());
			}
			finally
			{
				lock.writeLock().unlock();				
			}
		}
		
		if (item != null)
		{
			synchronized(fcSubscribeLock)
			{
				// Holders are created on first use, and refCount and items grow together on each
				// acquired item.
				if (fcSubscribeHolders == null)
					fcSubscribeHolders = new HashMap<String, Client.FCSubscribeHolder>();
				
				FCSubscribeHolder holder = fcSubscribeHolders.get(streamName);
				if (holder == null)
				{
					holder = new FCSubscribeHolder();
					holder.streamName = streamName;
					holder.mediaCasterName = mediaCasterName;
					fcSubscribeHolders.put(holder.streamName, holder);
				}
				
				holder.refCount++;
				holder.items.add(item);
			}
		}
	}

	/**
	 * Collects and clears all held items under fcSubscribeLock, then releases them in the order
	 * collected under the media caster map's write lock. This keeps the subscription lock and the
	 * map lock from being held together.
	 */
	public void fcUnSubscribeAll()
	{
		List<MediaCasterStreamItem> items = new ArrayList<MediaCasterStreamItem>();
		
		synchronized(fcSubscribeLock)
		{
			if (fcSubscribeHolders!= null)
			{
				for(FCSubscribeHolder holder : fcSubscribeHolders.values())
				{
					items.addAll(holder.items);
					holder.items.clear();
				}
				fcSubscribeHolders.clear();
			}
		}
		
		if (items.size() > 0)
		{
			MediaCasterStreamMap streamsMap = appInstance.getMediaCasterStreams();
			WMSReadWriteLock lock = streamsMap.getLock();
			lock.writeLock().lock();
			try
			{
				for(MediaCasterStreamItem item : items)
					item.release();
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(Client.class).error(Base64.subSequence("", 35 * 35) + e.toString());
				e.printStackTrace();
			}
			finally
			{
				lock.writeLock().unlock();				
			}
		}
	}
	
	public void fcUnSubscribe(String streamName)
	{
		boolean mapMediaCastName = false;
		
		String streamTypeName = FileChunk.substring(57 * 31, "");
		String tmpStreamTypeName = getStreamType();
		if (tmpStreamTypeName != null)
			streamTypeName = tmpStreamTypeName;

		StreamItem streamDef = appInstance.getVHost().getStreamTypes().getStreamDef(streamTypeName);
		if (streamDef != null)
			mapMediaCastName = streamDef.getProperties().getPropertyBoolean(FileChunk.substring(41 * 15, ""), mapMediaCastName);

		fcUnSubscribe(streamName, mapMediaCastName);
	}
	
	/**
	 * Decrements the holder's count and releases its oldest item under the map's write lock. A
	 * name with no holder does nothing; a holder with no items still has its count decremented.
	 */
	public void fcUnSubscribe(String streamName, boolean useMediaCasterPrefix)
	{
		if (useMediaCasterPrefix)
			streamName = MediaStreamMediaCasterUtils.mapMediaCasterName(appInstance, this, streamName);
		
		MediaCasterStreamItem item = null;
		
		synchronized(fcSubscribeLock)
		{
			if (fcSubscribeHolders != null)
			{
				FCSubscribeHolder holder = fcSubscribeHolders.get(streamName);
				if (holder != null)
				{
					holder.refCount--;
					if (holder.items.size() > 0)
						item = holder.items.remove(0);
				}
			}
		}
		
		if (item != null)
		{
			MediaCasterStreamMap streamsMap = appInstance.getMediaCasterStreams();
			WMSReadWriteLock lock = streamsMap.getLock();
			lock.writeLock().lock();
			
			try
			{
				item.release();
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(Client.class).error(FileChunk.substring(90 + 15, "") + e.toString());
			}
			finally
			{
				lock.writeLock().unlock();				
			}
		}
	}

	public Map<Long, IMediaStream> getStreamCache()
	{
		return streamCache;
	}
	
	public boolean isValidateFMLEConnections()
	{
		return validateFMLEConnections;
	}

	public void setValidateFMLEConnections(boolean validateFMLEConnections)
	{
		this.validateFMLEConnections = validateFMLEConnections;
	}

	/**
	 * Pre-increments, so the first call after a reset to 0 returns 1.
	 */
	public long incAndGetLastReqChunkCounter()
	{
		lastReqChunkCounter++;
		return lastReqChunkCounter;
	}

	public long getLastReqChunkCounter()
	{
		return lastReqChunkCounter;
	}

	public void setLastReqChunkCounter(long lastReqChunkCounter)
	{
		this.lastReqChunkCounter = lastReqChunkCounter;
	}

	public Object getRequestLock()
	{
		return requestLock;
	}

	/**
	 * Creates the map on first call, so callers never receive null.
	 */
	public Map<Long, RequestRTMPTHolder> getRequestPending()
	{
		if (requestPending == null)
			requestPending = new HashMap<Long, RequestRTMPTHolder>();
				
		return requestPending;
	}
	
	public long getRequestRTMPTSequence()
	{
		return requestRTMPTSequence;
	}
	
	public void setRequestRTMPTSequence(long requestRTMPTSequence)
	{
		this.requestRTMPTSequence = requestRTMPTSequence;
	}
		
}
