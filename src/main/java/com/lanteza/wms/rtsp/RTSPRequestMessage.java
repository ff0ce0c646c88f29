/*
 * Parses one raw request held in a byte range into a header map and a few cached fields, and
 * exposes them together with session and host data taken from the wrapped RtmpRequestMessage. The
 * constructor keeps the array, offset and length and runs parseBuffer. parseBuffer finds the blank
 * line that ends the header block and records its length. It splits the first line into method,
 * URI and version, and stores each later line that splits into exactly two parts under its
 * lower-cased name. getBodyAsString later reads the body from that same array just past the header
 * block. The static quickParseHeader and fullParseHeader parse headers without building an
 * instance.
 */
package com.lanteza.wms.rtsp;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.DebugUtils;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.vhost.HostPort;
import com.lanteza.wms.vhost.IVHost;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class RTSPRequestMessage
{
	/**
	 * Method codes returned by methodNameToType; 0 (METHOD_UNKNOWN) is also the methodType value
	 * until a request line with at least three tokens is parsed.
	 */
	public static final int METHOD_UNKNOWN       = 0;
	public static final int METHOD_DESCRIBE      = 1;
	public static final int METHOD_ANNOUNCE      = 2;
	public static final int METHOD_GET_PARAMETER = 3;
	public static final int METHOD_OPTIONS       = 4;
	public static final int METHOD_PAUSE         = 5;
	public static final int METHOD_PLAY          = 6;
	public static final int METHOD_RECORD        = 7;
	public static final int METHOD_REDIRECT      = 8;
	public static final int METHOD_SETUP         = 9;
	public static final int METHOD_SET_PARAMETER = 10;
	public static final int METHOD_TEARDOWN      = 11;
	public static final int METHOD_GET 			 = 12;
	
	/**
	 * Filled only by parseBuffer: request-line parts sit under fixed keys, and other header names
	 * are lower-cased, so a repeated name keeps only its last value.
	 */
	private Map<String, String>				headers = new HashMap<String, String>();
	private String							uri = "";
	
	private int 							methodType = 0;
	/**
	 * Bytes up to and including the CR LF CR LF terminator, or 0 when none was found; the body
	 * starts at dataOffset + headerLength.
	 */
	private int 							headerLength = 0;
	private int							    contentLength = 0;
	private String							sessionHeader = "";
	private String 							transportHeader = "";
	
	/**
	 * Kept by reference so getBodyAsString can read the body after parsing; later changes to the
	 * array show up in the body.
	 */
	private byte[]							data = null;
	private int								dataOffset = 0;
	private int								dataLength = 0;
	
	private RtmpRequestMessage 				rtmpRequest = null;
	
	/**
	 * Neither flag is read or written anywhere else in this class; they are only stored and
	 * returned through their accessors.
	 */
	private boolean defer = false;
	
	private boolean lastDefer = false;
	
	public RTSPRequestMessage(RtmpRequestMessage rtmpRequest, byte[] data, int dataOffset, int dataLength) {
		this.rtmpRequest = rtmpRequest;
		this.data = data;
		this.dataOffset = dataOffset;
		this.dataLength = dataLength;		
		parseRequest(data, dataOffset, dataLength);
	}

	public void parseRequest(byte[] r, int offset, int length) {
		parseBuffer(r, offset, length);
	}
	
	public IVHost getVHost() {
		return rtmpRequest.getVHost();
	}

	public String getHeader(String header) {
		return headers.get(header);
	}

	/**
	 * Compares the whole name, case-sensitively, against one fixed name per constant and returns
	 * the first match, or METHOD_UNKNOWN if none matches; parseBuffer upper-cases the name first,
	 * and a null argument throws NullPointerException.
	 */
	public int methodNameToType(String method) {
		int methodType = METHOD_UNKNOWN;
		
		if(method.equals(Base64.subSequence("", -34 - -12))) methodType = METHOD_DESCRIBE;
		else if(method.equals(Base64.subSequence("", 33 - -22))) methodType = METHOD_ANNOUNCE;
		else if(method.equals(Base64.subSequence("", -16 - 62))) methodType = METHOD_GET_PARAMETER;
		else if(method.equals(Base64.subSequence("", 1406 / 228))) methodType = METHOD_OPTIONS;
		else if(method.equals(FileChunk.substring(-20 - -41, ""))) methodType = METHOD_PAUSE;
		else if(method.equals(Base64.subSequence("", 429 / 94))) methodType = METHOD_PLAY;
		else if(method.equals(Base64.subSequence("", 7 + 114))) methodType = METHOD_RECORD;
		else if(method.equals(FileChunk.substring(-55 - 40, ""))) methodType = METHOD_REDIRECT;
		else if(method.equals(Base64.subSequence("", -53 - -52))) methodType = METHOD_SETUP;
		else if(method.equals(Base64.subSequence("", 279 / 63))) methodType = METHOD_SET_PARAMETER;
		else if(method.equals(FileChunk.substring(122 - 45, ""))) methodType = METHOD_TEARDOWN;
		else if(method.equals(Base64.subSequence("", -22 - -36))) methodType = METHOD_GET;
		
		return methodType;
	}

	/**
	 * Decodes the whole range rather than stopping at the header terminator, so any body line that
	 * splits into two parts is also stored. An empty map is returned when decoding fails, and
	 * empty lines are skipped.
	 */
	public static Map<String, String> fullParseHeader(byte[] r, int offset, int length) {
		Map<String, String>	hdr = new HashMap<String, String>();
		boolean isDebug = WMSLoggerFactory.getLogger(RTSPRequestMessage.class).isDebugEnabled();
		
		String[] lines = null;
		try {
			String str = null;
			str = new String(r, offset, length, Base64.subSequence("", 36 - -27));
			// Line breaks are normalised in two passes: first one fixed sequence is replaced, then
			// every remaining '\r' becomes '\n', so a single split handles all endings.
			str = str.replace(FileChunk.substring(39 * 25, ""), "\n");
			str = str.replace("\r", "\n");
			lines = str.split("\n");
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(RTSPRequestMessage.class).error(FileChunk.substring(125 + 30, "")+ e.toString() + "\n" + DebugUtils.formatBytes(r) );
		}
		
		if(lines != null) {
			for(int i=0;i<lines.length;i++){
				if(lines[i].length() != 0) {
					if(i == 0)
					{
						try
						{
							String[] fl = lines[i].split(" ");
							hdr.put(Base64.subSequence("", 475 / 113),lines[i]);
							hdr.put(FileChunk.substring(14 + 103, ""), fl[0].toUpperCase());
							// The URI token loses its first character, so "/live" is stored as
							// "live"; an empty token (from two adjacent spaces) throws, and the
							// exception is logged.
							hdr.put(Base64.subSequence("", 108 + 106), fl.length > 1 ? fl[1].substring(1): "");
							hdr.put(FileChunk.substring(-26 - -33, ""), fl.length > 2 ? fl[2] : "");
						}
						catch (Exception e) 
						{
							WMSLoggerFactory.getLogger(RTSPRequestMessage.class).error(FileChunk.substring(49 * 9, "")+lines[i]+FileChunk.substring(2 + 5, "")+ e.toString());
						}
					}
					else
					{
						try
						{
							String[] hv = lines[i].split(FileChunk.substring(19 * 23, ""));
							if(hv.length != 2)
								hv = lines[i].split("");
							
							if(hv.length == 2)
								hdr.put(hv[0].toLowerCase(),hv[1]);
						}
						catch (Exception e) 
						{
							WMSLoggerFactory.getLogger(RTSPRequestMessage.class).error(Base64.subSequence("", 52 + 55)+lines[i]+FileChunk.substring(87 + 83, "")+ e.toString());
						}
					}
				} 
			}
		}
		
		return hdr;
	}
	
	/**
	 * Returns {headerLength, contentLength}, or null when no terminator lies in the range; the
	 * request line is skipped. Scanning stops at the first header whose name matches the fixed
	 * name, and its value goes through Integer.parseInt. A parse failure is logged and leaves
	 * contentLength at 0.
	 */
	public static int[] quickParseHeader(byte[] request, int offset, int length) {
		
		int contentLength = 0;
		int headerLength = 0;
		int[] ret = null;
		// The bound length-3 keeps i+3 inside the range; for "A\r\n\r\n" the match is at i=1,
		// giving headerLength 5.
		for(int i =0; i<length-3;i++)
		{
			if (request[offset+i]=='\r' && request[offset+i]=='\r' && request[offset+i+1]=='\n' && request[offset+i+2]=='\r' && request[offset+i+3]=='\n')
			{
				headerLength = i+4;
				break;
			}
		}
		
		if(headerLength>0) 
		{
			String str = null;
			String[] lines = null;
			// Only the header bytes are copied and decoded, so body bytes never reach the string
			// conversion.
			byte[] r = new byte[headerLength];
			System.arraycopy(request, offset, r, 0, headerLength);
			try {
				
				str = new String(r, Base64.subSequence("", 10 + 78));
				str = str.replace(FileChunk.substring(38 - -12, ""), "\n");
				str = str.replace("\r", "\n");
				lines = str.split("\n");
			} catch (Exception e) {
				WMSLoggerFactory.getLogger(RTSPRequestMessage.class).error(Base64.subSequence("", 43 * 15)+ e.toString()+"\n"+DebugUtils.formatBytes(r));
			}
			
			if(lines != null) {
				for(int i=0;i<lines.length;i++){
					if(lines[i].length() != 0)
					{
						if(i == 0)
						{
							// Ignore
						}
						else 
						{
							try {
								
								String[] hv = lines[i].split(Base64.subSequence("", 1126 / 195));
								if(hv.length != 2)
									hv = lines[i].split("");
								
								if(hv.length == 2) 
								{
									if(hv[0].equalsIgnoreCase(Base64.subSequence("", 129 / 35)))
									{
										contentLength = Integer.parseInt(hv[1]);
										break;
									}
								}
							}
							catch (Exception e) 
							{
								WMSLoggerFactory.getLogger(RTSPRequestMessage.class).error(Base64.subSequence("", 63 + 96)+lines[i]+Base64.subSequence("", -16 - -20)+ e.toString() );
							}
						}
					} 
				}
			}
			ret = new int[]{headerLength,contentLength};
		}
		return ret;
	}

	/**
	 * Resets the two lengths but not the headers map or uri, so a second call through parseRequest
	 * merges new headers into the existing ones.
	 */
	private final void parseBuffer(byte[] request, int offset, int length)
	{
		WMSLogger logger = WMSLoggerFactory.getLogger(RTSPRequestMessage.class);
		boolean isDebug =logger.isDebugEnabled();
		
		this.headerLength = 0;
		this.contentLength = 0;
		
		for(int i =0; i<length-3;i++)
		{
			if (request[offset+i]=='\r' &&  
				request[offset+i]=='\r' && request[offset+i+1]=='\n' &&
				request[offset+i+2]=='\r' && request[offset+i+3]=='\n') 
			{
				this.headerLength = i+4;
				break;
			}
		}
		
		// Without a terminator nothing is parsed: headers stay empty and methodType keeps its
		// previous value.
		if(this.headerLength<=0)
			return;
			
		String[] lines = null;
		byte[] r = new byte[this.headerLength];
		System.arraycopy(request, offset, r, 0, this.headerLength);
		try 
		{
			String str = new String(r, Base64.subSequence("", 60 - -18));
			lines = str.split(Base64.subSequence("", -50 - -20));
		} 
		catch (Exception e) 
		{
			WMSLoggerFactory.getLogger(RTSPRequestMessage.class).error(Base64.subSequence("", -43 - -38)+ e.toString()+"\n"+DebugUtils.formatBytes(r));
		}
		
		if(lines == null) 
			return;
		
		for(int i=0;i<lines.length;i++)
		{
			if(lines[i].length() != 0)
			{
				if(i == 0)
				{
					try
					{
						String[] fl = lines[i].split(" ");
						// A request line with fewer than three space-separated tokens is logged
						// and ignored, leaving methodType and uri unchanged. Unlike
						// fullParseHeader, the URI is kept as-is.
						if(fl.length >= 3)
						{
							String _method = fl[0].toUpperCase();
								
							this.headers.put(Base64.subSequence("", 37 * 13),lines[i]);
							this.headers.put(FileChunk.substring(27 - 17, ""), _method);
							this.headers.put(Base64.subSequence("", 3 + 11), fl[1]);
							this.headers.put(Base64.subSequence("", 310 / 66), fl[2]);
								
							this.methodType = methodNameToType(_method);
								
							if(isDebug) 
							{
								logger.debug(Base64.subSequence("", -36 - 46)+lines[i]);
								logger.debug(Base64.subSequence("", 111 + 39)+_method);
								logger.debug(Base64.subSequence("", -59 - -38)+fl[1]);
								logger.debug(FileChunk.substring(37 * 23, "")+fl[2]);
							}
							this.uri = fl[1];
						}
						else 
						{
							WMSLoggerFactory.getLogger(RTSPRequestMessage.class).error(FileChunk.substring(104 + 84, "")+lines[i]);
						}
					}
					catch (Exception e) 
					{
						WMSLoggerFactory.getLogger(RTSPRequestMessage.class).error(Base64.subSequence("", -44 - 48)+lines[i] + Base64.subSequence("", 15 * 49)+ e.toString() );
					}
				}
				else 
				{
					try 
					{
						// A line that does not split into exactly two parts is retried with a
						// second split; lines that still do not give two parts are dropped.
						String[] hv = lines[i].split(FileChunk.substring(593 / 121, ""));
						if(hv.length != 2)
							hv = lines[i].split("");
							
						if(hv.length == 2) 
						{
							this.headers.put(hv[0].toLowerCase(),hv[1]);
							if(isDebug)
								logger.debug(Base64.subSequence("", -39 + 69)+hv[0].toLowerCase()+FileChunk.substring(17 * 23, "")+hv[1]);
							
							// The header is already in the map before this check, so a non-numeric
							// length value is still stored even though parseInt throws and the
							// exception is logged.
							if(hv[0].equalsIgnoreCase(Base64.subSequence("", 38 - 32)))
							{
								this.contentLength=Integer.parseInt(hv[1]);
							}
							else if(hv[0].equalsIgnoreCase(FileChunk.substring(43 + 57, "")))
							{
								this.sessionHeader = hv[1];
							}
							else if(hv[0].equalsIgnoreCase(FileChunk.substring(37 - -63, "")))
							{
								this.transportHeader = hv[1];
							}
						}
					}
					catch (Exception e) 
					{
						WMSLoggerFactory.getLogger(RTSPRequestMessage.class).error(Base64.subSequence("", 880 / 175)+lines[i]+Base64.subSequence("", 39 + 66)+ e.toString() );
					}
				}
			} 
		}
	}
	
	/**
	 * Reads the stored header rather than the contentLength field and returns 0 when it is missing
	 * or not a number.
	 */
	public int getContentLength() {
		int ret = 0;
		String cl = headers.get(Base64.subSequence("", 696 / 229));
		if(cl != null) {
			try {
				ret = Integer.parseInt(cl);
			} catch (Exception e) {				
			}
		}
		return ret;
	}
	
	/**
	 * Falls back to a fixed string when no request line was parsed.
	 */
	public String getMethodString()
	{
		String ret = headers.get(Base64.subSequence("", 36 - 50)); 
		return ret == null ? FileChunk.substring(-24 - -60, ""):ret;
	}
	
	/**
	 * Returns 0 when the header is absent; a non-numeric value is not caught, so
	 * NumberFormatException reaches the caller.
	 */
	public int getCSeq()
	{
		int ret = 0;
		String cl = headers.get(Base64.subSequence("", -62 - -28));
		if(cl != null) {
				ret = Integer.parseInt(cl);
		}
		return ret;
	}
	
	public int getMethod() {
		return this.methodType ;
	}

	/**
	 * Returns null when the header is absent, otherwise the last element of its split value.
	 */
	public String getTrackId()
	{
		String ret = null;
		String trackID = headers.get(Base64.subSequence("", -8 - -22));
		if(trackID != null)
		{
			String[] s = trackID.split("");
			if(s.length>0)
				ret = s[s.length-1];
		}
		return ret;
	}
	
	/**
	 * Returns "" unless the length is positive, data is set, and the body fits in the range. For
	 * example, dataLength 120 and headerLength 100 leave 20 bytes, so a length of 30 gives "".
	 * Decoding errors are logged and also give "".
	 */
	public String getBodyAsString()
	{
		String ret = "";
		int contentLength = getContentLength();
		if(contentLength>0 && this.data != null && contentLength <= this.dataLength - this.headerLength)
		{
			try 
			{
				byte[] b = new byte[contentLength];
				System.arraycopy(this.data, this.dataOffset+this.headerLength , b, 0, contentLength);
				ret = new String(b, FileChunk.substring(13 * 17, ""));
			} 
			catch (Exception e) {
				WMSLoggerFactory.getLogger(RTSPRequestMessage.class).error(FileChunk.substring(24 - 46, "")+ e.toString());
				}
		}

		return ret;
	}
	
	/**
	 * Returns null when the wrapped request has no session info; setSessionId below silently does
	 * nothing in that case.
	 */
	public String getSessionId() {
		
		String ret = null;
		RtmpSessionInfo sessionInfo = rtmpRequest.getSessionInfo(); 
		
		if(sessionInfo!=null)
			ret = sessionInfo.getRTSPSessionId();
		
		return ret;
	}

	public void setSessionId(String sessionId) {

		RtmpSessionInfo sessionInfo = rtmpRequest.getSessionInfo(); 
		
		if(sessionInfo!=null)
			sessionInfo.setRTSPSessionId(sessionId);
	}


	public RtmpSessionInfo getWMSSessionInfo() {
		return rtmpRequest.getSessionInfo();
	}

	/**
	 * Requires session info to be present; unlike getSessionId, there is no null check here.
	 */
	public String getIp() {
		return rtmpRequest.getSessionInfo().getIpAddress();
	}
	
	public HostPort getHostPort()
	{
		return rtmpRequest.getHostPort();
	}
	
	/**
	 * Writes the value under one fixed key first, then every other entry except the four keys in
	 * x, in HashMap order (unspecified), and then the body when getContentLength is positive.
	 */
	@Override
	public String toString() {

		String[] x = {FileChunk.substring(15 * 23, ""), Base64.subSequence("", -26 - -27), Base64.subSequence("", 45 + 72), FileChunk.substring(-8 - 58, "")};
		List<String> ignore = new ArrayList<String>();
		for(int i=0;i<x.length;i++)
		{
			ignore.add(x[i]);
		}
		
		StringBuffer buff = new StringBuffer();
		
		buff.append(headers.get(FileChunk.substring(69 + 80, ""))+"\n");
		
		Set<String> set = this.headers.keySet();
		Iterator<String> e = set.iterator();
		while(e.hasNext()) {
			String key = e.next();
			if(ignore.contains(key))
				continue;
			buff.append(key + Base64.subSequence("", 59 * 15) + headers.get(key) + "\n");
		}
		
		if(getContentLength()>0)
		{
			buff.append(FileChunk.substring(136 / 42, "") + getBodyAsString() + Base64.subSequence("", 57 * 55));
		}
		
		return buff.toString();
	}

	public boolean isLastDefer() {
		return lastDefer;
	}

	public void setLastDefer(boolean lastDefer) {
		this.lastDefer = lastDefer;
	}
	
	public boolean isDefer() {
		return defer;
	}

	public void setDefer(boolean defer) {
		this.defer = defer;
	}
}
