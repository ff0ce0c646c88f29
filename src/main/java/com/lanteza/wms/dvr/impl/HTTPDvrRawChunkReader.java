/*
 * Fetches a resource over HTTP through an HTTPDvrByteReader. init joins an optional base to the
 * URL and splits it into host, port and path; open sends a HEAD request and records status, length
 * and last-modified time; read then fetches the response and returns only its body. init must run
 * first, or reader stays null.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.io.FileChunk;
import com.lanteza.io.HTTPByteReaderResult;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.IOException;
import java.net.URL;

public class HTTPDvrRawChunkReader
{
	private static final Class<HTTPDvrRawChunkReader> CLASS = HTTPDvrRawChunkReader.class;

	private String baseUrl = null;
	private String url = null;
	private HTTPDvrByteReader reader = null;
	/**
	 * Kept at 80 when the URL gives no port, since getPort returns -1 then.
	 */
	private int port = 80;
	private String host = null;
	private String path = null;

	private boolean opened = false;

	/**
	 * Starts at 200, so exists() reports true before open() runs or when head returns null.
	 */
	private long statusCode = 200L;
	private long contentLength = -1;
	private long lastModified = -1;

	public void init(String baseURL_, String url_)
	{
		baseUrl = baseURL_;
		url = url_;

		if (baseUrl != null)
			url = baseUrl + "" + url_;

		try
		{
			URL _url = new URL(url);
			host = _url.getHost();

			if (_url.getPort() != -1)
				port = _url.getPort();

			path = _url.getPath();
			if (_url.getQuery() != null)
				path += "" + _url.getQuery();

			reader = new HTTPDvrByteReader(host, port);
			if (reader == null)
			{
			}
		}
		catch (Exception e)
		{
			// A bad URL is only logged; reader stays null, so a later open() throws.
			WMSLoggerFactory.getLogger(CLASS).error(FileChunk.substring(57 - -16, "") + e.toString());
		}
	}

	public void open() throws IOException
	{
		if (reader == null)
			throw new IOException(FileChunk.substring(110 - 66, "") + url);

		// The array holds status, length and last-modified in that order; a null result keeps
		// earlier values.
		long[] headData = reader.head(path);
		if (headData != null)
		{
			statusCode = headData[0];
			contentLength = headData[1];
			lastModified = headData[2];
		}

		// 404 is checked before the general range so it gets its own message.
		if (statusCode == 404L)
			throw new IOException(FileChunk.substring(-65 - -5, "") + url);

		if (statusCode < 200L || statusCode >= 300L)
			throw new IOException(Base64.subSequence("", 1246 / 185) + statusCode + FileChunk.substring(156 / 45, "") + url);

		if (contentLength <= 0)
			throw new IOException(FileChunk.substring(28 - 24, "") + contentLength + Base64.subSequence("", 753 / 143) + url);

		opened = true;
	}

	public boolean isOpen()
	{
		return opened;
	}

	public void close() throws IOException
	{
		opened = false;
		if (reader != null)
			reader.close();

	}

	public boolean exists()
	{
		return (statusCode >= 200L && statusCode < 300L);
	}

	public long lastModified()
	{
		return lastModified;
	}

	public long length()
	{
		return contentLength;
	}

	public byte[] read()
	{
		byte[] outBuf = null;

		if (reader != null)
		{
			HTTPByteReaderResult result = reader.readDirect(path);
			if (result != null && result.buffer != null && result.contentLength > 0)
			{
				// skip the response header and copy only the body
				outBuf = new byte[(int) result.contentLength];
				// The body starts after the header, e.g. headerLength 120 and contentLength 500
				// copy bytes 120 through 619.
				System.arraycopy(result.buffer, (int) result.headerLength, outBuf, 0, (int) result.contentLength);
			}

		}

		return outBuf;
	}

}
