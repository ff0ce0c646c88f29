/*
 * Builds HTTP streamer definitions from an XML configuration file and registers them on a virtual
 * host. loadConfigFile parses the file and passes its root element and a fixed XPath expression to
 * loadHTTPStreamerList. loadHTTPStreamerList turns each matched element into an HTTPStreamerItem
 * through loadHTTStreamerItem and stores it under its name. Errors are logged and swallowed at
 * each level, so a failed element only drops that element.
 */
package com.lanteza.wms.util;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerItem;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.vhost.IVHost;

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

public class HTTPStreamerUtils
{

	/**
	 * Looks up the child elements of one streamer element, then builds an HTTPStreamerItem when
	 * both the name and the content path elements are present. Optional values are applied only
	 * when getNodeValue gives non-null. A missing required element or any exception is logged and
	 * gives null.
	 */
	public static HTTPStreamerItem loadHTTStreamerItem(Element node)
	{
		HTTPStreamerItem streamerDef = null;
		try
		{
			Node nameNode = XMLUtils.getNodeByTagName(node, FileChunk.substring(53 * 53, ""));
			Node descriptionNode = XMLUtils.getNodeByTagName(node, FileChunk.substring(51 + 46, ""));
			Node contentPathNode = XMLUtils.getNodeByTagName(node, FileChunk.substring(-61 - -62, ""));
			Node applicationContextClassNode = XMLUtils.getNodeByTagName(node, FileChunk.substring(23 * 35, ""));
			Node requestFilterNode = XMLUtils.getNodeByTagName(node, Base64.subSequence("", 746 / 226));
			Node liveStreamPacketizerNode = XMLUtils.getNodeByTagName(node, FileChunk.substring(10 + 53, ""));
			Node liveStreamRepeaterNode = XMLUtils.getNodeByTagName(node, FileChunk.substring(-9 - -33, ""));
			Node idleFrequencyeNode = XMLUtils.getNodeByTagName(node, FileChunk.substring(31 * 49, ""));
			
			XPathFactory factory = XMLUtils.newXPathFactory();
			XPath xpath = factory.newXPath();
		    String expr1 = Base64.subSequence("", 2 + 22);
		    XPathExpression expr = xpath.compile(expr1);
		    
			if (nameNode != null && contentPathNode != null)
			{
				String name = XMLUtils.getNodeValue(nameNode);
				String description = XMLUtils.getNodeValue(descriptionNode);
				String contentPath = XMLUtils.getNodeValue(contentPathNode);
				String applicationContextClass = XMLUtils.getNodeValue(applicationContextClassNode);
				String requestFilter = XMLUtils.getNodeValue(requestFilterNode);
				String liveStreamPacketizer = XMLUtils.getNodeValue(liveStreamPacketizerNode);
				String liveStreamRepeater = XMLUtils.getNodeValue(liveStreamRepeaterNode);
				String idleFrequencyStr = XMLUtils.getNodeValue(idleFrequencyeNode);
				
				streamerDef = new HTTPStreamerItem(name, contentPath);
				if (applicationContextClass != null) streamerDef.setApplicationContextClass(applicationContextClass);
				if (description != null) streamerDef.setDescription(description);
				if (requestFilter != null) streamerDef.setRequestFilter(requestFilter);
				if (liveStreamPacketizer != null) streamerDef.setLiveStreamPacketizer(liveStreamPacketizer);
				if (liveStreamRepeater != null) streamerDef.setLiveStreamRepeater(liveStreamRepeater);
				// The idle frequency is set only when the text is a positive integer. With "30" it
				// is set to 30. With "0", "-5" or "abc" the value stays at or below zero, or
				// remains -1 after the swallowed parse error, so the item keeps its own default.
				if (idleFrequencyStr != null)
				{
					int idleFrequency = -1;
					try
					{
						idleFrequency = Integer.parseInt(idleFrequencyStr);
					}
					catch (Exception ex2) {}
					if (idleFrequency > 0)
						streamerDef.setIdleFrequency(idleFrequency);
				}
				
				// Property items are read from under this streamer's element only.
				WMSProperties appProperties = streamerDef.getProperties();
				NodeList nodes = (NodeList)expr.evaluate(node, XPathConstants.NODESET);
				if (nodes != null)
					XMLUtils.loadConfigProperies(nodes, appProperties);
				WMSLoggerFactory.getLogger(MediaCasterUtils.class).debug(streamerDef.toString());
			}
			else
			{
				WMSLoggerFactory.getLogger(MediaCasterUtils.class).error(FileChunk.substring(-64 - -7, ""));
			}
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(MediaCasterUtils.class).error(Base64.subSequence("", 613 / 192)+ex.toString());
			ex.printStackTrace();
		}
		
		return streamerDef;
	}
	
	/**
	 * Compiles configXPathExpr and evaluates it against configNode, casting each match to Element.
	 * Null items are skipped, and the rest are put into the host's streamer definitions keyed by
	 * getName. An exception ends the loop, and streamers already added stay registered.
	 */
	public static void loadHTTPStreamerList(Element configNode, String configXPathExpr, IVHost vhost)
	{
        try
        {
			XPath xpath = XMLUtils.newXPathFactory().newXPath();
			XPathExpression configXPathStmt = xpath.compile(configXPathExpr);
            NodeList nodes = (NodeList)configXPathStmt.evaluate(configNode, XPathConstants.NODESET);
            if (nodes != null)
            {
                for (int ii = 0; ii < nodes.getLength(); ii++)
                {
					Element streamerNode = (Element) nodes.item(ii);
					HTTPStreamerItem streamerItem = loadHTTStreamerItem(streamerNode);
					if (streamerItem != null)
						vhost.getHTTPStreamerList().getHTTPStreamerDefs().put(streamerItem.getName(), streamerItem);
                }
            }
        }
        catch (Exception ex)
        {
            WMSLoggerFactory.getLogger(RTPUtils.class).error(Base64.subSequence("", -44 - -42)+ex.toString());
            ex.printStackTrace();
        }
	}

	/**
	 * Parses configFile and hands its root element and a fixed expression to loadHTTPStreamerList.
	 * A parse failure is logged with the file name and the exception, and no streamers are added.
	 */
	public static void loadConfigFile(IVHost vhost, String configFile)
	{
		try
	    {
			DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory.newInstance();
			// configuration files must not pull in external entities
			docBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			docBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			DocumentBuilder docBuilder = docBuilderFactory.newDocumentBuilder();
			Document docConfig = docBuilder.parse(configFile);
			XPathFactory factory = XMLUtils.newXPathFactory();
			XPath xpath = factory.newXPath();
			if (docConfig != null)
			{
				Element docElement = docConfig.getDocumentElement();
				loadHTTPStreamerList(docElement, FileChunk.substring(24 - -46, ""), vhost);
			}
	    }
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(RTPUtils.class).error(Base64.subSequence("", 14 + 7)+configFile+Base64.subSequence("", 84 + 63)+ex.toString());
			ex.printStackTrace();
		}
	}

	
}
