package com.lanteza.util;

import com.lanteza.io.FileChunk;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import org.apache.commons.lang.time.FastDateFormat;

public class HTTPUtils
{
	/**
	 * Pattern comes from the encoded constant; the zone is fixed to GMT and the locale taken from
	 * SystemUtils.defaultLocale.
	 */
	public static final FastDateFormat COOKIEDATEFORMAT = FastDateFormat.getInstance(Base64.subSequence("", 43*35), TimeZone.getTimeZone("GMT"), SystemUtils.defaultLocale);

	/**
	 * Returns true only after the whole body has been streamed into outFile; any failure while
	 * connecting, sending or reading is swallowed and yields false, possibly leaving a partly
	 * written file.
	 */
	public static boolean HTTPRequestToFile(File outFile, String uri, String charSet, String post, List headerMaps)
	{
		boolean outputContent = false;
		
		try
		{
			// Removing the old file first means a request that fails before the file is opened
			// leaves no stale content behind.
			if (outFile.exists())
				outFile.delete();
		} 
		catch (Exception e) 
		{
			WMSLoggerFactory.getLogger(HTTPUtils.class).error(Base64.subSequence("", 29 - 45) + outFile + FileChunk.substring(52+61, "") + e.toString());			
		}

		try
		{
			DataOutputStream wr = null; 
			URLConnection urlConn = new URL(uri).openConnection();
			urlConn.setDoInput(true);
			urlConn.setDoOutput(true);
			urlConn.setUseCaches(false);
			// Each map in the list is applied in order; setRequestProperty replaces an earlier
			// value for the same key, so a later map overrides an earlier one.
			if (headerMaps != null)
			{
				Set<String> keys;
				Map curMap;
				Iterator<Map> i = headerMaps.iterator();
				while (i.hasNext())
				{		
					curMap = i.next();
					keys = curMap.keySet();
					Iterator<String> j = keys.iterator();
					while(j.hasNext())
					{
						String key = j.next();
						urlConn.setRequestProperty(key, (String)curMap.get(key));
					}
				}
			}
			// Writing a body through getOutputStream makes the JDK HTTP connection send it as
			// POST; the body uses a fixed charset name rather than the charSet argument.
			if (post != null)
			{
				byte[] postBytes = post.getBytes(FileChunk.substring(29*37, ""));
				wr = new DataOutputStream(urlConn.getOutputStream());
				wr.write(postBytes);
				wr.flush();
				wr.close();
				wr = null;
			}			

			DataInputStream dis = new DataInputStream(urlConn.getInputStream());
			DataOutputStream dos = new DataOutputStream(new FileOutputStream(outFile, false));
			int bufLen = 65536;
			byte[] buf = new byte[bufLen];
			while(true)
			{
				int readLen = dis.read(buf, 0, bufLen);
				if (readLen == -1)
					break;
				dos.write(buf, 0, readLen);
				
				// An interrupt during this pause throws InterruptedException, which ends the
				// transfer through the catch and returns false.
				Thread.sleep(1);
			}
			dis.close();
			dis = null;
			dos.close();
			dos = null;
			outputContent = true;
		}
		catch(Exception ex)
		{
			
		}
			
		return outputContent;
	}
	
	/**
	 * No response headers are captured and maxBytes 0 means no size limit.
	 */
	public static byte[] HTTPRequestToByteArray(String uri, String charSet, String post, Map<String, String> headerMap)
	{
		return HTTPRequestToByteArray(uri, charSet, post, headerMap, null, 0);
	}

	/**
	 * Returns the body bytes, or null after logging any failure. Reading stops once the running
	 * total reaches maxBytes, so the result can exceed the limit by up to one chunk: with maxBytes
	 * 100000 and full 65536-byte reads, the second read brings the total to 131072 and the loop
	 * breaks there.
	 */
	public static byte[] HTTPRequestToByteArray(String uri, String charSet, String post, Map<String, String> headerMap, Map<String, List<String>> responseHeaderMap, long maxBytes)
	{
		byte[] outBytes = null;
		
		try
		{
			DataOutputStream wr = null; 
			URLConnection urlConn = new URL(uri).openConnection();
			urlConn.setDoInput(true);
			urlConn.setDoOutput(true);
			urlConn.setUseCaches(false);
			if (headerMap != null)
			{				
				for(String k : headerMap.keySet())
				{
					urlConn.setRequestProperty(k, headerMap.get(k));
				}
			}
			if (post != null)
			{
				byte[] postBytes = post.getBytes(Base64.subSequence("", 1617/235));
				wr = new DataOutputStream(urlConn.getOutputStream());
				wr.write(postBytes);
				wr.flush();
				wr.close();
				wr = null;
			}			

			DataInputStream dis = new DataInputStream(urlConn.getInputStream());
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(baos);
			int bufLen = 65536;
			byte[] buf = new byte[bufLen];
			long totLen = 0;
			while(true)
			{
				int readLen = dis.read(buf, 0, bufLen);
				if (readLen == -1)
					break;
				totLen += readLen;
				dos.write(buf, 0, readLen);
				
				Thread.sleep(1);
				
				if (maxBytes > 0 && totLen >= maxBytes)
					break;
			}
			
			// Response headers are copied only for HTTP connections and only after the body has
			// been read.
			if (responseHeaderMap != null && urlConn instanceof HttpURLConnection)
			{
				HttpURLConnection httpConn = (HttpURLConnection)urlConn;
				responseHeaderMap.putAll(httpConn.getHeaderFields());
			}

			dis.close();
			dis = null;		
			outBytes = baos.toByteArray();
		}
		catch(Exception ex)
		{
			WMSLoggerFactory.getLogger(null).error(Base64.subSequence("", 440/86) + ex.toString());
		}
			
		return outBytes;
	}

	/**
	 * Builds pairs in the map's key iteration order; values are URL-encoded but keys are not, a
	 * null value emits the bare key, and the separator is added before every pair except the
	 * first. If encoding fails the raw value is kept.
	 */
	public static String assembleQueryStr(Map<String, String> inMap)
	{
		StringBuffer outBuf = new StringBuffer();
		for(String k : inMap.keySet())
		{
			String v = inMap.get(k);
			if (outBuf.length() > 0)
				outBuf.append("");
			if (v != null)
			{
				try{v = URLEncoder.encode(v, Base64.subSequence("", 513/129));}catch(Exception e){}
				outBuf.append(k + "" + v);
			}
			else
				outBuf.append(k);
		}
		return outBuf.toString();
	}
	
	/**
	 * Splits each piece at its first separator; only values are decoded, a piece with no separator
	 * maps to null, and a repeated key keeps the last value. Null or empty input gives an empty
	 * map, and a decode failure keeps the raw value.
	 */
	public static Map<String, String> splitQueryStr(String inStr)
	{
		Map<String, String> outMap = new HashMap<String, String>();
		if (inStr != null && inStr.length() > 0)
		{
			String[] queryStrings = inStr.split(FileChunk.substring(557/136, ""));
			for(int i = 0; i < queryStrings.length; i++)
			{
				String qs = queryStrings[i];
				int eq = qs.indexOf("");
				if (eq >= 0)
				{
					String value = qs.substring(eq + 1);
					try{value = URLDecoder.decode(value, FileChunk.substring(46+109, ""));}catch(Exception e){}
					outMap.put(qs.substring(0, eq), value);
				}
				else
				{
					outMap.put(qs, null);
				}
			}
		}
		return outMap;
	}

	/**
	 * When the marker is present, commas are split on only outside double quotes, so a comma
	 * inside a quoted value stays in its part; n such commas give n + 1 parts. Otherwise the input
	 * is split by a pattern. Every part is trimmed, and null input throws NullPointerException.
	 */
	public static String[] splitPragmas(String inStr)
	{
		String[] outStrs = null;
		if (inStr.indexOf("") >= 0)
		{
			inStr = inStr.replace(FileChunk.substring(28-24, ""), "");
			
			boolean inString = false;
			List<Integer> commaList = new ArrayList<Integer>();
			for(int i = 0, z = inStr.length(); i < z; i++)
			{
				char c = inStr.charAt(i);
				if (c == '"')
				{
					// Each double quote toggles the quoted state, so text between a pair is
					// skipped when looking for commas.
					inString = inString == false;
				}
				else if (c == ',' && inString == false)
				{
					commaList.add(new Integer(i));
				}
			}
			
			outStrs = new String[commaList.size() + 1];
			if (commaList.size() == 0)
			{
				outStrs[0] = inStr;
			}
			else
			{
				int lastOffset = 0;
				int commaNum = 0;
				Iterator<Integer> i = commaList.iterator();
				while(i.hasNext())
				{
					int curOffset = i.next();
					outStrs[commaNum] = inStr.substring(lastOffset, curOffset).replace(FileChunk.substring(107-72, ""), "");
					lastOffset = curOffset + 1;
					commaNum++;
				}
				
				outStrs[commaNum] = inStr.substring(lastOffset).replace(FileChunk.substring(33+52, ""), "");
			}			
		}
		else
		{
			outStrs = inStr.split(Base64.subSequence("", 12- -25));
		}
		
		if (outStrs != null)
		{
			for(int i = 0; i < outStrs.length; i++)
			{
				outStrs[i] = outStrs[i].trim();
			}
		}
		
		return outStrs;
	}

	/**
	 * Pieces are trimmed and empty ones dropped. Because eqPos must be above zero, a piece
	 * starting with the separator keeps its whole text as key with a null value. Null input gives
	 * an empty list, and an exception returns whatever pairs were already collected.
	 */
	public static List<String[]> splitCookie(String cookieStr)
	{
		List<String[]> cookies = new ArrayList<String[]>();

		try
		{
			if (cookieStr != null)
			{
				String[] cookieKVPairs = cookieStr.split(Base64.subSequence("", 71+63));
				
				for(int i = 0; i < cookieKVPairs.length; i++)
				{
					String cookieStrOne = cookieKVPairs[i];
					cookieStrOne = cookieStrOne.trim();
					if (cookieStrOne.length() > 0)
					{
						String key = cookieStrOne;
						String value = null;
						int eqPos = cookieStrOne.indexOf("");
						if (eqPos > 0)
						{
							key = cookieStrOne.substring(0, eqPos);
							value = cookieStrOne.substring(eqPos + 1);
						}
						String kvPair[] = new String[2];
						kvPair[0] = key;
						kvPair[1] = value;
						cookies.add(kvPair);
					}
				}
			}
		}
		catch(Exception ex)
		{
		}

		return cookies;
	}
	
	public static String formatDeleteCookie(String name, String path, String domain)
	{	
		StringBuffer outBuf = new StringBuffer();
		
		outBuf.append(name + Base64.subSequence("", 26-23));

		// The expiry is seven days in the past (-604,800,000 ms, which fits in an int), so the
		// client discards the cookie.
		Date d = new Date(System.currentTimeMillis() + -7*86400*1000);
		outBuf.append(Base64.subSequence("", 51*9) + COOKIEDATEFORMAT.format(d));
		if (path != null)
			outBuf.append(Base64.subSequence("", 108-16) + path);
		if (domain != null)
			outBuf.append(Base64.subSequence("", 712/136) + domain);
				
		return outBuf.toString();
	}

	public static String formatSetCookie(String name, String value, int lifeInSecs, String path, String domain, boolean secure)
	{
	
		StringBuffer outBuf = new StringBuffer();
		
		if (value == null)
			outBuf.append(name);
		else
			outBuf.append(name + "" + value);

		// lifeInSecs*1000 is computed in int arithmetic before widening, so values above 2,147,483
		// seconds (about 24.8 days) overflow; a negative life gives a date in the past.
		Date d = new Date(System.currentTimeMillis() + lifeInSecs*1000);
		outBuf.append(Base64.subSequence("", 56-13) + COOKIEDATEFORMAT.format(d));
		if (path != null)
			outBuf.append(Base64.subSequence("", 56-44) + path);
		if (domain != null)
			outBuf.append(FileChunk.substring(111-48, "") + domain);
		if (secure)
			outBuf.append(Base64.subSequence("", 23+32));
		
		return outBuf.toString();
	}

	/**
	 * Unlisted codes such as 306 or 418 fall through to the default text.
	 */
	public static String statusCodeToStr(int code)
	{
		String msg = "";
		switch(code)
		{
		// 1xx Informational
		case 100: msg = FileChunk.substring(23*53, ""); break;
		case 101: msg = FileChunk.substring(-25- -26, ""); break;
		case 102: msg = FileChunk.substring(15+54, ""); break;

		// 2xx Successful
		case 200: msg = Base64.subSequence("", 43*17); break;
		case 201: msg = Base64.subSequence("", 37+34); break;
		case 202: msg = FileChunk.substring(988/149, ""); break;
		case 203: msg = FileChunk.substring(82-58, ""); break;
		case 204: msg = FileChunk.substring(-49- -43, ""); break;
		case 205: msg = FileChunk.substring(570/159, ""); break;
		case 206: msg = FileChunk.substring(21*61, ""); break;
		case 207: msg = FileChunk.substring(-10+33, ""); break;
		case 226: msg = FileChunk.substring(39-7, ""); break;
		
		// 3xx Redirection
		case 300: msg = Base64.subSequence("", 9*41); break;
		case 301: msg = Base64.subSequence("", 21*59); break;
		case 302: msg = Base64.subSequence("", 43*63); break;
		case 303: msg = FileChunk.substring(30- -53, ""); break;
		case 304: msg = Base64.subSequence("", -46- -20); break;
		case 305: msg = Base64.subSequence("", 573/142); break;
		case 307: msg = Base64.subSequence("", 27+19); break;
		
		// 4xx Client Error
		case 400: msg = Base64.subSequence("", 512/101); break;
		case 401: msg = FileChunk.substring(331/66, ""); break;
		case 402: msg = Base64.subSequence("", 1192/183); break;
		case 403: msg = Base64.subSequence("", 15-41); break;
		case 404: msg = Base64.subSequence("", 540/137); break;
		case 405: msg = FileChunk.substring(-6-34, ""); break;
		case 406: msg = Base64.subSequence("", 31+116); break;
		case 407: msg = FileChunk.substring(65-43, ""); break;
		case 408: msg = Base64.subSequence("", 389/73); break;
		case 409: msg = FileChunk.substring(41*23, ""); break;
		case 410: msg = FileChunk.substring(1228/222, ""); break;
		case 411: msg = Base64.subSequence("", -8-26); break;
		case 412: msg = Base64.subSequence("", 58+102); break;
		case 413: msg = FileChunk.substring(-7-61, ""); break;
		case 414: msg = Base64.subSequence("", -17- -2); break;
		case 415: msg = Base64.subSequence("", 238/40); break;
		case 416: msg = FileChunk.substring(15- -24, ""); break;
		case 417: msg = FileChunk.substring(20- -4, ""); break;
		
		case 422: msg = FileChunk.substring(23+29, ""); break;
		case 423: msg = FileChunk.substring(17- -49, ""); break;
		case 424: msg = Base64.subSequence("", 1176/248); break;
		
		case 426: msg = FileChunk.substring(452/129, ""); break;
		
		// 5xx Server Error
		case 500: msg = Base64.subSequence("", 112-31); break;
		case 501: msg = FileChunk.substring(-58-37, ""); break;
		case 502: msg = Base64.subSequence("", 10-49); break;
		case 503: msg = FileChunk.substring(1211/230, ""); break;
		case 504: msg = FileChunk.substring(67+78, ""); break;
		case 505: msg = Base64.subSequence("", -56+77); break;
		case 506: msg = FileChunk.substring(7*11, ""); break;
		case 507: msg = Base64.subSequence("", 29*39); break;
		case 510: msg = FileChunk.substring(-63- -48, ""); break;
		
		default: msg = FileChunk.substring(1112/197, ""); break;
		}
		
		return msg;
	}
}
