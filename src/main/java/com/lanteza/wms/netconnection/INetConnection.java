/*
 * Contract that NetConnection implements. It covers identity and the app instance's streams,
 * handshake progress, and the state kept between reads of incoming data. It also covers outgoing
 * calls with their pending results, byte counts for acknowledgements, pings, and the idle cycle
 * that writes queued output.
 */
package com.lanteza.wms.netconnection;

import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.response.ResponseFunctions;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;

import java.util.List;
import java.util.Map;

/**
 * An outgoing RTMP connection from this server to another one
 */
public interface INetConnection
{
	public int getNetConnectionId();
	public int getClientId();
	public void setClientId(int clientId);
	public IApplicationInstance getAppInstance();
	public MediaStreamMap getStreams();
	public String getStreamType();
	public void registerStream(IMediaStream stream);
	public void unregisterStream(IMediaStream stream);
	public int getObjectEncoding();

	/**
	 * Handshake step counter and the handler told when the handshake ends; NetConnection resets
	 * the step to 0 on each connect.
	 */
	public int getHandshake();
	public void setHandshake(int handshake);
	public INetConnectionCallResult getHandshakeResult();

	/**
	 * Receive state kept across reads: trailing bytes not yet parsed, functions whose body is
	 * still incomplete keyed by index, and the request AMF objects and chunk size used to parse
	 * what comes next.
	 */
	public byte[] getLeftOverData();
	public void setLeftOverData(byte[] data, int offset, int len);
	public void clearLeftOverData();
	public Map<Integer, RequestFunction> getPartialFunctions();
	public void clearPartialFunctions();
	public void addPartialFunction(Integer index, RequestFunction request);
	public List<AMFObj> getReqAMFObjs();
	public int getReceiveChunkSize();
	public void setReceiveChunkSize(int receiveChunkSize);
	public int getSendChunkSize();

	public ResponseFunctions getRespFunctions();
	public NetConnectionCallResults getCallResults();
	public INetConnectionPublisher getPublishHandler();
	public void handleCallback(RequestFunction function);
	public void call(String method, INetConnectionCallResult callResult, Object... params);
	public void call(String method, IMediaStream stream, INetConnectionCallResult callResult, Object... params);
	public void callConnect(INetConnectionCallResult callResult, AMFDataObj connectObj);
	public void packetComplete();

	/**
	 * The acknowledgement threshold rises in fixed steps; NetConnection starts it at
	 * CONFIRM_BYTESRECEIVED and adds that amount on each increment.
	 */
	public long getTotalInBytes();
	public long getNextConfirmBytesReceived();
	public long incrementNextConfirmBytesReceived();

	/**
	 * ping returns the snapshot id that the answer carries back into handlePingResult.
	 */
	public int ping(INetConnectionPingResult pingResult);
	public void handlePingResult(int pingSnapshot, boolean isValid);
	public void checkPingTimeout();
	public void checkLastIdlePing();
	public long getLastValidateTime();
	public void setLastValidateTime(long lastValidateTime);
	public boolean isValidatingConnection();
	public void setValidatingConnection(boolean validatingConnection);

	public INetConnectionIdle getIdleHandler();
	public int getIdleFrequency();
	public void doIdle();
	public void close();
}
