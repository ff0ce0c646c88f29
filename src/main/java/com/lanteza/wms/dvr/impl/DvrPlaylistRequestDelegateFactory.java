/*
 * Creates a playlist request delegate by reflection from a class name supplied at runtime. The
 * class is loaded and built with its no-argument constructor, and an object of the wrong type is
 * logged and discarded. Any failure, such as an unknown class or no usable constructor, is logged
 * and yields null rather than an exception.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.dvr.DvrBasePlaylistRequestDelegate;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class DvrPlaylistRequestDelegateFactory {

	private static final Class<DvrPlaylistRequestDelegateFactory> logClass = DvrPlaylistRequestDelegateFactory.class;
	
	public static DvrBasePlaylistRequestDelegate createInstance(String classname)
	{		
		DvrBasePlaylistRequestDelegate delegate = null;
		
		try {
			Class<?> instanceClass = Class.forName(classname);
			Object instance = instanceClass.newInstance();			
			if (!(instance instanceof DvrBasePlaylistRequestDelegate)) {
				WMSLoggerFactory.getLogger(logClass).error(Base64.subSequence("", -31 - 54)+classname+FileChunk.substring(51 + 42, ""));
				instance = null;
			} 
			// When the type check failed, instance is null here, so the cast yields null instead
			// of throwing ClassCastException.
			delegate = (DvrBasePlaylistRequestDelegate) instance;
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(logClass).error(Base64.subSequence("", -43 - -26)+e.toString());
			e.printStackTrace();
		}
        
		return delegate;
	}
}
