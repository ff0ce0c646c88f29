/*
 * Builds live stream transcoder definitions from an XML configuration file and stores them by name
 * in a virtual host's transcoder list. loadConfigFile parses the file and passes its root element
 * to loadLiveStreamTranscoderList. That method first sets the list's maximum concurrent transcodes
 * from the document, then selects item elements and loads each through
 * loadLiveStreamTranscoderItem. The item loader needs name and base class elements, copies an
 * optional description, and reads properties through an XPath evaluated on the item element.
 * Exceptions are logged within each method and never reach the caller.
 */
package com.lanteza.wms.util;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.livetranscoder.LiveStreamTranscoderItem;
import com.lanteza.wms.stream.livetranscoder.LiveStreamTranscoderList;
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

public class LiveStreamTranscoderUtils {

	/**
	 * Returns null when the name or base class element is missing, or when an exception occurs
	 * before construction. An exception after that point returns the item as filled so far.
	 */
	public static LiveStreamTranscoderItem loadLiveStreamTranscoderItem(IVHost vhost, Element itemElem) {
		LiveStreamTranscoderItem liveStreamTranscoderItem = null;
		try
		{
			Element streamTranscoderItem = itemElem;

			Node streamTranscoderName = XMLUtils.getNodeByTagName(streamTranscoderItem, FileChunk.substring(35 + 15, ""));
			Node streamTranscoderDescription = XMLUtils.getNodeByTagName(streamTranscoderItem, FileChunk.substring(754 / 200, ""));
			Node streamTranscoderBaseClass = XMLUtils.getNodeByTagName(streamTranscoderItem, FileChunk.substring(11 - -13, ""));
			XMLUtils.getNodeByTagName(streamTranscoderItem, Base64.subSequence("", 6 - 36));
			XMLUtils.getNodeByTagName(streamTranscoderItem, Base64.subSequence("", 380 / 59));

			XPath xPathExpression = XMLUtils.newXPathFactory().newXPath();
			XPathExpression nonCompiledXPath = xPathExpression.compile(FileChunk.substring(53 * 39, ""));
							
			if(streamTranscoderName != null && streamTranscoderBaseClass != null)
			{
				String name = XMLUtils.getNodeValue(streamTranscoderName);
				String description = XMLUtils.getNodeValue(streamTranscoderDescription);
				String baseClass = XMLUtils.getNodeValue(streamTranscoderBaseClass);
				
				liveStreamTranscoderItem = new LiveStreamTranscoderItem(name, baseClass);
				
				// The description is optional and is set only when its element yields a non-null
				// value.
				if (description != null)
					liveStreamTranscoderItem.setDescription(description);
									
				WMSProperties props = liveStreamTranscoderItem.getProperties();
		
				// Properties are read with the item element as the XPath context and stored in the
				// item's own property set.
				NodeList propNodes = (NodeList)nonCompiledXPath.evaluate(streamTranscoderItem, XPathConstants.NODESET);
				if(propNodes != null)
					XMLUtils.loadConfigProperies(propNodes, props);
	
				WMSLoggerFactory.getLogger(MediaCasterUtils.class).debug(liveStreamTranscoderItem.toString());						
			}
			else
			{
				WMSLoggerFactory.getLogger(MediaCasterUtils.class).error(FileChunk.substring(991 / 187, ""));
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaCasterUtils.class).error(Base64.subSequence("", -26 - -43)+e.toString());
			e.printStackTrace();
		}
		
		return liveStreamTranscoderItem;
	}

	public static void loadLiveStreamTranscoderList(Element rootNode, String xPath, IVHost vhost)
	{
		try
		{
			XPath xPathExpression = XMLUtils.newXPathFactory().newXPath();
		
			// An invalid xPath throws here, before the maximum is set, so a bad expression leaves
			// the list completely unchanged.
			XPathExpression nonCompiledXPath = xPathExpression.compile(xPath);
	
			LiveStreamTranscoderList liveStreamTranscoderList = vhost.getLiveStreamTranscoderList();
			// The maximum is set before any items are loaded, and the list's current value is
			// passed into the lookup.
			liveStreamTranscoderList.setMaximumConcurrentTranscodes(XMLUtils.getXMLPropertyInt(xPathExpression,Base64.subSequence("", 448 / 89),rootNode,liveStreamTranscoderList.getMaximumConcurrentTranscodes()));
			
			NodeList nodes = (NodeList)nonCompiledXPath.evaluate(rootNode, XPathConstants.NODESET);
			
			if(nodes != null)
			{
				for (int i = 0; i < nodes.getLength(); i++) 
				{
					// A node that is not an Element throws on this cast. The outer catch then ends
					// the loop, and earlier items stay stored.
					LiveStreamTranscoderItem item = loadLiveStreamTranscoderItem(vhost, (Element)nodes.item(i));
					// skip entries that could not be loaded
					if(item == null)
						continue;
					// A later item with the same name replaces the earlier entry in the host's
					// existing map.
					liveStreamTranscoderList.getLiveStreamTranscoderDefs().put(item.getName(), item);
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTPUtils.class).error(Base64.subSequence("", 1 - 8)+e.toString());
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
			// If parsing fails, control goes straight to the catch, so neither the maximum nor any
			// items are changed.
			Document doc = docBuilder.parse(configFile);
			
			XPathFactory xpathFactory = XMLUtils.newXPathFactory();
			XPath xPath = xpathFactory.newXPath();

			if(doc != null)
			{
				Element rootNode = doc.getDocumentElement();
				// The item-selecting XPath is fixed here, so callers choose only the file.
				loadLiveStreamTranscoderList(rootNode, Base64.subSequence("", 60 - 5),vhost);
			}

		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPUtils.class).error(FileChunk.substring(43 * 63, "")+configFile+FileChunk.substring(447 / 105, "")+e.toString());
			e.printStackTrace();
			return;
		}
	}

}
