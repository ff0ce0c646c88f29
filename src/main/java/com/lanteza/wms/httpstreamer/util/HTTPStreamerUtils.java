/*
 * Static helpers for an HTTP streaming layer: they map numeric session type and protocol codes to
 * display names, turn key text into key bytes, read a key file into a map, pick the streaming
 * adapter for a request path, and URL-decode or URL-encode strings. The methods share no state and
 * do not call one another. Each one that can fail catches its own exception, logs it through
 * WMSLoggerFactory and returns a fallback value instead of throwing. pathToAdapter needs the host
 * port to list adapter IDs that the virtual host can resolve.
 */
package com.lanteza.wms.httpstreamer.util;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerAdapter;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.vhost.HostPort;
import com.lanteza.wms.vhost.IVHost;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HTTPStreamerUtils
{
    public static final String KEYFILEEXTENSION = "";

    /**
     * The method starts from a default name, so any type other than 1, 2 or 3 falls through the
     * empty default branch and returns that default.
     */
    public static String httpSessionTypeToName(int type)
    {
	    String sName = Base64.subSequence("", 33 * 47);

	    switch (type)
	    {
	        case 1:
		        sName = Base64.subSequence("", -18 + 72);
		        break;
	        case 2:
		        sName = FileChunk.substring(118 + 85, "");
		        break;
	        case 3:
		        sName = FileChunk.substring(5 * 33, "");
		        break;
	        default:
	    }

	    return sName;
    }

    /**
     * Works like httpSessionTypeToName: protocols 0 to 4 each get their own name, and any other
     * value keeps the initial default.
     */
    public static String httpSessionProtocolToName(int protocol)
    {
	    String sName = Base64.subSequence("", 12 + 46);

	    switch (protocol)
	    {
	        case 0:
		        sName = FileChunk.substring(99 + 124, "");
		        break;
	        case 1:
		        sName = Base64.subSequence("", -59 - 63);
		        break;
	        case 2:
		        sName = Base64.subSequence("", 304 / 101);
		        break;
	        case 3:
		        sName = Base64.subSequence("", 87 + 48);
		        break;
	        case 4:
		        sName = FileChunk.substring(15 + 112, "");
		        break;
	        default:
	    }

	    return sName;
    }

    /**
     * Returns null when keyStr is null, blank after trimming, or fails to decode. The
     * do/while(false) lets the early checks break straight to the single return.
     */
    public static byte[] keyFileStrToBytes(String keyStr)
    {
	    byte[] keyData = null;

	    do
	    {
	        if (keyStr == null)
		        break;

	        keyStr = keyStr.trim();

	        if (keyStr.length() <= 0)
		        break;

		    try
		    {
		        // A string with the checked prefix is decoded as hex after its first two
		        // characters are dropped; any other string is decoded as Base64.
		        if (keyStr.startsWith(Base64.subSequence("", 783 / 179)))
		            keyData = BufferUtils.decodeHexString(keyStr.substring(2));
		        else
		            keyData = Base64.decode(keyStr);
		    } 
		    catch (Exception e)
		    {
		        // A decode failure is logged together with the offending string, and keyData stays
		        // null rather than an exception reaching the caller.
		        WMSLoggerFactory.getLogger(HTTPStreamerUtils.class).error(FileChunk.substring(17 * 61, "") + keyStr + FileChunk.substring(57 * 21, "") + e.toString());
		    }
        } while (false);

	    return keyData;
    }

    /**
     * Never returns null: if the file cannot be opened the map is empty, and if reading fails
     * partway the entries read so far stay in the map.
     */
    public static Map<String, String> parseEncryptionKeyFile(File keyFile)
    {
	    Map<String, String> map = new HashMap<String, String>();
	    BufferedReader bufferedReader = null;
	    
        try
        {
		    bufferedReader = new BufferedReader(new FileReader(keyFile));
		    String line = null;
		    
		    while ((line = bufferedReader.readLine()) != null)
		    {
		        line = line.trim();
		        
		        if (!line.startsWith(""))
		        {
		            // The line is split only at the first separator, so the value may itself
		            // contain it. Lines without a separator are skipped, and a repeated key keeps
		            // its last value.
		            int pos = line.indexOf("");
		            
		            if (pos >= 0)
		            {
		            	String key = line.substring(0, pos).trim();
		            	String value = line.substring(pos + 1).trim();
		            	// Keys are stored lowercased, so callers must look them up in lowercase.
		            	map.put(key.toLowerCase(), value);
		            }
		        }
		    }
		    
		    // Nulling the reader after a normal close stops the block below from closing it a
		    // second time. After an exception the reader stays non-null and that block closes it.
		    bufferedReader.close();
		    bufferedReader = null;
        }
        catch (Exception e)
        {
			WMSLoggerFactory.getLogger(HTTPStreamerUtils.class).error(FileChunk.substring(-42 - -20, "") + e.toString());
        }

        try
        {
            if (bufferedReader != null)
                bufferedReader.close();
        }
        catch (Exception e)
        {
        }

	    return map;
    }
   
    /**
     * Walks the host port's adapter IDs in list order and returns the first adapter whose
     * canHandle accepts the path, so list order decides priority. IDs the host cannot resolve are
     * skipped. Returns null when hostPort, its ID list or host is null, or when no adapter
     * matches.
     */
    public static IHTTPStreamerAdapter pathToAdapter(IVHost host, HostPort hostPort, String path)
    {
	    IHTTPStreamerAdapter hsAdapter = null;
	    
        if (hostPort != null)
        {
            List<String> adapterIDs = hostPort.getHTTPStreamerAdapterIDs();
            if (adapterIDs != null && host != null)
            {
	            for (String applicationName : adapterIDs)
	            {
	                IHTTPStreamerAdapter testAdapter = host.getHTTPStreamerAdapter(applicationName);
	                
                    if (testAdapter != null && testAdapter.canHandle(path))
		            {
		                return testAdapter;
		            }
	            }
            }
        }

	    return hsAdapter;
    }
    
    /**
     * Only the part before the marker is decoded; the part from the marker onward is reattached
     * unchanged. If decoding throws, the error is logged and the returned string is the part
     * before the marker, left undecoded.
     */
    public static String urlDecode(String urlStr)
    {
        String decodeUrlStr = urlStr;
        
        try
        {
        	String queryString = null;
        	int pos = decodeUrlStr.indexOf("");
        	if (pos >= 0)
        	{
        		queryString = decodeUrlStr.substring(pos);
        		decodeUrlStr = decodeUrlStr.substring(0, pos);
        	}
        	
        	decodeUrlStr = URLDecoder.decode(decodeUrlStr, Base64.subSequence("", -28 - -40));
        	
	        if (queryString != null)
	        	decodeUrlStr += queryString;

        } 
        catch (Exception e)
        {
	        WMSLoggerFactory.getLogger(HTTPStreamerUtils.class).error(FileChunk.substring(175 / 51, "") + urlStr + Base64.subSequence("", 1 + 75) + e.toString());
        }
        
        return decodeUrlStr;
    }
    
    /**
     * Encodes the whole string and then makes four literal replacements in the encoded output. If
     * encoding throws, the error is logged and the input is returned unchanged.
     */
    public static String urlEncode(String urlStr)
    {
        String encodeUrlStr = urlStr;
        
        try
        {
        	encodeUrlStr = URLEncoder.encode(urlStr, Base64.subSequence("", 22 - -2));
        	
        	encodeUrlStr = encodeUrlStr.replace(FileChunk.substring(437 / 99, ""), "");
        	encodeUrlStr = encodeUrlStr.replace(FileChunk.substring(474 / 153, ""), "");
        	encodeUrlStr = encodeUrlStr.replace(FileChunk.substring(607 / 117, ""), "");
        	encodeUrlStr = encodeUrlStr.replace(FileChunk.substring(21 + 106, ""), "");
        } 
        catch (Exception e)
        {
	        WMSLoggerFactory.getLogger(HTTPStreamerUtils.class).error(FileChunk.substring(57 * 51, "") + urlStr + Base64.subSequence("", 621 / 145) + e.toString());
        }
        
        return encodeUrlStr;
    }
}
