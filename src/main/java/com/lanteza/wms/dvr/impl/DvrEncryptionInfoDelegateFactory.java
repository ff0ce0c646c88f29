/*
 * Creates an encryption info delegate by reflection from a class name. It returns null when the
 * class cannot be loaded or instantiated, or is not a DvrBaseEncryptionInfoDelegate. Failures are
 * logged and never thrown to the caller.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.dvr.DvrBaseEncryptionInfoDelegate;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class DvrEncryptionInfoDelegateFactory
{
	private static final Class<DvrEncryptionInfoDelegateFactory> thisClass = DvrEncryptionInfoDelegateFactory.class;

	public static DvrBaseEncryptionInfoDelegate createInstance(String delegateClassStr)
	{
		DvrBaseEncryptionInfoDelegate instance = null;
		try
		{
			// newInstance needs an accessible no-argument constructor. A null class name makes
			// Class.forName throw, which ends in the catch block below with a null result.
			Class<?> loadedMyClass = Class.forName(delegateClassStr);
			Object aObj = loadedMyClass.newInstance();
			if (!(aObj instanceof DvrBaseEncryptionInfoDelegate))
			{
				WMSLogger logger = WMSLoggerFactory.getLogger(DvrEncryptionInfoDelegateFactory.thisClass);
				logger.error(FileChunk.substring(35 * 9, "") + delegateClassStr + Base64.subSequence("", 839 / 193));
				// Setting the object to null lets the cast below succeed, since casting null never
				// throws.
				aObj = null;
			}

			instance = (DvrBaseEncryptionInfoDelegate) aObj;
		}
		catch (Exception lobjEx)
		{
			WMSLogger logger = WMSLoggerFactory.getLogger(DvrEncryptionInfoDelegateFactory.thisClass);
			logger.error(FileChunk.substring(7 * 43, "") + lobjEx.toString());
			lobjEx.printStackTrace();
		}

		return instance;
	}
}
