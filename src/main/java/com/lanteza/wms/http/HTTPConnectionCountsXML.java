/*
 * Answers an authenticated HTTP request with a text report of connection and I/O counters, walking
 * the server, then each virtual host, each of its applications, each application instance and
 * finally each stream name. Every value is written between fixed text fragments returned by helper
 * calls. In totals-only mode every per-level section is skipped and one flat record is written per
 * stream, carrying the host, application, instance and stream names plus its per-type counts and
 * their sum. The whole report is built in one StringBuffer and written once at the end, even when
 * the walk stopped partway.
 */
package com.lanteza.wms.http;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.HTTPUtils;
import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.ConnectionCounter;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.IServer;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostSingleton;

import java.net.URLEncoder;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class HTTPConnectionCountsXML extends HTTProvider2Base
{   
	/**
	 * Writes current, total, accepted and rejected counts in that fixed order, each between its
	 * own pair of fragments; the server, host, application and instance levels all call this, so
	 * their counter sections share one layout.
	 */
	private final void appendConnectionCounts(StringBuffer buff, ConnectionCounter cc)
	{
		buff.append(Base64.subSequence("", 396 / 123)+cc.getCurrent()+Base64.subSequence("", 51 + 90));
		buff.append(FileChunk.substring(21 * 17, "")+cc.getTotal()+Base64.subSequence("", 478 / 131));
		buff.append(Base64.subSequence("", 15 * 63)+cc.getTotalAccepted()+Base64.subSequence("", 25 * 13));
		buff.append(Base64.subSequence("", 41 + 69)+cc.getTotalRejected()+Base64.subSequence("", 11 * 41));
	}

	/**
	 * Writes the inbound byte rate, then the outbound byte rate, each framed by fixed fragments.
	 */
	private final void appendIoPerformanceCounts(StringBuffer buff, IOPerformanceCounter ioc)
	{
		buff.append(FileChunk.substring(13 * 27, "")+ioc.getMessagesInBytesRate()+Base64.subSequence("", 13 * 55));
		buff.append(FileChunk.substring(59 * 19, "")+ioc.getMessagesOutBytesRate()+FileChunk.substring(303 / 52, ""));
	}

	/**
	 * Mutable holder so accumulate can add to a running sum while returning the single value; a
	 * fresh one is made per stream, so sums never carry over from one stream to the next.
	 */
	class MyCounter
	{
		int sum = 0;
	}
	
	/**
	 * A missing map entry arrives as null and counts as 0; the value is added to the holder and
	 * also returned, so a caller can print and total it in one expression. Example: entries null,
	 * 3 and 2 print as 0, 3, 2 and leave sum at 5.
	 */
	private final int accumulate(Integer inVal, MyCounter myCounter)
	{
		int val = inVal==null?0:inVal;
		myCounter.sum += val;
		return val;		
	}
	
	public void onHTTPRequest(IVHost vhost, IHTTPRequest req, IHTTPResponse resp)
	{
		// When authentication does not succeed, this method writes nothing.
		if (!doHTTPAuthentication(vhost, req, resp))
			return;
		
		StringBuffer buff = new StringBuffer();

		Map<String, String> qtable = HTTPUtils.splitQueryStr(req.getQueryString());
		
		// The property only sets the default; the query key below can force totals-only mode on
		// whatever its value, but no request can turn it off.
		boolean totalsOnly = properties.getPropertyBoolean(FileChunk.substring(964 / 181, ""),false);

		if (qtable.containsKey(FileChunk.substring(1321 / 222, "")))
			totalsOnly = true;
		
		try	
		{
			List<String> vhosts = VHostSingleton.getVHostNames();

			buff.append(FileChunk.substring(1062 / 184, ""));

			IServer server = Server.getInstance();

			// Server-wide counters appear only in the full report.
			if (!totalsOnly)
			{
				this.appendConnectionCounts(buff,server.getConnectionCounter());
				this.appendIoPerformanceCounts(buff,server.getIoPerformanceCounter());
			}

			for (String vhostName : vhosts) 
			{
				IVHost vhostObj = VHostSingleton.getInstance(vhostName);
				// A listed host name with no instance at lookup time is skipped instead of ending
				// the walk.
				if (vhostObj == null)
					continue;
				
				if (!totalsOnly)
				{
					buff.append(FileChunk.substring(18 + 7, ""));
					
					// Names are URL-encoded before insertion; an unsupported encoding name would
					// throw here and be handled by the outer catch, leaving a partial report.
					buff.append(FileChunk.substring(755 / 137, "")+URLEncoder.encode(vhostName,Base64.subSequence("", 27 + 14))+FileChunk.substring(39 * 33, ""));
					
					buff.append(Base64.subSequence("", 1 - -29)+vhostObj.getTimeRunningSeconds()+Base64.subSequence("", -12 - -60));
					buff.append(Base64.subSequence("", 28 - -40)+vhostObj.getConnectionLimit()+Base64.subSequence("", 118 + 67));
					this.appendConnectionCounts(buff,vhostObj.getConnectionCounter());				
					this.appendIoPerformanceCounts(buff,vhostObj.getIoPerformanceCounter());				
				}
				
				// Applications and instances below are null-checked the same way, so entries
				// removed during the walk are skipped.
				List<String> appNames = vhostObj.getApplicationNames();
				
				for(String appName : appNames)
				{
					IApplication appObj = vhostObj.getApplication(appName);
					if (appObj == null)
						continue;
					
					if (!totalsOnly)
					{
						buff.append(Base64.subSequence("", 1401 / 242)); 
					
						buff.append(FileChunk.substring(61 * 59, "")+URLEncoder.encode(appName,Base64.subSequence("", 3 + 43))+FileChunk.substring(1200 / 184, ""));
						
						buff.append(Base64.subSequence("", 118 + 64));
	
						buff.append(FileChunk.substring(25 * 5, "")+appObj.getTimeRunningSeconds()+FileChunk.substring(1046 / 179, ""));
						this.appendConnectionCounts(buff,appObj.getConnectionCounter());				
						this.appendIoPerformanceCounts(buff,appObj.getIoPerformanceCounter());
					}
					
					List<String> appInstNames = appObj.getAppInstanceNames();
					for(String appInstName : appInstNames)
					{
						IApplicationInstance appInstObj = appObj.getAppInstance(appInstName);
						if (appInstObj == null)
							continue;
						
						if (!totalsOnly)
						{
							buff.append(Base64.subSequence("", 23 * 37));
							buff.append(FileChunk.substring(632 / 122, "")+URLEncoder.encode(appInstObj.getName(),FileChunk.substring(9 * 53, ""))+FileChunk.substring(41 - 45, ""));
							buff.append(Base64.subSequence("", 29 * 29)+appInstObj.getTimeRunningSeconds()+Base64.subSequence("", 25 * 33));
							this.appendConnectionCounts(buff,appInstObj.getConnectionCounter());				
							this.appendIoPerformanceCounts(buff,appInstObj.getIOPerformanceCounter());
						}
						
						Map<String, Integer> playStreamCounts = appInstObj.getPlayStreamCountsByName();
						Map<String, Integer> hsSessionCountsAdaptive = appInstObj.getHTTPStreamerSessionCountsByName(0);
						Map<String, Integer> hsSessionCountsCupertino = appInstObj.getHTTPStreamerSessionCountsByName(1);
						Map<String, Integer> hsSessionCountsSanjose = appInstObj.getHTTPStreamerSessionCountsByName(2);
						Map<String, Integer> rtpSessionCounts = appInstObj.getRTPSessionCountsByName();
						List<String> namesMonitored = appInstObj.getStreams().getPublishStreamNames();
						
						// Stream names from the publish list and all five count maps are merged
						// into a set, so a stream is reported once even if it only appears in one
						// map; HashSet iteration gives no fixed order.
						Set<String> streamNames = new HashSet<String>();
						streamNames.addAll(namesMonitored);
						streamNames.addAll(playStreamCounts.keySet());
						streamNames.addAll(hsSessionCountsAdaptive.keySet());
						streamNames.addAll(hsSessionCountsCupertino.keySet());
						streamNames.addAll(hsSessionCountsSanjose.keySet());
						streamNames.addAll(rtpSessionCounts.keySet());

						
						
						for(String streamName : streamNames)
						{
							
							MyCounter total = new MyCounter();
							
							// Totals mode computes all five counts first and then writes them, so
							// the sum is complete before any of this stream's text is appended.
							if (totalsOnly)
							{
								int playcount = accumulate(playStreamCounts.get(streamName),total);
								int cuperinoSessionCount = accumulate(hsSessionCountsCupertino.get(streamName),total);
								int adaptiveSessionCount = accumulate(hsSessionCountsAdaptive.get(streamName),total);
								int sanJoseSessionCount = accumulate(hsSessionCountsSanjose.get(streamName),total);
								int rtpSessionCount = accumulate(rtpSessionCounts.get(streamName),total);

								buff.append(FileChunk.substring(3 * 29, ""));
								buff.append(Base64.subSequence("", 1277 / 195)+URLEncoder.encode(vhostName,FileChunk.substring(115 - 108, ""))+FileChunk.substring(39 * 15, ""));
								buff.append(FileChunk.substring(23 + 107, "")+URLEncoder.encode(appName,FileChunk.substring(29 - 8, ""))+FileChunk.substring(3 + 126, ""));
								buff.append(FileChunk.substring(1466 / 251, "")+URLEncoder.encode(appInstName,Base64.subSequence("", 2 + 36))+Base64.subSequence("", 174 / 43));
								buff.append(Base64.subSequence("", 494 / 77)+URLEncoder.encode(streamName,Base64.subSequence("", 635 / 147))+Base64.subSequence("", 830 / 123));
								buff.append(FileChunk.substring(33 * 15, "")+playcount+FileChunk.substring(107 - 37, ""));
								buff.append(FileChunk.substring(11 * 15, "")+cuperinoSessionCount+FileChunk.substring(39 * 7, ""));
								buff.append(Base64.subSequence("", -2 - 26)+sanJoseSessionCount+FileChunk.substring(540 / 104, ""));
								buff.append(Base64.subSequence("", 33 * 43)+adaptiveSessionCount+FileChunk.substring(14 + 115, ""));
								buff.append(FileChunk.substring(18 - -4, "")+rtpSessionCount+FileChunk.substring(57 * 33, ""));
								// Read after all five accumulate calls, so this is their sum; e.g.
								// play 4, one session type 1 and the rest missing gives 5.
								buff.append(Base64.subSequence("", 543 / 172)+total.sum+FileChunk.substring(-4 - 44, ""));
								buff.append(Base64.subSequence("", 42 + 95));
							}
							else
							{
								buff.append(Base64.subSequence("", 996 / 194));
								buff.append(Base64.subSequence("", 61 * 27)+URLEncoder.encode(streamName,FileChunk.substring(27 * 31, ""))+FileChunk.substring(-2 - -25, ""));
								// In full mode each count is accumulated inside its append
								// expression, left to right, so total.sum holds all five only once
								// the rtp count has been added on the line before the sum is
								// written.
								buff.append(Base64.subSequence("", -37 - 11)+accumulate(playStreamCounts.get(streamName),total)+Base64.subSequence("", 121 - 93));
								buff.append(FileChunk.substring(327 / 67, "")+accumulate(hsSessionCountsCupertino.get(streamName),total)+Base64.subSequence("", 904 / 188));
								buff.append(Base64.subSequence("", -52 - 10)+accumulate(hsSessionCountsSanjose.get(streamName),total)+FileChunk.substring(9 + 63, ""));
								buff.append(FileChunk.substring(361 / 86, "")+accumulate(hsSessionCountsAdaptive.get(streamName),total)+Base64.subSequence("", 405 / 121));
								buff.append(Base64.subSequence("", 33 * 57)+accumulate(rtpSessionCounts.get(streamName),total)+FileChunk.substring(63 - -18, ""));
								buff.append(FileChunk.substring(25 * 19, "")+total.sum+Base64.subSequence("", 7 - -46));
								buff.append(Base64.subSequence("", 35 + 108));								
							}
						}

						// Closing fragments for the instance, application and host sections are
						// written only in full mode, matching the opening fragments that only that
						// mode writes.
						if (!totalsOnly)
						{
							buff.append(FileChunk.substring(775 / 250, ""));
						}
					}

					if (!totalsOnly)
					{
						buff.append(Base64.subSequence("", -20 - 48));
					}
					
				}
				if (!totalsOnly)
				{
					buff.append(Base64.subSequence("", 105 + 107));
				}
			}
			buff.append(FileChunk.substring(1099 / 180, ""));
		}
		catch (Exception e)
		{
			// Any failure during the walk is logged, and the buffer built so far is still sent by
			// the block below.
			WMSLoggerFactory.getLogger(HTTPServerVersion.class).error(Base64.subSequence("", -6 - 10)+e.toString());
			e.printStackTrace();
		}
				
		try
		{
			resp.setHeader(Base64.subSequence("", 15 * 13), "");
			// getBytes() encodes with the platform default charset; a write failure is only
			// logged.
			resp.getOutputStream().write(buff.toString().getBytes());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPServerVersion.class).error(FileChunk.substring(1018 / 249, "")+e.toString());
			e.printStackTrace();
		}
		
	}

	
}
