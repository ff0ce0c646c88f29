/*
 * Builds a DVR recordings loader by reflection from a class name and initializes it with the
 * stream manager. The class is instantiated with its no-argument constructor, and an object that
 * is not an IDvrRecordingsLoader is logged and dropped, leaving null. Exceptions are logged and
 * printed, never thrown.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.dvr.IDvrRecordingsLoader;
import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class DvrRecordingsLoaderFactory {

	
	private static final Class<DvrRecordingsLoaderFactory> logClass = DvrRecordingsLoaderFactory.class;
	
	public static IDvrRecordingsLoader createInstance(IDvrStreamManager ssm, String classname)
	{
		IDvrRecordingsLoader dvrRecordingsLoader = null;
		
		try {
			Class<?> instanceClass = Class.forName(classname);
			Object instance = instanceClass.newInstance();
			
			if (!(instance instanceof IDvrRecordingsLoader)) {
				WMSLoggerFactory.getLogger(logClass).error(FileChunk.substring(19 * 21, "")+classname+Base64.subSequence("", 442 / 84));
				instance = null;
			} 
			dvrRecordingsLoader = (IDvrRecordingsLoader) instance;
						
			if (dvrRecordingsLoader != null)
			{
				// If init throws, the catch below logs it, but the already assigned loader is
				// still returned.
				dvrRecordingsLoader.init(ssm);
			}
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(logClass).error(FileChunk.substring(25 * 57, "")+e.toString());
			e.printStackTrace();
		}
        
		return dvrRecordingsLoader;
	}
}
