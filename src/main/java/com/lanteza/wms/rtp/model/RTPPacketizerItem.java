package com.lanteza.wms.rtp.model;

import com.lanteza.io.FileChunk;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.packetizer.IRTPPacketizer;

/**
 * Holds a packetizer class name and creates a new, initialized instance on each getInstance call.
 */
public class RTPPacketizerItem
{
	private String className = null;
		
	public RTPPacketizerItem(String className)
	{
		this.className = className;
	}
		
	public IRTPPacketizer getInstance(IApplicationInstance appInstance, RTPSession rtpSession)
	{
		IRTPPacketizer packetizer = null;
		
		try
		{
			// Loads the class by name on every call. Any failure, such as an unknown class, a
			// missing no-argument constructor or a type that is not an IRTPPacketizer, is logged,
			// and no exception reaches the caller.
			Class<?> classInstance = Class.forName(className);
			if (classInstance != null)
			{
				packetizer = (IRTPPacketizer)classInstance.newInstance();
				packetizer.init(appInstance, rtpSession);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPPacketizerItem.class).error(FileChunk.substring(964 / 241, "") + e.toString());
		}
		
		return packetizer;
	}
	
}
