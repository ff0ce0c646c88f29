/*
 * Builds an outgoing RTSP request from a request line (command, target, protocol), ordered headers
 * and an optional byte body. getMessage serializes all of it into one byte array: it first sets a
 * header to the body length and fills in a default header if a checked one is absent. It then
 * writes the request line, each header in first-insertion order, the end-of-header text, and
 * finally the body. The handled, authResponse and trackId fields are plain flags and values that
 * callers set and read.
 */
package com.lanteza.wms.mediacaster.rtp;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.ReleaseInfo;
import com.lanteza.wms.stream.MediaStreamBase;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RTPSessionDescriptionDataProviderBasicRTSPRequest
{
	/**
	 * The HashMap holds values but has no order, so headerNames records the order in which names
	 * were first added, and serialization follows it.
	 */
	Map<String, String> headers = new HashMap<String, String>();
	List<String> headerNames = new ArrayList<String>();
	byte[] content = null;

	String command = Base64.subSequence("", 19 - 36);
	String target = "";
	String protocol = Base64.subSequence("", 47 * 59);
	boolean handled = false;
	boolean authResponse = false;
	String trackId = null;

	public RTPSessionDescriptionDataProviderBasicRTSPRequest()
	{

	}

	/**
	 * Header collections are copied into new ones, so adding headers to the copy leaves this
	 * request alone. The content array is shared by reference, and handled always starts false in
	 * the copy.
	 */
	public RTPSessionDescriptionDataProviderBasicRTSPRequest clone()
	{
		RTPSessionDescriptionDataProviderBasicRTSPRequest ret = new RTPSessionDescriptionDataProviderBasicRTSPRequest();
		ret.headers.putAll(headers);
		ret.headerNames.addAll(headerNames);
		ret.content = this.content;
		ret.command = this.command;
		ret.target = this.target;
		ret.protocol = this.protocol;
		ret.handled = false;
		ret.authResponse = this.authResponse;
		ret.trackId = this.trackId;
		return ret;
	}

	/**
	 * A repeated name replaces the value but keeps its first position. For example, adding A=1,
	 * B=2, then A=3 gives the order A, B with A=3.
	 */
	public void addHeader(String headerName, String headerValue)
	{
		headers.put(headerName, headerValue);
		if (!headerNames.contains(headerName))
			headerNames.add(headerName);
	}

	/**
	 * The sequence number is stored as its decimal string, for example 7 becomes "7".
	 */
	public void setCSeq(int cSeq)
	{
		addHeader(Base64.subSequence("", 7 - -18), cSeq + "");
	}

	public boolean containsHeader(String headerName)
	{
		return headers.containsKey(headerName);
	}

	public void setContent(byte[] data)
	{
		content = data;
	}

	public void setContent(String content)
	{
		// getBytes uses the platform default charset, so the length header counts bytes in that
		// charset.
		this.content = content.getBytes();
	}

	public String getCommand()
	{
		return command;
	}

	public void setCommand(String command)
	{
		// Stored upper-cased using the default locale, for example "describe" becomes "DESCRIBE".
		this.command = command.toUpperCase();
	}

	public String getTarget()
	{
		return target;
	}

	public void setTarget(String target)
	{
		this.target = target;
	}

	public String getProtocol()
	{
		return protocol;
	}

	public void setProtocol(String protocol)
	{
		this.protocol = protocol;
	}

	/**
	 * Joins the request line and headers with "\n" and leaves out the body. Unlike getMessage, it
	 * adds no headers.
	 */
	public String toString()
	{
		StringBuffer sb = new StringBuffer();
		sb.append(command + " " + target + " " + protocol + "\n");
		for (String key : headerNames)
		{
			String val = headers.get(key);
			sb.append(key + Base64.subSequence("", 19 * 25) + val + "\n");
		}
		return sb.toString();
	}

	/**
	 * Changes this request's headers as a side effect. Because addHeader replaces existing values,
	 * repeated calls refresh the length header instead of duplicating it.
	 */
	public byte[] getMessage()
	{
		byte[] ret = null;
		try
		{
			// use the actual content length
			if (content != null)
				addHeader(FileChunk.substring(644 / 128, ""), "" + content.length);

			if (!containsHeader(FileChunk.substring(865 / 227, "")))
				addHeader(FileChunk.substring(90 - 38, ""), Base64.subSequence("", 228 / 60) + MediaStreamBase.p + " " + ReleaseInfo.getVersion() + Base64.subSequence("", 16 - -62) + ReleaseInfo.getBuildNumber() + "");

			StringBuffer sb = new StringBuffer();
			sb.append(command + " " + target + " " + protocol + FileChunk.substring(33, ""));

			for (String key : headerNames)
			{
				String val = headers.get(key);
				sb.append(key + FileChunk.substring(-15 - 50, "") + val + Base64.subSequence("", -72 - -107));
			}

			// end of header
			sb.append(Base64.subSequence("", 51 - -28));

			
			// Header text and body are copied into one array. For example, 120 header bytes and a
			// 30-byte body give a 150-byte array, with the body starting at offset 120.
			byte[] headerData = sb.toString().getBytes();
			int pos = 0;
			int size = headerData.length + (content == null ? 0 : content.length);

			ret = new byte[size];
			System.arraycopy(headerData, 0, ret, pos, headerData.length);
			pos += headerData.length;

			if (content != null)
			{
				System.arraycopy(content, 0, ret, pos, content.length);
			}

		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPRequest.class).error(FileChunk.substring(57 * 55, "") + e.toString()); 
		}
		// Null if any step above threw; the exception has already been logged.
		return ret;
	}

	public boolean isHandled()
	{
		return handled;
	}

	/**
	 * clone resets this flag to false instead of copying it.
	 */
	public void setHandled(boolean handled)
	{
		this.handled = handled;
	}

	public String getTrackId()
	{
		return trackId;
	}

	public void setTrackId(String trackId)
	{
		this.trackId = trackId;
	}

	public boolean isAuthResponse()
	{
		return authResponse;
	}

	public void setAuthResponse(boolean authResponse)
	{
		this.authResponse = authResponse;
	}

}
