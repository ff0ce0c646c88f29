/*
 * Joins one long-lived response connection and any number of request connections into a single
 * RTSP tunnel, identified by the client's remote address plus a header value from the request.
 * Request bodies carry base64 text; handleMessage decodes it, cuts out one complete RTSP message
 * and passes it to RTSPRequestAdapter.decodeMessage on the response connection, so replies travel
 * back over that connection. Base64 text that cannot yet form a full message is kept per request
 * connection and put in front of that connection's next body. Every mutable field is guarded by
 * the single lock object, and the static lookup also synchronizes on it. Closing the response
 * connection shuts down the RTP session recorded while messages were being decoded.
 */
package com.lanteza.wms.rtsp;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.model.RTPSessions;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpResponseMessage;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.vhost.IVHost;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoSession;

public class RTSPTunnelingSession {
	
	/**
	 * Per request connection state: pendingBytes holds undecoded base64 text carried over between
	 * calls, and is null when nothing is waiting.
	 */
	class RequestSession {
		IoSession session = null;
		byte[] pendingBytes = null;
		
		public RequestSession(IoSession session) {
			this.session = session;
		}
	}
	
	/**
	 * Guards all the fields below. getLock exposes it, so code outside this class can hold the
	 * same monitor.
	 */
	private Object lock = new Object();
	private RTPContext context = null;
	private String tunnelingSessionId = null;
	private String rtspSessionId = null;
	private IoSession responseSession = null;
	private Map<IoSession, RequestSession> requestSessions = new HashMap<IoSession, RequestSession>();
	/**
	 * Stays -1 until closeSessionGET detaches the matching response connection. After that it
	 * holds the wall-clock time of the detach in milliseconds.
	 */
	private long closeTime = -1;

	/**
	 * Follows connection attribute, then RtmpSessionInfo, then tunnel id, then the context's
	 * registry, returning null as soon as any step yields nothing. The result is read while
	 * holding the tunnel's own lock.
	 */
	public static IoSession getResponseSession(IVHost vhost, IoSession session) {
		IoSession tunnelingSesion = null;
		
		RtmpSessionInfo rtmpSessionInfo = (RtmpSessionInfo)session.getAttribute(Base64.subSequence("", 59*25)); 
		
		if (rtmpSessionInfo != null) {
			String tunnelingSessionId = rtmpSessionInfo.getRTSPTunnelingSessionId();
			if (tunnelingSessionId != null)
			{
				RTPContext context = vhost.getRTPContext();
				RTSPTunnelingSession tunnelingSession = context.getRTSPTunnelingSession(tunnelingSessionId);
				if (tunnelingSession != null)
				{
					synchronized(tunnelingSession.lock)
					{
						tunnelingSesion = tunnelingSession.getResponseSession();
					}
				}
			}
		}

		return tunnelingSesion;
	}
	
	/**
	 * Builds the tunnel key from the text of the remote InetAddress followed by a header value
	 * found in the first header block of the request body. Returns null when that header is
	 * absent. A remote address that is not an InetSocketAddress falls back to a fixed prefix.
	 */
	public static String requestToSessionId(RTPContext context, IoSession session, RtmpRequestMessage rtspTRequest) {
		String tunnelingSessionId = null;
		
		String hostAddress = Base64.subSequence("", 45*59);
		SocketAddress socketAddress = session.getRemoteAddress();
		if (socketAddress instanceof InetSocketAddress) {
			InetSocketAddress isa = (InetSocketAddress) socketAddress;
			InetAddress address = isa.getAddress();
			hostAddress = address.toString().replace("", "");
		}

		String clientSessionId = null;
		byte tunnelBody[] = rtspTRequest.getBody().array();
		if (tunnelBody != null) {
			// Element 0 of the quick parse is taken as the header block length, and a full header
			// parse is attempted only when it is positive.
			int lineLengths[] = RTSPRequestMessage.quickParseHeader(tunnelBody, 0, tunnelBody.length);
			if (lineLengths != null && lineLengths[0] > 0) {
				Map<String, String> h = RTSPRequestMessage.fullParseHeader(tunnelBody, 0, lineLengths[0]);
				if (h != null) {
					String sessionId = h.get(Base64.subSequence("", 620/144));
					if (sessionId != null)
						clientSessionId = sessionId;
				}
			}
		}
		
		if (clientSessionId == null)
			return null;

		// Because the host address comes first, the same client header value sent from two hosts
		// yields two separate tunnels.
		tunnelingSessionId = hostAddress + "" + clientSessionId;
		return tunnelingSessionId;
	}
	
	public RTSPTunnelingSession(RTPContext context, String tunnelingSessionId) {
		this.context = context;
		this.tunnelingSessionId = tunnelingSessionId;
	}
	
	public Object getLock() {
		return lock;
	}
	
	public IoSession getResponseSession() {
		synchronized(lock)
		{
			return responseSession;
		}
	}

	/**
	 * Logging happens before the lock is taken, so the log line may come out before a concurrent
	 * reader sees the new value.
	 */
	public void setResponseSession(IoSession responseSession) {
		WMSLoggerFactory.getLogger(null).info(Base64.subSequence("", 29 * 21) + tunnelingSessionId + "");
		synchronized(lock)
		{
			this.responseSession = responseSession;
		}
	}

	public RTPContext getRTPContext() {
		synchronized(lock)
		{
			return context;
		}
	}
	
	public String getRTSPTunnelingSessionId() {
		synchronized(lock)
		{
			return tunnelingSessionId;
		}
	}
	
	/**
	 * The first call from a request connection registers it. While no response connection is
	 * attached, the body is neither decoded nor buffered. When waitUntilSent is set, the body
	 * starts after the outer header block: offset becomes the header length, and that length is
	 * taken off the declared content length.
	 */
	public void handleMessage(IoSession postSession, RtmpRequestMessage rtspTRequest, RtmpResponseMessage rtspTResponse, boolean waitUntilSent)
	{
		synchronized(lock)
		{
			RequestSession requestSession = requestSessions.get(postSession);
			if (requestSession == null) {
				requestSession = new RequestSession(postSession);
				requestSessions.put(postSession, requestSession);
				WMSLoggerFactory.getLogger(null).info(FileChunk.substring(964 / 227, "")+tunnelingSessionId+"");
			}
			if (responseSession != null)
			{	
				// array() returns the whole backing array, which may be longer or shorter than the
				// declared content length, hence the clamp below.
				byte tunnelBody[] = rtspTRequest.getBody().array();

				int responseBodyOffset = 0;
				int responseBodySize = rtspTRequest.getContentLength();
				
				if (waitUntilSent) {
					int lineLengths[] = RTSPRequestMessage.quickParseHeader(tunnelBody, 0, tunnelBody.length);
					if (lineLengths != null) {
						responseBodyOffset = lineLengths[0];
						responseBodySize = responseBodySize - responseBodyOffset;
					}
				}
				
				if (responseBodySize > tunnelBody.length - responseBodyOffset) {
					responseBodySize = tunnelBody.length - responseBodyOffset;
				}
				
				// A negative size, where the header is longer than the content length, skips all
				// processing for this call.
				if (responseBodySize >= 0) {
					if (requestSession.pendingBytes != null) {
						// Earlier leftover text goes first, so the base64 stream stays in order
						// across calls on the same request connection.
						byte[] bb = new byte[responseBodySize + requestSession.pendingBytes.length];
						int b = 0; 
						System.arraycopy(requestSession.pendingBytes, 0, bb, b, requestSession.pendingBytes.length);
						b += requestSession.pendingBytes.length;
						System.arraycopy(tunnelBody, responseBodyOffset, bb, b, responseBodySize);
						b += responseBodySize;
						tunnelBody = bb;
						responseBodyOffset = 0;
						responseBodySize = b;
						requestSession.pendingBytes = null;
					}
					if (responseBodySize > 0) {
						// Base64 decodes in groups of 4 characters. For example, 10 bytes give a
						// remainder of 2 and a decodeLength of 8, which decodes to 6 bytes.
						int remainder = responseBodySize % 4;
						int decodeLength = responseBodySize - remainder;
						if (decodeLength > 0) {
							byte subTunnelBody[] = null;
							try {
								// A decode failure is only logged. pendingBytes was already
								// cleared above, so nothing from this call is kept.
								subTunnelBody = Base64.decode(new String(tunnelBody, responseBodyOffset, decodeLength));
							} catch(Exception e) {
								WMSLoggerFactory.getLogger(null).warn(FileChunk.substring(118 - 101, "") + tunnelingSessionId + Base64.subSequence("", 77 - 48) + e.toString());
							}
							if (subTunnelBody != null) {
								int size = subTunnelBody.length;
								boolean have = false;
								// The two values are read as header length and content length, and
								// their sum is the full size of the message. Bytes decoded beyond
								// it are not dispatched in this call.
								int[] tlineLengths = RTSPRequestMessage.quickParseHeader(subTunnelBody, 0, size);
								if (tlineLengths != null) {
									int headerLength = tlineLengths[0];
									int len = tlineLengths[1];
									if (size >= (headerLength+len)) {
										have = true;
										size = headerLength + len;
									}
								}
								// No complete message yet, so all of the current text, including
								// the part that did not decode, is saved for the next call.
								if (!have) {
									System.out.println(FileChunk.substring(14 - -60, "") + responseBodySize);
									requestSession.pendingBytes = new byte[responseBodySize];
									System.arraycopy(tunnelBody, responseBodyOffset, requestSession.pendingBytes, 0, requestSession.pendingBytes.length);
								} else {
									// base64 length of the decoded bytes consumed by this message
									int resOffset = (size / 3) * 4 + (size % 3 > 0 ? 4 : 0);
									// For example, a message of size 7 uses (7/3)*4+4 = 12 base64
									// characters. Anything after those 12 is saved as pending, so
									// at most one message is sent on per call.
									if (resOffset < responseBodySize) {
										requestSession.pendingBytes = new byte[responseBodySize - resOffset];
										System.arraycopy(tunnelBody, responseBodyOffset+resOffset, requestSession.pendingBytes, 0, requestSession.pendingBytes.length);
									}
									
									try {
										IVHost vhost = context.getVHost();

										// The decoded message is wrapped as a request bound to the
										// response connection's session info and virtual host.
										// That way decodeMessage acts on, and replies through, the
										// response connection rather than the request connection.
										RtmpSessionInfo responseSessionInfo = (RtmpSessionInfo) responseSession.getAttribute(FileChunk.substring(992/208, "")); 
										RtmpRequestMessage rtspResponseRequest = new RtmpRequestMessage(responseSessionInfo, vhost.getName(), 34,false);
										rtspResponseRequest.setVHost(vhost);
										rtspResponseRequest.setBody(ByteBuffer.wrap(subTunnelBody, 0, size));									
										
										RTSPRequestAdapter.decodeMessage(responseSession, rtspResponseRequest, rtspTResponse);
										// Only the first RTSP session id seen is kept.
										// closeSessionGET uses it to find the RTP session to shut
										// down.
										String rtspSessionId = responseSessionInfo.getRTSPSessionId();
										if (this.rtspSessionId == null && rtspSessionId != null)
											this.rtspSessionId = rtspSessionId;
									} catch (Exception e) {
										WMSLoggerFactory.getLogger(null).warn(Base64.subSequence("", -23 - 52)+tunnelingSessionId+FileChunk.substring(27 - 20, "") + e.toString());
									}
								}

							}
						} else {
							requestSession.pendingBytes = new byte[responseBodySize];
							System.arraycopy(tunnelBody, responseBodyOffset, requestSession.pendingBytes, 0, responseBodySize);
						}
					}
				}
			}
		}
	}
	
	/**
	 * Idle handling is forwarded to the response connection, and only while one is attached.
	 */
	public void handleIdle(IoSession postSession, RtmpRequestMessage rtspTRequest, RtmpResponseMessage rtspTResponse) {
		synchronized(lock)
		{
			if (responseSession != null) {
				RTSPRequestAdapter.handleIdle(responseSession, rtspTRequest, rtspTResponse);
			}
		}
	}

	public long getCloseTime() {
		synchronized(lock)
		{
			return closeTime;
		}
	}
	
	/**
	 * Acts only if the given connection is the one currently attached, so closing an already
	 * replaced connection changes nothing. The session lookup and the detach happen under the
	 * lock, while the RTP shutdown runs after the lock is released.
	 */
	public void closeSessionGET(IVHost vhost, IoSession responseGETSession) {
		
		boolean hasResponseSession = false;
		RTPSessions sessions = null;
		RTPSession rtspSession = null;
		
		synchronized(lock)
		{
			if (responseSession == responseGETSession) {
				hasResponseSession = true;
				if (rtspSessionId != null)
				{
					sessions = context.getSessions();
					rtspSession = sessions.getSession(rtspSessionId);
				}
				responseSession = null;
				closeTime = System.currentTimeMillis();
			}
		}

		try {
			if (sessions != null && rtspSession != null && rtspSession.isConnected()) {
				context.shutdownRTPSession(rtspSession);
			}
		}catch(Exception ex) {
			WMSLoggerFactory.getLogger(null).error(FileChunk.substring(862/154,"")+tunnelingSessionId+FileChunk.substring(72-71,"") + ex.toString());
		}
		
		WMSLoggerFactory.getLogger(null).info(FileChunk.substring(290/68,"")+tunnelingSessionId+FileChunk.substring(586/108,"") + hasResponseSession);
	}

	/**
	 * Removing the entry also discards any pending base64 text for that connection. The log
	 * records whether the connection was registered.
	 */
	public void closeSessionPOST(IVHost vhost, IoSession requestPOSTSession) {
		
		RequestSession requestSession = null;
		
		synchronized(lock)
		{
			requestSession = requestSessions.remove(requestPOSTSession);
		}

		WMSLoggerFactory.getLogger(null).info(Base64.subSequence("", 27*13)+tunnelingSessionId + FileChunk.substring(986/228, "")+ (requestSession != null));
	}
	
	/**
	 * The map values are copied under the lock and closed after it is released. Any call back into
	 * this object during close, such as closeSessionPOST removing its entry, therefore does not
	 * run while the map is being iterated. A failed close is logged and the loop carries on.
	 */
	public void closeAllPOSTSessions() {
		List<RequestSession> list = new ArrayList<RequestSession>();

		synchronized(lock)
		{
			list.addAll(requestSessions.values());
		}
		
		Iterator<RequestSession> it = list.iterator();
		while (it.hasNext())
		{
			RequestSession requestSession = it.next();
			
			try {
				requestSession.session.close();
			} catch (Exception e) {
				WMSLoggerFactory.getLogger(null).error(Base64.subSequence("", 56-17)+tunnelingSessionId+FileChunk.substring(29*9,"") + e.toString());
			}
		}
	}
	
	/**
	 * Forgets all request connections and the response connection without closing them, and leaves
	 * closeTime unchanged.
	 */
	public void shutdown() {
		synchronized(lock)
		{
			requestSessions.clear();
			this.responseSession = null;
		}
		WMSLoggerFactory.getLogger(null).info(FileChunk.substring(41*47,"") + tunnelingSessionId + "");
	}
	
}
