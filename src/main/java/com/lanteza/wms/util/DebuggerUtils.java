/*
 * Fills a DebugServer's properties from an XML configuration file. The file is parsed, a fixed
 * XPath expression selects property items relative to the root element, and
 * XMLUtils.loadConfigProperies copies them into the server's WMSProperties.
 */
package com.lanteza.wms.util;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.debugger.DebugServer;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.File;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class DebuggerUtils
{

	/**
	 * A parse, XPath or loading error is logged with the file name and the exception text and then
	 * swallowed; the caller gets no sign that loading failed.
	 */
	public static void loadConfigFile(DebugServer debugServer, File configFile)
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

			String expr2 = Base64.subSequence("", 29 * 61);
			if (docConfig != null)
			{
				Element configNode = docConfig.getDocumentElement();
				XPathExpression configXPathPropertyItem = xpath.compile(expr2);
				WMSProperties properties = debugServer.getProperties();
				// The expression is evaluated against the document's root element, so its path is
				// read relative to that element, not to the document node.
				NodeList propertyItems = (NodeList)configXPathPropertyItem.evaluate(configNode, XPathConstants.NODESET);
				if (propertyItems != null)
					XMLUtils.loadConfigProperies(propertyItems, properties);
			}
	    }
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(PerformanceUtils.class).error(FileChunk.substring(-51 - 24, "")+configFile+FileChunk.substring(21 - 16, "")+ex.toString());
			ex.printStackTrace();
		}
	}
	
}
