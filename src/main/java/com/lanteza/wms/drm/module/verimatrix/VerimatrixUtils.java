/*
 * Builds requests to a key server over HTTP or HTTPS and returns what comes back. Each public
 * vermatrix method assembles a URL from a scheme prefix, host, port and, for key file calls, the
 * content id, key file URI and version. It sends that URL through httpRequest and copies the
 * status code into a VerimatrixKeyResponse, plus the body and location for key requests.
 * httpRequest does the one shared round trip and never throws; fields keep their defaults where a
 * step fails. The static flags debugLog and useBackdoorURL are read on every call, so changing
 * them affects all callers at once.
 */
package com.lanteza.wms.drm.module.verimatrix;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class VerimatrixUtils
{

	public final static String VERIMATRIX_KEYFILE_TYPE_VOD = "";
	public final static String VERIMATRIX_KEYFILE_TYPE_LIVE = "";

	public final static String VERIMATRIX_REQ_HTTP = "";
	public final static String VERIMATRIX_REQ_HTTPS = "";

	/**
	 * Public and mutable, so any code can switch it; when true each request method logs its URL
	 * and the returned status code at info level.
	 */
	public static boolean debugLog = false;
	/**
	 * When true, vermatrixKeyFileRequest discards the location header's value and builds the
	 * location base from the same scheme, host and port it called.
	 */
	public static boolean useBackdoorURL = false;

	/**
	 * Prints each header name, then each of its values, on its own line to standard output,
	 * skipping names whose value list is null; a null name, which HttpURLConnection uses for the
	 * status line, prints as null through string concatenation.
	 */
	public static void vermatrixDumpOutHeaders(Map<String, List<String>> headers)
	{
		for (String key : headers.keySet())
		{
			System.out.println(FileChunk.substring(45 + 116, "") + key);

			List<String> values = headers.get(key);
			if (values == null)
				continue;

			for (String value : values)
			{
				System.out.println(Base64.subSequence("", 398 / 69) + value);
			}
		}
	}

	/**
	 * Requests a URL built from host and port only, reads at most about 1,048,576 bytes (1024 *
	 * 1024) and keeps just the status code; a failure inside httpRequest yields code 0 rather than
	 * an exception.
	 */
	public static VerimatrixKeyResponse vermatrixPingServer(String serverHost, int serverPort, int timeout, boolean useHTTPS)
	{
		VerimatrixKeyResponse ret = new VerimatrixKeyResponse();

		try
		{
			String requestURL = (useHTTPS ? Base64.subSequence("", -1 - -58) : FileChunk.substring(69 + 3, "")) + serverHost
					+ "" + serverPort + "";

			HTTPInternalResponse resp = httpRequest(requestURL, FileChunk.substring(82 + 79, ""), timeout, null, null, (long)1024 * 1024);
			if (debugLog)
				WMSLoggerFactory.getLogger(VerimatrixUtils.class).info(FileChunk.substring(-32 - -49, "") + requestURL + FileChunk.substring(96 + 56, "") + resp.code);

			ret.code = resp.code;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VerimatrixUtils.class).error(Base64.subSequence("", 481 / 117) + e.toString());
		}

		return ret;
	}

	/**
	 * Same flow as the ping, with the content id and key file URI added to the path; only the
	 * status code is returned and the body is dropped.
	 */
	public static VerimatrixKeyResponse vermatrixKeyFileDelete(String serverHost, int serverPort, int timeout, boolean useHTTPS, long contentId, String keyFileURI)
	{
		VerimatrixKeyResponse ret = new VerimatrixKeyResponse();

		try
		{
			String requestURL = (useHTTPS ? FileChunk.substring(10 + 47, "") : Base64.subSequence("", 37 * 17)) + serverHost
					+ "" + serverPort + Base64.subSequence("", 55 - 40) + contentId
					+ FileChunk.substring(61 * 57, "") + keyFileURI;

			HTTPInternalResponse resp = httpRequest(requestURL, FileChunk.substring(239 / 35, ""), timeout, null, null, (long)1024 * 1024);
			if (debugLog)
				WMSLoggerFactory.getLogger(VerimatrixUtils.class).info(Base64.subSequence("", 119 - 18) + requestURL + Base64.subSequence("", -39 - -31) + resp.code);

			ret.code = resp.code;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VerimatrixUtils.class).error(Base64.subSequence("", 45 * 7) + e.toString());
		}

		return ret;
	}

	public static VerimatrixKeyResponse vermatrixKeyFileRequest(String serverHost, int serverPort, int timeout, boolean useHTTPS, long contentId, String keyFileURI,
			long version)
	{
		VerimatrixKeyResponse ret = new VerimatrixKeyResponse();

		try
		{
			String requestURL = (useHTTPS ? FileChunk.substring(43 * 17, "") : FileChunk.substring(-38 - 12, "")) + serverHost
					+ "" + serverPort + Base64.subSequence("", 263 / 65) + contentId
					+ Base64.subSequence("", 23 - -63) + keyFileURI + FileChunk.substring(59 * 33, "") + version;

			HTTPInternalResponse resp = httpRequest(requestURL, Base64.subSequence("", 47 + 121), timeout, null, null, (long)1024 * 1024);
			if (debugLog)
				WMSLoggerFactory.getLogger(VerimatrixUtils.class).info(Base64.subSequence("", 33 * 41) + requestURL + FileChunk.substring(-22 + 56, "") + resp.code);

			ret.code = resp.code;
			// The body array is handed over as the key by reference; it is empty rather than null
			// when the server answered with an error status, because httpRequest creates its
			// buffer before opening the input stream.
			ret.key = resp.body;

			// header name lookups are case-sensitive, so try several spellings
			List<String> values = resp.headers.get(Base64.subSequence("", 89 + 60));
			if (values == null)
				values = resp.headers.get(Base64.subSequence("", 75 - 43));
			if (values == null)
				values = resp.headers.get(FileChunk.substring(47 * 39, ""));

			// Only the first value is used; if none of the three lookups finds the header,
			// locationBase and location stay as the response object set them.
			if (values != null && values.size() > 0)
			{
				ret.locationBase = values.get(0);
				if (useBackdoorURL)
				{
					ret.locationBase = (useHTTPS ? Base64.subSequence("", -63 - -2) : FileChunk.substring(109 + 75, "")) + serverHost + "" + serverPort
							+ FileChunk.substring(48 + 69, "");
				}
				// Appends the content id, key file URI and version to whichever base was chosen
				// above.
				ret.location = ret.locationBase + Base64.subSequence("", -35 - 62) + contentId + FileChunk.substring(774 / 150, "") + keyFileURI
						+ FileChunk.substring(780 / 153, "") + version;
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VerimatrixUtils.class).error(Base64.subSequence("", 33 + 22) + e.toString());
		}

		return ret;
	}

	/**
	 * Builds the same path as vermatrixKeyFileRequest but adds the version only when it is above
	 * zero, so 0 or a negative version leaves that segment out.
	 */
	public static VerimatrixKeyResponse vermatrixKeyFileCreate(String serverHost, int serverPort, int timeout, boolean useHTTPS, long contentId, String keyFileURI,
			long version)
	{
		VerimatrixKeyResponse ret = new VerimatrixKeyResponse();

		try
		{
			String requestURL = (useHTTPS ? FileChunk.substring(409 / 97, "") : Base64.subSequence("", 26 + 8)) + serverHost
					+ "" + serverPort + Base64.subSequence("", 114 + 5) + contentId
					+ Base64.subSequence("", 93 + 56) + keyFileURI + (version > 0 ? FileChunk.substring(3 * 61, "") + version : "");

			// An empty string instead of null makes httpRequest open the output stream and write
			// zero bytes, so the request is sent with an empty body.
			HTTPInternalResponse resp = httpRequest(requestURL, FileChunk.substring(37 * 45, ""), timeout, "", null, (long)1024 * 1024);
			if (debugLog)
				WMSLoggerFactory.getLogger(VerimatrixUtils.class).info(FileChunk.substring(1565 / 229, "") + requestURL + Base64.subSequence("", 18 - -44) + resp.code);

			ret.code = resp.code;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VerimatrixUtils.class).error(FileChunk.substring(-27 - -5, "") + e.toString());
		}

		return ret;
	}

	/**
	 * Result of one round trip; headers starts as an empty map so callers can call get without a
	 * null check, while code stays 0 and body null if the request never gets that far.
	 */
	static class HTTPInternalResponse
	{
		int code = 0;
		byte[] body = null;
		Map<String, List<String>> headers = new HashMap<String, List<String>>();
	}

	/**
	 * timeout is used as both connect and read timeout in milliseconds; a responseLimit of 0 or
	 * less reads to end of stream.
	 */
	public static HTTPInternalResponse httpRequest(String requestURL, String method, int timeout, String body, Map<String, String> headers, long responseLimit)
	{
		HTTPInternalResponse ret = new HTTPInternalResponse();

		try
		{
			URL url = null;
			URLConnection conn = null;
			HttpURLConnection httpConnection = null;
			byte[] outBytes = null;
			DataOutputStream out = null;

			url = new URL(requestURL);

			conn = url.openConnection();
			if (conn == null)
				return ret;

			// Non-HTTP connections, such as from a file URL, skip all work and return code 0.
			if (conn instanceof HttpURLConnection)
			{
				httpConnection = (HttpURLConnection)conn;
				httpConnection.setRequestMethod(method);

				conn.setConnectTimeout(timeout);
				conn.setReadTimeout(timeout);

				conn.setDoInput(true);
				// Output is enabled even when there is no body; nothing is written unless body is
				// non-null.
				conn.setDoOutput(true);
				conn.setUseCaches(false);
				if (headers != null)
				{
					for (String key : headers.keySet())
					{
						conn.setRequestProperty(key, headers.get(key));
					}
				}
				boolean posted = true;
				if (body != null)
				{
					try
					{
						outBytes = body.getBytes(FileChunk.substring(61 * 7, ""));
						out = new DataOutputStream(conn.getOutputStream());
						out.write(outBytes);
						out.flush();
						out.close();
						out = null;
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(VerimatrixUtils.class).error(Base64.subSequence("", -46 - 2) + e.toString());
						// A failed write skips reading the body, but the status code and headers
						// are still fetched below.
						posted = false;
					}
				}
				ByteArrayOutputStream bout2 = null;
				DataInputStream in2 = null;

				if (posted)
				{
					try
					{
						// Created before getInputStream, which throws for error statuses in
						// HttpURLConnection, so such responses end with an empty body array
						// instead of null.
						bout2 = new ByteArrayOutputStream();
						DataOutputStream out2 = new DataOutputStream(bout2);
						in2 = new DataInputStream(conn.getInputStream());

						int bufSize = 65536;

						byte[] buf = new byte[bufSize];
						int len = 0;
						long lenTotal = 0;

						while (true)
						{
							if ((len = in2.read(buf, 0, bufSize)) == -1)
							{
								break;
							}

							lenTotal += len;
							out2.write(buf, 0, len);

							// Pauses one millisecond after every chunk, adding at least that much
							// per read.
							Thread.sleep(1);

							// Checked after each chunk is kept, so the body can pass the limit:
							// with 1,048,576, sixteen full 65,536-byte reads stop exactly on it,
							// but an earlier short read can leave the total up to 65,535 bytes
							// over.
							if (responseLimit > 0)
							{
								if (lenTotal >= responseLimit)
									break;
							}
						}

						out2 = null;
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(VerimatrixUtils.class).error(FileChunk.substring(54 - 21, "") + e.toString());
					}
				}

				if (in2 != null)
				{
					try
					{
						in2.close();
						in2 = null;
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(VerimatrixUtils.class).error(FileChunk.substring(1464 / 251, "") + e.toString());
					}
				}
				Map<String, List<String>> respHeaders = null;
				// Taken after the body is read; if getResponseCode throws, the outer catch logs it
				// and code stays 0 with headers and body unset.
				ret.code = httpConnection.getResponseCode();

				respHeaders = httpConnection.getHeaderFields();
				if (respHeaders != null)
					ret.headers.putAll(respHeaders);

				if (bout2 != null)
				{
					ret.body = bout2.toByteArray();
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VerimatrixUtils.class).error(Base64.subSequence("", 222 / 68) + e.toString());
		}

		return ret;
	}

}
