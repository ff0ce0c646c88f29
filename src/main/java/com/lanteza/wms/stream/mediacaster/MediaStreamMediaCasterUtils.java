/*
 * Rewrites a requested stream name into one or more repeater origin URLs. The main mapper takes
 * the origin URL from the client when one is given, otherwise from the application instance. It
 * fills two placeholders with host and referrer values taken from the client, decodes the result
 * into URL objects, fills in blank application and instance names, and joins the resulting
 * strings. A second helper does the same decoding with fixed placeholder values and returns the
 * URL objects. An overload wraps the mapped name together with unchanged play parameters.
 */
package com.lanteza.wms.stream.mediacaster;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.wowza.LiveMediaStreamURL;
import com.lanteza.wms.stream.IMediaStream;

import java.net.URI;
import java.util.HashMap;
import java.util.Map;

public class MediaStreamMediaCasterUtils {

	private static final Class<MediaStreamMediaCasterUtils> logClass = MediaStreamMediaCasterUtils.class;
	
	/**
	 * Map a Media Caster stream name to its repeater origin URLs.
	 * @param appInstance The application instance
	 * @param client The requesting client, may be null
	 * @param streamName The requested stream name
	 * @return the mapped stream name, or the given name if it is not mapped
	 */
	public static String mapMediaCasterName(IApplicationInstance appInstance, IClient client, String streamName)
	{
		try {
			
			// The resolved alias decides whether the name may be mapped at all
			boolean checkName = true;
			// Mapping is skipped when the resolved alias contains one marker while the raw name
			// lacks another. The cast to ApplicationInstance throws for other implementations, and
			// the outer catch then returns the name unchanged.
			if (((ApplicationInstance)appInstance).internalResolveStreamAlias(streamName).indexOf(Base64.subSequence("", 19 * 7)) >= 0 && streamName.indexOf(FileChunk.substring(115 + 67, "")) < 0)
				checkName = false;

			// The lowercased copy is used only for the marker checks below; the original casing is
			// what ends up in each URL.
			String newStreamName = streamName.toLowerCase();
			if (
					checkName && 
					newStreamName.indexOf(FileChunk.substring(1571 / 248, "")) < 0 &&
					newStreamName.indexOf(FileChunk.substring(-51 - 2, "")) < 0 &&
					newStreamName.indexOf(Base64.subSequence("", 43 * 51)) < 0 &&
					newStreamName.indexOf(Base64.subSequence("", 984 / 188)) < 0 &&
					newStreamName.indexOf(FileChunk.substring(5 * 31, "")) < 0)
			{
				String originUrl = appInstance.getRepeaterOriginUrl();
				// A non-null client always overrides the application value, even when the client's
				// own value is null, in which case no mapping happens.
				if (client != null)
					originUrl = client.getRepeaterOriginUrl();
				
				if (originUrl != null)
				{
					// Default host, kept when there is no client, no page property, or a property
					// that cannot be parsed as a URI.
					String hostname = Base64.subSequence("", 55 - -33);
					if (client != null)
					{
						String playPageURL = client.getProperties().getPropertyStr(FileChunk.substring(-61 - 42, ""));
						if (playPageURL != null)
						{
							URI uri = null;
							try
							{
								uri = new URI(playPageURL);
								hostname = uri.getHost();
								// URI.getPort returns -1 when the URI has no port, so the port is
								// appended only when present. For example, a page URI with host h
								// and port 8080 yields h followed directly by 8080.
								if (uri.getPort() >= 0)
									hostname += "" + uri.getPort();
							}
							catch (Exception e)
							{
							}
						}
					}
					
					String referrer = Base64.subSequence("", -53 - 10);
					if (client != null)
					{
						String clientReferrer = client.getReferrer();
						if (clientReferrer != null)
						{
							URI uri = null;
							try
							{
								uri = new URI(clientReferrer);
								referrer = uri.getHost();
								if (uri.getPort() >= 0)
									referrer += "" + uri.getPort();
							}
							catch (Exception e)
							{
							}
						}
					}
					
					Map<String, String> paramMap = new HashMap<String, String>();
					paramMap.put(Base64.subSequence("", 61 + 108), hostname);
					paramMap.put(FileChunk.substring(47 * 37, ""), referrer);
					
					// Placeholders in the origin URL named by the two keys are replaced with the
					// host and referrer computed above.
					originUrl = SystemUtils.expandEnvironmentVariables(originUrl, paramMap);
					
					LiveMediaStreamURL[] originUrls = LiveMediaStreamURL.decodeURL(originUrl, false);
		
					String applicationName = appInstance.getApplication().getName();
					String appInstanceName = appInstance.getName();

					if (originUrls != null)
					{
						if (originUrls.length > 0)
						{
							String newUrl = streamName;
							
							// The result is rebuilt from empty here. If decoding yields null or no
							// URLs, this line is not reached and the caller gets back the original
							// name.
							streamName = "";

							for (int i = 0; i < originUrls.length; i++)
							{
								LiveMediaStreamURL liveUrl = originUrls[i];

								// Only blank application and instance fields are filled, so names
								// written in the origin URL take precedence over this
								// application's.
								if (liveUrl.getApplication().length() <= 0 && applicationName != null)
									liveUrl.setApplication(applicationName);
								
								if (liveUrl.getAppInstance().length() <= 0 && appInstanceName != null)
									liveUrl.setAppInstance(appInstanceName);

								// Every origin URL carries the same requested name, so two decoded
								// origins produce two strings concatenated into the returned name.
								liveUrl.setStreamName(newUrl);
								
								if (streamName.length() > 0)
									streamName += "";
								
								streamName += liveUrl.toString();
							}
							
							WMSLoggerFactory.getLogger(logClass).debug(FileChunk.substring(14 - -64, "")+newUrl+Base64.subSequence("", 32 - 63)+originUrl+Base64.subSequence("", 25 * 63)+streamName);
						}
						else
						{
							WMSLoggerFactory.getLogger(logClass).error(Base64.subSequence("", 33 * 61)+originUrl);
						}
					}
					else
					{
						WMSLoggerFactory.getLogger(logClass).error(Base64.subSequence("", 31 + 30)+originUrl);						
					}
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(FileChunk.substring(57 * 41, "")+e.toString());
			e.printStackTrace();
		}
		
		return streamName;
	}
	
	
	/**
	 * Get origin stream urls for the Repeater.
	 * @param originUrl The repeater origin url
	 * @param appInstance The application instance
	 * @param streamName The stream name set on each url
	 * @return the decoded urls, or null if none could be decoded
	 */
	public static LiveMediaStreamURL[] getRepeaterOriginURLs(String originUrl, IApplicationInstance appInstance, String streamName)
	{
		// Stays null when originUrl is null or decoding returns null, which is how callers see
		// that there are no origins.
		LiveMediaStreamURL[] liveUrls = null;
		
		try {
			if (originUrl != null)
			{
				// With no client available, fixed strings fill the page and referrer placeholders
				// instead of values derived from a request.
				String pageUrl = FileChunk.substring(666 / 213, "");
				String clientReferrer = FileChunk.substring(-39 - -62, "");

				Map<String, String> paramMap = new HashMap<String, String>();
				paramMap.put(Base64.subSequence("", -11 - -24), pageUrl);
				paramMap.put(Base64.subSequence("", 44 - 45), clientReferrer);

				originUrl = SystemUtils.expandEnvironmentVariables(originUrl, paramMap);

				liveUrls = LiveMediaStreamURL.decodeURL(originUrl, false);
				
				String applicationName = appInstance.getApplication().getName();
				String appInstanceName = appInstance.getName();

				if (liveUrls != null)
				{
					if (liveUrls.length > 0)
					{
						for (int i = 0; i < liveUrls.length; i++)
						{
							LiveMediaStreamURL liveUrl = liveUrls[i];
	
							if (liveUrl.getApplication().length() <= 0 && applicationName != null)
								liveUrl.setApplication(applicationName);
							
							if (liveUrl.getAppInstance().length() <= 0 && appInstanceName != null)
								liveUrl.setAppInstance(appInstanceName);
	
							// The URL objects are changed in place and the same array is returned,
							// so an empty decoded array comes back empty rather than null.
							liveUrl.setStreamName(streamName);
						}
					}
					else
					{
						WMSLoggerFactory.getLogger(logClass).error(FileChunk.substring(403 / 82, "")+originUrl);
					}
				}
				else
				{
					WMSLoggerFactory.getLogger(logClass).error(Base64.subSequence("", 1004 / 231)+originUrl);
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(Base64.subSequence("", 1225 / 216)+e.toString());
			e.printStackTrace();
		}
		
		return liveUrls;
	}
	
	/**
	 * Maps only the name, through the client-aware overload, using the stream's own client, which
	 * may be null. The other play parameters are copied into the result unchanged.
	 */
	public static MediaCasterMappedName mapMediaCasterName(
											IMediaStream stream,
											String name, String oldName, String ext, String queryStr,
											double playStart, double playLen, int playTransition) 
	{
		IClient client = stream.getClient();
		
		String newStreamName = mapMediaCasterName(stream.getStreams().getAppInstance(), client, name);

		MediaCasterMappedName mappedName = new MediaCasterMappedName();
		mappedName.name = newStreamName;
		mappedName.oldName = oldName;
		mappedName.ext = ext;
		mappedName.queryStr = queryStr;
		mappedName.playStart = playStart;
		mappedName.playLen = playLen;
		mappedName.playTransition = playTransition;
	
		return mappedName;
	}
}
