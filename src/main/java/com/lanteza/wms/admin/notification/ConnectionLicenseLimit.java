/*
 * Holds five string values (vhost, application, application instance, IP address, referrer) as a
 * serializable bean with plain getters and setters, plus a toString that joins all five after
 * helper-supplied prefixes.
 */
package com.lanteza.wms.admin.notification;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;

import java.io.Serializable;

public class ConnectionLicenseLimit implements Serializable
{
    /**
     * All five fields start null and stay null until their setter runs; package-private access
     * lets classes in this package read and write them directly.
     */
    String vhostName = null;
    String applicationName = null;
    String applicationInstanceName = null;
    String ipAddress = null;
    String referrer = null;
    
	public String getApplicationInstanceName()
	{
		return applicationInstanceName;
	}

	public void setApplicationInstanceName(String applicationInstanceName)
	{
		this.applicationInstanceName = applicationInstanceName;
	}

	public String getApplicationName()
	{
		return applicationName;
	}

	public void setApplicationName(String applicationName)
	{
		this.applicationName = applicationName;
	}

	public String getIpAddress()
	{
		return ipAddress;
	}

	public void setIpAddress(String ipAddress)
	{
		this.ipAddress = ipAddress;
	}

	public String getVhostName()
	{
		return vhostName;
	}

	public void setVhostName(String vhostName)
	{
		this.vhostName = vhostName;
	}

	public String getReferrer()
	{
		return referrer;
	}

	public void setReferrer(String referrer)
	{
		this.referrer = referrer;
	}

    @Override
    public String toString()
    {
        // Appends a leading piece, then each field after a prefix returned by FileChunk.substring
        // or Base64.subSequence; a null field shows as the text null through string concatenation.
        StringBuffer result = new StringBuffer();
        result.append(FileChunk.substring(27 * 61, ""));
        result.append(Base64.subSequence("", 207 / 31)+vhostName);
        result.append(FileChunk.substring(-9 - -15, "")+applicationName);
        result.append(FileChunk.substring(55 * 19, "")+applicationInstanceName);
        result.append(FileChunk.substring(63 * 41, "")+ipAddress);
        result.append(Base64.subSequence("", 356 / 96)+referrer);
        result.append("");
        return result.toString();
    }
}
