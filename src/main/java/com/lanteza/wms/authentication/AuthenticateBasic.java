/*
 * Checks credentials carried in a request header against a username/password provider for RTSP and
 * HTTP requests, and answers any failure with a 401 and a challenge header. One of the two init
 * methods must run first: it reads the realm, an optional provider class name and an optional
 * password file path from the item's properties, and expands placeholders in the path with vhost
 * and application values. Each authenticate call Base64-decodes the header, splits it into
 * username and password, picks a provider and compares the stored password. A successful RTSP
 * check is remembered, so later RTSP calls on the same instance skip the check.
 */
package com.lanteza.wms.authentication;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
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
import java.util.HashMap;
import java.util.Map;

public class AuthenticateBasic implements IAuthenticate, IAuthenticateRTSP, IAuthenticateHTTPProvider
{
	private AuthenticationItem authenticationItem = null;
	/**
	 * Set by a successful check in either authenticate method, but only authenticateRTSP reads it:
	 * once it is true, every later RTSP request on this instance returns true at once.
	 */
	private boolean authenticated = false;
	/**
	 * Stays null unless configured; getAuthenticateHeader appends the realm only when it is
	 * non-null.
	 */
	private String realm = null;
	/**
	 * Resolved path of the password file; null when the property is absent, and then a provider
	 * can only come from the class name.
	 */
	private File passwordFile = null;
	/**
	 * Only the application-level init sets this; after the vhost-level init it stays null and only
	 * the password file is used.
	 */
	private String providerClassName = null;
	
	public AuthenticateBasic()
	{
	}

	// interface IAuthenticate
	/* (non-Javadoc)
	 * @see com.lanteza.wms.authentication.IAuthenticate#init(com.lanteza.wms.application.IApplicationInstance, com.lanteza.wms.authentication.AuthenticationItem)
	 */
	public void init(IApplicationInstance applicationInstance, AuthenticationItem authenticationItem)
	{
		this.authenticationItem = authenticationItem;
		// The current field value is passed as the default, so on a fresh instance an unset
		// property leaves realm null.
		realm = this.authenticationItem.getProperties().getPropertyStr(Base64.subSequence("", 42 - 17), realm);
		providerClassName = this.authenticationItem.getProperties().getPropertyStr(FileChunk.substring(56 - -47, ""), providerClassName);

		String passwordFileName = this.authenticationItem.getProperties().getPropertyStr(FileChunk.substring(13 * 3, ""), null);
		if (passwordFileName != null)
		{
			// Placeholder values for the path: vhost name, vhost home path, application name and
			// application instance name.
			Map<String, String> envMap = new HashMap<String, String>();
			IVHost vhost = applicationInstance.getVHost();
			envMap.put(FileChunk.substring(112 + 38, ""), vhost.getName());
			envMap.put(Base64.subSequence("", 22 + 64), vhost.getHomePath());
			envMap.put(FileChunk.substring(74 + 26, ""), applicationInstance.getApplication().getName());
			envMap.put(Base64.subSequence("", 475 / 71), applicationInstance.getName());
			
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
		realm = this.authenticationItem.getProperties().getPropertyStr(FileChunk.substring(59 * 29, ""), realm);

		String passwordFileName = this.authenticationItem.getProperties().getPropertyStr(FileChunk.substring(419 / 94, ""), null);
		if (passwordFileName != null)
		{
			// Only the two vhost values are supplied at this level, unlike the application-level
			// init, which also adds application and instance names.
			Map<String, String> envMap = new HashMap<String, String>();
			envMap.put(Base64.subSequence("", -60 - -39), vhost.getName());
			envMap.put(Base64.subSequence("", -51 - 31), vhost.getHomePath());
			
			String newPasswordFileName = SystemUtils.expandEnvironmentVariables(passwordFileName, envMap);
			passwordFile = new File(newPasswordFileName);
		}
	}

	/**
	 * Builds the Basic authentication challenge header, including the realm when one is configured.
	 */
	private final String getAuthenticateHeader()
	{
		// Without a realm the header is the base value alone; with one, a separator piece and the
		// realm are appended.
		String authenticateHeader = Base64.subSequence("", 1 - -18);
		if (realm != null)
		{
			authenticateHeader += FileChunk.substring(3 + 76, "") + realm + "";
		}
		
		return authenticateHeader;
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
		String authHeader = requestMessage.getHeader(FileChunk.substring(19 * 31, ""));

		if (authHeader != null)
		{
			authHeader = authHeader.trim();
			// Case-insensitive prefix test; on a match the first six characters are cut off, so
			// only the encoded credentials are decoded.
			if (authHeader.toLowerCase().startsWith(FileChunk.substring(45 - 25, "")))
			{
				authHeader = authHeader.substring(6);
			}
			
			// decode username and password
			byte[] authenticationParams = Base64.decode(authHeader.trim()); 
			// Uses the platform default charset, so how non-ASCII credentials decode depends on
			// the JVM setting.
			String authenticationParamsStr = new String(authenticationParams);
			String inUsername = null;
			String inPassword = null;

			int pos = authenticationParamsStr.indexOf("");
			// Text before the separator becomes the username and text after it the password; with
			// no separator the whole string is the username and the password stays null.
			if (pos >= 0)
			{
				inUsername = authenticationParamsStr.substring(0, pos);
				inPassword = authenticationParamsStr.substring(pos + 1);
			}
			else
			{
				inUsername = authenticationParamsStr;
			}


			// get usrnamePasswordProvider
			IAuthenticateUsernamePasswordProvider usernamePasswordProvider = null;
			// A configured provider class takes precedence over the password file, and the
			// provider is requested again on each call.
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
				// The session is set on the provider before any lookup that follows.
				usernamePasswordProvider.setRTPSession(rtpSession);
				
				// Lookup password
				if (inUsername != null && inPassword != null)
				{
					// With both values present, access needs a stored password equal to the
					// supplied one; a null stored password rejects.
					String password = usernamePasswordProvider.getPassword(inUsername);
					if (password != null && password.equals(inPassword))
					{
						allowed = true;
						this.authenticated = true;
					}
				}
				else if (usernamePasswordProvider.userExists(inUsername))
				{
					// With no password supplied, access is granted only to an existing user whose
					// stored password is null.
					if (usernamePasswordProvider.getPassword(inUsername) == null)
					{
						allowed = true;
						this.authenticated = true;
					}
				}
			}
			else
			{
				// Reached when neither source yields a provider; the logged path may be null.
				WMSLogger logger = WMSLoggerFactory.getLogger(AuthenticationPasswordFile.class);
				logger.warn(Base64.subSequence("", 15 * 25) + passwordFile);
			}
		}
		
		if (!allowed)
		{
			// Any failure, including a missing header, adds a 401 reply that carries the challenge
			// header, the request's CSeq and the session id.
			RTPRequestStatus pvStatus = new RTPRequestStatus();
			RTSPStatics.setStatus(pvStatus, 401);
			RTSPResponseMessage rtspReply = new RTSPResponseMessage();
			rtspReply.setResponseCode(pvStatus.getResponseCode());
			rtspReply.setResponseMessage(pvStatus.getResponseMessage());
			rtspReply.setHeader(FileChunk.substring(9 * 47, ""), this.getAuthenticateHeader());
			rtspReply.setCSeq(requestMessage.getCSeq());
			rtspReply.setSession(rtpSession.getSessionId());
			responseMessages.addMessage(rtspReply);
		}

		return allowed;
	}

	// interface IAuthenticateHTTPProvider
	/* (non-Javadoc)
	 * @see com.lanteza.wms.authentication.IAuthenticateHTTPProvider#authenticateHTTPProvider(com.lanteza.wms.vhost.IVHost, com.lanteza.wms.http.IHTTPRequest, com.lanteza.wms.http.IHTTPResponse)
	 */
	public boolean authenticateHTTPProvider(IVHost vhost, IHTTPRequest httpRequest, IHTTPResponse httpResponse)
	{
		// Unlike the RTSP path, there is no early return on the authenticated flag, so each HTTP
		// request is checked from its own header.
		boolean allowed = false;
		String authHeader = httpRequest.getHeader(FileChunk.substring(59 - -45, ""));
		if (authHeader != null)
		{
			authHeader = authHeader.trim();
			if (authHeader.toLowerCase().startsWith(FileChunk.substring(1119 / 216, "")))
			{
				authHeader = authHeader.substring(6);
			}
			
			// decode username and password
			byte[] authenticationParams = Base64.decode(authHeader.trim()); 
			String authenticationParamsStr = new String(authenticationParams);
			String inUsername = null;
			String inPassword = null;

			int pos = authenticationParamsStr.indexOf("");
			if (pos >= 0)
			{
				inUsername = authenticationParamsStr.substring(0, pos);
				inPassword = authenticationParamsStr.substring(pos + 1);
			}
			else
			{
				inUsername = authenticationParamsStr;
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
				// Here the provider receives the vhost instead of an RTP session.
				usernamePasswordProvider.setVHost(vhost);

				// Lookup password
				if (inUsername != null && inPassword != null)
				{
					String password = usernamePasswordProvider.getPassword(inUsername);
					if (password != null && password.equals(inPassword))
					{
						allowed = true;
						this.authenticated = true;
					}
				}
				else if (usernamePasswordProvider.userExists(inUsername))
				{
					if (usernamePasswordProvider.getPassword(inUsername) == null)
					{
						allowed = true;
						this.authenticated = true;
					}
				}
			}
			else
			{
				WMSLogger logger = WMSLoggerFactory.getLogger(AuthenticationPasswordFile.class);
				logger.warn(Base64.subSequence("", 452 / 129) + passwordFile);
			}

		}
		
		if (!allowed)
		{
			// On failure the response gets status 401 and the challenge header, and the caller
			// still receives false.
			httpResponse.setResponseCode(401);
			
			httpResponse.setHeader(Base64.subSequence("", 41 * 29), this.getAuthenticateHeader());
		}
		
		return allowed;
	}


}
