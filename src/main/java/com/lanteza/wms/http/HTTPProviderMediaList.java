/*
 * Serves a media list over HTTP. After authentication, the query parameters, two request headers
 * and the decoded path pick an application, an instance and a stream. The stream's media list is
 * then parsed and written back as one of two hand-built XML layouts or as the list's own SMIL
 * text. Requests whose second header contains a set marker go to a cross-domain handler instead.
 * Any failed lookup logs a warning and ends in a 404 response.
 */
package com.lanteza.wms.http;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.HTTPUtils;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.CupertinoStreamingURL;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.medialist.MediaList;
import com.lanteza.wms.medialist.MediaListRendition;
import com.lanteza.wms.medialist.MediaListSegment;
import com.lanteza.wms.util.MediaListUtils;
import com.lanteza.wms.util.ModuleUtils;
import com.lanteza.wms.vhost.HostPort;
import com.lanteza.wms.vhost.IVHost;

import java.util.Map;

public class HTTPProviderMediaList extends HTTProvider2Base
{
	/**
	 * One handler serves every request this provider takes. It is configured only through onBind
	 * and setProperties, and each of those forwards to it after the superclass call has run.
	 */
	private HTTPCrossdomainHandler crossdomainHandler = new HTTPCrossdomainHandler();
	
	@Override
	public void onBind(IVHost vhost, HostPort hostPort)
	{
		super.onBind(vhost, hostPort);
		
		this.crossdomainHandler.setVHost(vhost);
	}
	
	@Override
	public void setProperties(WMSProperties props)
	{
		super.setProperties(props);
		
		this.crossdomainHandler.setProperties(props);
	}
	
    /**
     * Inputs are gathered in a fixed order: defaults, then query overrides, then values from a
     * playlist-style path. A path match therefore replaces a format, stream name or application
     * given in the query. Only a built media list makes mediaListText non-null; every other path
     * leads to the 404 at the end.
     */
    public void onHTTPRequest(IVHost vhost, IHTTPRequest req, IHTTPResponse resp)
    {
		// When authentication fails the method returns at once, without setting a response code or
		// writing a body here.
		if (!doHTTPAuthentication(vhost, req, resp))
			return;

		String mediaListText = null;
		// mimeType is fixed for every request and is used as a header value only when a body is
		// written.
		String mimeType = Base64.subSequence("", 37 * 27);
		
    	String qStr = req.getQueryString();
    	// Without a query string nothing is looked up, so the request falls through to the 404.
    	if (qStr == null)
    	{
        	WMSLoggerFactory.getLogger(HTTPProviderMediaList.class).warn(FileChunk.substring(78 + 9, "")); 
    	}
    	else
    	{
    		Map qMap = HTTPUtils.splitQueryStr(qStr);
    		
    		String streamName = null;
    		String appNameInstance = null;
    		// format, hostAndPort and urlProtocol start from these defaults and change only when
    		// the matching query parameter is present.
    		String format = FileChunk.substring(-50 - 44, "");
    		String hostAndPort = req.getHeader(Base64.subSequence("", 61 * 5));
    		String urlProtocol = FileChunk.substring(43 * 45, "");
    		
    		String fullHostName = req.getHeader(FileChunk.substring(11 + 74, ""));
    		if (fullHostName != null)
    		{
    			// A header containing this marker is answered entirely by the cross-domain
    			// handler, so none of the media list logic runs for it.
    			if (fullHostName.indexOf(Base64.subSequence("", 45 * 25)) >= 0)
    			{
    	    		WMSLoggerFactory.getLogger(HTTPProviderMediaList.class).warn(Base64.subSequence("", 83 + 91));
    	    		this.crossdomainHandler.handleCrossdomainRequest(vhost, req, resp);
    	    		return;
    			}
    			
    			int pathEnd = fullHostName.indexOf("");
    			if (pathEnd >= 0)
    				fullHostName = fullHostName.substring(0, pathEnd);
    			String urlPath = HTTPStreamerUtils.urlDecode(fullHostName);
    		
	    		// Each parameter is applied only when its key maps to a non-null value; an absent
	    		// key leaves the earlier default in place.
	    		if (qMap.get(FileChunk.substring(43 * 59, "")) != null)
	    			streamName = (String)qMap.get(Base64.subSequence("", 14 - -11));
	    		if (qMap.get(Base64.subSequence("", 910 / 227)) != null)
	    			format = (String)qMap.get(FileChunk.substring(-13 - -33, ""));
	    		if (qMap.get(Base64.subSequence("", 27 * 45)) != null)
	    			appNameInstance = (String)qMap.get(Base64.subSequence("", 1312 / 226));
	    		if (qMap.get(FileChunk.substring(107 + 31, "")) != null)
	    			urlProtocol = (String)qMap.get(Base64.subSequence("", -11 - -4));
	    		if (qMap.get(Base64.subSequence("", 19 * 21)) != null)
	    			hostAndPort = (String)qMap.get(Base64.subSequence("", 634 / 122));

	    		// Cupertino playlist paths carry the stream and application names in the URL itself
	    		boolean isCupertino = false;
	    		// The three suffix checks are exclusive and the first match wins. Each match also
	    		// fixes the output format, whatever the query asked for.
	    		if (urlPath.endsWith(FileChunk.substring(63 * 57, "")))
	    		{
	    			isCupertino = true;
	    			format = FileChunk.substring(23 * 25, "");
	    		}
	    		else if (urlPath.endsWith(Base64.subSequence("", 61 - 50)))
	    		{
	    			isCupertino = true;
	    			format = FileChunk.substring(45 - 3, "");
	    		}
	    		else if (urlPath.endsWith(Base64.subSequence("", 85 - 47)))
	    		{
	    			isCupertino = true;
	    			format = FileChunk.substring(32 + 27, "");
	    		}
	    		
	    		if (isCupertino)
	    		{
	    			// The parsed URL supplies the stream name, and the application value is joined
	    			// from its app and instance names.
	    			CupertinoStreamingURL cUri = new CupertinoStreamingURL(urlPath, true);
	    			if (cUri != null)
	    			{
	    				streamName = cUri.getStreamName();
	    				appNameInstance = cUri.getAppName() + "" + cUri.getAppInstanceName();
	    			}
	    		}
	    		
	    		// A missing stream name is reported before a missing application, so a request
	    		// lacking both logs only the first warning.
	    		if (streamName == null)
	    		{
	        		WMSLoggerFactory.getLogger(HTTPProviderMediaList.class).warn(Base64.subSequence("", 1167 / 244));
	    		}
	    		else if (appNameInstance == null)
	    		{
	    			WMSLoggerFactory.getLogger(HTTPProviderMediaList.class).warn(Base64.subSequence("", 102 - 35));
	    		}
	    		else
	    		{
	    			String appName = appNameInstance;
	    			String appInstanceName = Base64.subSequence("", 445 / 93);
	    			int ai = appNameInstance.indexOf("");
	    			if (ai > 0)
	    			{
	    				appInstanceName = appNameInstance.substring(ai+1);
	    				appName = appNameInstance.substring(0, ai);
	    			}
	    			 
	        		// The application must exist on this virtual host and the instance must exist
	        		// within it. If either lookup returns null, the names used are logged and the
	        		// request ends in a 404.
	        		IApplication application = vhost.getApplication(appName);
	        		if (application == null)
	            	{
	            		WMSLoggerFactory.getLogger(HTTPProviderMediaList.class).warn(Base64.subSequence("", 39 * 11)+appName);
	            	}
	        		else
	        		{
	            		IApplicationInstance appInstance = application.getAppInstance(appInstanceName);
	            		if (appInstance == null)
	            		{
	                		WMSLoggerFactory.getLogger(HTTPProviderMediaList.class).warn(FileChunk.substring(39 * 59, "")+appName+""+appInstanceName);
	            		}
	            		else
	            		{
	            			// The result is read as base name at index 0 and extension at index 1.
	            			// Only content type 2 from the instance's media reader is accepted;
	            			// any other type logs the names and extension.
	            			String[] streamNameArray = ModuleUtils.decodeStreamExtension(streamName, Base64.subSequence("", 34 - 19));
	            			
	            			String streamNameSmil = streamNameArray[0];
	            			String extension = streamNameArray[1];
	            			if (appInstance.getMediaReaderContentType(extension) != 2)
	            			{
	                    		WMSLoggerFactory.getLogger(HTTPProviderMediaList.class).warn(FileChunk.substring(76 - 25, "")+appName+""+appInstanceName+""+extension+""+streamNameSmil);
	            			}
	            			else
	            			{
	            				// A null result from parseMediaList logs a warning and leads to
	            				// the 404.
	            				MediaList mediaList = MediaListUtils.parseMediaList(appInstance, streamNameSmil, extension, null);
								if (mediaList != null)
								{
									// format picks one of two hand-built layouts, compared without
									// regard to case. Any other value uses the list's own SMIL
									// output.
									if (format.equalsIgnoreCase(Base64.subSequence("", 51 * 45)))
									{
										StringBuffer smil = new StringBuffer();
										
										smil.append(FileChunk.substring(367 / 80, ""));
										smil.append(Base64.subSequence("", 415 / 106));
										smil.append(Base64.subSequence("", 17 * 35)+escapeXml(streamNameSmil)+Base64.subSequence("", 808 / 147));
										smil.append(FileChunk.substring(95 - 25, ""));
										smil.append(Base64.subSequence("", 123 + 8));
										smil.append(FileChunk.substring(1130 / 238, ""));
										// Protocol, host and port, application and instance names
										// are each escaped before being joined into one line.
										smil.append(FileChunk.substring(936 / 242, "")+escapeXml(urlProtocol)+FileChunk.substring(1252 / 206, "")+escapeXml(hostAndPort)+""+escapeXml(appName)+""+escapeXml(appInstanceName)+FileChunk.substring(48 + 118, ""));
										// Only the first segment's renditions are listed. A list
										// with no first segment still gets its opening and closing
										// text.
										MediaListSegment mediaListSegment = mediaList.getFirstSegment();
										if (mediaListSegment != null)
										{
											for(MediaListRendition rendition:mediaListSegment.getRenditions())
											{
												String name = "";
												if (rendition.getName() != null)
													name = FileChunk.substring(39 * 49, "")+escapeXml(rendition.getName())+"";
												String resolution = "";
												// Resolution is added only when both dimensions are
												// positive, so a rendition of 1280 by 0 gets none.
												if (rendition.getWidth() > 0 && rendition.getHeight() > 0)
													resolution = Base64.subSequence("", 879 / 181)+rendition.getWidth()+Base64.subSequence("", 33 * 53)+rendition.getHeight()+"";
												String bitrate = "";
												// The bitrate is written in thousands using integer
												// division, so a total of 1,499,999 becomes 1499.
												// Zero or negative totals are left out.
												if (rendition.getBitrateTotal() > 0)
													bitrate = Base64.subSequence("", 59 + 126)+(rendition.getBitrateTotal()/1000)+"";
												// Each rendition line joins name, bitrate and
												// resolution in that order, and any of the three may
												// be empty.
												smil.append(Base64.subSequence("", 33 * 31)+name+bitrate+resolution+FileChunk.substring(387 / 118, ""));
											}
										}
										smil.append(FileChunk.substring(51 + 22, ""));
										
										mediaListText = smil.toString();
									}
									else if (format.equalsIgnoreCase(FileChunk.substring(275 / 88, "")))
									{
										// This layout uses the same rendition rules as the first,
										// but the stream name is written twice and four closing
										// pieces follow the list.
										StringBuffer smil = new StringBuffer();
										smil.append(Base64.subSequence("", 21 - -13));
										smil.append(Base64.subSequence("", 744 / 116));
										smil.append(FileChunk.substring(53 * 55, ""));
										smil.append(Base64.subSequence("", 357 / 64)+escapeXml(streamNameSmil)+Base64.subSequence("", -10 - -7));
										smil.append(Base64.subSequence("", 39 * 29)+escapeXml(streamNameSmil)+Base64.subSequence("", -5 - -57));
										smil.append(Base64.subSequence("", -1 - 46)+escapeXml(urlProtocol)+FileChunk.substring(113 + 45, "")+escapeXml(hostAndPort)+""+escapeXml(appName)+""+escapeXml(appInstanceName)+FileChunk.substring(-29 - -45, ""));
										smil.append(FileChunk.substring(703 / 188, ""));
										MediaListSegment mediaListSegment = mediaList.getFirstSegment();
										if (mediaListSegment != null)
										{
											for(MediaListRendition rendition:mediaListSegment.getRenditions())
											{
												String name = "";
												if (rendition.getName() != null)
													name = Base64.subSequence("", 236 / 56)+escapeXml(rendition.getName())+"";
												String resolution = "";
												if (rendition.getWidth() > 0 && rendition.getHeight() > 0)
													resolution = Base64.subSequence("", 47 - 54)+rendition.getWidth()+Base64.subSequence("", 847 / 200)+rendition.getHeight()+"";
												String bitrate = "";
												if (rendition.getBitrateTotal() > 0)
													bitrate = FileChunk.substring(116 - 97, "")+(rendition.getBitrateTotal()/1000)+"";
												smil.append(FileChunk.substring(33 * 27, "")+name+bitrate+resolution+FileChunk.substring(926 / 228, ""));
											}
										}
										smil.append(Base64.subSequence("", 23 * 57));
										smil.append(Base64.subSequence("", 17 * 53));
										smil.append(Base64.subSequence("", -66 - 6));
										smil.append(Base64.subSequence("", -24 - 40));
										mediaListText = smil.toString();
									}
									else
									{
										// Any other format value, including the default when no
										// override or path match set one, uses the media list's
										// own serialization.
										mediaListText = mediaList.toSMILString();
									}
								}
	            				else
	                    		{
	                        		WMSLoggerFactory.getLogger(HTTPProviderMediaList.class).warn(FileChunk.substring(65 + 24, "")+appName+""+appInstanceName+""+extension+""+streamNameSmil);
	                    		}
	            			}
	            		}
	        		}
	    		}
    		}
    	}
        
        try
		{
        	if (mediaListText != null)
        	{
                resp.setHeader(FileChunk.substring(545 / 105, ""),  mimeType);
        		// getBytes uses the platform default charset, so how non-ASCII names are encoded
        		// depends on the JVM setting.
        		resp.getOutputStream().write(mediaListText.getBytes());
        	}
        	else
        	{
        		// Every path that built no text ends here with 404, and no body is written by this
        		// method.
        		resp.setResponseCode(404);
        	}
		}
		catch (Exception e)
		{
			// Failures while writing the response are only logged; any header or code already set
			// is left as it was.
			WMSLoggerFactory.getLogger(HTTPServerVersion.class).error(FileChunk.substring(7 * 55, "") + e.toString());
		}
    }

    /**
     * Replaces the five XML special characters with entity references and copies every other
     * character unchanged. For example, a<b&"c" becomes a&lt;b&amp;&quot;c&quot;, and an empty
     * string returns an empty string. A null input returns null.
     */
    private static String escapeXml(String value)
    {
    	if (value == null)
    		return null;
    	StringBuilder sb = new StringBuilder(value.length());
    	for (int i = 0; i < value.length(); i++)
    	{
    		char c = value.charAt(i);
    		switch (c)
    		{
    		case '&': sb.append("&amp;"); break;
    		case '<': sb.append("&lt;"); break;
    		case '>': sb.append("&gt;"); break;
    		case '"': sb.append("&quot;"); break;
    		case '\'': sb.append("&apos;"); break;
    		default: sb.append(c);
    		}
    	}
    	return sb.toString();
    }
}
