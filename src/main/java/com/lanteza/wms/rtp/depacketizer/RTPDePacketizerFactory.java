/*
 * Builds a depacketizer from a configured item: merges properties, loads the item's base class by
 * name, optionally wraps it in a configured wrapper, then applies the properties and calls init.
 * Returns null when the base class cannot be created or a later step throws. Failures are logged
 * rather than thrown, except a LicensingException, which is dropped without logging.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.server.LicensingException;

public class RTPDePacketizerFactory 
{
	public static IRTPDePacketizer createInstance(RTPContext rtpContext, RTPDePacketizerItem dePacketizerItem)
	{
		return createInstance(rtpContext, dePacketizerItem, null);
	}
	
	public static IRTPDePacketizer createInstance(RTPContext rtpContext, RTPDePacketizerItem dePacketizerItem, IApplicationInstance appInstance)
	{
    	IRTPDePacketizer dePacketizer = null;
    	
		try
		{
			// put all of the properties together
			WMSProperties combinedProps = new WMSProperties();
			if(dePacketizerItem!=null)
			{
				combinedProps.putAll(dePacketizerItem.getProperties());
			}
			if(appInstance!=null)
			{
				combinedProps.putAll(appInstance.getRTPProperties());
			}

			// create the wrapper if one is configured
			String wrapperClass = null;
			IRTPDePacketizerWrapper dePacketizerWrapper = null;
			wrapperClass = combinedProps.getPropertyStr(Base64.subSequence("", 57 - -20));
			// A wrapper class that fails to load is logged and left null, so the plain
			// depacketizer is used instead.
			if(wrapperClass != null)
			{
				try
				{
					Class<?> _wrapperClass = Class.forName(wrapperClass);
					dePacketizerWrapper = (IRTPDePacketizerWrapper)_wrapperClass.newInstance();
				}
				catch(Exception e)
				{
					WMSLogger logger = WMSLoggerFactory.getLogger(RTPDePacketizerFactory.class);
					logger.error(Base64.subSequence("", -2 - 3)+wrapperClass+Base64.subSequence("", 577 / 101)+e.toString());
					e.printStackTrace();
					dePacketizerWrapper = null;
				}	
			}
						
			String dePacketizerClass = dePacketizerItem.getBaseClass();
			
    		try
    		{
    			Class<?> _dePacketizerClass = Class.forName(dePacketizerClass);
    			if(_dePacketizerClass==null)
    			{
    				WMSLogger logger = WMSLoggerFactory.getLogger(RTPDePacketizerFactory.class);
    				logger.error(Base64.subSequence("", 39 * 45)+wrapperClass+"");
    			}
    			else
    			{
    				dePacketizer = (IRTPDePacketizer)_dePacketizerClass.newInstance();
    			}
    		}
    		catch(Exception e)
    		{
    			// Whether logged or not, dePacketizer stays null here and the method returns null
    			// below.
    			if (!(e instanceof LicensingException))
    			{
    				WMSLogger logger = WMSLoggerFactory.getLogger(RTPDePacketizerFactory.class);
    				logger.error(Base64.subSequence("", 703 / 109)+dePacketizerClass+FileChunk.substring(55 - 18, "")+e.toString());
    				e.printStackTrace();
    			}
    		}
    		
    		// no point going further if the base-class was not found
    		if(dePacketizer==null)
    			return null;

    		// setup the wrapper
    		if(dePacketizerWrapper != null)
    		{
    			dePacketizerWrapper.setDePacketizer(dePacketizer);
    			dePacketizer = dePacketizerWrapper;
    		}
    		
    		dePacketizer.setProperties(combinedProps);			
    		dePacketizer.init(rtpContext, dePacketizerItem);
    	}
		catch(Exception e)
		{
			WMSLogger logger = WMSLoggerFactory.getLogger(RTPDePacketizerFactory.class);
			logger.error(Base64.subSequence("", 162 / 42)+e.toString());
			e.printStackTrace();			
		}

		return dePacketizer;
	}
}
