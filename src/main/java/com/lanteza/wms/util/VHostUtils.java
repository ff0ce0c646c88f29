/*
 * Reads virtual-host settings from XML DOM elements and files and writes them into IVHost,
 * HostPort, HostPortConfig, HostPortSSLConfig, RTPUDPDatagramConfig and UDPTransportManager
 * objects through their setters. loadConfigFile is the top-level entry: it parses a file and hands
 * parts of it to loadHostPortList, loadHostPort, loadHTTPStreamerAdapters, loadDatagramConfig and
 * loadHostPortConfig, which in turn call loadHostPortSSLConfig and loadHTTPProvider for nested
 * elements. The methods are static and keep no state of their own, so the only shared state is the
 * vhost and config objects passed in. Every method except clearLoggingContext catches and logs its
 * own exceptions, so callers get a null result or partly filled objects rather than a thrown
 * error. Other file-based loaders read application folders, startup streams and an MP3 tag map the
 * same way.
 */
package com.lanteza.wms.util;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.SystemUtils;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.http.IHTTPProvider;
import com.lanteza.wms.http.IHTTPProvider2;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerItem;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerAdapter;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.transport.RTPUDPDatagramConfig;
import com.lanteza.wms.rtp.transport.UDPTransportManager;
import com.lanteza.wms.vhost.HostPort;
import com.lanteza.wms.vhost.HostPortConfig;
import com.lanteza.wms.vhost.HostPortSSLConfig;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.StartupStream;
import com.lanteza.wms.vhost.VHost;
import com.lanteza.wms.vhost.VHostWorkerThread;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Static helpers only; the class has no fields, so calls from different threads share nothing here
 * beyond the objects passed in.
 */
public class VHostUtils
{
	/**
	 * Clears the per-thread context only when the caller runs on a VHostWorkerThread; on any other
	 * thread the call has no effect.
	 */
	public static void clearLoggingContext()
	{
		Thread athread = Thread.currentThread();
		if (athread != null && athread instanceof VHostWorkerThread)
			((VHostWorkerThread)Thread.currentThread()).clear();
	}

	/**
	 * Creates one HTTP provider by reflection from the class name in the element and attaches it
	 * to hostPort. The class needs a public no-arg constructor and must implement IHTTPProvider,
	 * otherwise newInstance or the cast throws and the outer catch logs it. Providers that also
	 * implement IHTTPProvider2 get request filters and an authentication method from the element
	 * and are initialised after being added. The vhost parameter is not read.
	 */
	public static void loadHTTPProvider(Element inElement, IVHost vhost, HostPort hostPort)
	{
		try
		{
			XPath xpath = XMLUtils.newXPathFactory().newXPath();
			// A missing class-name node, or text that is empty or only whitespace after trimming,
			// makes the method return without logging anything.
			Node classNode = XMLUtils.getNodeByTagName(inElement, FileChunk.substring(1076 / 178, ""));
			if (classNode != null)
			{
				String className = XMLUtils.getNodeValue(classNode);
				if (className != null)
				{
					className = className.trim();
					if(className.length() > 0)
					{
						// Class.forName throws ClassNotFoundException instead of returning null,
						// so a misspelled class name ends up in the outer catch with its message
						// logged.
						Class<?> classHandler = Class.forName(className);
						if (classHandler != null)
						{
							IHTTPProvider httpProvider = (IHTTPProvider)classHandler.newInstance();
							if (httpProvider != null)
							{
								// Property loading has its own try, so a bad property block is
								// only logged and the provider is still configured and added to
								// hostPort.
								try
								{
									String prefix = Base64.subSequence("", 217 / 41);
									WMSProperties props = new WMSProperties();
									// Copies the element's property entries that match the prefix
									// into a fresh WMSProperties, which is then handed to the
									// provider.
									XMLUtils.loadConfigProperies(inElement, prefix, props);
									httpProvider.setProperties(props);
								}
								catch (Exception e)
								{
									WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.subSequence("", 126 - 55) + e.toString());
									e.printStackTrace();
								}
								
								// Each lookup passes the provider's current value as the default,
								// so when the element lacks the setting the provider keeps what it
								// already had.
								if (httpProvider instanceof IHTTPProvider2)
								{
									((IHTTPProvider2)httpProvider).setRequestFilters(XMLUtils.getXMLPropertyStr(xpath, FileChunk.substring(61 * 37, ""), inElement, ((IHTTPProvider2)httpProvider).getRequestFilters()));
									((IHTTPProvider2)httpProvider).setAuthenticationMethod(XMLUtils.getXMLPropertyStr(xpath, Base64.subSequence("", 5 * 53), inElement, ((IHTTPProvider2)httpProvider).getAuthenticationMethod()));
								}
								
								// The provider is registered on hostPort first and only then
								// initialised, so init() runs on a provider that is already
								// attached to the port.
								hostPort.addHttpProvider(httpProvider);

								if (httpProvider instanceof IHTTPProvider2)
									((IHTTPProvider2)httpProvider).init();
							}
							else
								WMSLoggerFactory.getLogger(ServerUtils.class).error(Base64.subSequence("", 9 * 35) + className + Base64.subSequence("", 59 * 9));
						}
						else
							WMSLoggerFactory.getLogger(ServerUtils.class).error(FileChunk.substring(5 + 105, "") + className + Base64.subSequence("", 45 - -35));
					}
				}
			}
		}
		catch (Exception e)
		{
			// Covers reflection failures (unknown class, instantiation error, ClassCastException
			// for a class that is not an IHTTPProvider) as well as XPath errors; the stack trace
			// also goes to standard error.
			WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.subSequence("", 461 / 115) + e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Reads up to eight optional settings from a datagram element into datagramConfig. All lookups
	 * happen first; then each present node is parsed inside its own try, so one malformed value is
	 * logged with its raw text and leaves only that field unchanged while the others still apply.
	 * Absent nodes leave the existing config values untouched.
	 */
	public static void loadDatagramConfig(Element vhostsnode, RTPUDPDatagramConfig datagramConfig)
	{
		try
		{	
			Node socketReuseNode = XMLUtils.getNodeByTagName(vhostsnode, FileChunk.substring(114 + 119, ""));
			Node multicastBindToIPNode = XMLUtils.getNodeByTagName(vhostsnode, Base64.subSequence("", 25 + 55));
			Node multicassInterfaceNode = XMLUtils.getNodeByTagName(vhostsnode, Base64.subSequence("", 812 / 171));
			Node receiveBufferSize = XMLUtils.getNodeByTagName(vhostsnode, Base64.subSequence("", 83 + 38));
			Node sendBufferSize = XMLUtils.getNodeByTagName(vhostsnode, Base64.subSequence("", 57 * 33));
			Node trafficClassNode = XMLUtils.getNodeByTagName(vhostsnode, Base64.subSequence("", 57 + 43));
			Node multicastTimeoutNode = XMLUtils.getNodeByTagName(vhostsnode, FileChunk.substring(13 * 55, ""));
			Node datagramMaximumPacketSizeNode = XMLUtils.getNodeByTagName(vhostsnode, Base64.subSequence("", 51 * 25));

			if (socketReuseNode != null)
			{
				String sVal = XMLUtils.getNodeValue(socketReuseNode);
				try
				{
					// Boolean.parseBoolean does not throw: only a case-insensitive "true" gives
					// true, and any other text, for example "yes" or "1", gives false.
					datagramConfig.setReuseAddress(Boolean.parseBoolean(sVal));
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.subSequence("", -26 - -13) + sVal + FileChunk.substring(1035 / 251, "") + e.toString());
				}
			}			

			if (multicastBindToIPNode != null)
			{
				String sVal = XMLUtils.getNodeValue(multicastBindToIPNode);
				try
				{
					// Same boolean rule as above: anything other than a case-insensitive "true"
					// sets false.
					datagramConfig.setMulticastBindToAddress(Boolean.parseBoolean(sVal));
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(VHostUtils.class).error(FileChunk.substring(-57 - 29, "") + sVal + Base64.subSequence("", 425 / 137) + e.toString());
				}
			}			

			if (multicassInterfaceNode != null)
			{
				String sVal = XMLUtils.getNodeValue(multicassInterfaceNode);
				// This is the only string setting here; text that is empty or only whitespace is
				// skipped rather than stored, and the stored value is trimmed.
				if (sVal != null && sVal.trim().length() > 0)
				{
					datagramConfig.setMulticastInterfaceAddress(sVal.trim());
				}
			}			

			if (receiveBufferSize != null)
			{
				String sVal = XMLUtils.getNodeValue(receiveBufferSize);
				try
				{
					// Integer.parseInt does not trim and accepts only a decimal int, so "65536"
					// sets 65536, while "64K" or "4294967296" (beyond int range) throws, is
					// logged, and leaves the buffer size unchanged.
					datagramConfig.setReceiveBufferSize(Integer.parseInt(sVal));
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(VHostUtils.class).error(FileChunk.substring(1318 / 219, "") + sVal + Base64.subSequence("", 521 / 127) + e.toString());
				}
			}			

			if (sendBufferSize != null)
			{
				String sVal = XMLUtils.getNodeValue(sendBufferSize);
				try
				{
					datagramConfig.setSendBufferSize(Integer.parseInt(sVal));
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.subSequence("", 63 + 51) + sVal + FileChunk.substring(2 - -38, "") + e.toString());
				}
			}			

			if (trafficClassNode != null)
			{
				String sVal = XMLUtils.getNodeValue(trafficClassNode);
				try
				{
					// Parsed as decimal only; a hexadecimal form such as "0x10" is rejected by
					// parseInt and logged.
					datagramConfig.setTrafficClass(Integer.parseInt(sVal));
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.subSequence("", 11 * 7) + sVal + FileChunk.substring(46 - 44, "") + e.toString());
				}
			}			

			if (multicastTimeoutNode != null)
			{
				String sVal = XMLUtils.getNodeValue(multicastTimeoutNode);
				try
				{
					// Same integer rule as the buffer sizes; a bad value leaves the existing
					// timeout in place.
					datagramConfig.setMulticastTimeout(Integer.parseInt(sVal));
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.subSequence("", 47 * 19) + sVal + FileChunk.substring(-53 - 46, "") + e.toString());
				}
			}			
			
			if (datagramMaximumPacketSizeNode != null)
			{
				String sVal = XMLUtils.getNodeValue(datagramMaximumPacketSizeNode);
				try
				{
					// Same integer rule; a failed parse keeps the config's previous maximum packet
					// size.
					datagramConfig.setDatagramMaximumPacketSize(Integer.parseInt(sVal));
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(VHostUtils.class).error(FileChunk.substring(43 * 3, "") + sVal + Base64.subSequence("", 37 - -9) + e.toString());
				}
			}			
			
		}
		catch (Exception e)
		{
			// Reached only by failures outside the per-field try blocks, such as an exception
			// raised during the tag lookups at the top.
			WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.subSequence("", 9 * 55) + e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Applies up to ten optional TCP socket settings from the element to config, using the same
	 * pattern as loadDatagramConfig: each present node is parsed inside its own try, a failed
	 * parse is logged with the raw text and leaves that field as it was, and absent nodes change
	 * nothing. The vhost parameter is not read.
	 */
	public static void loadHostPortConfig(Element vhostsnode, IVHost vhost, HostPortConfig config)
	{
		try
		{
			Node socketReuseNode = XMLUtils.getNodeByTagName(vhostsnode, FileChunk.substring(53 * 13, ""));
			Node receiveBufferSize = XMLUtils.getNodeByTagName(vhostsnode, Base64.subSequence("", 13 + 104));
			Node sendBufferSize = XMLUtils.getNodeByTagName(vhostsnode, FileChunk.substring(59 * 23, ""));
			Node trafficClassNode = XMLUtils.getNodeByTagName(vhostsnode, FileChunk.substring(45 * 57, ""));
			Node keepAliveNode = XMLUtils.getNodeByTagName(vhostsnode, Base64.subSequence("", -65 - 49));
			Node oobInlineNode = XMLUtils.getNodeByTagName(vhostsnode, FileChunk.substring(-24 - -49, ""));
			Node soLingerNode = XMLUtils.getNodeByTagName(vhostsnode, Base64.subSequence("", 406 / 123));
			Node tcpNoDelayNode = XMLUtils.getNodeByTagName(vhostsnode, FileChunk.substring(1247 / 217, ""));
			Node backLogNode = XMLUtils.getNodeByTagName(vhostsnode, FileChunk.substring(59 * 9, ""));
			Node connectionTimeoutNode = XMLUtils.getNodeByTagName(vhostsnode, Base64.subSequence("", 632 / 147));

			if (backLogNode != null)
			{
				String sVal = XMLUtils.getNodeValue(backLogNode);
				try
				{
					// The backlog must be a decimal int; "abc" or an empty value is logged and the
					// previous backlog stays.
					config.setAcceptorBackLog(Integer.parseInt(sVal));
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.subSequence("", 57 * 63) + sVal + Base64.subSequence("", 123 + 125) + e.toString());
				}
			}			
			
			if (socketReuseNode != null)
			{
				String sVal = XMLUtils.getNodeValue(socketReuseNode);
				try
				{
					// Boolean rule as elsewhere: only a case-insensitive "true" enables address
					// reuse, any other text disables it.
					config.setReuseAddress(Boolean.parseBoolean(sVal));
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(VHostUtils.class).error(FileChunk.substring(1381 / 254, "") + sVal + Base64.subSequence("", 55 * 7) + e.toString());
				}
			}			

			if (receiveBufferSize != null)
			{
				String sVal = XMLUtils.getNodeValue(receiveBufferSize);
				try
				{
					config.setReceiveBufferSize(Integer.parseInt(sVal));
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.subSequence("", 9 * 63) + sVal + Base64.subSequence("", 27 * 11) + e.toString());
				}
			}			

			if (sendBufferSize != null)
			{
				String sVal = XMLUtils.getNodeValue(sendBufferSize);
				try
				{
					config.setSendBufferSize(Integer.parseInt(sVal));
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(VHostUtils.class).error(FileChunk.substring(92 - 37, "") + sVal + FileChunk.substring(85 + 55, "") + e.toString());
				}
			}			

			if (trafficClassNode != null)
			{
				String sVal = XMLUtils.getNodeValue(trafficClassNode);
				try
				{
					// Decimal int only, so a hexadecimal traffic class is logged as invalid.
					config.setTrafficClass(Integer.parseInt(sVal));
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.subSequence("", 1018 / 151) + sVal + FileChunk.substring(-47 - 26, "") + e.toString());
				}
			}			
			
			if (keepAliveNode != null)
			{
				String sVal = XMLUtils.getNodeValue(keepAliveNode);
				try
				{
					// Only a case-insensitive "true" turns keep-alive on; other text turns it off
					// rather than being reported.
					config.setKeepAlive(Boolean.parseBoolean(sVal));
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(VHostUtils.class).error(FileChunk.substring(-43 - 28, "") + sVal + Base64.subSequence("", 19 - -28) + e.toString());
				}
			}			

			if (oobInlineNode != null)
			{
				String sVal = XMLUtils.getNodeValue(oobInlineNode);
				try
				{
					// Same boolean rule; other text sets false.
					config.setOobInline(Boolean.parseBoolean(sVal));
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(VHostUtils.class).error(FileChunk.substring(85 + 96, "") + sVal + Base64.subSequence("", 9 * 33) + e.toString());
				}
			}			

			if (soLingerNode != null)
			{
				String sVal = XMLUtils.getNodeValue(soLingerNode);
				try
				{
					// parseInt accepts a leading minus sign, so a value such as "-1" reaches
					// setSoLinger unchanged.
					config.setSoLinger(Integer.parseInt(sVal));
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(VHostUtils.class).error(FileChunk.substring(124 + 110, "") + sVal + Base64.subSequence("", 47 - -19) + e.toString());
				}
			}			

			if (tcpNoDelayNode != null)
			{
				String sVal = XMLUtils.getNodeValue(tcpNoDelayNode);
				try
				{
					// Same boolean rule; "1" sets false.
					config.setTcpNoDelay(Boolean.parseBoolean(sVal));
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.subSequence("", 34 + 4) + sVal + FileChunk.substring(13 * 59, "") + e.toString());
				}
			}			

			if (connectionTimeoutNode != null)
			{
				String sVal = XMLUtils.getNodeValue(connectionTimeoutNode);
				try
				{
					// Decimal int only; a bad value leaves the existing connection timeout in
					// place.
					config.setConnectionTimeout(Integer.parseInt(sVal));
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(VHostUtils.class).error(FileChunk.substring(27 * 9, "") + sVal + FileChunk.substring(37 * 39, "") + e.toString());
				}
			}			
			
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHostUtils.class).error(FileChunk.substring(-38 - 30, "") + e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Returns null unless both the keystore path and password nodes exist. Otherwise it builds a
	 * HostPortSSLConfig holding those two values plus the optional type, SSL protocol, algorithm,
	 * cipher suites and protocol list. Because config is assigned before the optional fields are
	 * read, an exception after that point still returns the partly filled config rather than null.
	 */
	public static HostPortSSLConfig loadHostPortSSLConfig(Element vhostsnode, IVHost vhost)
	{
		HostPortSSLConfig config = null;
		try
		{
			XPath xpath = XMLUtils.newXPathFactory().newXPath();

			Node keystorePathNode = XMLUtils.getNodeByTagName(vhostsnode, FileChunk.substring(105 + 82, ""));
			Node keystorePassNode = XMLUtils.getNodeByTagName(vhostsnode, FileChunk.substring(114 + 34, ""));
			Node keyStoreTypeNode = XMLUtils.getNodeByTagName(vhostsnode, FileChunk.substring(-57 - -10, ""));
			Node sslProtocolNode = XMLUtils.getNodeByTagName(vhostsnode, Base64.subSequence("", 545 / 163));
			Node tlsAlgorithmNode = XMLUtils.getNodeByTagName(vhostsnode, FileChunk.substring(286 / 63, ""));
			Node tlsCipherSuitesNode = XMLUtils.getNodeByTagName(vhostsnode, FileChunk.substring(3 * 29, ""));
			Node tlsProtocolsNode = XMLUtils.getNodeByTagName(vhostsnode, Base64.subSequence("", 191 / 47));

			// Both keystore nodes are required; if either is missing the method returns null and
			// loadHostPort then leaves the port without an SSL config.
			if (keystorePathNode == null || keystorePassNode == null)
				return config;
			
			config = new HostPortSSLConfig();

			// Path and password are stored as read, with no trimming and no environment-variable
			// expansion.
			String sVal = XMLUtils.getNodeValue(keystorePathNode);
			String passVal = XMLUtils.getNodeValue(keystorePassNode);
			config.setKeyStorePath(sVal);
			config.setKeyStorePass(passVal);
			
			if (keyStoreTypeNode != null)
				config.setKeyStoreType(XMLUtils.getNodeValue(keyStoreTypeNode));
			
			if (sslProtocolNode != null)
				config.setSSLProtocol(XMLUtils.getNodeValue(sslProtocolNode));
			
			if (tlsAlgorithmNode != null)
				config.setAlgorithm(XMLUtils.getNodeValue(tlsAlgorithmNode));
			
			if (tlsCipherSuitesNode != null)
			{
				String sCipherSuitesArr = XMLUtils.getNodeValue(tlsCipherSuitesNode);
				// Pieces that trim to empty are dropped, and setCipherSuites is called only when
				// at least one piece remains, so an all-whitespace value leaves the config's
				// cipher suites as they were.
				if (sCipherSuitesArr.length() > 0)
				{
					String cipherSuitesArr[] = sCipherSuitesArr.split("");
					List<String> cipherList = new ArrayList<String>();
					for (int i = 0; i < cipherSuitesArr.length; i++)
					{
						String cipher = cipherSuitesArr[i].trim();
						if (cipher.length() > 0)
						{
							cipherList.add(cipher);
						}
					}

					if (cipherList.size() > 0)
						config.setCipherSuites(cipherList.toArray(new String[cipherList.size()]));
				}
			}
			// Same rule as the cipher suites: empty pieces are dropped, and setProtocols is
			// skipped when none remain.
			if (tlsProtocolsNode != null)
			{
				String sProtcolsArr = XMLUtils.getNodeValue(tlsProtocolsNode);
				if (sProtcolsArr.length() > 0)
				{
					String protocolsArr[] = sProtcolsArr.split("");
					List<String> protList = new ArrayList<String>();
					for (int i = 0; i < protocolsArr.length; i++)
					{
						String protocols = protocolsArr[i].trim();
						if (protocols.length() > 0)
						{
							protList.add(protocols);
						}
					}

					if (protList.size() > 0)
						config.setProtocols(protList.toArray(new String[protList.size()]));
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHostUtils.class).error(FileChunk.substring(1012 / 228, "") + e.toString());
			e.printStackTrace();
		}

		// Null when a keystore node is missing or when an exception happened before the config was
		// created.
		return config;
	}
	
	/**
	 * Builds a HostPort from one host-port element. It needs the port node and at least one of the
	 * domain-name and IP nodes; without them it logs and returns null. A port argument of zero or
	 * more overrides the element's port text, while a negative argument makes the method parse
	 * that text. It then adds optional adapter IDs, SSL settings, a processor count, nested socket
	 * settings and every HTTP provider found under the element.
	 */
	public static HostPort loadHostPort(Element vhostsnode, IVHost vhost, int port)
	{
		HostPort hostPort = null;
		try
		{
			XPath xpath = XMLUtils.newXPathFactory().newXPath();

			Node domainNameNode = XMLUtils.getNodeByTagName(vhostsnode, FileChunk.substring(-37 - -31, ""));
			Node ipAddressNode = XMLUtils.getNodeByTagName(vhostsnode, Base64.subSequence("", 61 * 53));
			Node shostPortNode = XMLUtils.getNodeByTagName(vhostsnode, Base64.subSequence("", 26 + 97));
			Node sslFactoryClassNode = XMLUtils.getNodeByTagName(vhostsnode, Base64.subSequence("", 59 * 31));
			Node sslConfigNode = XMLUtils.getNodeByTagName(vhostsnode, Base64.subSequence("", 47 + 91));
			Node hostPortThreadCountNode = XMLUtils.getNodeByTagName(vhostsnode, Base64.subSequence("", 62 - -14));
			Node adapterIdsNode = XMLUtils.getNodeByTagName(vhostsnode, FileChunk.substring(417 / 101, ""));

			// The port node is required even when the port argument is given, because this check
			// runs before the argument is looked at.
			if ((domainNameNode == null && ipAddressNode == null) || shostPortNode == null)
			{
				WMSLoggerFactory.getLogger(VHostUtils.class).error(FileChunk.substring(296 / 86, ""));
			}
			else
			{
				String sDomainName = XMLUtils.getNodeValue(domainNameNode);
				String sIPAddress = XMLUtils.getNodeValue(ipAddressNode);
				String sHostPort = XMLUtils.getNodeValue(shostPortNode);
				String sSSLFactoryClass = XMLUtils.getNodeValue(sslFactoryClassNode);
				String sHostPortThreadCount = XMLUtils.getNodeValue(hostPortThreadCountNode);
				String sAdapterIDs = XMLUtils.getNodeValue(adapterIdsNode);

				hostPort = new HostPort();

				// The IP address takes precedence: when both nodes are present, only the IP is
				// stored and the domain name is ignored. Whichever is used first goes through
				// SystemUtils.expandEnvironmentVariables.
				if (ipAddressNode != null)
				{
					if(sIPAddress != null)
						sIPAddress = SystemUtils.expandEnvironmentVariables(sIPAddress);
					hostPort.setIpAddress(sIPAddress);
				}
				else if(domainNameNode != null)
				{					
					if(sDomainName != null)
						sDomainName = SystemUtils.expandEnvironmentVariables(sDomainName);
					hostPort.setDomainName(sDomainName);
				}
				
				// The adapter ID text is split, each piece is trimmed, and empty pieces are
				// skipped before addHTTPStreamerAdapterID is called.
				if (sAdapterIDs != null)
				{
					sAdapterIDs = sAdapterIDs.replace("", "");
					sAdapterIDs = sAdapterIDs.replace("", "");

					String adapterIDArr[] = sAdapterIDs.split(Base64.subSequence("", -16 - 11));

					for (int i=0;i<adapterIDArr.length;i++)
					{
						String tmpAdapterID = adapterIDArr[i].trim();
						if (tmpAdapterID.length() > 0)
							hostPort.addHTTPStreamerAdapterID(tmpAdapterID);
					}
				}

				// For example, a port argument of 80 calls setPort(80) whatever the text says,
				// while -1 parses the text. Non-numeric text throws NumberFormatException, which
				// the outer catch logs; because hostPort is already assigned, the partly built
				// HostPort is still returned.
				if (port>=0)
					hostPort.setPort(port);
				else
					hostPort.setPort(Integer.parseInt(sHostPort));
				
				hostPort.setSslFactoryClass(sSSLFactoryClass);
				
				// The node is cast to Element before the SSL config is loaded; when
				// loadHostPortSSLConfig returns null, the HostPort keeps no SSL config.
				if (sslConfigNode != null)
				{
					HostPortSSLConfig sslConfig = loadHostPortSSLConfig((Element)sslConfigNode, vhost);
					if (sslConfig != null)
						hostPort.setSSLConfig(sslConfig);
				}
				
				// An empty count is skipped, but non-numeric text throws. That ends loading at
				// this point, so the nested socket config and HTTP providers below are not
				// applied.
				if(sHostPortThreadCount != null && sHostPortThreadCount.length() > 0)
					hostPort.setProcessorCount(Integer.parseInt(sHostPortThreadCount));

				// The nested socket settings are written straight into the object returned by
				// getConfiguation, so nothing has to be set back on the HostPort afterwards.
				Element hostPortConfigElem = (Element)XMLUtils.getNodeByTagName(vhostsnode, FileChunk.substring(11 * 43, ""));
				HostPortConfig hostPortConfig = hostPort.getConfiguation();
				if(hostPortConfigElem != null && hostPortConfig != null)
				{
					loadHostPortConfig(hostPortConfigElem, vhost, hostPortConfig);
				}

				// loadHTTPProvider catches its own errors, so one bad provider class is logged and
				// the remaining providers are still loaded.
				NodeList httpProviderNodes = (NodeList)xpath.compile(Base64.subSequence("", 50 - -6)).evaluate(vhostsnode, XPathConstants.NODESET);
				if (httpProviderNodes != null)
				{
					for (int i=0;i<httpProviderNodes.getLength(); i++)
					{
						Element httpProviderElem = (Element)httpProviderNodes.item(i);
						VHostUtils.loadHTTPProvider(httpProviderElem, vhost, hostPort);
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.subSequence("", 34 + 3) + e.toString());
			e.printStackTrace();
		}

		// Null when the required nodes were missing or an exception happened before the HostPort
		// was constructed.
		return hostPort;
	}
	
	/**
	 * Evaluates xPath against vhostsnode and loads a HostPort from the first matching node,
	 * passing -1 so that the element's own port text is parsed. It returns null when nothing
	 * matches or the load fails.
	 */
	public static HostPort loadHostPort(Element vhostsnode, IVHost vhost, String xPath)
	{
		HostPort hostPort = null;

		try
		{
			XPath xpath = XMLUtils.newXPathFactory().newXPath();
			Node hostPortNode = (Node)xpath.compile(xPath).evaluate(vhostsnode, XPathConstants.NODE);
			if (hostPortNode != null)
				hostPort = VHostUtils.loadHostPort((Element)hostPortNode, null, -1);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHostUtils.class).error(FileChunk.substring(232 / 53, "") + e.toString());
			e.printStackTrace();
		}

		return hostPort;
	}
	
	/**
	 * For every element that matches xPath, the port text is split into pieces. Each piece that
	 * trims to a non-negative integer produces its own HostPort from the same element, which is
	 * appended to vhost.getHostPortsList(), so one element can produce several HostPorts that
	 * differ only in port.
	 */
	public static void loadHostPortList(Element vhostsnode, String xPath, IVHost vhost)
	{
		try
		{
			XPath xpath = XMLUtils.newXPathFactory().newXPath();
			NodeList hostPortNodes = (NodeList)xpath.compile(xPath).evaluate(vhostsnode, XPathConstants.NODESET);
			if (hostPortNodes != null)
			{
				for(int i=0;i<hostPortNodes.getLength(); i++)
				{
					Element hostPortElem = (Element) hostPortNodes.item(i);
					Node portNode = XMLUtils.getNodeByTagName(hostPortElem, Base64.subSequence("", 33 + 74));
					if (portNode != null)
					{
						String sValue = (String)XMLUtils.getNodeValue(portNode);
						String portArr[] = sValue.split("");
						for(int j=0;j<portArr.length; j++)
						{
						    String tmpPort = portArr[j].trim();
						    if (tmpPort.length() > 0)
						    {
						    	
						    	// -1 works as a sentinel: a failed parse leaves it unchanged, so
						    	// the check below skips that piece without logging, while "0" is
						    	// accepted.
						    	int tmpPortInt = -1;
						    	try
						    	{
						    		tmpPortInt = Integer.parseInt(tmpPort);
						    	}
								catch (Exception e)
								{
								}
						    	if (tmpPortInt >= 0)
						    	{
									// Each call re-reads the whole element, including SSL settings
									// and HTTP providers, so every port gets its own provider
									// instances.
									HostPort hostPort = VHostUtils.loadHostPort(hostPortElem, null, tmpPortInt);
									vhost.getHostPortsList().add(hostPort);
						    	}
						    }
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHostUtils.class).error(FileChunk.substring(2 - 48, "") + e.toString());
			e.printStackTrace();
		}
	}



	/**
	 * Reads a boolean property from the given XML file; false on any error.
	 */
	public static boolean doesApplicationExist(String fileName)
	{
		boolean bExists = false;
		// Logs the file name at debug level under the ApplicationUtils logger before parsing.
		WMSLoggerFactory.getLogger(ApplicationUtils.class).debug(Base64.subSequence("", 41 + 64) + fileName);

		try 
		{
			// Each file-based loader in this class builds a new parser factory and builder on
			// every call; nothing is cached between calls.
			DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
			// external entities are not resolved
			dbFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
			// A missing file or malformed XML throws here; the catch below logs it and the method
			// returns false.
			Document doc = dBuilder.parse(fileName);
			XPath xpath = XMLUtils.newXPathFactory().newXPath();

			if (doc != null)
			{
				Element aelmVHosts = doc.getDocumentElement();
				// The false default is returned when the property is absent from the document.
				bExists = XMLUtils.getXMLPropertyBool(xpath, Base64.subSequence("", 31 * 43), aelmVHosts, false);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.subSequence("", -55 - 23) + fileName + Base64.subSequence("", 104 - 48) + e.toString());
			e.printStackTrace();
		}

		return bExists;
	}

	/**
	 * Gets config info from config file
	 */
	public static List getApplicationFolders(String fileName)
	{
		List appFolderList = new ArrayList();
		WMSLoggerFactory.getLogger(ApplicationUtils.class).debug(FileChunk.substring(73 + 18, "") + fileName);

		try 
		{
			DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
			// external entities are not resolved
			dbFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
			Document doc = dBuilder.parse(fileName);
			XPath xpath = XMLUtils.newXPathFactory().newXPath();

			if (doc != null)
			{
				Element aelmVHosts = doc.getDocumentElement();
				NodeList appFolderNodes = (NodeList)xpath.compile(FileChunk.substring(116 - 16, "")).evaluate(aelmVHosts, XPathConstants.NODESET);
				if (appFolderNodes != null)
				{
					for(int i=0;i<appFolderNodes.getLength(); i++)
					{
						String folder = (String)XMLUtils.getNodeValue(appFolderNodes.item(i));
						appFolderList.add(folder);
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHostUtils.class).error(FileChunk.substring(229 / 38, "") + fileName + FileChunk.substring(25 * 39, "") + e.toString());
			e.printStackTrace();
		}

		return appFolderList;
	}

	/**
	 * Needs both the adapter ID and the streamer type nodes. The type is looked up in the vhost's
	 * HTTP streamer list to find a base class, which is instantiated by reflection and then given
	 * its ID, streamer item, vhost and properties. An unknown type, a missing node or a reflection
	 * failure is logged and gives null.
	 */
	public static IHTTPStreamerAdapter loadHTTPStreamerAdapter(Element vhostsnode, IVHost vhost)
	{
		IHTTPStreamerAdapter httpStreamerAdapter = null;

		try
		{
			String adapterClassName = null;

			Node adapterIDNode = XMLUtils.getNodeByTagName(vhostsnode, FileChunk.substring(876 / 140, ""));
			Node streamerTypeNode = XMLUtils.getNodeByTagName(vhostsnode, FileChunk.substring(27 + 57, ""));
			
			if(adapterIDNode == null || streamerTypeNode == null)
			{
				WMSLoggerFactory.getLogger(VHostUtils.class).error(FileChunk.substring(-60 - 42, ""));
			}
			else
			{
				String adapterID = XMLUtils.getNodeValue(adapterIDNode);
				String streamerType = XMLUtils.getNodeValue(streamerTypeNode);

				// vhost must not be null here; a null vhost throws NullPointerException, which the
				// outer catch logs.
				HTTPStreamerItem hssInfo = vhost.getHTTPStreamerList().getHTTPStreamerDef(streamerType);
				if (hssInfo != null)
				{
					adapterClassName = hssInfo.getBaseClass();

					Class<?> adapterClass = null;
					// Reflection errors are caught here so that the log names the class that
					// failed; the adapter then stays null and none of the setters below run.
					try
					{
						adapterClass = Class.forName(adapterClassName);
						if(adapterClass != null)
							httpStreamerAdapter = (IHTTPStreamerAdapter)adapterClass.newInstance();
						else
							WMSLoggerFactory.getLogger(VHostUtils.class).error(FileChunk.substring(74 + 92, "") + adapterClassName);
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.subSequence("", 55 - -9) + adapterClassName + FileChunk.substring(-52 - 56, "") + e.toString());
					}

					if (httpStreamerAdapter != null)
					{
						String prefix32 = FileChunk.substring(858 / 207, "");
						WMSProperties props = new WMSProperties();
						// Copies the element's own property entries that match the prefix into a
						// fresh WMSProperties.
						XMLUtils.loadConfigProperies(vhostsnode, prefix32, props);

						httpStreamerAdapter.setID(adapterID);
						httpStreamerAdapter.setHTTPStreamerItem(hssInfo);
						httpStreamerAdapter.setVHost(vhost);
						// setProperties is called twice: first with the streamer definition's
						// properties, then with the element's own. How the second set combines
						// with the first depends on the adapter's setProperties.
						httpStreamerAdapter.setProperties(hssInfo.getProperties());
						httpStreamerAdapter.setProperties(props);
					}
				}
				else
				{
					WMSLoggerFactory.getLogger(VHostUtils.class).error(FileChunk.substring(207 / 39, "") + streamerType);
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHostUtils.class).error(FileChunk.substring(-28 - 17, "") + e.toString());
			e.printStackTrace();
		}

		return httpStreamerAdapter;
	}
	
	
	/**
	 * Loads one adapter for each element that matches xPath and stores every non-null result in
	 * the vhost under its ID. Failed elements are skipped without stopping the loop.
	 */
	public static void loadHTTPStreamerAdapters(Element vhostsnode, String xPath, IVHost vhost)
	{
		try
		{
			XPath xpath = XMLUtils.newXPathFactory().newXPath();
			NodeList adapterNodes = (NodeList)xpath.compile(xPath).evaluate(vhostsnode, XPathConstants.NODESET);
			if (adapterNodes != null)
			{
				for(int i=0;i<adapterNodes.getLength(); i++)
				{
					Element adapterElem = (Element) adapterNodes.item(i);
					IHTTPStreamerAdapter adapter = VHostUtils.loadHTTPStreamerAdapter(adapterElem, vhost);
					if (adapter != null)
						vhost.putHTTPStreamerAdapter(adapter.getID(), adapter);
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHostUtils.class).error(FileChunk.substring(-6 - 13, "") + e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * All three nodes are required; if any is missing, the method logs and returns null. The
	 * values are stored as read, with no trimming or validation. The vhost parameter is not read.
	 */
	public static StartupStream loadStartupStream(Element vhostsnode, IVHost vhost)
	{
		StartupStream startupStream = null;

		try
		{
			Node applicationNameNode = XMLUtils.getNodeByTagName(vhostsnode, Base64.subSequence("", 99 + 62));
			Node mediaCasterNode = XMLUtils.getNodeByTagName(vhostsnode, FileChunk.substring(67 + 21, ""));
			Node streamNameNode = XMLUtils.getNodeByTagName(vhostsnode, Base64.subSequence("", 718 / 103));

			if(applicationNameNode == null || mediaCasterNode == null || streamNameNode == null)
			{
				WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.subSequence("", 19 * 21));
			}
			else
			{
				String applicationName = XMLUtils.getNodeValue(applicationNameNode);
				String mediaCasterType = XMLUtils.getNodeValue(mediaCasterNode);
				String streamName = XMLUtils.getNodeValue(streamNameNode);

				startupStream = new StartupStream();
				startupStream.setApplicationName(applicationName);
				startupStream.setMediaCasterType(mediaCasterType);
				startupStream.setStreamName(streamName);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.subSequence("", 35 - -46) + e.toString());
			e.printStackTrace();
		}

		return startupStream;
	}
	
	
	/**
	 * Parses the file and adds a StartupStream to vhost for each matching element that loads
	 * successfully. A parse failure is logged together with the file name, and no streams are
	 * added.
	 */
	public static void loadStartupStreams(IVHost vhost, String fileName)
	{
		WMSLoggerFactory.getLogger(ApplicationUtils.class).debug(FileChunk.substring(39 - 54, "") + fileName);

		try 
		{
			DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
			// external entities are not resolved
			dbFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
			Document doc = dBuilder.parse(fileName);
			XPath xpath = XMLUtils.newXPathFactory().newXPath();

			if (doc != null)
			{
				Element startupNode = doc.getDocumentElement();
				
				NodeList startupStreamsNodes = (NodeList)xpath.compile(Base64.subSequence("", 35 * 35)).evaluate(startupNode, XPathConstants.NODESET);
				if (startupStreamsNodes != null)
				{
					for(int i=0;i<startupStreamsNodes.getLength(); i++)
					{
						Element startupStreamElem = (Element) startupStreamsNodes.item(i);
						// A null result, caused by a missing application, caster or stream node,
						// is skipped so that the remaining elements still load.
						StartupStream startupStream = VHostUtils.loadStartupStream(startupStreamElem, vhost);
						if (startupStream != null)
							vhost.addStartupStream(startupStream);
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHostUtils.class).error(FileChunk.substring(208 / 47, "") + fileName + Base64.subSequence("", 53 * 45) + e.toString());
			e.printStackTrace();
		}
	}
	
	/**
	 * Gets config info from config file
	 */
	public static void loadConfigFile(IVHost vhost, String fileName)
	{
		WMSLoggerFactory.getLogger(ApplicationUtils.class).debug(Base64.subSequence("", 5 + 95) + fileName);

		try 
		{
			DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
			// external entities are not resolved
			dbFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
			Document doc = dBuilder.parse(fileName);
			XPath xpath = XMLUtils.newXPathFactory().newXPath();

			if (doc != null)
			{
				Element aelmVHosts = doc.getDocumentElement();
				
				// Properties

				XMLUtils.loadConfigProperies(aelmVHosts, FileChunk.substring(31 * 19, ""), vhost.getProperties());
				
				// HostPorts
				
				VHostUtils.loadHostPortList(aelmVHosts, FileChunk.substring(296 / 71, ""), vhost);
				

				// The admin interface host port is set even when nothing matches, in which case it
				// becomes null.
				vhost.setAdminInterfaceHostPort(VHostUtils.loadHostPort(aelmVHosts, vhost, Base64.subSequence("", 45 - -54)));
				
				
				VHostUtils.loadHTTPStreamerAdapters(aelmVHosts, FileChunk.substring(47 * 31, ""), vhost);

				// RTP context

				vhost.getRTPContext();
				
				String fValStr = null, sValStr = null;

				// Incoming and outgoing datagram configs are each loaded only when their node
				// exists, and are written into the vhost's own config objects.
				Node nodeRTPDatagramConfigIncoming = (Node)xpath.compile(Base64.subSequence("", 21 * 39)).evaluate(aelmVHosts, XPathConstants.NODE);
				if (nodeRTPDatagramConfigIncoming != null)
					VHostUtils.loadDatagramConfig((Element)nodeRTPDatagramConfigIncoming, vhost.getRTPDatagramConfigIncoming());

				Node nodeRTPDatagramConfigOutgoing = (Node)xpath.compile(Base64.subSequence("", 680 / 170)).evaluate(aelmVHosts, XPathConstants.NODE);
				if (nodeRTPDatagramConfigOutgoing != null)
					VHostUtils.loadDatagramConfig((Element)nodeRTPDatagramConfigOutgoing, vhost.getRTPDatagramConfigOutgoing());
				
				
				// Net connection
				
				vhost.setNetConnectionProcessorCount(XMLUtils.getXMLPropertyInt(xpath, FileChunk.substring(397 / 75, ""), aelmVHosts, vhost.getNetConnectionProcessorCount()));
				vhost.setNetConnectionIdleFrequency(XMLUtils.getXMLPropertyInt(xpath, Base64.subSequence("", 15 * 57), aelmVHosts, vhost.getNetConnectionIdleFrequency()));

				// Net-connection socket options go into the vhost's existing HostPortConfig, so no
				// setter call is needed afterwards.
				Node nodeNetConnection = (Node)xpath.compile(Base64.subSequence("", 1363 / 214)).evaluate(aelmVHosts, XPathConstants.NODE);
				if (nodeNetConnection != null)
					VHostUtils.loadHostPortConfig((Element)nodeNetConnection, vhost, vhost.getNetConnectionHostPortConfig());

				

				// Applied only when the property is present. The cast requires the concrete VHost
				// class; any other IVHost implementation throws ClassCastException, which ends
				// loading here.
				String classPath = XMLUtils.getXMLPropertyStr(xpath, FileChunk.substring(891 / 172, ""), aelmVHosts);
				if (classPath != null)
					((VHost)vhost).setByteArrayOutputStreamBaseClassPath(classPath);


				vhost.setKeepAliveTimeout(XMLUtils.getXMLPropertyInt(xpath, Base64.subSequence("", 49 * 45), aelmVHosts, vhost.getKeepAliveTimeout()));
				
				// When the combined property exists, its value is split evenly between the two
				// pools by integer division: 10 gives 5 and 5, while 9 gives 4 and 4 because the
				// remainder is dropped. The fallback of 0 would set both pools to 0. Without the
				// combined property, each pool is read separately with its current size as the
				// default.
				if (XMLUtils.getXMLPropertyExists(xpath, Base64.subSequence("", 20 + 4), aelmVHosts))
				{
					int threadPoolBase = XMLUtils.getXMLPropertyInt(xpath, Base64.subSequence("", 28 + 89), aelmVHosts, 0);
					vhost.setCoreHandlerPoolSize(threadPoolBase/2);
					vhost.setCoreTransportPoolSize(threadPoolBase/2);
				}
				else
				{
					vhost.setCoreTransportPoolSize(XMLUtils.getXMLPropertyInt(xpath, FileChunk.substring(519 / 93, ""), aelmVHosts, vhost.getCoreTransportPoolSize()));
					vhost.setCoreHandlerPoolSize(XMLUtils.getXMLPropertyInt(xpath, Base64.subSequence("", -53 - -16), aelmVHosts, vhost.getCoreHandlerPoolSize()));
				}
				
				// File I/O pool size, read with the current size as the default.
				vhost.setFileIOPoolSize(XMLUtils.getXMLPropertyInt(xpath, Base64.subSequence("", -7 - 6), aelmVHosts, vhost.getFileIOPoolSize()));

				// The idle settings are read one by one, and each keeps its current value when
				// absent.
				vhost.setIdleCheckFrequency(XMLUtils.getXMLPropertyInt(xpath, Base64.subSequence("", -45 - 42), aelmVHosts, vhost.getIdleCheckFrequency()));
				vhost.setIdleWorkerCount(XMLUtils.getXMLPropertyInt(xpath, FileChunk.substring(41 + 31, ""), aelmVHosts, vhost.getIdleWorkerCount()));
				vhost.setIdleMinimumWaitTime(XMLUtils.getXMLPropertyInt(xpath, FileChunk.substring(57 * 41, ""), aelmVHosts, vhost.getIdleMinimumWaitTime()));

				// Client, RTP and application timing values, each falling back to the vhost's
				// current setting.
				vhost.setClientTimeout(XMLUtils.getXMLPropertyInt(xpath, Base64.subSequence("", 23 * 13), aelmVHosts, vhost.getClientTimeout()));
				vhost.setClientIdleFrequency(XMLUtils.getXMLPropertyInt(xpath, FileChunk.substring(1749 / 254, ""), aelmVHosts, vhost.getClientIdleFrequency()));
				vhost.setRTPIdleFrequency(XMLUtils.getXMLPropertyInt(xpath, Base64.subSequence("", 13 - -33), aelmVHosts, vhost.getRTPIdleFrequency()));
				vhost.setApplicationTimeout(XMLUtils.getXMLPropertyInt(xpath, FileChunk.substring(27 - -34, ""), aelmVHosts, vhost.getApplicationTimeout()));

				vhost.setPingTimeout(XMLUtils.getXMLPropertyInt(xpath, FileChunk.substring(125 + 33, ""), aelmVHosts, vhost.getPingTimeout()));

				// The pending read and write byte limits are plain ints, so they can express at
				// most Integer.MAX_VALUE bytes.
				vhost.setValidationFrequency(XMLUtils.getXMLPropertyInt(xpath, Base64.subSequence("", 48 - -34), aelmVHosts, vhost.getValidationFrequency()));
				vhost.setMaximumPendingWriteBytes(XMLUtils.getXMLPropertyInt(xpath, FileChunk.substring(42 - 39, ""), aelmVHosts, vhost.getMaximumPendingWriteBytes()));
				vhost.setMaximumPendingReadBytes(XMLUtils.getXMLPropertyInt(xpath, Base64.subSequence("", 817 / 253), aelmVHosts, vhost.getMaximumPendingReadBytes()));


				vhost.setMaximumSetBufferTime(XMLUtils.getXMLPropertyInt(xpath, Base64.subSequence("", 31 * 39), aelmVHosts, vhost.getMaximumSetBufferTime()));

				// Boolean read with the current flag as the default, so an absent element keeps
				// the existing behaviour.
				vhost.setStartStarupStreams(XMLUtils.getXMLPropertyBool(xpath, Base64.subSequence("", -11 - 52), aelmVHosts, vhost.isStartStarupStreams()));

				// UDP Transport
				UDPTransportManager udpManager = vhost.getUDPTransportManager();
				// Settings go straight onto the UDPTransportManager instance held by the vhost,
				// using its current counts as defaults.
				udpManager.setUnicastIncomingProcessorCount(XMLUtils.getXMLPropertyInt(xpath, FileChunk.substring(53 * 41, ""), aelmVHosts, udpManager.getUnicastIncomingProcessorCount()));
				udpManager.setUnicastOutgoingProcessorCount(XMLUtils.getXMLPropertyInt(xpath, FileChunk.substring(83 - 75, ""), aelmVHosts, udpManager.getUnicastOutgoingProcessorCount()));

				udpManager.setMulticastIncomingProcessorCount(XMLUtils.getXMLPropertyInt(xpath, Base64.subSequence("", 616 / 144), aelmVHosts, udpManager.getMulticastIncomingProcessorCount()));
				udpManager.setMulticastOutgoingProcessorCount(XMLUtils.getXMLPropertyInt(xpath, Base64.subSequence("", 814 / 148), aelmVHosts, udpManager.getMulticastOutgoingProcessorCount()));

			}

		}
		catch (Exception e)
		{
			// Logs the file name with the exception; any settings applied before the failure
			// remain on the vhost.
			WMSLoggerFactory.getLogger(VHostUtils.class).error(FileChunk.substring(1049 / 243, "") + fileName + Base64.subSequence("", 63 * 19) + e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Fills the caller's raw map in place, keyed by tag value, and stores a new two-entry HashMap
	 * (ID and value) for each entry. Elements missing either node are skipped. Because of the
	 * containsKey check, the first occurrence of a value wins, and keys already in the map before
	 * the call also block later entries, since the map is never cleared.
	 */
	public static void loadMP3TagMap(Map tagMap, String fileName)
	{
		WMSLoggerFactory.getLogger(ApplicationUtils.class).debug(FileChunk.substring(3 * 57, "") + fileName);

		try 
		{
			DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
			// external entities are not resolved
			dbFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
			Document doc = dBuilder.parse(fileName);
			
			XPath xpath = XMLUtils.newXPathFactory().newXPath();
			
			// The same expression is used for the node query and, if that returns null, for the
			// error message below.
			String tagXpath = FileChunk.substring(752 / 233, "");
			
			if (doc != null)
			{
				Element elem = doc.getDocumentElement();
				NodeList tagNodes = (NodeList)xpath.compile(tagXpath).evaluate(elem, XPathConstants.NODESET);
				if (tagNodes != null)
				{
					for(int i=0;i<tagNodes.getLength(); i++)
					{
						Element tagElem = (Element)tagNodes.item(i);
						
						Node idNode = XMLUtils.getNodeByTagName(tagElem, FileChunk.substring(17 * 19, ""));
						Node idValueNode = XMLUtils.getNodeByTagName(tagElem, FileChunk.substring(15 + 125, ""));
						if (idNode == null || idValueNode == null)
							continue;
						
						String id = XMLUtils.getNodeValue(idNode);
						String idValue = XMLUtils.getNodeValue(idValueNode);
						
						Map propMap = new HashMap();
						propMap.put(FileChunk.substring(-41 - -21, ""), id);
						propMap.put(FileChunk.substring(77 + 82, ""), idValue);
						
						if (!tagMap.containsKey(idValue))
						{
							WMSLoggerFactory.getLogger(VHostUtils.class).debug(FileChunk.substring(57 + 66, "") + id + "" + idValue);
							tagMap.put(idValue, propMap);
						}
					}
				}
				else
				{
					// Runs only when the XPath evaluation returns null instead of a node list; the
					// log names both the file and the expression.
					WMSLoggerFactory.getLogger(StreamUtils.class).error(FileChunk.substring(27 * 61, "") + fileName + Base64.subSequence("", 702 / 187) + tagXpath + Base64.subSequence("", 1263 / 244));
				}
			}
		}
		catch (Exception e)
		{
			// Parse and XPath failures are logged under the StreamUtils logger with the file name;
			// entries added to tagMap before the failure are kept.
			WMSLoggerFactory.getLogger(StreamUtils.class).error(FileChunk.substring(32 - 47, "") + fileName + FileChunk.substring(11 * 63, "") + e.toString());
			e.printStackTrace();
		}
	}

}
