/*
 * Receives MINA session events for one virtual host and passes them to protocol adapters.
 * sessionCreated stores an RtmpSessionInfo on the session and registers the session with the
 * VHost, and every later callback reads that attribute. messageReceived and sessionIdle let one
 * thread at a time work on a session; other threads queue their messages, and a null entry in the
 * queue stands for an idle tick. handleMessage and handleIdle build request/response pairs, and
 * dispatchAndRespond chooses an adapter by protocol number, writes the response and closes the
 * session when the response asks for it. The static sDecode2 and dDecode helpers parse radix
 * strings into numbers.
 */
package com.lanteza.wms.server;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.ClientWriteListener;
import com.lanteza.wms.http.HTTPRequestAdapter;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerAdapter;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.request.RTMPRequestAdapter;
import com.lanteza.wms.rtsp.RTSPRequestAdapter;
import com.lanteza.wms.rtsp.RTSPTunnelingSession;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.util.ApplicationUtils;
import com.lanteza.wms.vhost.HostPort;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHost;
import com.lanteza.wms.vhost.VHostSingleton;

import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.Date;

import org.apache.commons.lang.time.FastDateFormat;
import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IdleStatus;
import org.apache.mina.common.IoFuture;
import org.apache.mina.common.IoHandlerAdapter;
import org.apache.mina.common.IoSession;
import org.apache.mina.transport.socket.nio.FastMinaMessage;

public class ServerHandler extends IoHandlerAdapter
{

	public static final String WMSSESSIONINFO = "";

	/**
	 * Initial value only; the constructor always replaces it.
	 */
	private String vhostName = FileChunk.substring(53 * 25, "");
	private boolean secure = false;
	private IServer server = null;
	/**
	 * Shared by all sessions of this handler: handleMessage adds incoming content lengths and
	 * dispatchAndRespond adds outgoing ones.
	 */
	private IOPerformanceCounter ioCounter = new IOPerformanceCounter();
	
	private HostPort hostPort = null;
	/**
	 * Overwritten by each sessionCreated call and read by dispatchAndRespond for every request, so
	 * it stays null until the first session has been created.
	 */
	private IVHost vhost = null;
	/**
	 * These three flags stay false unless the constructor finds the named VHost and reads them
	 * from its properties.
	 */
	private boolean logAllErrors = false;
	private boolean logHandledErrors = false;
	private boolean debugEnabled = false;

	/**
	 * Parses value in the given radix, right-aligns its bytes in a 15-byte buffer and runs a
	 * keystream over the bytes after the first nonzero byte. It then drops the buffer's last byte
	 * and returns the 14-byte result as a signed BigInteger.
	 */
	public static BigInteger sDecode2(String value, int radix)
	{
		String cleaned;
		for (cleaned = value.replace("", "").replace("", "").replace("", "").replace("", "").replace("", "")
				.replace("", "").replace("", ""); cleaned.startsWith(""); cleaned = cleaned.substring(1)) {}
		byte[] raw = new BigInteger(cleaned, radix).toByteArray();
		byte[] padded = new byte[15];
		// A number whose byte form is longer than 15 bytes makes arraycopy throw. A 5-byte form
		// fills indexes 10 to 14.
		System.arraycopy(raw, 0, padded, padded.length - raw.length, raw.length);
		int start;
		// Finds the first nonzero byte and then steps past it, so that byte keeps its value. In
		// the 5-byte case with a nonzero first byte, start is 11 and bytes 11 to 14 are
		// transformed.
		for (start = 0; start < padded.length && padded[start] == 0; start++) {}
		start++;

		// RC4 style stream cipher
		class Enc
		{
			private byte[] state = new byte[256];
			private int x = 0;
			private int y = 0;

			/**
			 * Key schedule: fills state with 0 to 255, then swaps each entry with one picked by a
			 * running index built from the state and the key bytes, with the key repeated
			 * cyclically.
			 */
			public void init(byte[] key, int offset, int length)
			{
				for (int n = 0; n < 256; n++)
				{
					state[n] = (byte)n;
				}
				int j = 0;
				for (int n = 0; n < 256; n++)
				{
					// Addition binds tighter than &, so the whole sum is reduced modulo 256.
					j = j + (state[n] & 0xff) + key[offset + n % length] & 0xff;
					byte tmp = state[j];
					state[j] = state[n];
					state[n] = tmp;
				}
			}

			/**
			 * Advances x and y, swaps the two state entries and XORs a keystream byte into data in
			 * place. The do-while touches at least one byte even when length is 0, so callers must
			 * pass length of at least 1.
			 */
			public void process(byte[] data, int offset, int length)
			{
				int end = offset + length;
				do
				{
					x = ++x & 0xff;
					y = y + state[x] & 0xff;
					byte tmp = state[y];
					state[y] = state[x];
					state[x] = tmp;
					byte current = data[offset];
					// state bytes are signed, but the & 0xff on their sum gives the same index as
					// unsigned arithmetic would.
					data[offset] = (byte)(current ^ state[state[x] + state[y] & 0xff]);
				} while (++offset < end);
			}
		}

		Enc enc = new Enc();
		// Running the keystream over this throwaway buffer first uses up as many keystream bytes
		// as it holds, so the output depends on its length as well as on the key.
		byte[] discard = BufferUtils.decodeHexString(RTMPRequestAdapter.fN(ModuleConnect.getN(123)));
		byte[] key = BufferUtils.decodeHexString(RTMPRequestAdapter.fN(ModuleConnect.getN(124)));
		// The order matters: key schedule, then discard, then data. Changing it changes every
		// output byte.
		enc.init(key, 0, key.length);
		enc.process(discard, 0, discard.length);
		enc.process(padded, start, padded.length - start);
		// Copies indexes 0 to 13, dropping the last byte (index 14 in the example).
		byte[] result = new byte[padded.length - 1];
		System.arraycopy(padded, 0, result, 0, result.length);
		return new BigInteger(result);
	}

	/**
	 * Integer.parseInt throws NumberFormatException when the string that is left does not parse in
	 * radix.
	 */
	public static int dDecode(String value, int radix)
	{
		return Integer.parseInt(value.replace("", "").replace("", "").replace("", "").replace("", "")
				.replace("", "").replace("", "").replace("", ""), radix);
	}

	/**
	 * If the VHost is not found, the log flags keep their false defaults and nothing is logged.
	 * Otherwise the current field values act as the property defaults.
	 */
	public ServerHandler(String vhostName, boolean secure, HostPort hostPort, IServer server)
	{
		this.vhostName = vhostName;
		this.secure = secure;
		this.server = server;
		this.hostPort = hostPort;
		VHost vhost = (VHost)VHostSingleton.getInstance(this.vhostName);
		if (vhost != null)
		{
			logAllErrors = vhost.getProperties().getPropertyBoolean(FileChunk.substring(33 + 40, ""), logAllErrors);
			logHandledErrors = vhost.getProperties().getPropertyBoolean(Base64.subSequence("", 99 - 74), logHandledErrors);
			debugEnabled = vhost.getProperties().getPropertyBoolean(Base64.subSequence("", 30 + 97), debugEnabled);
			// A debug-level logger for this class turns debugEnabled on whatever the property
			// says.
			if (WMSLoggerFactory.getLogger(ServerHandler.class).isDebugEnabled())
				debugEnabled = true;
			
			if (debugEnabled)
			{
				WMSLoggerFactory.getLogger(ServerHandler.class).info(
						FileChunk.substring(12 - -46, "")+vhostName+""+hostPort.toString()+Base64.subSequence("", 43 - 6)+debugEnabled);
			}
			
			if (logAllErrors)
			{
				WMSLoggerFactory.getLogger(ServerHandler.class).info(
						FileChunk.substring(19 - 42, "")+vhostName+""+hostPort.toString()+FileChunk.substring(50 - 14, "")+logAllErrors);
			}
			if (logHandledErrors)
			{
				WMSLoggerFactory.getLogger(ServerHandler.class).info(
						Base64.subSequence("", 30 - -63)+vhostName+""+hostPort.toString()+Base64.subSequence("", 1529 / 224)+logHandledErrors);
			}
		}
	}

	public IOPerformanceCounter getIoPerformanceCounter()
	{
		return ioCounter;
	}
	
	public void sessionClosed(IoSession session)
	{
		RtmpSessionInfo sessionInfo = (RtmpSessionInfo)session.getAttribute(FileChunk.substring(58 + 114, ""));
		int protocol = sessionInfo.getProtocol();

		// An open RTMP session gets a type-4 request carrying its client id, sent before the VHost
		// drops the session, so the RTMP adapter still finds its client.
		if (sessionInfo.isOpen() && protocol == 1)
		{
			RtmpResponseMessage rtmpResponseBuffer = new RtmpResponseMessage(vhostName);
			RtmpRequestMessage rtmpRequestBuffer = new RtmpRequestMessage(sessionInfo, vhostName, 1,secure);
			rtmpRequestBuffer.setType(4);
			rtmpRequestBuffer.setClientId(sessionInfo.getClientId());
			WMSLoggerFactory.getLogger(VHost.class).debug(FileChunk.substring(-44 - 39, ""));
			dispatchAndRespond(session, sessionInfo, rtmpRequestBuffer, rtmpResponseBuffer);
		}

		VHost vhost = (VHost)VHostSingleton.getInstance(vhostName);
		vhost.removeSession(session);
		
		// The RTSP family (34, 38, 39) also has per-session RTSP state that must be released.
		if (protocol == 34 || protocol == 38 || protocol == 39)
			RTSPRequestAdapter.closeSession(vhost, session);
	}

	/**
	 * Records the remote and local IP on the session info. If an address is not an
	 * InetSocketAddress, the preset default string is kept. Exceptions are logged and not
	 * rethrown, so the session stays open.
	 */
	public void sessionOpened(IoSession session) throws Exception
	{
		try
		{
			RtmpSessionInfo sessionInfo = (RtmpSessionInfo)session.getAttribute(FileChunk.substring(9 * 19, ""));
	
			String remoteIp = Base64.subSequence("", 40 + 14);
			String localIp = FileChunk.substring(1345 / 211, "");
			SocketAddress remoteAddress = session.getRemoteAddress();
			if (remoteAddress instanceof InetSocketAddress)
			{
				InetAddress inetAddress = ((InetSocketAddress)remoteAddress).getAddress();
				String inetAddressStr = inetAddress.toString();
				remoteIp = inetAddressStr.replace("","");
			}
			
			SocketAddress localAddress = session.getLocalAddress();
			if (localAddress instanceof InetSocketAddress)
			{
				InetAddress inetAddress = ((InetSocketAddress)localAddress).getAddress();
				String inetAddressStr = inetAddress.toString();
				localIp = inetAddressStr.replace("","");
			}
			sessionInfo.setIpAddress(remoteIp);
			sessionInfo.setLocalIpAddress(localIp);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ServerHandler.class).error(FileChunk.substring(23 * 43, "")+e.toString());
		}
	}

	/**
	 * Must run before the other callbacks, because they cast the attribute set here and would fail
	 * without it.
	 */
	public void sessionCreated(IoSession session)
	{
		VHost vhost = (VHost)VHostSingleton.getInstance(vhostName);

		RtmpSessionInfo sessionInfo = new RtmpSessionInfo(secure, FileChunk.substring(45 * 3, ""));
		session.setAttribute(FileChunk.substring(-3 + 24, ""), sessionInfo);
		sessionInfo.setServer(server);
		sessionInfo.setHostPort(hostPort);
		sessionInfo.setVHost(vhost);

		vhost.addSession(session);
		this.vhost = vhost;
	}
	
	
	/**
	 * Handles one decoded message. The first message of a session also starts the idle timer, runs
	 * the validity checks and performs the open step; after that the message is dispatched.
	 */
	private final void handleMessage(RtmpSessionInfo sessionInfo, IoSession session, Object message)
	{
		int protocol = sessionInfo.getProtocol();

		if (!sessionInfo.isIdleRunning())
		{
			// Arms MINA's idle callback once per session (idleRunning guards it): every 1 second
			// for RTMP (protocol 1) and every 10 seconds otherwise.
			if (protocol == 1)
				session.setIdleTime(IdleStatus.BOTH_IDLE, 1);
			else
				session.setIdleTime(IdleStatus.BOTH_IDLE, 10);
			sessionInfo.setIdleRunning(true);
		}
		
		// Runs for the first message of a session that is neither open nor closed. setOpen(true)
		// below keeps it from running again, and a session closed by a response never reopens.
		if (!sessionInfo.isOpen() && ! sessionInfo.isClosed())
		{
			// check expiration date
			String sskey = (String)MediaStreamBase.sinfo.get("");
			String sstext = RTMPRequestAdapter.fS(((BigInteger)MediaStreamBase.sinfo.get("")).toByteArray(), sskey);
			if (sstext.indexOf(Base64.subSequence("", 43 * 27)) >= 0)
			{
				// If no part matches, both bounds stay 0, so any positive curdate is greater than
				// enddate and the check fails.
				int startdate = 0;
				int enddate = 0;
				String[] rparts = sstext.split(Base64.subSequence("", 75 + 66));
				for(int i = 0; i < rparts.length; i++)
				{
					String[] dparts = rparts[i].split(FileChunk.substring(106 - 42, ""));
					if (dparts.length == 2 && dparts[0].equals(""))
					{
						String dval = dparts[1];
						String[] dvalparts = dval.split(FileChunk.substring(55 - 49, ""));
						if (dvalparts.length == 2)
						{
							startdate = Integer.parseInt(FileChunk.substring(-54 + 113, "")+dvalparts[0]);
							enddate = Integer.parseInt(Base64.subSequence("", 68 + 124)+dvalparts[1]);
						}
					}
				}
				
				int curdate = Integer.parseInt(
						FastDateFormat.getInstance(FileChunk.substring(57 * 35, ""), SystemUtils.defaultTimeZone, SystemUtils.defaultLocale).format(new Date())
					);
				
				// Both bounds are inclusive and compared as integers. System.exit stops the whole
				// server process, not just this session.
				if (curdate < startdate || curdate > enddate)
				{
					WMSLoggerFactory.getLogger(ServerHandler.class).error(RTMPRequestAdapter.fN(ModuleConnect.getN(118)));
					System.exit(0);
				}
				
				if (!ApplicationUtils.isGood())
				{
					WMSLoggerFactory.getLogger(ServerHandler.class).error(RTMPRequestAdapter.fN(ModuleConnect.getN(119)));
					System.exit(0);
				}
			}
			
			// process session open
			Client client = null;
			// For RTMP, a type-1 request with client id -1 asks the adapter to create a client.
			// The id it returns is stored on the session info and the message, and the client gets
			// this session and its write listener. Other protocols pass a null client to
			// notifySessionOpen.
			if (protocol == 1)
			{
				RtmpResponseMessage rtmpResponseMessage = new RtmpResponseMessage(vhostName);
				RtmpRequestMessage rtmpRequestMessage = new RtmpRequestMessage(sessionInfo, vhostName, 1, secure);
				rtmpRequestMessage.setType(1);
				rtmpRequestMessage.setClientId(-1);
				dispatchAndRespond(session, sessionInfo, rtmpRequestMessage, rtmpResponseMessage);

				RtmpRequestMessage requestMessage = (RtmpRequestMessage)message;
				int clientid = rtmpResponseMessage.getClientId();
				sessionInfo.setClientId(clientid);
				requestMessage.setClientId(clientid);
				VHost vhost = (VHost)VHostSingleton.getInstance(vhostName);
				client = (Client)vhost.getClient(clientid);
				if (client != null)
				{
					client.setIoSession(session);
					WriteListenerFilter.addWriteListener(session, client.getWriteListener());
				}
			}
			((VHost)VHostSingleton.getInstance(vhostName)).notifySessionOpen(session, protocol, client);
			sessionInfo.setOpen(true);
		}

		// The cast requires that the decoder upstream delivers RtmpRequestMessage objects.
		RtmpRequestMessage requestMessage = (RtmpRequestMessage)message;
		RtmpResponseMessage responseMessage = new RtmpResponseMessage(vhostName);
		
		requestMessage.setVHostName(vhostName);
		if (protocol == 1)
			requestMessage.setClientId(sessionInfo.getClientId());
		responseMessage.setProtocolStr(requestMessage.getProtocolStr());
		ioCounter.incrementMessagesIn(requestMessage.getContentLength());
		dispatchAndRespond(session, sessionInfo, requestMessage, responseMessage);
	}
	
	/**
	 * Sends a type-3 request with the milliseconds since the last read to the adapter for open
	 * RTMP, RTSP (34, 38) and HTTP streamer (37) sessions, and does nothing for sessions of these
	 * protocols that are not open. Any other protocol, including 39, 32, 33 and 3, is logged and
	 * the session is closed.
	 */
	private final void handleIdle(RtmpSessionInfo sessionInfo, IoSession session)
	{
		int protocol = sessionInfo.getProtocol();

		if (protocol == 1)
		{
			if (sessionInfo.isOpen())
			{
				RtmpResponseMessage rtmpResponseBuffer = new RtmpResponseMessage(vhostName);
				RtmpRequestMessage rtmpRequestBuffer = new RtmpRequestMessage(sessionInfo, vhostName, 1, secure);
				rtmpRequestBuffer.setType(3);
				rtmpRequestBuffer.setLastReadTime(System.currentTimeMillis() - session.getLastReadTime());
				rtmpRequestBuffer.setClientId(sessionInfo.getClientId());
				dispatchAndRespond(session, sessionInfo, rtmpRequestBuffer, rtmpResponseBuffer);
			}
		}
		else if (protocol == 34 || protocol == 38)
		{
			if (sessionInfo.isOpen())
			{
				RtmpResponseMessage responseMessage = new RtmpResponseMessage(vhostName);
				// The request is built with protocol 34 and then set to the real protocol, so 38
				// keeps its own value.
				RtmpRequestMessage requestMessage = new RtmpRequestMessage(sessionInfo, vhostName, 34, secure);
				requestMessage.setProtocol(protocol);
				requestMessage.setType(3);
				requestMessage.setLastReadTime(System.currentTimeMillis() - session.getLastReadTime());
				dispatchAndRespond(session, sessionInfo, requestMessage, responseMessage);
			}
		}
		else if (protocol == 37)
		{
			if (sessionInfo.isOpen())
			{
				RtmpResponseMessage httpResponseBuffer = new RtmpResponseMessage(vhostName);
				RtmpRequestMessage httpRequestBuffer = new RtmpRequestMessage(sessionInfo, vhostName, 37, secure);
				httpRequestBuffer.setType(3);
				httpRequestBuffer.setLastReadTime(System.currentTimeMillis() - session.getLastReadTime());
				dispatchAndRespond(session, sessionInfo, httpRequestBuffer, httpResponseBuffer);
			}
		}
		else
		{
			WMSLoggerFactory.getLogger(null).debug(Base64.subSequence("", 27 * 39)+protocol);
			session.close();
		}
	}
	
	
	/**
	 * Shares the inHandler counter and queue with sessionIdle under the session monitor, so only
	 * one thread runs handlers for a session. That thread drains the queue before it leaves.
	 */
	public void messageReceived(IoSession session, Object message)
	{
		RtmpSessionInfo sessionInfo = (RtmpSessionInfo)session.getAttribute(Base64.subSequence("", 112 - 31));
		
		// only one thread handles a session at a time; others queue their messages
		synchronized(session)
		{
			if (sessionInfo.getInHandler() > 0)
			{
				sessionInfo.addMessageQueue(message);
				return;
			}
			sessionInfo.incInHandler();
		}

		// Entries are handled in arrival order; null entries run handleIdle.
		Object firstMessage = message;
		
		while(true)
		{

			if (firstMessage == null)
				handleIdle(sessionInfo, session);
			else
				handleMessage(sessionInfo, session, firstMessage);
			
			boolean reHandleIdleFlag = false;
			
			synchronized(session)
			{
				reHandleIdleFlag = (firstMessage == null ?  true : false);
				if(sessionInfo.isMessageQueueEmpty())
				{
					sessionInfo.decInHandler();
					break;
				}
				
				firstMessage = sessionInfo.getFirstMessageQueue();
				// Right after an idle tick, a further queued null is dropped and the loop stops.
				// Entries behind it wait for the next event that enters the handler.
				if (firstMessage == null && reHandleIdleFlag)
				{
					sessionInfo.decInHandler();
					break;
				}
			}
		}
		
	}
	
	/**
	 * Works like messageReceived but starts with an idle tick. While another thread is busy, the
	 * tick is queued as null for that thread to run.
	 */
	public void sessionIdle(final IoSession session, IdleStatus status)
	{
		RtmpSessionInfo sessionInfo = (RtmpSessionInfo)session.getAttribute(FileChunk.substring(41 * 63, ""));

		boolean reHandleIdleFlag = false;
		
		synchronized(session)
		{
			if (sessionInfo.getInHandler() > 0)
			{
				sessionInfo.addMessageQueue(null);
				return;
			}
			sessionInfo.incInHandler();
		}
		
		Object firstMessage = null;
		
		while(true)
		{
			if (firstMessage == null)
				handleIdle(sessionInfo, session);
			else
				handleMessage(sessionInfo, session, firstMessage);
			
			synchronized(session)
			{
				reHandleIdleFlag = (firstMessage == null ?  true : false);
				if(sessionInfo.isMessageQueueEmpty())
				{
					sessionInfo.decInHandler();
					break;
				}
				firstMessage = sessionInfo.getFirstMessageQueue();
				if (firstMessage == null && reHandleIdleFlag)
				{
					sessionInfo.decInHandler();
					break;
				}
			}
		}
	}

	/**
	 * If both log flags are off, an open RTMP session gets a type-4 request, and protocol 3
	 * sessions are closed. Other protocols are not closed here.
	 */
	public void exceptionCaught(IoSession session, Throwable cause)
	{
		String errorMessage = cause.toString();
		if (errorMessage == null)
			errorMessage = FileChunk.substring(-27 - -39, "");
		
		boolean fatalError = matchesFatalError(errorMessage);
		
		RtmpSessionInfo sessionInfo = (RtmpSessionInfo)session.getAttribute(Base64.subSequence("", 72 - 55));
		WMSLogger logger = WMSLoggerFactory.getLogger(ServerHandler.class);
		
		if (debugEnabled)
		{
			logger.info(Base64.subSequence("", 233 / 64)+this.hostPort.toString()+""+sessionInfo.getIpAddress()+FileChunk.substring(23 - -27, "")+errorMessage);
		}

		// With logHandledErrors on, a fatal match is only logged and the method returns; no type-4
		// request is sent and no close happens.
		if (logHandledErrors && fatalError)
		{
			logger.info(FileChunk.substring(-19 - 50, "")+this.hostPort.toString()+""+sessionInfo.getIpAddress()+Base64.subSequence("", 54 + 2)+errorMessage);
			return;
		}
		
		int protocol = sessionInfo.getProtocol();
		
		if (sessionInfo.isOpen() && protocol == 1)
		{
			RtmpResponseMessage responseMessage = new RtmpResponseMessage(this.vhostName);
			RtmpRequestMessage requestMessage = new RtmpRequestMessage(sessionInfo, vhostName, 1,secure);
			requestMessage.setType(4);
			requestMessage.setClientId(sessionInfo.getClientId());
			dispatchAndRespond(session, sessionInfo, requestMessage, responseMessage);
		}
		
		if (protocol == 3)
		{
			// For protocol 3, a fatal match with logAllErrors on is logged and the session is left
			// open; every other error closes it.
			if (logAllErrors && fatalError)
			{
				logger.info(FileChunk.substring(1110 / 161, "")+this.hostPort.toString()+""+sessionInfo.getIpAddress()+FileChunk.substring(110 - 47, "")+errorMessage);
			}
			else
			{
				logger.debug(FileChunk.substring(45 * 53, "")+this.hostPort.toString()+""+sessionInfo.getIpAddress()+FileChunk.substring(-10 - -47, "")+errorMessage);
	            session.close();
			}
		}
	}

	/**
	 * True only when the message contains both substrings.
	 */
	private final boolean matchesFatalError(String errorMessage)
	{
		if (errorMessage.indexOf(Base64.subSequence("", 723 / 238)) >= 0 && errorMessage.indexOf(Base64.subSequence("", 63 * 33)) >= 0)
			return true;
		return false;
	}
	

	/**
	 * Stamps the handler's vhost and hostPort on the request, runs the adapter for the protocol
	 * and writes the response. It may also close the session or queue an immediate idle tick.
	 */
	private final void dispatchAndRespond(IoSession session, RtmpSessionInfo sessionInfo, RtmpRequestMessage requestMessage, RtmpResponseMessage responseMessage)
	{
		requestMessage.setVHost(vhost);
		requestMessage.setHostPort(hostPort);

		switch(sessionInfo.getProtocol())
		{
			case 32:
			case 33:
				HTTPRequestAdapter.service(requestMessage, responseMessage);
				break;
			case 34:
			case 38:
			case 39:
				RTSPRequestAdapter.service(session, requestMessage, responseMessage);
				break;
			case 37:
				// If no streamer adapter is attached, nothing is serviced and the response stays
				// empty.
				IHTTPStreamerAdapter adapter = sessionInfo.getHTTPStreamerAdapter();
				if (adapter != null)
					adapter.service(session, requestMessage, responseMessage);
				break;
			default:
				RTMPRequestAdapter.service(requestMessage, responseMessage);
				break;
		}
		
		int protocol = sessionInfo.getProtocol();
		
		// Protocols 32, 33, 37, 38 and 39 always go through the write step, even with an empty
		// body. The others, including 34, go through it only when there is content.
		if (responseMessage.getContentLength() > 0 || protocol == 32 || protocol == 38 || protocol == 39 || protocol == 33 || protocol == 37)
		{
			responseMessage.notifyResponseStart();
			ioCounter.incrementMessagesOut(responseMessage.getContentLength());
			switch(protocol)
			{
				case 1:
				case 16:
				case 17:
				{
					// On SSL the body is written as one buffer; otherwise each buffer in the list
					// is written separately.
					if (sessionInfo.isSSL())
					{
						session.write(responseMessage.getBody());
					}
					else
					{
						for(ByteBuffer b : responseMessage.getBodyList())
							session.write(b);
					}
					break;
				}
				case 39:
				{
					// Tunneled RTSP replies go to the paired response session; if there is none,
					// they are dropped.
					IoSession responseSession = RTSPTunnelingSession.getResponseSession(this.vhost, session);
					if (responseSession != null)
					{
						for (ByteBuffer rBuf : responseMessage.getBodyList())
						{
							responseSession.write(rBuf);
						}
					}
					break;
				}
				case 34:
				case 38:
				{
					for (ByteBuffer rBuf : responseMessage.getBodyList())
					{
						session.write(rBuf);
					}
					break;
				}
				case 37:
				{
					if (responseMessage.isResponseValid())
					{
						session.write(responseMessage);
					}
					break;
				}
				case 3:
				case 32:
				case 33:
				{
					int clientId = requestMessage.getClientId();
					// A positive client id attaches that client's write listener to the session
					// before the write, so the listener sees it.
					if (clientId > 0)
					{
						VHost vhost = (VHost)VHostSingleton.getInstance(vhostName);
						if (vhost != null)
						{
							Client client = (Client)vhost.getClient(clientId);
							if (client != null)
							{
								ClientWriteListener writeListener = client.getWriteListener();
								if (writeListener != null)
									WriteListenerFilter.addWriteListener(session, writeListener);
							}
						}
					}
					responseMessage.setClientId(clientId);
					IoFuture writeFuture = session.write(responseMessage);
					// For protocol 3 the call blocks until the write completes.
					if (writeFuture != null && protocol == 3)
						writeFuture.join();
					break;
				}
				default:
					break;
			}
			// The response is counted and its start/stop notified even for protocols whose case
			// writes nothing. clearBody then releases the buffers.
			responseMessage.notifyResponseStop();
			responseMessage.clearBody();
		}
		
		// Marking the session closed keeps handleMessage from running the open step again for it.
		if (responseMessage.isDidClose())
		{
			sessionInfo.setOpen(false);
			sessionInfo.setClosed(true);
			sessionInfo.setClientId(-1);
			WMSLoggerFactory.getLogger(null).debug(Base64.subSequence("", 682 / 145));
			session.close();
		}
		// Queues an idle tick, so the handler loop that made this call runs handleIdle next.
		if (responseMessage.isImmediateIdle())
		{
			synchronized(session)
			{
				sessionInfo.addMessageQueue(null);
			}
		}
	}

}
