/*
 * Reads raw audio bytes from an InputStream: a fixed 24-byte header, then sample data. End of
 * stream is reported only when read returns -1. A short read is not retried, and an exception is
 * logged but otherwise handled as a successful read.
 */
package com.lanteza.util;

import com.lanteza.io.FileChunk;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.InputStream;

public class AUUtils {
	public static boolean readHeader(InputStream ais)
	{
		byte[] auHeader = new byte[24];
		if(ais==null)
			return false;
		
		boolean ret = true;
		
		try
		{
			int readBytes = ais.read(auHeader, 0, 24);
			if(readBytes==-1)
				ret=false;
			
		}
		catch (Exception e) {
			WMSLoggerFactory.getLogger(AUUtils.class).error(FileChunk.substring(63 * 33, "") + e.toString());
		}
		
		return ret;
	}

	public static byte[] readSample(InputStream ais, int sampleSize) 
	{
		byte[] ret = null;
		if(ais==null)
			return null;
    	
    	// With sampleSize 4, a read that returns only 2 bytes still yields the 4-byte array, with
    	// its last two bytes zero.
    	ret = new byte[sampleSize];
    	try
    	{
    		int readBytes = ais.read(ret, 0, sampleSize);
    		if(readBytes==-1)
    			ret=null;
    		
    	}
    	catch (Exception e) {
			WMSLoggerFactory.getLogger(AUUtils.class).error(FileChunk.substring(83 + 25, "") + e.toString());
		}
		
		return ret;	    	
	}

	public static boolean readSamples(InputStream ais, byte[] buf, int numSamples, int sampleSize) 
	{
		if(ais==null)
			return false;
    	
    	boolean ret = true;
    	try
    	{
    		// buf must hold at least numSamples*sampleSize bytes. Otherwise read throws, the error
    		// is logged, and true is still returned.
    		int readBytes = ais.read(buf, 0, numSamples * sampleSize);
    		if(readBytes==-1)
    			ret = false;
    	}
    	catch (Exception e) {
			WMSLoggerFactory.getLogger(AUUtils.class).error(Base64.subSequence("", 22 - -44) + e.toString());
		}
    	
    	return ret;
		
	}
	
	
}
