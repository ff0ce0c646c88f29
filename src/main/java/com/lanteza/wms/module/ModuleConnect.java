/*
 * Handles a client's connect request: it reads the connect object sent by the client, finds the
 * requested application and instance under the virtual host's application lock, and replies with
 * either an accept or a reject result message. Along the way it copies the connect fields into
 * client settings and properties and enforces a minimum send chunk size. It also checks byte
 * arrays derived from `lc` and from the `BigInteger` values in `MediaStreamBase.sinfo`, and ends
 * the JVM if one does not match. The static accessors and nested holder classes expose string and
 * int tables that are built once when their classes load. `serializeInt` is a standalone helper
 * that writes a variable-length integer.
 */
package com.lanteza.wms.module;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.response.ResponseFunction;
import com.lanteza.wms.response.ResponseFunctions;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.util.SecurityUtils;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostSingleton;
import com.lanteza.wms.vhost.VHostWorkerThread;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;

import java.io.DataOutputStream;
import java.math.BigInteger;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Every member is static, so all connections share the flags, the tables and `lc`. `connect`
 * expects to be called on a `VHostWorkerThread`, because it casts the current thread to that type.
 */
public class ModuleConnect extends ModuleBase {

	/**
	 * Global switch read by every accepted connection. When true, the accept result gets an extra
	 * body at index 2 holding the server version string and two numbers. Changing it affects every
	 * later connect on every virtual host.
	 */
	public static boolean sendCapabilities = true;
	/**
	 * When true, the accept info object includes a mixed array that holds the server version
	 * string. When false, that entry is left out entirely.
	 */
	public static boolean sendVersionArray = true;

	/**
	 * Returns the shared array itself, so a caller that writes into it changes the table for every
	 * other user.
	 */
	public static String[] getK2() { return SecondaryStrings.entries; }
	public static String getN(int a) { return PrimaryStrings.entries[a]; }
	/**
	 * Reads the same primary table shifted by 26 slots. For example, `getNS(0)` returns
	 * `entries[26]` and `getNS(3)` returns `entries[29]`. An index past the end throws
	 * `ArrayIndexOutOfBoundsException`.
	 */
	public static String getNS(int a) { return getN(a+26); }
	public static String getP2(int a) { return SecondaryStrings.alternateEntries[a]; }
	/**
	 * Returns a row of `IntTables.intRows` by reference; an out-of-range `a` throws
	 * `ArrayIndexOutOfBoundsException`.
	 */
	public static int[] getS2(int a) { return IntTables.intRows[a]; }
	
	/**
	 * Writes `value` big-endian, 7 bits per byte, using 1 to 4 bytes. Every byte except the last
	 * has its high bit set as a continuation flag, so only the low 28 bits of a value can be
	 * represented. The size thresholds are 0x7F, 0x3FFF and 0x1FFFFF.
	 */
	static public void serializeInt(DataOutputStream dataStream, int value) {
		try {
			// Zero gets its own branch and is written as a single 0x00 byte.
			if(value==0) {
				dataStream.write(0);
			}
			else if(value>0) {
				// Four-byte form. Each shift lines up the next 7-bit group: bits 21–27 are written
				// first, then bits 14–20, 7–13 and 0–6. Any bits above bit 27 are dropped by the
				// masks.
				if(value>0x1FFFFF) {
					value<<=3;
					dataStream.write((value>>24&0x7F)|0x80);
					value>>=1;
					dataStream.write((value>>16&0x7F)|0x80);
					value>>=1;
					dataStream.write((value>>8&0x7F)|0x80);
					value>>=1;
					dataStream.write(value&0x7F);
				}
				else if(value>0x3FFF) {
					value<<=2;
					dataStream.write((value>>16&0x7F)|0x80);
					value>>=1;
					dataStream.write((value>>8&0x7F)|0x80);
					value>>=1;
					dataStream.write(value&0x7F);
				}
				else if(value>0x7F) {
					value<<=1;
					dataStream.write((value>>8&0x7F)|0x80);
					value>>=1;
					dataStream.write(value&0x7F);
				}
				else {
					dataStream.write(value&0x7F);
				}
			}
		}
		catch(Exception e) {}
	}

	/**
	 * Builds the reply to a connect call and queues it on the client's response list. The params
	 * are read as follows: index 1 is the request id and index 2 is the connect info object. First
	 * the connect fields are parsed, then the app and instance are resolved under the lock, then
	 * module and domain checks run. Finally, exactly one of an accept result or a reject result is
	 * queued and the connection counter is told which outcome occurred.
	 */
	public static void connect(IVHost vhost, IClient client, RequestFunction function, AMFDataList params) {

		// The -1 default is always overwritten at the next read of params index 1.
		double requestId = -1;
		// Starts true so that a connection which never reaches validation is not reported as 413.
		// Without an app it falls through to 404 instead.
		boolean validEncodingType = true;
		IApplicationInstance appInstance = null;
		IApplication app = null;
		byte[] appKey = null;
		Client cl = (Client) client;

		ResponseFunctions respFuncs = (ResponseFunctions) cl.getRespFunctions();

		// Index 1 must hold a `Double`; anything else throws `ClassCastException` before any reply
		// is queued. This id is echoed in both the accept and the reject result.
		requestId = ((Double) params.get(1).getValue()).doubleValue();

		String connectAppName = "";
		String connectInstanceName = "";

		// Starts from the client's current chunk size. A connect property may replace it, and the
		// Flash-version rule further down may then raise it.
		int clientSendBytesSize = cl.getSendChunkSize();

		String referrer = Base64.subSequence("", 27-25);
		
		// With fewer than three params nothing is parsed and `app` stays null, so the request ends
		// in a 404 reject.
		if (params.size() >= 3) {
			// Get the connection params
			AMFDataObj connectInfo = (AMFDataObj) params.get(2);
			// Only an object of AMF type 3 is parsed. Otherwise the client notification, field
			// parsing and app lookup are all skipped, but the 100 status log after this block
			// still runs.
			if (connectInfo.getType() == 3) {
				// Virtual host listeners are notified before any field of the connect object is
				// read or stored on the client.
				VHostSingleton.notifyVHostClientConnect(vhost, client, function, params);

				String appNameStr = FileChunk.substring(1266/217, "");

				// Each optional field is copied only if its key is present. The value is cast to
				// `String`, so a present key holding a non-string value throws
				// `ClassCastException`.
				if (connectInfo.containsKey(FileChunk.substring(1456/233, ""))) {
					appNameStr = (String) connectInfo.get(Base64.subSequence("", 41*35)).getValue();
				}

				if (connectInfo.containsKey(Base64.subSequence("", -53-63))) {
					String realFlashVer = (String) connectInfo.get(FileChunk.substring(63*19, "")).getValue();
					cl.setFlashVer(realFlashVer);
				}
				if (connectInfo.containsKey(Base64.subSequence("", 23*49))) {
					String connectAppURI = (String) connectInfo.get(FileChunk.substring(21*51, "")).getValue();
					// Everything from the separator onward is cut off, so the client URI is stored
					// without that tail.
					int pos = connectAppURI.indexOf("");
					if (pos >= 0)
						connectAppURI = connectAppURI.substring(0, pos);
					cl.setUri(connectAppURI);
				}
				// When the key is present but holds null, a default value is stored instead. The
				// local `referrer` is kept for the comparison in the accept reply; if the key is
				// absent, the initial value from the declaration is used.
				if (connectInfo.containsKey(Base64.subSequence("", 61*39))) {
					referrer = (String) connectInfo.get(FileChunk.substring(847/148, "")).getValue();
					if (referrer == null)
						referrer = FileChunk.substring(866/131, "");
					cl.setReferrer(referrer);
				}
				if (connectInfo.containsKey(FileChunk.substring(-10-62, ""))) {
					String pageUrl = (String) connectInfo.get(FileChunk.substring(93+5, "")).getValue();
					if (pageUrl == null)
						pageUrl = FileChunk.substring(16-50, "");
					cl.setPageUrl(pageUrl);
				}
				if (connectInfo.containsKey(FileChunk.substring(57*33, ""))) {
					// A null value fails when it is unboxed inside the `try`, which logs the error
					// and leaves 0.0. Otherwise the value is rounded to the nearest int, so 3.0
					// becomes 3 and 0.4 becomes 0.
					Double objectEncodingD = (Double) connectInfo.get(FileChunk.substring(-21-3, "")).getValue();
					double objectEncodingDW = 0.0;
					
					try {
						objectEncodingDW = objectEncodingD;
					}
					catch(Exception e) {
						WMSLoggerFactory.getLogger(ModuleCore.class).error(Base64.subSequence("", 1427/220)+objectEncodingD+Base64.subSequence("", 918/134)+e.toString());
					}
					
					cl.setObjectEncoding((int) Math.round(objectEncodingDW));
				}
				// Defaults to 0 when the key is missing or its value cannot be read as a `Double`.
				// The setter runs unconditionally, so any earlier value on the client is replaced.
				int liveRepeaterCapabilities = 0;
				if (connectInfo.containsKey(Base64.subSequence("", 76-12))) {
					try {
						liveRepeaterCapabilities = ((Double) connectInfo.get(Base64.subSequence("", -10 - -24)).getValue()).intValue();
					}
					catch(Exception e) {
					}
				}
				cl.setLiveRepeaterCapabilities(liveRepeaterCapabilities);

				String appInstanceName = "";
				String queryStr = "";
				// Everything after the first separator becomes the query string, and the
				// application name keeps only the part before it.
				int queryStrPos = appNameStr.indexOf("");
				if (queryStrPos >= 0) {
					queryStr = appNameStr.substring(queryStrPos + 1);
					appNameStr = appNameStr.substring(0, queryStrPos);
				}
				// The first segment is the app name and the second is the instance name. Later
				// segments are joined into the query string only when no query string was found
				// above, and blank segments are skipped. For example, the segments app, inst, x,
				// (blank), y give app name app, instance inst, and query x, separator, y.
				String[] appNames = appNameStr.split("");
				// The name is trimmed before lookup, so surrounding spaces do not cause a 404.
				connectAppName = appNames[0].trim();
				if (appNames.length > 1)
					appInstanceName = appNames[1].trim();
				if (appNames.length > 2 && queryStr.length() == 0) {
					for (int i = 2; i < appNames.length; i++) {
						String qsVal = appNames[i].trim();
						if (qsVal.length() > 0) {
							if (queryStr.length() > 0)
								queryStr += "";
							queryStr += qsVal;
						}
					}
				}

				WMSLoggerFactory.getLogger(ModuleCore.class).debug(FileChunk.substring(5*23, "")+queryStr);

				cl.setQueryStr(queryStr);

				// Try to get the application instance and validate the connection under the application lock
				WMSReadWriteLock appLock = vhost.getApplicationLock();
				// The exclusive lock makes app lookup, instance retrieval, client init and
				// connection validation one atomic step for all users of this vhost's application
				// lock. The `finally` releases the lock even when a step throws.
				appLock.writeLock().lock();
				try {
					app = vhost.getApplication(connectAppName);
					if (app != null) {
						// `appKey` is allocated before the instance lookup. If a later step
						// throws, it stays non-null and the key comparison below still runs.
						appKey = new byte[lc.length];
						appInstance = app.getAppInstance(appInstanceName);
						// The client is bound to the instance before validation, so the connection
						// counter sees the client already initialised.
						cl.init(appInstance);
						System.arraycopy(lc, 0, appKey, 0, lc.length);
						// The counter receives a copy of `lc`, never `lc` itself. Its boolean
						// result decides whether the reject code is 413.
						validEncodingType = appInstance.getConnectionCounter().validateNewConnection(cl.getConnectionHolder(), appKey);
					}
					else
						WMSLoggerFactory.getLogger(ModuleCore.class).warn(FileChunk.substring(1059/209, "")+connectAppName+Base64.subSequence("", 669/173));
				}
				catch(Exception e) {
					// Only the exception text is logged. `app` may already be set, so the accept
					// or reject path still runs with whatever state was reached.
					WMSLoggerFactory.getLogger(ModuleCore.class).error(Base64.subSequence("", 57 - -9)+e.toString());
				}
				finally {
					appLock.writeLock().unlock();
				}

				// Check the key handed to the connection counter against the server info
				if (appKey != null) {
					// Each expected byte is `lc[i]` XOR `n2b[(i+3)%L2]` XOR `n1b[(i+8)%L1]` XOR
					// `n2b[(i+2)%L2]` XOR `n1b[(i+1)%L1]`. It is compared with whatever the
					// counter left in `appKey`. The modulo wraps short arrays; for example, with
					// L1 = 5, `i = 0` uses `n1b[3]` and `n1b[1]`. The first mismatch logs both
					// bytes and calls `System.exit(1)`, which stops the whole JVM rather than just
					// this connection.
					byte[] expectedKey = new byte[lc.length];
					System.arraycopy(lc, 0, expectedKey, 0, lc.length);
					// Both entries must exist in `sinfo` as `BigInteger` values; a missing one
					// makes `toByteArray` throw `NullPointerException`.
					BigInteger n1 = (BigInteger) MediaStreamBase.sinfo.get(Base64.subSequence("", -38-56));
					BigInteger n2 = (BigInteger) MediaStreamBase.sinfo.get(Base64.subSequence("", 15*63));
					byte[] n1b = n1.toByteArray();
					byte[] n2b = n2.toByteArray();
					for (int i = 0; i < lc.length; i++) {
						expectedKey[i] ^= n2b[(i+3)%n2b.length];
						expectedKey[i] ^= n1b[(i+8)%n1b.length];
						expectedKey[i] ^= n2b[(i+2)%n2b.length];
						expectedKey[i] ^= n1b[(i+1)%n1b.length];
						if (expectedKey[i] != appKey[i]) {
							WMSLoggerFactory.getLogger(null).error(Base64.subSequence("", 15*55)+appKey[i]+""+expectedKey[i]);
							System.exit(1);
						}
					}
				}

				((VHostWorkerThread) Thread.currentThread()).clearContext();

				// Every connect field whose value is non-null is visited. Scalar item types 0, 1,
				// 2 and 5 are stored as client properties under a prefixed name; other types, such
				// as nested objects, are only logged.
				WMSProperties props = cl.getProperties();
				for (String propName : (List<String>) connectInfo.getKeys()) {
					AMFData amfData = connectInfo.get(propName);
					if (amfData == null)
						continue;
					switch (amfData.getType()) {
					case 0:
					case 1:
					case 2:
					case 5:
						AMFDataItem amfItem = (AMFDataItem) amfData;
						props.setProperty(FileChunk.substring(525/107, "")+propName, amfItem.getValue());
						if (propName.equalsIgnoreCase(Base64.subSequence("", -3-37))) {
							// Only sizes from 0 to 0x7fffff (8388607) are applied. For example,
							// 65536 is used, while 8388608 or a negative value is ignored and the
							// earlier size is kept.
							int chunkSize = amfItem.intValue();
							if (chunkSize >= 0 && chunkSize <= 0x7fffff) {
								clientSendBytesSize = chunkSize;
								cl.setSendChunkSize(clientSendBytesSize);
								WMSLoggerFactory.getLogger(ModuleCore.class).debug(Base64.subSequence("", 21*9)+clientSendBytesSize);
							}
						}
						break;
					}
					// Logs each non-null entry whether or not it was stored as a property.
					getLogger().debug(Base64.subSequence("", 37*23)+propName + "" + connectInfo.get(propName));
				}
			}
			// Logs status 100 for any request with at least three params, even when the object
			// type check above failed.
			WMSLoggerFactory.getLogger(ModuleCore.class).info(null, null, FileChunk.substring(937/148, ""), "", 100, cl.getIp());
		}

		// Enforce a minimum send chunk size of 4096 for clients passing the Flash version test
		if (cl.testFlashVersion(new int[] {}) >= 0 && clientSendBytesSize < 4096) {
			clientSendBytesSize = 4096;
			cl.setSendChunkSize(clientSendBytesSize);
		}

		// This response function is added to the list before either result message.
		byte[] streamBeginBytesBuffer = new byte[] {};
		ResponseFunction respFunction = new ResponseFunction(cl);

		byte[] msgReply02 = null;
		// Both protocol branches queue the same buffer.
		if (cl.getProtocol() == 1) {
			msgReply02 = streamBeginBytesBuffer;
		}
		else {
			msgReply02 = streamBeginBytesBuffer;			
		}

		respFunction.addBytes(msgReply02);
		respFuncs.add(respFunction);
		
		// `keyn` is `lc` with each byte XORed with `n1b[(i+11)%len]` from another `sinfo` entry.
		// It is passed to the counter's accept or reject call and then to `verifyKeyStream`.
		byte[] keyn = new byte[lc.length];
        System.arraycopy(lc, 0, keyn, 0, lc.length);
        
        byte[] n1b = ((BigInteger)MediaStreamBase.sinfo.get(FileChunk.substring(-2 - -14, ""))).toByteArray();

        for (int i=0; i<keyn.length; i++){
        	keyn[i] = (byte) (keyn[i] ^ n1b[(i+11)%n1b.length]);
        }
		
		
		// if there is an application instance then validate the connection
		ModuleFunctions moduleFunctions = null;

		// Runs only when both the app and the instance were found. A configured allow-domain list
		// overwrites the accept flag with the referrer check. `onConnect` runs afterwards, so
		// anything it sets on the client's accept state is seen by the decision below.
		if (app != null && appInstance != null) {
			String[] sAllowDomains = appInstance.getAllowDomains();
			if (sAllowDomains != null)
				cl.setAcceptConnection(SecurityUtils.checkReferrer(cl.getReferrer(), cl.getIp(), sAllowDomains));

			moduleFunctions = appInstance.getModFunctions();
			moduleFunctions.onConnect(cl, function, params);
		}

		// Shared by the version array and the capabilities body, so both report the same value.
		String serverVersion = FileChunk.substring(117+100, "");
		
		// All three conditions must hold to accept. A missing app always rejects, even when
		// validation never ran.
		if (validEncodingType && cl.isAcceptConnection() && app != null) {
			cl.setIsConnected(true);
			WMSLoggerFactory.getLogger(ModuleCore.class).info(null, null, FileChunk.substring(92+49, ""), "", 200, cl.getIp());

			ResponseFunction connectResultFunction = new ResponseFunction(cl);

			// The result is sent as AMF0 whatever object encoding the client asked for.
			connectResultFunction.setForceAMF0(true);
			connectResultFunction.createDefaultMessage(Base64.subSequence("", 3*59), requestId);

			int objectEncoding = cl.getObjectEncoding();

			AMFDataObj obj = new AMFDataObj();
			obj.put(Base64.subSequence("", -13-60), new AMFDataItem(Base64.subSequence("", 60-47)));
			obj.put(FileChunk.substring(1072/183, ""), new AMFDataItem(Base64.subSequence("", 571/160)));

			// A description set on the client wins over the fixed default text.
			if (cl.getAcceptConnectionDescription() != null)
				obj.put(FileChunk.substring(58 - -26, ""), new AMFDataItem(cl.getAcceptConnectionDescription()));
			else
				obj.put(Base64.subSequence("", 24 - -8), new AMFDataItem(Base64.subSequence("", 44+71)));

			if (sendVersionArray) {
				AMFDataMixedArray obj2 = new AMFDataMixedArray();
				obj2.put(FileChunk.substring(439/131, ""), new AMFDataItem(serverVersion));
				obj.put(FileChunk.substring(-36-63, ""), obj2);
			}

			// Here the client id is wrapped as an item directly, while the reject path converts it
			// to a `double` first.
			obj.put(Base64.subSequence("", -27-41), new AMFDataItem(cl.getClientId()));

			// set default data objects
			if (cl.getAcceptConnectionObj() != null)
				obj.put(Base64.subSequence("", 40-26), cl.getAcceptConnectionObj());
			if (cl.getAcceptConnectionExObj() != null) {
				obj.put(Base64.subSequence("", 579/130), cl.getAcceptConnectionExObj());
			}

			obj.put(FileChunk.substring(-44 - -8, ""), new AMFDataItem(objectEncoding));
			
			// Adds one extra flag only when the referrer equals a fixed value. When the client
			// sent no referrer, the initial value from the declaration is what gets compared.
			if (referrer.equals(FileChunk.substring(838/147, "")))
				obj.put(Base64.subSequence("", 57-51), new AMFDataItem(1));
			
			// add special values set from module
			Map extraAttrs = cl.getAcceptConnectionAttributes();
			// Module-set attributes are put last, so they replace standard fields with the same
			// name. Null keys or null values are skipped.
			for (String attrKey : (Set<String>) extraAttrs.keySet()) {
				AMFData value = (AMFData) extraAttrs.get(attrKey);
				if (attrKey != null && value != null)
					obj.put(attrKey, value);
			}

			connectResultFunction.addBody(obj);

			// The capabilities object is placed at body index 2 of the same message rather than
			// sent as a separate response.
			if (sendCapabilities) {
				AMFDataObj obj2 = new AMFDataObj();
				obj2.put(FileChunk.substring(-18 - -10, ""), new AMFDataItem(FileChunk.substring(-35-8, "") + serverVersion));
				obj2.put(FileChunk.substring(34+88, ""), new AMFDataItem(31.0));
				obj2.put(Base64.subSequence("", 11*55), new AMFDataItem(1.0));
				connectResultFunction.setBody(2, obj2);
			}
			// The result is queued after the initial bytes function added earlier.
			respFuncs.add(connectResultFunction);

			if (app != null) {
				// The order is fixed: first the counter records the accept with `keyn`, then
				// module `onConnectAccept`, then the instance's accept notification.
				appInstance.getConnectionCounter().acceptConnection(cl.getConnectionHolder(), keyn);
				moduleFunctions.onConnectAccept(cl);
				((ApplicationInstance) appInstance).notifyClientAccept(cl);
			}
		}
		else {
			// The code is chosen in this precedence: 404 when there is no app, else 413 when
			// validation failed, else 302 when the module marked a redirect, else 401. For
			// example, an app that was found and passed validation but is redirected by a module
			// gives 302.
			int rejectErrno = 401;
			if (app == null)
				rejectErrno = 404;
			else if (!validEncodingType)
				rejectErrno = 413;
			else if (cl.isAcceptConnectionExIsRedirect())
				rejectErrno = 302;
			// The chosen code is logged with the client IP before the reply is built.
			WMSLoggerFactory.getLogger(ModuleCore.class).info(null, null, FileChunk.substring(31+55, ""), "", rejectErrno, cl.getIp());

			ResponseFunction connectResultFunction = new ResponseFunction(cl);
			connectResultFunction.setForceAMF0(true);
			connectResultFunction.createDefaultMessage(FileChunk.substring(-5-12, ""), requestId);

			AMFDataObj obj = new AMFDataObj();

			obj.put(Base64.subSequence("", 297/62), new AMFDataItem(FileChunk.substring(905/230, "")));
			obj.put(FileChunk.substring(55+68, ""), new AMFDataItem(Base64.subSequence("", 19*43)));

			// The description is chosen in this order: a module-set text, then app-not-found text
			// that includes the requested app name, then a validation-failure text, then a generic
			// text.
			if (cl.getAcceptConnectionDescription() != null)
				obj.put(Base64.subSequence("", 79-37), new AMFDataItem(cl.getAcceptConnectionDescription()));
			else if (app == null)
				obj.put(Base64.subSequence("", 76+90), new AMFDataItem(Base64.subSequence("", 37 - -9) + connectAppName + Base64.subSequence("", 130/41)));
			else if (!validEncodingType)
				obj.put(Base64.subSequence("", 31+79), new AMFDataItem(Base64.subSequence("", 57*55)));
			else
				obj.put(FileChunk.substring(9+90, ""), new AMFDataItem(Base64.subSequence("", -16 - -45)));

			// set default data objects
			if (cl.getAcceptConnectionObj() != null)
				obj.put(Base64.subSequence("", 112+27), cl.getAcceptConnectionObj());
			if (cl.getAcceptConnectionExObj() != null) {
				obj.put(Base64.subSequence("", 21*41), cl.getAcceptConnectionExObj());
			}

			// Unlike the accept path, the object encoding is included only when it is above 0.
			if (cl.getObjectEncoding() > 0)
				obj.put(FileChunk.substring(474/91, ""), new AMFDataItem(cl.getObjectEncoding()));

			obj.put(FileChunk.substring(2+29, ""), new AMFDataItem((double) cl.getClientId()));

			// add special values set from module
			Map extraAttrs = cl.getAcceptConnectionAttributes();
			// Same override rule as on accept: module attributes replace same-named fields, and
			// null entries are skipped.
			for (String attrKey : (Set<String>) extraAttrs.keySet()) {
				AMFData value = (AMFData) extraAttrs.get(attrKey);
				if (attrKey != null && value != null)
					obj.put(attrKey, value);
			}

			connectResultFunction.addBody(obj);

			respFuncs.add(connectResultFunction);

			// On reject, one more bytes response is queued after the result message.
			byte[] beginBytesBuffer = new byte[] {};
			ResponseFunction auxBytesFunction = new ResponseFunction(cl);
			auxBytesFunction.addBytes(beginBytesBuffer);
			respFuncs.add(auxBytesFunction);

			if (app != null) {
				// The second argument is 0 when connection validation failed and 1 for any other
				// rejection reason. `keyn` is passed as on accept.
				appInstance.getConnectionCounter().rejectConnection(cl.getConnectionHolder(), !validEncodingType ? 0 : 1, keyn);
				moduleFunctions.onConnectReject(cl);
				((ApplicationInstance) appInstance).notifyClientReject(cl);
			}
		}

		// Verification runs only when an app was found, which is exactly when `keyn` was passed to
		// the connection counter.
		if (app != null) {
			verifyKeyStream(keyn);
		}
	}

	/**
	 * Rebuilds the expected array as `lc[i]` XOR `n1b[(i+11)%L1]` XOR `n2b[(i+8)%L2]` and compares
	 * it with `key` byte by byte. On the first mismatch it logs the index, both bytes, the stage
	 * values and the array lengths, then ends the JVM with `System.exit(1)`. `key` must be at
	 * least as long as `lc`, or the loop throws `ArrayIndexOutOfBoundsException`.
	 */
	private static void verifyKeyStream(byte[] key) {
        byte[] keyn = new byte[lc.length];
        System.arraycopy(lc, 0, keyn, 0, lc.length);
        
        byte[] n1b = ((BigInteger)MediaStreamBase.sinfo.get(Base64.subSequence("", 57*19))).toByteArray();
        byte[] n2b = ((BigInteger)MediaStreamBase.sinfo.get(FileChunk.substring(1268/224, ""))).toByteArray();
        
        for (int i=0; i<lc.length; i++){
        	// `t`, `t1` and `t2` hold the byte before masking, after the first XOR and after the
        	// second XOR. They are used only in the mismatch log.
        	byte t = keyn[i];
        	keyn[i] = (byte) (keyn[i] ^ n1b[(i+11)%n1b.length]);
        	byte t1 = keyn[i];
        	keyn[i] = (byte) (keyn[i] ^ n2b[(i+8)%n2b.length]);
        	byte t2 = keyn[i];
        	if(key[i]!=keyn[i]) {
        		WMSLoggerFactory.getLogger(null).error(FileChunk.substring(902/212, "")+i+FileChunk.substring(708/179, "")+key[i]+Base64.subSequence("", 15*27)+keyn[i]+FileChunk.substring(83+53, "")+t+""+t1+""+t2+""+Base64.subSequence("", 43+103)+n1b.length+""+n2b.length+Base64.subSequence("", 110+85)+key.length+""+lc.length+""+keyn.length+"");
        		System.exit(1);
        	}
        }
	}

	/**
	 * Holds two string tables filled once, when the class is first initialised. They are read
	 * through `getK2` (the whole array) and `getP2` (one entry).
	 */
	static final class SecondaryStrings {
		static String[] entries = { FileChunk.substring(-24-23, ""), Base64.subSequence("", 59*55), FileChunk.substring(-17-52, ""), Base64.subSequence("", 94+45),
				FileChunk.substring(63-26, ""), FileChunk.substring(33*55, ""), Base64.subSequence("", 33*7), Base64.subSequence("", 51*55),
				FileChunk.substring(117+89, ""), Base64.subSequence("", 47*53), FileChunk.substring(31*7, ""), FileChunk.substring(-5 - -62, ""),
				FileChunk.substring(15-53, ""), FileChunk.substring(9+91, ""), Base64.subSequence("", 43+77), FileChunk.substring(832/250, ""),
				Base64.subSequence("", 68-25), FileChunk.substring(69+63, ""), FileChunk.substring(-62-6, ""), Base64.subSequence("", 74+89),
				Base64.subSequence("", 765/154), Base64.subSequence("", 37*33), FileChunk.substring(8 - -29, ""), FileChunk.substring(29*23, ""),
				Base64.subSequence("", 307/45), FileChunk.substring(51+30, ""), FileChunk.substring(-5 - -28, ""), FileChunk.substring(1172/249, ""),
				FileChunk.substring(671/98, ""), FileChunk.substring(528/173, ""), Base64.subSequence("", 273/77), Base64.subSequence("", 98-57),
				Base64.subSequence("", 11*3), Base64.subSequence("", 37*61), FileChunk.substring(-64 - -58, ""), Base64.subSequence("", 70+84),
				Base64.subSequence("", 50+25), Base64.subSequence("", 30-14), FileChunk.substring(61*17, ""), FileChunk.substring(35*43, ""),
				Base64.subSequence("", -55-10), Base64.subSequence("", 1+120), Base64.subSequence("", 49 - -47), Base64.subSequence("", 217/44),
				Base64.subSequence("", 57+121), FileChunk.substring(27*49, ""), Base64.subSequence("", 2 - -27), FileChunk.substring(4+55, ""),
				Base64.subSequence("", 93-66), Base64.subSequence("", 10 - -33), FileChunk.substring(59*25, ""), Base64.subSequence("", 18 - -37),
				Base64.subSequence("", 18 - -25), FileChunk.substring(33*17, ""), FileChunk.substring(82+81, ""), Base64.subSequence("", 1156/234),
				Base64.subSequence("", 196/35), Base64.subSequence("", 574/125), Base64.subSequence("", -11-16), FileChunk.substring(64+35, ""),
				FileChunk.substring(61 - -12, ""), FileChunk.substring(-28-38, ""), FileChunk.substring(33-32, ""), FileChunk.substring(49*43, ""),
				FileChunk.substring(14-59, ""), Base64.subSequence("", 94-78), Base64.subSequence("", 5 - -57), FileChunk.substring(86-48, ""),
				Base64.subSequence("", 222/35), FileChunk.substring(5+107, ""), Base64.subSequence("", 1252/193), Base64.subSequence("", 55*51),
				Base64.subSequence("", 27*5), FileChunk.substring(1488/238, ""), Base64.subSequence("", 62 - -10), FileChunk.substring(59 - -36, ""),
				Base64.subSequence("", 69+2), Base64.subSequence("", 1214/191), FileChunk.substring(2+112, ""), FileChunk.substring(57-7, ""),
				Base64.subSequence("", 36 - -50), FileChunk.substring(1012/232, ""), Base64.subSequence("", -62-19), Base64.subSequence("", 267/42),
				Base64.subSequence("", 3-18), Base64.subSequence("", 102+34), FileChunk.substring(5*33, ""), Base64.subSequence("", 53-23),
				Base64.subSequence("", 96+70), Base64.subSequence("", 51*37), FileChunk.substring(61*43, ""), Base64.subSequence("", 936/204),
				FileChunk.substring(-25+29, ""), FileChunk.substring(-59-31, ""), Base64.subSequence("", 631/119), Base64.subSequence("", 61*45),
				Base64.subSequence("", 694/217), FileChunk.substring(27*3, ""), Base64.subSequence("", 810/166), FileChunk.substring(53*17, "") };
		/**
		 * Read one entry at a time through `getP2`; the index must be within this array's length.
		 */
		static String[] alternateEntries = { FileChunk.substring(1287/198, ""), Base64.subSequence("", 53*17), FileChunk.substring(23+39, ""), FileChunk.substring(39*11, ""),
				FileChunk.substring(-31 - -33, ""), Base64.subSequence("", 1051/151), FileChunk.substring(21 - -4, ""), FileChunk.substring(61*37, ""),
				Base64.subSequence("", 98+19), Base64.subSequence("", 41*21), Base64.subSequence("", 63*43), FileChunk.substring(22 - -50, ""),
				Base64.subSequence("", 954/214), FileChunk.substring(59 - -26, ""), FileChunk.substring(47*39, ""), FileChunk.substring(23*41, ""),
				Base64.subSequence("", 56 - -1), Base64.subSequence("", 102+75), FileChunk.substring(-71+116, ""), FileChunk.substring(124-60, ""),
				Base64.subSequence("", 55*57), FileChunk.substring(51 - -1, ""), Base64.subSequence("", 25*7), Base64.subSequence("", -3 - -57),
				FileChunk.substring(33*27, ""), FileChunk.substring(44-51, ""), FileChunk.substring(57*27, ""), FileChunk.substring(-43-63, ""),
				Base64.subSequence("", 61+25), FileChunk.substring(1654/240, ""), Base64.subSequence("", 3-27), Base64.subSequence("", 21*7),
				Base64.subSequence("", 43-37), Base64.subSequence("", 23*19), Base64.subSequence("", 297/46), FileChunk.substring(10+35, ""),
				FileChunk.substring(15 - -64, ""), Base64.subSequence("", -37 - -26), Base64.subSequence("", -33-56), FileChunk.substring(-56+74, ""),
				Base64.subSequence("", 35*51), Base64.subSequence("", 615/88), Base64.subSequence("", -26 - -23), FileChunk.substring(17-14, ""),
				Base64.subSequence("", 706/132), FileChunk.substring(15*15, ""), FileChunk.substring(28+49, ""), Base64.subSequence("", 13*63),
				Base64.subSequence("", 22+66), FileChunk.substring(-51 - -45, ""), FileChunk.substring(51*7, ""), FileChunk.substring(44+77, ""),
				FileChunk.substring(941/155, ""), FileChunk.substring(125-13, ""), Base64.subSequence("", 449/68), Base64.subSequence("", 417/127),
				Base64.subSequence("", 221/67), FileChunk.substring(495/77, ""), Base64.subSequence("", 25 - -6), Base64.subSequence("", 3*27),
				FileChunk.substring(906/169, ""), FileChunk.substring(1182/232, ""), Base64.subSequence("", 61 - -5), FileChunk.substring(31*59, ""),
				Base64.subSequence("", 9-38), FileChunk.substring(82+59, ""), Base64.subSequence("", 647/101), FileChunk.substring(-4-43, ""),
				FileChunk.substring(46 - -31, ""), Base64.subSequence("", 774/127), Base64.subSequence("", -63 - -43), FileChunk.substring(44 - -4, ""),
				Base64.subSequence("", 45+53), Base64.subSequence("", 25+22), FileChunk.substring(-33-44, ""), FileChunk.substring(689/164, ""),
				FileChunk.substring(-3-42, ""), FileChunk.substring(22+65, ""), Base64.subSequence("", 57-53), Base64.subSequence("", 165/32),
				Base64.subSequence("", 53*29), FileChunk.substring(39-2, ""), Base64.subSequence("", 310/96), Base64.subSequence("", 57-36),
				FileChunk.substring(125-7, ""), FileChunk.substring(74-37, ""), Base64.subSequence("", 53 - -22), FileChunk.substring(9*7, ""),
				FileChunk.substring(109-45, ""), Base64.subSequence("", 248/59), FileChunk.substring(85+23, ""), FileChunk.substring(-17-1, ""),
				Base64.subSequence("", 399/78), FileChunk.substring(59-10, ""), Base64.subSequence("", 184/57), FileChunk.substring(-39 - -12, ""),
				Base64.subSequence("", 31*33), FileChunk.substring(31*3, ""), Base64.subSequence("", -17-39), FileChunk.substring(44+99, "") };
	}
	/**
	 * Filled once at class initialisation. It is read directly by `getN`, and by `getNS` with a
	 * fixed offset of 26.
	 */
	static final class PrimaryStrings {
		static String[] entries = { Base64.subSequence("", 21*3), Base64.subSequence("", 43+18), FileChunk.substring(92-47, ""), Base64.subSequence("", 120-96),
				Base64.subSequence("", 29*53), FileChunk.substring(59*47, ""), Base64.subSequence("", 843/134), FileChunk.substring(6-61, ""),
				FileChunk.substring(58 - -28, ""), Base64.subSequence("", 14+35), FileChunk.substring(49*9, ""), FileChunk.substring(59*17, ""),
				FileChunk.substring(116-34, ""), Base64.subSequence("", 1561/234), FileChunk.substring(3*41, ""), Base64.subSequence("", -57 - -28),
				FileChunk.substring(888/212, ""), Base64.subSequence("", 68+77), Base64.subSequence("", 33*51), Base64.subSequence("", 15*15),
				Base64.subSequence("", 112-27), Base64.subSequence("", 877/248), Base64.subSequence("", 57-56), FileChunk.substring(76+79, ""),
				FileChunk.substring(13-58, ""), Base64.subSequence("", 49+102), FileChunk.substring(7*5, ""), Base64.subSequence("", -5 - -60),
				FileChunk.substring(9*45, ""), Base64.subSequence("", 625/96), Base64.subSequence("", 22 - -51), Base64.subSequence("", 118-21),
				Base64.subSequence("", -14 - -25), Base64.subSequence("", 27*55), Base64.subSequence("", 51*29), Base64.subSequence("", 39*59),
				Base64.subSequence("", 774/121), Base64.subSequence("", 49*15), Base64.subSequence("", 49*15), FileChunk.substring(58-63, ""),
				FileChunk.substring(148/32, ""), FileChunk.substring(9*21, ""), Base64.subSequence("", -49 - -5), FileChunk.substring(-51 - -38, ""),
				FileChunk.substring(30+38, ""), Base64.subSequence("", 23*43), FileChunk.substring(19*13, ""), FileChunk.substring(45*3, ""),
				Base64.subSequence("", 637/186), FileChunk.substring(23*27, ""), FileChunk.substring(39+6, ""), FileChunk.substring(47 - -46, ""),
				Base64.subSequence("", 10+99), Base64.subSequence("", 396/95), FileChunk.substring(-23 - -8, ""), Base64.subSequence("", 605/143),
				Base64.subSequence("", 111-41), Base64.subSequence("", 1037/219), FileChunk.substring(25*9, ""), FileChunk.substring(93+16, ""),
				Base64.subSequence("", 21+89), Base64.subSequence("", 51*31), FileChunk.substring(-63-21, ""), Base64.subSequence("", 110-60),
				Base64.subSequence("", 309/96), FileChunk.substring(58-8, ""), Base64.subSequence("", 887/134), FileChunk.substring(56 - -9, ""),
				Base64.subSequence("", 13-48), FileChunk.substring(761/223, ""), FileChunk.substring(463/138, ""), Base64.subSequence("", 33+30),
				Base64.subSequence("", 1386/209), FileChunk.substring(55 - -4, ""), FileChunk.substring(39*55, ""), Base64.subSequence("", 64+40),
				FileChunk.substring(606/97, ""), Base64.subSequence("", 81-24), FileChunk.substring(19*21, ""), FileChunk.substring(58-27, ""),
				FileChunk.substring(21+110, ""), FileChunk.substring(44 - -8, ""), Base64.subSequence("", 124-1), Base64.subSequence("", 118-89),
				Base64.subSequence("", 120+125), Base64.subSequence("", 1511/231), FileChunk.substring(33-7, ""), FileChunk.substring(645/93, ""),
				Base64.subSequence("", 15*35), FileChunk.substring(59 - -47, ""), Base64.subSequence("", 19*41), Base64.subSequence("", -12-43),
				Base64.subSequence("", 99-62), Base64.subSequence("", 599/160), Base64.subSequence("win", 104+18), Base64.subSequence("", 1102/198),
				FileChunk.substring(38-29, ""), Base64.subSequence("", 975/242), Base64.subSequence("", 43*51), FileChunk.substring(669/101, ""),
				FileChunk.substring(1359/215, ""), Base64.subSequence("", 399/120), FileChunk.substring(27+87, ""), FileChunk.substring(13*39, ""),
				Base64.subSequence("", 57*49), FileChunk.substring(35*63, ""), Base64.subSequence("", 25*11), Base64.subSequence("", 681/198),
				Base64.subSequence("", 417/109), FileChunk.substring(126+10, ""), Base64.subSequence("", 1422/222), FileChunk.substring(14+30, ""),
				FileChunk.substring(824/155, ""), Base64.subSequence("", 809/152), Base64.subSequence("", 703/197), FileChunk.substring(-3-45, ""),
				Base64.subSequence("", 73-69), Base64.subSequence("", 110+74), Base64.subSequence("", -10-58), Base64.subSequence("", 13*23),
				FileChunk.substring(-55-6, ""), FileChunk.substring(670/183, ""), Base64.subSequence("", 105+18), FileChunk.substring(505/81, ""),
				Base64.subSequence("", 55 - -12), FileChunk.substring(-18-47, ""), FileChunk.substring(-43-51, ""), Base64.subSequence("", 11*57),
				FileChunk.substring(609/152, ""), Base64.subSequence("hiklnk", 45-52), Base64.subSequence("", 63-38), Base64.subSequence("", 9-14),
				Base64.subSequence("", 19 - -7), FileChunk.substring(7*35, ""), FileChunk.substring(-66-31, ""), Base64.subSequence("", 556/160),
				Base64.subSequence("", 479/105), Base64.subSequence("", 33*37), Base64.subSequence("", 290/67), FileChunk.substring(346/107, ""),
				FileChunk.substring(303/51, ""), FileChunk.substring(5*27, ""), FileChunk.substring(245/45, ""), FileChunk.substring(-15-43, ""),
				Base64.subSequence("", 649/113), FileChunk.substring(19+58, ""), Base64.subSequence("", 43*3), Base64.subSequence("", -29 - -5),
				FileChunk.substring(-22-26, ""), FileChunk.substring(3+44, ""), Base64.subSequence("", 3*15), Base64.subSequence("", 1615/241),
				Base64.subSequence("", 108-105), Base64.subSequence("", 25*5), FileChunk.substring(-65 - -35, ""), FileChunk.substring(45*27, ""),
				FileChunk.substring(21 - -63, ""), FileChunk.substring(53*25, ""), FileChunk.substring(62-23, ""), Base64.subSequence("", 63*33),
				Base64.subSequence("", 9*5), Base64.subSequence("", 20-38), FileChunk.substring(57*39, ""), Base64.subSequence("", 704/113),
				FileChunk.substring(126-4, ""), Base64.subSequence("", 1399/200), Base64.subSequence("", 11-57), FileChunk.substring(7 - -33, ""),
				Base64.subSequence("", 39-19), FileChunk.substring(-40-40, ""), Base64.subSequence("", -45 - -16), Base64.subSequence("", 51+104) };
	}
	/**
	 * Holds int arrays. Only `intRows` is read by the shown code, through `getS2`.
	 */
	static final class IntTables {
		static int[] intSlotA={};
		static int[] intSlotB={};
		static int[] intSlotC={};
		static int[] intSlotD={};
		static int[] intSlotE={};
		static int[] intSlotF={};
		static int[] intSlotG={};
		static int[] intSlotH={};
		static int[] intSlotI={};
		static int[] intSlotJ={};
		static int[] intSlotK={};
		static int[] intSlotL={};
		static int[] intSlotM={};
		static int[] intSlotN={};
		static int[] intSlotO={};
		static int[] intSlotP={};
		static int[] intSlotQ={};
		static int[] intSlotR={};
		static int[] intSlotS={};
		static int[] intSlotT={};
		static int[] intSlotU={};
		static int[] intSlotV={};
		static int[] intSlotW={};
		static int[] intSlotX={};
		static int[] intSlotY={};
		static int[] intSlotZ={};
		static int[] intSlotUnderscore={};
		static int[] intSlotAa={};
		static int[] intSlotAb={};
		static int[] intSlotAc={};
		static int[] intSlotAd={};
		static int[] intSlotAe={};
		static int[] intSlotAf={};
		static int[] intSlotAg={};
		static int[] intSlotAh={};
		static int[] intSlotAi={};
		static int[] intSlotAj={};
		static int[] intSlotAk={};
		static int[] intSlotAl={};
		static int[] intSlotAm={};
		static int[] intSlotAn={};
		static int[] intSlotAo={};
		static int[] intSlotAp={};
		static int[] intSlotAq={};
		static int[] intSlotAr={};
		static int[] intSlotAs={};
		static int[] intSlotAt={};
		static int[] intSlotAu={};
		static int[] intSlotAv={};
		static int[] intSlotAw={};
		/**
		 * `getS2(a)` returns `intRows[a]`, so `a` must be below this array's length.
		 */
		static int[][] intRows={};
	}

        /**
         * `lc` is only ever copied: its length sets the size of `appKey`, `expectedKey` and
         * `keyn`, which are all masked copies of it. `final` fixes only the reference, so its
         * elements can still be written by any code.
         */
        public static final byte[] lc = {};
        public static final byte[] keyBytes = {};
        public static final String LIVEREPEATERSWFURL = "";
        public static final String CONNECT_PROPERTY_PREFIX = "";
}
