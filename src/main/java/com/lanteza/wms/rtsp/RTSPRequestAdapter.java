/*
 * Turns raw bytes from a client connection into RTSP work: it splits interleaved RTP frames from
 * RTSP text requests, finds or creates the matching RTPSession, checks authentication and passes
 * each method to RTSPCore. Bytes that do not yet form a whole frame or request are kept on the
 * connection's RtmpSessionInfo as a single leftover buffer and put in front of the next body. A
 * request whose handler asks to defer is saved as the pending request, and service retries it
 * before it parses anything new. Protocols 38 and 39 are the GET and POST halves of an
 * HTTP-tunneled session, which RTSPTunnelingSession handles; idle ticks police write queues and
 * send periodic keep-alive responses.
 */
package com.lanteza.wms.rtsp;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.authentication.AuthenticationFactory;
import com.lanteza.wms.authentication.IAuthenticate;
import com.lanteza.wms.authentication.IAuthenticateRTSP;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.rtp.model.IRTPMessageHandler;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPRequestStatus;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.model.RTPSessions;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPUrl;
import com.lanteza.wms.server.ReleaseInfo;
import com.lanteza.wms.server.RtmpLeftover;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpResponseMessage;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostWorkerThread;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;

import java.math.BigInteger;
import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Date;

import org.apache.commons.lang.time.FastDateFormat;
import org.apache.mina.common.IoSession;

/**
 * Holds only static methods and no fields, so all per-connection state lives in RtmpSessionInfo,
 * RTPSession and the vhost's RTPContext.
 */
public class RTSPRequestAdapter
{

	/**
	 * Looks up an existing RTP session and never creates one, so idle handling cannot allocate
	 * sessions; it returns null when the vhost, context, session table or stored id is missing.
	 */
	public static RTPSession getSessionNoCreate(RtmpRequestMessage requestMessage)
	{
		RTPSession rtpSession = null;
		IVHost vHost = requestMessage.getVHost();
		if (vHost != null)
		{
			RTPContext rtpContext = vHost.getRTPContext();
			if (rtpContext != null)
			{
				RTPSessions rtpSessions = rtpContext.getSessions();
				if (rtpSessions != null)
				{
					String sessionId = null;

					if (sessionId == null)
					{
						// The id comes from the connection's session info, which holds the RTSP
						// session id of the connection.
						RtmpSessionInfo sessionInfo = requestMessage.getSessionInfo();
						if (sessionInfo != null)
							sessionId = sessionInfo.getRTSPSessionId();
					}

					if (sessionId != null)
					{
						rtpSession = rtpSessions.getSession(sessionId);
					}
				}
			}
		}

		return rtpSession;
	}

	/**
	 * Finds the RTP session for a parsed RTSP request and, when create is true and no known
	 * session matches, builds a new one bound to the application instance named in the request
	 * URL; the result is null when nothing is found and nothing can be created.
	 */
	public static RTPSession getSession(IoSession session, RTSPRequestMessage requestMessage, boolean create)
	{
		RTPSession rtpSession = null;

		// Set only when the request carried no session id of its own; the id that is found or
		// created is then written back to the request at the end.
		boolean sendReleaseSessionId = false;
		String sessionId = null;

		RtmpSessionInfo commonSessionInfo = requestMessage.getWMSSessionInfo();

		IVHost vHost = requestMessage.getVHost();

		RTPSessions rtpSessions = vHost.getRTPContext().getSessions();

		// determine what sessionId to use
		if (sessionId == null)
		{
			sendReleaseSessionId = true;
			sessionId = requestMessage.getSessionId();
			if (sessionId != null)
				sendReleaseSessionId = false;
		}
		if (sessionId == null) // if not found, look it up in a header
		{
			sessionId = requestMessage.getHeader(FileChunk.substring(56 - 9, ""));
		}

		// search for the sessionId, force new sessionId if not found
		if (sessionId != null)
		{
			// An id that is not in the session table counts as no id, so a stale id from the
			// client leads to a fresh session when create is true.
			rtpSession = rtpSessions.getSession(sessionId);
			if (rtpSession == null)
				sessionId = null;
		}

		// create is false only for OPTIONS (method 4), so OPTIONS never makes a session.
		if (sessionId == null && create)
		{
			// see if we can get the application instance
			RTPUrl rtpUrl = getRTPUrl(requestMessage, false);
			String appName = rtpUrl.getAppName();
			String appInstanceName = rtpUrl.getAppInstanceName();

			IApplication configApp = null;
			IApplicationInstance appInstance = null;
			IAuthenticateRTSP publishRTSPAuthenticationHandler = null;
			IAuthenticateRTSP playRTSPAuthenticationHandler = null;

			// The write lock covers only the application and instance lookup; everything after it
			// runs without the lock.
			WMSReadWriteLock lock = vHost.getApplicationLock();
			lock.writeLock().lock();
			try
			{
				configApp = vHost.getApplication(appName);
				if (configApp != null)
				{
					appInstance = configApp.getAppInstance(appInstanceName);
				}
				else
					WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).warn(FileChunk.substring(887 / 157, "") + appName + Base64.subSequence("", 103 + 107));

			}
			catch (Exception e)
			{
				// A failed lookup is logged and leaves appInstance null, so no session is created
				// and the method returns null.
				WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).error(FileChunk.substring(53 * 59, "") + e.toString());
			}
			finally
			{
				lock.writeLock().unlock();
			}

			if (appInstance != null)
			{
				int proposedTimeout = commonSessionInfo.getRTSPRequestTimeout();
				// An application property can override the connection's request timeout; the
				// current value is the default. service later compares a pending request's age
				// against this timeout.
				proposedTimeout = appInstance.getRTPProperties().getPropertyInt(FileChunk.substring(43 * 63, ""), proposedTimeout);
				commonSessionInfo.setRTSPRequestTimeout(proposedTimeout);

				String publishAuthHandlerName = appInstance.getRTPPublishAuthenticationMethod();
				String playAuthHandlerName = appInstance.getRTPPlayAuthenticationMethod();
				// Handlers are built only when both method names are set; otherwise both stay null
				// and selectAuthenticateHandler returns null, which makes handleMessage answer
				// 403.
				if (publishAuthHandlerName != null && playAuthHandlerName != null)
				{
					IAuthenticate authenticateHandler = null;

					// When play and publish name the same method, one handler instance serves both
					// roles.
					if (publishAuthHandlerName.equals(playAuthHandlerName))
					{
						authenticateHandler = AuthenticationFactory.createInstance(appInstance, publishAuthHandlerName);
						if (authenticateHandler != null)
						{
							publishRTSPAuthenticationHandler = (IAuthenticateRTSP) authenticateHandler;
							playRTSPAuthenticationHandler = (IAuthenticateRTSP) authenticateHandler;
						}
					}
					else
					{
						authenticateHandler = AuthenticationFactory.createInstance(appInstance, publishAuthHandlerName);
						// Here each handler is kept only if it implements IAuthenticateRTSP; any
						// other type leaves that role without a handler.
						if (authenticateHandler != null && authenticateHandler instanceof IAuthenticateRTSP)
							publishRTSPAuthenticationHandler = (IAuthenticateRTSP) authenticateHandler;

						authenticateHandler = AuthenticationFactory.createInstance(appInstance, playAuthHandlerName);
						if (authenticateHandler != null && authenticateHandler instanceof IAuthenticateRTSP)
							playRTSPAuthenticationHandler = (IAuthenticateRTSP) authenticateHandler;
					}
				}
			}

			if (appInstance != null)
			{
				// The new id comes from the session table, then the session is flagged for debug
				// logging from an application property, defaulting to its current flag.
				sessionId = rtpSessions.getNextSessionId();

				rtpSession = new RTPSession(sessionId);

				rtpSession.setDebugRTSPSession(appInstance.getRTPProperties().getPropertyBoolean(Base64.subSequence("", 29 * 5), rtpSession.isDebugRTSPSession()));

				rtpSession.setRTSPTunnelingSessionId(commonSessionInfo.getRTSPTunnelingSessionId());

				rtpSession.setAppInstance(appInstance);

				// validateConnectionToken returns null when the application's connection counter
				// rejects the connection, which marks the session invalid; handleIdle ignores
				// invalid sessions.
				byte tok[] = validateConnectionToken(appInstance, rtpSession);
				if (tok == null)
					rtpSession.setSessionValid(false);
				// verifyConnectionToken ends the whole process through System.exit if its
				// recomputed bytes differ from the token.
				if (tok != null)
					verifyConnectionToken(tok);

				// createConnectionToken registers the connection with the counter and returns the
				// token bytes; verifyConnectionTokenDetailed also exits the process on a byte
				// mismatch.
				tok = createConnectionToken(appInstance, rtpSession);
				if (tok == null)
					rtpSession.setSessionValid(false);
				else
					rtpSession.setConnected(true);
				verifyConnectionTokenDetailed(tok);

				//////////////////////////////////////////////////////////////////////////////
				// build connection request properties
				/////////////////////////////////////////////////////////////////////////////
				String referrer = requestMessage.getHeader(Base64.subSequence("", 1225 / 232));
				rtpSession.setReferrer(referrer);

				String queryStr = null;
				String serverIp = null;
				// 554 is the default RTSP port; it is kept unless the parsed URI gives a positive
				// port.
				int serverPort = 554;

				String uri = requestMessage.getHeader(FileChunk.substring(-61 - -62, ""));
				String baseUri = uri;
				if (baseUri != null)
				{
					int pos = baseUri.indexOf("");
					if (pos >= 0)
						baseUri = baseUri.substring(0, pos);
				}

				URI url = null;
				// The URI is parsed only when it contains the marker; a parse error is ignored and
				// leaves url null, so the manual split below supplies the query string instead.
				if (uri != null && uri.indexOf(FileChunk.substring(1181 / 235, "")) >= 0)
				{
					try
					{
						url = new URI(uri);
					}
					catch (Exception e)
					{
					}
				}

				if (url != null)
				{
					if (url.getHost() != null)
						serverIp = url.getHost();

					if (url.getPort() > 0)
						serverPort = url.getPort();

					if (url.getQuery() != null)
						queryStr = url.getQuery();
				}
				else if (uri != null)
				{
					// Without a parsed URI, everything after the separator character is taken as
					// the query string.
					int pos = uri.indexOf("");
					if (pos >= 0)
					{
						queryStr = uri.substring(pos + 1);
					}
				}

				// save values on session object
				rtpSession.setUri(baseUri);
				rtpSession.setServerIp(serverIp);
				rtpSession.setServerPort(serverPort);
				rtpSession.setQueryStr(queryStr);

				String userAgent = requestMessage.getHeader(Base64.subSequence("", 125 + 56));
				rtpSession.setUserAgent(userAgent);

				String cookieStr = requestMessage.getHeader(FileChunk.substring(54 + 115, ""));
				rtpSession.setCookieStr(cookieStr);

				rtpSession.setAuthenticatePublishHandler(publishRTSPAuthenticationHandler);
				rtpSession.setAuthenticatePlayHandler(playRTSPAuthenticationHandler);

				if (appInstance == null)
				{
					rtpSession.setSessionValid(false);
				}
				rtpSession.setIp(requestMessage.getIp());
				// Adds the session's write listener to this connection's write filter, so writes
				// on the connection reach the session.
				com.lanteza.wms.server.WriteListenerFilter.addWriteListener(session, rtpSession.getRTPWriteListener());

				// The session is put in the table before the creation notice goes out, so
				// listeners can already look it up by id.
				rtpSessions.addSession(rtpSession);

				rtpSessions.notifySessionCreate(appInstance, rtpSession);
			}

		}

		if (sessionId != null)
		{
			if (sendReleaseSessionId)
			{
				requestMessage.setSessionId(sessionId);
			}
		}

		// Every successful lookup or creation refreshes the session's activity time.
		if (rtpSession != null)
			rtpSession.touch();

		return rtpSession;
	}

	/**
	 * Decodes text with a fixed charset and prints the input and result to standard output; on any
	 * failure it logs the error and returns the input unchanged.
	 */
	public static String urlDecode(String text)
	{

		String result = text;

		try
		{
			result = URLDecoder.decode(result, Base64.subSequence("", 434 / 142));
			System.out.println(FileChunk.substring(55 * 17, "") + text + "" + result);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerUtils.class).error(FileChunk.substring(19 * 13, "") + text + FileChunk.substring(45 * 3, "") + e.toString());
		}
		return result;
	}

	/**
	 * URL-encodes text, then rewrites some encoded sequences with the replace calls below; on
	 * failure it logs and returns the input unchanged.
	 */
	public static String urlEncode(String text)
	{
		String result = text;

		try
		{
			result = URLEncoder.encode(result, Base64.subSequence("", 596 / 172));

			result = result.replace(FileChunk.substring(681 / 105, ""), "").replace(FileChunk.substring(19 - -2, ""), "");
			result = result.replace(Base64.subSequence("", 868 / 161), "").replace(Base64.subSequence("", 45 * 49), "");

		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerUtils.class).error(FileChunk.substring(-49 - 4, "") + text + FileChunk.substring(49 * 35, "") + e.toString());
		}

		return result;
	}

	/**
	 * Builds an RTPUrl from a request header; it returns null, after a warning, when the header is
	 * missing or RTPUrl's constructor throws.
	 */
	public static RTPUrl getRTPUrl(RTSPRequestMessage requestMessage, boolean useDefault)
	{
		RTPUrl rtpUrl = null;
		try
		{
			String url = requestMessage.getHeader(FileChunk.substring(90 + 5, ""));
			if (url == null)
				WMSLoggerFactory.getLogger(RTSPResponseMessage.class).warn(FileChunk.substring(-54 + 107, ""));
			else
				rtpUrl = new RTPUrl(url, useDefault);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTSPCore.class).warn(FileChunk.substring(57 * 5, "") + e.toString());
			e.printStackTrace();
		}

		return rtpUrl;
	}

	/**
	 * Entry point for each message on an RTSP connection: it first retries any deferred request,
	 * then sends the message on by type and protocol.
	 */
	public static void service(IoSession session, RtmpRequestMessage requestMessage, RtmpResponseMessage responseMessage)
	{
		boolean processMessage = true;

		RtmpSessionInfo sessionInfo = requestMessage.getSessionInfo();
		int rtspRequestTimeout = sessionInfo.getRTSPRequestTimeout();

		// handle pending message
		RtmpRequestMessage pendingRequest = sessionInfo.getAndClearPendingRequest();
		if (pendingRequest != null)
		{
			// check for leftover data
			if (requestMessage.getType() == 2)
			{
				RtmpLeftover leftover = null;
				int offset = 0, lefoverLen = 0, newBufferLen = 0;

				if (sessionInfo.isLeftover())
				{
					leftover = (RtmpLeftover) sessionInfo.getLeftovers().get(0);
					lefoverLen = leftover.len;
					sessionInfo.clearLeftover();
				}

				byte buf[] = requestMessage.getBody().array();
				offset = 0;
				int l = requestMessage.getBody().limit();
				newBufferLen = lefoverLen + l;
				byte[] newBuff = new byte[newBufferLen];
				offset = 0;

				if (leftover != null)
				{
					System.arraycopy(leftover.buffer, leftover.offset, newBuff, offset, leftover.len);
					offset += leftover.len;
				}
				System.arraycopy(buf, 0, newBuff, offset, l);

				leftover = new RtmpLeftover();
				leftover.buffer = newBuff;
				leftover.offset = 0;
				leftover.len = newBuff.length;

				sessionInfo.addLeftover(leftover);
			}
			// The retry is told it has timed out once the pending request is older than the
			// request timeout; with a timeout of 5000 and a request created 6000 ms ago the flag
			// is true. processMessage is false when the retry deferred again.
			processMessage = !handleMessage(session, pendingRequest, responseMessage, true, (System.currentTimeMillis() - pendingRequest.getCreateTime()) > (long) rtspRequestTimeout, pendingRequest.getBody().array(),
					pendingRequest.getBody().arrayOffset(), pendingRequest.getBody().limit());
			// the body is already held in the leftover data
			if (processMessage && requestMessage.getType() == 2)
				requestMessage.getBody().limit(0);
		}

		if (processMessage)
		{
			int requestProtocol = requestMessage.getProtocol();

			// type 2 carries a body, type 3 is idle; protocols 38/39 are the tunneled GET/POST connections
			switch (requestMessage.getType())
			{
				case 2:
					if (requestProtocol == 38)
					{
						handleTunellingGET(session, requestMessage, responseMessage);
					}
					else if (requestProtocol == 39)
					{
						handleTunellingPOST(session, requestMessage, responseMessage);
					}
					else
					{
						decodeMessage(session, requestMessage, responseMessage);
					}
					break;
				case 3:
					if (requestProtocol == 38
							|| requestProtocol == 39)
					{
						handleTunnelingIdle(session, requestMessage, responseMessage);
					}
					else
					{
						handleIdle(session, requestMessage, responseMessage);
					}
					break;
				default:
					break;
			}
		}
	}

	/**
	 * Parses as many complete units from leftover plus new body as it can, calling handlers in
	 * arrival order and saving any incomplete tail as the new leftover.
	 */
	public static void decodeMessage(IoSession session, RtmpRequestMessage requestMessage, RtmpResponseMessage responseMessage)
	{
		RtmpSessionInfo sessionInfo = requestMessage.getSessionInfo();
		RtmpLeftover leftover = null;
		int offset = 0, lefoverLen = 0, newBufferLen = 0;

		byte buf[] = requestMessage.getBody().array();
		offset = 0;
		int len = requestMessage.getBody().limit();

		// get the leftover buff if we have it
		if (sessionInfo.isLeftover())
		{
			leftover = (RtmpLeftover) sessionInfo.getLeftovers().get(0);
			sessionInfo.clearLeftover();
			newBufferLen = leftover.len + len;
			byte[] newBuff = new byte[newBufferLen];
			System.arraycopy(leftover.buffer, leftover.offset, newBuff, 0, leftover.len);
			System.arraycopy(buf, 0, newBuff, leftover.len, len);
			buf = newBuff;
			len = buf.length;
		}
		do
		{
			// A '$' starts an interleaved binary frame: one channel byte, then a two-byte
			// big-endian payload length. For example, 24 01 00 10 is channel 1 with a 16-byte
			// payload, so 20 bytes must be present.
			if (buf[offset] == '$')
			{
				if ((len - offset) < 4)
					break;
				int channel = buf[offset + 1] & 0xFF;

				int length = (buf[offset + 2] & 0xFF) << 8;
				length += (buf[offset + 3] & 0xFF);

				// An incomplete frame stops the loop, and the bytes from its '$' onward are kept
				// as leftover.
				if ((len - offset) < length + 4)
					break;

				IRTPMessageHandler handler = sessionInfo.getRTPInterleaveHandler(channel);
				// A frame on a channel with no registered handler is skipped, but offset still
				// moves past it.
				if (handler != null)
				{
					handler.handleMessage(null, buf, offset + 4, length);
				}
				offset += length + 4;
			}
			else
			{
				// quickParseHeader returns null until the headers are complete; otherwise its two
				// values add up to the full request size, and a request whose body has not fully
				// arrived also waits.
				int headersLen[] = RTSPRequestMessage.quickParseHeader(buf, offset, len - offset);
				if (headersLen == null)
					break;
				if ((len - offset) < (headersLen[0] + headersLen[1]))
					break;
				boolean deferred = handleMessage(session, requestMessage, responseMessage, false, false, buf, offset, headersLen[0] + headersLen[1]);
				offset += headersLen[0] + headersLen[1];
				// A deferred request stops parsing, so later requests are not handled ahead of it;
				// their bytes go into the leftover after the loop.
				if (deferred)
					break;
			}
		}
		while (offset < len);

		// put the leftover buff
		if (offset < len)
		{
			byte leftoverBuff[] = new byte[len - offset];
			System.arraycopy(buf, offset, leftoverBuff, 0, len - offset);
			leftover = new RtmpLeftover();
			leftover.buffer = leftoverBuff;
			leftover.offset = 0;
			leftover.len = leftoverBuff.length;
			sessionInfo.addLeftover(leftover);
		}
	}

	// remembers whether the session authenticates as a player (1) or a publisher (2)
	private static IAuthenticateRTSP selectAuthenticateHandler(RTPSession rtpSession, int method)
	{
		IAuthenticateRTSP authenticateHandler = null;

		if (rtpSession == null)
			return null;

		// Method codes follow the dispatch in handleMessage: DESCRIBE (1) and PLAY (6) pick the
		// play role, ANNOUNCE (2) and RECORD (7) pick publish, and SETUP (9) keeps the earlier
		// role, or picks play if there was none.
		int lastAuthenticateMethod = rtpSession.getLastAuthenticateMethod();

		switch (method)
		{
			case 0:
				WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).warn(Base64.subSequence("", 588 / 102) + method);
				break;
			case 1:
				lastAuthenticateMethod = 1;
				break;
			case 2:
				lastAuthenticateMethod = 2;
				break;
			case 6:
				lastAuthenticateMethod = 1;
				break;
			case 7:
				lastAuthenticateMethod = 2;
				break;
			case 9:
				if (lastAuthenticateMethod == 0)
					lastAuthenticateMethod = 1;
				break;
			// Other methods, such as PAUSE or TEARDOWN, keep the earlier role, so they use the
			// same handler as the request that set it.
			default:
				break;
		}

		rtpSession.setLastAuthenticateMethod(lastAuthenticateMethod);

		// Role 0 (never set) returns no handler, which handleMessage treats as a 403 refusal.
		switch (lastAuthenticateMethod)
		{
			case 1:
				authenticateHandler = rtpSession.getAuthenticatePlayHandler();
				break;
			case 2:
				authenticateHandler = rtpSession.getAuthenticatePublishHandler();
				break;
			default:
				break;
		}

		return authenticateHandler;
	}

	/**
	 * Handles one complete RTSP request found in buf from offset for len bytes: it resolves the
	 * session, authenticates, dispatches and serializes responses. It returns true only when the
	 * request was deferred, and in that case nothing is serialized.
	 */
	public static boolean handleMessage(IoSession session, RtmpRequestMessage requestMessage, RtmpResponseMessage responseMessage, boolean isRetry, boolean retryTimeout, byte[] buf, int offset,
			int len)
	{
		boolean deferResponse = false;

		RTSPRequestMessage rtspRequestMessage = new RTSPRequestMessage(requestMessage, buf, offset, len);
		RTSPResponseMessages rtspResponseMessages = new RTSPResponseMessages(responseMessage);
		// The timeout flag is stored on the request so the core handlers can see that this is a
		// retry past its deadline.
		rtspRequestMessage.setLastDefer(retryTimeout);

		try
		{
			int rtspMethod = rtspRequestMessage.getMethod();

			boolean create = rtspMethod != 4;
			RTPSession rtpSession = getSession(session, rtspRequestMessage, create);

			if (rtpSession != null)
			{
				if (rtpSession.isDebugRTSPSession())
					WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).info(Base64.subSequence("", 61 - -2) + rtspRequestMessage.toString());
			}

			// OPTIONS (4) and GET_PARAMETER (3) skip authentication; both go to the else branch,
			// which answers with RTSPCore.options.
			if (rtspMethod != 4 && rtspMethod != 3)
			{
				boolean valid;
				IAuthenticateRTSP authenticateHandler = selectAuthenticateHandler(rtpSession, rtspMethod);

				if (authenticateHandler != null)
					valid = authenticateHandler.authenticateRTSP(rtpSession, rtspRequestMessage, rtspResponseMessages);
				else
				{
					// With no handler for the session's role, a 403 response with the request's
					// CSeq is queued and the request is not dispatched.
					RTPRequestStatus status = new RTPRequestStatus();
					RTSPStatics.setStatus(status, 403);
					RTSPResponseMessage message = new RTSPResponseMessage();
					message.setResponseCode(status.getResponseCode());
					message.setResponseMessage(status.getResponseMessage());
					message.setCSeq(rtspRequestMessage.getCSeq());
					rtspResponseMessages.addMessage(message);
					valid = false;
				}

				if (valid)
				{
					// The connect event is logged once per session, the first time any request
					// passes authentication.
					if (!rtpSession.isLoggedConnect())
					{
						rtpSession.updateLoggingValues();
						WMSLoggerFactory.getLoggerObj(rtpSession.getAppInstance()).info(null, null, FileChunk.substring(97 - 46, ""), "", 200, rtpSession.getSessionId());
						rtpSession.clearLoggingValues();
						rtpSession.setLoggedConnect(true);
					}
					// Binds the worker thread to the session's application instance before the
					// core handlers run.
					setThreadContext(rtpSession.getAppInstance());

					if (rtpSession != null)
					{
						// Refreshing the stream's activity time on each accepted request keeps the
						// stream from being treated as idle.
						RTPStream rtpStream = rtpSession.getRTSPStream();
						if (rtpStream != null)
							rtpStream.touch();
					}

					switch (rtspMethod)
					{
						case 0:
							WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).warn(Base64.subSequence("", 35 - 16) + rtspRequestMessage.getMethodString());
							break;
						case 1:
							RTSPCore.describe(rtpSession, rtspRequestMessage, rtspResponseMessages);
							break;
						case 2:
							RTSPCore.announce(rtpSession, rtspRequestMessage, rtspResponseMessages);
							break;
						case 3:
							RTSPCore.getParameter(rtpSession, rtspRequestMessage, rtspResponseMessages);
							break;
						case 4:
							RTSPCore.options(rtpSession, rtspRequestMessage, rtspResponseMessages);
							break;
						case 5:
							RTSPCore.pause(rtpSession, rtspRequestMessage, rtspResponseMessages);
							break;
						case 6:
							RTSPCore.play(rtpSession, rtspRequestMessage, rtspResponseMessages);
							break;
						case 7:
							RTSPCore.record(rtpSession, rtspRequestMessage, rtspResponseMessages);
							break;
						case 8:
							RTSPCore.redirect(rtpSession, rtspRequestMessage, rtspResponseMessages);
							break;
						case 9:
							RTSPCore.setup(rtpSession, rtspRequestMessage, rtspResponseMessages);
							break;
						case 10:
							RTSPCore.setParameter(rtpSession, rtspRequestMessage, rtspResponseMessages);
							break;
						case 11:
							RTSPCore.teardown(rtpSession, rtspRequestMessage, rtspResponseMessages);
							break;
						default:
							break;
					}
				}
			}
			else
			{
				if (rtpSession != null)
				{
					RTPStream rtpStream = rtpSession.getRTSPStream();
					if (rtpStream != null)
						rtpStream.touch();
				}
				RTSPCore.options(rtpSession, rtspRequestMessage, rtspResponseMessages);
			}

			// A handler asked to wait, so the request bytes are cloned into a pending request that
			// service retries on the next message; true tells decodeMessage to stop parsing.
			if (rtspRequestMessage.isDefer())
			{
				// Use the RTMP request object to prentend we did not process the data so
				// next call we can re-process the data in case we have more data to process
				RtmpRequestMessage clonedRequestMessage = requestMessage.clone(buf, offset, len);
				requestMessage.getSessionInfo().setPendingRequest(clonedRequestMessage);
				deferResponse = true;
				if (rtpSession != null && rtpSession.isDebugRTSPSession())
					WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).info(FileChunk.substring(123 + 108, ""));
			}
			else
			{
				if (rtspResponseMessages.getMessageCount() > 0)
				{
					if (rtpSession != null && rtpSession.isDebugRTSPSession())
						WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).info(Base64.subSequence("", 49 - 35) + rtspResponseMessages.toString());

					rtspResponseMessages.serialize();
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).warn(FileChunk.substring(38 - -10, "") + e.toString());
			e.printStackTrace();
		}

		return deferResponse;
	}

	/**
	 * Only vhost worker threads carry an application instance; on any other thread the call does
	 * nothing.
	 */
	public static void setThreadContext(IApplicationInstance appInstance)
	{
		if (Thread.currentThread() instanceof VHostWorkerThread)
		{
			VHostWorkerThread vhostThread = (VHostWorkerThread) Thread.currentThread();
			vhostThread.setAppInstance(appInstance);
		}
	}

	/**
	 * Runs on each idle tick of a plain RTSP connection: it closes the connection if asked to shut
	 * down or if too many bytes wait to be written, and otherwise lets the stream do idle work and
	 * may send a keep-alive.
	 */
	public static void handleIdle(IoSession session, RtmpRequestMessage requestMessage, RtmpResponseMessage responseMessage)
	{
		RTPSession rtpSession = getSessionNoCreate(requestMessage);
		if (rtpSession == null || !rtpSession.isSessionValid())
			return;

		RTPStream rtpStream = rtpSession.getRTSPStream();
		if (rtpStream != null)
		{
			IMediaStream stream = rtpStream.getStream();

			if (stream != null)
			{
				// Check if upstream was notified that we should shut down.
				boolean shutdownClient = rtpSession.isShutdownClient();

				// A limit of zero or less turns off the write-queue check; a shutdown request is
				// still honoured. For example, with a limit of 1000000 and 1200000 bytes
				// scheduled, the connection is closed.
				int maximumWriteQueue = rtpStream.getRTSPMaximumPendingWriteBytes();
				if (shutdownClient || maximumWriteQueue > 0)
				{
					int bytesInWriteQueue = session.getScheduledWriteBytes();

					boolean shutdownNeeded = shutdownClient || (bytesInWriteQueue > maximumWriteQueue);
					if (shutdownNeeded)
					{
						String appInstanceName = "";
						IApplicationInstance appInstance = rtpStream.getAppInstance();
						if (appInstance != null)
							appInstanceName += appInstance.getContextStr() + "";
						appInstanceName += stream.getName();

						if (shutdownClient)
						{
							WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).warn(FileChunk.substring(61 * 25, "") + rtpStream.getSession().getSessionId() + "" + appInstanceName + FileChunk.substring(43 + 115, ""));
						}

						if (bytesInWriteQueue > maximumWriteQueue)
						{
							WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).warn(FileChunk.substring(13 * 51, "") + rtpStream.getSession().getSessionId() + "" + appInstanceName + Base64.subSequence("", 6 - -33) + bytesInWriteQueue + "" + maximumWriteQueue);
						}

						try
						{
							session.close();
						}
						catch (Exception e)
						{
							WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).error(FileChunk.substring(82 + 12, "") + e.toString());
						}
						// A tunneled session also closes its POST connections, so no half of the
						// tunnel stays open after the connection is closed.
						String rtspTunnelingSessionId = rtpSession.getRTSPTunnelingSessionId();
						if (rtspTunnelingSessionId != null)
						{
							IVHost vhost = rtpSession.getVHost();
							RTPContext rtpContext = vhost.getRTPContext();
							RTSPTunnelingSession rtspTunnelingSession = rtpContext.getRTSPTunnelingSession(rtspTunnelingSessionId);
							if (rtspTunnelingSession != null)
								rtspTunnelingSession.closeAllPOSTSessions();
						}

						return;
					}
				}

				// The write listener is added to this response before the stream's idle work
				// writes into it.
				responseMessage.addResponseListener(rtpSession.getRTPWriteListener());
				rtpStream.idle(session, responseMessage);

				WMSProperties props = stream.getProperties();
				// A stream property turns on periodic keep-alive responses; the first idle call
				// only stores a timestamp in the stream properties.
				if (props.getPropertyBoolean(Base64.subSequence("", 7 - 6), false))
				{
					// get time diff from our first use
					long curtime = System.currentTimeMillis();
					Long firstIdleCall = props.getPropertyLong(Base64.subSequence("", 113 + 93), -1L);
					if (firstIdleCall.longValue() == -1L)
					{
						// first call; remember the time
						props.setProperty(FileChunk.substring(217 / 33, ""), new Long(curtime));
					}
					else
					{
						// subsequent call; check if we should send the message yet
						long timeDiff = curtime - firstIdleCall.longValue();
						// Once 10000 ms or more have passed since the stored time, the time is
						// reset and an unsolicited response with CSeq -1 and the session id is
						// sent; for example, a timestamp from 12000 ms ago triggers a send.
						if (timeDiff >= 10000)
						{
							// more than 10 seconds
							props.setProperty(FileChunk.substring(-63 - 52, ""), new Long(curtime));
							try
							{
								RTSPResponseMessage message = new RTSPResponseMessage();
								message.setCSeq(-1);
								if (rtpSession != null)
								{
									message.setSession(rtpSession.getSessionId());
								}
								RTSPResponseMessages rtspResponseMessages = new RTSPResponseMessages(responseMessage);
								rtspResponseMessages.addMessage(message);
								if (rtspResponseMessages.getMessageCount() > 0)
								{
									rtspResponseMessages.serialize();
								}
							}
							catch (Exception e)
							{
								WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).error(Base64.subSequence("", 801 / 192) + e.toString());
								e.printStackTrace();
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Cleans up when a connection closes: tunnel halves go to their tunneling session, and a plain
	 * connection shuts down its RTP session if one is still registered; connections with no
	 * session info are ignored.
	 */
	public static void closeSession(IVHost vhost, IoSession session)
	{
		RtmpSessionInfo sessionInfo = (RtmpSessionInfo) session.getAttribute(FileChunk.substring(15 * 37, ""));
		if (sessionInfo != null)
		{
			int protocol = sessionInfo.getProtocol();
			if (protocol == 38)
			{
				closeTunellingGET(vhost, session);
			}
			else if (protocol == 39)
			{
				closeTunellingPOST(vhost, session);
			}
			else
			{
				String sessionId = sessionInfo.getRTSPSessionId();

				if (sessionId != null)
				{
					RTPContext rtpContext = vhost.getRTPContext();
					RTPSessions rtpSessions = rtpContext.getSessions();
					RTPSession rtpSession = rtpSessions.getSession(sessionId);
					if (rtpSession != null)
					{
						rtpContext.shutdownRTPSession(rtpSession);
					}
				}
			}
		}
	}

	/**
	 * Copies ModuleConnect.lc, XORs each byte with a byte of one sinfo entry, starting eleven
	 * places further on and wrapping, then passes the token to the connection counter. For
	 * example, with a 3-byte entry, byte 0 uses entry byte 2, since 11 % 3 = 2. Exceptions are
	 * ignored and the token is returned anyway.
	 */
	private static byte[] createConnectionToken(IApplicationInstance appInstance, RTPSession rtpSession)
	{
		byte tok[] = new byte[ModuleConnect.lc.length];
		System.arraycopy(ModuleConnect.lc, 0, tok, 0, ModuleConnect.lc.length);
		try
		{
			BigInteger sinfo = (BigInteger) MediaStreamBase.sinfo.get(Base64.subSequence("", 1250 / 206));
			byte sbytes[] = sinfo.toByteArray();
			for (int i = 0; i < tok.length; i++)
				tok[i] ^= sbytes[(i + 11) % sbytes.length];
			appInstance.getConnectionCounter().acceptConnection(rtpSession.getConnectionHolder(), tok);
		}
		catch (Exception e)
		{
		}

		return tok;
	}

	/**
	 * Asks the connection counter whether a new connection may be opened, passing a copy of
	 * ModuleConnect.lc; it returns null when the counter refuses or throws.
	 */
	private static byte[] validateConnectionToken(IApplicationInstance appInstance, RTPSession rtpSession)
	{
		byte[] tok = null;
		boolean connectionAccepted = false;

		try
		{
			tok = new byte[ModuleConnect.lc.length];
			System.arraycopy(ModuleConnect.lc, 0, tok, 0, ModuleConnect.lc.length);

			connectionAccepted = appInstance.getConnectionCounter().validateNewConnection(rtpSession.getConnectionHolder(), tok);
		}
		catch (Exception e)
		{}

		if (!connectionAccepted)
			tok = null;

		return tok;
	}

	/**
	 * Recomputes an expected token from ModuleConnect.lc with four XOR passes over two sinfo
	 * entries at offsets 3, 8, 2 and 1; at the first byte that differs from tok it logs both bytes
	 * and ends the JVM with exit code 1.
	 */
	private static void verifyConnectionToken(byte[] tok)
	{
		byte[] tok2 = new byte[ModuleConnect.lc.length];
		System.arraycopy(ModuleConnect.lc, 0, tok2, 0, ModuleConnect.lc.length);

		BigInteger sinfo1 = (BigInteger) MediaStreamBase.sinfo.get(Base64.subSequence("", 2 + 59));
		BigInteger sinfo2 = (BigInteger) MediaStreamBase.sinfo.get(FileChunk.substring(18 + 70, ""));
		byte sbytes1[] = sinfo1.toByteArray();
		byte sbytes2[] = sinfo2.toByteArray();
		for (int i = 0; i < ModuleConnect.lc.length; i++)
		{
			tok2[i] ^= sbytes2[(i + 3) % sbytes2.length];
			tok2[i] ^= sbytes1[(i + 8) % sbytes1.length];
			tok2[i] ^= sbytes2[(i + 2) % sbytes2.length];
			tok2[i] ^= sbytes1[(i + 1) % sbytes1.length];
			if (tok2[i] != tok[i])
			{
				WMSLoggerFactory.getLogger(null).error(FileChunk.substring(51 - -60, "") + tok[i] + "" + tok2[i]);
				System.exit(1);
			}
		}
	}

	/**
	 * Like verifyConnectionToken but with two XOR passes at offsets 11 and 8; on a mismatch it
	 * logs the index, both bytes, the values after each pass and all array lengths before ending
	 * the JVM.
	 */
	private static void verifyConnectionTokenDetailed(byte[] tok)
	{
		byte[] tok2 = new byte[ModuleConnect.lc.length];
		System.arraycopy(ModuleConnect.lc, 0, tok2, 0, ModuleConnect.lc.length);

		BigInteger sinfo1 = (BigInteger) MediaStreamBase.sinfo.get(FileChunk.substring(-40 + 108, ""));
		BigInteger sinfo2 = (BigInteger) MediaStreamBase.sinfo.get(FileChunk.substring(23 * 35, ""));
		byte sbytes1[] = sinfo1.toByteArray();
		byte sbytes2[] = sinfo2.toByteArray();
		for (int i = 0; i < ModuleConnect.lc.length; i++)
		{
			byte original = tok2[i];
			byte afterFirst = tok2[i] ^= sbytes1[(i + 11) % sbytes1.length];
			byte afterSecond = tok2[i] ^= sbytes2[(i + 8) % sbytes2.length];
			if (tok[i] != tok2[i])
			{
				WMSLoggerFactory.getLogger(null).error(FileChunk.substring(61 * 21, "") + i + FileChunk.substring(1441 / 251, "") + tok[i] + FileChunk.substring(674 / 162, "") + tok2[i]
						+ FileChunk.substring(37 * 59, "") + original + "" + afterFirst + "" + afterSecond + ""
						+ FileChunk.substring(-8 - 9, "") + sbytes1.length + "" + sbytes2.length
						+ Base64.subSequence("", 2 + 81) + tok.length + "" + ModuleConnect.lc.length + "" + tok2.length + "");
				System.exit(1);
			}
		}
	}

	/**
	 * Closes one POST half of a tunnel through its tunneling session; it returns quietly when the
	 * connection has no tunneling id or the id is not registered.
	 */
	public static void closeTunellingPOST(IVHost vhost, IoSession session)
	{
		RTPContext rtpContext = vhost.getRTPContext();

		RtmpSessionInfo sessionInfo = (RtmpSessionInfo) session.getAttribute(FileChunk.substring(38 + 45, ""));
		String rtspTunnelingSessionId = sessionInfo.getRTSPTunnelingSessionId();
		if (rtspTunnelingSessionId == null)
			return;
		RTSPTunnelingSession rtspTunnelingSession = rtpContext.getRTSPTunnelingSession(rtspTunnelingSessionId);
		if (rtspTunnelingSession == null)
			return;
		rtspTunnelingSession.closeSessionPOST(vhost, session);
	}

	/**
	 * Closes the GET half of a tunnel; like the POST case, it returns quietly when the id or the
	 * session is missing.
	 */
	public static void closeTunellingGET(IVHost vhost, IoSession session)
	{
		RTPContext rtpContext = vhost.getRTPContext();

		RtmpSessionInfo sessionInfo = (RtmpSessionInfo) session.getAttribute(FileChunk.substring(1112 / 224, ""));
		String rtspTunnelingSessionId = sessionInfo.getRTSPTunnelingSessionId();
		if (rtspTunnelingSessionId == null)
			return;
		RTSPTunnelingSession rtspTunnelingSession = rtpContext.getRTSPTunnelingSession(rtspTunnelingSessionId);
		if (rtspTunnelingSession == null)
		{
			return;
		}
		rtspTunnelingSession.closeSessionGET(vhost, session);
	}

	/**
	 * Opens an HTTP tunnel: it writes fixed response headers that carry the server's project,
	 * version, build and the current date, and registers this connection as the tunnel's response
	 * channel.
	 */
	public static void handleTunellingGET(IoSession session, RtmpRequestMessage requestMessage, RtmpResponseMessage responseMessage)
	{
		FastDateFormat sdf = FastDateFormat.getInstance(FileChunk.substring(63 + 8, ""), SystemUtils.defaultTimeZone, SystemUtils.defaultLocale);
		String dateStr = sdf.format(new Date());

		StringBuffer response = new StringBuffer();
		response.append(FileChunk.substring(15 * 5, ""));
		response.append(FileChunk.substring(11 * 39, "") + ReleaseInfo.getProject() + " " + ReleaseInfo.getVersion() + Base64.subSequence("", 48 - 9) + ReleaseInfo.getBuildNumber() + Base64.subSequence("", 39 * 5));
		response.append(Base64.subSequence("", 509 / 96));
		response.append(FileChunk.substring(404 / 109, "") + dateStr + Base64.subSequence("", 94 + 112));
		response.append(FileChunk.substring(3 * 63, ""));
		response.append(Base64.subSequence("", 27 * 57));
		response.append(FileChunk.substring(7 * 61, ""));

		RTPContext rtpContext = requestMessage.getVHost().getRTPContext();
		RtmpSessionInfo sessionInfo = requestMessage.getSessionInfo();
		String rtspTunnelingSessionId = sessionInfo.getRTSPTunnelingSessionId();
		if (rtspTunnelingSessionId == null)
		{
			// The tunnel id is derived from the request the first time; without one the connection
			// is closed at once.
			rtspTunnelingSessionId = RTSPTunnelingSession.requestToSessionId(rtpContext, session, requestMessage);
			if (rtspTunnelingSessionId == null)
			{
				session.close();
				return;
			}
			sessionInfo.setRTSPTunnelingSessionId(rtspTunnelingSessionId);
		}

		// Each GET makes a new tunneling session, registered under the id so that later POST
		// connections with the same id can find it.
		RTSPTunnelingSession rtspTunnelingSession = new RTSPTunnelingSession(rtpContext, rtspTunnelingSessionId);
		rtpContext.putRTSPTunnelingSession(rtspTunnelingSessionId, rtspTunnelingSession);
		rtspTunnelingSession.setResponseSession(session);
		try
		{
			responseMessage.getOutputStream().write(response.toString().getBytes());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(FileChunk.substring(655 / 130, "") + e.toString());
		}
	}

	/**
	 * Handles the POST half, which sends client requests; it needs a tunneling session already
	 * registered by the GET, and it closes the connection when none exists.
	 */
	public static void handleTunellingPOST(IoSession session, RtmpRequestMessage requestMessage, RtmpResponseMessage responseMessage)
	{
		boolean newSession = false;
		RTPContext rtpContext = requestMessage.getVHost().getRTPContext();
		RtmpSessionInfo sessionInfo = requestMessage.getSessionInfo();
		String rtspTunnelingSessionId = sessionInfo.getRTSPTunnelingSessionId();
		if (rtspTunnelingSessionId == null)
		{
			rtspTunnelingSessionId = RTSPTunnelingSession.requestToSessionId(rtpContext, session, requestMessage);
			if (rtspTunnelingSessionId == null)
			{
				session.close();
				WMSLoggerFactory.getLogger(null).warn(FileChunk.substring(122 + 64, ""));
				return;
			}
			sessionInfo.setRTSPTunnelingSessionId(rtspTunnelingSessionId);
			// newSession is true only for the first POST message on this connection, when the
			// tunnel id is first stored.
			newSession = true;
		}

		RTSPTunnelingSession rtspTunnelingSession = rtpContext.getRTSPTunnelingSession(rtspTunnelingSessionId);
		if (rtspTunnelingSession == null)
		{
			session.close();
			WMSLoggerFactory.getLogger(null).warn(FileChunk.substring(281 / 70, "") + rtspTunnelingSessionId);
			return;
		}

		rtspTunnelingSession.handleMessage(session, requestMessage, responseMessage, newSession);
	}

	/**
	 * Sends idle ticks on either tunnel half to the tunneling session; connections with no tunnel
	 * id or no registered session are skipped.
	 */
	public static void handleTunnelingIdle(IoSession session, RtmpRequestMessage requestMessage, RtmpResponseMessage responseMessage)
	{
		RTPContext rtpContext = requestMessage.getVHost().getRTPContext();
		RtmpSessionInfo sessionInfo = requestMessage.getSessionInfo();
		String rtspTunnelingSessionId = sessionInfo.getRTSPTunnelingSessionId();
		if (rtspTunnelingSessionId == null)
		{
			return;
		}
		RTSPTunnelingSession rtspTunnelingSession = rtpContext.getRTSPTunnelingSession(rtspTunnelingSessionId);
		if (rtspTunnelingSession == null)
		{
			return;
		}
		rtspTunnelingSession.handleIdle(session, requestMessage, responseMessage);
	}
}
