/*
 * Serves HLS (Cupertino) encryption keys for VOD and live streams from an external key server. On
 * application start it reads its settings, picks a stream-to-resource mapper, initializes a key
 * prefetch cache and starts a pinger thread that checks server health and trims the cache. The
 * streaming layer calls the two key callbacks in numbered steps. Step 1 can ask the server to
 * create keys, VOD step 2 records a key URL and a placeholder key, and step 3 fetches the real key
 * bytes through the cache and prefetches the next rotation position. A shared lock guards the
 * server state and the per-key done flags.
 */
package com.lanteza.wms.drm.module.verimatrix;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.IHTTPStreamerCupertinoIndex;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerAdapterCupertinoStreamer;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerSessionCupertino;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertino;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncInfo;
import com.lanteza.wms.module.ModuleBase;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.request.RTMPRequestAdapter;
import com.lanteza.wms.server.LicensingException;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;

import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

public class ModuleDRMVerimatrix extends ModuleBase 
	{	
    public static final String SESSIONPROPNAME = "";
    public static final String KEYPROPNAME = "";

    public static final String VTYPE_LIVE = "";
    public static final String VTYPE_VOD = "";
	   
	/**
	 * Length in bytes of every key written into CupertinoEncInfo, including placeholders and fake
	 * keys; 16 bytes is the AES-128 key size HLS uses.
	 */
	public static final int CUPERTINO_KEYLENGTH = 16;
	
	protected boolean debugLog = false;	
	protected boolean useBackdoorURL = false;	

	/**
	 * The defaults below are replaced by loadConfiguration when the matching application property
	 * is set.
	 */
	protected String serverIpAddress = null;
	protected int serverPort = 12684;
	protected boolean serverSecure = false;
	/**
	 * When true, a failed key lookup still gives the player a random key and failLicenseURL
	 * instead of leaving the chunk without one.
	 */
	protected boolean ifFailFakeKey = false;
	protected String failLicenseURL = FileChunk.substring(124 - 91, "");
	protected int requestTimeout = 5000;
	protected int pingTimeout = 4000;
	protected int pingInterval = 4000;
	/**
	 * Rotation period used when a mapped resource reports a negative rotateInterval; 0 disables
	 * rotation. It also sets the prefetch cache trim timeout.
	 */
	protected int keyRotateInterval = 0;
	/**
	 * Position count used when a mapped resource reports a negative positionCount; key positions
	 * are always reduced modulo the resource's count.
	 */
	protected int defaultPositionCount = 1;
	/**
	 * When true, VOD picks the key position from the player's session id rather than from the
	 * chunk number.
	 */
	protected boolean vodPerSessionKeys = false;
	protected boolean callCreate = false;
	
	protected String streamToResourceMapperPath = FileChunk.substring(86 + 15, "");
	protected String cupertinoLiveStreamPacketizer = Base64.subSequence("", 636 / 108);

	
	// internal 
	
	protected IApplicationInstance appInstance = null;
    /**
     * Exists only while the module runs with pingInterval > 0; it is null otherwise and after
     * stopPinger.
     */
    protected VerimatrixPinger pinger = null;
    /**
     * Every key lookup and prefetch goes through this cache, which can only be used after init in
     * loadConfiguration.
     */
    protected VerimatrixPreFetchRunner preFetchCache = new VerimatrixPreFetchRunner();
    /**
     * Result of the last successful ping; starts true, so the server counts as available before
     * the first ping completes.
     */
    protected boolean serverAvailable = true;
    /**
     * Guards serverIpAddress, serverAvailable, VerimatrixKey.done and the key-byte writes in VOD
     * step 3.
     */
    protected Object lock = new Object();
    protected IVerimatrixStreamToResourceMapper streamToResourceMapper = null;
		
    /**
     * Replaced in loadConfiguration by the live packetizer's and VOD streamer's targets, and used
     * as divisors in fillInResource.
     */
    protected int liveChunkDurationTarget = 10000;
    protected int vodChunkDurationTarget = 10000;

    /**
     * Null until loadConfiguration runs; the fake-key paths lock on it because several streaming
     * threads share it.
     */
    protected java.util.Random rnd = null;
    
	/**
	 * Handle stored in CupertinoEncInfo at VOD step 2 that tells step 3 which key to fetch. done
	 * is read and written under lock once the key bytes are stored.
	 */
	class VerimatrixKey
	{
		boolean done = false;
		long resourceId = -1;
		long position = 0;
		String sessionId = null;
	}
	
	/**
	 * State per VOD index or per live packetizer. key holds the location base from VOD step 1;
	 * needsKey starts true so the first pass always issues a key; keyDelivered records that a real
	 * key has gone out.
	 */
	class VerimatrixSession
	{
		String key = null;
		String sessionId = null;
		boolean needsKey = true;
		boolean keyDelivered = false;
	}
	
    /**
     * Checks the server's license information at construction, and turns any failure or exception
     * into LicensingException so the module is never built without passing.
     */
    public ModuleDRMVerimatrix() throws LicensingException
    {
    	try
    	{
    		String license = (String)MediaStreamBase.sinfo.get("");
    		String verText = RTMPRequestAdapter.fS(((BigInteger)MediaStreamBase.sinfo.get("")).toByteArray(), license);
    		if (verText.indexOf("" + (String)MediaStreamBase.sinfo.get(Base64.subSequence("", 823 / 213)) + "" + RTMPRequestAdapter.fN(ModuleConnect.getN(133))) < 0)
    			throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
    		else if (verText.indexOf("" + (String)MediaStreamBase.sinfo.get(Base64.subSequence("", 50 + 58)) + "" + RTMPRequestAdapter.fN(ModuleConnect.getN(139))) < 0)
    			throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));

    	}
    	catch(Exception e)
    	{
    		throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
    	}
    }
    
    /**
     * Configuration must load before the pinger starts, because startPinger reads pingInterval and
     * ping reads the server address.
     */
    public void onAppStart(IApplicationInstance appInstance)
    {
    	getLogger().info(Base64.subSequence("", 93 - 7) + appInstance.getContextStr() + "");
    	this.appInstance = appInstance;
    	loadConfiguration();
		startPinger();
    }
    
    /**
     * Deactivates the prefetch cache before stopping the pinger, so the last pings cannot feed new
     * work into a running cache.
     */
    public void onAppStop(IApplicationInstance appInstance)
    {
    	getLogger().info(Base64.subSequence("", 55 * 43) + appInstance.getContextStr() + "");
    	this.preFetchCache.deactivate();
    	stopPinger();
    }

    public void onHTTPCupertinoEncryptionKeyVODChunk(HTTPStreamerSessionCupertino cupertinoStreamer, IHTTPStreamerCupertinoIndex httpIndex, CupertinoEncInfo cupertinoEncInfo, long chunkNumber, int keyStep)
    {
		// The session lives in the index properties, so every request for the same VOD index
		// shares one session id and one key state; the license is registered only when the session
		// is first created.
		VerimatrixSession session = (VerimatrixSession)httpIndex.getProperties().get(Base64.subSequence("", 17 + 91));
		if (session == null)
		{
			session = new VerimatrixSession();
			session.sessionId = FileChunk.substring(19 - -42, "");
			httpIndex.getProperties().put(FileChunk.substring(1430 / 234, ""), session);
			IMediaStream stream = cupertinoStreamer.getStream();
			if (stream != null)
				stream.getStreams().addLicense(stream, 7);
		}

		VerimatrixResourceToStream resourceToStream = streamToResource(httpIndex.getStreamName(), cupertinoStreamer);
		String streamName = cupertinoStreamer.getStreamName();
		
		switch(keyStep)
		{
			// Step 1: optionally creates the key file on the server, then looks up position 0 only
			// to learn the location base that step 2 turns into per-chunk URLs.
			case 1:
			{
				if (resourceToStream != null)
				{
			      	if (callCreate)
			      	{
						if (debugLog)
							getLogger().info(Base64.subSequence("", 52 - 51) + appInstance.getContextStr() + "" + streamName + "" + chunkNumber + FileChunk.substring(117 + 122, "") + ((VerimatrixResource)resourceToStream).position + FileChunk.substring(871 / 208, "") + resourceToStream.positionCount + Base64.subSequence("", 1143 / 198) + session.sessionId);
		
						createKey(((VerimatrixResource)resourceToStream).position, resourceToStream.positionCount, session.sessionId);
	      			}
					
					long keyPosition = 0;
					// A null result leaves session.key null, which sends step 2 to its failure
					// branch.
					VerimatrixResource verimatrixResource = getKey(((VerimatrixResource)resourceToStream).position, keyPosition, session.sessionId);
					if (verimatrixResource != null)
					{
			    		session.key = verimatrixResource.locationBase;
			    		getLogger().info(FileChunk.substring(-49 - 44, "") + appInstance.getContextStr() + "" + streamName + Base64.subSequence("", 2 + 8) + verimatrixResource.locationBase);
					}
					else
						getLogger().warn(FileChunk.substring(64 - 4, "") + appInstance.getContextStr() + "" + streamName + Base64.subSequence("", 49 * 59) + keyPosition + Base64.subSequence("", 455 / 105));
				}
				else
					getLogger().warn(Base64.subSequence("", 792 / 116) + appInstance.getContextStr() + "" + streamName + Base64.subSequence("", 25 * 61));
				break;
			}
			case 2:
			{
				// Store the key URL and a placeholder key in cupertinoEncInfo.
				// The real key bytes are filled in when the key is delivered.
				
				if (resourceToStream != null && session.key != null)
				{
					long keyPosition = 0;
					boolean needsKey = false;
					// Per-session mode spreads players across positions instead of rotating them
					// over time.
					if (vodPerSessionKeys)
					{
						needsKey = session.needsKey;
						int sessionInt = 0;
						try
						{
							// A non-numeric session id leaves sessionInt at 0, which gives
							// position 0. For example, session "13" with positionCount 4 gives
							// position 1.
							sessionInt = Integer.parseInt(cupertinoStreamer.getSessionId());
						}
						catch(Exception e)
						{
						}
						keyPosition = sessionInt % resourceToStream.positionCount;
					}
					else
					{
						// Example: rotateInterval 60000 and vodChunkDurationTarget 10000 give
						// vodChunks 6. Chunk 7 then needs a key because (7-1)%6 is 0, and its
						// position is (6/6)%4 = 1 when positionCount is 4.
						if (resourceToStream.rotateInterval > 0)
						{
							needsKey = ((chunkNumber - 1) % resourceToStream.vodChunks) == 0 || session.needsKey;
							keyPosition = (((chunkNumber - 1) / resourceToStream.vodChunks) % resourceToStream.positionCount);
						}
						else
							needsKey = session.needsKey;
					}
					// When no key is needed the encInfo is left untouched, so the chunk keeps
					// using the key already issued.
					if(needsKey)
					{
						// Placeholder bytes only; step 3 replaces them with the server's key
						// bytes.
						byte[] encKey = new byte[CUPERTINO_KEYLENGTH];
						// The URL carries the location base, resource position, session id and key
						// position, so every distinct key gets its own URL.
						String uri = session.key + Base64.subSequence("", 57 + 32) + ((VerimatrixResource)resourceToStream).position + FileChunk.substring(928 / 196, "") + session.sessionId + Base64.subSequence("", 539 / 135) + keyPosition;
						VerimatrixKey vkey = new VerimatrixKey();
						vkey.done = false;
						vkey.resourceId = ((VerimatrixResource)resourceToStream).position;
						vkey.sessionId = session.sessionId;
						vkey.position = keyPosition;
						cupertinoEncInfo.setEncUrl(uri);
						cupertinoEncInfo.setEncKeyBytes(encKey);
						// Step 3 finds this handle again through the encInfo properties to know
						// what to fetch.
						cupertinoEncInfo.getProperties().setProperty(FileChunk.substring(17 * 63, ""), vkey);
						session.needsKey = false;
						session.keyDelivered = true;
						if (debugLog)
							getLogger().info(Base64.subSequence("", 39 * 57) + appInstance.getContextStr() + "" + streamName + "" + chunkNumber + FileChunk.substring(801 / 172, "") + ((VerimatrixResource)resourceToStream).position + Base64.subSequence("", 39 * 7) + keyPosition + FileChunk.substring(53 * 43, "") + uri);
					}
				}
				else
				{
					// Reached when no resource is mapped or step 1 found no location base.
					getLogger().warn(Base64.subSequence("", 50 - 3) + appInstance.getContextStr() + "" + streamName + FileChunk.substring(37 * 5, ""));
					if (ifFailFakeKey)
					{
						byte[] encKey = new byte[CUPERTINO_KEYLENGTH];
						synchronized(rnd)
						{
							rnd.nextBytes(encKey);
						}
						cupertinoEncInfo.setEncUrl(failLicenseURL);
						cupertinoEncInfo.setEncKeyBytes(encKey);
						getLogger().warn(Base64.subSequence("", 43 * 11) + appInstance.getContextStr() + "" + streamName + "" + chunkNumber + FileChunk.substring(892 / 134, "") + failLicenseURL);
					}
				}
				break;
			}
			case 3:
			{
				// Lookup the key this player needs using the opaque ID stored in cupertinoEncInfo.
				// Store the actual bytes of that key in cupertinoEncInfo to be sent to the player
				if (resourceToStream != null)
	      		{
		      		// This is null when step 2 issued no key for this encInfo, and then step 3
		      		// does nothing.
		      		VerimatrixKey vkey = (VerimatrixKey)cupertinoEncInfo.getProperties().getProperty(FileChunk.substring(915 / 147, ""));
		      		if (vkey != null)
		      		{
		      			boolean ifNeededDone = false;
		      			// done is read under lock so that a key already stored by another thread
		      			// is not fetched again.
		      			synchronized(lock)
		      			{
		      				ifNeededDone = vkey.done;
		      			}
		      			if (!ifNeededDone)
		      			{
							boolean ifDone = false;
							VerimatrixResource verimatrixResource = getKey(vkey.resourceId, vkey.position, vkey.sessionId);
							if (verimatrixResource == null)
								getLogger().warn(FileChunk.substring(56 + 18, "") + appInstance.getContextStr() + "" + streamName + "" + chunkNumber + FileChunk.substring(-14 + 112, "") + vkey.position + FileChunk.substring(5 * 15, ""));
							else if (verimatrixResource.key == null)
							{
								getLogger().warn(Base64.subSequence("", 33 * 43) + appInstance.getContextStr() + "" + streamName + "" + chunkNumber + FileChunk.substring(-57 - 15, "") + vkey.position + Base64.subSequence("", 47 * 41));
							}
							else
							{
								// The bytes and done are set together under the lock, so any
								// thread that sees done as true also sees the stored bytes.
								synchronized(lock)
								{
									cupertinoEncInfo.setEncKeyBytes(verimatrixResource.key);
									vkey.done = true;
								}
								ifDone = true;
								if (debugLog)
									getLogger().info(FileChunk.substring(14 + 15, "") + appInstance.getContextStr() + "" + streamName + "" + chunkNumber + Base64.subSequence("", 9 * 37) + vkey.resourceId + Base64.subSequence("", 8 - -8) + vkey.position + Base64.subSequence("", 3 * 27) + BufferUtils.encodeHexString(verimatrixResource.key));
								
								// Prefetches the next position and wraps to the start: position 3
								// of 4 goes to 0.
								if (resourceToStream.rotateInterval > 0)
								{
									long newKeyPosition = vkey.position + 1;
									newKeyPosition = newKeyPosition % resourceToStream.positionCount;
			      					preFetchKey(((VerimatrixResource)resourceToStream).position, newKeyPosition, session.sessionId);
								}
							}
							
							// Without a fake key, done stays false, so a later step-3 call for the
							// same encInfo tries the lookup again.
							if (!ifDone)
							{
								if (ifFailFakeKey)
								{
									byte[] encKey = new byte[CUPERTINO_KEYLENGTH];
									synchronized(rnd)
									{
										rnd.nextBytes(encKey);
									}
									synchronized(lock)
									{
										cupertinoEncInfo.setEncUrl(failLicenseURL);
										cupertinoEncInfo.setEncKeyBytes(encKey);
										vkey.done = true;
									}
									getLogger().warn(FileChunk.substring(39 * 57, "") + appInstance.getContextStr() + "" + streamName + "" + chunkNumber + FileChunk.substring(63 * 9, "") + failLicenseURL);
								}
							}
		      			}
		      		}
	      		}
				break;
			}
		}
    }
    
    /**
     * The live session is stored on the packetizer, so every viewer of the stream shares it. Live
     * has no step 2: step 3 sets the URL and the key bytes together.
     */
    public void onHTTPCupertinoEncryptionKeyLiveChunk(ILiveStreamPacketizer liveStreamPacketizer, String streamName, CupertinoEncInfo cupertinoEncInfo, long chunkNumber, int keyStep)
    {
		VerimatrixSession session = (VerimatrixSession)liveStreamPacketizer.getProperties().get(Base64.subSequence("", -7 - -33));
		if (session == null)
		{
			session = new VerimatrixSession();
			session.sessionId = FileChunk.substring(91 + 70, "");
			liveStreamPacketizer.getProperties().put(Base64.subSequence("", 3 * 53), session);
			appInstance.getStreams().addLicense(liveStreamPacketizer, 6);
		}
		
		VerimatrixResourceToStream resourceToStream = streamToResource(streamName, liveStreamPacketizer);
		
		switch(keyStep)
		{
			case 1:
			{
				if (resourceToStream != null)
	      		{
			      	if (callCreate)
			      	{
						if (debugLog)
							getLogger().info(Base64.subSequence("", 571 / 113) + appInstance.getContextStr() + "" + streamName + "" + chunkNumber + FileChunk.substring(12 - 31, "") + ((VerimatrixResource)resourceToStream).position + Base64.subSequence("", 77 + 52) + resourceToStream.positionCount + FileChunk.substring(1693 / 242, "") + session.sessionId);
			      		
			      		createKey(((VerimatrixResource)resourceToStream).position, resourceToStream.positionCount, session.sessionId);
	      			}
	      		}
				else
	      			getLogger().warn(Base64.subSequence("", -64 - 6) + appInstance.getContextStr() + "" + streamName + Base64.subSequence("", -49 - 42));
				break;
			}
			case 3:
			{
				// Lookup the key this player needs using the opaque ID stored in cupertinoEncInfo.
				// Store the actual bytes of that key in cupertinoEncInfo to be sent to the player
				boolean ifDone = false;
				if (resourceToStream != null)
	      		{
					// This is simple for live. Just get the current key ID and set the value.
					boolean needsKey = false;
					// Example: rotateInterval 30000 and liveChunkDurationTarget 10000 give
					// liveChunks 3. Chunk 4 needs a key because (4-1)%3 is 0, and its position is
					// (3/3)%positionCount.
					if (resourceToStream.rotateInterval > 0)
						needsKey = ((chunkNumber - 1) % resourceToStream.liveChunks) == 0 || session.needsKey;
					else
						needsKey = session.needsKey;

					if (needsKey)
					{
						long keyPosition = 0;
						if (resourceToStream.rotateInterval > 0)
							keyPosition = (((chunkNumber - 1) / resourceToStream.liveChunks) % resourceToStream.positionCount);
						VerimatrixResource verimatrixResource = getKey(((VerimatrixResource)resourceToStream).position, keyPosition, session.sessionId);
			    		if (verimatrixResource == null)
			    		{
			    			getLogger().warn(FileChunk.substring(37 * 41, "") + appInstance.getContextStr() + "" + streamName + "" + chunkNumber + FileChunk.substring(53 * 29, "") + keyPosition + FileChunk.substring(149 / 42, ""));
			    			// Setting needsKey makes the next chunk try again even in the middle
			    			// of a rotation period.
			    			session.needsKey = true;
			    		}
			    		else if (verimatrixResource.location == null || verimatrixResource.key == null)
			    		{
			    			getLogger().warn(FileChunk.substring(770 / 124, "") + appInstance.getContextStr() + "" + streamName + "" + chunkNumber + Base64.subSequence("", 63 * 23) + keyPosition + FileChunk.substring(97 + 94, "") + verimatrixResource.location + "" + verimatrixResource.key);
			    			session.needsKey = true;
			    		}
			    		else
			    		{
			    			cupertinoEncInfo.setEncUrl(verimatrixResource.location);
			    			cupertinoEncInfo.setEncKeyBytes(verimatrixResource.key);
			    			session.needsKey = false;
							session.keyDelivered = true;
			    			ifDone = true;
				    		if (resourceToStream.rotateInterval > 0)
							{
								long newKeyPosition = keyPosition + 1;
								newKeyPosition = newKeyPosition % resourceToStream.positionCount;
			      				preFetchKey(((VerimatrixResource)resourceToStream).position, newKeyPosition, session.sessionId);
							}
			    			if (debugLog)
								getLogger().info(FileChunk.substring(-19 - 1, "") + appInstance.getContextStr() + "" + streamName + "" + chunkNumber + FileChunk.substring(12 - -62, "") + ((VerimatrixResource)resourceToStream).position + FileChunk.substring(28 - 20, "") + keyPosition + Base64.subSequence("", 42 + 24) + verimatrixResource.location + FileChunk.substring(-24 - -11, "") + BufferUtils.encodeHexString(verimatrixResource.key));
			    		}
					}
		      	}
				// A fake key goes out only if this live session has never delivered a real one;
				// after that, failed lookups leave the encInfo as it is.
				if (!ifDone && !session.keyDelivered)
				{
					if (ifFailFakeKey)
					{
						byte[] encKey = new byte[CUPERTINO_KEYLENGTH];
						synchronized(rnd)
						{
							rnd.nextBytes(encKey);
						}
						cupertinoEncInfo.setEncUrl(failLicenseURL);
						cupertinoEncInfo.setEncKeyBytes(encKey);
						getLogger().warn(FileChunk.substring(-66 - -13, "") + appInstance.getContextStr() + "" + streamName + "" + chunkNumber + Base64.subSequence("", -35 - 14) + failLicenseURL);
					}
				}
				break;
			}
		}
    }
    
	/**
	 * The server address is read under lock because the pinger thread reads it too.
	 */
	private final boolean hasServerAddress()
    {
    	boolean rc = false;
    	synchronized(lock)
    	{
    		rc = serverIpAddress != null;
    	}
    	return rc;
    }

	/**
	 * The server counts as available only when an address is configured and the last ping returned
	 * a 2xx status.
	 */
	public boolean isServerAvailable()
    {
    	boolean rc = false;
    	synchronized(lock)
    	{
    		rc = serverIpAddress != null && serverAvailable;
    	}
    	return rc;
    }
    
	/**
	 * Each property falls back to the field's current value when it is not set, so the defaults
	 * above stay in force.
	 */
	private final void loadConfiguration()
	{
		// Fake keys must not be predictable, so a secure generator is used.
		rnd = new SecureRandom();

		WMSProperties props = appInstance.getProperties();
		
		serverIpAddress = props.getPropertyStr(Base64.subSequence("", 37 * 15), serverIpAddress);
		serverPort = props.getPropertyInt(Base64.subSequence("", 10 + 120), serverPort);
		serverSecure = props.getPropertyBoolean(FileChunk.substring(1610 / 235, ""), serverSecure);
		if (serverIpAddress == null)
			getLogger().warn(FileChunk.substring(55 - 14, "") + appInstance.getContextStr() + Base64.subSequence("", 1213 / 191));
		requestTimeout = props.getPropertyInt(FileChunk.substring(807 / 135, ""), requestTimeout);
		pingTimeout = props.getPropertyInt(FileChunk.substring(15 * 31, ""), pingTimeout);
		pingInterval = props.getPropertyInt(FileChunk.substring(433 / 102, ""), pingInterval);

		ifFailFakeKey = props.getPropertyBoolean(FileChunk.substring(695 / 168, ""), ifFailFakeKey);
		failLicenseURL = props.getPropertyStr(Base64.subSequence("", 51 * 41), failLicenseURL);
		
		callCreate = props.getPropertyBoolean(FileChunk.substring(973 / 144, ""), callCreate);
		keyRotateInterval = props.getPropertyInt(FileChunk.substring(105 + 121, ""), keyRotateInterval);
		defaultPositionCount = props.getPropertyInt(FileChunk.substring(38 + 26, ""), defaultPositionCount);
		vodPerSessionKeys = props.getPropertyBoolean(Base64.subSequence("", 47 - -51), vodPerSessionKeys);
		cupertinoLiveStreamPacketizer = props.getPropertyStr(FileChunk.substring(208 / 46, ""), cupertinoLiveStreamPacketizer);

		// These chunk targets divide the rotation interval in fillInResource, so they must be
		// loaded before any stream is mapped.
		liveChunkDurationTarget = LiveStreamPacketizerCupertino.getChunkDurationTarget(appInstance, cupertinoLiveStreamPacketizer);
		vodChunkDurationTarget = HTTPStreamerAdapterCupertinoStreamer.getChunkDurationTarget(appInstance);

		debugLog = props.getPropertyBoolean(Base64.subSequence("", 110 - 82), debugLog);	

		useBackdoorURL = props.getPropertyBoolean(FileChunk.substring(648 / 101, ""), useBackdoorURL);	

		// These static flags can only be switched on here; a false property leaves their current
		// values as they are.
		if (debugLog)
			VerimatrixUtils.debugLog = debugLog;

		if (useBackdoorURL)
			VerimatrixUtils.useBackdoorURL = useBackdoorURL;

		// A mapper named in the properties is loaded by reflection. Any failure is logged, and the
		// default mapper below takes over.
		String streamToResourceMapperClassName = props.getPropertyStr(Base64.subSequence("", 403 / 102), null);
		if (streamToResourceMapperClassName != null)
		{
			try
			{
				Class streamToResourceMapperClass = Class.forName(streamToResourceMapperClassName);
				if (streamToResourceMapperClass != null)
				{
					this.streamToResourceMapper = (IVerimatrixStreamToResourceMapper)streamToResourceMapperClass.newInstance();
				}
				else
					getLogger().warn(Base64.subSequence("", 1313 / 189) + appInstance.getContextStr() + FileChunk.substring(29 * 45, "") + streamToResourceMapperClassName);
			}
			catch (Exception e) 
			{
				getLogger().error(FileChunk.substring(63 * 57, "") + appInstance.getContextStr() + Base64.subSequence("", -24 + 57) + e.toString());
			}
		}

		if (this.streamToResourceMapper == null)
		{
			VerimatrixStreamToResourceMapper streamToResourceMapper = new VerimatrixStreamToResourceMapper();
			// The map path can contain variables for the vhost name, vhost home, application name
			// and instance name, which are expanded before the mapper gets the path.
			this.streamToResourceMapperPath = props.getPropertyStr(Base64.subSequence("", 1039 / 157), this.streamToResourceMapperPath);
			
			Map<String,String> varMap = new HashMap<String,String>();
			varMap.put(FileChunk.substring(8 - -27, ""), appInstance.getVHost().getName());
			varMap.put(FileChunk.substring(980 / 174, ""), appInstance.getVHost().getHomePath());
			varMap.put(FileChunk.substring(1 + 67, ""), appInstance.getApplication().getName());
			varMap.put(FileChunk.substring(7 + 115, ""), appInstance.getName());
			this.streamToResourceMapperPath = SystemUtils.expandEnvironmentVariables(this.streamToResourceMapperPath, varMap);
			streamToResourceMapper.setMapPath(this.streamToResourceMapperPath);
			this.streamToResourceMapper = streamToResourceMapper;
		}

		this.preFetchCache.init(appInstance.getVHost().getHandlerThreadPool(), this);
		// Example: keyRotateInterval 60000 gives a trim timeout of 90000; with rotation off the
		// timeout is 0.
		this.preFetchCache.setTrimTimeout((keyRotateInterval * 3)/2);
		// Whichever mapper was chosen is initialized with the application instance.
		if (this.streamToResourceMapper != null)
			this.streamToResourceMapper.init(appInstance);
	}
	
    /**
     * A pingInterval of 0 or less turns off pinging, so serverAvailable keeps its last value; the
     * thread is a daemon so it never holds the JVM open.
     */
    public void startPinger()
    {
		if (this.pingInterval > 0)
		{
			this.pinger = new VerimatrixPinger();
			this.pinger.setName(Base64.subSequence("", 39 + 62));
			this.pinger.setDaemon(true);
			this.pinger.setModule(this);
			this.pinger.setInterval(this.pingInterval);
			this.pinger.start();
		}
    }
    
    /**
     * Safe to call when no pinger is running; the reference is always cleared.
     */
    public void stopPinger()
    {
		if (this.pinger != null)
			this.pinger.doStop();
    	this.pinger = null;
    }
  
	/**
	 * Called by the pinger on each interval.
	 */
	public void ping()
	{
        if (hasServerAddress())
        {
        	try
        	{
	        	VerimatrixKeyResponse verimatrixKeyResponse = VerimatrixUtils.vermatrixPingServer(serverIpAddress, serverPort, pingTimeout, serverSecure);
	        	synchronized(lock)
	        	{
	        		// Status 204 marks the server available, while 302 or 500 marks it
	        		// unavailable; an exception leaves the previous value in place.
	        		serverAvailable = verimatrixKeyResponse.code >= 200 && verimatrixKeyResponse.code < 300;
	        	}
        	}
        	catch (Exception e) {}
        }
        try
        {
        	// The cache is trimmed on every ping, even without a configured server address.
        	this.preFetchCache.trim();
        }
        catch (Exception e) {}
	}
	
    /**
     * Asks the server to create positionCount keys for the resource and session, and returns null
     * on any exception; the callback callers ignore the result.
     */
    public VerimatrixKeyResponse createKey(long resourceId, long positionCount, String sessionId)
    {
    	VerimatrixKeyResponse verimatrixKeyResponse = null;
    	try
    	{
    		verimatrixKeyResponse = VerimatrixUtils.vermatrixKeyFileCreate(serverIpAddress, serverPort, pingTimeout, serverSecure, resourceId, sessionId, positionCount);
    	}
    	catch(Exception e) {}
		return verimatrixKeyResponse;
    }
	
	public void preFetchKey(long resourceId, long position, String sessionId)
	{
		this.preFetchCache.preFetchKey(resourceId, position, sessionId);
	}
	
	/**
	 * Returns the cache's result, which is null when no key could be obtained for that resource,
	 * position and session.
	 */
	public VerimatrixResource getKey(long resourceId, long position, String sessionId)
	{
		VerimatrixResource verimatrixResource = this.preFetchCache.getKey(resourceId, position, sessionId);
		return verimatrixResource;
	}
	
	/**
	 * Maps a VOD stream to its resource. Null means the stream is unmapped, and the callbacks then
	 * log and skip key work.
	 */
	public VerimatrixResourceToStream streamToResource(String streamName, HTTPStreamerSessionCupertino cupertinoStreamer)
    {
		VerimatrixResourceToStream verimatrixResourceToStream = null;
		verimatrixResourceToStream = this.streamToResourceMapper.streamToResource(streamName, cupertinoStreamer);
		if (verimatrixResourceToStream != null)
			fillInResource(verimatrixResourceToStream);
    	return verimatrixResourceToStream;
    }
	
	public VerimatrixResourceToStream streamToResource(String streamName, ILiveStreamPacketizer liveStreamPacketizer)
    {
		VerimatrixResourceToStream verimatrixResourceToStream = null;
		verimatrixResourceToStream = this.streamToResourceMapper.streamToResource(streamName, liveStreamPacketizer);
		if (verimatrixResourceToStream != null)
			fillInResource(verimatrixResourceToStream);
    	return verimatrixResourceToStream;
	}
	
	/**
	 * Fills in defaults and derives rotation in chunks. Negative positionCount and rotateInterval
	 * mean the module defaults apply.
	 */
	public void fillInResource(VerimatrixResourceToStream verimatrixResourceToStream)
	{
		if (verimatrixResourceToStream.positionCount < 0)
			verimatrixResourceToStream.positionCount = defaultPositionCount;
		if (verimatrixResourceToStream.rotateInterval < 0)
			verimatrixResourceToStream.rotateInterval = keyRotateInterval;
		// Both counts are reset on every call, so they stay 0 whenever rotation is off.
		verimatrixResourceToStream.liveChunks = 0;
		verimatrixResourceToStream.vodChunks = 0;
		if (verimatrixResourceToStream.rotateInterval > 0)
		{
			// Example: rotateInterval 5000 with a 10000 target gives 0, which is raised to 1 so
			// the modulo in the callbacks never divides by zero.
			verimatrixResourceToStream.liveChunks = verimatrixResourceToStream.rotateInterval / liveChunkDurationTarget;
			if (verimatrixResourceToStream.liveChunks <= 0)
				verimatrixResourceToStream.liveChunks = 1;
			verimatrixResourceToStream.vodChunks = verimatrixResourceToStream.rotateInterval / vodChunkDurationTarget;
			if (verimatrixResourceToStream.vodChunks <= 0)
				verimatrixResourceToStream.vodChunks = 1;
		}
	}
}
