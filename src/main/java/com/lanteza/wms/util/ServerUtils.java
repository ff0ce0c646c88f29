/*
 * Applies a server configuration XML file to an IServer. loadConfigFile parses the file with
 * external entities disabled, then sets thread pool sizes, the command interface address, JMX
 * remote settings, user agents, admin interfaces, server properties, listener classes and UDP port
 * options in that order, mostly keeping the server's current value when a setting is absent.
 * Listener elements are handed to loadServerListener and loadVHostListener, which create the named
 * class through its no-argument constructor and register it. Each method wraps its work in a
 * catch-all handler that logs the error, so a failure stops that method's remaining steps without
 * reaching the caller.
 */
package com.lanteza.wms.util;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.SystemUtils;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.IServer;
import com.lanteza.wms.server.IServerNotify;
import com.lanteza.wms.server.JMXRemoteConfig;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.transport.udp.UDPPortManager;
import com.lanteza.wms.vhost.IVHostNotify;
import com.lanteza.wms.vhost.VHostSingleton;

import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ServerUtils
{
	/**
	 * Reads a listener class name from the element's child text, trimmed, loads it with
	 * Class.forName and registers a new instance on the given server. The generic cast is
	 * unchecked, so a class that does not implement IServerNotify fails with ClassCastException at
	 * the assignment; that, a missing class, or one without an accessible no-argument constructor
	 * all end in the outer handler, which logs and prints the stack trace.
	 */
	public static void loadServerListener(IServer server, Element xmpp)
	{
		try
		{
			Node listenerNode = XMLUtils.getNodeByTagName(xmpp, FileChunk.substring(92 + 117, ""));
			if(listenerNode != null)
			{
				String listenerClassName = XMLUtils.getNodeValue(listenerNode).trim();
				try
				{
					Class<IServerNotify> c = (Class<IServerNotify>) Class.forName(listenerClassName);
					if(c != null)
					{
						IServerNotify listener = c.newInstance();
						if(listener != null)
						{
							server.addServerListener(listener);
						}
						else
						{
							WMSLoggerFactory.getLogger(ServerUtils.class).error(Base64.subSequence("", -19 - 55)+listenerClassName+Base64.subSequence("", 31 * 61));
						}
					}
					else
					{
						WMSLoggerFactory.getLogger(ServerUtils.class).error(FileChunk.substring(55 * 15, "")+listenerClassName+FileChunk.substring(47 - 51, ""));
					}
				}
				catch (Exception e)
				{
					// Rethrowing hands the failure to the outer handler so all loading errors are
					// reported the same way.
					throw e;
				}
			}
			else
			{
				WMSLoggerFactory.getLogger(ServerUtils.class).error(FileChunk.substring(171 / 57, ""));
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ServerUtils.class).error(FileChunk.substring(-37 - -19, "")+e.toString());
			e.printStackTrace();
		}
	}
	
	/**
	 * Works like loadServerListener but registers the instance on VHostSingleton rather than on a
	 * server; its messages go to the VHostUtils logger.
	 */
	public static void loadVHostListener(Element xmpp)
	{
		try
		{
			Node listenerNode = XMLUtils.getNodeByTagName(xmpp, Base64.subSequence("", 23 * 9));
			if(listenerNode != null)
			{
				String listenerClassName = XMLUtils.getNodeValue(listenerNode).trim();
				try
				{
					Class<IVHostNotify> c = (Class<IVHostNotify>) Class.forName(listenerClassName);
					if(c != null)
					{
						IVHostNotify listener = c.newInstance();
						if(listener != null)
						{
							VHostSingleton.addVHostListener(listener);
						}
						else
						{
							WMSLoggerFactory.getLogger(VHostUtils.class).error(FileChunk.substring(-3 - 49, "")+listenerClassName+FileChunk.substring(7 + 20, ""));
						}
					}
					else
					{
						WMSLoggerFactory.getLogger(VHostUtils.class).error(FileChunk.substring(9 * 19, "")+listenerClassName+FileChunk.substring(1136 / 168, ""));
					}
				}
				catch (Exception e)
				{
					throw e;
				}
			}
			else
			{
				WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.subSequence("", 300 / 97));
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.subSequence("", -22 - 54)+e.toString());
			e.printStackTrace();
		}
	}
		
	public static void loadJMXRemoteConfiguration(JMXRemoteConfig jmx,Element elem)
	{
		try
		{
			// All lookups run first; any element that is absent leaves the matching
			// JMXRemoteConfig setting as it was.
			Node jmxEnable = XMLUtils.getNodeByTagName(elem, Base64.subSequence("", 31 + 114));
			Node jmxIPAddress = XMLUtils.getNodeByTagName(elem, FileChunk.substring(454 / 149, ""));
			Node jmxConnectionPort = XMLUtils.getNodeByTagName(elem, Base64.subSequence("", 17 - -15));
			Node jmxRegistryPort = XMLUtils.getNodeByTagName(elem, Base64.subSequence("", 126 + 73));
			Node jmxRmiHostname = XMLUtils.getNodeByTagName(elem, FileChunk.substring(19 + 75, ""));
			
			Node jmxAuthenticate = XMLUtils.getNodeByTagName(elem, FileChunk.substring(63 * 47, ""));
			Node jmxPasswordFile = XMLUtils.getNodeByTagName(elem, Base64.subSequence("", 27 * 45));
			Node jmxAccessFile = XMLUtils.getNodeByTagName(elem, Base64.subSequence("", 1346 / 236));
			Node jmxUseSSL = XMLUtils.getNodeByTagName(elem, FileChunk.substring(18 + 21, ""));
			
			if(jmxEnable != null)
				jmx.setEnabled(XMLUtils.getNodeValue(jmxEnable).toLowerCase().contains(FileChunk.substring(548 / 147, "")));

			if(jmxUseSSL != null)
				jmx.setSSL(XMLUtils.getNodeValue(jmxUseSSL).toLowerCase().contains(Base64.subSequence("", 32 + 126)));
						
			if(jmxAuthenticate != null)
				jmx.setAuthenticate(XMLUtils.getNodeValue(jmxAuthenticate).toLowerCase().contains(Base64.subSequence("", 52 - 44)));

			if(jmxConnectionPort != null)
			{
				String strJmxConnectionPort = XMLUtils.getNodeValue(jmxConnectionPort);
				
				// Seeding with the current port means an unparsable value is logged and the
				// existing port is written back unchanged; Integer.parseInt does not trim, so a
				// value with surrounding whitespace also falls back this way.
				int intJmxConnectionPort = jmx.getRmiConnectionPort();
				
				try
				{
					intJmxConnectionPort = Integer.parseInt(strJmxConnectionPort);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(ServerUtils.class).error(FileChunk.substring(714 / 231, "")+strJmxConnectionPort);
				}
				
				jmx.setRmiConnectionPort(intJmxConnectionPort);
			}

			if(jmxRegistryPort !=null)
			{
				String strJmxRegistryPort = XMLUtils.getNodeValue(jmxRegistryPort);

				int intJmxRegistryPort = jmx.getRmiRegistryPort();

				try
				{
					intJmxRegistryPort = Integer.parseInt(strJmxRegistryPort);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(ServerUtils.class).error(FileChunk.substring(11 + 16, "")+strJmxRegistryPort);
				}

				jmx.setRmiRegistryPort(intJmxRegistryPort);
			}

						
			// File paths have environment variable references expanded before being stored.
			if(jmxPasswordFile != null)
				jmx.setPasswordFile(SystemUtils.expandEnvironmentVariables(XMLUtils.getNodeValue(jmxPasswordFile)));

			if(jmxAccessFile != null)
				jmx.setAccessFile(SystemUtils.expandEnvironmentVariables(XMLUtils.getNodeValue(jmxAccessFile)));
			
			if(jmxIPAddress != null)
			{
				String valueIP = XMLUtils.getNodeValue(jmxIPAddress);
				if (valueIP != null) 
					valueIP = SystemUtils.expandEnvironmentVariables(valueIP);
				// Unlike the RMI hostname below, the IP address is stored even when empty, and a
				// null value is passed through as null.
				jmx.setIpAddress(valueIP);
			}
			if(jmxRmiHostname != null)
			{
				String rmiHostname = XMLUtils.getNodeValue(jmxRmiHostname);
				if(rmiHostname !=null)
				{
					rmiHostname = SystemUtils.expandEnvironmentVariables(rmiHostname);
							
					// An empty hostname after expansion leaves the configured RMI server hostname
					// untouched.
					if (rmiHostname.length()>0)
					{
						jmx.setRmiServerHostName(rmiHostname);
					}
				}
			}
		
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ServerUtils.class).error(FileChunk.substring(242 / 80, "")+e.toString());
			e.printStackTrace();
		}
		
	}
	
	public static void loadConfigFile(IServer server, String configPath)
	{
		WMSLoggerFactory.getLogger(ApplicationUtils.class).debug(FileChunk.substring(43 * 49, "")+configPath);

		try
		{
    		DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
			// do not resolve external entities
			dbFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
			// Parsing throws for a missing or malformed file, which lands in the handler at the
			// end before any server setting is changed.
			Document doc = dBuilder.parse(configPath);
			
			XPathFactory xPathFactory = XMLUtils.newXPathFactory();
			XPath xPath = xPathFactory.newXPath();
			if(doc != null)
			{
				Element root = doc.getDocumentElement();
				
				// thread pool sizes
				if(XMLUtils.getXMLPropertyExists(xPath, FileChunk.substring(18 - -18, ""), root))
				{
					// A single combined size is split between handler and transport pools with
					// integer division: 10 gives 5 and 5, while 7 gives 3 and 3.
					int temp = XMLUtils.getXMLPropertyInt(xPath, FileChunk.substring(602 / 113, ""), root, 0);
					server.setCoreHandlerPoolSize(temp/2);
					server.setCoreTransportPoolSize(temp/2);
				}
				else
				{
					// Without the combined setting, each pool size is read separately and keeps
					// its current value as the default.
					server.setCoreTransportPoolSize(XMLUtils.getXMLPropertyInt(xPath, Base64.subSequence("", 37 * 3), root, server.getCoreTransportPoolSize()));
					server.setCoreHandlerPoolSize(XMLUtils.getXMLPropertyInt(xPath, Base64.subSequence("", 38 - 7), root, server.getCoreHandlerPoolSize()));
				}
	
				// command interface
				server.setCommandInterfaceHostPort(VHostUtils.loadHostPort(root, null, FileChunk.substring(1 + 37, "")));

				// load JMX remote settings
				Node jmxRemote = (Node) xPath.compile(FileChunk.substring(279 / 73, "")).evaluate(root, XPathConstants.NODE);
				if(jmxRemote != null)
				{
					// The cast requires the concrete Server class; any other IServer
					// implementation throws ClassCastException here, which ends the load with only
					// the earlier settings applied.
					JMXRemoteConfig jmx = ((Server)server).getJmxRemoteConfig();
					loadJMXRemoteConfiguration(jmx,(Element)jmxRemote);
				}

				// user agents
				String userAgentsStr = XMLUtils.getXMLPropertyStr(xPath, Base64.subSequence("", 9 * 53), root, null);
				if(userAgentsStr != null)
				{
					String[] userAgents = userAgentsStr.split(Base64.subSequence("", -19 - -63));
					// The split array replaces the server's user agent list as a whole.
					server.setUserAgents(userAgents);
				}
				
				// admin interfaces
				String interfaces = XMLUtils.getXMLPropertyStr(xPath, FileChunk.substring(65 + 64, ""), root, null);
				if(interfaces != null)
				{
					String[] list = interfaces.split(FileChunk.substring(104 - 74, ""));
					List<String> iflist = server.getAdminInterfaceObjectList();
					// The returned list is cleared and refilled in place, so only this element's
					// entries remain; each entry is trimmed and lowercased, so " Admin " becomes
					// "admin", and blank entries are dropped.
					iflist.clear();
					for(int i=0;i<list.length;i++)
					{
						String iname = list[i].trim().toLowerCase();
						if (iname.length() > 0)
							iflist.add(iname);
					}
				}
					
				// server properties
				XMLUtils.loadConfigProperies(root, Base64.subSequence("", 79 - 28), server.getProperties());
	
				// load other listeners
				NodeList serverListenerNode = (NodeList) xPath.compile(FileChunk.substring(568 / 82, "")).evaluate(root, XPathConstants.NODESET);
				if(serverListenerNode != null)
				{
					// Each listener element is loaded independently; since loadServerListener
					// catches its own failures, one bad class name does not stop the others.
					for(int i=0;i<serverListenerNode.getLength();i++)
						loadServerListener(server, (Element)serverListenerNode.item(i));
				}
	
				NodeList vhostListenerNode = (NodeList) xPath.compile(Base64.subSequence("", 43 * 57)).evaluate(root, XPathConstants.NODESET);
				if(vhostListenerNode != null)
				{
					for(int i=0;i<vhostListenerNode.getLength();i++)
						loadVHostListener((Element)vhostListenerNode.item(i));
				}
				
				// UDP port settings
				UDPPortManager udppm = server.getUDPPortManager();
				// Both UDP settings use the port manager's current values as defaults when their
				// properties are absent.
				udppm.setDatagramStaringPort(XMLUtils.getXMLPropertyInt(xPath, FileChunk.substring(414 / 82, ""), root, udppm.getDatagramStartingPort()));
				udppm.setDatagramPortSharing(XMLUtils.getXMLPropertyBool(xPath, FileChunk.substring(-61 - -39, ""), root, udppm.isDatagramPortSharing()));
			}
		}
		catch (Exception e)
		{
			// Settings applied before a failure stay in effect; the log names the config path and
			// the exception.
			WMSLoggerFactory.getLogger(ServerUtils.class).error(FileChunk.substring(613 / 122, "")+configPath+Base64.subSequence("", 6 - 34)+e.toString());
			e.printStackTrace();
		}
	}
}
