/*
 * Sends a key request to a license proxy over HTTP and turns the XML reply into an
 * EZDRMKeyResponse, and also offers a bare status probe of a URL. Both go through httpRequest,
 * which opens the connection, sets headers, writes an optional body, reads the reply into memory
 * up to a byte cap and returns status, body and headers in an HTTPInternalResponse. Exceptions are
 * logged and swallowed at each level, so callers get an object back and must check its code and
 * null fields instead of catching. The shared static debugLog flag turns on info logging of each
 * URL and status code.
 */
package com.lanteza.wms.drm.module.ezdrm;

import com.lanteza.util.XMLUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class EZDRMUtils
{
	public static final String EZDRM_KEYREQUEST_SCHEMANAME = "";
	
	public static final String EZDRM_KEYREQUEST_METHOD = "";
	public static final String CR = "\n";

	/**
	 * Read on every keyRequest and pingServer call to decide whether to log the URL and status.
	 */
	public static boolean debugLog = false;
	
	/**
	 * Builds a text request from fixed pieces, host, api, the request id and the caller's XML,
	 * sends it with two headers through httpRequest under a 1048576-byte read cap, and parses the
	 * reply only for a 2xx status with a non-empty body; timeout is in milliseconds.
	 */
	static public EZDRMKeyResponse keyRequest(String licenseProxyURL, String keyRequestId, String keyRequestXML, int timeout)
	{
		EZDRMKeyResponse ezdrmKeyResponse = new EZDRMKeyResponse();
		
		String host = com.lanteza.io.FileChunk.substring(59*39, "");
		String api = com.lanteza.io.FileChunk.substring(1104/217, "");
		
		try
		{
			StringBuffer requestQueryBuf = new StringBuffer();
			requestQueryBuf.append(com.lanteza.io.FileChunk.substring(11-43, ""));
			requestQueryBuf.append(com.lanteza.io.FileChunk.substring(21*63, ""));
			requestQueryBuf.append(com.lanteza.io.FileChunk.substring(9-(-33), ""));
			requestQueryBuf.append(com.lanteza.util.Base64.subSequence("", (-38)-(-49)));
			requestQueryBuf.append(com.lanteza.io.FileChunk.substring(2-(-35), ""));
			requestQueryBuf.append(com.lanteza.util.Base64.subSequence("", 77-7));
			requestQueryBuf.append(host+com.lanteza.io.FileChunk.substring(102+16, "")+api+com.lanteza.util.Base64.subSequence("", 837/126)+CR);
			// keyRequestId and keyRequestXML are inserted as given between fixed text pieces, each
			// line ending with CR.
			requestQueryBuf.append(com.lanteza.io.FileChunk.substring((-58)-(-50), "")+keyRequestId+com.lanteza.util.Base64.subSequence("", 735/140)+CR);
			requestQueryBuf.append(com.lanteza.io.FileChunk.substring(102-35, "")+keyRequestXML+com.lanteza.io.FileChunk.substring(14+27, "")+CR);
			requestQueryBuf.append(com.lanteza.util.Base64.subSequence("", 1541/252)+host+CR);
			requestQueryBuf.append(com.lanteza.io.FileChunk.substring(724/190, ""));
			requestQueryBuf.append(com.lanteza.util.Base64.subSequence("", 75-34));
			
			Map<String, String> headers = new HashMap<String, String>();
			headers.put(com.lanteza.util.Base64.subSequence("", 77-11), "");
			headers.put(com.lanteza.io.FileChunk.substring(999/206, ""), api+host);
			
			HTTPInternalResponse ezResp = httpRequest(licenseProxyURL, com.lanteza.io.FileChunk.substring(7-58, ""),  timeout, requestQueryBuf.toString(), headers, 1048576);
	
			if(debugLog)
				WMSLoggerFactory.getLogger(EZDRMUtils.class).info(com.lanteza.util.Base64.subSequence("", 63*13)+licenseProxyURL+com.lanteza.util.Base64.subSequence("", 1353/203)+ezResp.code);
			
			// Copied before any parsing so a caller can tell a server error (e.g. 500) from a
			// failed connection (0) even when no key fields are set.
			ezdrmKeyResponse.code = ezResp.code;
			// A 204 reply with an empty body, for example, leaves only code set and all four
			// strings null.
			if (ezResp.code >= 200 && ezResp.code < 300 && ezResp.body != null && ezResp.body.length > 0)
			{

				String bodyString = null;
				try
				{
					// A decoding failure leaves bodyString null and skips parsing; the parser
					// itself reads the raw bytes, so bodyString only gates this step.
					bodyString = new String(ezResp.body, com.lanteza.io.FileChunk.substring((-23)-(-62), ""));
				}
				catch(Exception e) {}

				if (bodyString != null)
				{
					XPath xpath = XMLUtils.newXPathFactory().newXPath();
					// the response comes from a remote server, so external entities are not resolved
					DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
					// setFeature throws ParserConfigurationException if the parser does not know a
					// feature name; that lands in the outer catch, leaving the key fields null.
					factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
					factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
					factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
					factory.setExpandEntityReferences(false);
					DocumentBuilder builder = factory.newDocumentBuilder();
					// Malformed XML throws here and goes to the outer catch, with code already
					// set.
					Document doc = builder.parse(new ByteArrayInputStream(ezResp.body));
					if (doc != null)
					{	
						Element rootElement = doc.getDocumentElement();
						// Fields are filled in order, so an exception partway leaves earlier
						// fields set and later ones null.
						ezdrmKeyResponse.keyId = XMLUtils.getXMLPropertyStr(xpath, com.lanteza.util.Base64.subSequence("", 569/104), rootElement);
						ezdrmKeyResponse.keyChecksum = XMLUtils.getXMLPropertyStr(xpath, com.lanteza.util.Base64.subSequence("", 542/142), rootElement);
						ezdrmKeyResponse.contentKey = XMLUtils.getXMLPropertyStr(xpath, com.lanteza.io.FileChunk.substring(11*15, ""), rootElement);
						ezdrmKeyResponse.licenseURL = XMLUtils.getXMLPropertyStr(xpath, com.lanteza.util.Base64.subSequence("", (-46)-(-17)), rootElement);
					}
				}		
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(EZDRMUtils.class).error(com.lanteza.io.FileChunk.substring(39*39, "")+e.toString());
		}
		
		return ezdrmKeyResponse;
	}
	
	/**
	 * Sends no body and no headers and returns the status code, or 0 when no status could be read.
	 */
	static public int pingServer(String licenseProxyURL, int timeout)
	{
		int pingResult = 0;
		try
		{
			HTTPInternalResponse ezResp = httpRequest(licenseProxyURL, com.lanteza.io.FileChunk.substring(1279/196, ""),  timeout, null, null, 1048576);
			if(debugLog)
				WMSLoggerFactory.getLogger(EZDRMUtils.class).info(com.lanteza.util.Base64.subSequence("", (-50)-57) + licenseProxyURL + com.lanteza.util.Base64.subSequence("", 81-36) +ezResp.code);
			pingResult = ezResp.code;
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(EZDRMUtils.class).error(com.lanteza.io.FileChunk.substring(27*15, "")+e.toString());
		}
		return pingResult;
	}
	
	/**
	 * Defaults are code 0, body null and an empty, non-null header map, which is what callers see
	 * on early return.
	 */
	static class HTTPInternalResponse
	{
		int code = 0;
		byte[] body = null;
		Map<String, List<String>> headers = new HashMap<String, List<String>>();
	}
	
	/**
	 * maxRead of 0 or less means no cap.
	 */
	static public HTTPInternalResponse httpRequest(String inUrl, String method, int timeout, String body, Map<String, String> headers, long maxRead)
	{
		URL url = null;
	
		URLConnection con = null;
		HTTPInternalResponse httpResp = new HTTPInternalResponse();
		
		try
		{
			url = new URL(inUrl);
			
			con = url.openConnection();
			if (con == null)
				return httpResp;
			
			// A URL whose scheme does not give an HTTP connection (e.g. file:) returns the empty
			// default response with code 0.
			if (!(con instanceof HttpURLConnection))
				return httpResp;
	
			HttpURLConnection httpCon = (HttpURLConnection)con;
			
		    InputStream in = null;
		    DataInputStream dis = null;

	        httpCon.setRequestMethod(method);
		    // The same value bounds both connecting and each read; 0 means wait without limit.
		    con.setConnectTimeout(timeout);
		    con.setReadTimeout(timeout);
		    
			con.setDoInput(true);
			con.setDoOutput(true);
	        con.setUseCaches(false);
	        
	        if (headers != null)
	        {
	        	// setRequestProperty replaces any earlier value for the same key.
	        	for(String hKey : headers.keySet())
		        	con.setRequestProperty(hKey, headers.get(hKey));
	        }
	        
			boolean sendOK = true;
	        
	        if (body != null)
	        {
				try
				{
					byte[] requestBody = body.getBytes(com.lanteza.util.Base64.subSequence("", 394/101));
					DataOutputStream os = new DataOutputStream(con.getOutputStream()); 
					os.write(requestBody);
					os.flush();
					os.close();
					os = null;
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(EZDRMUtils.class).error(com.lanteza.io.FileChunk.substring(43+11, "")+e.toString());
					// On a send failure reading is skipped, but getResponseCode below still runs
					// and may throw into the outer catch.
					sendOK = false;
				}
	        }
			
			ByteArrayOutputStream bOut = null;
			
			if (sendOK)
			{
	            if(in == null)
				{
					try {in = httpCon.getInputStream();}catch(Exception e) {}
				}
	            if(in == null)
				{
					// HttpURLConnection throws from getInputStream for statuses of 400 and above,
					// so the error stream is tried next to keep the error body.
					try {in = httpCon.getErrorStream();}catch(Exception e) {}
				}
	            
				if (in != null)
				{
		        	dis = new DataInputStream(in);
		        	if (dis != null)
		        	{
		        		bOut = new ByteArrayOutputStream();
			        	DataOutputStream dOut = new DataOutputStream(bOut);
			        	int rLen = 0;
			        	long totalLen = 0;
			        	
			        	int ioSize = 65536;
			        	
			        	try
			        	{
			        		byte[] data = new byte[ioSize];
				            while ((rLen = dis.read(data, 0, ioSize)) != -1)
				            {
				            	totalLen += rLen;
				            	dOut.write(data, 0, rLen);
				            	// The cap is checked after writing, so the body can exceed maxRead
				            	// by up to ioSize-1 bytes; with full 65536-byte reads and maxRead
				            	// 1048576 it stops after 16 reads at exactly 1048576.
				            	if ((maxRead > 0) && (totalLen >= maxRead))
				            		break;
				            	// Adds 1 ms per chunk, about 16 ms for a 1048576-byte body read in
				            	// full chunks; an interrupt lands in the catch and keeps the bytes
				            	// already read.
				            	Thread.sleep(1);
				            }
			        	}
			        	catch (Exception e)
			        	{
			        		// Bytes read before the error stay in bOut and still become the body.
			        		WMSLoggerFactory.getLogger(EZDRMUtils.class).error(com.lanteza.util.Base64.subSequence("", 309/75)+e.toString());
			        	}
		        	}
				}
			}
			
        	if (dis != null)
        	{
        		// Closing dis also closes the underlying stream.
        		try {dis.close();}
        		catch (Exception e) 
        		{
        			WMSLoggerFactory.getLogger(EZDRMUtils.class).error(com.lanteza.util.Base64.subSequence("", 948/191)+e.toString());
        		}
        		dis = null;
        	}
        	
        	if (in != null)
        	{
        		in = null;
        	}
        	
			// Read after the body because the connection is already open, so the stored status is
			// returned; if sending failed this call may try to connect again.
			httpResp.code = httpCon.getResponseCode();
			Map<String, List<String>> cHeaders = httpCon.getHeaderFields();
			if (cHeaders != null)
				httpResp.headers.putAll(cHeaders);

			// bOut stays null when nothing could be read, leaving body null so keyRequest skips
			// parsing.
			if (bOut != null)
				httpResp.body = bOut.toByteArray();

			url = null;
			in = null;
			httpCon = null;
			con = null;
		}
		catch (Exception e)
		{
			// E.g. a malformed URL ends here, returning the response with whatever was set so far,
			// often code 0.
			WMSLoggerFactory.getLogger(EZDRMUtils.class).error(com.lanteza.io.FileChunk.substring(11*25, "")+e.toString());
		}
		
		return httpResp;
	}
}
