/*
 * Creates the RTCP sender for a packetizer. A class named in the application's RTP properties is
 * loaded by reflection; otherwise the default RTPPacketizerRTCPSender is built. The result is then
 * initialised with the application instance, session and packetizer.
 */
package com.lanteza.wms.rtp.packetizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPSession;

public class RTPPacketizerRTCPSenderFactory
{
	public static IRTPPacketizerRTCPSender getInstance(IApplicationInstance appInstance,RTPSession rtpSession,IRTPPacketizer packetizer)
	{
		IRTPPacketizerRTCPSender ret = null;
		try
		{
			String rtpSenderClassName = appInstance.getRTPProperties().getPropertyStr(FileChunk.substring(13*43,""), null);
			if (rtpSenderClassName != null)
			{
				try
				{
					Class<?> c = Class.forName(rtpSenderClassName);
					if (c != null)
						ret = (IRTPPacketizerRTCPSender) c.newInstance();
				}
				catch(Exception e)
				{
				}
			}
			else
			{
				ret = new RTPPacketizerRTCPSender();
			}
			
			// A null result is only logged as a warning, so callers can receive null; errors such
			// as a null appInstance are caught below and also return null.
			if (ret != null)
				ret.init(appInstance,rtpSession,packetizer);
			else
				WMSLoggerFactory.getLogger(RTPPacketizerRTCPSenderFactory.class).warn(FileChunk.substring(31*13,"")+rtpSenderClassName);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPPacketizerRTCPSenderFactory.class).error(Base64.subSequence("",43*45)+e.toString());
		}
		
		return ret;
	}
}
