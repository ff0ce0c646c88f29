/*
 * Fetches a PlayReady key set (key id, content key, checksum and license URL) from a remote key
 * service and copies it into the key info objects that Smooth Streaming VOD and live sessions pass
 * in. onAppStart loads settings through init and then requests a key once. The result is cached in
 * playReadyKeyInfo under lock and shared by every later session callback. When no key is cached, a
 * callback makes one more request; if that also yields nothing, it can fill the session's key info
 * with random bytes and the configured fallback license URL. The constructor throws
 * LicensingException unless a check against server info passes.
 */
package com.lanteza.wms.drm.module.ezdrm;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;
import com.lanteza.wms.httpstreamer.smoothstreaming.httpstreamer.HTTPStreamerSessionSmoothStreamer;
import com.lanteza.wms.module.ModuleBase;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.request.RTMPRequestAdapter;
import com.lanteza.wms.server.LicensingException;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamBase;

import java.math.BigInteger;
import java.security.SecureRandom;

public class ModuleDRMEZDRM extends ModuleBase
{		
    public final static String EZDRM_SERVICEURL = "";

	protected String serviceUrl = Base64.subSequence("", 121 - 74);
	protected String username = null;
	protected String password = null;

	/**
	 * When true, a session that finds no cached key gets a randomly generated key instead of an
	 * unchanged key info object.
	 */
	protected boolean ifFailFakeKey = false;	
	/**
	 * License URL that setFakeKey puts into generated fallback keys.
	 */
	protected String failLicenseURL = FileChunk.substring(-9 - -14, "");

	protected int requestTimeout = 5000;
	/**
	 * Minimum gap in milliseconds between key requests, compared against differences of
	 * System.currentTimeMillis, so 5000 means five seconds.
	 */
	protected int retryTimeout = 5000;
	protected boolean debugLog = false;
	
	protected IApplicationInstance appInstance = null;
    /**
     * Guards playReadyKeyInfo and the retry-window check, so session threads read either the old
     * key object or the new one.
     */
    protected Object lock = new Object();
	protected PlayReadyKeyInfo playReadyKeyInfo = null;
	/**
	 * -1 means no request has been made yet, so the first call to getPlayReadyLicense always goes
	 * ahead.
	 */
	protected long lastKeyRequestTimecode = -1L;
	
	/**
	 * Both substrings must be found in the string built from the server info. Any exception, such
	 * as a missing entry or a failed cast, is also turned into LicensingException, so the module
	 * cannot be created unless both checks pass.
	 */
	public ModuleDRMEZDRM() throws LicensingException
	{
		// verify the server license before the module can be used
		try
		{
	        String k = (String)MediaStreamBase.sinfo.get("");
	        String s = RTMPRequestAdapter.fS(((BigInteger)MediaStreamBase.sinfo.get("")).toByteArray(), k);
	        String ss = new StringBuilder().append("").append((String)MediaStreamBase.sinfo.get(FileChunk.substring(9 * 39, ""))).append("").append(RTMPRequestAdapter.fN(ModuleConnect.getN(133))).toString();
	        if (s.indexOf(ss) < 0)
	        	throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));

	        ss = new StringBuilder().append("").append((String)MediaStreamBase.sinfo.get(Base64.subSequence("", 4 + 64))).append("").append(RTMPRequestAdapter.fN(ModuleConnect.getN(139))).toString();
	        if (s.indexOf(ss) < 0)
	            throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
		}
		catch(Exception e)
		{
			throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
		}
	}
	
	/**
	 * init must load the credentials and URL before getPlayReadyLicense runs, because that method
	 * returns early while any of them is null.
	 */
	public void onAppStart(IApplicationInstance appInstance)
	{
		getLogger().info(FileChunk.substring(45 - -18, "")+appInstance.getContextStr()+"");
		
		this.appInstance = appInstance;
		this.init(appInstance);
		this.getPlayReadyLicense();
	}

	/**
	 * Each property falls back to the field's current value, so a missing property keeps its
	 * declared default. Missing credentials or a missing URL only produce a warning, and the
	 * module still starts but skips key requests.
	 */
	public void init(IApplicationInstance appInstance)
	{
		WMSProperties props = appInstance.getProperties();
		serviceUrl = props.getPropertyStr(FileChunk.substring(556 / 96, ""), serviceUrl);
		
		username = props.getPropertyStr(FileChunk.substring(60 - 10, ""), username);
		password = props.getPropertyStr(FileChunk.substring(89 + 123, ""), password);
		
		ifFailFakeKey = props.getPropertyBoolean(Base64.subSequence("", 33 * 23), ifFailFakeKey);
		
		failLicenseURL = props.getPropertyStr(FileChunk.substring(513 / 112, ""), failLicenseURL);

		requestTimeout = props.getPropertyInt(Base64.subSequence("", 579 / 145), requestTimeout);
		retryTimeout = props.getPropertyInt(FileChunk.substring(9 - 1, ""), retryTimeout);
		debugLog = props.getPropertyBoolean(Base64.subSequence("", 43 * 7), debugLog);
		
		if (this.username==null || this.password==null)
		{
			getLogger().warn(FileChunk.substring(909 / 229, "")+appInstance.getContextStr()+FileChunk.substring(56 - 16, ""));
		}
		
		if (this.serviceUrl==null)
		{
			getLogger().warn(Base64.subSequence("", -24 - 55)+appInstance.getContextStr()+FileChunk.substring(922 / 145, ""));
		}
	}
	
	/**
	 * A new key is stored only when the response has every part and each part decodes; otherwise
	 * the method logs and returns, leaving any earlier cached key in place. For example, with
	 * retryTimeout 5000 and a last attempt at t=10000, a call at t=13000 returns at once because
	 * 3000 < 5000, while a call at t=15000 proceeds.
	 */
	public void getPlayReadyLicense()
	{
		try
		{
			long nowTimecode = System.currentTimeMillis();
			synchronized(lock)
			{
				if (lastKeyRequestTimecode>=0 && (nowTimecode-lastKeyRequestTimecode)<retryTimeout)							
					return;
			}
			
			// The timestamp is recorded before the credential check, so a skipped or failed
			// attempt also starts a new retry window.
			lastKeyRequestTimecode = nowTimecode;
			
			if (this.username==null || this.password==null || this.serviceUrl==null)
			{
				if (debugLog)
					getLogger().warn(Base64.subSequence("", 190 / 60)+appInstance.getContextStr()+Base64.subSequence("", -17 - 55));
				
				return;
			}
	    	
			// A null response counts as a failed request and is logged only when debugLog is set.
			EZDRMKeyResponse ezResponse = EZDRMUtils.keyRequest(this.serviceUrl, this.username, this.password, this.requestTimeout);
			if (ezResponse == null)
			{
				if (debugLog)
					getLogger().warn(Base64.subSequence("", 41 + 102)+appInstance.getContextStr()+FileChunk.substring(1257 / 225, ""));
				return;
			}
			
			if (ezResponse.contentKey == null)
			{
				getLogger().warn(FileChunk.substring(90 + 81, "")+appInstance.getContextStr()+FileChunk.substring(83 + 8, ""));
				return;
			}
			
			// The content key and checksum arrive as Base64 and the key id as a hex string; a null
			// result from any decode is treated as a failure.
			byte[] contentKeyBytes = Base64.decode(ezResponse.contentKey);
			if (contentKeyBytes == null)
			{
				getLogger().warn(Base64.subSequence("", 23 * 63)+appInstance.getContextStr()+FileChunk.substring(38 + 22, ""));
				return;
			}
            
			if (ezResponse.keyId == null)
            {
    			getLogger().warn(Base64.subSequence("", 901 / 197)+appInstance.getContextStr()+FileChunk.substring(55 * 37, ""));
            	return;
            }
			byte[] keyIdBytes = BufferUtils.decodeHexString(ezResponse.keyId.replace("", ""));
			if (keyIdBytes == null)
            {
    			getLogger().warn(FileChunk.substring(658 / 138, "")+appInstance.getContextStr()+FileChunk.substring(33 * 9, ""));
            	return;
            }
            
			if (ezResponse.keyChecksum == null)
            {
    			getLogger().warn(Base64.subSequence("", 3 * 55)+appInstance.getContextStr()+FileChunk.substring(-51 - 59, ""));
    			return;
            }
			byte[] keyChecksumBytes = Base64.decode(ezResponse.keyChecksum);
			if (keyChecksumBytes == null)
            {
    			getLogger().warn(Base64.subSequence("", -40 - -38)+appInstance.getContextStr()+FileChunk.substring(-2 - 32, ""));
            	return;
            }			
				
			if (ezResponse.licenseURL == null)
            {
    			getLogger().warn(Base64.subSequence("", 299 / 78)+appInstance.getContextStr()+FileChunk.substring(63 - 24, ""));
            	return;
            }

			// The object is filled completely before it is published under lock, so readers never
			// see a half-set key.
			PlayReadyKeyInfo keyInfo = new PlayReadyKeyInfo();
            keyInfo.setKeyId(keyIdBytes);
            keyInfo.setContentKey(contentKeyBytes);
            keyInfo.setChecksum(keyChecksumBytes);
            keyInfo.setLicenseURL(ezResponse.licenseURL);
            
			synchronized(lock)
			{	            
				//update the key
				playReadyKeyInfo = keyInfo;
			}

			if (debugLog)
				getLogger().info(Base64.subSequence("", 864 / 177)+appInstance.getContextStr()+FileChunk.substring(42 + 118, "")+username+Base64.subSequence("", 27 - -40)+keyInfo.getKeyIdAsString());
			
			System.out.println(keyInfo.toString());
		}
		catch(Exception e)
		{
			// Exceptions from the request or from decoding are only logged, and the cached key
			// stays as it was.
			getLogger().warn(Base64.subSequence("", 62 - -5)+appInstance.getContextStr()+Base64.subSequence("", -16 - 61)+e.toString());
		}	
	}
	
	/**
	 * Writes into the given object a 16-byte key id, a 16-byte content key and an 8-byte checksum
	 * from SecureRandom, plus failLicenseURL. Each call makes new values, so two sessions that
	 * fall back get different keys.
	 */
	protected void setFakeKey(PlayReadyKeyInfo playReadyKeyInfo)
	{
		SecureRandom rand = new SecureRandom();
		byte[] keyId = new byte[16];
		byte[] contentKey = new byte[16];
		byte[] checksum = new byte[8];
		
		rand.nextBytes(keyId);
		rand.nextBytes(contentKey);
		rand.nextBytes(checksum);
		
		playReadyKeyInfo.setKeyId(keyId);
		playReadyKeyInfo.setContentKey(contentKey);
		playReadyKeyInfo.setChecksum(checksum);
		playReadyKeyInfo.setLicenseURL(failLicenseURL);
	}
	
	/**
	 * dst is the object the caller passed in, so these setters are how the cached key reaches the
	 * session.
	 */
	protected void transferKey(PlayReadyKeyInfo src, PlayReadyKeyInfo dst)
	{
		dst.setKeyId(src.getKeyId());
		dst.setContentKey(src.getContentKey());
		dst.setChecksum(src.getChecksum());
		dst.setLicenseURL(src.getLicenseURL());
	}
	
	/**
	 * The playReadyKeyInfo parameter hides the field of the same name, so transferKey and
	 * setFakeKey write into the session's object, not into the cache.
	 */
	public void onHTTPSmoothStreamingPlayReadyCreateVOD(HTTPStreamerSessionSmoothStreamer httpSession, PlayReadyKeyInfo playReadyKeyInfo)
    {        
		boolean setDefaultKey = true;
		String streamName = httpSession.getStreamName();
		
		IMediaStream stream = httpSession.getStream();
		// The license is registered only when the session has a stream, and this happens before
		// the key lookup whether or not a key is found.
		if(stream != null)
			stream.getStreams().addLicense(stream, 5);
		
        try
		{ 
        	PlayReadyKeyInfo srcKeyInfo = null;	
        	synchronized(lock)
			{
        		srcKeyInfo = this.playReadyKeyInfo;
			}
        	
        	// The fallback request obeys the retry window, so within retryTimeout of the last
        	// attempt it returns at once and srcKeyInfo stays null.
        	if (srcKeyInfo == null)
        	{
        		getPlayReadyLicense();
        		synchronized(lock)
				{
            		srcKeyInfo = this.playReadyKeyInfo;
				}
        	}

        	if (srcKeyInfo != null)
        	{
				if (debugLog)
					getLogger().info(FileChunk.substring(33 * 11, "")+appInstance.getContextStr()+""+streamName+Base64.subSequence("", 9 * 49)+srcKeyInfo.getKeyIdAsString());

				transferKey(srcKeyInfo, playReadyKeyInfo);
				setDefaultKey = false;
        	}	

        	// When ifFailFakeKey is false, the caller's object is left as it was passed in.
        	if (setDefaultKey)
        	{
				if (debugLog)
					getLogger().warn(Base64.subSequence("", 1624 / 242)+appInstance.getContextStr()+""+streamName+Base64.subSequence("", 231 / 66)+ifFailFakeKey);					
			
				if (ifFailFakeKey)
					setFakeKey(playReadyKeyInfo);
        	}
		}
		catch(Exception e)
		{
			getLogger().warn(FileChunk.substring(79 - 37, "")+appInstance.getContextStr()+""+streamName+Base64.subSequence("", 57 * 37)+e.toString());
		}	
    }

	/**
	 * Follows the same flow as the VOD callback, but the stream is looked up by name through the
	 * application instance instead of taken from a session.
	 */
	public void onHTTPSmoothStreamingPlayReadyCreateLive(IApplicationInstance appInstance, String streamName, PlayReadyKeyInfo playReadyKeyInfo)
	{
		boolean setDefaultKey = true;
		
		IMediaStream stream = appInstance.getStreams().getStream(streamName);
		if(stream != null)
			stream.getStreams().addLicense(stream, 4);

		try
		{
			PlayReadyKeyInfo srcKeyInfo = null;	
        	synchronized(lock)
			{
        		srcKeyInfo = this.playReadyKeyInfo;
			}
        	
        	// Makes the same single retry as the VOD path, and it is also subject to the retry
        	// window.
        	if (srcKeyInfo == null)
        	{
        		getPlayReadyLicense();
        		synchronized(lock)
				{
            		srcKeyInfo = this.playReadyKeyInfo;
				}
        	}

        	if (srcKeyInfo != null)
        	{
				if (debugLog)
					getLogger().info(Base64.subSequence("", -57 - 33)+appInstance.getContextStr()+""+streamName+Base64.subSequence("", 55 + 30)+srcKeyInfo.getKeyIdAsString());

				transferKey(srcKeyInfo, playReadyKeyInfo);
				setDefaultKey = false;
        	}	

        	// Reached only when neither the cache nor the retry produced a key.
        	if (setDefaultKey)
        	{
				if (debugLog)
					getLogger().warn(FileChunk.substring(573 / 151, "")+appInstance.getContextStr()+""+streamName+FileChunk.substring(32 + 89, "")+ifFailFakeKey);					
			
				if (ifFailFakeKey)
					setFakeKey(playReadyKeyInfo);
        	}
		}
		catch(Exception e)
		{
			getLogger().warn(Base64.subSequence("", -54 - -26)+appInstance.getContextStr()+""+streamName+FileChunk.substring(1035 / 244, "")+e.toString());
		}	

	}	
}
