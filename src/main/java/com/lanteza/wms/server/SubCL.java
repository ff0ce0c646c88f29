/*
 * Runs a periodic remote check of this server against a list of HTTP hosts and exits the process
 * on some failures. cs is the entry point. It verifies the caller's key bytes, collects host
 * details (a version string, the sorted non-zero interface hardware addresses and a serial value),
 * then runs the checks in the caller's thread. For each host, checkHost drives one SubSes session
 * through handshake, key exchange, validation and report posting, and each step reads the nonces,
 * cookies and key the previous step stored on that session. After a successful cs, pg starts an MR
 * daemon thread that reruns runChecks once checkInterval has passed; the running flag, guarded by
 * this object's monitor, keeps a second run from starting. Reports that cannot be sent are
 * RC4-encrypted, hex-encoded and kept in a file under the server home, to be resent on a later
 * successful session.
 */
package com.lanteza.wms.server;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.MD5DigestUtils;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.bootstrap.Bootstrap;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.request.RC4;
import com.lanteza.wms.request.RTMPRequestAdapter;
import com.lanteza.wms.stream.MediaStreamBase;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.Inet4Address;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.Proxy;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.SortedSet;
import java.util.TreeSet;

import org.apache.commons.lang.time.FastDateFormat;

public class SubCL {
	/**
	 * Connect timeout in milliseconds, applied to every HTTP connection that sendHttpRequest
	 * opens.
	 */
	private int connectTimeout = 8000;
	private String wowzaProVersion = null;
	private String macAddress = null;
	private String serialNumber = null;
	private String serverGuid = null;
	private String sessionGuid = null;
	/**
	 * A value of -1 means cs has not yet finished with a passing result, so pg returns without
	 * scheduling anything. Otherwise it holds the millisecond time of the last successful cs or
	 * the last scheduled run.
	 */
	private long lastRunTime = -1;
	/**
	 * Set by pg when it starts an MR thread and cleared by that thread when it finishes. It is
	 * read and written only under this object's monitor, so at most one background run exists at a
	 * time.
	 */
	private boolean running = false;
	/**
	 * Counts the reports that buildSystemReport finished, and the current count goes into each
	 * report. The first full report carries 0 and the next carries 1. A build that throws part-way
	 * does not advance the count.
	 */
	private int statusCode = 0;
	/**
	 * Interval between background runs, in milliseconds. The default 60*60*1000 is 3,600,000 (one
	 * hour). cs can replace it with a whole number of hours read from the decoded key string.
	 */
	private int checkInterval = 60 * 60 * 1000;

	/**
	 * Stays null unless the constructor found a proxy host property; when null, connections go
	 * direct.
	 */
	private Proxy proxy = null;
	private String proxyUser = null;
	private String proxyPassword = null;
	private MR checkThread = null;
	
	/**
	 * Carries the stage at which checkHost stopped: 0 when every stage passed, 1 handshake, 2 key
	 * exchange, 3 validation, 4 report delivery. runChecks reads it to decide whether to store an
	 * offline report.
	 */
	class CSIResults {
		int level = 0;
	}
	
	/**
	 * Reads the optional proxy settings from the server properties. The port defaults to 8080 when
	 * only a host is configured. The user and password keep their current null values when absent.
	 * Any exception, including a missing server instance, is swallowed, which leaves connections
	 * direct.
	 */
	public SubCL() {
		try
		{
			IServer server = Server.getInstance();
			if(server != null)
			{
				String proxyHost = server.getProperties().getPropertyStr(com.lanteza.io.FileChunk.substring(33*7, ""),null);
				if(proxyHost != null)
				{
					int proxyPort = server.getProperties().getPropertyInt(com.lanteza.io.FileChunk.substring(11-56, ""),8080);
					proxy = new Proxy(Proxy.Type.HTTP,new InetSocketAddress(proxyHost, proxyPort));
				}
				proxyUser = server.getProperties().getPropertyStr(com.lanteza.io.FileChunk.substring(50-35, ""),proxyUser);
				proxyPassword = server.getProperties().getPropertyStr(com.lanteza.util.Base64.subSequence("", 68-14),proxyPassword);
			}
		}
		catch (Exception e) {}
	}

	public int gct() {
		return connectTimeout;
	}

	public void sct(int connectTimeout) {
		this.connectTimeout = connectTimeout;
	}
	
	/**
	 * Joins the map into a single string as key, pair separator, value, with an entry separator
	 * between pairs. For two entries the result is k1 sep v1 sep2 k2 sep v2. An empty map gives an
	 * empty string. Pair order follows the map's iteration order, which for the HashMap callers
	 * use is unspecified.
	 */
	private final String encodeParams(Map<String,String> params)
	{
		Iterator<String> keys = params.keySet().iterator();
		
		StringBuffer stringBuffer = new StringBuffer();
		while(keys.hasNext())
		{
			String key = keys.next();
			String value = params.get(key);
			
			// The entry separator is added only once at least one pair is already written, so
			// there is none before the first pair or after the last.
			if(stringBuffer.length() > 0)
				stringBuffer.append(com.lanteza.util.Base64.subSequence("", -19-55));
			
			stringBuffer.append(key + com.lanteza.io.FileChunk.substring(758/110, "") + value + "");
		}
		return stringBuffer.toString();
	}
	
	/**
	 * Performs one HTTP exchange and returns the whole response body. Any exception from URL
	 * parsing, connecting, writing or reading goes to the caller, and each caller turns it into
	 * result code 4. Response headers are copied into outHeaders only after the body has been read
	 * completely.
	 */
	private final byte[] sendHttpRequest(String urlString, String method, byte[] data,Map<String,String> inHeaders,Map<String,List<String>> outHeaders) throws Exception
	{
		URL url = null;
		HttpURLConnection urlConn = null;
		DataInputStream input = null;
		url = new URL(urlString);
		if(proxy != null)
		{
			urlConn = (HttpURLConnection) url.openConnection(proxy);
			// The credentials header is added only when both a user and a password are configured.
			// Their concatenation is Base64-encoded after a fixed scheme prefix.
			if(proxyUser != null & proxyPassword != null)
				urlConn.setRequestProperty(com.lanteza.util.Base64.subSequence("", -56-(-27)), com.lanteza.util.Base64.subSequence("", -19+43) + com.lanteza.util.Base64.encodeBytes(new String(proxyUser + "" + proxyPassword).getBytes()));
		}
		else
			urlConn = (HttpURLConnection) url.openConnection();

		urlConn.setConnectTimeout(gct());
		// A null method leaves the connection's default method in place. Only sendReport passes an
		// explicit method, because it is the only caller with a body.
		if (method != null)
			urlConn.setRequestMethod(method);
		urlConn.setDoInput(true);
		urlConn.setDoOutput(true);
		urlConn.setUseCaches(false);
		
		urlConn.setRequestProperty(com.lanteza.util.Base64.subSequence("", 536/146), "");
		// The length header is set from the byte count of the body, so it is present only when
		// data is sent.
		if (data != null)
			urlConn.setRequestProperty(com.lanteza.io.FileChunk.substring(23+80, ""), data.length + "");

		if (inHeaders != null)
		{
			for (String key : inHeaders.keySet())
				urlConn.setRequestProperty(key, inHeaders.get(key));
		}

		if (data != null)
		{
			OutputStream output = urlConn.getOutputStream();
			output.write(data);
			output.flush();
		}

		input = new DataInputStream(urlConn.getInputStream());

		ByteArrayOutputStream arrayOutputStream = new ByteArrayOutputStream();
		DataOutputStream dataOutputStream = new DataOutputStream(arrayOutputStream);

		int bufferSize = 65536;
		byte[] buffer = new byte[bufferSize];
		int read = 0;
		// Reads in 64 KiB chunks until end of stream and sleeps 1 ms per chunk. A 200 KiB body
		// therefore takes at least four reads and about 4 ms of sleeping.
		while ((read = input.read(buffer, 0, bufferSize)) != -1)
		{
			dataOutputStream.write(buffer, 0, read);
			Thread.sleep(1);
		}
		
		if (outHeaders != null)
			outHeaders.putAll(urlConn.getHeaderFields());

		input.close();
		input = null;

		return arrayOutputStream.toByteArray();
	}

	/**
	 * First stage of a session. It sends the fixed parameters, a fresh client nonce and the
	 * session cookies, all inside a request header rather than a body. Results: 0 on success, 4 if
	 * the request threw, 5 if the status value differs from the expected one, and 2 if the
	 * authorization value is missing or rejected or the server nonce or realm is absent. Any other
	 * exception, such as a missing status entry causing a null dereference, leaves the result at
	 * 1.
	 */
	private final int handshake(String url, SubSes subSes)
	{
		int ret = 1;
		
		try
		{
			Map<String, List<String>> resHeaders = new HashMap<String, List<String>>();
			Map<String, String> reqHeaders = new HashMap<String, String>();
			
			Map<String, String> postData = new HashMap<String, String>();
			postData.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(40-27)), RTMPRequestAdapter.fN(ModuleConnect.getNS(35)));
			postData.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(40-21)), RTMPRequestAdapter.fN(ModuleConnect.getNS(41-19)));
			postData.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(40-26)), subSes.generateNonce());
			postData.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(38-22)), RTMPRequestAdapter.fN(ModuleConnect.getNS(26)));
			reqHeaders.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(13-3)), encodeParams(postData));
			reqHeaders.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(58-46)), subSes.getCookieValues());

			try
			{
				// handshake
				sendHttpRequest(url,null, null, reqHeaders, resHeaders);
			}
			catch (Exception e)
			{
				return 4;
			}

			// processHeaders turns the raw response headers into named values and also updates the
			// session, for example its cookies and last header date. That is why it must run
			// before the later stages send getCookieValues.
			Map<String, String> respInfo = subSes.processHeaders(resHeaders);
			if(!respInfo.get(com.lanteza.io.FileChunk.substring(-2-43, "")).equals(com.lanteza.util.Base64.subSequence("", 47*11)))
				return 5;

			String respAuth = respInfo.get(RTMPRequestAdapter.fN(ModuleConnect.getNS(53-38)));
			if(respAuth == null)
				return 2;

			if(!subSes.authorize(respAuth, RTMPRequestAdapter.fN(ModuleConnect.getNS(26))))
				return 2;

			String nonce = respInfo.get(RTMPRequestAdapter.fN(ModuleConnect.getNS(38-24)));
			// The nonce and realm are stored on the session before their null checks, so a missing
			// value is stored as null. exchangeKeys checks both for null before using them.
			subSes.setServerNonce(nonce);
			if(nonce == null)
				return 2;

			String realm = respInfo.get(RTMPRequestAdapter.fN(ModuleConnect.getNS(57-41)));
			subSes.setServerRealm(realm);
			if(realm == null)
				return 2;

			ret = 0;
		}
		catch (Exception e)
		{
		}
		
		return(ret);
	}

	/**
	 * Second stage; it must follow handshake on the same SubSes. The authorization response is
	 * included only when both the stored server nonce and realm are non-null, and the session's
	 * public key value is always sent. Result 6 means the server returned no key, or
	 * calculateEncryptionKey could not derive an encryption key from it. Codes 4, 5 and 1 mean the
	 * same as in handshake.
	 */
	private final int exchangeKeys(String url, SubSes subSes)
	{
		int ret = 1;

		try
		{
			Map<String, List<String>> resHeaders = new HashMap<String, List<String>>();
			Map<String, String> reqHeaders = new HashMap<String, String>();
			
			Map<String, String> postData = new HashMap<String, String>();
			postData.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(40-27)), RTMPRequestAdapter.fN(ModuleConnect.getNS(35)));
			postData.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(40-21)), RTMPRequestAdapter.fN(ModuleConnect.getNS(42-19)));

			String nonce = subSes.getServerNonce();
			if (nonce != null)
			{
				String realm = subSes.getServerRealm();
				if(realm != null)
					postData.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(53-38)), subSes.getAuhtorizeResponse(nonce, realm));
			}
			postData.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(62-45)), subSes.getDHKey());
			reqHeaders.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(13-3)), encodeParams(postData));
			reqHeaders.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(58-46)), subSes.getCookieValues());

			// exchange keys
			try
			{
				sendHttpRequest(url,null, null, reqHeaders, resHeaders);
			}
			catch (Exception e)
			{
				return 4;
			}

			Map<String, String> respInfo = subSes.processHeaders(resHeaders);
			if(!respInfo.get(com.lanteza.io.FileChunk.substring(44-(-48), "")).equals(com.lanteza.util.Base64.subSequence("", 119-11)))
				return 5;

			String key = respInfo.get(RTMPRequestAdapter.fN(ModuleConnect.getNS(54-36)));
			if(key == null)
				return 6;

			subSes.calculateEncryptionKey(key);

			if(subSes.getEncKey() == null)
				return 6;

			ret = 0;
		}
		catch (Exception e)
		{
		}
		
		return(ret);
	}

	/**
	 * Third stage. It sends the serial number encoded by the session, plus a parameter whose value
	 * switches when the decoded key string contains a marker. Result 3 means the required response
	 * value is missing or differs from getValidateResponse for this serial. Result 7 means a
	 * second, optional response value is present but differs from that same expected value. An
	 * absent second value does not fail.
	 */
	private final int validateLicense(String url, SubSes subSes)
	{
		int ret = 1;

		try
		{
			Map<String, List<String>> resHeaders = new HashMap<String, List<String>>();
			Map<String, String> reqHeaders = new HashMap<String, String>();
			Map<String, String> postData = new HashMap<String, String>();

			postData.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(40-27)), RTMPRequestAdapter.fN(ModuleConnect.getNS(35)));
			postData.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(40-21)), RTMPRequestAdapter.fN(ModuleConnect.getNS(45-21)));
			byte[] bytes = subSes.getSerialNumber().getBytes();
			postData.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(61-41)), subSes.encodeToStr(bytes,0, bytes.length));
			postData.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(148-52)), RTMPRequestAdapter.fN(ModuleConnect.getN(129)));
			// Decoding the key string is best effort here. If any lookup or cast fails, the
			// default parameter value set just above is sent unchanged.
			try
			{
				String s2 = (String)MediaStreamBase.sinfo.get("");
				s2 = RTMPRequestAdapter.fS(((BigInteger)MediaStreamBase.sinfo.get("")).toByteArray(), s2);
				if(s2.indexOf(RTMPRequestAdapter.fN(ModuleConnect.getN(127))) >= 0)
					postData.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(148-52)), RTMPRequestAdapter.fN(ModuleConnect.getN(130)));
			}
			catch (Exception e){}
			reqHeaders.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(13-3)), encodeParams(postData));
			reqHeaders.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(58-46)), subSes.getCookieValues());
			// validate license
			try
			{
				sendHttpRequest(url,null, null, reqHeaders, resHeaders);
			}
			catch (Exception e)
			{
				return 4;
			}
			
			Map<String, String> respInfo = subSes.processHeaders(resHeaders);
			if(!respInfo.get(com.lanteza.io.FileChunk.substring(656/184, "")).equals(com.lanteza.util.Base64.subSequence("", -6-60)))
				return 5;

			String respAuth = respInfo.get(RTMPRequestAdapter.fN(ModuleConnect.getNS(51-30)));
			if(respAuth == null)
				return 3;

			if(!respAuth.equals(subSes.getValidateResponse(subSes.getSerialNumber(), RTMPRequestAdapter.fN(ModuleConnect.getNS(57-21)))))
				return 3;
			
			String expAuth = respInfo.get(RTMPRequestAdapter.fN(ModuleConnect.getN(170)));
			if(expAuth != null)
			{
				if(!expAuth.equals(subSes.getValidateResponse(subSes.getSerialNumber(), RTMPRequestAdapter.fN(ModuleConnect.getNS(57-21)))))
					return 7;
			}

			ret = 0;
		}
		catch (Exception e)
		{
		}
		
		return(ret);
	}



	/**
	 * Builds the plain-text report as newline-separated lines, each a label followed by a value.
	 * The values are the session's version, hardware address and serial, the counters and GUIDs
	 * held by this object, several system properties, the processor count, the audio codec names
	 * and, when non-empty, the usage summary. If any step throws, the partly filled buffer is
	 * returned and statusCode is not advanced.
	 */
	private final StringBuffer buildSystemReport(SubSes subSes)
	{
		String version = null;

		StringBuffer stringBuffer = new StringBuffer();
		
		try
		{
			stringBuffer.append(RTMPRequestAdapter.fN(ModuleConnect.getNS(54-27)) + "" + RTMPRequestAdapter.fN(ModuleConnect.getNS(46-11)) + "\n");
			stringBuffer.append(RTMPRequestAdapter.fN(ModuleConnect.getNS(55-27)) + "" + subSes.getWowzaProVersion() + "\n");
			stringBuffer.append(RTMPRequestAdapter.fN(ModuleConnect.getNS(56-27)) + "" + subSes.getMacAddress() + "\n");
			stringBuffer.append(RTMPRequestAdapter.fN(ModuleConnect.getNS(57-27)) + "" + subSes.getSerialNumber() + "\n");
			stringBuffer.append(RTMPRequestAdapter.fN(ModuleConnect.getNS(97-27)) + "" + statusCode + "\n");
			stringBuffer.append(RTMPRequestAdapter.fN(ModuleConnect.getNS(114-27)) + "" + serverGuid + "\n");
			stringBuffer.append(RTMPRequestAdapter.fN(ModuleConnect.getNS(121-27)) + "" + sessionGuid + "\n");
			Base64.subSequence("", 51+54);
			try 
			{
				// Each property lookup has its own fallback text, used only if the lookup throws.
				// A property that simply does not exist yields null, which is written into the
				// report as the text null.
				version = System.getProperty(com.lanteza.io.FileChunk.substring(4-(-62), ""));
			}
			catch (Exception e1) {
				version = com.lanteza.util.Base64.subSequence("", 19-(-50));
			}
			stringBuffer.append(RTMPRequestAdapter.fN(ModuleConnect.getNS(106-27)) + "" + version + "\n");
			com.lanteza.io.FileChunk.substring(27*43, "");
			try 
			{
				version = System.getProperty(com.lanteza.io.FileChunk.substring(105+3, ""));
			}
			catch (Exception e1) {
				version = com.lanteza.io.FileChunk.substring(67+94, "");
			}
			stringBuffer.append(RTMPRequestAdapter.fN(ModuleConnect.getNS(107-27)) + "" + version + "\n");
			com.lanteza.util.Base64.subSequence("", 1028/155);
			try 
			{
				version = System.getProperty(com.lanteza.io.FileChunk.substring(47*51, ""));
			}
			catch (Exception e1) {
				version = com.lanteza.util.Base64.subSequence("", 1557/224);
			}
			stringBuffer.append(RTMPRequestAdapter.fN(ModuleConnect.getNS(108-27)) + "" + version + "\n");
			com.lanteza.io.FileChunk.substring(797/184, "");
			try 
			{
				version = Runtime.getRuntime().availableProcessors() + "";
			}
			catch (Exception e1) {
				version = com.lanteza.io.FileChunk.substring(28-6, "");
			}
			stringBuffer.append(RTMPRequestAdapter.fN(ModuleConnect.getNS(109-27)) + "" + version + "\n");
			com.lanteza.io.FileChunk.substring(11-61, "");
			try 
			{
				version = System.getProperty(com.lanteza.util.Base64.subSequence("", 17*47));
			}
			catch (Exception e1) {
				version = com.lanteza.util.Base64.subSequence("", 188/53);
			}
			stringBuffer.append(RTMPRequestAdapter.fN(ModuleConnect.getNS(110-27)) + "" + version + "\n");
			com.lanteza.util.Base64.subSequence("", 59-(-36));
			try 
			{
				version = System.getProperty(com.lanteza.io.FileChunk.substring(808/172, ""));
			}
			catch (Exception e1) {
				version = com.lanteza.util.Base64.subSequence("", 309/93);
			}
			stringBuffer.append(RTMPRequestAdapter.fN(ModuleConnect.getNS(111-27)) + "" + version + "\n");
			com.lanteza.io.FileChunk.substring(29+39, "");
			try 
			{
				version = System.getProperty(com.lanteza.util.Base64.subSequence("", 17-52));
			}
			catch (Exception e1) {
				version = com.lanteza.io.FileChunk.substring(943/254, "");
			}
			stringBuffer.append(RTMPRequestAdapter.fN(ModuleConnect.getNS(112-27)) + "" + version + "\n");
			com.lanteza.util.Base64.subSequence("", -4-12);
			try 
			{
				version = System.getProperty(com.lanteza.util.Base64.subSequence("", 47*37));
			}
			catch (Exception e1) {
				version = com.lanteza.util.Base64.subSequence("", 50+2);
			}
			stringBuffer.append(RTMPRequestAdapter.fN(ModuleConnect.getNS(113-27)) + "" + version + "\n");
			// Each codec entry is split and only its first token is kept. If the list is missing,
			// the resulting exception ends the build before the codec and usage lines are added.
			List<String> audioCodecs = (List<String>)MediaStreamBase.sinfo.get(com.lanteza.util.Base64.subSequence("", 726/104));
			String codecs = "";
			int n;
			for(n=0;n<audioCodecs.size();n++)
			{
				String[] s = audioCodecs.get(n).split(com.lanteza.io.FileChunk.substring(-57-39, ""));
				if(s.length >= 1)
				{
					if(codecs.length() > 0)
						codecs += "";
					codecs += s[0];
				}
			}
			stringBuffer.append(RTMPRequestAdapter.fN(ModuleConnect.getN(157)) + "" + codecs + "\n");

			String usageInfo = buildLicenseSummary();
			if(usageInfo.length() > 0)
				stringBuffer.append(RTMPRequestAdapter.fN(ModuleConnect.getN(158)) + "" + usageInfo + "\n");

			// Advanced only after every line was appended, so the counter moves only with complete
			// reports.
			statusCode++;
		}
		catch (Exception e) {}
	
		return(stringBuffer);
	}
	
	/**
	 * Returns an empty string unless the decoded key string contains a specific marker. Otherwise
	 * it counts marker matches into three groups and takes a session limit from the matching
	 * key/value entry. It then reads statistics from trackers 1 to 7 and assembles three sections.
	 * Any exception, for example a non-numeric limit, also yields the empty string.
	 */
	private final String buildLicenseSummary()
	{
		String stringBuffer = "";
		
		try
		{
			String macStr = (String)MediaStreamBase.sinfo.get("");
			String keyString = RTMPRequestAdapter.fS(((BigInteger)MediaStreamBase.sinfo.get("")).toByteArray(), macStr);
			if(keyString.indexOf(RTMPRequestAdapter.fN(ModuleConnect.getN(168))) >= 0)
			{
				com.lanteza.wms.server.Server.LicenseSessionTracker licenseSessionTracker = null;
				byte[] extraBits = null;
				byte[] extraBits2 = null;

				int maxSessions = 0;
				int groupThreeMatches = 0;
				int groupTwoMatches = 0;
				int groupOneMatches = 0;
				int groupOneFlags = 0;
				
				// These checks use indexOf greater than zero, so a marker found at the very start
				// of the string is not counted. Each group reaches 2 only when both of its markers
				// occur later in the string.
				if(keyString.indexOf(RTMPRequestAdapter.fN(ModuleConnect.getN(134))) > 0)
					groupThreeMatches++;
				if(keyString.indexOf(RTMPRequestAdapter.fN(ModuleConnect.getN(140))) > 0)
					groupThreeMatches++;
				if(keyString.indexOf(RTMPRequestAdapter.fN(ModuleConnect.getN(136))) > 0)
					groupTwoMatches++;
				if(keyString.indexOf(RTMPRequestAdapter.fN(ModuleConnect.getN(142))) > 0)
					groupTwoMatches++;
				if(keyString.indexOf(RTMPRequestAdapter.fN(ModuleConnect.getN(138))) > 0)
					groupOneMatches++;
				if(keyString.indexOf(RTMPRequestAdapter.fN(ModuleConnect.getN(144))) > 0)
					groupOneMatches++;
				if(keyString.indexOf(RTMPRequestAdapter.fN(ModuleConnect.getN(148))) > 0)
					groupOneFlags++;
				
				String parts[] = keyString.split(com.lanteza.util.Base64.subSequence("", 1152/204));
				for(int n=0;n<parts.length;n++)
				{
					String keyVal[] = parts[n].split(com.lanteza.util.Base64.subSequence("", 220/34));
					if(keyVal.length == 2)
					{
						if(keyVal[0].equals(""))
							maxSessions = Integer.parseInt(keyVal[1]);
					}
				}
				
				Server server = Server.getInstance();
				extraBits = ((BigInteger)MediaStreamBase.sinfo.get(com.lanteza.util.Base64.subSequence("", 15+38))).toByteArray();
				extraBits2 = ((BigInteger)MediaStreamBase.sinfo.get(com.lanteza.util.Base64.subSequence("", -42-(-21)))).toByteArray();
				// Builds the reference buffer from ModuleConnect.lc with two XOR layers. Byte n is
				// XORed with extraBits[(n+11) % len1] and extraBits2[(n+6) % len2]. For n=0 with
				// lengths 5 and 4, that uses extraBits[1] and extraBits2[2].
				byte[] lcb = new byte[ModuleConnect.lc.length];
				System.arraycopy(ModuleConnect.lc, 0, lcb, 0, ModuleConnect.lc.length);
				for(int n=0;n<ModuleConnect.lc.length;n++)
				{
					lcb[n] = (byte) (lcb[n] ^ extraBits[(n + 11) % extraBits.length]);
					lcb[n] = (byte) (lcb[n] ^ extraBits2[(n + 6) % extraBits2.length]);
				}
				
				licenseSessionTracker = server.getLicenseTracker(1);
				// Each tracker receives a copy XORed with the first layer only. The byte
				// comparison after getAndClear passes only if that call leaves the array equal to
				// the two-layer reference, meaning it must apply the second layer in place. Any
				// differing byte logs both values and ends the process.
				byte[] lcb1 = new byte[ModuleConnect.lc.length];
				System.arraycopy(ModuleConnect.lc, 0, lcb1, 0, ModuleConnect.lc.length);
				for(int n=0;n<ModuleConnect.lc.length;n++)
				{
					lcb1[n] = (byte) (lcb1[n] ^ extraBits[(n + 11) % extraBits.length]);
				}
				long[] livePassStats = licenseSessionTracker.getAndClear(lcb1);
				for(int n=0;n<ModuleConnect.lc.length;n++)
				{
					if(lcb1[n] != lcb[n])
					{
						WMSLoggerFactory.getLogger(null).error(com.lanteza.io.FileChunk.substring(1266/197, "") + lcb1[n] + "" + lcb[n]);
						System.exit(1);
					}
				}
				
				licenseSessionTracker = null;
				licenseSessionTracker = server.getLicenseTracker(2);
				byte[] lcb2 = new byte[ModuleConnect.lc.length];
				System.arraycopy(ModuleConnect.lc, 0, lcb2, 0, ModuleConnect.lc.length);
				for(int n=0;n<ModuleConnect.lc.length;n++)
				{
					lcb2[n] = (byte) (lcb2[n] ^ extraBits[(n + 11) % extraBits.length]);
				}
				long[] liveProStats = licenseSessionTracker.getAndClear(lcb2);
				for(int n=0;n<ModuleConnect.lc.length;n++)
				{
					if(lcb2[n] != lcb[n])
					{
						WMSLoggerFactory.getLogger(null).error(com.lanteza.io.FileChunk.substring(869/246, "") + lcb2[n] + "" + lcb[n]);
						System.exit(1);
					}
				}
				
				StringBuffer summaryBuffer = new StringBuffer();
				
				summaryBuffer.append("");
				summaryBuffer.append(com.lanteza.io.FileChunk.substring(25*45, ""));
				summaryBuffer.append(com.lanteza.io.FileChunk.substring(61+43, "") + ((groupOneMatches >= 2)?com.lanteza.util.Base64.subSequence("", 52-(-13)):com.lanteza.io.FileChunk.substring(109+105, "")) + "");
				summaryBuffer.append(com.lanteza.util.Base64.subSequence("", 928/133) + maxSessions + "");
				summaryBuffer.append(com.lanteza.util.Base64.subSequence("", 49*59) + ((groupOneFlags > 0)?com.lanteza.io.FileChunk.substring(535/77, ""):com.lanteza.io.FileChunk.substring(59*51, "")) + "");
				// A tracker may return null statistics, in which case its fields are left out of
				// the section. When present, indexes 0 to 2 are read, so the array must hold at
				// least three values.
				if(livePassStats != null)
				{
					summaryBuffer.append(com.lanteza.io.FileChunk.substring(-30-62, "") + livePassStats[0] + "");
					summaryBuffer.append(com.lanteza.util.Base64.subSequence("", 45*5) + livePassStats[1] + "");
					summaryBuffer.append(com.lanteza.io.FileChunk.substring(32+108, "") + livePassStats[2] + "");
				}
				if(liveProStats != null)
				{
					summaryBuffer.append(com.lanteza.io.FileChunk.substring(-58-(-2), "") + liveProStats[0] + "");
					summaryBuffer.append(com.lanteza.util.Base64.subSequence("", 840/182) + liveProStats[1] + "");
					summaryBuffer.append(com.lanteza.util.Base64.subSequence("", 53*11) + liveProStats[2] + "");
				}
				// Drops the last character of the section, which is the trailing separator left by
				// the last field appended.
				summaryBuffer.setLength(summaryBuffer.length() - 1);
				summaryBuffer.append("");

				licenseSessionTracker = null;
				licenseSessionTracker = server.getLicenseTracker(3);
				byte[] lcb3 = new byte[ModuleConnect.lc.length];
				System.arraycopy(ModuleConnect.lc, 0, lcb3, 0, ModuleConnect.lc.length);
				for(int n=0;n<ModuleConnect.lc.length;n++)
				{
					lcb3[n] = (byte) (lcb3[n] ^ extraBits[(n + 11) % extraBits.length]);
				}
				long[] prodStats = licenseSessionTracker.getAndClear(lcb3);
				for(int n=0;n<ModuleConnect.lc.length;n++)
				{
					if(lcb3[n] != lcb[n])
					{
						WMSLoggerFactory.getLogger(null).error(com.lanteza.util.Base64.subSequence("", 58-3) + lcb3[n] + "" + lcb[n]);
						System.exit(1);
					}
				}

				StringBuffer secondSummary = new StringBuffer();
				secondSummary.append("");
				secondSummary.append(com.lanteza.io.FileChunk.substring(639/102, ""));
				secondSummary.append(com.lanteza.util.Base64.subSequence("", 73+16) + ((groupTwoMatches >= 2)?com.lanteza.io.FileChunk.substring(28-21, ""):com.lanteza.io.FileChunk.substring(1208/247, "")) + "");
				if(prodStats != null)
				{
					// For this and the later trackers only index 1 is consulted, and the text
					// shown depends only on whether that value is greater than zero.
					secondSummary.append(com.lanteza.util.Base64.subSequence("", 27+51) + ((prodStats[1] > 0)?com.lanteza.util.Base64.subSequence("", 652/154):com.lanteza.util.Base64.subSequence("", 1076/211)) + "");
				}
				secondSummary.setLength(secondSummary.length() - 1);
				secondSummary.append("");

				licenseSessionTracker = null;
				licenseSessionTracker = server.getLicenseTracker(4);
				byte[] lcb4 = new byte[ModuleConnect.lc.length];
				System.arraycopy(ModuleConnect.lc, 0, lcb4, 0, ModuleConnect.lc.length);
				for(int n=0;n<ModuleConnect.lc.length;n++)
				{
					lcb4[n] = (byte) (lcb4[n] ^ extraBits[(n + 11) % extraBits.length]);
				}
				long[] prodRepStats = licenseSessionTracker.getAndClear(lcb4);
				for(int n=0;n<ModuleConnect.lc.length;n++)
				{
					if(lcb4[n] != lcb[n])
					{
						WMSLoggerFactory.getLogger(null).error(com.lanteza.io.FileChunk.substring(41*39, "") + lcb4[n] + "" + lcb[n]);
						System.exit(1);
					}
				}
				
				licenseSessionTracker = null;
				licenseSessionTracker = server.getLicenseTracker(5);
				byte[] lcb5 = new byte[ModuleConnect.lc.length];
				System.arraycopy(ModuleConnect.lc, 0, lcb5, 0, ModuleConnect.lc.length);
				for(int n=0;n<ModuleConnect.lc.length;n++)
				{
					lcb5[n] = (byte) (lcb5[n] ^ extraBits[(n + 11) % extraBits.length]);
				}
				long[] oemStats = licenseSessionTracker.getAndClear(lcb5);
				for(int n=0;n<ModuleConnect.lc.length;n++)
				{
					if(lcb5[n] != lcb[n])
					{
						WMSLoggerFactory.getLogger(null).error(com.lanteza.io.FileChunk.substring(1301/211, "") + lcb5[n] + "" + lcb[n]);
						System.exit(1);
					}
				}
				
				licenseSessionTracker = null;
				licenseSessionTracker = server.getLicenseTracker(6);
				byte[] lcb6 = new byte[ModuleConnect.lc.length];
				System.arraycopy(ModuleConnect.lc, 0, lcb6, 0, ModuleConnect.lc.length);
				for(int n=0;n<ModuleConnect.lc.length;n++)
				{
					lcb6[n] = (byte) (lcb6[n] ^ extraBits[(n + 11) % extraBits.length]);
				}
				long[] oemRepStats = licenseSessionTracker.getAndClear(lcb6);
				for(int n=0;n<ModuleConnect.lc.length;n++)
				{
					if(lcb6[n] != lcb[n])
					{
						WMSLoggerFactory.getLogger(null).error(com.lanteza.io.FileChunk.substring(25*17, "") + lcb6[n] + "" + lcb[n]);
						System.exit(1);
					}
				}
				
				licenseSessionTracker = null;
				licenseSessionTracker = server.getLicenseTracker(7);
				byte[] lcb7 = new byte[ModuleConnect.lc.length];
				System.arraycopy(ModuleConnect.lc, 0, lcb7, 0, ModuleConnect.lc.length);
				for(int n=0;n<ModuleConnect.lc.length;n++)
				{
					lcb7[n] = (byte) (lcb7[n] ^ extraBits[(n + 11) % extraBits.length]);
				}
				long[] prodEncStats = licenseSessionTracker.getAndClear(lcb7);
				for(int n=0;n<ModuleConnect.lc.length;n++)
				{
					if(lcb7[n] != lcb[n])
					{
						WMSLoggerFactory.getLogger(null).error(com.lanteza.util.Base64.subSequence("", 183/44) + lcb7[n] + "" + lcb[n]);
						System.exit(1);
					}
				}
				
				StringBuffer thirdSummary = new StringBuffer();
				thirdSummary.append("");
				thirdSummary.append(com.lanteza.util.Base64.subSequence("", 53+38));
				thirdSummary.append(com.lanteza.io.FileChunk.substring(29*29, "") + ((groupThreeMatches >= 2)?com.lanteza.util.Base64.subSequence("", 31-53):com.lanteza.io.FileChunk.substring(82+95, "")) + "");
				if(prodRepStats != null)
				{
					thirdSummary.append(com.lanteza.util.Base64.subSequence("", 30-(-38)) + ((prodRepStats[1] > 0)?com.lanteza.io.FileChunk.substring(55*37, ""):com.lanteza.util.Base64.subSequence("", 36-(-7))) + "");
				}
				if(oemStats != null)
				{
					thirdSummary.append(com.lanteza.util.Base64.subSequence("", 9-17) + ((oemStats[1] > 0)?com.lanteza.io.FileChunk.substring(87+36, ""):com.lanteza.io.FileChunk.substring(1685/247, "")) + "");
				}
				if(oemRepStats != null)
				{
					thirdSummary.append(com.lanteza.util.Base64.subSequence("", 29*45) + ((oemRepStats[1] > 0)?com.lanteza.io.FileChunk.substring(75+54, ""):com.lanteza.util.Base64.subSequence("", 115-24)) + "");
				}
				if(prodEncStats != null)
				{
					thirdSummary.append(com.lanteza.util.Base64.subSequence("", 13*57) + ((prodEncStats[1] > 0)?com.lanteza.io.FileChunk.substring(736/168, ""):com.lanteza.io.FileChunk.substring(723/125, "")) + "");
				}
				thirdSummary.setLength(thirdSummary.length() - 1);
				thirdSummary.append("");
				
				// The three sections are concatenated in a fixed order, and the result replaces
				// the empty default returned on every other path.
				stringBuffer = "" + summaryBuffer.toString() + "" +
						   		secondSummary.toString() + "" +
						   		thirdSummary.toString() + "";
			}
		}
		catch (Exception e)
		{
		}
		return(stringBuffer);
	}

	
	/**
	 * Returns the offline report file, located at a fixed relative path under the server home. It
	 * is null when the home directory is unknown, and every caller then skips file work.
	 */
	private final File getLogFile()
	{
		File logFile = null;
		String homePath = Bootstrap.getServerHome(2);
		if (homePath != null)
		{
			homePath += com.lanteza.io.FileChunk.substring(29*63, "");
			logFile = new File(homePath);
		}
		return logFile;
	}

	/**
	 * Tests that the offline report file can be both appended to and read back. It writes one line
	 * tagged with a random value, then returns true only if that exact trimmed line is found on
	 * reading. The test line is left in the file.
	 */
	private final boolean verifyLogFile()
	{
		boolean ret = false;
		
		try
		{
			File logFile = getLogFile();
			if (logFile != null)
			{
				// Seeding with the current time gives a different test value on each call, so a
				// line left from an earlier test cannot produce a false match.
				Random random = new Random(System.currentTimeMillis());
				long testVal = random.nextLong();
				String testStr = com.lanteza.util.Base64.subSequence("", 21-(-40)) + testVal;

				BufferedWriter bufferedWriter = null;

				try
				{
					FileWriter fileWriter = new FileWriter(logFile, true);

					bufferedWriter = new BufferedWriter(fileWriter);
					bufferedWriter.write(testStr + "\n");

				}
				catch (Exception e)
				{
				}

				try
				{
					if (bufferedWriter != null)
						bufferedWriter.close();
					bufferedWriter = null;
				}
				catch (Exception e)
				{
				}

				List<String> lines = new ArrayList<String>();
				BufferedReader reader = null;

				try
				{
					reader = new BufferedReader(new FileReader(logFile));

					String line = "";
					while ((line = reader.readLine()) != null)
					{
						line = line.trim();
						if (line.length() > 0)
						{
							if (line.startsWith(""))
								lines.add(line);
						}
					}
				}
				catch (Exception e)
				{
				}

				try
				{
					if (reader != null)
						reader.close();
				}
				catch (Exception e)
				{
				}

				if (lines.contains(testStr))
					ret = true;
			}
		}
		catch (Exception e) 
		{
		}
		
		return(ret);
	}

	/**
	 * Reads and decrypts the stored reports. It deletes the file after reading, so a caller that
	 * wants to keep reports must write them back, as saveDelayedLogs and checkHost do. It returns
	 * an empty list when the file is missing, the admin GUID is null, or no line decrypts into the
	 * expected framed format.
	 */
	private final List<DelayedLogLine> loadDelayedLogs()
	{
		List<DelayedLogLine> lines = new ArrayList<DelayedLogLine>();
		
		try
		{
			File logFile = getLogFile();
			if (logFile != null && logFile.exists())
			{
				List<String> cryptLines = new ArrayList<String>();

				BufferedReader reader = null;

				try
				{
					reader = new BufferedReader(new FileReader(logFile));

					String line = "";
					while ((line = reader.readLine()) != null)
					{
						line = line.trim();
						if (line.length() > 0)
						{
							if (!line.startsWith(""))
								cryptLines.add(line);
						}
					}
				}
				catch (Exception e)
				{
				}

				try
				{
					if (reader != null)
						reader.close();
				}
				catch (Exception e)
				{
				}

				// The file is deleted before decryption, so lines that fail to decrypt, or a
				// missing admin GUID, cause those stored lines to be discarded.
				try
				{
					logFile.delete();
				}
				catch (Exception e) {}
				
				if (cryptLines.size() > 0)
				{
					String adminGUID = Server.getInstance().getAdminGUID();
					
					if(adminGUID != null)
					{
						String keyString = RTMPRequestAdapter.fN(ModuleConnect.getN(169));							
						String keyBuf = adminGUID + "" + keyString;

						// The RC4 key is the 16-byte MD5 digest of the admin GUID plus a constant,
						// so files are readable only while the same admin GUID is configured. RC4
						// encryption is its own inverse, which is why encrypt is used here to
						// decrypt.
						byte[] keyBytes = MD5DigestUtils.generateHashBytes(keyBuf);

						for (String line : cryptLines)
						{
							try
							{
								RC4 rc4 = new RC4();
								rc4.setKey(keyBytes, 0, 16);
								byte[] asciiBytes = BufferUtils.decodeHexString(line);
								rc4.encrypt(asciiBytes, 0, asciiBytes.length);
								line = new String(asciiBytes);
							}
							catch(Exception e) {}
							
							if(line != null && line.startsWith(com.lanteza.util.Base64.subSequence("", 57*51)) && line.endsWith(com.lanteza.util.Base64.subSequence("", 66+72)))
							{
								String logItems[] = line.split(com.lanteza.io.FileChunk.substring(29-51, ""));
								// A line needs at least four fields. Field 2 is the epoch time in
								// milliseconds and field 3 is the Base64 message.
								if(logItems.length >= 4)
								{
									long logVal = 0;
									DelayedLogLine dll = null;
									Date timeChecksum = null;
									String logMsg = null;
									try
									{
										// If field 2 does not parse, logVal stays 0 and the line
										// is still accepted, dated at the epoch, as long as its
										// message decodes.
										logVal = Long.parseLong(logItems[2]);
									}
									catch(Exception e) {}
									try
									{
										timeChecksum = new Date(logVal);
										logMsg = new String(Base64.decode(logItems[3]));
									}
									catch(Exception e) {}
									if(timeChecksum != null && logMsg != null)
									{
										dll = new DelayedLogLine();
										String headerStr = com.lanteza.io.FileChunk.substring(-37-(-58), "");
										FastDateFormat headerTimeFormat = FastDateFormat.getInstance(headerStr, SystemUtils.gmtTimeZone, SystemUtils.defaultLocale);
										dll.time = timeChecksum;
										// timeText is formatted in GMT and is what sendReport
										// later attaches as the timestamp of a delayed report.
										dll.timeText = headerTimeFormat.format(timeChecksum) + com.lanteza.io.FileChunk.substring(718/224, "");
										dll.message = logMsg;
										lines.add(dll);
									}
								}
							}
						}
					}
				}
			}
		}
		catch (Exception e) {}

		return(lines);
	}
	
	/**
	 * Merges the given lines with those already stored and writes back at most the newest 10.
	 * loadDelayedLogs deletes the file first, so the append below starts a fresh file. When the
	 * file path or admin GUID is unavailable, nothing is loaded or written and an existing file is
	 * left as it is.
	 */
	private final void saveDelayedLogs(List<DelayedLogLine> lines) 
	{
		try
		{
			File logFile = getLogFile();
			if (logFile != null)
			{
				String adminGUID = Server.getInstance().getAdminGUID();
				if(adminGUID != null)
				{
					List<DelayedLogLine> savedLines = loadDelayedLogs();
					if (savedLines != null)
					{
						savedLines.addAll(lines);

						// hard limit on number of saved log lines
						while (savedLines.size() > 10)
							savedLines.remove(0);
						
						String keyString = RTMPRequestAdapter.fN(ModuleConnect.getN(169));							
						String keyBuf = adminGUID + "" + keyString;
						
						byte[] keyBytes = MD5DigestUtils.generateHashBytes(keyBuf);

						BufferedWriter bufferedWriter = null;
						
						try
						{
							FileWriter fileWriter = new FileWriter(logFile, true);

							bufferedWriter = new BufferedWriter(fileWriter);
						
							for (DelayedLogLine line : savedLines)
							{
							    if(line.message != null && line.time != null)
							    {
							    	// Each record is framed as marker, time in milliseconds,
							    	// Base64 message and end marker, which is the format
							    	// loadDelayedLogs checks for. It is then encrypted with the
							    	// same MD5-derived RC4 key and written as one hex line.
							    	String logString = Base64.encodeBytes(line.message.getBytes(), 8);
							    
							    	String encrData = com.lanteza.util.Base64.subSequence("", -17+53) + line.time.getTime() + "" + logString + com.lanteza.io.FileChunk.substring(3*19, "");
							    	RC4 rc4 = new RC4();
							    	rc4.setKey(keyBytes, 0, 16);
							    	byte[] asciiBytes = encrData.getBytes();
							    	rc4.encrypt(asciiBytes, 0, asciiBytes.length);
							    	encrData = BufferUtils.encodeHexString(asciiBytes);
								
									bufferedWriter.write(encrData + "\n");
							    }
							}
						}
						catch (Exception e) {}

						try
						{
							if(bufferedWriter != null)
								bufferedWriter.close();
							bufferedWriter = null;
						}
						catch (Exception e) {}
					}
				}
			}
		}
		catch (Exception e) {}
	}

	/**
	 * One stored report. time is used when saving, timeText is filled only by loadDelayedLogs, and
	 * message holds the full report text.
	 */
	class DelayedLogLine
	{
		Date time = null;
		String timeText = null;
		String message = null;
	}
	
	/**
	 * Final stage: posts one report body. It mutates the caller's buffer by appending a line that
	 * marks the report as delayed or current, and for delayed reports a timestamp line. The whole
	 * text is then encoded through the session's encodeToStr before sending. Returns 0, 4 on
	 * transport failure, 5 on an unexpected status value, or 1 on any other exception.
	 */
	private final int sendReport(String url, SubSes subSes, StringBuffer stringBuffer, boolean isDelayedReport, String timeStamp)
	{
		int ret = 1;
		try
		{
			Map<String, List<String>> resHeaders = new HashMap<String, List<String>>();
			Map<String, String> reqHeaders = new HashMap<String, String>();
			
			Map<String, String> postData = new HashMap<String, String>();
			postData.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(40-27)), RTMPRequestAdapter.fN(ModuleConnect.getNS(35)));
			postData.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(40-21)), RTMPRequestAdapter.fN(ModuleConnect.getNS(45-20)));
			reqHeaders.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(13-3)), encodeParams(postData));
			reqHeaders.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(58-46)), subSes.getCookieValues());

			stringBuffer.append(RTMPRequestAdapter.fN(ModuleConnect.getN(159)) + "" + (isDelayedReport?com.lanteza.io.FileChunk.substring(104+26, ""):com.lanteza.io.FileChunk.substring(25*11, "")) + "\n");
			if(isDelayedReport)
				stringBuffer.append(RTMPRequestAdapter.fN(ModuleConnect.getN(160)) + "" + timeStamp + "\n");

			byte[] data = stringBuffer.toString().getBytes();
			String string = subSes.encodeToStr(data, 0, data.length);

			// send report
			try
			{
				sendHttpRequest(url,com.lanteza.io.FileChunk.substring(545/105, ""), string.getBytes(), reqHeaders, resHeaders);
			}
			catch (Exception e)
			{
				return 4;
			}
			
			Map<String, String> respInfo = subSes.processHeaders(resHeaders);
			if (!respInfo.get(com.lanteza.util.Base64.subSequence("", 542/98)).equals(com.lanteza.io.FileChunk.substring(19*45, "")))
				return 5;

			ret = 0;
		}
		catch (Exception e)
		{
		}

		return ret;
	}

	/**
	 * Compares the caller's key bytes with ModuleConnect.lc XORed with extraBits[(n+11) % len].
	 * For each mismatching byte it logs the first banner and ends the process unless the decoded
	 * string contains a particular marker. An array shorter than lc throws out of this method to
	 * cs.
	 */
	private final void verifyKeyData(byte[] keyData)
	{
		byte[] keyBytes = new byte[ModuleConnect.lc.length];
		System.arraycopy(ModuleConnect.lc, 0, keyBytes, 0, ModuleConnect.lc.length);
		byte[] extraBits = ((BigInteger)MediaStreamBase.sinfo.get(com.lanteza.util.Base64.subSequence("", 280/93))).toByteArray();
		for(int n=0;n<keyBytes.length;n++)
			keyBytes[n] = (byte) (keyBytes[n] ^ extraBits[(n + 11) % extraBits.length]);

		for(int n=0;n<ModuleConnect.lc.length;n++)
		{
			if(keyData[n] != keyBytes[n])
			{
				logErrorBannerOne();
				String macStr = (String)MediaStreamBase.sinfo.get("");
				String s1 = RTMPRequestAdapter.fS(((BigInteger)MediaStreamBase.sinfo.get("")).toByteArray(), macStr);
				if(s1.indexOf(RTMPRequestAdapter.fN(ModuleConnect.getN(126))) < 0)
				{
					WMSLoggerFactory.getLogger(null).error(com.lanteza.io.FileChunk.substring(46-18, ""));
					System.exit(1);
				}
			}
		}
	}
	
	/**
	 * Called repeatedly from outside; it starts at most one background run. It returns without
	 * action until cs has succeeded, while a run is active, or before checkInterval has passed
	 * since lastRunTime. With a one-hour interval and the last run at 10:00, a call at 10:30 does
	 * nothing and the first call after 11:00 starts a thread.
	 */
	public void pg()
	{
		try
		{
			long start = System.currentTimeMillis();
			
			synchronized(this)
			{
				if(lastRunTime == -1)
					return;
				if(running)
					return;
				if(start - lastRunTime < checkInterval)
					return;
				
				// The new time is recorded before the run starts, so a failing background check
				// still waits a full interval before the next attempt.
				lastRunTime = start;
				running = true;
				
				checkThread = new MR(this);
				// A daemon thread does not keep the JVM alive if the server shuts down while a
				// check is in progress.
				checkThread.setDaemon(true);
				checkThread.start();
			}
		}
		catch(Exception e) {}
	}

	
	/**
	 * Runs runChecks off the caller's thread. Afterwards it clears the owner's running flag and
	 * thread reference under the owner's monitor, so pg may schedule the next run. Result 7 ends
	 * the process; every other result just ends the thread.
	 */
	class MR extends Thread
	{
		SubCL owner = null;
		public MR(SubCL owner)
		{
			this.owner = owner;
		}
		
		@Override
		public void run()
		{
			int ret = owner.runChecks();
			
			synchronized(owner)
			{
				owner.running = false;
				owner.checkThread = null;
			}
			
			if(ret == 7)
			{
				WMSLoggerFactory.getLogger(null).error(com.lanteza.io.FileChunk.substring(854/191, ""));
				System.exit(1);
			}
		}
	}

	/**
	 * Joins the message lines at indexes 67 to 76, skipping blank ones, printing each to standard
	 * output and separating them with single spaces. It prefixes the numeric code, or errorStr
	 * when that is non-null, then logs the result as one error with the trailing space removed.
	 */
	private final void logErrorCode(int code, String errorStr)
	{
		String errorMsg = "";
		for(int n=67;n<=76;n++)
		{
			String line = RTMPRequestAdapter.fN(ModuleConnect.getN(n));
			if(!line.trim().equals(""))
			{
				System.out.println(line);
				if(!line.endsWith(" "))
					line += " ";
				errorMsg += line;
			}
		}
		if(errorStr == null)
			errorMsg = code + com.lanteza.io.FileChunk.substring(1037/206, "") + errorMsg;
		else
			errorMsg = errorStr + com.lanteza.io.FileChunk.substring(17+90,"") + errorMsg;
		if(errorMsg.endsWith(" "))
			errorMsg = errorMsg.substring(0, errorMsg.length() - 1);
		
		WMSLoggerFactory.getLogger(null).error(errorMsg);
	}
	
	/**
	 * Same assembly as logErrorCode for indexes 86 to 94, without a prefix. cs uses it for results
	 * 3 and 7, and verifyKeyData uses it on a key mismatch.
	 */
	private final void logErrorBannerOne()
	{
		String errorMsg = "";
		for(int n=86;n<=94;n++)
		{
			String line = RTMPRequestAdapter.fN(ModuleConnect.getN(n));
			if(!line.trim().equals(""))
			{
				System.out.println(line);
				if(!line.endsWith(" "))
					line += " ";
				errorMsg += line;
			}
		}
		if(errorMsg.endsWith(" "))
			errorMsg = errorMsg.substring(0, errorMsg.length() - 1);
		
		WMSLoggerFactory.getLogger(null).error(errorMsg);
	}
	
	/**
	 * Same assembly for indexes 77 to 85. cs logs it for every other non-zero result.
	 */
	private final void logErrorBannerTwo()
	{
		String errorMsg = "";
		for(int n=77;n<=85;n++)
		{
			String line = RTMPRequestAdapter.fN(ModuleConnect.getN(n));
			if(!line.trim().equals(""))
			{
				System.out.println(line);
				if(!line.endsWith(" "))
					line += " ";
				errorMsg += line;
			}
		}
		if(errorMsg.endsWith(" "))
			errorMsg = errorMsg.substring(0, errorMsg.length() - 1);
		
		WMSLoggerFactory.getLogger(null).error(errorMsg);
	}
	
	/**
	 * Startup entry point. It verifies the key bytes, fills the host fields and runs the checks
	 * synchronously. A marker in the decoded string can turn results other than 3 and 7 into a
	 * pass. Only a pass sets lastRunTime, which is what allows pg to schedule later runs. On a
	 * pass, the caller's data array is changed in place.
	 */
	public void cs(byte[] data)
	{
		verifyKeyData(data);

		// get system info
		collectSystemInfo();
		
		int ret = 0;
		
		ret = runChecks();
		if(ret != 0)
		{
			try
			{
				// Results 3 and 7 come from the validation stage itself, and the marker is not
				// consulted for them. Network and protocol failures, codes 1, 2, 4, 5 and 6, are
				// forgiven when the marker is present.
				if(ret != 3 && ret != 7)
				{
					String infoStr = (String)MediaStreamBase.sinfo.get("");
					String s1 = RTMPRequestAdapter.fS(((BigInteger)MediaStreamBase.sinfo.get("")).toByteArray(), infoStr);
					if(s1.indexOf(RTMPRequestAdapter.fN(ModuleConnect.getN(126))) >= 0)
						ret = 0;
				}
			}
			catch (Exception e) {}
		}

		try 
		{
			String infoStr = (String)MediaStreamBase.sinfo.get("");
			String b64KeyString = RTMPRequestAdapter.fS(((BigInteger)MediaStreamBase.sinfo.get("")).toByteArray(), infoStr);
			if(b64KeyString.indexOf(RTMPRequestAdapter.fN(ModuleConnect.getN(128))) >= 0)
			{
		    	// Takes the two characters starting 8 after the marker as a number of hours. For
		    	// "24" this gives 24*3,600,000 = 86,400,000 ms. A non-numeric pair keeps 1 hour,
		    	// and too short a string throws and leaves the interval unchanged.
		    	int i = b64KeyString.indexOf(RTMPRequestAdapter.fN(ModuleConnect.getN(128)));
				String checkHRS = b64KeyString.substring(i + 8, i + 10);
				int chkHrs = 1;
				try
				{
					chkHrs = Integer.parseInt(checkHRS);
				}
				catch (Exception e) {}
				checkInterval = chkHrs * 60 * 60 * 1000;
			}
		}
		catch(Exception e) {}
		
		if(ret != 0)
		{
			switch(ret)
			{
				case 3:
				case 7:
					logErrorBannerOne();
					break;
					
				default:
					logErrorBannerTwo();
					break;
			}
		}
		else
		{
			byte[] extraBits = ((BigInteger)MediaStreamBase.sinfo.get(com.lanteza.io.FileChunk.substring(43*13, ""))).toByteArray();
			// Each byte is XORed with extraBits[(n+8) % len], which rewrites the caller's array
			// before it is registered below.
			for(int n = 0;n<data.length;n++)
				data[n] = (byte) (data[n] ^ extraBits[(n + 8) % extraBits.length]);

			Map<String, List<Object>> sinfo = (Map<String, List<Object>>)MediaStreamBase.sinfo.get(com.lanteza.io.FileChunk.substring(31*47, ""));
			if(sinfo != null)
			{
				for(String key : sinfo.keySet())
				{
					if(key.equals(RTMPRequestAdapter.fN(ModuleConnect.getN(115))))
					{
						List<Object> chk = sinfo.get(key);
						
						// A private copy of the transformed key and this object are added as a
						// consecutive pair. The list's own monitor is held so both entries are
						// appended together with respect to other users of that list.
						byte[] kb = new byte[data.length];
						System.arraycopy(data, 0, kb, 0, data.length);
						
						synchronized(chk)
						{
							chk.add(kb);
							chk.add(this);
						}
					}
				}
			}
			
			synchronized(this)
			{
				lastRunTime = System.currentTimeMillis();
			}
		}
	}
	
	/**
	 * Fills the version, hardware address, serial and both GUIDs that every new SubSes is given.
	 * Per-interface errors only skip that interface. A failure to enumerate interfaces logs code 6
	 * and, unless the marker is present, ends the process.
	 */
	private final void collectSystemInfo()
	{
		String wowzaVer = MediaStreamBase.p + " " + ReleaseInfo.getVersion() + com.lanteza.util.Base64.subSequence("", 701/180) + ReleaseInfo.getBuildNumber();
		String mac = null;
		String sn = (String)MediaStreamBase.sinfo.get(com.lanteza.util.Base64.subSequence("", 53-(-24)));
		try
		{
			SortedSet<String> macs = new TreeSet<String>();
			Enumeration<NetworkInterface> nis = NetworkInterface.getNetworkInterfaces();
			while(nis.hasMoreElements())
			{
				try
				{
					NetworkInterface ni = nis.nextElement();
					if(ni == null)
					{
						logErrorCode(1, null);
						String infoStr = (String)MediaStreamBase.sinfo.get("");
						String s1 = RTMPRequestAdapter.fS(((BigInteger)MediaStreamBase.sinfo.get("")).toByteArray(), infoStr);
						if(s1.indexOf(RTMPRequestAdapter.fN(ModuleConnect.getN(126))) < 0)
						{
							WMSLoggerFactory.getLogger(null).error(com.lanteza.io.FileChunk.substring(63*35, ""));
							System.exit(1);
						}
					}
					Class networkInterfaceClass = ni.getClass();
					if (networkInterfaceClass == null)
					{
						logErrorCode(2, null);
						String infoStr = (String)MediaStreamBase.sinfo.get("");
						String s1 = RTMPRequestAdapter.fS(((BigInteger)MediaStreamBase.sinfo.get("")).toByteArray(), infoStr);
						if(s1.indexOf(RTMPRequestAdapter.fN(ModuleConnect.getN(126))) < 0)
						{
							WMSLoggerFactory.getLogger(null).error(com.lanteza.util.Base64.subSequence("", 39-(-4)));
							System.exit(1);
						}
					}
					// The hardware-address getter is found and invoked by reflection on the
					// interface's runtime class.
					Method method = networkInterfaceClass.getMethod(com.lanteza.util.Base64.subSequence("", 55*9));
					if (method == null)
					{
						logErrorCode(3, null);
						String infoStr = (String)MediaStreamBase.sinfo.get("");
						String s1 = RTMPRequestAdapter.fS(((BigInteger)MediaStreamBase.sinfo.get("")).toByteArray(), infoStr);
						if(s1.indexOf(RTMPRequestAdapter.fN(ModuleConnect.getN(126))) < 0)
						{
							WMSLoggerFactory.getLogger(null).error(com.lanteza.util.Base64.subSequence("", 1508/216));
							System.exit(1);
						}
					}
					byte[] macBytes = (byte[]) method.invoke(ni);
					if (macBytes == null)
						continue;
					
					String sm = null;
					boolean isZero = true;
					// Each byte is masked to 0 to 255 and turned into uppercase hex, with a prefix
					// added when the hex has only one digit, so that every byte gives two
					// characters. Addresses that are all zero bytes are skipped.
					for (int i=0; i<macBytes.length; i++)
					{
						int lb = ((int) macBytes[i]) & 0xFF;
						if(lb > 0)
							isZero = false;
						String tb = Integer.toHexString(lb).toUpperCase();
						if(tb.length() < 2)
							tb = "" + tb;
						sm = (i>0?sm+"":"")+tb;
					}
					if(!isZero)
						macs.add(sm);
				}
				catch (Exception e1)
				{
				}
			}
			// The TreeSet keeps the addresses sorted and without duplicates. The joined string
			// therefore does not depend on the order in which the interfaces are enumerated.
			for(String s : macs)
			{
				if(mac == null)
					mac = "";
				else 
					mac += "";
				mac += s;
			}
			// With no usable address, a fixed fallback text is reported in place of a hardware
			// address.
			if(mac == null)
				mac = com.lanteza.io.FileChunk.substring(-43-16, "");
		}
		catch (Exception e)
		{
			logErrorCode(6, null);
			String infoStr = (String)MediaStreamBase.sinfo.get("");
			String s1 = RTMPRequestAdapter.fS(((BigInteger)MediaStreamBase.sinfo.get("")).toByteArray(), infoStr);
			if(s1.indexOf(RTMPRequestAdapter.fN(ModuleConnect.getN(126))) < 0)
			{
				WMSLoggerFactory.getLogger(null).error(com.lanteza.io.FileChunk.substring(1043/162, ""));
				System.exit(1);
			}
		}

		wowzaProVersion = wowzaVer;
		macAddress = mac;
		serialNumber = sn;
		serverGuid = Server.getInstance().getServerGUID();
		sessionGuid = Server.getInstance().getSessionGUID();
	}

	/**
	 * Chooses the primary and fallback host lists, which can be switched by a system property
	 * compared case-insensitively. It tries hosts in order and stops at the first whose result is
	 * 0, 3 or 7, and returns the last host's result. The fallback list is indexed in parallel with
	 * the primary list.
	 */
	private final int runChecks()
	{
		String checkHost = null;
		String testHost = null;

		int ret = 1;

		// determine checkhosts
		String urlType = System.getProperty(RTMPRequestAdapter.fN(ModuleConnect.getN(99)));

		checkHost = RTMPRequestAdapter.fN(ModuleConnect.getN(65));
		testHost = RTMPRequestAdapter.fN(ModuleConnect.getN(66));
		if(urlType != null && urlType.equalsIgnoreCase(RTMPRequestAdapter.fN(ModuleConnect.getN(100))))
		{
			checkHost = RTMPRequestAdapter.fN(ModuleConnect.getN(97));
			testHost = RTMPRequestAdapter.fN(ModuleConnect.getN(98));
		}

		String checkHosts[] = checkHost.split(com.lanteza.io.FileChunk.substring(11*51, ""));
		String testHosts[] = testHost.split(com.lanteza.util.Base64.subSequence("", 1722/251));

		boolean completeLevel = true;
		int n=0;
		// try each checkhost - try to resolve hostnames
		String urlHost = null;
		for(n=0;n<checkHosts.length;n++)
		{
			urlHost = null;
			try
			{
				// The hostname is resolved to address text. If resolution fails, the fallback
				// entry at the same index is used instead.
				urlHost = Inet4Address.getByName(checkHosts[n]).getHostAddress();
			}
			catch (Exception e)
			{
				urlHost = null;
			}

			// if the host name can't be resolved use the matching fallback entry
			if(urlHost == null)
				urlHost = testHosts[n];

			// go through the handshake, keyexchange and check
			CSIResults results = new CSIResults();
			ret = checkHost(urlHost,results);

			// completeLevel stays true only if every host stopped at the handshake or key-exchange
			// stage, meaning no server was ever reached past those stages.
			if(results.level <= 0 || results.level > 2)
				completeLevel = false;
			
			if(ret == 0 || ret == 3 || ret == 7)
				break;
		}

		// save system report for later delivery
		if(n == checkHosts.length && completeLevel)
		{
			// check log
			if(verifyLogFile())
			{
				SubSes subSes = new SubSes();
	
				subSes.setSerialNumber(this.serialNumber);
				subSes.setMacAddress(this.macAddress);
				subSes.setWowzaProVersion(this.wowzaProVersion);
	
				StringBuffer stringBuffer = buildSystemReport(subSes);
				if(stringBuffer != null)
				{
					List<DelayedLogLine> lines = new ArrayList<DelayedLogLine>();
					DelayedLogLine dll = new DelayedLogLine();
					dll.message = stringBuffer.toString();
					dll.time = new Date();
					lines.add(dll);
					saveDelayedLogs(lines);
				}
			}
		}

		return ret;
	}

	/**
	 * Runs the four stages against one host using a new session. A failing stage records its level
	 * and throws to skip the rest. Stored reports are sent first, in order, while results stay 0.
	 * Reports that could not be sent, including the current one, are saved again; sent ones are
	 * dropped, because loading the file deletes it. Afterwards, whatever the outcome, an optional
	 * date window is checked.
	 */
	private final int checkHost(String urlHost, CSIResults results)
	{
		int ret = 1;
		
		SubSes subSes = null;
		String url = null;
		int level = 0;

		subSes = new SubSes();

		subSes.setSerialNumber(this.serialNumber);
		subSes.setMacAddress(this.macAddress);
		subSes.setWowzaProVersion(this.wowzaProVersion);
		
		// The URL is a fixed prefix, the resolved host and a fixed path. All four stages go to
		// this same URL.
		url = com.lanteza.io.FileChunk.substring(13*3, "") + urlHost + RTMPRequestAdapter.fN(ModuleConnect.getN(95));

		try
		{
			// handshake
			ret = handshake(url, subSes);
			if(ret != 0)
			{
				level = 1;
				throw new Exception();
			}

			// exchange keys
			ret = exchangeKeys(url, subSes);
			if(ret != 0)
			{
				level = 2;
				throw new Exception();
			}

			// validate license
			ret = validateLicense(url, subSes);
			if(ret != 0)
			{
				level = 3;
				throw new Exception();
			}

			// send saved reports
			List<DelayedLogLine> oldLines = loadDelayedLogs();
			List<DelayedLogLine> newLines = new ArrayList<DelayedLogLine>();

			for(DelayedLogLine line : oldLines)
			{
				StringBuffer stringBuffer = new StringBuffer(line.message);
				
				// send delayed report
				if(ret == 0)
					ret = sendReport(url, subSes, stringBuffer, true, line.timeText);
				else
					newLines.add(line);
			}
			
			// send current report
			StringBuffer stringBuffer = buildSystemReport(subSes);

			if(ret == 0)
				ret = sendReport(url, subSes, stringBuffer, false, null);
			else
			{
				DelayedLogLine dll = new DelayedLogLine();
				dll.message = stringBuffer.toString();
				dll.time = new Date();
				newLines.add(dll);
			}

			if(newLines.size() > 0)
				saveDelayedLogs(newLines);

			if(ret != 0)
			{
				level = 4;
				throw new Exception();
			}

			ret = 0;
		}
		catch (Exception e) 
		{
		}
		
		results.level = level;
		
		String macStr = (String)MediaStreamBase.sinfo.get("");
		String s1 = RTMPRequestAdapter.fS(((BigInteger)MediaStreamBase.sinfo.get("")).toByteArray(), macStr);
		// When the decoded string contains the window marker, the start and end bounds are parsed
		// from its key/value entry. The date of the last response header, in the local time zone,
		// is formatted and parsed as an integer. A value outside the bounds logs an error and
		// exits with status 0. For example, bounds 100 to 200 keep the process running at 150 and
		// end it at 201.
		if(s1.indexOf(com.lanteza.util.Base64.subSequence("", 532/162)) >= 0)
		{
			int sdm = 0;
			int edm = 0;
			
			String v[] = s1.split(com.lanteza.io.FileChunk.substring(194/33, ""));
			for(int n=0;n<v.length;n++)
			{
				String vv[] = v[n].split(com.lanteza.io.FileChunk.substring(15-(-46), ""));
				
				if(vv.length == 2)
				{
					if(vv[0].equals(""))
					{
						String vvv[] = vv[1].split(com.lanteza.io.FileChunk.substring(-21-(-59), ""));
						if(vvv.length == 2)
						{
							sdm = Integer.parseInt(com.lanteza.util.Base64.subSequence("", 99+96) + vvv[0]);
							edm = Integer.parseInt(com.lanteza.io.FileChunk.substring(7*9, "") + vvv[1]);
						}
					}
				}
			}
					
			// The check is skipped when no response header date was seen, for example when the
			// handshake request itself failed.
			Date headerDate = subSes.getLastHeaderDate();
			if(headerDate != null)
			{
				FastDateFormat headerTimeFormat = FastDateFormat.getInstance(com.lanteza.util.Base64.subSequence("", 659/211), SystemUtils.defaultTimeZone, SystemUtils.defaultLocale);
				String dateStr = headerTimeFormat.format(headerDate);
				
				int d = Integer.parseInt(dateStr);
				
				if(d < sdm || d > edm)
				{
					WMSLoggerFactory.getLogger(ServerHandler.class).error(RTMPRequestAdapter.fN(ModuleConnect.getN(118)));
					System.exit(0);
				}
			}
		}
		
		return(ret);
	}
}
