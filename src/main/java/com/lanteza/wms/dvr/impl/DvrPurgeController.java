/*
 * A purge controller that adds nothing to its base except a toString, which formats a fixed label
 * with the base's DVR window size, current DVR time and last and next purge times.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.dvr.DvrPurgeControllerBase;
import com.lanteza.wms.dvr.IDvrStreamStore;

public class DvrPurgeController extends DvrPurgeControllerBase {

	private static final Object label = FileChunk.substring(51 * 37, "");

	@Override
	public void init(IDvrStreamStore ss)
	{
		super.init(ss);
	}
	
	@Override
	public String toString()
	{
		return String.format(Base64.subSequence("", 39 * 23), 
				label, dvrWindowSize, currentDvrTime, lastPurgeTime, nextPurgeTime);		
	}
	
}
