package com.lanteza.wms.authentication;

import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.vhost.IVHost;

/**
 * IAuthenticateUsernamePasswordProvider: tells the password of a user (password file or a
 * provider class of one's own). setVHost/setRTPSession tell it where the request comes from.
 */
public interface IAuthenticateUsernamePasswordProvider
{
	public String getPassword(String username);

	public boolean userExists(String username);

	/**
	 * These setters carry where the current request comes from. The base class only stores them.
	 */
	public void setVHost(IVHost vhost);

	public void setRTPSession(RTPSession rtpSession);
}
