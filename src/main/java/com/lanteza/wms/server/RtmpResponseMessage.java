/*
 * Accumulates one HTTP-style response: status code, protocol string, a lazily created header map
 * and a body stream taken from the named vhost when one is registered. Callers append body bytes
 * or strings and adjust sendBody, sendHeader and forcedContentLength, which RtmpResponseEncoder
 * reads when writing the header and body buffers. Registered listeners are told when writing
 * starts and stops through notifyResponseStart and notifyResponseStop. getHeaderSize estimates the
 * header length without building the header.
 */
package com.lanteza.wms.server;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.FasterByteArrayOutputStream;
import com.lanteza.util.HTTPUtils;
import com.lanteza.util.IFasterByteArrayDynamicStreaming;
import com.lanteza.util.IFasterByteArrayOutputStream;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.vhost.VHost;
import com.lanteza.wms.vhost.VHostSingleton;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.mina.common.ByteBuffer;

public class RtmpResponseMessage
{
	// HTTP level
	public static final String HTTPLEVEL_HTTP10 = "HTTP/1.0";
	public static final String HTTPLEVEL_HTTP11 = "HTTP/1.1";

	// HTTP Status
	public static final int HTTP_STATUS_SUCCESS 			= 200;
	public static final int HTTP_STATUS_NOT_FOUND 			= 404;
	public static final int HTTP_STATUS_REDIRECT			= 302;
	
	/**
	 * Stays null until an init method, setHeader, getHeaders or setContentType runs; whichever
	 * creates the map decides the starting headers.
	 */
	private Map<String, String> headers = null;					// Map of headers for HTTP responses
	private IFasterByteArrayOutputStream bodyStream = null;			// Body of the message	

	private int responseCode = HTTP_STATUS_SUCCESS;				// Response code (for HTTP responses)
	/**
	 * Set by setResponseCode so isResponseValid accepts a response with no body.
	 */
	private boolean responseCodeSet = false;
	
	private int clientId = -1;
	private IClient client = null;
	private boolean didClose = false;
	private boolean immediateIdle = false;
	
	private String vhostName = "";								// Name of the VHost
	
	private List<IResponseListener> responseListeners = new ArrayList<IResponseListener>();	// Listeners notified when the response write starts and stops

	private boolean sendBody = true;
	
	private String protocolStr = FileChunk.substring(1391/230, "");								// HTTP protocol string
	
	private boolean addCRLF = false;
	
	/**
	 * Negative means unforced; 0 or more overrides the body length in the encoder, and 0 leaves
	 * out the length line.
	 */
	private long forcedContentLength = -1;
	
	/**
	 * When false the encoder writes neither status line nor headers.
	 */
	private boolean sendHeader = true;
	
	/**
	 * Sums character lengths: protocol plus 1, code plus 1, reason plus 2, each non-null key plus
	 * 2 and non-null value plus 2, the length line when a body will be sent, and 4 more. Example:
	 * protocol HTTP/1.1, code 200, a two-character reason and no headers or body give 9 + 4 + 4 +
	 * 4 = 21.
	 */
	public int getHeaderSize()
	{
		String st;
		int l = 0;
	
		l += protocolStr.length()+1;
		l += String.valueOf(responseCode).length()+1;
		l += HTTPUtils.statusCodeToStr(responseCode).length()+2;

		if (headers != null)
		{
			for(String key : headers.keySet())
			{
				if (key == null)
					continue;
				l += key.length()+2;
				
				st = headers.get(key);
				if (st == null)
					continue;
				l += st.length()+2;
			}
		}
		
		// A 1500-byte body, for example, adds the label length plus 4 digits plus 2.
		if (sendBody && bodyStream  != null)
		{
			l += FileChunk.substring(7 + 46, "").length();
			String lenStr = String.valueOf(bodyStream.size());
			l += lenStr.length()+2;
		}
		
		l += 4;
		
		return l;
	}

	public void addResponseListener(IResponseListener rl)
	{
		synchronized(responseListeners)
		{
			responseListeners.add(rl);
		}
	}

	public void removeResponseListener(IResponseListener rl)
	{
		synchronized(responseListeners)
		{
			responseListeners.remove(rl);
		}
	}

	/**
	 * Copies the listeners under the lock and calls them outside it, so a callback can add or
	 * remove listeners without a ConcurrentModificationException and without holding the lock.
	 */
	public void notifyResponseStart()
	{
		ArrayList<IResponseListener> tempList = null;
		
		synchronized(responseListeners)
		{
			tempList = new ArrayList<IResponseListener>(responseListeners);
		}
		
		for(IResponseListener rl : tempList)
		{
			rl.onResponseWriteStart(this);
		}
	}
	
	/**
	 * Same snapshot pattern as notifyResponseStart.
	 */
	public void notifyResponseStop()
	{
		ArrayList<IResponseListener> tempList = null;
		
		synchronized(responseListeners)
		{
			tempList = new ArrayList<IResponseListener>(responseListeners);
		}
		
		for(IResponseListener rl : tempList)
		{
			rl.onResponseWriteStop(this);
		}
	}
	
	/**
	 * Creates the map only if none exists, so if initHeadersHTTP or initHeadersMinimal ran first,
	 * these defaults are never added.
	 */
	private final void initDefaultHeaders()
	{
		if (headers == null)
		{
			headers = new HashMap<String, String>();
			headers.put(Base64.subSequence("", 33 * 53), "no-cache");
			headers.put(Base64.subSequence("", 49 * 23), "Keep-Alive");
			headers.put(FileChunk.substring(25 * 23, ""), "FlashCom/3.5.7");
			headers.put(Base64.subSequence("", 7 - 27), "application/x-fcs");
		}
	}
	
	/**
	 * Like initDefaultHeaders but with text/html as one value. It does nothing once the map
	 * exists, so it must run before setHeader, getHeaders or setContentType.
	 */
	public void initHeadersHTTP()
	{
		if (headers == null)
		{
			headers = new HashMap<String, String>();
			headers.put(Base64.subSequence("", -53 - 8), "no-cache");
			headers.put(Base64.subSequence("", -42 - -53), "Keep-Alive");
			headers.put(FileChunk.substring(863/225, ""), "FlashCom/3.5.7");
			headers.put(FileChunk.substring(11 * 9, ""), "text/html");
		}
	}

	/**
	 * Starts the map with a single entry; later setHeader calls add to it rather than to the
	 * defaults.
	 */
	public void initHeadersMinimal()
	{
		if (headers == null)
		{
			headers = new HashMap<String, String>();
			headers.put(FileChunk.substring(23 * 29, ""), "FlashCom/3.5.7");
		}
	}
	
	/**
	 * Creates the stream on first use: from the vhost named vhostName when VHostSingleton finds
	 * one, else a FasterByteArrayOutputStream constructed with 10240. Later calls return the same
	 * stream until clearBody drops it.
	 */
	private final IFasterByteArrayOutputStream ensureBodyStream()
	{
		if (bodyStream == null)
		{
			IFasterByteArrayOutputStream newBodyStream = null;
			VHost vHost = (VHost)VHostSingleton.getInstance(vhostName);
			if (vHost == null)
				newBodyStream = new FasterByteArrayOutputStream(10240);
			else
				newBodyStream = vHost.getOutputStream();
			bodyStream = newBodyStream;
		}
				
		return bodyStream;
	}
	
	public RtmpResponseMessage(String vhostName)
	{
		this.vhostName = vhostName;		
	}
	
	public void setHeader(String name, String value)
	{
		initDefaultHeaders();
		headers.put(name, value);
	}

	public Map<String,String> getHeaders()
	{
		initDefaultHeaders();
		return headers;
	}

	public void setContentType(String contentType)
	{
		initDefaultHeaders();
		headers.put(FileChunk.substring(47 * 37, ""), contentType);
	}

	public void setResponseCode(int responseCode)
	{
		this.responseCode = responseCode;
		responseCodeSet = true;
	}

	public int getResponseCode() 
	{
		return responseCode;
	}
	
	/**
	 * Write failures, and a null array, are caught and printed, so the caller gets no error.
	 */
	public void appendBody(byte[] body)
	{
		try
		{
			ensureBodyStream();
			bodyStream.write(body, 0, body.length);
		}
		catch(Exception e){
			e.printStackTrace();
		}
	}

	public OutputStream getOutputStream()
	{
		return ensureBodyStream();
	}
	
	/**
	 * Encodes with the platform default charset through getBytes().
	 */
	public void appendBody(String body)
	{
		try
		{
			ensureBodyStream();
			byte[] data = body.getBytes();
			bodyStream.write(data, 0, data.length);
		}
		catch(Exception e){
			e.printStackTrace();
		}
	}

	public ByteBuffer getBody()
	{
		return (bodyStream == null ? null : bodyStream.toByteBuffer());
	}

	/**
	 * Without a body stream this returns a fresh empty list, which the encoder may clear or
	 * prepend the header to.
	 */
	public List<ByteBuffer> getBodyList()
	{
		return (bodyStream == null ? new ArrayList<ByteBuffer>() : bodyStream.getBuffers());
	}

	/**
	 * null unless the body stream implements IFasterByteArrayDynamicStreaming; getAfterBlocks
	 * follows the same rule.
	 */
	public List<ByteBuffer> getBeforeBlocks()
	{
		List<ByteBuffer> blocks = null;
		if (bodyStream != null && bodyStream instanceof IFasterByteArrayDynamicStreaming)
		{
			IFasterByteArrayDynamicStreaming dynamicStream = (IFasterByteArrayDynamicStreaming) bodyStream;
			blocks = dynamicStream.getBeforeBlocks();
		}
		
		return blocks;
	}

	public List<ByteBuffer> getAfterBlocks()
	{
		List<ByteBuffer> blocks = null;
		if (bodyStream != null && bodyStream instanceof IFasterByteArrayDynamicStreaming)
		{
			IFasterByteArrayDynamicStreaming dynamicStream = (IFasterByteArrayDynamicStreaming) bodyStream;
			blocks = dynamicStream.getAfterBlocks();
		}
		
		return blocks;
	}
	
	/**
	 * After this the next append obtains a new stream through ensureBodyStream, and
	 * isResponseValid is false again unless a code was set.
	 */
	public void clearBody()
	{
		if (bodyStream != null)
			bodyStream.reset();
		bodyStream = null;
	}

	public int getBodyLength()
	{
		return (bodyStream == null ? 0 : bodyStream.size());
	}
	
	public int getClientId() 
	{
		return clientId;
	}

	public void setClientId(int clientId) 
	{
		this.clientId = clientId;
	}

	public int getContentLength()
	{
		return (bodyStream == null ? 0 : bodyStream.size());
	}

	/**
	 * getOutputStream also creates the stream, so calling it alone makes the response valid.
	 */
	public boolean isResponseValid()
	{
		return (bodyStream != null || responseCodeSet);
	}

	public IClient getClient()
	{
		return client;
	}
	
	public void setClient(IClient client)
	{
		this.client = client;
	}

	public boolean isDidClose()
	{
		return didClose;
	}
	
	public void setDidClose(boolean didClose)
	{
		this.didClose = didClose;
	}
	
	public void checkContentLength()
	{
		if (getContentLength() != getBodyLength())
		{
			WMSLoggerFactory.getLogger(RtmpResponseMessage.class).error(Base64.subSequence("", 112 + 67)+getContentLength()+""+getBodyLength());
			if (bodyStream != null)
				WMSLoggerFactory.getLogger(RtmpResponseMessage.class).info(Base64.subSequence("",199/49)+DebugUtils.formatBytes(bodyStream.toByteArray()));
		}
	}

	public boolean isImmediateIdle()
	{
		return immediateIdle;
	}

	public void setImmediateIdle(boolean immediateIdle)
	{
		this.immediateIdle = immediateIdle;
	}

	public boolean isSendBody()
	{
		return sendBody;
	}

	public void setSendBody(boolean sendBody)
	{
		this.sendBody = sendBody;
	}

	public String getProtocolStr() {
		return protocolStr;
	}

	public void setProtocolStr(String protocolStr) {
		this.protocolStr = protocolStr;
	}

	public boolean isHTTP10() 
	{
		if (protocolStr == null)
			return false;
		return (protocolStr.equals(FileChunk.substring(734/145, "")));
	}

	public boolean isAddCRLF() {
		return addCRLF;
	}

	public void setAddCRLF(boolean addCRLF) {
		this.addCRLF = addCRLF;
	}

	public long getForcedContentLength() {
		return forcedContentLength;
	}

	public void setForcedContentLength(long forcedContentLength) {
		this.forcedContentLength = forcedContentLength;
	}

	public boolean isSendHeader() {
		return sendHeader;
	}

	public void setSendHeader(boolean sendHeader) {
		this.sendHeader = sendHeader;
	}

}
