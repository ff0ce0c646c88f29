/*
 * Reads an application's XML configuration into an IApplicationInstance, and separately prompts on
 * the console for a key and stores it. loadConfigFile parses the file with external entities and
 * external DTDs turned off, then works through the root element in a fixed order: it fills the
 * instance's property groups, hands the element to loadModules and loadAccessSettings, and applies
 * scalar settings, RTP ports, authentication, the transcoder context and the DVR context, so later
 * steps can override earlier ones. Each private helper catches and logs its own exceptions, so a
 * failure there does not stop loadConfigFile, while a failure in loadConfigFile itself skips every
 * step after it. gs blocks on standard input until a key is accepted, and ends the process when
 * the server home or the key file cannot be used.
 */
package com.lanteza.wms.util;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.bootstrap.Bootstrap;
import com.lanteza.wms.dvr.DvrApplicationContext;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.module.ModuleItem;
import com.lanteza.wms.module.ModuleList;
import com.lanteza.wms.request.RTMPRequestAdapter;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.stream.livetranscoder.LiveStreamTranscoderApplicationContext;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintWriter;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Has only static methods and no fields, so calls through this class share no state of their own.
 */
public class ApplicationUtils {

	/**
	 * Reports whether the lookup in the static MediaStreamBase.sinfo map yields a non-null value;
	 * it only reads shared state.
	 */
	public static boolean isGood() {
		return MediaStreamBase.sinfo.get("") != null;
	}

	// Prompts on the console until Server.decodeSS accepts the entered key, then writes it to the key file.
	public static void gs(String errStr) {
		// Starts empty so that if prompting fails before any input is read, the length check in
		// the write block below skips writing and the method returns normally.
		String strL = "";
		// A null server home and a home path that does not exist each log an error and end the
		// process with exit code 0, before anything is prompted.
		String strK = Bootstrap.getServerHome(2);
		if (strK == null) {
			WMSLoggerFactory.getLogger(null).error(
							Base64.subSequence("", 43 * 41) + RTMPRequestAdapter.fN(ModuleConnect.getN(0))
									+ FileChunk.substring(460 / 69,""));
			System.exit(0);
		}else if(!new File(strK).exists()){
			WMSLoggerFactory.getLogger(null).error(
					Base64.subSequence("", 48 - 26) + RTMPRequestAdapter.fN(ModuleConnect.getN(0)) + FileChunk.substring(43 * 33,""));
			System.exit(0);
		}
		
		// The key file sits in a subdirectory of the server home, under the name returned by
		// RTMPRequestAdapter.fN(ModuleConnect.getN(0)).
		strK = strK + File.separatorChar + Base64.subSequence("", 2 + 74) + File.separatorChar
				+ RTMPRequestAdapter.fN(ModuleConnect.getN(0));
		File fileK = new File(strK);
		try {
			// An existing file that cannot be written is rejected before the prompt, so no key is
			// read that could not be saved; the method prints three messages with the file path,
			// waits 10 seconds, logs and exits.
			if (fileK.exists() && !fileK.canWrite()) {
				System.out.println(Base64.subSequence("", 13 * 11));
				System.out.println(Base64.subSequence("", 25 * 19) + fileK.getPath());
				System.out.println(Base64.subSequence("", 107 - 69));

				Thread.sleep(10000);
				WMSLoggerFactory.getLogger(null).error(FileChunk.substring(175,""));
				System.exit(0);
			}
			while (true) {
				// A new reader over System.in is wrapped on every pass; none is closed, since
				// closing it would close standard input as well.
				InputStreamReader stI = new InputStreamReader(System.in);
				BufferedReader brI = new BufferedReader(stI);
				// On the first pass errStr is the caller's text; on later passes it holds the
				// previously rejected input, which is echoed back before the prompt is shown
				// again.
				if (errStr.length() > 0){
					System.out.println(FileChunk.substring(1519,"") + errStr);
				}
				System.out.println(Base64.subSequence("", 26 - 61));
				System.out.println(FileChunk.substring(172,""));
				strL = brI.readLine();
				// Input shorter than 35 characters is rejected without calling Server.decodeSS,
				// because of the short-circuit or; only a string that decodeSS accepts ends the
				// loop. If the console reaches end of stream, readLine returns null and
				// strL.length() throws, which lands in the catch below.
				if (strL.length() < 35 || !Server.decodeSS(strL))
					errStr = strL;
				else
					break;
			}
		} catch (Exception e) {
			// The error is only logged and execution falls through to the write block; there strL
			// is either still empty, so nothing is written, or null, so the length check throws
			// and that block's catch exits the process.
			WMSLoggerFactory.getLogger(null).error(FileChunk.substring(-7,"")+ e.toString());
		}

		try {
			// Writes the accepted key as a single line, replacing any earlier content of the file,
			// because PrintWriter(File) truncates it.
			if (strL.length() > 0) {
				PrintWriter w = new PrintWriter(fileK);
				w.println(strL);
				w.close();
			}
		} catch (Exception e) {
			// Any failure to create or write the file prints three messages naming the path,
			// pauses 10 seconds, logs an error and ends the process.
			System.out.println(FileChunk.substring(297,""));
			System.out.println(FileChunk.substring(127 - 95,"") + fileK.getPath());
			System.out.println(FileChunk.substring(817 / 118,""));
			try {
				// An interrupt during the pause is ignored, so the exit below still happens.
				Thread.sleep(10000);
			} catch (Exception exc) {
			}
			WMSLoggerFactory.getLogger(null).error(FileChunk.substring(-36 - 24,""));
			System.exit(0);
		}
	}

	/**
	 * Evaluates a fixed XPath as a node set under the root and registers one ModuleItem per
	 * matched element in the instance's ModuleList. An element is used only when it has both the
	 * name child and the path child; the description and type children are optional, and elements
	 * lacking either required child are skipped without a log entry.
	 */
	private static void loadModules(IApplicationInstance appInstance, Element docElem) {
		try {
			XPathFactory factory = XMLUtils.newXPathFactory();
			XPath xPath = factory.newXPath();
			String modulesXPath = FileChunk.substring(65 + 58,""); 
			XPathExpression xPathExpr = (XPathExpression) xPath.compile(modulesXPath);
			NodeList modulesList = (NodeList) xPathExpr.evaluate(docElem, XPathConstants.NODESET);
			// A null node set is logged as an error together with the expression text, and no
			// module is added.
			if (modulesList != null) {
				Node modulesNode;
				for(int iM=0;iM<modulesList.getLength(); iM++) {
					modulesNode = modulesList.item(iM);
					Node nodeName = XMLUtils.getNodeByTagName((Element)modulesNode, Base64.subSequence("", 31 * 17)); 
					Node nodelPath = XMLUtils.getNodeByTagName((Element)modulesNode, FileChunk.substring(-97 + 117,"")); 
					Node nodeDesc = XMLUtils.getNodeByTagName((Element)modulesNode, FileChunk.substring(1634 / 249,""));
					Node nodeType = XMLUtils.getNodeByTagName((Element)modulesNode, Base64.subSequence("", 21 * 29));
					
					// The same list from appInstance is fetched on every pass, so each name
					// registered below is visible to the uniqueness check for later elements.
					ModuleList modules = appInstance.getModuleList();
					if(nodeName != null && nodelPath != null)  {
						String name = XMLUtils.getNodeValue(nodeName);
						String path = XMLUtils.getNodeValue(nodelPath);
						String descript = null;
						String type = null;
						if(nodeDesc != null)
							descript = XMLUtils.getNodeValue(nodeDesc);
						if(nodeType != null)
							type = XMLUtils.getNodeValue(nodeType);
	
						// append a counter until the module name is unique
						if(modules.exists(name)) {
							// Suffixes are tried from 1 upward; for example, if "m" and "m1" are
							// already registered, a third module named "m" becomes "m2".
							for(int s = 1; ; s++) {
								String s1 = name + "" + s + "";
								if(!modules.exists(s1)) {
									name = s1;
									break;
								}
							}
						}
						// instModule is assigned only on the plain-module path; when a type is
						// present, the return of addComponentModuleToApp is not kept and the
						// ModuleItem's instance stays null.
						Object instModule = null;
						if(type == null)
							instModule = ModuleUtils.addModuleToApp(appInstance, name, path);
						else
							ModuleUtils.addComponentModuleToApp(appInstance, type, name, path);
						ModuleItem moduleInstance = new ModuleItem(name, path);
						if(descript != null)
							moduleInstance.setDescription(descript);
						if(type != null)
							moduleInstance.setComponent(type);
						moduleInstance.setInstance(instModule);
						// The key is the possibly suffixed name, so a duplicate in the file never
						// replaces a module that is already registered.
						modules.put(name, moduleInstance);  
					}
				}
			} else {
				WMSLoggerFactory.getLogger(ApplicationUtils.class).error(FileChunk.substring(37 * 3,"") + modulesXPath + Base64.subSequence("", 19 * 27));
			}
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(ApplicationUtils.class).error(FileChunk.substring(41 * 17,"") + e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Evaluates confXPath as a single node and copies up to six child values, two for shared
	 * objects and four for streams, into the instance's access settings. A missing child leaves
	 * that setting unchanged, and a missing node changes nothing and logs nothing.
	 */
	private static void loadAccessSettings(IApplicationInstance appInstance, Element docElem, String confXPath){
		try {
			XPathFactory factory = XMLUtils.newXPathFactory();
			XPath xPath = factory.newXPath();
			XPathExpression xPathExpr = (XPathExpression) xPath.compile(confXPath);
			Node accessNode = (Node) xPathExpr.evaluate(docElem, XPathConstants.NODE);
			if(accessNode != null) {
				Element accessElem = (Element)accessNode;
				String nVal;
				nVal = XMLUtils.getNodeValueByTagName(accessElem, FileChunk.substring(795 / 159,""));
				if(nVal != null)
					appInstance.setSharedObjectReadAccess(nVal);
				nVal = XMLUtils.getNodeValueByTagName(accessElem, Base64.subSequence("", 29 - -49));
				if(nVal != null)
					appInstance.setSharedObjectWriteAccess(nVal);
				nVal = XMLUtils.getNodeValueByTagName(accessElem, FileChunk.substring(649 / 182,""));
				if(nVal != null)
					appInstance.setStreamReadAccess(nVal);
				nVal = XMLUtils.getNodeValueByTagName(accessElem, Base64.subSequence("", -61 - -30));
				if(nVal != null)
					appInstance.setStreamWriteAccess(nVal);
				nVal = XMLUtils.getNodeValueByTagName(accessElem, Base64.subSequence("", 112 / 34));
				if(nVal != null)
					appInstance.setStreamAudioSampleAccess(nVal);
				nVal = XMLUtils.getNodeValueByTagName(accessElem, Base64.subSequence("", -36 - -9));
				if(nVal != null)
					appInstance.setStreamVideoSampleAccess(nVal);
				// The debug lines print the resulting values, including any left unchanged because
				// their tag was absent.
				if(WMSLoggerFactory.getLogger(null).isDebugEnabled()) {
					WMSLoggerFactory.getLogger(ApplicationUtils.class).debug(FileChunk.substring(3 * 45,"") + appInstance.getSharedObjectReadAccess());
					WMSLoggerFactory.getLogger(ApplicationUtils.class).debug(FileChunk.substring(50 - -15,"") + appInstance.getSharedObjectWriteAccess());
					WMSLoggerFactory.getLogger(ApplicationUtils.class).debug(Base64.subSequence("", -42 - 56) + appInstance.getStreamReadAccess());
					WMSLoggerFactory.getLogger(ApplicationUtils.class).debug(FileChunk.substring(521 / 145,"") + appInstance.getStreamWriteAccess());
					WMSLoggerFactory.getLogger(ApplicationUtils.class).debug(Base64.subSequence("", 11 * 57) + appInstance.getStreamAudioSampleAccess());
					WMSLoggerFactory.getLogger(ApplicationUtils.class).debug(Base64.subSequence("", 395 / 106) + appInstance.getStreamVideoSampleAccess());
				}
			}
		} catch (Exception e) {
			// An exception is logged and the remaining settings are skipped; those set before it
			// stay applied.
			WMSLoggerFactory.getLogger(ApplicationUtils.class).error(Base64.subSequence("", 48 + 76) + e.toString());
			e.printStackTrace();
		}
	}
	
	/**
	 * Entry point for applying a configuration file to an instance; it changes the instance in
	 * place and returns nothing, so callers learn of a failure only through the error log.
	 */
	public static void loadConfigFile(IApplicationInstance appInstance, String configFilePath) {
		WMSLoggerFactory.getLogger(ApplicationUtils.class).debug(FileChunk.substring(-60 - 62,"") + configFilePath);
		try {
			DocumentBuilderFactory docBuildFactory = DocumentBuilderFactory.newInstance();
			// These three features turn off resolving external general entities, external
			// parameter entities and loading of external DTDs, so parsing does not read other
			// files or URLs named in the document.
			docBuildFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			docBuildFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			docBuildFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			DocumentBuilder docBuilder = docBuildFactory.newDocumentBuilder();
			// A missing or malformed file throws here and goes straight to the outer catch, so no
			// setting at all is applied.
			Document doc = docBuilder.parse(configFilePath);
			XPathFactory factory = XMLUtils.newXPathFactory();
			XPath xPath = factory.newXPath();
	
			if(doc != null) {
				Element docElem = doc.getDocumentElement();
				// Each call fills one of the instance's property containers from its own path
				// under the root element.
				XMLUtils.loadConfigProperies(docElem, Base64.subSequence("", 22 + 13), appInstance.getProperties());
				XMLUtils.loadConfigProperies(docElem, Base64.subSequence("", -6 - -5), appInstance.getStreamProperties());
				XMLUtils.loadConfigProperies(docElem, Base64.subSequence("", 16 + 36), appInstance.getMediaCasterProperties());
				XMLUtils.loadConfigProperies(docElem, Base64.subSequence("", 1479 / 243), appInstance.getMediaReaderProperties());
				XMLUtils.loadConfigProperies(docElem, FileChunk.substring(7 * 35,""), appInstance.getMediaWriterProperties());
				XMLUtils.loadConfigProperies(docElem, FileChunk.substring(23 * 59,""), appInstance.getRTPProperties());
				XMLUtils.loadConfigProperies(docElem, FileChunk.substring(9 * 45,""), appInstance.getLiveStreamPacketizerProperties());
				XMLUtils.loadConfigProperies(docElem, FileChunk.substring(29 * 23,""), appInstance.getHTTPStreamerProperties());
				// Modules and access settings come before the scalar settings; both helpers catch
				// their own exceptions, so a failure in them does not stop the lines that follow.
				loadModules(appInstance, docElem);
				loadAccessSettings(appInstance, docElem, FileChunk.substring(20 - 63,""));
				// Each scalar setting follows one pattern: the helper reads its path and the
				// instance's current value is passed as the last argument, so the setter receives
				// either the configured value or that current value back.
				appInstance.setClientIdleFrequency(XMLUtils.getXMLPropertyInt(xPath, Base64.subSequence("", 45 * 41), docElem, appInstance.getClientIdleFrequency()));
				appInstance.setStreamType(XMLUtils.getXMLPropertyStr(xPath, Base64.subSequence("", 631 / 112), docElem, appInstance.getStreamType()));
				appInstance.setHTTPStreamerList(XMLUtils.getXMLPropertyStr(xPath, Base64.subSequence("", 396 / 60), docElem, appInstance.getHTTPStreamerList()));
				appInstance.setLiveStreamPacketizerList(XMLUtils.getXMLPropertyStr(xPath, Base64.subSequence("", 27 * 25), docElem, appInstance.getLiveStreamPacketizerList()));
				appInstance.setLiveStreamTranscoderList(XMLUtils.getXMLPropertyStr(xPath, FileChunk.substring(-59 - 11,""), docElem, appInstance.getLiveStreamTranscoderList()));
				appInstance.setMaxStorageDirDepth(XMLUtils.getXMLPropertyInt(xPath, FileChunk.substring(41 * 29,"") , docElem, appInstance.getMaxStorageDirDepth()));
				appInstance.setStreamStorageDir(XMLUtils.getXMLPropertyStr(xPath, FileChunk.substring(1009 / 152,"") , docElem, appInstance.getStreamStorageDir()));
				appInstance.setStreamKeyDir(XMLUtils.getXMLPropertyStr(xPath, Base64.subSequence("", 188 / 51), docElem, appInstance.getStreamKeyDir()));
				appInstance.setRsoStorageDir(XMLUtils.getXMLPropertyStr(xPath, Base64.subSequence("", 53 + 41), docElem, appInstance.getRsoStorageDir()));
				appInstance.setAcceptConnection(XMLUtils.getXMLPropertyBool(xPath, Base64.subSequence("", 49 - 62), docElem, appInstance.isAcceptConnection()));
				appInstance.setApplicationTimeout(XMLUtils.getXMLPropertyInt(xPath, Base64.subSequence("", 57 - -50), docElem, appInstance.getApplicationTimeout()));
				appInstance.setPingTimeout(XMLUtils.getXMLPropertyInt(xPath, FileChunk.substring(39 * 25,""), docElem, appInstance.getPingTimeout()));
				appInstance.setValidationFrequency(XMLUtils.getXMLPropertyInt(xPath, Base64.subSequence("", 45 - -55), docElem, appInstance.getValidationFrequency()));
				appInstance.setMaximumPendingWriteBytes(XMLUtils.getXMLPropertyInt(xPath, FileChunk.substring(31 - -38,""), docElem, appInstance.getMaximumPendingWriteBytes()));
				appInstance.setMaximumPendingReadBytes(XMLUtils.getXMLPropertyInt(xPath, Base64.subSequence("", -56 - 22), docElem, appInstance.getMaximumPendingReadBytes()));
				appInstance.setMaximumSetBufferTime(XMLUtils.getXMLPropertyInt(xPath, FileChunk.substring(57 - 31,"") , docElem, appInstance.getMaximumSetBufferTime()));
				appInstance.setRepeaterOriginUrl(XMLUtils.getXMLPropertyStr(xPath, Base64.subSequence("", 53 * 17), docElem, appInstance.getRepeaterOriginUrl()));
				appInstance.setRepeaterQueryString(XMLUtils.getXMLPropertyStr(xPath, FileChunk.substring(397 / 83,""), docElem, appInstance.getRepeaterQueryString()));
				appInstance.setRTPMaxRTCPWaitTime(XMLUtils.getXMLPropertyInt(xPath, Base64.subSequence("", 302 / 75), docElem, appInstance.getRTPMaxRTCPWaitTime()));
				appInstance.setRTPIdleFrequency(XMLUtils.getXMLPropertyInt(xPath, FileChunk.substring(139 / 38,""), docElem, appInstance.getRTPIdleFrequency()));
				appInstance.setRTSPSessionTimeout(XMLUtils.getXMLPropertyInt(xPath, FileChunk.substring(53 * 55,"") , docElem, appInstance.getRTSPSessionTimeout()));
				appInstance.setRTSPMaximumPendingWriteBytes(XMLUtils.getXMLPropertyInt(xPath, Base64.subSequence("", 41 - 14), docElem, appInstance.getRTSPMaximumPendingWriteBytes()));
				appInstance.setRTSPBindIpAddress(XMLUtils.getXMLPropertyStr(xPath, Base64.subSequence("", -8 - 63), docElem, appInstance.getRTSPBindIpAddress()));
				appInstance.setRTSPConnectionIpAddress(XMLUtils.getXMLPropertyStr(xPath, FileChunk.substring(-62 - -64,"") , docElem, appInstance.getRTSPConnectionIpAddress()));
				appInstance.setRTSPConnectionAddressType(XMLUtils.getXMLPropertyStr(xPath, FileChunk.substring(88 - 24,"") , docElem, appInstance.getRTSPConnectionAddressType()));
				appInstance.setRTSPOriginIpAddress(XMLUtils.getXMLPropertyStr(xPath, Base64.subSequence("", -62 - 19), docElem, appInstance.getRTSPOriginIpAddress()));
				appInstance.setRTSPOriginAddressType(XMLUtils.getXMLPropertyStr(xPath, FileChunk.substring(28 + 88,""), docElem, appInstance.getRTSPOriginAddressType()));
				// A single shared method is applied to both publish and play; the separate publish
				// and play lookups further down run later and can override either one.
				String authMethod = XMLUtils.getXMLPropertyStr(xPath, Base64.subSequence("", 27 * 5) , docElem);
				if(authMethod != null) {
					appInstance.setRTPPublishAuthenticationMethod(authMethod);
					appInstance.setRTPPlayAuthenticationMethod(authMethod); 
				}
				
				String portSetStr;
				String portXPath = FileChunk.substring(47 * 43,"");
				XPathExpression xPathExpr = (XPathExpression) xPath.compile(portXPath);
				Node ndPort = (Node) xPathExpr.evaluate(docElem, XPathConstants.NODE);
				// When the port element is absent, all incoming datagram ports are added; when it
				// is present but its value reads as null, no port is added at all.
				if(ndPort == null)
					appInstance.addRTPIncomingDatagramPortAll();
				else {
					portSetStr = XMLUtils.getXMLPropertyStr(xPath, portXPath , docElem, null);
					if(portSetStr != null) {
						portSetStr = portSetStr.replace("", "");
						// Entries are split on a separator and trimmed, and empty entries, such as
						// one left by a trailing separator, are skipped.
						String[] _da = portSetStr.split(FileChunk.substring(662 / 186,""));
						for(int i=0; i<_da.length; i++) {
							String portStr = _da[i].trim();
							if (portStr.length() <= 0)
								continue;
							if(portStr.equals("")) {
								appInstance.addRTPIncomingDatagramPortAll();
								continue;
							}
							int portIndDiv = portStr.indexOf("");
							int port1 = -1; 
							int port2 = -1;
							// Both sides of a range are parsed separately, and any side that fails
							// to parse becomes -1; the range is added only when both ends are zero
							// or more. For example, sides of 6970 and 9999 add 6970 to 9999, while
							// a non-number or a negative number on either side drops the entry.
							// The two ends are passed on in the order given, without being
							// compared.
							if(portIndDiv >= 0) {
								String strPort1 = portStr.substring(0, portIndDiv).trim();
								String strPort2 = portStr.substring(portIndDiv+1).trim();
								try {
									port1 = Integer.parseInt(strPort1);
								} catch(Exception e) {
									port1 = -1;

								}
								try {
									port2 = Integer.parseInt(strPort2);
								} catch(Exception e) {
									port2 = -1;

								}
								if(port1 >= 0 && port2 >= 0) {
									appInstance.addRTPIncomingDatagramPortRange(port1,port2);
								}
							}
							else{
								try {
									// A single port is added as a range of one port, so "5000"
									// becomes 5000 to 5000; unparseable or negative values are
									// dropped.
									port1 = Integer.parseInt(portStr);
								} catch (Exception e) {
									port1 = -1;
								}
								if(port1 >= 0) {
									appInstance.addRTPIncomingDatagramPortRange(port1,port1);
								}
							}
						}
					}
				}
				// These override the shared method set above, one for publish and one for play,
				// and only when their own element is present.
				authMethod = XMLUtils.getXMLPropertyStr(xPath, Base64.subSequence("", 3 - -52) , docElem);
				if(authMethod != null) {
					appInstance.setRTPPublishAuthenticationMethod(authMethod);
				}
				authMethod = XMLUtils.getXMLPropertyStr(xPath, FileChunk.substring(39 + 25,"") , docElem);
				if(authMethod != null) {
					appInstance.setRTPPlayAuthenticationMethod(authMethod);
				}
				// The variable is reused here to hold an A/V sync name, which
				// RTPStream.avSyncNameToId converts before it is stored.
				authMethod = XMLUtils.getXMLPropertyStr(xPath, FileChunk.substring(1028 / 149,"") , docElem);
				if(authMethod != null) {
					appInstance.setRTPAVSyncMethod(RTPStream.avSyncNameToId(authMethod));
				}
				// The value is logged at debug level, and a blank value is ignored.
				authMethod = XMLUtils.getXMLPropertyStr(xPath, FileChunk.substring(33 + 79,"") , docElem, null);
				if(authMethod != null) {
					WMSLoggerFactory.getLogger(ApplicationUtils.class).debug(Base64.subSequence("", 488 / 137) + authMethod);
					if(authMethod.trim().length() > 0) {
						boolean isPerm = true;
						// With the system property unset, domain parsing is allowed; once it is
						// set, its trimmed, lower-cased value must equal one of two strings, or
						// the value is only logged as a warning and not parsed.
						String prop = System.getProperty(FileChunk.substring(386 / 113,""));
						if(prop != null)
							isPerm = ((prop.trim().toLowerCase().equals(FileChunk.substring(26 - 8,""))) || (prop.trim().toLowerCase().equals(FileChunk.substring(102 - 31,""))));
						if(isPerm)
							appInstance.parseAllowDomains(authMethod);
						else
							WMSLoggerFactory.getLogger(ApplicationUtils.class).warn(FileChunk.substring(221 / 32,"") + authMethod);
					}
				}
				
				// The transcoder context is updated in place through its setters, and the
				// transcoder property group is loaded after its three scalar values.
				LiveStreamTranscoderApplicationContext tAP = appInstance.getTranscoderApplicationContext();
				tAP.setTemplateName(XMLUtils.getXMLPropertyStr(xPath, FileChunk.substring(21 * 51,""), docElem, tAP.getTemplateName()));
				tAP.setProfileDir(XMLUtils.getXMLPropertyStr(xPath, FileChunk.substring(49 * 27,""), docElem, tAP.getProfileDir()));
				tAP.setTemplateDir(XMLUtils.getXMLPropertyStr(xPath, Base64.subSequence("", -20 - 15), docElem, tAP.getTemplateDir()));
				XMLUtils.loadConfigProperies(docElem, Base64.subSequence("", 949 / 181), appInstance.getTranscoderProperties());
				// The presence of this element only logs an error naming the file; loading goes
				// on.
				if(XMLUtils.getXMLPropertyExists(xPath, Base64.subSequence("", 58 + 27) , docElem))
					WMSLoggerFactory.getLogger(ApplicationUtils.class).error(Base64.subSequence("", 536 / 164) + configFilePath + "");
				
				// The DVR recorder list is stored on the instance, while store name, storage
				// directory, archive strategy, window duration and chunk origin URL go to the DVR
				// context.
				DvrApplicationContext dvrAppctx = appInstance.getDvrApplicationContext();
				appInstance.setDvrRecorderList(XMLUtils.getXMLPropertyStr(xPath, FileChunk.substring(41 * 53,"") , docElem, appInstance.getDvrRecorderList()));
				dvrAppctx.setStoreName(XMLUtils.getXMLPropertyStr(xPath, Base64.subSequence("", 9 * 39) , docElem, dvrAppctx.getStoreName()));
				dvrAppctx.setStorageDir(XMLUtils.getXMLPropertyStr(xPath, FileChunk.substring(37 * 47,"") , docElem, dvrAppctx.getStorageDir()));
				dvrAppctx.setArchiveStrategy(XMLUtils.getXMLPropertyStr(xPath, Base64.subSequence("", 1103 / 226) , docElem, dvrAppctx.getArchiveStrategy()));
				dvrAppctx.setWindowDuration(XMLUtils.getXMLPropertyInt(xPath, Base64.subSequence("", 115 - 3) , docElem, dvrAppctx.getWindowDuration()));
				dvrAppctx.setRepeaterChunkOriginUrl(XMLUtils.getXMLPropertyStr(xPath, Base64.subSequence("", 121 + 117) , docElem, dvrAppctx.getRepeaterChunkOriginUrl()));
				XMLUtils.loadConfigProperies(docElem, Base64.subSequence("", -32 - -61), appInstance.getDvrProperties());
			}
		}	catch (Exception e) {
			// Any exception ends loading at the step where it occurred; settings applied before
			// that step stay on the instance.
			WMSLoggerFactory.getLogger(ApplicationUtils.class).error(Base64.subSequence("", 41 + 126) + configFilePath + Base64.subSequence("", 935 / 141) + e.toString());
			e.printStackTrace();
		} 
	}
}
