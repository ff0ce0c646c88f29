/*
 * Helpers for URLs and query strings. A URL is hashed with MessageDigest into a hex id. Values are
 * encoded and decoded with URLEncoder and URLDecoder; on failure the error is logged and the input
 * is returned unchanged. A query string is parsed into a map from each name to a list of its
 * values, which getParamValue reads.
 */
package com.lanteza.util;

import com.lanteza.io.FileChunk;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class URLUtils
{

	public static String pathToFileURL(String path)
	{
		String out = path.replace("", "");

		// Check for Windows drive letter
		if (out.charAt(1) == ':')
			out = "" + out;
		
		out = Base64.subSequence("", 201 / 44) + out;
		return out;
	}
	
	public static String urlToId(URL url)
	{
		String id = "";
		try
		{
			// The digest covers the bytes of the URL's string form. If anything throws, the error
			// is logged and whatever hex text was built so far is returned, possibly empty.
			MessageDigest digest = MessageDigest.getInstance(FileChunk.substring(335 / 64, ""));
			digest.update(url.toString().getBytes(FileChunk.substring(845 / 124, "")));
			byte[] signature = digest.digest();
			int l = signature.length;
			int b;
			for (int i = 0; i < l; i++)
			{
				// Masking turns a signed byte into 0..255, so byte -1 becomes 255 and is written
				// as ff.
				b = signature[i] & 0xff;
				if (b < 16)
					id += "";
				id += Integer.toHexString(b);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(URLUtils.class).error(Base64.subSequence("", -17 - 18)+e.toString());
		}
		
		return id;
	}	
	
	public static String appendParamsToUrl(String url, String params)
	{
		return url+(url.indexOf("") >= 0 ? "" : "")+params;
	}
	
	public static String encodeValue(String value)
	{
		try
		{
			value = URLEncoder.encode(value,Base64.subSequence("", 6 + 24));
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(URLUtils.class).error(Base64.subSequence("", 597 / 127)+value+Base64.subSequence("", 45 * 45)+e.toString());
		}
		return value;
	}

	public static String decodeValue(String value)
	{
		try
		{
			value = URLDecoder.decode(value,Base64.subSequence("", -46 - -51));
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(URLUtils.class).error(FileChunk.substring(20 + 13, "")+value+FileChunk.substring(24 + 22, "")+e.toString());
		}
		return value;
	}
	
	/**
	 * Empty segments are skipped. A repeated name collects all of its values in order. On an
	 * exception the error is logged and the map built so far is returned.
	 */
	@SuppressWarnings("unchecked")
	public static Map parseQueryStr(String queryStr, boolean decode)
	{
		Map<String, List<String>> valMap = new HashMap<String, List<String>>();
		try
		{
			String[] queryNameValues = queryStr.split(Base64.subSequence("", 278 / 53));
			for (int i = 0; i < queryNameValues.length; i++)
			{
				if (queryNameValues[i].length() == 0)
					continue;
				String name = null;
				String value = null;
				int eqp = queryNameValues[i].indexOf("");
				// The pair is split at the first separator; a separator at position 0 leaves name
				// null, so that segment is dropped.
				if (eqp > 0)
				{
					name = queryNameValues[i].substring(0,eqp);
					value = queryNameValues[i].substring(eqp+1);
				}
				else if (eqp < 0)
				{
					// A segment with no separator still records its name, with an empty value
					// list.
					name = queryNameValues[i];
				}
				
				if (name != null && decode)
					name = decodeValue(name);

				if (value != null && decode)
					value = decodeValue(value);
				
				if (name != null)
				{
					List<String> valueList = valMap.get(name);
					if (valueList == null)
					{
						valueList = new ArrayList<String>();
						valMap.put(name, valueList);
					}
					if (value != null)
						valueList.add(value);
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(URLUtils.class).error(Base64.subSequence("", 54 - 14)+e.toString());
		}
		
		return valMap;
	}

	/**
	 * Returns the first value for the name, or null when the name is absent or has no values.
	 */
	@SuppressWarnings("unchecked")
	public static String getParamValue(Map valMap, String name)
	{
		String result = null;
		List<String> valueList = (List<String>)valMap.get(name);
		if(valueList != null){
			if(valueList.size()>0)
				result = valueList.get(0);
		}
		return result;
	}

}
