/*
 * Outgoing calls and pings become ResponseFunctions queued in respFunctions, and their handlers go
 * into callResults or pingResults under the id written into the message. doIdle then fires the
 * session's idle event so the queue is written at once. The receive-side state (leftover bytes,
 * partial functions, request AMF objects, receive chunk size) is only held here through getters
 * and setters. Answers are handed back through handlePingResult, getCallResults and
 * handleCallback, and packetComplete passes each processed batch on to the registered streams. The
 * stream list is the only state guarded by a lock.
 */
package com.lanteza.wms.netconnection;

import com.lanteza.util.AMFUtils;
import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.response.ResponseFunction;
import com.lanteza.wms.response.ResponseFunctions;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.vhost.VHost;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IdleStatus;
import org.apache.mina.common.IoSession;

/**
 * An outgoing RTMP connection to another server: it holds the session, the
 * receive state that NetConnectionProcessData works on, the pending call
 * results and pings, and writes calls through its response functions.
 */
public class NetConnection implements INetConnection
{
	/**
	 * Step of the received-bytes acknowledgement threshold: nextConfirmBytesReceived starts here
	 * and each incrementNextConfirmBytesReceived adds it again, giving 625500, 1251000, 1876500
	 * and so on.
	 */
	public static final int CONFIRM_BYTESRECEIVED = 625500;

	private IApplicationInstance appInstance = null;
	private int netConnectionId = 0;
	private int clientId = -1;
	private int objectEncoding = 0;
	private IoSession session = null;
	/**
	 * Base of the ping clock: ping ids and time-out checks use milliseconds since this moment, and
	 * connect resets it.
	 */
	private long connectTime = System.currentTimeMillis();

	private int handshake = 0;
	private INetConnectionCallResult handshakeResult = null;
	private INetConnectionIdle idleHandler = null;
	private INetConnectionPublisher publishHandler = null;
	private IMediaStream targetStream = null;
	private int liveRepeaterCapabilities = 0;

	private byte[] leftOverData = null;
	private Map<Integer, RequestFunction> partialFunctions = new HashMap<Integer, RequestFunction>();
	private List<AMFObj> reqAMFObjs = new ArrayList<AMFObj>();
	/**
	 * Response AMF objects for indexes 0 to 4, built by the constructor with the encoding in force
	 * then; setObjectEncoding later only changes the field.
	 */
	private List<AMFObj> respAMFObjs = new ArrayList<AMFObj>();
	/**
	 * Both chunk sizes start at 128 bytes until a setter changes them.
	 */
	private int receiveChunkSize = 128;
	private int sendChunkSize = 128;

	private ResponseFunctions respFunctions = new ResponseFunctions();
	private NetConnectionCallResults callResults = new NetConnectionCallResults(NetConnectionCallResults.RESULTINDEX_CLIENT2SERVER);
	private NetConnectionPingResult pingResults = new NetConnectionPingResult();
	private List<IMediaStream> registeredStreams = new ArrayList<IMediaStream>();

	private IOPerformanceCounter totalIOCounter = new IOPerformanceCounter();
	private IOPerformanceCounter lastTotalIOCounter = new IOPerformanceCounter();
	private IOPerformanceCounter mediaIOCounter = new IOPerformanceCounter();
	private long nextConfirmBytesReceived = CONFIRM_BYTESRECEIVED;

	private long lastValidateTime = 0;
	private boolean validatingConnection = false;
	private long lastIdlePingTime = 0;
	private long lastPingWriteId = -1;
	/**
	 * Milliseconds between idle handler turns in checkLastIdlePing.
	 */
	private int idleFrequency = 250;
	private String streamType = null;

	public NetConnection(IApplicationInstance appInstance, int netConnectionId)
	{
		this.appInstance = appInstance;
		this.netConnectionId = netConnectionId;
		// Without an app instance or VHost the defaults stay: 250 ms idle frequency and no stream
		// type.
		if (appInstance != null && appInstance.getVHost() != null)
		{
			this.idleFrequency = appInstance.getVHost().getNetConnectionIdleFrequency();
			this.streamType = appInstance.getStreamType();
		}
		for (int i = 0; i < 5; i++)
			respAMFObjs.add(new AMFObj(i, objectEncoding));
	}

	/**
	 * Open the connection (the handshake then runs through NetConnectionAdapter and ends in handshakeResult)
	 */
	public void connect(String host, int port, int connectTimeout, INetConnectionCallResult handshakeResult)
	{
		// The handshake step goes back to 0 and connectTime restarts, so ping ids of this
		// connection count from the new connect; the session is whatever the VHost's
		// NetConnectionConnection returns.
		this.handshakeResult = handshakeResult;
		this.handshake = 0;
		this.connectTime = System.currentTimeMillis();
		NetConnectionConnection connection = ((VHost)appInstance.getVHost()).getNetConnectionConnection();
		session = connection.connect(this, host, port, connectTimeout);
	}

	public IoSession getSession()
	{
		return session;
	}

	public void setSession(IoSession session)
	{
		this.session = session;
	}

	public void close()
	{
		// Reads the field once, so the null check and the close act on the same session even if
		// setSession runs meanwhile.
		IoSession _session = session;
		if (_session != null)
			_session.close();
		// Queued responses are discarded together with the session.
		respFunctions.clear();
	}

	public int getNetConnectionId()
	{
		return netConnectionId;
	}

	public int getClientId()
	{
		return clientId;
	}

	public void setClientId(int clientId)
	{
		this.clientId = clientId;
	}

	public IApplicationInstance getAppInstance()
	{
		return appInstance;
	}

	public MediaStreamMap getStreams()
	{
		// All streams of the app instance, not only those registered with this connection.
		return appInstance.getStreams();
	}

	public String getStreamType()
	{
		return streamType;
	}

	public void setStreamType(String streamType)
	{
		this.streamType = streamType;
	}

	public void registerStream(IMediaStream stream)
	{
		synchronized(registeredStreams)
		{
			// A stream is held once however often it registers; the lock is shared with
			// packetComplete, which copies the list under it.
			if (!registeredStreams.contains(stream))
				registeredStreams.add(stream);
		}
	}

	public void unregisterStream(IMediaStream stream)
	{
		synchronized(registeredStreams)
		{
			registeredStreams.remove(stream);
		}
	}

	public int getObjectEncoding()
	{
		return objectEncoding;
	}

	public void setObjectEncoding(int objectEncoding)
	{
		this.objectEncoding = objectEncoding;
	}

	public int getHandshake()
	{
		return handshake;
	}

	public void setHandshake(int handshake)
	{
		this.handshake = handshake;
	}

	public INetConnectionCallResult getHandshakeResult()
	{
		return handshakeResult;
	}

	public void setHandshakeResult(INetConnectionCallResult handshakeResult)
	{
		this.handshakeResult = handshakeResult;
	}

	public INetConnectionIdle getIdleHandler()
	{
		return idleHandler;
	}

	public void setIdleHandler(INetConnectionIdle idleHandler)
	{
		this.idleHandler = idleHandler;
	}

	public INetConnectionPublisher getPublishHandler()
	{
		return publishHandler;
	}


	public IMediaStream getTargetStream()
	{
		return targetStream;
	}

	public void setTargetStream(IMediaStream targetStream)
	{
		this.targetStream = targetStream;
	}

	public int getLiveRepeaterCapabilities()
	{
		return liveRepeaterCapabilities;
	}

	public void setLiveRepeaterCapabilities(int liveRepeaterCapabilities)
	{
		this.liveRepeaterCapabilities = liveRepeaterCapabilities;
	}

	public byte[] getLeftOverData()
	{
		return leftOverData;
	}

	public void setLeftOverData(byte[] data, int offset, int len)
	{
		// Copies the slice into a new array, so the caller may reuse its buffer; offset 10 and len
		// 3 give a three-byte array.
		leftOverData = new byte[len];
		System.arraycopy(data, offset, leftOverData, 0, len);
	}

	public void clearLeftOverData()
	{
		leftOverData = null;
	}

	public Map<Integer, RequestFunction> getPartialFunctions()
	{
		return partialFunctions;
	}

	public void clearPartialFunctions()
	{
		partialFunctions.clear();
	}

	public void addPartialFunction(Integer index, RequestFunction request)
	{
		partialFunctions.put(index, request);
	}

	public List<AMFObj> getReqAMFObjs()
	{
		return reqAMFObjs;
	}

	public List<AMFObj> getRespAMFObjs()
	{
		return respAMFObjs;
	}

	public int getReceiveChunkSize()
	{
		return receiveChunkSize;
	}

	public void setReceiveChunkSize(int receiveChunkSize)
	{
		this.receiveChunkSize = receiveChunkSize;
	}

	public int getSendChunkSize()
	{
		return sendChunkSize;
	}

	public void setSendChunkSize(int sendChunkSize)
	{
		this.sendChunkSize = sendChunkSize;
	}

	public ResponseFunctions getRespFunctions()
	{
		return respFunctions;
	}

	public NetConnectionCallResults getCallResults()
	{
		return callResults;
	}

	/**
	 * A call from the other server that is not for a stream and not a call result
	 */
	public void handleCallback(RequestFunction function)
	{
		// Only logs the first parameter at debug level; an empty or missing message is ignored.
		AMFDataList params = function.getMessage();
		if (params != null && params.size() > 0)
			WMSLoggerFactory.getLogger(NetConnection.class).debug("NetConnection.handleCallback[" + netConnectionId + "]: " + params.getString(0));
	}

	public void call(String method, INetConnectionCallResult callResult, Object... params)
	{
		callInternal(method, 0, callResult, AMFUtils.convertParams(params));
	}

	public void call(String method, IMediaStream stream, INetConnectionCallResult callResult, Object... params)
	{
		// A null stream sends with source 0, the same as the call without a stream.
		callInternal(method, stream == null ? 0 : stream.getSrc(), callResult, AMFUtils.convertParams(params));
	}

	/**
	 * Send the connect command with its command object
	 */
	public void callConnect(INetConnectionCallResult callResult, AMFDataObj connectObj)
	{
		callInternal("connect", 0, callResult, new AMFData[] {connectObj});
	}

	private final void callInternal(String method, int src, INetConnectionCallResult callResult, AMFData[] params)
	{
		// Calls without a result handler go out with id 0; otherwise callResults.add stores the
		// handler and returns the id placed in the message.
		double callId = 0.0;
		if (callResult != null)
			callId = callResults.add(callResult);

		ResponseFunction response = new ResponseFunction(this);
		response.createDefaultMessage(method, callId);
		response.setRetAMFNumber(ResponseFunction.DEFAULT_CHUNKSTREAMID);
		response.setSrc(src);
		response.setTimecode(0);
		if (params != null)
		{
			for (int i = 0; i < params.length; i++)
				response.addBody(params[i]);
		}
		// Queued before doIdle, so the idle event fired next writes this call at once instead of
		// on a later idle tick.
		respFunctions.add(response);
		doIdle();
	}

	/**
	 * Called when a batch of incoming data was processed: the streams fed by this connection pass their packets on
	 */
	public void packetComplete()
	{
		// Copies the list under the lock and calls the streams outside it, so a stream that
		// registers or unregisters during packetComplete does not disturb the loop and the lock is
		// not held during the callbacks.
		List<IMediaStream> streams = null;
		synchronized(registeredStreams)
		{
			streams = new ArrayList<IMediaStream>(registeredStreams);
		}
		for (IMediaStream stream : streams)
			stream.packetComplete();
	}

	public IOPerformanceCounter addIOPerformance(IOPerformanceCounter perf)
	{
		// Passes a snapshot of the running totals and the previous snapshot to perf.addDifference,
		// then keeps the snapshot as the previous one, so each call covers only the traffic since
		// the call before; the live counter is returned, not the snapshot.
		IOPerformanceCounter totalIOCounter2 = totalIOCounter.clone();
		perf.addDifference(totalIOCounter2, lastTotalIOCounter);
		lastTotalIOCounter = totalIOCounter2;
		return totalIOCounter;
	}

	public long getTotalInBytes()
	{
		return totalIOCounter.getMessagesInBytes();
	}

	public long incrementTotalInBytes(long len)
	{
		return totalIOCounter.incrementMessagesIn(len);
	}

	public long incrementTotalOutBytes(long len)
	{
		return totalIOCounter.incrementMessagesOut(len);
	}

	public long incrementMediaInBytes(long len)
	{
		return mediaIOCounter.incrementMessagesIn(len);
	}

	public long getNextConfirmBytesReceived()
	{
		return nextConfirmBytesReceived;
	}

	public long incrementNextConfirmBytesReceived()
	{
		nextConfirmBytesReceived += CONFIRM_BYTESRECEIVED;
		return nextConfirmBytesReceived;
	}

	/**
	 * Send a ping request (user control event 6 with a timestamp); the answer goes to pingResult
	 */
	public int ping(INetConnectionPingResult pingResult)
	{
		// The id is the milliseconds since connectTime taken modulo 2^32 and cast to int, so past
		// 2^31 ms it turns negative. While a pending ping already uses the id, the time is bumped
		// by one (5000 taken gives 5001), and the bumped time is what gets stored.
		long elapsed = System.currentTimeMillis() - connectTime;
		int snapshot = (int)(elapsed % 0x100000000L);
		while (pingResults.exists(snapshot))
		{
			elapsed++;
			snapshot = (int)(elapsed % 0x100000000L);
		}
		// Body of an RTMP user control message: event type 6 as a 16-bit big-endian value, then
		// the id as four big-endian bytes; message type 4 and chunk stream 2 are RTMP's user
		// control type and protocol control chunk stream.
		byte[] body = new byte[] {0, 6, (byte)(snapshot >> 24), (byte)(snapshot >> 16), (byte)(snapshot >> 8), (byte)snapshot};
		ResponseFunction pingResponse = new ResponseFunction(this);
		pingResponse.setType(4);
		pingResponse.setRetAMFNumber(2);
		pingResponse.createBroadcastMessage(ByteBuffer.wrap(body));
		respFunctions.add(pingResponse);
		// The pending entry is stored before doIdle writes the request, so it is in place before
		// the ping goes out.
		pingResults.add(elapsed, snapshot, pingResult);
		doIdle();
		return snapshot;
	}

	public void handlePingResult(int pingSnapshot, boolean isValid)
	{
		pingResults.handleResult(this, pingSnapshot, isValid);
	}

	public void checkPingTimeout()
	{
		// Passes the elapsed time on the same clock as the ping ids, milliseconds since
		// connectTime.
		pingResults.checkPingTimeout(this, System.currentTimeMillis() - connectTime);
	}

	/**
	 * Give the idle handler its turn when the idle frequency has passed since the last one
	 */
	public void checkLastIdlePing()
	{
		long now = System.currentTimeMillis();
		// Throttles to one turn per idleFrequency milliseconds: with 250 and a turn at 1000, a
		// call at 1100 returns and one at 1250 runs. The time is stored even without a handler or
		// session, which restarts the wait.
		if (now - lastIdlePingTime < idleFrequency)
			return;
		lastIdlePingTime = now;
		INetConnectionIdle handler = idleHandler;
		// Local copies, so the null checks and the call use the same handler and session.
		IoSession _session = session;
		if (handler != null && _session != null)
			handler.onIdle(this, _session);
	}

	public long getLastIdlePingTime()
	{
		return lastIdlePingTime;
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

	public void setValidatingConnection(boolean validatingConnection)
	{
		this.validatingConnection = validatingConnection;
	}

	public long getLastPingWriteId()
	{
		return lastPingWriteId;
	}

	public void setLastPingWriteId(long lastPingWriteId)
	{
		this.lastPingWriteId = lastPingWriteId;
	}

	public int getIdleFrequency()
	{
		return idleFrequency;
	}

	public void setIdleFrequency(int idleFrequency)
	{
		this.idleFrequency = idleFrequency;
	}

	/**
	 * Run the session's idle path now: pending responses are written
	 */
	public void doIdle()
	{
		IoSession _session = session;
		// Only on a connected session; fires a both-idle event through the filter chain, so the
		// filters and handler see an ordinary idle event.
		if (_session != null && _session.isConnected())
			_session.getFilterChain().fireSessionIdle(_session, IdleStatus.BOTH_IDLE);
	}
}
