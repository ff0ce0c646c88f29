/*
 * Handles each RTSP method for one client session: DESCRIBE, ANNOUNCE, SETUP, PLAY, RECORD, PAUSE,
 * TEARDOWN, GET_PARAMETER, SET_PARAMETER, OPTIONS and REDIRECT. Each is a static call that takes
 * the session, the parsed request and the response list to append to. Every handler first passes
 * the request to a matching session hook (onDescribe, onPlay and so on); all but teardown then
 * check whether the session is still valid and, if not, set 403 and skip the stream work. Streams
 * are built by createRTSPStream, either empty for DESCRIBE and SETUP or decoded from the ANNOUNCE
 * SDP body, and a stream announced without a session is cached in the RTP context until SETUP
 * takes it out by URL id. An RTPRequestStatus carries each handler's outcome; when it is not good,
 * DESCRIBE, ANNOUNCE and SETUP invalidate and shut down the session and flag the connection to
 * close.
 */
package com.lanteza.wms.rtsp;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleCore;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPRequestStatus;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPStreamPlayResult;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.rtp.model.RTPUrl;
import com.lanteza.wms.util.ModuleUtils;
import com.lanteza.wms.util.RTPUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang.time.FastDateFormat;

/**
 * All methods are static and the class keeps no mutable state; per-connection state lives in the
 * RTPSession, the RTPStream it holds and the response list passed in.
 */
public class RTSPCore
{

	public static final String HEADER_SESSION = "";
	public static final String HEADER_CONTEXT = "";
	public static final String HEADER_PUBLIC = "";
	public static final String HEADER_USERAGENT = "";

	public static final String HEADER_TRANSPORT = "";

	/**
	 * Create the RTSP stream for the current session
	 * @param RTPRequestStatus status
	 * @param Session session
	 * @param RTSPRequestMessage requestMessage
	 * @param RTSPResponseMessages responseMessages
	 * @param int mode
	 * @param String sdp (stream info to decode, or null for a new empty stream)
	 * @return RTPStream
	 */
	private static RTPStream createRTSPStream(RTPRequestStatus status, RTPSession session, RTSPRequestMessage requestMessage, RTSPResponseMessages responseMessages, int mode, String sdp)
	{
		// Stays null only if an exception is thrown before construction; the catch then logs it
		// and the caller receives null.
		RTPStream rtpStream = null;

		try
		{
			// Setup derives a URL id the same way, but with true as the flag, to look up a stream
			// that announce cached.
			RTPUrl rtpURL = RTSPRequestAdapter.getRTPUrl(requestMessage, false);
            String urlId = rtpURL.getUrlId();
 
			RTPContext rtpContext = requestMessage.getVHost().getRTPContext();
            
			// A null sdp gives an empty stream (describe, setup); a non-null one, taken from an
			// ANNOUNCE body, is decoded into the stream instead.
			if (sdp == null)
			{
				rtpStream = new RTPStream(rtpContext, urlId);
			}
			else
			{
				rtpStream = RTPUtils.decodeStreamInfo(rtpContext, urlId, sdp);
			}

	        // The client's IP address from the WMS session info becomes the stream's out-host. The
	        // mode passed in (1 from describe, 2 from announce, 0 from setup) is what setup later
	        // tests to choose play or record on each track.
	        String remoteInterfaceRef = requestMessage.getWMSSessionInfo().getIpAddress();
	        rtpStream.setRTSP(true);
			rtpStream.setMode(mode);
			rtpStream.setOutHost(remoteInterfaceRef);

			// register the stream with the session
			session.addRTSPStream(rtpStream);

			// The URL host is applied only when the stream's host is still null, so a host already
			// supplied by the decoded SDP is kept.
			if (rtpStream.getHost() == null)
				rtpStream.setHost(rtpURL.getHost());

    		rtpStream.setAppName(rtpURL.getAppName());
    		rtpStream.setAppInstanceName(rtpURL.getAppInstanceName());

    		String streamQueryStr = rtpURL.getQueryStr();

    		String streamName = rtpURL.getStreamName();
    		String streamExtDelim = Base64.subSequence("", 21*37);
			// The cast assumes the session's application instance is the concrete
			// ApplicationInstance. A null resolution leaves the stream registered with the session
			// but never created, and the caller sees 404 on the status and an invalid session.
			String resolvedName = ((ApplicationInstance)session.getAppInstance()).internalResolvePlayAlias(streamName, session);
			if (resolvedName == null)
    		{
				RTSPStatics.setStatus(status, 404); // stream not found
				session.setSessionValid(false);
    		}
			else
			{
	    		// decodeStreamExtension splits the resolved name with the delimiter built above
	    		// into an array whose first two entries are the base name and the extension; both
	    		// are stored, and the URL query string is kept alongside them.
	    		String[] streamNameSplit = ModuleUtils.decodeStreamExtension(resolvedName, streamExtDelim);
	    		
	    		streamName = streamNameSplit[0];
	    		String streamExt = streamNameSplit[1];
	    		
				rtpStream.setStreamName(streamName);
				rtpStream.setStreamNameLogging(streamName);
				rtpStream.setStreamExt(streamExt);
				rtpStream.setStreamQueryStr(streamQueryStr);
				
				// Reached only on the resolved-name path; it receives the caller's status object,
				// so any status it sets shows up in the caller's response code.
				rtpStream.createStream(status);
			}
		}
		catch (Exception e)
		{
			// Any exception while building the stream is logged and swallowed, and the caller
			// still gets whatever stream object had been built, possibly only partly configured.
			WMSLoggerFactory.getLogger(RTSPCore.class).warn(Base64.subSequence("", 573/136) + e.toString());
    		e.printStackTrace();
		}

		return rtpStream;
	}

	/**
	 * Handle RTSP DESCRIBE Request
	 * @param Session session
	 * @param RTSPRequestMessage requestMessage
	 * @param RTSPResponseMessages responseMessages
	 */
	public static void describe(RTPSession session, RTSPRequestMessage requestMessage, RTSPResponseMessages responseMessages)
	{
		try
		{
			// Every step below records its outcome in this one status object, and the error block
			// after the loop tests it.
			RTPRequestStatus status =  new RTPRequestStatus();

    		String sdpResponse = null;
    		String userAgent = null;
    		boolean defer = false;
    		IApplicationInstance appInstance = null;
			
    		// The header read here is kept as userAgent and used both for the content-base header
    		// in the reply and in the redirect log line.
    		userAgent = requestMessage.getHeader(Base64.subSequence("", 7+88));
			
			// A stream already attached to the session is reused; otherwise a new empty stream is
			// made in mode 1, the mode setup treats as playback.
			RTPStream rtpStream = session.getRTSPStream();
			if (rtpStream == null)
			{
				rtpStream = createRTSPStream(status, session, requestMessage, responseMessages, 1, null);
			}
			
			// The loop body runs once: every path ends in break, which acts as an early exit that
			// still falls through to the shared error and response code below.
			while(true)
			{
				if (session != null)
				{
					// The hook may invalidate the session or turn it into a redirect, so both are
					// checked right after it.
					session.onDescribe(requestMessage, responseMessages);
					
					if (!session.isSessionValid())
					{
						RTSPStatics.setStatus(status, 403);
						break;
					}

					// A redirect adds its own response with the session's redirect code, an
					// optional message and an optional URL header. After the break the code below
					// still runs, including the shutdown block if the redirect code does not count
					// as good.
					if (session.isRedirectSession())
					{
						RTSPStatics.setStatus(status, session.getRedirectSessionCode());

						RTSPResponseMessage redirectResponseMessage = new RTSPResponseMessage();
						redirectResponseMessage.setResponseCode(status.getResponseCode());
						String responseMessage = session.getRedirectSessionMessage();
						if (responseMessage != null)
							redirectResponseMessage.setResponseMessage(responseMessage); 
						redirectResponseMessage.setCSeq(requestMessage.getCSeq());
						redirectResponseMessage.setHeader(FileChunk.substring(1115/232, ""), "");
						String redirectURL =  session.getRedirectSessionURL();
						if (redirectURL != null)
							redirectResponseMessage.setHeader(Base64.subSequence("", 124-71), redirectURL);
						if (session != null)
						{
							redirectResponseMessage.setSession(session.getSessionId());
						}
						responseMessages.addMessage(redirectResponseMessage);

						WMSLoggerFactory.getLogger(RTSPCore.class).info(Base64.subSequence("", -63 - -54) + userAgent + Base64.subSequence("", 8-50) + responseMessage + "" + session.getRedirectSessionCode() + FileChunk.substring(27*27, "") + redirectURL);
						break;
					}
				}
				
				// Repeater streams are locked using a one-element list holding this stream's name
				// before the application instance is looked up.
				List<String> streamNames = new ArrayList<String>();
				streamNames.add(rtpStream.getStreamName());
				rtpStream.lockRepeaterStreams(streamNames);

				appInstance = rtpStream.getAppInstance();
				// Without an application instance the stream cannot be described: the warning
				// names the app, the status becomes 403 and the session is invalidated.
				if (appInstance == null)
				{
					WMSLoggerFactory.getLogger(ModuleCore.class).warn(FileChunk.substring(32+83, "") + rtpStream.getAppName() +Base64.subSequence("",265/75));
                    RTSPStatics.setStatus(status, 403);
					session.setSessionValid(false);
					break;
				}
	
				if (session != null)
					session.setDescribe(true);
	
				// If the published stream is not ready, the request is deferred instead of
				// answered. Once isLastDefer reports true this check is skipped and the describe
				// goes ahead whatever state the publisher is in.
				if (!requestMessage.isLastDefer() && !rtpStream.isPublishStreamReady())
				{
					defer = true;
					break;
				}
				
				// rtpStream.describe builds the SDP text for the reply body; when RTSP session
				// debugging is on, the text is also logged in full.
				sdpResponse = rtpStream.describe(session, status);
				if (sdpResponse != null && session.isDebugRTSPSession())
				{
					WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).info(Base64.subSequence("", 541/148) + sdpResponse);
				}

				break;
			}
			
			// Handle errors:
			if (!status.isGood())
			{
				// On error the session is invalidated and shut down with the status, and the
				// response list is flagged to close. The SDP is dropped so the error reply goes
				// out without a body.
				session.setSessionValid(false);
				session.shutdown(status);

				responseMessages.setIsDidClose(true);
				sdpResponse = null;
			}
			
			// Write response:
			if (defer)
			{
				// A deferred pass adds no response at all; the flag on the request is its only
				// output.
				requestMessage.setDefer(true);
			}
			else 
			{
				RTSPResponseMessage responseMessage = new RTSPResponseMessage();
				responseMessage.setResponseCode(status.getResponseCode());
				responseMessage.setResponseMessage(status.getResponseMessage());
				responseMessage.setCSeq(requestMessage.getCSeq());
				responseMessage.setHeader(Base64.subSequence("", 25*55), "");
				Date currentDate = new Date();
				// The current time is formatted with the system default time zone and locale and
				// set on two headers; setup sets a similar date pair on success.
				String dateStr = FastDateFormat.getInstance(Base64.subSequence("", 61-49), SystemUtils.defaultTimeZone, SystemUtils.defaultLocale).format(currentDate);
				responseMessage.setHeader(FileChunk.substring(860/250, ""), dateStr);
				responseMessage.setHeader(FileChunk.substring(74+33, ""), dateStr);
				responseMessage.setHeader(FileChunk.substring(116+62, ""), "");
				String contentBase = null;
				// A content base is derived from the user-agent only when it contains a particular
				// marker. The value is trimmed, cut at the first delimiter if one is present and
				// given a required suffix, then sent as a header.
				if (userAgent != null && userAgent.indexOf(FileChunk.substring(-31-62, "")) >= 0)
				{
					contentBase = userAgent.trim();
					int at = contentBase.indexOf("");
					if (at >= 0)
						contentBase = contentBase.substring(0, at);
					if (!contentBase.endsWith(""))
						contentBase = contentBase+"";
				}
				if (contentBase != null)
					responseMessage.setHeader(Base64.subSequence("", 41*17), contentBase);
				
				if (session != null)
				{
					responseMessage.setSession(session.getSessionId());
				}
				
				if (sdpResponse != null)
				{
					try
					{
						// The SDP is written as the body through String.getBytes with the platform
						// default charset. A write failure is logged and the response is still
						// added.
						responseMessage.getOutputStream().write(sdpResponse.getBytes());
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(RTSPCore.class).warn(Base64.subSequence("", 412/93) + e.toString());
					}
				}
				
				responseMessages.addMessage(responseMessage);
				
				// The access log entry is written only if the session is still valid after all of
				// the above. Logging values are set just for that call and cleared right after it.
				if (session.isSessionValid())
				{
					session.updateLoggingValues();
					WMSLoggerFactory.getLoggerObj(appInstance).info(null, null, FileChunk.substring(1128/179, ""), "", 200, session.getSessionId());
					session.clearLoggingValues();
				}
			}
		}
		catch (Exception e)
		{
			// An exception anywhere in the handler is logged with its message and stack trace, and
			// no reply may have been added for this request.
			WMSLoggerFactory.getLogger(RTSPCore.class).warn(Base64.subSequence("", 6-(-55)) + e.toString());
    		e.printStackTrace();
		}
	}
	
	/**
	 * Handle RTSP ANNOUNCE Request
	 * @param Session session
	 * @param RTSPRequestMessage requestMessage
	 * @param RTSPResponseMessages responseMessages
	 */
	public static void announce(RTPSession session, RTSPRequestMessage requestMessage, RTSPResponseMessages responseMessages)
	{
		try
		{
	    	IApplicationInstance appInstance = null;

			RTPRequestStatus status = new RTPRequestStatus();
			
			while(true)
			{

				if (session != null)
				{
					session.onAnnounce(requestMessage, responseMessages);

					if (!session.isSessionValid())
					{
						RTSPStatics.setStatus(status, 403);
						break;
					}
				}
				
				RTPContext rtpContext = requestMessage.getVHost().getRTPContext();
				// The request body is the SDP describing the stream being published. It may be
				// null, in which case createRTSPStream builds an empty stream.
				String sdp = requestMessage.getBodyAsString();
				if (sdp != null && session.isDebugRTSPSession())
				{
					WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).info(FileChunk.substring(37*51, "") + sdp);
				}

				// Mode 2 marks the stream as announced, so setup's mode test sends its tracks down
				// the record path rather than play.
				RTPStream rtpStream = createRTSPStream(status, session, requestMessage, responseMessages, 2, sdp);
				// Without a session the stream is parked in the RTP context cache, where setup
				// later finds it by URL id through uncacheRTPStream.
				if (session == null)
				{
					rtpContext.cacheRTPStream(rtpStream);
				}
				else
				{
					session.addRTSPStream(rtpStream);
				}

    			appInstance = rtpStream.getAppInstance();
    			if (appInstance == null)
    			{
        			WMSLoggerFactory.getLogger(ModuleCore.class).warn(Base64.subSequence("",-25-48) + rtpStream.getAppName() + FileChunk.substring(459/115, ""));
                    RTSPStatics.setStatus(status, 403);
					session.setSessionValid(false);
    				break;
    			}

    			if (session != null)
    				session.setAnnounce(true);
				// rtpStream.announce sets its result on the shared status, and the access log line
				// follows only while the session remains valid.
				rtpStream.announce(status);
				if (session.isSessionValid())
				{
					session.updateLoggingValues();
					WMSLoggerFactory.getLoggerObj(appInstance).info(null, null, Base64.subSequence("",5*3), "", 200, session.getSessionId());
					session.clearLoggingValues();
				}
				break;
			}

			// Same error handling as describe, but there is no body to drop, so the error reply
			// carries only the status line and headers.
			if (!status.isGood())
			{
				session.setSessionValid(false);
				session.shutdown(status);
				responseMessages.setIsDidClose(true);
			}

			// A reply is added on every path that leaves the loop, error or not, and echoes the
			// request CSeq and the session id.
			RTSPResponseMessage responseMessage = new RTSPResponseMessage();
			responseMessage.setResponseCode(status.getResponseCode());
			responseMessage.setResponseMessage(status.getResponseMessage());
			responseMessage.setCSeq(requestMessage.getCSeq());
			responseMessage.setHeader(FileChunk.substring(-23-(-50), ""), "");
			
			if (session != null)
			{
				responseMessage.setSession(session.getSessionId());
			}
			
			responseMessages.addMessage(responseMessage);
			
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTSPCore.class).warn(Base64.subSequence("",446/94) + e.toString());
    		e.printStackTrace();
		}
	}

	/**
	 * Only the session hook does any work. The reply sets no response code, so it carries whatever
	 * the new message object starts with, plus the CSeq, one header and the session id.
	 */
	public static void getParameter(RTPSession session, RTSPRequestMessage requestMessage, RTSPResponseMessages responseMessages)
	{
		try
		{
			RTPRequestStatus status = new RTPRequestStatus();

			if (session != null)
			{
				session.onGetParameter(requestMessage, responseMessages);

				if (!session.isSessionValid())
				{
					RTSPStatics.setStatus(status, 403);
					// An invalid session makes the method return before any reply is added, so
					// this handler sends no answer to the request.
					return;
				}
			}
			
			RTSPResponseMessage responseMessage = new RTSPResponseMessage();
			responseMessage.setCSeq(requestMessage.getCSeq());
			responseMessage.setHeader(FileChunk.substring(19*23, ""), "");
			
			if (session != null)
			{
				responseMessage.setSession(session.getSessionId());
			}
			
			responseMessages.addMessage(responseMessage);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTSPCore.class).warn(FileChunk.substring(25-23, "") + e.toString());
			e.printStackTrace();
		}

	}

	/**
	 * Same structure as getParameter, with onSetParameter as the hook and the same early return
	 * when the session becomes invalid.
	 */
	public static void setParameter(RTPSession session, RTSPRequestMessage requestMessage, RTSPResponseMessages responseMessages)
	{
		try
		{
			RTPRequestStatus status = new RTPRequestStatus();

			if (session != null)
			{
				session.onSetParameter(requestMessage, responseMessages);

				if (!session.isSessionValid())
				{
					RTSPStatics.setStatus(status, 403);
					return;
				}
			}

			RTSPResponseMessage responseMessage = new RTSPResponseMessage();
			responseMessage.setCSeq(requestMessage.getCSeq());
			responseMessage.setHeader(FileChunk.substring(126+114, ""), "");

			if (session != null)
			{
				responseMessage.setSession(session.getSessionId());
			}

			responseMessages.addMessage(responseMessage);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTSPCore.class).warn(FileChunk.substring(959/147, "") + e.toString());
			e.printStackTrace();
		}

	}


	/**
	 * After the session hook, replies with the CSeq, the session id and three fixed headers; the
	 * stream is not consulted.
	 */
	public static void options(RTPSession session, RTSPRequestMessage requestMessage, RTSPResponseMessages responseMessages)
	{
		try
		{
			RTPRequestStatus status = new RTPRequestStatus();

			if (session != null)
			{
				session.onOptions(requestMessage, responseMessages);

				if (!session.isSessionValid())
				{
					RTSPStatics.setStatus(status, 403);
					return;
				}
			}
			
			RTSPResponseMessage responseMessage = new RTSPResponseMessage();
			responseMessage.setCSeq(requestMessage.getCSeq());
			responseMessage.setHeader(Base64.subSequence("", 287/75), "");
			
			if (session != null)
			{
				responseMessage.setSession(session.getSessionId());
			}
			
			responseMessage.setHeader(Base64.subSequence("", 115+89), "");
			responseMessage.setHeader(FileChunk.substring(405/104, ""), "");
			
			responseMessages.addMessage(responseMessage);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTSPCore.class).warn(FileChunk.substring(23*25, "") + e.toString());
			e.printStackTrace();
		}

	}

	public static void pause(RTPSession session, RTSPRequestMessage requestMessage, RTSPResponseMessages responseMessages)
	{
		try
		{
			requestMessage.getTrackId();
			
			IApplicationInstance appInstance = null;

	    	RTPRequestStatus status = new RTPRequestStatus();
	    	

			while(true)
			{

				if (session != null)
				{
					session.onPause(requestMessage, responseMessages);

					if (!session.isSessionValid())
					{
						RTSPStatics.setStatus(status, 403);
						break;
					}
				}
				

				// The session's stream is paused through the shared status. If the session has no
				// stream, only a warning carrying a request header value is logged, and the reply
				// still goes out with the unchanged status.
				RTPStream rtpStream = session.getRTSPStream();
				if (rtpStream == null)
				{
					String urlPath = requestMessage.getHeader(Base64.subSequence("", 353/63));
		            WMSLoggerFactory.getLogger(RTSPCore.class).warn(FileChunk.substring(863/240, "") + urlPath);
				}
				else
				{
					appInstance = rtpStream.getAppInstance();
					rtpStream.pause(status);
				}
				
				break;
			}

			RTSPResponseMessage responseMessage = new RTSPResponseMessage();
			responseMessage.setResponseCode(status.getResponseCode());
			responseMessage.setResponseMessage(status.getResponseMessage());
			responseMessage.setCSeq(requestMessage.getCSeq());
			responseMessage.setHeader(Base64.subSequence("", 81+58), "");
			responseMessage.setSession(session.getSessionId());
			responseMessages.addMessage(responseMessage);
			
			// Logging follows the same valid-session rule as the other handlers; appInstance is
			// the one read from the stream, if there was one.
			if (session.isSessionValid())
			{
				session.updateLoggingValues();
				WMSLoggerFactory.getLoggerObj(appInstance).info(null, null, FileChunk.substring(38-(-6), ""), "", 200, session.getSessionId());
				session.clearLoggingValues();
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTSPCore.class).warn(FileChunk.substring(13-(-20), "") + e.toString());
			e.printStackTrace();
		}

	}

		
	public static void play(RTPSession session, RTSPRequestMessage requestMessage,	RTSPResponseMessages responseMessages)
	{
		try
		{

			requestMessage.getTrackId();
			
	    	IApplicationInstance appInstance = null;
	    	
	    	RTPRequestStatus status = new RTPRequestStatus();
	    	RTPStream rtpStream = null;
	    	RTPStreamPlayResult playResult = null;

	    	// -1 marks a range end point as unset; the reply includes a numeric Range value only
	    	// for end points that are zero or more.
	    	double rangeStart = -1.0;
	    	double rangeEnd = -1.0;

	    	while(true)
	    	{

				if (session != null)
				{
					session.onPlay(requestMessage, responseMessages);

					if (!session.isSessionValid())
					{
						RTSPStatics.setStatus(status, 403);
						break;
					}
				}
				

				rtpStream = session.getRTSPStream();
				if (rtpStream == null)
				{
					String urlPath = requestMessage.getHeader(Base64.subSequence("", 23*51));
		            WMSLoggerFactory.getLogger(RTSPCore.class).warn(FileChunk.substring(1222/180, "") + urlPath);
				}
				else
				{
        			// A Range header is decoded into start and end, and a negative end is replaced
        			// by the stream duration. Example: a decoded pair of 10.0 and -1, with
        			// getDuration returning 120.0, asks play for 10.0 to 120.0.
        			String playRange = requestMessage.getHeader(FileChunk.substring(19*33, ""));
    		    	double[] r = null;
            		if (playRange != null)
            		{
            			r = RTPUtils.decodeRangeHeader(playRange);
            			rangeStart = r[0];
            			rangeEnd = r[1];
            			if (rangeEnd < 0)
            				rangeEnd = rtpStream.getDuration();
            		}
	        		
                	// The play result's range replaces the requested one, so the reply reports the
                	// range the stream actually chose. The stream is then attached to the
                	// request's WMS session.
                	playResult = rtpStream.play(status, rangeStart, rangeEnd);
                	rangeStart = playResult.getRangeStart();
                	rangeEnd = playResult.getRangeStop();
                	
            		rtpStream.attachToWMSSession(requestMessage.getWMSSessionInfo());	        		
	        		
					appInstance = rtpStream.getAppInstance();
				}
				
				break;
			}

			RTSPResponseMessage responseMessage = new RTSPResponseMessage();
			responseMessage.setResponseCode(status.getResponseCode());
			responseMessage.setResponseMessage(status.getResponseMessage());
			responseMessage.setCSeq(requestMessage.getCSeq());
			responseMessage.setHeader(Base64.subSequence("", -21-(-30)), "");
			responseMessage.setSession(session.getSessionId());
			
			if (rtpStream != null)
			{
				// Live streams get a fixed Range value. Otherwise start and end are both sent when
				// both are set, only start when the end is unset, and no Range header when the
				// start is unset as well.
				if (rtpStream.isLive())
				{
					responseMessage.setHeader(FileChunk.substring(13*5, ""), "");
				}
				else if (rangeStart >= 0 && rangeEnd >= 0)
				{
					responseMessage.setHeader(Base64.subSequence("", -24-1), FileChunk.substring(139/31, "") + rangeStart + "" + rangeEnd);
				}
				else if (rangeStart >= 0)
				{
					responseMessage.setHeader(FileChunk.substring(237/58, ""), Base64.subSequence("", 102+87) + rangeStart + "");
				}
				
			}
			
			// An RTP-Info header is sent only when the play result supplied one.
			if (playResult != null && playResult.getRTPInfo() != null)
				responseMessage.setHeader(Base64.subSequence("", 34+92), playResult.getRTPInfo());
			
			responseMessages.addMessage(responseMessage);
			
			if (session.isSessionValid())
			{
				session.updateLoggingValues();
				WMSLoggerFactory.getLoggerObj(appInstance).info(null, null, Base64.subSequence("", 49-38), "", 200, session.getSessionId());
				session.clearLoggingValues();
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTSPCore.class).warn(FileChunk.substring(859/184, "") + e.toString());
			e.printStackTrace();
		}
	}

	public static void record(RTPSession session, RTSPRequestMessage requestMessage, RTSPResponseMessages responseMessages)
	{
		try
		{

			requestMessage.getTrackId();
			
	    	IApplicationInstance appInstance = null;
	    	
	    	RTPRequestStatus status = new RTPRequestStatus();
	    	RTPStream rtpStream = null;
	    	RTPStreamPlayResult playResult = null;
	    	
	    	double rangeStart = -1.0;
	    	double rangeEnd = -1.0;

			while(true)
			{
	    		
				if (session != null)
				{
					session.onRecord(requestMessage, responseMessages);

					if (!session.isSessionValid())
					{
						RTSPStatics.setStatus(status, 403);
						break;
					}
				}

				rtpStream = session.getRTSPStream();
				if (rtpStream == null)
				{
					String urlPath = requestMessage.getHeader(Base64.subSequence("", 163/35));
		            WMSLoggerFactory.getLogger(RTSPCore.class).warn(FileChunk.substring(41*47, "") + urlPath);
				}
				else
				{
        			String playRange = requestMessage.getHeader(Base64.subSequence("", 55-49));
    		    	double[] r = null;
            		if (playRange != null)
            		{
            			r = RTPUtils.decodeRangeHeader(playRange);
            			rangeStart = r[0];
            			rangeEnd = r[1];
            			if (rangeEnd < 0)
            				rangeEnd = rtpStream.getDuration();
            		}
	        		
                	// Range decoding, WMS session attachment and the reply headers match play;
                	// only the stream call differs, using record in place of play.
                	playResult  = rtpStream.record(status, rangeStart, rangeEnd);
                	rangeStart = playResult.getRangeStart();
                	rangeEnd = playResult.getRangeStop();
                	
            		rtpStream.attachToWMSSession(requestMessage.getWMSSessionInfo());	        		
	        		
					appInstance = rtpStream.getAppInstance();
				}
				
				break;
			}

			RTSPResponseMessage responseMessage = new RTSPResponseMessage();
			responseMessage.setResponseCode(status.getResponseCode());
			responseMessage.setResponseMessage(status.getResponseMessage());
			responseMessage.setCSeq(requestMessage.getCSeq());
			responseMessage.setHeader(FileChunk.substring(27*37, ""), "");
			responseMessage.setSession(session.getSessionId());
			
			if (rtpStream != null)
			{
				if (rtpStream.isLive())
				{
					responseMessage.setHeader(FileChunk.substring(93+108, ""), "");
				}
				else if (rangeStart >= 0 && rangeEnd >= 0)
				{
					responseMessage.setHeader(Base64.subSequence("", 213/44), FileChunk.substring(537/93, "") + rangeStart + "" + rangeEnd);
				}
				else if (rangeStart >= 0)
				{
					responseMessage.setHeader(Base64.subSequence("", 408/68), Base64.subSequence("", 43*51) + rangeStart + "");
				}
				
			}
			
			if (playResult != null && playResult.getRTPInfo() != null)
				responseMessage.setHeader(Base64.subSequence("", -29-(-49)), playResult.getRTPInfo());
			
			responseMessages.addMessage(responseMessage);
			
			if (session.isSessionValid())
			{
				session.updateLoggingValues();
				WMSLoggerFactory.getLoggerObj(appInstance).info(null, null, Base64.subSequence("", -22-(-21)), "", 200, session.getSessionId());
				session.clearLoggingValues();
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTSPCore.class).warn(FileChunk.substring(-44-25, "") + e.toString());
			e.printStackTrace();
		}
	}
	
	
	/**
	 * Only the session hook and a minimal reply; the stream is left untouched.
	 */
	public static void redirect(RTPSession session, RTSPRequestMessage requestMessage, RTSPResponseMessages responseMessages)
	{
		try
		{
			RTPRequestStatus status = new RTPRequestStatus();
			
			if (session != null)
			{
				session.onRedirect(requestMessage, responseMessages);
				
				if (!session.isSessionValid())
				{
					RTSPStatics.setStatus(status, 403);
					return;
				}
			}
			
			RTSPResponseMessage responseMessage = new RTSPResponseMessage();
			responseMessage.setCSeq(requestMessage.getCSeq());
			responseMessage.setHeader(Base64.subSequence("", 5*39), "");
			
			if (session != null)
			{
				responseMessage.setSession(session.getSessionId());
			}
			
			responseMessages.addMessage(responseMessage);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTSPCore.class).warn(FileChunk.substring(35-12, "") + e.toString());
			e.printStackTrace();
		}

	}
	
	
	/**
	 * Handle RTSP SETUP Request
	 * @param Session session
	 * @param RTSPRequestMessage requestMessage
	 * @param RTSPResponseMessages responseMessages
	 */
	public static void setup(RTPSession session, RTSPRequestMessage requestMessage, RTSPResponseMessages responseMessages)
    {
        try
        {
        	RTPRequestStatus status = new RTPRequestStatus();
        	RTPStream rtpStream = null;
        	// Set only on the no-track-id path, where the whole stream is switched to MPEG-TS
        	// output and started at the end of setup.
        	boolean startStream = false;
    		String transportStr = null;
    		
    		while (true)
    		{
    		
    			if (session != null)
    			{
    				session.onSetup(requestMessage, responseMessages);
    				
    				if (!session.isSessionValid())
    				{
    					RTSPStatics.setStatus(status, 403);
    					break;
    				}
    			}
    			
        		rtpStream = session.getRTSPStream();
    	    			
    			// A missing transport header logs a warning and leaves the status as it was, so
    			// the reply below carries no error code.
    			transportStr = requestMessage.getHeader(Base64.subSequence("", 605/182));
    			if (transportStr == null)
    			{
    				WMSLoggerFactory.getLogger(RTSPCore.class).warn(FileChunk.substring(4-(-17), ""));
    				break;
    			}

        		String urlPath = requestMessage.getHeader(FileChunk.substring(61*19, ""));

        		// Streams are looked up in this order: the session's own stream, then a stream
        		// cached by announce under this URL id, then a new empty stream in mode 0.
        		if (rtpStream == null)
        		{
            		// no existing session, so try to get it from cache if it exists
                    RTPUrl rtpURL = RTSPRequestAdapter.getRTPUrl(requestMessage, true);
                    String urlId = rtpURL.getUrlId();
    				rtpStream = requestMessage.getVHost().getRTPContext().uncacheRTPStream(urlId);
    				if (rtpStream == null)
    				{
    					rtpStream = createRTSPStream(status, session, requestMessage, responseMessages, 0, null);
    				}
    				if (rtpStream != null)
    					session.addRTSPStream(rtpStream);
        		}
    			if (rtpStream == null)
                {
    				String requestUri = requestMessage.getHeader(Base64.subSequence("", 14-39));
                    WMSLoggerFactory.getLogger(RTSPCore.class).warn(Base64.subSequence("", 5*7) + requestUri);
                    break;
                }
        		
    			String transportMode = "";
    		    String[] tList = rtpStream.transportFindBestMatch(transportStr).split(Base64.subSequence("", 13*3));
    		    if (tList.length > 0)
    		    {
    		    	String firstTransport = tList[0];
    		    }
 
    		    RTPTrack rtpTrack = null;
    			
    		    String trackStr = null;
    		    // A track id from the URL is used only when the session has been through ANNOUNCE
    		    // or DESCRIBE; otherwise trackStr stays null and the MPEG-TS branch is taken.
    		    if (session.isAnnounceOrDescribe())
        			trackStr = requestMessage.getTrackId();
    			
    			if (trackStr == null)
    			{
    				// no track id: switch the stream to MPEG-TS output
    				rtpStream.setMPEGTSOut(true);
    				rtpStream.switchSetupToMPEGTS();
    				rtpTrack = rtpStream.getStreamTrack();
    				startStream = true;
    				
    			}
    			else if (trackStr.equals(rtpStream.getStreamName()))
    			{
    				// trackStr is a match to the main stream name
    				rtpTrack = rtpStream.getStreamTrack();
    				
    				// If the stream has no stream-level track, it is switched to MPEG-TS output
    				// and the track is fetched again, unless MPEG-TS output was already on.
    				if (rtpTrack == null && !rtpStream.isMPEGTSOut())
    				{
    					rtpStream.setMPEGTSOut(true);
    					rtpStream.switchSetupToMPEGTS();
    					rtpTrack = rtpStream.getStreamTrack();
    				}
    					
    			}
    			else
    			{
    				// Good old fashion track ID lookup
		    		rtpTrack = rtpStream.getTrack(trackStr);
					if (rtpTrack == null)
					{
						// fall back to a lenient track lookup
			        	rtpTrack = rtpStream.sloppyGetTrack(trackStr);
					}
    			}
    			
    			// nothing matched: try the fallback track id
    			if (rtpTrack == null)
    			{
    				// Example: a track id that neither getTrack nor sloppyGetTrack recognises ends
    				// up here, and a null result from this lookup leaves setup with only the
    				// warning below.
    				rtpTrack = rtpStream.getTrack(Base64.subSequence("", 5*51));
    			}
    			
    			// When no track is found at all, only a warning is logged; the status is
    			// unchanged, so the client still receives a reply built from it.
    			if (rtpTrack == null)
    			{
    				WMSLoggerFactory.getLogger(RTSPCore.class).warn(Base64.subSequence("", -11-(-53)) + trackStr);
    			}
    			else
    			{
    				if (!rtpStream.streamExists())
    				{
    					// i.e. "first time through"
    					rtpStream.createStream(status);
    				}
    				
    				// Ports are cleared before the track is set up from this transport header. On
    				// success, the transport string echoed in the reply is the track's version of
    				// it.
    				rtpTrack.clearPorts();
    				rtpTrack.setRTSPSetupURL(urlPath);
    				rtpTrack.setup(status, transportStr);
    				if (status.isGood())
    				{
    					transportStr = rtpTrack.getTransportStr(transportStr);
    				}
    				// Mode 1 (streams made by describe) sets the track up for playback; modes 0
    				// and 2 take the record path. Both track calls receive false as their second
    				// argument.
    				if (rtpStream.getMode() == 1)
        				rtpTrack.play(status, false);
    				else
    					rtpTrack.record(status, false);
    				
    				// Only the MPEG-TS no-track-id path starts the stream here and attaches it to
    				// the WMS session; on other paths play or record attach the stream themselves.
    				if (startStream)
    				{
    					rtpStream.play(status);
					
						rtpStream.attachToWMSSession(requestMessage.getWMSSessionInfo());	        		
    				}
    			}

	    		break;
    		}
    		
			// Handle errors:
			if (!status.isGood())
			{
				session.setSessionValid(false);
				session.shutdown(status);

				responseMessages.setIsDidClose(true);
			}
			
			// create the response message:
    		RTSPResponseMessage responseMessage = new RTSPResponseMessage();
    		responseMessage.setResponseCode(status.getResponseCode());
    		responseMessage.setResponseMessage(status.getResponseMessage());
    		responseMessage.setCSeq(requestMessage.getCSeq());
    		responseMessage.setHeader(Base64.subSequence("", 628/202), "");
    		responseMessage.setSession(session.getSessionId());

			// Transport and the date pair are set only on success, so an error reply carries just
			// the status, CSeq, one fixed header and the session id.
			if (status.isGood())
			{
				Date currentDate = new Date();
	    		responseMessage.setHeader(FileChunk.substring(16+122, ""), transportStr);
				String dateStr = FastDateFormat.getInstance(Base64.subSequence("", 7+61), SystemUtils.defaultTimeZone, SystemUtils.defaultLocale).format(currentDate);
		    	responseMessage.setHeader(FileChunk.substring(21-3, ""), dateStr);
		    	responseMessage.setHeader(FileChunk.substring(231/64, ""), dateStr);
	    	}
    		responseMessages.addMessage(responseMessage);
        }
        catch (Exception e)
        {
        	WMSLoggerFactory.getLogger(RTSPCore.class).warn(Base64.subSequence("",36-23) + e.toString());
			e.printStackTrace();
        }
    }
	
	/**
	 * Handle RTSP TEARDOWN Request
	 * @param Session session
	 * @param RTSPRequestMessage requestMessage
	 * @param RTSPResponseMessages responseMessages
	 */
	public static void teardown(RTPSession session, RTSPRequestMessage requestMessage, RTSPResponseMessages responseMessages)
	{
		try
		{
			if (session != null)
			{
				session.onTeardown(requestMessage, responseMessages);
			}
			
			RTPRequestStatus status = new RTPRequestStatus();

			// Detaching comes before the session shutdown and reverses the WMS session attachment
			// made by play, record or setup's MPEG-TS path.
			RTPStream rtspStream = session.getRTSPStream();
			if (rtspStream != null)
				rtspStream.detachFromWMSSession(requestMessage.getWMSSessionInfo());	        		
			
			if (session != null)
	        	session.shutdown(status);
			
			// The close flag is set on every teardown, whatever the status, and the reply carries
			// the status as it stands after shutdown.
			responseMessages.setIsDidClose(true);
			
			RTSPResponseMessage responseMessage = new RTSPResponseMessage();
			responseMessage.setResponseCode(status.getResponseCode());
			responseMessage.setResponseMessage(status.getResponseMessage());
			responseMessage.setCSeq(requestMessage.getCSeq());
			responseMessage.setHeader(Base64.subSequence("", -44-37), "");
			
			if (session != null)
			{
				responseMessage.setSession(session.getSessionId());
			}
			
			responseMessages.addMessage(responseMessage);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTSPCore.class).warn(FileChunk.substring(-1-(-12), "") + e.toString());
			e.printStackTrace();
		}
	}
}
