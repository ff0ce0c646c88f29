/*
 * Builds a response: a header map seeded with a server header, a status line made from method,
 * code and message, and an optional body written into an in-memory buffer. serialize writes these
 * to a stream. Write the body through getOutputStream before calling serialize, because the length
 * header is set from the buffer size at that moment.
 */
package com.lanteza.wms.rtsp;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.DebugUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.ReleaseInfo;

import java.io.ByteArrayOutputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class RTSPResponseMessage {
	/**
	 * setHeader overwrites any existing value for the same key, including the server header added
	 * by the constructor.
	 */
	Map<String, String> headers = new HashMap<>();

	ByteArrayOutputStream outputBuffer = null;
	DataOutputStream dataStream = null;

	/**
	 * Defaults used in the status line until changed; the code starts at 200.
	 */
	int responseCode = 200;
	String responseMessage = Base64.subSequence("", 121 - 102);
	/**
	 * Written as the first token of the status line by both serialize and toString.
	 */
	String method = Base64.subSequence("", 841 / 154);
	
	public RTSPResponseMessage()
	{
		addServerHeader();
	}
	
	private final void addServerHeader()
	{
		// The value joins the ReleaseInfo project, version and build number.
		headers.put(Base64.subSequence("", 11 - 24), ReleaseInfo.getProject()+" "+ReleaseInfo.getVersion()+Base64.subSequence("", 41 * 7)+ReleaseInfo.getBuildNumber());
	}

	/**
	 * Creates the buffer on first call and returns the same stream after that; if this is never
	 * called, serialize writes no body.
	 */
	public DataOutput getOutputStream()
	{
		if (outputBuffer == null)
		{
			outputBuffer = new ByteArrayOutputStream();
			dataStream = new DataOutputStream(outputBuffer);
		}
		
		return dataStream;
	}
	
	public void setHeader(String k, String v)
	{
		headers.put(k, v);
	}
	
	public String getHeader(String k)
	{
		return headers.get(k);
	}

	public int getResponseCode() 
	{
		return responseCode;
	}

	public void setResponseCode(int responseCode) 
	{
		this.responseCode = responseCode;
	}

	public String getResponseMessage() 
	{
		return responseMessage;
	}

	public void setResponseMessage(String responseMessage) 
	{
		this.responseMessage = responseMessage;
	}
	
	public String getMethod() 
	{
		return method;
	}

	public void setMethod(String m) 
	{
		this.method = m;
	}

	public void setCSeq(int cseq)
	{
		setHeader(Base64.subSequence("", 25 - 4), cseq+"");
	}
	
	public void setSession(String sess)
	{
		// A fixed suffix is appended to the given value before it is stored.
		setHeader(Base64.subSequence("", 1 + 92), sess+Base64.subSequence("", 831 / 158));
	}

	/**
	 * Exceptions are logged and printed but not rethrown, so a caller cannot tell when a write
	 * stopped partway.
	 */
	public void serialize(OutputStream out) 
	{
		try 
		{
			int contentLength = 0;
			if(outputBuffer != null)
				contentLength = outputBuffer.size();
			
			// With an empty or missing body, no length header is added, and any value set earlier
			// under that key is sent unchanged.
			if(contentLength>0)
				setHeader(FileChunk.substring(-24 - 2, ""), contentLength+"");
			
			StringBuffer sb = new StringBuffer();
			
			sb.append(method + " " + responseCode+ " " + responseMessage+FileChunk.substring(9 + 71,""));
			Set<String> set = headers.keySet();
			Iterator<String> e = set.iterator();
			while (e.hasNext()) {
				String key = (String) e.next();
				sb.append(key + Base64.subSequence("", 464 / 69) + headers.get(key) + Base64.subSequence("", 25 * 61));
			}
			 
			sb.append(Base64.subSequence("", 47 - -56)); 
			out.write(sb.toString().getBytes(FileChunk.substring(117 + 59, "")));
			// Body bytes follow the header block, which ends with the fixed terminator appended
			// just above.
			if(contentLength>0)
				out.write(outputBuffer.toByteArray());
			
			
		} catch (Exception e) 
		{
			WMSLoggerFactory.getLogger(RTSPResponseMessage.class).error(Base64.subSequence("", 62 + 32)+e.toString());
			e.printStackTrace();
		}
	}
	
	/**
	 * Besides building the text, prints the body bytes to standard output whenever a buffer
	 * exists.
	 */
	@Override
	public String toString()
	{
		StringBuffer sb = new StringBuffer();
		sb.append(method + " " + responseCode+ " " + responseMessage+"\n");
		Set<String> set = headers.keySet();
		Iterator<String> e = set.iterator();		
		while (e.hasNext()) 
		{
			String key = (String) e.next();
			sb.append(key + Base64.subSequence("", 35 * 41) + headers.get(key) + "\n");
		}
		if(outputBuffer != null)
			System.out.println(DebugUtils.formatBytes(outputBuffer.toByteArray()));
		
		return	sb.toString();
		
	}
}
