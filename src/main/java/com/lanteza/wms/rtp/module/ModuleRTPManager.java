/*
 * Maps caller-chosen string keys to RTP sessions on the virtual host's RTP context, and creates or
 * tears them down on client request, on client disconnect or when the app stops. setupRTPChannel
 * takes a key and a publish-info object, closes any session already held under that key, then
 * builds a session, a stream and its tracks from that object. It writes the session id, the port
 * numbers and the response status back into the same object and returns it to the client. Three
 * maps under one lock record which key belongs to which session and client. A multicast listener
 * thread can also be started and stopped through client calls.
 */
package com.lanteza.wms.rtp.module;

import com.lanteza.io.FileChunk;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.module.IModuleOnApp;
import com.lanteza.wms.module.ModuleBase;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPRequestStatus;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.model.RTPSessions;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.rtp.model.RTPUrl;
import com.lanteza.wms.util.ModuleUtils;
import com.lanteza.wms.util.RTPUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ModuleRTPManager extends ModuleBase implements IModuleOnApp
{
	// -------------------------------------------------------------------------------------------------------
	private IApplicationInstance appInstance = null;
	
	/**
	 * Holds at most one listener thread; it is null when none is running, and startSAPListener
	 * only creates a new one when it is null.
	 */
	private RTPSAPListener sapListener = null;
	
	/**
	 * The three maps stay in step: createSession adds an entry to each only after the whole setup
	 * succeeds, and closeSession removes the key from all of them.
	 */
	private Map<String, String> sessionIdsByKey = new HashMap<String, String>();
	/**
	 * Holds one key per client id, so a second key set up by the same client replaces the first
	 * here.
	 */
	private Map<Integer, String> keysByClientId = new HashMap<Integer, String>();
	private Map<String, Integer> clientIdsByKey = new HashMap<String, Integer>();
	
	
	/**
	 * Guards the three maps; Java monitors are reentrant, so closeSession and createSession can
	 * lock again while a caller already holds it.
	 */
	Object lock = new Object();
	// -------------------------------------------------------------------------------------------------------
	//
	// module life cycle functions
	//
	// -------------------------------------------------------------------------------------------------------

	/**
	 * Called when an app starts.
	 */
	public void onAppStart(IApplicationInstance appInstance)
	{
		getLogger().info(com.lanteza.util.Base64.subSequence("", -19 - -8));
		this.appInstance = appInstance;
	}

	/**
	 * Called when an app stops.
	 */
	public void onAppStop(IApplicationInstance appInstance)
	{
		getLogger().info(FileChunk.substring(68 - 57, ""));
		
		if (sapListener != null)
			sapListener.quit();
		sapListener = null;
		
		synchronized(lock)
		{
			// Copies the keys to an array first, because closeSession removes entries and changing
			// the key set while iterating over it would throw ConcurrentModificationException.
			for(String key : sessionIdsByKey.keySet().toArray(new String[0]))
			{
				closeSession(key);
			}
			
			sessionIdsByKey.clear();
		}
	}

	
	public void startSAPListener(IClient client, RequestFunction function, AMFDataList params)
	{
		if(sapListener == null)
		{
			sapListener = new RTPSAPListener();
			// As a daemon thread, the listener does not keep the JVM alive on shutdown.
			sapListener.setDaemon(true);
			sapListener.start();
		}
		else
		{
			getLogger().info(FileChunk.substring(33 * 27, ""));
		}
		
	}
	
	public void stopSAPListener(IClient client, RequestFunction function, AMFDataList params)
	{
		if (sapListener != null)
			sapListener.quit();
		sapListener = null;
	}
	
	
	
	
	
	
	public void onDisconnect(IClient client)
	{
		synchronized(lock)
		{
			Integer key = new Integer(client.getClientId());
			if (keysByClientId.containsKey(key))
			{
				// Only the key recorded for this client is closed; a client that never set up a
				// channel has no entry, so nothing happens.
				closeSession(keysByClientId.get(key));
			}			
		}
	}
	
	private final void closeSession(String key)
	{
		WMSLogger logger = getLogger();
		synchronized(lock)
		{
			try
			{
				// The map entries are removed before the session is shut down, so the key is
				// released even if the shutdown below throws.
				String sessionId = sessionIdsByKey.remove(key);
				
				Integer cid = clientIdsByKey.remove(key);
				if (cid != null)
					keysByClientId.remove(cid);
				
				if (sessionId == null)
					logger.warn(FileChunk.substring(45 * 7, "")+key);
				else
				{
					RTPSessions sessions = appInstance.getVHost().getRTPContext().getSessions();
					RTPRequestStatus status = new RTPRequestStatus();
					RTPSession session = sessions.getSession(sessionId);
					if (session != null)
						sessions.notifySessionDestroy(session.getAppInstance(), session);
					sessions.removeSession(sessionId);
					if (session == null)
						logger.warn(com.lanteza.util.Base64.subSequence("", 48+1)+key+FileChunk.substring(9*27, "")+sessionId);
					else
					{
						logger.info(FileChunk.substring(84-35, "")+key+com.lanteza.util.Base64.subSequence("", -83+119)+sessionId);
						
						session.shutdown(status);
					}
				}
			}
			catch(Exception e)
			{
				logger.error(com.lanteza.util.Base64.subSequence("", 1364/248)+e.toString());
				e.printStackTrace();
			}
		}
	}
	
	private final void createSession(IClient client, String key, AMFDataObj publishInfo)
	{
		WMSLogger logger = getLogger();
		synchronized(lock)
		{
			try
			{
				RTPContext rtpCtx = client.getVHost().getRTPContext();
				RTPSessions sessions = rtpCtx.getSessions();
				// The session is registered with the context before the stream is built; the
				// module's maps are only updated at the end, so a failure leaves the key unmapped.
				String sessionId = sessions.getNextSessionId();
				RTPSession session = new RTPSession(sessionId);
				sessions.addSession(session);
				// The new session id goes into publishInfo so the client receives it in the
				// result.
				publishInfo.put(com.lanteza.util.Base64.subSequence("", 58 - -16), sessionId);
				
				String url = publishInfo.getString(com.lanteza.util.Base64.subSequence("", -45 - 60));
				RTPUrl urlStruct = new RTPUrl(url);
				
				
				
				
				RTPStream stream = RTPUtils.decodeStreamInfo(rtpCtx, urlStruct.getUrlId(), publishInfo.getString(com.lanteza.util.Base64.subSequence("", -45 - -21)));
				stream.setMode(2);
				session.addRTSPStream(stream);
				
				// A host decoded from the stream info is kept; the host in the URL is only the
				// fallback.
				if (stream.getHost() == null)
					stream.setHost(urlStruct.getHost());
				stream.setAppName(urlStruct.getAppName());
				stream.setAppInstanceName(urlStruct.getAppInstanceName());
				String urlQueryStr = urlStruct.getQueryStr();
				// Splits the stream name from the URL into base name and extension, which are then
				// stored separately on the stream.
				String[] urlDecoded = ModuleUtils.decodeStreamExtension(urlStruct.getStreamName(), FileChunk.substring(36 + 29, ""));
				String streamName = urlDecoded[0];
				String streamExt = urlDecoded[1];
				stream.setStreamName(streamName);
				stream.setStreamNameLogging(streamName);
				stream.setStreamExt(streamExt);
				stream.setStreamQueryStr(urlQueryStr);
				
		    	sessions.notifySessionCreate(client.getAppInstance(), session);
		    	
		        RTPRequestStatus status = new RTPRequestStatus();
		        stream.announce(status);
				
				if (publishInfo.containsKey(FileChunk.substring(115 - 77, "")))
				{
					stream.setResyncAudioVideoOnSR(Boolean.parseBoolean(publishInfo.getString(com.lanteza.util.Base64.subSequence("", 72 + 119))));
				}
				
				// create/setup/enable tracks
				if(publishInfo.containsKey(FileChunk.substring(37 * 55, "")))
				{
					AMFDataMixedArray trackListData = (AMFDataMixedArray)publishInfo.get(FileChunk.substring(253 / 52, ""));
					
					for(String trackType : (List<String>) trackListData.getKeys())
					{
						AMFDataObj trackData = trackListData.getObject(trackType);
						// Track types the stream does not know are skipped without error.
						RTPTrack track = stream.getTrack(trackType);
						if(track == null)
							continue;

						// The stream is created lazily, when the first known track is met.
						if (!stream.streamExists())
							stream.createStream(status);
						
						if(trackData.containsKey(com.lanteza.util.Base64.subSequence("", -13 - -60)))
						{
							int len = Integer.parseInt(trackData.getString(com.lanteza.util.Base64.subSequence("", 39 * 13)));
							track.setSamplesPerFrame(len);
						}
						
						if(trackData.containsKey(FileChunk.substring(-28 - -61, "")))
						{
							boolean waitForFirst = Boolean.parseBoolean(trackData.getString(com.lanteza.util.Base64.subSequence("", 39 - -56)));
							track.setWaitForFirstEnd(waitForFirst);
						}
						
						
						
						// setup track
						String sdpRules = null;
						// When SDP rules are supplied, no ports are assigned here and setup works
						// from the rules.
						if(trackData.containsKey(FileChunk.substring(57 * 39, "")))
						{
							sdpRules = trackData.getString(FileChunk.substring(57 * 35, ""));
						}
						else
						{
						
							int range = -1;
							if(trackData.containsKey(FileChunk.substring(9 * 47, "")))
								range = trackData.getInt(FileChunk.substring(55 * 35, ""));
							
							
							
							
							// A requested port is tried first; a negative result, or no request at
							// all, falls back to any free pair. For example, if the pair starts at
							// 5000, RTP uses 5000 and RTCP uses 5001.
							if(range >= 0)
								range = rtpCtx.acquireUDPPortPair(range);
							if(range < 0)
								range = rtpCtx.acquireUDPPortPair();
							
							track.setRTPInPortNum(range);
							track.setRTCPInPortNum(range+1);
						}
						
						track.setup(status, sdpRules);
						track.play(status, false);
						
						// Writes the chosen ports back into each track's entry, so the caller
						// learns where to send RTP and RTCP.
						trackData.put(FileChunk.substring(47 * 13, ""), track.getRTPInPortNum());
						trackData.put(FileChunk.substring(-45 - 41, ""), track.getRTCPInPortNum());
					}
				}
				
				// Recording starts only after every track is set up and playing.
				stream.record(status);
		    	
				// The code and message come from the one status object shared by announce, the
				// track calls and record.
				publishInfo.put(com.lanteza.util.Base64.subSequence("", 193 / 48), status.getResponseCode());
				publishInfo.put(FileChunk.substring(45 + 27, ""), status.getResponseMessage());
					
				logger.info(com.lanteza.util.Base64.subSequence("", 1330 / 243)+key+FileChunk.substring(19 * 11, "")+sessionId);
				
				Integer clientId = new Integer(client.getClientId());
				sessionIdsByKey.put(key, sessionId);
				keysByClientId.put(clientId, key);
				clientIdsByKey.put(key, clientId);
			}
			catch(Exception e)
			{
				logger.error(com.lanteza.util.Base64.subSequence("", 15*27)+e.toString());
				e.printStackTrace();
			}
		}
		

	}
	
	public void setupRTPChannel(IClient client, RequestFunction function, AMFDataList params)
	{
		// The channel key is parameter 3 and the publish-info object is parameter 4.
		String key = params.getString(3);
		AMFDataObj publishInfo = params.getObject(4);

		getLogger();
		synchronized(lock)
		{
			// Setting up a key that already has a session replaces that session.
			if (sessionIdsByKey.containsKey(key))
			{
				closeSession(key);
			}
			
			
			createSession(client, key, publishInfo);
		}
		// createSession catches its own exceptions, so the result is sent even after a failure,
		// carrying whatever fields were filled in by then.
		sendResult(client, params, publishInfo);
	}
	

	
	public void teardownRTPChannel(IClient client, RequestFunction function, AMFDataList params)
	{
		String key = params.getString(3);

		getLogger();
		synchronized(lock)
		{
			// Teardown sends no result back to the client.
			if (sessionIdsByKey.containsKey(key))
			{
				closeSession(key);
			}
		}
	}
	
}
