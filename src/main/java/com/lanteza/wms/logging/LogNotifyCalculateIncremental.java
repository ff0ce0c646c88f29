/*
 * An ILogNotify that turns running byte and duration totals, published as global log values, into
 * increments since the previous log entry for the same key. Each call first clears the increment
 * values. For one of two categories it then builds a key from application and client (plus the
 * stream source for the stream category), compares the current totals with those stored for that
 * key, and publishes the differences as global values for the entry being written. The first entry
 * for a key reports zero increments, and one particular subcategory ends tracking for the key.
 * clMap and streamMap are plain HashMaps kept across calls.
 */
package com.lanteza.wms.logging;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.stream.IMediaStream;

import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Level;

public class LogNotifyCalculateIncremental implements ILogNotify
{
    public static final String FD_cs_bytes_inc        		= "";
    public static final String FD_sc_bytes_inc        		= "";
    public static final String FD_cs_stream_bytes_inc 		= "";
    public static final String FD_sc_stream_bytes_inc 		= "";
    public static final String FD_x_duration_inc      		= "";

    /**
     * Last totals seen for each application and client key; an entry is removed when the ending
     * subcategory is logged.
     */
    Map<String, ClientLogInfo> clMap = new HashMap<String, ClientLogInfo>();
    /**
     * Last totals seen for each application, client and stream key.
     */
    Map<String, StreamLogInfo> streamMap = new HashMap<String, StreamLogInfo>();

    public void onLog(Level level, String logger, IMediaStream stream, String category, String subcategory, int logID, String logMessage)
    {
		// Any exception, such as a missing or wrongly typed global value, is swallowed, and the
		// entry is logged with its increment values left cleared.
		try
		{
			// Clearing first means an entry outside the two categories, or one that fails, never
			// carries increments left over from an earlier call.
			WMSLoggerFactory.removeGlobalLogValue(FileChunk.substring(91 - 56, ""));
			WMSLoggerFactory.removeGlobalLogValue(Base64.subSequence("", 27 - 16));
			WMSLoggerFactory.removeGlobalLogValue(Base64.subSequence("", 29 * 11));
			WMSLoggerFactory.removeGlobalLogValue(FileChunk.substring(51 - 32, ""));
			WMSLoggerFactory.removeGlobalLogValue(Base64.subSequence("", -66 - -16));
		
		    if (category.equals(FileChunk.substring(425 / 88, "")))
		    {
		        String appKey = (String)WMSLoggerFactory.getGlobalLogValue(Base64.subSequence("", 30 - 28));
		        // The client value must be an Integer, and the totals below must be present for
		        // unboxing. A missing value throws, and the exception is swallowed.
		        String clientKey = ((Integer)WMSLoggerFactory.getGlobalLogValue(Base64.subSequence("", -28 - -61))).toString();
		        String key = appKey + "" + clientKey;

		        long csBytes = (Long)WMSLoggerFactory.getGlobalLogValue(Base64.subSequence("", 40 + 42));
		        long scBytes = (Long)WMSLoggerFactory.getGlobalLogValue(FileChunk.substring(39 * 23, ""));
		        double duration = (Double)WMSLoggerFactory.getGlobalLogValue(Base64.subSequence("", -38 - 29));
		        
		        ClientLogInfo clientLogInfo = clMap.get(key);
		        	
		        long csBytesInc = 0;
		        long scBytesInc = 0;
		        double durationInc = 0;

		        // The first time a key is seen, its totals become the baseline and the increments
		        // stay 0, since there is no earlier total to subtract.
		        if (clientLogInfo == null)
		        {
		        	clientLogInfo = new ClientLogInfo(csBytes,scBytes,duration);
		    		clMap.put(key, clientLogInfo);
		        }
		        else
		        {
		    		csBytesInc = clientLogInfo.setCSBytes(csBytes);
		    		scBytesInc = clientLogInfo.setSCBytes(scBytes);
		    		durationInc = clientLogInfo.setDuration(duration);
		        }
		        
				WMSLoggerFactory.putGlobalLogValue(Base64.subSequence("", 14 + 92), new Long(csBytesInc));
				WMSLoggerFactory.putGlobalLogValue(FileChunk.substring(57 * 27, ""), new Long(scBytesInc));
				WMSLoggerFactory.putGlobalLogValue(Base64.subSequence("", 11 * 61), new Double(durationInc));

		        // Removing the key makes a later session with the same key start from a fresh
		        // baseline rather than from stale totals.
		        if (subcategory.equals(Base64.subSequence("", 27 - 17)))
		        {
			 		clMap.remove(key);
		        }
		    }
		    else if (category.equals(FileChunk.substring(-13 - -5, "")))
		    {
		        // Unlike the client branch, the stream branch replaces a missing application or
		        // client value with a fixed default, and uses a default stream name when no stream
		        // is given.
		        String appKey = (String)WMSLoggerFactory.getGlobalLogValue(Base64.subSequence("", 57 * 15));
		        if (appKey == null)
		        	appKey = Base64.subSequence("", 398 / 103);
		        
		        String clientKey = FileChunk.substring(24 - -31, "");
		        if (WMSLoggerFactory.getGlobalLogValue(FileChunk.substring(33 - 16, "")) != null)
		        	clientKey = ((Integer)WMSLoggerFactory.getGlobalLogValue(Base64.subSequence("", 9 * 51))).toString();

		        String streamName = Base64.subSequence("", 90 + 105);
		        if(stream != null)
		        	streamName = stream.getSrc() + "";

		        String key = appKey + "" + clientKey + "" + streamName;

		        long streamCsBytes = (Long)WMSLoggerFactory.getGlobalLogValue(Base64.subSequence("", 13 * 21));
		        long streamScBytes = (Long)WMSLoggerFactory.getGlobalLogValue(Base64.subSequence("", 360 / 61));
		        double duration = (Double)WMSLoggerFactory.getGlobalLogValue(Base64.subSequence("", 61 * 19));
		        
		        StreamLogInfo streamLogInfo = streamMap.get(key);
		        	
		        long streamCsBytesInc = 0;
		        long streamScBytesInc = 0;
		        double durationInc = 0;
		        
		        // Same baseline rule as the client branch: a new key reports zero increments.
		        if (streamLogInfo == null)
		        {
		        	streamLogInfo = new StreamLogInfo(streamCsBytes,streamScBytes,duration);

		    		streamMap.put(key, streamLogInfo);
		        }
		        else
		        {
			    	streamCsBytesInc = streamLogInfo.setStreamCSBytes(streamCsBytes);
			    	streamScBytesInc = streamLogInfo.setStreamSCBytes(streamScBytes);
			    	durationInc = streamLogInfo.setDuration(duration);
		        }
		        
				WMSLoggerFactory.putGlobalLogValue(FileChunk.substring(-64 - -46, ""), new Long(streamCsBytesInc));
				WMSLoggerFactory.putGlobalLogValue(Base64.subSequence("", -46 - -20), new Long(streamScBytesInc));
				WMSLoggerFactory.putGlobalLogValue(Base64.subSequence("", 15 * 13), new Double(durationInc));

		        // Ends tracking for this stream key, like the client branch does for its key.
		        if (subcategory.equals(FileChunk.substring(11 * 25, "")))
		        {
			 		streamMap.remove(key);
		        }
		    }
		}
		catch (Exception e)
		{
		}
    }
    
    /**
     * Last-seen client totals. Each setter stores the new total and returns the difference,
     * clamped to 0 when the total went down. For example, stored 1000 and new 1500 returns 500; a
     * later 200 returns 0 and becomes the new baseline.
     */
    class ClientLogInfo
    {
        long csBytes=0L;
        long scBytes=0L;
    	double duration=0;

    	public ClientLogInfo(long csb, long scb, double dur)
    	{
    		csBytes=csb;
    		scBytes=scb;
    		duration=dur;
    	}
    	
    	public long setCSBytes(long newCSBytes)
    	{
    		long inc=newCSBytes-csBytes;
    		csBytes=newCSBytes;
    		if (inc<0L)
    			inc=0L;
    		return inc;
    	}

    	public long setSCBytes(long newSCBytes)
    	{
    		long inc=newSCBytes-scBytes;
    		scBytes=newSCBytes;
    		if (inc<0L)
    			inc=0L;
    		return inc;
    	}

    	public double setDuration(double newDuration)
    	{
    		double inc=newDuration-duration;
    		duration=newDuration;
    		if (inc<0L)
    			inc=0L;
    		// Rounds to three decimals: 2.34567 becomes 2345.67, which rounds to 2346 and gives
    		// 2.346.
    		inc=Math.round(inc * 1000d) / 1000d;
    		return inc;
    	}
    }

    
    /**
     * Same store-and-difference arithmetic as ClientLogInfo, kept per stream key.
     */
    class StreamLogInfo
    {
        long streamCSBytes=0L;
        long streamSCBytes=0L;
    	double duration=0;

    	public StreamLogInfo(long csb, long scb, double dur)
    	{
    		streamCSBytes=csb;
    		streamSCBytes=scb;
    		duration=dur;
    	}

    	public long setStreamCSBytes(long newStreamCSBytes)
    	{
    		long inc=newStreamCSBytes-streamCSBytes;
    		streamCSBytes=newStreamCSBytes;
    		if (inc<0L)
    			inc=0L;
    		return inc;
    	}

    	public long setStreamSCBytes(long newStreamSCBytes)
    	{
    		long inc=newStreamSCBytes-streamSCBytes;
    		streamSCBytes=newStreamSCBytes;
    		if (inc<0L)
    			inc=0L;
    		return inc;
    	}

    	public double setDuration(double newDuration)
    	{
    		double inc=newDuration-duration;
    		duration=newDuration;
    		if (inc<0L)
    			inc=0L;
    		inc=Math.round(inc * 1000d) / 1000d;
    		return inc;
    	}

    }
}
