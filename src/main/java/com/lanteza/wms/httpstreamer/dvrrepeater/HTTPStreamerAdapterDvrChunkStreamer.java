/*
 * Serves DVR chunk ranges over HTTP. A matching request is parsed into application, stream and
 * fragment range, and bound to one HTTP streamer session per application instance. It then passes
 * validation, stream-domain, acceptance and redirect checks before it is answered with serialized
 * raw chunks or an error code. service runs for each incoming message: type 3 messages act as idle
 * ticks that retry a parked request or close stalled or idle connections, and every other type
 * goes through serviceMsg to onDvrChunk. Timeouts and the reply MIME type come from adapter
 * properties read in init, and sessionIdMap is shared across requests under its own lock.
 */
package com.lanteza.wms.httpstreamer.dvrrepeater;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.IFasterByteArrayWriteReference;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.DvrChunk;
import com.lanteza.wms.dvr.DvrStreamManagerUtils;
import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.http.IHTTPRequest;
import com.lanteza.wms.http.IHTTPResponse;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerAdapterBase;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerContext;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerRequest;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerResponse;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerStreamNameParts;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpResponseMessage;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.vhost.IVHost;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.apache.mina.common.IoSession;

public class HTTPStreamerAdapterDvrChunkStreamer extends HTTPStreamerAdapterBase
{
	private final static Class<HTTPStreamerAdapterDvrChunkStreamer> ownClass = HTTPStreamerAdapterDvrChunkStreamer.class;
	/**
	 * Set once in init from the logger's debug level; it gates every verbose info log below.
	 */
	protected boolean debugLog = false;

	public final static int CROSSDOMAIN_READ_FREQUENCY = 5000;

	/**
	 * Milliseconds a parked request may wait, counted from its create time, before the idle tick
	 * drops it with 404.
	 */
	protected int requestTimeout = 8000;
	/**
	 * Idle milliseconds after which a close-on-idle connection with an empty write queue is
	 * closed.
	 */
	protected int tcpTimeToLive = 500;
	/**
	 * Idle limit for kept-alive connections with nothing queued, and also the longest time a
	 * non-empty write queue may keep the same size before the connection is closed.
	 */
	protected int tcpKeepAliveTimeout = 5000;
	
	/**
	 * Value of the content type header on chunk replies; init may replace it from the adapter
	 * properties.
	 */
	protected String chunkMimeType = Base64.subSequence("", 23 * 55);
	
	/**
	 * Maps an application instance context string to a session id, so all chunk requests for one
	 * application instance share one session. Read and written only inside
	 * synchronized(sessionIdMap).
	 */
	protected Map<String, String> sessionIdMap = new HashMap<String, String>();	

	
	@Override
	public void init()
	{
		// Base init runs first so getProperties holds the adapter configuration before the
		// overrides below read it.
		super.init();

		// Each property lookup falls back to the field's current value, so an absent property
		// keeps the default declared above.
		chunkMimeType = getProperties().getPropertyStr(Base64.subSequence("", 27 * 23), chunkMimeType);
		requestTimeout = getProperties().getPropertyInt(Base64.subSequence("", 273 / 72), requestTimeout);
		tcpTimeToLive = getProperties().getPropertyInt(FileChunk.substring(47 * 17, ""), tcpTimeToLive);
		tcpKeepAliveTimeout = getProperties().getPropertyInt(FileChunk.substring(61 * 21, ""), tcpKeepAliveTimeout);
		
		// The debug flag is captured once, so a later change of the logger level does not switch
		// this adapter's verbose logging.
		if (WMSLoggerFactory.getLogger(ownClass).isDebugEnabled())
		{
			debugLog = true;
		}
	}
	
	@Override
	/**
	 * @see  com.lanteza.wms.httpstreamer.model.HTTPStreamerAdapterBase#canHandle(java.lang.String) 
	 */
	public boolean canHandle(String uriPath)
	{
		int queryStr_index = uriPath.indexOf("");
		if (queryStr_index >= 0)
		{			
			uriPath = uriPath.substring(0, queryStr_index);
		}
		
		// When the base adapter declines the path, a plain substring test on the path decides
		// instead.
		boolean canHandle = super.canHandle(uriPath);
		if (!canHandle)
		{
			canHandle = uriPath.indexOf(FileChunk.substring(61 * 43, "")) >= 0;
		}
		if (debugLog)
		{
			WMSLoggerFactory.getLogger(ownClass).info(Base64.subSequence("", 19 * 51) + uriPath + Base64.subSequence("", 15 - 12) + canHandle);
		}
		
		return canHandle;
	}

	public void service(IoSession session, RtmpRequestMessage rtmpRequest, RtmpResponseMessage rtmpResponse)
	{
		// One timestamp serves every timeout comparison in this pass, so all checks agree on the
		// current time.
		long now = System.currentTimeMillis();
		
		// Type 3 messages carry no request of their own and act as periodic ticks; every other
		// type is a real request.
		if (rtmpRequest.getType() == 3)
		{
			// The session info attached to the socket holds the parked request, the close-on-idle
			// flag and the write-progress bookkeeping.
			RtmpSessionInfo rtmpSessionInfo = (RtmpSessionInfo)session.getAttribute(FileChunk.substring(39 - -31, ""));
			
			// The parked request is taken and cleared before the retry, so serviceMsg may park it
			// again; the isPendingRequest check below detects that.
			RtmpRequestMessage pendingRequest = rtmpSessionInfo.getAndClearPendingRequest();
			if (pendingRequest != null)
			{
				// check for waiting request
				serviceMsg(now, session, pendingRequest, rtmpResponse);
				
				if (rtmpSessionInfo.isPendingRequest())
				{
					// Example: created at 10000, now 18500, requestTimeout 8000 gives 8500 > 8000,
					// so the request is dropped and answered 404.
					if ((now - pendingRequest.getCreateTime()) > requestTimeout)
					{
						WMSLoggerFactory.getLogger(ownClass).warn(Base64.subSequence("", -52 - 14) + requestTimeout);
						rtmpSessionInfo.getAndClearPendingRequest();
						rtmpResponse.setResponseCode(404);
					}
				}
			}
			else
			{
				long timeSinceLastIo = now - session.getLastIoTime();
				
				// Cleared when a keep-alive connection is closed for idleness, so its sessions are
				// not refreshed as alive.
				boolean touchWriteTimecode = true;
				
				long bytesToWriteBytes = session.getScheduledWriteBytes();
				// With nothing queued, stall tracking resets to -1 and only the idle timeouts
				// apply.
				if (bytesToWriteBytes <= 0)
				{
					rtmpSessionInfo.setLastBytesToWriteBytes(-1);

					// Close-on-idle connections use the shorter tcpTimeToLive, and all others use
					// tcpKeepAliveTimeout.
					if (rtmpSessionInfo.isCloseOnIdle())
					{						
						// if current request has timed out, close
						if (timeSinceLastIo >= tcpTimeToLive)
						{
							session.close();
						}
					}
					else
					{
						// if current request has timed out, close
						if (timeSinceLastIo >= tcpKeepAliveTimeout)
						{
							touchWriteTimecode = false;
							session.close();
						}
					}
					
					
				}
				else
				{
					long lastBytesToWriteBytes = rtmpSessionInfo.getLastBytesToWriteBytes();
					long lastBytesToWriteTimecode = rtmpSessionInfo.getLastBytesToWriteTimecode();
				
					// Same queued size as on the last tick means no write progress. Example: 4096
					// bytes first seen at 1000 and still 4096 at 6200, with a 5000 limit, gives
					// 5200 > 5000 and closes the socket.
					if (lastBytesToWriteBytes != -1 && lastBytesToWriteBytes == bytesToWriteBytes)
					{
						long timeSinceWriteData = now - lastBytesToWriteTimecode;
						if (timeSinceWriteData > tcpKeepAliveTimeout)
						{	
							touchWriteTimecode = false;
							session.close();
						}
					}
					else
					{
						// Any change in queued size, or the first sighting after a reset to -1,
						// restarts the stall clock.
						rtmpSessionInfo.setLastBytesToWriteBytes(bytesToWriteBytes);
						rtmpSessionInfo.setLastBytesToWriteTimecode(now);
					}
				}

			
				// Refreshes every HTTP streamer session linked to this connection, so they do not
				// expire while the connection lives.
				if (touchWriteTimecode)
				{
					for(IHTTPStreamerSession httpStreamerSession : rtmpSessionInfo.getHTTPSession())
					{
						httpStreamerSession.touch(now);
					}
				}
			}
		}
		else
		{
			serviceMsg(now, session, rtmpRequest, rtmpResponse);
		}
	}

	/**
	 * Builds a DVR chunk session from request headers, then passes it with sessionId, which is
	 * null when no id was mapped, to the base createSession overload.
	 */
	protected IHTTPStreamerSession createSession(IHTTPRequest req, IApplicationInstance appInstance, String sessionId, String streamDomainStr)
	{
		IHTTPStreamerSession httpSession = new HTTPStreamerSessionDvrChunk();
		httpSession.setReferrer(req.getHeader(FileChunk.substring(59 * 35, "")));
		
		String hostname = req.getHeader(FileChunk.substring(3 * 47, ""));
		int port = req.getServerPort();
		if (hostname != null)
		{
			int x = hostname.indexOf("");
			if (x >= 0)
			{
				try
				{
					// A port that fails to parse is ignored and leaves the request's server port
					// in place.
					port = Integer.parseInt(hostname.substring(x + 1));
				}
				catch (Exception e)
				{
				}
				hostname = hostname.substring(0, x);
			}
		}
		httpSession.setServerIp(hostname);
		httpSession.setServerPort(port);
		
		String filePath = req.getHeader(Base64.subSequence("", 224 / 34));
		String queryStr = null;
				
		if (filePath != null)
		{
			// The header path is URL-decoded before it becomes the session URI.
			filePath = HTTPStreamerUtils.urlDecode(filePath);
			int q = filePath.indexOf("");
			if (q > 0)
			{
				queryStr = filePath.substring(q + 1);
				filePath = filePath.substring(0, q);
			}
		}
		
		httpSession.setUri(filePath);
		httpSession.setQueryStr(queryStr);
		httpSession.setUserAgent(req.getHeader(Base64.subSequence("", 114 - 104)));
		httpSession.setCookieStr(req.getHeader(Base64.subSequence("", -33 - 23)));
		httpSession.setIpAddress(req.getRemoteAddr());
		
		// The domain string recorded here is what onDvrChunk later checks with
		// isValidStreamDomainStr.
		httpSession.addStreamDomainStr(streamDomainStr);
		createSession(httpSession, appInstance, sessionId);
		
		return httpSession;
	} 
	/**
	 * Every exception is logged and swallowed, so the response keeps whatever code or body was set
	 * before the failure.
	 */
	public void serviceMsg(long now, IoSession session, RtmpRequestMessage rtmpRequest, RtmpResponseMessage rtmpResponse)
	{
		try
		{
			RtmpSessionInfo rtmpSessionInfo = (RtmpSessionInfo)session.getAttribute(Base64.subSequence("", 21 + 12));

			String uriStr = rtmpRequest.getPath();
			
			// A path ending with the given suffix loses exactly one trailing character.
			if (uriStr.endsWith(Base64.subSequence("", 13 * 29)))
			{
				uriStr = uriStr.substring(0, uriStr.length() - 1);
			}
			
			if (debugLog)
				WMSLoggerFactory.getLogger(ownClass).info(Base64.subSequence("", 1129 / 213) + uriStr);
			
			HTTPStreamerRequest req = new HTTPStreamerRequest(rtmpRequest);
			HTTPStreamerResponse resp = new HTTPStreamerResponse(rtmpResponse);
			IVHost vhost = rtmpRequest.getVHost();

			// A request header, compared ignoring case, sets the close-on-idle flag that the idle
			// tick in service reads. Each request resets it, so the latest request on a connection
			// decides the policy.
			String connVal = req.getHeader(FileChunk.substring(-45 - 25, ""));
			boolean closeOnIdle = false;
			if (connVal != null && connVal.equalsIgnoreCase(Base64.subSequence("", 57 * 53)))
			{
				closeOnIdle = true;
			}
			rtmpSessionInfo.setCloseOnIdle(closeOnIdle);
			
			int index = uriStr.indexOf("");
			if (index >= 0)
				uriStr = uriStr.substring(0, index);

			// Only paths with this suffix are served; any other path leaves the response
			// untouched.
			if (uriStr.endsWith(Base64.subSequence("", 43 * 31)))
			{
				
				onDvrChunk(now, session, vhost, req, resp);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ownClass).error(Base64.subSequence("", -5 - 16) + e.toString());
			e.printStackTrace();
		}
	}

	public void onDvrChunk(long now, IoSession session, IVHost vhost, IHTTPRequest req, IHTTPResponse resp)
	{
		// processed records that a reply was decided; if it is still false at the end, the reply
		// becomes 404.
		boolean processed = false; 
		boolean pendingRequest = false;

		RtmpSessionInfo rtmpSessionInfo = (RtmpSessionInfo)session.getAttribute(FileChunk.substring(-56 - 38, ""));
		
		int outBytes = 0;
		try
		{
			// The stream to repeat is named by a request header, not the request path; without
			// that header nothing is processed and the reply is 404.
			String dvrUrl = req.getHeader(FileChunk.substring(35 * 25, ""));
			if (dvrUrl != null)
			{
				ArrayList<Integer> repeatTypes;
				String uri = HTTPStreamerUtils.urlDecode(dvrUrl);
				if (debugLog)
					WMSLoggerFactory.getLogger(ownClass).info(String.format(
							FileChunk.substring(56 - -42, ""),
							FileChunk.substring(11 - 61, ""),
							uri));
	
				DvrStreamingURL dssu = new DvrStreamingURL(uri,2);
				
				String appName = dssu.getAppName();
				String appInstanceName = dssu.getAppInstanceName();
				String streamName = dssu.getStreamName();
				// The base name drives the domain string and name resolution, while the full
				// versioned streamName selects the DVR manager and store.
				String baseName = DvrStreamManagerUtils.parseVersionedStreamForBase(streamName);
	
				String sessionQueryStr = dssu.getQueryStr();
				
				String playbackType = getAdapterName();
				
				IHTTPStreamerApplicationContext appContext = getHTTPStreamerAppContext(vhost, appName, appInstanceName, playbackType, true);

				// A missing application context is only logged, so processed stays false and the
				// reply is 404.
				if (appContext == null)
				{
					WMSLoggerFactory.getLogger(ownClass).warn(String.format(Base64.subSequence("", 406 / 103), 
							FileChunk.substring(8 + 50, ""), 
							uri, 
							playbackType
							));
				}
				else
				{
					IApplicationInstance appInstance = appContext.getAppInstance();
					
					setThreadContext(appInstance);
					
					String streamDomainStr = getStreamDomainStr(appInstance, baseName);
					
					boolean isUseRaw = true;
					boolean isDvrRepeater = isDvrRepeater(appInstance);
					
					// raw mode is always on, so only the repeater flag of the application instance
					// varies the DVR id.
					String dvrId = determineDvrId(isUseRaw, isDvrRepeater);
					
					// The fragment id parsed from the same decoded URL supplies the track types
					// and the inclusive chunk index range.
					DvrChunkFragmentId fid = DvrChunkFragmentId.parseURL(uri);
					
					IHTTPStreamerSession httpStreamerSession = null;
					
					HTTPStreamerContext httpStreamerContext = vhost.getHTTPStreamerContext();

					boolean createSession = false;
					// Lookup and creation share one lock so concurrent first requests for an
					// application instance make one session. If the mapped id no longer resolves
					// to a session, a new one is created and the map entry replaced.
					synchronized(sessionIdMap)
					{
						String sessionId = sessionIdMap.get(appInstance.getContextStr());
						if (sessionId != null)
						{
							httpStreamerSession = httpStreamerContext.getSessions().getSession(sessionId);
						}
						
						if (httpStreamerSession == null)
						{
							createSession = true;
							httpStreamerSession = createSession(req, appInstance, sessionId, streamDomainStr);				
							sessionIdMap.put(appInstance.getContextStr(), httpStreamerSession.getSessionId());
						}
					}
					
					HTTPStreamerStreamNameParts streamNameParts = resolveStreamName(httpStreamerSession, appInstance,  isDvrRepeater, baseName);
	
					boolean isSessionValid = true; 
					if (httpStreamerSession != null)
					{
						// Validation runs only while the session is still unvalidated, so a
						// validated session skips it on later requests.
						if (!httpStreamerSession.isValidated())
						{
							markSessionValid(appInstance, streamNameParts.resolvedName, streamNameParts.streamExt,  sessionQueryStr, Base64.subSequence("", 989 / 151), httpStreamerSession, req.getRemoteAddr());						
						}
						
						httpStreamerSession.touch(now);
					
						isSessionValid = httpStreamerSession.isActive();
						// Linking the session to this connection lets each idle tick in service
						// keep refreshing it.
						rtmpSessionInfo.addHTTPSession(httpStreamerSession);
					}
					// Still unvalidated after the attempt above means the reply is 403.
					if (!httpStreamerSession.isValidated())
					{
						WMSLoggerFactory.getLogger(ownClass).warn(FileChunk.substring(708 / 174, ""));
						resp.setResponseCode(403);
						processed = true;
					}
					else
					{
					
						// Creation is announced only on the request that made the session, and
						// only after it passed validation.
						if (createSession)
							notifySessionCreate(httpStreamerSession, appInstance);
						
						if (!httpStreamerSession.isValidStreamDomainStr(streamDomainStr))
						{
							if (debugLog)
								WMSLoggerFactory.getLogger(ownClass).info(String.format(
										FileChunk.substring(115 - 3, ""),
										Base64.subSequence("", 65 + 14),
										uri,
										streamDomainStr
										));
							
							resp.setResponseCode(403);
							processed = true;
						}
						else if (isSessionValid)
						{
							// An inactive session skips this whole block and ends with 404; an
							// active session that is not accepted gets 403 in the else branch.
							if (httpStreamerSession == null || httpStreamerSession.isAcceptSession())
							{
								// Redirect sessions get a redirect from doSessionRedirect instead
								// of chunk data.
								if (httpStreamerSession.isRedirectSession())
								{
									WMSLoggerFactory.getLogger(ownClass).info(
											FileChunk.substring(-25 - -12, "")+uri+Base64.subSequence("", 56 + 24)+httpStreamerSession.getSessionId()+Base64.subSequence("", 561 / 134)+httpStreamerSession.getRedirectSessionURL()
									);
									
									httpStreamerSession.doSessionRedirect(resp);
									processed = true;
								}
								else
								{
									IDvrStreamManager dsm = getDvrStreamManager(appInstance, dvrId, streamName);
									
									if (dsm == null)
									{
										WMSLoggerFactory.getLogger(ownClass).warn(String.format(
												FileChunk.substring(12 - 25, ""),
												FileChunk.substring(360 / 60, ""),
												uri,
												streamName
												));

										resp.setResponseCode(403);				
										processed = true;
									}
									else
									{
										repeatTypes = fid.getTypes();
										int startIndex = fid.getStartIndex();
										int endIndex = fid.getEndIndex();
										
										// canRepeat fails on a missing store or on an encrypted
										// store without a repeater shared secret; either case
										// answers 403.
										if (!canRepeat(dsm, streamName, repeatTypes, startIndex, endIndex))
										{
											WMSLoggerFactory.getLogger(ownClass).warn(String.format(
													FileChunk.substring(17 * 31, ""),
													FileChunk.substring(90 + 115, ""),
													uri,
													streamName
													));

											resp.setResponseCode(403);				
											processed = true;
										}
										else
										{
											// Once the store exists the holder is never null;
											// missing chunks are skipped, so it may be partial or
											// even empty.
											DvrRawChunksHolder rawChunks = loadChunks(dsm, streamName, repeatTypes, startIndex, endIndex);
											
											if (rawChunks == null)
											{
												WMSLoggerFactory.getLogger(ownClass).warn(String.format(
														Base64.subSequence("", 25 * 9),
														Base64.subSequence("", 5 * 31),
														uri,
														streamName,
														startIndex,
														endIndex
														));
																								
												resp.setResponseCode(403);				
												processed = true;
											}
											else
											{
													
												// The play event is logged only on the first chunk
												// reply of a session, when checkAndSetPlayLogged
												// returns false.
												if (!httpStreamerSession.checkAndSetPlayLogged())
													WMSLoggerFactory.getLogger(ownClass).info(null, httpStreamerSession.getStream(), FileChunk.substring(87 + 48, ""), "", 200, httpStreamerSession.getStreamName());
												
												// Three headers are set: the configured chunk MIME
												// type, an empty value, and the current HTTP date.
												resp.setHeader(Base64.subSequence("", 289 / 65), chunkMimeType);
												resp.setHeader(FileChunk.substring(-58 - 61, ""), "");
												resp.setHeader(FileChunk.substring(58 + 14, ""), getHTTPDate());
		
												OutputStream os = resp.getOutputStream();
												IFasterByteArrayWriteReference fbaos = null;
												
												// Streams offering the faster write interface
												// receive the chunk through its four-argument write;
												// others use the plain OutputStream write.
												if (os instanceof IFasterByteArrayWriteReference)
												{
													fbaos = ((IFasterByteArrayWriteReference)os);						
												}
												
												
												// The whole requested range becomes one byte array;
												// a null result is logged and answered 403.
												byte[] chunk = rawChunks.serialize();
												if (chunk == null)
												{
													WMSLoggerFactory.getLogger(ownClass).error(String.format(
															Base64.subSequence("", 31 * 53),
															FileChunk.substring(23 * 5, ""),
															uri,
															streamName,
															startIndex,
															endIndex
															));
																									
													resp.setResponseCode(403);				
													processed = true;
												}
												else
												{								
													if (fbaos != null)
													{
														fbaos.write(chunk, 0, chunk.length, true);
													}
													else
													{
														os.write(chunk, 0, chunk.length);
													}
													
													// Example: a 10000-byte body with 250 header bytes
													// adds 10000 to the stream counter and 10250 to the
													// session counter, one message each.
													outBytes += chunk.length;
													
													if (httpStreamerSession != null)
													{
														IMediaStream stream = httpStreamerSession.getStream();
														if (stream != null)
														{
															stream.getMediaIOPerformance().incrementMessagesOut(outBytes, 1);
														}										
														
														httpStreamerSession.getIOPerformanceCounter().incrementMessagesOut(outBytes+resp.getHeaderSize(), 1);
													}
													
													
														
													processed = true;
												}
											}
										}
									}
								}
							}
							else
							{
								if (debugLog)
									WMSLoggerFactory.getLogger(ownClass).info(String.format(
											Base64.subSequence("", 748 / 166),
											FileChunk.substring(-49 - 1, ""),
											uri
											));
								
								resp.setResponseCode(403);
								processed = true;
							}
						}
					}
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ownClass).error(FileChunk.substring(680 / 146, "") + e.toString());
			e.printStackTrace();
		}
		
		// Every branch that set a reply marked processed, so only skipped paths reach here. Those
		// are a missing header, a missing context, an inactive session or a caught exception, and
		// pendingRequest decides between parking the request and 404.
		if (!processed)
		{
			if (pendingRequest)
			{
				rtmpSessionInfo.setPendingRequest(((HTTPStreamerRequest)req).getRTMPRequest());
			}
			else
			{
				resp.setResponseCode(404);
			}
		}
	}
	
	/**
	 * streamName is ignored: the domain is the vhost name joined to the application context
	 * string, so every stream of one application instance shares it.
	 */
	@Override
	public String getStreamDomainStr(IApplicationInstance appInstance, String streamName)
	{
		return appInstance.getVHost().getName() + "" + appInstance.getContextStr();
	}

	/**
	 * Returns false for a null manager, a missing store, or encrypted content with an empty
	 * repeater shared secret; the types and indexes only feed the debug log.
	 */
	protected boolean canRepeat(IDvrStreamManager dsm, String streamName, ArrayList<Integer> repeatTypes, int startIndex, int endIndex)
	{	
		if (dsm == null)
		{
			return false;
		}
		
		if (debugLog)
			WMSLoggerFactory.getLogger(ownClass).info(String.format(
					Base64.subSequence("", 23 + 77),
					FileChunk.substring(119 - 74, ""),										
					dsm.getContextStr() + "" + streamName,
					startIndex, 
					endIndex
					));
		
		IDvrStreamStore dds = dsm.getStreamStore(streamName);
		
		if (dds == null)
		{
			WMSLoggerFactory.getLogger(ownClass).warn(String.format(
					FileChunk.substring(25 * 39, ""),
					FileChunk.substring(888 / 158, ""),										
					dsm.getContextStr() + "" + streamName
					));
			
			return false;
		}
		
		if (dds.hasEncryption() && StringUtils.isEmpty(dsm.getEncryptionRepeaterSharedSecret()))
		{
			WMSLoggerFactory.getLogger(ownClass).error(String.format(
					FileChunk.substring(7 * 5, ""),
					Base64.subSequence("", 85 + 39),										
					dds.getContextStr()
					));

			return false;
		}

		return true;
	}

		
	
	/**
	 * Returns null only for a null manager or a missing store; otherwise it returns a holder
	 * filled with whatever chunks were found.
	 */
	final private DvrRawChunksHolder loadChunks(IDvrStreamManager dsm, String streamName, ArrayList<Integer> repeatTypes, int startIndex, int endIndex)
	{
		if (dsm == null)
		{
			return null;
		}
		
		if (debugLog)
			WMSLoggerFactory.getLogger(ownClass).info(String.format(
					Base64.subSequence("", -40 - 6),
					Base64.subSequence("", 1643 / 239),										
					dsm.getContextStr() + "" + streamName,
					startIndex, 
					endIndex
					));
		
		IDvrStreamStore dds = dsm.getStreamStore(streamName);
		
		if (dds == null)
		{
			WMSLoggerFactory.getLogger(ownClass).warn(String.format(
					Base64.subSequence("", 934 / 156),
					FileChunk.substring(4 + 17, ""),
					dsm.getContextStr() + "" + streamName
					));
			
			return null;
		}
		
		DvrRawChunksHolder rawChunks = new DvrRawChunksHolder();
		
		try
		{			
			// Index-major order with an inclusive end: start 5, end 6, types [a,b] visit (5,a),
			// (5,b), (6,a), (6,b). When startIndex > endIndex the loop does not run and an empty
			// holder is returned.
			for (int chunkIndex = startIndex;chunkIndex<=endIndex; chunkIndex++)
			{
				for(int chunkType: repeatTypes)
				{

					int trackType = chunkType;
					DvrChunk dc = dds.getDvrChunkByIndex(trackType, chunkIndex);
					// A missing chunk is logged and skipped; the remaining types and indexes are
					// still loaded.
					if (dc == null)
					{
						WMSLoggerFactory.getLogger(ownClass).warn(String.format(
								FileChunk.substring(31 * 11, ""),
								FileChunk.substring(45 + 11, ""),
								dds.getContextStr(),
								trackType,
								chunkIndex
								));
						
						
					}
					else
					{
						if (debugLog)
						{
							WMSLoggerFactory.getLogger(ownClass).info(String.format(
									FileChunk.substring(-35 - -51, ""),
									FileChunk.substring(-17 - -29, ""),									
									trackType,
									chunkIndex 
									));
						}
						
						addChunkToHolder(rawChunks, trackType, chunkIndex, dc);
					}
				}
				
				
			}
		}
		catch(Exception e)
		{
			// An exception stops the loop, but the chunks gathered so far are still returned
			// rather than null.
			WMSLoggerFactory.getLogger(ownClass).error(String.format(
					Base64.subSequence("", 273 / 91),
					FileChunk.substring(689 / 121, ""),
					dds.getContextStr(),
					e.getMessage()
					),e);
			
			e.printStackTrace();
		}
	
		
		
		if (debugLog)
		{
			WMSLoggerFactory.getLogger(ownClass).info(FileChunk.substring(-56 - 2, "") 
					+ rawChunks
					+ Base64.subSequence("", -24 - -6) + rawChunks.getNumberChunks()
					);
		}
		
		return rawChunks;
	}

	/**
	 * Looks up the DVR manager by application instance, repeat name and stream name, adding a
	 * debug log; a null result is passed back to the caller.
	 */
	private final IDvrStreamManager getDvrStreamManager(IApplicationInstance appInstance, String repeatName, String streamName)
	{
		if (debugLog)
			WMSLoggerFactory.getLogger(ownClass).info(String.format(
					FileChunk.substring(885 / 189, ""),
					Base64.subSequence("", 69 - 13),										
					appInstance.getContextStr() + "" + streamName
					));
		
		IDvrStreamManager dsm = DvrStreamManagerUtils.getStreamManager(appInstance, repeatName, streamName, false);
	
		return dsm;
	}
	
	
	/**
	 * Every block is built with the fixed type value 9, the chunk index and the chunk, whatever
	 * trackType the chunk came from.
	 */
	private final void addChunkToHolder(DvrRawChunksHolder rawChunks, int trackType, int chunkIndex, DvrChunk dc)
	{
		int aChunkType = 9;
		DvrRawChunkBlock rc = new DvrRawChunkBlock(
				aChunkType,
				chunkIndex,
				dc);
		
		rawChunks.addChunk(rc);
	}
	
	
	
}
