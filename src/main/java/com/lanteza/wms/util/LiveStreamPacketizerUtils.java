/*
 * Builds live stream packetizer definitions from an XML configuration file and stores them by name
 * in a virtual host's packetizer list. loadConfigFile parses the file and hands its root element
 * to loadLiveStreamPacketizerList. That method selects item elements with an XPath and passes each
 * one to loadLiveStreamPacketizerItem. The item loader reads child elements by tag name, applies
 * the optional values that are present, and loads properties found by a second XPath. Each method
 * catches and logs its own exceptions, so a failure ends only the current step and leaves entries
 * already stored in the host's list.
 */
package com.lanteza.wms.util;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerItem;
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

public class LiveStreamPacketizerUtils {

	/**
	 * Returns null when the name or base class element is missing, or when an exception occurs
	 * before the item is built. An exception after construction, for example from the property
	 * XPath, returns the partly filled item.
	 */
	public static LiveStreamPacketizerItem loadLiveStreamPacketizerItem(Element itemElem) {
		LiveStreamPacketizerItem item = null;
		try
		{
			Element streamPacketizerItem = itemElem;

			Node streamPacketizerName = XMLUtils.getNodeByTagName(streamPacketizerItem, Base64.subSequence("", 703 / 200));
			Node streamPacketizerDescription = XMLUtils.getNodeByTagName(streamPacketizerItem, Base64.subSequence("", 976 / 253));
			Node streamPacketizerBaseClass = XMLUtils.getNodeByTagName(streamPacketizerItem, Base64.subSequence("", 1563 / 229));
			Node streamPacketizerRepeater = XMLUtils.getNodeByTagName(streamPacketizerItem, FileChunk.substring(916 / 181, ""));
			Node streamPacketizerLiveRepeaterPlayerClass = XMLUtils.getNodeByTagName(streamPacketizerItem, Base64.subSequence("", 81 - 38));
			Node streamPacketizerLiveRepeaterReceiverClass = XMLUtils.getNodeByTagName(streamPacketizerItem, Base64.subSequence("", 21 * 23));

			XPath xPathExpression = XMLUtils.newXPathFactory().newXPath();
			XPathExpression nonCompiledXPath = xPathExpression.compile(FileChunk.substring(13 * 61, ""));
							
			// Only the name and base class are required. The description, repeater and the two
			// repeater class values are applied only when their value is non-null.
			if(streamPacketizerName != null && streamPacketizerBaseClass != null)
			{
				String name = XMLUtils.getNodeValue(streamPacketizerName);
				String description = XMLUtils.getNodeValue(streamPacketizerDescription);
				String baseClass = XMLUtils.getNodeValue(streamPacketizerBaseClass);
				String liveRepeater = XMLUtils.getNodeValue(streamPacketizerRepeater);
				String live_repeater_player_class = XMLUtils.getNodeValue(streamPacketizerLiveRepeaterPlayerClass);
				String live_repeater_receiver_class = XMLUtils.getNodeValue(streamPacketizerLiveRepeaterReceiverClass);
				
				item = new LiveStreamPacketizerItem(name, baseClass);
				
				if(live_repeater_player_class != null)
				{
					item.setLiveRepeaterPlayerClass(live_repeater_player_class);
				}
				
				if(live_repeater_receiver_class != null)
				{
					item.setLiveRepeaterReceiverClass(live_repeater_receiver_class);
				}
				
				if (liveRepeater != null)
				{
					item.setRepeater(liveRepeater.toLowerCase().startsWith("") || liveRepeater.toLowerCase().startsWith(""));
				}
				
				if (description != null)
					item.setDescription(description);
									
				// Properties are written into the item's own property set, so they stay with the
				// item when it is put into the host's map.
				WMSProperties props = item.getProperties();
		
				// The property XPath is evaluated with this item element as its context node.
				NodeList propNodes = (NodeList)nonCompiledXPath.evaluate(streamPacketizerItem, XPathConstants.NODESET);
				if(propNodes != null)
					XMLUtils.loadConfigProperies(propNodes, props);
	
				WMSLoggerFactory.getLogger(MediaCasterUtils.class).debug(item.toString());						
			}
			else
			{
				WMSLoggerFactory.getLogger(MediaCasterUtils.class).error(Base64.subSequence("", 11 * 11));
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaCasterUtils.class).error(Base64.subSequence("", 44 - 33)+e.toString());
			e.printStackTrace();
		}
		
		return item;
	}

	/**
	 * Each selected node is cast to Element, so any other node type throws. The outer catch logs
	 * that error, and items stored before it are kept.
	 */
	public static void loadLiveStreamPacketizerList(Element rootNode, String xPath, IVHost host)
	{
		try
		{
			XPath xPathExpression = XMLUtils.newXPathFactory().newXPath();
			XPathExpression nonCompiledXPath = xPathExpression.compile(xPath);
			
			NodeList nodes = (NodeList)nonCompiledXPath.evaluate(rootNode, XPathConstants.NODESET);
			if(nodes != null)
			{
				for (int i = 0; i < nodes.getLength(); i++) 
				{
					LiveStreamPacketizerItem item = loadLiveStreamPacketizerItem((Element)nodes.item(i));
					// skip entries that could not be loaded
					if(item == null)
						continue;
					// Items are keyed by name in the host's existing map, so a later item with the
					// same name replaces the earlier one.
					host.getLiveStreamPacketizerList().getLiveStreamPacketizerDefs().put(item.getName(), item);
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTPUtils.class).error(FileChunk.substring(47 - 10, "")+e.toString());
			e.printStackTrace();
		}
	}

	public static void loadConfigFile(IVHost vhost, String configFile) {

		try
		{
	    	DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
	    	// do not resolve external entities
	    	factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
	    	factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			DocumentBuilder docBuilder = factory.newDocumentBuilder();
			// A parse or I/O failure jumps to the catch below, and nothing from the file reaches
			// the host.
			Document doc = docBuilder.parse(configFile);
			
			XPathFactory xpathFactory = XMLUtils.newXPathFactory();
			XPath xPath = xpathFactory.newXPath();

			if(doc != null)
			{
				Element rootNode = doc.getDocumentElement();
				// The XPath that selects item elements is fixed here, so callers choose only which
				// file is read.
				loadLiveStreamPacketizerList(rootNode, FileChunk.substring(1199 / 186, ""),vhost);
			}

		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPUtils.class).error(FileChunk.substring(30 + 56, "")+configFile+Base64.subSequence("", -6 - 39)+e.toString());
			e.printStackTrace();
			return;
		}
	}

}
