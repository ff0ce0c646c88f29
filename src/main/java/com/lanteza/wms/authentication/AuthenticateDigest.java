/*
 * Verifies challenge-response credentials for RTSP and HTTP requests by parsing name=value
 * parameters from a request header, recomputing the expected response with MD5DigestUtils from the
 * provider's stored password and comparing it with the client's value. RTSP failures get a 401
 * whose challenge nonce is kept in one instance field, and an RTSP success is remembered for later
 * calls. HTTP challenges instead register each new nonce in a session map, and a response is
 * accepted only for a known nonce with a rising nonce count. HTTP calls also periodically queue
 * this instance on the vhost thread pool to drop idle sessions. An init method must run first.
 */
package com.lanteza.wms.authentication;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.HTTPUtils;
import com.lanteza.util.MD5DigestUtils;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.authentication.file.AuthenticationPasswordFile;
import com.lanteza.wms.authentication.file.AuthenticationPasswordFiles;
import com.lanteza.wms.http.IHTTPRequest;
import com.lanteza.wms.http.IHTTPResponse;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPRequestStatus;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtsp.RTSPRequestMessage;
import com.lanteza.wms.rtsp.RTSPResponseMessage;
import com.lanteza.wms.rtsp.RTSPResponseMessages;
import com.lanteza.wms.rtsp.RTSPStatics;
import com.lanteza.wms.util.AuthenticationUtils;
import com.lanteza.wms.vhost.IVHost;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AuthenticateDigest implements IAuthenticate, IAuthenticateRTSP, IAuthenticateHTTPProvider, Runnable
{
	public static final int HTTPPROVIDERTIMEOUT = 600000;	// timeout after 10 minutes
	public static final int TRIMTIME = 5000;				// trim time = every 5 seconds
	public static final String NOUNCEKEY = "";
	
	private AuthenticationItem authenticationItem = null;
	/**
	 * Set only by a successful RTSP check and read only by authenticateRTSP; HTTP success never
	 * sets it.
	 */
	private boolean authenticated = false;
	private String realm = null;
	private File passwordFile = null;
	/**
	 * Latest RTSP challenge nonce; each RTSP challenge replaces it, so only an answer to the most
	 * recent challenge can match.
	 */
	private String nonce = null;
	/**
	 * Keyed by the nonce issued in each HTTP challenge; every read and write is synchronized on
	 * the map itself.
	 */
	private Map<String, HTTPProviderSessions> httpSessions = new HashMap<String, HTTPProviderSessions>();
	/**
	 * -1 until the first HTTP call, then the time of the last trim scheduling.
	 */
	private long lastTrimTime = -1;
	/**
	 * Only the application-level init sets this, so after the vhost-level init only the password
	 * file is used.
	 */
	private String providerClassName = null;
	
	// HTTPProvider Session
	class HTTPProviderSessions
	{
		/**
		 * State for one issued HTTP nonce: the last use time for expiry, the client's last cnonce
		 * and the highest nonce count accepted so far.
		 */
		long lastTouchTime = -1;
		String nonce = NOUNCEKEY;
		String cnonce = NOUNCEKEY;
		long nonceCount = 0;
		
		public HTTPProviderSessions(String nonce)
		{
			this.nonce = nonce;
			// Touching here starts the session's timeout from its creation.
			touch();
		}

		public void setCNonce(String cnonce)
		{
			this.cnonce = cnonce;
		}

		// takes the request's nonce count (hex) only when it is above the last one taken for this nonce
		public synchronized boolean nextNonceCount(String nonceCountStr)
		{
			try
			{
				// Parsed as hex, e.g. "0000000a" is 10: if the last accepted count was 9 it is
				// taken and stored, a repeat of 10 then fails, and a non-hex or null value throws
				// and yields false.
				long count = Long.parseLong(nonceCountStr, 16);
				if (count > nonceCount)
				{
					nonceCount = count;
					return true;
				}
			}
			catch (Exception e)
			{
			}
			return false;
		}

		public void touch()
		{
			lastTouchTime = System.currentTimeMillis();
		}
		
		public boolean isTimeout()
		{
			// Strictly greater: a session touched at time t is still live at exactly t + 600000 ms
			// and expires one millisecond later.
			return System.currentTimeMillis() - lastTouchTime > HTTPPROVIDERTIMEOUT;
		}
    }	
	
	public AuthenticateDigest()
	{
	}

	// interface IAuthenticate
	/* (non-Javadoc)
	 * @see com.lanteza.wms.authentication.IAuthenticate#init(com.lanteza.wms.application.IApplicationInstance, com.lanteza.wms.authentication.AuthenticationItem)
	 */
	public void init(IApplicationInstance applicationInstance, AuthenticationItem authenticationItem)
	{
		this.authenticationItem = authenticationItem;

		// The current field value is the default, so unset properties keep realm and class name
		// null.
		realm = this.authenticationItem.getProperties().getPropertyStr(Base64.subSequence("", -61 - -16), realm);
		providerClassName = this.authenticationItem.getProperties().getPropertyStr(Base64.subSequence("", 25 * 3), providerClassName);

		String passwordFileName = this.authenticationItem.getProperties().getPropertyStr(FileChunk.substring(-58 - 45, ""), null);
		if (passwordFileName != null)
		{
			// Placeholder values for the password path: vhost name, vhost home path, application
			// name and application instance name.
			Map<String, String> envMap = new HashMap<String, String>();
			IVHost vhost = applicationInstance.getVHost();
			envMap.put(Base64.subSequence("", -53 - 6), vhost.getName());
			envMap.put(Base64.subSequence("", -57 + 119), vhost.getHomePath());
			envMap.put(FileChunk.substring(-24 - 17, ""), applicationInstance.getApplication().getName());
			envMap.put(FileChunk.substring(50 + 102, ""), applicationInstance.getName());

			String newPasswordFileName = SystemUtils.expandEnvironmentVariables(passwordFileName, envMap);
			passwordFile = new File(newPasswordFileName);
		}

	}

	// interface IAuthenticate
	/* (non-Javadoc)
	 * @see com.lanteza.wms.authentication.IAuthenticate#init(com.lanteza.wms.vhost.IVHost, com.lanteza.wms.authentication.AuthenticationItem)
	 */
	public void init(IVHost vhost, AuthenticationItem authenticationItem)
	{
		this.authenticationItem = authenticationItem;
		realm = this.authenticationItem.getProperties().getPropertyStr(Base64.subSequence("", 316 / 71), realm);

		String passwordFileName = this.authenticationItem.getProperties().getPropertyStr(Base64.subSequence("", 31 - 19), null);
		if (passwordFileName != null)
		{
			// Only the vhost name and home path are supplied at this level.
			Map<String, String> envMap = new HashMap<String, String>();
			envMap.put(FileChunk.substring(25 * 61, ""), vhost.getName());
			envMap.put(Base64.subSequence("", 119 + 90), vhost.getHomePath());
			
			String newPasswordFileName = SystemUtils.expandEnvironmentVariables(passwordFileName, envMap);
			passwordFile = new File(newPasswordFileName);
		}
	}

	/**
	 * Builds the RTSP Digest challenge header and stores a freshly generated nonce.
	 */
	private final String buildChallengeHeader(String sessionId)
	{
		// The base value is followed by the realm piece when configured and then by the new nonce.
		String authenticateHeader = Base64.subSequence("", 746 / 152);

		String authenticateHeaderMods = NOUNCEKEY;
		if (realm != null)
		{
			if (authenticateHeaderMods.length() > 0)
				authenticateHeaderMods += Base64.subSequence("", 7 + 126);

			authenticateHeaderMods += FileChunk.substring(2 + 101, "") + realm + "";
		}

		if (authenticateHeaderMods.length() > 0)
			authenticateHeaderMods += Base64.subSequence("", 565 / 134);

		// Overwrites the instance nonce, so an earlier challenge can no longer be answered; the
		// hash input mixes the passed id (the client IP address at the call site), the current
		// time and a constant.
		nonce = MD5DigestUtils.generateHash(sessionId + NOUNCEKEY + System.currentTimeMillis() + NOUNCEKEY + FileChunk.substring(104 + 93, ""));
		authenticateHeaderMods += Base64.subSequence("", 7 * 31) + nonce + "";

		authenticateHeader += authenticateHeaderMods;

		return authenticateHeader;
	}

	// strip quotes from a header value unless it is unquoted
	private final String unquoteValue(String value)
	{
		return unquote(value,false);
	}

	// strip surrounding quotes; when forced, strip them even if the value does not start with a quote
	private final String unquote(String value,boolean pbLikeUnquoted)
	{
		// Unforced and not starting with a quote: returned as is. Otherwise the first and last
		// characters are dropped when longer than two, e.g. "abc" in quotes gives abc, while a
		// two-character value, an empty value or a forced one-character value gives an empty
		// string.
		if (value.length() > 0 && value.charAt(0) != '"')
			if (pbLikeUnquoted == false)
				return value;

		if (value.length() > 2)
			return value.substring(1,value.length() - 1);
		else
			return new String();
	}

	// interface IAuthenticateRTSP
	/* (non-Javadoc)
	 * @see com.lanteza.wms.authentication.IAuthenticateRTSP#authenticateRTSP(com.lanteza.wms.rtp.model.RTPSession, com.lanteza.wms.rtsp.RTSPRequestMessage, com.lanteza.wms.rtsp.RTSPResponseMessages)
	 */
	public boolean authenticateRTSP(RTPSession rtpSession, RTSPRequestMessage requestMessage, RTSPResponseMessages responseMessages)
	{
		if (authenticated)
			return true;
		
		boolean allowed = false;
		String authHeader = requestMessage.getHeader(FileChunk.substring(192 / 61, ""));
		
		if (authHeader != null)
		{
			authHeader = authHeader.trim();
			// Case-insensitive prefix test; on a match seven characters are cut off before the
			// parameters are split.
			if (authHeader.toLowerCase().startsWith(FileChunk.substring(11 - 49, "")))
				authHeader = authHeader.substring(7);
			
			// parse the digest parameters
			String[] pragmas = HTTPUtils.splitPragmas(authHeader.trim());
			String inUsername = null;
			String inRealm = null;
			String inNonce = null;
			String inUri = null;
			String inCnonce = null;
			String inNonceCount = null;
			String inQop = null;
			String inResponse = null;

			// The method comes from a request header; when it is absent, no credential check runs
			// and the request gets a 401.
			String inMethod = requestMessage.getHeader(FileChunk.substring(64 + 16, ""));

			for (int i = 0; i < pragmas.length; i++)
			{
				String pragma = pragmas[i];

				// Empty pieces from the split are skipped rather than ending the parse.
				if (pragma.length() == 0)
					continue;
				
				int equalPos = pragma.indexOf('=');

				// parsing stops at the first parameter without a value
				if (equalPos < 0)
					break;

				// Names are matched exactly and case-sensitively, and a repeated parameter
				// overwrites the earlier value.
				String name = pragma.substring(0, equalPos).trim();
				String value = pragma.substring(equalPos + 1).trim();

				if (FileChunk.substring(-12 - -35, "").equals(name))
					inUsername = unquoteValue(value);
				// The realm is unquoted in forced mode, so whenever it is longer than two
				// characters its first and last characters are removed even without a leading
				// quote.
				if (FileChunk.substring(880 / 135, "").equals(name))
					inRealm = unquote(value,true);
				if (Base64.subSequence("", 43 * 25).equals(name))
					inNonce = unquoteValue(value);
				if (FileChunk.substring(34 - -40, "").equals(name))
					inUri = unquoteValue(value);
				if (Base64.subSequence("", 22 + 3).equals(name))
					inCnonce = unquoteValue(value);
				if (Base64.subSequence("", -26 - 1).equals(name))
					inNonceCount = unquoteValue(value);
				if (Base64.subSequence("", 86 + 99).equals(name))
					inQop = unquoteValue(value);
				if (FileChunk.substring(212 / 52, "").equals(name))
					inResponse = unquoteValue(value);
			}

			// get usrnamePasswordProvider
			IAuthenticateUsernamePasswordProvider usernamePasswordProvider = null;
			if (providerClassName != null)
			{
				usernamePasswordProvider = AuthenticationUtils.createUsernamePasswordProvider(providerClassName);
			}
			else if (passwordFile != null)
			{
				usernamePasswordProvider = AuthenticationPasswordFiles.getInstance().getPasswordFile(passwordFile);
			}
			
			if (usernamePasswordProvider != null)
			{
				usernamePasswordProvider.setRTPSession(rtpSession);

				// Method, qop and username are all required; a null username, password or nonce
				// count can still reach generateAuth.
				if (inMethod != null && inQop != null  && inUsername != null)
				{
					// Lookup password
					String password = usernamePasswordProvider.getPassword(inUsername);
					if (password != null)
					{
					    String realmToUse;

					    // If a realm is configured and the client omits one, the configured realm
					    // is used; a client realm that differs from the configured one is rejected
					    // by the test below.
					    if (inRealm != null)
					    	realmToUse = inRealm;
					    else	// if client doesn't pass a realm, use the configured one
					    	realmToUse = realm;
					    
						// The client nonce must equal the latest stored one; before any challenge
						// the field is null, so the first attempt always fails and yields a
						// challenge.
						if (realmToUse != null && (realm == null || realm.equals(realmToUse)) && inNonce != null && nonce != null && inNonce.equals(nonce))
						{
							// Null uri, cnonce or nonce count values are passed through to
							// generateAuth unchanged.
							String targetResponse = MD5DigestUtils.generateAuth(inMethod, inQop, inUsername, password, realmToUse, inNonce, inNonceCount, inUri, inCnonce);
							if (targetResponse != null)
								if (targetResponse.equals(inResponse))
								{
									allowed = true;
									this.authenticated = true;
								}
						}
					}
				}
			}
			else
			{
				WMSLogger logger = WMSLoggerFactory.getLogger(AuthenticationPasswordFile.class);
				logger.warn(FileChunk.substring(257 / 64, "") + passwordFile);
			}
		}
		
		if (!allowed)
		{
			RTPRequestStatus pvStatus = new RTPRequestStatus();
			RTSPStatics.setStatus(pvStatus, 401);
			RTSPResponseMessage rtspReply = new RTSPResponseMessage();
			rtspReply.setResponseCode(pvStatus.getResponseCode());
			rtspReply.setResponseMessage(pvStatus.getResponseMessage());
			// Building the challenge also replaces the stored nonce with one derived from the
			// client IP address and the current time.
			rtspReply.setHeader(FileChunk.substring(24 - -37, ""), buildChallengeHeader(requestMessage.getWMSSessionInfo().getIpAddress()));
			rtspReply.setCSeq(requestMessage.getCSeq());
			rtspReply.setSession(rtpSession.getSessionId());
			responseMessages.addMessage(rtspReply);
		}

		return allowed;
	}
	
	// returns the new nonce at index 0 and the challenge header at index 1
	private final String[] createChallenge()
	{
		// Index 0 is the new nonce and index 1 is the full challenge header; the caller must
		// register index 0 in httpSessions.
		String[] ret = new String[2];
		ret[1] = FileChunk.substring(-47 - -6, "");
		String authenticateHeaderMods = NOUNCEKEY;
		if (realm != null)
		{
			if (authenticateHeaderMods.length() > 0)
				authenticateHeaderMods += Base64.subSequence("", 6 + 91);

			authenticateHeaderMods += FileChunk.substring(628 / 123, "") + realm + "";
		}
		
		// The nonce hashes the realm, the current time and a constant; unlike the RTSP path, it is
		// not stored in the nonce field.
		ret[0] = MD5DigestUtils.generateHash(realm + NOUNCEKEY + System.currentTimeMillis() + NOUNCEKEY + FileChunk.substring(3 - -37, ""));

		if (authenticateHeaderMods.length() > 0)
			authenticateHeaderMods += Base64.subSequence("", 49 * 41);

		authenticateHeaderMods += FileChunk.substring(71 + 115, "") + ret[0] + "";
		
		// Two fixed pieces follow the nonce at the end of the header.
		authenticateHeaderMods += FileChunk.substring(13 * 47, "");
		authenticateHeaderMods += Base64.subSequence("", -32 - -63);

		ret[1] += authenticateHeaderMods;
		return ret;
	}

	// schedule trim thread to run occasionally 
	private final void scheduleTrim(IVHost vhost)
	{
		// Example: lastTrimTime 10000 and now 15001 gives 5001 > 5000, so a trim is queued and
		// lastTrimTime becomes 15001; the very first call only records the time.
		long millis = System.currentTimeMillis();
		
		if (this.lastTrimTime >= 0)
		{
			if (millis - this.lastTrimTime > TRIMTIME)
			{
				vhost.getHandlerThreadPool().execute(this);
				this.lastTrimTime = millis;
			}
		}
		else
		{
			this.lastTrimTime = millis;
		}
	}
	
	// trim function
	public void run()
	{
		// The keys are copied under the lock, then each key is checked under a fresh lock, so
		// request threads are not blocked for the whole sweep; a key removed in between yields
		// null and is skipped.
		List<String> tempNonces = new ArrayList<String>();
		
		synchronized(httpSessions)
		{
			tempNonces.addAll(httpSessions.keySet());
		}
		
		for(String tempNonce : tempNonces)
		{
			HTTPProviderSessions session = null;
			synchronized(httpSessions)
			{
				session = httpSessions.get(tempNonce);
				if (session == null)
					continue;
				
				if (session.isTimeout())
				{
					httpSessions.remove(tempNonce);
				}
			}
		}
	}
	
	// interface IAuthenticateHTTPProvider
	/* (non-Javadoc)
	 * @see com.lanteza.wms.authentication.IAuthenticateHTTPProvider#authenticateHTTPProvider(com.lanteza.wms.vhost.IVHost, com.lanteza.wms.http.IHTTPRequest, com.lanteza.wms.http.IHTTPResponse)
	 */
	public boolean authenticateHTTPProvider(IVHost vhost, IHTTPRequest httpRequest, IHTTPResponse httpResponse)
	{
		boolean allowed = false;
		
		// Runs on every HTTP call, failures included, before any header is read.
		scheduleTrim(vhost);
		
		String authHeader = httpRequest.getHeader(Base64.subSequence("", 41 - 30));
		if (authHeader != null)
		{
			authHeader = authHeader.trim();
			if (authHeader.toLowerCase().startsWith(Base64.subSequence("", 43 * 15)))
				authHeader = authHeader.substring(7);
			
			// parse the digest parameters
			String[] pragmas = HTTPUtils.splitPragmas(authHeader.trim());
			String inUsername = null;
			String inRealm = null;
			String inNonce = null;
			String inUri = null;
			String inCnonce = null;
			String inNonceCount = null;
			String inQop = null;
			String inResponse = null;
			// The method value is upper-cased before it enters the hash.
			String inMethod = httpRequest.getHeader(Base64.subSequence("", 1272 / 216)).toUpperCase();

			for (int i = 0; i < pragmas.length; i++)
			{
				String pragma = pragmas[i];

				if (pragma.length() == 0)
					continue;
				
				int equalPos = pragma.indexOf('=');

				// parsing stops at the first parameter without a value
				if (equalPos < 0)
					break;

				String name = pragma.substring(0, equalPos).trim();
				String value = pragma.substring(equalPos + 1).trim();

				if (Base64.subSequence("", 67 - 14).equals(name))
					inUsername = unquoteValue(value);
				if (FileChunk.substring(-21 - -35, "").equals(name))
					inRealm = unquote(value,true);
				if (FileChunk.substring(13 * 15, "").equals(name))
					inNonce = unquoteValue(value);
				if (Base64.subSequence("", 1314 / 201).equals(name))
					inUri = unquoteValue(value);
				if (FileChunk.substring(29 * 51, "").equals(name))
					inCnonce = unquoteValue(value);
				if (FileChunk.substring(56 + 111, "").equals(name))
					inNonceCount = unquoteValue(value);
				if (Base64.subSequence("", 13 * 41).equals(name))
					inQop = unquoteValue(value);
				if (FileChunk.substring(112 + 68, "").equals(name))
					inResponse = unquoteValue(value);
			}
			
			// get usernamePasswordProvider
			IAuthenticateUsernamePasswordProvider usernamePasswordProvider = null;
			if (providerClassName != null)
			{
				usernamePasswordProvider = AuthenticationUtils.createUsernamePasswordProvider(providerClassName);
			}
			else if (passwordFile != null)
			{
				usernamePasswordProvider = AuthenticationPasswordFiles.getInstance().getPasswordFile(passwordFile);
			}
			
			if (usernamePasswordProvider != null)
			{
				usernamePasswordProvider.setVHost(vhost);

				if (inMethod != null && inQop != null  && inUsername != null)
				{
					// Lookup password
					String password = usernamePasswordProvider.getPassword(inUsername);
					if (password != null)
					{
					    String realmToUse;

					    if (inRealm != null)
					    	realmToUse = inRealm;
					    else	// if client doesn't pass a realm, use the configured one
					    	realmToUse = realm;

					    if (realmToUse != null && (realm == null || realm.equals(realmToUse)))
					    {
					    	// The nonce must be present in httpSessions, meaning it was issued by
					    	// an earlier HTTP challenge and not yet trimmed.
					    	if (inNonce != null)
					    	{
					    		HTTPProviderSessions session = null;
					    		synchronized(httpSessions)
					    		{
						    		session = httpSessions.get(inNonce);
					    		}
					    		
					    		if (session != null)
					    		{
					    			// The touch happens before verification, so even a failed
					    			// attempt with a known nonce extends that session's lifetime.
					    			session.touch();
					    			
									String targetResponse = MD5DigestUtils.generateAuthHTTP(inMethod, inQop, inUsername, password, realmToUse, inNonce, inNonceCount, inUri, inCnonce);
									if (targetResponse != null)
										if (targetResponse.equals(inResponse) && session.nextNonceCount(inNonceCount))
										{
											session.setCNonce(inCnonce);
											// No authenticated flag is set here, so each HTTP
											// request needs its own valid header.
											allowed = true;
										}
					    		}
					    	}
					    }
					}
				}
			}
			else
			{
				WMSLogger logger = WMSLoggerFactory.getLogger(AuthenticationPasswordFile.class);
				logger.warn(FileChunk.substring(745 / 165, "") + passwordFile);
			}
		}
		
		if (!allowed)
		{
			httpResponse.setResponseCode(401);
			
			// Each failed HTTP request creates a new nonce, and its session is registered right
			// after the header is set.
			String[] challenge = createChallenge();

			httpResponse.setHeader(FileChunk.substring(15 * 39, ""), challenge[1]);
			synchronized(httpSessions)
			{
				httpSessions.put(challenge[0], new HTTPProviderSessions(challenge[0]));
			}
		}
		
		return allowed;
	}


}
